/*
 * Renders the non-header rows of the same list: item count, date range and a score icon, and it
 * hides a row's divider where the next row is a month header or there is no next row. It reads
 * neighbours from its own list, so mObjs must be the list the adapter displays, in the same order.
 */
package com.kk.modmodo.teacher.adapter.delegate;

import android.view.View;
import android.widget.ImageView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.base.ItemViewDelegate;
import com.kk.modmodo.teacher.adapter.base.ViewHolder;
import com.kk.modmodo.teacher.bean.StudentReportItem;

import java.util.List;

public class StudentReportListDelegate implements ItemViewDelegate<StudentReportItem> {

	private List<StudentReportItem> mObjs;
	private int[] mScoreIcons = {R.drawable.kk_student_report_excellent, R.drawable.kk_student_report_well, R.drawable.kk_student_report_medium, R.drawable.kk_student_report_bad, R.drawable.kk_student_report_passed};

	public StudentReportListDelegate(List<StudentReportItem> objects) {
		mObjs = objects;
	}

	@Override
	public int getItemViewLayoutId() {
		return R.layout.kk_item_student_report;
	}

	@Override
	public boolean isForViewType(StudentReportItem item, int position) {
		return item.getType() != 1;
	}

	@Override
	public void convert(ViewHolder holder, StudentReportItem item, int position) {
		holder.setText(R.id.kk_tv_ordercount, item.getOrderCountAll()
				+ "份作业");
		holder.setText(R.id.kk_tv_date,
				item.getStartDate() + "-" + item.getEndDate());
		ImageView ivScore = holder.getView(R.id.kk_iv_score);
		View viewDivider = holder.getView(R.id.kk_view_divider);
		setScoreIcon(item.getScore(), ivScore);
		// 如果是最后一个item，或时月份分割线的上一个，则盖住分割线
		int temp = position + 1;
		// With rows [header, a, b, header, c], a keeps its divider, b hides it because position 3
		// is a header, and c hides it as the last row.
		if (temp == getCount()) {
			viewDivider.setVisibility(View.GONE);
		} else if(temp < getCount() && getItem(temp).getType() == 1) {
			viewDivider.setVisibility(View.GONE);
		} else {
			viewDivider.setVisibility(View.VISIBLE);
		}
	}

	private int getCount() {
		return mObjs.size();
	}

	private StudentReportItem getItem(int position) {
		return mObjs.get(position);
	}
	
	/**
	 * Any score not among the four listed, including null, falls to index 4.
	 */
	private void setScoreIcon(String score, ImageView iv) {
		int evaluateIndex = 4; // 合格
		if ("优".equals(score)) {
			evaluateIndex = 0;
		} else if ("良".equals(score)) {
			evaluateIndex = 1;
		} else if ("中".equals(score)) {
			evaluateIndex = 2;
		} else if ("较差".equals(score)) {
			evaluateIndex = 3;
		}

		iv.setImageResource(mScoreIcons[evaluateIndex]);
	}
}
