/*
 * Runs a login screen with two modes, account plus password and phone plus SMS code, chosen by the
 * isAccountLogin flag. The flag decides which of two stacked panels is visible and which text
 * watchers react. onCreateView inflates the layout, initView binds views, prefills the cached
 * phone and ends with setViewStatus to sync button states, and then permissions are requested. The
 * watchers keep the clear buttons, the send-SMS button and the login button in step with the
 * input, and onClick validates and dispatches to loginByAccount or loginByPhoneCode. Each login
 * stores the user data in PersonalManager on success, then a second request fetches the teacher
 * record to choose the next screen.
 */
package com.kk.modmodo.teacher.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.AESEncryptor;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;

import org.json.JSONObject;

/**
 * 账号登录
 */
public class AccountLoginFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * The two mode panels; setViewStatus shows one and sets the other INVISIBLE, so both keep
	 * their layout space.
	 */
	private LinearLayout mLlLoginAccount, mLlLoginPhone;

	private EditText mEtAccount, mEtPwd;
	private ImageButton mIbDelPhone, mIbPwdStatus;
	private TextView mTvHint, mTvHint1;
	private Button mBtLogin, mBtForgetPwd, mBtRegister, mBtChangeAccount, mBtChangePhone, mBtSendSms;
	/**
	 * Tracks whether the password field was last switched to visible text; it starts false, so the
	 * first tap on the eye button takes the visible-password branch.
	 */
	private boolean mPwdStatus;

	private EditText mEtPhone, mEtSms;
	private ImageButton mIbDelPhone1;
	private ImageView mIvPhone, mIvSms;
	/**
	 * True selects account mode; all four text watchers check it, so edits in the hidden panel's
	 * fields never touch the shared login button.
	 */
	private boolean isAccountLogin = true;
	/**
	 * Phone number for which a code was last requested; once set, checkInput1 refuses a login with
	 * a different number.
	 */
	private String mPrePhone;

	/**
	 * Icon widths in pixels, read after layout by posted runnables; zero means not yet measured.
	 */
	private int mIvPhoneWidth, mIvSmsWidth;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The root is kept in mViewFragment, which initView uses for every findViewById, so
		// inflation must come first.
		mViewFragment = inflater.inflate(R.layout.kk_fragment_account_login, container, false);

		initView();
		initSharePermission();

		return mViewFragment;
	}

	/**
	 * Requested together under request code 100 by initSharePermission.
	 */
	private String[] mPermissionList = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
			Manifest.permission.READ_LOGS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.SET_DEBUG_APP, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.CAMERA};

	/**
	 * Acts only when write access to external storage is not granted; both branches of the
	 * rationale test request the whole mPermissionList with the same code.
	 */
	private void initSharePermission() {
		int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					getActivity(),
					Manifest.permission.READ_CONTACTS)) {
				ActivityCompat.requestPermissions(
						getActivity(),
						mPermissionList, 100);
			} else {
				ActivityCompat.requestPermissions(
						getActivity(),
						mPermissionList,
						100);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The PersonalManager singleton outlives this fragment's views, so its timer is cancelled
		// when the view is torn down.
		PersonalManager.getInstance().cancelTimer();
	}

	private void initView() {
		mLlLoginAccount = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_login_account);
		mLlLoginPhone = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_login_phone);
		mEtAccount = (EditText) mViewFragment.findViewById(R.id.kk_et_account);
		mEtPwd = (EditText) mViewFragment.findViewById(R.id.kk_et_pwd);
		mIbPwdStatus = (ImageButton) mViewFragment.findViewById(R.id.kk_iv_pwd_status);
		mIbPwdStatus.setOnClickListener(this);
		mIbDelPhone = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_del_phone);
		mIbDelPhone.setOnClickListener(this);
		mIbDelPhone1 = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_del_phone1);
		mIbDelPhone1.setOnClickListener(this);

		// Account watchers are attached before the cached phone is set at the later setText, so
		// that call runs the watcher; mTvHint must be bound first because the watcher calls
		// setHint(null).
		addTextChangedListener();

		mTvHint = (TextView) mViewFragment.findViewById(R.id.kk_tv_hint);
		mBtLogin = (Button) mViewFragment.findViewById(R.id.kk_bt_login);
		mBtLogin.setOnClickListener(this);
		mBtForgetPwd = (Button) mViewFragment.findViewById(R.id.kk_bt_forget_pwd);
		mBtForgetPwd.setOnClickListener(this);
		mBtRegister = (Button) mViewFragment.findViewById(R.id.kk_bt_register);
		mBtRegister.setOnClickListener(this);
		mBtChangeAccount = (Button) mViewFragment.findViewById(R.id.kk_bt_change_account);
		mBtChangeAccount.setOnClickListener(this);
		mBtChangePhone = (Button) mViewFragment.findViewById(R.id.kk_bt_change_phone);
		mBtChangePhone.setOnClickListener(this);

		// The phone is stored encrypted in shared preferences under "phone"; the decrypted value
		// prefills both the account field and the phone field.
		String cachePhone = AESEncryptor.decrypt(SharedPreferencesHelper.getInstance().getString("phone"));
		mEtAccount.setText(cachePhone);

		mIvPhone = (ImageView) mViewFragment.findViewById(R.id.kk_iv_phone);
		mIvSms = (ImageView) mViewFragment.findViewById(R.id.kk_iv_sms);
		mEtPhone = (EditText) mViewFragment.findViewById(R.id.kk_et_phone);
		mEtSms = (EditText) mViewFragment.findViewById(R.id.kk_et_sms);
		mTvHint1 = (TextView) mViewFragment.findViewById(R.id.kk_tv_hint1);
		mBtSendSms = (Button) mViewFragment.findViewById(R.id.kk_bt_send_sms);
		mBtSendSms.setOnClickListener(this);
		mBtLogin = (Button) mViewFragment.findViewById(R.id.kk_bt_login);
		mBtLogin.setOnClickListener(this);
		mIbDelPhone = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_del_phone);
		mIbDelPhone.setOnClickListener(this);
		mBtForgetPwd = (Button) mViewFragment.findViewById(R.id.kk_bt_forget_pwd);
		mBtForgetPwd.setOnClickListener(this);

		// Phone watchers are attached before mEtPhone gets the cached number, but isAccountLogin
		// is still true, so that setText leaves the send button alone until setViewStatus runs for
		// phone mode.
		addTextChangedListener1();

		mEtPhone.setText(cachePhone);

		// Zero keeps setIvPhoneMargin inert until both posted measurements arrive.
		mIvPhoneWidth = 0;
		mIvSmsWidth = 0;
		setViewPost();

		// In debug builds the decrypted cached password is also prefilled.
		if (Logger.isDebug()) {
			// 测试使用
			String cachePwd = AESEncryptor.decrypt(SharedPreferencesHelper.getInstance().getString("pwd"));
			mEtPwd.setText(cachePwd);
		}

		// Runs last so that visibility and enablement reflect the prefilled text; a cached phone
		// with an empty password shows the clear button but leaves login disabled.
		setViewStatus();
	}

	/**
	 * getWidth is nonzero only after layout, so each icon posts its own read; whichever runnable
	 * runs second finds both widths set and applies the margin.
	 */
	private void setViewPost() {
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

	/**
	 * Centers the phone icon in the width of the wider SMS icon by splitting the difference across
	 * both side margins: SMS 60 px and phone 40 px give temp 20 and 10 px on each side. If the
	 * phone icon is as wide or wider, nothing changes. The cast requires the icon's parent to be a
	 * LinearLayout.
	 */
	private void setIvPhoneMargin() {
		if (mIvPhoneWidth > 0 && mIvSmsWidth > 0) {
			int temp = mIvSmsWidth - mIvPhoneWidth;
			if (temp > 0) {
				int margin = temp / 2;
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mIvPhone.getLayoutParams();
				params.leftMargin = margin;
				params.rightMargin = margin;
				mIvPhone.requestLayout();
			}
		}
	}

	/**
	 * In phone mode the phone field drives the send and clear buttons, and the code field drives
	 * the login button.
	 */
	private void addTextChangedListener1() {
		mEtPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!isAccountLogin) {
					setIbSendMsgByPhone(s, true);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mEtSms.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!isAccountLogin) {
					setBtLoginStatusByPhone(s);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * In account mode the account field drives its clear button, and the password field drives the
	 * login button.
	 */
	private void addTextChangedListener() {
		mEtAccount.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (isAccountLogin) {
					setIbDelPhoneStatusByAccount(s, true);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mEtPwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (isAccountLogin) {
					setBtLoginStatusByAccount(s);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Any non-empty phone enables sending and shows the clear button, with no length or format
	 * check. Typing clears the phone-mode hint, while calls from setViewStatus pass false and keep
	 * an existing hint.
	 */
	private void setIbSendMsgByPhone(CharSequence s, boolean isTextChanged) {
		if (!TextUtils.isEmpty(s)) {
			if (isTextChanged) {
				setHint1(null);
			}
			mBtSendSms.setEnabled(true);
			mIbDelPhone1.setVisibility(View.VISIBLE);
		} else {
			mBtSendSms.setEnabled(false);
			mIbDelPhone1.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Same pattern as the phone-mode helper, applied to the account field and mTvHint.
	 */
	private void setIbDelPhoneStatusByAccount(CharSequence s, boolean isTextChanged) {
		if (!TextUtils.isEmpty(s)) {
			mIbDelPhone.setVisibility(View.VISIBLE);
			if (isTextChanged) {
				setHint(null);
			}
		} else {
			mIbDelPhone.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Checks only the length: "abc12" keeps login disabled and "abc123" enables it. Content rules
	 * wait for checkInput on click.
	 */
	private void setBtLoginStatusByAccount(CharSequence s) {
		if (!TextUtils.isEmpty(s) && s.length() >= 6) {
			mBtLogin.setEnabled(true);
		} else {
			mBtLogin.setEnabled(false);
		}
	}

	/**
	 * The code must be exactly 6 characters, so typing a seventh disables login again.
	 */
	private void setBtLoginStatusByPhone(CharSequence s) {
		if (!TextUtils.isEmpty(s) && s.length() == 6) {
			mBtLogin.setEnabled(true);
		} else {
			mBtLogin.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		// Fields are trimmed before validation while the enablement watchers count raw characters,
		// so "abc12 " enables the button yet fails checkInput with the length hint.
		if (v == mBtLogin) {
			if (isAccountLogin) {
				String account = mEtAccount.getText().toString().trim();
				String pwd = mEtPwd.getText().toString().trim();
				if (checkInput(account, pwd)) {
					if (CommonUtils.isNetworkAvailable()) {
						loginByAccount(account, pwd);
					} else {
						CommonUtils.showToast(R.string.kk_net_error);
					}
				}
			} else {
				String phone = mEtPhone.getText().toString().trim();
				String code = mEtSms.getText().toString().trim();
				// Only the phone is validated here, because the login button is enabled only for a
				// 6-character code.
				if (checkInput1(phone)) {
					if (CommonUtils.isNetworkAvailable()) {
						loginByPhoneCode(phone, code);
					} else {
						CommonUtils.showToast(R.string.kk_net_error);
					}
				}
			}
		} else if (v == mBtForgetPwd) {
			ActivityControl.getInstance().startForgetPasswordActivity(getActivity());
		} else if (v == mBtRegister) {
			ActivityControl.getInstance().startRegisterActivity(getActivity());
		} else if (v == mIbPwdStatus) {
			// Swaps the password field between masked and visible input types, sets the matching
			// eye icon, then flips the flag.
			if (mPwdStatus) {
				setEtInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mIbPwdStatus.setImageResource(R.drawable.kk_homework_hide_postil);
			} else {
				setEtInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				mIbPwdStatus.setImageResource(R.drawable.kk_homework_show_postil);
			}
			mPwdStatus = !mPwdStatus;
		} else if (v == mIbDelPhone) {
			// Clearing the text runs the watcher, which hides this button again.
			mEtAccount.setText("");
		} else if (v == mIbDelPhone1) {
			mEtPhone.setText("");
		} else if (v == mBtSendSms) {
			String phone = mEtPhone.getText().toString().trim();
			// Clearing first means checkInput1 here tests only emptiness; on success the number is
			// recorded, so a later login with another number shows the different-phone hint.
			mPrePhone = "";
			if (checkInput1(phone)) {
				mPrePhone = phone;
				if (CommonUtils.isNetworkAvailable()) {
					PersonalManager.getInstance().isTeacher(phone, mBtSendSms, AccountLoginFragment.this);
				} else {
					CommonUtils.showToast(R.string.kk_net_error);
				}
			}
		} else if (v == mBtChangeAccount) {
			// 账号登录
			if (!isAccountLogin) {
				isAccountLogin = true;
				setViewStatus();
			}
		} else if (v == mBtChangePhone) {
			// 验证码登录
			if (isAccountLogin) {
				isAccountLogin = false;
				setViewStatus();
			}
		}
	}

	/**
	 * Applies isAccountLogin to the panels, tab colours and forget-password visibility, then
	 * re-evaluates the buttons from the current text with isTextChanged false, so switching modes
	 * does not clear a hint that is showing.
	 */
	private void setViewStatus() {
		if (isAccountLogin) {
			mLlLoginAccount.setVisibility(View.VISIBLE);
			mLlLoginPhone.setVisibility(View.INVISIBLE);
			mBtChangeAccount.setBackgroundColor(CommonUtils.getColor(R.color.kk_transparent));
			mBtChangePhone.setBackgroundColor(CommonUtils.getColor(R.color.kk_avatar_border));

			mBtChangeAccount.setTextColor(CommonUtils.getColor(R.color.kk_record_countdown));
			mBtChangePhone.setTextColor(CommonUtils.getColor(R.color.kk_main_tab_default));

			mBtForgetPwd.setVisibility(View.VISIBLE);
			setIbDelPhoneStatusByAccount(mEtAccount.getText(), false);
			setBtLoginStatusByAccount(mEtPwd.getText());
		} else {
			mLlLoginAccount.setVisibility(View.INVISIBLE);
			mLlLoginPhone.setVisibility(View.VISIBLE);
			mBtChangeAccount.setBackgroundColor(CommonUtils.getColor(R.color.kk_avatar_border));
			mBtChangePhone.setBackgroundColor(CommonUtils.getColor(R.color.kk_transparent));

			mBtChangeAccount.setTextColor(CommonUtils.getColor(R.color.kk_main_tab_default));
			mBtChangePhone.setTextColor(CommonUtils.getColor(R.color.kk_record_countdown));

			mBtForgetPwd.setVisibility(View.INVISIBLE);
			setIbSendMsgByPhone(mEtPhone.getText(), false);
			setBtLoginStatusByPhone(mEtSms.getText());
		}
	}

	/**
	 * Rejects an empty phone, or a number other than mPrePhone once a code was requested: request
	 * for A, edit to B, then login shows the different-phone hint and returns false.
	 */
	private boolean checkInput1(String phone) {
		boolean valid = false;

		// 检查手机号码输入
		if (TextUtils.isEmpty(phone)) {
			setHint1(CommonUtils.getString(R.string.kk_hint_phone));
		} else if (!TextUtils.isEmpty(mPrePhone) && !mPrePhone.equals(phone)) {
			setHint1(CommonUtils.getString(R.string.kk_hint_phone_different));
		} else {
			valid = true;
		}

		return valid;
	}

	private void setEtInputType(int type) {
		mEtPwd.setInputType(type);
	}

	/**
	 * Checks run in order: empty account, empty password, fewer than 6 characters, then
	 * CommonUtils.checkPwd; the first failure sets the hint and returns false.
	 */
	private boolean checkInput(String account, String pwd) {
		boolean valid = false;

		// 检查手机号码和密码输入
		if (TextUtils.isEmpty(account)) {
			setHint(CommonUtils.getString(R.string.kk_hint_phone));
		} else if (TextUtils.isEmpty(pwd)) {
			setHint(CommonUtils.getString(R.string.kk_hint_pwd));
		} else if (pwd.length() < 6) {
			setHint(CommonUtils.getString(R.string.kk_hint_pwd_len));
		} else if (!CommonUtils.checkPwd(pwd)) {
			setHint(CommonUtils.getString(R.string.kk_hint_pwd_error));
		} else {
			valid = true;
		}

		return valid;
	}

	/**
	 * A null or empty hint hides the view as INVISIBLE, so the layout height does not jump.
	 */
	private void setHint(String hint) {
		if (TextUtils.isEmpty(hint)) {
			mTvHint.setVisibility(View.INVISIBLE);
		} else {
			mTvHint.setVisibility(View.VISIBLE);
			mTvHint.setText(hint);
		}
	}

	private void setHint1(String hint) {
		if (TextUtils.isEmpty(hint)) {
			mTvHint1.setVisibility(View.INVISIBLE);
		} else {
			mTvHint1.setVisibility(View.VISIBLE);
			mTvHint1.setText(hint);
		}
	}

	/**
	 * 账号密码登录
	 */
	private void loginByAccount(final String account, final String pwd) {
		// The loading dialog opened here is closed only in the reply callback; the account is
		// appended to the request path and the password goes as a parameter.
		CommonUtils.showLoading(getActivity());
		RequestParams params = new RequestParams();
		params.add("password", pwd);
		HttpControl.getInstance().requestJson("https://server.example/kkServer20/teacher/login/pwd/" + account, params, new HttpControl.JsonResponseListener() {
			@Override
			public void onResult(int statusCode, JSONObject jsonObject) {
				// If the host is finishing, the callback returns before any UI work, including
				// closing the loading dialog.
				if (isFinishing()) {
					return;
				}

				CommonUtils.closeLoading();
				if (jsonObject == null) {
					CommonUtils.showToast(R.string.kk_net_error);
				} else {
					// A body without errorCode reads as -1 and counts as a failed login.
					int errorCode = jsonObject.optInt("errorCode", -1);
					if (errorCode == 0) {
						// Credentials are saved and user info is parsed from this reply before the
						// follow-up request, which takes the user id from that parsed info.
						PersonalManager.getInstance().saveAccountAndPwd(account, pwd);
						PersonalManager.getInstance().setUserInfoByJson(jsonObject);
						// getData is started without waiting; the nested request for the teacher
						// record decides the next screen.
						PersonalManager.getInstance().getData();

						//判断当前教师状态，是否跳转到完善资料页面或者直接跳到首页
						HttpControl.getInstance().requestJson(String.format("https://server.example/kkServer20/teacher/" + PersonalManager.getInstance().getUserInfo().getId()), new HttpControl.JsonResponseListener() {
							@Override
							public void onResult(int statusCode, JSONObject jsonObject) {
								// Only errorCode 0 leads to navigation; any other reply leaves the
								// user on this screen with loading already closed.
								if (jsonObject != null && jsonObject.optInt("errorCode", -1) == 0) {
									JSONObject contentJo = jsonObject.optJSONObject("content");
									JSONObject teacherJo = contentJo.optJSONObject("teacher");
									JSONObject statusJo = teacherJo.optJSONObject("status");
									// Status is updated only when a status object is present;
									// otherwise the user info keeps its current status.
									if (statusJo != null) {
										PersonalManager.getInstance().getUserInfo().setStatus(statusJo.optInt("status"));
									}
									PersonalManager.getInstance().getUserInfo().setOgnId(teacherJo.optInt("ognId"));
									PersonalManager.getInstance().getUserInfo().setAssess(contentJo.optInt("assess"));
									PersonalManager.getInstance().getUserInfo().setMaster(contentJo.optBoolean("master", false));
									// The activity can be gone by the time this nested reply
									// arrives, and nothing earlier in this callback checks it.
									if (getActivity() == null) {
										return;
									}
									// Status 0 opens the profile-completion screen and any other
									// value opens the main screen; either way the login activity
									// is then finished.
									if (PersonalManager.getInstance().getUserInfo().getStatus() == 0) {
										ActivityControl.getInstance().startPerfectInfoActivity(getActivity(), false);
									} else {
										ActivityControl.getInstance().startMainActivity(getActivity());
									}
									getActivity().finish();
								}
							}
						});

					} else {
						CommonUtils.showToast(R.string.kk_login_failed);
					}
				}
			}
		});
	}

	/**
	 * 手机号+验证码登录
	 */
	private void loginByPhoneCode(final String phone, String code) {
		// Mirrors the account flow: the phone goes in the path, and the code is sent as
		// verifyCode.
		CommonUtils.showLoading(getActivity());
		RequestParams params = new RequestParams();
		params.add("verifyCode", code);
		HttpControl.getInstance().requestJson("https://server.example/kkServer20/teacher/login/phone/" + phone, params, new HttpControl.JsonResponseListener() {
			@Override
			public void onResult(int statusCode, JSONObject jsonObject) {
				if (isFinishing()) {
					return;
				}

				CommonUtils.closeLoading();
				if (jsonObject == null) {
					CommonUtils.showToast(R.string.kk_net_error);
				} else {
					int errorCode = jsonObject.optInt("errorCode", -1);
					if (errorCode == 0) {
						// The phone is saved as the account with an empty password.
						PersonalManager.getInstance().saveAccountAndPwd(phone, "");
						PersonalManager.getInstance().setUserInfoByJson(jsonObject);
						PersonalManager.getInstance().getData();

						//判断当前教师状态，是否跳转到完善资料页面或者直接跳到首页
						HttpControl.getInstance().requestJson(String.format("https://server.example/kkServer20/teacher/" + PersonalManager.getInstance().getUserInfo().getId()), new HttpControl.JsonResponseListener() {
							@Override
							public void onResult(int statusCode, JSONObject jsonObject) {
								if (jsonObject != null && jsonObject.optInt("errorCode", -1) == 0) {
									JSONObject contentJo = jsonObject.optJSONObject("content");
									JSONObject teacherJo = contentJo.optJSONObject("teacher");
									JSONObject statusJo = teacherJo.optJSONObject("status");
									if (statusJo != null) {
										PersonalManager.getInstance().getUserInfo().setStatus(statusJo.optInt("status"));
									}
									PersonalManager.getInstance().getUserInfo().setOgnId(teacherJo.optInt("ognId"));
									// Same fields as the account flow, with master set before
									// assess; the order has no effect.
									PersonalManager.getInstance().getUserInfo().setMaster(contentJo.optBoolean("master", false));
									PersonalManager.getInstance().getUserInfo().setAssess(contentJo.optInt("assess"));
									if (getActivity() == null) {
										return;
									}
									if (PersonalManager.getInstance().getUserInfo().getStatus() == 0) {
										ActivityControl.getInstance().startPerfectInfoActivity(getActivity(), false);
									} else {
										ActivityControl.getInstance().startMainActivity(getActivity());
									}
									getActivity().finish();
								}
							}
						});

					} else {
						// Phone login uses its own failure message, separate from the account
						// login's.
						CommonUtils.showToast(R.string.kk_phone_login_failed);
					}
				}
			}
		});
	}
}
