/*
 * Confirmation dialog for committing postils. OK and cancel go to the positive and negative
 * listeners, or dismiss when none is set. setReCheckStatus hides cancel and the divider, and swaps
 * the icon, message and OK text for a recheck prompt.
 */
package com.kk.modmodo.teacher.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;

public class CommitPostilDialog extends BaseDialog implements View.OnClickListener {

	private ImageView mIvIcon;
	private TextView mTvMessage;
	private Button mBtOk;
	private View mViewVerticalLine;
	private Button mBtCancel;
	
	public CommitPostilDialog(Context context) {
		super(context, R.layout.kk_dialog_commit_postil);
		mIvIcon = (ImageView) findViewById(R.id.kk_iv_icon);
		mTvMessage = (TextView) findViewById(R.id.kk_tv_msg);
		mBtOk = (Button) findViewById(R.id.kk_bt_ok);
		mBtOk.setOnClickListener(this);
		mViewVerticalLine = findViewById(R.id.kk_vertical_line);
		mBtCancel = (Button) findViewById(R.id.kk_bt_cancel);
		mBtCancel.setOnClickListener(this);
	}
	
	/**
	 * Left empty so the theme's window layout is kept rather than the bottom full-width one.
	 */
	@Override
	public void setWindowStyle() {
	}

	@Override
	public void onClick(View v) {
		if (v == mBtOk) {
			if (mPositiveButtonListener == null) {
				dismiss();
			} else {
				mPositiveButtonListener.onClick(CommitPostilDialog.this);
			}
		} else if (v == mBtCancel) {
			if (mNegativeButtonListener == null) {
				dismiss();
			} else {
				mNegativeButtonListener.onClick(CommitPostilDialog.this);
			}
		}
	}

	/**
	 * A one-way change: no method here shows the cancel button or the divider again.
	 */
	public void setReCheckStatus() {
		mViewVerticalLine.setVisibility(View.GONE);
		mBtCancel.setVisibility(View.GONE);
		mIvIcon.setImageResource(R.drawable.kk_homework_commit_recheck);
		mTvMessage.setText(R.string.kk_hint_no_checkhomework);
		mBtOk.setText(R.string.kk_homework_recheck);
	}
	
}
