/*
 * A RelativeLayout that places marking annotations as absolutely positioned children over an image
 * area of w by h pixels and keeps a PostilItem record for each one. Each add method takes a tap
 * point, turns it into a top-left corner kept inside the area, builds the child view and adds it.
 * It then creates a record through one of the addPostilItem overloads, stores it in mListInfos and
 * sets it as the view's tag. Removal finds the record again through that tag. Touches go through
 * onTouch: a down event hit-tests the children into mTouchView, and a confirmed single tap hands
 * that view to the registered MyOnGestureListener.
 */
package com.kk.modmodo.teacher.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.ImgAnswerItem;
import com.kk.modmodo.teacher.bean.PostilItem;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.Logger;

import java.util.ArrayList;

/**
 * 添加批注的父控件
 *
 */
@SuppressLint("ClickableViewAccessibility")
public class AddPostilRelativeLayout1 extends RelativeLayout implements View.OnTouchListener {
    /**
     * Fed every touch event in onTouch; its listener only reacts to confirmed single taps.
     */
    private GestureDetector mGestureDetector;
    private MyOnGestureListener myOnGestureListener;
    /**
     * Annotation child found under the last ACTION_DOWN, or null when the press missed every
     * tappable child; read later when the single tap is confirmed.
     */
    private View mTouchView;
    /**
     * Pixel sizes from BitmapUtils.getBitmapSize; the code reads index 0 as width and index 1 as
     * height.
     */
    private int[] mSizeWrong, mSizeRight, mFuheResultSize;
    /**
     * All of these except mWrongTextSize are pixel values filled in by init; mWrongTextSize is in
     * sp, since it is passed both to TextView.setTextSize and to sp2px.
     */
    private int mRightWidth, mRightHeight, mPadding, mWrongTextSize = 12,
            mFiveDp, mWrongByTextPadding, mLlWrongHeight, mLlRightByImgWidth,
            mLlWrongByImgWidth, mVoiceWidth, mVoiceHeight, mVoicePadding,
            mRightVoiceWidth, mFhResultIconWidth, mFhResultIconHeight;
    /**
     * One record per annotation in the order added; the getChildView hit test does not read it,
     * and it is emptied when the layout is detached.
     */
    private ArrayList<PostilItem> mListInfos = new ArrayList<>();
    /**
     * Decoded once in init and shared by every ImageView this layout creates.
     */
    private Bitmap mBmRight, mBmWrong, mBmFhNotChange, mBmFhRight, mBmFhWrong;
    /**
     * Used only to measure label text in addPostilByText, at the same text size the TextView gets,
     * so the computed row width fits the text.
     */
    private Paint mPaintMeasure;

    public AddPostilRelativeLayout1(Context context) {
        this(context, null);
    }

