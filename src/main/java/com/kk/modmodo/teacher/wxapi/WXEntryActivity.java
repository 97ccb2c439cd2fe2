package com.kk.modmodo.teacher.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.kk.modmodo.teacher.personal.WXManager;
import com.kk.modmodo.teacher.utils.Logger;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调页面<br>
 * WeChat starts it with the answer to WXManager's authorisation request; an approved answer's
 * code is handed to WXManager.getToken. The page shows nothing and closes at once.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI mApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApi = WXAPIFactory.createWXAPI(this, WXManager.APP_ID, false);
		if (!mApi.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (!mApi.handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Logger.d("WXEntryActivity onResp errCode:" + resp.errCode);
		// Only an approved authorisation carries a code; refusals and cancels just close.
		if (resp.errCode == 0 && resp instanceof SendAuth.Resp) {
			WXManager.getInstance().getToken(((SendAuth.Resp) resp).code);
		}
		finish();
	}
}
