/*
 * A RelativeLayout that places voice markers (a point image plus a text bubble showing a time
 * string and a seconds count) near given coordinates inside given bounds, and plays a marker's
 * audio when it is tapped. addVoice builds each marker as a LinearLayout child tagged with a
 * VoiceItem. While setReady(true) is in effect, touches go to a GestureDetector, and a confirmed
 * single tap finds the topmost visible tagged child and either starts or stops its playback. The
 * flags isPlaying and mVoicePath and the views mTouchView and mPlayingView are shared by the tap
 * handler, the play and stop helpers and the completion listener, so the order of steps in
 * playVoice matters. The player is released when the view detaches.
 */
package com.kk.modmodo.teacher.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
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
import com.kk.modmodo.teacher.bean.VoiceItem;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.personal.voice.PlayVoice;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.Logger;

/**
 * 可添加语音标记并点击播放的RelativeLayout
 */
@SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
public class AddVoiceRelativeLayout1 extends RelativeLayout implements View.OnTouchListener {
    // Sets the bubble text size and sizes the text area in addVoice's width estimate, which allows
    // four times this size converted to pixels.
    private int mTextSizeSP = 12;
    private GestureDetector mGestureDetector;
    private Bitmap mBmPoint;
    private int mTvBgWidth;
    private int mTvLeftPadding;
    private int mTvRightPadding;
    private int mTvBgHeight;
    private int mPaddingTop;
    private int mPaddingBottom;
    private int mPointWidth;
    private int margin;
    private int mVoiceWidth;
    private int mVoiceHeight;
    private PlayVoice mPlayVoice;
    // Marker hit by the last confirmed tap; playAnim animates this view.
    private View mTouchView;
    // Path of the last tapped voice; compared with the next tapped path to choose between stopping
    // and switching.
    private String mVoicePath;
    // Marker whose bubble animation is running; cleared when that animation is stopped.
    private View mPlayingView;
    private boolean isReady;// 是否响应点击播放
    private boolean isPlaying;

    public AddVoiceRelativeLayout1(Context context) {
        this(context, null);
    }

    public AddVoiceRelativeLayout1(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, new MySimpleOnGestureListener());
        setOnTouchListener(this);
        mBmPoint = BitmapUtils.getBitmapByID(R.drawable.kk_homework_point);
        int[] tvBgSize = BitmapUtils.getBitmapSize(R.drawable.kk_check_homework_voice_w3);
        mTvBgWidth = tvBgSize[0];
        mTvBgHeight = tvBgSize[1];
        mPaddingTop = 0;
        mPaddingBottom = 0;
        mPointWidth = mBmPoint.getWidth();
        margin = CommonUtils.dp2px(5.0f);
        // Paddings scale with the bubble background width, e.g. a 78 px background gives 60 px
        // left and 10 px right.
        mTvLeftPadding = mTvBgWidth * 60 / 78;
        mTvRightPadding = mTvBgWidth * 10 / 78;

        // Fixed marker width, e.g. left padding 60, point 20, margin 10, right padding 10 and text
        // size 24 px give 60+20+10+10+96 = 196 px.
        mVoiceWidth = mTvLeftPadding + mPointWidth + margin + mTvRightPadding + CommonUtils.sp2px(mTextSizeSP) * 4;
        mVoiceHeight = mTvBgHeight;

