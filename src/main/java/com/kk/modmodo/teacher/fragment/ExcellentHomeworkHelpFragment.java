/*
 * Shows a help screen of question-and-answer pairs read from two string-array resources into a
 * non-scrolling list. onCreateView inflates the layout, then initView wires the back button and
 * hands both arrays to HelpDataAdapter. The adapter pairs entries by index, one row per question.
 * Pressing back asks FragmentControl to go back from the hosting activity.
 */
package com.kk.modmodo.teacher.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;
import com.kk.modmodo.teacher.widget.NoScrollListView;

import java.util.Arrays;
import java.util.List;

public class ExcellentHomeworkHelpFragment extends BaseFragment implements
		View.OnClickListener {

	private ImageButton mIbBack;
	/**
	 * 问题数据集合
	 */
	private List<String> askData;
	/**
	 * 答案数据集合
	 */
	private List<String> answerData;
	/**
	 * 帮助的问题与答案列表
	 */
	private NoScrollListView lv_help_view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mViewFragment = inflater.inflate(R.layout.kk_excellent_homework_help,
				container, false);
		initView();
		return mViewFragment;
	}

	private void initView() {
		mIbBack = (ImageButton) findViewById(R.id.kk_ib_back);
		mIbBack.setOnClickListener(this);
		lv_help_view = (NoScrollListView) findViewById(R.id.lv_help_view);
		// Both lists are fixed-size views over the resource arrays, and answers are matched to
		// questions by position, so the answer array needs at least as many entries as the
		// question array.
		askData = Arrays.asList(CommonUtils
				.getStringArray(R.array.kk_excellent_homework_help_ask));
		answerData = Arrays.asList(CommonUtils
				.getStringArray(R.array.kk_excellent_homework_help_answer));
		lv_help_view.setAdapter(new HelpDataAdapter(getActivity(), askData,
				answerData));
	}

	/**
	 * Looks up views inside the inflated fragment layout, so it only works after onCreateView has
	 * assigned mViewFragment.
	 */
	private View findViewById(int view_id) {
		return mViewFragment.findViewById(view_id);
	}

	@Override
	public void onClick(View v) {
		if (v == mIbBack) {
			FragmentControl.getInstance().goBack(getActivity());
		}
	}

	private class HelpDataAdapter extends BaseAdapter {
		/**
		 * 布局加载工具
		 */
		private LayoutInflater mInflater;
		private List<String> askData;
		private List<String> answerData;

		public HelpDataAdapter(Context mContext, List<String> askData,
				List<String> answerData) {
			mInflater = LayoutInflater.from(mContext);
			this.askData = askData;
			this.answerData = answerData;
		}

		@Override
		public int getCount() {

			// The row count follows the question list only; a null list gives an empty list view.
			return askData == null ? 0 : askData.size();
		}

		@Override
		public Object getItem(int position) {

			// Returns the position itself rather than the question text.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A fresh row is inflated and its two text views cached in a ViewHolder tag, while a
			// recycled row just reads the cached holder back.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.excellent_homework_help_item, null);
				holder = new ViewHolder();
				holder.tv_help_ask_text = (TextView) convertView
						.findViewById(R.id.tv_help_ask_text);
				holder.tv_help_answer_text = (TextView) convertView
						.findViewById(R.id.tv_help_answer_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_help_ask_text.setText(askData.get(position));
			// Only the third answer is styled: characters from index 26 up to, but not including,
			// index 36 are drawn red, so that answer must be at least 36 characters long or
			// setSpan throws.
			if (position == 2) {
				String text = answerData.get(position);
				SpannableStringBuilder style=new SpannableStringBuilder(text);   
				  style.setSpan(new ForegroundColorSpan(Color.RED), 26, 36, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);  
				holder.tv_help_answer_text.setText(style);
			} else {
				holder.tv_help_answer_text.setText(answerData.get(position));
			}
			return convertView;
		}

		class ViewHolder {
			/**
			 * 问题列表的问题文本
			 */
			TextView tv_help_ask_text;
			/**
			 * 问题列表的答案文本
			 */
			TextView tv_help_answer_text;
		}
	}

}
