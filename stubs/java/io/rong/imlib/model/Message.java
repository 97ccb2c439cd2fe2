/*
 * Stand-in for the RongCloud IM message. Written from the app's callers only: the app reads
 * getContent() and getSentTime() (RongYunManager's receive listener, ChatActivity's send listener).
 * obtain, getTargetId and setSentTime are what the stand-in itself (and a caller of
 * RongIMClient.receive) needs to build one.
 */
package io.rong.imlib.model;

public class Message {

    private String mTargetId;
    private MessageContent mContent;
    private long mSentTime;

    private Message() {
    }

    /** A message in the private conversation with targetId (the other party's user id). */
    public static Message obtain(String targetId, MessageContent content) {
        Message message = new Message();
        message.mTargetId = targetId;
        message.mContent = content;
        return message;
    }

    public String getTargetId() {
        return mTargetId;
    }

    public MessageContent getContent() {
        return mContent;
    }

    /** Milliseconds since the epoch; 0 until the message is sent or received. */
    public long getSentTime() {
        return mSentTime;
    }

    public void setSentTime(long sentTime) {
        mSentTime = sentTime;
    }
}
