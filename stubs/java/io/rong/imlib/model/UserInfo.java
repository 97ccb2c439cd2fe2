/*
 * Stand-in for the RongCloud IM user info. Written from the app's callers only: the app builds it
 * from a user id, a display name and a portrait Uri (RongYunManager.getUserInfo, ChatActivity's
 * refreshUserInfoCache); the stand-in's conversation view shows the name.
 */
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {

    private final String mUserId;
    private final String mName;
    private final Uri mPortraitUri;

    public UserInfo(String id, String name, Uri portraitUri) {
        mUserId = id;
        mName = name;
        mPortraitUri = portraitUri;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getName() {
        return mName;
    }
}
