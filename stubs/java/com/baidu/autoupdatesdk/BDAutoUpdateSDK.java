/*
 * Stand-in for the Baidu auto-update SDK. Written from the app's callers only: MainActivity calls
 * BDAutoUpdateSDK.uiUpdateAction(this, callback, true) at start-up. No network: this stand-in finds
 * no update and reports onNoUpdateFound on the main looper.
 */
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BDAutoUpdateSDK {

    private BDAutoUpdateSDK() {
    }

    public static void uiUpdateAction(Context context, final UICheckUpdateCallback callback, boolean flag) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onNoUpdateFound();
            }
        });
    }
}
