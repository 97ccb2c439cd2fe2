/*
 * Stand-in for the Umeng share/authorisation API. Written from the app's callers only:
 * BundleWeChatFragment binds WeChat with doOauthVerify then getPlatformInfo (reading the profile keys
 * name, openid, gender, language, city, province, country, profile_image_url, unionid) and unbinds
 * with deleteOauth; MainActivity passes its outgoing state to onSaveInstanceState.
 *
 * This stand-in contacts no platform. Each call answers onStart then onComplete on the main looper:
 * doOauthVerify as if the user approved, getPlatformInfo with a WeChat profile whose openid and
 * unionid are random but stable per install (kept in this stand-in's own SharedPreferences), and
 * deleteOauth as done.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {

    private static final int ACTION_AUTHORIZE = 0;
    private static final int ACTION_DELETE = 1;
    private static final int ACTION_GET_PROFILE = 2;

    private static final String PREFS = "umeng_share_stand_in";

    private final Context mAppContext;

    private UMShareAPI(Context context) {
        mAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static UMShareAPI get(Context context) {
        return new UMShareAPI(context);
    }

    /** The stand-in keeps no state that needs saving. */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("openid", getStableId("openid"));
        data.put("unionid", getStableId("unionid"));
        data.put("access_token", UUID.randomUUID().toString().replace("-", ""));
        answer(platform, ACTION_AUTHORIZE, data, listener);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("openid", getStableId("openid"));
        data.put("unionid", getStableId("unionid"));
        data.put("name", "微信用户");
        data.put("gender", "男");
        data.put("language", "zh_CN");
        data.put("city", "");
        data.put("province", "");
        data.put("country", "中国");
        data.put("profile_image_url", "");
        answer(platform, ACTION_GET_PROFILE, data, listener);
    }

    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, ACTION_DELETE, new HashMap<String, String>(), listener);
    }

    private void answer(final SHARE_MEDIA platform, final int action, final Map<String, String> data,
                        final UMAuthListener listener) {
        Log.d("auth action " + action + " on " + platform);
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                listener.onComplete(platform, action, data);
            }
        });
    }

    private String getStableId(String key) {
        SharedPreferences sp = mAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = sp.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(key, id).apply();
        }
        return id;
    }
}
