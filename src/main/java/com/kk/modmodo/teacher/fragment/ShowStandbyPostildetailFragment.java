/*
 * Displays one PostilItem, received under the "data" argument, drawn over its homework image on a
 * single-page ViewPager, and reacts to taps on the drawn markers by playing voice, opening an
 * activity or expanding details. onCreateView sizes the per-page arrays through initData and then
 * builds the page views, but the pager's real size is only read on the first window focus, which
 * installs the adapter and starts the image download. When the bitmap arrives it is fitted to the
 * pager, given to the zoom layout, and the item is re-created at its relative position. Voice
 * state (mPlayVoice, mPlayingView, isPlaying) is shared by the tap handler, the completion
 * listener and a timed redraw loop.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.Friend;
import com.kk.modmodo.teacher.bean.ImgAnswerItem;
import com.kk.modmodo.teacher.bean.PostilItem;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.personal.voice.PlayVoice;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;
import com.kk.modmodo.teacher.utils.GlobalHandler;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.widget.AddPostilRelativeLayout;
import com.kk.modmodo.teacher.widget.ZoomRelativeLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "HandlerLeak", "UseSparseArrays" })
public class ShowStandbyPostildetailFragment extends BaseFragment 
		implements View.OnClickListener, RongIM.UserInfoProvider {
	
	// Set true in onCreateView and false in onDestroyView, so it reflects whether this fragment's
	// view currently exists.
	public static boolean isTop = false;
	// Static reference to mUiHandler while the view exists; cleared in onDestroyView so nothing
	// keeps posting to a destroyed fragment.
	public static Handler mHandler;
	// Guards onWindowFocusChanged so the pager is measured and the image requested only once.
	private boolean isFirstHasFocus = true;
	private CheckHomeworkManager mCheckHomeworkManager;
	private PostilItem postilItem;
	
	// Searched by getUserInfo; starts empty.
	private List<Friend> userIdList = new ArrayList<Friend>();

	private TextView mTvTitle;
	private ImageButton mIbBack;
	private ViewPager mVpPics;
	
	private RelativeLayout[] mPageViews;
	private double[] mProportions;
	private int mPageIndex = 0;
	// Index of the page the loaded image and PostilItem go to; stays 0 in this class, matching the
	// single page made by initData(1).
	private int postilIndex = 0;
	private AddPostilRelativeLayout[] mRlAddPostils;
	private ZoomRelativeLayout[] mRlZooms;
	private ImageView[] mIvHomeWorks;
	
	private int mViewPageWidth;
	private int mViewPageHeight;

	// Every message falls through to default, so this handler takes no action on any message it
	// receives.
	private Handler mUiHandler = new Handler () {
		public void handleMessage (Message msg) {
			int what = msg.what;
			switch (what) {
			default :
				break;
			}
		};
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mCheckHomeworkManager = CheckHomeworkManager.getInstance();
		Bundle bundle = getArguments();
    	if (bundle != null) {
    		postilItem = (PostilItem)bundle.getSerializable("data");
    	}
		// Created before any tap can reach voiceClick, which calls mPlayVoice without a null
		// check.
		mPlayVoice = new PlayVoice(myOnCompletionListener);
		
		mViewFragment = inflater.inflate(R.layout.kk_fragment_standby_postil_detail, container, false);
		initView();
		// Must run before initPageView, which fills these arrays and reads mPageViews.length.
		initData(1);
		initPageView();
		mHandler = mUiHandler;
		isTop = true;
		return mViewFragment;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mHandler = null;
		isTop = false;
		if (mPlayVoice != null) {
			if (mPlayVoice.isPlaying()) {
				mPlayVoice.stop();
			}
		}
		ToHighlightManager.getInstance().clearListEmphasis();
		CheckHomeworkManager.getInstance().clearListPages();
		
	}
	
	private void initView () {
		mTvTitle = (TextView)mViewFragment.findViewById(R.id.kk_tv_title);
		mTvTitle.setText("备用批注");
		mIbBack = (ImageButton)mViewFragment.findViewById(R.id.kk_ib_back);
		mIbBack.setOnClickListener(this);
		
		mVpPics = (ViewPager)mViewFragment.findViewById(R.id.kk_viewpager);
	}
	
	private void initPageView () {
		// Builds each page as RelativeLayout > ZoomRelativeLayout > (ImageView,
		// AddPostilRelativeLayout); the image and the marker layer are both centred so
		// resetViewSize can give them the same size and markers line up with the picture.
		for (int i = 0; i < mPageViews.length; i++) {
			RelativeLayout rlPageView = new RelativeLayout(getActivity());
			ViewPager.LayoutParams rlViewPageParams = new ViewPager.LayoutParams();
			rlViewPageParams.width = ViewPager.LayoutParams.MATCH_PARENT;
			rlViewPageParams.height = ViewPager.LayoutParams.MATCH_PARENT;
			rlPageView.setLayoutParams(rlViewPageParams);
			
			ZoomRelativeLayout zoomView = new ZoomRelativeLayout(getActivity());
			RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// Ids start at 10000 plus the page index, so each zoom view on a page gets its own id.
			int id = i + 10000;
			zoomView.setId(id);
			zoomView.setLayoutParams(zoomParams);
			rlPageView.addView(zoomView);
			
			ImageView ivHomework = new ImageView(getActivity());
			RelativeLayout.LayoutParams ivHomeworkParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			ivHomeworkParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			ivHomework.setLayoutParams(ivHomeworkParams);
			zoomView.addView(ivHomework);
			
			AddPostilRelativeLayout picTagView = new AddPostilRelativeLayout(getActivity());
			RelativeLayout.LayoutParams picTagViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			picTagViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			picTagView.setLayoutParams(picTagViewParams);
			zoomView.addView(picTagView);
			
			setZoomViewGestureListener(zoomView);
			
			mPageViews[i] = rlPageView;
			mRlZooms[i] = zoomView;
			mIvHomeWorks[i] = ivHomework;
			mRlAddPostils[i] = picTagView;
		}
	}
	
	// Allocates every per-page array with the same length; all later indexing assumes they stay
	// equal.
	private void initData (int arrayLen) {
		mPageViews = new RelativeLayout[arrayLen];
		mRlAddPostils = new AddPostilRelativeLayout[arrayLen];
		mRlZooms = new ZoomRelativeLayout[arrayLen];
		mIvHomeWorks = new ImageView[arrayLen];
		mProportions = new double[arrayLen];
	}
	
	/**
	 * 通过网络获取图片
	 */
	private void getBitmapByUrl (String url) {
		// An empty or null URL skips loading, leaving the placeholder bitmap set in
		// onWindowFocusChanged.
		if (!TextUtils.isEmpty(url)) {
			ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener () {
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// Bitmap first, then markers: restorePostils reads the zoom layout's raw rect,
					// which setBitmapToView sets through setChildSize.
					if (loadedImage != null && !isFinishing()) {
						setBitmapToView(loadedImage, postilIndex);
						restorePostils(postilItem, postilIndex);
					}
				}
				
			});
		}
	}
	
	// Wraps the single item in a list and re-creates it on the marker layer; stored x and y are
	// fractions of the displayed image, e.g. x 0.25 on a 1000 px wide rect gives 250 px.
	private void restorePostils(PostilItem postilItem, int index) {
		List<PostilItem> list = new ArrayList<PostilItem>();
		list.add(postilItem);
		if (list != null && list.size() > 0) {
			final RectF rawRectF = mRlZooms[index].getRawMatrixRectF();
			float viewWidth = rawRectF.width();
			float viewHeight = rawRectF.height();
			for (int i = 0; i < list.size(); i++) {
				
				PostilItem item = list.get(i);
				int type = item.getType();
				int id = item.getId();
				float x = item.getX();
				float y = item.getY();
				
				// Each type goes to its own adder; paired types share an adder and differ only in
				// the flag passed (1 for the first type of the pair, 0 for the second).
				if (type == 0) {
					mRlAddPostils[index].addRight(id, (int)viewWidth, (int)viewHeight, (int)(x * viewWidth), (int)(y * viewHeight));
					
				} else if (type == 1 || type == 5) {
					mRlAddPostils[index].addPostilByText(id, type == 1 ? 1 : 0, item.getText(), (int)viewWidth, (int)viewHeight, (int)(x * viewWidth), (int)(y * viewHeight), item.isLeft(), false);
					
				} else if (type == 4 || type == 7) {
					mRlAddPostils[index].addPostilByVoice(id, type == 4 ? 1 : 0, item.getSeconds(), item.getText(), (int)viewWidth, (int)viewHeight, (int)(x * viewWidth), (int)(y * viewHeight), item.isLeft(), false);
					
				} else if (type == 2 || type == 6) {
					mRlAddPostils[index].addPostilByImg(id, type == 2 ? 1 : 0, item.getItem(), (int)viewWidth, (int)viewHeight, (int)(x * viewWidth), (int)(y * viewHeight), item.isLeft(), false);
					
				} else if (type == 8) {
					PostilItem childPi = item.getSubPi();
					if (childPi != null) {
						int childType = childPi.getType();
						if (childType == 1 || childType == 5) {
							mRlAddPostils[index].addFuheIconByText(id, item.getText(), childPi.getText(), 
									childType == 1 ? 1 : 0, item.getRecheckResult(), 
									(int)viewWidth, (int)viewHeight, (int)(x * viewWidth), (int)(y * viewHeight));
						} else if (childType == 4 || childType == 7) {
							mRlAddPostils[index].addFuheIconByVoice(id, item.getText(), childPi.getText(), 
									childPi.getSeconds(), childType == 4 ? 1 : 0, item.getRecheckResult(),
									(int)viewWidth, (int)viewHeight, (int)(x * viewWidth), (int)(y * viewHeight));
						} else if (childType == 2 || childType == 6) {
							mRlAddPostils[index].addFuheIconByImg(id, item.getText(), childPi.getItem(), 
									childType == 2 ? 1 : 0, item.getRecheckResult(), 
									(int)viewWidth, (int)viewHeight, (int)(x * viewWidth), (int)(y * viewHeight));
						}
					} else {
						mRlAddPostils[index].addFeedbackIcon(id, item.getText(), (int)viewWidth, (int)viewHeight, (int)(x * viewWidth), (int)(y * viewHeight));
					}
				} 
			}
			// Redraw after adding so the new marker appears without waiting for another layout
			// pass.
			mRlZooms[index].invalidate();
		}
	}
	
	// Fits the bitmap to the pager and shrinks it only when the fitted size is smaller than the
	// original; an upscaled fit keeps the original bitmap and lets the ImageView stretch it.
	private void setBitmapToView (Bitmap bm, int index) {
		int[] size = new int[] {bm.getWidth(), bm.getHeight()};
		int[] dstSize = getDstSize(size, index);
		resetViewSize(index, dstSize[0], dstSize[1]);
		// Example: 2000x1000 fitted to 1000x500 is scaled down, the original recycled when
		// zoomBitmap returned a new object, and mProportions becomes 1080.0 / 1000 = 1.08.
		if (dstSize[0] < size[0] || dstSize[1] < size[1]) {
			Bitmap newBm = BitmapUtils.zoomBitmap(bm, dstSize[0], dstSize[1]);
			if (!bm.equals(newBm) && !bm.isRecycled()) {
				bm.recycle();
			}
			bm = newBm;
			mProportions[index] = 1080.0 / dstSize[0];
		}
		
		mIvHomeWorks[index].setImageBitmap(bm);
		
		mRlZooms[index].setChildSize(dstSize[0], dstSize[1], mViewPageWidth, mViewPageHeight);
		
	}
	
	// Returns the largest size with the bitmap's aspect ratio that fits the pager, scaling down
	// first if needed and then up, and stores original width over fitted width in mProportions.
	private int[] getDstSize (int[] bmSize, int index) {
		int[] dstSize = new int[2];
		int dstWidth = 0;
		int dstHeight = 0;
		// Example with pager 1000x1500: 2000x1000 gives min(0.5, 1.5) = 0.5, so 1000x500; the
		// second pass then uses min(1.0, 3.0) = 1.0 and the ratio stored is 2.0.
		if (bmSize[0] > mViewPageWidth || bmSize[1] > mViewPageHeight) {
			double proportion = (double)mViewPageWidth * 1.0f / (double)bmSize[0];
			if (proportion > (double)mViewPageHeight * 1.0f / (double)bmSize[1]) {
				proportion = (double)mViewPageHeight * 1.0f / (double)bmSize[1];
			}
			dstWidth = (int) (bmSize[0] * proportion);
			dstHeight = (int) (bmSize[1] * proportion);
		} else {
			dstWidth = bmSize[0];
			dstHeight = bmSize[1];
		}
		
		// Scales up small images too: 400x300 in 1000x1500 uses min(2.5, 5.0) = 2.5, giving
		// 1000x750 and a stored ratio of 0.4.
		double proportion = (double)mViewPageWidth * 1.0f / (double)dstWidth;
		if (proportion > (double)mViewPageHeight * 1.0f / (double)dstHeight) {
			proportion = (double)mViewPageHeight * 1.0f / (double)dstHeight;
		}
		dstWidth = (int) (dstWidth * proportion);
		dstHeight = (int) (dstHeight * proportion);
		
		mProportions[index] = bmSize[0] * 1.0 / dstWidth;
		dstSize[0] = dstWidth;
		dstSize[1] = dstHeight;
		return dstSize;
	}
	
	// Changes the existing LayoutParams in place; the ImageView and marker layer must match so
	// marker positions map onto the picture.
	private void resetViewSize (int index, int dstWidth, int dstHeight) {
		mIvHomeWorks[index].getLayoutParams().width = dstWidth;
		mIvHomeWorks[index].getLayoutParams().height = dstHeight;
		mRlAddPostils[index].getLayoutParams().width = dstWidth;
		mRlAddPostils[index].getLayoutParams().height = dstHeight;
	}
	
	private void setZoomViewGestureListener(ZoomRelativeLayout zoomView) {
		zoomView.setMyOnGestureListener(new ZoomRelativeLayout.MyOnGestureListener() {

			@Override
			public void onLongPress(int rawX, int rawY, int touchX, int touchY) {
				
			}

			@Override
			public void onDown(int rawX, int rawY) {
				
			}

			@Override
			public void onSingleTapConfirmed(int rawX, int rawY) {
				// Hit-tests the marker layer at the tap point; a tap on no marker yields null,
				// which postilClick ignores.
				View view = mRlAddPostils[mPageIndex].getChildView(rawX, rawY);
				postilClick(view);
			}
			
		});
	}
	
	// Only views tagged with a PostilItem react; an attached ImgAnswerItem wins over every type
	// check and opens the activity.
	private void postilClick (View view) {
		if (view == null) 
			return;
		Object obj = view.getTag();
		if (obj == null || !(obj instanceof PostilItem))
			return;
		PostilItem postilItem = (PostilItem)obj;
		int type = postilItem.getType();
		ImgAnswerItem imgAnswerItem = postilItem.getItem();
		if (imgAnswerItem != null) {
			ActivityControl.getInstance().startSearchAddVoiceActivity(getActivity(), postilItem);
		} else {
			if (type == 4 || type == 7) {
    			String voicePath = postilItem.getText();
    			// Playback is routed to the first TextView child of the marker's LinearLayout,
    			// which receives the play animation.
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
    			// For type 8, click type 2 opens the activity only when the sub-item has an
    			// ImgAnswerItem, and click type 1 plays the sub-item's voice on the child tagged
    			// "voice" plus the item id.
    			if (postilItem.getClickType() == 2) {
    				PostilItem childPi = postilItem.getSubPi();
    				if (childPi != null) {
    					ImgAnswerItem childImgAnswerItem = childPi.getItem();
    					if (childImgAnswerItem != null) {
    						ActivityControl.getInstance()
        							.startSearchAddVoiceActivity(getActivity(), postilItem);
    					}
        			}
    			} else if (postilItem.getClickType() == 1) {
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
	    			// Any other click type expands the marker in place, using the raw rect size
	    			// and the item's stored left, top and right.
	    			final RectF rawRectF = mRlZooms[mPageIndex].getRawMatrixRectF();
	    			float viewWidth = rawRectF.width();
					float viewHeight = rawRectF.height();
	
	    			PostilItem childPi = postilItem.getSubPi();
	    			if (childPi != null) {
	    				int childType = childPi.getType();
	    				if (childType == 1 || childType == 5) {
	    					mRlAddPostils[mPageIndex].addFuheDetailByText(view, postilItem.getText(), childPi.getText(), 
	    							childType == 1 ? 1 : 0, postilItem.getRecheckResult(), 
	    							(int)viewWidth, (int)viewHeight, postilItem.getLeft(), postilItem.getTop(), postilItem.getRight());
	    				} else if (childType == 4 || childType == 7) {
	    					mRlAddPostils[mPageIndex].addFuheDetailByVoice(view, postilItem.getId(), postilItem.getText(), 
	    							childPi.getText(), childPi.getSeconds(), childType == 4 ? 1 : 0,
	    									postilItem.getRecheckResult(), (int)viewWidth, (int)viewHeight, 
	    									postilItem.getLeft(), postilItem.getTop(), postilItem.getRight());
	    				} else if (childType == 2 || childType == 6) {
	    					mRlAddPostils[mPageIndex].addFuheDetailByImg(view, postilItem.getId(), postilItem.getText(), 
	    							childPi.getItem(), childType == 2 ? 1 : 0, 
	    							postilItem.getRecheckResult(), (int)viewWidth, (int)viewHeight, 
	    							postilItem.getLeft(), postilItem.getTop(), postilItem.getRight());
	    				}
	    			} else {
	    				mRlAddPostils[mPageIndex].addFeedbackDetail(view, postilItem.getText(), 
	        					(int)viewWidth, 
	        					(int)viewHeight, 
	        					postilItem.getLeft(), postilItem.getRight(), postilItem.getTop());
	    			}
	    			
	    			// At scale 1 no forced redraw is done; at any other scale the zoom layout is
	    			// invalidated so the expanded view shows.
	    			if (mRlZooms[mPageIndex].getPostScale() != 1) {
						mRlZooms[mPageIndex].invalidate();
					}
    			}
			}
		}
	}
	
	// Serves the prebuilt page views instead of inflating new ones, so each page's zoom, image and
	// marker views stay the ones kept in the arrays.
	private class NotePageAdapter extends PagerAdapter {

		public NotePageAdapter () {
		}
		
		@Override
		public int getCount() {
			return mPageViews.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity comparison is enough.
			return view == object;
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
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (isFirstHasFocus && hasFocus) {
			isFirstHasFocus = false;
			// The pager has its real size only after layout; getDstSize divides by these values,
			// so they must be set before the image loads.
			mViewPageWidth = mVpPics.getWidth();
			mViewPageHeight = mVpPics.getHeight();
			for (int i = 0; i < mPageViews.length; i++) {
				mIvHomeWorks[i].setImageBitmap(mCheckHomeworkManager.getBmDefCheck());
			}
			// Keeping every page offscreen-alive stops the pager from detaching the prebuilt views
			// while the user pages.
			mVpPics.setOffscreenPageLimit(mPageViews.length);
			mVpPics.setAdapter(new NotePageAdapter());
			
			getBitmapByUrl(postilItem.getImgUrl());
		}
	}
	
	private void back () {
		FragmentControl.getInstance().goBack(getActivity());
	}
	
	// Consumes every key, not only back, and leaves through FragmentControl.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		back();
		return true;
	}
	
	@Override
	public void onClick(View v) {
		if (v == mIbBack) {
			back();
		} 
	}
	
	// ====================================播放语音===========================================
	private MediaPlayer.OnCompletionListener myOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		
        // A null player shows a failure toast; in either case the playing view's animation is
        // stopped.
        public void onCompletion(MediaPlayer mp) {
            if(mp == null){
            	CommonUtils.showToast(R.string.kk_paly_voice_failed);
            }
            stopVoice (mPlayingView);
        }
    };

    private PlayVoice mPlayVoice;
    //记录正在播放语音view
    private View mPlayingView;
    private boolean isPlaying;

    // Tapping the view that is playing stops it; tapping any other view, whether or not something
    // plays, starts that voice and makes it the playing view.
    private void voiceClick(View v,String voice){
    	if(mPlayVoice.isPlaying()){
    		if(v==mPlayingView){
    			stopVoice(mPlayingView);
    		}
    		else{
    			playVoice(voice,v);
    			mPlayingView = v;
    		}
    	}else{
    		playVoice(voice,v);
    		mPlayingView = v;
    	}
    }
   //播放语音
    private void playVoice (String path, View v) {
    	// Stops any earlier voice and animation first, so only one marker animates at a time.
    	stopVoice (mPlayingView);
    	playAnim (v);
    	mPlayVoice.play (path);
    	isPlaying = true;
    	refreshUI ();
    }
    
    private void playAnim (View v) {
    	ToHighlightManager.getInstance().setDrawableAnim(v, true);
    }
    
  //结束播放语音
    private void stopVoice (View view) {
    	// Clears isPlaying, which ends the refreshUI loop on its next tick.
    	mPlayVoice.stop();
    	stopAnim (view);
    	isPlaying = false;
    	if (mRlZooms[mPageIndex].getPostScale() != 1) {
			mRlZooms[mPageIndex].invalidate();
		}
    }
    
    private void stopAnim (View view) {
    	ToHighlightManager.getInstance().setDrawableAnim(view, false);
    }
    
    // 缩放状态下播放期间定时重绘
    private void refreshUI () {
    	if (mRlZooms[mPageIndex].getPostScale() != 1) {
			GlobalHandler.getInstance().getHandler().postDelayed(new Runnable () {
				
				@Override
				public void run() {
					if (!isFinishing() && isPlaying) {
						mRlZooms[mPageIndex].invalidate();
						refreshUI ();
						Logger.d("ShowToHighlightFragment refreshUI");
		    		}
				}
			}, 300);
    	}
    }

	//根据用户id获取用户信息
	@Override
	public UserInfo getUserInfo(String userId) {
		// Returns the first friend whose id matches, or null when none does, including while the
		// list is empty.
		for (Friend friend : userIdList) {
			if(friend.getUserId().equals(userId)){
				return new UserInfo(friend.getUserId(), friend.getUserName(), Uri.parse(friend.getPortraitUri()));
			}
		}
		return null;
	}
	
}
