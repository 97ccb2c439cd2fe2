/*
 * Stand-in for the WeChat Open SDK's login-authorisation messages. Written from the app's callers
 * only: WXManager sends a SendAuth.Req with scope and state; the app's WXEntryActivity gets back a
 * SendAuth.Resp and exchanges its code for a token (WXManager.getToken(code)).
 */
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendAuth {

    private SendAuth() {
    }

    /** An authorisation request. */
    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    /** The answer to a Req: the authorisation code and the request's state, echoed. */
    public static class Resp extends BaseResp {
        public String code;
        public String state;
    }
}
