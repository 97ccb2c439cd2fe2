/*
 * Lets a RelativeLayout's content be pinch-zoomed, double-tap-zoomed and dragged, and reports
 * taps, presses and long presses in the child's unscaled coordinates. setChildSize must run first:
 * until it has been given a positive child size, isReady stays false and every touch handler does
 * nothing. Touches go through onTouch, first to a GestureDetector for taps, then to a
 * ScaleGestureDetector for pinches, and otherwise to single-finger drag handling. Zooming and
 * dragging update mPostScale, the focus and the translation, which dispatchDraw applies to the
 * canvas, while mCurrRectF tracks where the child lands on screen.
 */
package com.kk.modmodo.teacher.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.Logger;

/**
 * @ClassName: ZoomRelativeLayout
 * @Description:可缩放与平移的自定义RelativeLayout
 */
@SuppressLint("ClickableViewAccessibility")
public class ZoomRelativeLayout extends RelativeLayout implements
        View.OnTouchListener {

    /**
     * 双击放大与缩小的值
     */
    private final float SCALE_MAX = 4.0f;
    /**
     * Double tap cycles through these values, and pinch zoom is clamped to the range from
     * SCALE_MIN to SCALE_MAX.
     */
    private final float SCALE_MID = 2.0f;
    private final float SCALE_MIN = 1.0f;
    /**
     * 缩放的手势
     */
    private ScaleGestureDetector mScaleDetector;
    /**
     * 缩放的矩阵
     */
    private Matrix mScaleMatrix;
    /**
     * 多点触摸
     */
    private int lastPointerCount;
    /**
     * The last single-finger position, used to turn MOVE events into drag deltas.
     */
    private float mLastX;
    private float mLastY;
    /**
     * 临界值
     */
    private int mTouchSlop;
    /**
     * 双击事件的手势
     */
    private GestureDetector mGestureDetector;
    /**
     * 图片是否初始化完成
     */
    private boolean isReady;
    /**
     * 上一次生效的scale
     */
    private float mPreScale = 1.0f;
    /**
     * 当前的scale
     */
    private float mScale = 1.0f;
    /**
     * 最后的scale
     */
    private float mPostScale = 1.0f;
    /**
     * focus
     */
    private float mFocusX;
    /**
     * Pivot of the current scale, in view coordinates, shared by mScaleMatrix and dispatchDraw.
     */
    private float mFocusY;
    /**
     * translateX
     */
    private float mTranslateX;
    /**
     * Offset added after scaling; each drag or zoom recomputes and overwrites it rather than
     * adding to it.
     */
    private float mTranslateY;
    /**
     * 当前图片的矩形
     */
    private RectF mCurrRectF = new RectF();
    /**
     * 实际图片的矩形
     */
    private RectF mRawRectF = new RectF();

    /**
     * Optional receiver for tap, down and long-press callbacks; while null, those gestures are
     * only consumed.
     */
    private MyOnGestureListener myOnGestureListener;

    public ZoomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomRelativeLayout(Context context) {
        this(context, null);
    }

    /**
     * Becomes true after the first setChildSize call with a positive width and height, and is
     * never reset.
     */
    public boolean isReady() {
        return isReady;
    }

    /**
     * 获取处理之前的X与Y
     *
     * @return [x,y]
     */
    public float[] getRawPoint(float x, float y) {
        // A point outside the on-screen child rect is returned unchanged, so callers get view
        // coordinates rather than child coordinates.
        float[] d = new float[]{x, y};
        boolean isValid = mCurrRectF.contains(x, y);
        if (isValid) {
            // Example: with left at -200 and scale 2, x = 100 maps to (100 + 200) / 2 = 150 in the
            // child.
            d[0] = (x - mCurrRectF.left) / mPostScale;
            d[1] = (y - mCurrRectF.top) / mPostScale;
        }
        return d;
    }


    /**
     * 设置自定义的ZoomRelativeLayout中的子View的宽高
     *
     * @param childW  宽度
     * @param childH  高度
     * @param layoutW ZoomRelativeLayout宽度
     * @param layoutH ZoomRelativeLayout高度
     */
    public void setChildSize(int childW, int childH, int layoutW, int layoutH) {
        // A zero or negative size leaves both rects and isReady untouched.
        if (childW > 0 && childH > 0) {
            isReady = true;
            // The subtraction and halving use int division before conversion to float, so an odd
            // gap rounds down: (1080 - 801) / 2 = 139.
            float childLeft = (layoutW - childW) / 2;
            float childTop = (layoutH - childH) / 2;
            mCurrRectF.set(childLeft, childTop, childW + childLeft, childH + childTop);
            // mRawRectF keeps the centred, unscaled rect that every later scale is applied to.
            mRawRectF.set(mCurrRectF);
            Logger.d("setChildSize mCurrRectF w:" + mCurrRectF.width() + ",h:" + mCurrRectF.height() + ",l:"
                    + mCurrRectF.left + ",r:" + mCurrRectF.right + ",t:" + mCurrRectF.top + ",b:" + mCurrRectF.bottom);
        }
    }

    public void setMyOnGestureListener(MyOnGestureListener myOnGestureListener) {
        this.myOnGestureListener = myOnGestureListener;
    }

    /**
     * The current zoom, always between SCALE_MIN and SCALE_MAX, used to divide view offsets back
     * into child coordinates.
     */
    public float getPostScale() {
        return mPostScale;
    }

    /**
     * 初始化手势监听器
     *
     * @param context 上下文
     */
    private void init(Context context) {
        mScaleMatrix = new Matrix();
        // Starts at identity scale, so the content is drawn unscaled until the first zoom.
        mScaleMatrix.setScale(SCALE_MIN, SCALE_MIN);
        mScaleDetector = new ScaleGestureDetector(context, new MyScaleListener());
        mGestureDetector = new GestureDetector(context,
                new MySimpleOnGestureListener());
        setOnTouchListener(this);
        // A 1dp threshold used both to ignore tiny drags and to skip moves too small to change
        // anything.
        mTouchSlop = CommonUtils.dp2px(1.0f);
    }

    private void longPress(float x, float y) {
        if (myOnGestureListener != null) {
            boolean isValid = mCurrRectF.contains(x, y);
            if (isValid) {
                // Uses the same mapping as getRawPoint, but the listener also receives the
                // untransformed touch point.
                float vx = (x - mCurrRectF.left) / mPostScale;
                float vy = (y - mCurrRectF.top) / mPostScale;
                myOnGestureListener.onLongPress((int) vx, (int) vy,(int) x,(int) y);
            } else {
                Logger.d("invalid point");
            }
        }
    }

    /**
     * 根据matrix获取图片的矩形
     *
     * @return 矩形
     */
    private RectF getScaleMatrixRectF() {
        // Returns a new rect on each call. It holds only the scaled position around the focus and
        // excludes the translation.
        Matrix matrix = mScaleMatrix;
        RectF mTempRectF = new RectF();
        mTempRectF.set(mRawRectF);
        matrix.mapRect(mTempRectF);
        return mTempRectF;
    }

    /**
     * Returns the same instance that drag and zoom keep updating.
     */
    public RectF getCurrMatrixRectF() {
        return mCurrRectF;
    }

    public RectF getRawMatrixRectF() {
        return mRawRectF;
    }

    /**
     * 将平移事件不断累加赋值给mCurrRectF
     *
     * @param deltaX 在x轴偏移量
     * @param deltaY 在y轴偏移量
     */
    private void moveView(float deltaX, float deltaY) {
        boolean leftBorder;
        boolean topBorder;
        float currLeft = mCurrRectF.left;
        float currRight = mCurrRectF.right;
        float currTop = mCurrRectF.top;
        float currBottom = mCurrRectF.bottom;
        float currWidth = mCurrRectF.width();
        float currHeight = mCurrRectF.height();
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float desLeft = currLeft + deltaX;
        float desTop = currTop + deltaY;
        /**
         * 让图片的上下边界  最大不能超出父控件的上下边界,左右也一样
         */
        if (currHeight > viewHeight) {
            if (desTop > 0) {
                //上边为0时
                desTop = 0;
            }
            if (currBottom + deltaY < viewHeight) {
                //下边为视图时
                desTop = currTop + (viewHeight - currBottom);
            }
        } else {
            desTop = (viewHeight - currHeight) / 2;
        }
        if (currWidth > viewWidth) {
            if (desLeft > 0) {
                //左边为0时
                desLeft = 0;
            }
            if (currRight + deltaX < viewWidth) {
                //右边为视图时
                desLeft = currLeft + (viewWidth - currRight);
            }
        } else {
            desLeft = (viewWidth - currWidth) / 2;
        }
        /**相对位移在两个方向上都小于临界值时不滑动,避免在边界处来回抖动**/
        leftBorder = Math.abs(Math.abs(desLeft) - Math.abs(currLeft)) < mTouchSlop;
        topBorder = Math.abs(Math.abs(desTop) - Math.abs(currTop)) < mTouchSlop;
        if (leftBorder && topBorder) {
            return;
        }
        RectF scaleMatrixRectF = getScaleMatrixRectF();
        // Both branches give desLeft minus the scaled rect's left, which is the translation that
        // moves the matrix-mapped rect to the wanted spot.
        if (desLeft <= 0) {
            mTranslateX = desLeft - scaleMatrixRectF.left;
        } else {
            mTranslateX = -(scaleMatrixRectF.left - desLeft);
        }
        if (desTop <= 0) {
            mTranslateY = desTop - scaleMatrixRectF.top;
        } else {
            mTranslateY = -(scaleMatrixRectF.top - desTop);
        }
        // Only the position changes here; the size comes from the current scale matrix.
        mCurrRectF.set(desLeft, desTop, desLeft + scaleMatrixRectF.width(), desTop + scaleMatrixRectF.height());
        invalidate();
    }

    /**
     * 将缩放事件的focus累加与scale累加赋值给mCurrRectF
     */
    private void checkBorderAndCenterWhenScale() {
        float deltaX = 0;
        float deltaY = 0;
        RectF rect = getScaleMatrixRectF();
        int width = getWidth();
        int height = getHeight();
        // 如果宽或高大于屏幕，则控制范围
        if (rect.width() >= width) {
            if (rect.left > 0) {
                deltaX = -rect.left;
            }
            if (rect.right < width) {
                deltaX = width - rect.right;
            }
        }
        if (rect.height() >= height) {
            if (rect.top > 0) {
                deltaY = -rect.top;
            }
            if (rect.bottom < height) {
                deltaY = height - rect.bottom;
            }
        }
        // 如果宽或高小于屏幕，则让其居中
        if (rect.width() < width) {
            // Works out to half the view width minus the rect's centre. Example: view 1000, rect
            // 100 to 700 (centre 400) gives deltaX 100, so the rect moves to 200 to 800.
            deltaX = width * 0.5f - rect.right + 0.5f * rect.width();
        }
        if (rect.height() < height) {
            deltaY = height * 0.5f - rect.bottom + 0.5f * rect.height();
        }
        // These replace any earlier drag offset, so after a zoom the position comes only from the
        // focus and border rules.
        mTranslateX = deltaX;
        mTranslateY = deltaY;
        mCurrRectF.set(rect.left + mTranslateX, rect.top + mTranslateY, rect.right + mTranslateX, rect.bottom + mTranslateY);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Translating first and then scaling about the focus matches getScaleMatrixRectF plus the
        // translation, so mCurrRectF agrees with what is drawn.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(mTranslateX, mTranslateY);
        canvas.scale(mPostScale, mPostScale, mFocusX, mFocusY);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!isReady) {
            return false;
        }
        // Events the tap detector handles stop here and never reach the scale detector or the drag
        // code below.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        /**
         * 将事件传递给mScaleDetector，必须投递，不能封锁
         */
        mScaleDetector.onTouchEvent(event);
        float x = 0;
        float y = 0;
        // 拿到触摸点的个数
        final int pointCount = event.getPointerCount();
        // 多点触摸时只交给缩放处理
        if (pointCount > 1) {
            // Recording the multi-finger count makes the first single-finger event afterwards
            // reset mLastX/mLastY, so lifting a finger does not cause a jump.
            lastPointerCount = pointCount;
            return true;
        }
        // 得到触摸点的x与y均值
        for (int i = 0; i < pointCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        // Multi-pointer events have already returned above, so this is just the one pointer's
        // position.
        x = x / pointCount;
        y = y / pointCount;
        /**
         * 每当触摸点发生变化时，重置mLasX , mLastY
         */
        if (pointCount != lastPointerCount) {
            // Also runs for the first event after UP, CANCEL or a pinch, so each new drag starts
            // with a zero delta.
            mLastX = x;
            mLastY = y;
        }
        lastPointerCount = pointCount;
        RectF rectF = getScaleMatrixRectF();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //按下
                if (rectF.width() > getWidth() || rectF.height() > getHeight()) {
                    /**禁止父控件拦截事件*/
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //移动
                if (rectF.width() > getWidth() || rectF.height() > getHeight()) {
                    // While the content is larger than the view, the parent must not take the move
                    // events away for its own scrolling.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                /**拖动效果,计算移动的距离*/
                float dx = x - mLastX;
                float dy = y - mLastY;
                // The exact comparisons can match because moveView clamps edges to exactly 0 and
                // to the view width. At such an edge, a drag further outward is given back to the
                // parent.
                if (mCurrRectF.left == 0 && dx > 0) {
                    /**让父控件可以左划*/
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (mCurrRectF.right == getWidth() && dx < 0) {
                    /**让父控件可以右划*/
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Drags move content only when no pinch is in progress and the content overflows
                // the view on at least one axis.
                if (!mScaleDetector.isInProgress() && (getWidth() < mCurrRectF.width() || getHeight() < mCurrRectF.height())) {
                    if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                        moveView(dx, dy);
                    }
                }
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                //抬起重置
                lastPointerCount = 0;
                break;
            default:
                break;
        }

        return true;
    }

    private class MyScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!isReady) {
                return false;
            }
            // The detector's factor accumulates from the last accepted event, and a change is
            // applied only after it drifts at least 0.2 from the last applied value. Example: with
            // steps of 1.05 it first applies at about 1.2155.
            float scale = mScale * detector.getScaleFactor();
            /** 与上一次生效的scale相差过小时不再继续运算,避免抖动 **/
            if (Math.abs(scale - mPreScale) < 0.2f) {
                return false;
            }
            // mPreScale keeps the unclamped value. Example: 4.5 is stored as mPreScale while
            // mScale is clamped to 4, so the next pinch must differ from 4.5 by 0.2.
            mScale = scale;
            mPreScale = mScale;
            if (detector.isInProgress()) {
                // The focus follows the pinch centre only while the detector reports a gesture in
                // progress; otherwise the previous pivot is kept.
                mFocusX = detector.getFocusX();
                mFocusY = detector.getFocusY();
            }
            mScale = Math.max(SCALE_MIN, Math.min(mScale, SCALE_MAX));
            mPostScale = mScale;
            // setScale with a pivot replaces the whole matrix, so every zoom is computed from
            // mRawRectF and never compounds on the earlier matrix.
            mScaleMatrix.setScale(mPostScale, mPostScale, mFocusX, mFocusY);
            checkBorderAndCenterWhenScale();
            return true;
        }
    }

    private class MySimpleOnGestureListener extends
            GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!isReady) {
                return false;
            }
            // Cycles by thresholds: below 2 goes to 2, from 2 up to below 4 goes to 4, and 4 goes
            // back to 1. Example: after a pinch to 3, a double tap gives 4.
            float scaleFactor = mScale;
            float x = e.getX();
            float y = e.getY();
            // The tapped point becomes the pivot, so zooming centres on it before the border check
            // shifts it.
            mFocusX = x;
            mFocusY = y;
            if (scaleFactor < SCALE_MID) {
                scaleFactor = SCALE_MID;
            } else if (scaleFactor >= SCALE_MID && scaleFactor < SCALE_MAX) {
                scaleFactor = SCALE_MAX;
            } else {
                scaleFactor = SCALE_MIN;
            }
            mScale = scaleFactor;
            mPostScale = mScale;
            mScaleMatrix.setScale(mPostScale, mPostScale, mFocusX, mFocusY);
            checkBorderAndCenterWhenScale();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            if (!isReady) {
                return false;
            }
            if (myOnGestureListener != null) {
                // Coordinates are cut to int, so a child point of 150.7 is reported as 150.
                float[] newPont = getRawPoint(e.getX(), e.getY());
                myOnGestureListener.onDown((int) newPont[0], (int) newPont[1]);
            }
            // Returning true tells the GestureDetector this gesture is handled, which it needs
            // before it can report taps.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!isReady) {
                return false;
            }
            if (myOnGestureListener != null) {
                // Fires only after the double-tap timeout passes without a second tap, so it never
                // fires together with onDoubleTap for the same taps.
                float[] newPont = getRawPoint(e.getX(), e.getY());
                myOnGestureListener.onSingleTapConfirmed((int) newPont[0], (int) newPont[1]);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (!isReady) {
                return;
            }
            float x = e.getX();
            float y = e.getY();
            // Long presses outside the child rect are only logged, unlike taps, which still reach
            // the listener with view coordinates.
            longPress(x, y);
        }
    }

    /**
     * 事件回传
     */
    public interface MyOnGestureListener {

        /**
         * 点击方法 带实际点击坐标要使用根据比例计算过的坐标带x，y
         */
        void onSingleTapConfirmed(int rawX, int rawY);

        /**
         * 长按事件 带实际带x=rawX,y=rawY(根据比例计算过的坐标)，第三，四个参数为触摸点的x，y
         */
        void onLongPress(int rawX, int rawY, int x, int y);

        /**
         * 按下
         */
        void onDown(int rawX, int rawY);
    }
}
