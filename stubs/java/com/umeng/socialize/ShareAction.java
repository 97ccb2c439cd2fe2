/*
 * Stand-in for the Umeng share action. Written from the app's callers only:
 * EHShowToHighlightFragment builds new ShareAction(activity).withMedia(web).setDisplayList(...)
 * .setCallback(listener) and calls open(). open() shows a plain board listing the platforms of the
 * display list. Choosing one hands the web page (link, title and text) to that platform, which this
 * stand-in can only log, and reports onStart then onResult for it. Closing the board reports
 * onCancel; as no platform was chosen, it names the board's first one.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

    private final Activity mActivity;
    private UMWeb mWeb;
    private SHARE_MEDIA[] mDisplayList;
    private UMShareListener mListener;

    public ShareAction(Activity activity) {
        mActivity = activity;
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
        if (mDisplayList == null || mDisplayList.length == 0 || mActivity == null) {
            return;
        }
        final SHARE_MEDIA[] platforms = mDisplayList;
        String[] names = new String[platforms.length];
        for (int i = 0; i < platforms.length; i++) {
            names[i] = platforms[i].toString();
        }
        new AlertDialog.Builder(mActivity)
                .setTitle("分享到")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        android.util.Log.i("UMShare", "share " + mWeb + " to " + platforms[which]);
                        if (mListener != null) {
                            mListener.onStart(platforms[which]);
                            mListener.onResult(platforms[which]);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mListener != null) {
                            mListener.onCancel(platforms[0]);
                        }
                    }
                })
                .show();
    }
}
