package com.kk.modmodo.teacher.utils.camera;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Grid over the homework camera preview of WorkCameraActivity: the same thirds grid as the
 * annotation camera's.
 */
public class ReferenceLine extends com.kk.modmodo.teacher.widget.ReferenceLine {

    public ReferenceLine(Context context) {
        super(context);
    }

    public ReferenceLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
