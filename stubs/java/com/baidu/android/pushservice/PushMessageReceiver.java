/*
 * Stand-in for the Baidu push receiver base class. Written from the app's needs only: the app
 * registers a subclass in its manifest for the action PushManager.ACTION_RECEIVE
 * ("com.baidu.android.pushservice.action.RECEIVE") and gets the channel id in onBind, its only
 * abstract method.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    /** Decodes a bind result sent by PushManager.startWork and calls onBind. */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !PushManager.ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        if (PushManager.METHOD_BIND.equals(intent.getStringExtra(PushManager.EXTRA_METHOD))) {
            onBind(context,
                    intent.getIntExtra(PushManager.EXTRA_ERROR_CODE, -1),
                    intent.getStringExtra(PushManager.EXTRA_APP_ID),
                    intent.getStringExtra(PushManager.EXTRA_USER_ID),
                    intent.getStringExtra(PushManager.EXTRA_CHANNEL_ID),
                    intent.getStringExtra(PushManager.EXTRA_REQUEST_ID));
        }
    }

    /** The result of binding: errorCode 0 on success, with the push channel id. */
    public abstract void onBind(Context context, int errorCode, String appid, String userId,
                                String channelId, String requestId);
}
