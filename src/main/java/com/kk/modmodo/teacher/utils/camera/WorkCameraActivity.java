/*
 * Camera screen for photographing work for one subject, with at most four pictures per session.
 * onCreate builds the views and resolves the "Subject" extra to an image folder and a thumbnail
 * folder, creating both. It then opens camera 0 and attaches it to CameraPreview. A shutter tap
 * runs takePhoto, and the JPEG callback posts save, which writes a full image and a 213x213
 * thumbnail under the same name. The callback then updates the counter and thumbnail and restarts
 * the preview. onResume recounts the thumbnails on disk. Cancel or back deletes the saved files,
 * while OK keeps them.
 */
package com.kk.modmodo.teacher.utils.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.utils.ToolToast;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import linj.FileOperateUtil;

public class WorkCameraActivity extends Activity implements View.OnTouchListener,
		View.OnClickListener {
	private ImageView mGrid, mTakePhoto, mFlashlight, cancel, wo_thumb,
			wo_album;
	private TextView wo_index;
	private TextView wo_ok;
	private Camera camera;
	private SurfaceView mSurfaceView;
	private CameraPreview preview;
	private ReferenceLine mReferenceLine;
	private View focusIndex;
	private ImageView five_view, six_view, eight_view;
	private RelativeLayout view2_show;
	private Context mContext;
	/**
	 * Only camera 0 is opened, so this stays 0.
	 */
	private int mCurrentCameraId = 0;
	/**
	 * mGridShow is 1 while the reference grid is shown and 0 while hidden. fraSelect is the
	 * subject number, 1 to 3, that is passed on to the album and viewer screens.
	 */
	private int mGridShow = 1, fraSelect;
	private String mSavePath, mThumbnailFolder, mImageFolder;
	private Boolean thumbFlag = false;
	/**
	 * takeFlag counts the stored photos and blocks further shots once it passes 3. show_flag is
	 * the current step of the guide-overlay cycle: 1, 2, then 3.
	 */
	private int takeFlag = 0, show_flag = 1;// 默认显示5*5的参考线

	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * run on the UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.work_camera_home);
		initViewAndListener();
		initData();

		// If no camera exists, camera stays null. If open throws a RuntimeException, camera also
		// stays null and a toast is shown.
		int numCams = Camera.getNumberOfCameras();
		if (numCams > 0) {
			try {
				Logger.i("....camera");
				mCurrentCameraId = 0;
				camera = Camera.open(mCurrentCameraId);
				preview.setCamera(camera);
			} catch (RuntimeException ex) {
				Logger.i("未发现相机         " + ex.getMessage().toString());
				Toast.makeText(mContext, "未发现相机", Toast.LENGTH_LONG).show();
			}
		}
	}

	private void initViewAndListener() {
		focusIndex = findViewById(R.id.wo_focus_index);
		cancel = (ImageView) findViewById(R.id.iv_wo_cancel);
		mGrid = (ImageView) findViewById(R.id.iv_wo_grid);
		mTakePhoto = (ImageView) findViewById(R.id.wo_take_photo);
		mFlashlight = (ImageView) findViewById(R.id.iv_wo_flashlight);
		wo_index = (TextView) findViewById(R.id.tv_wo_index);
		mSurfaceView = (SurfaceView) findViewById(R.id.wo_surfaceView);
		mReferenceLine = (ReferenceLine) findViewById(R.id.wo_camera_grid);
		wo_thumb = (ImageView) findViewById(R.id.iv_wo_thumb);
		wo_album = (ImageView) findViewById(R.id.iv_wo_album);
		wo_ok = (TextView) findViewById(R.id.tv_wo_ok);
		view2_show = (RelativeLayout) findViewById(R.id.rl_view2_show);
		five_view = (ImageView) findViewById(R.id.iv_five_view);
		six_view = (ImageView) findViewById(R.id.iv_six_view);
		eight_view = (ImageView) findViewById(R.id.iv_eight_view);
		view2_show.setOnClickListener(this);
		cancel.setOnClickListener(this);
		mGrid.setOnClickListener(this);
		mTakePhoto.setOnClickListener(this);
		mFlashlight.setOnClickListener(this);
		wo_album.setOnClickListener(this);
		wo_thumb.setOnClickListener(this);
		wo_ok.setOnClickListener(this);
	}

	private void initData() {
		// The subject number comes from the "Subject" extra. Values 1 to 3 choose the folder name
		// used for both the image and thumbnail paths.
		fraSelect = this.getIntent().getIntExtra("Subject", 0);

		// Must run after initViewAndListener, because the preview wraps mSurfaceView, which is
		// looked up there.
		preview = new CameraPreview(this, mSurfaceView);
		preview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		((FrameLayout) findViewById(R.id.layout)).addView(preview);

		preview.setKeepScreenOn(true);
		mSurfaceView.setOnTouchListener(this);

		switch (fraSelect) {
		case 1:
			mSavePath = "kk_chinese_teacher";
			break;
		case 2:
			mSavePath = "kk_math_teacher";
			break;
		case 3:
			mSavePath = "kk_english_teacher";
			break;
		default:
			break;
		}

		// 根据当前图片相对路径获取ROM路径
		mImageFolder = FileOperateUtil
				.getFolderPath(mContext, 1, mSavePath);
		mThumbnailFolder = FileOperateUtil.getFolderPath(mContext, 2,
				mSavePath);
		// 判断ROM路径文件夹实际存在情况，不存在则新建文件夹
		File folder = new File(mImageFolder);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		folder = new File(mThumbnailFolder);
		if (!folder.exists()) {
			folder.mkdirs();
		}

		// A stored 0 means the guide overlay has not been dismissed yet. Tapping cycles through
		// its images, and the last tap stores 1 so the overlay stays hidden on later launches.
		int view_flag = SharedPreferencesHelper.getInstance().getInt(
				"view2_flag", 0);
		if (view_flag == 0) {
			view2_show.setClickable(true);
			five_view.setVisibility(View.VISIBLE);
		} else {
			view2_show.setClickable(false);
		}
	}

	// 拍照
	private void takePhoto() {
		// The shutter button was disabled by onClick. On failure it is re-enabled and the preview
		// is restarted in case it stopped, with any error from that restart ignored.
		try {
			camera.takePicture(shutterCallback, rawCallback, jpegCallback);
		} catch (Throwable t) {
			t.printStackTrace();
			Toast.makeText(getApplication(), "拍照失败，请重试！", Toast.LENGTH_LONG).show();
			mTakePhoto.setClickable(true);
			try {
				camera.startPreview();
			} catch (Throwable e) {
			}
		}
	}

	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
		}
	};

	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};

	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(final byte[] data, Camera camera) {
			// Thrown before any file is written when the subject extra did not map to a folder.
			if (mSavePath == null) {
				throw new RuntimeException("mSavePath is null");
			}

			// Saving is posted to the UI handler, so it runs after this callback returns. resetCam
			// runs whether or not the save worked, which restarts the preview and re-enables the
			// shutter.
			handler.post(new Runnable() {

				@Override
				public void run() {

					Bitmap bitmap = WorkCameraActivity.this.save(data);
					if (bitmap != null) {
						// The counter rises only when save returned a thumbnail, that is, when
						// both files were written.
						takeFlag++;
						wo_ok.setVisibility(View.VISIBLE);
						wo_index.setVisibility(View.VISIBLE);
						wo_index.setText(takeFlag + "");
						wo_thumb.setImageBitmap(bitmap);
					}
					resetCam();
				}
			});
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Uses type 2, the same type used for mThumbnailFolder. The count therefore comes from the
		// files on disk and reflects photos added in the album screen or deleted in the viewer.
		List<String> paths = CommonUtils.loadAlbum(mSavePath,
				2, mContext);

		if (paths.size() > 0) {
			thumbFlag = true;
			wo_thumb.setClickable(true);
			wo_ok.setVisibility(View.VISIBLE);
			wo_index.setVisibility(View.VISIBLE);
			wo_index.setText(paths.size() + "");

			takeFlag = paths.size();
			// The preview decodes the last listed path at a quarter of its size (inSampleSize 4)
			// in RGB_565 to keep memory low. For example, a 2000-pixel-wide image decodes about
			// 500 pixels wide.
			File file = new File(paths.get(0));
			if (file.exists()) {
				try {
					InputStream is;
					is = new FileInputStream(paths.get(paths.size() - 1));
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inTempStorage = new byte[100 * 1024];
					opts.inPreferredConfig = Bitmap.Config.RGB_565;
					opts.inPurgeable = true;
					opts.inSampleSize = 4;
					opts.inInputShareable = true;
					Bitmap btp = BitmapFactory.decodeStream(is, null, opts);
					IoUtils.closeSilently(is);
					wo_thumb.setImageBitmap(btp);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else {
			// With no stored photos, the OK button and counter are hidden, the thumbnail shows a
			// flat color and it stops accepting taps.
			takeFlag = 0;
			wo_ok.setVisibility(View.GONE);
			wo_index.setVisibility(View.GONE);
			wo_thumb.setImageResource(R.color.kk_333333);
			wo_thumb.setClickable(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The preview is stopped and detached before release, and both references are cleared so
		// nothing touches the released camera.
		if (null != camera) {
			camera.stopPreview();
			preview.setCamera(null);
			camera.release();
			camera = null;
			preview.setNull();
		}
	}

	/**
	 * Expects camera to be open. It re-enables both the shutter and the thumbnail once the preview
	 * is running again.
	 */
	private void resetCam() {
		camera.startPreview();
		mTakePhoto.setClickable(true);
		preview.setCamera(camera);
		wo_thumb.setClickable(true);
	}

	/**
	 * Decodes the JPEG, rotates it 90 degrees and scales it. The rotation swaps the axes, so the
	 * output is height*1920/width by width*1080/height. For example, a 3264x2448 frame becomes
	 * 1440x1440. Returns the thumbnail on success, or null when data is null or writing fails.
	 */
	public Bitmap save(byte[] data) {
		Bitmap btp = null;
		if (null != data) {
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			Matrix m = new Matrix();
			m.setRotate(90, (float) bm.getWidth(), (float) bm.getHeight());
			m.postScale(1920 / (float) bm.getWidth(),
					1080 / (float) bm.getHeight());
			btp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
					m, true);
			// A centre crop scaled to 213x213, used both as the saved thumbnail and as the image
			// shown on the thumbnail button.
			Bitmap newBitmap = ThumbnailUtils.extractThumbnail(btp,
					213, 213);

			// The same name is used in both folders, so each image has a thumbnail of that name.
			// deleteFile pairs the two folder listings by index.
			String imgName = FileOperateUtil.createFileNmae(".jpg");
			String imagePath = mImageFolder + File.separator + imgName;
			String thumbPath = mThumbnailFolder + File.separator + imgName;
			File file = new File(imagePath);
			File thumFile = new File(thumbPath);
			FileOutputStream fos = null;
			BufferedOutputStream bufferos = null;
			try {
				fos = new FileOutputStream(file);
				// The full image is written at JPEG quality 50 and the thumbnail at 90.
				btp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
				fos.flush();
				fos.close();

				bufferos = new BufferedOutputStream(
						new FileOutputStream(thumFile));
				newBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bufferos);
				bufferos.flush();
				bufferos.close();
				return newBitmap;
			} catch (Exception e) {
				Logger.i("解析相机返回流失败");
			} finally {
				// Streams already closed in the try block are closed again here. This also closes
				// them when an exception skipped the normal close.
				IoUtils.closeSilently(fos);
				IoUtils.closeSilently(bufferos);
			}
		} else {
			ToolToast.showShort("拍照失败，请重试");
		}
		return null;
	}

	/**
	 * On API 14 and above the touch is passed to the preview for focusing, and any exception is
	 * only printed. The focus marker is moved 60 px up and left of the touch, shrinks from 3x to
	 * 1x over 800 ms, then is hidden after 800 ms. Returning false leaves the event unconsumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			if (Build.VERSION.SDK_INT >= 14) {
				// 实现相机的逻辑
				preview.pointFocus(event);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
				focusIndex.getLayoutParams());
		layout.setMargins((int) event.getX() - 60, (int) event.getY() - 60, 0,
				0);

		focusIndex.setLayoutParams(layout);
		focusIndex.setVisibility(View.VISIBLE);
		ScaleAnimation sa = new ScaleAnimation(3f, 1f, 3f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		sa.setDuration(800);
		focusIndex.startAnimation(sa);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				focusIndex.setVisibility(View.INVISIBLE);
			}
		}, 800);
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_wo_cancel:
			goBack(0);
			break;
		case R.id.iv_wo_grid:
			if (mGridShow == 1) {
				mReferenceLine.setVisibility(View.GONE);
				mGrid.setImageResource(R.drawable.work_grid_off);
				mGridShow = 0;
			} else {
				mReferenceLine.setVisibility(View.VISIBLE);
				mGridShow = 1;
				mGrid.setImageResource(R.drawable.work_grid);
			}
			break;
		case R.id.iv_wo_flashlight:
			turnLight(camera);
			break;
		case R.id.iv_wo_album:
			// takeFlag above 3 means four photos exist. Otherwise the album screen receives the
			// subject and the current count.
			if (takeFlag > 3) {
				ToolToast.showShort("单次作业最多上传4张");
			} else {
				Intent intentA = new Intent(WorkCameraActivity.this,
						AlbumActivity.class);
				intentA.putExtra("fraSelect", fraSelect);
				intentA.putExtra("takeFlag", takeFlag);
				startActivity(intentA);
			}
			break;
		case R.id.iv_wo_thumb:
			Intent intentT = new Intent(WorkCameraActivity.this,
					ClickThumbActivity.class);
			intentT.putExtra("thumbSeclect", fraSelect);
			startActivity(intentT);
			break;
		case R.id.wo_take_photo:
			// Disabled at once so repeated taps cannot start a second capture. It is re-enabled by
			// resetCam, by takePhoto's failure path, or right here when the limit is reached.
			mTakePhoto.setClickable(false);
			if (takeFlag > 3) {
				ToolToast.showShort("单次作业最多上传4张");
				mTakePhoto.setClickable(true);
			} else {
				takePhoto();
			}
			break;
		case R.id.tv_wo_ok:
			goBack(1);
			break;
		// 增加或减少：5*5、8*8、6*6的界面的线
		case R.id.rl_view2_show:
			// 从5*5---8*8
			if (show_flag == 1) {
				five_view.setVisibility(View.GONE);
				eight_view.setVisibility(View.VISIBLE);
				show_flag = 2;
			} else if (show_flag == 2) {// 从8*8---6*6
				eight_view.setVisibility(View.GONE);
				six_view.setVisibility(View.VISIBLE);
				show_flag = 3;
			} else {// 从6*6---隐藏
				// Stores 1 so initData leaves the overlay unclickable on later launches.
				SharedPreferencesHelper.getInstance().putInt("view2_flag", 1);
				six_view.setVisibility(View.GONE);
				view2_show.setClickable(false);
			}
			break;
		}
	}

	// 判断是否支持闪光灯，并切换闪光灯模式
	private void turnLight(Camera mCamera) {
		// Cycles off to on, on to auto, and auto to off. If auto is unsupported, on goes straight
		// to off. A step happens only if the target mode is supported. Any other current mode, or
		// a camera with no flash modes, leaves the setting and icon unchanged.
		if (mCamera == null || mCamera.getParameters() == null
				|| mCamera.getParameters().getSupportedFlashModes() == null) {
			return;
		}
		Camera.Parameters parameters = mCamera.getParameters();
		String flashMode = mCamera.getParameters().getFlashMode();
		List<String> supportedModes = mCamera.getParameters()
				.getSupportedFlashModes();
		if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)// 关->开
				&& supportedModes.contains(Camera.Parameters.FLASH_MODE_ON)) {// 闪光灯调到TORCH模式没有拍照的瞬间补光，而是一直亮
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);// flash_on（自动拍照瞬间补光）
			mCamera.setParameters(parameters);
			mFlashlight.setImageResource(R.drawable.flashlighton);
		} else if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {// 开->自动
			if (supportedModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				mFlashlight.setImageResource(R.drawable.work_flashlight_auto);
				mCamera.setParameters(parameters);
			} else if (supportedModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {// 开->关
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mFlashlight.setImageResource(R.drawable.work_flashlight_off);
				mCamera.setParameters(parameters);
			}
		} else if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode)// 自动->关
				&& supportedModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(parameters);
			mFlashlight.setImageResource(R.drawable.work_flashlight_off);
		}
	}

	@Override
	public void onBackPressed() {
		// The default handling finishes the activity first, then goBack removes the files for a
		// cancel.
		super.onBackPressed();
		goBack(0);
	}

	/**
	 * okFlag 0 (cancel or back) deletes every stored image and thumbnail before finishing. okFlag
	 * 1 (OK) finishes and keeps them. Any other value does nothing.
	 */
	private void goBack(int okFlag) {
		List<String> path1 = CommonUtils.loadAlbum(mSavePath,
				1, mContext);
		List<String> path2 = CommonUtils.loadAlbum(mSavePath,
				2, mContext);

		if (okFlag == 0) {
			if (path1.size() > 0) {
				deleteFile(path1, path2);
			}
			finish();
		} else if (okFlag == 1) {
			finish();
		}
	}

	/**
	 * For each entry of the image listing, deletes the thumbnail at the same index and then the
	 * image.
	 */
	private void deleteFile(List<String> path1, List<String> path2) {
		for (int i = 0; i < path1.size(); i++) {
			FileOperateUtil.deleteSourceFile(path2.get(i), mContext);
			FileOperateUtil.deleteSourceFile(path1.get(i), mContext);
		}
	}
}
