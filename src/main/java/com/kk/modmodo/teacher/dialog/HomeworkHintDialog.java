/*
 * Shows a hint dialog whose icon, message and button labels are chosen by setStatus. It also tells
 * CheckHomeworkManager whether the dialog is on screen. The constructor binds the views, routes
 * both buttons to onClick and applies STATUS_HINT_CHECKED, so a new dialog starts with one button.
 * Clicks go to the positive or negative listener held by BaseDialog, or dismiss the dialog when
 * that listener is null. The show and dismiss overrides set and clear the manager's showing-check
 * flag.
 */
package com.kk.modmodo.teacher.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.utils.Logger;

public class HomeworkHintDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Status codes for setStatus; STATUS_HINT_TO_ORG has no case in setStatus, so passing it only
     * logs and leaves the views unchanged.
     */
    public static final int STATUS_HINT_CHECKED = 0;
    public static final int STATUS_HINT_ADD_VOICE = 1;
    public static final int STATUS_HINT_GO_CHECK = 2;
    public static final int STATUS_HINT_TO_HIGHLIGHT = 3;
    public static final int STATUS_HINT_TO_ORG = 4;

    private ImageView mIvIcon;
    private TextView mTvMessage;
    private Button mBtOk;
    private View mViewVerticalLine;
    private Button mBtCancel;

    public HomeworkHintDialog(Context context) {
        super(context, R.layout.kk_dialog_homework_hint);
        mIvIcon = (ImageView) findViewById(R.id.kk_iv_icon);
        mTvMessage = (TextView) findViewById(R.id.kk_tv_msg);
        mBtOk = (Button) findViewById(R.id.kk_bt_ok);
        mBtOk.setOnClickListener(this);
        mViewVerticalLine = findViewById(R.id.kk_vertical_line);
        mBtCancel = (Button) findViewById(R.id.kk_bt_cancel);
        mBtCancel.setOnClickListener(this);
        // STATUS_HINT_CHECKED only hides the cancel button and divider; the icon and texts stay as
        // the layout defines them.
        setStatus(STATUS_HINT_CHECKED);
    }

    @Override
    public void setWindowStyle() {

    }

    @Override
    public void onClick(View v) {
        // When a listener is set, onClick does not dismiss; the listener must close the dialog
        // itself if it should close.
        if (v == mBtOk) {
            if (mPositiveButtonListener == null) {
                dismiss();
            } else {
                mPositiveButtonListener.onClick(this);
            }
        } else if (v == mBtCancel) {
            if (mNegativeButtonListener == null) {
                dismiss();
            } else {
                mNegativeButtonListener.onClick(this);
            }
        }
    }

    /**
     * Each case sets the divider and the cancel button together, so the divider is never shown
     * without its button. Nothing is reset between calls: switching from STATUS_HINT_GO_CHECK to
     * STATUS_HINT_CHECKED hides cancel but keeps the previous icon, message and OK text.
     */
    public void setStatus(int status) {
        Logger.i("status: " + status);
        switch (status) {
            case STATUS_HINT_CHECKED:
                mViewVerticalLine.setVisibility(View.GONE);
                mBtCancel.setVisibility(View.GONE);
                break;
            case STATUS_HINT_ADD_VOICE:
                mViewVerticalLine.setVisibility(View.GONE);
                mBtCancel.setVisibility(View.GONE);
                mIvIcon.setImageResource(R.drawable.kk_homework_hint_add_voice);
                mTvMessage.setText(R.string.kk_homework_hint_add_voice);
                mBtOk.setText(R.string.kk_ok1);
                break;
            case STATUS_HINT_GO_CHECK:
                mViewVerticalLine.setVisibility(View.VISIBLE);
                mBtCancel.setVisibility(View.VISIBLE);
                mIvIcon.setImageResource(R.drawable.kk_homework_commit_recheck);
                // The two-button cases set hard-coded text rather than string resources.
                mTvMessage.setText("你还有1份作业未批改，\n请先完成批改");
                mBtOk.setText("继续批改");
                mBtCancel.setText("取消");
                break;
            case STATUS_HINT_TO_HIGHLIGHT:
                mViewVerticalLine.setVisibility(View.VISIBLE);
                mBtCancel.setVisibility(View.VISIBLE);
                mIvIcon.setImageResource(R.drawable.kk_homework_commit_recheck);
                mTvMessage.setText("你还有1份作业还未划完重点，\n请先完成划重点");
                mBtOk.setText("继续划重点");
                mBtCancel.setText("取消");
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        // The flag is set after the base class shows the dialog; dismiss clears it the same way.
        CheckHomeworkManager.getInstance().setShowingCheck(true);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        CheckHomeworkManager.getInstance().setShowingCheck(false);
    }

}
