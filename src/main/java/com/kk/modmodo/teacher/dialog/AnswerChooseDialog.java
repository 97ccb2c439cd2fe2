/*
 * Picker for three answer kinds that maps taps to the shared listeners: text to positive, picture
 * to negative and voice to neutral. A button whose listener is unset just dismisses.
 */
package com.kk.modmodo.teacher.dialog;

import android.content.Context;
import android.view.View;

import com.kk.modmodo.teacher.R;

public class AnswerChooseDialog extends BaseDialog implements
		View.OnClickListener {

	public AnswerChooseDialog(Context context) {
		super(context, R.layout.kk_dialog_answer_choose);
		findViewById(R.id.kk_ib_answer_text).setOnClickListener(this);
		findViewById(R.id.kk_ib_answer_picture).setOnClickListener(this);
		findViewById(R.id.kk_ib_answer_voice).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.kk_ib_answer_text:
			if (mPositiveButtonListener != null) {
				mPositiveButtonListener.onClick(AnswerChooseDialog.this);
			} else {
				dismiss();
			}
			break;
		// Voice maps to the neutral listener and picture to the negative one. When a listener is
		// set, closing the dialog is up to that listener.
		case R.id.kk_ib_answer_voice:
			if (mNeutralButtonListener != null) {
				mNeutralButtonListener.onClick(AnswerChooseDialog.this);
			} else {
				dismiss();
			}
			break;
		case R.id.kk_ib_answer_picture:
			if (mNegativeButtonListener != null) {
				mNegativeButtonListener.onClick(AnswerChooseDialog.this);
			} else {
				dismiss();
			}
			break;
		}
	}

}
