/*
 * Holds a single Handler bound to the main looper, created with the class, so any thread can post
 * UI work through getInstance().getHandler().
 */
package com.kk.modmodo.teacher.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程的Handler, 供子线程(计时器、录音回调等)把工作交回UI线程。
 */
public class GlobalHandler {
    private static final GlobalHandler mInstance = new GlobalHandler();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private GlobalHandler() {
    }

    public static GlobalHandler getInstance() {
        return mInstance;
    }

    public Handler getHandler() {
        return mHandler;
    }
}
