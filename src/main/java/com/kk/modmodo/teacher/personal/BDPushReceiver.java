package com.kk.modmodo.teacher.personal;

import android.content.Context;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.kk.modmodo.teacher.utils.Logger;

/**
 * 百度推送消息接收<br>
 * After PushManager.startWork the push service binds and reports the channel id here; it is kept
 * in BDPushManager and sent to the server (once a teacher is logged in; getData sends it after
 * a later login).
 */
public class BDPushReceiver extends PushMessageReceiver {

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
		Logger.d("BDPushReceiver onBind errorCode:" + errorCode + ",channelId:" + channelId);
		if (errorCode == 0) {
			BDPushManager.getInstance().setChannelId(channelId);
			BDPushManager.getInstance().uploadChannelId();
		}
	}
}
