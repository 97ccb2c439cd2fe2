/*
 * Shows an answer image with its voice marks placed over it. The image item comes from a
 * PostilItem passed as argument "data1", falling back to its sub item when the item itself is
 * null. On the first window focus it shows a default bitmap from CheckHomeworkManager, then loads
 * the real image from the local path if the file exists, or otherwise from the URL through
 * ImageLoader. setBitmapToView fits the image to the answer container and sizes the ImageView, and
 * only then does restorePostil place each VoiceItem by its fractional position. A text toggle
 * shows or hides all marks, and the PlayVoice created with the view is released in onDestroyView.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.ImgAnswerItem;
import com.kk.modmodo.teacher.bean.PostilItem;
import com.kk.modmodo.teacher.bean.VoiceItem;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.voice.PlayVoice;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.widget.AddVoiceRelativeLayout1;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class SearchAddVoiceFragment extends BaseFragment implements View.OnClickListener{
	private ImageButton mIbBack;
	private ImgAnswerItem mImgAnswerItem;
	private String mFilePath;
	private String mImgUrl;
	private TextView mTvPostilStatus;
	private LinearLayout mLlAnswer;
	private ImageView mIvAnswer;
	private boolean isFirstHasFocus = true;
	/**
	 * True while voice marks are shown; the first tap hides them.
	 */
	private boolean isPostilStatus = true;
	private AddVoiceRelativeLayout1 mAddVoiceRelativeLayout;
	private PlayVoice mPlayVoice;
	
	/**
	 * Displayed image size in pixels. restorePostil multiplies stored positions by these, so they
	 * must be final before it runs.
	 */
	private int mDstWidth;
	private int mDstHeight;
	
	private PostilItem mPostilItem;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
	    super.onCreateView(inflater, container, savedInstanceState);
	    mViewFragment = inflater.inflate(R.layout.kk_fragment_search_add_voice, container, false);
	    mPlayVoice = new PlayVoice();
	    Bundle bundle = this.getArguments();
	    if(bundle != null){
	    	mPostilItem = (PostilItem) bundle.getSerializable("data1");
	    }
	    if(mPostilItem != null){
	    	mImgAnswerItem = mPostilItem.getItem();
	    	if(mImgAnswerItem == null){
	    		mImgAnswerItem = mPostilItem.getSubPi().getItem();
	    	}
	    	mFilePath = mImgAnswerItem.getPath();
	    	mImgUrl = mImgAnswerItem.getUrl();
	    }
	    // Without an item, the activity is finished and initView is skipped, though the inflated
	    // view is still returned.
	    if(mImgAnswerItem == null){
	    	CommonUtils.showToast(R.string.kk_data_error);
	        getActivity().finish();
	    }else{
	    	initView();
	    }
	    return mViewFragment;
    }
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		mPlayVoice.release();
	}
	
	private void initView(){
		 mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
		 mIbBack.setOnClickListener(this);
		 TextView tvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
		 tvTitle.setText(R.string.kk_add_answer_voice);
		 
		 mLlAnswer = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_anwser);
		 mIvAnswer = (ImageView) mViewFragment.findViewById(R.id.kk_iv_anwser);
		 mAddVoiceRelativeLayout = (AddVoiceRelativeLayout1) mViewFragment.findViewById(R.id.kk_arl_anwser);
		 
		 TextView tvReplacePhoto = (TextView) mViewFragment.findViewById(R.id.kk_tv_replace_photo);
		 tvReplacePhoto.setVisibility(View.INVISIBLE);
		 
		 mTvPostilStatus = (TextView) mViewFragment.findViewById(R.id.kk_tv_postil_state);
		 mTvPostilStatus.setOnClickListener(this);
	}
	 
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
		if(isFirstHasFocus && hasFocus){
			isFirstHasFocus = false;
			mIvAnswer.setImageBitmap(CheckHomeworkManager.getInstance()
					.getBmDefCheck());
			setImageToView(mFilePath, false);
		}
	}
	
	private void setImageToView(String filePath, final boolean isReplaceImg){
		// Read when first focus arrives, after layout, so the sizes reflect the real container.
		// They are final so the async download callback uses the same values.
		final int viewWidth = mLlAnswer.getWidth();
		final int viewHeight = mLlAnswer.getHeight();
		// A local file takes priority over the URL; when it is used, its path is also kept in
		// mFilePath.
		if (filePath != null && new File(filePath).exists()) {
			mFilePath = filePath;
			Bitmap bd = BitmapUtils.decodeSampledBitmap(filePath, viewWidth,
					viewHeight);
			setBitmapToView(isReplaceImg, viewWidth, viewHeight, bd);
		}else if(!TextUtils.isEmpty(mImgUrl)){
		    ImageLoader.getInstance().loadImage(mImgUrl, new SimpleImageLoadingListener(){

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// Skipped when the screen is finishing, so a late download does not touch a
					// closing view.
					if (loadedImage != null && !isFinishing()) {
						setBitmapToView(isReplaceImg, viewWidth, viewHeight,
								loadedImage);
					}
				}
			});
		}
	}
	
	private void setBitmapToView(boolean isReplaceImg, int viewWidth,
			int viewHeight, Bitmap bd) {
		if (bd != null) {
			// The layout is marked not ready while the image is resized and marks are rebuilt, and
			// ready again once the new size is applied.
			mAddVoiceRelativeLayout.setReady(false);
			if (isReplaceImg) {
				mAddVoiceRelativeLayout.removeAllVoice();
			}
			int bitmapWidth = bd.getWidth();
			int bitmapHeight = bd.getHeight();
			double scaleWidth;
			// First pass only shrinks oversized bitmaps by the smaller ratio: 2000x1000 in a
			// 1000x800 container gives 0.5 and 0.8, so 0.5 is used and the result is 1000x500.
			if (bitmapWidth <= viewWidth && bitmapHeight <= viewHeight) {
				mDstWidth = bitmapWidth;
				mDstHeight = bitmapHeight;
			} else {
				scaleWidth = (viewWidth * 1.0) / bitmapWidth;
				if (scaleWidth > (viewHeight * 1.0) / bitmapHeight) {
					scaleWidth = (viewHeight * 1.0) / bitmapHeight;
				}
				mDstWidth = (int) (bitmapWidth * scaleWidth);
				mDstHeight = (int) (bitmapHeight * scaleWidth);
			}

			// Second pass scales up until the limiting side fills the container: 500x200 in
			// 1000x800 gives 2.0 and 4.0, so 2.0 is used and the result is 1000x400. The 1000x500
			// case above stays unchanged at ratio 1.0.
			scaleWidth = (viewWidth * 1.0) / mDstWidth;
			if (scaleWidth > (viewHeight * 1.0) / mDstHeight) {
				scaleWidth = (viewHeight * 1.0) / mDstHeight;
			}
			mDstWidth = (int) (mDstWidth * scaleWidth);
			mDstHeight = (int) (mDstHeight * scaleWidth);
			// 根据可用空间大小修正宽和高，这样才能保证可以完整显示
			ViewGroup.LayoutParams lp = mIvAnswer.getLayoutParams();
			lp.width = mDstWidth;
			lp.height = mDstHeight;
			
			mIvAnswer.setImageBitmap(bd);
			mAddVoiceRelativeLayout.setReady(true);
			// Runs last so marks are placed against the final displayed size.
			restorePostil();
		}
	}
	
	private void restorePostil(){
		ArrayList<VoiceItem> items = mImgAnswerItem.getList();
		if(items != null && items.size() > 0){
			for (int i = 0; i < items.size(); i++) {
				VoiceItem mi = items.get(i);
				// Stored x and y are fractions of the displayed size: x 0.25 on width 1000 places
				// the mark at 250 px, with the int cast truncating.
				mAddVoiceRelativeLayout.addVoice(mi.getId(), mi.getType(), mi.getSeconds(),
						(int)(mi.getX() * mDstWidth),
						(int)(mi.getY() * mDstHeight), mi.getPath(), mDstWidth, mDstHeight);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v == mIbBack){
	        getActivity().finish();
		}else if(mTvPostilStatus == v){
			if(isPostilStatus){
				mTvPostilStatus.setCompoundDrawables(CommonUtils.getDrawable(R.drawable.kk_homework_hide_postil), null, null, null);
				mAddVoiceRelativeLayout.setVoiceStatus(false);
			}else{
				mTvPostilStatus.setCompoundDrawables(CommonUtils.getDrawable(R.drawable.kk_homework_show_postil), null, null, null);
				mAddVoiceRelativeLayout.setVoiceStatus(true);
			}
			isPostilStatus = !isPostilStatus;
		}
	}
	
}
