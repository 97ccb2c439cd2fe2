/*
 * Shows a rectangular crop selection over a fixed area and lets the user drag it or resize it by
 * its corners and edges. setDrawRectF must be called first: it sets both the starting selection
 * and the bounds the selection cannot leave, and until then onDraw paints nothing. Touches go from
 * onTouchEvent to actionDown, which picks move or resize from where the finger lands. actionMove
 * then applies bounded offsets to mRectF and rebuilds mRectFTouchRange, and actionUp resets the
 * mode. getCropRectF reports the selection relative to the top-left corner of the bounds.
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
import com.kk.modmodo.teacher.utils.Logger;

/**
 * 本类可以更改绘制选择区域的UI，但是相应的touchRange也需要一起更新.
 */
@SuppressLint("ClickableViewAccessibility")
public class CropImageView extends View {
    /**
     * Current selection in view coordinates; every drag step edits it in place, and drawing and
     * hit testing read it.
     */
    private RectF mRectF = new RectF();
    private RectF mRectFTouchRange = new RectF();//可触碰的区域，包括上下左右四个角
    /**
     * True for a whole-rectangle drag. actionDown clears it when the press lands on a corner or
     * edge, and actionUp sets it back, so it is false for one gesture at most.
     */
    private boolean isMoveState = true;
    private boolean isReady;//是否已经设置区域
    private boolean isShowGuidelines = false;
    private boolean isValidTouch;//是否选中此View（在一次touch事件中）

    private int mBorderStrokeWidth;
    private int mCornerStrokeWidth;
    private int mCornerWidth;

    //上次滑动的X，Y; 可以移动的最小左边点;可以移动的最大右边点
    //可以移动的最小顶边点;可以移动的最大底边点
    private int mLastX = 0;
    private int mLastY = 0;
    /**
     * These four bounds are copied from the rectangle passed to setDrawRectF and are not changed
     * by touches. Moves and enlargements that would cross them are refused, and minLeft/minTop act
     * as the origin in getCropRectF.
     */
    private int minLeft;
    private int maxRight;
    private int minTop;
    private int maxBottom;

    //两次滑动的偏移值
    private int mOffsetX = 0;
    private int mOffsetY = 0;

    private Paint mPaintCorner;
    private Paint mPaintLine;
    private Paint mPaintBackground;
    private Paint mPaintBorder;

    //选择框的宽和高
    private float mRectFWidth;
    /**
     * Cached size. updateRectFWidthAndHeight refreshes it after each resize step; a plain move
     * keeps the size, so the cache stays valid.
     */
    private float mRectFHeight;

    /**
     * Smallest size a shrink may reach; setDrawRectF sets both to half the shorter starting side.
     */
    private int minWidth;
    private int minHeight;
    /**
     * Set by actionMove when a shrink step would go below the minimum and cleared at the end of
     * the same step; changeCoodinatePosition undoes that step on the flagged axis.
     */
    private boolean isMinWidth;
    private boolean isMinHeight;

    //可触碰的宽度
    private int mScaleRange;//由于四个角上的圆圈，应该可以允许在这个范围内进行resize
    private int mCornerStrokeWidthHalf;
    /**
     * 设置View位置大小
     */
    public void setDrawRectF(int l, int t, int r, int b) {
        mRectF.set(l, t, r, b);
        minLeft = l;
        maxRight = r;
        minTop = t;
        maxBottom = b;
        mRectFTouchRange.set(mRectF.left - mScaleRange, mRectF.top - mScaleRange, mRectF.right + mScaleRange, mRectF.bottom + mScaleRange);//考虑mCornerWidth才是可以滑动改变大小的位置
        isReady = true;
        updateRectFWidthAndHeight();
        // Example: a 400 by 300 rectangle gives minWidth = minHeight = 150; the int cast drops
        // fractions, so a height of 301 also gives 150.
        if (mRectFWidth > mRectFHeight) {
            minWidth = (int) (mRectFHeight / 2.0f);
            minHeight = minWidth;
        } else {
            minWidth = (int) (mRectFWidth / 2.0f);
            minHeight = minWidth;
        }
        invalidate();
    }