    public AddPostilRelativeLayout1(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Caches every size and bitmap the add methods read, so it must run (as both constructors do)
     * before any annotation is added.
     */
    private void init(Context context) {
        // 对号图片的宽度和高度
        mSizeRight = BitmapUtils.getBitmapSize(R.drawable.kk_homework_red_right);
        // 错号图片的宽度和高度
        mSizeWrong = BitmapUtils.getBitmapSize(R.drawable.kk_homework_red_wrong);
        // 5dp
        mFiveDp = CommonUtils.dp2px(5.0F);
        // 8dp
        mPadding = CommonUtils.dp2px(8.0F);

        // The tappable tick box is the icon plus padding on both sides, matching the setPadding
        // call in addRight; for example a 30 px icon with 16 px padding gives a 62 px box.
        mRightWidth = mSizeRight[0] + mPadding * 2;
        mRightHeight = mSizeRight[1] + mPadding * 2;

        mBmWrong = BitmapUtils.getBitmapByID(R.drawable.kk_homework_red_wrong);
        mBmRight = BitmapUtils.getBitmapByID(R.drawable.kk_homework_red_right);

        // Width of an image annotation row: icon, a 5dp gap, and four times the label text size in
        // pixels as space for the label.
        mLlWrongByImgWidth = mSizeWrong[0] + mFiveDp + CommonUtils.sp2px(mWrongTextSize) * 4;
        mLlRightByImgWidth = mSizeRight[0] + mFiveDp + CommonUtils.sp2px(mWrongTextSize) * 4;
        // Image and text annotation rows all take their height from this background drawable's
        // intrinsic height.
        mLlWrongHeight = CommonUtils.getDrawable(R.drawable.kk_homework_answer_w_bg).getIntrinsicHeight();


        mPaintMeasure = new Paint();
        mPaintMeasure.setAntiAlias(true);
        mPaintMeasure.setTextSize(CommonUtils.sp2px(mWrongTextSize));
        // Extra width added to the measured text in addPostilByText, twice the text size in
        // pixels.
        mWrongByTextPadding = CommonUtils.sp2px(mWrongTextSize) * 2;

        // The detector's listener is the inner class below; registering this layout as its own
        // touch listener sends every touch to onTouch.
        mGestureDetector = new GestureDetector(context, new MySimpleOnGestureListener());
        setOnTouchListener(this);

        // 语音的宽度和高度
        int[] voiceSize = BitmapUtils.getBitmapSize(R.drawable.kk_check_homework_voice_w);
        // A quarter of the voice icon width, for example 40 px gives 10 px; it pads the seconds
        // label inside the voice bubble.
        mVoicePadding = voiceSize[0] * 25 / 100;
        // Width of a wrong-type voice row: voice icon, cross icon, the 5dp gap and the voice
        // padding.
        mVoiceWidth = voiceSize[0] + mSizeWrong[0] + mFiveDp + mVoicePadding;
        mVoiceHeight = voiceSize[1];
        mRightVoiceWidth = mVoicePadding + mSizeRight[0] + mFiveDp + voiceSize[0];
        // 复核结果图标的大小及图片
        mFuheResultSize = BitmapUtils.getBitmapSize(R.drawable.kk_fuhe_result_right);
        mBmFhNotChange = BitmapUtils.getBitmapByID(R.drawable.kk_fuhe_result_not_change);
        mBmFhWrong = BitmapUtils.getBitmapByID(R.drawable.kk_fuhe_result_wrong);
        mBmFhRight = BitmapUtils.getBitmapByID(R.drawable.kk_fuhe_result_right);
        // The recheck icon box adds mPadding on each side, matching the padding the recheck
        // ImageViews receive.
        mFhResultIconWidth = mFuheResultSize[0] + mPadding * 2;
        mFhResultIconHeight = mFuheResultSize[1] + mPadding * 2;
    }

    public int getLlWrongHeight() {
        return mLlWrongHeight;
    }

    public int getPadding() {
        return mPadding;
    }

    /**
     * Returns the internal array itself, so changing its entries changes the sizes this layout
     * uses.
     */
    public int[] getSizeWrong() {
        return mSizeWrong;
    }

    /**
     * Builds a new array on each call, so callers cannot change the stored box size through it.
     */
    public int[] getSizeRightByPadding() {
        return new int[]{mRightWidth, mRightHeight};
    }

    public int[] getSizeRight() {
        return mSizeRight;
    }

    public int[] getSizeFuheIcon() {
        return new int[]{mFhResultIconWidth, mFhResultIconHeight};
    }

    /**
     * 图片批注
     */
    public PostilItem addPostilByImg(int id, int postilType,
                                     ImgAnswerItem item, int w, int h,
                                     int x, int y, boolean isLeftByImgAnswer,
                                     boolean isHideSearchImg) {
        PostilItem pi = null;
        if (item == null) {
            return pi;
        }
        int bitmapWidth, where;
        int left, top;
        int width;
        Bitmap btmap;
        int bgRes, bgResRight;
        // postilType 1 picks the cross icon and record type 2; any other value picks the tick icon
        // and record type 6.
        if (postilType == 1) {
            bitmapWidth = mSizeWrong[0];
            btmap = mBmWrong;
            where = 2;
            width = mLlWrongByImgWidth;
            bgRes = R.drawable.kk_homework_answer_w_bg;
            bgResRight = R.drawable.kk_homework_answer_w_bg_right;
        } else {
            bitmapWidth = mSizeRight[0];
            btmap = mBmRight;
            where = 6;
            width = mLlRightByImgWidth;
            bgRes = R.drawable.kk_homework_answer_r_bg;
            bgResRight = R.drawable.kk_homework_answer_r_bg_right;
        }
        Logger.d("addPostilByImg w:" + width + ",h:" + mLlWrongHeight + ",leftMargin:" + x + ",topMargin:" + y);
        // The row is centred vertically on y, and the icon, not the whole row, is centred
        // horizontally on x; for example y 100 with a 40 px row gives top 80.
        top = y - mLlWrongHeight / 2;
        left = x - bitmapWidth / 2;
        // Clamping to zero happens before the overflow checks, so a tap near the left edge can
        // still flip the row if it is too wide.
        if (top < 0) {
            top = 0;
        }
        if (left < 0) {
            left = 0;
        }
        int right = left + width;
        int bottom = top + mLlWrongHeight;
        if (right > w) {
            // The box would pass the right edge, so it is flipped: its right end moves to where
            // the icon's right edge was, and the icon goes after the text. Example: left 300,
            // width 120, icon 20 gives left 200, so the box spans 200..320 and the icon still sits
            // at 300..320. As in the voice and text variants, the result is clamped to zero.
            left = (left - width + bitmapWidth);
            isLeftByImgAnswer = false;
            if (left < 0) {
                left = 0;
            }
        }
        // The bottom is pinned to h; if h is smaller than the row height, top ends up negative,
        // because this step does not clamp it again.
        if (bottom > h) {
            top = h - mLlWrongHeight;
        }

        ImageView iv = new ImageView(getContext());
        iv.setImageBitmap(btmap);
        TextView tv = new TextView(getContext());
        tv.setTextSize(mWrongTextSize);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(CommonUtils.getColor(R.color.kk_white));
        tv.setText(R.string.kk_homework_search_img);
        // Zero width with weight 1 makes the label fill whatever the fixed-width row has left
        // after the icon.
        LinearLayout.LayoutParams paramsT = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsT.weight = 1;
        tv.setLayoutParams(paramsT);

        LinearLayout ll = new LinearLayout(getContext());
        ll.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, mLlWrongHeight);
        params.leftMargin = left;
        params.topMargin = top;
        ll.setLayoutParams(params);

        // With the row flipped or the caller asking for it, the label comes first and the icon
        // sits at the row's right end; otherwise the icon leads.
        if (!isLeftByImgAnswer) {
            paramsT.rightMargin = mFiveDp;
            tv.setBackgroundResource(bgResRight);
            ll.addView(tv);
            ll.addView(iv);
        } else {
            paramsT.leftMargin = mFiveDp;
            tv.setBackgroundResource(bgRes);
            ll.addView(iv);
            ll.addView(tv);
        }
        // INVISIBLE keeps the label's space, so the row keeps the size stored in the record.
        if (isHideSearchImg) {
            tv.setVisibility(INVISIBLE);
        }
        addView(ll);
        // The record keeps the final, adjusted box, so it matches the view's margins and size.
        pi = addPostilItem(id, where, left, top, (left + width),
                (top + mLlWrongHeight), item, isLeftByImgAnswer);
        // The tag ties the view to its record; removePostil, removeAllPostil and the hit tests all
        // depend on it.
        ll.setTag(pi);
        return pi;
    }

