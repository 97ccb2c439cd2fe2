/*
 * Stand-in for the WeChat Open SDK's base request type. Written from the app's callers only:
 * WXManager passes a SendAuth.Req to IWXAPI.sendReq(BaseReq).
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
