package com.kk.modmodo.teacher.personal.camera;

import android.view.OrientationEventListener;

import com.kk.modmodo.teacher.activity.MyApplication;

/**
 * Follows how the phone is held while the portrait camera page is open (start in onStart, stop in
 * onStop), so a photo can be turned upright afterwards. getOrientationState: 0 upright portrait,
 * 1 turned left (top edge to the left, photo needs 270 degrees), 2 turned right (photo needs 90
 * degrees), 3 upside down (photo needs 180 degrees).
 */
public class ScreenSwitchUtils {
    private static ScreenSwitchUtils sInstance;

    private OrientationEventListener mListener;
    private volatile int mOrientationState = 0;

    private ScreenSwitchUtils() {
    }

    public static synchronized ScreenSwitchUtils getInstance() {
        if (sInstance == null) {
            sInstance = new ScreenSwitchUtils();
        }
        return sInstance;
    }

    public void start() {
        if (mListener == null) {
            mListener = new OrientationEventListener(MyApplication.getInstance()) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation == ORIENTATION_UNKNOWN) {
                        // Lying flat: keep the last known state.
                        return;
                    }
                    // Degrees the device is turned clockwise from upright portrait.
                    if (orientation >= 315 || orientation < 45) {
                        mOrientationState = 0;
                    } else if (orientation < 135) {
                        mOrientationState = 2;
                    } else if (orientation < 225) {
                        mOrientationState = 3;
                    } else {
                        mOrientationState = 1;
                    }
                }
            };
        }
        mOrientationState = 0;
        if (mListener.canDetectOrientation()) {
            mListener.enable();
        }
    }

    public void stop() {
        if (mListener != null) {
            mListener.disable();
        }
    }

    public int getOrientationState() {
        return mOrientationState;
    }
}
