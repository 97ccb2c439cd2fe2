package com.kk.modmodo.teacher.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Line chart of the weekly tick rates (0-100 %), one column per week, oldest first. Grid lines
 * mark every 20 %. A negative rate means the week has no data: it gets no point, and the line
 * joins the weeks on either side of it.
 */
public class LineChart extends View {
    private static final int MAX_RATE = 100;
    private static final int GRID_STEP = 20;

    private final List<Integer> mData = new ArrayList<>();

    private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mLinePath = new Path();
    private final PointF mPoint = new PointF();

    private float mPointRadius;

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mGridPaint.setColor(0xFFE5E5E5);
        mGridPaint.setStrokeWidth(dp(1) / 2f);

        mLabelPaint.setColor(0xFF919191);
        mLabelPaint.setTextSize(sp(10));

        mLinePaint.setColor(0xFF4A90E2);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(dp(2));

        mPointPaint.setColor(0xFF4A90E2);
        mPointPaint.setStyle(Paint.Style.FILL);

        mValuePaint.setColor(0xFF333333);
        mValuePaint.setTextSize(sp(10));
        mValuePaint.setTextAlign(Paint.Align.CENTER);

        mPointRadius = dp(3);
    }

    /**
     * The weekly rates in percent; negative values mark weeks without data.
     */
    public void setData(List<Integer> data) {
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textHeight = mLabelPaint.descent() - mLabelPaint.ascent();
        float labelWidth = mLabelPaint.measureText("100%") + dp(6);

        float left = getPaddingLeft() + labelWidth;
        float right = getWidth() - getPaddingRight() - dp(8);
        // Room above the top line for the value printed over a 100 % point.
        float top = getPaddingTop() + textHeight + mPointRadius;
        float bottom = getHeight() - getPaddingBottom() - textHeight - dp(4);
        if (right <= left || bottom <= top) {
            return;
        }

        // Horizontal grid with its percent labels on the left.
        mLabelPaint.setTextAlign(Paint.Align.RIGHT);
        for (int rate = 0; rate <= MAX_RATE; rate += GRID_STEP) {
            float y = rateToY(rate, top, bottom);
            canvas.drawLine(left, y, right, y, mGridPaint);
            canvas.drawText(rate + "%", left - dp(6), y - (mLabelPaint.ascent() + mLabelPaint.descent()) / 2,
                    mLabelPaint);
        }

        int count = mData.size();
        if (count == 0) {
            return;
        }
        // Columns are centred in equal slots; the week labels go under them.
        float slot = (right - left) / count;
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        float labelY = bottom + dp(4) - mLabelPaint.ascent();
        for (int i = 0; i < count; i++) {
            canvas.drawText("第" + (i + 1) + "周", left + slot * (i + 0.5f), labelY, mLabelPaint);
        }

        mLinePath.reset();
        boolean first = true;
        for (int i = 0; i < count; i++) {
            if (!locatePoint(i, left + slot * (i + 0.5f), top, bottom)) {
                continue;
            }
            if (first) {
                mLinePath.moveTo(mPoint.x, mPoint.y);
                first = false;
            } else {
                mLinePath.lineTo(mPoint.x, mPoint.y);
            }
        }
        canvas.drawPath(mLinePath, mLinePaint);

        for (int i = 0; i < count; i++) {
            if (!locatePoint(i, left + slot * (i + 0.5f), top, bottom)) {
                continue;
            }
            canvas.drawCircle(mPoint.x, mPoint.y, mPointRadius, mPointPaint);
            canvas.drawText(mData.get(i) + "%", mPoint.x, mPoint.y - mPointRadius - dp(2), mValuePaint);
        }
    }

    /**
     * Puts the point of week i, in the column at x, into mPoint; false when the week has no data.
     */
    private boolean locatePoint(int i, float x, float top, float bottom) {
        Integer rate = mData.get(i);
        if (rate == null || rate < 0) {
            return false;
        }
        mPoint.set(x, rateToY(Math.min(rate, MAX_RATE), top, bottom));
        return true;
    }

    private float rateToY(int rate, float top, float bottom) {
        return bottom - (bottom - top) * rate / MAX_RATE;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                getResources().getDisplayMetrics());
    }
}
