/*
 * Builds a vertical list of video course cards in code, one card per addItem call, each with a
 * title row, an optional delete button and a thumbnail area that starts playback when tapped. The
 * delete button removes the course from ToHighlightManager by id and posts that id to
 * EditEmphasisFragment's handler, and removeViewByTag later drops the matching card.
 * setAddDeleteBt only affects cards added after it is called, while addVideoFlag and mTextbook are
 * read when a card is tapped.
 */
package com.kk.modmodo.teacher.widget;

import android.content.Context;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.activity.BaseActivity;
import com.kk.modmodo.teacher.bean.ExercisesSubItem;
import com.kk.modmodo.teacher.fragment.EditEmphasisFragment;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;

public class AddVideoCourseLinearLayout extends LinearLayout {
    private int mTextColor;
    private Context mContext;
    private boolean isAddDeleteBt = true;
    private int mItemWidth;
    private int mTopMargin;
    private int mBottomMargin;
    private int mTenDp;
    private int mVideoBg;
    private int addVideoFlag = 0;
    private String mTextbook = "";

    public AddVideoCourseLinearLayout(Context context) {
        // Both constructors go through init, so the colors and pixel sizes are ready before any
        // addItem call.
        this(context, null);
    }

    public AddVideoCourseLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Converts the dp sizes to pixels once so every card reuses the same values.
     */
    private void init(Context context) {
        this.mContext = context;
        this.mTextColor = CommonUtils.getColor(R.color.kk_exercises_group);
        this.mTenDp = CommonUtils.dp2px(10f);
        this.mTopMargin = CommonUtils.dp2px(15f);
        this.mBottomMargin = CommonUtils.dp2px(25f);
        this.mVideoBg = CommonUtils.getColor(R.color.kk_login_line);
    }

    public void setAddDeleteBt(boolean addDeleteBt) {
        isAddDeleteBt = addDeleteBt;
    }

    public void setAddVideoFlag(int addVideoFlag) {
        this.addVideoFlag = addVideoFlag;
    }

    public void setmTextbook(String mTextbook) {
        this.mTextbook = mTextbook;
    }

