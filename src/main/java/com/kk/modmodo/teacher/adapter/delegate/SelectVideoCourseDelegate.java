/*
 * Renders each exercise item whose type is not 1 as a collapsible block: a title row with an
 * arrow, plus a detail area whose children are built in code from the item's sub items. convert
 * binds the title and calls setDetailStatus, which clears the detail area and rebuilds it from
 * item.isShowing(); the open-detail click flips that flag and runs setDetailStatus again on the
 * same views. Each sub item row shows a Glide-loaded thumbnail, a single-line title and an
 * add/checked toggle. Tapping the row starts video playback; tapping the toggle flips the sub
 * item's checked flag and posts a message to SelectVideoCourseFragment's static handler. Expanded
 * and checked state live on the beans, not the views, so they are restored whenever a recycled
 * holder is bound again.
 */
package com.kk.modmodo.teacher.adapter.delegate;

import android.app.Activity;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.base.ItemViewDelegate;
import com.kk.modmodo.teacher.adapter.base.ViewHolder;
import com.kk.modmodo.teacher.bean.ExercisesItem;
import com.kk.modmodo.teacher.bean.ExercisesSubItem;
import com.kk.modmodo.teacher.fragment.SelectVideoCourseFragment;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;

import java.util.List;

public class SelectVideoCourseDelegate implements ItemViewDelegate<ExercisesItem> {

    /**
     * Used to create every view in addSubItem, as the Glide load context, and as the context
     * passed when starting playback.
     */
    private Activity mContext;
    private int mLineColor;
    private int mLineHeight;
    private int mFifteenDp;
    private int mContentColor;
    private int mVideoBg;
    private int mImgWidth;
    private int mImgHeight;
    /**
     * addVideoFlag and mTextbook are not read here; they are only forwarded unchanged to
     * startPlayVideoActivity on every row click.
     */
    private int addVideoFlag;
    private String mTextbook;

    public SelectVideoCourseDelegate(Activity context, int addVideoFlag, String textbook) {
        mContext = context;
        // Colors and pixel sizes are resolved once here, so each row built in addSubItem reuses
        // them instead of converting dp on every bind.
        mLineColor = CommonUtils.getColor(R.color.kk_avatar_border1);
        mLineHeight = CommonUtils.dp2px(0.5f);
        mFifteenDp = CommonUtils.dp2px(15);
        mContentColor = CommonUtils.getColor(R.color.kk_font_et);
        mVideoBg = CommonUtils.getColor(R.color.kk_login_line);
        mImgWidth = CommonUtils.dp2px(120);
        mImgHeight = CommonUtils.dp2px(70);
        this.addVideoFlag = addVideoFlag;
        mTextbook = textbook;
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.kk_item_video_course;
    }

    @Override
    public boolean isForViewType(ExercisesItem item, int position) {
        // type 1 items are handled by another delegate
        return item.getType() != 1;
    }

    @Override
    public void convert(ViewHolder holder, final ExercisesItem item, int position) {
        holder.setText(R.id.kk_tv_title, item.getText());
        ImageView ibArrow = holder.getView(R.id.kk_iv_arrow);
        LinearLayout llOpenDetail = holder.getView(R.id.kk_ll_open_detail);
        LinearLayout llDetail = holder.getView(R.id.kk_ll_detail);
        // State is applied before the click listener is attached; the listener captures these same
        // views, so a later toggle rebuilds this holder's detail area.
        setDetailStatus(item, llDetail, ibArrow);
        setOpenDetailOnClick(item, llDetail, llOpenDetail, ibArrow);
    }

    /**
     * 设置详情的展开状态
     */
    private void setDetailStatus(ExercisesItem item, LinearLayout llDetail, ImageView ibArrow) {
        if (item.isShowing()) {
            ibArrow.setImageResource(R.drawable.kk_exercises_arrow_top);
            // Children are cleared before rebuilding so that rebinding a recycled holder does not
            // stack a second copy of the rows.
            llDetail.removeAllViews();
            llDetail.setVisibility(View.VISIBLE);
            addSubItem(item, llDetail);
        } else {
            ibArrow.setImageResource(R.drawable.kk_exercises_arrow_bottom);
            // Collapsing also drops the child views, so nothing built for another item lingers in
            // a hidden, recycled holder.
            llDetail.removeAllViews();
            llDetail.setVisibility(View.GONE);
        }
    }

