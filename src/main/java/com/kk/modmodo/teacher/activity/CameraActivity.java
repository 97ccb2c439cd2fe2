/*
 * Camera screen that either takes a photo or picks one from the gallery, then passes the image's
 * file path to a crop screen along with placement values from its launch intent. The camera is
 * opened in onStart and released in onStop and onDestroy, so mCamera is null while the activity is
 * hidden, and every camera call checks for null. A shot disables the shutter button, and it stays
 * disabled until a failure, empty or undecodable data, or regained window focus enables it again.
 * Each captured photo is rotated 90 degrees, then rotated again by the screen orientation read
 * when the JPEG data arrives.
 */
package com.kk.modmodo.teacher.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.camera.CameraPreview;
import com.kk.modmodo.teacher.personal.camera.ScreenSwitchUtils;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.Constants;
import com.kk.modmodo.teacher.utils.GlobalHandler;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.widget.ReferenceLine;

import java.io.File;

/**
 * 作业校对拍照
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends BaseActivity implements
		View.OnClickListener, Camera.PictureCallback, Camera.ShutterCallback
{
	/**拍照界面*/
	private CameraPreview mCameraPreview;
	private ImageView mIvCancel;// 关闭按钮
	private ImageView mIvFlashSwitch;// 闪光灯开关
	private ImageView mIvCamera;// 拍照按钮
	private ImageView mIvChoosePhoto;//选择照片

	private LinearLayout mLlHint;//提示
	private Button mBtOK;

	private ImageView mIvGrid;//网格
	private ReferenceLine mReferenceLine;//参考线

	private Camera mCamera;

	/**刚启动时设置自动模式，只setParams一次*/
	private boolean isFirstSetFlashMode = true;

	/**
	 * Shared orientation tracker; it is started and stopped together with the camera in onStart
	 * and onStop.
	 */
	private ScreenSwitchUtils mScreenSwitchInstance;
	/**聚焦标记*/
	private boolean mStartFocus;
	
	/**选择照片标志*/
	public final static  int FLAG_CHOOSE_PHOTO=2001;

	/**
	 * isReplaceImg, x, y, mImgId, mPageIndex, mPostilType and isFuhePostil come from the launch
	 * intent and are forwarded unchanged to the crop screen.
	 */
	private boolean isReplaceImg;

	private float x,y;
	private int mImgId;
	private int mPageIndex;
	private int mPostilType;

	private boolean isFuhePostil;

	/**
     * 界面方向
     */
    private int mOrientationState = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kk_activity_homework_camera);

		// Extras are read under generic keys data to data6; a missing key falls back to false, 0
		// or 1f.
		Intent intent = getIntent();
		if (intent!=null){
			isReplaceImg = intent.getBooleanExtra("data", false);
			mImgId = intent.getIntExtra("data1", 0);
			x = intent.getFloatExtra("data2", 1f);
			y = intent.getFloatExtra("data3", 1f);
			mPageIndex = intent.getIntExtra("data4", 0);
			mPostilType = intent.getIntExtra("data5", 0);
			isFuhePostil = intent.getBooleanExtra("data6", false);
		}
		
		initView();
	}

	private void initView(){
	    // Without a camera the activity finishes before any view is looked up, so none of the
	    // fields below are bound.
	    if(!checkCameraHardware()) {
            CommonUtils.showToast("设备没有摄像头");
            finish();
            return;
        }

		mCameraPreview = (CameraPreview) findViewById(R.id.kk_camera_preview);
		mCameraPreview.setOnClickListener(this);

		mIvFlashSwitch = (ImageView) findViewById(R.id.kk_iv_flashlight);
		mIvFlashSwitch.setOnClickListener(this);
		
		mIvCancel = (ImageView) findViewById(R.id.kk_iv_cancel);
		mIvCancel.setOnClickListener(this);
		
		mIvCamera = (ImageView) findViewById(R.id.kk_iv_camera);
		mIvCamera.setOnClickListener(this);

		mIvChoosePhoto = (ImageView) findViewById(R.id.kk_iv_choose_photo);
		mIvChoosePhoto.setOnClickListener(this);

		mLlHint = (LinearLayout) findViewById(R.id.kk_ll_hint);

		mBtOK = (Button) findViewById(R.id.kk_bt_ok);
		mBtOK.setOnClickListener(this);

		mIvGrid = (ImageView)findViewById(R.id.kk_iv_grid);
		mIvGrid.setOnClickListener(this);

		mReferenceLine = (ReferenceLine) findViewById(R.id.kk_rl_grid);

		mScreenSwitchInstance = ScreenSwitchUtils.getInstance();
		
		// The hint defaults to visible and stays so until the OK button stores false under the
		// same key.
		boolean isHint = SharedPreferencesHelper.getInstance().getBoolean("cameraHint", true);
		if (isHint){
		    mLlHint.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Opening the camera here and releasing it in onStop means it is held only while the
		// screen is visible.
		startCamera();
		mScreenSwitchInstance.start();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		releaseCamera();
		mScreenSwitchInstance.stop();
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        /**拍照成功，返回到此页面，重置点击事件*/
        if (hasFocus)mIvCamera.setEnabled(true);
    }

	/**
	 * 点击返回按钮,退出拍照功能<br>
	 * 
	 */
	private void back()
	{
	    finish();
	}

	@Override
	public void onClick(View view)
	{
		if (view == mIvCamera)
		{
			// A disabled shutter ignores taps, so a second tap during a capture does nothing. A
			// shot also needs storage permission, a card and a getSDFreeSize result of at least 5.
			// This activity is passed only as the JPEG callback, so the data arrives in
			// onPictureTaken and no shutter or raw callback is used.
			if(mIvCamera.isEnabled()){
				if(CommonUtils.checkExternalStoragePermission(this))
				{// 检查是否有文件读写权限
					if (!CommonUtils.isSDCard()){
						// 未发现sd卡
						CommonUtils.showToast(R.string.kk_hint_no_sdcard);
					}else if (CommonUtils.getSDFreeSize() < 5L){
						// 内存不足
						CommonUtils.showToast(R.string.kk_hint_sdcard_no_freesize);
					}else{
						// 拍照
						takePicture(null, null, this);
					}
				}
			}
		}else if (view == mCameraPreview){
			startFocus();
		}else if (view == mIvFlashSwitch){// 闪光灯开关
			toggleFlash();
		}else if (view == mIvCancel){// 关闭照相页面
			back();
		}else if (view == mIvChoosePhoto){
			choosePicture();		
		}else if (view == mBtOK){
			mLlHint.setVisibility(View.GONE);
			SharedPreferencesHelper.getInstance().putBoolean("cameraHint", false);
		}else if (view == mIvGrid){
			
			// Toggles both the reference lines and the grid icon, using the lines' current
			// visibility as the state.
			if (mReferenceLine.getVisibility() == View.VISIBLE){
				mIvGrid.setImageResource(R.drawable.kk_ic_cancel_grid);
				mReferenceLine.setVisibility(View.INVISIBLE);
			}else{
				mIvGrid.setImageResource(R.drawable.kk_ic_grid);
				mReferenceLine.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 本地对拍照功能实例化
	 * 
	 */
	private void startCamera()
	{
		try
		{
			// A camera that is still held is reused. A failed open leaves mCamera null, the
			// preview receives null, and the focus and flash calls below skip.
			if(mCamera == null)
			{
				mCamera = Camera.open();
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			CommonUtils.showToast("启动照相机失败，请检查设备并打开权限");
		}
		
		mCameraPreview.setCamera(mCamera);
		
		// Focus runs one second later on the global handler unless the activity is finishing by
		// then; if the camera was released in the meantime, startFocus finds it null and does
		// nothing.
		GlobalHandler.getInstance().getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!isFinishing())
				{
					startFocus();
				}
			}
		}, 1000);
		
		// Sets the flash to auto only once per activity instance, because the flag is cleared on
		// first use; later camera reopenings in onStart skip it.
		setFlashModeToAuto();
	}

	/**
	 * 开始照相机聚焦
	 * 
	 */
	private void startFocus()
	{
		try
		{
			// startPreview comes first so that a tap also restarts the preview after takePicture
			// has stopped it. autoFocus gets no callback, so completion is not reported.
			// mStartFocus is reset after the try whatever the outcome.
			if(mCamera != null && !mStartFocus)
			{
				mStartFocus = true;
				mCamera.startPreview();
				mCamera.autoFocus(null);
			}
		}catch (Exception e)
		{
			Logger.e("CameraActivity startFocus Exception:" + e.getLocalizedMessage());
		}
		mStartFocus = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Safe to repeat after onStop, because releaseCamera checks for null.
		releaseCamera();
	}

	/**
	 * 停止照相机服务
	 * 
	 */
	private void releaseCamera()
	{
		// once the objects have been released they can't be used again
		if (mCamera != null)
		{
			// The preview is detached before release so it keeps no released camera. Nulling
			// mCamera lets startCamera open a fresh one and makes the other methods skip.
			mCameraPreview.setCamera(null);
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * 拍照功能
	 * 
	 * @param shutter
	 *            获取拍照瞬间
	 * @param raw
	 *            获取原始信号数据
	 * @param jpeg
	 *            获取压缩后的数据
	 */
	public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
							Camera.PictureCallback jpeg)
	{
		if(mCamera != null)
		{
			// Disabled before the call so a tap cannot start a second capture. It is re-enabled in
			// the catch below, in onPictureTaken or saveBitmap on bad data, or when the window
			// regains focus.
			mIvCamera.setEnabled(false);
			try
			{
				mCamera.takePicture(shutter, raw, jpeg);
			}catch (Exception e)
			{
				mIvCamera.setEnabled(true);
				CommonUtils.showToast("拍照失败,请重试！");
				Logger.d("CameraActivity takePicture Exception:" + e.getMessage());
			}
		}
	}

	/**
	 * 闪关灯切换功能
	 * 
	 */
	public void toggleFlash()
	{
		if(mCamera != null)
		{
			Camera.Parameters parameters = mCamera.getParameters();
			// Cycles from off to on to auto and back to off. Any other mode, such as torch, or
			// null when the device reports no flash support, leaves both the mode and the icon
			// unchanged.
			if (Camera.Parameters.FLASH_MODE_OFF.equals(parameters.getFlashMode())){
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				mCamera.setParameters(parameters);
				mIvFlashSwitch.setImageResource(R.drawable.kk_homework_camera_flashlight_on);
			}else if (Camera.Parameters.FLASH_MODE_ON.equals(parameters.getFlashMode())){
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				mCamera.setParameters(parameters);
				mIvFlashSwitch.setImageResource(R.drawable.kk_homework_camera_flashlight_auto);
			}else if (Camera.Parameters.FLASH_MODE_AUTO.equals(parameters.getFlashMode())){
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(parameters);
				mIvFlashSwitch.setImageResource(R.drawable.kk_homework_camera_flashlight_off);
			}
		}
	}
	
	/**
	 * 设置默认模式为自动模式
	 */
	private void setFlashModeToAuto() {
		if(mCamera != null)
		{
			if (isFirstSetFlashMode) 
			{
				isFirstSetFlashMode = false;
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				mCamera.setParameters(parameters);
				mIvFlashSwitch.setImageResource(R.drawable.kk_homework_camera_flashlight_auto);
			}
		}
	}
	
	/**
	 * 图片选择功能
	 * 
	 */
	private void choosePicture() {

		if(CommonUtils.checkExternalStoragePermission(this))
		{
			// The result returns to onActivityResult under request code FLAG_CHOOSE_PHOTO.
			ActivityControl.getInstance().startGalleryActivity(this,FLAG_CHOOSE_PHOTO);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			// The first back press only hides the hint and returns false without calling super, so
			// the screen stays open.
			if (mLlHint.getVisibility() == View.VISIBLE){
				mLlHint.setVisibility(View.GONE);
				return false;
			}else{
				back();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful gallery pick proceeds. PersonalManager resolves the returned URI to a
		// file path before cropping.
		if(requestCode==FLAG_CHOOSE_PHOTO && resultCode==BaseActivity.RESULT_OK)
		{
			Uri photoUri = data.getData();
			String photoPath = PersonalManager.getInstance().getPathByUri(CameraActivity.this, photoUri);
			startPhotoCropActivity(photoPath);
		}
	}
	
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		if(data != null && data.length > 0)
		{
		    // Orientation is sampled when the JPEG data arrives, not when the shutter is pressed.
		    mOrientationState =  mScreenSwitchInstance.getOrientationState();
			saveBitmap(data);
		}else{
			mIvCamera.setEnabled(true);
		}
	}

	@Override
	public void onShutter() {
		
	}
	
	/**
	 * 保存图片到sd卡
	 * @param bytes
	 */
	private void saveBitmap(byte[] bytes){
		// If decoding fails, the shutter is re-enabled and no file is written.
		Bitmap bitmap = BitmapUtils.bytes2Bitmap(bytes);
		String fileName;
		String filePath;
		
		if (null == bitmap){
			mIvCamera.setEnabled(true);
		}else{
		    // The first 90-degree turn applies to every photo. The decoded original is recycled
		    // once the rotated copy exists.
		    Bitmap bm = rotate(bitmap, 90);
		    if(!bitmap.isRecycled())
            {
                bitmap.recycle();
            }
		    // 按拍照时的界面方向再次旋转
		    switch (mOrientationState)
            {
                case 1:
                    bitmap = rotate(bm, 270);
                    break;
                case 2:
                    bitmap = rotate(bm, 90);
                    break;
                case 3:
                    bitmap = rotate(bm, 180);
                    break;
                default:
                    bitmap = bm;
                    break;
            }
		    // bm is recycled only when the switch produced a new bitmap, so in the default case
		    // the bitmap about to be saved stays intact.
		    if(bitmap != bm && !bm.isRecycled())
            {
                bm.recycle();
            }
		    
			filePath = Constants.SD_PATH_CHECKHOMEWORK_IMG;
			// A millisecond timestamp gives each shot its own name, for example 1700000000000.jpg.
			fileName = System.currentTimeMillis() + ".jpg";// 以当前时间戳作为图片的名字
			
			// Saved as a file in that directory at quality 80, after which the in-memory bitmap is
			// recycled.
			BitmapUtils.saveBitmap2SdCard(new File(filePath), fileName, bitmap, 80);
			
			if(!bitmap.isRecycled())
            {
                bitmap.recycle();
            }
			
			// The crop path is plain concatenation, so the directory constant has to end with a
			// separator for it to name the saved file.
			startPhotoCropActivity(filePath + fileName);			
		}
	}

	private void startPhotoCropActivity(String filePath) {
		// Gallery picks and camera shots both end here with the same forwarded launch values.
		ActivityControl.getInstance().startPhotoCropActivity(CameraActivity.this, filePath,
				isReplaceImg, mImgId, x, y, mPageIndex, mPostilType, isFuhePostil);
	}

	/** 检查设备是否有摄像头 */
    private boolean checkCameraHardware() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
	
	/**
	 * 旋转图像
	 * @param bitmap
	 * @param degree
	 * @return
	 */
private Bitmap rotate(Bitmap bitmap, int degree) {  
		
        Matrix matrix = new Matrix();  
        matrix.postRotate(degree);  
        // With a non-zero rotation this returns a new bitmap, and width and height swap for 90 and
        // 270 degrees. The source is left for the caller to recycle.
        Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);  
  
        return rotateBitmap;
	}
}
