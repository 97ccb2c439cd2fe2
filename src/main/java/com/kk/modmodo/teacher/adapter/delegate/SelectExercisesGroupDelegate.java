/*
 * Draws the header rows of the exercise list, items of type 1, which SelectExercisesDelegate does
 * not take.
 */
package com.kk.modmodo.teacher.adapter.delegate;

import android.widget.LinearLayout;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.base.ItemViewDelegate;
import com.kk.modmodo.teacher.adapter.base.ViewHolder;
import com.kk.modmodo.teacher.bean.ExercisesItem;
import com.kk.modmodo.teacher.utils.CommonUtils;

public class SelectExercisesGroupDelegate implements ItemViewDelegate<ExercisesItem> {

    private int mFiveDp = CommonUtils.dp2px(5);

    @Override
    public int getItemViewLayoutId() {
        return R.layout.kk_item_exercises_group;
    }

    @Override
    public boolean isForViewType(ExercisesItem item, int position) {
        return item.getType() == 1;
    }

    @Override
    public void convert(ViewHolder holder, ExercisesItem order, int pos) {
        holder.setText(R.id.kk_tv_group, order.getText());
        LinearLayout llContainer = holder.getView(R.id.kk_ll_container);
        // Only the header at position 0 gets no top padding; every later header gets 5dp above it.
        // The padding is set on each bind because a recycled view may carry the other value.
        if(pos == 0) {
            llContainer.setPadding(0, 0, 0, 0);
        } else {
            llContainer.setPadding(0, mFiveDp, 0, 0);
        }
    }
}
