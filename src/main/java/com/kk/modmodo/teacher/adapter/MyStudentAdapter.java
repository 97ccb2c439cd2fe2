/*
 * Binds one student per row from the kk_item_my_student layout: full name, avatar, grade with
 * location, and a remaining-days counter. When the signed-in user has a nonzero organisation id,
 * the counter is hidden and an organisation text is shown in its place. Tapping that text opens
 * the subject update screen for the student's parent id.
 */
package com.kk.modmodo.teacher.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.base.CommonAdapter;
import com.kk.modmodo.teacher.adapter.base.ViewHolder;
import com.kk.modmodo.teacher.bean.UserInfo;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyStudentAdapter extends CommonAdapter<UserInfo> {
    private Context mContext = null;

    public MyStudentAdapter(Context context, List<UserInfo> mList) {
        super(context, R.layout.kk_item_my_student, mList);
        mContext = context;
    }

    @Override
    public void convert(ViewHolder viewHolder, UserInfo item, int position) {
        viewHolder.setText(R.id.kk_tv_name, item.getLastName() + item.getFirstName());

        ImageView ivAvatar = viewHolder.getView(R.id.kk_iv_avatar);

        TextView tvGrade = viewHolder.getView(R.id.kk_tv_grade);

        TextView tvDay = viewHolder.getView(R.id.kk_tv_day);
        TextView tvDayOrg = viewHolder.getView(R.id.kk_tv_day_org);

        // Read from PersonalManager on every bind, so the choice between the counter and the
        // organisation text follows the current user.
        int orgId = PersonalManager.getInstance().getUserInfo().getOgnId();
        if(orgId != 0){
            tvDay.setVisibility(View.GONE);
            tvDayOrg.setVisibility(View.VISIBLE);
        }

        tvDayOrg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the student's parent id, not the student id, to the subject update
                // screen.
                ActivityControl.getInstance().startUpdateSubjectActivity(mContext, item.getParentId());
            }
        });

        String avatar = item.getAvatar();
        // With no avatar, any pending load on this recycled view is cancelled so it cannot
        // overwrite the default image.
        if (!TextUtils.isEmpty(avatar)) {
            ImageLoader.getInstance().displayImage(avatar, ivAvatar);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(ivAvatar);
            ivAvatar.setImageResource(R.drawable.kk_homework_default_header);
        }
        String province = item.getProvince();
        String city = item.getCity();
        // Location combines province and city: different values are joined with no separator,
        // equal values show once, and a missing province falls back to the city; province A with
        // city B gives AB.
        if (province != null && city != null) {
            if (!province.equals(city)) {
                province += city;
            }
        } else if (city != null) {
            province = city;
        }

        if (TextUtils.isEmpty(province)) {
            tvGrade.setText(item.getGrade());
        } else {
            tvGrade.setText(item.getGrade() + " | " + province);
        }
        // The status value is shown as the number of days left; ten or fewer shows in red, more in
        // the countdown colour.
        if(item.getStatus() <= 10) {
            tvDay.setTextColor(CommonUtils.getColor(R.color.kk_red));
        }else{
            tvDay.setTextColor(CommonUtils.getColor(R.color.kk_record_countdown));
        }
        tvDay.setText("剩余" + item.getStatus() + "天");
    }
}
