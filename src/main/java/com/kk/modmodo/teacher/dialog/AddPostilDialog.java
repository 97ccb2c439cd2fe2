/*
 * Bottom dialog with three buttons that routes each tap to a listener held by BaseDialog: add goes
 * to the positive listener, delete to the negative one and cancel to the neutral one.
 */
package com.kk.modmodo.teacher.dialog;

import android.content.Context;
import android.view.View;

import com.kk.modmodo.teacher.R;

public class AddPostilDialog extends BaseDialog implements View.OnClickListener {

	public AddPostilDialog(Context context) {
		super(context, R.layout.kk_dialog_add_postil_choose);
		findViewById(R.id.kk_btn_add_postil).setOnClickListener(this);
		findViewById(R.id.kk_btn_delete_postil).setOnClickListener(this);
		findViewById(R.id.kk_btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.kk_btn_add_postil:
			if (mPositiveButtonListener != null) {
				mPositiveButtonListener.onClick(AddPostilDialog.this);
			}
			break;

		case R.id.kk_btn_delete_postil:
			if (mNegativeButtonListener != null) {
				mNegativeButtonListener.onClick(AddPostilDialog.this);
			}
			break;

		// Cancel is the only button that closes the dialog by itself when no listener is set. Add
		// and delete do nothing without a listener, and none of the three dismisses when a
		// listener exists.
		case R.id.kk_btn_cancel:
			if (mNeutralButtonListener != null) {
				mNeutralButtonListener.onClick(AddPostilDialog.this);
			} else {
				dismiss();
			}
			break;

		default:
			break;
		}
	}
}
