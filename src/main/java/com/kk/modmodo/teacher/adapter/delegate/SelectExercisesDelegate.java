/*
 * Builds each exercise category row, meaning every item whose type is not 1, as a title with an
 * arrow and an expandable detail area filled by code. The open or closed state lives in the item's
 * isShowing flag. Both convert and the toggle click call setDetailStatus, which clears the detail
 * area and, when open, rebuilds one row per sub-item. Tapping a sub-item row opens the exercise
 * detail screen with that sub-item's text, id and count.
 */
package com.kk.modmodo.teacher.adapter.delegate;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.base.ItemViewDelegate;
import com.kk.modmodo.teacher.adapter.base.ViewHolder;
import com.kk.modmodo.teacher.bean.ExercisesItem;
import com.kk.modmodo.teacher.bean.ExercisesSubItem;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;

import java.util.List;

public class SelectExercisesDelegate implements ItemViewDelegate<ExercisesItem> {

    /**
     * The Activity is used both to create the sub-item views and to start the detail screen from a
     * row click.
     */
    private Activity mContext;
    private int mLineColor;
    private int mLineHeight;
    private int margin;
    private int mTenDp;
    private int mPadding;
    private int mTitleColor;
    private int mNumColor;

    /**
     * Colors and pixel sizes are resolved once here and reused for every sub-item row. mLineHeight
     * is half a dp, so each divider is a hairline.
     */
    public SelectExercisesDelegate(Activity context) {
        mContext = context;
        mLineColor = CommonUtils.getColor(R.color.kk_avatar_border1);
        mLineHeight = CommonUtils.dp2px(0.5f);
        margin = CommonUtils.dp2px(15);
        mTenDp = CommonUtils.dp2px(10);
        mPadding = CommonUtils.dp2px(23);
        mTitleColor = CommonUtils.getColor(R.color.kk_exercises_group);
        mNumColor = CommonUtils.getColor(R.color.kk_record_countdown);
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.kk_item_exercises;
    }

    @Override
    public boolean isForViewType(ExercisesItem item, int position) {
        return item.getType() != 1;
    }

    @Override
    public void convert(ViewHolder holder, final ExercisesItem order, int pos) {
        holder.setText(R.id.kk_tv_title, order.getText());

        final ImageView ibArrow = holder.getView(R.id.kk_iv_arrow);
        final LinearLayout llOpenDetail = holder.getView(R.id.kk_ll_open_detail);
        final LinearLayout llDetail = holder.getView(R.id.kk_ll_detail);
        // The state comes from the item, not the view, so a reused row shows the state of the item
        // it now holds.
        setDetailStatus(order, llDetail, ibArrow);
        setOpenDetailOnClick(order, llDetail, llOpenDetail, ibArrow);
    }



    private void setDetailStatus(ExercisesItem order, LinearLayout llDetail, ImageView ibArrow) {
        if(order.isShowing()) {
            ibArrow.setImageResource(R.drawable.kk_exercises_arrow_top);
            // removeAllViews runs in both branches. Without it, an open row rebuilt on every bind
            // would collect duplicate sub-rows, and a closed row could keep children from another
            // item.
            llDetail.removeAllViews();
            llDetail.setVisibility(View.VISIBLE);
            addSubItem(order, llDetail);
        } else {
            ibArrow.setImageResource(R.drawable.kk_exercises_arrow_bottom);
            llDetail.removeAllViews();
            llDetail.setVisibility(View.GONE);
        }
    }

    private void addSubItem(ExercisesItem order, LinearLayout llDetail) {
        List<ExercisesSubItem> list = order.getSubItemList();
        // A null or empty sub-item list adds nothing, leaving an open but empty detail area. For
        // three sub-items the area gets one full-width top divider, three rows and two inset
        // dividers between them, six children in all.
        if(list != null && list.size() > 0) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                final ExercisesSubItem subItem = list.get(i);
                // Only the first pass adds the top divider, full width with no side margins, so it
                // separates the detail area from the header.
                if(i == 0) {
                    View dividerView = new View(mContext);
                    LinearLayout.LayoutParams dividerParams =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mLineHeight);
                    dividerView.setLayoutParams(dividerParams);
                    dividerView.setBackgroundColor(mLineColor);
                    llDetail.addView(dividerView);
                }
                // 一栏
                LinearLayout rowLl = new LinearLayout(mContext);
                LinearLayout.LayoutParams rowLlParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowLlParams.leftMargin = margin;
                rowLlParams.rightMargin = margin;
                rowLl.setLayoutParams(rowLlParams);
                // The padding is 23dp on the left, top and bottom and none on the right, where the
                // arrow icon ends the row.
                rowLl.setPadding(mPadding, mPadding, 0, mPadding);
                rowLl.setGravity(Gravity.CENTER_VERTICAL);
                llDetail.addView(rowLl);

                setRowOnClickListener(rowLl, subItem);

                TextView tvTitle = new TextView(mContext);
                // Width 1 with weight 1 lets the title take all the width left after the count and
                // the arrow. setSingleLine keeps a long title to one line.
                LinearLayout.LayoutParams tvTitleParams =
                        new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvTitleParams.weight = 1;
                tvTitle.setLayoutParams(tvTitleParams);
                tvTitle.setTextColor(mTitleColor);
                tvTitle.setTextSize(15f);
                tvTitle.setSingleLine();
                tvTitle.setText(subItem.getText());
                rowLl.addView(tvTitle);

                TextView tvNum = new TextView(mContext);
                // The count view is tagged with the sub-item id as a string.
                tvNum.setTag(String.valueOf(subItem.getId()));
                LinearLayout.LayoutParams tvNumParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                tvNumParams.rightMargin = mTenDp;
                tvNumParams.leftMargin = mTenDp;
                tvNum.setLayoutParams(tvNumParams);
                tvNum.setTextColor(mNumColor);
                tvNum.setTextSize(15f);
                rowLl.addView(tvNum);

                int num = subItem.getNum();
                // A count above zero gives the selected-count text, e.g. 3 shows that 3 are
                // selected. Zero or less sets empty text.
                if(num > 0) {
                    tvNum.setText("已选 " + num + " 题");
                } else {
                    tvNum.setText("");
                }

                ImageView iv = new ImageView(mContext);
                iv.setImageResource(R.drawable.kk_exercises_arrow_right);
                rowLl.addView(iv);

                // Inset dividers go only between rows, so the last row has none below it.
                if(i < size - 1) {
                    View view = new View(mContext);
                    LinearLayout.LayoutParams viewParams =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mLineHeight);
                    viewParams.leftMargin = margin;
                    viewParams.rightMargin = margin;
                    view.setLayoutParams(viewParams);
                    view.setBackgroundColor(mLineColor);
                    llDetail.addView(view);
                }
            }

        }
    }

    /**
     * The listener captures this sub-item object, so its text, id and count are read when the
     * click happens.
     */
    private void setRowOnClickListener(LinearLayout rowLl, final ExercisesSubItem subItem) {
        rowLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityControl.getInstance().startExercisesDetailActivity(mContext, subItem.getText(), subItem.getId(), subItem.getNum());
            }
        });
    }

    private void setOpenDetailOnClick(final ExercisesItem order,
                                        final LinearLayout llDetail, LinearLayout llOpenDetail, final ImageView ibArrow) {
        llOpenDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag on the item is flipped before the rebuild, so later binds of this
                // position keep the new state.
                boolean isShowing = order.isShowing();
                order.setShowing(!isShowing);
                setDetailStatus(order, llDetail, ibArrow);
            }
        });
    }
}
