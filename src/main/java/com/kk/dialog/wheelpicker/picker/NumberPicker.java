package com.kk.dialog.wheelpicker.picker;

import android.app.Activity;

/**
 * Picks a whole number from a range; the listener receives it as text, e.g. "5".
 */
public class NumberPicker extends OptionPicker {

    public NumberPicker(Activity activity) {
        super(activity, new String[]{});
    }

    /**
     * The numbers start..end, both included.
     */
    public void setRange(int start, int end) {
        options.clear();
        for (int i = start; i <= end; i++) {
            options.add(String.valueOf(i));
        }
    }
}
