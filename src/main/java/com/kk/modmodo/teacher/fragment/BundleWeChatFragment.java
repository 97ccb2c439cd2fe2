/*
 * Lets a teacher bind or unbind a WeChat account and shows which panel applies. Binding runs
 * onClick, then doOauthVerifyWeChate, then getWeChatUserInfo, then bindUserWx. Unbinding runs
 * onClick, then deleteOauthWeChatDialog, then deleteOauthWeChat, then unbindUserWx. Each step
 * continues only from the previous step's success callback. isBundleFlag and weChatname are the
 * shared state: they are read from the launching intent, updated only when a server call succeeds,
 * and passed back to PersonalFragment by goBack.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.dialog.BaseDialog;
import com.kk.modmodo.teacher.dialog.MyAlertDialog;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.json.JSONObject;

/**
 * 绑定微信页
 * */
public class BundleWeChatFragment extends BaseFragment implements View.OnClickListener {

    private TextView mTvTitle;
    private ImageButton mIbBack;

    private TextView tv_bundle_wechat;
    private TextView tv_wechat_name;
    private LinearLayout ll_bundle_wechat_view;
    private LinearLayout ll_finished_wechat_view;

    /**
     * Whether the account is bound. It decides which panel initView shows and which direction the
     * single action button takes, and it is switched only after the server confirms a bind or
     * unbind.
     */
    private boolean isBundleFlag = false;
    /**
     * Display name of the bound WeChat account. It starts from the intent, is replaced by the
     * fetched profile name, and is handed back in goBack.
     */
    private String weChatname;

