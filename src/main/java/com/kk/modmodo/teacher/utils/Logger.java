/*
 * Writes every line under one tag. Only d is gated, by isDebug, which reads the application's
 * debuggable flag once and keeps it in sDebug for all later calls.
 */
package com.kk.modmodo.teacher.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.kk.modmodo.teacher.activity.MyApplication;

/**
 * 日志。全部使用同一个tag。d只在可调试(debuggable)的包里输出, i和e总是输出。
 */
public class Logger {
    private static final String TAG = "kk_teacher";

    /** 是否为调试包, 第一次用到时从应用信息读出。 */
    private static Boolean sDebug;

    public static boolean isDebug() {
        if (sDebug == null) {
            Context context = MyApplication.getInstance();
            if (context == null) {
                // 应用还没创建时不缓存, 以后再读
                return false;
            }
            // The flag is cached only here, once an application context exists.
            sDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        return sDebug;
    }

    public static void d(String msg) {
        if (isDebug()) {
            // String.valueOf sends a null message as the text "null".
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
