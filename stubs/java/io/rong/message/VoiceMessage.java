/*
 * Stand-in for the RongCloud IM voice message. Written from the app's callers only: ChatActivity
 * reads getUri() (and calls toString() on it).
 */
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceMessage extends MessageContent {

    private final Uri mValue;

    private VoiceMessage(Uri value) {
        mValue = value;
    }

    /** Builds one (used by the stand-in and by callers of RongIMClient.receive). */
    public static VoiceMessage obtain(Uri value) {
        return new VoiceMessage(value);
    }

    /** The voice recording on this device. */
    public Uri getUri() {
        return mValue;
    }

    /** UTF-8 JSON {"uri":"..."}. */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("uri", mValue == null ? "" : mValue.toString());
        } catch (JSONException e) {
            // cannot happen: the key is not null
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
