/*
 * Stand-in for the RongCloud IM image message. Written from the app's callers only: ChatActivity
 * reads getLocalPath() (and calls toString() on it).
 */
package io.rong.message;

import android.net.Uri;

public class ImageMessage extends ValueMessage<Uri> {

    private ImageMessage(Uri value) {
        super("localPath", value);
    }

    /** Builds one (used by the stand-in and by callers of RongIMClient.receive). */
    public static ImageMessage obtain(Uri value) {
        return new ImageMessage(value);
    }

    /** The image file on this device. */
    public Uri getLocalPath() {
        return mValue;
    }
}
