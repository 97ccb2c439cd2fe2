/*
 * Binds a homework row that, unlike HomeworkADelegate's, shows right and wrong counts, a report
 * count and an emphasis count. It shows the item's time text as given, with no status check. Voice
 * display is handed to the inherited setVoiceInfo. The divider rule matches the other homework
 * row: hidden before a type-1 item or at the end.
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
import com.kk.modmodo.teacher.personal.avatar.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class HomeworkCDelegate extends BaseHomeworkDelegate {

    public HomeworkCDelegate(List<HomeworkItem> objs, ListView listView) {
        super(objs, listView);
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.kk_item_homeworkc;
    }


    @Override
    public void convert(ViewHolder holder, HomeworkItem order, int pos) {
        holder.setText(R.id.kk_tv_name, order.getName());
        holder.setText(R.id.kk_tv_grade, order.getGrade());
        holder.setText(R.id.kk_tv_textbook, order.getTextbook());
        holder.setText(R.id.kk_tv_feedback, "共" + order.getFuheNum() + "处举报");
        holder.setText(R.id.kk_tv_homework_total, order.getPageCount() + "页");
        holder.setText(R.id.kk_tv_right_num, String.valueOf(order.getRightNum()));
        holder.setText(R.id.kk_tv_wrong_num, String.valueOf(order.getWrongNum()));
        // The time text comes straight from getTime, without the formatTime step and date fallback
        // that the other row uses.
        holder.setText(R.id.kk_tv_date, order.getTime());

        CircularImageView ivAvatar = holder.getView(R.id.kk_iv_avatar);
        ImageView ivHomework = holder.getView(R.id.kk_iv_homework);
        LinearLayout llVoice = holder.getView(R.id.kk_ll_voice);
        ImageView ivVoice = holder.getView(R.id.kk_iv_voice);
        TextView tvVoiceLen = holder.getView(R.id.kk_tv_voice_len);
        TextView tvNoMessage = holder.getView(R.id.kk_tv_no_message);
        TextView tvEmphasisNum = holder.getView(R.id.kk_tv_emphasis_num);
        View viewDivider = holder.getView(R.id.kk_view_divider);
        String avatar = order.getAvatar();
        if(!TextUtils.isEmpty(avatar)) {
            ImageLoader.getInstance().displayImage(avatar, ivAvatar);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(ivAvatar);
            ivAvatar.setImageResource(R.drawable.kk_homework_default_header);
        }

        CheckHomeworkManager.getInstance().setBitmapToView(order.getFirstPage(), ivHomework);
        // The emphasis count view is tagged with the plain item id. This is a different tag form
        // from the "date" plus id tag used by HomeworkADelegate.
        tvEmphasisNum.setTag(String.valueOf(order.getId()));
        tvEmphasisNum.setText(String.valueOf(order.getEmphasisNum()));
        // Without a voice URL the tag is cleared on llVoice, not on ivVoice as in
        // HomeworkADelegate. The layout stays INVISIBLE so the row keeps its height. Otherwise
        // setVoiceInfo binds the icon, length and playback for this position.
        if(TextUtils.isEmpty(order.getVoiceUrl())) {
            tvNoMessage.setVisibility(View.VISIBLE);
            llVoice.setVisibility(View.INVISIBLE);
            llVoice.setTag("");
        } else {
            tvNoMessage.setVisibility(View.INVISIBLE);
            llVoice.setVisibility(View.VISIBLE);
            setVoiceInfo(ivVoice, tvVoiceLen, order, pos);
        }

        // Same lookahead as HomeworkADelegate: the last row, or a row followed by a type-1 group
        // item, gets no divider.
        int temp = pos + 1;
        if(temp == getCount()) {
            viewDivider.setVisibility(View.GONE);
        } else if(temp < getCount() && getItem(temp).getType() == 1) {
            viewDivider.setVisibility(View.GONE);
        } else {
            viewDivider.setVisibility(View.VISIBLE);
        }
    }
}
