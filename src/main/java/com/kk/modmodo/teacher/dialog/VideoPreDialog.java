/*
 * Offers a preview of a guide video. The play icon forwards the tap to a caller-supplied
 * OnButtonClickListener, and a separate text view closes the dialog. Each display records
 * "showGuideViedo" as true in shared preferences. The listener has to be set through
 * setOnButtonClickListener before the play icon is tapped, because the handler calls it directly.
 */
package com.kk.modmodo.teacher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;

public class VideoPreDialog extends Dialog {

    private OnButtonClickListener onButtonClickListener;

    public VideoPreDialog(@NonNull Context context) {
        super(context, R.style.kk_myDialog);
        setContentView(R.layout.preview_video);
        findViewById(R.id.iv_video_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onButtonClickListener is read at click time, so a listener set after
                // construction still takes effect.
                onButtonClickListener.show();
            }
        });
        findViewById(R.id.tv_dialog_dis).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoPreDialog.this.dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Written after super.show(), so the flag is saved on every display, not only the first.
        SharedPreferencesHelper.getInstance().putBoolean("showGuideViedo", true);
    }

    public interface OnButtonClickListener {
        void show();
    }

    public OnButtonClickListener getOnButtonClickListener() {
        return onButtonClickListener;
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }
}
