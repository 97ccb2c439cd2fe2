/*
 * Stand-in for the RongCloud IM image message. Written from the app's callers only: ChatActivity
 * reads getLocalPath() (and calls toString() on it).
 */
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageMessage extends MessageContent {

    private final Uri mValue;

    private ImageMessage(Uri value) {
        mValue = value;
    }

    /** Builds one (used by the stand-in and by callers of RongIMClient.receive). */
    public static ImageMessage obtain(Uri value) {
        return new ImageMessage(value);
    }

    /** The image file on this device. */
    public Uri getLocalPath() {
        return mValue;
    }

    /** UTF-8 JSON {"localPath":"..."}. */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("localPath", mValue == null ? "" : mValue.toString());
        } catch (JSONException e) {
            // cannot happen: the key is not null
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
