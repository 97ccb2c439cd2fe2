package com.kk.modmodo.teacher.utils.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.kk.modmodo.teacher.utils.Logger;

import java.util.List;

/**
 * What both camera previews share (CameraPreview here for WorkCameraActivity, and
 * personal.camera.CameraPreview for CameraActivity): keeps the opened camera and the state of the
 * surface it previews on. A camera handed over is configured (the sizes the preview chooses, the
 * first of its focus modes the camera has, 90 degree display rotation) and previewed as soon as the
 * surface exists; the preview stops when the surface goes.
 */
@SuppressWarnings("deprecation")
public abstract class PreviewSurface implements SurfaceHolder.Callback {
    private final boolean mConfigureOnChange;
    private final String[] mFocusModes;

    private SurfaceHolder mHolder;
    private Camera mCamera;
    private boolean mSurfaceReady;

    /**
     * @param configureOnChange true when the sizes depend on the surface's size: the camera is
     *                          configured again whenever the surface changes
     * @param focusModes        the focus modes wanted, best first
     */
    public PreviewSurface(SurfaceHolder holder, boolean configureOnChange, String... focusModes) {
        mConfigureOnChange = configureOnChange;
        mFocusModes = focusModes;
        mHolder = holder;
        mHolder.addCallback(this);
    }

    /**
     * The preview size out of the camera's supported ones; null leaves it unchanged.
     */
    protected abstract Camera.Size choosePreviewSize(List<Camera.Size> sizes);

    /**
     * The picture size out of the camera's supported ones; null leaves it unchanged.
     */
    protected abstract Camera.Size choosePictureSize(List<Camera.Size> sizes);

    public Camera getCamera() {
        return mCamera;
    }

    /**
     * Hands over the opened camera; null stops the preview before the activity releases the
     * camera. The same camera again (e.g. after a photo, when the activity has restarted the
     * preview itself) changes nothing.
     */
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

    /**
     * Lets go of camera and surface.
     */
    public void release() {
        mCamera = null;
        if (mHolder != null) {
            mHolder.removeCallback(this);
        }
        mHolder = null;
        mSurfaceReady = false;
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
            if (mConfigureOnChange) {
                configure();
            }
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
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            Logger.e("CameraPreview startPreview Exception:" + e.getMessage());
        }
    }

    private void configure() {
        try {
            Camera.Parameters params = mCamera.getParameters();
            Camera.Size previewSize = choosePreviewSize(params.getSupportedPreviewSizes());
            if (previewSize != null) {
                params.setPreviewSize(previewSize.width, previewSize.height);
            }
            Camera.Size pictureSize = choosePictureSize(params.getSupportedPictureSizes());
            if (pictureSize != null) {
                params.setPictureSize(pictureSize.width, pictureSize.height);
            }
            setFocusMode(params, mFocusModes);
            mCamera.setParameters(params);
            mCamera.setDisplayOrientation(90);
        } catch (Exception e) {
            Logger.e("CameraPreview configure Exception:" + e.getMessage());
        }
    }

    /**
     * Sets the first of the focus modes (best first) that the camera supports; none leaves the
     * focus mode unchanged.
     */
    public static void setFocusMode(Camera.Parameters params, String... modes) {
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes == null) {
            return;
        }
        for (String mode : modes) {
            if (focusModes.contains(mode)) {
                params.setFocusMode(mode);
                return;
            }
        }
    }

    /**
     * The size closest in aspect ratio to width x height (then closest in width); any size when
     * width or height is not known yet (0).
     */
    public static Camera.Size chooseSize(List<Camera.Size> sizes, int width, int height) {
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
}
