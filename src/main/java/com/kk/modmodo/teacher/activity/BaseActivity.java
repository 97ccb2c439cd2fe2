/*
 * Base activity that records every live instance in a shared static list, so any instance can
 * finish the others, and dismisses every dialog held in a shared static list when it finishes.
 * onCreate adds the activity to the list and onDestroy removes it, so the list holds the
 * activities that are created but not yet destroyed. An activity that is recreated from saved
 * state kills the whole app instead of restoring itself.
 */
package com.kk.modmodo.teacher.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.kk.modmodo.teacher.dialog.BaseDialog;
import com.kk.modmodo.teacher.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * 基类<br>
 * 目前用来完成Activity退出功能
 */
public class BaseActivity extends FragmentActivity
{
	/**
	 * 用于保存所有在工作中的Activity
	 */
	public static List<BaseActivity> mListActivitys = new ArrayList<BaseActivity>();
	/**
	 * 用于保存所有Dialog
	 */
	public static List<BaseDialog> mListDialogs = new ArrayList<BaseDialog>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registration happens before the saved-state check, so the list includes this activity
		// even when the app is then killed.
		mListActivitys.add(this);
		if(savedInstanceState != null)
		{
		    MyApplication.getInstance().killApp();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mListActivitys.remove(this);
	}

	@Override
	public void finish()
	{
		//dismiss all popwindow
		dismissAllPopWindow();
		// Dialogs and the shared loading indicator are closed before the window goes away.
		CommonUtils.closeLoading();
		super.finish();
	}
	
	/**
	 * 关闭所有正在显示的弹窗
	 */
	private void dismissAllPopWindow() {
		// Walks from the end and dismisses only dialogs that are showing; null entries are
		// skipped. The list is then cleared, so it also forgets dialogs that were already hidden.
		for(int i=mListDialogs.size()-1; i>=0; i--)
		{
			BaseDialog popWindow = mListDialogs.get(i);
			if(popWindow != null && popWindow.isShowing())
			{
				popWindow.dismiss();
			}
		}
		mListDialogs.clear();
	}

	/**
	 * 关闭除MainActivity外的所有Activity
	 */
	public void finishAllActivity()
	{
		// finish here does not touch the list, because removal waits for onDestroy; the loop
		// therefore only reads entries while it iterates.
		ListIterator<BaseActivity> iter = mListActivitys.listIterator();
		while(iter.hasNext())
		{
			Activity activity = iter.next();
			if(activity instanceof MainActivity)
			{
				continue;
			}
			activity.finish();
		}
	}

	/**
	 * 关闭所有Activity
	 */
	public void finishBackgroundActivity()
	{
		// Unlike finishAllActivity, this finishes every registered activity, MainActivity
		// included.
		ListIterator<BaseActivity> iter = mListActivitys.listIterator();
		while(iter.hasNext())
		{
			Activity activity = iter.next();
			activity.finish();
		}
	}
	
	/**
	 * 结束拍照页面
	 */
	public void finishCameraActivity()
	{
		// Stops at the first CameraActivity found, so any later camera instance in the list stays
		// open.
		ListIterator<BaseActivity> iter =mListActivitys.listIterator();
		while (iter.hasNext()){
			Activity a= iter.next();
			if (a instanceof CameraActivity){
				a.finish();
				break;
			}
		}
	}
}
