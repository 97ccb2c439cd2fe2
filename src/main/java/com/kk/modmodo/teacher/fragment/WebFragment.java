/*
 * Shows a web page in a WebView under a title bar; the URL and title come from the fragment's
 * arguments, and with no URL the view stays blank. Back, from the title-bar button or a key, steps
 * through the page history before leaving through FragmentControl. The WebView is stopped and
 * destroyed together with the view.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.utils.FragmentControl;

/**
 * 网页<br>
 * Arguments: "data" the page URL, "data1" the title.
 */
public class WebFragment extends BaseFragment implements View.OnClickListener {

	private ImageButton mIbBack;
	private WebView mWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mViewFragment = inflater.inflate(R.layout.kk_fragment_web, container, false);
		// When the arguments are missing, both stay null: the title is set to null text and
		// nothing loads.
		String url = null;
		String title = null;
		Bundle bundle = getArguments();
		if (bundle != null) {
			url = bundle.getString("data");
			title = bundle.getString("data1");
		}
		initView(title);
		if (!TextUtils.isEmpty(url)) {
			mWebView.loadUrl(url);
		}
		return mViewFragment;
	}

	private void initView(String title) {
		TextView tvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
		tvTitle.setText(title);
		mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
		mIbBack.setOnClickListener(this);
		mWebView = (WebView) mViewFragment.findViewById(R.id.kk_wv_web);
		WebSettings settings = mWebView.getSettings();
		// JavaScript and DOM storage are enabled for script-driven pages; a wide viewport combined
		// with overview mode fits wide pages to the screen width.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		// Links open inside this page instead of a browser.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
	}

	/**
	 * Goes back in the page history first, then leaves the page.
	 */
	private void back() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			FragmentControl.getInstance().goBack(getActivity());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// keyCode is not checked, so every key passed in triggers back(), and false is returned
		// either way.
		back();
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v == mIbBack) {
			back();
		}
	}

	@Override
	public void onDestroyView() {
		if (mWebView != null) {
			// Loading stops before destroy, and the field is nulled so that a later back() falls
			// through to FragmentControl instead of touching a destroyed WebView.
			mWebView.stopLoading();
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroyView();
	}
}
