/*
 * Stand-in for the WeChat Open SDK's API object, made by WXAPIFactory.createWXAPI. Written from the
 * app's callers only: WXManager and BundleWeChatFragment check isWXAppInstalled, WXManager calls
 * registerApp and sendReq(SendAuth.Req), and the app's WXEntryActivity calls handleIntent.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {

    /** Always true in this stand-in. */
    boolean isWXAppInstalled();

    /** Always succeeds in this stand-in. */
    boolean registerApp(String appId);

    /**
     * Sends a request. A SendAuth.Req is answered at once, as if the user approved: the app's
     * activity <packageName>.wxapi.WXEntryActivity is started with an intent from which
     * handleIntent rebuilds a SendAuth.Resp (errCode 0, a fresh random code, the request's state).
     * Returns false for other requests.
     */
    boolean sendReq(BaseReq req);

    /**
     * Rebuilds the answer carried by an intent started by sendReq and hands it to
     * handler.onResp. Returns false (calling nothing) for any other intent.
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
