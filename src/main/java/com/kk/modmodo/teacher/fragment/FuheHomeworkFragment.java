/*
 * Shows one homework from the CheckHomeworkManager fuhe list as swipeable pages, each a zoomable
 * image under an overlay of postils, and lets the teacher judge and answer the reported postils.
 * The first window focus measures the pager, installs the adapter and requests the order, then
 * each page's bitmap is scaled, after which its postils and key parts are restored. A long press
 * on a postil opens a choose popup whose buttons upload a judge result or start a text, image or
 * voice answer, which come back through the static handler. mPageIndex selects the entry in every
 * per-page array, and mFuhePi and mFuheView carry the targeted postil from the long press into the
 * later upload callbacks.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.EmphasisItem;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.bean.ImgAnswerItem;
import com.kk.modmodo.teacher.bean.PageItem;
import com.kk.modmodo.teacher.bean.PostilItem;
import com.kk.modmodo.teacher.dialog.AddTextAnswerDialog;
import com.kk.modmodo.teacher.dialog.AnswerChooseDialog;
import com.kk.modmodo.teacher.dialog.BaseDialog;
import com.kk.modmodo.teacher.dialog.CommitFuheDialog;
import com.kk.modmodo.teacher.personal.AnalyticJsonManager;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.personal.avatar.CircularImageView;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.personal.voice.PlayVoice;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;
import com.kk.modmodo.teacher.utils.GlobalHandler;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.widget.AddPostilRelativeLayout;
import com.kk.modmodo.teacher.widget.FuheChooseLinearLayout;
import com.kk.modmodo.teacher.widget.PostilChooseLinearLayout;
import com.kk.modmodo.teacher.widget.RecordLinearLayout;
import com.kk.modmodo.teacher.widget.ZoomRelativeLayout;
import com.kk.modmodo.teacher.widget.ZoomRelativeLayout.MyOnGestureListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述: 检查作业(复核)
 */

@SuppressLint({"HandlerLeak", "UseSparseArrays"})
public class FuheHomeworkFragment extends BaseFragment implements OnClickListener {
	// Set to mUiHandler in onCreateView and cleared in onDestroyView; what 1 carries answer text,
	// 2 a PostilItem, 4 a voice path with its seconds in arg1.
	public static Handler mHandler;
	private ViewPager mVpPics;
	// Every per-page array is sized to the page count in initData and indexed by page position,
	// the same value mPageIndex holds.
	private RelativeLayout[] mPageViews;
	private AddPostilRelativeLayout[] mRlAddPostils;
	private ZoomRelativeLayout[] mRlZooms;
	private ImageView[] mIvHomeWorks;
	private Bitmap[] mBmHomeWorks;
	private TextView mTvPage;
	private ImageButton mIbBack;
	private Button mBtCommit;
	private ImageView mIvPostilStatus;
	private ImageButton mIbOpenDetail;
	private LinearLayout mLlDetail;
	private CircularImageView mCiAvatar;
	private LinearLayout mLlVoice;
	private ImageView mIvVoice;
	private TextView mTvVoiceLen;
	private TextView mTvNoVoiceMsg;
	private TextView mTvRightNum;
	private TextView mTvWrongNum;
	private TextView mTvName;
	private TextView mTvSubject;
	private TextView mTvTitle1;
	private TextView mTvTimes;
	private RecordLinearLayout mLlRecord;
	// One popup and one params object per page, created up front and only attached to or detached
	// from that page's root view.
	private FuheChooseLinearLayout[] mLlFuheChoosePop;
	private RelativeLayout.LayoutParams[] mFuheChoosePopParams;
	private PostilChooseLinearLayout[] mLlPostilChoosePop;
	private RelativeLayout.LayoutParams[] mPostilChoosePopParams;
	private TextView mTvFuheHelp1, mTvFuheHelp2;
	private ImageView mIvFuheHelp;

	// mPageIndex follows onPageSelected; mDataIndex is the position in the manager's fuhe list and
	// is reported back in sendMessage.
	private int mPageIndex, mDataIndex;

	// True while a page's postil overlay is visible; each page starts true in initPageView.
	private boolean[] mBPostilStatus;
	private boolean[] mShowFuhe;
	// Track whether each popup is attached, so that show and hide never add or remove the same
	// view twice.
	private boolean[] mShowPostil;
	// 1 after the left button of the postil choose popup, 0 after the right one; it picks
	// markTypeValue 7 or 2 for text, 8 or 6 for voice, and the camera mode.
	private int mChoosePostilType;
	// 1 when the long-pressed postil has deal 1 and a sub postil, otherwise 0; it decides what the
	// left button of the fuhe popup does.
	private int mChooseFuheType;
	// Judge id placed in the result URL: 1 from the left button, 0 from the right.
	private int mFuheResult;
	// The postil and view hit by the last long press; answer handlers replace them with the icon
	// they create.
	private PostilItem mFuhePi;
	private View mFuheView;
	// Coordinates of the last long press on each page; the touch pair lets a callback reopen a
	// popup at the same spot after an upload.
	private int[] mRawX;
	private int[] mRawY;
	private int[] mTouchX;
	private int[] mTouchY;
	// The pager has no size until layout, so setup waits for the first window focus.
	private boolean isFirstHasFocus = true;
	// Pager size used to fit bitmaps in getDstSize and to clamp popup positions.
	private int mViewPageWidth;
	private int mViewPageHeight;
	private HomeworkItem mHomeworkItem;
	private PlayVoice mPlayVoice;
	private String mVoiceUrl;
	// The view whose drawable animates during playback; isPlaying keeps the refresh loop in
	// refreshUI going.
	private View mPlayingView;
	private boolean isPlaying;
	private CheckHomeworkManager mCheckHomeworkManager;

