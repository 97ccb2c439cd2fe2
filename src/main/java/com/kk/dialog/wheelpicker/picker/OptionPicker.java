/*
 * Shows the option list in one wheel built by the base class, with an optional text label after it
 * in the selected colour. On submit it reads the wheel's current value as an index into the
 * options and reports that string. Subclasses can fill the protected options list before the popup
 * is shown, because the wheel is rebuilt from it on every show.
 */
package com.kk.dialog.wheelpicker.picker;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Single-wheel picker over a list of labels, with an optional unit label after the wheel (e.g.
 * "年"). Submit reports the label in the middle of the wheel.
 */
public class OptionPicker extends WheelPicker {
    /**
     * Read both when the wheel is built and again on submit. The wheel's value is an index into
     * this list as it stood when the wheel was built.
     */
    protected List<String> options = new ArrayList<>();
    private String label = "";
    /**
     * The wheel's start position. After a submit it holds the picked index, so showing the popup
     * again opens on the last pick.
     */
    private int selectedIndex = 0;
    private android.widget.NumberPicker wheel;
    private OnOptionPickListener onOptionPickListener;

    public interface OnOptionPickListener {
        void onOptionPicked(String option);
    }

    public OptionPicker(Activity activity, String[] options) {
        super(activity);
        if (options != null) {
            this.options.addAll(Arrays.asList(options));
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setOnOptionPickListener(OnOptionPickListener listener) {
        onOptionPickListener = listener;
    }

    @Override
    protected View makeCenterView() {
        LinearLayout layout = makeRow();

        wheel = makeWheel(options, selectedIndex);
        layout.addView(wheel);

        if (!TextUtils.isEmpty(label)) {
            TextView tvLabel = new TextView(activity);
            tvLabel.setText(label);
            tvLabel.setTextColor(textColorSelected);
            tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            layout.addView(tvLabel);
        }
        return layout;
    }

    @Override
    protected void onSubmit() {
        // Nothing is reported before the wheel exists or when there are no options. An empty list
        // is shown as one blank row, whose index 0 would be out of range here.
        if (wheel == null || options.isEmpty()) {
            return;
        }
        selectedIndex = wheel.getValue();
        if (onOptionPickListener != null) {
            onOptionPickListener.onOptionPicked(options.get(selectedIndex));
        }
    }
}
