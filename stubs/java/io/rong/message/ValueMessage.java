/*
 * What the stand-in messages share: one value (text, or a Uri on this device), encoded as UTF-8 JSON
 * under the key each kind of message uses.
 */
package io.rong.message;

import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

abstract class ValueMessage<T> extends MessageContent {

    private final String mKey;
    final T mValue;

    ValueMessage(String key, T value) {
        mKey = key;
        mValue = value;
    }

    /** UTF-8 JSON {key:"..."}. */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put(mKey, mValue == null ? "" : mValue.toString());
        } catch (JSONException e) {
            // cannot happen: the key is not null
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
