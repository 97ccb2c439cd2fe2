/*
 * Stand-in for the WeChat Open SDK's base response type. Written from the app's callers only: the
 * app's WXEntryActivity receives it in IWXAPIEventHandler.onResp and reads errCode (0 = success).
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {

    /** 0 on success. */
    public int errCode;
}
