/*
 * Shows a fading splash image while trying an automatic login with cached credentials, then routes
 * to the next screen when the fade ends. login decrypts the stored phone and password and, if both
 * are present, posts a password login; on success it fills the shared user info and requests the
 * teacher record, and only when that also succeeds sets isLoginSucc. The animation-end callback
 * reads mShowGuide and isLoginSucc at that moment, so a login still in flight counts as not logged
 * in.
 */
package com.kk.modmodo.teacher.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
import com.kk.modmodo.teacher.personal.BDPushManager;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.AESEncryptor;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.HttpControl;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    private ImageView mIvSplash = null;
    private Animation mAnimAlphaIn = null;
    private boolean mShowGuide;
    private boolean isLoginSucc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kk_activity_splash);
        // When true, routing skips the guide and depends on the login result; when false the guide
        // screen is started and told the login result.
        mShowGuide = SharedPreferencesHelper.getInstance().getBoolean("showGuide");
        // Started before the animation so both requests can finish while the splash fades in.
        login();
        initView();

        BDPushManager.getInstance().startWork(getApplicationContext());
    }

    private void initView() {

        mIvSplash = (ImageView) findViewById(R.id.kk_iv_splash);
        mAnimAlphaIn = AnimationUtils.loadAnimation(this, R.anim.kk_alpha_in);
        mIvSplash.startAnimation(mAnimAlphaIn);
        mAnimAlphaIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Example: guide flag true, login done and status 0 opens the profile completion
                // screen; any other status opens the main screen; no login opens the login screen.
                if (mShowGuide) {
                    if (isLoginSucc) {
                        if (PersonalManager.getInstance().getUserInfo().getStatus() == 0) {
                            ActivityControl.getInstance().startPerfectInfoActivity(SplashActivity.this, false);
                        } else {
                            ActivityControl.getInstance().startMainActivity(SplashActivity.this);
                        }
                    } else {
                        ActivityControl.getInstance().startLoginActivity(SplashActivity.this);
                    }
                } else {
                    ActivityControl.getInstance().startGuideActivity(SplashActivity.this, isLoginSucc);
                }

                // Finishes in every branch, so back never returns to the splash.
                finish();
            }
        });
    }

    private void login() {
        // Both decrypted values must be non-empty, otherwise no request is made and isLoginSucc
        // stays false.
        final String cachePhone = AESEncryptor.decrypt(SharedPreferencesHelper.getInstance().getString("phone"));
        final String cachePwd = AESEncryptor.decrypt(SharedPreferencesHelper.getInstance().getString("pwd"));
        if (!TextUtils.isEmpty(cachePhone) && !TextUtils.isEmpty(cachePwd)) {
            RequestParams params = new RequestParams();
            params.add("password", cachePwd);
            // The phone goes in the path and the password as a parameter.
            HttpControl.getInstance().requestJson("https://server.example/kkServer20/teacher/login/pwd/" + cachePhone, params, new HttpControl.JsonResponseListener() {
                @Override
                public void onResult(int statusCode, JSONObject jsonObject) {
                    // Ignores the reply once the activity is finishing, e.g. after the animation
                    // already routed away.
                    if (isFinishing()) {
                        return;
                    }
                    if (jsonObject != null) {
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if (errorCode == 0) {
                            PersonalManager.getInstance().getUserInfo().setPhone(cachePhone);
                            PersonalManager.getInstance().getUserInfo().setPwd(cachePwd);
                            PersonalManager.getInstance().setUserInfoByJson(jsonObject);
                            PersonalManager.getInstance().getData();

                            // Uses the id just filled from the login response.
                            HttpControl.getInstance().requestJson(String.format("https://server.example/kkServer20/teacher/" + PersonalManager.getInstance().getUserInfo().getId()),
                                    new HttpControl.JsonResponseListener() {
                                        @Override
                                        public void onResult(int statusCode, JSONObject jsonObject) {
                                            if (jsonObject != null && jsonObject.optInt("errorCode", -1) == 0) {
                                                JSONObject contentJo = jsonObject.optJSONObject("content");
                                                // content and teacher are assumed present when
                                                // errorCode is 0; a missing status object leaves the
                                                // stored status unchanged.
                                                JSONObject teacherJo = contentJo.optJSONObject("teacher");
                                                JSONObject statusJo = teacherJo.optJSONObject("status");
                                                if (statusJo != null) {
                                                    PersonalManager.getInstance().getUserInfo().setStatus(statusJo.optInt("status"));
                                                }

                                                PersonalManager.getInstance().getUserInfo().setOgnId(teacherJo.optInt("ognId"));
                                                PersonalManager.getInstance().getUserInfo().setAssess(contentJo.optInt("assess"));
                                                PersonalManager.getInstance().getUserInfo().setMaster(contentJo.optBoolean("master", false));

                                                // Set only after both requests succeed, so a failure
                                                // in either leaves routing on the logged-out path.
                                                isLoginSucc = true;
                                            }
                                        }
                                    });


                        }
                    }
                }
            });
        }

    }
}