    /**
     * Places a plain tick mark with no text and records it as type 0.
     */
    public PostilItem addRight(int id, int w, int h, int x, int y) {
        // Centres the padded icon on the tap point; for example x 100, padding 16 and icon 30 give
        // left 69, so the 62 px box spans 69 to 131 with its centre at 100.
        int left = x - mPadding - mSizeRight[0] / 2;
        int top = y - mPadding - mSizeRight[1] / 2;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        int right = left + mRightWidth;
        int bottom = top + mRightHeight;
        // Unlike the rows, the tick box is pushed back inside the right edge instead of being
        // flipped around the tap point.
        if (right > w) {
            left = w - mRightWidth;
        }
        if (bottom > h) {
            top = h - mRightHeight;
        }
        ImageView iv = new ImageView(getContext());
        LayoutParams params = new LayoutParams(mRightWidth, mRightHeight);
        params.leftMargin = left;
        params.topMargin = top;
        iv.setLayoutParams(params);
        iv.setPadding(mPadding, mPadding, mPadding, mPadding);
        iv.setImageBitmap(mBmRight);
        addView(iv);
        Logger.d("restoreRight leftMargin:" + left + ",topMargin:" + top);
        PostilItem pi = addPostilItem(id, left, top, (left + mRightWidth), (top + mRightHeight), 0);
        iv.setTag(pi);
        return pi;
    }

