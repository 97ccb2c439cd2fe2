/*
 * Choice dialog with camera, gallery and cancel buttons. Camera calls BaseDialog's positive
 * listener, gallery calls the negative listener and cancel calls the neutral listener. Cancel
 * falls back to dismissing the dialog when no neutral listener is set.
 */
package com.kk.modmodo.teacher.dialog;

import android.content.Context;
import android.view.View;

import com.kk.modmodo.teacher.R;

/**
 * @Describe选择处理拍照图片弹窗
 */
public class PhotoChooseDialog extends BaseDialog implements View.OnClickListener {

    public PhotoChooseDialog(Context context) {
        super(context,R.layout.kk_dialog_photo_choose);

        findViewById(R.id.kk_btn_camera).setOnClickListener(this);
        findViewById(R.id.kk_btn_gallery).setOnClickListener(this);
        findViewById(R.id.kk_btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Camera and gallery do nothing when their listener is null, and the dialog stays open;
        // only cancel has a dismiss fallback.
        switch (v.getId()) {
        case R.id.kk_btn_camera:
            if(mPositiveButtonListener != null){
                mPositiveButtonListener.onClick(this);
            }
            break;
        case R.id.kk_btn_gallery:
            if(mNegativeButtonListener != null){
                mNegativeButtonListener.onClick(this);
            }
            break;
        case R.id.kk_btn_cancel:
            if(mNeutralButtonListener != null){
                mNeutralButtonListener.onClick(this);
            }else{
                dismiss();
            }
            break;
        }
    }


}
