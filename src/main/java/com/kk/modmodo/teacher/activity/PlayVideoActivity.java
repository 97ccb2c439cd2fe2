/*
 * Plays a server-hosted video page in a WebView and, when started with flag 1, lets the teacher
 * view, add and remove the knowledge points bound to a lesson. onCreate reads the intent extras
 * and builds the page address, initView sets up the WebView and the tag list, and initHandler
 * publishes a handler in static mHandler so the selection screen can send chosen points back as
 * message 2. mListKnowledge holds an add button at index 0, so name i pairs with id i-1 in
 * mListKnowledgeId. onDestroy asks SelectVideoCourseFragment to refresh when anything changed.
 */
package com.kk.modmodo.teacher.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.KnowledgeItem;
import com.kk.modmodo.teacher.bean.Notes;
import com.kk.modmodo.teacher.dialog.BaseDialog;
import com.kk.modmodo.teacher.dialog.MyAlertDialog;
import com.kk.modmodo.teacher.fragment.SelectVideoCourseFragment;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.widget.flowlayout.FlowLayout;
import com.kk.modmodo.teacher.widget.flowlayout.TagAdapter;
import com.kk.modmodo.teacher.widget.flowlayout.TagFlowLayout;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements the click listener only for the back button, which shares its exit logic with the
 * hardware back key.
 */