    private UMShareAPI mShareAPI;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mViewFragment = inflater.inflate(R.layout.kk_fragment_bundle_wechat,container,false);
        mShareAPI = UMShareAPI.get(getActivity());
        // Both extras are read from the hosting activity's intent, not from fragment arguments, so
        // the caller must put them there. A missing flag counts as unbound and a missing name
        // stays null.
        isBundleFlag = getActivity().getIntent().getBooleanExtra("isBundleFlag",false);
        weChatname = getActivity().getIntent().getStringExtra("weChatname");
        initView();
        return mViewFragment;
    }

    private void initView() {
        mTvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
        mTvTitle.setText("");
        mIbBack = (ImageButton)mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);
        tv_bundle_wechat = (TextView) mViewFragment.findViewById(R.id.tv_bundle_wechat);
        tv_bundle_wechat.setOnClickListener(this);

        tv_wechat_name = (TextView) mViewFragment.findViewById(R.id.tv_wechat_name);

        ll_bundle_wechat_view = (LinearLayout) mViewFragment.findViewById(R.id.ll_bundle_wechat_view);
        ll_finished_wechat_view = (LinearLayout) mViewFragment.findViewById(R.id.ll_finished_wechat_view);

        // Exactly one of the two panels is visible, and the same button is relabelled for binding
        // or releasing. bindUserWx and unbindUserWx repeat these four steps on success, so all
        // three places must change together.
        if (isBundleFlag){
            tv_wechat_name.setText(weChatname);
            tv_bundle_wechat.setText(R.string.relieve_bound);
            ll_bundle_wechat_view.setVisibility(View.GONE);
            ll_finished_wechat_view.setVisibility(View.VISIBLE);
        }else {
            tv_wechat_name.setText("");
            tv_bundle_wechat.setText(R.string.bundle_wechat);
            ll_bundle_wechat_view.setVisibility(View.VISIBLE);
            ll_finished_wechat_view.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        if (v == mIbBack){
            goBack();
        }else if (v == tv_bundle_wechat){
            // A single button serves both directions, and isBundleFlag picks the branch at click
            // time.
            if (isBundleFlag){       //解除绑定
                deleteOauthWeChatDialog();
            }else {     //绑定
                // OAuth is started only when the WeChat client is installed. Otherwise a toast is
                // shown and nothing else happens.
                IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID", false);
                boolean isWXAppInstalled = api.isWXAppInstalled();
                if (isWXAppInstalled){      //微信已安装
                    doOauthVerifyWeChate();
                }else {
                    CommonUtils.showToast(getString(R.string.uninstalled_wechat));
                }
            }
        }
    }

    /**
     * Asks for confirmation before unbinding. Only the listener registered through
     * setNegativeButtonOnClickListener continues: it dismisses the dialog and revokes the
     * authorization through deleteOauthWeChat.
     */
    private void deleteOauthWeChatDialog() {
        MyAlertDialog dialog = new MyAlertDialog(getActivity());
        dialog.setMessage(getString(R.string.unbundle_wechat));
        dialog.setHint(getString(R.string.unbundle_wechat_info));
        dialog.getParamsMessage().topMargin = CommonUtils.dp2px(30);
        dialog.getParamsMessage().bottomMargin = CommonUtils.dp2px(30);
        dialog.setLeftButtonText(CommonUtils.getString(R.string.kk_cancel));
        dialog.setRightButtonText(getString(R.string.unbundle));
        dialog.setLeftButtonTextColor(getResources().getColor(R.color.kk_student_homework));
        dialog.setRightButtonTextColor(getResources().getColor(R.color.kk_student_homework));
        dialog.setNegativeButtonOnClickListener(new BaseDialog.OnClickListener() {
            @Override
            public void onClick(BaseDialog dialog) {
                dialog.dismiss();

                deleteOauthWeChat();    //解除已经绑定的微信
            }
        });
        dialog.show();
    }

    /**
     * First step of binding: asks the UMeng SDK for WeChat authorization. Only onComplete moves
     * on, to getWeChatUserInfo. An error or a cancel ends with a toast and leaves the state
     * unchanged.
     */
    private void doOauthVerifyWeChate() {
        mShareAPI.doOauthVerify(getActivity(), SHARE_MEDIA.WEIXIN, new UMAuthListener() {

            @Override
            public void onStart(SHARE_MEDIA platform) {
                Logger.i("授权开始");
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                Logger.i("   授权完成action   "+action);
                if (data != null){
                    Logger.i("  授权完成   "+data.toString());
                }

                getWeChatUserInfo();    //开始获取授权微信用户信息
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                Logger.i("授权失败   "+t.getMessage());
                CommonUtils.showToast(R.string.bundle_defeated);
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                Logger.i("授权取消");
                CommonUtils.showToast(R.string.bundle_cancel);
            }
        });
    }

    /**
     * First step of unbinding: revokes the WeChat authorization in the SDK, and only on completion
     * calls unbindUserWx to remove the link on the server. A cancel here ends with no toast.
     */
    private void deleteOauthWeChat() {
        mShareAPI.deleteOauth(getActivity(), SHARE_MEDIA.WEIXIN, new UMAuthListener() {

            @Override
            public void onStart(SHARE_MEDIA platform) {
                Logger.i("解除绑定授权开始");
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                Logger.i("解除绑定授权完成action   "+action);
                if (data != null){
                    Logger.i("解除绑定授权完成   "+data.toString());
                }

                unbindUserWx();//解绑微信
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                Logger.i("解除绑定授权失败   "+t.getMessage());
                CommonUtils.showToast(R.string.unbundle_defeat);
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                Logger.i("解除绑定授权取消");
            }
        });
    }

    /**
     * Second step of binding: fetches the WeChat profile and passes its fields to bindUserWx. A
     * null data map is treated as a failed bind.
     */
    private void getWeChatUserInfo() {
        mShareAPI.getPlatformInfo(getActivity(), SHARE_MEDIA.WEIXIN, new UMAuthListener() {

            @Override
            public void onStart(SHARE_MEDIA platform) {
                Logger.i("获取微信授权信息开始   ");
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                Logger.i("获取微信授权信息成功action   "+action);
                if (data != null){
                    Logger.i("获取微信授权信息成功   "+data.toString());
                    // The name is stored before the server call so the success callback in
                    // bindUserWx can display it.
                    weChatname = data.get("name");
                    // Gender becomes a string code: a value equal to 男 gives 1, and any other
                    // value, including a missing one, gives 0. The other fields are passed exactly
                    // as the map returns them and may be null.
                    bindUserWx(data.get("openid"),weChatname,"男".equals(data.get("gender")) ? "1" : "0" ,data.get("language"),data.get("city"),data.get("province"),data.get("country"),data.get("profile_image_url"), data.get("unionid"));   //绑定微信
                }else {
                    CommonUtils.showToast(R.string.bundle_defeated);
                }
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                Logger.i("获取微信授权信息失败   "+t.getMessage());
                CommonUtils.showToast(R.string.bundle_defeated);
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                Logger.i("获取微信授权信息取消   ");
            }
        });
    }

    /**
     * Posts the profile together with the current user's id to link the account on the server.
     * Success needs a non-null body whose errorCode is 0; a missing errorCode reads as -1 and
     * counts as failure. The loading indicator is closed before either outcome.
     */
    private void bindUserWx(String devopenId, String nickname , String sex, String language, String city, String province,
                            String country, String headimgurl, String unionId) {
        CommonUtils.showLoading(getActivity());

        String url = "https://api.example/kkServer20//user/login/wx";
        RequestParams params = new RequestParams();
        params.put("uid",""+ PersonalManager.getInstance().getUserInfo().getId());
        params.put("devopenId",devopenId);
        params.put("nickname",nickname);
        params.put("sex",sex);
        params.put("language",language);
        params.put("city",city);
        params.put("province",province);
        params.put("country",country);
        params.put("headimgurl",headimgurl);
        params.put("unionId",unionId);
        HttpControl.getInstance().requestJson(HttpControl.Method.POST, url, params, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int httpCode, JSONObject jo) {
                CommonUtils.closeLoading();
                if (jo != null && jo.optInt("errorCode", -1) == 0) {
                    tv_wechat_name.setText(weChatname);
                    isBundleFlag = true;
                    tv_bundle_wechat.setText(R.string.relieve_bound);
                    ll_bundle_wechat_view.setVisibility(View.GONE);
                    ll_finished_wechat_view.setVisibility(View.VISIBLE);
                    CommonUtils.showToast(R.string.bundle_succeed);
                } else {
                    CommonUtils.showToast(R.string.bundle_defeated);
                }
            }
        });
    }

    /**
     * Sends a DELETE to the same endpoint used for binding, identified only by the user id. When
     * errorCode is 0 it resets the view to the unbound panel and clears the shown name.
     */
    private void unbindUserWx() {
        CommonUtils.showLoading(getActivity());

        String url = "https://api.example/kkServer20//user/login/wx";
        RequestParams params = new RequestParams();
        params.put("uid",""+ PersonalManager.getInstance().getUserInfo().getId());
        HttpControl.getInstance().requestJson(HttpControl.Method.DELETE, url, params, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int httpCode, JSONObject jo) {
                CommonUtils.closeLoading();
                if (jo != null && jo.optInt("errorCode", -1) == 0) {
                    CommonUtils.showToast(R.string.unbundle_succeed);
                    tv_wechat_name.setText("");
                    isBundleFlag = false;
                    tv_bundle_wechat.setText(R.string.bundle_wechat);
                    ll_bundle_wechat_view.setVisibility(View.VISIBLE);
                    ll_finished_wechat_view.setVisibility(View.GONE);
                } else {
                    CommonUtils.showToast(R.string.unbundle_defeat);
                }
            }
        });
    }

    /**
     * Sends the current bind state and name to PersonalFragment through its static handler as
     * message what 4, so that page can refresh, and then pops this fragment.
     */
    private void goBack() {
        Message message = new Message();
        message.what = 4;
        Bundle bundle = new Bundle();
        bundle.putBoolean("isBundleFlag",isBundleFlag);
        bundle.putString("weChatname",weChatname);
        message.setData(bundle);
        PersonalFragment.mHandler.sendMessage(message);
        FragmentControl.getInstance().goBack(getActivity());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same goBack path as the title bar button, so PersonalFragment is
        // informed of changes whichever way the user leaves.
        goBack();
        return false;
    }
}
