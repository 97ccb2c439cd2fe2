/*
 * Draws a movable, resizable crop frame over a bounded area, dims the area outside it, and reports
 * the frame relative to the area's top-left. setDrawRectF must run first: it stores the bounds,
 * centres a starting frame, sets the minimum size and turns drawing on. A touch that starts within
 * a margin around the frame either drags the whole frame or, if it starts on a corner or edge
 * handle found by isInTheScalePoint, resizes it. For a resize, checkGesture decides grow or
 * shrink, checkBoundary and the minimum-size flags limit the step, and changeCoodinatePosition
 * applies it. mRectF is the shared state that drawing, hit testing and getCropRectF all read.
 */
package com.kk.modmodo.teacher.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.utils.CommonUtils;

@SuppressLint("ClickableViewAccessibility")
public class ToHighlightBorderView extends View {
    /**
     * Current frame in view coordinates; every drag and resize edits it in place.
     */
    private RectF mRectF = new RectF();
    /**
     * Frame grown by mScaleRange on each side. A gesture must start inside it, so it is rebuilt
     * after every change to mRectF.
     */
    private RectF mRectFTouchRange = new RectF();
    /**
     * True drags the whole frame and false resizes it. A down on a handle sets it to false, and it
     * goes back to true on up or cancel.
     */
    private boolean isMoveState = true;
    private boolean isShowGuidelines = false;
    /**
     * Pointer position from the previous event, so each move works on the delta since the last
     * event, not the distance from the down point.
     */
    private int mLastX = 0;
    private int mLastY = 0;
    private int mOffsetX = 0;
    private int mOffsetY = 0;
    private int mScalePoint = -1;//无:-1，lt,rt,lb,rb:0,1,2,3，l,r,t,b:4,5,6,7
    private int mPointState = -1;//放大:0，缩小:1
    /**
     * Reach around the frame that still counts as a touch, and the hit radius of each corner; set
     * equal to the corner mark length.
     */
    private int mScaleRange;
    private int mCornerStrokeWidth;
    private int mCornerStrokeWidthHalf;
    private int mBorderStrokeWidth;
    private int mCornerWidth;
    private Paint mPaintBackground;
    private Paint mPaintBorder;
    private Paint mPaintCorner;
    private Paint mPaintLine;

    private int maxBottom;
    private int maxRight;
    private int minLeft;
    private int minTop;
    private boolean isReady;//边框位置设置后才绘制
    private int mScaleLen;//每次缩放的改动量
    /**
     * Cached frame size, refreshed only by updateRectFWidthAndHeight; used for the minimum-size
     * test and the guideline spacing.
     */
    private float mRectFWidth;
    private float mRectFHeight;
    /**
     * Set during one move when shrinking would reach the minimum on that axis.
     * changeCoodinatePosition then restores that axis, and both flags are cleared after each move.
     */
    private boolean isMinWidth;
    private boolean isMinHeight;
    /**
     * Whether the current gesture began inside mRectFTouchRange; moves and ups of other gestures
     * are ignored.
     */
    private boolean isValidTouch;
    private int minWidth;
    private int minHeight;

    public ToHighlightBorderView(Context context) {
        super(context);
        init();
    }

    public ToHighlightBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Shifts the frame by the bounds' top-left so the result is relative to the area passed to
     * setDrawRectF. With minLeft 50 and minTop 0, a frame at left 250 comes back at left 200.
     */
    public RectF getCropRectF() {
        RectF rectF = new RectF();
        rectF.left = mRectF.left - minLeft;
        rectF.right = mRectF.right - minLeft;
        rectF.top = mRectF.top - minTop;
        rectF.bottom = mRectF.bottom - minTop;
        return rectF;
    }

