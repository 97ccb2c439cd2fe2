/*
 * Base for the app's dialogs. It holds three click callbacks that subclasses fire from their own
 * buttons. When given a layout, it applies a full-width window anchored to the bottom. It keeps
 * BaseActivity.mListDialogs in step with show and dismiss, and the back key can be blocked with
 * shieldReturnKey.
 */
package com.kk.modmodo.teacher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.activity.BaseActivity;
import com.kk.modmodo.teacher.utils.Logger;

public class BaseDialog extends Dialog {

	protected OnClickListener mPositiveButtonListener;
	protected OnClickListener mNegativeButtonListener;
	protected OnClickListener mNeutralButtonListener;

	/**
	 * When false, show and dismiss leave BaseActivity.mListDialogs untouched. A subclass must
	 * clear it before the dialog is shown.
	 */
	protected boolean isAddToList=true;
	
	/**
	 * Sets neither content nor window style; the creator has to supply both.
	 */
	public BaseDialog(Context context) {
		super(context, R.style.kk_myDialog);
	}

	public BaseDialog(Context context, int layoutResID) {
		super(context, R.style.kk_myDialog);
		setContentView(layoutResID);
		setWindowStyle();
	}

	public BaseDialog(Context context, int theme, int layoutResID) {
		super(context, theme);
		setContentView(layoutResID);
		setWindowStyle();
	}

	/**
	 * Called by the constructors right after setContentView. Subclasses that override it with an
	 * empty body keep the theme's own window size and gravity.
	 */
	public void setWindowStyle() {
		Window dialogWindow = getWindow();
		dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		dialogWindow.setGravity(Gravity.BOTTOM);
		setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
	}

	private boolean mShieldReturnKey;

	public void shieldReturnKey() {
		mShieldReturnKey = true;
	}

	@Override
	public void dismiss() {
		// Exceptions are caught and only logged. If super.dismiss throws, the remove is skipped
		// and the dialog stays in the list.
		try {
			super.dismiss();
			if (isAddToList) {
				BaseActivity.mListDialogs.remove(this);
			}
		} catch (Exception e) {
			Logger.d("BaseDialog Exception dismiss:" + e.getMessage());
		}
	}

	@Override
	public void show() {
		// If super.show throws, the add is skipped, so the list only gains dialogs whose show
		// returned normally.
		try {
			super.show();
			if (isAddToList) {
				BaseActivity.mListDialogs.add(this);
			}
		} catch (Exception e) {
			Logger.d("BaseDialog Exception show:" + e.getMessage());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key so the dialog stays open. Only key events with
		// repeat count 0 are checked; others go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& mShieldReturnKey) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The callback receives the dialog itself, so a handler can dismiss it or read values from it.
	 */
	public interface OnClickListener {
		public void onClick(BaseDialog dialog);
	}

	public void setPositiveButtonOnClickListener(OnClickListener l) {
		mPositiveButtonListener = l;
	}

	public void setNegativeButtonOnClickListener(OnClickListener l) {
		mNegativeButtonListener = l;
	}

	public void setNeutralButtonOnClickListener(OnClickListener l) {
		mNeutralButtonListener = l;
	}

}
