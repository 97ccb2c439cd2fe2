/*
 * Stand-in for the RongCloud IM message content base type. Written from the app's callers only:
 * RongYunManager and ChatActivity tell the kinds apart with instanceof (TextMessage, ImageMessage,
 * VoiceMessage, RichContentMessage, FileMessage) and call encode(), which yields the content as UTF-8
 * JSON.
 */
package io.rong.imlib.model;

public abstract class MessageContent {

    /** The content as UTF-8 encoded JSON. */
    public abstract byte[] encode();
}
