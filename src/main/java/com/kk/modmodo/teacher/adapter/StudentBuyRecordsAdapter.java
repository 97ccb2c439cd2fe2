/*
 * Binds each purchase record to one row of the kk_item_student_buy_records layout by copying six
 * text fields from the record into that row's views.
 */
package com.kk.modmodo.teacher.adapter;

import android.content.Context;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.base.CommonAdapter;
import com.kk.modmodo.teacher.adapter.base.ViewHolder;
import com.kk.modmodo.teacher.bean.StudentBuyRecordItem;

import java.util.List;

public class StudentBuyRecordsAdapter extends CommonAdapter<StudentBuyRecordItem> {

    public StudentBuyRecordsAdapter(Context context, int layoutId, List<StudentBuyRecordItem> datas) {
        super(context, R.layout.kk_item_student_buy_records, datas);
    }

    @Override
    public void convert(ViewHolder holder, StudentBuyRecordItem item, final int position) {
        // The start time is shown in two parts, hour and month, and the end month and money are
        // shown with it; each value goes straight into setText with no formatting.
        holder.setText(R.id.kk_tv_starthour, item.getStartHour());
        holder.setText(R.id.kk_tv_startmonth, item.getStartMonth());

        holder.setText(R.id.kk_tv_type, item.getType());
        holder.setText(R.id.kk_tv_servicetime, item.getServiceTime());

        holder.setText(R.id.kk_tv_endmonth, item.getEndMonth());
        holder.setText(R.id.kk_tv_money, item.getMoney());
    }

}
