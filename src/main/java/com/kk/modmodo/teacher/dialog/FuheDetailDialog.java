/*
 * Detail popup for a reviewed postil. It shows the review verdict, the item's own text, a right or
 * wrong mark, and the reply attached as a sub item, which may be text, a voice clip or a picture.
 * The constructor sizes the popup from a measured sample text, then fills the views from the item.
 * Tapping the reply plays the voice or opens the picture activity. The dialog stays out of
 * BaseActivity's dialog list, and dismiss releases voice playback.
 */
package com.kk.modmodo.teacher.dialog;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.PostilItem;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;

public class FuheDetailDialog extends BaseDialog implements View.OnClickListener {
	private FragmentActivity mContext;
	private TextView mTvTitle;
	private TextView mTvFeedback;
	private LinearLayout mLlExplain;
	private TextView mTvExplain;
	private ImageView mIvFuheResult;

	private int mFuheVoiceWidth;
	private int mFuheVoiceHeight;
	private int mFuheVoicePadding;
	private PostilItem mPostilItem;

	private int maxViewWidth;
	private int mType = 0;//0：文字  1：语音 2：图片
	private PostilItem mChildPi;

	@SuppressLint("WrongViewCast")
	public FuheDetailDialog(FragmentActivity context, PostilItem pi) {
		super(context, R.layout.kk_dialog_fuhe_detail);
		// Cleared before any show, so BaseDialog never adds this dialog to the shared list or
		// removes it.
		isAddToList = false;
		mContext = context;
		// Must run before the width is applied to the parent view, because it computes
		// maxViewWidth.
		init();
		mPostilItem = pi;

		mTvTitle = (TextView) findViewById(R.id.kk_tv_title);
		mTvFeedback = (TextView) findViewById(R.id.kk_tv_feedback);
		mLlExplain = (LinearLayout) findViewById(R.id.kk_ll_explain);
		mLlExplain.setOnClickListener(this);
		mTvExplain = (TextView) findViewById(R.id.kk_tv_explain);
		mIvFuheResult = (ImageView) findViewById(R.id.kk_iv_fuheresult);

		View llParent = findViewById(R.id.kk_ll_parent);
		llParent.getLayoutParams().width = maxViewWidth;
		updateUI();
	}
	
	/**
	 * Voice box: the padding and the content part are each 75% of the voice icon width. An icon 40
	 * px wide gives a padding of 30 and a total width of 60, and the height equals the icon
	 * height. The popup width is the measured width of a fixed ten-character sample at 15 sp, plus
	 * 15, 18 and 1 dp.
	 */
	private void init() {
		Paint paintMeasure = new Paint();
		paintMeasure.setAntiAlias(true);
		paintMeasure.setTextSize(CommonUtils.sp2px(15));
		int[] bmVoiceSize = BitmapUtils.getBitmapSize(R.drawable.kk_fuhe_voice1);
		mFuheVoicePadding = bmVoiceSize[0] * 75 / 100;
		mFuheVoiceHeight = bmVoiceSize[1];
		mFuheVoiceWidth = bmVoiceSize[0] * 75 / 100 + mFuheVoicePadding;
		int textWidth = (int) paintMeasure.measureText("我是中国人中国人国人");
		maxViewWidth = CommonUtils.dp2px(15) + CommonUtils.dp2px(18)
				+ CommonUtils.dp2px(1) + textWidth;
	}

	private void updateUI() {
		boolean accept;
		int fuheResult = mPostilItem.getRecheckResult();
		int ptId = 1;// 批注类型id
		Bitmap imgBg = null;
		
		// With no sub item, none of the views are filled in and mType stays 0.
		mChildPi = mPostilItem.getSubPi();
		if (mChildPi != null) {
			ptId = mChildPi.getType();
			// 5、6、7 为接受类批注
			accept = ptId == 5
					|| ptId == 6
					|| ptId == 7;

			// Types 4 and 7 become voice and types 2 and 6 become picture. Any other type id keeps
			// mType at 0, the text case.
			if (ptId == 4
					|| ptId == 7) {
				mType = 1;
			} else if (ptId == 2
					|| ptId == 6) {
				mType = 2;
			}

			String recheckContent = "并未改错";
			// Only a recheck result of 1 picks the second title; every other value keeps the
			// first.
			if (fuheResult == 1) {
				recheckContent = "确认有误";
			}

			if (accept) {
				imgBg = BitmapUtils
						.getBitmapByID(R.drawable.kk_homework_white_right);
			} else {
				imgBg = BitmapUtils
						.getBitmapByID(R.drawable.kk_homework_white_wrong);
			}

			mTvTitle.setText(recheckContent);
			mTvFeedback.setText(mPostilItem.getText());
			mIvFuheResult.setImageBitmap(imgBg);

			if (mType == 0) {
				mTvExplain.setText(mChildPi.getText());
			} else if (mType == 1) {
				// A voice reply shows its length as seconds followed by a double quote, on an
				// animated background sized to the voice box.
				mTvExplain.setTextSize(15);
				mTvExplain.setText(mChildPi.getSeconds() + "\"");
				mTvExplain
						.setBackgroundResource(R.drawable.kk_anim_fuhe_play_voice);
				mTvExplain.setPadding(mFuheVoicePadding, 0, 0, 0);
				mTvExplain.getLayoutParams().width = mFuheVoiceWidth;
				mTvExplain.getLayoutParams().height = mFuheVoiceHeight;
				ToHighlightManager.getInstance().setDrawableAnim(mTvExplain,
						false);
			} else if (mType == 2) {
				mTvExplain.setText(R.string.kk_homework_search_img);
			}
		}
	}

	@Override
	public void setWindowStyle() {
	}

	@Override
	public void onClick(View v) {
		if (v == mLlExplain) {
			// Text replies (mType 0) do nothing when tapped.
			if (mChildPi != null) {
				if (mType == 1) {
					ToHighlightManager.getInstance().voiceClick(mTvExplain,
							mChildPi.getText());
				} else if (mType == 2) {
					ActivityControl.getInstance().startSearchAddVoiceActivity(
							mContext, mChildPi);
				}
			}
		}
	}

	@Override
	public void dismiss() {
		// Any voice started from the reply is released after the window closes.
		super.dismiss();
		ToHighlightManager.getInstance().releasePlayVoice();
	}
	
}