    /**
     * 剪切结束时调用,剪切的结果
     */
    public RectF getCropRectF() {
        // Example: bounds starting at (100, 200) with the selection at left 150, top 260 give left
        // 50, top 60, measured from the area first passed to setDrawRectF.
        RectF resultRect = new RectF();//获得的是绝对截屏区域
        resultRect.left = mRectF.left - minLeft;//minLeft是原点坐标
        resultRect.right = mRectF.right - minLeft;
        resultRect.top = mRectF.top - minTop;
        resultRect.bottom = mRectF.bottom - minTop;
        return resultRect;
    }

    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);

        mBorderStrokeWidth = CommonUtils.dp2px(2);
        mCornerStrokeWidth = CommonUtils.dp2px(8);
        mCornerWidth =  CommonUtils.dp2px(20);
        mScaleRange =  mCornerWidth;//由于四个角上的圆圈，应该可以允许在这个范围内进行resize
        // The corner stroke is centred on its line, so drawCorner shifts bar ends by half its
        // width to make the thick bars meet at the rectangle's corners.
        mCornerStrokeWidthHalf = mCornerStrokeWidth / 2;

        mPaintBackground = new Paint();
        // Semi-transparent black, used to dim the area outside the selection.
        mPaintBackground.setColor(Color.parseColor("#55000000"));
        mPaintBackground.setAntiAlias(true);

        mPaintBorder = new Paint();
        mPaintBorder.setColor(CommonUtils.getColor(R.color.kk_white));
        mPaintBorder.setStrokeWidth(mBorderStrokeWidth);
        mPaintBorder.setAntiAlias(true);
        mPaintBorder.setStyle(Paint.Style.STROKE);

        mPaintCorner =  new Paint();
        mPaintCorner.setColor(Color.parseColor("#99ffffff"));
        mPaintCorner.setStrokeWidth(mCornerStrokeWidth);
        mPaintCorner.setAntiAlias(true);

        mPaintLine =  new Paint();
        mPaintLine.setColor(CommonUtils.getColor(R.color.kk_white));
        mPaintLine.setStrokeWidth(1);
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setDrawRectF has supplied the rectangle and bounds; the dimming
        // goes first so the border, corners and guides are painted over it.
        if (isReady) {
            drawBackground(canvas);
            canvas.drawRect(mRectF.left, mRectF.top, mRectF.right, mRectF.bottom, mPaintBorder);
            drawCorner(canvas);
            drawGuidelines(canvas);
        }
    }

    /**
     * 画背景
     */
    public void drawBackground(Canvas canvas) {
        // The left and right strips cover only the selection's own height, while the top and
        // bottom strips span the full bounds width, so the four strips tile the outside area
        // without overlapping at the corners.
        if (mRectF.left > minLeft) {//左边没贴边，要显示背景
            canvas.drawRect(minLeft, mRectF.top, mRectF.left, mRectF.bottom, mPaintBackground);
        }
        if (mRectF.right < maxRight) {//右边没贴边，要显示背景
            canvas.drawRect(mRectF.right, mRectF.top, maxRight, mRectF.bottom, mPaintBackground);
        }

        if (mRectF.top > minTop) {//上边没贴边，要显示背景
            canvas.drawRect(minLeft, minTop, maxRight, mRectF.top, mPaintBackground);
        }
        if (mRectF.bottom < maxBottom) {//下边没贴边
            canvas.drawRect(minLeft, mRectF.bottom, maxRight, maxBottom, mPaintBackground);
        }
    }

    /**
     * 画角
     */
    private void drawCorner(Canvas canvas) {
        //左上角横杠
        canvas.drawLine(mRectF.left - mCornerStrokeWidthHalf,
                mRectF.top,
                mRectF.left - mCornerStrokeWidthHalf + mCornerWidth,
                mRectF.top,
                mPaintCorner);
        //左上角竖杠
        canvas.drawLine(mRectF.left,
                mRectF.top + mCornerStrokeWidthHalf,
                mRectF.left,
                mRectF.top - mCornerStrokeWidthHalf + mCornerWidth,
                mPaintCorner);
        //左下角竖杠
        canvas.drawLine(mRectF.left,
                mRectF.bottom - mCornerWidth + mCornerStrokeWidthHalf,
                mRectF.left,
                mRectF.bottom + mCornerStrokeWidthHalf,
                mPaintCorner);

        //左下角横杠
        canvas.drawLine(mRectF.left + mCornerStrokeWidthHalf,
                mRectF.bottom,
                mRectF.left + mCornerWidth - mCornerStrokeWidthHalf,
                mRectF.bottom,
                mPaintCorner);

        //右上角横杠
        canvas.drawLine(mRectF.right - mCornerWidth + mCornerStrokeWidthHalf,
                mRectF.top,
                mRectF.right + mCornerStrokeWidthHalf,
                mRectF.top,
                mPaintCorner);

        //右上角竖杠
        canvas.drawLine(mRectF.right,
                mRectF.top + mCornerStrokeWidthHalf,
                mRectF.right,
                mRectF.top + mCornerWidth - mCornerStrokeWidthHalf,
                mPaintCorner);

        //右下角横杠
        canvas.drawLine(mRectF.right - mCornerWidth + mCornerStrokeWidthHalf,
                mRectF.bottom,
                mRectF.right + mCornerStrokeWidthHalf,
                mRectF.bottom,
                mPaintCorner);

        //右下角竖杠
        canvas.drawLine(mRectF.right,
                mRectF.bottom - mCornerWidth + mCornerStrokeWidthHalf,
                mRectF.right,
                mRectF.bottom - mCornerStrokeWidthHalf,
                mPaintCorner);
    }

    /**
     * 画辅助线
     */
    private void drawGuidelines(Canvas canvas) {
        // Only true between actionDown and actionUp, so the thirds grid appears only while a
        // gesture is in progress.
        if (isShowGuidelines) {
            // Draw vertical guidelines.
            float stepX = mRectFWidth / 3;
            canvas.drawLine(
                    mRectF.left + stepX,
                    mRectF.top,
                    mRectF.left + stepX,
                    mRectF.bottom,
                    mPaintLine);
            canvas.drawLine(
                    mRectF.right - stepX,
                    mRectF.top,
                    mRectF.right - stepX,
                    mRectF.bottom,
                    mPaintLine);
            // Draw horizontal guidelines.
            float stepY = mRectFHeight / 3;
            canvas.drawLine(
                    mRectF.left,
                    mRectF.top + stepY,
                    mRectF.right,
                    mRectF.top + stepY,
                    mPaintLine);
            canvas.drawLine(
                    mRectF.left,
                    mRectF.bottom - stepY,
                    mRectF.right,
                    mRectF.bottom - stepY,
                    mPaintLine);
        }

    }

    public void printLog(String s) {
        Logger.d(s);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are truncated to int, so every offset in actionMove is a whole number of
        // pixels.
        int touchX = (int) event.getX();
        int touchY = (int) event.getY();
        //点击事件在所选框区域时才做处理
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the selection grown by mScaleRange on each side leaves
                // isValidTouch false, so the moves and release of that gesture are ignored.
                if (mRectFTouchRange.contains(touchX, touchY)) {
                    isValidTouch = true;
                    actionDown(event, touchX, touchY);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (isValidTouch) {
                    actionMove(touchX, touchY);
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

        // Returns true for every event, including presses outside the touch range, so this view
        // keeps receiving the rest of each gesture.
        return true;
    }

    /**
     * 按下时的动作
     *
     * @param event  MotionEvent
     * @param touchX 按下的X坐标
     * @param touchY 按下的Y坐标
     */
    private void actionDown(MotionEvent event, int touchX, int touchY) {
        isShowGuidelines = true;
        // -1 means the press is away from all corners and edges, which keeps the default move
        // mode.
        mScalePoint = isInTheScalePoint(event.getX(), event.getY());//判断按下位置是否在角或边上
        printLog("actionDown:" + mScalePoint);
        if (-1 != mScalePoint) {//按下时在四个角或四条边上，否则为移动
            isMoveState = false;//进行缩放操作
        }
        // The press point is the base for the first move offset.
        mLastX = touchX;
        mLastY = touchY;
        invalidate();
    }

    /**
     * 滑动时
     *
     * @param currentX 滑动的X坐标
     * @param currentY 滑动的Y坐标
     */
    private void actionMove(int currentX, int currentY) {
        // Offsets are measured from the previous event, not from the press, so each step applies
        // only the distance since the last one.
        mOffsetX = currentX - mLastX;
        mOffsetY = currentY - mLastY;
        printLog("actionMove x :" + currentX + ",lastx:" + mLastX + ",y:" + currentY + ",lasty:" + mLastY);

        if (isMoveState) {// 移动
            // Must run before the shift. An axis whose offset would carry an edge past its bound
            // is zeroed rather than clamped: left 105, minLeft 100 and offsetX -10 give 95 < 100,
            // so X stays put for this step while Y may still move.
            checkBoundary();//调用真正修改位置前修正，保证选择框在移动时仍在有效范围。
            mRectF.left = mRectF.left + mOffsetX;
            mRectF.right = mRectF.right + mOffsetX;
            mRectF.top = mRectF.top + mOffsetY;
            mRectF.bottom = mRectF.bottom + mOffsetY;
            // The touch range follows the rectangle so the next press is tested against the new
            // position.
            mRectFTouchRange.set(mRectF.left - mScaleRange, mRectF.top - mScaleRange, mRectF.right + mScaleRange, mRectF.bottom + mScaleRange);
            invalidate();
        } else {//伸缩
            // checkGesture must run first, because mPointState decides below whether the bounds
            // check or the minimum-size check applies.
            checkGesture();
            // The larger absolute offset becomes the single amount applied to every side the
            // handle changes; offsets (+12, +5) give 12.
            mScaleLen = Math.abs(mOffsetX) >= Math.abs(mOffsetY) ? Math.abs(mOffsetX) : Math.abs(mOffsetY);//缩放基准

            //比较得到最大的偏移量
            printLog("mScaleLen:" + mScaleLen+",mPointState:"+mPointState);
            if (mPointState ==0) {
                // Enlarging: checkBoundary zeroes mScaleLen when a grown side would leave the
                // bounds, so that step changes nothing.
                checkBoundary();
            } else if (mPointState == 1) {
                // Shrinking example: width 400, minimum 150 and step 12 give 388, which is above
                // 150, so no flag is set; at width 160 the same step gives 148 and sets the flag.
                if (mRectFWidth - mScaleLen <= minWidth) {
                    isMinWidth = true;
                }
                if (mRectFHeight - mScaleLen <= minHeight) {
                    isMinHeight = true;
                }
            }

            // The change is skipped only when both axes hit their minimum; with one flag,
            // changeCoodinatePosition still runs and then restores the flagged axis.
            if (!isMinWidth || !isMinHeight) {
                changeCoodinatePosition(mScalePoint, mOffsetX, mOffsetY);
                updateRectFWidthAndHeight();
                invalidate();
            }
        }
        // The last position is updated even when the step was rejected, so rejected distance is
        // not carried into the next step.
        mLastX = currentX;
        mLastY = currentY;
        // The flags hold for one step only and are cleared here, so the next move checks them
        // again.
        isMinWidth = false;
        isMinHeight = false;
    }

    /**
     * 抬起时
     */
    private void actionUp() {
        // Ends the gesture: hides the guides, returns to move mode for the next press and clears
        // the size flags.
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
    private void checkGesture() {
        // Sets 0 (enlarge) or 1 (shrink) from the offset signs relative to the handle. For
        // corners, each pair of conditions covers both vertical signs, so only the horizontal sign
        // matters: top-left with offsetX -3 enlarges whatever offsetY is, and a zero offsetX
        // counts as enlarge. Edges use the strict sign of their own axis, so zero counts as
        // shrink. A value outside 0 to 7 leaves mPointState unchanged.
        switch (mScalePoint) {
            case 0:// 左上
                if ((mOffsetX <= 0 && mOffsetY <= 0) || (mOffsetX <= 0 && mOffsetY >= 0)) {
                    mPointState = 0;//放大
                } else {
                    mPointState = 1;//缩小
                }
                break;
            case 1:// 右上
                if ((mOffsetX >= 0 && mOffsetY <= 0) || (mOffsetX >= 0 && mOffsetY >= 0)) {
                    mPointState = 0;//放大
                } else {
                    mPointState = 1;//缩小
                }
                break;
            case 2:// 左下
                if ((mOffsetX <= 0 && mOffsetY >= 0) || (mOffsetX <= 0 && mOffsetY <= 0)) {
                    mPointState = 0;//放大
                } else {
                    mPointState = 1;//缩小
                }
                break;
            case 3:// 右下角
                if ((mOffsetX >= 0 && mOffsetY >= 0) || (mOffsetX >= 0 && mOffsetY <= 0)) {
                    mPointState = 0;//放大
                } else {
                    mPointState = 1;//缩小
                }
                break;
            case 4:// 左中
                if (mOffsetX < 0) {
                    mPointState = 0;//放大
                } else {
                    mPointState = 1;//缩小
                }
                break;
            case 5:// 右中
                if (mOffsetX > 0) {
                    mPointState = 0;//放大
                } else {
                    mPointState = 1;//缩小
                }
                break;
            case 6: // 上中
                if (mOffsetY < 0) {
                    mPointState = 0;//放大
                } else {
                    mPointState = 1;//缩小
                }
                break;
            case 7: // 下中
                if (mOffsetY > 0) {
                    mPointState = 0;//放大
                } else {
                    mPointState = 1;//缩小
                }
                break;
        }
    }

    /**
     * Amount applied to each changed side in one resize step; set in actionMove and possibly
     * zeroed by checkBoundary.
     */
    private int mScaleLen;
    private int mPointState = -1;//0为放大，1为缩小

    private int mScalePoint = -1;// 0~3分别表示左上角（入，出），右上角，左下角，右下角；4~7分别表示左边，右边，上边，下边的中间点（入，出）

    /**
     * 检查边界
     */
    private void checkBoundary() {
        // Move mode checks the pending offsets; resize mode checks mScaleLen against the bound of
        // each side that the handle pushes outward.
        if (isMoveState) {//移动时
            if (mRectF.left + mOffsetX < minLeft || mRectF.right + mOffsetX > maxRight) {
                mOffsetX = 0;
            }
            if (mRectF.top + mOffsetY < minTop || mRectF.bottom + mOffsetY > maxBottom) {
                mOffsetY = 0;
            }
        } else {//缩放时修正偏移值
            if (mScalePoint == 4) {//左边
                if (mRectF.left - mScaleLen < minLeft) {
                    mScaleLen = 0;
                }
            } else if (mScalePoint == 5) {//右边
                if (mRectF.right + mScaleLen > maxRight) {
                    mScaleLen = 0;
                }
            } else if (mScalePoint == 6) {//上边
                if (mRectF.top - mScaleLen < minTop) {
                    mScaleLen = 0;
                }
            } else if (mScalePoint == 7) {//下边
                if (mRectF.bottom + mScaleLen > maxBottom) {
                    mScaleLen = 0;
                }
            } else if (mScalePoint == 0) {//左上角
                // A corner rejects the whole step if either of its two outward sides would cross
                // its bound.
                if (mRectF.left - mScaleLen < minLeft ||
                        mRectF.top - mScaleLen < minTop) {
                    mScaleLen = 0;
                }
            } else if (mScalePoint == 1) {//右上角
                if (mRectF.right + mScaleLen > maxRight ||
                        mRectF.top - mScaleLen < minTop) {
                    mScaleLen = 0;
                }
            } else if (mScalePoint == 2) {// 左下
                if (mRectF.left - mScaleLen < minLeft ||
                        mRectF.bottom + mScaleLen > maxBottom) {
                    mScaleLen = 0;
                }
            } else if (mScalePoint == 3) {// 右下角
                if (mRectF.right + mScaleLen > maxRight ||
                        mRectF.bottom + mScaleLen > maxBottom) {
                    mScaleLen = 0;
                }
            }
        }
    }


    /**
     * 修改区域的大小
     */
    private void changeCoodinatePosition(int point, int offsetX, int offsetY) {
        // Saved so the axis flagged by isMinWidth or isMinHeight can be restored after the switch.
        float oldLeft = mRectF.left;
        float oldRight = mRectF.right;
        float oldTop = mRectF.top;
        float oldBottom = mRectF.bottom;

        switch (point) {
            case 0:// 左上角
                // Corners need both offsets non-zero: a purely horizontal or vertical step matches
                // neither branch and leaves the corner in place. The sign of offsetX picks shrink
                // or grow, and both sides move by the same mScaleLen, e.g. (+12, +5) on the
                // top-left moves left and top inward by 12 each.
                if ((offsetX > 0 && offsetY < 0) || (offsetX > 0 && offsetY > 0)) {//缩小
                    mRectF.left += mScaleLen;
                    mRectF.top += mScaleLen;
                } else if ((offsetX < 0 && offsetY > 0) || (offsetX < 0 && offsetY < 0)) {//放大
                    mRectF.left -= mScaleLen;
                    mRectF.top -= mScaleLen;
                }
                break;
            case 1:
                if ((offsetX > 0 && offsetY < 0) || (offsetX > 0 && offsetY > 0)) {//放大
                    mRectF.right += mScaleLen;
                    mRectF.top -= mScaleLen;
                } else if ((offsetX < 0 && offsetY > 0) || (offsetX < 0 && offsetY < 0)) {//缩小
                    mRectF.right -= mScaleLen;
                    mRectF.top += mScaleLen;
                }
                break;
            case 2:
                if ((offsetX > 0 && offsetY < 0) || (offsetX > 0 && offsetY > 0)) {//缩小
                    mRectF.left += mScaleLen;
                    mRectF.bottom -= mScaleLen;
                } else if ((offsetX < 0 && offsetY > 0) || (offsetX < 0 && offsetY < 0)) {//放大
                    mRectF.left -= mScaleLen;
                    mRectF.bottom += mScaleLen;
                }
                break;
            case 3:// 右下角
                if ((offsetX > 0 && offsetY < 0) || (offsetX > 0 && offsetY > 0)) {//放大
                    mRectF.right += mScaleLen;
                    mRectF.bottom += mScaleLen;
                } else if ((offsetX < 0 && offsetY > 0) || (offsetX < 0 && offsetY < 0)) {//缩小
                    mRectF.right -= mScaleLen;
                    mRectF.bottom -= mScaleLen;
                }
                break;
            case 4:// 左边
                // Edges change only their own side, and a zero offset on that side's axis falls
                // into the shrink branch.
                if (offsetX >= 0) {//缩小
                    mRectF.left += mScaleLen;
                } else {//放大
                    mRectF.left -= mScaleLen;
                }
                break;
            case 5:// 右边
                if (offsetX > 0) {//放大
                    mRectF.right += mScaleLen;
                } else {//缩小
                    mRectF.right -= mScaleLen;
                }
                break;
            case 6://上边
                if (offsetY >= 0) {//缩小
                    mRectF.top += mScaleLen;
                } else {//放大
                    mRectF.top -= mScaleLen;
                }
                break;
            case 7:// 下边
                if (offsetY > 0) {//放大
                    mRectF.bottom += mScaleLen;
                } else {//缩小
                    mRectF.bottom -= mScaleLen;
                }
                break;
        }
        // Restores the flagged axis, undoing the part of this step that would have gone below the
        // minimum.
        if (isMinWidth) {
            mRectF.left = oldLeft;
            mRectF.right = oldRight;
        }
        if (isMinHeight) {
            mRectF.top = oldTop;
            mRectF.bottom = oldBottom;
        }

        mRectFTouchRange.set(mRectF.left - mScaleRange, mRectF.top - mScaleRange, mRectF.right + mScaleRange, mRectF.bottom + mScaleRange);//考虑mCornerWidth才是可以滑动改变大小的位置
    }


    /**
     * 判断按下的位置是在四个角还是四条边上,边的允许误差范围为俩倍的缩放Range
     *
     * @return 0左上角 ，1右上角，2左下角，3右下角4左边5右边6上边7下边-1不在角或边上
     */
    private int isInTheScalePoint(float touchX, float touchY) {
        // Corners are tested first, in the order top-left, top-right, bottom-left, bottom-right,
        // and the first within mScaleRange wins; edges are checked only after that.
        int leftUp = 0;
        for (int i = 0; i < 4; i++) {
            float x = mRectF.left;
            float y = mRectF.top;
            if (1 == i) {
                x = mRectF.right;
                y = mRectF.top;
            } else if (2 == i) {
                x = mRectF.left;
                y = mRectF.bottom;
            } else if (3 == i) {
                x = mRectF.right;
                y = mRectF.bottom;
            }
            // Straight-line distance to the corner; e.g. with mScaleRange 60, a press 30 right of
            // and 40 below the top-left corner is 50 away and returns 0.
            float temp1 = (float) Math.pow(touchX - x, 2);
            float temp2 = (float) Math.pow(touchY - y, 2);
            if (mScaleRange >= Math.sqrt(temp1 + temp2) || -mScaleRange >= Math.sqrt(temp1 + temp2)) {//按下位置在边角位置的允许误差范围内
                leftUp = i;
                return leftUp;
            }
        }

        // Edge bands are twice the corner radius and reach inside the rectangle. Each test checks
        // one coordinate only; because presses come from inside mRectFTouchRange, the other
        // coordinate is already near the rectangle. Left is tested before right and top before
        // bottom, so where bands overlap on a small rectangle the earlier edge wins.
        int scalePlus = mScaleRange * 2;
        if (touchX > mRectF.left - scalePlus && touchX < mRectF.left + scalePlus) {// 左边
            leftUp = 4;
        } else if (touchX < mRectF.right + scalePlus && touchX > mRectF.right - scalePlus) {// 右边
            leftUp = 5;
        } else if (touchY > mRectF.top - scalePlus && touchY < mRectF.top + scalePlus) {// 上边
            leftUp = 6;
        } else if (touchY < mRectF.bottom + scalePlus && touchY > mRectF.bottom - scalePlus) {// 下边
            leftUp = 7;
        } else {
            leftUp = -1;
        }

        return leftUp;
    }
}
