/*
 * Draws a see-through white grid over whatever lies beneath this view. The paint is set up once by
 * either constructor, and onDraw works out the line positions from the current size on every draw,
 * so a resize needs no extra step.
 */
package com.kk.modmodo.teacher.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Grid over the camera preview of CameraActivity: two vertical and two horizontal lines that cut
 * the frame into thirds.
 */
public class ReferenceLine extends View {
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ReferenceLine(Context context) {
        super(context);
        init();
    }

    public ReferenceLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mLinePaint.setColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF));
        // The screen density scaled to pixels gives a line about 1 dp thick, and never thinner
        // than 1 px on low-density screens.
        mLinePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        for (int i = 1; i < 3; i++) {
            // Dividing by 3f keeps fractional positions: on a 900 px wide view, i = 1 and 2 give x
            // = 300 and 600.
            float x = width * i / 3f;
            float y = height * i / 3f;
            canvas.drawLine(x, 0, x, height, mLinePaint);
            canvas.drawLine(0, y, width, y, mLinePaint);
        }
    }
}
