/*
 * Base for the app's fragments. It tracks whether the fragment's view has been destroyed and
 * supplies default key, window-focus and touch hooks that subclasses can override.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.kk.modmodo.teacher.utils.CommonUtils;

public class BaseFragment extends Fragment {

	protected View mViewFragment = null;

	/**
	 * False from onCreateView until onDestroyView; isFinishing reports it.
	 */
	protected boolean mFinished;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFinished = false;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mFinished = true;
	}

	public boolean isFinishing() {
		return mFinished;
	}

	/**
	 * By default every key is reported as handled; subclasses override this to change that.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	public void onWindowFocusChanged(boolean hasFocus) {

	}

	/**
	 * Only for the listed form fragments, hides the soft keyboard when
	 * CommonUtils.isShouldHideKeyboard judges the touch to be away from the focused view; every
	 * other fragment ignores the event.
	 */
	public void dispatchTouchEvent(MotionEvent ev) {
		if (this instanceof AccountLoginFragment
				|| this instanceof AddReportFragment
				|| this instanceof ForgetPasswordFragment
				|| this instanceof ForgetPasswordBFragment
				|| this instanceof PerfectInfoFragment
				|| this instanceof PersonalInfoFragment
				|| this instanceof RegisterSetPwdFragment
				|| this instanceof RegisterFragment
				|| this instanceof ResetPasswordFragment
				|| this instanceof ResetPasswordBFragment
				|| this instanceof SelectKnowledgeFragment
				|| this instanceof UpdatePwdFragment
				|| this instanceof WithdrawFragment2) {
			View v = getActivity().getCurrentFocus();
			if (CommonUtils.isShouldHideKeyboard(v, ev)) {
				CommonUtils.hideSoftInput(getActivity(), v);
			}
		}
	}
}
