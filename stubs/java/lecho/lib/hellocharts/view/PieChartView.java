/*
 * Stand-in for the hellocharts pie chart view (used instead of the library jar, which lacks
 * setTouchAdditional(int)). Written from the app's callers only (StudentDetailFragment,
 * SearchReportDetailFragment, AddReportFragment, id kk_piechartview): it draws the slices of a
 * PieChartData as a pie, or as a ring when the data has a centre circle, starting at the chart
 * rotation (0 = the right-hand side, clockwise; the app sets 270 to start at the top), and lets the
 * user turn the chart with a finger when rotation is enabled. Slices are not selectable by touch.
 */
package lecho.lib.hellocharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;

public class PieChartView extends View {

    private PieChartData mData = new PieChartData();
    private float mRotation;
    private boolean mRotationEnabled = true;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private float mLastTouchAngle = Float.NaN;

    public PieChartView(Context context) {
        super(context);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPieChartData(PieChartData data) {
        mData = data == null ? new PieChartData() : data;
        invalidate();
    }

    /**
     * Sets where the first slice starts, in degrees clockwise from the right-hand side. The change
     * is applied at once, whether or not animated is set.
     */
    public void setChartRotation(int rotation, boolean animated) {
        mRotation = ((rotation % 360) + 360) % 360;
        invalidate();
    }

    /** Whether the user may turn the chart by dragging it. */
    public void setChartRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    /** Accepted for the app's calls; this stand-in selects no slices on touch. */
    public void setValueTouchEnabled(boolean enabled) {
    }

    /** Accepted for the app's calls (it passes 0); this stand-in selects no slices on touch. */
    public void setTouchAdditional(int touchAdditional) {
    }

    /** The stand-in has no zoom or scroll viewport, so there is nothing to reset beyond a redraw. */
    public void resetViewports() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<SliceValue> values = mData.getValues();
        float total = 0;
        for (SliceValue v : values) {
            if (v.getValue() > 0) {
                total += v.getValue();
            }
        }
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (total <= 0 || w <= 0 || h <= 0) {
            return;
        }
        float radius = Math.min(w, h) / 2f;
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        boolean ring = mData.hasCenterCircle();
        float scale = Math.max(0f, Math.min(1f, mData.getCenterCircleScale()));
        float strokeWidth = radius * (1f - scale);
        float drawRadius = ring ? radius - strokeWidth / 2f : radius;
        mOval.set(cx - drawRadius, cy - drawRadius, cx + drawRadius, cy + drawRadius);

        float spacingPx = mData.getSlicesSpacing() * getResources().getDisplayMetrics().density;
        float gapDegrees = drawRadius > 0 ? (float) Math.toDegrees(spacingPx / drawRadius) : 0;
        int drawn = 0;
        for (SliceValue v : values) {
            if (v.getValue() > 0) {
                drawn++;
            }
        }
        if (drawn < 2) {
            gapDegrees = 0;
        }

        mPaint.setStyle(ring ? Paint.Style.STROKE : Paint.Style.FILL);
        mPaint.setStrokeWidth(ring ? strokeWidth : 0);
        mPaint.setStrokeCap(Paint.Cap.BUTT);
        float start = mRotation;
        for (SliceValue v : values) {
            if (v.getValue() <= 0) {
                continue;
            }
            float sweep = v.getValue() / total * 360f;
            float drawSweep = Math.max(0f, sweep - gapDegrees);
            mPaint.setColor(v.getColor());
            canvas.drawArc(mOval, start + gapDegrees / 2f, drawSweep, !ring, mPaint);
            start += sweep;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mRotationEnabled || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float angle = (float) Math.toDegrees(Math.atan2(event.getY() - cy, event.getX() - cx));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchAngle = angle;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!Float.isNaN(mLastTouchAngle)) {
                    mRotation = (((mRotation + angle - mLastTouchAngle) % 360) + 360) % 360;
                    invalidate();
                }
                mLastTouchAngle = angle;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastTouchAngle = Float.NaN;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            default:
                return true;
        }
    }
}
