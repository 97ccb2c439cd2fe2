/*
 * Stand-in for the RongCloud IM text message. Written from the app's callers only: RongYunManager
 * parses the JSON key "content" from encode(); ChatActivity reads getContent().
 */
package io.rong.message;

import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class TextMessage extends MessageContent {

    private final String mValue;

    private TextMessage(String value) {
        mValue = value;
    }

    /** Builds one (used by the stand-in and by callers of RongIMClient.receive). */
    public static TextMessage obtain(String value) {
        return new TextMessage(value);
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
