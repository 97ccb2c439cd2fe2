/*
 * Shows voice-note bubbles over a rectangle and lets the user add, drag, play by tapping, and hide
 * them. Each bubble is a horizontal LinearLayout holding a point image and a TextView, placed by
 * RelativeLayout margins. addVoice tags each bubble with a VoiceItem holding its id, path and
 * pixel bounds, and hit-testing, removal and visibility changes only act on tagged children.
 * Touches pass through onTouch: a GestureDetector picks the bubble under each press and starts or
 * stops its audio on a single tap, while move events drag that bubble. isPlaying, mPlayingView and
 * mVoicePath hold the shared playback state, and an outside MyOnGestureListener is told about
 * presses, long presses, taps on empty space and the start and end of each drag.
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

@SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
public class AddVoiceRelativeLayout extends RelativeLayout implements View.OnTouchListener {

    private GestureDetector mGestureDetector;
    // Reference touch position for dragging. onDown sets it, and a move only updates it once the
    // finger has passed mTouchSlop, so small movements add up until one is big enough to move the
    // bubble.
    private int mLastX;
    private int mLastY;
    // Gates all touch handling. While false, onTouch returns false before the GestureDetector sees
    // the event, so long presses and taps are ignored too.
    private boolean isReady;
    private Bitmap mBmPoint;
    private int mTvBgWidth;
    private int mTvBgHeight;
    private PlayVoice mPlayVoice;
    private int mTextSizeSP = 12;
    private int mPaddingTop;
    private int mPaddingBottom;
    private int mPointWidth;
    private int margin;
    private int mTvLeftPadding;
    private int mTvRightPadding;
    private int mVoiceWidth;
    private int mVoiceHeight;
    private String mVoicePath;
    private boolean isPlaying;
    // Tagged bubble found under the latest press, or null when the press hit empty space. Dragging
    // and tap playback act on this view.
    private View mTouchView;
    // Bubble whose TextView is showing the playing state. The completion listener and playVoice
    // use it, so stopping works even after mTouchView has moved on to another bubble.
    private View mPlayingView;
    // Runs when playback ends. stopAnim must run before isPlaying is cleared, because stopAnim
    // returns early when nothing is playing and would leave the bubble in its playing state.
    private MediaPlayer.OnCompletionListener myOnCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            stopAnim(mPlayingView);
            isPlaying = false;
        }

    };

    public AddVoiceRelativeLayout(Context context) {
        this(context, null);
    }

    public AddVoiceRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public interface MyOnGestureListener {
        /**
         * 长按屏幕事件
         */
        void onLongPress(int x, int y);

        /**
         * 手指按下事件
         */
        void onDown();

        /**
         * 单次点击事件
         */
        void onSingleTapConfirmed();

        /**
         * 开始移动事件
         */
        void onMoveStart(int leftMargin, int topMargin);

        /**
         * 移动结束事件
         */
        void onMoveEnd(View view);


    }

    public void setReady(boolean isReady) {
        this.isReady = isReady;
    }

    private MyOnGestureListener myOnGestureListener;

    public void setMyOnGestureListener(MyOnGestureListener myOnGestureListener) {
        this.myOnGestureListener = myOnGestureListener;
    }

    // Works out fixed bubble sizes from the two drawables. As an example, with a 78px background,
    // a 20px point, a 10px margin and 12sp = 24px, the paddings are 60 and 10, and mVoiceWidth =
    // 60 + 20 + 10 + 10 + 24 * 4 = 196. The height is always the background height.
    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, new MySimpleOnGestureListener());
        setOnTouchListener(this);
        mBmPoint = BitmapUtils.getBitmapByID(com.kk.modmodo.teacher.R.drawable.kk_homework_point);
        int[] tvBgSize = BitmapUtils.getBitmapSize(com.kk.modmodo.teacher.R.drawable.kk_check_homework_voice_w3);
        mTvBgWidth = tvBgSize[0];
        mTvBgHeight = tvBgSize[1];
        mPaddingTop = 0;
        mPaddingBottom = 0;
        mPointWidth = mBmPoint.getWidth();
        margin = CommonUtils.dp2px(5f);
        mTvLeftPadding = mTvBgWidth * 60 / 78;
        mTvRightPadding = mTvBgWidth * 10 / 78;
        mVoiceWidth = mTvLeftPadding + mPointWidth + margin + mTvRightPadding + CommonUtils.sp2px(mTextSizeSP) * 4;
        mVoiceHeight = mTvBgHeight;
        mPlayVoice = new PlayVoice(myOnCompletionListener);
        mTouchSlop = CommonUtils.dp2px(2f);
    }

    public int getPointWidth() {
        return mPointWidth;
    }

    public int getVoiceHeight() {
        return mVoiceHeight;
    }

    // Adds an untagged placeholder bubble with no text. Because it has no tag, getChildView,
    // removeAllVoice and setVoiceStatus all skip it, so the caller must remove it itself with
    // removeVoice.
    public LinearLayout addEmptyVoice(int x, int y, int rectfRight, int rectfBottom) {
        Logger.d("addEmptyVoice mVoiceWidth:" + mVoiceWidth + ",mVoiceHeight:" + mVoiceHeight + ",x:" + x + ",y:" + y);
        // Centres the point horizontally on x and the bubble vertically on y, then clamps both
        // margins to be at least 0.
        int leftMargin = x - mPointWidth / 2;
        int topMargin = y - mVoiceHeight / 2;
        if (leftMargin < 0) {
            leftMargin = 0;
        }
        if (topMargin < 0) {
            topMargin = 0;
        }
        boolean toLeft = false;
        int right = leftMargin + mVoiceWidth;
        int bottom = topMargin + mVoiceHeight;
        // If the bubble would overflow to the right, it is flipped so it extends to the left,
        // keeping the point where it was. For example, x = 500 with point 20, width 196 and right
        // edge 600 gives leftMargin 490, right 686 > 600, so leftMargin becomes 490 - 196 + 20 =
        // 314 and the point still spans 490 to 510.
        if (right > rectfRight) {
            leftMargin = leftMargin - mVoiceWidth + mPointWidth;
            toLeft = true;
            if (leftMargin < 0) {
                leftMargin = 0;
            }
        }
        // Pulls the bubble up so its bottom meets rectfBottom. This runs after the top was clamped
        // to 0, so a rectfBottom smaller than the bubble height leaves a negative top.
        if (bottom > rectfBottom) {
            topMargin = rectfBottom - mVoiceHeight;
        }
        ImageView iv = new ImageView(getContext());
        iv.setImageBitmap(mBmPoint);
        View tv = new TextView(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        tv.setLayoutParams(lp);
        Logger.d("addEmptyVoice post leftMargin:" + leftMargin + ",topMargin:" + topMargin + ",rectfRight:" + rectfRight + ",rectfBottom:" + rectfBottom);
        LinearLayout ll = new LinearLayout(getContext());
        ll.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mVoiceWidth, mVoiceHeight);
        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = topMargin;
        ll.setLayoutParams(layoutParams);
        // A flipped bubble puts the text before the point and uses the right-pointing background.
        // Otherwise the point comes first and the margin goes on the text's left side.
        if (toLeft) {
            ((TextView) tv).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            lp.rightMargin = margin;
            tv.setBackgroundResource(com.kk.modmodo.teacher.R.drawable.kk_check_homework_voice_right_w);
            ll.addView(tv);
            ll.addView(iv);
        } else {
            ((TextView) tv).setGravity(Gravity.CENTER_VERTICAL);
            lp.leftMargin = margin;
            tv.setBackgroundResource(com.kk.modmodo.teacher.R.drawable.kk_check_homework_voice_w);
            ll.addView(iv);
            ll.addView(tv);
        }
        addView(ll);
        return ll;
    }

    // Turns a pixel position into a fraction of the rectangle. For example, left 150 in a width of
    // 600 gives 0.25. The division is done in float, so a zero size gives Infinity or NaN rather
    // than an exception.
    public float[] getAddVoicePoint(int rectfWidth, int rectfHeight, int left, int top) {
        return new float[]{(left * 1.0f / rectfWidth), (top * 1.0f / rectfHeight)};
    }

    // Places a bubble the same way addEmptyVoice does, then labels it with the type and the
    // seconds followed by a double quote (for example, type A with 5 seconds shows A 5"). It
    // attaches the VoiceItem returned here as the view's tag. The item's x and y are the final
    // margins divided by rectfRight and rectfBottom.
    public VoiceItem addVoice(int id, String type, int seconds, int x, int y, String voicePath, int rectfRight, int rectfBottom) {
        Logger.d("addVoice mVoiceWidth:" + mVoiceWidth + ",mVoiceHeight:" + mVoiceHeight + ",x:" + x + ",y:" + y);
        int leftMargin = x - mPointWidth / 2;
        int topMargin = y - mVoiceHeight / 2;
        if (leftMargin < 0) {
            leftMargin = 0;
        }
        if (topMargin < 0) {
            topMargin = 0;
        }
        boolean toLeft = false;
        int right = leftMargin + mVoiceWidth;
        int bottom = topMargin + mVoiceHeight;
        if (right > rectfRight) {
            leftMargin = leftMargin - mVoiceWidth + mPointWidth;
            toLeft = true;
            if (leftMargin < 0) {
                leftMargin = 0;
            }
        }
        if (bottom > rectfBottom) {
            topMargin = rectfBottom - mVoiceHeight;
        }
        ImageView iv = new ImageView(getContext());
        iv.setImageBitmap(mBmPoint);
        TextView tv = new TextView(getContext());
        tv.setTextSize(mTextSizeSP);
        tv.setTextColor(CommonUtils.getColor(com.kk.modmodo.teacher.R.color.kk_white));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        tv.setLayoutParams(lp);
        Logger.d("addVoice post leftMargin:" + leftMargin + ",topMargin:" + topMargin + ",rectfRight:" + rectfRight + ",rectfBottom:" + rectfBottom);
        LinearLayout ll = new LinearLayout(getContext());
        ll.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mVoiceWidth, mVoiceHeight);
        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = topMargin;
        // The item is built before the view is added, from the final clamped or flipped margins.
        // Its right and bottom come from the fixed mVoiceWidth and mVoiceHeight, not from measured
        // sizes.
        VoiceItem item = addVoiceItem(id, seconds, leftMargin * 1f / rectfRight, topMargin * 1f / rectfBottom, leftMargin, topMargin, leftMargin + mVoiceWidth, topMargin + mVoiceHeight, type, voicePath, !toLeft);
        ll.setTag(item);
        ll.setLayoutParams(layoutParams);
        if (toLeft) {
            tv.setText(type + " " + seconds + "\"");
            tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            lp.rightMargin = margin;
            tv.setBackgroundResource(com.kk.modmodo.teacher.R.drawable.kk_anim_play_voice_right_w);
            // The large padding goes on the side of the text next to the point: on the right when
            // flipped, on the left otherwise.
            tv.setPadding(0, mPaddingTop, mTvLeftPadding, mPaddingBottom);
            ll.addView(tv);
            ll.addView(iv);
        } else {
            tv.setText(type + " " + seconds + "\"");
            tv.setGravity(Gravity.CENTER_VERTICAL);
            lp.leftMargin = margin;
            tv.setBackgroundResource(com.kk.modmodo.teacher.R.drawable.kk_anim_play_voice_w);
            tv.setPadding(mTvLeftPadding, mPaddingTop, 0, mPaddingBottom);
            ll.addView(iv);
            ll.addView(tv);
        }
        //设置高亮图片
        ToHighlightManager.getInstance().setDrawableAnim(tv, false);
        addView(ll);
        return item;
    }

    // A null view is ignored. Otherwise the view is taken out of this layout.
    public void removeVoice(View view) {
        if (view != null) {
            removeView(view);
            removeVoiceItem(view);
        }
    }

    // Walks backwards so that removing a child does not shift the indices still to be visited.
    // Untagged children, such as placeholders from addEmptyVoice, are kept.
    public void removeAllVoice() {
        int childCount = getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            View childAt = getChildAt(i);
            if (childAt.getTag() == null) {
                continue;
            }
            removeView(childAt);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false here stops this listener from receiving the rest of the gesture.
        if (!isReady) {
            return false;
        }
        boolean consumed = false;
        // onDown always returns true, so every ACTION_DOWN is consumed here and its switch case
        // stays empty. The default SimpleOnGestureListener returns false for scroll, fling and
        // tap-up, so move and up events reach the switch below.
        boolean onGestureEvent = mGestureDetector.onTouchEvent(event);
        if (onGestureEvent) {
            consumed = true;
            return consumed;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = (int) (event.getX() - mLastX);
                int deltaY = (int) (event.getY() - mLastY);
                if (Math.abs(deltaX) > mTouchSlop || Math.abs(deltaY) > mTouchSlop) {
                    updateViewCoordinate(deltaX, deltaY);
                    mLastX = (int) event.getX();
                    mLastY = (int) event.getY();
                }

                break;
            case MotionEvent.ACTION_UP:
                // Clears the drag flags at the end of every gesture. onMoveEnd fires only if
                // updateViewCoordinate actually moved the bubble.
                isFirstMove = false;
                if (isMoved && myOnGestureListener != null) {
                    myOnGestureListener.onMoveEnd(mTouchView);
                }
                isMoved = false;
                break;
            default:
                break;
        }
        // Returning true keeps the following move and up events coming to this listener.
        return true;
    }

    private boolean isFirstMove;
    private boolean isMoved;

    // Moves mTouchView by the delta and keeps it inside this layout. The right and bottom limits
    // are applied before the 0 limits, so a view larger than the layout ends up at 0. For example,
    // with a layout width of 600, a view width of 196 and a left margin of 450, a delta of 20
    // gives 470 + 196 = 666 > 600, so leftMargin becomes 404.
    private void updateViewCoordinate(int deltaX, int deltaY) {
        if (mTouchView == null) {
            return;
        }
        if (!(mTouchView instanceof LinearLayout)) {
            return;
        }
        int viewWidth = mTouchView.getWidth();
        int viewHeight = mTouchView.getHeight();
        int rectfWidth = getWidth();
        int rectfHeight = getHeight();

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTouchView.getLayoutParams();
        int oldLeftMargin = lp.leftMargin;
        int oldTopMargin = lp.topMargin;
        int leftMargin = oldLeftMargin;
        int topMargin = oldTopMargin;
        leftMargin += deltaX;
        topMargin += deltaY;
        if (leftMargin + viewWidth > rectfWidth) {
            leftMargin = rectfWidth - viewWidth;
        }
        if (leftMargin < 0) {
            leftMargin = 0;
        }
        if (topMargin + viewHeight > rectfHeight) {
            topMargin = rectfHeight - viewHeight;
        }
        if (topMargin < 0) {
            topMargin = 0;
        }
        // When a bubble is pinned against an edge, the move changes nothing. The method returns
        // before any layout pass, and onMoveStart does not fire.
        if (leftMargin == lp.leftMargin && topMargin == lp.topMargin) {
            return;
        }
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        mTouchView.requestLayout();
        mTouchView.invalidate();
        updateVoiceItem(leftMargin, topMargin, leftMargin + mVoiceWidth, topMargin + mVoiceHeight, mTouchView);
        //第一次移动  刷新旧位置的投影
        if (isFirstMove) {
            isFirstMove = false;
            if (myOnGestureListener != null) {
                myOnGestureListener.onMoveStart(oldLeftMargin, oldTopMargin);
            }
            isMoved = true;
        }
    }

    // Switches the pressed bubble's TextView to its playing state and records it as mPlayingView.
    // It must run while isPlaying is still false, which is why playVoice sets the flag afterwards.
    private void playAnim() {
        if (isPlaying) {
            return;
        }
        if (mTouchView == null || !(mTouchView instanceof LinearLayout)) {
            return;
        }
        TextView childViewByLinearLayout = getChildViewByLinearLayout((LinearLayout) mTouchView);
        if (childViewByLinearLayout != null) {
            ToHighlightManager.getInstance().setDrawableAnim(childViewByLinearLayout, true);
        }
        mPlayingView = mTouchView;
    }

    private void stopAnim() {
        stopAnim(mTouchView);
    }

    private void stopAnim(View view) {
        if (!isPlaying) {
            return;
        }
        if (view == null || !(view instanceof LinearLayout)) {
            return;
        }
        TextView childViewByLinearLayout = getChildViewByLinearLayout((LinearLayout) view);
        if (childViewByLinearLayout != null) {
            ToHighlightManager.getInstance().setDrawableAnim(childViewByLinearLayout, false);
        }
        mPlayingView = null;
    }

    // First stops whatever bubble is playing, using mPlayingView rather than mTouchView, so the
    // old bubble's state is reverted. This also clears isPlaying so that playAnim does not return
    // early.
    private void playVoice(String voicePath) {
        stopVoice(mPlayingView);
        mPlayVoice.play(voicePath);
        playAnim();
        isPlaying = true;
    }

    // Stops playback and reverts the pressed bubble. It is used when the same path is tapped
    // again, in which case mTouchView is the bubble that is playing.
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

    // Hit-tests tagged, visible children from the last child to the first, so where bubbles
    // overlap the one drawn on top wins. Returns null when none contains the point.
    public View getChildView(int x, int y) {
        int childCount = getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            View childAt = getChildAt(i);
            if (childAt.getVisibility() != VISIBLE) {
                continue;
            }
            if (childAt.getTag() == null) {
                continue;
            }
            int left = (int) childAt.getX();
            int top = (int) childAt.getY();
            int right = childAt.getRight();
            int bottom = childAt.getBottom();
            Rect rect = new Rect(left, top, right, bottom);
            boolean contains = rect.contains(x, y);
            if (contains) {
                return childAt;
            }
        }
        return null;
    }

    // Returns the first TextView child, which is the label whichever side the point image is on.
    // An ImageView is not a TextView, so the point is never returned.
    public TextView getChildViewByLinearLayout(LinearLayout ll) {
        TextView tv;
        int childCount = ll.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = ll.getChildAt(i);
            if (childAt instanceof TextView) {
                tv = (TextView) childAt;
                return tv;
            }
        }
        return null;
    }

    // Distance, 2dp, that a move must exceed on either axis before a drag step is applied.
    private int mTouchSlop;

    private class MySimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            if (!isReady) {
                return;
            }
            float x = e.getX();
            float y = e.getY();
            if (myOnGestureListener != null) {
                myOnGestureListener.onLongPress((int) x, (int) y);
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            mLastX = (int) e.getX();
            mLastY = (int) e.getY();
            mTouchView = getChildView(mLastX, mLastY);
            if (mTouchView != null) {
                isFirstMove = true;
            }
            if (myOnGestureListener != null) {
                myOnGestureListener.onDown();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mTouchView != null) {
                Object tag = mTouchView.getTag();
                if (tag != null && tag instanceof VoiceItem) {
                    VoiceItem mVoiceItem = (VoiceItem) tag;
                    String voicePath = mVoiceItem.getPath();
                    if (TextUtils.isEmpty(voicePath)) {
                        return true;
                    }
                    if (isPlaying) {
                        //停止
                        if (voicePath.equals(mVoicePath)) {
                            stopVoice();
                        } else {
                            //播放下一个
                            playVoice(voicePath);
                        }
                    } else {
                        playVoice(voicePath);
                    }
                    mVoicePath = voicePath;
                }
            } else {
                if (myOnGestureListener != null) {
                    myOnGestureListener.onSingleTapConfirmed();
                }
            }
            return true;
        }
    }

    // Uses INVISIBLE, so hidden bubbles keep their layout space. Because getChildView skips views
    // that are not VISIBLE, hidden bubbles also cannot be tapped or dragged.
    public void setVoiceStatus(boolean visiable) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View childAt = getChildAt(i);
            if (childAt.getTag() == null) {
                continue;
            }
            if (visiable) {
                childAt.setVisibility(VISIBLE);
            } else {
                childAt.setVisibility(INVISIBLE);
            }
        }
    }

    // Copies the placement and audio data into a new VoiceItem. The final argument is passed to
    // the boolean overload of setLeft, while the int overload stores the pixel left.
    private VoiceItem addVoiceItem(int id, int seconds, float fx, float fy, int left, int top, int right, int bottom, String type, String path, boolean toLeft) {
        VoiceItem item = new VoiceItem();
        item.setSeconds(seconds);
        item.setId(id);
        item.setX(fx);
        item.setY(fy);
        item.setLeft(left);
        item.setTop(top);
        item.setRight(right);
        item.setBottom(bottom);
        item.setType(type);
        item.setPath(path);
        item.setLeft(toLeft);
        return item;
    }

    private void removeVoiceItem(View view) {
        Object tag = view.getTag();
    }

    // Moves a tagged bubble to the given margins and rewrites its item's pixel bounds from the
    // fixed bubble size. The view's layout params must be RelativeLayout.LayoutParams, or the cast
    // throws. Views that are null or untagged are ignored.
    public void changeVoiceInfo(View view, int left, int top) {
        if (view == null) {
            return;
        }
        Object tag = view.getTag();
        if (tag != null && tag instanceof VoiceItem) {
            VoiceItem item = (VoiceItem) tag;
            RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) view.getLayoutParams();

            lp.leftMargin = left;
            lp.topMargin = top;
            view.requestLayout();
            view.invalidate();
            item.setLeft(left);
            item.setTop(top);
            item.setRight(left + mVoiceWidth);
            item.setBottom(top + mVoiceHeight);
        }
    }

    // Keeps a dragged bubble's VoiceItem bounds in line with its new margins. Views without a
    // VoiceItem tag are left alone.
    private void updateVoiceItem(int left, int top, int right, int bottom, View view) {
        Object tag = view.getTag();
        if (tag != null && tag instanceof VoiceItem) {
            VoiceItem item = (VoiceItem) tag;
            item.setLeft(left);
            item.setTop(top);
            item.setRight(right);
            item.setBottom(bottom);
        }
    }

    // Releases the player when the layout leaves the window.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mPlayVoice.release();
    }
}
