/*
 * Stand-in for the hellocharts pie chart data. Written from the app's callers only
 * (StudentDetailFragment, SearchReportDetailFragment, AddReportFragment): the slices, whether a
 * centre circle (a hole, making the pie a ring) is drawn and its size relative to the pie, and the
 * spacing between slices. The app turns slice labels off; this stand-in draws no labels, so the
 * label settings are accepted and have no effect.
 */
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

public class PieChartData {

    private List<SliceValue> mValues = new ArrayList<SliceValue>();
    private boolean mHasCenterCircle;
    private float mCenterCircleScale = 0.6f;
    private int mSlicesSpacing;

    public PieChartData setValues(List<SliceValue> values) {
        mValues = values == null ? new ArrayList<SliceValue>() : values;
        return this;
    }

    public List<SliceValue> getValues() {
        return mValues;
    }

    public PieChartData setHasCenterCircle(boolean hasCenterCircle) {
        mHasCenterCircle = hasCenterCircle;
        return this;
    }

    public boolean hasCenterCircle() {
        return mHasCenterCircle;
    }

    /** Radius of the centre circle as a fraction (0..1) of the pie's radius. */
    public PieChartData setCenterCircleScale(float scale) {
        mCenterCircleScale = scale;
        return this;
    }

    public float getCenterCircleScale() {
        return mCenterCircleScale;
    }

    /** Gap between neighbouring slices, in dp. */
    public PieChartData setSlicesSpacing(int spacing) {
        mSlicesSpacing = spacing;
        return this;
    }

    public int getSlicesSpacing() {
        return mSlicesSpacing;
    }

    public PieChartData setHasLabels(boolean hasLabels) {
        return this;
    }

    public PieChartData setHasLabelsOnlyForSelected(boolean hasLabelsOnlyForSelected) {
        return this;
    }

    public PieChartData setHasLabelsOutside(boolean hasLabelsOutside) {
        return this;
    }
}
