/*
 * Draws knowledge group headers, items of type 1, reusing the homework group layout with its own
 * text padding.
 */
package com.kk.modmodo.teacher.adapter.delegate;

import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.base.ItemViewDelegate;
import com.kk.modmodo.teacher.adapter.base.ViewHolder;
import com.kk.modmodo.teacher.bean.KnowledgeItem;
import com.kk.modmodo.teacher.utils.CommonUtils;

public class SelectKnowledgeGroupDelegate implements ItemViewDelegate<KnowledgeItem> {

    private int paddingTop;
    private int paddingLeft;

    /**
     * The paddings are converted from dp once. On every bind, convert gives the group title 15dp
     * on the left, 8dp on top and bottom, and no right padding.
     */
    public SelectKnowledgeGroupDelegate() {
        paddingTop = CommonUtils.dp2px(8);
        paddingLeft = CommonUtils.dp2px(15);
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.kk_item_homework_group;
    }

    @Override
    public boolean isForViewType(KnowledgeItem item, int position) {
        return item.getType() == 1;
    }

    @Override
    public void convert(ViewHolder holder, KnowledgeItem order, int pos) {
        TextView tvGroup = holder.getView(R.id.kk_tv_group);
        tvGroup.setPadding(paddingLeft, paddingTop, 0, paddingTop);
        tvGroup.setText(order.getText());
    }
}