    /**
     * 重点批注
     */
    public PostilItem addEmphasisBorder(int id, int left, int top, int right,
                                        int bottom) {
        // Uses the caller's rectangle as given, with no clamping; width and height are right minus
        // left and bottom minus top.
        View view = new View(getContext());
        LayoutParams params = new LayoutParams((right - left),
                (bottom - top));
        params.leftMargin = left;
        params.topMargin = top;
        view.setLayoutParams(params);
        view.setBackgroundResource(R.drawable.kk_shape_emphasis_border);
        addView(view);
        Logger.d("addEmphasisBorder left:" + left + ",top:" + top + ",right:"
                + right + ",bottom:" + bottom);
        // Type 3 records are skipped by getChildView and hasView, so a border can never become the
        // touched view, though removeAllPostil still removes it.
        PostilItem pi = addPostilItem(id, left, top, right, bottom, 3);
        view.setTag(pi);
        return pi;
    }

    /**
     * 添加语音批注
     */
    public PostilItem addPostilByVoice(int id, int postilType, int timeSeconds,
                                       String amrPath, int w, int h, int x, int y,
                                       boolean isLeftByImgAnswer, boolean isHideVoiceTime) {
        int bitmapWidth, where;
        int left, top;
        int width;
        Bitmap btmap;
        int bgRes, bgResRight;
        // postilType 1 gives record type 4; any other value gives type 7.
        if (postilType == 1) {
            bitmapWidth = mSizeWrong[0];
            btmap = mBmWrong;
            where = 4;
            width = mVoiceWidth;
            bgRes = R.drawable.kk_anim_play_voice_w;
            bgResRight = R.drawable.kk_anim_play_voice_right_w;
        } else {
            bitmapWidth = mSizeRight[0];
            btmap = mBmRight;
            where = 7;
            width = mRightVoiceWidth;
            bgRes = R.drawable.kk_anim_play_voice_r;
            bgResRight = R.drawable.kk_anim_play_voice_right_r;
        }
        Logger.d("addPostilByVoice w:" + width + ",h:" + mVoiceHeight + ",leftMargin:" + x + ",topMargin:" + y);
        top = y - mVoiceHeight / 2;
        left = x - bitmapWidth / 2;
        if (top < 0) {
            top = 0;
        }
        if (left < 0) {
            left = 0;
        }
        int right = left + width;
        int bottom = top + mVoiceHeight;
        if (right > w) {
            left = (left - width + bitmapWidth);
            isLeftByImgAnswer = false;
            if (left < 0) {
                left = 0;
            }
        }
        if (bottom > h) {
            top = h - mVoiceHeight;
        }

        ImageView iv = new ImageView(getContext());
        iv.setImageBitmap(btmap);
        TextView tv = new TextView(getContext());
        tv.setTextSize(mWrongTextSize);
        tv.setTextColor(CommonUtils.getColor(R.color.kk_white));
        LinearLayout.LayoutParams paramsT = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsT.weight = 1;
        tv.setLayoutParams(paramsT);

        LinearLayout ll = new LinearLayout(getContext());
        ll.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, mVoiceHeight);
        params.leftMargin = left;
        params.topMargin = top;
        ll.setLayoutParams(params);

