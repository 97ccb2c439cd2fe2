/*
 * Previews a homework bitmap shared through CheckHomeworkManager and lets the user turn it in
 * 90-degree steps. On confirm, it reports the net angle to the server for the image id passed as
 * argument "data1". The bitmap is read once on the first window focus, and each rotation replaces
 * both the local copy and the manager's copy. A successful upload posts the angle to
 * CheckHomeworkFragment's handler and finishes the activity, while a net angle of 0 finishes
 * without any request.
 */
package com.kk.modmodo.teacher.fragment;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;

import org.json.JSONObject;

public class RotateHomeworkFragment extends BaseFragment implements View.OnClickListener {
	private ImageView mIvPreview;
	private ImageView mIvClose;
	private ImageView mIvOK;
	private ImageView mIvRotate;
	private Bitmap mBitmap;
	
	/**
	 * Only the first gain of focus loads the bitmap; later focus changes would otherwise reload it
	 * and discard rotations already made.
	 */
	private boolean isFirstHasFocus = true;
	
	/**
	 * Net rotation in degrees, always one of 0, 90, 180 or 270.
	 */
	private int mRotateAngle = 0;
	
	/**
	 * Target image id for the upload path; stays 0 when there are no arguments.
	 */
	private int mImgId;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
	    super.onCreateView(inflater, container, savedInstanceState);
	    mViewFragment = inflater.inflate(R.layout.kk_fragment_rotate_homework, container, false);
	    Bundle bundle = this.getArguments();
        if(bundle != null){
            mImgId = bundle.getInt("data1");
        }
	    initView();
	    return mViewFragment;
    }
	
	private void initView() {
		mIvPreview = (ImageView) mViewFragment.findViewById(R.id.kk_iv_preview);
		mIvClose = (ImageView) mViewFragment.findViewById(R.id.kk_iv_recamera);
		mIvClose.setOnClickListener(this);
		mIvOK = (ImageView) mViewFragment.findViewById(R.id.kk_iv_ok);
		mIvOK.setOnClickListener(this);
		mIvRotate = (ImageView) mViewFragment.findViewById(R.id.kk_iv_rotate);
		mIvRotate.setOnClickListener(this);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    if (hasFocus && isFirstHasFocus) {
            isFirstHasFocus = false;
            mBitmap = CheckHomeworkManager.getInstance().getBmRotate();
            mIvPreview.setImageBitmap(mBitmap);
        }
	}
	
	//每次对象调用只能旋转90度
	private void rotate() {
		Matrix matrix = new Matrix();
		// Four taps go 90, 180, 270, then 360 wraps to 0, so OK then finishes without uploading.
		mRotateAngle += 90;
		if(mRotateAngle >= 360){
		    mRotateAngle = 0;
		}
		// Always 90 relative to the current bitmap, because mBitmap already carries the earlier
		// turns; mRotateAngle is only the total to report.
		matrix.postRotate(90);
		mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, false);
		mIvPreview.setImageBitmap(mBitmap);
		// Stored back so other screens reading the manager's bitmap see the rotated image.
		CheckHomeworkManager.getInstance().setBmRotate(mBitmap);
	}
	
	private void uploadRotateImgInfo(){
	    // Exceptions thrown while building or sending the request, such as the user-info lookup,
	    // close the loading indicator and show the rotate-failed toast. Exceptions inside the
	    // later callback are outside this try.
	    try{
            CommonUtils.showLoading(getActivity());
	        RequestParams params = new RequestParams();
	        // The net angle is sent, not the number of taps.
	        params.put("angle", mRotateAngle);
	        String url = String.format("https://server.example/kkServer20//homework/teacher/%s/rotate/img/%s", PersonalManager.getInstance().getUserInfo().getId(), mImgId);
	        HttpControl.getInstance().requestJson(HttpControl.Method.PUT, url, params, new HttpControl.JsonResponseListener(){
	            
                @Override
                public void onResult(int statusCode, JSONObject jsonObject){
                    CommonUtils.closeLoading();
                    if(jsonObject == null){
                        CommonUtils.showToast(R.string.kk_net_error);
                    }else{
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if(errorCode == 0){
                            // The message goes out before finish so the checking screen learns the
                            // angle.
                            sendMessage();
                            getActivity().finish();
                        }else{
                            CommonUtils.showToast(R.string.kk_rotate_failed);
                        }
                    }
                }
            });
	    }catch(Exception e){
	        CommonUtils.closeLoading();
	        CommonUtils.showToast(R.string.kk_rotate_failed);
	        Logger.d("RotateHomeworkFragment uploadRotateImgInfo Exception:"+e.getMessage());
	    }
	}
	
	private void sendMessage(){
	    // The handler is static and may be null when that screen is not alive; in that case the
	    // angle is not delivered.
	    if(CheckHomeworkFragment.mHandler != null){
	        Message msg = new Message();
	        // what 3 with arg1 set to the net angle is the message the receiving handler gets.
	        msg.what = 3;
	        msg.arg1 = mRotateAngle;
	        CheckHomeworkFragment.mHandler.sendMessage(msg);
	    }
	}

	@Override
	public void onClick(View v) {
		if(mIvClose == v) {
			getActivity().finish();
		} else if(mIvOK == v) {
			// OK does nothing until the bitmap has been loaded on first focus.
			if(mBitmap != null){
			    if(mRotateAngle > 0){
			        if(CommonUtils.isNetworkAvailable()){
		                uploadRotateImgInfo();
		            }else{
		                CommonUtils.showToast(R.string.kk_net_error);
		            }
			    }else{
			        getActivity().finish();
			    }
			}
		} else if(mIvRotate == v) {
			if(mBitmap != null){
				rotate();
			}
		} 
	}
	
}
