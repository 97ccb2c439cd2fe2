/*
 * Builds, in code, one row per exercise inside this LinearLayout. Each row has an icon, a weighted
 * detail column with the numbered title and its answers, and, when selection is enabled, a
 * checkbox image on the right. Titles and answer texts may contain <<i>> and <<a>> markers.
 * ToHighlightManager splits them, and each marker takes the next path from the item's resource
 * list, becoming either a Glide-loaded image or a tappable voice tile. Toggling a checkbox updates
 * the item and the shared ToHighlightManager exercise list, then posts messages to the static
 * handlers of ExercisesDetailFragment and EditEmphasisFragment. A single PlayVoice instance plays
 * one voice at a time, tracked by mPlayingView, and is released when the layout is detached.
 */
package com.kk.modmodo.teacher.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.ExercisesDetailItem;
import com.kk.modmodo.teacher.fragment.EditEmphasisFragment;
import com.kk.modmodo.teacher.fragment.ExercisesDetailFragment;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.personal.voice.PlayVoice;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;

import java.util.List;

public class AddAllExercisesLinearLayout extends LinearLayout {
	private Context mContext;
	private PlayVoice mPlayVoice;// 播放语音
	private int mVoiceHeight;// 播放语音的高度
	private int mVoiceWidth;// 播放语音的宽度
	private int mFifteenDp;// 15dp
	private int mTenDp;// 10dp
	private int mMarginAnswer;// 每一个答案的间外边距
	private int mLineHeight;// 每一行之间的横线高度
	private int mLineColor;// 有横线的颜色
	private int mTextColor;
	private int mRedColor;
	/**
	 * These three top paddings are filled by measureViewPadding so that the icon, the first title
	 * line and the select image line up vertically, centred on the tallest of the three.
	 */
	private int mIvIconPTop;// iv_icon的上内边距
	private int mTvSingleLinePTop;// tv_titleOfSingleline的上内边距
	private int mIvSelectPTop;// iv_select的上内边距

	private int mIvQuesWidth;// 题目中的图片宽度
	private int mIvQuesHeight;// 题目中的图片高度
	private int mIvAnswerWidth;// 答案中的图片宽度
	private int mIvAnswerHeight;// 答案中的图片高度

	public AddAllExercisesLinearLayout(Context context) {
		this(context, null);
	}

	public AddAllExercisesLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Converts every fixed dp size to pixels once, so each row built later reuses the same values.
	 * The voice tile height is element 1 of the size BitmapUtils reports for the voice drawable.
	 */
	private void init(Context context) {
		mContext = context;
		mTextColor = CommonUtils.getColor(R.color.kk_exercises_group);
		mRedColor = CommonUtils.getColor(R.color.kk_red);
		mVoiceWidth = CommonUtils.dp2px(100);
		mVoiceHeight = BitmapUtils
				.getBitmapSize(R.drawable.kk_main_homework_voice3)[1];
		mFifteenDp = CommonUtils.dp2px(15);
		mTenDp = CommonUtils.dp2px(10);
		mMarginAnswer = CommonUtils.dp2px(20);
		mLineHeight = CommonUtils.dp2px(0.5f);
		mLineColor = CommonUtils.getColor(R.color.kk_avatar_border1);
		// myOnCompletionListener is a field initializer, so it is already assigned when the
		// constructor calls init and hands it to PlayVoice.
		mPlayVoice = new PlayVoice(myOnCompletionListener);

		mIvQuesWidth = CommonUtils.dp2px(200);
		mIvQuesHeight = CommonUtils.dp2px(135);

		mIvAnswerWidth = mIvQuesWidth;
		mIvAnswerHeight = CommonUtils.dp2px(100);

		measureViewPadding();
	}

	/**
	 * Takes the tallest of the three element heights and gives each element half of its shortfall
	 * as top padding. For example, icon 40, text 30 and select 50 give max 50 and paddings 5, 10
	 * and 0.
	 */
	private void measureViewPadding() {
		int ivIconHeight = ToHighlightManager.getInstance().getEIconHeight();
		int tvSingleLineHeight = ToHighlightManager.getInstance().getETvHeight();
		int ivSelectHeight = ToHighlightManager.getInstance()
				.getESelectHeight();

		int viewMaxHeight = ivIconHeight;
		if (tvSingleLineHeight > viewMaxHeight) {
			viewMaxHeight = tvSingleLineHeight;
		}
		if (ivSelectHeight > viewMaxHeight) {
			viewMaxHeight = ivSelectHeight;
		}

		mIvIconPTop = (viewMaxHeight - ivIconHeight) / 2;
		mTvSingleLinePTop = (viewMaxHeight - tvSingleLineHeight) / 2;
		mIvSelectPTop = (viewMaxHeight - ivSelectHeight) / 2;
	}