    /**
     * Example: bounds 0,0,1000,800 give a frame 600 wide and 600*3/5 = 360 high, centred at left
     * 200, top 220, right 800, bottom 580.
     */
    public void setDrawRectF(int minLeft, int minTop, int maxRight, int maxBottom) {
        int width = maxRight - minLeft;
        int height = maxBottom - minTop;

        int rectFWidth = width * 3 / 5;
        int rectFHeight = rectFWidth * 3 / 5;

        // Keeps the 5:3 shape when the area is too short. With width 1000 and height 300, the
        // height 360 is more than 300, so the frame becomes 300 high and 500 wide.
        if (rectFHeight > height) {
            rectFHeight = height;
            rectFWidth = rectFHeight * 5 / 3;
        }

        mRectF.set(minLeft + (width - rectFWidth) / 2, minTop + (height - rectFHeight) / 2, minLeft + (width - rectFWidth) / 2 + rectFWidth, minTop + (height - rectFHeight) / 2 + rectFHeight);
        this.minLeft = minLeft;
        this.maxRight = maxRight;
        this.minTop = minTop;
        this.maxBottom = maxBottom;

        mRectFTouchRange.set(mRectF.left - mScaleRange, mRectF.top - mScaleRange, mRectF.right + mScaleRange, mRectF.bottom + mScaleRange);

        isReady = true;

        // Must follow mRectF.set, because the shrink limit and the guidelines read the cached
        // size.
        updateRectFWidthAndHeight();

        //最小边框比例
        minWidth = (int) (rectFWidth / 2.4);
        minHeight = (int) (rectFHeight / 2.4);

        //最小宽高不小于两个拐角的宽度
        int minSize = mCornerWidth * 2;
        if (minWidth < minSize) {
            minWidth = minSize;
        }

        if (minHeight < minSize) {
            minHeight = minSize;
        }

        invalidate();
    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Sizes are converted from dp once here, and the corner touch radius reuses the corner
        // mark length.
        mBorderStrokeWidth = CommonUtils.dp2px((float) 2);
        mCornerStrokeWidth = CommonUtils.dp2px((float) 6);
        mCornerWidth = CommonUtils.dp2px((float) 15);
        mScaleRange = mCornerWidth;
        mCornerStrokeWidthHalf = mCornerStrokeWidth / 2;

        mPaintBackground = new Paint();
        mPaintBackground.setColor(Color.parseColor("#55000000"));
        mPaintBackground.setAntiAlias(true);

        mPaintBorder = new Paint();
        mPaintBorder.setColor(CommonUtils.getColor(R.color.kk_white));
        mPaintBorder.setStrokeWidth(mBorderStrokeWidth);
        mPaintBorder.setAntiAlias(true);
        mPaintBorder.setStyle(Paint.Style.STROKE);

        mPaintCorner = new Paint();
        mPaintCorner.setColor(Color.parseColor("#ffffff"));
        mPaintCorner.setStrokeWidth(mCornerStrokeWidth);
        mPaintCorner.setAntiAlias(true);

        mPaintLine = new Paint();
        mPaintLine.setColor(CommonUtils.getColor(R.color.kk_white));
        mPaintLine.setStrokeWidth(1);
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setDrawRectF has supplied the bounds. The order matters, because
        // the border and corners are painted over the dimmed strips.
        if (isReady) {
            drawBackground(canvas);
            canvas.drawRect(mRectF.left, mRectF.top, mRectF.right, mRectF.bottom, mPaintBorder);
            drawCorner(canvas);
            drawGuidelines(canvas);
        }
    }

    /**
     * The left and right strips span only the frame's height, while the top and bottom strips span
     * the full width. That way the four translucent strips cover the outside area without
     * overlapping and darkening twice. A strip is skipped when the frame touches that bound.
     */
    public void drawBackground(Canvas canvas) {
        if (mRectF.left > minLeft) {
            canvas.drawRect(minLeft, mRectF.top, mRectF.left, mRectF.bottom, mPaintBackground);//left
        }
        if (mRectF.right < maxRight) {
            canvas.drawRect(mRectF.right, mRectF.top, maxRight, mRectF.bottom, mPaintBackground);//right
        }
        if (mRectF.top > minTop) {
            canvas.drawRect(minLeft, minTop, maxRight, mRectF.top, mPaintBackground);//top
        }
        if (mRectF.bottom < maxBottom) {
            canvas.drawRect(minLeft, mRectF.bottom, maxRight, maxBottom, mPaintBackground);//bottom
        }
    }

