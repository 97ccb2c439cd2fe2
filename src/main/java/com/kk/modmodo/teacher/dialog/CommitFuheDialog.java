/*
 * Confirmation dialog for committing a review. OK and cancel go to the positive and negative
 * listeners, or dismiss when none is set. setReCheckStatus turns it into a single-button notice
 * that shows how many questions still lack an explanation, with the count colored red.
 */
package com.kk.modmodo.teacher.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.utils.CommonUtils;

public class CommitFuheDialog extends BaseDialog implements View.OnClickListener {

	private ImageView mIvIcon;
	private TextView mTvMessage;
	private Button mBtOk;
	private RelativeLayout mRlMessage;
	private View mViewVerticalLine;
	private Button mBtCancel;
	
	public CommitFuheDialog(Context context) {
		super(context, R.layout.kk_dialog_fuhe_postil);
		mIvIcon = (ImageView) findViewById(R.id.kk_iv_icon);
		mRlMessage = (RelativeLayout) findViewById(R.id.kk_rl_msg);
		mTvMessage = (TextView) findViewById(R.id.kk_tv_msg);
		mBtOk = (Button) findViewById(R.id.kk_bt_ok);
		mBtOk.setOnClickListener(this);
		mViewVerticalLine = findViewById(R.id.kk_vertical_line);
		mBtCancel = (Button) findViewById(R.id.kk_bt_cancel);
		mBtCancel.setOnClickListener(this);
	}
	
	/**
	 * The empty override keeps the theme's window layout instead of the bottom full-width style.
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
				mPositiveButtonListener.onClick(CommitFuheDialog.this);
			}
		} else if (v == mBtCancel) {
			if (mNegativeButtonListener == null) {
				dismiss();
			} else {
				mNegativeButtonListener.onClick(CommitFuheDialog.this);
			}
		}
	}

	public void setReCheckStatus(int num) {
		String numStr = String.valueOf(num);
		mViewVerticalLine.setVisibility(View.GONE);
		mBtCancel.setVisibility(View.GONE);
		mIvIcon.setImageResource(R.drawable.kk_fuhe_commit_recheck);
		// Example: num 3 builds the message with "3" inside it; start is the index of that first
		// "3", end = start + 1, and that range is colored red. The surrounding text has no digits,
		// so indexOf finds the count.
		String str = "您还有"+numStr+"处疑问未完成补充说明";
		int start = str.indexOf(numStr);
		int end = start+numStr.length();
		// An added spacing of 0 and a multiplier of 1 reset the message to plain line spacing.
		mTvMessage.setLineSpacing(0, 1);
		mTvMessage.setText(CommonUtils.getSpannableString(str, start, end, CommonUtils.getColor(R.color.kk_red)));
		mBtOk.setText(R.string.kk_fuhe_recheck);
		// The cast assumes the message container sits in a LinearLayout. Its margins become the
		// pixel values of 7 dp on top and 18 dp below.
		LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) mRlMessage.getLayoutParams();
		rlp.topMargin = CommonUtils.dp2px(7);
		rlp.bottomMargin = CommonUtils.dp2px(18);
	}
	
}