    /**
     * 添加子项
     */
    private void addSubItem(ExercisesItem item, LinearLayout llDetail) {
        List<ExercisesSubItem> list = item.getSubItemList();
        // A null or empty sub item list leaves the detail area visible but empty.
        if (list != null && list.size() > 0) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                final ExercisesSubItem subItem = list.get(i);
                LinearLayout rowLl = new LinearLayout(mContext);
                // Only the last row gets bottom padding to close the block; with three sub items,
                // rows 0 and 1 get left padding only and row 2 gets left and bottom padding.
                if (i == size - 1) {
                    rowLl.setPadding(mFifteenDp, 0, 0, mFifteenDp);
                } else {
                    rowLl.setPadding(mFifteenDp, 0, 0, 0);
                }
                rowLl.setGravity(Gravity.CENTER_VERTICAL);
                llDetail.addView(rowLl);
                // The row click plays the video, while the add icon added below has its own
                // listener, so taps on the icon toggle selection instead of starting playback.
                setRowOnClickListener(rowLl, subItem);

                ImageView iv = new ImageView(mContext);
                LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(mImgWidth, mImgHeight);
                iv.setLayoutParams(ivParams);
                iv.setBackgroundColor(mVideoBg);
                Glide.with(mContext).load(subItem.getImgUrl()).centerCrop().into(iv);
                rowLl.addView(iv);

                TextView tvContent = new TextView(mContext);
                // A width of 1 with weight 1 lets the title take whatever space is left between
                // the fixed 120dp thumbnail and the add icon.
                LinearLayout.LayoutParams tvContentParams = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvContentParams.weight = 1;
                tvContentParams.leftMargin = mFifteenDp;
                tvContent.setLayoutParams(tvContentParams);
                tvContent.setTextColor(mContentColor);
                tvContent.setTextSize(15);
                tvContent.setSingleLine();
                tvContent.setText(subItem.getText());
                rowLl.addView(tvContent);

                final ImageView ivAdd = new ImageView(mContext);
                ivAdd.setPadding(mFifteenDp, mFifteenDp, mFifteenDp, mFifteenDp);
                ivAdd.setTag(String.valueOf(subItem.getId()));
                if (subItem.isChecked()) {
                    ivAdd.setImageResource(R.drawable.kk_emphasis_checked_knowledge);
                } else {
                    ivAdd.setImageResource(R.drawable.kk_video_course_add);
                }
                setAddOnClick(subItem, ivAdd);
                rowLl.addView(ivAdd);

                // Dividers go only between rows, so n sub items produce n - 1 dividers, each inset
                // 15dp on every side.
                if (i < size - 1) {
                    View view = new View(mContext);
                    LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mLineHeight);
                    viewParams.leftMargin = mFifteenDp;
                    viewParams.rightMargin = mFifteenDp;
                    viewParams.topMargin = mFifteenDp;
                    viewParams.bottomMargin = mFifteenDp;
                    view.setLayoutParams(viewParams);
                    view.setBackgroundColor(mLineColor);
                    llDetail.addView(view);
                }
            }
        }
    }

    private void setAddOnClick(final ExercisesSubItem subItem, final ImageView ivAdd) {
        // The bean and the icon are updated in place without rebinding, so the row shows the new
        // state at once and later binds read it back from isChecked().
        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // what 2: removed (obj is the id), what 1: added (obj is the sub item)
                if (subItem.isChecked()) {
                    subItem.setChecked(false);
                    ivAdd.setImageResource(R.drawable.kk_video_course_add);
                    sendMessage(2, subItem.getId());
                } else {
                    subItem.setChecked(true);
                    ivAdd.setImageResource(R.drawable.kk_emphasis_checked_knowledge);
                    sendMessage(1, subItem);
                }
            }
        });
    }

    /**
     * When the handler is null nothing is sent, yet the checked flag has already changed, so the
     * bean and the fragment's view of the selection can differ.
     */
    private void sendMessage(int what, Object obj) {
        if (SelectVideoCourseFragment.mHandler != null) {
            Message msg = new Message();
            msg.obj = obj;
            msg.what = what;
            SelectVideoCourseFragment.mHandler.sendMessage(msg);
        }
    }

    /**
     * 每行点击
     */
    private void setRowOnClickListener(LinearLayout rowLl, final ExercisesSubItem subItem) {
        // Playback receives the sub item's video id, title, lesson id and notes, together with the
        // flag and textbook given to the constructor.
        rowLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //播放视频
                ActivityControl.getInstance().startPlayVideoActivity(mContext, subItem.getvId(), subItem.
                        getText(), addVideoFlag, subItem.getLessonId(),subItem.getListNotes(), mTextbook);
            }
        });
    }

    private void setOpenDetailOnClick(final ExercisesItem item, final LinearLayout llDetail, LinearLayout
            llOpenDetail, final ImageView ibArrow) {
        // Flips the item's expanded flag and rebuilds through setDetailStatus, so expand and
        // collapse follow the same path as a normal bind.
        llOpenDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isShowing = item.isShowing();
                item.setShowing(!isShowing);
                setDetailStatus(item, llDetail, ibArrow);
            }
        });
    }
}
