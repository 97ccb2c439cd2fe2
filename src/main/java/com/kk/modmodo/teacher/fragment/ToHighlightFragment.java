/*
 * Shows one homework page image scaled to fit the screen, redraws its saved postils and emphasis
 * borders over it, and lets the teacher frame a region to emphasise. The image loads only when the
 * window first gains focus, which is also when the parent's size is read. setBitmapToView then
 * gives the image, the postil layer and the border view one shared size and stores the
 * bitmap-to-view scale. Pressing OK runs cropClick, which collects the postils whose centres fall
 * inside the frame. It then saves the matching bitmap region to a file and starts the
 * edit-emphasis activity with it, or shows a hint dialog when no postil is inside.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.EmphasisItem;
import com.kk.modmodo.teacher.bean.PageItem;
import com.kk.modmodo.teacher.bean.PostilItem;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
import com.kk.modmodo.teacher.dialog.ToHighlightDialog;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.Constants;
import com.kk.modmodo.teacher.widget.AddPostilRelativeLayout1;
import com.kk.modmodo.teacher.widget.ToHighlightBorderView;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: ToHighlightFragment
 * @Description: 加重
 */
@SuppressLint({"HandlerLeak", "UseSparseArrays"})
public class ToHighlightFragment extends BaseFragment implements View.OnClickListener {

	private ImageView mIvPreview;

	// Bitmap pixels per displayed pixel, set in setBitmapToView as bitmap width / dstWidth; e.g.
	// 2160 / 1080 = 2.0, so a frame edge at view x 100 maps to bitmap x 200.
	private double mProportion;
	// Limits onWindowFocusChanged to doing its setup on the first focus gain only; later focus
	// changes do nothing.
	private boolean isFirstHasFocus = true;
	// Index into CheckHomeworkManager's page list, also used to pick this page's saved emphasis
	// borders; stays -1 without arguments, and then mPageItem stays null and no image loads.
	private int mPageIndex = -1;
	private PageItem mPageItem;

	private Button mBtCancel, mBtOK;
	// Displayed size of the page image in view pixels, set by setViewSize; all postil, border and
	// crop coordinates use this space.
	private int dstWidth, dstHeight;
	private AddPostilRelativeLayout1 mRlAddPostil;
	private ToHighlightBorderView mViewToHighlight;
	private Bitmap mBitmap;
	private RelativeLayout mRlParent;
	// Area available for the image, read from mRlParent on first focus.
	private int mViewWidth, mViewHeight;

	private String mTextbook, grade;
	private int mPageId;
	private CheckHomeworkManager mCheckHomeworkManager;
	private int mSubjectId;
	private ToHighlightManager mToHighlightManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reads the page index, subject, textbook, page id and grade from the arguments under keys
		// data to data4. The page item is fetched from the shared page list, so the index must
		// exist there; the last four values are only passed on when the edit-emphasis activity
		// starts.
		super.onCreateView(inflater, container, savedInstanceState);
		mToHighlightManager = ToHighlightManager.getInstance();
		mCheckHomeworkManager = CheckHomeworkManager.getInstance();

		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Bundle bundle = getArguments();
		if (bundle != null) {
			mPageIndex = bundle.getInt("data");
			mPageItem = (PageItem) mCheckHomeworkManager.getListPages().get(mPageIndex);

			mSubjectId = bundle.getInt("data1");
			mTextbook = bundle.getString("data2");
			mPageId = bundle.getInt("data3");
			grade = bundle.getString("data4");
		}

