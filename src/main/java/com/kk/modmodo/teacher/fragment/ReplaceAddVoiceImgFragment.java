/*
 * Shows the image at the path given as the "data" argument and lets the user replace it with one
 * picked from the gallery. While the view exists, the static mHandler points to this fragment's UI
 * handler. Any message with what 1 on it loads a new path and marks the image as replaced. On
 * back, or on any key event, a replaced path is sent to AddVoiceFragment.mHandler as message 2
 * before the host activity finishes. The image is first drawn on the first window-focus gain,
 * because the decode uses the ImageView's laid-out size.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.dialog.BaseDialog;
import com.kk.modmodo.teacher.dialog.PhotoChooseDialog;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.BitmapUtils;

import java.io.File;

@SuppressLint("HandlerLeak")
public class ReplaceAddVoiceImgFragment extends BaseFragment implements View.OnClickListener {

	private ImageButton mIbBack;//返回
	
	private Button mBtReplacePhoto;//更换图片
	private ImageView mIvPhoto;
	
	private String mFilePath;
	
	/**
	 * Ensures the initial image is decoded only on the first focus gain, not on every return to
	 * the window.
	 */
	private boolean isFirstHasFocus = true;
	
	/**
	 * Set once a replacement is chosen or delivered through the handler; back only forwards the
	 * path when this is true.
	 */
	private boolean isReplaceImg;
	
	/**
	 * Static so other code can post to this fragment without holding a reference; null outside the
	 * lifetime of its view.
	 */
	public static Handler mHandler;
	/**
	 * Request code used when launching the gallery and matched again in onActivityResult.
	 */
	public static final int IMAGE_REQUEST_CODE = 0;//打开相册
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		mViewFragment = inflater.inflate(R.layout.kk_fragment_replace_add_voice_img, container, false);
		
		Bundle bundle = getArguments();
		
		if(bundle != null) {
			mFilePath = bundle.getString("data");
		}
				
		initView();
		
		mHandler = mUIHandler;
		
		return mViewFragment;
	}
	
	@Override
    public void onDestroyView() {
		
		mHandler = null;
		
    	super.onDestroyView();
    }

	private void initView() {
		
		mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
		mIbBack.setOnClickListener(this);
		
		mBtReplacePhoto = (Button) mViewFragment.findViewById(R.id.kk_bt_replace_photo);
		mBtReplacePhoto.setOnClickListener(this);
		mIvPhoto = (ImageView) mViewFragment.findViewById(R.id.kk_iv_photo);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		
		//第一次获得焦点时绘制图片
		if(isFirstHasFocus && hasFocus) {
			isFirstHasFocus = false;
			setImageToView(mFilePath);
		}
	}
	
	/**
	 * 加载图片到控件
	 * @param filePath
	 */
	private void setImageToView(String filePath) {
		
		// A missing or non-existent file is ignored and mFilePath keeps its previous value, so
		// back never forwards a path that failed to load here.
		if(!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
			mFilePath = filePath;
			// The ImageView's current width and height set the sample size; before layout they are
			// 0, which is why drawing waits for window focus.
			Bitmap bitamp = BitmapUtils.decodeSampledBitmap(filePath, mIvPhoto.getWidth(), mIvPhoto.getHeight());
			mIvPhoto.setImageBitmap(bitamp);
		}
	}

	public void openCamera() {
		
	}
	
	public void openGallery() {
			
		ActivityControl.getInstance().startGalleryActivity(this, IMAGE_REQUEST_CODE);
	}
	
	private void photoChooseDialog() {
		final PhotoChooseDialog dialog = new PhotoChooseDialog(getActivity());
		dialog.setPositiveButtonOnClickListener(new BaseDialog.OnClickListener() {//相机
			
			@Override
			public void onClick(BaseDialog dialog) {
				//打开相机
				openCamera();
				dialog.dismiss();
			}
		});
		dialog.setNegativeButtonOnClickListener(new BaseDialog.OnClickListener() {//相册
			
			@Override
			public void onClick(BaseDialog dialog) {
				//打开相册
				openGallery();
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * 返回
	 * 传递图片路径给AddVoiceFragment替换之前占位的图
	 */
	private void back() {
		
		// Example: opened with a path and closed without picking a new image → isReplaceImg is
		// false, so no message is sent and the activity just finishes.
		if(isReplaceImg && !TextUtils.isEmpty(mFilePath)) {
			if(AddVoiceFragment.mHandler != null) {
				//传递给AddVoiceFragment
				Message msg = new Message();
				msg.what = 2;
				msg.obj = mFilePath;
				AddVoiceFragment.mHandler.sendMessage(msg);
				
			} 
			
			getActivity().finish();
				
		} else {
			getActivity().finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		
		if(v == mIbBack) {//返回
			
			back();
			
			
		} else if(v == mBtReplacePhoto) {
		
			photoChooseDialog();
			
		} 
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Every key event, whatever its code, runs back(), which finishes the host activity.
		back();

    	return false;
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Cancelled results or results without an Intent are ignored; isReplaceImg is set before
		// the URI is resolved by PersonalManager.
		if(resultCode != Activity.RESULT_CANCELED && data != null) {
			
			switch (requestCode) {	
				case IMAGE_REQUEST_CODE:{//图库
					//设置图片更改标识
					isReplaceImg = true;
					//获取图片路径
					Uri uri = data.getData();
					PersonalManager.getInstance().getPathByUri(getActivity(), uri);
					break;
				}
			}
			
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private Handler mUIHandler = new Handler() {
	
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
				// Only what 1 is handled; other message codes are ignored.
				case 1:{//图片更改
					isReplaceImg = true;
					setImageToView((String) msg.obj);
					break;
				}
			}
		}
	};
	
}
