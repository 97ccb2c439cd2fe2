package com.kk.modmodo.teacher.utils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.fragment.BaseFragment;

/**
 * Fragment切换管理.
 * Every screen shows its fragment in the container R.id.kk_fl_content of its activity layout
 * (kk_activity_public, kk_activity_main).
 */
public class FragmentControl {

	private static FragmentControl mFragmentControl;

	private FragmentControl() {}

	public static FragmentControl getInstance() {
		if (mFragmentControl == null) {
			synchronized (FragmentControl.class) {
				if (mFragmentControl == null) {
					mFragmentControl = new FragmentControl();
				}
			}
		}
		return mFragmentControl;
	}

	/**
	 * 根据类名创建Fragment
	 * @param className BaseFragment子类的完整类名
	 * @return null when the name is empty or is not a BaseFragment
	 */
	public BaseFragment getBaseFragment(String className) {
		if (TextUtils.isEmpty(className)) {
			return null;
		}
		try {
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof BaseFragment) {
				return (BaseFragment) obj;
			}
		} catch (Exception e) {
			Logger.e("FragmentControl getBaseFragment " + className + ":" + e.getMessage());
		}
		return null;
	}

	public void changeFragment(FragmentActivity activity, BaseFragment fragment, boolean isAddToBackStack, Bundle bundle) {
		changeFragment(activity, fragment, isAddToBackStack, bundle, false);
	}

	/**
	 * 切换Fragment
	 * @param isAddToBackStack true: the current fragment comes back with goBack
	 * @param bundle arguments; null keeps the fragment's own arguments
	 * @param isAnimation fade between the two fragments
	 */
	public void changeFragment(FragmentActivity activity, BaseFragment fragment, boolean isAddToBackStack, Bundle bundle, boolean isAnimation) {
		if (activity == null || fragment == null || activity.isFinishing()) {
			return;
		}
		// Arguments can only be given to a fragment that is not in a manager; tab fragments are
		// reused with null arguments.
		if (bundle != null && !fragment.isAdded()) {
			try {
				fragment.setArguments(bundle);
			} catch (Exception e) {
				Logger.e("FragmentControl setArguments:" + e.getMessage());
			}
		}
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (isAnimation) {
			ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
					android.R.anim.fade_in, android.R.anim.fade_out);
		}
		String tag = fragment.getClass().getName();
		ft.replace(R.id.kk_fl_content, fragment, tag);
		if (isAddToBackStack) {
			ft.addToBackStack(tag);
		}
		ft.commitAllowingStateLoss();
	}

	/**
	 * 返回: pops the last fragment added to the back stack, or closes the activity when there is
	 * none.
	 */
	public void goBack(FragmentActivity activity) {
		if (activity == null) {
			return;
		}
		FragmentManager fm = activity.getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else {
			activity.finish();
		}
	}
}