	// Null until the order response is parsed; the commit helpers return 0 or an empty string
	// while it is null or empty.
	private List<PageItem> mListPages;
	// Set when a mark upload succeeds or an image answer arrives; back() then shows a saved toast.
	private boolean isModify;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mCheckHomeworkManager = CheckHomeworkManager.getInstance();
		Bundle bundle = getArguments();
		if (bundle != null) {
			mDataIndex = bundle.getInt("data");
			// The "data" argument indexes the manager's fuhe list; the same index goes back to the
			// list screen in sendMessage.
			mHomeworkItem = mCheckHomeworkManager.getListFuhe().get(mDataIndex);
		}
		// The completion listener stops the playing view's animation when a clip ends.
		mPlayVoice = new PlayVoice(myOnCompletionListener);
		mVoiceUrl = mHomeworkItem.getVoiceUrl();
		mViewFragment = inflater.inflate(R.layout.kk_fragment_fuhe_homework, container, false);
		initView();
		// Published only after initView, so handled messages find the per-page arrays already
		// built.
		mHandler = mUiHandler;
		return mViewFragment;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The static handler, the manager's shared page list and its rotate bitmap are all
		// released together with the view.
		mHandler = null;
		if (mPlayVoice != null && mPlayVoice.isPlaying()) {
			mPlayVoice.stop();
		}
		mCheckHomeworkManager.clearListPages();
		mCheckHomeworkManager.setBmRotate(null);
	}

	// Views are found first, then initData sizes the arrays that initPageView fills, and updateUI
	// reads mPageViews.length.
	private void initView() {
		mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
		mIbBack.setOnClickListener(this);
		mTvTitle1 = (TextView) mViewFragment.findViewById(R.id.kk_tv_title1);
		mBtCommit = (Button) mViewFragment.findViewById(R.id.kk_bt_commit);
		CommonUtils.setRightBtTextColor(mBtCommit);
		mBtCommit.setOnClickListener(this);
		mVpPics = (ViewPager) mViewFragment.findViewById(R.id.kk_viewpager);
		mVpPics.setOnPageChangeListener(new NotePageChangeListener());
		mIvPostilStatus = (ImageView) mViewFragment.findViewById(R.id.kk_iv_postil_status);
		mIvPostilStatus.setOnClickListener(this);
		mTvPage = (TextView) mViewFragment.findViewById(R.id.kk_tv_page);
		mIbOpenDetail = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_open_detail);
		mIbOpenDetail.setOnClickListener(this);
		mLlDetail = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_detail);
		mCiAvatar = (CircularImageView) mViewFragment.findViewById(R.id.kk_iv_avatar);
		mLlVoice = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_voice);
		mIvVoice = (ImageView) mViewFragment.findViewById(R.id.kk_iv_voice);
		mIvVoice.setOnClickListener(this);
		ToHighlightManager.getInstance().setDrawableAnim(mIvVoice, false);
		mTvVoiceLen = (TextView) mViewFragment.findViewById(R.id.kk_tv_voice_len);
		mTvNoVoiceMsg = (TextView) mViewFragment.findViewById(R.id.kk_tv_no_message);
		mTvRightNum = (TextView) mViewFragment.findViewById(R.id.kk_tv_right);
		mTvWrongNum = (TextView) mViewFragment.findViewById(R.id.kk_tv_wrong);
		mTvName = (TextView) mViewFragment.findViewById(R.id.kk_tv_name);
		mTvSubject = (TextView) mViewFragment.findViewById(R.id.kk_tv_subject);
		mTvTimes = (TextView) mViewFragment.findViewById(R.id.kk_tv_times);
		mLlRecord = (RecordLinearLayout) mViewFragment.findViewById(R.id.kk_ll_record);
		mLlRecord.setFromFlag(2);
		mTvFuheHelp1 = (TextView) mViewFragment.findViewById(R.id.kk_tv_fuhe_help1);
		mTvFuheHelp2 = (TextView) mViewFragment.findViewById(R.id.kk_tv_fuhe_help2);
		mIvFuheHelp = (ImageView) mViewFragment.findViewById(R.id.kk_iv_fuhe_help);
		initData();
		initPageView();
		updateUI();
	}

	// The page count from the homework item fixes the length of every per-page array for the life
	// of the view.
	private void initData() {
		int arrayLen = mHomeworkItem.getPageCount();
		mPageViews = new RelativeLayout[arrayLen];
		mRlAddPostils = new AddPostilRelativeLayout[arrayLen];
		mRlZooms = new ZoomRelativeLayout[arrayLen];
		mIvHomeWorks = new ImageView[arrayLen];
		mBmHomeWorks = new Bitmap[arrayLen];
		mBPostilStatus = new boolean[arrayLen];
		mLlFuheChoosePop = new FuheChooseLinearLayout[arrayLen];
		mFuheChoosePopParams = new RelativeLayout.LayoutParams[arrayLen];
		mShowFuhe = new boolean[arrayLen];
		mLlPostilChoosePop = new PostilChooseLinearLayout[arrayLen];
		mPostilChoosePopParams = new RelativeLayout.LayoutParams[arrayLen];
		mShowPostil = new boolean[arrayLen];
		mRawX = new int[arrayLen];
		mRawY = new int[arrayLen];
		mTouchX = new int[arrayLen];
		mTouchY = new int[arrayLen];
	}

	// Fills the header from the homework item: avatar, voice row or no-voice text, name, subject
	// line, date, page label, counts and title.
	private void updateUI() {
		String avatar = mHomeworkItem.getAvatar();
		if (!TextUtils.isEmpty(avatar)) {
			ImageLoader.getInstance().displayImage(avatar, mCiAvatar);
		}
		if (TextUtils.isEmpty(mVoiceUrl)) {
			mTvNoVoiceMsg.setVisibility(View.VISIBLE);
			mLlVoice.setVisibility(View.GONE);
		} else {
			mTvNoVoiceMsg.setVisibility(View.GONE);
			mLlVoice.setVisibility(View.VISIBLE);
			mTvVoiceLen.setText(mHomeworkItem.getVoiceLen() + "\"");
		}
		mTvName.setText(mHomeworkItem.getName());
		String province = mHomeworkItem.getProvince();
		String city = mHomeworkItem.getCity();
		// If either part is null the city is used when present, otherwise the province stands; if
		// both exist and differ they are joined, e.g. "A" and "B" give "A.B", while equal values
		// show once.
		if (province == null || city == null) {
			if (city != null) {
				province = city;
			}
		} else if (!province.equals(city)) {
			province += "." + city;
		}
		mTvSubject.setText(mHomeworkItem.getGrade() + "　" + mHomeworkItem.getTextbook() + "　" + province);
		String date = mHomeworkItem.getDate();
		String time = mHomeworkItem.getTime();
		String dateTime = CommonUtils.formatDate(date) + " " + time;
		mTvTimes.setText(dateTime);
		// Pages are shown 1-based, so the label starts at 1 of the page count.
		mTvPage.setText("1/" + mPageViews.length);
		mTvRightNum.setText("" + mHomeworkItem.getRightNum());
		mTvWrongNum.setText("" + mHomeworkItem.getWrongNum());
		mTvTitle1.setText("共" + mHomeworkItem.getFuheNum() + "处举报");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs once: each page gets the manager's placeholder bitmap, the offscreen limit equal to
		// the page count keeps every page attached so its overlay and popups survive swiping, and
		// only then is the order requested.
		if (isFirstHasFocus && hasFocus) {
			isFirstHasFocus = false;
			mViewPageWidth = mVpPics.getWidth();
			mViewPageHeight = mVpPics.getHeight();
			for (int i = 0; i < mPageViews.length; i++) {
				mIvHomeWorks[i].setImageBitmap(mCheckHomeworkManager.getBmDefCheck());
			}
			mVpPics.setOffscreenPageLimit(mPageViews.length);
			mVpPics.setAdapter(new NotePageAdapter());
			getHomeworkInfo();
		}
		// Losing focus tells the record bar through recordException.
		if (!hasFocus && mLlRecord != null) {
			mLlRecord.recordException();
		}
	}

	// Loading stays shown until analyticPostilInfo ends or the response is null.
	private void getHomeworkInfo() {
		CommonUtils.showLoading(getActivity());
		int tid = PersonalManager.getInstance().getUserInfo().getId();
		String url = String.format("https://api.teacher-server.example/kkServer20/homework/teacher/%s/order/%s", tid,
				mHomeworkItem.getId());
		HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
			@Override
			public void onResult(int statusCode, JSONObject jsonObject) {
				// Responses that arrive while the screen is finishing are ignored.
				if (!isFinishing()) {
					if (jsonObject == null) {
						CommonUtils.closeLoading();
						CommonUtils.showToast(R.string.kk_loading_failed);
					} else {
						analyticPostilInfo(jsonObject);
					}
				}
			}
		});
	}

	// errorCode defaults to -1, so a reply without it counts as failure; content.order is parsed
	// into PageItems and an empty list shows the failed toast.
	private void analyticPostilInfo(JSONObject jsonObject) {
		try {
			if (jsonObject.optInt("errorCode", -1) == 0) {
				JSONObject jsonOrder = jsonObject.optJSONObject("content").optJSONObject("order");
				List<PageItem> list = AnalyticJsonManager.getInstance().analyticPageInfo(jsonOrder, mHomeworkItem);
				if (list.size() > 0) {
					fillData(list);
				} else {
					CommonUtils.showToast(R.string.kk_loading_failed);
				}
			} else {
				CommonUtils.showToast(R.string.kk_loading_failed);
			}
		} catch (Exception e) {
			Logger.d("CheckHomeworkFragment getHomeworkInfo Exception:" + e.getMessage());
			CommonUtils.showToast(R.string.kk_net_error);
		}
		// Reached on every path, so the loading shown in getHomeworkInfo is always closed.
		CommonUtils.closeLoading();
	}

	// The list is shared with the manager, then one image load starts per page and key parts are
	// requested at once; loads may finish in any order because each carries its own index.
	private void fillData(List<PageItem> list) {
		mListPages = list;
		mCheckHomeworkManager.setListPages(mListPages);
		for (int j = 0; j < list.size(); j++) {
			PageItem pageItem = list.get(j);
			getBitmapByUrl(pageItem.getUrl(), j);
		}
		getKeyImgPartsInfo();
	}

	// An empty URL leaves the placeholder in place, and that page gets no restored postils or key
	// parts.
	private void getBitmapByUrl(String url, final int index) {
		if (!TextUtils.isEmpty(url)) {
			ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
					if (loadedImage != null && !isFinishing()) {
						// The bitmap must be set first because setChildSize fixes the raw image
						// rectangle that both restore calls use to turn fractions into pixels.
						setBitmapToView(loadedImage, index);
						restorePostils(index);
						restoreEmphasisByPage(index);
					}
				}
			});
		}
	}

	// Stored positions are fractions of the image; multiplying by the raw rectangle gives pixels,
	// e.g. x 0.25 on an 800 px wide image becomes 200. Type 0 adds a right mark; 1/5 text, 2/6
	// image and 4/7 voice pass 1 for the lower type and 0 for the higher; 8 draws a fuhe icon
	// chosen by its sub postil's type, or a feedback icon when there is none. Any other type is
	// skipped.
	private void restorePostils(int index) {
		List<PostilItem> list = mListPages.get(index).getListPostils();
		if (list != null && list.size() > 0) {
			RectF rawRectF = mRlZooms[index].getRawMatrixRectF();
			float viewWidth = rawRectF.width();
			float viewHeight = rawRectF.height();
			for (int i = 0; i < list.size(); i++) {
				PostilItem item = list.get(i);
				PostilItem pageItem = null;
				int type = item.getType();
				int id = item.getId();
				float x = item.getX();
				float y = item.getY();
				if (type == 0) {
					pageItem = mRlAddPostils[index].addRight(id, (int) viewWidth, (int) viewHeight,
							(int) (x * viewWidth), (int) (y * viewHeight));
				} else if (type == 1 || type == 5) {
					pageItem = mRlAddPostils[index].addPostilByText(id, type == 1 ? 1 : 0,
							item.getText(), (int) viewWidth, (int) viewHeight, (int) (x * viewWidth),
							(int) (y * viewHeight), item.isLeft(), false);
				} else if (type == 2 || type == 6) {
					pageItem = mRlAddPostils[index].addPostilByImg(id, type == 2 ? 1 : 0,
							item.getItem(), (int) viewWidth, (int) viewHeight, (int) (x * viewWidth),
							(int) (y * viewHeight), item.isLeft(), false);
				} else if (type == 4 || type == 7) {
					pageItem = mRlAddPostils[index].addPostilByVoice(id, type == 4 ? 1 : 0,
							item.getSeconds(), item.getText(), (int) viewWidth, (int) viewHeight,
							(int) (x * viewWidth), (int) (y * viewHeight), item.isLeft(), false);
				} else if (type == 8) {
					PostilItem childPi = item.getSubPi();
					if (childPi != null) {
						int childType = childPi.getType();
						if (childType == 1 || childType == 5) {
							pageItem = mRlAddPostils[index].addFuheIconByText(id, item.getText(),
									childPi.getText(), childType == 1 ? 1 : 0,
									item.getRecheckResult(), (int) viewWidth, (int) viewHeight,
									(int) (x * viewWidth), (int) (y * viewHeight));
						} else if (childType == 4 || childType == 7) {
							pageItem = mRlAddPostils[index].addFuheIconByVoice(id, item.getText(),
									childPi.getText(), childPi.getSeconds(), childType == 4 ? 1 : 0,
									item.getRecheckResult(), (int) viewWidth, (int) viewHeight,
									(int) (x * viewWidth), (int) (y * viewHeight));
						} else if (childType == 2 || childType == 6) {
							pageItem = mRlAddPostils[index].addFuheIconByImg(id, item.getText(),
									childPi.getItem(), childType == 2 ? 1 : 0,
									item.getRecheckResult(), (int) viewWidth, (int) viewHeight,
									(int) (x * viewWidth), (int) (y * viewHeight));
						}
					} else {
						pageItem = mRlAddPostils[index].addFeedbackIcon(id, item.getText(),
								(int) viewWidth, (int) viewHeight, (int) (x * viewWidth),
								(int) (y * viewHeight));
					}
				}
				// The layout returns the item built from pixel values, so fractional position,
				// result and deal are copied back onto it.
				if (pageItem != null) {
					pageItem.setX(item.getX());
					pageItem.setY(item.getY());
					pageItem.setRecheckResult(item.getRecheckResult());
					pageItem.setDeal(item.getDeal());
				}
			}
			// Redrawn once after every postil of the page has been added.
			mRlZooms[index].invalidate();
		}
	}

	// When the target size is at least the bitmap size the bitmap is used as is and the view
	// enlarges it; otherwise a scaled copy replaces it and the original is recycled unless
	// zoomBitmap returned the same instance.
	private void setBitmapToView(Bitmap bm, int index) {
		int[] size = new int[] { bm.getWidth(), bm.getHeight() };
		int[] dstSize = getDstSize(size);
		resetViewSize(index, dstSize[0], dstSize[1]);
		if (dstSize[0] >= size[0] && dstSize[1] >= size[1]) {
			mIvHomeWorks[index].setImageBitmap(bm);
			mBmHomeWorks[index] = bm;
		} else {
			Bitmap newBm = BitmapUtils.zoomBitmap(bm, dstSize[0], dstSize[1]);
			if (!bm.equals(newBm) && !bm.isRecycled()) {
				bm.recycle();
			}
			mIvHomeWorks[index].setImageBitmap(newBm);
			mBmHomeWorks[index] = newBm;
		}
		mRlZooms[index].setChildSize(dstSize[0], dstSize[1], mViewPageWidth, mViewPageHeight);
	}

	// Shrinks an oversized bitmap to fit, then scales by the smaller of width and height ratios so
	// one edge meets the pager. Pager 1080x1600 and bitmap 2160x2400: ratios 0.5 and 0.667 give
	// 1080x1200, and the second pass keeps 1.0. A 540x600 bitmap skips the first pass and is
	// doubled to 1080x1200. Casts truncate.
	private int[] getDstSize(int[] bmSize) {
		int[] dstSize = new int[2];
		int dstWidth;
		int dstHeight;
		double proportion;
		if (bmSize[0] > mViewPageWidth || bmSize[1] > mViewPageHeight) {
			proportion = mViewPageWidth * 1.0 / bmSize[0];
			if (proportion > mViewPageHeight * 1.0 / bmSize[1]) {
				proportion = mViewPageHeight * 1.0 / bmSize[1];
			}
			dstWidth = (int) (bmSize[0] * proportion);
			dstHeight = (int) (bmSize[1] * proportion);
		} else {
			dstWidth = bmSize[0];
			dstHeight = bmSize[1];
		}
		proportion = mViewPageWidth * 1.0 / dstWidth;
		if (proportion > mViewPageHeight * 1.0 / dstHeight) {
			proportion = mViewPageHeight * 1.0 / dstHeight;
		}
		dstWidth = (int) (dstWidth * proportion);
		dstHeight = (int) (dstHeight * proportion);
		dstSize[0] = dstWidth;
		dstSize[1] = dstHeight;
		return dstSize;
	}

	// Image and overlay share one size, so overlay pixel coordinates line up with the picture.
	private void resetViewSize(int index, int dstWidth, int dstHeight) {
		mIvHomeWorks[index].getLayoutParams().width = dstWidth;
		mIvHomeWorks[index].getLayoutParams().height = dstHeight;
		mRlAddPostils[index].getLayoutParams().width = dstWidth;
		mRlAddPostils[index].getLayoutParams().height = dstHeight;
	}

	// Each page is a root RelativeLayout holding a ZoomRelativeLayout, which holds the image and
	// the postil overlay, both centered so they cover the same area; popups are built here but
	// attached only when shown.
	private void initPageView() {
		for (int i = 0; i < mPageViews.length; i++) {
			RelativeLayout rlPageView = new RelativeLayout(getActivity());
			ViewPager.LayoutParams rlViewPageParams = new ViewPager.LayoutParams();
			rlViewPageParams.width = LayoutParams.MATCH_PARENT;
			rlViewPageParams.height = LayoutParams.MATCH_PARENT;
			rlPageView.setLayoutParams(rlViewPageParams);

			ZoomRelativeLayout zoomView = new ZoomRelativeLayout(getActivity());
			RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// Offset by 10000 so each page's zoom view gets its own id.
			int id = i + 10000;
			zoomView.setId(id);
			zoomView.setLayoutParams(zoomParams);
			rlPageView.addView(zoomView);

			ImageView ivHomework = new ImageView(getActivity());
			RelativeLayout.LayoutParams ivHomeworkParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ivHomeworkParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			ivHomework.setLayoutParams(ivHomeworkParams);
			zoomView.addView(ivHomework);

			AddPostilRelativeLayout picTagView = new AddPostilRelativeLayout(getActivity());
			LayoutParams picTagViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			picTagViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			picTagView.setLayoutParams(picTagViewParams);
			zoomView.addView(picTagView);

			setZoomViewGestureListener(zoomView);

			mPageViews[i] = rlPageView;
			mRlZooms[i] = zoomView;
			mIvHomeWorks[i] = ivHomework;
			mRlAddPostils[i] = picTagView;
			mBPostilStatus[i] = true;

			mLlFuheChoosePop[i] = new FuheChooseLinearLayout(getContext());
			mFuheChoosePopParams[i] = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			mLlFuheChoosePop[i].setLayoutParams(mFuheChoosePopParams[i]);
			setFuheChoosePopClickListener(mLlFuheChoosePop[i]);

			mLlPostilChoosePop[i] = new PostilChooseLinearLayout(getContext());
			mLlPostilChoosePop[i].setViewStatus(1);
			mPostilChoosePopParams[i] = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			mLlPostilChoosePop[i].setLayoutParams(mPostilChoosePopParams[i]);
			setPostilChoosePopClickListener(mLlPostilChoosePop[i]);
		}
	}

	// One listener per zoom view, but each callback works on mPageIndex because gestures only
	// reach the page on screen.
	private void setZoomViewGestureListener(ZoomRelativeLayout zoomView) {
		zoomView.setMyOnGestureListener(new MyOnGestureListener() {

			private boolean hiddenOnDown;

			@Override
			public void onLongPress(int rawX, int rawY, int touchX, int touchY) {
				Logger.d("onLongPress rawX:" + rawX + ",rawY:" + rawY + ",touchX:" + touchX
						+ ",touchY:" + touchY);
				// Saved per page so uploadFuheResult and the left button can later reopen a popup
				// at the same touch point.
				mRawX[mPageIndex] = rawX;
				mRawY[mPageIndex] = rawY;
				mTouchX[mPageIndex] = touchX;
				mTouchY[mPageIndex] = touchY;
				View view = mRlAddPostils[mPageIndex].getChildViewByQuestion(rawX, rawY);
				if (view != null) {
					Object obj = view.getTag();
					if (obj != null && obj instanceof PostilItem) {
						mFuheView = view;
						PostilItem pi = (PostilItem) obj;
						mFuhePi = pi;
						PostilItem childPi = pi.getSubPi();
						// deal 1 with a sub postil opens the fuhe popup in status 1, deal 1
						// without one opens the postil choose popup, deal 0 opens the fuhe popup
						// in status 0, and any other deal only shows a toast.
						int deal = pi.getDeal();
						if (deal == 1) {
							if (childPi != null) {
								mChooseFuheType = 1;
								longPressByFuhe(touchX, touchY, mChooseFuheType);
							} else {
								mChooseFuheType = 0;
								longPressByPostil(touchX, touchY);
							}
						} else if (deal == 0) {
							mChooseFuheType = 0;
							longPressByFuhe(touchX, touchY, mChooseFuheType);
						} else {
							CommonUtils.showToast("已复核批注无法修改");
						}
					}
				}
			}

			@Override
			public void onDown(int rawX, int rawY) {
				// Remembers whether this touch closed a popup, so the single tap that follows does
				// not also trigger a postil action.
				hiddenOnDown = mShowFuhe[mPageIndex] || mShowPostil[mPageIndex];
				if (mShowFuhe[mPageIndex]) {
					hideFuhePop();
				}
				if (mShowPostil[mPageIndex]) {
					hidePostilPop();
				}
			}

			@Override
			public void onSingleTapConfirmed(int rawX, int rawY) {
				if (!mShowFuhe[mPageIndex] && !mShowPostil[mPageIndex] && !hiddenOnDown) {
					View view = mRlAddPostils[mPageIndex].getChildView(rawX, rawY);
					postilClick(view);
				}
			}
		});
	}

	// Postils with an image answer open the add voice activity; types 4 and 7 play their voice
	// through the first TextView child; type 8 acts by click type: 2 opens its image answer, 1
	// plays its sub voice, anything else shows the detail panel.
	private void postilClick(View view) {
		if (view != null) {
			Object obj = view.getTag();
			if (obj != null && obj instanceof PostilItem) {
				PostilItem postilItem = (PostilItem) obj;
				int type = postilItem.getType();
				ImgAnswerItem imgAnswerItem = postilItem.getItem();
				if (imgAnswerItem != null) {
					ActivityControl.getInstance().startAddVoiceActivity(getActivity(), true,
							mPageIndex, getPostilIndexById(postilItem.getId()));
				} else if (type == 4 || type == 7) {
					String voicePath = postilItem.getText();
					if (!TextUtils.isEmpty(voicePath) && view instanceof LinearLayout) {
						LinearLayout ll = (LinearLayout) view;
						for (int i = 0; i < ll.getChildCount(); i++) {
							View childView = ll.getChildAt(i);
							if (childView instanceof TextView) {
								voiceClick(childView, voicePath);
								break;
							}
						}
					}
				} else if (type == 8) {
					if (postilItem.getClickType() == 2) {
						PostilItem childPi = postilItem.getSubPi();
						if (childPi != null) {
							ImgAnswerItem childImgAnswerItem = childPi.getItem();
							if (childImgAnswerItem != null) {
								// Deal 0 or 1 opens the editable activity at this postil's
								// position in the page list; other deals open the search activity
								// with the item itself.
								if (postilItem.getDeal() == 0
										|| postilItem.getDeal() == 1) {
									ActivityControl.getInstance().startAddVoiceActivity(getActivity(),
											true, mPageIndex,
											getPostilIndexById(postilItem.getId()), true);
								} else {
									ActivityControl.getInstance().startSearchAddVoiceActivity(
											getActivity(), postilItem);
								}
							}
						}
					} else if (postilItem.getClickType() == 1) {
						// The voice part of a type 8 view carries the tag "voice" plus the postil
						// id.
						View voiceView = view.findViewWithTag("voice" + postilItem.getId());
						if (voiceView != null) {
							PostilItem childPi = postilItem.getSubPi();
							if (childPi != null) {
								String voicePath = childPi.getText();
								if (!TextUtils.isEmpty(voicePath)) {
									voiceClick(voiceView, voicePath);
								}
							}
						}
					} else {
						// The detail panel is placed from the item's stored left, top and right
						// values and sized from the raw image rectangle.
						RectF rawRectF = mRlZooms[mPageIndex].getRawMatrixRectF();
						float viewWidth = rawRectF.width();
						float viewHeight = rawRectF.height();
						PostilItem childPi = postilItem.getSubPi();
						if (childPi != null) {
							int childType = childPi.getType();
							if (childType == 1 || childType == 5) {
								mRlAddPostils[mPageIndex].addFuheDetailByText(view,
										postilItem.getText(), childPi.getText(), childType == 1 ? 1 : 0,
										postilItem.getRecheckResult(), (int) viewWidth,
										(int) viewHeight, postilItem.getLeft(),
										postilItem.getTop(), postilItem.getRight());
							} else if (childType == 4 || childType == 7) {
								mRlAddPostils[mPageIndex].addFuheDetailByVoice(view,
										postilItem.getId(), postilItem.getText(), childPi.getText(),
										childPi.getSeconds(), childType == 4 ? 1 : 0,
										postilItem.getRecheckResult(), (int) viewWidth,
										(int) viewHeight, postilItem.getLeft(), postilItem.getTop(),
										postilItem.getRight());
							} else if (childType == 2 || childType == 6) {
								PostilItem detailItem = mRlAddPostils[mPageIndex].addFuheDetailByImg(
										view, postilItem.getId(), postilItem.getText(),
										childPi.getItem(), childType == 2 ? 1 : 0,
										postilItem.getRecheckResult(), (int) viewWidth,
										(int) viewHeight, postilItem.getLeft(), postilItem.getTop(),
										postilItem.getRight());
								if (detailItem != null) {
									detailItem.setDeal(postilItem.getDeal());
								}
							}
						} else {
							mRlAddPostils[mPageIndex].addFeedbackDetail(view, postilItem.getText(),
									(int) viewWidth, (int) viewHeight, postilItem.getLeft(),
									postilItem.getRight(), postilItem.getTop());
						}
						// The help text depends on the overlay's detail state, so it is refreshed
						// after the panel is added.
						setHintFuheHelp();
						// A zoomed page is redrawn explicitly so the new panel appears at the
						// current scale.
						if (mRlZooms[mPageIndex].getPostScale() != 1.0f) {
							mRlZooms[mPageIndex].invalidate();
						}
					}
				}
			}
		}
	}

	// Detail status 1 or 2 shows the long-press help, with its own image for status 1; any other
	// status shows the click help.
	private void setHintFuheHelp() {
		int fuheDetailStatus = mRlAddPostils[mPageIndex].getFuheDetailStatus();
		if (fuheDetailStatus == 1
				|| fuheDetailStatus == 2) {
			mTvFuheHelp1.setText(R.string.kk_fuhe_longpress);
			mTvFuheHelp2.setText(R.string.kk_fuhe_longpress_help);
			if (fuheDetailStatus == 1) {
				mIvFuheHelp.setImageResource(R.drawable.kk_fuhe_help1);
			} else {
				mIvFuheHelp.setImageResource(R.drawable.kk_fuhe_help);
			}
		} else {
			mTvFuheHelp1.setText(R.string.kk_fuhe_click);
			mTvFuheHelp2.setText(R.string.kk_fuhe_click_help);
			mIvFuheHelp.setImageResource(R.drawable.kk_fuhe_help);
		}
	}

	// Position of the postil with this id in the current page's list, or -1 when absent or the
	// list is empty.
	private int getPostilIndexById(int id) {
		PageItem pageItem = mListPages.get(mPageIndex);
		List<PostilItem> listPostil = pageItem.getListPostils();
		if (listPostil != null && listPostil.size() > 0) {
			for (int i = 0; i < listPostil.size(); i++) {
				if (id == listPostil.get(i).getId()) {
					return i;
				}
			}
		}
		return -1;
	}

	// With mChooseFuheType 1 the answered icon is turned back into a deal 0 feedback icon marked
	// as updated, its detail is redrawn and the popup reopens in judge mode; with 0 the left
	// button uploads result 1.
	private void setFuheChoosePopClickListener(FuheChooseLinearLayout view) {
		view.setLeftOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mChooseFuheType == 1) {
					mChooseFuheType = 0;
					hideFuhePop();
					RectF rawRectF = mRlZooms[mPageIndex].getRawMatrixRectF();
					float viewWidth = rawRectF.width();
					float viewHeight = rawRectF.height();
					PostilItem pageItem = mRlAddPostils[mPageIndex].addFeedbackIcon(mFuhePi.getId(),
							mFuhePi.getText(), (int) viewWidth, (int) viewHeight,
							(int) (mFuhePi.getX() * viewWidth), (int) (mFuhePi.getY() * viewHeight));
					if (pageItem != null) {
						pageItem.setX(mFuhePi.getX());
						pageItem.setY(mFuhePi.getY());
						pageItem.setRecheckResult(mFuhePi.getRecheckResult());
						pageItem.setDeal(0);
						pageItem.setUpdateFuhe(true);
						// The list entry is removed before the view because removePostilItem reads
						// the id from the view's tag.
						removePostilItem(mFuheView);
						mRlAddPostils[mPageIndex].removeView(mFuheView);
						mRlAddPostils[mPageIndex].removeFuheDetailView();
						// The new icon's view is looked up by its item tag so the feedback detail
						// can be attached to it.
						mFuheView = mRlZooms[mPageIndex].findViewWithTag(pageItem);
						mFuhePi = pageItem;
						if (mFuheView != null) {
							mRlAddPostils[mPageIndex].addFeedbackDetail(mFuheView,
									mFuhePi.getText(), (int) viewWidth, (int) viewHeight,
									mFuhePi.getLeft(), mFuhePi.getRight(), mFuhePi.getTop());
							setHintFuheHelp();
						}
						// mChooseFuheType is already 0 here, so the popup reopens offering the two
						// judge results.
						longPressByFuhe(mTouchX[mPageIndex], mTouchY[mPageIndex], mChooseFuheType);
						addPostilItem(pageItem);
						mRlZooms[mPageIndex].invalidate();
					}
				} else {
					mFuheResult = 1;
					hideFuhePop();
					uploadFuheResult();
				}
			}
		});
		view.setRightOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mFuheResult = 0;
				hideFuhePop();
				uploadFuheResult();
			}
		});
	}

	// Both buttons open the same answer dialog and differ only in the stored mChoosePostilType.
	private void setPostilChoosePopClickListener(PostilChooseLinearLayout view) {
		view.setLeftOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mChoosePostilType = 1;
				showAnswerChooseDialog();
			}
		});
		view.setRightOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mChoosePostilType = 0;
				showAnswerChooseDialog();
			}
		});
	}

	/**
	 * 长按批注
	 */
	public void longPressByFuhe(int x, int y, int status) {
		// The status must be set before reading the size, since the popup is measured for that
		// status.
		mLlFuheChoosePop[mPageIndex].setViewStatus(status);
		int postilWidth = mLlFuheChoosePop[mPageIndex].getViewWidth();
		int postilHeight = mLlFuheChoosePop[mPageIndex].getViewHeight();
		int leftMargin = x - postilWidth / 2;
		int topMargin = y - postilHeight;
		if (leftMargin < 0) {
			leftMargin = 0;
		}
		if (leftMargin + postilWidth > mViewPageWidth) {
			leftMargin = mViewPageWidth - postilWidth;
		}
		if (topMargin < 0) {
			topMargin = 0;
		}
		Logger.d("screen leftMargin:" + leftMargin + ",topMargin:" + topMargin);
		RectF r = mRlZooms[mPageIndex].getCurrMatrixRectF();
		if (leftMargin < r.left) {
			leftMargin = (int) r.left;
		}
		if (topMargin < r.top) {
			topMargin = (int) r.top;
		}
		if (leftMargin + postilWidth > r.right && r.right < mViewPageWidth) {
			leftMargin = (int) (r.right - postilWidth);
		}
		if (topMargin + postilHeight > r.bottom && r.bottom < mViewPageHeight) {
			topMargin = (int) (r.bottom - postilHeight);
		}
		Logger.d("leftMargin:" + leftMargin + ",topMargin:" + topMargin + ",postilWidth:"
				+ postilWidth + ",postilHeight:" + postilHeight);
		showFuhePop(leftMargin, topMargin);
	}

	/**
	 * 长按批注提示框
	 */
	public void longPressByPostil(int x, int y) {
		int postilWidth = mLlPostilChoosePop[mPageIndex].getViewWidth();
		int postilHeight = mLlPostilChoosePop[mPageIndex].getViewHeight();
		int leftMargin = x - postilWidth / 2;
		int topMargin = y - postilHeight;
		if (leftMargin < 0) {
			leftMargin = 0;
		}
		if (leftMargin + postilWidth > mViewPageWidth) {
			leftMargin = mViewPageWidth - postilWidth;
		}
		if (topMargin < 0) {
			topMargin = 0;
		}
		Logger.d("screen leftMargin:" + leftMargin + ",topMargin:" + topMargin);
		RectF r = mRlZooms[mPageIndex].getCurrMatrixRectF();
		if (leftMargin < r.left) {
			leftMargin = (int) r.left;
		}
		if (topMargin < r.top) {
			topMargin = (int) r.top;
		}
		if (leftMargin + postilWidth > r.right && r.right < mViewPageWidth) {
			leftMargin = (int) (r.right - postilWidth);
		}
		if (topMargin + postilHeight > r.bottom && r.bottom < mViewPageHeight) {
			topMargin = (int) (r.bottom - postilHeight);
		}
		Logger.d("leftMargin:" + leftMargin + ",topMargin:" + topMargin + ",postilWidth:"
				+ postilWidth + ",postilHeight:" + postilHeight);
		showPostilPop(leftMargin, topMargin);
	}

	// An attached popup is removed first because a view cannot be added twice; the margins go into
	// the params object the popup already holds, so they apply on addView.
	private void showFuhePop(int leftMargin, int topMargin) {
		if (mShowFuhe[mPageIndex]) {
			hideFuhePop();
		}
		mFuheChoosePopParams[mPageIndex].leftMargin = leftMargin;
		mFuheChoosePopParams[mPageIndex].topMargin = topMargin;
		mPageViews[mPageIndex].addView(mLlFuheChoosePop[mPageIndex]);
		mShowFuhe[mPageIndex] = true;
		Logger.d("showPostil leftMargin:" + leftMargin + ",topMargin:" + topMargin);
	}

	private void hideFuhePop() {
		if (mShowFuhe[mPageIndex]) {
			mPageViews[mPageIndex].removeView(mLlFuheChoosePop[mPageIndex]);
			mShowFuhe[mPageIndex] = false;
		}
	}

	private void showPostilPop(int leftMargin, int topMargin) {
		if (mShowPostil[mPageIndex]) {
			hidePostilPop();
		}
		mPostilChoosePopParams[mPageIndex].leftMargin = leftMargin;
		mPostilChoosePopParams[mPageIndex].topMargin = topMargin;
		mPageViews[mPageIndex].addView(mLlPostilChoosePop[mPageIndex]);
		mShowPostil[mPageIndex] = true;
		Logger.d("showPostil leftMargin:" + leftMargin + ",topMargin:" + topMargin);
	}

	private void hidePostilPop() {
		if (mShowPostil[mPageIndex]) {
			mPageViews[mPageIndex].removeView(mLlPostilChoosePop[mPageIndex]);
			mShowPostil[mPageIndex] = false;
		}
	}

	// Positive opens the text dialog, negative starts the camera when permitted and neutral shows
	// the record bar; each closes the choice dialog afterwards.
	private void showAnswerChooseDialog() {
		AnswerChooseDialog answerChooseDialog = new AnswerChooseDialog(getActivity());
		answerChooseDialog.setPositiveButtonOnClickListener(new BaseDialog.OnClickListener() {
			@Override
			public void onClick(BaseDialog dialog) {
				showAddTextAnswerDialog();
				dialog.dismiss();
			}
		});
		answerChooseDialog.setNegativeButtonOnClickListener(new BaseDialog.OnClickListener() {
			@Override
			public void onClick(BaseDialog dialog) {
				if (CommonUtils.checkCameraPermission(getActivity())) {
					if (mChoosePostilType == 1) {
						// The camera gets the postil id, its fractional position, the page index
						// and mode 1 or 0 from mChoosePostilType.
						ActivityControl.getInstance().startCameraActivity(getActivity(), false,
								mFuhePi.getId(), mFuhePi.getX(), mFuhePi.getY(), mPageIndex, 1,
								true);
					} else {
						ActivityControl.getInstance().startCameraActivity(getActivity(), false,
								mFuhePi.getId(), mFuhePi.getX(), mFuhePi.getY(), mPageIndex, 0,
								true);
					}
				}
				dialog.dismiss();
			}
		});
		answerChooseDialog.setNeutralButtonOnClickListener(new BaseDialog.OnClickListener() {
			@Override
			public void onClick(BaseDialog dialog) {
				showRecordPop();
				dialog.dismiss();
			}
		});
		answerChooseDialog.show();
	}

	// The record bar appears only when both the audio and the storage checks pass.
	private void showRecordPop() {
		if (CommonUtils.checkRecordAudioPermission(getActivity())
				&& CommonUtils.checkExternalStoragePermission(getActivity())) {
			mLlRecord.setVisibility(View.VISIBLE);
			CommonUtils.startAnimation(getActivity(), mLlRecord, R.anim.kk_push_up_in);
		}
	}

	private void showAddTextAnswerDialog() {
		AddTextAnswerDialog addTextAnswerDialog = new AddTextAnswerDialog(getActivity());
		addTextAnswerDialog.show();
	}

	// Tapping the view that is playing stops it; any other tap starts the new clip and makes its
	// view current.
	private void voiceClick(View view, String voicePath) {
		if (mPlayVoice.isPlaying() && view == mPlayingView) {
			stopVoice(mPlayingView);
		} else {
			playVoice(voicePath, view);
			mPlayingView = view;
		}
	}

	private void playVoice(String path, View v) {
		// The previous view's animation stops first, so only one view animates at a time.
		stopVoice(mPlayingView);
		playAnim(v);
		mPlayVoice.play(path);
		isPlaying = true;
		refreshUI();
	}

	private void playAnim(View v) {
		ToHighlightManager.getInstance().setDrawableAnim(v, true);
	}

	// A zoomed page is redrawn so the stopped animation's final frame shows.
	private void stopVoice(final View view) {
		mPlayVoice.stop();
		stopAnim(view);
		isPlaying = false;
		if (mRlZooms[mPageIndex].getPostScale() != 1.0f) {
			mRlZooms[mPageIndex].invalidate();
		}
	}

	private void stopAnim(View v) {
		ToHighlightManager.getInstance().setDrawableAnim(v, false);
	}

	// While zoomed the page is invalidated every 300 ms so the playing animation keeps drawing;
	// the loop ends once isPlaying is false or the screen is finishing, and never starts at scale
	// 1.
	private void refreshUI() {
		if (mRlZooms[mPageIndex].getPostScale() != 1.0f) {
			GlobalHandler.getInstance().getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing() && isPlaying) {
						mRlZooms[mPageIndex].invalidate();
						refreshUI();
						Logger.d("FuheHomeworkFragment refreshUI");
					}
				}
			}, 300);
		}
	}

	private OnCompletionListener myOnCompletionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// A null player is treated as a failed playback; the animation is stopped either way.
			if (mp == null) {
				CommonUtils.showToast(R.string.kk_paly_voice_failed);
			}
			stopVoice(mPlayingView);
		}
	};

	// what 2 sets isModify at once, while 1 and 4 set it only after uploadFuheMark succeeds.
	private Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				addFuheByText((String) msg.obj);
				break;
			case 2:
				PostilItem item = (PostilItem) msg.obj;
				addFuheByImg(item);
				isModify = true;
				break;
			case 4:
				addFuheByVoice((String) msg.obj, msg.arg1);
				break;
			default:
				break;
			}
		}
	};

	// Counts type 8 postils with deal 0 or 1 and no sub postil, i.e. those still missing an
	// answer; 0 when no pages are loaded.
	private int checkFuhePostil() {
		int num = 0;
		if (mListPages == null || mListPages.size() == 0) {
			return num;
		}
		for (PageItem item : mListPages) {
			List<PostilItem> postils = item.getListPostils();
			if (postils != null && postils.size() > 0) {
				for (PostilItem pi : postils) {
					if (pi.getType() == 8 && (pi.getDeal() == 0 || pi.getDeal() == 1) && pi.getSubPi() == null) {
						num++;
					}
				}
			}
		}
		return num;
	}

	// Comma-joined ids of type 8 postils with deal 0 or 1, answered or not; ids 12 and 15 give
	// "12,15", none gives an empty string.
	private String getFuheIds() {
		String ids = "";
		if (mListPages == null || mListPages.size() == 0) {
			return ids;
		}
		StringBuffer sb = new StringBuffer();
		for (PageItem item : mListPages) {
			List<PostilItem> postils = item.getListPostils();
			if (postils != null && postils.size() > 0) {
				for (PostilItem pi : postils) {
					if (pi.getType() == 8 && (pi.getDeal() == 0 || pi.getDeal() == 1)) {
						sb.append(pi.getId()+",");
					}
				}
			}
		}
		if (sb.length() > 0) {
			// Drops the trailing comma left by the loop.
			ids = sb.deleteCharAt(sb.length()-1).toString();
		}
		return ids;
	}
	
	private void showCommitFuheDialog() {
		CommitFuheDialog dialog = new CommitFuheDialog(getActivity());
		int num = checkFuhePostil();
		// Only with no unanswered postils does the dialog get a confirm action; otherwise it shows
		// the count and nothing is sent.
		if (num == 0) {
			dialog.setPositiveButtonOnClickListener(new BaseDialog.OnClickListener() {
				@Override
				public void onClick(BaseDialog dialog) {
					dialog.dismiss();
					if (CommonUtils.isNetworkAvailable()) {
						finishFuhe();
					} else {
						CommonUtils.showToast(R.string.kk_net_error);
					}
				}
			});
		} else {
			dialog.setReCheckStatus(num);
		}
		dialog.show();
	}

	// The server answers with unFinishedFuheCount; 0 means done, so the list screen is told and
	// the activity closes, while any other count is shown in a toast.
	private void finishFuhe() {
		CommonUtils.showLoading(getActivity());
		final RequestParams params = new RequestParams();
		params.add("fuheIds", getFuheIds());
		int tid = PersonalManager.getInstance().getUserInfo().getId();
		String url = String.format("https://api.teacher-server.example/kkServer20/homework/teacher/%s/order/%s/finish/fuhe", tid,
				mHomeworkItem.getId());
		HttpControl.getInstance().requestJson(url, params, new HttpControl.JsonResponseListener() {
			@Override
			public void onResult(int statusCode, JSONObject jsonObject) {
				if (!isFinishing()) {
					CommonUtils.closeLoading();
					if (jsonObject == null) {
						CommonUtils.showToast(R.string.kk_commit_fuhe_failed);
					} else {
						if (jsonObject.optInt("errorCode", -1) == 0) {
							int unFinishedFuheCount = jsonObject.optJSONObject("content").optInt("unFinishedFuheCount");
							if (unFinishedFuheCount == 0) {
								CommonUtils.showToast(R.string.kk_commit_fuhe_succ);
								sendMessage();
								getActivity().finish(); 
							} else {
								CommonUtils.showToast("您还有"+unFinishedFuheCount+"处复核未完成！");
							}
						} else {
							CommonUtils.showToast(R.string.kk_commit_fuhe_failed);
						}
					}
				}
			}
		});
	}

	// what 1 with the fuhe list index in arg1, sent only when the list screen's handler exists.
	private void sendMessage() {
		if (MainSubThreeFragment.mHandler != null) {
			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = mDataIndex;
			MainSubThreeFragment.mHandler.sendMessage(msg);

		}
	}

	// An open record bar is only hidden; otherwise the screen goes back and the shared page list
	// is cleared.
	private void back() {
		if (mLlRecord.getVisibility() == View.VISIBLE) {
			mLlRecord.setVisibility(View.INVISIBLE);
		} else {
			FragmentControl.getInstance().goBack(getActivity());
			mCheckHomeworkManager.clearListPages();
			if (isModify) {
				CommonUtils.showToast("已保存当前操作");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		back();
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v == mIbBack) {
			back();
		} else if (v == mBtCommit) {
			showCommitFuheDialog();
		} else if (v == mIbOpenDetail) {
			if (mLlDetail.getVisibility() == View.GONE) {
				mLlDetail.setVisibility(View.VISIBLE);
				mIbOpenDetail.setImageResource(R.drawable.kk_main_arrow_top);
				ToHighlightManager.getInstance().setDrawableAnim(mIvVoice, false);
			} else {
				mLlDetail.setVisibility(View.GONE);
				mIbOpenDetail.setImageResource(R.drawable.kk_main_arrow_down);
			}
		} else if (v == mIvPostilStatus) {
			// Toggles only the current page's overlay, and the icon shows the state before the
			// flip.
			if (mBPostilStatus[mPageIndex]) {
				mIvPostilStatus.setImageResource(R.drawable.kk_homework_hide_postil);
				mRlAddPostils[mPageIndex].setVisibility(View.INVISIBLE);
			} else {
				mIvPostilStatus.setImageResource(R.drawable.kk_homework_show_postil);
				mRlAddPostils[mPageIndex].setVisibility(View.VISIBLE);
			}
			mBPostilStatus[mPageIndex] = !mBPostilStatus[mPageIndex];
		} else if (v == mIvVoice) {
			voiceClick(mIvVoice, mVoiceUrl);
		}
	}

	// Pages are prebuilt, so instantiateItem attaches the stored root view and returns it as its
	// own key, which isViewFromObject compares by identity.
	private class NotePageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mPageViews.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Logger.d("destroyItem");
			container.removeView(mPageViews[position]);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mPageViews[position]);
			return mPageViews[position];
		}
	}

	private class NotePageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Popups and overlay flags are per page, so switching pages only updates the index,
			// the overlay icon and the page label.
			mPageIndex = position;
			changePostilText();
			mTvPage.setText(position + 1 + "/" + mPageViews.length);
		}
	}

	private void changePostilText() {
		if (mBPostilStatus[mPageIndex]) {
			mIvPostilStatus.setImageResource(R.drawable.kk_homework_show_postil);
		} else {
			mIvPostilStatus.setImageResource(R.drawable.kk_homework_hide_postil);
		}
	}

	// A hidden overlay is shown before an answer is added so the new icon is visible.
	private void showPostil() {
		if (!mBPostilStatus[mPageIndex]) {
			mIvPostilStatus.setImageResource(R.drawable.kk_homework_show_postil);
			mRlAddPostils[mPageIndex].setVisibility(View.VISIBLE);
			mBPostilStatus[mPageIndex] = true;
		}
	}

	// Retries of a failed voice upload; reset in addFuheByVoice, so a new voice answer gets up to
	// 3 retries, 4 attempts in all.
	private int mRequestCount = 0;
	private final int MAX_REQUEST_COUNT = 3;

	// markTypeValue 2 or 7 is a text answer and 6 or 8 a voice answer; a seconds value of -1 and
	// empty text or file are left out of the request. On success the old view is replaced by a new
	// deal 1 icon at the same fractional point and its detail is shown.
	private void uploadFuheMark(final int markTypeValue, float x, float y, String explain,
			String file, final int seconds, boolean showLoading) {
		try {
			if (showLoading) {
				CommonUtils.showLoading(getActivity());
			}
			RequestParams params = new RequestParams();
			params.put("markTypeValue", markTypeValue);
			params.put("x", x);
			params.put("y", y);
			if (!TextUtils.isEmpty(explain)) {
				params.put("comment", explain);
			}
			if (!TextUtils.isEmpty(file)) {
				params.put("file", new File(file),"image/jpeg");
			}
			if (seconds != -1) {
				params.put("seconds", seconds);
			}
			// Captured so the retry debug report names the right postil even if mFuhePi changes.
			final int fuheId = mFuhePi.getId();
			String url = String.format("https://api.teacher-server.example/kkServer20/homework/teacher/%s/fuhe/%s",
					PersonalManager.getInstance().getUserInfo().getId(), fuheId);
			HttpControl.getInstance().requestJson(url, params, new HttpControl.JsonResponseListener() {
				@Override
				public void onResult(int statusCode, JSONObject jsonObject) {
					if (jsonObject == null) {
						CommonUtils.closeLoading();
						CommonUtils.showToast(R.string.kk_net_error);
					} else {
						int errorCode = jsonObject.optInt("errorCode", -1);
						if (errorCode == 0) {
							CommonUtils.closeLoading();
							showPostil();
							RectF rawRectF = mRlZooms[mPageIndex].getRawMatrixRectF();
							float viewWidth = rawRectF.width();
							float viewHeight = rawRectF.height();
							PostilItem postilItem = null;
							// The flag is 1 for 2 and 0 for 7, the same split restorePostils uses
							// for types 1 and 5.
							if (markTypeValue == 2 || markTypeValue == 7) {
								postilItem = mRlAddPostils[mPageIndex].addFuheIconByText(
										mFuhePi.getId(), mFuhePi.getText(), explain,
										markTypeValue == 2 ? 1 : 0, mFuhePi.getRecheckResult(),
										(int) viewWidth, (int) viewHeight, (int) (x * viewWidth),
										(int) (y * viewHeight));
								postilItem.setX(x);
								postilItem.setY(y);
								postilItem.setRecheckResult(mFuhePi.getRecheckResult());
								postilItem.setDeal(1);
								addPostilItem(postilItem);
							} else if (markTypeValue == 6 || markTypeValue == 8) {
								postilItem = mRlAddPostils[mPageIndex].addFuheIconByVoice(
										mFuhePi.getId(), mFuhePi.getText(), file, seconds,
										markTypeValue == 6 ? 1 : 0, mFuhePi.getRecheckResult(),
										(int) viewWidth, (int) viewHeight, (int) (x * viewWidth),
										(int) (y * viewHeight));
								postilItem.setX(x);
								postilItem.setY(y);
								postilItem.setRecheckResult(mFuhePi.getRecheckResult());
								postilItem.setDeal(1);
								addPostilItem(postilItem);
							}
							hidePostilPop();
							if (mFuheView != null) {
								removePostilItem(mFuheView);
								mRlAddPostils[mPageIndex].removeView(mFuheView);
								mRlAddPostils[mPageIndex].removeFuheDetailView();
							}
							// The new icon is found by its item tag to attach the detail panel
							// after the old one is gone.
							View view = mRlAddPostils[mPageIndex].findViewWithTag(postilItem);
							if (view != null) {
								if (markTypeValue == 2 || markTypeValue == 7) {
									mRlAddPostils[mPageIndex].addFuheDetailByText(view, mFuhePi.getText(),
											explain, markTypeValue == 2 ? 1 : 0,
											mFuhePi.getRecheckResult(), (int) viewWidth, (int) viewHeight,
											postilItem.getLeft(), postilItem.getTop(), postilItem.getRight());
								} else if (markTypeValue == 6 || markTypeValue == 8) {
									mRlAddPostils[mPageIndex].addFuheDetailByVoice(view, mFuhePi.getId(),
											mFuhePi.getText(), file, seconds, markTypeValue == 6 ? 1 : 0,
											mFuhePi.getRecheckResult(), (int) viewWidth, (int) viewHeight,
											postilItem.getLeft(), postilItem.getTop(), postilItem.getRight());
								}
								setHintFuheHelp();
							}
							mRlZooms[mPageIndex].invalidate();
							isModify = true;
						} else {
							// Only voice marks are retried, silently with showLoading false, and
							// each retry reports the error code, seconds and message; the loading
							// from the first call stays until the final result.
							if ((markTypeValue == 6 || markTypeValue == 8) && mRequestCount < MAX_REQUEST_COUNT) {
								mRequestCount++;
								uploadFuheMark(markTypeValue, x, y, explain, file, seconds, false);
								CheckHomeworkManager.getInstance().uploadDebugInfo(errorCode,
										seconds, jsonObject.optString("errorMsg"), -1, fuheId);
							} else {
								CommonUtils.closeLoading();
								CommonUtils.showToast(R.string.kk_add_postil_failed);
							}
						}
					}
				}
			});
		} catch (Exception e) {
			CommonUtils.closeLoading();
			CommonUtils.showToast(R.string.kk_add_postil_failed);
			Logger.d("CheckHomeworkFragment uploadMark Exception:" + e.getMessage());
		}
	}

	// "modify" is true when the left button reset an answered postil. On success the postil choose
	// popup opens at the saved touch point so an answer can follow, and the postil takes deal 1
	// and the chosen result.
	private void uploadFuheResult() {
		try {
			CommonUtils.showLoading(getActivity());
			RequestParams params = new RequestParams();
			if (mFuhePi.isUpdateFuhe()) {
				params.put("modify", "true");
			} else {
				params.put("modify", "false");
			}
			int judgeId = mFuheResult;
			String url = String.format(
					"https://api.teacher-server.example/kkServer20/homework/teacher/%s/fuhe/%s/judge/%s",
					PersonalManager.getInstance().getUserInfo().getId(), mFuhePi.getId(), judgeId);
			HttpControl.getInstance().requestJson(url, params, new HttpControl.JsonResponseListener() {
				@Override
				public void onResult(int statusCode, JSONObject jsonObject) {
					CommonUtils.closeLoading();
					if (jsonObject == null) {
						CommonUtils.showToast(R.string.kk_net_error);
					} else {
						if (jsonObject.optInt("errorCode", -1) == 0) {
							longPressByPostil(mTouchX[mPageIndex], mTouchY[mPageIndex]);
							mFuhePi.setDeal(1);
							mFuhePi.setRecheckResult(mFuheResult);
						} else {
							CommonUtils.showToast(R.string.kk_fuhe_upload_result_failed);
						}
					}
				}
			});
		} catch (Exception e) {
			CommonUtils.closeLoading();
			CommonUtils.showToast(R.string.kk_fuhe_upload_result_failed);
			Logger.d("FuheHomeworkFragment uploadFuheResult Exception:" + e.getMessage());
		}
	}

	// Removes the first entry with the tag's id and returns at once, so iteration never continues
	// over the changed list.
	private void removePostilItem(View view) {
		Object obj = view.getTag();
		if (obj != null && obj instanceof PostilItem) {
			List<PostilItem> list = mListPages.get(mPageIndex).getListPostils();
			int id = ((PostilItem) obj).getId();
			if (list != null) {
				for (PostilItem postilItem : list) {
					if (id == postilItem.getId()) {
						list.remove(postilItem);
						return;
					}
				}
			}
		}
	}

	// Creates the page's postil list when it is still null.
	private void addPostilItem(PostilItem postilItem) {
		if (postilItem != null) {
			List<PostilItem> list = mListPages.get(mPageIndex).getListPostils();
			if (list != null) {
				list.add(postilItem);
			} else {
				List<PostilItem> newList = new ArrayList<PostilItem>();
				newList.add(postilItem);
				mListPages.get(mPageIndex).setListPostils(newList);
			}
		}
	}

	// mChoosePostilType 1 sends markTypeValue 7, otherwise 2; the postil's stored fractional
	// position is reused.
	private void addFuheByText(String explain) {
		showPostil();
		if (CommonUtils.isNetworkAvailable()) {
			if (mChoosePostilType == 1) {
				uploadFuheMark(7, mFuhePi.getX(), mFuhePi.getY(), explain, null, -1, true);
			} else {
				uploadFuheMark(2, mFuhePi.getX(), mFuhePi.getY(), explain, null, -1, true);
			}
		} else {
			CommonUtils.showToast(R.string.kk_net_error);
		}
	}

	// The image answer arrives as a ready PostilItem, so only the views change here: its sub
	// postil's image item is drawn as a deal 1 icon replacing mFuheView, then its detail is shown
	// and the popup is closed.
	private void addFuheByImg(PostilItem item) {
		
		item.setRecheckResult(mFuhePi.getRecheckResult());
		item.setDeal(1);
		item.setText(mFuhePi.getText());
		
		showPostil();
		RectF rawRectF = mRlZooms[mPageIndex].getRawMatrixRectF();
		float viewWidth = rawRectF.width();
		float viewHeight = rawRectF.height();
		PostilItem postilItem = null;
		if (mChoosePostilType == 1) {
			// Choose type 1 passes flag 0 and type 0 passes 1, matching the text and voice
			// mapping.
			postilItem = mRlAddPostils[mPageIndex].addFuheIconByImg(item.getId(), item.getText(), item.getSubPi().getItem(),
					0, mFuhePi.getRecheckResult(), (int) viewWidth,
					(int) viewHeight, (int) (item.getX() * viewWidth), (int) (item.getY() * viewHeight));
		} else {
			postilItem = mRlAddPostils[mPageIndex].addFuheIconByImg(item.getId(), item.getText(), item.getSubPi().getItem(),
					1, mFuhePi.getRecheckResult(), (int) viewWidth,
					(int) viewHeight, (int) (item.getX() * viewWidth), (int) (item.getY() * viewHeight));
		}
		if (postilItem != null) {
			postilItem.setX(mFuhePi.getX());
			postilItem.setY(mFuhePi.getY());
			postilItem.setRecheckResult(mFuhePi.getRecheckResult());
			postilItem.setDeal(1);
		}
		
		removePostilItem(mFuheView);
		mRlAddPostils[mPageIndex].removeView(mFuheView);
		mRlAddPostils[mPageIndex].removeFuheDetailView();
		
		View view = mRlAddPostils[mPageIndex].findViewWithTag(postilItem);
		if (view != null) {
			PostilItem detailItem = mRlAddPostils[mPageIndex].addFuheDetailByImg(view, item.getId(), mFuhePi.getText(), item.getSubPi().getItem(),
					mChoosePostilType == 0 ? 1 : 0, mFuhePi.getRecheckResult(), (int) viewWidth,
					(int) viewHeight, postilItem.getLeft(), postilItem.getTop(), postilItem.getRight());
			if (detailItem != null) {
				detailItem.setDeal(postilItem.getDeal());
			}
			
			setHintFuheHelp();
		}
		
		hidePostilPop();
		mRlZooms[mPageIndex].invalidate();
	}

	private void addFuheByVoice(String voicePath, int seconds) {
		showPostil();
		if (CommonUtils.isNetworkAvailable()) {
			// A recording of zero or fewer seconds is rejected without an upload; a valid one
			// restarts the retry count.
			if (seconds > 0) {
				mRequestCount = 0;
				if (mChoosePostilType == 1) {
					uploadFuheMark(8, mFuhePi.getX(), mFuhePi.getY(), null, voicePath, seconds, true);
				} else {
					uploadFuheMark(6, mFuhePi.getX(), mFuhePi.getY(), null, voicePath, seconds, true);
				}
			} else {
				CommonUtils.showToast(R.string.kk_net_error);
			}
		} else {
			CommonUtils.showToast(R.string.kk_net_error);
		}
	}

	// Null until key parts arrive; bitmaps and key parts can arrive in either order, so whichever
	// comes later draws the borders.
	private List<EmphasisItem> mListEmphasis;

	// Adds the key parts of one page once its bitmap has been set.
	private void restoreEmphasisByPage(int index) {
		if (mListEmphasis == null) {
			return;
		}
		List<EmphasisItem> pageList = new ArrayList<EmphasisItem>();
		for (EmphasisItem item : mListEmphasis) {
			if (item.getPageIndex() == index) {
				pageList.add(item);
			}
		}
		restoreEmphasis(pageList);
	}

	/**
	 * 获取重点部分
	 */
	private void getKeyImgPartsInfo() {
		int tid = PersonalManager.getInstance().getUserInfo().getId();
		String url = String.format(
				"https://api.teacher-server.example/kkServer20/homework/teacher/%s/order/%s/key/image/parts", tid,
				mHomeworkItem.getId());
		HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
			@Override
			public void onResult(int statusCode, JSONObject jsonObject) {
				if (!isFinishing() && jsonObject != null) {
					try {
						// Maps a part's parentImgId to a page index by the position of that id in
						// the page list; an unknown id gives -1 and the part is skipped.
						List<Integer> pageIds = new ArrayList<Integer>();
						int i;
						for (i = 0; i < mListPages.size(); i++) {
							pageIds.add(mListPages.get(i).getId());
						}
						JSONArray jaKeyParts = jsonObject.optJSONObject("content").optJSONArray("keyParts");
						List<EmphasisItem> list = new ArrayList<EmphasisItem>();
						for (i = 0; i < jaKeyParts.length(); i++) {
							JSONObject joItem = jaKeyParts.getJSONObject(i);
							EmphasisItem item = new EmphasisItem();
							item.setId(joItem.optInt("id"));
							int parentImgId = joItem.optInt("parentImgId");
							item.setPageIndex(pageIds.indexOf(parentImgId));
							// x0, y0, x1, y1 are fractions of the image, converted to pixels in
							// restoreEmphasis like postil positions.
							item.setX((float) joItem.optDouble("x0"));
							item.setY((float) joItem.optDouble("y0"));
							item.setEndx((float) joItem.optDouble("x1"));
							item.setEndy((float) joItem.optDouble("y1"));
							list.add(item);
						}
						mListEmphasis = list;
						restoreEmphasis(list);
					} catch (Exception e) {
						Logger.d("ShowToHighlightFragment Exception:" + e.getMessage());
					}
				}
			}
		});
	}

	// Parts whose page has no bitmap yet are skipped and added later by restoreEmphasisByPage;
	// refreshPageIndex marks each touched page so it is invalidated once, e.g. three parts on page
	// 1 give one redraw.
	private void restoreEmphasis(List<EmphasisItem> list) {
		if (list != null && list.size() > 0) {
			int[] refreshPageIndex = new int[mListPages.size()];
			int i;
			for (i = 0; i < refreshPageIndex.length; i++) {
				refreshPageIndex[i] = -1;
			}
			for (EmphasisItem item : list) {
				int pageIndex = item.getPageIndex();
				if (pageIndex != -1 && mBmHomeWorks[pageIndex] != null) {
					RectF rawRectF = mRlZooms[pageIndex].getRawMatrixRectF();
					float viewWidth = rawRectF.width();
					float viewHeight = rawRectF.height();
					mRlAddPostils[pageIndex].addEmphasisBorder(item.getId(),
							(int) (item.getX() * viewWidth), (int) (item.getY() * viewHeight),
							(int) (item.getEndx() * viewWidth), (int) (item.getEndy() * viewHeight));
					refreshPageIndex[pageIndex] = pageIndex;
				}
			}
			for (int index : refreshPageIndex) {
				if (index != -1) {
					mRlZooms[index].invalidate();
				}
			}
		}
	}
}
