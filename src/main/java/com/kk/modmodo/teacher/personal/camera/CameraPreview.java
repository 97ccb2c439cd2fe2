package com.kk.modmodo.teacher.personal.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.kk.modmodo.teacher.utils.Logger;

import java.util.List;

/**
 * Preview surface of CameraActivity (portrait). setCamera hands over the opened camera, which is
 * configured (preview and picture size, focus mode, 90 degree display rotation) and previewed as
 * soon as the surface exists; setCamera(null) stops the preview before the activity releases
 * the camera.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    /** Largest picture taken, in pixels: the page photo is decoded whole into a bitmap. */
    private static final int MAX_PICTURE_PIXELS = 1920 * 1440;

    private Camera mCamera;
    private boolean mSurfaceReady;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        if (mCamera == camera) {
            return;
        }
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                Logger.e("CameraPreview stopPreview Exception:" + e.getMessage());
            }
        }
        mCamera = camera;
        if (mCamera != null) {
            configure();
            if (mSurfaceReady) {
                startPreview();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera != null && holder.getSurface() != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception ignored) {
            }
            configure();
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                Logger.e("CameraPreview surfaceDestroyed Exception:" + e.getMessage());
            }
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (Exception e) {
            Logger.e("CameraPreview startPreview Exception:" + e.getMessage());
        }
    }

    private void configure() {
        try {
            Camera.Parameters params = mCamera.getParameters();
            // The sensor is landscape; the view is portrait, so its height pairs with the
            // preview width.
            Camera.Size previewSize = chooseSize(params.getSupportedPreviewSizes(),
                    getHeight(), getWidth());
            if (previewSize != null) {
                params.setPreviewSize(previewSize.width, previewSize.height);
            }
            Camera.Size pictureSize = chooseLargest(params.getSupportedPictureSizes());
            if (pictureSize != null) {
                params.setPictureSize(pictureSize.width, pictureSize.height);
            }
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            mCamera.setParameters(params);
            mCamera.setDisplayOrientation(90);
        } catch (Exception e) {
            Logger.e("CameraPreview configure Exception:" + e.getMessage());
        }
    }

    /**
     * The size closest in aspect ratio to width x height (then closest in width); any size when
     * the view is not laid out yet.
     */
    private Camera.Size chooseSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        if (width <= 0 || height <= 0) {
            return sizes.get(0);
        }
        double targetRatio = (double) width / height;
        Camera.Size best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        int bestWidthDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
            int widthDiff = Math.abs(size.width - width);
            if (ratioDiff < bestRatioDiff - 0.01
                    || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && widthDiff < bestWidthDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestWidthDiff = widthDiff;
            }
        }
        return best != null ? best : sizes.get(0);
    }

    /**
     * The largest picture size within MAX_PICTURE_PIXELS, or the smallest one if all are larger.
     */
    private Camera.Size chooseLargest(List<Camera.Size> sizes) {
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
