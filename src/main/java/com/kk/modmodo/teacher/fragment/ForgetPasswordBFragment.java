/*
 * Forgot-password screen that checks a teacher's phone number. The user types a phone number and
 * asks for an SMS code, then types the six-digit code and moves on to ResetPasswordBFragment with
 * both values. Text watchers keep the send, delete and Next buttons in step with the two fields,
 * and onClick routes every tap. The field mPrePhone is state shared by the two buttons: sending
 * records the number, and checkInput later refuses Next if the field no longer matches it.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.text.Editable;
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
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;

/**
 * 描述: 找回密码 验证真实教师
 */
public class ForgetPasswordBFragment extends BaseFragment implements View.OnClickListener {
    /** 当前用户的手机号 */
    private String mPhone;
    /** 上次发送验证码时使用的手机号 */
    private String mPrePhone;
    /** 手机号 */
    private EditText mEtPhone;
    /** 验证码 */
    private EditText mEtSms;
    /** 提示 */
    private TextView mTvHint;
    /** 发送验证码按钮 */
    private Button mBtSendSms;
    /** 下一步按钮 */
    private Button mBtStep;
    /** 删除手机号按钮 */
    private ImageButton mIbDelPhone;
    /** 上一页 */
    private ImageButton mIbBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mViewFragment = inflater.inflate(R.layout.kk_fragment_forget_pwd_b, container, false);
        mPhone = PersonalManager.getInstance().getUserInfo().getPhone();

        initView();
        return mViewFragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // PersonalManager was handed mBtSendSms in isTeacher, so its timer is cancelled here once
        // this fragment's view goes away.
        PersonalManager.getInstance().cancelTimer();
    }

    private void initView(){
        TextView tvTitle = (TextView)mViewFragment.findViewById(R.id.kk_tv_title);
        tvTitle.setText(R.string.kk_title_verify_account);
        mIbBack = (ImageButton)mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);
        //手机号
        mEtPhone = (EditText) mViewFragment.findViewById(R.id.kk_et_phone);
        //验证码
        mEtSms = (EditText) mViewFragment.findViewById(R.id.kk_et_sms);
        //点击此处发送验证码按钮
        mBtSendSms = (Button) mViewFragment.findViewById(R.id.kk_bt_send_sms);
        mBtSendSms.setOnClickListener(this);
        mTvHint = (TextView) mViewFragment.findViewById(R.id.kk_tv_hint);
        //下一步按钮
        mBtStep = (Button) mViewFragment.findViewById(R.id.kk_bt_step);
        mBtStep.setOnClickListener(this);
        //删除手机号
        mIbDelPhone = (ImageButton)mViewFragment.findViewById(R.id.kk_ib_del_phone);
        mIbDelPhone.setOnClickListener(this);

        // The watchers are attached only after every view field is assigned, because their
        // callbacks touch mTvHint, mBtSendSms, mIbDelPhone and mBtStep.
        addTextChangedListener();

        if (!TextUtils.isEmpty(mPhone)){
        }
    }

    /**
     * 添加EditText文本变化监听器
     */
    private void addTextChangedListener(){
        //手机号
        mEtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text clears the hint, enables sending and shows the delete button.
                // An empty field disables sending and hides delete with INVISIBLE, which keeps its
                // layout space.
                if (!TextUtils.isEmpty(s)){
                    setHint(null);
                    mBtSendSms.setEnabled(true);
                    mIbDelPhone.setVisibility(View.VISIBLE);
                }else{
                    mBtSendSms.setEnabled(false);
                    mIbDelPhone.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //验证码
        mEtSms.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Next is enabled only at exactly six characters, so five or seven characters
                // leave it disabled.
                if (!TextUtils.isEmpty(s) && s.length() == 6){
                    mBtStep.setEnabled(true);
                }else{
                    mBtStep.setEnabled(false);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == mBtStep){
            //提交验证
            String phone = mEtPhone.getText().toString().trim();
            String code = mEtSms.getText().toString().trim();
            // The phone must match the number last used to send a code. If no code was sent,
            // mPrePhone is still null and only emptiness is checked; the code goes on trimmed, as
            // typed.
            if (checkInput(phone)){
                goResetPasswordFragment(phone, code);
            }
        }else if(v == mBtSendSms){
            //发送获取验证码，首先验证老师是否注册
            String phone = mEtPhone.getText().toString().trim();
            // mPrePhone is cleared first so checkInput's different-number rule can never block a
            // new send. It is then set before the network check, so Next compares against it even
            // when no request went out.
            mPrePhone = "";
            if (checkInput(phone)){
                mPrePhone = phone;
                if (CommonUtils.isNetworkAvailable()){
                    PersonalManager.getInstance().isTeacher(phone, mBtSendSms, ForgetPasswordBFragment.this, false);
                }else{
                    CommonUtils.showToast(R.string.kk_net_error);
                }
            }
        }else if(v == mIbBack){
            FragmentControl.getInstance().goBack(getActivity());
        }else if(v == mIbDelPhone){
            // Emptying the field fires the phone watcher, which disables sending and hides this
            // button.
            mEtPhone.setText("");
        }
    }

    /**
     * 检测输入合法性
     * @param phone 手机号
     * @return 合法性
     */
    private boolean checkInput(String phone){
        boolean rst = false;
        if (TextUtils.isEmpty(phone)){
            setHint(CommonUtils.getString(R.string.kk_hint_phone));
        }else if((!TextUtils.isEmpty(mPrePhone) && !mPrePhone.equals(phone))){
            // Example: a code was sent to number A and the field now reads number B, so this hint
            // shows and false is returned. Number A again, or an empty mPrePhone, passes.
            setHint(CommonUtils.getString(R.string.kk_hint_phone_different));
        }else{
            rst = true;
        }
        return rst;
    }

    /**
     * 显示提示
     * @param hint 提示信息
     */
    private void setHint(String hint){
        // Null or empty hides the hint with INVISIBLE so the layout does not shift; any other text
        // is shown.
        if (TextUtils.isEmpty(hint)){
            mTvHint.setVisibility(View.INVISIBLE);
        }else{
            mTvHint.setVisibility(View.VISIBLE);
            mTvHint.setText(hint);
        }
    }

    /**
     * 跳转重置密码页面
     * @param phone 手机号
     * @param code 验证码
     */
    private void goResetPasswordFragment(String phone, String code){
        Bundle bundle = new Bundle();
        // The phone goes under key data1 and the code under data2, so the receiving fragment must
        // read these same keys.
        bundle.putString("data1", phone);
        bundle.putString("data2", code);
        FragmentControl.getInstance().changeFragment(getActivity(), new ResetPasswordBFragment(), true, bundle);
    }
}
