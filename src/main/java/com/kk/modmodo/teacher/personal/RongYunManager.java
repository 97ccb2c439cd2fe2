/*
 * Connects the app to RongIM instant messaging and reports incoming messages to the rest of the
 * app. getToken fetches a token over HTTP and passes it to connect, whose callbacks set
 * isConnectSucc or fetch a new token. While mServiceId is empty, getToken also fetches the service
 * account id, which getServiceIdByServer then adds to the in-memory profile list. RongIM reads
 * that list through getUserInfo. Incoming messages are reduced to a preview text and time, saved
 * to SharedPreferences, and sent to UI handlers. init must run before connect, and getToken and
 * setSelfUserInfo need PersonalManager to already hold the user info.
 */
package com.kk.modmodo.teacher.personal;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.kk.modmodo.teacher.activity.ChatActivity;
import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.bean.UserInfo;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
import com.kk.modmodo.teacher.fragment.PersonalFragment;
import com.kk.modmodo.teacher.personal.rongyun.Friend;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class RongYunManager implements RongIM.UserInfoProvider {

    /**
     * Eager singleton: the instance is built when the class loads, so getInstance needs no
     * locking.
     */
    private static final RongYunManager mRongYunManager = new RongYunManager();
    /**
     * Holds profiles for the current user and the service account; getUserInfo searches it in
     * order.
     */
    private List<Friend> userIdList = new ArrayList<>();
    private final String mServiceImgUrl = "http://resources.example/kefu.jpg";
    private final String mServiceName = "学管师";
    private String mServiceId;//客服id

    /**
     * Set to true only in onSuccess; reset to false by onError and at the start of every getToken.
     */
    private boolean isConnectSucc;//融云token是否连接成功

    /**
     * Retry counters: each counts failed responses in a row and goes back to 0 only on a success
     * response.
     */
    private int mRequestTokenCount;
    private int mRequestServiceIdCount;
    private int mTokenIncorrectCount;

    private RongYunManager() {
    }

    public static RongYunManager getInstance() {
        return mRongYunManager;
    }

    /**
     * Registers the receive listener right after SDK init, so messages arriving once connected
     * reach MyReceiveMessageListener.
     */
    public void init(Context context) {
        RongIM.init(context);
        //设置接收消息的监听器
        RongIM.setOnReceiveMessageListener(new MyReceiveMessageListener());
    }

    public boolean isConnectSucc() {
        return isConnectSucc;
    }

    public String getServiceId() {
        return mServiceId;
    }

    public String getServiceName() {
        return mServiceName;
    }

    /**
     * Drops any older entry for the same user id before adding the current one; the break stops
     * iteration right after the remove, so the loop never advances on the changed list.
     */
    public void setSelfUserInfo() {
        UserInfo uInfo = PersonalManager.getInstance().getUserInfo();
        for (Friend friend : userIdList) {
            if (friend.getUserId().equals(String.valueOf(uInfo.getId()))) {
                userIdList.remove(friend);
                break;
            }
        }
        userIdList.add(new Friend(uInfo.getId() + "", uInfo.getLastName() + uInfo.getFirstName(), uInfo.getAvatar()));
        RongIM.setUserInfoProvider(this, true);
    }

    /**
     * Appends without checking for an existing entry, so each call adds another service entry.
     */
    public void setServiceUserInfo() {
        userIdList.add(new Friend(mServiceId, mServiceName, mServiceImgUrl));
        RongIM.setUserInfoProvider(this, true);
    }

    public void connect(String token) {
        RongIM.connect(token, new RongIMClient.ConnectCallback() {

            /**
             * Token 错误，重新获取 Token
             */
            @Override
            public void onTokenIncorrect() {
                Logger.d("RongYunManager connect onTokenIncorrect");
                // Example: the first bad token makes the count 1 and the second makes it 2, and
                // both fetch a new token; the third makes it 3 and stops retrying.
                mTokenIncorrectCount++;
                if (mTokenIncorrectCount < 3) {
                    getToken();
                }
            }

            /**
             * 连接融云成功
             *
             * @param userid 当前 token 对应的用户 id
             */
            @Override
            public void onSuccess(String userid) {
                Logger.d("RongYunManager connect onSuccess" + userid);
                mTokenIncorrectCount = 0;
                isConnectSucc = true;
            }

            /**
             * 连接融云失败
             *
             * @param errorCode 错误码
             */
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                Logger.d("RongYunManager connect onError:" + errorCode.getValue());
                isConnectSucc = false;
            }
        });
    }

    /**
     * Calls disconnect only when the last connect attempt succeeded.
     */
    public void disconnect() {
        if (isConnectSucc) {
            RongIM.getInstance().disconnect();
        }
    }

    public void getToken() {
        // Cleared first so isConnectSucc() reports false until this token's connect reaches
        // onSuccess.
        isConnectSucc = false;
        String url = String.format("https://api.example/server20/im/teacher/token/%s", PersonalManager.getInstance().getUserInfo().getId() + "");
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int errorCode, JSONObject json) {
                // Counted before the checks, so a success resets it to 0. Example: three failed
                // responses in a row leave it at 3, and no fourth request is made.
                mRequestTokenCount++;
                if (json != null) {
                    if (json.optInt("errorCode", -1) == 0) {
                        mRequestTokenCount = 0;
                        String token = json.optJSONObject("content").optString("token");
                        // An empty token ends the attempt: there is no connect and no retry.
                        if (!TextUtils.isEmpty(token)) {
                            RongYunManager.getInstance().connect(token);
                        }
                    } else { //重新获取token
                        if (mRequestTokenCount < 3) {
                            getToken();
                        }
                    }
                } else {//重新获取token
                    if (mRequestTokenCount < 3) {
                        getToken();
                    }
                }
            }
        });

        // The service id request runs alongside the token request, and only while no id is stored
        // yet.
        if (TextUtils.isEmpty(mServiceId)) {//获取客服id
            getServiceIdByServer();
        }
    }

    public void getServiceIdByServer() {
        String url = "https://api.example/server20/im/service?channel=3";
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int errorCode, JSONObject json) {
                mRequestServiceIdCount++;
                if (json != null) {
                    if (json.optInt("errorCode", -1) == 0) {
                        mRequestServiceIdCount = 0;
                        // optString gives an empty string when "id" is missing, and the service
                        // entry is still added with that id.
                        mServiceId = json.optJSONObject("content").optString("id");
                        setServiceUserInfo();
                    } else {//重新获取客服id
                        if (mRequestServiceIdCount < 3) {
                            getServiceIdByServer();
                        }
                    }
                } else {//重新获取客服id
                    if (mRequestServiceIdCount < 3)
                        getServiceIdByServer();
                }
            }
        });
    }

    @Override
    public io.rong.imlib.model.UserInfo getUserInfo(String id) {
        // Returns the first entry whose id matches; returning null means RongIM has no profile for
        // that id.
        for (Friend friend : userIdList) {
            if (friend.getUserId().equals(id)) {
                return new io.rong.imlib.model.UserInfo(friend.getUserId(), friend.getName(), Uri.parse(friend.getPortraitUri()));
            }
        }
        return null;
    }

    private class MyReceiveMessageListener implements RongIMClient.OnReceiveMessageListener {

        /**
         * 收到消息的处理。
         *
         * @param message 收到的消息实体。
         * @param left    剩余未拉取消息数目。
         * @return 收到消息是否处理完成，false 走融云默认处理方式。
         */
        @Override
        public boolean onReceived(Message message, int left) {
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat df1;
                String date;
                long messageSentTime = message.getSentTime();
                // Compares the yyyy-MM-dd text of the sent time and of now to find messages from
                // today. Example: a message sent today at 14:05 shows as an AM/PM marker plus
                // "14:05", and one from an earlier day shows as "MM-dd 14:05".
                if (df.format(new Date(messageSentTime)).equals(df.format(new Date(System.currentTimeMillis())))) {
                    df1 = new SimpleDateFormat("a HH:mm");
                    date = df1.format(new Date(messageSentTime));
                } else {
                    df1 = new SimpleDateFormat("MM-dd HH:mm");
                    date = df1.format(new Date(messageSentTime));
                }
                String content = "";
                MessageContent messageContent = message.getContent();
                if (messageContent instanceof TextMessage) {
                    // Text messages are encoded to JSON bytes and parsed again to read their
                    // "content" field; the other known types get a fixed label.
                    String jsonObject = new String(message.getContent().encode());
                    JSONObject json = new JSONObject(jsonObject);
                    content = json.optString("content");
                } else if (messageContent instanceof ImageMessage) {
                    content = "[图片]";
                } else if (messageContent instanceof VoiceMessage) {
                    content = "[语音]";
                } else if (messageContent instanceof RichContentMessage) {
                    content = "[图文]";
                } else if (messageContent instanceof FileMessage) {
                    content = "[文件]";
                } else {
                    content = "您有新消息";
                }
                // The status flag is true when the chat screen is not on top, which marks the
                // message as unread.
                updateChatStatus(content, date, !ChatActivity.isTopActivity);
            } catch (Exception e) {
                Logger.d("OnReceiveMessageListener onReceived:" + e.getMessage());
            }
            // Returning false lets RongIM also run its own default handling.
            return false;
        }
    }

    public void updateChatStatus(String chatContent, String chatDate, boolean chatStatus) {//更新学管师聊天状态
        // Nothing is saved unless both texts are non-empty; in onReceived that can fail only for a
        // text message with an empty "content".
        if (!TextUtils.isEmpty(chatContent) && !TextUtils.isEmpty(chatDate)) {
            SharedPreferencesHelper.getInstance().putString("chatContent", chatContent);
            SharedPreferencesHelper.getInstance().putString("chatDate", chatDate);
            SharedPreferencesHelper.getInstance().putBoolean("chatStatus", chatStatus);
            // Handlers get message 1 only while the chat screen is not on top, and a null handler
            // is skipped.
            if (!ChatActivity.isTopActivity) {
                if (PersonalFragment.mHandler != null) {
                    PersonalFragment.mHandler.sendEmptyMessage(1);
                }
                if (MainActivity.mHandler != null) {
                    MainActivity.mHandler.sendEmptyMessage(1);
                }
            }
        }
    }
}