    /**
     * The button's tag is the bare item id set in addItem, so the click handler can tell which
     * course to remove without keeping a reference to the item.
     */
    private void setIvDeleteOnClick(ImageView ivDelete) {
        ivDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                // Only a button with a tag acts; a null tag leaves the click with no effect.
                if (tag != null) {
                    String id = tag.toString();
                    // The manager is keyed by an int, so the string tag is parsed back, while the
                    // message below carries the original string.
                    ToHighlightManager.getInstance().removeVideoCourseById(CommonUtils.parseInt(id));
                    sendMessage(id);
                }
            }
        });
    }

    public void removeViewByTag(String id) {
        // Cards are tagged "item" plus the id, for example "item42" for id 42, so this lookup
        // cannot match the delete button, which is tagged plain "42".
        View childView = AddVideoCourseLinearLayout.this.findViewWithTag("item" + id);
        if (childView != null) {
            removeView(childView);
        }
    }

    private void sendMessage(Object id) {
        // The handler is static and may be null when no fragment is listening, in which case the
        // delete is not reported.
        if (EditEmphasisFragment.mHandler != null) {
            Message message = new Message();
            message.what = 6;
            message.obj = id;
            EditEmphasisFragment.mHandler.sendMessage(message);
        }
    }

    /**
     * The thumbnail height is viewWidth divided by 1.7 and truncated, so a width of 1020 px gives
     * a 600 px tall area.
     */
    public void addItem(final ExercisesSubItem item, int viewWidth) {
        this.mItemWidth = viewWidth;
        final String id = String.valueOf(item.getId());
        LinearLayout llContainer = new LinearLayout(mContext);
        llContainer.setOrientation(LinearLayout.VERTICAL);
        LayoutParams llParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llContainer.setLayoutParams(llParams);
        // This tag is the key removeViewByTag uses to find and remove the whole card.
        llContainer.setTag("item" + id);
        //大标题线性布局
        LinearLayout llTitle = new LinearLayout(mContext);
        llTitle.setGravity(Gravity.CENTER_VERTICAL);
        // 线性布局的大小
        LayoutParams llTitleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        //线性布局的参数设置给控件线性标题
        llTitle.setLayoutParams(llTitleParams);
        //将线性布局添加到父布局中
        llContainer.addView(llTitle);
        //图片控件
        ImageView ivIcon = new ImageView(mContext);
        //为控件添加视频课程图标
        ivIcon.setImageResource(R.drawable.kk_video_course_icon);
        //将控件添加到标题线性布局中
        llTitle.addView(ivIcon);
        //文本控件
        TextView tvTitle = new TextView(mContext);
        //文本的参数
        LayoutParams tvTitleParams = new LayoutParams(1, LayoutParams.WRAP_CONTENT);
        //设置权重
        tvTitleParams.weight = 1;
        //设置文本控件的左边距大小
        tvTitleParams.leftMargin = this.mTenDp;
        //将文本的参数设置给文本控件
        tvTitle.setLayoutParams(tvTitleParams);
        //设置文字的大小
        tvTitle.setTextSize(15);
        // Bold is drawn by the paint instead of a bold typeface, so the view's default typeface is
        // kept.
        TextPaint tvTitlePaint = tvTitle.getPaint();
        //设置是否加黑加粗
        tvTitlePaint.setFakeBoldText(true);
        //设置文本是否为单行
        tvTitle.setSingleLine();
        //设置字体颜色
        tvTitle.setTextColor(this.mTextColor);
        //文本的内容设置为传过来的文本的内容
        tvTitle.setText(item.getText());
        //将文本控件添加到线性布局
        llTitle.addView(tvTitle);

        // The flag is read at build time, so changing it later does not add or remove buttons on
        // existing cards.
        if (isAddDeleteBt) {
            //添加删除图标按钮
            ImageView ivDelete = new ImageView(mContext);
            ivDelete.setImageResource(R.drawable.kk_exercises_delete);
            ivDelete.setTag(id);
            llTitle.addView(ivDelete);
            //点击事件
            setIvDeleteOnClick(ivDelete);
        }
        //添加相对布局视频播放显示区域
        RelativeLayout rlVideo = new RelativeLayout(mContext);
        //相对布局的高度
        int viewHeight = (int) (viewWidth / 1.7);
        //相对布局在父线性布局中的参数
        LayoutParams rlVideoParams = new LayoutParams(LayoutParams.MATCH_PARENT, viewHeight);
        //设置相对布局的距上高度
        rlVideoParams.topMargin = this.mTopMargin;
        //设置相对布局的距下高度
        rlVideoParams.bottomMargin = this.mBottomMargin;
        //设置相对布局的参数
        rlVideo.setLayoutParams(rlVideoParams);
        //添加到父布局
        llContainer.addView(rlVideo);

        //相对布局添加相对布局中的子控件
        ImageView ivVideo = new ImageView(mContext);
        ivVideo.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        rlVideo.addView(ivVideo);
        //设置视频图片控件的背景
        ivVideo.setBackgroundColor(this.mVideoBg);
        //动态获取图片的Url
        String url = item.getImgUrl();
        //用glide加载图片并显示到图片容器
        Glide.with(mContext).load(url).centerCrop().into(ivVideo);

        // Added after the thumbnail so it is drawn on top of it, centered in the area.
        ImageView ivPause = new ImageView(mContext);
        ivPause.setImageResource(R.drawable.kk_video_course_pause);
        RelativeLayout.LayoutParams ivPauseParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ivPauseParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ivPause.setLayoutParams(ivPauseParams);
        rlVideo.addView(ivPause);

        // The listener is on the whole area, so a tap on the thumbnail or the pause icon starts
        // playback.
        setRlVideoOnClickListener(rlVideo, item);
        //将容器添加到父布局中
        addView(llContainer);
    }

    private void setRlVideoOnClickListener(RelativeLayout rlVideo, final ExercisesSubItem subItem) {
        rlVideo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be a BaseActivity or this cast fails; the flag and textbook
                // values are the ones set at the moment of the tap.
                ActivityControl.getInstance().startPlayVideoActivity((BaseActivity) mContext, subItem.getvId(), subItem.getText(), addVideoFlag, subItem.getLessonId(), subItem.getListNotes(), mTextbook);
            }
        });
    }
}
