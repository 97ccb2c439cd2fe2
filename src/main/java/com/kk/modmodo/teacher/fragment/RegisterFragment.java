/*
 * First step of teacher registration: it collects a phone number and a six-character SMS code,
 * then opens RegisterSetPwdFragment with both. An optional "data" argument pre-fills the phone
 * field. Tapping send stores the number in mPrePhone and asks PersonalManager.isTeacher to act on
 * it with the send button. checkInput then rejects a later Next press if the phone field no longer
 * matches that stored number. Text watchers switch the send, clear and Next controls as the user
 * types, and a post-layout pass aligns the phone icon with the SMS icon.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;

/**
 * 注册页面1
 */
public class RegisterFragment extends BaseFragment implements View.OnClickListener {

	private LinearLayout mLlBack;//返回
	private ImageView mIvPhone;//手机图标
	private ImageView mIvSms;//短信验证图标
	private ImageButton mIbDelPhone;//删除手机号码
	private EditText mEtPhone;//手机号码
	private EditText mEtSms;//短信验证
	private Button mBtSendSms;//发送短信
	private Button mBtStep;//下一步
	private TextView mTvAgreement;//协议
	
	/**
	 * Phone number passed in through the "data" argument; it is only used to pre-fill the phone
	 * field.
	 */
	private String mPhone;//手机号码
	/**
	 * Number that last passed checkInput on a send-SMS tap; empty until the first send, so Next
	 * accepts any non-empty number before that.
	 */
	private String mPrePhone;//上一次判断成功的手机号码 
	/**
	 * Measured icon widths, reset to 0 in initView and filled by the posted runnables; 0 means not
	 * measured yet.
	 */
	private int mIvPhoneWidth;
	private int mIvSmsWidth;
	private TextView mTvHint;//提示

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		mViewFragment = inflater.inflate(R.layout.kk_fragment_register, container, false);
		
		Bundle bundle = getArguments();
		
		if(bundle != null) {
			mPhone = bundle.getString("data", "");
		}
		
		initView();
		
