/*
 * Stand-in for the Umeng share action. Written from the app's callers only:
 * EHShowToHighlightFragment builds new ShareAction(activity).withMedia(web).setDisplayList(...)
 * .setCallback(listener) and calls open(). This stand-in shows no picker and contacts no platform:
 * open() shares to the first platform of the display list and reports onStart then onResult for it
 * on the main looper.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.utils.Log;

public class ShareAction {

    private UMWeb mWeb;
    private SHARE_MEDIA[] mDisplayList;
    private UMShareListener mListener;

    public ShareAction(Activity activity) {
    }

    public ShareAction withMedia(UMWeb web) {
        mWeb = web;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        mDisplayList = platforms;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        mListener = listener;
        return this;
    }

    public void open() {
        if (mDisplayList == null || mDisplayList.length == 0) {
            return;
        }
        final SHARE_MEDIA platform = mDisplayList[0];
        final UMShareListener listener = mListener;
        Log.d("share " + mWeb + " to " + platform);
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                listener.onResult(platform);
            }
        });
    }
}
