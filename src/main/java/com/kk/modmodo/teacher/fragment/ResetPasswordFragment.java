/*
 * Lets a user set a new password after phone verification. The phone number and SMS code arrive as
 * fragment arguments "data1" and "data2". Two password fields are checked locally, then a PUT
 * request sends the code and password to a path ending in the phone number. The Done button is
 * enabled by the confirm field's length through a TextWatcher, and checkInput shows the first rule
 * that fails in the hint text. The eye button switches both fields between hidden and visible
 * input together, and an errorCode of 0 clears the stored password and finishes the hosting
 * activity.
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
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;
import com.kk.modmodo.teacher.utils.HttpControl;

import org.json.JSONObject;

public class ResetPasswordFragment extends BaseFragment implements View.OnClickListener {
	private ImageButton mIbPwdStatus;
	private EditText mEtNewPwd;
	private EditText mEtConfirmNewPwd;
	private Button mBtDone;
	private ImageButton mIbBack;
	/**
	 * True while both fields show plain visible text; it starts false, which matches the hidden
	 * password input.
	 */
	private boolean mPwdStatus;
	private TextView mTvHint;
	private String mPhone;
	private String mSmsCode;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
	    super.onCreateView(inflater, container, savedInstanceState);
	    mViewFragment = inflater.inflate(R.layout.kk_fragment_reset_password,
		        container, false);
	    Bundle bundle = this.getArguments();
	    // With no arguments, mPhone and mSmsCode stay null; with a bundle that lacks a key, that
	    // value defaults to "".
	    if(bundle != null){
	        mPhone = bundle.getString("data1","");
	        mSmsCode = bundle.getString("data2","");
	    }
	    initView();
	    return mViewFragment;
    }
	
	private void initView(){
	    mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
	    mIbBack.setOnClickListener(this);
	    mEtNewPwd = (EditText) mViewFragment.findViewById(R.id.kk_et_new_pwd);
	    mEtConfirmNewPwd = (EditText)
	            mViewFragment.findViewById(R.id.kk_et_confirm_new_pwd);
	    addTextChangedListener();
	    mTvHint = (TextView) mViewFragment.findViewById(R.id.kk_tv_hint);
	    mBtDone = (Button) mViewFragment.findViewById(R.id.kk_bt_step);
	    mBtDone.setOnClickListener(this);
	    mIbPwdStatus = (ImageButton) mViewFragment.findViewById(R.id.kk_iv_pwd_status);
	    mIbPwdStatus.setOnClickListener(this);
	}
	
	private void addTextChangedListener(){
	    mEtConfirmNewPwd.addTextChangedListener(new TextWatcher(){
	
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before,
	                int count){
	            // Only the confirm field gates the button: a 5-character confirm keeps it disabled
	            // and the sixth character enables it. The new-password field is not watched, so
	            // checkInput checks its length again.
	            if(TextUtils.isEmpty(s) || s.length() < 6){
	                mBtDone.setEnabled(false);
	            }else{
	                mBtDone.setEnabled(true);
	            }
	        }
	
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count,
	                int after){
	        }
	
	        @Override
	        public void afterTextChanged(Editable s){
	        }
	    });
	}
	
	@Override
	public void onClick(View v) {
		if(v == mBtDone) {
			// Both values are trimmed, so leading and trailing spaces count toward neither the
			// 6-character minimum nor the equality check.
			String newPwd = mEtNewPwd.getText().toString()
			        .trim();
			String confirmNewPwd = mEtConfirmNewPwd
			        .getText().toString().trim();
			if(checkInput(newPwd, confirmNewPwd)) {
				if(CommonUtils.isNetworkAvailable()) {
					resetPwd(newPwd);
				} else {
					CommonUtils.showToast(R.string.kk_net_error);
				}
			}
		} else if(v == mIbBack){
		    FragmentControl.getInstance().goBack(getActivity());
		} else if(v == mIbPwdStatus){
            // If the text is visible now, switch back to password input and show the hide icon;
            // otherwise reveal it. The flag is flipped after the change so it describes the new
            // state.
            if (mPwdStatus) {
                setEtInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mIbPwdStatus.setImageResource(R.drawable.kk_homework_hide_postil);
            } else {
                setEtInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                mIbPwdStatus.setImageResource(R.drawable.kk_homework_show_postil);
            }
            mPwdStatus = !mPwdStatus;
		}
	}
	
	/**
	 * Both fields always get the same input type, so they never differ in visibility.
	 */
	private void setEtInputType(int type) {
	    mEtNewPwd.setInputType(type);
	    mEtConfirmNewPwd.setInputType(type);
	}
	
	/**
	 * Rules are checked in this order and only the first failure is shown: empty new password,
	 * fewer than 6 characters, rejected by CommonUtils.checkPwd, empty confirm, mismatch. For
	 * example, "abc" / "abc" shows the length hint and never reaches the match check.
	 */
	private boolean checkInput(String newPwd, String confirmNewPwd) {
		boolean flag = false;
		if(TextUtils.isEmpty(newPwd)) {
			setHint(CommonUtils.getString(R.string.kk_hint_new_pwd));
		} else if(newPwd.length() < 6) {
			setHint(CommonUtils.getString(R.string.kk_hint_pwd_len1));
		} else if(!CommonUtils.checkPwd(newPwd)) {
			setHint(CommonUtils.getString(R.string.kk_hint_pwd_error1));
		} else if(TextUtils.isEmpty(confirmNewPwd)) {
			setHint(CommonUtils.getString(R.string.kk_hint_confirm_new_pwd));
		} else if(!newPwd.equals(confirmNewPwd)) {
			setHint(CommonUtils.getString(R.string.kk_hint_pwd_different));
		} else {
			flag = true;
		}
		return flag;
	}
	
	/**
	 * An empty hint hides the label with INVISIBLE rather than GONE, so the layout keeps its
	 * space.
	 */
	private void setHint(String hint) {
	    if(TextUtils.isEmpty(hint)){
	        mTvHint.setVisibility(View.INVISIBLE);
	    } else{
	        mTvHint.setVisibility(View.VISIBLE);
	        mTvHint.setText(hint);
	    }
	}
	
	private void resetPwd(final String pwd) {
	    // Loading is shown and the button disabled so the request cannot be sent twice while it is
	    // in flight. The callback closes loading and re-enables the button on every outcome.
	    CommonUtils.showLoading(getActivity());
	    mBtDone.setEnabled(false);
	    String url = "https://server.example/kkServer20/teacher/pwd/"+mPhone;
	    RequestParams params = new RequestParams();
	    params.add("verifyCode", mSmsCode);
        params.add("password", pwd);
	    
	    HttpControl.getInstance().requestJson(HttpControl.Method.PUT, url, params, new HttpControl.JsonResponseListener() {

	        @Override
	        public void onResult(int statusCode, JSONObject jsonObject) {
	            CommonUtils.closeLoading();
	            mBtDone.setEnabled(true);
	            // A null JSON body is treated as a network error. A body without errorCode
	            // defaults to -1 and counts as failure.
	            if(jsonObject == null){
	                CommonUtils.showToast(R.string.kk_net_error);
	            } else {
	                int errorCode = jsonObject.optInt("errorCode", -1);
	                if(errorCode == 0){
	                    CommonUtils.showToast(R.string.kk_hint_update_pwd_succ);
	                    PersonalManager.getInstance().clearPwd();
	                    // The response can arrive after the fragment has detached, so finish is
	                    // only called while an activity is still attached.
	                    if(getActivity() != null){
	                        getActivity().finish();
	                    }
	                }else{
	                    CommonUtils.showToast(R.string.kk_hint_forget_pwd_failed);
	                }
	            }
	        }
	    });
	}
}
