/*
 * Draws an expandable exercise group row: a title, an arrow, and a detail panel that is rebuilt in
 * code from the item's sub-items. The expanded flag lives on the ExercisesItem, so a recycled view
 * gets the right state each time convert runs. The tap listener flips that flag and rebuilds the
 * panel at once. Each sub-item row shows its title, the number of selected questions, a video icon
 * and an exercise icon. An icon is clickable only when a video URL exists or questions are
 * mounted, and a click opens a screen through ActivityControl.
 */
package com.kk.modmodo.teacher.adapter.delegate;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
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

/**
 * 课程选题：组内容
 */
public class CourseSelectGroupAdapter implements ItemViewDelegate<ExercisesItem> {
    private Activity mContext;

    private int mLineColor;
    private int mLineHeight;
    private int margin;
    private int mTenDp;
    private int mPadding;
    private int mTitleColor;
    private int mNumColor;
    /**
     * Colors and pixel sizes are resolved once here, not on every bind.
     */
    public CourseSelectGroupAdapter(Activity context) {
        this.mContext = context;

        mLineColor = CommonUtils.getColor(R.color.kk_avatar_border1);
        // Dividers are 0.5dp hairlines.
        mLineHeight = CommonUtils.dp2px(0.5f);
        margin = CommonUtils.dp2px(15);
        mTenDp = CommonUtils.dp2px(10f);
        mPadding = CommonUtils.dp2px(23f);
        mTitleColor = CommonUtils.getColor(R.color.kk_exercises_group);
        mNumColor = CommonUtils.getColor(R.color.kk_record_countdown);
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.kk_item_exercises;
    }

    @Override
    public boolean isForViewType(ExercisesItem item, int position) {
        // Accepts every non-title row, the complement of the title delegate's type 1.
        return item.getType() != 1;
    }

    @Override
    public void convert(ViewHolder holder, ExercisesItem item, int position) {
        // 初始化标题
        holder.setText(R.id.kk_tv_title, item.getText());

        ImageView ibArrow = holder.getView(R.id.kk_iv_arrow);
        LinearLayout llOpenDetail = holder.getView(R.id.kk_ll_open_detail);

        // 展开详细练习
        LinearLayout llDetail = holder.getView(R.id.kk_ll_detail);

        // The listener captures this bind's item and views, so a recycled row always toggles its
        // current item.
        setDetailStatus(item, llDetail, ibArrow);
        setOpenDetailOnClick(item, llDetail, llOpenDetail, ibArrow);
    }

    private void setDetailStatus(ExercisesItem item, LinearLayout llDetail, ImageView ibArrow) {
        if (item.isShowing()) {
            ibArrow.setImageResource(R.drawable.kk_exercises_arrow_top);
            // The panel is cleared in both branches, so repeated binds on a recycled view never
            // stack duplicate sub-rows.
            llDetail.removeAllViews();
            llDetail.setVisibility(View.VISIBLE);
            addSubItem(item, llDetail);
        } else {
            ibArrow.setImageResource(R.drawable.kk_exercises_arrow_bottom);
            llDetail.removeAllViews();
            llDetail.setVisibility(View.GONE);
        }
    }

    private void addSubItem(ExercisesItem item, LinearLayout llDetail) {
        List<ExercisesSubItem> list = item.getSubItemList();
        // A null or empty list leaves the expanded panel visible but empty.
        if (list != null && list.size() > 0) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                final ExercisesSubItem subItem = list.get(i);
                // A top divider goes only before the first row; later dividers go between rows and
                // none after the last, so 3 sub-items give 6 children: divider, row, divider, row,
                // divider, row.
                if (i == 0) {
                    // 第一条分割线
                    View dividerView = new View(mContext);
                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, mLineHeight);
                    dividerView.setLayoutParams(dividerParams);
                    dividerView.setBackgroundColor(mLineColor);
                    llDetail.addView(dividerView);
                }


                // 每行的LinearLayout
                LinearLayout rowLl = new LinearLayout(mContext);
                LinearLayout.LayoutParams rowLlParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowLlParams.leftMargin = margin;
                rowLlParams.rightMargin = margin;
                rowLl.setLayoutParams(rowLlParams);
                // No right padding is set; the icons' right margin gives the spacing on that side.
                rowLl.setPadding(mPadding, mPadding, 0, mPadding);
                rowLl.setGravity(Gravity.CENTER_VERTICAL);
                llDetail.addView(rowLl);

