package com.kk.dialog.wheelpicker.picker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.bottompickerdialog.R;

import java.util.List;

/**
 * The bottom popup the pickers sit in: a dialog at the bottom of the screen with a header bar
 * (cancel, title, submit), the picker's wheels in the middle and a footer strip. Submit closes
 * the popup and reports the picked value through onSubmit; cancel or a tap outside only closes
 * it.
 */
public abstract class WheelPicker {
    protected final Activity activity;
    private final Dialog dialog;

    private int cancelTextColor = 0;
    private int submitTextColor = 0;
    protected int textColorSelected = 0xFF0288CE;
    protected int textColorNormal = 0xFF999999;

    public WheelPicker(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * The wheels shown between header and footer; called on every show.
     */
    protected abstract View makeCenterView();

    /**
     * Called after the popup closed through the submit button.
     */
    protected abstract void onSubmit();

    public void setCancelTextColor(int color) {
        cancelTextColor = color;
    }

    public void setSubmitTextColor(int color) {
        submitTextColor = color;
    }

    /**
     * Colour of the row in the middle of a wheel (the picked one) and of the rows around it.
     */
    public void setTextColor(int selectedColor, int normalColor) {
        textColorSelected = selectedColor;
        textColorNormal = normalColor;
    }

    public void show() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View header = inflater.inflate(R.layout.picker_header, root, false);
        TextView tvCancel = (TextView) header.findViewById(R.id.picker_cancel);
        TextView tvSubmit = (TextView) header.findViewById(R.id.picker_submit);
        if (cancelTextColor != 0) {
            tvCancel.setTextColor(cancelTextColor);
        }
        if (submitTextColor != 0) {
            tvSubmit.setTextColor(submitTextColor);
        }
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onSubmit();
            }
        });
        root.addView(header);

        View center = makeCenterView();
        root.addView(center, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(inflater.inflate(R.layout.picker_footer, root, false));

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.Animation_Popup);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The horizontal row the wheels sit in, centred.
     */
    protected LinearLayout makeRow() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        return layout;
    }

    /**
     * A wheel (platform NumberPicker) showing items, with the text colours applied. The
     * on-screen keyboard is kept away: the wheel only scrolls.
     */
    protected android.widget.NumberPicker makeWheel(List<String> items, int selected) {
        android.widget.NumberPicker wheel = new android.widget.NumberPicker(activity);
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        wheel.setWrapSelectorWheel(false);
        setWheelItems(wheel, items, selected);
        if (Build.VERSION.SDK_INT >= 29) {
            // Rows around the middle; this also colours the middle text, set again below.
            wheel.setTextColor(textColorNormal);
        }
        // The middle row is the wheel's text field.
        for (int i = 0; i < wheel.getChildCount(); i++) {
            View child = wheel.getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setTextColor(textColorSelected);
            }
        }
        return wheel;
    }

    /**
     * Replaces the items of a wheel; an empty list shows one blank row.
     */
    protected void setWheelItems(android.widget.NumberPicker wheel, List<String> items, int selected) {
        String[] values = items.isEmpty() ? new String[]{""} : items.toArray(new String[items.size()]);
        // The old labels must go before the range shrinks below their count.
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(values.length - 1);
        wheel.setDisplayedValues(values);
        wheel.setValue(Math.max(0, Math.min(selected, values.length - 1)));
        wheel.setWrapSelectorWheel(false);
    }
}
