/*
 * Stand-in for the WeChat Open SDK's event handler, implemented by the app's
 * <package>.wxapi.WXEntryActivity and passed to IWXAPI.handleIntent. Written from the app's needs
 * only: the activity receives the authorisation answer in onResp.
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    /** A request coming from WeChat. This stand-in never sends one; overriding is optional. */
    default void onReq(BaseReq req) {
    }

    /** The answer to a request the app sent. */
    void onResp(BaseResp resp);
}
