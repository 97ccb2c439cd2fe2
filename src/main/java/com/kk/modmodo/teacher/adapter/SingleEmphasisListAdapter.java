/*
 * Binds each EmphasisItem into a row showing its numbered title, question image with restored
 * annotations, and knowledge, reason, video and exercise details, plus remove and edit buttons.
 * Remove opens the delete dialog with the item and 2, and edit starts the edit activity with the
 * item. When isEditEmphasis is false, both buttons are hidden. Images load asynchronously, and the
 * preview is tagged with its URL, so a late callback sets the bitmap on the row now showing that
 * URL.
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

public class SingleEmphasisListAdapter extends CommonAdapter<EmphasisItem> {

    /**
     * Screen width minus 30 dp, in pixels; it scales the preview image and the exercise views.
     */
    private int mItemWidth;
    private Context mContext;
    private ListView mListView;
    /**
     * Fixed per adapter, so every row gets the same button visibility and none ever needs it
     * restored.
     */
    private boolean isEditEmphasis;
    private String mTextbook;

    public SingleEmphasisListAdapter(Context context, List<EmphasisItem> datas, ListView listView,
                                     boolean isEditEmphasis, String textbook) {
        super(context, R.layout.kk_item_single_emphasis_list, datas);
        mListView = listView;
        // The context must be an Activity here and a BaseActivity in the callbacks.
        mItemWidth = CommonUtils.getScreenWidth((Activity) context) - CommonUtils.dp2px(30);
        mContext = context;
        this.isEditEmphasis = isEditEmphasis;
        mTextbook = textbook;
    }

    @Override
    public void convert(ViewHolder viewHolder, EmphasisItem item, int position) {

        // Title uses the 1-based position, so position 2 shows "第3题".
        viewHolder.setText(R.id.kk_tv_pos, "第" + (position + 1) + "题");
        ImageButton ibRemove = viewHolder.getView(R.id.kk_ib_remove);
        ImageView ivPreview = viewHolder.getView(R.id.kk_iv_preview);
        AddPostilRelativeLayout1 rlAddPostil = viewHolder.getView(R.id.kk_rl_addpostil);
        LinearLayout llContainer = viewHolder.getView(R.id.kk_ll_detail_parent);
        //知识点相关
        LinearLayout llKnowledge = viewHolder.getView(R.id.kk_ll_knowledge_detail);
        TextView tvKnowledge = viewHolder.getView(R.id.kk_tv_knowledge_detail);
        LinearLayout llReason = viewHolder.getView(R.id.kk_ll_reason_detail);
        TextView tvReason = viewHolder.getView(R.id.kk_tv_reason_detail);
        //有关视频课程
        LinearLayout llVideoParent = viewHolder.getView(R.id.kk_ll_video_detail);
        AddVideoCourseLinearLayout llVideo = viewHolder.getView(R.id.kk_ll_video);
        //有关习题 正相练
        LinearLayout llExercisesParent = viewHolder.getView(R.id.kk_ll_exercises_detail);
        AddSingleExercisesLinearLayout llExercises = viewHolder.getView(R.id.kk_ll_exercises);
        ImageButton ibEdit = viewHolder.getView(R.id.kk_ib_edit);

        // Clears annotations left by the item a recycled row showed before, and disables gestures
        // on that layer.
        rlAddPostil.removeAllPostil();
        rlAddPostil.setMyOnGestureListener(null);

        getBitmapByUrl(ivPreview, rlAddPostil, item.getImgUrl(), position);

        // Emptied before the manager refills them, so child views do not accumulate across binds
        // of a recycled row.
        llVideo.removeAllViews();
        llExercises.removeAllViews();
        ToHighlightManager.getInstance().setEmphasisDetailInfo(item, llContainer, llKnowledge, llReason,
                tvKnowledge, tvReason);
        if (isEditEmphasis) {

        }
        ToHighlightManager.getInstance().setEmphasisExercisesInfo(item, mItemWidth, llContainer, llVideoParent,
                llVideo, llExercisesParent, llExercises);
        setRemoveOnClick(ibRemove, position);
        setEditOnClick(ibEdit, position);

        // In read-only mode remove becomes INVISIBLE and keeps its space, while edit becomes GONE
        // and frees its space. Hidden buttons take no taps, even with listeners attached.
        if (!isEditEmphasis) {
            ibRemove.setVisibility(View.INVISIBLE);
            ibEdit.setVisibility(View.GONE);
        }

    }

    private void setRemoveOnClick(final ImageButton ibRemove, final int pos) {
        ibRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToHighlightManager.getInstance().showDeleteEmphasisDialog(mContext, getItem(pos), 2);
            }
        });
    }

    private void setEditOnClick(final ImageButton ibEdit, final int pos) {
        ibEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is the only argument passed with real content; the others are null, 0
                // or an empty string.
                ActivityControl.getInstance().startEditEmphasisActivity((BaseActivity) mContext,
                        null, null, 0, "", null, 0, getItem(pos));
            }
        });
    }

    /**
     * The preview is tagged with its path so the listener finds the view now showing that URL. The
     * annotation layer is tagged with the item's postil list, which setBitmapToView reads back.
     */
    private void getBitmapByUrl(final ImageView ivPreview, final AddPostilRelativeLayout1 rlAddPostil,
                                String path, final int pos) {

        ivPreview.setTag(path);
        rlAddPostil.setTag(getItem(pos).getPostilInfo());
        final Bitmap defaultBm = ToHighlightManager.getInstance().getDefaultBm();
        // If the manager returns null, the default bitmap is shown sized but without annotations,
        // and the listener applies the loaded bitmap later.
        Bitmap bm = ToHighlightManager.getInstance().getBitmapByUrl(path, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View loadView, Bitmap loadedBitmap) {

                if (((BaseActivity) mContext).isFinishing()) {
                    return;
                }

                if (imageUri == null || loadedBitmap == null) {
                    return;
                }
                View view = mListView.findViewWithTag(imageUri);
                if (view != null && view instanceof ImageView) {
                    ImageView imageView = (ImageView) view;
                    setBitmapToView(imageView, loadedBitmap, false);
                }
            }
        });
        if (bm == null) {
            setBitmapToView(ivPreview, defaultBm, true);
        } else {
            setBitmapToView(ivPreview, bm, false);
        }
    }

    /**
     * Resizes the image's parent to the size computed from the bitmap and mItemWidth. For a real
     * bitmap only, it then restores the annotations from child 1 at that size; this adapter has no
     * mask to schedule.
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
                View childView = rlParent.getChildAt(1);
                if (childView != null && childView instanceof AddPostilRelativeLayout1) {
                    AddPostilRelativeLayout1 addPostil = (AddPostilRelativeLayout1) childView;
                    ToHighlightManager.getInstance().restorePostils((List) childView.getTag(),
                            addPostil, (int) dstSize[0], (int) dstSize[1]);
                }
            }
        }
    }
}
