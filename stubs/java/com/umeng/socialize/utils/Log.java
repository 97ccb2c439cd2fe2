/*
 * Stand-in for the Umeng share log switch. Written from the app's callers only:
 * EHShowToHighlightFragment sets Log.LOG = false to turn the share library's own logging off. The
 * other Umeng stand-ins log their calls through android.util.Log only while LOG is true.
 */
package com.umeng.socialize.utils;

public class Log {

    public static boolean LOG = true;

    private static final String TAG = "UMShare";

    private Log() {
    }

    /** Logs msg when LOG is on. Used by the Umeng stand-ins. */
    public static void d(String msg) {
        if (LOG) {
            android.util.Log.d(TAG, msg);
        }
    }
}
