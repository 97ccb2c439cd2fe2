/*
 * Shows student reports through a group delegate and a list delegate that is handed the same data
 * list. Rows of type 1 are reported as disabled, so the ListView ignores clicks on them.
 */
package com.kk.modmodo.teacher.adapter;

import android.content.Context;

import com.kk.modmodo.teacher.adapter.base.MultiItemTypeAdapter;
import com.kk.modmodo.teacher.adapter.delegate.StudentReportGroupDelegate;
import com.kk.modmodo.teacher.adapter.delegate.StudentReportListDelegate;
import com.kk.modmodo.teacher.bean.StudentReportItem;

import java.util.List;

/**
 * type:1--标题，不可点击
 * 具体的布局查看 {@link StudentReportListDelegate}， {@link StudentReportGroupDelegate}
 */
public class StudentReportListAdapter extends MultiItemTypeAdapter<StudentReportItem> {

    public StudentReportListAdapter(Context context, List<StudentReportItem> datas) {
        super(context, datas);

        addItemViewDelegate(new StudentReportGroupDelegate());
        addItemViewDelegate(new StudentReportListDelegate(datas));
    }

    /**
     * getItem must return a non-null item for every position, because its type is read before the
     * base check is used.
     */
    @Override
    public boolean isEnabled(int position) {
        // type为1的标题不要布局点击事件
        return getItem(position).getType() == 1 ? false : super.isEnabled(position);
    }

}