public class PlayVideoActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout mRlContainer;
    private WebView mWebView;
    /**
     * Non-null exactly while the full-screen player view is shown; inCustomView tests this to
     * decide whether back leaves full screen or closes the screen.
     */
    private View mCustomView;
    private ImageButton mIbBack;

    /**
     * Kept from onShowCustomView and invoked in onHideCustomView to tell the WebView its
     * full-screen view is gone.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private MyWebChromeClient mWebChromeClient;

    private FrameLayout mVideoFullView;// 全屏时视频加载view
    private String mUrl;
    private LinearLayout mTopView;
    private String mTitle;
    private String mTextbook;

    /* 特别新增 */
    private LinearLayout ll_add_knowledge;
    private TagFlowLayout mTflTag;//已选知识点
    /**
     * Read from extra "data2" with default 0; any value other than 1 hides the whole knowledge
     * area.
     */
    private int addVideoFlag = 0;//为1时显示新增知识点
    /**
     * Index 0 is always the add button label; from index 1 the names line up with mListKnowledgeId
     * shifted by one.
     */
    private ArrayList<String> mListKnowledge = new ArrayList<>();//已选知识点名称，首项为新增按钮
    /**
     * Ids stored as strings; mListKnowledgeId.get(i) belongs to mListKnowledge.get(i + 1), which
     * deleteKnowledge relies on.
     */
    private ArrayList<String> mListKnowledgeId = new ArrayList<>();

    /**
     * Screen width minus 32dp, so a long tag is capped at the width of one row.
     */
    private int mTagMaxWidth;//知识点tag的最大宽度
    private Context mContext;
    /**
     * Static so other screens can post to this activity without holding a reference; onDestroy
     * clears it only while it still points at this instance's handler.
     */
    public static Handler mHandler;//知识点
    private Handler mOwnHandler;
    /**
     * Read during field initialization, so user info must already be loaded when the activity is
     * created.
     */
    private int mSubjectId = PersonalManager.getInstance().getUserInfo().getSubjectId(); //知识点subjectId
    /**
     * Ids joined by commas, e.g. ids 12 and 34 give "12,34"; stays null when the screen opens with
     * no notes and becomes "" once every point is removed.
     */
    private String mSelectedKnowledgeIds;//所有已选知识点id
    private String lessonId = "";//课件id
    private ArrayList<Notes> listNotes = new ArrayList<>();

    /**
     * Set by an add (message 2) or a successful delete; onDestroy only notifies the course list
     * when it is true.
     */
    private boolean isRefreshFlag = false;//数据是否有改变

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kk_activity_play_video);

        Intent intent = getIntent();
        if (intent != null) {
            // Extras: "data" video id, "data1" title, "data2" flag, "data3" lesson id, "data4" a
            // serialized list of Notes, "data5" textbook edition.
            String vid = intent.getStringExtra("data");
            mTitle = intent.getStringExtra("data1");
            addVideoFlag = intent.getIntExtra("data2", 0);
            lessonId = intent.getStringExtra("data3");
            listNotes = (ArrayList<Notes>) intent.getSerializableExtra("data4");
            mTextbook = intent.getStringExtra("data5");//教材版本

            Logger.i(mTextbook + "    lessonId         " + lessonId);
            // The title is encoded into the query before truncation, so the page gets the full
            // title while the header shows the short one.
            mUrl = "https://server.example/mms/html/teavideo.html?vid=" + vid + "&title=" + Uri.encode(mTitle);

            // A 15-character title becomes its first 10 characters plus "...", 13 characters in
            // all.
            if (!TextUtils.isEmpty(mTitle) && mTitle.length() > 10) {
                mTitle = mTitle.substring(0, 10) + "...";
            }
        }

        // Set before initView because the tag adapter inflates its views with this context.
        mContext = this;
        initView();
        initHandler();
    }

    private void initView() {
        mRlContainer = (RelativeLayout) findViewById(R.id.kk_rl_container);
        mIbBack = (ImageButton) findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);
        TextView tvTitle = (TextView) this.findViewById(R.id.kk_tv_title);

        tvTitle.setText(mTitle);
        mWebView = (WebView) findViewById(R.id.kk_webview);
        mVideoFullView = (FrameLayout) findViewById(R.id.kk_video_fullView);
        mTopView = (LinearLayout) findViewById(R.id.kk_top_view);

        // Needs mWebView found above, since it loads the page and installs the clients.
        initVideoView();

        ll_add_knowledge = (LinearLayout) findViewById(R.id.ll_add_knowledge);

        //显示添加知识点
        if (addVideoFlag == 1) {
            // A missing or empty edition falls back to a fixed default name, which is later passed
            // to the selection screen.
            if (mTextbook == null || mTextbook.equals("")) {
                mTextbook = "北师大版";
            }
            ll_add_knowledge.setVisibility(View.VISIBLE);
            mTflTag = (TagFlowLayout) findViewById(R.id.kk_tfl_tag);//已选知识点
            //标签总宽度
            mTagMaxWidth = CommonUtils.getScreenWidth(this) - CommonUtils.dp2px(32);
            //数据
            mListKnowledge.add("+新增加知识点");

            // Notes from the intent fill both lists in parallel, with each id turned into a
            // string.
            if (listNotes != null && listNotes.size() > 0) {
                for (int i = 0; i < listNotes.size(); i++) {
                    mListKnowledge.add(listNotes.get(i).getNoteName());
                    mListKnowledgeId.add(listNotes.get(i).getNoteId() + "");
                }

            }

            StringBuilder sbIds = new StringBuilder();
            for (int j = 0; j < mListKnowledgeId.size(); j++) {
                sbIds.append(mListKnowledgeId.get(j) + ",");
            }
            // With at least one id the builder ends in a comma, which is removed; with no ids
            // mSelectedKnowledgeIds stays null.
            if (sbIds.length() > 1) {
                sbIds.deleteCharAt(sbIds.length() - 1);
                mSelectedKnowledgeIds = sbIds.toString();
            }
            setCheckedKnowledAdapter(mListKnowledge);
        } else {
            ll_add_knowledge.setVisibility(View.GONE);
        }
    }

    private void initHandler() {
        // Created on the main thread, so messages run there; stored in both fields so onDestroy
        // can tell whether the static one still belongs to this instance.
        mHandler = mOwnHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Message 2 must carry an ArrayList of KnowledgeItem in obj; other message
                    // codes are ignored.
                    case 2:
                        isRefreshFlag = true;
                        ArrayList<KnowledgeItem> datas = (ArrayList<KnowledgeItem>) msg.obj;
                        addKnowledge(datas);
                        break;
                }
            }
        };
    }

    /**
     * Replaces the whole selection with the list sent back from the selection screen, whose last
     * element carries the textbook edition in its text rather than a knowledge point. Example:
     * [A(5), B(7), edition] gives tags add, A, B, ids "5","7", mSelectedKnowledgeIds "5,7" and
     * mTextbook set to the edition text. A null or empty list leaves the state untouched and only
     * rebinds the tags.
     */
    private void addKnowledge(ArrayList<KnowledgeItem> datas) {
        if (datas != null && datas.size() > 0) {
            mListKnowledge.clear();
            mListKnowledgeId.clear();
            mSelectedKnowledgeIds = "";
            mListKnowledge.add("+新增加知识点");
            StringBuffer sbIds = new StringBuffer();
            StringBuffer sb = new StringBuffer();
            // The bound size()-1 keeps the trailing edition element out of the tag and id lists.
            for (int i = 0; i < datas.size() - 1; i++) {
                KnowledgeItem item = datas.get(i);
                sb.append("#");
                sb.append(item.getText() + "\u3000");
                mListKnowledge.add(item.getText());
                mListKnowledgeId.add(item.getId() + "");
                sbIds.append(item.getId() + ",");
            }

            mTextbook = datas.get(datas.size() - 1).getText();
            // When the list holds only the edition element, no ids are added and
            // mSelectedKnowledgeIds stays "".
            if (sbIds.length() > 1) {
                sbIds.deleteCharAt(sbIds.length() - 1);
                mSelectedKnowledgeIds = sbIds.toString();

            }
        }
        setCheckedKnowledAdapter(mListKnowledge);
    }

    /**
     * 设置已选知识点Adapter
     *
     * @param mListKnowledge
     */
    private void setCheckedKnowledAdapter(ArrayList<String> mListKnowledge) {
        // A new adapter is built on every call, so each add or delete redraws all tags; only
        // positions above 0 get the selected style and a "#" prefix.
        mTflTag.setAdapter(new TagAdapter<String>(mListKnowledge) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView tv = (TextView) LayoutInflater.from(mContext).inflate(R.layout.kk_layout_knowledge_tag,
                        mTflTag, false);
                tv.setMaxWidth(mTagMaxWidth);
                if (position > 0) {
                    tv.setBackground(CommonUtils.getDrawable(R.drawable
                            .kk_selector_select_reason_tag_bg));
                    tv.setTextColor(CommonUtils.getColor(R.color.kk_hint_font_et));
                }
                if (position == 0) {
                    tv.setText(s);
                } else {
                    tv.setText("#" + s);
                }

                return tv;
            }
        });

        mTflTag.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // Only the add button at position 0 reacts to a tap, and only with the video
                // knowledge permission; the tap is always consumed.
                if (position == 0) {
                    if (PersonalManager.getInstance().CheckVideoKnowledgeFlag) {
                        ArrayList<String> mListKnowledges = new ArrayList<>();
                        // Works on a copy with index 0 dropped, so the shared list keeps its add
                        // button.
                        if (mListKnowledge.size() > 1) {
                            mListKnowledges.addAll(mListKnowledge);
                            mListKnowledges.remove(0);
                        }
                        // Passes the current names, ids, edition, request code 2 and lesson id;
                        // the chosen points come back through mHandler as message 2.
                        ActivityControl.getInstance().startVideoSelectKnowledgeActivity(PlayVideoActivity.this, mSubjectId, mListKnowledges, mSelectedKnowledgeIds, mTextbook, 2, lessonId);
                    } else {
                        CommonUtils.showToast("暂无新增知识点权限");
                    }
                }
                return true;
            }
        });
        // Long-press delete is attached only with the same permission; each child except the add
        // button gets its position as tag.
        if (PersonalManager.getInstance().CheckVideoKnowledgeFlag) {
            for (int i = 0; i < mTflTag.getChildCount(); i++) {
                if (i != 0) {
                    mTflTag.getChildAt(i).setTag(i);
                    mTflTag.getChildAt(i).setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            int index = (Integer) view.getTag();
                            Logger.i("点击新增知识点index      " + index);
                            // The tag layout must contain a TextView with id tv_name; substring(1)
                            // removes the "#" that getView added.
                            TextView tv = (TextView) view.findViewById(R.id.tv_name);
                            String name = tv.getText().toString();
                            name = name.substring(1, name.length());
                            // Only the name is passed on; the deletion looks the index up again by
                            // name.
                            showSaveEmphasisDialog(name);
                            return true;
                        }
                    });
                }
            }

        }

    }

    /**
     * Confirmation dialog where the positive listener only dismisses and the negative listener
     * runs the deletion.
     */
    private void showSaveEmphasisDialog(final String name) {
        MyAlertDialog dialog = new MyAlertDialog(mContext);
        dialog.setMessage("删除知识点");
        dialog.setHint("确定删除此知识点吗？");
        dialog.setLeftButtonText(CommonUtils.getString(R.string.kk_cancel));
        dialog.setLeftButtonTextColor(CommonUtils.getColor(R.color.kk_alert_bt));
        dialog.setRightButtonText(CommonUtils.getString(R.string.kk_delete));
        dialog.setPositiveButtonOnClickListener(new BaseDialog.OnClickListener() {
            @Override
            public void onClick(BaseDialog dialog) {
                dialog.dismiss();

            }
        });
        dialog.setNegativeButtonOnClickListener(new BaseDialog.OnClickListener() {
            @Override
            public void onClick(BaseDialog dialog) {
                dialog.dismiss();
                Logger.i("长按删除         " + name);
                int index = -1;
                // Takes the first entry equal to the name, so with duplicate names the first one
                // is deleted; if the name is no longer present index stays -1 and nothing happens.
                if (mListKnowledge.size() > 1) {
                    for (int i = 0; i < mListKnowledge.size(); i++) {
                        if (mListKnowledge.get(i).equals(name)) {
                            index = i;
                            break;
                        }
                    }
                    if (index != -1) {
                        deleteKnowledge(index);
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Sends a DELETE with the lesson id and the id at index-1, because the name list is shifted by
     * the add button; e.g. index 2 sends mListKnowledgeId.get(1). Local lists change only after
     * errorCode 0, so a failed call leaves the tags as they were.
     */
    private void deleteKnowledge(final int index) {
        CommonUtils.showLoading(this);
        int teacherId = PersonalManager.getInstance().getUserInfo().getId();

        String url = String.format("https://server.example/kkServer20//homework/teacher/%s/weike/bindNotes", "" + teacherId);
        RequestParams params = new RequestParams();
        params.put("lessonId", lessonId);
        params.put("notes", mListKnowledgeId.get(index - 1));

        HttpControl.getInstance().requestJson(HttpControl.Method.DELETE, url, params, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int statusCode, JSONObject jsonObject) {
                // The loading indicator is closed before any branch, so it clears on success and
                // failure alike.
                CommonUtils.closeLoading();
                if (jsonObject != null) {
                    // A missing errorCode reads as -1 and counts as failure, like a null response.
                    int errorCode = jsonObject.optInt("errorCode", -1);

                    if (0 == errorCode) {
                        isRefreshFlag = true;
                        mListKnowledge.remove(index);
                        mListKnowledgeId.remove(index - 1);
                        // The id string is rebuilt from the remaining ids; removing the last point
                        // leaves it as "".
                        mSelectedKnowledgeIds = "";
                        StringBuilder sbIds = new StringBuilder();
                        for (int j = 0; j < mListKnowledgeId.size(); j++) {
                            sbIds.append(mListKnowledgeId.get(j) + ",");
                        }
                        if (sbIds.length() > 1) {
                            sbIds.deleteCharAt(sbIds.length() - 1);
                            mSelectedKnowledgeIds = sbIds.toString();
                        }
                        setCheckedKnowledAdapter(mListKnowledge);
                        CommonUtils.showToast("知识点删除成功");
                    } else {
                        CommonUtils.showToast("知识点删除失败");
                    }
                } else {
                    CommonUtils.showToast("知识点删除失败");
                }
            }
        });
    }

    private void initVideoView() {
        // Loads the page, then enables JavaScript, DOM storage, plugins and multiple windows for
        // the HTML5 player; the chrome client set below handles full-screen video.
        mWebView.loadUrl(mUrl);

        WebSettings settings = mWebView.getSettings();

        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setDomStorageEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportMultipleWindows(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        mWebChromeClient = new MyWebChromeClient();
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(new MyWebViewClient());
    }

    /**
     * True while the full-screen player view is shown.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Delegates to the chrome client, which restores the top bar and WebView, then forces
     * portrait.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 设置为竖屏
        mWebView.onResume();
        mWebView.resumeTimers();
        // Keeps landscape when a full-screen video requested it; otherwise returns to portrait.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.onPause();
        // pauseTimers affects every WebView in the process, so onResume must call resumeTimers to
        // undo it.
        mWebView.pauseTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages so a pending message 2 cannot run against a destroyed activity.
        if (mOwnHandler != null) {
            mOwnHandler.removeCallbacksAndMessages(null);
        }
        // Only clears the static handler if a newer instance has not replaced it.
        if (mHandler == mOwnHandler) {
            mHandler = null;
        }
        mVideoFullView.removeAllViews();
        // Blanks the page and detaches the clients before removing and destroying the WebView,
        // ending playback first.
        mWebView.loadUrl("about:blank");
        mWebView.stopLoading();
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);
        mRlContainer.removeView(mWebView);
        mWebView.removeAllViews();
        mWebView.clearHistory();

        mWebView.destroy();
        mWebView = null;

        // Message 3 goes to the course list only when something changed and its handler exists.
        if(isRefreshFlag){
            if(SelectVideoCourseFragment.mHandler!=null) {
                SelectVideoCourseFragment.mHandler.sendEmptyMessage(3);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // While full screen, the back button only leaves full screen instead of closing the
        // activity.
        if (inCustomView()) {
            hideCustomView();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按返回键操作
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (inCustomView()) {
                hideCustomView();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Moves the page's full-screen player view in and out of mVideoFullView, swapping orientation
     * and the top bar's visibility.
     */
    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            // Landscape is requested and the WebView hidden before the check below, so both happen
            // even when the new view is rejected.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            mWebView.setVisibility(View.INVISIBLE);
            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                // Only one full-screen view is kept; a second request is ended at once through its
                // own callback.
                callback.onCustomViewHidden();
                return;
            }
            // 加载视频时状态栏隐藏
            mTopView.setVisibility(View.GONE);
            mVideoFullView.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mVideoFullView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideCustomView() {

            // Does nothing unless a full-screen view is shown, so repeated hides are harmless.
            if (mCustomView == null) {
                return;
            }
            mTopView.setVisibility(View.VISIBLE);
            // 状态栏恢复
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mCustomView.setVisibility(View.GONE);
            mVideoFullView.removeView(mCustomView);
            mCustomView = null;
            mVideoFullView.setVisibility(View.GONE);
            // The WebView is notified only after the view is removed and the container hidden.
            mCustomViewCallback.onCustomViewHidden();
            mWebView.setVisibility(View.VISIBLE);
        }

    }

    public class MyWebViewClient extends WebViewClient {

        /**
         * Loads every link in the same WebView so navigation never leaves this screen.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Checked at each page start, so every navigation without a network shows the toast.
            if (!CommonUtils.isNetworkAvailable()) {
                CommonUtils.showToast("网络无法连接..");
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Load errors are only logged; the user sees no message.
            Logger.d("视频加载失败");

        }

    }
}
