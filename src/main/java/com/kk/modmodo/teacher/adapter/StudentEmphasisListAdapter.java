/*
 * Renders a list of emphasised questions. Each row shows its number, the date of the homework it
 * came from, a preview image with annotation marks, knowledge and reason text, and video and
 * exercise sub-lists filled in by ToHighlightManager. Preview images load asynchronously: convert
 * tags the row's views with the URL, the annotation data and the position, and the load callback
 * finds the row again by its URL. The callback then sizes the row to the item width, restores the
 * annotations and, for checked items, posts a step that stretches a mask over the laid-out row.
 */
package com.kk.modmodo.teacher.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.base.CommonAdapter;
import com.kk.modmodo.teacher.adapter.base.ViewHolder;
import com.kk.modmodo.teacher.bean.EmphasisItem;
import com.kk.modmodo.teacher.fragment.StudentEmphasisListFragment;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.widget.AddPostilRelativeLayout1;
import com.kk.modmodo.teacher.widget.AddSingleExercisesLinearLayout;
import com.kk.modmodo.teacher.widget.AddVideoCourseLinearLayout;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class StudentEmphasisListAdapter extends CommonAdapter<EmphasisItem> {
    private ListView mListView;
    private StudentEmphasisListFragment mFragment;
    /**
     * Usable row width, equal to the screen width minus 30dp; it is used to scale the previews and
     * to lay out the exercises.
     */
    private int mItemWidth;

    public StudentEmphasisListAdapter(Context context, List<EmphasisItem> list, StudentEmphasisListFragment fragment, ListView listView) {
        super(context, R.layout.kk_item_student_emphasis_list, list);
        this.mFragment = fragment;
        this.mListView = listView;
        // The context is cast to Activity here, so it must be an Activity.
        this.mItemWidth = CommonUtils.getScreenWidth((Activity) context)
                - CommonUtils.dp2px(30);
    }

    @Override
    public void convert(ViewHolder holder, EmphasisItem item, int position) {
        // 题目序数
        holder.setText(R.id.kk_tv_pos, "第" + (position + 1) + "题");
        // 见于xxx的作业
        holder.setText(R.id.kk_tv_homework_date, "(见于"
                + CommonUtils.formatDate(item.getHomeworkDate()) + "的作业" + ")");

        RelativeLayout rlParent = holder.getView(R.id.kk_rl_parent);
        // 图片预览
        ImageView ivPreview = holder.getView(R.id.kk_iv_preview);
        // 批注蒙层
        AddPostilRelativeLayout1 rlAddPostil = holder.getView(R.id.kk_rl_addpostil);
        // 详情容器
        LinearLayout llContainer = holder.getView(R.id.kk_ll_detail_parent);
        // 知识点和分析
        LinearLayout llKnowledge = holder.getView(R.id.kk_ll_knowledge_detail);
        TextView tvKnowledge = holder.getView(R.id.kk_tv_knowledge_detail);
        LinearLayout llReason = holder.getView(R.id.kk_ll_reason_detail);
        TextView tvReason = holder.getView(R.id.kk_tv_reason_detail);
        // 视频课
        LinearLayout llVideoParent = holder.getView(R.id.kk_ll_video_detail);
        AddVideoCourseLinearLayout llVideo = holder.getView(R.id.kk_ll_video);
        // 习题和押题
        LinearLayout llExercisesParent = holder.getView(R.id.kk_ll_exercises_detail);
        AddSingleExercisesLinearLayout llExercises = holder.getView(R.id.kk_ll_exercises);
        // 移除批注集合
        rlAddPostil.removeAllPostil();
        rlAddPostil.setMyOnGestureListener(null);
        getBitmapByUrl(ivPreview, rlAddPostil, rlParent, item.getImgUrl(), position);

        // 视频课
        llVideo.removeAllViews();
        // 习题和押题
        llExercises.removeAllViews();

        // 知识点和分析
        ToHighlightManager.getInstance().setEmphasisDetailInfo(item,
                llContainer, llKnowledge, llReason, tvKnowledge, tvReason);
        // 习题和押题
        ToHighlightManager.getInstance().setEmphasisExercisesInfo(item, mItemWidth, llContainer,
                llVideoParent, llVideo, llExercisesParent, llExercises);
    }

    /**
     * 根据图片url设置预览图片
     */
    private void getBitmapByUrl(ImageView ivPreview, AddPostilRelativeLayout1 rlAddPostil,
                                RelativeLayout rlParent, String url, int pos) {

        // The URL tag lets the load callback find this ImageView with findViewWithTag. If the row
        // has since been bound to another URL, the lookup finds nothing and the late bitmap is
        // dropped.
        ivPreview.setTag(url);
        // setBitmapToView reads these tags back: the annotation list from the layer's tag, and the
        // position from the parent's tag as a string, e.g. "3" for the fourth row.
        rlAddPostil.setTag(getItem(pos).getPostilInfo());
        rlParent.setTag(String.valueOf(pos));

        final Bitmap defaultBm = ToHighlightManager.getInstance().getDefaultBm();
        Bitmap bm = ToHighlightManager.getInstance().getBitmapByUrl(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // View updates are skipped once the fragment is finishing.
                if (!mFragment.isFinishing()) {
                    if (imageUri != null && loadedImage != null) {
                        View iv = mListView.findViewWithTag(imageUri);
                        if (iv != null && iv instanceof ImageView) {
                            setBitmapToView((ImageView) iv, loadedImage, false);
                        }
                    }
                }
            }
        });
        // When no bitmap comes back at once, the default bitmap is shown and sized, with no
        // annotations and no mask; the listener can replace it later.
        if (bm == null) {
            setBitmapToView(ivPreview, defaultBm, true);
        } else {
            setBitmapToView(ivPreview, bm, false);
        }
    }

    /**
     * Expects the ImageView's parent to be a RelativeLayout whose child at index 1 is the
     * annotation layer and whose grandparent is the row root. It resizes that parent to the size
     * ToHighlightManager works out from the bitmap size and mItemWidth.
     */
    private void setBitmapToView(ImageView iv, Bitmap bm, boolean isDefaultBm) {
        int[] size = new int[]{bm.getWidth(), bm.getHeight()};
        double[] dstSize = ToHighlightManager.getInstance().getViewSize(size, mItemWidth);
        iv.setImageBitmap(bm);
        ViewParent viewParent = iv.getParent();
        if (viewParent != null && viewParent instanceof RelativeLayout) {
            RelativeLayout rlParent = (RelativeLayout) viewParent;
            rlParent.getLayoutParams().width = (int) dstSize[0];
            rlParent.getLayoutParams().height = (int) dstSize[1];
            if (!isDefaultBm) {
                // 回显批注
                View childView = rlParent.getChildAt(1);
                if (childView != null && childView instanceof AddPostilRelativeLayout1) {
                    AddPostilRelativeLayout1 addPostil = (AddPostilRelativeLayout1) childView;
                    // Annotations are restored at the scaled width and height so that they line up
                    // with the resized preview.
                    ToHighlightManager.getInstance().restorePostils((List) (childView.getTag()), addPostil,
                            (int) dstSize[0], (int) dstSize[1]);
                }
                ViewParent viewRoot = rlParent.getParent().getParent();
                int pos = CommonUtils.parseInt(rlParent.getTag());
                // Only checked items get the mask; a negative parsed position is skipped.
                if (pos >= 0 && getItem(pos).isChecked()) {
                    if (viewRoot != null && viewRoot instanceof RelativeLayout) {
                        RelativeLayout rlRoot = (RelativeLayout) viewRoot;
                        setPost(rlRoot, pos);
                    }
                }
            }
        }
    }


    private void setPost(final RelativeLayout rlRoot, final int pos) {
        // Posting delays the work until after the pending layout pass, when the root's width and
        // height are known.
        rlRoot.post(new Runnable() {
            @Override
            public void run() {
                View childMaskView = rlRoot.getChildAt(1);
                Object tag = childMaskView.getTag();
                String checkedTag = "checked" + pos;
                // The mask's tag must equal "checked" plus this position, e.g. "checked2" for pos
                // 2, so a mask on a row that now shows another item is left alone.
                if (checkedTag.equals(tag)) {
                    int width = rlRoot.getWidth();
                    int height = rlRoot.getHeight();
                    // A zero size means the root has not been measured yet, so the mask stays
                    // hidden.
                    if (width > 0 && height > 0) {
                        childMaskView.setVisibility(View.VISIBLE);
                        childMaskView.getLayoutParams().width = width;
                        childMaskView.getLayoutParams().height = height;
                        childMaskView.requestLayout();
                    }
                }
            }
        });
    }
}
