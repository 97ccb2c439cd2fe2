/*
 * Binds one homework row in a list view: student name, grade, textbook, page count, avatar,
 * first-page image, a date or go-check label, a voice-message control and a divider. ListView
 * reuses a row view for other items, and binding runs again each time, so visibility, color and
 * tag are set in both branches of each check here. Voice playback state and helpers come from
 * BaseHomeworkDelegate. The click listener here only reads mPlayingPos and calls setPlayingByPos,
 * stopVoice or playVoice. playAnim is called again when a rebound row's item is still marked
 * playing.
 */
package com.kk.modmodo.teacher.adapter.delegate;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.base.ViewHolder;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.personal.avatar.CircularImageView;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class HomeworkADelegate extends BaseHomeworkDelegate {

    /**
     * Taken as the second entry of getBitmapSize for the voice drawable, once at construction.
     */
    private int mVoiceHeight;
    private int mVoiceShadowHeight;
    private int marginTop;

    public HomeworkADelegate(List<HomeworkItem> objs, ListView mListView) {
        super(objs, mListView);
        mVoiceHeight = BitmapUtils.getBitmapSize(R.drawable.kk_main_homework_voice1)[1];
        // The shadow is 16% of that height, truncated; e.g. a 100 px icon gives 16 px. setItemInfo
        // subtracts it from the 15dp marginTop, so with 15dp = 45 px the voice row's bottom margin
        // becomes 29 px.
        mVoiceShadowHeight = (int) (mVoiceHeight * 0.16);
        marginTop = CommonUtils.dp2px(15);
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.kk_item_homeworka;
    }



    @Override
    public void convert(ViewHolder holder, HomeworkItem order, int pos) {
        holder.setText(R.id.kk_tv_name, order.getName());
        holder.setText(R.id.kk_tv_grade, order.getGrade());
        holder.setText(R.id.kk_tv_textbook, order.getTextbook());
        holder.setText(R.id.kk_tv_homework_total, order.getPageCount() + "页");

        CircularImageView ivAvatar = holder.getView(R.id.kk_iv_avatar);
        TextView tvDate = holder.getView(R.id.kk_tv_date);
        ImageView ivHomework = holder.getView(R.id.kk_iv_homework);
        LinearLayout llVoice = holder.getView(R.id.kk_ll_voice);
        ImageView ivVoice = holder.getView(R.id.kk_iv_voice);
        TextView tvVoiceLen = holder.getView(R.id.kk_tv_voice_len);
        TextView tvNoMessage = holder.getView(R.id.kk_tv_no_message);
        View viewDivider = holder.getView(R.id.kk_view_divider);
        String avatar = order.getAvatar();
        // A row with no avatar URL cancels any pending load first, so a request started for the
        // item this view showed earlier cannot replace the default header image afterwards.
        if(!TextUtils.isEmpty(avatar)) {
            ImageLoader.getInstance().displayImage(avatar, ivAvatar);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(ivAvatar);
            ivAvatar.setImageResource(R.drawable.kk_homework_default_header);
        }

        CheckHomeworkManager.getInstance().setBitmapToView(order.getFirstPage(), ivHomework);
        // Status 1 shows the go-check label instead of a time. Any other status shows a time in
        // the default tab color, and that color is set again here because a reused view may still
        // carry the emphasis color.
        if(order.getStatus() == 1) {
             setStatusToGoCheck(tvDate);
        } else {
            tvDate.setTextColor(CommonUtils.getColor(R.color.kk_main_tab_default));
            String str = CheckHomeworkManager.getInstance().formatTime(order.getRawTime());
            // When formatTime gives an empty string, the text falls back to the item's own fields.
            // A date of exactly two characters is prefixed, e.g. date "ab" and time "10:30" give
            // "ab 10:30". A null or other-length date leaves just the time.
            if(TextUtils.isEmpty(str)) {
                String date = order.getDate();
                String time = order.getTime();
                if(date != null && date.length() == 2) {
                    str = date + " " + time;
                } else {
                    str = time;
                }
            }

            tvDate.setText(str);
        }

        // The tag "date" plus the item id is set on every bind, after either status branch, so a
        // reused view never keeps a tag naming an earlier item.
        tvDate.setTag("date" + order.getId());
        setItemInfo(llVoice, tvNoMessage, ivVoice, tvVoiceLen, order, pos);
        // The divider is hidden under the last row and under a row followed by a type-1 item. For
        // items [group, A, A, group, A], positions 2 and 4 lose their divider and position 1 keeps
        // it.
        int temp = pos + 1;
        if(temp == getCount()) {
            viewDivider.setVisibility(View.GONE);
        } else if(temp < getCount() && getItem(temp).getType() == 1) {
            viewDivider.setVisibility(View.GONE);
        } else {
            viewDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches a date view to the go-check label in the emphasis color; convert uses it for status
     * 1.
     */
    public void setStatusToGoCheck(TextView tv) {
        tv.setTextColor(CommonUtils.getColor(R.color.kk_emphasis_border));
        tv.setText(R.string.kk_homework_go_check);
    }

    private void setItemInfo(LinearLayout llVoice, TextView tvNoMessage,
                             final ImageView ivVoice, TextView tvVoiceLen,
                             final HomeworkItem order, final int pos) {
        // With no voice URL the voice layout goes INVISIBLE rather than GONE, so it keeps its
        // space. The icon tag is cleared so it no longer holds a position string from an earlier
        // item.
        if(TextUtils.isEmpty(order.getVoiceUrl())) {
            llVoice.setVisibility(View.INVISIBLE);
            tvNoMessage.setVisibility(View.VISIBLE);
            ivVoice.setTag("");
        } else {
            llVoice.setVisibility(View.VISIBLE);
            // The margin line that follows sets the voice row's bottom margin to marginTop minus
            // the icon's shadow height. The icon is then tagged with this row's adapter position.
            tvNoMessage.setVisibility(View.INVISIBLE);
            ((RelativeLayout.LayoutParams)llVoice.getLayoutParams()).bottomMargin = marginTop - mVoiceShadowHeight;
            ivVoice.setTag(String.valueOf(pos));
            ivVoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row that matches mPlayingPos stops it; tapping any other row
                    // marks it playing and plays its URL. pos and order are captured at bind time,
                    // so the listener is replaced on every bind.
                    if(pos == mPlayingPos) {
                        setPlayingByPos(false, pos);
                        stopVoice(v);
                    } else {
                        setPlayingByPos(true, pos);
                        playVoice(order.getVoiceUrl(), v, pos);
                    }
                }
            });

            // setDrawableAnim is called with false on every bind. playAnim runs only when the item
            // is flagged playing and mPlayVoice also reports playing, so a recycled icon is not
            // left animating for a stopped item.
            ToHighlightManager.getInstance().setDrawableAnim(ivVoice, false);
            if(order.isPlaying() && mPlayVoice.isPlaying()) {
                playAnim(ivVoice);
            }
            // The length gets a trailing double-quote mark, e.g. 12 is shown as 12 followed by
            // that mark.
            tvVoiceLen.setText(order.getVoiceLen() + "\"");
        }
    }
}
