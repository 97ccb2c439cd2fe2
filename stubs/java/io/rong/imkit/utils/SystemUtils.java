/*
 * Stand-in for the RongCloud IM kit's system helper. Written from the app's callers only:
 * ChatActivity connects only when getCurProcessName(appContext) equals the package name, i.e. in the
 * app's main process.
 */
package io.rong.imkit.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.List;

public class SystemUtils {

    private SystemUtils() {
    }

    /** The name of the process this code runs in. */
    public static String getCurProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            String name = Application.getProcessName();
            if (name != null && name.length() > 0) {
                return name;
            }
        }
        if (context == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid && info.processName != null) {
                        return info.processName;
                    }
                }
            }
        }
        // The process the app's components run in unless the manifest names another.
        if (context.getApplicationInfo() != null && context.getApplicationInfo().processName != null) {
            return context.getApplicationInfo().processName;
        }
        return context.getPackageName();
    }
}