                TextView tvTitle = new TextView(mContext);
                LinearLayout.LayoutParams tvTitleParams = new LinearLayout.LayoutParams(
                        1, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvTitleParams.weight = 1;
                tvTitle.setLayoutParams(tvTitleParams);
                tvTitle.setTextColor(mTitleColor);
                tvTitle.setTextSize(15.0f);
                tvTitle.setSingleLine();
                tvTitle.setText(subItem.getText());
                rowLl.addView(tvTitle);

                TextView tvNum = new TextView(mContext);
                tvNum.setTag(String.valueOf(subItem.getId()));
                LinearLayout.LayoutParams tvNumParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvNumParams.rightMargin = mTenDp;
                tvNumParams.leftMargin = mTenDp;
                tvNum.setLayoutParams(tvNumParams);
                tvNum.setTextColor(mNumColor);
                tvNum.setTextSize(15.0f);
                rowLl.addView(tvNum);

                int num = subItem.getNum();
                // For example, num 3 shows "已选 3 题"; zero or less clears the text so a recycled
                // label shows nothing.
                if (num > 0) {
                    tvNum.setText("已选 " + num + " 题");
                }
                else {
                    tvNum.setText("");
                }
                // 视频、练习图标


                ImageView iv_video = new ImageView(mContext);
                LinearLayout.LayoutParams iv_videoNumParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                iv_videoNumParams.rightMargin = mPadding;
                iv_videoNumParams.leftMargin = mTenDp;
                iv_video.setLayoutParams(iv_videoNumParams);
                iv_video.setImageResource(R.drawable.kk_course_select_video_01);//视频 默认图标
                // Both null and empty URLs count as no video; only then is the icon swapped to its
                // disabled look, and only the video case gets a click listener.
                if (subItem.getImgUrl() == null || subItem.getImgUrl().equals("")) {//无视频
                    iv_video.setImageResource(R.drawable.kk_course_select_video_02);
                    rowLl.addView(iv_video);
                } else {//有视频
                    rowLl.addView(iv_video);
                    setVideoOnClickListener(iv_video,subItem);
                }

                ImageView iv_exercise = new ImageView(mContext);
                iv_exercise.setImageResource(R.drawable.kk_course_select_exercise_01);//练习 默认图标
                // The exercise icon is clickable only when questions are mounted; otherwise it
                // shows its disabled image with no listener.
                if (subItem.isQuesMounted()) {// 有练习
                    rowLl.addView(iv_exercise);
                    setExerciseOnClickListener(iv_exercise,subItem);
                } else {
                    iv_exercise.setImageResource(R.drawable.kk_course_select_exercise_02);//无练习
                    rowLl.addView(iv_exercise);
                }





                // 分隔线
                if (i < size -1) {
                    View view = new View(mContext);
                    LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, mLineHeight);
                    viewParams.leftMargin = margin;
                    viewParams.rightMargin = margin;
                    view.setLayoutParams(viewParams);
                    view.setBackgroundColor(mLineColor);
                    llDetail.addView(view);
                }

            }
        }
    }

    private void setVideoOnClickListener(ImageView iv_video, final ExercisesSubItem subItem) {
        iv_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video screen is opened with the sub-item's video id, title, lesson id and
                // notes.
                ActivityControl.getInstance().startPlayVideoActivity(mContext,
                        subItem.getvId(), subItem.getText(), 0,subItem.getLessonId(),subItem.getListNotes(),"");

            }
        });
    }

    private void setExerciseOnClickListener(ImageView iv_exercise, final ExercisesSubItem subItem) {
        iv_exercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityControl.getInstance()
                        .startCourseExercisesDetailActivity(mContext, subItem.getText(), subItem.getId());
            }
        });

    }


    private void setOpenDetailOnClick(final ExercisesItem item, final LinearLayout llDetail, LinearLayout llOpenDetail, final ImageView ibArrow) {
        llOpenDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped on the item itself and the panel is rebuilt directly, so the
                // new state survives recycling without an adapter refresh.
                boolean isShowing = item.isShowing();
                item.setShowing(!isShowing);
                setDetailStatus(item, llDetail, ibArrow);
            }
        });
    }
}