    /**
     * Each corner is an L of two thick strokes mCornerWidth long. Endpoints are shifted by half
     * the stroke width so the two strokes meet at the corner without a notch or overlap.
     */
    private void drawCorner(Canvas canvas) {
        canvas.drawLine(mRectF.left - mCornerStrokeWidthHalf, mRectF.top, mRectF.left - mCornerStrokeWidthHalf + mCornerWidth, mRectF.top, mPaintCorner);///左上
        canvas.drawLine(mRectF.left, mRectF.top + mCornerStrokeWidthHalf, mRectF.left, mRectF.top - mCornerStrokeWidthHalf + mCornerWidth, mPaintCorner);//左上

        canvas.drawLine(mRectF.left, mRectF.bottom - mCornerWidth + mCornerStrokeWidthHalf, mRectF.left, mRectF.bottom + mCornerStrokeWidthHalf, mPaintCorner);//左下
        canvas.drawLine(mRectF.left + mCornerStrokeWidthHalf, mRectF.bottom, mRectF.left + mCornerWidth - mCornerStrokeWidthHalf, mRectF.bottom, mPaintCorner);//左下

        canvas.drawLine(mRectF.right - mCornerWidth + mCornerStrokeWidthHalf, mRectF.top, mRectF.right + mCornerStrokeWidthHalf, mRectF.top, mPaintCorner);//右上
        canvas.drawLine(mRectF.right, mRectF.top + mCornerStrokeWidthHalf, mRectF.right, mRectF.top + mCornerWidth - mCornerStrokeWidthHalf, mPaintCorner);//右上

        canvas.drawLine(mRectF.right - mCornerWidth + mCornerStrokeWidthHalf, mRectF.bottom, mRectF.right + mCornerStrokeWidthHalf, mRectF.bottom, mPaintCorner);//右下
        canvas.drawLine(mRectF.right, mRectF.bottom - mCornerWidth + mCornerStrokeWidthHalf, mRectF.right, mRectF.bottom - mCornerStrokeWidthHalf, mPaintCorner);//右下
    }

    /**
     * Draws a rule-of-thirds grid inside the frame while a gesture is in progress, spaced by the
     * cached size.
     */
    private void drawGuidelines(Canvas canvas) {
        if (isShowGuidelines) {
            // 画竖向线条
            canvas.drawLine(mRectF.left + mRectFWidth / 3, mRectF.top, mRectF.left + mRectFWidth / 3, mRectF.bottom, mPaintLine);
            canvas.drawLine(mRectF.right - mRectFWidth / 3, mRectF.top, mRectF.right - mRectFWidth / 3, mRectF.bottom, mPaintLine);
            // 画横向线条
            canvas.drawLine(mRectF.left, mRectF.top + mRectFHeight / 3, mRectF.right, mRectF.top + mRectFHeight / 3, mPaintLine);
            canvas.drawLine(mRectF.left, mRectF.bottom - mRectFHeight / 3, mRectF.right, mRectF.bottom - mRectFHeight / 3, mPaintLine);
        }
    }

