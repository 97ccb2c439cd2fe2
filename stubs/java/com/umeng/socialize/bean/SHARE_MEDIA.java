/*
 * Stand-in for the Umeng share platform enum. Written from the app's callers only: the app uses
 * WEIXIN (WeChat binding, BundleWeChatFragment) and WEIXIN, WEIXIN_CIRCLE, QQ (the share picker in
 * EHShowToHighlightFragment), and shows toString() in toasts.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ
}
