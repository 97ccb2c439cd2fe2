/*
 * Confirmation dialog for removing a postil. OK calls the dialog's own onBtOkClickListener, and
 * cancel always dismisses. The constructor reads the organisation id from PersonalManager's user
 * info. When that id is 0 it hides kk_tv_msg and replaces the kk_et_postil_name text with its own
 * black prompt; otherwise the layout's texts stay.
 */
package com.kk.modmodo.teacher.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.personal.PersonalManager;

public class RemovePostilDialog extends BaseDialog implements View.OnClickListener {
    private onBtOkClickListener onBtOkClickListener;
    private Button mBtOk;
    private Button mBtCancel;
    private int orgId;
    private TextView kk_et_postil_name;
    private TextView kk_tv_msg;

    public RemovePostilDialog(Context context) {
        super(context, R.layout.remove_postil_dialog);
        mBtOk = (Button) findViewById(R.id.kk_bt_ok);
        mBtOk.setOnClickListener(this);
        mBtCancel = (Button) findViewById(R.id.kk_bt_cancel);
        mBtCancel.setOnClickListener(this);
        // Read once at construction, so a later change to the user's organisation does not affect
        // a dialog already built.
        orgId = PersonalManager.getInstance().getUserInfo().getOgnId();
        kk_et_postil_name = (TextView) findViewById(R.id.kk_et_postil_name);
        kk_tv_msg = (TextView) findViewById(R.id.kk_tv_msg);
        if (orgId == 0) {
            kk_tv_msg.setVisibility(View.GONE);
            kk_et_postil_name.setTextColor(getContext().getResources().getColor(R.color.kk_black));
            kk_et_postil_name.setText("您要删除当前批注吗");
        }

    }

    @Override
    public void setWindowStyle() {

    }

    @Override
    public void onClick(View v) {
        // The listener receives the dialog and must dismiss it itself; without a listener OK only
        // closes the dialog.
        if (v == mBtOk) {
            if (onBtOkClickListener == null) {
                dismiss();
            } else {
                onBtOkClickListener.confirm(this);
            }
        } else if (v == mBtCancel) {
            // Cancel ignores BaseDialog's negative listener and always dismisses.
            dismiss();
        }
    }

    public onBtOkClickListener getOnBtOkClickListener() {
        return onBtOkClickListener;
    }

    public void setOnBtOkClickListener(RemovePostilDialog.onBtOkClickListener onBtOkClickListener) {
        this.onBtOkClickListener = onBtOkClickListener;
    }

    /**
     * Callback used for the OK button instead of BaseDialog's positive listener.
     */
    public static interface onBtOkClickListener {
        public void confirm(BaseDialog dialog);
    }

}
