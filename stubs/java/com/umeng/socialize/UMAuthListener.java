/*
 * Stand-in for the Umeng authorisation listener. Written from the app's callers only:
 * BundleWeChatFragment implements exactly these four callbacks for doOauthVerify, getPlatformInfo
 * and deleteOauth; onComplete's map holds the platform's data (for getPlatformInfo the WeChat
 * profile), onError's throwable is never null.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public interface UMAuthListener {

    void onStart(SHARE_MEDIA platform);

    void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data);

    void onError(SHARE_MEDIA platform, int action, Throwable t);

    void onCancel(SHARE_MEDIA platform, int action);
}
