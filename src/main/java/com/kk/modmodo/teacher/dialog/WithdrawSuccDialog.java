/*
 * Shows a fixed withdrawal-success layout with one OK button. OK closes the dialog when no
 * positive listener from BaseDialog is set, and otherwise passes the click to that listener.
 */
package com.kk.modmodo.teacher.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.kk.modmodo.teacher.R;

public class WithdrawSuccDialog extends BaseDialog implements View.OnClickListener {
    private Button mBtOk;

    public WithdrawSuccDialog(Context context) {
        super(context, R.layout.kk_dialog_withdraw_succ);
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
            } else{
                mPositiveButtonListener.onClick(this);
            }
        }
    }
}
