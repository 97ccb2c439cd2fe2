/*
 * Starts and stops the push SDK with the api_key from the manifest meta-data, and reports the push
 * channel id to the server for the logged-in teacher. The channel id must be set through
 * setChannelId before uploadChannelId can send anything. A successful upload is remembered, so
 * later calls do nothing.
 */
package com.kk.modmodo.teacher.personal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;

import org.json.JSONObject;

public class BDPushManager {

	private String mChannelId;//百度推送的channel id
	/**
	 * Counts attempts since the last success; only a success resets it.
	 */
	private int mUploadChannelIdCount;//上传channel id计数
	private boolean isUploadSucc;//只有等上传成功后,才不会再上传

	public String getChannelId() {
		return mChannelId;
	}

	public void setChannelId(String channelId) {
		mChannelId = channelId;
	}

	private static final BDPushManager mBDPushManager = new BDPushManager();

	public static BDPushManager getInstance() {
		return mBDPushManager;
	}

	private BDPushManager() {

	}
	
	public void startWork(Context appContext) {
		PushManager.startWork(appContext, 0, getMetaValue(appContext, "api_key"));
	}
	
	public void stopWork(Context appContext) {
		PushManager.stopWork(appContext);
	}
	
	/**
	 * 上传百度推送的id
	 */
	public void uploadChannelId() {
		if (isUploadSucc) {//如果已经上传成功,则后续不用再上传channel id
			return;
		}
		
		final int tid = PersonalManager.getInstance().getUserInfo().getId();
		// Nothing is sent without a channel id or a logged-in teacher id above 0; these cases
		// return early without touching the counter.
		if (TextUtils.isEmpty(mChannelId) || tid <= 0) {
			return;
		}
		
		String url = String.format("https://server.example/kkServer20/push/teacher/%s/platform/android/channel/%s", tid, mChannelId);		
		HttpControl.getInstance().requestJson(HttpControl.Method.PUT, url, null, new HttpControl.JsonResponseListener() {

			@Override
			public void onResult(int statusCode, JSONObject jsonObject) {
				// Each reply counts first. With the limit at 3, a failing chain makes three
				// requests: counts 1 and 2 retry, and 3 stops. Because failures never reset the
				// count, any later call makes one attempt without retrying.
				mUploadChannelIdCount++;
				if (jsonObject != null) {//上传成功，返回Json
					final int errorCode = jsonObject.optInt("errorCode", -1);
					if (errorCode == 0) {//成功
						mUploadChannelIdCount = 0;
						isUploadSucc = true;
					} else {
						//最多尝试上传3次
						if (mUploadChannelIdCount < 3) {
							uploadChannelId();
						}
					}
				} else {//网络出错
					//最多尝试上传3次
					if (mUploadChannelIdCount < 3) {
						uploadChannelId();
					}
				}
			}
		});
	}
	
	/**
 	* 获取 AndroidManifest.xml里 <meta-data><meta-data>的值
 	*
 	*/
	public String getMetaValue(Context context, String metaKey) {
 		Bundle metaData = null;
		String apiKey = null;
		// Returns null for null arguments, an unknown package, absent meta-data or a missing key.
		if (context == null || metaKey == null) {
 			return null;
 		}
		try {
 			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (null != ai) {
 				metaData = ai.metaData;
 			}
			if (null != metaData) {
 				apiKey = metaData.getString(metaKey);
 			}
		} catch (PackageManager.NameNotFoundException e) {
 			Logger.d("getMetaValue NameNotFoundException:" + e.getMessage());
		}
		return apiKey;
 	}

}
