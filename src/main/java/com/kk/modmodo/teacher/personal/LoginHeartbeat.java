/*
 * Checks once a minute that the logged-in teacher's token is still valid. When the server rejects
 * it, checking stops and a dialog sends the user back to login. A Timer fires HeartbeatTask on its
 * own thread, which posts the work to the global handler. There the request is made only while the
 * app is in the foreground with a network connection. startHeartbeat and stopHeartbeat share the
 * single Timer, so at most one schedule runs at a time.
 */
package com.kk.modmodo.teacher.personal;

import android.view.Gravity;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.activity.BaseActivity;
import com.kk.modmodo.teacher.activity.MyApplication;
import com.kk.modmodo.teacher.dialog.BaseDialog;
import com.kk.modmodo.teacher.dialog.MyAlertDialog;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.GlobalHandler;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 登录心跳
 *
 */
public class LoginHeartbeat {

	private static final LoginHeartbeat mLoginHeartbeat = new LoginHeartbeat();

	public static LoginHeartbeat getInstance() {
		return mLoginHeartbeat;
	}

	private Timer mTimer = null;
	private final int period = 1 * 60 * 1000;//1分钟
	
	private LoginHeartbeat() {

	}

	// 开始定时器
	public void startHeartbeat() {
		// Cancelling any earlier timer first keeps repeated starts from stacking schedules.
		stopHeartbeat();

		mTimer = new Timer();
		// The first check comes one period (60000 ms) after start, then one every period.
		mTimer.schedule(new HeartbeatTask(), period, period);
	}
	
	// 停止定时器
	public void stopHeartbeat() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * 执行心跳处理
	 */
	private class HeartbeatTask extends TimerTask {
		@Override
		public void run() {
			// TimerTask runs off the UI thread, so the request and any dialog are moved onto the
			// handler's thread.
			runOnUiThread();
		}
	}
	
	/**
	 * 线程处理,以发起网络请求
	 */
	private void runOnUiThread() {
		GlobalHandler.getInstance().getHandler().post(new Runnable() {

			@Override
			public void run() {
				//在前台且有网络连接,发起token验证
				if (!MyApplication.getInstance().isBackground() && CommonUtils.isNetworkAvailable()) {
					tokenVerify();
				}
			}
		});
	}
	
	/**
	 * 发起token验证
	 */
	private void tokenVerify() {
		final int tid = PersonalManager.getInstance().getUserInfo().getId();
		final String token = PersonalManager.getInstance().getUserInfo().getToken();
		
		RequestParams params = new RequestParams();
		params.put("token", token);
		
		HttpControl.getInstance().requestJson(String.format("https://server.example/kkServer20/teacher/%s/token/check", tid), params, new HttpControl.JsonResponseListener() {

			@Override
			public void onResult(int statusCode, JSONObject jsonObject) {
				if (jsonObject != null) {
					// Here a missing errorCode defaults to 0 and counts as valid. A null reply
					// from a network error is ignored, and the next tick tries again.
					final int errorCode = jsonObject.optInt("errorCode", 0);
					if (errorCode != 0) {//验证失败,重新登录
						try {
							// Stopping first means a rejected token raises one dialog, not one per
							// minute.
							stopHeartbeat();
							showReLoginDialog();
						} catch (Exception e) {
							Logger.d("LoginHeartbeat Exception showReLoginDialog:" + e.getMessage());
						}						
					}
				}
			}
		});
	}
	
	/**
	 * Token验证失败,弹出提示对话框,让用户从新登录
	 */
	private void showReLoginDialog() {
		// The last entry of the activity list is taken as the one on top.
		final BaseActivity topActivity = BaseActivity.mListActivitys.get(BaseActivity.mListActivitys.size() - 1);
		MyAlertDialog dialog = new MyAlertDialog(topActivity);
		dialog.setMessage(CommonUtils.getString(R.string.kk_hint_relogin));
		dialog.hideCancelButton();
		dialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
		// With cancel hidden and back blocked, the OK button is the only way out.
		dialog.shieldReturnKey();
		
		dialog.getParamsMessage().topMargin = CommonUtils.dp2px(30);
		dialog.getParamsMessage().bottomMargin = CommonUtils.dp2px(30);
		
		dialog.setLeftButtonText(CommonUtils.getString(R.string.kk_ok1));
		dialog.setLeftButtonTextColor(CommonUtils.getColor(R.color.kk_alert_bt));
		dialog.setPositiveButtonOnClickListener(new BaseDialog.OnClickListener() {

			@Override
			public void onClick(BaseDialog dialog) {
				dialog.dismiss();
				ActivityControl.getInstance().startLoginActivity(topActivity);
				// Login is started before the remaining activities are closed.
				topActivity.finishBackgroundActivity();//关闭后台所有Activity
			}
		});
		dialog.show();
	}
}
