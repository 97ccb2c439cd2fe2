/*
 * Stand-in for the Baidu auto-update check callback. Written from the app's callers only:
 * MainActivity implements exactly these two methods.
 */
package com.baidu.autoupdatesdk;

public interface UICheckUpdateCallback {

    void onCheckComplete();

    void onNoUpdateFound();
}
