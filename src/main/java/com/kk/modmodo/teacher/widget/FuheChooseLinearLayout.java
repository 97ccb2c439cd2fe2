/*
 * Compact choice box for reviewing homework, inflated from a layout with two text buttons and a
 * divider line between them. Its size comes from a 12sp unit: ten units wide and three high.
 * setViewStatus switches between a two-button state at full width and a single-button state at
 * half width with different text. getViewWidth follows the current status, and getViewHeight adds
 * a point drawable's size entry plus 5dp; both return these precomputed numbers rather than
 * measured sizes.
 */
package com.kk.modmodo.teacher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;

/**
 * 复核作业中改错、更新错题自定义view
 */
public class FuheChooseLinearLayout extends LinearLayout {
    public static final int STATUS_ADD_FUHE = 0;
    public static final int STATUS_UPDATE_FUHE = 1;

    private LinearLayout mLlFuhe;

    private int mStatus = STATUS_ADD_FUHE;
    private TextView mTvWrong;
    private TextView mTvRight;
    private View mViewLine;
    private int mLlAddFuheWidth;
    private int mLlFuheHeight;
    private int mLlUpdateFuheWidth;
    private int mIvPointHeight;
    private int mViewHeight;

    public FuheChooseLinearLayout(Context context) {
        super(context);
        initView(context);
    }

    public FuheChooseLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.kk_layout_fuhe_choose, this);
        mLlFuhe = (LinearLayout) findViewById(R.id.kk_ll_fuhe);
        mTvWrong = (TextView) findViewById(R.id.kk_tv_wrong);
        mTvRight = (TextView) findViewById(R.id.kk_tv_right);
        mViewLine = findViewById(R.id.kk_view_line);
        // Example: if 12sp is 36 px, the box is 360 by 108 px, and the single-button state is 180
        // wide.
        mLlAddFuheWidth = CommonUtils.sp2px(12) * 10;
        mLlFuheHeight = CommonUtils.sp2px(12) * 3;
        mLlUpdateFuheWidth = mLlAddFuheWidth / 2;
        mLlFuhe.getLayoutParams().width = mLlAddFuheWidth;
        mLlFuhe.getLayoutParams().height = mLlFuheHeight;
        // The total height returned by getViewHeight covers the box plus this point-image value
        // and the extra 5dp.
        mIvPointHeight = getPointSize()[1] + CommonUtils.dp2px(5);//在质点高度基础上增加微量高度
        mViewHeight = mLlFuheHeight + mIvPointHeight;
    }

    /**
     * 更新当前的点击状态
     */
    public void setViewStatus(int status) {
        mStatus = status;
        // Any status other than STATUS_ADD_FUHE takes the single-button branch; only the width in
        // the layout params is changed here.
        if (mStatus == STATUS_ADD_FUHE) {
            mLlFuhe.getLayoutParams().width = mLlAddFuheWidth;
            mViewLine.setVisibility(VISIBLE);
            mTvRight.setVisibility(VISIBLE);
            mTvWrong.setText(R.string.kk_fuhe_homework_wrong);

        } else {
            mLlFuhe.getLayoutParams().width = mLlUpdateFuheWidth;
            mViewLine.setVisibility(GONE);
            mTvRight.setVisibility(GONE);
            mTvWrong.setText(R.string.kk_fuhe_homework_update);

        }
    }


    /***
     * 获得宽度
     */
    public int getViewWidth() {
        // Follows the same rule as setViewStatus: any status other than add gives the half width.
        return mStatus == STATUS_ADD_FUHE ? mLlAddFuheWidth : mLlUpdateFuheWidth;
    }

    /***
     * 获得高度
     */
    public int getViewHeight() {
        return mViewHeight;
    }

    public void setLeftOnClickListener(OnClickListener listener) {
        mTvWrong.setOnClickListener(listener);
    }

    public void setRightOnClickListener(OnClickListener listener) {
        mTvRight.setOnClickListener(listener);
    }

    public int[] getPointSize() {
        return BitmapUtils.getBitmapSize(R.drawable.kk_homework_point);
    }
}
