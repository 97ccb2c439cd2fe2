/*
 * Renders the month-header rows of a student report list: items of type 1 use the group layout and
 * show their year and month joined with the year and month characters.
 */
package com.kk.modmodo.teacher.adapter.delegate;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.base.ItemViewDelegate;
import com.kk.modmodo.teacher.adapter.base.ViewHolder;
import com.kk.modmodo.teacher.bean.StudentReportItem;

public class StudentReportGroupDelegate implements ItemViewDelegate<StudentReportItem> {

	@Override
	public int getItemViewLayoutId() {
		return R.layout.kk_item_homework_group;
	}

	@Override
	public boolean isForViewType(StudentReportItem item, int position) {
		return item.getType() == 1;
	}

	@Override
	public void convert(ViewHolder holder, StudentReportItem item, int position) {
		holder.setText(R.id.kk_tv_group, item.getYear() + "年" + item.getMonth() + "月");
	}

}
