/*
 * Stand-in for the RongCloud IM text message. Written from the app's callers only: RongYunManager
 * parses the JSON key "content" from encode(); ChatActivity reads getContent().
 */
package io.rong.message;

public class TextMessage extends ValueMessage<String> {

    private TextMessage(String value) {
        super("content", value);
    }

    /** Builds one (used by the stand-in and by callers of RongIMClient.receive). */
    public static TextMessage obtain(String value) {
        return new TextMessage(value);
    }

    public String getContent() {
        return mValue;
    }
}
