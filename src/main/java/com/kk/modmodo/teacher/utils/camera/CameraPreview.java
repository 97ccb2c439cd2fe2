package com.kk.modmodo.teacher.utils.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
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
public class CameraPreview extends ViewGroup {
    /** Pictures are scaled to 1920x1080 (before turning upright) when saved. */
    private static final int PICTURE_WIDTH = 1920;
    private static final int PICTURE_HEIGHT = 1080;
    /** Half the side of the focus area, in the camera's -1000..1000 coordinates. */
    private static final int FOCUS_HALF_SIZE = 100;

    private SurfaceView mSurfaceView;
    private final PreviewSurface mSurface;

    public CameraPreview(Context context, SurfaceView surfaceView) {
        super(context);
        mSurfaceView = surfaceView;
        mSurface = new PreviewSurface(surfaceView.getHolder(), false,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_AUTO) {
            @Override
            protected Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
                return chooseSize(sizes, PICTURE_WIDTH, PICTURE_HEIGHT);
            }

            @Override
            protected Camera.Size choosePictureSize(List<Camera.Size> sizes) {
                return chooseSize(sizes, PICTURE_WIDTH, PICTURE_HEIGHT);
            }
        };
    }

    public void setCamera(Camera camera) {
        mSurface.setCamera(camera);
    }

    /**
     * Focuses (and meters) on the spot touched on the SurfaceView.
     */
    public void pointFocus(MotionEvent event) {
        Camera camera = mSurface.getCamera();
        if (camera == null || mSurfaceView == null) {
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
            camera.cancelAutoFocus();
            Camera.Parameters params = camera.getParameters();
            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(areas);
            }
            if (params.getMaxNumMeteringAreas() > 0) {
                params.setMeteringAreas(areas);
            }
            PreviewSurface.setFocusMode(params, Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(params);
            camera.autoFocus(new Camera.AutoFocusCallback() {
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
        mSurface.release();
        mSurfaceView = null;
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
