/*
 * Stand-in for the RongCloud IM client library. Written from the app's callers only: the app
 * implements ConnectCallback (onSuccess(userId), onTokenIncorrect(), onError(ErrorCode)) and
 * OnReceiveMessageListener (onReceived(message, left)), logs ErrorCode.getValue(), and calls
 * RongIMClient.getInstance().disconnect() (ChatActivity.onDestroy). RongIM (the kit) delegates
 * connecting and the receive listener to this class.
 *
 * No network: a non-empty token connects at once, as the user the token names (the part after the
 * last ':', or the whole token when there is none). Incoming messages enter through
 * receive(Message), which is this stand-in's entry for whatever delivers them (a test, a debug
 * hook): the registered OnReceiveMessageListener gets them first, then any open conversation view.
 */
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.rong.imlib.model.Message;

public class RongIMClient {

    /** The answer to a connect: exactly one of these is called, on the main looper. */
    public static abstract class ConnectCallback {
        /** Connected; userId is the user the token names. */
        public abstract void onSuccess(String userId);

        /** The token is empty or names no user. */
        public abstract void onTokenIncorrect();

        public abstract void onError(ErrorCode errorCode);
    }

    /** Receives every incoming message; left is how many are still waiting (always 0 here). */
    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    /** Connection errors. This stand-in has no network, so connect never reports one. */
    public enum ErrorCode {
        UNKNOWN(-1);

        private final int mValue;

        ErrorCode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    private static final RongIMClient sInstance = new RongIMClient();

    private volatile OnReceiveMessageListener mReceiveListener;
    private final List<OnReceiveMessageListener> mViewListeners =
            new CopyOnWriteArrayList<OnReceiveMessageListener>();
    private volatile String mCurrentUserId;

    private RongIMClient() {
    }

    public static RongIMClient getInstance() {
        return sInstance;
    }

    /**
     * Connects with token and answers callback on the main looper: onSuccess(userId) for a
     * non-empty token (userId = the part after the last ':', or the token itself), otherwise
     * onTokenIncorrect().
     */
    public static void connect(final String token, final ConnectCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(token)) {
                    sInstance.mCurrentUserId = null;
                    if (callback != null) {
                        callback.onTokenIncorrect();
                    }
                    return;
                }
                int colon = token.lastIndexOf(':');
                String userId = colon >= 0 && colon < token.length() - 1 ? token.substring(colon + 1) : token;
                sInstance.mCurrentUserId = userId;
                if (callback != null) {
                    callback.onSuccess(userId);
                }
            }
        });
    }

    /** Sets the listener that receives every incoming message (the app's; RongIM delegates here). */
    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        sInstance.mReceiveListener = listener;
    }

    /** Closes the connection. Safe when not connected. */
    public void disconnect() {
        mCurrentUserId = null;
    }

    /** Whether a connect has succeeded and no disconnect followed. */
    public boolean isConnected() {
        return mCurrentUserId != null;
    }

    /** The connected user's id, or null when not connected. */
    public String getCurrentUserId() {
        return mCurrentUserId;
    }

    /**
     * The entry for an incoming message (this stand-in's replacement for the network): gives it to
     * the registered OnReceiveMessageListener, then to any open conversation view. A sent time of 0
     * is set to now. Delivered at once when called on the main thread, otherwise posted to it.
     */
    public void receive(final Message message) {
        if (message == null) {
            return;
        }
        if (message.getSentTime() == 0) {
            message.setSentTime(System.currentTimeMillis());
        }
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                OnReceiveMessageListener listener = mReceiveListener;
                if (listener != null) {
                    listener.onReceived(message, 0);
                }
                for (OnReceiveMessageListener view : mViewListeners) {
                    view.onReceived(message, 0);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            new Handler(Looper.getMainLooper()).post(deliver);
        }
    }

    /** For the stand-in's conversation view: also show incoming messages there. */
    public void addConversationListener(OnReceiveMessageListener listener) {
        if (listener != null && !mViewListeners.contains(listener)) {
            mViewListeners.add(listener);
        }
    }

    /** For the stand-in's conversation view. */
    public void removeConversationListener(OnReceiveMessageListener listener) {
        mViewListeners.remove(listener);
    }
}
