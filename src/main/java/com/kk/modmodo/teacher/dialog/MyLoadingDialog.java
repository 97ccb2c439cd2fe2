/*
 * Centred, full-width loading dialog that cannot be cancelled by the back key or by touching
 * outside. When a Handler is supplied, pressing back sends it the given message code. The receiver
 * of that message then decides what to do.
 */
package com.kk.modmodo.teacher.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager.LayoutParams;

import com.kk.modmodo.teacher.R;

/**
 * 自定义加载Dialog，可监听取消事件
 * 
 */
@SuppressLint("InlinedApi")
public class MyLoadingDialog extends Dialog {
	private Handler handler;
	private int mWhat;

	public MyLoadingDialog(Context context, int theme) {
		this(context, theme, null, 0);
	}

	public MyLoadingDialog(Context context) {
		this(context, R.style.kk_myLoading);
	}

	/**
	 * The window attributes are changed in place after setContentView.
	 */
	public MyLoadingDialog(Context context, int theme, Handler handler, int what) {
		super(context, theme);
		this.handler = handler;
		mWhat = what;
		// Because the dialog is not cancelable, the framework's back handling does not cancel it,
		// so closing it is left to whoever handles the message.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.kk_dialog_loading);
		getWindow().getAttributes().gravity=Gravity.CENTER;
		getWindow().getAttributes().width=LayoutParams.MATCH_PARENT;
		getWindow().getAttributes().height=LayoutParams.WRAP_CONTENT;
	}

	@Override
	public void onBackPressed() {
		// Without a handler the back key is ignored entirely.
		if (handler != null) {
			handler.sendEmptyMessage(mWhat);
			super.onBackPressed();
		}
	}
}
