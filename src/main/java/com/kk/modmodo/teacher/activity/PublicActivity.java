package com.kk.modmodo.teacher.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.fragment.BaseFragment;
import com.kk.modmodo.teacher.utils.FragmentControl;
import com.kk.modmodo.teacher.utils.Logger;

/**
 * 公共页面<br>
 * Shows the fragment named by the "fragmentName" extra, with the intent's extras as its
 * arguments, and passes back key, touches and window focus to the fragment on top.
 */
public class PublicActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kk_activity_public);
		// A recreated activity is being killed by BaseActivity; its fragments are not added again.
		if (savedInstanceState != null) {
			return;
		}
		String fragmentName = getIntent().getStringExtra("fragmentName");
		BaseFragment fragment = FragmentControl.getInstance().getBaseFragment(fragmentName);
		if (fragment == null) {
			Logger.e("PublicActivity no fragment:" + fragmentName);
			finish();
			return;
		}
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			bundle = new Bundle();
		}
		FragmentControl.getInstance().changeFragment(this, fragment, false, bundle, false);
	}

	/**
	 * 当前显示的Fragment
	 */
	private BaseFragment getCurrentFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.kk_fl_content);
		if (fragment instanceof BaseFragment && fragment.isAdded()) {
			return (BaseFragment) fragment;
		}
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back(keyCode, event);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		back(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * The fragment answers true to leave the screen the default way, false when it has dealt
	 * with the key itself.
	 */
	private void back(int keyCode, KeyEvent event) {
		BaseFragment fragment = getCurrentFragment();
		if (fragment == null || fragment.onKeyDown(keyCode, event)) {
			FragmentControl.getInstance().goBack(this);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		BaseFragment fragment = getCurrentFragment();
		if (fragment != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			fragment.dispatchTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		BaseFragment fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.onWindowFocusChanged(hasFocus);
		}
	}
}