	/**
	 * 给选择按钮设置点击监听
	 * 
	 * @param ivSelect
	 * @param item
	 */
	private void setIvSelectOnClick(final ImageView ivSelect,
			final ExercisesDetailItem item) {
		// The listener mutates the item itself, so a later rebuild through addItem picks the
		// matching checkbox drawable from item.isChecked().
		ivSelect.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String id = String.valueOf(item.getId());
				if (item.isChecked()) {
					item.setChecked(false);
					ivSelect.setImageResource(R.drawable.kk_exercises_check_default);

					// Unchecking removes the exercise by id from the shared list. It sends what=2
					// with the id string to the detail fragment and what=4 with the id string to
					// the edit fragment.
					ToHighlightManager.getInstance().removeExercisesById(item.getId());
					sendMessageToExercisesDetail(2, id);

					sendMessageToEditEmphasis(4, id);
				} else {
					item.setChecked(true);
					ivSelect.setImageResource(R.drawable.kk_emphasis_checked_knowledge);

					// Checking adds the whole item to the shared list. It sends what=1 with the id
					// string to the detail fragment and what=3 with the item object itself to the
					// edit fragment.
					ToHighlightManager.getInstance().addExercisesToList(item);

					sendMessageToExercisesDetail(1, id);

					sendMessageToEditEmphasis(3, item);
				}
			}
		});
	}
	/**
	 * The handler is a static field of the fragment; when it is null, no message is posted and the
	 * toggle only changes local and shared state.
	 */
	private void sendMessageToExercisesDetail(int what,Object obj){
		if(ExercisesDetailFragment.mHandler!=null){
			Message msg = new Message();
			msg.what=what;
			msg.obj = obj;
			ExercisesDetailFragment.mHandler.sendMessage(msg);
		}
	}
	private void sendMessageToEditEmphasis(int what,Object obj){
		if(EditEmphasisFragment.mHandler!=null){
			Message msg = new Message();
			msg.what=what;
			msg.obj = obj;
			EditEmphasisFragment.mHandler.sendMessage(msg);
		}
	}
	/**
	 * Appends to any children already in this layout. A 0.5dp divider with a 15dp bottom margin
	 * goes between consecutive rows but not after the last one, so 3 items give 3 rows and 2
	 * dividers. Row numbers start at 1.
	 */
	public void addAllExercises(List<ExercisesDetailItem> list, boolean isAddFlag) {
		int size = list.size();
		for (int i = 0; i < size; i++) {
			ExercisesDetailItem item = list.get(i);
			addView(addItem(item, i + 1, isAddFlag));
			if (i != size - 1) {
				View viewLine = new View(mContext);
				LinearLayout.LayoutParams viewLineParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, mLineHeight);
				viewLineParams.bottomMargin = mFifteenDp;
				viewLine.setLayoutParams(viewLineParams);
				viewLine.setBackgroundColor(mLineColor);

				addView(viewLine);
			}
		}
	}

	/**
	 * Lays out one horizontal row: the icon with 15dp right padding, then the detail column, then
	 * the optional select image.
	 */
	private LinearLayout addItem(ExercisesDetailItem item, int rowIndex,
			boolean isAddFlag) {
		LinearLayout llContainer = new LinearLayout(mContext);
		LinearLayout.LayoutParams llContainerParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		llContainer.setLayoutParams(llContainerParams);

		ImageView ivIcon = new ImageView(mContext);
		ivIcon.setImageResource(R.drawable.kk_exercises_icon);
		if (mIvIconPTop > 0) {
			ivIcon.setPadding(0, mIvIconPTop, mFifteenDp, 0);
		} else {
			ivIcon.setPadding(0, 0, mFifteenDp, 0);
		}
		llContainer.addView(ivIcon);

		LinearLayout llDetail = new LinearLayout(mContext);
		// Width 1 plus weight 1 lets the detail column take all the width left over after the icon
		// and the select image.
		LinearLayout.LayoutParams llDetailParams = new LinearLayout.LayoutParams(
				1,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		llDetailParams.weight = 1;
		// The text offset is applied to the whole column, so it shifts the title and every answer
		// below it.
		if (mTvSingleLinePTop > 0) {
			llDetail.setPadding(0, mTvSingleLinePTop, 0, 0);
		}
		llDetail.setOrientation(LinearLayout.VERTICAL);
		llDetail.setLayoutParams(llDetailParams);
		llContainer.addView(llDetail);

		addItemDetail(item, llDetail, rowIndex, isAddFlag);

		// Only rows built with isAddFlag get a select image and click handling; without it, rows
		// are display-only.
		if (isAddFlag) {
			ImageView ivSelect = new ImageView(mContext);
			if(item.isChecked()){
				ivSelect.setImageResource(R.drawable.kk_emphasis_checked_knowledge);
			}else{
				ivSelect.setImageResource(R.drawable.kk_exercises_check_default);
			}
			
			// The 15dp side and bottom padding enlarges the image's touch area beyond the
			// drawable.
			if (mIvSelectPTop > 0) {
				ivSelect.setPadding(mFifteenDp, mIvSelectPTop, mFifteenDp,
						mFifteenDp);
			} else {
				ivSelect.setPadding(mFifteenDp, 0, mFifteenDp, mFifteenDp);
			}

			llContainer.addView(ivSelect);
			setIvSelectOnClick(ivSelect, item);
		}

		return llContainer;
	}

	/**
	 * Adds the title first, then one horizontal llItem per answer, so an answer's front label sits
	 * to the left of its content. A null answer list adds only the title.
	 */
	private void addItemDetail(ExercisesDetailItem item,
			LinearLayout llDetail, int rowIndex, boolean isAddFlag) {
		// 添加题目
		String title = item.getTitle();
		addTitle(item, llDetail, title, rowIndex, isAddFlag);

		// 添加答案
		List<ExercisesDetailItem.AnswersItem> listAnswers = item.getListAnswer();
		if (listAnswers != null) {
			for (int i = 0; i < listAnswers.size(); i++) {
				ExercisesDetailItem.AnswersItem aItem = listAnswers.get(i);

				LinearLayout llItem = new LinearLayout(mContext);
				LinearLayout.LayoutParams llItemParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				llItemParams.bottomMargin = mMarginAnswer;
				// Only the first answer gets a 10dp top gap below the title; every answer keeps a
				// 20dp bottom gap.
				if (i == 0) {
					llItemParams.topMargin = mTenDp;
				}
				llItem.setLayoutParams(llItemParams);
				llDetail.addView(llItem);

				String textFront = aItem.getTextFront();
				String content = aItem.getText();

				if (!TextUtils.isEmpty(textFront)) {
					// When the content has neither marker, the label and text share one TextView,
					// for example "A、text", and the loop moves on so the content is not added a
					// second time below.
					if (!TextUtils.isEmpty(content)) {
						int index = content.indexOf("<<i>>");
						int aIndex = content.indexOf("<<a>>");
						if (index == -1 && aIndex == -1) {
							// 纯文字答案，序号和内容放在同一个TextView中
							TextView tvFront = new TextView(mContext);
							tvFront.setText(textFront + "、" + content);
							tvFront.setTextSize(15);
							if (aItem.isTrue()) {
								TextPaint paint = tvFront.getPaint();
								paint.setFakeBoldText(true);
								tvFront.setTextColor(mRedColor);
							} else {
								tvFront.setTextColor(mTextColor);
							}
							llItem.addView(tvFront);
							continue;
						}
					}
					// 添加答案前序号
					TextView tvFront = new TextView(mContext);
					tvFront.setText(textFront + "、");
					tvFront.setTextSize(15);
					if (aItem.isTrue()) {
						TextPaint paint = tvFront.getPaint();
						paint.setFakeBoldText(true);
						tvFront.setTextColor(mRedColor);
					} else {
						tvFront.setTextColor(mTextColor);
					}
					llItem.addView(tvFront);
				}

				// If both the label and the content are empty, the llItem stays in the column with
				// no children.
				if (!TextUtils.isEmpty(content)) {
					int index = content.indexOf("<<i>>");
					int aIndex = content.indexOf("<<a>>");
					if (index == -1 && aIndex == -1) {
						// 没有图片和语音
						TextView tvContent = new TextView(mContext);
						tvContent.setText(content);
						tvContent.setTextSize(15);
						if (aItem.isTrue()) {
							TextPaint paint = tvContent.getPaint();
							paint.setFakeBoldText(true);
							tvContent.setTextColor(mRedColor);
						} else {
							tvContent.setTextColor(mTextColor);
						}
						llItem.addView(tvContent);

					} else {
						// 有图片或语音
						LinearLayout llContent = new LinearLayout(mContext);
						LinearLayout.LayoutParams llContentParams = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						llContent.setLayoutParams(llContentParams);
						llContent.setOrientation(LinearLayout.VERTICAL);

						llItem.addView(llContent);

						List<String> listContent = ToHighlightManager
								.getInstance().splitTitle(content);
						List<String> listContentRes = aItem.getListRes();
						// One counter serves both images and voices, so markers consume resource
						// paths strictly in order. For example, image, voice, image take paths 0,
						// 1 and 2.
						int contentResIndex = 0;
						for (int j = 0; j < listContent.size(); j++) {
							if ("<<i>>".equals(listContent.get(j))) {
								// 图片
								ImageView ivContent = new ImageView(mContext);
								ivContent.setLayoutParams(new LayoutParams(
										mIvAnswerWidth, mIvAnswerHeight));
								ivContent
										.setBackgroundResource(R.drawable.kk_shape_exercises_img_bg);

								// A missing path falls back to the empty string from
								// getValueByIndex; the placeholder background stays visible behind
								// the ImageView.
								Glide.with(mContext)
										.load(getValueByIndex(listContentRes,
												contentResIndex))
										.into(ivContent);
								contentResIndex++;
								llContent.addView(ivContent);
							} else if ("<<a>>".equals(listContent.get(j))) {
								// 语音
								TextView tvContent = new TextView(mContext);
								LinearLayout.LayoutParams tvContentParams = new LinearLayout.LayoutParams(
										mVoiceWidth, mVoiceHeight);
								tvContent.setLayoutParams(tvContentParams);
								tvContent
										.setBackgroundResource(R.drawable.kk_anim_main_play_voice);
								// The path is kept in the view tag so that setVoiceOnClick can
								// read it back when the tile is tapped.
								tvContent.setTag(getValueByIndex(listContentRes,
										contentResIndex));
								contentResIndex++;
								llContent.addView(tvContent);
								setVoiceOnClick(tvContent);
							} else {
								// 文字
								TextView tvContent = new TextView(mContext);
								tvContent.setText(listContent.get(j));
								tvContent.setTextSize(15);
								// Correct answers are drawn bold and red in every text piece,
								// matching the label.
								if (aItem.isTrue()) {
									TextPaint paint = tvContent.getPaint();
									paint.setFakeBoldText(true);
									tvContent.setTextColor(mRedColor);
								} else {
									tvContent.setTextColor(mTextColor);
								}
								llContent.addView(tvContent);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 添加题目
	 * 
	 * @param item
	 * @param llDetail
	 * @param title
	 * @param rowIndex
	 * @param isAddFlag
	 */
	private void addTitle(ExercisesDetailItem item, LinearLayout llDetail,
			String title, int rowIndex, boolean isAddFlag) {
		// A null title adds nothing, but addItemDetail still goes on to add the answers.
		if (title == null) {
			return;
		}
		int index = title.indexOf("<<i>>");
		int aIndex = title.indexOf("<<a>>");
		if (index == -1 && aIndex == -1) {// 不包含"<<i>>"和"<<a>>"
			// 当题目无图片和语音时 直接将title添加
			TextView tvTitle = new TextView(mContext);
			// The extra right margin is applied only on rows without a select image.
			if (!isAddFlag) {
				LinearLayout.LayoutParams iv_videoNumParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				iv_videoNumParams.rightMargin = mFifteenDp;
				tvTitle.setLayoutParams(iv_videoNumParams);
			}
			tvTitle.setText(rowIndex + "、" + title);
			tvTitle.setTextColor(mTextColor);
			tvTitle.setTextSize(15);
			tvTitle.getPaint().setFakeBoldText(true);

			llDetail.addView(tvTitle);
		} else {
			// title中含有"<<i>>"或"<<a>>"，需要将title拆分
			List<String> listTitle = ToHighlightManager.getInstance()
					.splitTitle(title);
			List<String> listTitleRes = item.getListRes();
			// Title markers use the item's own resource list, separate from each answer's
			// getListRes.
			int titleResIndex = 0;
			for (int i = 0; i < listTitle.size(); i++) {
				if ("<<i>>".equals(listTitle.get(i))) {// 是图片
					ImageView ivTitle = new ImageView(mContext);
					ivTitle.setLayoutParams(new LayoutParams(mIvQuesWidth,
							mIvQuesHeight));
					ivTitle.setBackgroundResource(R.drawable.kk_shape_exercises_img_bg);

					Glide.with(mContext)
							.load(getValueByIndex(listTitleRes, titleResIndex))
							.into(ivTitle);
					titleResIndex++;
					// The row number is prefixed only to the first token. When that token is an
					// image or a voice, it is wrapped with the number in a horizontal row so both
					// sit on one line.
					if (i == 0) {// 添加序号
						LinearLayout llRow = new LinearLayout(mContext);

						TextView tvRowIndex = new TextView(mContext);
						tvRowIndex.setText(rowIndex + "、");
						tvRowIndex.setTextColor(mTextColor);
						tvRowIndex.setTextSize(15);
						tvRowIndex.getPaint().setFakeBoldText(true);

						llRow.addView(tvRowIndex);
						llRow.addView(ivTitle);

						llDetail.addView(llRow);
					} else {
						llDetail.addView(ivTitle);
					}
				} else if ("<<a>>".equals(listTitle.get(i))) {// 是语音
					TextView tvTitle = new TextView(mContext);
					LinearLayout.LayoutParams tvTitleParams = new LinearLayout.LayoutParams(
							mVoiceWidth, mVoiceHeight);
					tvTitle.setLayoutParams(tvTitleParams);
					tvTitle.setBackgroundResource(R.drawable.kk_anim_main_play_voice);
					tvTitle.setTag(getValueByIndex(listTitleRes, titleResIndex));

					titleResIndex++;

					if (i == 0) {// 添加序号
						LinearLayout llRow = new LinearLayout(mContext);

						TextView tvRowIndex = new TextView(mContext);
						tvRowIndex.setText(rowIndex + "、");
						tvRowIndex.setTextColor(mTextColor);
						tvRowIndex.setTextSize(15);
						tvRowIndex.getPaint().setFakeBoldText(true);

						llRow.addView(tvRowIndex);
						llRow.addView(tvTitle);

						llDetail.addView(llRow);
					} else {
						llDetail.addView(tvTitle);
					}
					setVoiceOnClick(tvTitle);
				} else {// 是文字
					TextView tvTitle = new TextView(mContext);
					if (i == 0) {
						tvTitle.setText(rowIndex + "、" + listTitle.get(i));
					} else {
						tvTitle.setText(listTitle.get(i));
					}
					tvTitle.setTextColor(mTextColor);
					tvTitle.setTextSize(15);
					tvTitle.getPaint().setFakeBoldText(true);

					llDetail.addView(tvTitle);
				}
			}
		}
	}

	/**
	 * 得到路径
	 * 
	 * @param list
	 * @param index
	 * @return 路径，不存在时返回空字符串
	 */
	private String getValueByIndex(List<String> list, int index) {
		// A null list or an index past the end both fall back to "". Callers start at 0 and only
		// increment, so the index is never negative.
		if (list != null && index < list.size()) {
			return list.get(index);
		}
		return "";
	}

	/**
	 * 给语音设置点击监听
	 * 
	 * @param view
	 */
	private void setVoiceOnClick(View view) {
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				// Only views carrying a tag start playback; taps on untagged views are ignored.
				if (tag != null) {
					voiceClick(v, tag.toString());
				}
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Releasing here ties the player's lifetime to the layout's attachment to its window.
		mPlayVoice.release();
	}

	private void voiceClick(View view, String voicePath) {
		// A tap on the tile that is currently playing stops it. Any other tap, including one on
		// the same tile after playback has ended, starts playback from that tile.
		if (mPlayVoice.isPlaying() && view == mPlayingView) {
			stopVoice(mPlayingView);
		} else {
			playVoice(voicePath, view);
			mPlayingView = view;
		}
	}

	private void playVoice(String path, View v) {
		// Stops the player and the previous tile's animation before starting, so only one tile
		// animates at a time.
		stopVoice(mPlayingView);
		playAnim(v);
		mPlayVoice.play(path);
	}

	private void playAnim(View v) {
		ToHighlightManager.getInstance().setDrawableAnim(v, true);
	}

	private void stopVoice(View view) {
		mPlayVoice.stop();
		stopAnim(view);
	}

	private void stopAnim(View view) {
		ToHighlightManager.getInstance().setDrawableAnim(view, false);
	}

	/**
	 * Holds the tile of the last started voice. It is never cleared, so stopVoice may be called
	 * again on a tile that has already stopped.
	 */
	private View mPlayingView;
	private MediaPlayer.OnCompletionListener myOnCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			// A null player is treated as a playback failure and shows a toast; in every case the
			// current tile's animation is stopped.
			if (mp == null) {
				CommonUtils.showToast(R.string.kk_paly_voice_failed);
			}
			stopVoice(mPlayingView);
		}
	};
}
