/*
 * Stand-in for the RongCloud IM voice message. Written from the app's callers only: ChatActivity
 * reads getUri() (and calls toString() on it).
 */
package io.rong.message;

import android.net.Uri;

public class VoiceMessage extends ValueMessage<Uri> {

    private VoiceMessage(Uri value) {
        super("uri", value);
    }

    /** Builds one (used by the stand-in and by callers of RongIMClient.receive). */
    public static VoiceMessage obtain(Uri value) {
        return new VoiceMessage(value);
    }

    /** The voice recording on this device. */
    public Uri getUri() {
        return mValue;
    }
}
