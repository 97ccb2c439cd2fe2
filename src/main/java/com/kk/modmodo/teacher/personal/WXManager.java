/*
 * Runs a WeChat OpenSDK login and keeps the user's profile in one shared instance. regToWx creates
 * the API object, checks that the WeChat app is installed, registers the app and sends an
 * authorization request. A code that arrives later goes to getToken, which exchanges it over HTTP
 * for an access token and openid. getWxUInfo then uses these to fetch the nickname and head image
 * URL and signals WithdrawFragment's handler. getToken shows a loading indicator, and every branch
 * of both callbacks closes it.
 */
package com.kk.modmodo.teacher.personal;

import android.app.Activity;
import android.text.TextUtils;

import com.kk.modmodo.teacher.fragment.WithdrawFragment;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXManager {

    /**
     * Eagerly created singleton; the profile fields below are null until getWxUInfo receives a
     * non-null response.
     */
    private static final WXManager mWXManager = new WXManager();
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    private IWXAPI api;
    private String mNickname;
    private String mHeadImgUrl;
    private boolean isWXAppInstalled;

    private WXManager() {
    }

    public static WXManager getInstance() {
        return mWXManager;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getHeadImgUrl() {
        return mHeadImgUrl;
    }

    public void regToWx(Activity activity) {
        api = WXAPIFactory.createWXAPI(activity, APP_ID, false);
        isWXAppInstalled = api.isWXAppInstalled();
        if (isWXAppInstalled) {
            boolean registered = api.registerApp(APP_ID);
            if (registered) {
                // If registration fails, no request is sent and nothing is shown to the user.
                sendReq();
            }
        } else {
            CommonUtils.showToast("您未安装微信");
        }
    }

    /**
     * Requires api to have been set by regToWx; before that api is null.
     */
    public void sendReq() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk";
        api.sendReq(req);
    }

    public void getToken(String code) {
        // Null or empty codes return before the loading indicator appears, so there is nothing to
        // close.
        if (TextUtils.isEmpty(code))
            return;
        CommonUtils.showLoading(CommonUtils.getTopActivity());
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + APP_ID + "&secret=" + APP_SECRET + "&code=" + code + "&grant_type=authorization_code";
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int code, JSONObject data) {
                if (data != null) {
                    String access_token = data.optString("access_token");
                    String openid = data.optString("openid");
                    // optString returns an empty string for missing keys, so a response without
                    // either field goes to the else branch and only closes loading.
                    if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(openid)) {
                        getWxUInfo(access_token, openid);
                    } else {
                        CommonUtils.closeLoading();
                    }
                } else {
                    CommonUtils.closeLoading();
                }
            }
        });
    }

    public void getWxUInfo(String access_token, String openid) {
        String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token + "&openid=" + openid;
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int code, JSONObject data) {
                if (data != null) {
                    // Missing keys give empty strings, not null, so these fields are only null
                    // before the first reply.
                    mNickname = data.optString("nickname");
                    mHeadImgUrl = data.optString("headimgurl");
                    Logger.d("getWxUInfo mNickname:" + mNickname + ",mHeadImgUrl:" + mHeadImgUrl);
                    // Message code 1 tells WithdrawFragment the profile is ready; if the handler
                    // is null, the data is stored silently.
                    if (WithdrawFragment.mHandler != null)
                        WithdrawFragment.mHandler.sendEmptyMessage(1);

                    CommonUtils.closeLoading();
                } else {
                    CommonUtils.closeLoading();
                }
            }
        });
    }
}
