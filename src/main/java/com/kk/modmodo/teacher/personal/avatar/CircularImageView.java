/*
 * Renders the ImageView's usual content into an offscreen layer, then erases every pixel outside a
 * circle centred in the view with a radius of half the shorter side. Each constructor runs init,
 * which sets the CLEAR mode on the paint once. onDraw reuses the path and rectangle fields on
 * every frame instead of allocating new ones.
 */
package com.kk.modmodo.teacher.personal.avatar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A round avatar: the image is drawn as usual into a layer and everything outside the largest
 * circle that fits the view is cleared.
 */
public class CircularImageView extends ImageView {
    private final Paint mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();

    public CircularImageView(Context context) {
        super(context);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        mRect.set(0, 0, width, height);
        // The layer keeps the erase inside the view's own pixels. Without it, CLEAR would also
        // punch through whatever the parent drew underneath.
        int saveCount = canvas.saveLayer(mRect, null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        mPath.reset();
        mPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
        // Inverse fill covers everything except the circle, so the corners are cleared and the
        // image stays. For a 200 by 100 view the circle is centred at (100, 50) with radius 50.
        mPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(mPath, mClearPaint);
        canvas.restoreToCount(saveCount);
    }
}