        if (!isLeftByImgAnswer) {
            // The label shows the duration followed by a double quote, for example 12".
            tv.setText(timeSeconds + "\"");
            tv.setGravity(Gravity.CENTER_VERTICAL);
            paramsT.rightMargin = mFiveDp;
            tv.setBackgroundResource(bgResRight);
            // The bubble padding goes on the label's outer side: left when the label comes first,
            // and right, with right-aligned text, when the icon leads.
            tv.setPadding(mVoicePadding, 0, 0, 0);
            ll.addView(tv);
            ll.addView(iv);
        } else {
            tv.setText(timeSeconds + "\"");
            tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            paramsT.leftMargin = mFiveDp;
            tv.setBackgroundResource(bgRes);
            tv.setPadding(0, 0, mVoicePadding, 0);
            ll.addView(iv);
            ll.addView(tv);
        }
        if (isHideVoiceTime) {
            tv.setVisibility(INVISIBLE);
        }
        ToHighlightManager.getInstance().setDrawableAnim(tv, false);
        addView(ll);
        // This overload stores amrPath as the record text and timeSeconds as its seconds.
        PostilItem pi = addPostilItem(id, left, top, (left + width),
                (top + mVoiceHeight), amrPath, timeSeconds, where,
                isLeftByImgAnswer);
        ll.setTag(pi);
        return pi;
    }

    /**
     * 文字批注
     */
    public PostilItem addPostilByText(int id, int postilType, String text,
                                      int w, int h, int x, int y,
                                      boolean isLeftByImgAnswer, boolean isHideText) {
        PostilItem pi = null;
        // Null or empty text adds nothing and returns null.
        if (TextUtils.isEmpty(text)) {
            return pi;
        }
        int bitmapWidth, where;
        int left, top;
        int width;
        Bitmap btmap;
        int bgRes, bgResRight;
        if (postilType == 1) {
            bitmapWidth = mSizeWrong[0];
            btmap = mBmWrong;
            where = 1;
            // The row width follows the text; for example a 30 px icon, a 10 px gap, 48 px of
            // padding and 100 px of measured text give 188 px.
            width = mSizeWrong[0] + mFiveDp + mWrongByTextPadding
                    + (int) mPaintMeasure.measureText(text);
            bgRes = R.drawable.kk_homework_answer_w_bg;
            bgResRight = R.drawable.kk_homework_answer_w_bg_right;
        } else {
            bitmapWidth = mSizeRight[0];
            btmap = mBmRight;
            where = 5;
            width = mSizeRight[0] + mFiveDp + mWrongByTextPadding
                    + (int) mPaintMeasure.measureText(text);
            bgRes = R.drawable.kk_homework_answer_r_bg;
            bgResRight = R.drawable.kk_homework_answer_r_bg_right;
        }
        Logger.d("addPostilByText w:" + width + ",h:" + mLlWrongHeight + ",leftMargin:" + x + ",topMargin:" + y);
        top = y - mLlWrongHeight / 2;
        left = x - bitmapWidth / 2;
        if (top < 0) {
            top = 0;
        }
        if (left < 0) {
            left = 0;
        }
        int right = left + width;
        int bottom = top + mLlWrongHeight;
        if (right > w) {
            left = (left - width + bitmapWidth);
            isLeftByImgAnswer = false;
            if (left < 0) {
                left = 0;
            }
        }
        if (bottom > h) {
            top = h - mLlWrongHeight;
        }

        ImageView iv = new ImageView(getContext());
        iv.setImageBitmap(btmap);
        TextView tv = new TextView(getContext());
        tv.setTextSize(mWrongTextSize);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(CommonUtils.getColor(R.color.kk_white));
        tv.setText(text);
        LinearLayout.LayoutParams paramsT = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsT.weight = 1;
        tv.setLayoutParams(paramsT);

        LinearLayout ll = new LinearLayout(getContext());
        ll.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, mLlWrongHeight);
        params.leftMargin = left;
        params.topMargin = top;
        ll.setLayoutParams(params);

        if (!isLeftByImgAnswer) {
            paramsT.rightMargin = mFiveDp;
            tv.setBackgroundResource(bgResRight);
            ll.addView(tv);
            ll.addView(iv);
        } else {
            paramsT.leftMargin = mFiveDp;
            tv.setBackgroundResource(bgRes);
            ll.addView(iv);
            ll.addView(tv);
        }
        if (isHideText) {
            tv.setVisibility(INVISIBLE);
        }
        addView(ll);
        pi = addPostilItem(id, where, left, top, (left + width),
                (top + mLlWrongHeight), text, isLeftByImgAnswer, null);
        ll.setTag(pi);
        return pi;
    }

    /**
     * 文字复核
     */
    public PostilItem addFuheByText(int id, String feedback, String explain,
                                    int postilType, int fuheResult, int w, int h, int x, int y) {
        PostilItem pi = null;
        // Both the feedback and the explanation are required; if either is missing, nothing is
        // added and null is returned.
        if (TextUtils.isEmpty(feedback) || TextUtils.isEmpty(explain)) {
            return pi;
        }
        Bitmap btmap;
        // A fuheResult of 1 shows a cross or a tick according to postilType; any other result
        // shows the unchanged icon.
        if (fuheResult == 1) {
            if (postilType == 1) {
                btmap = mBmFhWrong;
            } else {
                btmap = mBmFhRight;
            }
        } else {
            btmap = mBmFhNotChange;
        }
        // The child record uses the same type numbers as addPostilByText, 1 or 5, and carries the
        // explanation as its text.
        int pi2Type;
        if (postilType == 1) {
            pi2Type = 1;
        } else {
            pi2Type = 5;
        }
        Logger.d("addFuheByText leftMargin:" + x + ",topMargin:" + y);
        // Placement works as in addRight: the padded icon is centred on the tap point, clamped at
        // zero, then pushed back inside w and h.
        int left = x - mPadding - mFuheResultSize[0] / 2;
        int top = y - mPadding - mFuheResultSize[1] / 2;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }

        int right = left + mFhResultIconWidth;
        int bottom = top + mFhResultIconHeight;
        if (right > w) {
            left = w - mFhResultIconWidth;
        }
        if (bottom > h) {
            top = h - mFhResultIconHeight;
        }
        ImageView qIv = new ImageView(getContext());
        LayoutParams qIvParams = new LayoutParams(
                mFhResultIconWidth, mFhResultIconHeight);
        qIvParams.leftMargin = left;
        qIvParams.topMargin = top;
        qIv.setLayoutParams(qIvParams);
        qIv.setPadding(mPadding, mPadding, mPadding, mPadding);
        qIv.setImageBitmap(btmap);
        addView(qIv);
        PostilItem childPi = new PostilItem();
        childPi.setType(pi2Type);
        childPi.setText(explain);
        // The parent record is always type 8, holds the feedback as its text and the child as its
        // sub-record; the flag is always true here.
        pi = addPostilItem(id, 8, left, top, (left + mFhResultIconWidth),
                (top + mFhResultIconHeight), feedback, true, childPi);
        // The result is set only after the record exists, since the addPostilItem overload has no
        // parameter for it.
        pi.setRecheckResult(fuheResult);
        qIv.setTag(pi);
        return pi;
    }

    /**
     * 语音复核
     */
    public PostilItem addFuheByVoice(int id, String feedback,
                                     String amrPath, int timeSeconds, int postilType,
                                     int fuheResult, int w, int h, int x, int y) {
        PostilItem pi = null;
        // The feedback and the audio path are both required; otherwise nothing is added and null
        // is returned.
        if (TextUtils.isEmpty(feedback) || TextUtils.isEmpty(amrPath)) {
            return pi;
        }
        Bitmap btmap;
        if (fuheResult == 1) {
            if (postilType == 1) {
                btmap = mBmFhWrong;
            } else {
                btmap = mBmFhRight;
            }
        } else {
            btmap = mBmFhNotChange;
        }
        int pi2Type;
        // The child uses the voice types 4 or 7 and carries the path and seconds the same way
        // addPostilByVoice stores them.
        if (postilType == 1) {
            pi2Type = 4;
        } else {
            pi2Type = 7;
        }
        Logger.d("addFuheByVoice leftMargin:" + x + ",topMargin:" + y);
        int left = x - mPadding - mFuheResultSize[0] / 2;
        int top = y - mPadding - mFuheResultSize[1] / 2;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }

        int right = left + mFhResultIconWidth;
        int bottom = top + mFhResultIconHeight;
        if (right > w) {
            left = w - mFhResultIconWidth;
        }
        if (bottom > h) {
            top = h - mFhResultIconHeight;
        }
        ImageView qIv = new ImageView(getContext());
        LayoutParams qIvParams = new LayoutParams(
                mFhResultIconWidth, mFhResultIconHeight);
        qIvParams.leftMargin = left;
        qIvParams.topMargin = top;
        qIv.setLayoutParams(qIvParams);
        qIv.setPadding(mPadding, mPadding, mPadding, mPadding);
        qIv.setImageBitmap(btmap);
        addView(qIv);
        PostilItem childPi = new PostilItem();
        childPi.setType(pi2Type);
        childPi.setText(amrPath);
        childPi.setSeconds(timeSeconds);
        pi = addPostilItem(id, 8, left, top, (left + mFhResultIconWidth),
                (top + mFhResultIconHeight), feedback, true, childPi);
        pi.setRecheckResult(fuheResult);
        qIv.setTag(pi);
        return pi;
    }

    /**
     * 图片复核
     */
    public PostilItem addFuheByImg(int id, String feedback, ImgAnswerItem item,
                                   int postilType, int fuheResult, int w, int h,
                                   int x, int y) {
        PostilItem pi = null;
        // The feedback and the image item are both required; otherwise nothing is added and null
        // is returned.
        if (TextUtils.isEmpty(feedback) || item == null) {
            return pi;
        }
        Bitmap btmap;
        if (fuheResult == 1) {
            if (postilType == 1) {
                btmap = mBmFhWrong;
            } else {
                btmap = mBmFhRight;
            }
        } else {
            btmap = mBmFhNotChange;
        }
        int pi2Type;
        // The child uses the image types 2 or 6 and holds the ImgAnswerItem.
        if (postilType == 1) {
            pi2Type = 2;
        } else {
            pi2Type = 6;
        }
        Logger.d("addFuheByImg leftMargin:" + x + ",topMargin:" + y);
        int left = x - mPadding - mFuheResultSize[0] / 2;
        int top = y - mPadding - mFuheResultSize[1] / 2;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }

        int right = left + mFhResultIconWidth;
        int bottom = top + mFhResultIconHeight;
        if (right > w) {
            left = w - mFhResultIconWidth;
        }
        if (bottom > h) {
            top = h - mFhResultIconHeight;
        }
        ImageView qIv = new ImageView(getContext());
        LayoutParams qIvParams = new LayoutParams(
                mFhResultIconWidth, mFhResultIconHeight);
        qIvParams.leftMargin = left;
        qIvParams.topMargin = top;
        qIv.setLayoutParams(qIvParams);
        qIv.setPadding(mPadding, mPadding, mPadding, mPadding);
        qIv.setImageBitmap(btmap);
        addView(qIv);
        PostilItem childPi = new PostilItem();
        childPi.setType(pi2Type);
        childPi.setItem(item);
        pi = addPostilItem(id, 8, left, top, (left + mFhResultIconWidth),
                (top + mFhResultIconHeight), feedback, true, childPi);
        pi.setRecheckResult(fuheResult);
        qIv.setTag(pi);
        return pi;
    }

    /**
     * 移除批注
     */
    public void removePostil(View view) {
        removeView(view);
        removePostilItem(view);
    }

    /**
     * 移除所有批注
     */
    public void removeAllPostil() {
        // Walks backwards so each removal only shifts children that were already visited.
        for (int i = (getChildCount() - 1); i >= 0; i--) {
            View view = getChildAt(i);
            // Only visible, tagged children are removed; invisible annotations stay in place
            // together with their records.
            if ((view.getVisibility() == VISIBLE) && (view.getTag() != null)) {
                removePostil(view);
            }
        }
    }

    /**
     * Checks the last-added child first, which is the one drawn on top, and returns the first
     * visible annotation whose bounds contain the point.
     */
    public View getChildView(int x, int y) {
        for (int i = (getChildCount() - 1); i >= 0; i--) {
            View view = getChildAt(i);
            Object tag = view.getTag();
            // Children without a PostilItem tag and emphasis borders (type 3) can never be
            // returned.
            if (view.getVisibility() != VISIBLE || tag == null || !(tag instanceof PostilItem)) {
                continue;
            }
            PostilItem pi = (PostilItem) tag;
            if (pi.getType() == 3) {
                continue;
            }
            int left = (int) view.getX();
            int top = (int) view.getY();
            int right = view.getRight();
            int bottom = view.getBottom();
            Rect rect = new Rect(left, top, right, bottom);
            // Rect.contains excludes the right and bottom edges; a view spanning 10 to 50 contains
            // x 10 but not x 50.
            boolean containsPoint = rect.contains(x, y);
            if (containsPoint) {
                return view;
            }
        }
        return null;
    }

    /**
     * Same filter and bounds test as getChildView, reduced to a yes or no answer.
     */
    public boolean hasView(int x, int y) {
        for (int i = (getChildCount() - 1); i >= 0; i--) {
            View view = getChildAt(i);
            Object tag = view.getTag();
            if (view.getVisibility() != VISIBLE || tag == null || !(tag instanceof PostilItem)) {
                continue;
            }
            PostilItem pi = (PostilItem) tag;
            if (pi.getType() == 3) {
                continue;
            }
            int left = (int) view.getX();
            int top = (int) view.getY();
            int right = view.getRight();
            int bottom = view.getBottom();
            Rect rect = new Rect(left, top, right, bottom);
            boolean containsPoint = rect.contains(x, y);
            if (containsPoint) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used by addRight and addEmphasisBorder; the type comes last in this overload.
     */
    private PostilItem addPostilItem(int id, int left, int top, int right,
                                     int bottom, int type) {
        PostilItem pi = new PostilItem();
        pi.setId(id);
        pi.setLeft(left);
        pi.setTop(top);
        pi.setRight(right);
        pi.setBottom(bottom);
        pi.setType(type);
        mListInfos.add(pi);
        return pi;
    }

    /**
     * Used by the text annotations and by every recheck; setLeft here is the boolean overload,
     * separate from the pixel setLeft above.
     */
    private PostilItem addPostilItem(int id, int type, int left, int top,
                                     int right, int bottom, String text, boolean isLeftByImgAnswer,
                                     PostilItem pi) {
        PostilItem pi1 = new PostilItem();
        pi1.setId(id);
        pi1.setLeft(left);
        pi1.setTop(top);
        pi1.setRight(right);
        pi1.setBottom(bottom);
        pi1.setType(type);
        pi1.setText(text);
        pi1.setLeft(isLeftByImgAnswer);
        pi1.setSubPi(pi);
        mListInfos.add(pi1);
        return pi1;
    }

    /**
     * Used by addPostilByVoice; note that the type comes after the seconds, not second as in the
     * other overloads.
     */
    private PostilItem addPostilItem(int id, int left, int top, int right,
                                     int bottom, String text, int seconds, int pi2Type,
                                     boolean isLeftByImgAnswer) {
        PostilItem pi1 = new PostilItem();
        pi1.setId(id);
        pi1.setLeft(left);
        pi1.setTop(top);
        pi1.setRight(right);
        pi1.setBottom(bottom);
        pi1.setType(pi2Type);
        pi1.setText(text);
        pi1.setLeft(isLeftByImgAnswer);
        pi1.setSeconds(seconds);
        mListInfos.add(pi1);
        return pi1;
    }

    /**
     * Used by addPostilByImg to store the ImgAnswerItem with the box.
     */
    private PostilItem addPostilItem(int id, int type, int left, int top,
                                     int right, int bottom, ImgAnswerItem item,
                                     boolean isLeftByImgAnswer) {
        PostilItem pi = new PostilItem();
        pi.setId(id);
        pi.setLeft(left);
        pi.setTop(top);
        pi.setRight(right);
        pi.setBottom(bottom);
        pi.setType(type);
        pi.setItem(item);
        pi.setLeft(isLeftByImgAnswer);
        mListInfos.add(pi);
        return pi;
    }

    private void removePostilItem(View view) {
        // Views with no tag have no record, so nothing is removed from the list for them.
        Object tag = view.getTag();
        if (tag != null) {
            mListInfos.remove(tag);
        }
    }

    /**
     * Returns the live list, so callers see later additions and removals and can change it
     * directly.
     */
    public ArrayList<PostilItem> getListInfos() {
        return mListInfos;
    }

    /**
     * Only the records are cleared here; the child views stay in the layout.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mListInfos.clear();
    }

    /**
     * Answers only confirmed single taps, which the detector reports after it rules out a double
     * tap.
     */
    private class MySimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Consumes the tap only when a down event hit a child and a listener is set; otherwise
            // the tap is not handled.
            if (mTouchView != null && myOnGestureListener != null) {
                myOnGestureListener.onSingleTapConfirmed(mTouchView);
                return true;
            }
            return false;
        }
    }

    /**
     * The detector sees every event first, and any event it reports as handled returns true at
     * once.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        // SimpleOnGestureListener.onDown returns false, so a down event normally reaches the hit
        // test below.
        if (!mGestureDetector.onTouchEvent(event)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int mLastX = (int) event.getX();
                    int mLastY = (int) event.getY();
                    // Records the touched child here so the single-tap callback can report it
                    // later.
                    mTouchView = getChildView(mLastX, mLastY);
                    if (mTouchView == null) {
                        // On a miss the parent may intercept, for example to scroll; returning
                        // false also means this listener receives no more events from that
                        // gesture.
                        getParent().requestDisallowInterceptTouchEvent(false);
                        handled = false;
                    } else {
                        // On a hit the parent is asked not to intercept, and returning true keeps
                        // the rest of the gesture coming here so the detector can confirm the tap.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        handled = true;
                    }
                    break;

                default:
                    break;
            }
        } else {
            return true;
        }
        return handled;
    }

    /**
     * Only one listener is kept; each call replaces the previous one, and null turns tap reporting
     * off.
     */
    public void setMyOnGestureListener(MyOnGestureListener myOnGestureListener) {
        this.myOnGestureListener = myOnGestureListener;
    }

    /**
     * Receives the annotation view, tagged with its PostilItem, under a confirmed single tap.
     */
    public interface MyOnGestureListener {
        void onSingleTapConfirmed(View view);
    }

}
