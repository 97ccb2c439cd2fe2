/*
 * Shows a one-button notice about framing a question, in one of two modes picked by setType. The
 * constructor binds the views, makes every checkbox toggle write its state to shared preferences,
 * and wires the OK button. Title and message stay empty until setType is called. OK either closes
 * the dialog or hands the click to the positive listener inherited from BaseDialog.
 */
package com.kk.modmodo.teacher.dialog;

import android.content.Context;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
import com.kk.modmodo.teacher.utils.CommonUtils;

public class ToHighlightDialog extends BaseDialog implements View.OnClickListener {
    private TextView mTvTitle;
    private TextView mTvMessage;
    private Button mBtOk;
    private CheckBox mCbNoHint;

    /**
     * Values for setType. Any value other than TYPE_FRIENDLY_REMINDER takes the failure branch, so
     * unknown numbers behave like TYPE_FAILED.
     */
    public static final int TYPE_FRIENDLY_REMINDER = 1;
    public static final int TYPE_FAILED = 2;

    public ToHighlightDialog(Context context) {
        super(context, R.layout.kk_dialog_to_highlight);
        mTvTitle = (TextView) findViewById(R.id.kk_tv_title);
        mTvMessage = (TextView) findViewById(R.id.kk_tv_msg);
        mCbNoHint = (CheckBox) findViewById(R.id.kk_cb_no_hint);
        addOnCheckedChangeListener();
        mBtOk = (Button) findViewById(R.id.kk_bt_ok);
        mBtOk.setOnClickListener(this);
    }

    @Override
    public void setWindowStyle() {

    }

    private void addOnCheckedChangeListener() {
        mCbNoHint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored on every change, unchecking included, so the "toHighlight" flag always
                // matches the box.
                SharedPreferencesHelper.getInstance().putBoolean("toHighlight", isChecked);
            }
        });
    }

    public void setType(int type) {
        String tvMsg;
        SpannableString ss;
        if (type == TYPE_FRIENDLY_REMINDER) {
            mTvTitle.setText(R.string.kk_friendly_reminder);
            mCbNoHint.setVisibility(View.VISIBLE);
            tvMsg = "每次只能框选1道完整的题目，\n且必须包含至少一个批注符号";
            // The span runs from index to index + 4, exactly the four characters of 至少一个. Its
            // start comes from a search rather than a fixed offset.
            int index = tvMsg.indexOf("至少一个");
            ss = CommonUtils.getSpannableString(tvMsg, index, index + 4, CommonUtils.getColor(R.color.kk_emphasis_border));
        } else {
            mTvTitle.setText(R.string.kk_title_failed);
            // INVISIBLE hides the checkbox but keeps its space, so the layout has the same size in
            // both modes.
            mCbNoHint.setVisibility(View.INVISIBLE);
            tvMsg = "选框中无批注符号，请包含\n至少一个批注符号在选择框中";
            int index = tvMsg.indexOf("包含\n至少一个");
            // The length 7 counts 包含 (2), the newline (1) and 至少一个 (4). The emphasis color
            // therefore spans the line break.
            ss = CommonUtils.getSpannableString(tvMsg, index, index + 7, CommonUtils.getColor(R.color.kk_emphasis_border));
        }
        mTvMessage.setText(ss);
    }

    @Override
    public void onClick(View v) {
        if (v == mBtOk) {
            // With no listener, the dialog closes itself. With one set, closing is left to that
            // listener.
            if (mPositiveButtonListener == null) {
                dismiss();
            } else{
                mPositiveButtonListener.onClick(this);
            }
        }
    }
}
