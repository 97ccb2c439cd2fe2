/*
 * Stand-in for the RongCloud IM kit. Written from the app's callers only (RongYunManager,
 * ChatActivity, FinishHomeworkFragment, ShowToHighlightFragment and two fragments that implement
 * UserInfoProvider): static init, connect, setOnReceiveMessageListener and setUserInfoProvider;
 * through getInstance(): disconnect, setMessageAttachedUserInfo, setSendMessageListener,
 * refreshUserInfoCache and startPrivateChat; the app implements UserInfoProvider and
 * OnSendMessageListener.
 *
 * No network: connecting and receiving are done by RongIMClient (see there, including its
 * receive(Message) entry for incoming messages). startPrivateChat opens the app's conversation
 * screen with an implicit ACTION_VIEW intent for
 * rong://<packageName>/conversation/private?targetId=<id>&title=<title>, limited to the app's
 * package; the screen embeds io.rong.imkit.fragment.ConversationFragment, whose send button goes
 * through sendMessage (OnSendMessageListener.onSend, then onSent).
 */
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

public class RongIM {

    /** Supplies the display name and portrait for a user id; null when unknown. */
    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    /**
     * Sees every outgoing message: onSend before it is sent (return the message to send, or null
     * to cancel), onSent afterwards (errorCode null when it was sent).
     */
    public interface OnSendMessageListener {
        Message onSend(Message message);

        boolean onSent(Message message, SentMessageErrorCode errorCode);
    }

    /** Why a message was not sent. */
    public enum SentMessageErrorCode {
        /** No connection (connect has not succeeded, or disconnect was called). */
        NOT_CONNECTED
    }

    private static final RongIM sInstance = new RongIM();

    private volatile UserInfoProvider mUserInfoProvider;
    private volatile boolean mCacheUserInfo;
    private final Map<String, UserInfo> mUserInfoCache = new ConcurrentHashMap<String, UserInfo>();
    private volatile OnSendMessageListener mSendMessageListener;

    private RongIM() {
    }

    public static RongIM getInstance() {
        return sInstance;
    }

    /** Nothing needs setting up in this stand-in; kept for the app's start-up call. */
    public static void init(Context context) {
    }

    /** See RongIMClient.connect: answers callback on the main looper. */
    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        RongIMClient.connect(token, callback);
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        RongIMClient.setOnReceiveMessageListener(listener);
    }

    /** isCacheUserInfo: keep what the provider returns so it is asked once per user. */
    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        sInstance.mUserInfoProvider = provider;
        sInstance.mCacheUserInfo = isCacheUserInfo;
    }

    /** Closes the connection. Safe when not connected. */
    public void disconnect() {
        RongIMClient.getInstance().disconnect();
    }

    /**
     * Accepted for the app's call. This stand-in sends nothing over a network, so there is no
     * outgoing message to attach the sender's info to.
     */
    public void setMessageAttachedUserInfo(boolean attached) {
    }

    public void setSendMessageListener(OnSendMessageListener listener) {
        mSendMessageListener = listener;
    }

    /** Replaces the cached info for userInfo's user, so views show the new name. */
    public void refreshUserInfoCache(UserInfo userInfo) {
        if (userInfo != null && userInfo.getUserId() != null) {
            mUserInfoCache.put(userInfo.getUserId(), userInfo);
        }
    }

    /**
     * Opens the private conversation with targetId: an ACTION_VIEW intent for
     * rong://<packageName>/conversation/private?targetId=..&title=.. with the app's package set.
     */
    public void startPrivateChat(Context context, String targetId, String title) {
        if (context == null) {
            return;
        }
        String packageName = context.getPackageName();
        Uri uri = Uri.parse("rong://" + packageName + "/conversation/private").buildUpon()
                .appendQueryParameter("targetId", targetId == null ? "" : targetId)
                .appendQueryParameter("title", title == null ? "" : title)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(packageName);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * For the stand-in's conversation view: the info for userId from the cache, else from the
     * provider (cached when the provider was set with isCacheUserInfo); null when unknown.
     */
    public UserInfo getUserInfo(String userId) {
        if (userId == null) {
            return null;
        }
        UserInfo info = mUserInfoCache.get(userId);
        if (info == null && mUserInfoProvider != null) {
            info = mUserInfoProvider.getUserInfo(userId);
            if (info != null && mCacheUserInfo) {
                mUserInfoCache.put(userId, info);
            }
        }
        return info;
    }

    /**
     * For the stand-in's conversation view: sends message through the OnSendMessageListener
     * (onSend may replace it or cancel with null), stamps the sent time, then reports onSent with
     * a null error code, or NOT_CONNECTED when there is no connection. Returns the sent message, or
     * null when it was cancelled or could not be sent.
     */
    public Message sendMessage(Message message) {
        OnSendMessageListener listener = mSendMessageListener;
        Message toSend = listener != null ? listener.onSend(message) : message;
        if (toSend == null) {
            return null;
        }
        SentMessageErrorCode error = RongIMClient.getInstance().isConnected()
                ? null : SentMessageErrorCode.NOT_CONNECTED;
        if (error == null) {
            toSend.setSentTime(System.currentTimeMillis());
        }
        if (listener != null) {
            listener.onSent(toSend, error);
        }
        return error == null ? toSend : null;
    }
}
