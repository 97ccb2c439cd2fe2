/*
 * A review picker that inflates a layout with left, right and pin-to-top buttons plus a small red
 * dot. It sizes the button bar from the 12sp text size and reports its total footprint through
 * getViewWidth and getViewHeight, so a caller can place it. setViewStatus toggles the dot and
 * records the choice for getStatus. The pin button and its divider are shown only when
 * setStickupOnClickListener receives a nonzero id.
 */
package com.kk.modmodo.teacher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;

/**
 * 点评选择器
 */
public class PostilChooseLinearLayout extends LinearLayout {
    public static final int STATUS_INVISIBLE_REDPOINT = 1; // 不显示小红点
    public static final int STATUS_VISIBLE_REDPOINT = 2; // 显示小红点

    /**
     * Mirrors the dot visibility last passed to setViewStatus; initView sets it to visible.
     */
    private int mStatus = STATUS_VISIBLE_REDPOINT;

    private RelativeLayout mRlLeft;
    private RelativeLayout mRlRight;
    private RelativeLayout mRstickup;
    private View kk_view_line;
    private LinearLayout mLlPostil;
    private ImageView mIvPoint;

    private int mIvPointHeight; // 小红点所占高度
    private int mLlPostilWidth;
    private int mLlPostilHeight;

    public PostilChooseLinearLayout(Context context) {
        super(context);
        initView(context);
    }

    public PostilChooseLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Must come before the findViewById calls, since they search the inflated children.
        inflate(context, R.layout.kk_layout_postil, this);

        mLlPostil = (LinearLayout) findViewById(R.id.kk_ll_postil);
        mRlLeft = (RelativeLayout) findViewById(R.id.kk_rl_left);
        mRlRight = (RelativeLayout) findViewById(R.id.kk_rl_right);
        mIvPoint = (ImageView) findViewById(R.id.kk_iv_point);
        mRstickup = (RelativeLayout) findViewById(R.id.kk_rl_stickup);
        kk_view_line = findViewById(R.id.kk_view_line);

        // If sp2px(12) gave 36px, the bar would be 360 by 108 pixels; these sizes are fixed once
        // here.
        mLlPostilWidth = CommonUtils.sp2px(12.0F) * 10;
        mLlPostilHeight = CommonUtils.sp2px(12.0F) * 3; // height = 12sp * 3
        mLlPostil.getLayoutParams().width = mLlPostilWidth; // width = 12sp * 10
        mLlPostil.getLayoutParams().height = mLlPostilHeight; // height = 12sp * 3

        // Dot height plus a 5dp gap. It is counted in the total height even while the dot is
        // hidden.
        mIvPointHeight = getPointSize()[1] + CommonUtils.dp2px(5.0F);

        setViewStatus(STATUS_VISIBLE_REDPOINT); // 默认显示小红点
    }

    /**
     * 总宽
     */
    public int getViewWidth() {
        return mLlPostilWidth;
    }

    /**
     * 总高
     */
    public int getViewHeight() {
        // Bar height plus dot area, e.g. 108 + 20 + 15 = 143px. The width covers the bar alone.
        return mLlPostilHeight + mIvPointHeight;
    }

    /**
     * 设置控件显示状态
     *
     * @param status {@link #STATUS_VISIBLE_REDPOINT} 显示小红点
     *               {@link #STATUS_INVISIBLE_REDPOINT} 不显示小红点
     */
    public void setViewStatus(int status) {
        mStatus = status;
        if (status == STATUS_VISIBLE_REDPOINT) { // 显示小红点
            mIvPoint.setVisibility(View.VISIBLE);
        } else {
            mIvPoint.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 点评控件显示状态
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * 设置左边View的点击事件
     */
    public void setLeftOnClickListener(OnClickListener listener) {
        mRlLeft.setOnClickListener(listener);
    }

    /**
     * 设置右边View的点击事件
     */
    public void setRightOnClickListener(OnClickListener listener) {
        mRlRight.setOnClickListener(listener);
    }

    /**
     * 设置置顶View的点击事件，orgId为0时不显示置顶View
     */
    public void setStickupOnClickListener(OnClickListener listener, int orgId) {
        // With orgId 0 nothing changes: no listener is set, and the pin view and line keep their
        // layout visibility. A later call never hides them once shown.
        if (orgId != 0) {
            kk_view_line.setVisibility(View.VISIBLE);
            mRstickup.setVisibility(View.VISIBLE);
            mRstickup.setOnClickListener(listener);
        }

    }

    /**
     * 获取小红点的宽高
     */
    public int[] getPointSize() {
        // Element [1] is the height, as initView uses it; the values are read from the dot
        // drawable through BitmapUtils.
        return BitmapUtils.getBitmapSize(R.drawable.kk_homework_point);
    }
}
