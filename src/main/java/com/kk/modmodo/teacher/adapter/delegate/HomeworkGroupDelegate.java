/*
 * Draws the group header rows of the homework list. Items of type 1 get the group layout with the
 * item name as their title. The homework row delegates hide their divider before such a row.
 */
package com.kk.modmodo.teacher.adapter.delegate;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.base.ItemViewDelegate;
import com.kk.modmodo.teacher.adapter.base.ViewHolder;
import com.kk.modmodo.teacher.bean.HomeworkItem;

public class HomeworkGroupDelegate implements ItemViewDelegate<HomeworkItem> {
    @Override
    public int getItemViewLayoutId() {
        return R.layout.kk_item_homework_group;
    }

    @Override
    public boolean isForViewType(HomeworkItem item, int position) {
        return item.getType() == 1;
    }

    @Override
    public void convert(ViewHolder holder, HomeworkItem order, int pos) {
        holder.setText(R.id.kk_tv_group, order.getName());
    }
}
