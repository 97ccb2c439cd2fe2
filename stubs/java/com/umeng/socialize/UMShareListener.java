/*
 * Stand-in for the Umeng share result listener. Written from the app's callers only:
 * EHShowToHighlightFragment implements exactly these four callbacks (it logs and toasts them).
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMShareListener {

    void onStart(SHARE_MEDIA platform);

    void onResult(SHARE_MEDIA platform);

    void onError(SHARE_MEDIA platform, Throwable t);

    void onCancel(SHARE_MEDIA platform);
}
