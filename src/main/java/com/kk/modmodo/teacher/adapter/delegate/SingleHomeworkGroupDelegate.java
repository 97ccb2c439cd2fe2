/*
 * Binds group header rows, the items whose type is 1, in the homework list by showing the item's
 * name with 10dp padding on every side. SingleHomeworkDelegate hides its divider before these
 * headers.
 */
package com.kk.modmodo.teacher.adapter.delegate;

import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.base.ItemViewDelegate;
import com.kk.modmodo.teacher.adapter.base.ViewHolder;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.utils.CommonUtils;

public class SingleHomeworkGroupDelegate implements ItemViewDelegate<HomeworkItem> {

    @Override
    public int getItemViewLayoutId() {
        return R.layout.kk_item_homework_group;
    }

    @Override
    public boolean isForViewType(HomeworkItem item, int position) {
        // type 1 marks a group header
        return item.getType() == 1;
    }

    @Override
    public void convert(ViewHolder holder, HomeworkItem item, int position) {
        // The padding is converted from dp and applied on each bind, so recycled header views
        // always end up with the same padding.
        int tenDp = CommonUtils.dp2px(10);
        TextView tvGroup = holder.getView(R.id.kk_tv_group);
        tvGroup.setText(item.getName());
        tvGroup.setPadding(tenDp, tenDp, tenDp, tenDp);
    }
}
