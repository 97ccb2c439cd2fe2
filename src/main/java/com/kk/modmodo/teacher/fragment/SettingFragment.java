/*
 * Settings screen that inflates its layout, wires a back button and four setting rows to one click
 * handler, and sends each click to navigation, a phone call or a logout confirmation. The click
 * handler tells views apart by comparing against fields filled in initView, so views must be
 * looked up before any click arrives. Logout goes through a confirmation dialog whose
 * negative-button listener clears the session and opens the login screen.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.activity.BaseActivity;
import com.kk.modmodo.teacher.dialog.BaseDialog;
import com.kk.modmodo.teacher.dialog.MyAlertDialog;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;

/**
 * 
 * @description 设置
 * 
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {

    /** 返回按钮 */
    private ImageButton mIbBack;
	/** 修改密码LinearLayout */
	private LinearLayout mLlPwdManager;
	/** 联系我们LinearLayout */
	private LinearLayout mLlCallMe;
	/** 关于LinearLayout */
	private LinearLayout mLlAbout;
	/** 退出登录LinearLayout */
	private LinearLayout mLlLogout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        // Stores the inflated root in the inherited mViewFragment, which initView reads, so
        // inflating must happen before initView runs; attachToRoot is false because the fragment
        // framework adds the returned view to the container itself.
        mViewFragment = inflater.inflate(R.layout.kk_fragment_setting, container, false);
		initView();
		return mViewFragment;
	}

	/**
	 * 初始化
	 */
	private void initView() {
	    ((TextView) mViewFragment.findViewById(R.id.kk_tv_title)).setText(R.string.kk_personal_setting);
        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
		mIbBack.setOnClickListener(this);
		
		mLlPwdManager = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_pwd_manager);
        mLlPwdManager.setOnClickListener(this);
        
        mLlCallMe = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_call_me);
        mLlCallMe.setOnClickListener(this);
        
        mLlAbout = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_about);
        mLlAbout.setOnClickListener(this);
        
        mLlLogout = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_logout);
        mLlLogout.setOnClickListener(this);
	}

    @Override
    public void onClick(View v) {
        // Matches by reference against the fields set in initView; a click from any other view
        // falls through every branch and does nothing.
        if (v == mIbBack) {
            FragmentControl.getInstance().goBack(getActivity());
        } else if (v == mLlPwdManager) {
        	ActivityControl.getInstance().startUpdatePwdActivity(getActivity());
        } else if(v == mLlCallMe) {
            // The call is placed only when the permission check returns true; otherwise this click
            // has no effect here.
            if(CommonUtils.checkCallPhonePermission(getActivity())) {
            	CommonUtils.makePhoneCall(getActivity(), CommonUtils.getString(R.string.kk_personal_phone));
            }
        } else if(v == mLlAbout) {
        	ActivityControl.getInstance().startAboutActivity(getActivity());
        } else if(v == mLlLogout) {
        	showLogoutDialog();
        }
    }
    
    /**
     * 显示退出登录提示
     */
    private void showLogoutDialog() {
        MyAlertDialog dialog = new MyAlertDialog(getActivity());
        dialog.setMessage(CommonUtils.getString(R.string.kk_hint_logout));
        // Both margins are 30dp converted to pixels through dp2px, so the spacing around the
        // message scales with screen density.
        dialog.getParamsMessage().topMargin = CommonUtils.dp2px(30.0F);
        dialog.getParamsMessage().bottomMargin = CommonUtils.dp2px(30.0F);
        dialog.setLeftButtonText(CommonUtils.getString(R.string.kk_cancel));
        dialog.setRightButtonText(CommonUtils.getString(R.string.kk_exit));
        // Only this negative-button listener is set, so the other button gets no handler from this
        // method.
        dialog.setNegativeButtonOnClickListener(new BaseDialog.OnClickListener() {
            
            @Override
            public void onClick(BaseDialog dialog) {
            	// Closes the dialog first, then clears the session, opens the login screen and
            	// finishes background activities; the cast requires the host activity to be a
            	// BaseActivity.
            	dialog.dismiss();
            	PersonalManager.getInstance().logout(true);
            	ActivityControl.getInstance().startLoginActivity(SettingFragment.this.getActivity());
            	((BaseActivity) SettingFragment.this.getActivity()).finishBackgroundActivity();
            }
        });
        dialog.show();
    }

}
