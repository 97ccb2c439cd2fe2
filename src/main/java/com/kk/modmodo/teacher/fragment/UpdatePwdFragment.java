/*
 * Changes the signed-in teacher's password. The confirm field's length enables the submit button,
 * and on click the trimmed inputs pass through checkInput, which shows the first failed rule in
 * the hint view. Valid input goes out as a PUT request with the old and new password. On success
 * the saved password is cleared, the login screen starts and the background activities finish. The
 * eye button switches all three fields between hidden and visible text.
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

/**
 * @ClassName: UpdatePwdFragment 
 * @Description: 修改密码 
 */
public class UpdatePwdFragment extends BaseFragment implements View.OnClickListener {

	private ImageButton mIbBack, mIbPwdStatus;
	private Button mBtUpdatePwd;
	private TextView mTvHint, mTvForgetPwd;
	private EditText mEtOldPwd, mEtNewPwd, mEtConfirmNewPwd;
	/**
	 * False means the next eye-button tap makes the fields show their text; true means it hides
	 * them again.
	 */
	private boolean mPwdStatus;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mViewFragment = inflater.inflate(R.layout.kk_fragment_update_pwd, container, false);
		initView();
		return mViewFragment;
	}

	private void initView() {
		TextView tvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
		tvTitle.setText(R.string.kk_personal_update_pwd);

		mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
		mIbBack.setOnClickListener(this);

		mEtOldPwd = (EditText) mViewFragment.findViewById(R.id.kk_et_old_pwd);
		mEtNewPwd = (EditText) mViewFragment.findViewById(R.id.kk_et_new_pwd);
		mEtConfirmNewPwd = (EditText) mViewFragment.findViewById(R.id.kk_et_confirm_new_pwd);

		mTvHint = (TextView) mViewFragment.findViewById(R.id.kk_tv_hint);

		mIbPwdStatus = (ImageButton) mViewFragment.findViewById(R.id.kk_iv_pwd_status);
		mIbPwdStatus.setOnClickListener(this);

		mBtUpdatePwd = (Button) mViewFragment.findViewById(R.id.kk_bt_step);
		mBtUpdatePwd.setOnClickListener(this);

		mTvForgetPwd = (TextView) mViewFragment.findViewById(R.id.kk_tv_forget_pwd);
		mTvForgetPwd.setOnClickListener(this);

		addTextChangedListener();
	}

	/**
	 * Applied to all three fields together so they stay in the same hidden or visible state.
	 */
	private void setEtInputType(int type) {
		mEtOldPwd.setInputType(type);
		mEtNewPwd.setInputType(type);
		mEtConfirmNewPwd.setInputType(type);
	}

	// 监听输入框变化的事件
	private void addTextChangedListener() {
		// Only the confirm field drives the button: 5 characters leave it disabled and 6 enable
		// it, whatever the other fields hold. checkInput still checks all of them on click.
		mEtConfirmNewPwd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 确认密码不少于6位时才启用提交按钮
				if (!TextUtils.isEmpty(s) && s.length() >= 6) {
					mBtUpdatePwd.setEnabled(true);
				} else {
					mBtUpdatePwd.setEnabled(false);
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
		if (v == mBtUpdatePwd) {
			// Inputs are trimmed, so leading or trailing spaces are neither checked nor sent.
			String oldPwd = mEtOldPwd.getText().toString().trim();
			String newPwd = mEtNewPwd.getText().toString().trim();
			String confirmNewPwd = mEtConfirmNewPwd.getText().toString().trim();
			if (checkInput(oldPwd, newPwd, confirmNewPwd)) {
				if (CommonUtils.isNetworkAvailable()) {
					updatePwd(oldPwd, newPwd);
				} else {
					CommonUtils.showToast(R.string.kk_net_error);//"网络错误"
				}
			}
		} else if (v == mIbBack) {
			FragmentControl.getInstance().goBack(getActivity());
		} else if (v == mTvForgetPwd) {
			ForgetPasswordBFragment fragment = new ForgetPasswordBFragment();
			FragmentControl.getInstance().changeFragment(getActivity(), fragment, true, null);
		} else if (v == mIbPwdStatus) {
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

	// 检查输入是否合法
	private boolean checkInput(String oldPwd, String newPwd, String confirmNewPwd) {
		// Rules run in order and only the first failure is shown. The old password is compared
		// with the stored login password only when one is stored; otherwise any non-empty value
		// passes. The new password needs at least 6 characters and must pass checkPwd before the
		// confirm field is examined.
		String loginPwd = PersonalManager.getInstance().getUserInfo().getPwd();
		if (TextUtils.isEmpty(oldPwd)) {
			setHint(CommonUtils.getString(R.string.kk_hint_label_old_pwd));//"请输入旧密码"
		} else if (!TextUtils.isEmpty(loginPwd) && !oldPwd.equals(loginPwd)) {
			setHint(CommonUtils.getString(R.string.kk_hint_label_old_pwd_fialed));//旧密码不正确
		} else if (TextUtils.isEmpty(newPwd)) {
			setHint(CommonUtils.getString(R.string.kk_hint_new_pwd));//"请输入新密码"
		} else if (newPwd.length() < 6) {
			setHint(CommonUtils.getString(R.string.kk_hint_pwd_len1));
		} else if (!CommonUtils.checkPwd(newPwd)) {
			setHint(CommonUtils.getString(R.string.kk_hint_pwd_error1));//"密码只能由英文、数字和下划线组成"
		} else if (TextUtils.isEmpty(confirmNewPwd)) {
			setHint(CommonUtils.getString(R.string.kk_hint_confirm_new_pwd));//请确认新密码
		} else if (!newPwd.equals(confirmNewPwd)) {
			setHint(CommonUtils.getString(R.string.kk_hint_pwd_different));//新密码与确认密码不一致
		} else {
			return true;
		}

		return false;
	}

	private void setHint(String hint) {
		// An empty hint makes the view INVISIBLE, which hides it but keeps its layout space.
		if (TextUtils.isEmpty(hint)) {
			mTvHint.setVisibility(View.INVISIBLE);
		} else {
			mTvHint.setVisibility(View.VISIBLE);
			mTvHint.setText(hint);
		}
	}

	private void updatePwd(String oldPwd, String newPwd) {
		// The activity is captured before the request so the callback can use it. The button stays
		// disabled while the request runs and is re-enabled on every result.
		CommonUtils.showLoading(getActivity());
		final BaseActivity activity = (BaseActivity) getActivity();
		int tid = PersonalManager.getInstance().getUserInfo().getId();
		mBtUpdatePwd.setEnabled(false);
		RequestParams params = new RequestParams();
		params.add("oldPwd", oldPwd);
		params.add("newPwd", newPwd);
		// The user id is formatted into the request path; old and new password travel as request
		// parameters.
		HttpControl.getInstance().requestJson(HttpControl.Method.PUT, 
				String.format("https://server.example/kkServer20/teacher/%s/pwd", tid),
				params,
				new HttpControl.JsonResponseListener() {

					@Override
					public void onResult(int statusCode, JSONObject jsonObject) {
						CommonUtils.closeLoading();
						mBtUpdatePwd.setEnabled(true);
						// A null body counts as a network error. A missing errorCode defaults to
						// -1 and counts as failure, so only errorCode 0 is success.
						if (jsonObject == null) {
							CommonUtils.showToast(R.string.kk_net_error);
						} else {
							int errorCode = jsonObject.optInt("errorCode", -1);
							if (errorCode == 0) {
								CommonUtils.showToast(R.string.kk_hint_update_pwd_succ);//"修改密码成功"
								// After success the stored password is cleared, and the login
								// screen is opened before the background activities are finished.
								PersonalManager.getInstance().clearPwd();
								ActivityControl.getInstance().startLoginActivity(activity);
								activity.finishBackgroundActivity();
							} else {
								CommonUtils.showToast(R.string.kk_hint_update_pwd_failed);//"修改密码失败"
							}
						}
					}
				});
	}

}
