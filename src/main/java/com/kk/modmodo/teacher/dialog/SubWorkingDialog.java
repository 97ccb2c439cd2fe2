/*
 * Shows a modal dialog that plays an animated GIF from the app's assets while homework is being
 * submitted. All the work happens in the constructor: it inflates the layout, stretches the window
 * to full width and centers it, and blocks closing by outside taps. It then shows the in-progress
 * panel and has Glide load the asset into the upload image view.
 */
package com.kk.modmodo.teacher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.kk.modmodo.teacher.R;

/**
 * @depiction 提交作业的过程动画效果
 */
public class SubWorkingDialog extends Dialog {
    private Context mContext;
    private LinearLayout sub_work;
    /**
     * 提交中
     */
    private ImageView iv_upload;
    private RelativeLayout sub_work_ing;


    public SubWorkingDialog(Context context) {
        super(context, R.style.kk_myDialog);
        //填充布局
        setContentView(R.layout.sub_work);
        mContext = context;
        //获取窗口
        Window dialogWindow = getWindow();
        //设置窗口宽度
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogWindow.setGravity(Gravity.CENTER);
        //设置点击外部不关闭
        setCanceledOnTouchOutside(false);
        sub_work_ing = (RelativeLayout) findViewById(R.id.rl_sub_work_ing);
        iv_upload = (ImageView) findViewById(R.id.iv_upload);
        sub_work_ing.setVisibility(View.VISIBLE);
        // Glide is bound to the Context saved in mContext above. That assignment must stay before
        // this call, or loading starts with a null context.
        Glide.with(mContext).load("file:///android_asset/upload.gif").into(iv_upload);//显示这个动画
    }
}
