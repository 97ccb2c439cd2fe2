/*
 * Keeps a static reference to the running application and counts started activities through
 * lifecycle callbacks, to tell whether any screen is visible. It configures the shared image
 * loader once at startup with options that callers can also fetch. killApp finishes every activity
 * in BaseActivity's shared list and then ends the process.
 */
package com.kk.modmodo.teacher.activity;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.kk.modmodo.teacher.personal.RongYunManager;
import com.kk.modmodo.teacher.utils.Logger;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口<br>
 * 初始化图片加载和融云,统计前台Activity个数以判断应用是否在后台
 */
public class MyApplication extends Application {

	/**
	 * Set in onCreate, so it is null before the application has been created.
	 */
	private static MyApplication mInstance;

	/**
	 * Activities between onStart and onStop. Zero means no screen of the app is visible.
	 */
	private int mStartedCount;

	/**
	 * Built once in initImageLoader and also installed as the loader's default, so
	 * getDisplayImageOptions returns the same options the loader applies when none are given.
	 */
	private DisplayImageOptions mDisplayImageOptions;

	public static MyApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		// Registered first, so the started count covers the very first activity.
		registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks());
		initImageLoader();
		// RongIM must be initialised in the Application, before any activity uses it.
		RongYunManager.getInstance().init(this);
	}

	/**
	 * 初始化图片加载
	 */
	private void initImageLoader() {
		// Memory and disk caches are both on: StandbyPostilAdapter reads the disk cache directly
		// before loading synchronously.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// Loader threads run below normal priority, memory keeps one size per image, disk files
		// are named by MD5, and the disk cache is capped at 50 × 1024 × 1024 = 52,428,800 bytes.
		// LIFO makes the latest request load first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.defaultDisplayImageOptions(mDisplayImageOptions)
				.build();
		// ImageLoader is a process-wide singleton, so this init has to run before any image is
		// displayed.
		ImageLoader.getInstance().init(config);
	}

	public DisplayImageOptions getDisplayImageOptions() {
		return mDisplayImageOptions;
	}

	/**
	 * 是否在后台运行(没有可见的Activity)
	 */
	public boolean isBackground() {
		// Uses <= rather than ==, so a count driven below zero is still reported as background.
		return mStartedCount <= 0;
	}

	/**
	 * 关闭所有Activity并结束进程
	 */
	public void killApp() {
		Logger.d("MyApplication killApp");
		// A copy is walked because finishing may remove entries from the shared list.
		List<BaseActivity> activitys = new ArrayList<BaseActivity>(BaseActivity.mListActivitys);
		for (Activity activity : activitys) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		// finish only asks each activity to close, and the process is then ended straight away.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private class MyActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
			// Start and stop calls pair up per activity. When one screen opens over another, the
			// count goes 1, 2, 1 because the new screen starts before the old one stops, so it
			// never reads 0 during the switch.
			mStartedCount++;
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
			mStartedCount--;
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}
}
