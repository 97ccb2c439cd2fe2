package com.kk.modmodo.teacher.personal.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.kk.modmodo.teacher.utils.camera.PreviewSurface;

import java.util.List;

/**
 * Preview surface of CameraActivity (portrait). setCamera hands over the opened camera, which is
 * configured (preview and picture size, focus mode, 90 degree display rotation) and previewed as
 * soon as the surface exists; setCamera(null) stops the preview before the activity releases
 * the camera.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView {
    /** Largest picture taken, in pixels: the page photo is decoded whole into a bitmap. */
    private static final int MAX_PICTURE_PIXELS = 1920 * 1440;

    private final PreviewSurface mSurface = new PreviewSurface(getHolder(), true,
            Camera.Parameters.FOCUS_MODE_AUTO) {
        @Override
        protected Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
            // The sensor is landscape; the view is portrait, so its height pairs with the
            // preview width.
            return chooseSize(sizes, getHeight(), getWidth());
        }

        @Override
        protected Camera.Size choosePictureSize(List<Camera.Size> sizes) {
            return chooseLargest(sizes);
        }
    };

    public CameraPreview(Context context) {
        super(context);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCamera(Camera camera) {
        mSurface.setCamera(camera);
    }

    /**
     * The largest picture size within MAX_PICTURE_PIXELS, or the smallest one if all are larger.
     */
    private static Camera.Size chooseLargest(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size size : sizes) {
            long pixels = (long) size.width * size.height;
            if (pixels <= MAX_PICTURE_PIXELS && (best == null || pixels > (long) best.width * best.height)) {
                best = size;
            }
            if (smallest == null || pixels < (long) smallest.width * smallest.height) {
                smallest = size;
            }
        }
        return best != null ? best : smallest;
    }
}
