/*
 * Shows the JPEG photos saved for one subject in a swipeable pager, under a title bar that reads
 * "current/total". The subject number arrives as an extra and is mapped to a folder name, which
 * loadAlbum turns into a folder path, lists, sorts and hands to the pager's adapter. Page changes
 * rewrite the title, a single tap fades the title bar in or out, and delete asks the pager to drop
 * the current picture. Leaving by the back key, the cancel button or a null delete result starts
 * WorkCameraActivity and finishes this screen.
 */
package com.kk.modmodo.teacher.utils.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import linj.FileOperateUtil;
import linj.album.view.AlbumViewPager;
import linj.album.view.MatrixImageView;

public class ClickThumbActivity extends Activity implements View.OnClickListener,
		MatrixImageView.OnSingleTapListener {
	private AlbumViewPager thumb_pager;
	private ImageView thumb_cancel, thumb_dele;
	private TextView thumb_title;
	private RelativeLayout rl_thumb_title;
	private String mSavePath;
	private int thumbSeclect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.click_thumb);
		thumb_cancel = (ImageView) findViewById(R.id.iv_thumb_cancel);
		thumb_title = (TextView) findViewById(R.id.tv_thumb_title);
		thumb_dele = (ImageView) findViewById(R.id.iv_thumb_dele);
		thumb_cancel.setOnClickListener(this);
		thumb_dele.setOnClickListener(this);
		rl_thumb_title = (RelativeLayout) findViewById(R.id.rl_thumb_title);
		thumb_pager = (AlbumViewPager) findViewById(R.id.click_thumb_pager);
		thumb_pager.setOnPageChangeListener(pageChangeListener);
		thumb_pager.setOnSingleTapListener(this);

		// WorkCameraActivity fills this extra from its own subject value; only 1, 2 and 3 pick a
		// folder name, and any other value reaches loadAlbum with mSavePath still null.
		thumbSeclect = this.getIntent().getIntExtra("thumbSeclect", 0);
		switch (thumbSeclect) {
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
		loadAlbum(mSavePath);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_thumb_cancel:
			back();
			break;
		case R.id.iv_thumb_dele:
			// A non-null result from deleteCurrentPath becomes the new title text; a null result
			// makes the screen leave through back().
			String result = thumb_pager.deleteCurrentPath();
			if (result != null) {
				thumb_title.setText(result);
			} else {
				back();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Takes only ".jpg" files from the folder resolved with type 1. A null or empty listing leaves
	 * an empty copy, so sortList never gets null. The title then reads "0/0". Otherwise the pager
	 * starts on its first page, so three photos give "1/3".
	 */
	public void loadAlbum(String rootPath) {
		List<File> imageList = FileOperateUtil.listFiles(
				FileOperateUtil.getFolderPath(this, 1, rootPath), ".jpg");
		List<File> files = new ArrayList<File>();
		if (imageList != null && imageList.size() > 0) {
			files.addAll(imageList);
		}
		FileOperateUtil.sortList(files, true);
		if (files.size() > 0) {
			List<String> paths = new ArrayList<String>();
			for (File file : files) {
				paths.add(file.getAbsolutePath());
			}
			thumb_pager.setAdapter(thumb_pager.new ViewPagerAdapter(paths,
					false, 3));
			thumb_title.setText(1 + "/" + paths.size());
		} else {
			thumb_title.setText(0 + "/" + 0);
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * Starts the camera screen and finishes this one, so the back key, cancel and a null delete
	 * result all end on the camera.
	 */
	private void back() {
		Intent it = new Intent();
		it = new Intent(this, WorkCameraActivity.class);
		startActivity(it);
		finish();
	}

	@Override
	public void onSingleTap() {
		// Fades the title bar over 300 ms in whichever direction flips its current visibility. The
		// visibility is set right after the animation starts, so the view's state already holds
		// the new value while the fade plays.
		if (rl_thumb_title.getVisibility() == View.VISIBLE) {
			AlphaAnimation animation = new AlphaAnimation(1, 0);
			animation.setDuration(300);
			rl_thumb_title.startAnimation(animation);
			rl_thumb_title.setVisibility(View.GONE);

		} else {
			AlphaAnimation animation = new AlphaAnimation(0, 1);
			animation.setDuration(300);
			rl_thumb_title.startAnimation(animation);
			rl_thumb_title.setVisibility(View.VISIBLE);
		}
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// 刷新title
			if (thumb_pager.getAdapter() != null) {
				// Positions are zero-based, so position 0 of four pages reads "1/4". Without an
				// adapter the title falls back to "0/0".
				String text = (position + 1) + "/"
						+ thumb_pager.getAdapter().getCount();
				thumb_title.setText(text);
			} else {
				thumb_title.setText("0/0");
			}
		};

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

	};
}
