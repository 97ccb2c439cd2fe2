/*
 * Binds one weekly report row from the kk_item_report layout: name, grade, homework and emphasis
 * counts, avatar, an overdue marker and a write-report button. For users with a nonzero
 * organisation id it also labels the row's subject. The button opens the add-report screen with
 * the row's id, subject, textbook and titles.
 */
package com.kk.modmodo.teacher.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.activity.BaseActivity;
import com.kk.modmodo.teacher.adapter.base.CommonAdapter;
import com.kk.modmodo.teacher.adapter.base.ViewHolder;
import com.kk.modmodo.teacher.bean.ReportItem;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ReportAdapter extends CommonAdapter<ReportItem> {
    private Context mContext;

    public ReportAdapter(Context context, List<ReportItem> mList) {
        super(context, R.layout.kk_item_report, mList);
        mContext = context;
    }

    @Override
    public void convert(ViewHolder viewHolder, ReportItem item, int position) {
        viewHolder.setText(R.id.kk_tv_name, item.getName());
        viewHolder.setText(R.id.kk_tv_grade, item.getGrade());
        viewHolder.setText(R.id.kk_tv_homeworknum, "本周作业:" + item.getHomeworkNum() + "份");
        viewHolder.setText(R.id.kk_tv_emphasisnum, "划重点:" + item.getEmphasisNum() + "题");

        ImageView ivAvatar = viewHolder.getView(R.id.kk_iv_avatar);
        TextView tvTimeout = viewHolder.getView(R.id.kk_tv_timeout);
        TextView kk_tv_subject = viewHolder.getView(R.id.kk_tv_subject);
        ImageView ivWriteReport = viewHolder.getView(R.id.kk_iv_write_report);
        // Subject labels apply only to organisation users; subject ids 1 to 3 get a name and a
        // colour, and any other id leaves the view as it was.
        int orgId = PersonalManager.getInstance().getUserInfo().getOgnId();
        if(orgId != 0){
            int subjectId = item.getSubjectId();
            switch (subjectId){
                case 1://语文橙色
                    kk_tv_subject.setText("语文");
                    kk_tv_subject.setTextColor(Color.parseColor("#F4AE15"));
                    break;
                case 2://数学蓝色
                    kk_tv_subject.setText("数学");
                    kk_tv_subject.setTextColor(Color.parseColor("#408BEB"));
                    break;
                case 3://英语红色
                    kk_tv_subject.setText("英语");
                    kk_tv_subject.setTextColor(Color.parseColor("#EC7E61"));
                    break;
            }
        }

        String avatar = item.getAvatar();
        if (!TextUtils.isEmpty(avatar)) {
            ImageLoader.getInstance().displayImage(avatar, ivAvatar);
        } else {
            // Cancelling stops an earlier load for this recycled view from replacing the default
            // avatar.
            ImageLoader.getInstance().cancelDisplayTask(ivAvatar);
            ivAvatar.setImageResource(R.drawable.kk_homework_default_header);
        }
        if (item.isOutTime()) {
            tvTimeout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not
            // they are overdue.
            tvTimeout.setVisibility(View.INVISIBLE);
        }
        setWriteReportClick(ivWriteReport, position);
    }

    /**
     * The click reads the item at pos when tapped rather than when bound, so it uses whatever the
     * list holds at that position at tap time; mContext must be a BaseActivity for the cast.
     */
    private void setWriteReportClick(View view, final int pos){
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportItem item = getItem(pos);
                // The title is the row's name and the subtitle is grade and textbook separated by
                // a space.
                ActivityControl.getInstance().startAddReportActivity((BaseActivity)mContext, item.getId(),
                        item.getSubjectId(), item.getTextbook(), item.getName(),
                        item.getGrade() + " " + item.getTextbook());
            }
        });
    }
}
