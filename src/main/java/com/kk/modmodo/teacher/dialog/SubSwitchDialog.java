/*
 * Full-width bottom dialog that closes on an outside touch and offers three options. Tapping
 * tv_ch, tv_ma or tv_en calls ch, ma or en on the listener given to setClickListener. The dialog
 * does not dismiss itself on these taps; the listener decides.
 */
package com.kk.modmodo.teacher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.kk.modmodo.teacher.R;

public class SubSwitchDialog extends Dialog {
    private Context mContext;
    /**
     * Holds the nested OnClickListener declared below, which shadows
     * DialogInterface.OnClickListener inside this class.
     */
    private OnClickListener clickListener;

    public SubSwitchDialog(Context context) {
        super(context, R.style.kk_myDialog);
        setContentView(R.layout.sub_switch);
        mContext = context;
        Window dialogWindow = getWindow();
        // The size and gravity are set after setContentView so they apply to the window holding
        // the sheet layout.
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogWindow.setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
        // setClickListener must be called before the user taps, since each handler calls
        // clickListener without a null check.
        findViewById(R.id.tv_ch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.ch();
            }
        });
        findViewById(R.id.tv_ma).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.ma();
            }
        });
        findViewById(R.id.tv_en).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.en();
            }
        });
    }

    public OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnClickListener {
        void ch();

        void ma();

        void en();
    }
}
