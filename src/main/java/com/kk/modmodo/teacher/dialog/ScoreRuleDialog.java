/*
 * Single-button dialog showing score rules: OK calls BaseDialog's positive listener, or dismisses
 * the dialog when none is set.
 */
package com.kk.modmodo.teacher.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.kk.modmodo.teacher.R;

/**
 * 得分规则提示弹窗
 */
public class ScoreRuleDialog extends BaseDialog implements
		android.view.View.OnClickListener {

	private Button mBtOk;

	public ScoreRuleDialog(Context context) {
		super(context, R.layout.kk_dialog_score_rule);
		mBtOk = (Button) findViewById(R.id.kk_bt_ok);
		mBtOk.setOnClickListener(this);
	}

	@Override
	public void setWindowStyle() {

	}

	@Override
	public void onClick(View v) {
		if (v == mBtOk) {
			if (mPositiveButtonListener == null) {
				dismiss();
			} else {
				mPositiveButtonListener.onClick(this);
			}
		}
	}
}
