package com.kk.modmodo.teacher.utils.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.kk.modmodo.teacher.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the preview of WorkCameraActivity on the SurfaceView of its layout: setCamera configures
 * the opened camera (16:9 preview and picture, portrait display) and previews as soon as the
 * surface exists; pointFocus focuses on the touched spot; setNull lets go of camera and surface.
 * The view itself draws nothing and lets touches through to the SurfaceView.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    /** Pictures are scaled to 1920x1080 (before turning upright) when saved. */
    private static final int PICTURE_WIDTH = 1920;
    private static final int PICTURE_HEIGHT = 1080;
    /** Half the side of the focus area, in the camera's -1000..1000 coordinates. */
    private static final int FOCUS_HALF_SIZE = 100;

    private SurfaceView mSurfaceView;
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private boolean mSurfaceReady;

    public CameraPreview(Context context, SurfaceView surfaceView) {
        super(context);
        mSurfaceView = surfaceView;
        mHolder = surfaceView.getHolder();
        mHolder.addCallback(this);
    }

    public void setCamera(Camera camera) {
        // After a photo the activity restarts the preview itself and passes the same camera
        // again: nothing to do then.
        if (mCamera == camera) {
            return;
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
     * Focuses (and meters) on the spot touched on the SurfaceView.
     */
    public void pointFocus(MotionEvent event) {
        if (mCamera == null || mSurfaceView == null) {
            return;
        }
        int viewWidth = mSurfaceView.getWidth();
        int viewHeight = mSurfaceView.getHeight();
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }
        // The display is turned 90 degrees: the sensor's x runs down the view, its y runs from
        // the right edge to the left.
        int sensorX = (int) (event.getY() / viewHeight * 2000 - 1000);
        int sensorY = (int) (1000 - event.getX() / viewWidth * 2000);
        Rect area = new Rect(clamp(sensorX - FOCUS_HALF_SIZE), clamp(sensorY - FOCUS_HALF_SIZE),
                clamp(sensorX + FOCUS_HALF_SIZE), clamp(sensorY + FOCUS_HALF_SIZE));
        List<Camera.Area> areas = new ArrayList<>();
        areas.add(new Camera.Area(area, 1000));

        try {
            mCamera.cancelAutoFocus();
            Camera.Parameters params = mCamera.getParameters();
            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(areas);
            }
            if (params.getMaxNumMeteringAreas() > 0) {
                params.setMeteringAreas(areas);
            }
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            mCamera.setParameters(params);
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                }
            });
        } catch (Exception e) {
            Logger.e("CameraPreview pointFocus Exception:" + e.getMessage());
        }
    }

    /**
     * Drops camera and surface; called when the activity is destroyed.
     */
    public void setNull() {
        mCamera = null;
        if (mHolder != null) {
            mHolder.removeCallback(this);
        }
        mHolder = null;
        mSurfaceView = null;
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
            Camera.Size previewSize = chooseSize(params.getSupportedPreviewSizes());
            if (previewSize != null) {
                params.setPreviewSize(previewSize.width, previewSize.height);
            }
            Camera.Size pictureSize = chooseSize(params.getSupportedPictureSizes());
            if (pictureSize != null) {
                params.setPictureSize(pictureSize.width, pictureSize.height);
            }
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null) {
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
            mCamera.setParameters(params);
            mCamera.setDisplayOrientation(90);
        } catch (Exception e) {
            Logger.e("CameraPreview configure Exception:" + e.getMessage());
        }
    }

    /**
     * The size closest to 16:9, and among those the one whose width is closest to 1920.
     */
    private Camera.Size chooseSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        double targetRatio = (double) PICTURE_WIDTH / PICTURE_HEIGHT;
        Camera.Size best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        int bestWidthDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
            int widthDiff = Math.abs(size.width - PICTURE_WIDTH);
            if (ratioDiff < bestRatioDiff - 0.01
                    || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && widthDiff < bestWidthDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestWidthDiff = widthDiff;
            }
        }
        return best;
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // No children: the SurfaceView lives in the activity's layout.
    }
}
