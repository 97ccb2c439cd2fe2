/*
 * Shows a teacher's audit progress as a three-step vertical timeline, filled from the user info
 * and status held by PersonalManager. onCreateView inflates the layout. initView then binds the
 * step views and calls setViewStatus, which fills the texts for either the failed-audit case or
 * the other case. onCreateView also publishes the UI handler through the static mHandler, so other
 * code can send message 1 to refill the texts. After the window first gains focus, setLineHeight
 * uses the measured heights to align each step icon with its title and to size the two connector
 * lines. Clicks either close the activity or, only in the failed case, open the profile completion
 * screen.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;

public class AuditProgressFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Static entry point for refresh messages. It points at mUiHandler only while the view exists
	 * and is set to null in onDestroyView, so senders must check for null before posting.
	 */
	public static Handler mHandler;
	private ImageButton mIbBack;

	/**
	 * Index i holds step i+1; the two connector views in mViewSteps sit between steps 1 and 2, and
	 * between steps 2 and 3.
	 */
	private TextView[] mTvSteps = new TextView[3];
	private ImageView[] mIvSteps = new ImageView[3];
	private View mViewUpdateProfile;
	private View[] mViewSteps = new View[2];
	private LinearLayout[] mLlSteps = new LinearLayout[3];
	private LinearLayout mLlUpdateProfile;
	private TextView[] mTvHintSteps = new TextView[3];
	/**
	 * Set once setLineHeight has run, so later focus gains skip the measuring; the handler clears
	 * it after a refresh so the next focus gain measures again.
	 */
	private boolean isFirstHasFocus;
	private TextView mTvUpdateProfile;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mViewFragment = inflater.inflate(R.layout.kk_fragment_audit_progress,
				container, false);
		initView();
		// Published only after initView, so any message handled here finds every view already
		// bound.
		mHandler = mUiHandler;
		return mViewFragment;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mHandler = null;
	}

	private void initView() {
		TextView tvTitle = (TextView) mViewFragment
				.findViewById(R.id.kk_tv_title);
		tvTitle.setText(R.string.kk_title_audit_progress);
		mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
		mIbBack.setOnClickListener(this);

		mIvSteps[0] = (ImageView) mViewFragment.findViewById(R.id.kk_iv_step1);
		mIvSteps[1] = (ImageView) mViewFragment.findViewById(R.id.kk_iv_step2);
		mIvSteps[2] = (ImageView) mViewFragment.findViewById(R.id.kk_iv_step3);

		mViewSteps[0] = mViewFragment.findViewById(R.id.kk_view_step1);
		mViewSteps[1] = mViewFragment.findViewById(R.id.kk_view_step2);

		mLlSteps[0] = (LinearLayout) mViewFragment
				.findViewById(R.id.kk_ll_step1);
		mLlSteps[1] = (LinearLayout) mViewFragment
				.findViewById(R.id.kk_ll_step2);
		mLlSteps[2] = (LinearLayout) mViewFragment
				.findViewById(R.id.kk_ll_step3);

		mTvSteps[0] = (TextView) mViewFragment.findViewById(R.id.kk_tv_step1);
		mTvSteps[1] = (TextView) mViewFragment.findViewById(R.id.kk_tv_step2);
		mTvSteps[2] = (TextView) mViewFragment.findViewById(R.id.kk_tv_step3);

		mTvHintSteps[0] = (TextView) mViewFragment
				.findViewById(R.id.kk_tv_hint_step1);
		mTvHintSteps[1] = (TextView) mViewFragment
				.findViewById(R.id.kk_tv_hint_step2);
		// Only the step-2 hint listens for clicks, alongside the two update-profile views below,
		// and all three lead to the same action in onClick.
		mTvHintSteps[1].setOnClickListener(this);
		mTvHintSteps[2] = (TextView) mViewFragment
				.findViewById(R.id.kk_tv_hint_step3);
		mTvUpdateProfile =(TextView) mViewFragment.findViewById(R.id.kk_tv_update_profile);
		mViewUpdateProfile = mViewFragment
				.findViewById(R.id.kk_view_update_profile);
		mViewUpdateProfile.setOnClickListener(this);
		mLlUpdateProfile = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_update_profile);
		mLlUpdateProfile.setOnClickListener(this);
		setViewStatus();
	}

	private void setViewStatus() {
		String hint1 = PersonalManager.getInstance().getUserInfo().getAddTime();
		String hint2 = PersonalManager.getInstance().getUserInfo()
				.getFinishTime();
		// Drops the last three characters of each time string; for example, a 10-character string
		// keeps 7. Strings of 3 or fewer characters are shown unchanged.
		if (!TextUtils.isEmpty(hint1) && hint1.length() > 3) {
			hint1 = hint1.substring(0, hint1.length() - 3);
		}
		if (!TextUtils.isEmpty(hint2) && hint2.length() > 3) {
			hint2 = hint2.substring(0, hint2.length() - 3);
		}
		String failedHint = PersonalManager.getInstance().getUserInfo()
				.getReason();
		int status = PersonalManager.getInstance().getStatus();
		if (status ==3) {// 审核失败
			mTvHintSteps[0].setText(hint1);
			mTvHintSteps[1].setText(hint2);
			mTvHintSteps[2].setText(failedHint);
			mTvUpdateProfile.setVisibility(View.VISIBLE);
			setProfileSpannableString();
		} else {
			mTvHintSteps[0].setText(hint1);
			mTvSteps[1].setText(R.string.kk_audit_step2);
			mTvSteps[1].setTextColor(CommonUtils
					.getColor(R.color.kk_main_tab_default));
			mTvHintSteps[1].setVisibility(View.GONE);
			mTvUpdateProfile.setVisibility(View.GONE);
			mTvHintSteps[2].setText("");
			LayoutParams params = (LayoutParams) mTvHintSteps[2].getLayoutParams();
			params.bottomMargin = CommonUtils.dp2px(30.0f) - CommonUtils.sp2px(12.0f);
		}
	}

	/**
	 * Builds step 2's title from the kk_audit_step2 text plus a full-width space and a failure
	 * label. Characters from start (the base length) to end get 80% size and kk_red, while the
	 * base text gets kk_font_et. For a 4-character base, indices 4 to the end are styled.
	 */
	private void setProfileSpannableString() {
		String str = CommonUtils.getString(R.string.kk_audit_step2);
		String text = str + "　审核失败";
		int start = str.length();
		int end = text.length();
		SpannableString ss = new SpannableString(text);
		RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
		ss.setSpan(sizeSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(
				CommonUtils.getColor(R.color.kk_red));
		ss.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		int colorDefault = CommonUtils.getColor(R.color.kk_font_et);
		ForegroundColorSpan colorSpanDefault = new ForegroundColorSpan(
				colorDefault);
		ss.setSpan(colorSpanDefault, 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mTvSteps[1].setText(ss);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// getHeight returns 0 before layout, so measuring waits for the first focus gain and then
		// runs only once until the handler clears the flag.
		if (hasFocus && !isFirstHasFocus) {
			isFirstHasFocus = true;
			setLineHeight();
		}
	}

	/**
	 * Aligns each step icon with its title and stretches the connector lines between the icons.
	 * Each margin is half the height difference between an icon and mTvSteps[0], for example a
	 * 40px icon and 20px text give 10. When icon 1 is taller, the whole first step row is pushed
	 * down by margin1; otherwise icon 1 itself is pushed down. A line's height is its step row
	 * height, adjusted by the neighbouring margins, minus the icon height: row 100, margin1 10,
	 * margin2 10 and icon 40 give 100+10-10-40 = 60.
	 */
	private void setLineHeight() {
		int tvStepHeight = mTvSteps[0].getHeight();
		int ivStepHeight1 = mIvSteps[0].getHeight();
		int ivStepHeight2 = mIvSteps[1].getHeight();
		int ivStepHeight3 = mIvSteps[2].getHeight();
		int llStepHeight1 = mLlSteps[0].getHeight();
		int llStepHeight2 = mLlSteps[1].getHeight();
		if (ivStepHeight1 > tvStepHeight) {
			int margin1 = (ivStepHeight1 - tvStepHeight) / 2;
			LayoutParams params = (LayoutParams) mLlSteps[0].getLayoutParams();
			params.topMargin = margin1;
			if (ivStepHeight2 > tvStepHeight) {
				int margin2 = (ivStepHeight2 - tvStepHeight) / 2;
				int viewLineHeight1 = (llStepHeight1 + margin1) - margin2
						- ivStepHeight1;
				LayoutParams params1 = (LayoutParams) mViewSteps[0]
						.getLayoutParams();
				params1.height = viewLineHeight1;
				if (ivStepHeight3 > tvStepHeight) {
					int margin3 = (ivStepHeight3 - tvStepHeight) / 2;
					int viewLineHeight2 = (llStepHeight2 + margin2) - margin3
							- ivStepHeight2;
					LayoutParams params2 = (LayoutParams) mViewSteps[1]
							.getLayoutParams();
					params2.height = viewLineHeight2;

				} else {
					int margin3 = (tvStepHeight - ivStepHeight3) / 2;
					int viewLineHeight2 = llStepHeight2 + margin2 + margin3
							- ivStepHeight2;
					LayoutParams params2 = (LayoutParams) mViewSteps[1]
							.getLayoutParams();
					params2.height = viewLineHeight2;
				}

			} else {
				int margin2 = (tvStepHeight - ivStepHeight2) / 2;
				int viewLineHeight1 = (llStepHeight1 + margin1) + margin2
						- ivStepHeight1;
				LayoutParams params1 = (LayoutParams) mViewSteps[0]
						.getLayoutParams();
				params1.height = viewLineHeight1;
				if (ivStepHeight3 > tvStepHeight) {
					int margin3 = (ivStepHeight3 - tvStepHeight) / 2;
					int viewLineHeight2 = (llStepHeight2 - margin2) - margin3
							- ivStepHeight2;
					LayoutParams params2 = (LayoutParams) mViewSteps[1]
							.getLayoutParams();
					params2.height = viewLineHeight2;

				} else {
					int margin3 = (tvStepHeight - ivStepHeight3) / 2;
					int viewLineHeight2 = (llStepHeight2 - margin2) + margin3
							- ivStepHeight2;
					LayoutParams params2 = (LayoutParams) mViewSteps[1]
							.getLayoutParams();
					params2.height = viewLineHeight2;
				}
			}
			// Margins and heights were changed in place on the existing LayoutParams, so these
			// views must request layout for the new values to take effect.
			mLlSteps[0].requestLayout();
			mViewSteps[0].requestLayout();
			mViewSteps[1].requestLayout();
		} else {
			int margin1 = (tvStepHeight - ivStepHeight1) / 2;
			LayoutParams params = (LayoutParams) mIvSteps[0].getLayoutParams();
			params.topMargin = margin1;
			if (ivStepHeight2 > tvStepHeight) {
				int margin2 = (ivStepHeight2 - tvStepHeight) / 2;
				int viewLineHeight1 = (llStepHeight1 - margin1) - margin2
						- ivStepHeight1;
				LayoutParams params1 = (LayoutParams) mViewSteps[0]
						.getLayoutParams();
				params1.height = viewLineHeight1;
				if (ivStepHeight3 > tvStepHeight) {
					int margin3 = (ivStepHeight3 - tvStepHeight) / 2;
					int viewLineHeight2 = (llStepHeight2 + margin2) - margin3
							- ivStepHeight2;
					LayoutParams params2 = (LayoutParams) mViewSteps[1]
							.getLayoutParams();
					params2.height = viewLineHeight2;

				} else {
					int margin3 = (tvStepHeight - ivStepHeight3) / 2;
					int viewLineHeight2 = llStepHeight2 + margin2 + margin3
							- ivStepHeight2;
					LayoutParams params2 = (LayoutParams) mViewSteps[1]
							.getLayoutParams();
					params2.height = viewLineHeight2;
				}

			} else {
				int margin2 = (tvStepHeight - ivStepHeight2) / 2;
				int viewLineHeight1 = (llStepHeight1 - margin1) + margin2
						- ivStepHeight1;
				LayoutParams params1 = (LayoutParams) mViewSteps[0]
						.getLayoutParams();
				params1.height = viewLineHeight1;
				if (ivStepHeight3 > tvStepHeight) {
					int margin3 = (ivStepHeight3 - tvStepHeight) / 2;
					int viewLineHeight2 = (llStepHeight2 - margin2) - margin3
							- ivStepHeight2;
					LayoutParams params2 = (LayoutParams) mViewSteps[1]
							.getLayoutParams();
					params2.height = viewLineHeight2;

				} else {
					int margin3 = (tvStepHeight - ivStepHeight3) / 2;
					int viewLineHeight2 = (llStepHeight2 - margin2) + margin3
							- ivStepHeight2;
					LayoutParams params2 = (LayoutParams) mViewSteps[1]
							.getLayoutParams();
					params2.height = viewLineHeight2;
				}

			}

			mIvSteps[0].requestLayout();
			mViewSteps[0].requestLayout();
			mViewSteps[1].requestLayout();
		}

	}

	/**
	 * Runs on the thread that created the fragment. Message 1 reloads the status texts and clears
	 * isFirstHasFocus, so line heights are measured again on the next focus gain; any other code
	 * is ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setViewStatus();
				isFirstHasFocus = false;
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v == mIbBack) {
			getActivity().finish();
		} else if (v == mLlUpdateProfile || v ==mTvHintSteps[1] || v == mViewUpdateProfile) {
			// The update text is visible only in the failed-status branch of setViewStatus, so
			// these taps do nothing in any other state.
			if (mTvUpdateProfile.getVisibility() == View.VISIBLE) {
				ActivityControl.getInstance().startPerfectInfoActivity(
						getActivity(), true);
			}
		}
	}

}
