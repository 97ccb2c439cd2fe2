/*
 * Dialog for naming a postil. The name field is prefilled with addTime reformatted to a
 * month-and-day form, then subjectName, then a fixed suffix. OK passes the edited text to the
 * dialog's own onBtOkClickListener, and cancel always dismisses.
 */
package com.kk.modmodo.teacher.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.kk.dialog.common.util.DateUtils;
import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.utils.Logger;

public class StandbyPostilName extends BaseDialog implements View.OnClickListener {
    private onBtOkClickListener onBtOkClickListener;
    private EditText kk_et_postil_name;
    private Button mBtOk;
    private Button mBtCancel;
    private String subjectName;
    private String addTime;

    public StandbyPostilName(Context context, String subjectName, String addTime) {
        super(context, R.layout.kk_dialog_standby_postil_name);
        this.kk_et_postil_name = (EditText) findViewById(R.id.kk_et_postil_name);
        mBtOk = (Button) findViewById(R.id.kk_bt_ok);
        mBtOk.setOnClickListener(this);
        mBtCancel = (Button) findViewById(R.id.kk_bt_cancel);
        mBtCancel.setOnClickListener(this);
        this.subjectName = subjectName;
        Logger.i("addTime: " + addTime + " subjectName " + subjectName);
        // Reformats from the "yyyy-MM-dd HH:mm:ss" pattern to the "MM月dd日" pattern before it is
        // stored and shown.
        this.addTime = DateUtils.parseDay(addTime, "yyyy-MM-dd HH:mm:ss", "MM月dd日");
        kk_et_postil_name.setText(this.addTime + this.subjectName + "作业");
        // Moves the cursor to the end of the prefilled name so typing appends to it.
        kk_et_postil_name.setSelection(kk_et_postil_name.getText().toString().length());
    }

    @Override
    public void setWindowStyle() {

    }

    @Override
    public void onClick(View v) {
        // Without a listener OK closes the dialog without reporting the name. The listener gets
        // the raw text, untrimmed and possibly empty, and must dismiss the dialog itself.
        if (v == mBtOk) {
            if (onBtOkClickListener == null) {
                dismiss();
            } else {
                String postilName = kk_et_postil_name.getText().toString();
                onBtOkClickListener.confirm(this, postilName);
            }
        } else if (v == mBtCancel) {
            dismiss();
        }
    }

    public onBtOkClickListener getOnBtOkClickListener() {
        return onBtOkClickListener;
    }

    public void setOnBtOkClickListener(onBtOkClickListener onBtOkClickListener) {
        this.onBtOkClickListener = onBtOkClickListener;
    }

    /**
     * Callback that receives the dialog and the entered name.
     */
    public static interface onBtOkClickListener {
        public void confirm(BaseDialog dialog, String postilName);
    }

}
