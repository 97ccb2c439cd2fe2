/*
 * Binds a finished-homework row: student details, page count, right and wrong counts, date,
 * avatar, subject badge, reply count, rating, first-page image, emphasis count, unread marker and
 * the teacher's voice note. The voice note goes through BaseHomeworkDelegate.setVoiceInfo, so
 * playback state is shared with the base class. The base getCount and getItem read the same list,
 * and the divider decision below uses them.
 */
package com.kk.modmodo.teacher.adapter.delegate;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.base.ViewHolder;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.avatar.CircularImageView;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.widget.MyRatingBar;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 有已完成作业 适配器
 */
public class FinishHomeworkDelegate extends BaseHomeworkDelegate {

	public FinishHomeworkDelegate(List<HomeworkItem> objects, ListView listView) {
		super(objects, listView);
	}

	@Override
	public int getItemViewLayoutId() {
		return R.layout.kk_item_finish_homework;
	}

	
	@Override
	public void convert(ViewHolder holder, HomeworkItem homework, int position) {

		// 初始化数据
		holder.setText(R.id.kk_tv_name, homework.getName());//学生名称
		//年级
		holder.setText(R.id.kk_tv_grade, homework.getGrade());
		//版本
		holder.setText(R.id.kk_tv_textbook, homework.getTextbook());

		holder.setText(R.id.kk_tv_homework_total, homework.getPageCount() + "页");//总页数

		holder.setText(R.id.kk_tv_right_num, String.valueOf(homework.getRightNum()));//正确数

		holder.setText(R.id.kk_tv_wrong_num, String.valueOf(homework.getWrongNum()));//错误数


		
		holder.setText(R.id.kk_tv_date, homework.getTime());

		CircularImageView ivAvatar = holder.getView(R.id.kk_iv_avatar);


		MyRatingBar rbRating = holder.getView(R.id.kk_rb_rating);
		ImageView ivHomework = holder.getView(R.id.kk_iv_homework);
		TextView tvNoRead = holder.getView(R.id.kk_tv_no_read);
		LinearLayout llVoice = holder.getView(R.id.kk_ll_voice);
		ImageView ivVoice = holder.getView(R.id.kk_iv_voice);
		TextView tvVoiceLen = holder.getView(R.id.kk_tv_voice_len);
		TextView tv_reply = holder.getView(R.id.tv_reply);

		TextView tvNoMessage = holder.getView(R.id.kk_tv_no_message);
		TextView tvEmphasisNum = holder.getView(R.id.kk_tv_emphasis_num);
		TextView tvSubject = holder.getView(R.id.kk_tv_homework_subject);
		View viewDivider = holder.getView(R.id.kk_view_divider);

		String avatar = homework.getAvatar();
		// With no avatar, any pending load is cancelled, so a recycled view can't later receive
		// the previous student's picture.
		if (!TextUtils.isEmpty(avatar)) {
			ImageLoader.getInstance().displayImage(avatar, ivAvatar);
		} else {
			ImageLoader.getInstance().cancelDisplayTask(ivAvatar);
			ivAvatar.setImageResource(R.drawable.kk_homework_default_header);
		}

		int orgId = PersonalManager.getInstance().getUserInfo().getOgnId();

		// The subject badge is shown only when the user's organisation id is non-zero; subject ids
		// 1, 2 and 3 map to the 语, 数 and 英 badges.
		if (orgId != 0) {
			int subId = homework.getSubjectId();
			Logger.i("subId:" + subId);
			tvSubject.setVisibility(View.VISIBLE);
			if (subId == 1) {
				tvSubject.setText("语");
				tvSubject.setBackgroundResource(R.drawable.kk_shape_sub_ch);
			} else if (subId == 2) {
				tvSubject.setText("数");
				tvSubject.setBackgroundResource(R.drawable.kk_shape_sub_ma);
			}else if (subId == 3){
				tvSubject.setText("英");
				tvSubject.setBackgroundResource(R.drawable.kk_shape_sub_en);
			}
		}


		//显示回复的个数
		int msgNum = homework.getMsgNum();
		// For example, msgNum 4 shows "4条回复" in white on the highlighted background; zero or less
		// shows "0条回复" in grey.
		if (msgNum >0){
			tv_reply.setText(msgNum+"条回复");
			tv_reply.setTextColor(CommonUtils.getColor(R.color.kk_white));
			tv_reply.setBackgroundResource(R.drawable.corner_reply);
		}else {
			tv_reply.setText("0条回复");
			tv_reply.setTextColor(CommonUtils.getColor(R.color._919191));
			tv_reply.setBackgroundResource(R.drawable.corner_reply_not);
		}


		rbRating.setRating(homework.getRating());

		CheckHomeworkManager.getInstance().setBitmapToView(homework.getFirstPage(), ivHomework);

		tvEmphasisNum.setTag(String.valueOf(homework.getId()));
		tvEmphasisNum.setText(String.valueOf(homework.getEmphasisNum()));

		// Status 2 shows the unread marker; INVISIBLE rather than GONE keeps the row layout the
		// same either way.
		if (homework.getStatus() == 2) {
			tvNoRead.setVisibility(View.VISIBLE);
		}
		else {
			tvNoRead.setVisibility(View.INVISIBLE);
		}

		// An empty voice URL hides the voice block but keeps its space and shows the no-message
		// label in its place.
		if (TextUtils.isEmpty(homework.getVoiceUrl())) {
			tvNoMessage.setVisibility(View.VISIBLE);
			llVoice.setVisibility(View.INVISIBLE);
			llVoice.setTag("");
		} else {
			tvNoMessage.setVisibility(View.INVISIBLE);
			llVoice.setVisibility(View.VISIBLE);
			// The list position passed here becomes the icon's tag, which playback uses to find
			// this row again.
			setVoiceInfo(ivVoice, tvVoiceLen, homework, position);
		}

		// For example, with 5 items: position 4 gives temp 5 == count, so the divider is hidden;
		// position 2 hides it only if item 3 has type 1.
		int temp = position + 1;

		// 最后一项或下一项为分组标题时隐藏分隔线
		if (temp == getCount()) {
			viewDivider.setVisibility(View.GONE);
		} else if (temp < getCount() && getItem(temp).getType() == 1) {
			viewDivider.setVisibility(View.GONE);
		} else {
			viewDivider.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean isShow;
}
