/*
 * Message dialog with an OK button and a cancel button split by a vertical divider. Setters change
 * the message and each button's text, size and colour, and hideCancelButton turns it into a
 * single-button alert. Clicks go to BaseDialog's positive or negative listener, or dismiss the
 * dialog when that listener is null.
 */
package com.kk.modmodo.teacher.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;

/**
 * MyAlert类Dialog，提供消息文字(左对齐)、取消按钮、确定按钮
 * 
 */
public class MyAlertAlignTextDialog extends BaseDialog implements
		android.view.View.OnClickListener {

	private TextView mTvMessage;
	private Button mBtOk;
	private View mViewVerticalLine;
	private Button mBtCancel;
	private LinearLayout.LayoutParams mParamsMessage;

	public MyAlertAlignTextDialog(Context context) {
		super(context, R.layout.kk_dialog_my_alert_aligntext);
		mTvMessage = (TextView) findViewById(R.id.kk_tv_msg);
		// Kept so callers can adjust the message's margins or weight through getParamsMessage; the
		// cast requires the message's parent in the layout to be a LinearLayout.
		mParamsMessage = (LinearLayout.LayoutParams) mTvMessage.getLayoutParams();
		mBtOk = (Button) findViewById(R.id.kk_bt_ok);
		mBtOk.setOnClickListener(this);
		mViewVerticalLine = findViewById(R.id.kk_vertical_line);
		mBtCancel = (Button) findViewById(R.id.kk_bt_cancel);
		mBtCancel.setOnClickListener(this);
	}

	@Override
	public void setWindowStyle() {

	}

	@Override
	public void onClick(View v) {
		// With a listener set the dialog stays open unless the listener dismisses it.
		if (v == mBtOk) {
			if (mPositiveButtonListener == null) {
				dismiss();
			} else {
				mPositiveButtonListener.onClick(this);
			}
		} else if (v == mBtCancel) {
			if (mNegativeButtonListener == null) {
				dismiss();
			} else {
				mNegativeButtonListener.onClick(this);
			}
		}
	}

	public void setMessage(CharSequence msg) {
		mTvMessage.setText(msg);
	}

	/**
	 * TextView.setTextSize(float) reads the value in scaled pixels (sp).
	 */
	public void setMessageTextSize(int size) {
		mTvMessage.setTextSize(size);
	}
	
	/**
	 * Returns the view's own params object; edits show only after the view is laid out again, for
	 * example after setLayoutParams.
	 */
	public LinearLayout.LayoutParams getParamsMessage(){
		return mParamsMessage;
	}

	/**
	 * The left button is the OK button, tied to the positive listener.
	 */
	public void setLeftButtonText(String text) {
		mBtOk.setText(text);
	}

	public void setLeftButtonTextSize(int size) {
		mBtOk.setTextSize(size);
	}

	public void setLeftButtonTextColor(int color) {
		mBtOk.setTextColor(color);
	}

	public void setRightButtonText(String text) {
		mBtCancel.setText(text);
	}

	public void setRightButtonTextSize(int size) {
		mBtCancel.setTextSize(size);
	}

	public void setRightButtonTextColor(int color) {
		mBtCancel.setTextColor(color);
	}

	/**
	 * The divider is hidden with the button so no stray line is left beside the OK button.
	 */
	public void hideCancelButton() {
		mViewVerticalLine.setVisibility(View.GONE);
		mBtCancel.setVisibility(View.GONE);
	}
}
