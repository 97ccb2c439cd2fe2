/*
 * Stand-in for the RongCloud IM rich content (text and picture) message. Written from the app's
 * callers only: ChatActivity logs getContent(); RongYunManager shows it as "[图文]".
 */
package io.rong.message;

import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class RichContentMessage extends MessageContent {

    private final String mValue;

    private RichContentMessage(String value) {
        mValue = value;
    }

    /** Builds one (used by the stand-in and by callers of RongIMClient.receive). */
    public static RichContentMessage obtain(String value) {
        return new RichContentMessage(value);
    }

    public String getContent() {
        return mValue;
    }

    /** UTF-8 JSON {"content":"..."}. */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("content", mValue == null ? "" : mValue.toString());
        } catch (JSONException e) {
            // cannot happen: the key is not null
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