    public void printLog(String msg) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int xPosition = (int) event.getX();
        int yPosition = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mRectFTouchRange.contains(xPosition, yPosition)) {
                    isValidTouch = true;
                    actionDown(event, xPosition, yPosition);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isValidTouch) {
                    actionMove(xPosition, yPosition);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (isValidTouch) {
                    isValidTouch = false;
                    actionUp();
                }
                break;
        }
        return true;
    }

    /**
     * A down on a corner or edge handle switches to resize mode; anywhere else inside the touch
     * range leaves drag mode on.
     */
    private void actionDown(MotionEvent event, int xPosition, int yPosition) {
        isShowGuidelines = true;
        mScalePoint = isInTheScalePoint(event.getX(), event.getY());
        printLog("actionDown:" + mScalePoint);
        if (mScalePoint != -1) {
            isMoveState = false;
        }
        mLastX = xPosition;
        mLastY = yPosition;
        invalidate();
    }

    private void actionMove(int xPosition, int yPosition) {
        //移动中
        mOffsetX = xPosition - mLastX;
        mOffsetY = yPosition - mLastY;
        printLog("actionMove x :" + xPosition + ",lastx:" + mLastX + ",y:" + yPosition + ",lasty:" + mLastY);
        if (isMoveState) {
            // Runs before the deltas are applied. An axis whose delta would push the frame past a
            // bound is dropped whole rather than shortened, so a fast drag can stop short of the
            // edge.
            checkBoundary();
            mRectF.left = mRectF.left + mOffsetX;
            mRectF.right = mRectF.right + mOffsetX;
            mRectF.top = mRectF.top + mOffsetY;
            mRectF.bottom = mRectF.bottom + mOffsetY;
            mRectFTouchRange.set(mRectF.left - mScaleRange, mRectF.top - mScaleRange, mRectF.right + mScaleRange, mRectF.bottom + mScaleRange);
            invalidate();
        } else {
            checkGesture();
            // Both axes resize by the same amount, the larger of the two deltas: offsets -8 and 3
            // give mScaleLen 8.
            mScaleLen = Math.abs(mOffsetX) >= Math.abs(mOffsetY) ? Math.abs(mOffsetX) : Math.abs(mOffsetY);
            printLog("mScaleLen:" + mScaleLen + ",mPointState:" + mPointState);
            if (mPointState == 0) {
                // Growing is cancelled entirely when the step would push a side that the handle
                // moves past its bound.
                checkBoundary();
            } else if (mPointState == 1) {
                // Shrinking marks each axis that would reach its minimum: with width 260 and
                // minWidth 250, a step of 10 sets isMinWidth.
                if (mRectFWidth - mScaleLen <= minWidth) {
                    isMinWidth = true;
                }
                if (mRectFHeight - mScaleLen <= minHeight) {
                    isMinHeight = true;
                }
            }
            // The step is skipped only when both axes hit the minimum. If just one did,
            // changeCoodinatePosition undoes that axis and the other still changes.
            if (!isMinWidth || !isMinHeight) {
                changeCoodinatePosition(mScalePoint, mOffsetX, mOffsetY);
                updateRectFWidthAndHeight();
                invalidate();
            }
        }
        // The flags are cleared so each move event is judged afresh.
        mLastX = xPosition;
        mLastY = yPosition;
        isMinWidth = false;
        isMinHeight = false;
    }

    /**
     * Returns to drag mode and hides the grid for the next gesture.
     */
    private void actionUp() {
        isShowGuidelines = false;
        isMoveState = true;
        isMinWidth = false;
        isMinHeight = false;
        invalidate();
    }

    private void updateRectFWidthAndHeight() {
        mRectFWidth = mRectF.right - mRectF.left;
        mRectFHeight = mRectF.bottom - mRectF.top;
    }

    /**
     * Sets mPointState to 0 (grow) or 1 (shrink) from the delta direction relative to the handle.
     * For a corner only the sign of the x delta counts, since the two clauses cover every y sign;
     * for the top-left corner, any x delta of 0 or less means grow. Edge handles use their own
     * axis, and a zero delta counts as shrink.
     */
    private void checkGesture() {

        switch (mScalePoint) {
            case 0:
                if ((mOffsetX <= 0 && mOffsetY <= 0) || (mOffsetX <= 0 && mOffsetY >= 0)) {
                    mPointState = 0;
                } else {
                    mPointState = 1;
                }
                break;
            case 1:
                if ((mOffsetX >= 0 && mOffsetY <= 0) || (mOffsetX >= 0 && mOffsetY >= 0)) {
                    mPointState = 0;
                } else {
                    mPointState = 1;
                }
                break;
            case 2:
                if ((mOffsetX <= 0 && mOffsetY >= 0) || (mOffsetX <= 0 && mOffsetY <= 0)) {
                    mPointState = 0;
                } else {
                    mPointState = 1;
                }
                break;
            case 3:
                if ((mOffsetX >= 0 && mOffsetY >= 0) || (mOffsetX >= 0 && mOffsetY <= 0)) {
                    mPointState = 0;
                } else {
                    mPointState = 1;
                }
                break;

            case 4:
                if (mOffsetX < 0) {
                    mPointState = 0;
                } else {
                    mPointState = 1;
                }
                break;

            case 5:
                if (mOffsetX > 0) {
                    mPointState = 0;
                } else {
                    mPointState = 1;
                }
                break;


            case 6:
                if (mOffsetY < 0) {
                    mPointState = 0;
                } else {
                    mPointState = 1;
                }
                break;

            case 7:
                if (mOffsetY > 0) {
                    mPointState = 0;
                } else {
                    mPointState = 1;
                }
                break;
        }
    }

    /**
     * In drag mode, zeroes an axis delta that would leave the bounds. In resize mode, zeroes
     * mScaleLen if growing by it would push any side the handle moves past its bound. Example for
     * the right edge: right 800, maxRight 805 and mScaleLen 8 give 808, so nothing grows.
     */
    private void checkBoundary() {
        if (isMoveState) {
            if (mRectF.left + mOffsetX < minLeft || mRectF.right + mOffsetX > maxRight) {
                mOffsetX = 0;
            }
            if (mRectF.top + mOffsetY < minTop || mRectF.bottom + mOffsetY > maxBottom) {
                mOffsetY = 0;
            }
        } else {
            if (mScalePoint == 4) {
                if (mRectF.left - mScaleLen < minLeft) {
                    mScaleLen = 0;
                }
            } else if (mScalePoint == 5) {
                if (mRectF.right + mScaleLen > maxRight) {
                    mScaleLen = 0;
                }
            } else if (mScalePoint == 6) {
                if (mRectF.top - mScaleLen < minTop) {
                    mScaleLen = 0;
                }
            } else if (mScalePoint == 7) {
                if (mRectF.bottom + mScaleLen > maxBottom) {
                    mScaleLen = 0;
                }
            } else if (mScalePoint == 0) {
                if ((mRectF.left - mScaleLen < minLeft) || (mRectF.top - mScaleLen < minTop)) {
                    mScaleLen = 0;
                }
            } else if (mScalePoint == 1) {
                if ((mRectF.right + mScaleLen > maxRight) || (mRectF.top - mScaleLen < minTop)) {
                    mScaleLen = 0;
                }
            } else if (mScalePoint == 2) {
                if ((mRectF.left - mScaleLen < minLeft) || (mRectF.bottom + mScaleLen > maxBottom)) {
                    mScaleLen = 0;
                }
            } else if (mScalePoint == 3) {
                if ((mRectF.right + mScaleLen > maxRight) || (mRectF.bottom + mScaleLen > maxBottom)) {
                    mScaleLen = 0;
                }
            }
        }
    }

    /**
     * Moves the sides that belong to the handle by mScaleLen, taking the direction from the delta
     * signs. It then restores any axis flagged as at its minimum and rebuilds the touch range. A
     * corner moves its two sides by the same amount.
     */
    private void changeCoodinatePosition(int point, int offsetX, int offsetY) {
        float rawLeft = mRectF.left;
        float rawRight = mRectF.right;
        float rawTop = mRectF.top;
        float rawBottom = mRectF.bottom;
        switch (point) {
            case 0: // Left TOP

                // Corner cases act only when both deltas are non-zero, and the direction comes
                // from the x sign. For this corner a rightward step shrinks the frame by moving
                // left and top inward.
                if ((offsetX > 0 && offsetY < 0) || (offsetX > 0 && offsetY > 0)) {
                    mRectF.left = mRectF.left + mScaleLen;
                    mRectF.top = mRectF.top + mScaleLen;
                } else if ((offsetX < 0 && offsetY > 0) || (offsetX < 0 && offsetY < 0)) {
                    mRectF.left = mRectF.left - mScaleLen;
                    mRectF.top = mRectF.top - mScaleLen;
                }

                break;
            case 1: // Right TOP

                if ((offsetX > 0 && offsetY < 0) || (offsetX > 0 && offsetY > 0)) {
                    mRectF.right = mRectF.right + mScaleLen;
                    mRectF.top = mRectF.top - mScaleLen;
                } else if ((offsetX < 0 && offsetY > 0) || (offsetX < 0 && offsetY < 0)) {
                    mRectF.right = mRectF.right - mScaleLen;
                    mRectF.top = mRectF.top + mScaleLen;
                }

                break;
            case 2: // Left BOTTOM

                if ((offsetX > 0 && offsetY < 0) || (offsetX > 0 && offsetY > 0)) {
                    mRectF.left = mRectF.left + mScaleLen;
                    mRectF.bottom = mRectF.bottom - mScaleLen;
                } else if ((offsetX < 0 && offsetY > 0) || (offsetX < 0 && offsetY < 0)) {
                    mRectF.left = mRectF.left - mScaleLen;
                    mRectF.bottom = mRectF.bottom + mScaleLen;
                }

                break;
            case 3: // Right BOTTOM

                // Example: offsets 5 and 2 give mScaleLen 5, so right and bottom each move out by
                // 5.
                if ((offsetX > 0 && offsetY < 0) || (offsetX > 0 && offsetY > 0)) {
                    mRectF.right = mRectF.right + mScaleLen;
                    mRectF.bottom = mRectF.bottom + mScaleLen;
                } else if ((offsetX < 0 && offsetY > 0) || (offsetX < 0 && offsetY < 0)) {
                    mRectF.right = mRectF.right - mScaleLen;
                    mRectF.bottom = mRectF.bottom - mScaleLen;
                }
                break;

            case 4:

                if (offsetX > 0) {
                    mRectF.left = mRectF.left + mScaleLen;
                } else if (offsetX < 0) {
                    mRectF.left = mRectF.left - mScaleLen;
                }
                break;

            case 5:

                if (offsetX > 0) {
                    mRectF.right = mRectF.right + mScaleLen;
                } else {
                    mRectF.right = mRectF.right - mScaleLen;
                }
                break;


            case 6:

                if (offsetY > 0) {
                    mRectF.top = mRectF.top + mScaleLen;
                } else if (offsetY < 0) {
                    mRectF.top = mRectF.top - mScaleLen;
                }
                break;

            case 7:

                if (offsetY > 0) {
                    mRectF.bottom = mRectF.bottom + mScaleLen;
                } else {
                    mRectF.bottom = mRectF.bottom - mScaleLen;
                }
                break;
        }
        // Undoes only an axis that would go below its minimum, using the values saved on entry.
        if (isMinWidth) {
            mRectF.left = rawLeft;
            mRectF.right = rawRight;
        }
        if (isMinHeight) {
            mRectF.top = rawTop;
            mRectF.bottom = rawBottom;
        }
        mRectFTouchRange.set(mRectF.left - mScaleRange, mRectF.top - mScaleRange, mRectF.right + mScaleRange, mRectF.bottom + mScaleRange);
    }

    //判断触摸点在哪个拐角或哪条边的缩放范围内
    private int isInTheScalePoint(float touchX, float touchY) {
        // Corners are tested first, in the order top-left, top-right, bottom-left, bottom-right.
        // Each is a circle of radius mScaleRange around the corner point, and the first hit wins.
        for (int i = 0; i < 4; i++) {
            float pointX = mRectF.left;
            float pointY = mRectF.top;
            if (i == 1) {
                pointX = mRectF.right;
                pointY = mRectF.top;
            } else if (i == 2) {
                pointX = mRectF.left;
                pointY = mRectF.bottom;
            } else if (i == 3) {
                pointX = mRectF.right;
                pointY = mRectF.bottom;
            }
            float temp1 = (float) Math.pow((touchX - pointX), 2);
            float temp2 = (float) Math.pow((touchY - pointY), 2);
            if (mScaleRange >= Math.sqrt(temp1 + temp2) || -mScaleRange >= Math.sqrt(temp1 + temp2)) {
                return i;
            }
        }
        // Edge bands are narrower, 0.6 of the range on each side of the line: with mScaleRange 45,
        // a touch within 27 px of the left edge returns 4. The bands are not limited along the
        // edge, but the caller only reaches here for downs inside mRectFTouchRange.
        int newScaleRange = (int) (mScaleRange * 0.6f);
        //四个拐角（四个点）都不在的情况下，判断是否在四条边的0.6倍缩放范围内
        //左边
        if (touchX > mRectF.left - newScaleRange && touchX < mRectF.left + newScaleRange) {
            return 4;
        } else if (touchX < mRectF.right + newScaleRange && touchX > mRectF.right - newScaleRange) {
            return 5;
        } else if (touchY > mRectF.top - newScaleRange && touchY < mRectF.top + newScaleRange) {
            return 6;
        } else if (touchY < mRectF.bottom + newScaleRange && touchY > mRectF.bottom - newScaleRange) {
            return 7;
        }
        return -1;
    }

}
