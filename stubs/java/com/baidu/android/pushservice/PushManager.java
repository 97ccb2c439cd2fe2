/*
 * Stand-in for the Baidu push service entry. Written from the app's callers only: BDPushManager
 * calls PushManager.startWork(appContext, 0, apiKey) at start-up (apiKey from the manifest
 * meta-data api_key, possibly null) and has a stopWork(context); the app expects the push channel id
 * back in its PushMessageReceiver's onBind.
 *
 * No network: startWork binds at once and hands the app's receiver a channel id that is random but
 * stable per install (kept in this stand-in's own SharedPreferences), by the broadcast
 * ACTION_RECEIVE limited to the app's package, which PushMessageReceiver.onReceive turns into an
 * onBind call.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Random;
import java.util.UUID;

public class PushManager {

    /** The broadcast action the app's PushMessageReceiver must listen for. */
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

    static final String EXTRA_METHOD = "push_method";
    static final String METHOD_BIND = "bind";
    static final String EXTRA_ERROR_CODE = "push_error_code";
    static final String EXTRA_APP_ID = "push_app_id";
    static final String EXTRA_USER_ID = "push_user_id";
    static final String EXTRA_CHANNEL_ID = "push_channel_id";
    static final String EXTRA_REQUEST_ID = "push_request_id";

    private static final String PREFS = "baidu_push_stand_in";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_USER_ID = "user_id";

    private PushManager() {
    }

    /**
     * Binds and broadcasts the result to the app's receiver: error code 0, appid = apiKey, a
     * per-install user id and channel id, and a fresh request id.
     */
    public static void startWork(Context context, int loginType, String apiKey) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String channelId = getStableId(sp, KEY_CHANNEL_ID);
        String userId = getStableId(sp, KEY_USER_ID);
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_METHOD, METHOD_BIND);
        intent.putExtra(EXTRA_ERROR_CODE, 0);
        intent.putExtra(EXTRA_APP_ID, apiKey);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_CHANNEL_ID, channelId);
        intent.putExtra(EXTRA_REQUEST_ID, UUID.randomUUID().toString().replace("-", ""));
        context.sendBroadcast(intent);
    }

    /** A random 19-digit number, made once per install and kept under key. */
    private static String getStableId(SharedPreferences sp, String key) {
        String id = sp.getString(key, null);
        if (id == null) {
            long n = Math.abs(new Random().nextLong() % 9000000000000000000L) + 1000000000000000000L;
            id = String.valueOf(n);
            sp.edit().putString(key, id).apply();
        }
        return id;
    }

    /** This stand-in keeps no connection, so there is nothing to stop. */
    public static void stopWork(Context context) {
    }
}