        // Field initializers run before the rest of the constructor body, so the completion
        // listener already exists here.
        mPlayVoice = new PlayVoice(myOnCompletionListener);
    }

    public VoiceItem addVoice(int id, String time, int seconds, int x, int y, String voiceUrl, int rectfRight, int rectfBottom) {
        Logger.d("addVoice mVoiceWidth:" + mVoiceWidth + ",mVoiceHeight:" + mVoiceHeight + ",x:" + x + ",y:" + y);
        // Centres the point horizontally on x and the bubble vertically on y, then clamps negative
        // margins to 0.
        int leftMargin = x - mPointWidth / 2;
        int topMargin = y - mVoiceHeight / 2;
        if (leftMargin < 0) {
            leftMargin = 0;
        }
        if (topMargin < 0) {
            topMargin = 0;
        }
        int llRight = leftMargin + mVoiceWidth;
        int llBottom = topMargin + mVoiceHeight;
        boolean isExceedRight = false;
        // On right overflow the marker is flipped to extend left of the point, e.g. left 490,
        // width 196 and bound 600 give 686 > 600, so left becomes 490-196+20 = 314 and the point
        // stays at 490.
        if (llRight > rectfRight) {// 超出右边界
            leftMargin = leftMargin - mVoiceWidth + mPointWidth;
            isExceedRight = true;
            if (leftMargin < 0) {
                leftMargin = 0;
            }
        }
        // Moves the marker up so its bottom edge lands exactly on rectfBottom.
        if (llBottom > rectfBottom) {// 超出底部边界
            topMargin = rectfBottom - mVoiceHeight;
        }
        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(mBmPoint);
        TextView textView = new TextView(getContext());
        textView.setTextSize(mTextSizeSP);
        textView.setTextColor(CommonUtils.getColor(R.color.kk_white));
        LinearLayout.LayoutParams tvLP = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        tvLP.weight = 1;
        textView.setLayoutParams(tvLP);

        Logger.d("addVoice post leftMargin:" + leftMargin + ",topMargin:" + topMargin + ",rectfRight:" + rectfRight + ",rectfBottom:" + rectfBottom);
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams llLP = new RelativeLayout.LayoutParams(mVoiceWidth, mVoiceHeight);
        llLP.leftMargin = leftMargin;
        llLP.topMargin = topMargin;

        // Stores the position both as a fraction of the bounds (e.g. 314/600 ≈ 0.52) and as the
        // absolute marker rectangle.
        VoiceItem voiceItem = addVoiceItem(id, seconds, leftMargin * 1.0f / rectfRight,
                topMargin * 1.0f / rectfBottom, leftMargin, topMargin, leftMargin + mVoiceWidth, topMargin + mVoiceHeight, time, voiceUrl);
        // A non-null tag is what marks a child as a voice marker for removeAllVoice, getChildView
        // and setVoiceStatus.
        linearLayout.setTag(voiceItem);
        linearLayout.setLayoutParams(llLP);

        // A flipped marker puts the text before the point, right-aligns it and uses the mirrored
        // background with padding on the right.
        if (isExceedRight) {
            textView.setText(time + " " + seconds + "\"");
            textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            tvLP.rightMargin = margin;
            textView.setBackgroundResource(R.drawable.kk_anim_play_voice_right_w);
            textView.setPadding(0, mPaddingTop, mTvLeftPadding, mPaddingBottom);
            linearLayout.addView(textView);
            linearLayout.addView(imageView);
        } else {
            textView.setText(time + " " + seconds + "\"");
            textView.setGravity(Gravity.CENTER_VERTICAL);
            tvLP.leftMargin = margin;
            textView.setBackgroundResource(R.drawable.kk_anim_play_voice_w);
            textView.setPadding(mTvLeftPadding, mPaddingTop, 0, mPaddingBottom);
            linearLayout.addView(imageView);
            linearLayout.addView(textView);
        }

        // New markers start with their bubble animation off.
        ToHighlightManager.getInstance().setDrawableAnim(textView, false);
        addView(linearLayout);
        return voiceItem;
    }

    /**
     * 移除所有语音
     */
    public void removeAllVoice() {
        // Walks backwards so removing a child does not shift the indices still to be visited.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View childView = getChildAt(i);
            if (childView.getTag() != null) {// 表示是语音
                removeView(childView);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // When not ready, returns false so the touch is not consumed; when ready it consumes every
        // event so the detector sees whole gestures.
        if (isReady) {
            mGestureDetector.onTouchEvent(event);
            return true;
        }
        return false;
    }

    private class MySimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Tapping the marker that is playing stops it; tapping any other marker switches playback
         * to it. mVoicePath is updated in both cases, so after a stop the next tap on the same
         * marker plays it again.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int x = (int) e.getX();
            int y = (int) e.getY();
            mTouchView = getChildView(x, y);
            if (mTouchView != null) {
                Object tag = mTouchView.getTag();
                if (tag != null && tag instanceof VoiceItem) {
                    VoiceItem voiceItem = (VoiceItem) tag;
                    final String voiceUrl = voiceItem.getPath();
                    if (!TextUtils.isEmpty(voiceUrl)) {
                        if (isPlaying) {// 说明正在播放,需要判断是否播放的是当前点击的文件
                            if (voiceUrl.equals(mVoicePath)) {// 说明点击的是播放的语音
                                stopVoice();
                            } else {
                                playVoice(voiceUrl);
                            }
                        } else {
                            playVoice(voiceUrl);
                        }
                        mVoicePath = voiceUrl;
                    }
                }
            }
            return true;
        }
    }

    // Must run before isPlaying is set, because it does nothing while isPlaying is true.
    private void playAnim() {
        if (isPlaying || mTouchView == null) {// 说明正在播放
            return;
        }
        if (mTouchView instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) mTouchView;
            TextView textView = getChildViewByLinearLayout(linearLayout);
            if (textView != null) {
                ToHighlightManager.getInstance().setDrawableAnim(textView, true);
            }
            mPlayingView = mTouchView;
        }
    }

    private void stopAnim() {
        stopAnim(mPlayingView);
    }

    private void stopAnim(View view) {
        // Only acts while isPlaying is still true, which is why the stop helpers clear the flag
        // after calling this.
        if (!isPlaying || view == null) {// 没有正在播放
            return;
        }
        if (view instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) view;
            TextView textView = getChildViewByLinearLayout(linearLayout);
            if (textView != null) {
                ToHighlightManager.getInstance().setDrawableAnim(textView, false);
            }
            mPlayingView = null;
        }
    }

    // Clears the animation and the playing flag when the audio ends on its own.
    private MediaPlayer.OnCompletionListener myOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            stopAnim();
            isPlaying = false;
        }
    };

    private void playVoice(String voiceUrl) {
        // First stops the previous marker's animation while isPlaying is still true, then starts
        // playback and animates mTouchView, and only then sets the flag.
        stopVoice(mPlayingView);
        mPlayVoice.play(voiceUrl);
        playAnim();
        isPlaying = true;
    }

    private void stopVoice() {
        mPlayVoice.stop();
        stopAnim();
        isPlaying = false;
    }

    private void stopVoice(View view) {
        mPlayVoice.stop();
        stopAnim(view);
        isPlaying = false;
    }

    // Searches from the last child down so the marker drawn on top wins, skipping hidden and
    // untagged children; left and top come from getX/getY, right and bottom from the layout
    // bounds.
    public View getChildView(int touchX, int touchY) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View childView = getChildAt(i);
            if (childView.getVisibility() == View.VISIBLE && childView.getTag() != null) {// 表示是语音
                int left = (int) childView.getX();
                int top = (int) childView.getY();
                int right = childView.getRight();
                int bottom = childView.getBottom();
                Rect recf = new Rect(left, top, right, bottom);
                boolean isContains = recf.contains(touchX, touchY);
                if (isContains) {
                    return childView;
                }
            }
        }
        return null;
    }

    // Returns the first TextView child, or null if there is none.
    public TextView getChildViewByLinearLayout(LinearLayout linearLayout) {
        TextView tv = null;
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View View = linearLayout.getChildAt(i);
            if (View instanceof TextView) {
                tv = (TextView) View;
                break;
            }
        }
        return tv;
    }

    // INVISIBLE keeps each marker's layout space; hidden markers also ignore taps because
    // getChildView skips them.
    public void setVoiceStatus(boolean isVisible) {
        for (int i = 0; i < getChildCount(); i++) {
            View View = getChildAt(i);
            Object tag = View.getTag();
            if (tag != null) {
                if (isVisible) {
                    View.setVisibility(View.VISIBLE);
                } else {
                    View.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    // The time string is stored as the item's type.
    private VoiceItem addVoiceItem(int id, int seconds, float scaleX, float scaleY, int distX, int distY, int distRight, int distBottom, String time, String voiceUrl) {
        VoiceItem voiceItem = new VoiceItem();
        voiceItem.setSeconds(seconds);
        voiceItem.setId(id);
        voiceItem.setX(scaleX);
        voiceItem.setY(scaleY);
        voiceItem.setLeft(distX);
        voiceItem.setTop(distY);
        voiceItem.setRight(distRight);
        voiceItem.setBottom(distBottom);
        voiceItem.setType(time);
        voiceItem.setPath(voiceUrl);
        return voiceItem;
    }

    // Frees the player when the layout leaves the window.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mPlayVoice.release();
    }

    // Enables or disables tap handling in onTouch.
    public void setReady(boolean ready) {
        isReady = ready;
    }
}
