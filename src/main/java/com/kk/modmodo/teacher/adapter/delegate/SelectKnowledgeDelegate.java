/*
 * Binds knowledge rows, meaning any item whose type is not 1, showing the text, a tag icon chosen
 * by type and check state, and a divider. It keeps the list it was built with so it can look at
 * the next item's type.
 */
package com.kk.modmodo.teacher.adapter.delegate;

import android.view.View;
import android.widget.ImageView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.base.ItemViewDelegate;
import com.kk.modmodo.teacher.adapter.base.ViewHolder;
import com.kk.modmodo.teacher.bean.KnowledgeItem;

import java.util.List;

public class SelectKnowledgeDelegate implements ItemViewDelegate<KnowledgeItem> {

    /**
     * pos indexes this list directly, so it must hold the same items in the same order as the
     * adapter's positions.
     */
    private List<KnowledgeItem> mObjs;

    public SelectKnowledgeDelegate(List<KnowledgeItem> objs) {
        mObjs = objs;
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.kk_item_select_knowledge;
    }

    @Override
    public boolean isForViewType(KnowledgeItem item, int position) {
        return item.getType() != 1;
    }

    @Override
    public void convert(ViewHolder holder, KnowledgeItem order, int pos) {
        holder.setText(R.id.kk_tv_knowledge, order.getText());
        ImageView ibTag = holder.getView(R.id.kk_ib_tag);
        View viewDivider = holder.getView(R.id.kk_view_divider);
        ibTag.setTag(order.getText());
        int type = order.getType();
        // Type 0 shows a checked or unchecked selection icon; any other non-1 type shows the
        // remove icon. The icon is tagged with the item text.
        if (type == 0) {
            if(order.isChecked()) {
                ibTag.setImageResource(R.drawable.kk_emphasis_checked_knowledge);
            } else {
                ibTag.setImageResource(R.drawable.kk_emphasis_select_knowledge);
            }
        } else {
            ibTag.setImageResource(R.drawable.kk_emphasis_remove_knowledge);
        }
        // INVISIBLE rather than GONE keeps the divider's height in the last row and in any row
        // followed by a type-1 group.
        int temp = pos + 1;
        if(temp == getCount()) {
            viewDivider.setVisibility(View.INVISIBLE);
        } else if(temp < getCount() && getItem(temp).getType() == 1) {
            viewDivider.setVisibility(View.INVISIBLE);
        } else {
            viewDivider.setVisibility(View.VISIBLE);
        }
    }

    private int getCount() {
        return mObjs.size();
    }

    private KnowledgeItem getItem(int position) {
        return mObjs.get(position);
    }
}