		mViewFragment = inflater.inflate(R.layout.kk_fragment_to_highlight, container, false);
		initView();
		return mViewFragment;
	}

	private void initView() {
		mRlParent = (RelativeLayout) mViewFragment.findViewById(R.id.kk_rl_parent);
		mIvPreview = (ImageView) mViewFragment.findViewById(R.id.kk_iv_preview);
		mRlAddPostil = (AddPostilRelativeLayout1) mViewFragment.findViewById(R.id.kk_rl_addpostil);
		mViewToHighlight = (ToHighlightBorderView) mViewFragment.findViewById(R.id.kk_view_border);
		mBtCancel = (Button) mViewFragment.findViewById(R.id.kk_bt_cancel);
		mBtCancel.setOnClickListener(this);
		mBtOK = (Button) mViewFragment.findViewById(R.id.kk_bt_ok);
		mBtOK.setOnClickListener(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Sizes are read here rather than in onCreateView because views report their measured
		// width and height only after layout. The guide dialog shows only while the toHighlight
		// preference is false.
		super.onWindowFocusChanged(hasFocus);
		if (isFirstHasFocus && hasFocus) {
			// 未使用过加重功能时，显示引导dialog
			if (!SharedPreferencesHelper.getInstance().getBoolean("toHighlight")) {
				showToHighlightDialog(false);
			}
			isFirstHasFocus = false;

			mViewWidth = mRlParent.getWidth();
			mViewHeight = mRlParent.getHeight();
			if (mPageItem != null) {
				getBitmapByUrl(mPageItem.getUrl());
			}
		}
	}

	private void getBitmapByUrl(String url) {
		// A null or empty URL loads nothing; a loaded image is applied only when it is non-null
		// and isFinishing() reports false.
		if (!TextUtils.isEmpty(url)) {
			mCheckHomeworkManager.getBitmapByUrl(url, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (loadedImage != null) {
						if (!isFinishing()) {
							setBitmapToView(loadedImage);
						}
					}
				}
			});
		}
	}

	private void setBitmapToView(Bitmap bm) {
		// Order matters: setViewSize must set dstWidth and dstHeight before the scale, the
		// restored postils and borders, and the initial frame use them. The frame starts as the
		// whole image.
		int[] size = new int[2];
		size[0] = bm.getWidth();
		size[1] = bm.getHeight();
		setViewSize(size);
		mBitmap = bm;
		mProportion = (bm.getWidth() * 1.0) / dstWidth;
		mIvPreview.setImageBitmap(bm);
		restorePostils();// 恢复批注，加重，错误
		restoreEmphasis();// 恢复加重框
		mViewToHighlight.setDrawRectF(0, 0, dstWidth, dstHeight);
	}

	// 恢复批注，加重，错误
	private void restorePostils() {
		// Each postil of the page is re-added to the postil layer at the current display size,
		// keeping its left or right side.
		List<PostilItem> list = mPageItem.getListPostils();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				PostilItem item = list.get(i);
				ToHighlightManager.getInstance().addPostilTagByView(mRlAddPostil, item, dstWidth, dstHeight, true,
						item.isLeft());
			}
		}
	}

	// 恢复加重框
	private void restoreEmphasis() {
		// Saved emphasis positions are fractions of the display size; e.g. x 0.25 with dstWidth
		// 1080 gives a left edge of 270. Only items whose page index equals this page's are drawn.
		List<EmphasisItem> list = ToHighlightManager.getInstance().getListEmphasis();
		if (list != null && list.size() > 0) {
			for (EmphasisItem item : list) {
				if (item.getPageIndex() == mPageIndex) {
					mRlAddPostil.addEmphasisBorder(item.getId(), (int) (item.getX() * dstWidth),
							(int) (item.getY() * dstHeight), (int) (item.getEndx() * dstWidth),
							(int) (item.getEndy() * dstHeight));
				}
			}
		}
	}

	// 设置view的宽高，以便能够点中批注加重
	private void setViewSize(int[] bmSize) {
		// First pass shrinks a bitmap larger than the area by the smaller of the two ratios,
		// keeping its aspect; e.g. area 1080x1920 and bitmap 2160x2880 give ratios 0.5 and 0.667,
		// so 0.5 yields 1080x1440.
		if (bmSize[0] <= mViewWidth && bmSize[1] <= mViewHeight) {
			dstWidth = bmSize[0];
			dstHeight = bmSize[1];
		} else {
			double proportion = mViewWidth * 1.0 / bmSize[0];
			if (proportion > mViewHeight * 1.0 / bmSize[1]) {
				proportion = mViewHeight * 1.0 / bmSize[1];
			}
			dstWidth = (int) (bmSize[0] * proportion);
			dstHeight = (int) (bmSize[1] * proportion);
		}
		// Second pass scales up to fill the area on the limiting side, so small bitmaps are
		// enlarged too: 540x720 gives ratios 2.0 and 2.667, so 2.0 yields 1080x1440. The int casts
		// truncate, so a side can come out a pixel short.
		double proportion = mViewWidth * 1.0 / dstWidth;
		if (proportion > mViewHeight * 1.0 / dstHeight) {
			proportion = mViewHeight * 1.0 / dstHeight;
		}
		dstWidth = (int) (dstWidth * proportion);
		dstHeight = (int) (dstHeight * proportion);
		// The three views share one size so their coordinates line up and taps hit the postils.
		mIvPreview.getLayoutParams().width = dstWidth;
		mIvPreview.getLayoutParams().height = dstHeight;
		mRlAddPostil.getLayoutParams().width = dstWidth;
		mRlAddPostil.getLayoutParams().height = dstHeight;
		mViewToHighlight.getLayoutParams().width = dstWidth;
		mViewToHighlight.getLayoutParams().height = dstHeight;
	}

	// Type 2 is the hint shown when no postil lies inside the frame, and type 1 is the first-use
	// guide.
	private void showToHighlightDialog(boolean isFailedHint) {
		ToHighlightDialog dialog = new ToHighlightDialog(getActivity());
		if (isFailedHint) {
			dialog.setType(2);
		} else {
			dialog.setType(1);
		}
		dialog.show();
	}

	// 截图
	private void cropClick() {
		// Frame and postil positions are in display pixels. The size arrays from the postil layer
		// give each tag kind's dimensions, which locate the tag's centre, and a postil counts as
		// inside when that centre lies in the frame.
		RectF cropRectF = mViewToHighlight.getCropRectF();
		ArrayList<PostilItem> list = mRlAddPostil.getListInfos();
		int[] sizeWrong = mRlAddPostil.getSizeWrong();
		int[] sizeRightByPadding = mRlAddPostil.getSizeRightByPadding();
		int[] sizeRight = mRlAddPostil.getSizeRight();
		int[] sizeFuheIcon = mRlAddPostil.getSizeFuheIcon();
		int llWrongHeight = mRlAddPostil.getLlWrongHeight();
		boolean isContains = false;
		float minLeft = cropRectF.left;
		float minTop = cropRectF.top;
		float maxRight = cropRectF.right;
		float maxBottom = cropRectF.bottom;
		if (list != null && list.size() > 0) {
			// Emptied first so that only postils inside the current frame are handed on.
			mToHighlightManager.getListAddEmphasis().clear();
			int[] centerPoint = new int[2];
			for (PostilItem item : list) {
				int left = item.getLeft();
				int top = item.getTop();
				int right = item.getRight();
				int type = item.getType();
				// Type 3 postils are skipped entirely.
				if (type == 3) {
					continue;
				}
				// Types 1, 2, 4 use sizeWrong and types 5, 6, 7 use sizeRight, measured from left
				// or from right by isLeft; e.g. with width 60, a left tag at left 100 centres at x
				// 130, and a right tag with right 400 centres at x 370.
				if (type == 0) {
					centerPoint[0] = sizeRightByPadding[0] / 2 + left;
					centerPoint[1] = sizeRightByPadding[1] / 2 + top;
				} else if (type == 1 || type == 2 || type == 4) {
					if (item.isLeft()) {
						centerPoint[0] = sizeWrong[0] / 2 + left;
						centerPoint[1] = llWrongHeight / 2 + top;
					} else {
						centerPoint[0] = right - sizeWrong[0] / 2;
						centerPoint[1] = llWrongHeight / 2 + top;
					}
				} else if (type == 5 || type == 6 || type == 7) {
					if (item.isLeft()) {
						centerPoint[0] = sizeRight[0] / 2 + left;
						centerPoint[1] = llWrongHeight / 2 + top;
					} else {
						centerPoint[0] = right - sizeRight[0] / 2;
						centerPoint[1] = llWrongHeight / 2 + top;
					}
				} else if (type == 8) {
					centerPoint[0] = sizeFuheIcon[0] / 2 + left;
					centerPoint[1] = sizeFuheIcon[1] / 2 + top;
				}

				if (cropRectF.contains(centerPoint[0], centerPoint[1])) {
					isContains = true;
					// The copy stores the tag's centre as its left and top and is marked left-side
					// whatever the source side was.
					PostilItem postilItem = new PostilItem();
					postilItem.setId(item.getId());
					postilItem.setItem(item.getItem());
					postilItem.setSubPi(item.getSubPi());
					postilItem.setRecheckResult(item.getRecheckResult());
					postilItem.setLeft(true);
					postilItem.setText(item.getText());
					postilItem.setSeconds(item.getSeconds());
					if (type == 1 || type == 2 || type == 4) {
						if (item.isLeft()) {
							postilItem.setLeft(sizeWrong[0] / 2 + left);
						} else {
							postilItem.setLeft(right - sizeWrong[0] / 2);
						}
						postilItem.setTop(llWrongHeight / 2 + top);
					} else if (type == 5 || type == 6 || type == 7) {
						if (item.isLeft()) {
							postilItem.setLeft(sizeRight[0] / 2 + left);
						} else {
							postilItem.setLeft(right - sizeRight[0] / 2);
						}
						postilItem.setTop(llWrongHeight / 2 + top);
					} else if (type == 8) {
						postilItem.setLeft(sizeFuheIcon[0] / 2 + left);
						postilItem.setTop(sizeFuheIcon[1] / 2 + top);
					} else {
						postilItem.setLeft(sizeRightByPadding[0] / 2 + left);
						postilItem.setTop(sizeRightByPadding[1] / 2 + top);
					}
					postilItem.setType(item.getType());
					mToHighlightManager.getListAddEmphasis().add(postilItem);
				}
			}

			if (isContains) {
				// The frame is converted to bitmap pixels with mProportion; e.g. 100,200 to
				// 500,600 at 2.0 gives x 200, y 400 and an 800x800 region. Out-of-range origins
				// reset to 0 and width and height are trimmed so Bitmap.createBitmap stays inside
				// the bitmap.
				int bmWidth = mBitmap.getWidth();
				int bmHeight = mBitmap.getHeight();
				int x = (int) (minLeft * mProportion);
				int y = (int) (minTop * mProportion);
				int cropWidth = (int) ((maxRight - minLeft) * mProportion);
				int cropHeight = (int) ((maxBottom - minTop) * mProportion);

				if (x < 0 || x > bmWidth) {
					x = 0;
				}
				if (y < 0 || y > bmHeight) {
					y = 0;
				}
				if (cropWidth + x > bmWidth) {
					cropWidth = bmWidth - x;
				}
				if (cropHeight + y > bmHeight) {
					cropHeight = bmHeight - y;
				}
				Bitmap cropBitmap = Bitmap.createBitmap(mBitmap, x, y, cropWidth, cropHeight);

				// The file is named by the current time in milliseconds. Quality is 80 when
				// getBitmapSize of the full page bitmap exceeds 300000, else 100.
				String path = Constants.SD_PATH_CHECKHOMEWORK_IMG;
				String name = System.currentTimeMillis() + ".jpg";
				if (BitmapUtils.getBitmapSize(mBitmap) > 300000) {
					BitmapUtils.saveBitmap2SdCard(new File(path), name, cropBitmap, 80);
				} else {
					BitmapUtils.saveBitmap2SdCard(new File(path), name, cropBitmap, 100);
				}

				float cropWidth1 = maxRight - minLeft;
				float cropHeight1 = maxBottom - minTop;

				// 计算批注在截图中的相对位置
				for (PostilItem postilItem : mToHighlightManager.getListAddEmphasis()) {
					// Each centre becomes a fraction of the frame: centre x 300 in a frame from
					// 100 to 500 gives (300 - 100) / 400 = 0.5.
					postilItem.setX((postilItem.getLeft() - minLeft) * 1.0f / cropWidth1);
					postilItem.setY((postilItem.getTop() - minTop) * 1.0f / cropHeight1);
				}
				// The frame itself is passed as fractions of the display size; e.g. left 100 with
				// dstWidth 1080 gives about 0.093.
				PostilItem cropPItem = new PostilItem();
				cropPItem.setX(minLeft / dstWidth);
				cropPItem.setEndx(maxRight / dstWidth);
				cropPItem.setY(minTop / dstHeight);
				cropPItem.setEndy(maxBottom / dstHeight);

				ActivityControl.getInstance().startEditEmphasisActivity(getActivity(),
						Constants.SD_PATH_CHECKHOMEWORK_IMG + name, cropPItem, mSubjectId, grade, mTextbook, mPageId,
						null);
			} else {
				// A frame holding no postil centre and a page with no postils both end in the
				// failure hint.
				showToHighlightDialog(true);
			}
		} else {
			showToHighlightDialog(true);
		}
	}

	@Override
	public void onClick(View v) {
		// Cancel finishes the whole activity. OK crops only when checkExternalStoragePermission
		// returns true, since cropClick writes the image under an SD card path.
		if (v == mBtCancel) {
			getActivity().finish();
		} else if (v == mBtOK) {
			if (CommonUtils.checkExternalStoragePermission(getActivity())) {
				cropClick();
			}
		}
	}

}
