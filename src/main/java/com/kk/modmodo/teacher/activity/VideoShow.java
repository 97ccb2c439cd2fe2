/*
 * Shows a fixed web page in a WebView and lets the page's video switch to a fullscreen player
 * view. onCreate binds the views, then configures the WebView and installs a chrome client. That
 * client swaps the WebView for the page-supplied player view inside video_fullView and back again.
 * xCustomView and xCustomViewCallback record whether a fullscreen view is currently shown. The
 * lifecycle callbacks pause and resume the WebView and its timers, and onDestroy detaches the
 * clients and destroys it.
 */
package com.kk.modmodo.teacher.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.kk.modmodo.teacher.R;

public class VideoShow extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_show);
        // initView must run first: initVideoView dereferences wb_videoView, which stays null until
        // findViewById assigns it.
        initView();
        initVideoView();
    }

    private void initVideoView() {
        final String url = "http://video.example/mms/tphtml/public/open/html/assess_process";
        //设置加载的视频的URL
        wb_videoView.loadUrl(url);
        WebSettings setSetting = wb_videoView.getSettings();
        setSetting.setUseWideViewPort(true);
        setSetting.setJavaScriptEnabled(true);
        setSetting.setBuiltInZoomControls(true);
        setSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        setSetting.setDomStorageEnabled(true);
        setSetting.setPluginState(WebSettings.PluginState.ON);
        setSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        setSetting.setLoadWithOverviewMode(true);
        setSetting.setSupportMultipleWindows(true);
        setSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // The client is kept in a field; it reads and writes the activity's fullscreen state
        // fields directly.
        xwebchromeclient = new myWebChromeClient();
        wb_videoView.setWebChromeClient(xwebchromeclient);

    }
     @Override
        protected void onResume() {
            super.onResume();
            // resumeTimers is process-wide, affecting every WebView, so it has to pair with the
            // pauseTimers call in onPause.
            wb_videoView.onResume();
            wb_videoView.resumeTimers();
            //恢复pauseTimers状态
        }

        @Override
        protected void onPause() {
            super.onPause();
            wb_videoView.onPause();
            wb_videoView.pauseTimers();//暂停应用内所有WebView ,调用全局的pauseTimers()
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // The fullscreen player view, if any, is detached from its container before the
            // WebView is torn down.
            video_fullView.removeAllViews();
            wb_videoView.loadUrl("about:blank");
            wb_videoView.stopLoading();
            wb_videoView.setWebChromeClient(null);
            wb_videoView.setWebViewClient(null);
            wb_videoView.destroy();
            wb_videoView.clearHistory();
        }
    @Override
    public void finish() {
        //关闭窗口前，移除所有View
        ViewGroup view = (ViewGroup) getWindow().getDecorView();
        view.removeAllViews();
        super.finish();
    }
    /*
    * 实现网页播放视频全屏操作
    * */
    public class myWebChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            //实现全屏播放
            VideoShow.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // Landscape is requested and the WebView hidden even when the new view is then
            // rejected below.
            wb_videoView.setVisibility(View.INVISIBLE);
            // Only one custom view is kept at a time; a second request is declined at once by
            // reporting it hidden through its own callback.
            if (xCustomView != null) {
                callback.onCustomViewHidden();
            } else {
                video_fullView.addView(view);
                xCustomView = view;
                xCustomViewCallback = callback;
                video_fullView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onHideCustomView() {
            //取消全屏播放
            if (xCustomView != null) {
                // Does nothing unless a fullscreen view is showing, so a stray hide call leaves
                // orientation and visibility alone.
                VideoShow.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                xCustomView.setVisibility(View.GONE);
                video_fullView.removeView(xCustomView);
                // Clearing this lets the next onShowCustomView be accepted instead of declined.
                xCustomView = null;
                video_fullView.setVisibility(View.GONE);
                // The WebView is told the custom view is gone only after it has been removed from
                // the container.
                xCustomViewCallback.onCustomViewHidden();
                wb_videoView.setVisibility(View.VISIBLE);
            }
        }
    }
    private void initView() {
        wb_videoView = (WebView) findViewById(R.id.wb_videoView);
        video_fullView = (FrameLayout) findViewById(R.id.video_fullView);
    }
    private WebView wb_videoView;
    private myWebChromeClient xwebchromeclient;
    /**
     * Non-null exactly while a page-supplied fullscreen view is attached to video_fullView.
     */
    private View xCustomView;
    private WebChromeClient.CustomViewCallback xCustomViewCallback;
    private FrameLayout video_fullView; //全屏时视频加载view


}
