/*
 * Binds one homework entry in the homework list: page count, right and wrong counts, formatted
 * date and time, rating, first page image, emphasis count, unread marker and voice message area.
 * The item list, getCount, getItem and setVoiceInfo are inherited from BaseHomeworkDelegate, which
 * the constructor feeds with the shared list and ListView. The divider at the bottom of the row
 * depends on the next item, so it is hidden before group headers rendered by
 * SingleHomeworkGroupDelegate.
 */
package com.kk.modmodo.teacher.adapter.delegate;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.base.ViewHolder;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.widget.MyRatingBar;

import java.util.List;

public class SingleHomeworkDelegate extends BaseHomeworkDelegate {

    public SingleHomeworkDelegate(List<HomeworkItem> objects, ListView listView) {
        super(objects, listView);
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.kk_item_singlehomework;
    }

    @Override
    public void convert(ViewHolder holder, HomeworkItem item, int position) {
        holder.setText(R.id.kk_tv_homework_total, item.getPageCount() + "页");
        holder.setText(R.id.kk_tv_right_num, String.valueOf(item.getRightNum()));
        holder.setText(R.id.kk_tv_wrong_num, String.valueOf(item.getWrongNum()));
        holder.setText(R.id.kk_tv_date, CommonUtils.formatDate(item.getDate()) + " " + item
                .getTime());
        MyRatingBar rbRating = holder.getView(R.id.kk_rb_rating);
        ImageView ivHomework = holder.getView(R.id.kk_iv_homework);
        TextView tvNoRead = holder.getView(R.id.kk_tv_no_read);
        LinearLayout llVoice = holder.getView(R.id.kk_ll_voice);
        ImageView ivVoice = holder.getView(R.id.kk_iv_voice);
        TextView tvVoiceLen = holder.getView(R.id.kk_tv_voice_len);
        TextView tvNoMessage = holder.getView(R.id.kk_tv_no_message);
        TextView tvEmphasisNum = holder.getView(R.id.kk_tv_emphasis_num);
        View viewDivider = holder.getView(R.id.kk_view_divider);

        rbRating.setRating(item.getRating());
        // A null or empty voice URL shows the no-message text; INVISIBLE rather than GONE keeps
        // the space reserved, so the row height does not change between the two cases.
        if (TextUtils.isEmpty(item.getVoiceUrl())) {
            tvNoMessage.setVisibility(View.VISIBLE);
            llVoice.setVisibility(View.INVISIBLE);
        } else {
            tvNoMessage.setVisibility(View.INVISIBLE);
            llVoice.setVisibility(View.VISIBLE);
            setVoiceInfo(ivVoice, tvVoiceLen, item, position);
        }

        CheckHomeworkManager.getInstance().setBitmapToView(item.getFirstPage(), ivHomework);
        // The emphasis count view is tagged with the item id as a string each time the row is
        // bound.
        tvEmphasisNum.setTag(String.valueOf(item.getId()));
        tvEmphasisNum.setText(String.valueOf(item.getEmphasisNum()));

        // Status 2 shows the unread marker; any other status hides it while keeping its space.
        if (item.getStatus() == 2) {
            tvNoRead.setVisibility(View.VISIBLE);
        } else {
            tvNoRead.setVisibility(View.INVISIBLE);
        }
        // hide the divider before the end of the list or before a group header (type 1)
        int temp = position + 1;
        // With 5 items, position 4 gives temp 5, equal to getCount(), so the divider is hidden; at
        // position 2, if item 3 is a group header the divider is also hidden. The temp <
        // getCount() test keeps getItem in range.
        if (temp == getCount()) {
            viewDivider.setVisibility(View.GONE);
        } else if (temp < getCount() && getItem(temp).getType() == 1) {
            viewDivider.setVisibility(View.GONE);
        } else {
            viewDivider.setVisibility(View.VISIBLE);
        }
    }
}
