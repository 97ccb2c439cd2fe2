/*
 * Stand-in for the hellocharts pie slice value. Written from the app's callers only
 * (StudentDetailFragment, SearchReportDetailFragment, AddReportFragment): a slice is built from a
 * value and a colour and drawn by PieChartView in proportion to the sum of all slices.
 */
package lecho.lib.hellocharts.model;

public class SliceValue {

    private final float mValue;
    private final int mColor;

    public SliceValue(float value, int color) {
        mValue = value;
        mColor = color;
    }

    public float getValue() {
        return mValue;
    }

    public int getColor() {
        return mColor;
    }
}