		return mViewFragment;
	}
	
	@Override
	public void onDestroyView() {

		super.onDestroyView();
		
		// The send button handed to PersonalManager.isTeacher belongs to this view, so
		// PersonalManager's timer is cancelled when the view is torn down.
		PersonalManager.getInstance().cancelTimer();
	}

	private void initView() {
		
		mLlBack = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_back);
		mLlBack.setOnClickListener(this);
		
		mIvPhone = (ImageView) mViewFragment.findViewById(R.id.kk_iv_phone);
		mIvSms = (ImageView) mViewFragment.findViewById(R.id.kk_iv_sms);

		mEtPhone = (EditText) mViewFragment.findViewById(R.id.kk_et_phone);
		mEtSms = (EditText) mViewFragment.findViewById(R.id.kk_et_sms);
		
		mBtSendSms = (Button) mViewFragment.findViewById(R.id.kk_bt_send_sms);
		mBtSendSms.setOnClickListener(this);
		mIbDelPhone = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_del_phone);
		mIbDelPhone.setOnClickListener(this);

		mBtStep = (Button) mViewFragment.findViewById(R.id.kk_bt_step);
		mBtStep.setOnClickListener(this);
		
		mTvAgreement = (TextView) mViewFragment.findViewById(R.id.kk_tv_agreement);
		mTvAgreement.setOnClickListener(this);
		setAgreementText();

		//提示
		mTvHint = (TextView) mViewFragment.findViewById(R.id.kk_tv_hint);
		
		// The watchers are attached before the pre-fill below, so setText triggers onTextChanged
		// and a pre-filled number enables the send button and shows the clear button.
		addTextChangedListener();
		
		if (!TextUtils.isEmpty(mPhone)) {
			mEtPhone.setText(mPhone);
		}
		
		mIvPhoneWidth = 0;
		mIvSmsWidth = 0;
		// Widths are only known after layout, so measuring is deferred with post.
		setViewPost();
	}
	
	private void setAgreementText() {

		String agreement = CommonUtils.getString(R.string.kk_register_agreement);
		// Colours the text from index 7 to its end with the checked-tab colour, leaving the first
		// seven characters in the default colour.
		SpannableString ss = CommonUtils.getSpannableString(agreement, 7, agreement.length(), CommonUtils.getColor(R.color.kk_main_tab_checked));
		mTvAgreement.setText(ss);
	}

	/**
	 * 添加EditText监听
	 */
	private void addTextChangedListener(){
		
		mEtPhone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Any non-empty number hides the hint and enables sending; an empty field disables
				// sending and hides the clear button but keeps its space with INVISIBLE.
				if(!TextUtils.isEmpty(s)) {
					setHint(null);
					mBtSendSms.setEnabled(true);
					mIbDelPhone.setVisibility(View.VISIBLE);
				} else {
					mBtSendSms.setEnabled(false);
					mIbDelPhone.setVisibility(View.INVISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		mEtSms.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Next is enabled only when the code is exactly 6 characters long; 5 or 7
				// characters both disable it.
				if(!TextUtils.isEmpty(s) && s.length() == 6) {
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
	
	private void setViewPost() {
		
		// Each runnable records one width and then calls setIvPhoneMargin, which does nothing
		// until both widths are set, so either may run first.
		mIvPhone.post(new Runnable() {
			
			@Override
			public void run() {
				mIvPhoneWidth = mIvPhone.getWidth();
				setIvPhoneMargin();
			}
		});
		
		mIvSms.post(new Runnable() {
			
			@Override
			public void run() {
				mIvSmsWidth = mIvSms.getWidth();
				setIvPhoneMargin();
			}
		});
	}
	
	private void setIvPhoneMargin() {
		
		if(mIvPhoneWidth <= 0 || mIvSmsWidth <= 0) {
			return;
		}

		// Pads the phone icon on both sides so it fills the SMS icon's width, e.g. SMS 48px and
		// phone 40px give a difference of 8 and a 4px margin on each side; if the phone icon is as
		// wide or wider, nothing changes.
		int temp = mIvSmsWidth - mIvPhoneWidth;
		
		if(temp > 0) {
			int margin = temp/2;
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mIvPhone.getLayoutParams();
			params.leftMargin = margin;
			params.rightMargin = margin;
			mIvPhone.requestLayout();
		}
	}
	
	@Override
	public void onClick(View v) {
		
		// Next does not check the network; it only validates the phone and forwards the trimmed
		// number and code.
		if(v == mBtStep) {//下一步
			String phone = mEtPhone.getText().toString().trim();
			String code = mEtSms.getText().toString().trim();
			
			if(checkInput(phone)) {
				goSetPwd(phone, code);
			}

		} else if(v == mBtSendSms) {//发送短信
		
			String phone = mEtPhone.getText().toString().trim();
			
			// Clearing mPrePhone first makes checkInput skip the "different number" test, so a new
			// number can always be sent; it is set only if that number passes.
			mPrePhone = "";
			if(checkInput(phone)) {
				mPrePhone = phone;
				if(CommonUtils.isNetworkAvailable()) {
					// The SMS request is only made when a network is available; otherwise a toast
					// is shown and mPrePhone keeps the number.
					PersonalManager.getInstance().isTeacher(phone, mBtSendSms, this, true);
				}else {
					CommonUtils.showToast(R.string.kk_net_error);
				}
			}
		} else if(v == mLlBack) {//返回
			FragmentControl.getInstance().goBack(getActivity());
		} else if(v == mTvAgreement) {//用户协议
			// WebFragment receives the agreement page address as "data" and the agreement string
			// resource as "data1".
			Bundle bundle = new Bundle();
			bundle.putString("data", "http://m.teacher-app.example/m/argument_2.html");
			bundle.putString("data1", CommonUtils.getString(R.string.kk_agreement));
			FragmentControl.getInstance().changeFragment(getActivity(), new WebFragment(), true, bundle);
		} else if(v == mIbDelPhone) {//删除手机号码
			mEtPhone.setText("");
		}
	}
	
	private boolean checkInput(String phone) {

		boolean result = false;
		if (TextUtils.isEmpty(phone)) {
			setHint(CommonUtils.getString(R.string.kk_hint_phone));
		} else if (!TextUtils.isEmpty(mPrePhone) && !mPrePhone.equals(phone)) {
			setHint(CommonUtils.getString(R.string.kk_hint_phone_different));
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
	
	//进入设置密码界面
	private void goSetPwd(String phone, String code) {
		
		Bundle bundle = new Bundle();
		// Keys "data1" and "data2" are the ones RegisterSetPwdFragment reads for the phone and SMS
		// code.
		bundle.putString("data1", phone);
		bundle.putString("data2", code);
		FragmentControl.getInstance().changeFragment(getActivity(), new RegisterSetPwdFragment(), true, bundle);
	}

}
