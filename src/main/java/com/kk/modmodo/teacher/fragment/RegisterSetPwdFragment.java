/*
 * Second registration step: it takes the phone and SMS code passed as "data1" and "data2" and has
 * the user enter a password twice. It then posts verifyCode, phone and password to the server.
 * checkInput decides whether a request is sent at all, and setPwd disables Next until the response
 * callback runs. A response with errorCode 0 stores the returned tid and token in
 * PersonalManager's user info, saves the phone and password, and opens the profile-completion
 * activity. It then finishes the host activity. A button toggles both fields between hidden and
 * visible password input.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;
import com.kk.modmodo.teacher.utils.HttpControl;

import org.json.JSONObject;

public class RegisterSetPwdFragment extends BaseFragment implements View.OnClickListener {

	private LinearLayout mLlBack;//返回
	private EditText mEtPwd;//密码
	private EditText mEtConfirmPwd;//确认密码
	private ImageButton mIbPwdStatus;//显示密码
	private Button mBtStep;//下一步
	private TextView mTvAgreement;//协议
	
	/**
	 * False while the password is hidden; starts false, so the first tap reveals the text.
	 */
	private boolean mPwdStatus;//密码显示隐藏
	
	private String mPhone;//手机号码
	private String mSmsCode;//短信验证码
	private TextView mTvHint;//提示

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		mViewFragment = inflater.inflate(R.layout.kk_fragment_register_set_pwd, container, false);
		
		Bundle bundle = getArguments();
		
		if(bundle != null) {
			mPhone = bundle.getString("data1", "");
			mSmsCode = bundle.getString("data2", "");
		}
		
		initView();
		
		return mViewFragment;
	}

	private void initView() {
		
		mLlBack = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_back);
		mLlBack.setOnClickListener(this);
		
		mIbPwdStatus = (ImageButton) mViewFragment.findViewById(R.id.kk_iv_pwd_status);
		mIbPwdStatus.setOnClickListener(this);

		mEtPwd = (EditText) mViewFragment.findViewById(R.id.kk_et_pwd);
		mEtConfirmPwd = (EditText) mViewFragment.findViewById(R.id.kk_et_confirm_pwd);
		
		addTextChangedListener();
		
		mBtStep = (Button) mViewFragment.findViewById(R.id.kk_bt_step);
		mBtStep.setOnClickListener(this);

		mTvAgreement = (TextView) mViewFragment.findViewById(R.id.kk_tv_agreement);
		mTvAgreement.setOnClickListener(this);
		setAgreementText();

		//提示
		mTvHint = (TextView) mViewFragment.findViewById(R.id.kk_tv_hint);
	}
	
	private void setAgreementText() {

		String agreement = CommonUtils.getString(R.string.kk_register_agreement);
		SpannableString ss = CommonUtils.getSpannableString(agreement, 7, agreement.length(), CommonUtils.getColor(R.color.kk_main_tab_checked));
		mTvAgreement.setText(ss);
	}
	
	/**
	 * 添加EditText监听
	 */
	private void addTextChangedListener(){
		
		// Only the confirm field drives the Next button, enabled at 6 or more characters; editing
		// just the first password field doesn't change its state.
		mEtConfirmPwd.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				if(!TextUtils.isEmpty(s) && s.length() >= 6) {
					mBtStep.setEnabled(true);
				} else {
					mBtStep.setEnabled(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}
	
	@Override
	public void onClick(View v) {
		
		if(v == mBtStep) {//下一步
		
			// Both values are trimmed, so surrounding spaces neither count toward the length rule
			// nor break the equality check.
			String pwd = mEtPwd.getText().toString().trim();
			String confirmPwd = mEtConfirmPwd.getText().toString().trim();
			
			if(checkInput(pwd, confirmPwd)) {
				if(CommonUtils.isNetworkAvailable()) {
					setPwd(pwd);
				} else {
					CommonUtils.showToast(R.string.kk_net_error);
				}
			}
		} else if(v == mLlBack) {//返回
			FragmentControl.getInstance().goBack(getActivity());
		} else if(v == mTvAgreement) {//用户协议
			Bundle bundle = new Bundle();
			bundle.putString("data", "http://m.teacher-app.example/m/argument_2.html");
			bundle.putString("data1", CommonUtils.getString(R.string.kk_agreement));
			FragmentControl.getInstance().changeFragment(getActivity(), new WebFragment(), true, bundle);
		} else if(v == mIbPwdStatus) {//显示密码
			
			if(mPwdStatus) {//隐藏密码
				// setEtInputType changes both fields together, so the password and its
				// confirmation are always shown or hidden alike.
				setEtInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mIbPwdStatus.setImageResource(R.drawable.kk_homework_hide_postil);
			} else {//显示密码
				setEtInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				mIbPwdStatus.setImageResource(R.drawable.kk_homework_show_postil);
			}
		
			mPwdStatus = !mPwdStatus;
		}
	}
	
	private void setEtInputType(int type) {
		
		mEtPwd.setInputType(type);
		mEtConfirmPwd.setInputType(type);
	}
	
	private boolean checkInput(String pwd, String confirmPwd) {

		boolean result = false;
		// Checks run in a fixed order and only the first failure sets the hint: empty password,
		// shorter than 6, rejected by CommonUtils.checkPwd, empty confirmation, then mismatch;
		// e.g. "abc" fails on length before checkPwd is called.
		if (TextUtils.isEmpty(pwd)) {
			setHint(CommonUtils.getString(R.string.kk_hint_pwd));
		} else if (pwd.length() < 6) {
			setHint(CommonUtils.getString(R.string.kk_hint_pwd_len));
		} else if (!CommonUtils.checkPwd(pwd)) {
			setHint(CommonUtils.getString(R.string.kk_hint_pwd_error));
		} else if (TextUtils.isEmpty(confirmPwd)) {
			setHint(CommonUtils.getString(R.string.kk_hint_pwd1));
		} else if (!pwd.equals(confirmPwd)) {
			setHint(CommonUtils.getString(R.string.kk_hint_pwd_different));
		} else {
			result = true;
		}
		
		return result;
	}
	
	private void setHint(String hint) {
		
		if(TextUtils.isEmpty(hint)) {
			mTvHint.setVisibility(View.INVISIBLE);
		} else {
			mTvHint.setVisibility(View.VISIBLE);
			mTvHint.setText(hint);
		}
	}
	
	//设置密码
	private void setPwd(final String pwd) {
		
		CommonUtils.showLoading(getActivity());
		// Next is disabled while the request is pending so it can't be sent twice; the callback
		// re-enables it whatever the outcome.
		mBtStep.setEnabled(false);

		RequestParams params = new RequestParams();
		params.add("verifyCode", mSmsCode);
		params.add("phone", mPhone);
		params.add("password", pwd);
		
		HttpControl.getInstance().requestJson("https://teacher-app.example/kkServer20/teacher", params,
				new HttpControl.JsonResponseListener() {

					@Override
					public void onResult(int statusCode, JSONObject jsonObject) {

						CommonUtils.closeLoading();
						mBtStep.setEnabled(true);
						
						// A null body is reported as a network error; a body without errorCode
						// reads as -1 and falls to the failure toast, as does any non-zero code.
						if(jsonObject == null) {
							CommonUtils.showToast(R.string.kk_net_error);
						} else {
							JSONObject contentJo;
							int errorCode = jsonObject.optInt("errorCode", -1);
							switch (errorCode) {
								case 0://注册成功
									contentJo = jsonObject.optJSONObject("content");
									//设置用户信息
									PersonalManager.getInstance().getUserInfo().setId(contentJo.optInt("tid"));
									PersonalManager.getInstance().getUserInfo().setToken(contentJo.optString("token"));
									PersonalManager.getInstance().saveAccountAndPwd(mPhone, pwd);
									// User info and saved credentials are written before this
									// check, so they are kept even if the fragment has already
									// left its activity when the response arrives.
									if (getActivity() == null) {
										return;
									}
									//完善个人信息界面
									ActivityControl.getInstance().startPerfectInfoActivity(getActivity(), false);
									//关闭当前界面
									getActivity().finish();
									break;
									
								default:
									CommonUtils.showToast(R.string.kk_set_pwd_failed);
									break;
							}
						}
					}
		});
	}

}
