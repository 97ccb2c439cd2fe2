/*
 * Shows a one-button notice whose message is a string template filled with the support phone
 * number; tapping the button only dismisses the dialog.
 */
package com.kk.modmodo.teacher.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.utils.CommonUtils;

/**
 * 修改任教学段提示弹窗<br>
 * The teaching grade cannot be changed in the app; the dialog tells how to have it changed.
 */
public class UpdateGradeDialog extends BaseDialog implements View.OnClickListener {

	private Button mBtOk;

	public UpdateGradeDialog(Context context) {
		super(context, R.layout.kk_dialog_update_grade);
		TextView tvMessage = (TextView) findViewById(R.id.kk_tv_update_grade_message);
		// The message resource is a format string whose single placeholder takes the personal
		// phone string, so both resources must agree on that one argument.
		tvMessage.setText(String.format(CommonUtils.getString(R.string.kk_update_grade_message),
				CommonUtils.getString(R.string.kk_personal_phone)));
		mBtOk = (Button) findViewById(R.id.kk_bt_update_grade_ok);
		mBtOk.setOnClickListener(this);
	}

	@Override
	public void setWindowStyle() {

	}

	@Override
	public void onClick(View v) {
		if (v == mBtOk) {
			dismiss();
		}
	}
}
