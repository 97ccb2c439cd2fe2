/*
 * Inflates a bar of three tappable text options and sizes the bar from a 12 sp text unit. It also
 * records an overall footprint that adds a pointer image and a 5 dp gap, so callers can read the
 * full size through the getters. Click handling is left to callers through the three listener
 * setters.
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

public class VoiceTypeChooseLinearLayout extends LinearLayout {

    private LinearLayout mLlVoiceType;
    private TextView mTvThinking;
    private TextView mTvCourse;
    private TextView mTvSummary;
    private int mViewWidth;
    private int mViewHeight;

    public VoiceTypeChooseLinearLayout(Context context) {
        super(context);
        initView(context);
    }

    public VoiceTypeChooseLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context){
        View.inflate(context, R.layout.kk_layout_voice_type_choose, this);
        mLlVoiceType = (LinearLayout) findViewById(R.id.kk_ll_voice_type);
        mTvThinking = (TextView) findViewById(R.id.kk_tv_thinking);
        mTvCourse = (TextView) findViewById(R.id.kk_tv_course);
        mTvSummary = (TextView) findViewById(R.id.kk_tv_summary);
        // The bar is 15 by 3 text units: if 12 sp were 36 px, it would be 540 by 108 px. Writing
        // into the inflated layout params fixes the bar to that size.
        int w = CommonUtils.sp2px(12) * 15;
        int h = CommonUtils.sp2px(12) * 3;
        mLlVoiceType.getLayoutParams().width = w;
        mLlVoiceType.getLayoutParams().height = h;

        int[] size = getPointSize();
        mViewWidth = w;
        // The total height adds the second value of the pointer image size and a 5 dp gap to the
        // bar height, while the width is the bar's alone.
        mViewHeight = h + size[1] + CommonUtils.dp2px(5);
    }

    public int getViewWidth(){
        return mViewWidth;
    }

    public int getViewHeight(){
        return mViewHeight;
    }

    /**
     * Listeners can be set any time after construction, because both constructors run initView and
     * so set the text views.
     */
    public void setThinkingOnClickListener(View.OnClickListener onClickListener){
        mTvThinking.setOnClickListener(onClickListener);
    }

    public void setCourseOnClickListener(View.OnClickListener onClickListener){
        mTvCourse.setOnClickListener(onClickListener);
    }

    public void setSummaryOnClickListener(View.OnClickListener onClickListener){
        mTvSummary.setOnClickListener(onClickListener);
    }

    public int[] getPointSize(){
        return BitmapUtils.getBitmapSize(R.drawable.kk_homework_point);
    }
}
