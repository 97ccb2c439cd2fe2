/*
 * Binds emphasis items into list rows: a question image with its annotations, plus knowledge,
 * reason, video and exercise details. convert first clears whatever a recycled row still holds,
 * then lets the ToHighlightManager singleton fill the detail sections, and finally loads the
 * preview image. Image loading matches by tag. The ImageView is tagged with its URL, so an
 * asynchronous result is delivered only to the view currently showing that URL, found through
 * mListView.findViewWithTag. The annotation layout is tagged with the item's postil info, so
 * setBitmapToView can restore the annotations scaled to the displayed size.
 */
package com.kk.modmodo.teacher.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.activity.BaseActivity;
import com.kk.modmodo.teacher.adapter.base.CommonAdapter;
import com.kk.modmodo.teacher.adapter.base.ViewHolder;
import com.kk.modmodo.teacher.bean.EmphasisItem;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.widget.AddPostilRelativeLayout1;
import com.kk.modmodo.teacher.widget.AddSingleExercisesLinearLayout;
import com.kk.modmodo.teacher.widget.AddVideoCourseLinearLayout;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class EmphasisListAdapter extends CommonAdapter<EmphasisItem> {
    private ListView mListView;
    /**
     * Target display width for previews, used to scale images and annotations.
     */
    private int mItemWidth;
    private Context mContext;

    public EmphasisListAdapter(Context context, List<EmphasisItem> data, ListView listView) {
        super(context, R.layout.kk_item_emphasis_list, data);
        mListView = listView;
        // The context must be an Activity here, and later code casts it to BaseActivity. The width
        // is the screen width minus 30dp.
        mItemWidth = CommonUtils.getScreenWidth((Activity)context) - CommonUtils.dp2px(30.0F);
        mContext = context;
    }

    @Override
    public void convert(ViewHolder holder, EmphasisItem item, int position) {
        // position is zero-based, so the first row reads 第1题.
        holder.setText(R.id.kk_tv_pos, "第" + (position + 1) + "题");
        holder.setText(R.id.kk_tv_homework_date, "(见于" + CommonUtils.formatDate(item.getHomeworkDate())
                       + "的作业)");

        ImageButton ibRemove = holder.getView(R.id.kk_ib_remove);
        ImageView ivPreview = holder.getView(R.id.kk_iv_preview);

        AddPostilRelativeLayout1 rlAddPostil =
                (AddPostilRelativeLayout1) holder.getView(R.id.kk_rl_addpostil);

        LinearLayout llContainer =
                (LinearLayout) holder.getView(R.id.kk_ll_detail_parent);

        LinearLayout llKnowledge =
                (LinearLayout) holder.getView(R.id.kk_ll_knowledge_detail);

        TextView tvKnowledge =
                (TextView) holder.getView(R.id.kk_tv_knowledge_detail);

        LinearLayout llReason =
                (LinearLayout) holder.getView(R.id.kk_ll_reason_detail);

        TextView tvReason =
                (TextView) holder.getView(R.id.kk_tv_reason_detail);

        LinearLayout llVideoParent = (LinearLayout) holder.getView(R.id.kk_ll_video_detail);
        AddVideoCourseLinearLayout llVideo = (AddVideoCourseLinearLayout) holder.getView(R.id.kk_ll_video);

        LinearLayout llExercisesParent = (LinearLayout) holder.getView(R.id.kk_ll_exercises_detail);
        AddSingleExercisesLinearLayout llExercises = (AddSingleExercisesLinearLayout) holder.getView(R.id.kk_ll_exercises);

        ImageButton ibEdit = holder.getView(R.id.kk_ib_edit);

        // 复用的视图需先清空批注
        rlAddPostil.removeAllPostil();
        // The gesture listener is dropped too, so a recycled row cannot act on the previous item's
        // annotations.
        rlAddPostil.setMyOnGestureListener(null);

        // This runs after the clearing above, so the postils restored belong to this item only.
        getBitmapByUrl(ivPreview, rlAddPostil, item.getImgUrl(), position);

        // These layouts are emptied before the manager refills them; otherwise recycled rows would
        // accumulate children.
        llVideo.removeAllViews();
        llExercises.removeAllViews();

        ToHighlightManager.getInstance().setEmphasisDetailInfo(item, llContainer, llKnowledge, llReason, tvKnowledge, tvReason);

        ToHighlightManager.getInstance().setEmphasisExercisesInfo(item, mItemWidth, llContainer, llVideoParent, llVideo, llExercisesParent, llExercises);

        // Both listeners capture the position, and getItem(pos) is read only when the button is
        // clicked.
        setRemoveOnClick(ibRemove, position);

        setEditOnClick(ibEdit, position);
    }

    private void setRemoveOnClick(ImageButton ibRemove, final int pos) {
        ibRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToHighlightManager.getInstance().showDeleteEmphasisDialog(
                        mContext, getItem(pos), 1);
            }
        });
    }

    private void setEditOnClick(ImageButton ibEdit, final int pos) {
        ibEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityControl.getInstance().startEditEmphasisActivity(
                        (BaseActivity)mContext, null, null, 0, "",
                        null, 0, getItem(pos), 1);
            }
        });
    }

    private void getBitmapByUrl(ImageView ivPreview,
                                AddPostilRelativeLayout1 rlAddPostil, String imgUrl, int pos) {
        // This URL tag is what the load callback looks up. Once a recycled view is retagged with
        // another URL, a late result for the old URL no longer finds it.
        ivPreview.setTag(imgUrl);
        // Read back in setBitmapToView from the parent's child at index 1.
        rlAddPostil.setTag(getItem(pos).getPostilInfo());

        final Bitmap defaultBm = ToHighlightManager.getInstance().getDefaultBm();
        Bitmap bm = ToHighlightManager.getInstance().getBitmapByUrl(imgUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Results are ignored once the activity is finishing or when the URI or bitmap is
                // null.
                if (!((BaseActivity)mContext).isFinishing() && imageUri != null && loadedImage != null) {
                    View resultView = mListView.findViewWithTag(imageUri);
                    if (resultView != null && (resultView instanceof ImageView)) {
                        setBitmapToView((ImageView) resultView, loadedImage, false);
                    }

                }
            }
        });

        // When the manager returns no bitmap, the default is shown and the listener above swaps in
        // the real one later.
        if (bm == null) {
            // Passing true skips postil restoration, so annotations are never laid over the
            // placeholder.
            setBitmapToView(ivPreview, defaultBm, true);
        } else {
            setBitmapToView(ivPreview, bm, false);
        }
    }

    /**
     * Computes a display size from the bitmap's size and mItemWidth, and resizes the ImageView's
     * RelativeLayout parent to it. For real images it then restores postils onto the parent's
     * second child at that size. This assumes the item layout puts the ImageView in a
     * RelativeLayout whose child 1 is the AddPostilRelativeLayout1.
     */
    private void setBitmapToView(ImageView iv, Bitmap loadedImage, boolean isDefaultBm) {
        int[] sizes = new int[]{loadedImage.getWidth(), loadedImage.getHeight()};
        double[] dstSizes = ToHighlightManager.getInstance().getViewSize(sizes, mItemWidth);

        iv.setImageBitmap(loadedImage);

        ViewParent viewParent = iv.getParent();
        if (viewParent != null && viewParent instanceof RelativeLayout) {
            RelativeLayout rlParent = (RelativeLayout)viewParent;
            // The double sizes are truncated toward zero when cast to pixels.
            rlParent.getLayoutParams().width = (int)dstSizes[0];
            rlParent.getLayoutParams().height = (int)dstSizes[1];

            if (!isDefaultBm) {
                View childView = rlParent.getChildAt(1);
                if (childView != null && childView instanceof AddPostilRelativeLayout1) {
                    AddPostilRelativeLayout1 addPostil = (AddPostilRelativeLayout1)childView;
                    ToHighlightManager.getInstance().restorePostils((List)childView.getTag(), addPostil, (int)dstSizes[0], (int)dstSizes[1]);
                }
            }
        }
    }
}
