/*
 * Second screen of the password reset flow. It receives the phone number and SMS verification code
 * from the fragment arguments "data1" and "data2", then takes a new password and its confirmation.
 * The submit button is enabled only while the confirmation field holds at least 6 characters.
 * checkInput then validates both fields in a fixed order before resetPwd sends a PUT carrying the
 * code and the password. On success the stored password is cleared, the login screen is started,
 * and the host activity's finishBackgroundActivity is called.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.activity.BaseActivity;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;
import com.kk.modmodo.teacher.utils.HttpControl;

import org.json.JSONObject;

public class ResetPasswordBFragment extends BaseFragment implements
		View.OnClickListener {

	private EditText mEtNewPwd;
	private EditText mEtConfirmNewPwd;
	private TextView mTvHint;
	private Button mBtResetPwd;
	private ImageButton mIbBack;
	
	private ImageButton mIbPwdStatus;
	private boolean mPwdStatus; // false 隐藏 true 显示
	
	private String mPhone;
	private String mSmsCode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mViewFragment = inflater.inflate(R.layout.kk_fragment_reset_pwd_b,
				container, false);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Both values default to empty when the key is missing. Without arguments at all they
			// stay null, and resetPwd sends whatever is held.
			mPhone = bundle.getString("data1", "");
			mSmsCode = bundle.getString("data2", "");
		}
		initView();
		return mViewFragment;
	}

	private void initView() {
		TextView tvTitle = (TextView) mViewFragment
				.findViewById(R.id.kk_tv_title);
		tvTitle.setText(R.string.kk_title_reset_pwd);
		mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
		mIbBack.setOnClickListener(this);
		
		mEtNewPwd = (EditText) mViewFragment.findViewById(R.id.kk_et_new_pwd);
		mEtConfirmNewPwd = (EditText) mViewFragment
				.findViewById(R.id.kk_et_confirm_new_pwd);
		mTvHint = (TextView) mViewFragment.findViewById(R.id.kk_tv_hint);
		mIbPwdStatus = (ImageButton) mViewFragment.findViewById(R.id.kk_iv_pwd_status);
		mIbPwdStatus.setOnClickListener(this);
		
		mBtResetPwd = (Button) mViewFragment.findViewById(R.id.kk_bt_step);
		mBtResetPwd.setOnClickListener(this);
		addTextChangedListener();
	}

	/**
	 * 设置密码输入框类型
	 */
	private void setEtInputType(int type) {
		mEtNewPwd.setInputType(type);
		mEtConfirmNewPwd.setInputType(type);
	}
	
	private void addTextChangedListener() {
		mEtConfirmNewPwd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only the confirmation field enables the button, and a 6-character minimum is the
				// only test. Whether the two passwords match is checked later in checkInput.
				if (TextUtils.isEmpty(s) || s.length() < 6) {
					mBtResetPwd.setEnabled(false);
				} else {
					mBtResetPwd.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == mBtResetPwd) {
			// Both values are trimmed before validation and sending, so leading or trailing spaces
			// never count toward the 6-character minimum.
			String newPwd = mEtNewPwd.getText().toString().trim();
			String confirmNewPwd = mEtConfirmNewPwd.getText().toString().trim();
			if (checkInput(newPwd, confirmNewPwd)) {
				if (CommonUtils.isNetworkAvailable()) {
					resetPwd(newPwd);
				} else {
					CommonUtils.showToast(R.string.kk_net_error);
				}
			}
		} else if (v == mIbBack) {
			FragmentControl.getInstance().goBack(getActivity());
		} else if (v == mIbPwdStatus) {
			// The image and input type are chosen from the old state before it flips. When
			// passwords are shown, a tap masks them and shows the hide icon.
			if (mPwdStatus) {
				setEtInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mIbPwdStatus.setImageResource(R.drawable.kk_homework_hide_postil);
			} else {
				setEtInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				mIbPwdStatus.setImageResource(R.drawable.kk_homework_show_postil);
			}
			mPwdStatus = !mPwdStatus;
		}
	}

	/**
	 * Checks run in order and only the first failure is shown. Example: "abc" stops at the length
	 * hint; "abcdef" with confirmation "abcdeg" passes the first checks only if
	 * CommonUtils.checkPwd accepts it, then stops at the mismatch hint.
	 */
	private boolean checkInput(String newPwd, String confirmNewPwd) {
		boolean isSuccess = false;
		if (TextUtils.isEmpty(newPwd)) {
			setHint(CommonUtils.getString(R.string.kk_hint_new_pwd));
		} else if (newPwd.length() < 6) {
			setHint(CommonUtils.getString(R.string.kk_hint_pwd_len1));
		} else if (!CommonUtils.checkPwd(newPwd)) {
			setHint(CommonUtils.getString(R.string.kk_hint_pwd_error1));
		} else if (TextUtils.isEmpty(confirmNewPwd)) {
			setHint(CommonUtils.getString(R.string.kk_hint_confirm_new_pwd));
		} else if (!newPwd.equals(confirmNewPwd)) {
			setHint(CommonUtils.getString(R.string.kk_hint_pwd_different));
		} else {
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * An empty hint hides the label but keeps its space in the layout, because it uses INVISIBLE
	 * rather than GONE.
	 */
	private void setHint(String hint) {
		if (TextUtils.isEmpty(hint)) {
			mTvHint.setVisibility(View.INVISIBLE);
		} else {
			mTvHint.setVisibility(View.VISIBLE);
			mTvHint.setText(hint);
		}
	}
	
	private void resetPwd(String pwd) {
		CommonUtils.showLoading(getActivity());
		// The activity is captured before the request, so the callback uses this reference instead
		// of calling getActivity() again later.
		final BaseActivity activity = (BaseActivity) getActivity();
		// Disabled while the request is in flight so a second tap cannot send a duplicate PUT. The
		// callback re-enables it whatever the outcome.
		mBtResetPwd.setEnabled(false);
		RequestParams params = new RequestParams();
		params.add("verifyCode", mSmsCode);
		params.add("password", pwd);
		
		HttpControl.getInstance().requestJson(HttpControl.Method.PUT,
			"https://server.example/kkServer20/teacher/pwd/" + mPhone, params,
				new HttpControl.JsonResponseListener() {
				@Override
				public void onResult(int statusCode, JSONObject jsonObject) {
					CommonUtils.closeLoading();
					mBtResetPwd.setEnabled(true);
					// A null reply is reported as a network error. A reply without errorCode falls
					// through to the failure toast, because the code defaults to -1.
					if (jsonObject == null) {
						CommonUtils.showToast(R.string.kk_net_error);
					} else {
						int errorCode = jsonObject.optInt("errorCode", -1);
						if (errorCode == 0) {
							CommonUtils.showToast(R.string.kk_hint_update_pwd_succ);
							// The stored password is cleared before the login screen opens, so the
							// old password is not offered again there.
							PersonalManager.getInstance().clearPwd();
							ActivityControl.getInstance().startLoginActivity(activity);
							activity.finishBackgroundActivity();
						} else {
							CommonUtils.showToast(R.string.kk_hint_forget_pwd_failed1);
						}
					}
				}
		});
	}

}
