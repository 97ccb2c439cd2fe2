/*
 * Forgot-password screen that collects a phone number and an SMS code and passes both to
 * ResetPasswordFragment in a bundle. Text watchers decide which buttons are enabled or visible,
 * onClick routes taps, and mPrePhone links the send and Next buttons so that Next is refused when
 * the number changed after a code was requested. After layout, two posted tasks measure the phone
 * and SMS icons, and the narrower phone icon gets side margins so both icons take the same width.
 * The flow matches ForgetPasswordBFragment but uses a different layout, target fragment and
 * isTeacher overload, and adds the icon alignment.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;

/**
 * 描述:忘记密码
 */
public class ForgetPasswordFragment extends BaseFragment implements View.OnClickListener {
    /** 手机图片宽度 */
    private int mIvPhoneWidth;
    /** 短信图片宽度 */
    private int mIvSmsWidth;

    /** 手机号图片 */
    private ImageView mIvPhone;
    /** 验证码图片 */
    private ImageView mIvSms;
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

    /** 上次发送验证码时使用的手机号 */
    private String mPrePhone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mViewFragment = inflater.inflate(R.layout.kk_fragment_forget_password, container, false);
        initView();
        return mViewFragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // mBtSendSms was given to PersonalManager in isTeacher, so its timer is cancelled here
        // when the view is destroyed.
        PersonalManager.getInstance().cancelTimer();
    }

    private void initView(){
        mIbBack = (ImageButton)mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);
        //手机号图片
        mIvPhone = (ImageView) mViewFragment.findViewById(R.id.kk_iv_phone);
        //验证码图片
        mIvSms = (ImageView) mViewFragment.findViewById(R.id.kk_iv_sms);
        //手机号
        mEtPhone = (EditText) mViewFragment.findViewById(R.id.kk_et_phone);
        //验证码
        mEtSms = (EditText) mViewFragment.findViewById(R.id.kk_et_sms);
        mTvHint = (TextView) mViewFragment.findViewById(R.id.kk_tv_hint);
        //点击此处发送验证码按钮
        mBtSendSms = (Button) mViewFragment.findViewById(R.id.kk_bt_send_sms);
        mBtSendSms.setOnClickListener(this);
        //下一步按钮
        mBtStep = (Button) mViewFragment.findViewById(R.id.kk_bt_step);
        mBtStep.setOnClickListener(this);
        //删除手机号
        mIbDelPhone = (ImageButton)mViewFragment.findViewById(R.id.kk_ib_del_phone);
        mIbDelPhone.setOnClickListener(this);

        // The listeners go on only after all the views they touch have been looked up.
        addTextChangedListener();

        // Both widths are reset before posting. The fields outlive a destroyed view, so stale
        // widths from an old view would let setIvPhoneMargin act after only one new measurement.
        mIvPhoneWidth = 0;
        mIvSmsWidth = 0;
        setViewPost();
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
                // Typing clears any hint, enables sending and shows delete. An empty field
                // disables sending and hides delete while keeping its space.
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
                // Next becomes usable only when the code is exactly six characters long.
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

    /**
     * 图片居中
     */
    private void setViewPost(){
        // The width is read inside a posted task rather than in onCreateView, where the view has
        // not been laid out and getWidth would still be 0.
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
                // Both tasks call setIvPhoneMargin, and it acts only once both widths are known,
                // so whichever task runs second applies the margin.
                setIvPhoneMargin();
            }
        });
    }

    /**
     * 设置手机图片左右边距，使手机图片居中
     */
    private void setIvPhoneMargin(){
        if (mIvPhoneWidth > 0 && mIvSmsWidth > 0){
            // Example: an SMS icon of 60 px and a phone icon of 40 px give temp 20 and a margin of
            // 10 on each side, so the phone icon spans 60 px too. An equal or wider phone icon
            // changes nothing, and an odd difference loses one pixel to integer division.
            int temp = mIvSmsWidth - mIvPhoneWidth;
            if (temp > 0){
                int margin = temp / 2;
                // The cast requires mIvPhone's parent to be a LinearLayout.
                LinearLayout.LayoutParams cp = (LinearLayout.LayoutParams) mIvPhone.getLayoutParams();
                cp.leftMargin = margin;
                cp.rightMargin = margin;
                // The margins are changed in place on the existing params object, so requestLayout
                // is needed for them to take effect.
                mIvPhone.requestLayout();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mBtStep){
            //提交验证
            String phone = mEtPhone.getText().toString().trim();
            String code = mEtSms.getText().toString().trim();
            // This passes only if the field still holds the number last sent to, or if no send has
            // happened. The code is forwarded trimmed and unchecked beyond the six-character rule
            // that enabled Next.
            if (checkInput(phone)){
                goResetPasswordFragment(phone, code);
            }
        }else if(v == mBtSendSms){
            //发送获取验证码，首先验证老师是否注册
            String phone = mEtPhone.getText().toString().trim();
            // Clearing mPrePhone first means a new number can always be sent to. It is recorded
            // before the network check, so a later Next is held to it even when the request was
            // skipped.
            mPrePhone = "";
            if (checkInput(phone)){
                mPrePhone = phone;
                if (CommonUtils.isNetworkAvailable()){
                    // This is the three-argument isTeacher; ForgetPasswordBFragment calls a
                    // variant with an extra false.
                    PersonalManager.getInstance().isTeacher(phone, mBtSendSms, ForgetPasswordFragment.this);
                }else{
                    CommonUtils.showToast(R.string.kk_net_error);
                }
            }
        }else if(v == mIbBack){
            FragmentControl.getInstance().goBack(getActivity());
        }else if(v == mIbDelPhone){
            // Setting empty text triggers the phone watcher, which disables sending and hides this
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
            // Example: a code was requested for number A and the field now reads number B, so this
            // hint appears and false is returned.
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
        // Empty or null hides the hint with INVISIBLE so surrounding views keep their positions.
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
        // The phone is stored under data1 and the code under data2; ResetPasswordFragment has to
        // read these same keys.
        bundle.putString("data1", phone);
        bundle.putString("data2", code);
        FragmentControl.getInstance().changeFragment(getActivity(), new ResetPasswordFragment(), true, bundle);
    }
}
