/*
 * Text-entry dialog for a typed answer. Shortly after construction it focuses the field and opens
 * the soft keyboard. On Enter it sends the trimmed text to whichever homework fragment handlers
 * are set, then closes. Its dismiss hides the keyboard before closing.
 */
package com.kk.modmodo.teacher.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.fragment.CheckHomeworkFragment;
import com.kk.modmodo.teacher.fragment.FuheHomeworkFragment;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.GlobalHandler;

public class AddTextAnswerDialog extends BaseDialog {

	private EditText mEtAnswer;
	private Context mContext;

	public AddTextAnswerDialog(Context context) {
		super(context, R.layout.kk_dialog_add_text_answer);
		mContext = context;
		mEtAnswer = (EditText) findViewById(R.id.kk_et_answer);

		// Delayed 50 ms on the shared handler so the field is in place before focus and the
		// keyboard are requested. The cast requires the context to be an Activity.
		GlobalHandler.getInstance().getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mEtAnswer.requestFocus();
				CommonUtils.showSoftInput((Activity) mContext);
			}
		}, 50);

		mEtAnswer.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean bInputFinish = false;
				// Acting only on ACTION_UP keeps a single Enter press from being handled twice,
				// once on key down and once on key up.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					String input = mEtAnswer.getText().toString().trim();
					if (!TextUtils.isEmpty(input)) {
						sendMessage(input);
					}
					// Empty or blank input still closes the dialog; it just sends no message.
					dismiss();
					bInputFinish = true;
				}
				return bInputFinish;
			}
		});
	}

	@Override
	public void dismiss() {
		CommonUtils.hideSoftInput((Activity) mContext, mEtAnswer);
		super.dismiss();
	}

	/**
	 * Posts what=1 with the text as obj to each static handler that is non-null. If both
	 * fragments' handlers are set, each one receives its own Message.
	 */
	private void sendMessage(String text) {
		if (CheckHomeworkFragment.mHandler != null) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = text;
			CheckHomeworkFragment.mHandler.sendMessage(msg);
		}
		if (FuheHomeworkFragment.mHandler != null) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = text;
			FuheHomeworkFragment.mHandler.sendMessage(msg);
		}
	}

}
