/*
 * Stand-in for the RongCloud IM file message. Written from the app's callers only: RongYunManager
 * only tests for it with instanceof (shown as "[文件]"). It carries the file's Uri on this device.
 */
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class FileMessage extends MessageContent {

    private final Uri mValue;

    private FileMessage(Uri value) {
        mValue = value;
    }

    /** Builds one (used by the stand-in and by callers of RongIMClient.receive). */
    public static FileMessage obtain(Uri value) {
        return new FileMessage(value);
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
