/*
 * A horizontal row of star images used as a read-only rating display. Construction builds five
 * unlit stars, and setNumStars rebuilds the row with a new count. setRating then lights the first
 * N stars and unlights the rest. Changing the drawables does not repaint stars already shown; the
 * new images appear on the next setRating or rebuild.
 */
package com.kk.modmodo.teacher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示星星的控件
 */
public class MyRatingBar extends LinearLayout {
    /**
     * Drawable ids for an unlit and a lit star.
     */
    private int mDefaultRes, mRatingRes;
    /**
     * Pixel gap placed before every star, the first included, converted from 5dp.
     */
    private int leftMargin;

    private int mNumStars = 5;
    private List<ImageView> mListStars = new ArrayList<>();

    public MyRatingBar(Context context) {
        super(context);
        init();
    }

    public MyRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        leftMargin = CommonUtils.dp2px(5.0F);
        mDefaultRes = R.drawable.kk_main_homework_star_default;
        mRatingRes = R.drawable.kk_main_homework_star_checked;

        createStars(mNumStars);
    }

    /**
     * Clears the old children and list so repeated calls don't append. Every new star starts
     * unlit, so a shown rating is lost until setRating runs again.
     */
    private void createStars(int numStars) {
        removeAllViews();
        mListStars.clear();
        for (int i = 0; i < numStars; i++) {
            ImageView iv = new ImageView(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = leftMargin;
            iv.setLayoutParams(params);
            iv.setImageResource(mDefaultRes);
            addView(iv);
            mListStars.add(iv);
        }
    }

    public void setDefaultRes(int resId) {
        mDefaultRes = resId;
    }

    public void setRatingRes(int resId) {
        mRatingRes = resId;
    }

    public void setNumStars(int numStars) {
        // A zero or negative count is ignored and the current stars are kept.
        if (numStars > 0) {
            mNumStars = numStars;
            createStars(numStars);
        }
    }

    public int getNumStars() {
        return mNumStars;
    }

    public void setRating(int rating) {
        // An out-of-range rating clears all stars instead of clamping. For example, with 5 stars,
        // rating 3 lights indices 0 to 2 and unlights 3 and 4, while rating 0 or 6 unlights all
        // five.
        if (rating > 0 && rating <= mListStars.size()) {
            for (int i = 0; i < mListStars.size(); i++) {
                if (i < rating) {
                    mListStars.get(i).setImageResource(mRatingRes);
                } else {
                    mListStars.get(i).setImageResource(mDefaultRes);
                }
            }
        } else {
            for (int i = 0; i < mListStars.size(); i++) {
                mListStars.get(i).setImageResource(mDefaultRes);
            }
        }
    }
}
