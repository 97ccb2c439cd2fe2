/*
 * Stand-in for the RongCloud IM rich content (text and picture) message. Written from the app's
 * callers only: ChatActivity logs getContent(); RongYunManager shows it as "[图文]".
 */
package io.rong.message;

public class RichContentMessage extends ValueMessage<String> {

    private RichContentMessage(String value) {
        super("content", value);
    }

    /** Builds one (used by the stand-in and by callers of RongIMClient.receive). */
    public static RichContentMessage obtain(String value) {
        return new RichContentMessage(value);
    }

    public String getContent() {
        return mValue;
    }
}
