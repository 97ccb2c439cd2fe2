/*
 * Binds each EmphasisItem into a list row that shows a numbered question image with its
 * annotations restored, its knowledge, reason, video and exercise details, and a select button
 * that toggles the item on the server. Tapping the select button or the checked mask sends show=1
 * or show=0. On success the item's checked flag, the button and the mask are updated, and message
 * 4 or 5 is posted to AddReportFragment's handler. List rows are recycled, so views are tagged
 * with the image URL, annotation list, position and "checked"+position; late image callbacks and
 * refreshAdapter use these tags to find the row that now shows that data.
 */
package com.kk.modmodo.teacher.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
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
import com.kk.modmodo.teacher.fragment.AddReportFragment;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.widget.AddPostilRelativeLayout1;
import com.kk.modmodo.teacher.widget.AddSingleExercisesLinearLayout;
import com.kk.modmodo.teacher.widget.AddVideoCourseLinearLayout;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

import org.json.JSONObject;

public class SelectEmphasisAdapter extends CommonAdapter<EmphasisItem> {

    /**
     * Width available to a row in pixels: screen width minus 30 dp. For example, a 1080 px screen
     * where 30 dp is 90 px gives 990. It scales the preview image and the exercise views.
     */
    private int mItemWidth;
    private Context mContext;
    /**
     * Searched with findViewWithTag so that asynchronous callbacks reach whichever row currently
     * holds a given tag.
     */
    private ListView mListView;

    public SelectEmphasisAdapter(Context context, List<EmphasisItem> datas, ListView listView) {
        super(context, R.layout.kk_item_select_emphasis, datas);
        mListView = listView;
        // The context must be an Activity here and a BaseActivity in the callbacks, which cast it
        // both ways.
        mItemWidth = CommonUtils.getScreenWidth((Activity) context) - CommonUtils.dp2px(30);
        mContext = context;
    }

    @Override
    public void convert(ViewHolder viewHolder, EmphasisItem item, int position) {

        // Title uses the 1-based position, so position 0 shows "第1题".
        viewHolder.setText(R.id.kk_tv_pos, "第" + (position + 1) + "题");
        viewHolder.setText(R.id.kk_tv_homework_date, "(见于" + CommonUtils.formatDate(item.getHomeworkDate()) + "的作业)");
        ImageButton ibSelect = viewHolder.getView(R.id.kk_ib_select);
        RelativeLayout rlParent = viewHolder.getView(R.id.kk_rl_parent);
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
        //选中的布局
        RelativeLayout rlChecked = viewHolder.getView(R.id.kk_rl_checked);

        // Clears annotations left by the item a recycled row showed before, and leaves the
        // annotation layer without gesture handling.
        rlAddPostil.removeAllPostil();
        rlAddPostil.setMyOnGestureListener(null);
        // A checked item hides its select button; after that, only a tap on the mask can uncheck
        // it.
        if (item.isChecked()) {
            ibSelect.setVisibility(View.INVISIBLE);
        } else {
            ibSelect.setVisibility(View.VISIBLE);
        }
        // Every bind collapses the mask to 0x0 and hides it, so a recycled row never shows a mask
        // sized for another item. Only setMaskViewSize makes it visible again.
        rlChecked.getLayoutParams().width = 0;
        rlChecked.getLayoutParams().height = 0;
        rlChecked.setVisibility(View.INVISIBLE);
        // setPost and refreshAdapter compare against this tag to be sure the mask belongs to this
        // position.
        rlChecked.setTag("checked" + position);
        setCheckedClick(rlChecked, ibSelect, position);

        // For a checked item, the bitmap path also schedules the mask once the real image has
        // sized the row.
        getBitmapByUrl(ivPreview, rlAddPostil, rlParent, item.getImgUrl(), position);

        // Emptied before the manager fills them again; otherwise child views would pile up across
        // binds of a recycled row.
        llVideo.removeAllViews();
        llExercises.removeAllViews();
        ToHighlightManager.getInstance().setEmphasisDetailInfo(item, llContainer, llKnowledge, llReason,
                tvKnowledge, tvReason);
        ToHighlightManager.getInstance().setEmphasisExercisesInfo(item, mItemWidth, llContainer, llVideoParent,
                llVideo, llExercisesParent, llExercises);
        setSelectOnClick(ibSelect, rlChecked, position);
    }

    /**
     * Taps on the visible mask uncheck the item. pos is captured at bind time, and convert
     * reattaches this listener on every bind, so pos matches the row's current item.
     */
    private void setCheckedClick(final RelativeLayout rlChecked, final ImageButton ibSelect, final int pos) {
        rlChecked.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (CommonUtils.isNetworkAvailable()) {
                    removeSelectEmphasis(getItem(pos), rlChecked, ibSelect);
                } else {
                    CommonUtils.showToast(R.string.kk_net_error);
                }
            }
        });
    }

    /**
     * Sends show=1 for this teacher id and item id, with a loading dialog shown until the callback
     * closes it.
     */
    private void selectEmphasis(final EmphasisItem item, final ImageButton ibSelect, final RelativeLayout rlChecked, final int pos) {

        RequestParams params = new RequestParams();
        params.put("show", 1);
        CommonUtils.showLoading((Activity) mContext);
        int tid = PersonalManager.getInstance().getUserInfo().getId();
        String url = String.format("https://api.example/kkServer20/homework/teacher/%s/report/show/keypart/%s",
                tid, item.getId());
        HttpControl.getInstance().requestJson(url, params, new HttpControl.JsonResponseListener() {

            @Override
            public void onResult(int result, JSONObject obj) {

                // If the activity is finishing, the callback returns before touching any views,
                // leaving the loading dialog unclosed.
                if (((BaseActivity) mContext).isFinishing()) {
                    return;
                }

                CommonUtils.closeLoading();
                if (obj == null) {
                    CommonUtils.showToast(R.string.kk_report_select_emphasis_failed);
                } else {
                    // A missing errorCode defaults to -1, so only an explicit 0 counts as success.
                    int errorCode = obj.optInt("errorCode", -1);
                    if (errorCode == 0) {
                        item.setChecked(true);
                        ibSelect.setVisibility(View.INVISIBLE);
                        // rlChecked's parent is the row root. setPost sizes the mask to it after
                        // the next layout pass.
                        setPost((RelativeLayout) rlChecked.getParent(), pos);
                        sendMessage(item, 4);
                    } else {
                        CommonUtils.showToast(R.string.kk_report_select_emphasis_failed);
                    }
                }
            }
        });
    }

    /**
     * Mirror of selectEmphasis with show=0. On success the button reappears and the mask is
     * hidden; its size stays until the next bind resets it.
     */
    private void removeSelectEmphasis(final EmphasisItem item, final RelativeLayout rlChecked, final ImageButton ibSelect) {

        RequestParams params = new RequestParams();
        params.put("show", 0);
        CommonUtils.showLoading((Activity) mContext);
        int tid = PersonalManager.getInstance().getUserInfo().getId();
        String url = String.format("https://api.example/kkServer20/homework/teacher/%s/report/show/keypart/%s",
                tid, item.getId());
        HttpControl.getInstance().requestJson(url, params, new HttpControl.JsonResponseListener() {

            @Override
            public void onResult(int result, JSONObject obj) {

                if (((BaseActivity) mContext).isFinishing()) {
                    return;
                }
                CommonUtils.closeLoading();
                if (obj == null) {
                    CommonUtils.showToast(R.string.kk_report_remove_select_emphasis_failed);
                } else {
                    int errorCode = obj.optInt("errorCode", -1);
                    if (errorCode == 0) {
                        item.setChecked(false);
                        ibSelect.setVisibility(View.VISIBLE);
                        rlChecked.setVisibility(View.INVISIBLE);
                        sendMessage(item, 5);
                    } else {
                        CommonUtils.showToast(R.string.kk_report_remove_select_emphasis_failed);
                    }
                }
            }
        });
    }

    /**
     * Does nothing when the fragment's static handler is null, so the local state change still
     * stands without a notification.
     */
    private void sendMessage(EmphasisItem item, int what) {

        if (AddReportFragment.mHandler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = item;
            AddReportFragment.mHandler.sendMessage(msg);
        }
    }

    /**
     * Network availability is checked before any request, and the captured pos is resolved to the
     * current item only at tap time.
     */
    private void setSelectOnClick(final ImageButton ibSelect, final RelativeLayout rlChecked, final int pos) {
        ibSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (CommonUtils.isNetworkAvailable()) {
                    selectEmphasis(getItem(pos), ibSelect, rlChecked, pos);
                } else {
                    CommonUtils.showToast(R.string.kk_net_error);
                }
            }
        });
    }

    /**
     * The preview is tagged with its path, so the load listener finds the ImageView now showing
     * that URL, not a recycled one since rebound elsewhere. The annotation layer carries the
     * postil list and rlParent carries the position string; setBitmapToView reads both back.
     */
    private void getBitmapByUrl(final ImageView ivPreview, final AddPostilRelativeLayout1 rlAddPostil,
                                final RelativeLayout rlParent, String path, final int pos) {

        ivPreview.setTag(path);
        rlAddPostil.setTag(getItem(pos).getPostilInfo());
        rlParent.setTag(String.valueOf(pos));
        final Bitmap defaultBm = ToHighlightManager.getInstance().getDefaultBm();
        // If the manager returns null, the default bitmap is shown (sizing only) and the listener
        // applies the loaded bitmap later.
        Bitmap bm = ToHighlightManager.getInstance().getBitmapByUrl(path, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View loadView, Bitmap loadedBitmap) {

                if (((BaseActivity) mContext).isFinishing()) {
                    return;
                }

                if (imageUri == null || loadedBitmap == null) {
                    return;
                }
                // Looks the view up by URL instead of using ivPreview, which may since have been
                // rebound to another item.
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
     * Scales the bitmap size to mItemWidth and resizes the image's parent RelativeLayout to
     * dstSize[0] x dstSize[1]. The method relies on the row layout: child 1 of that parent is the
     * annotation layer, and the parent's grandparent is the row root, whose child 1 is the mask.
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
            // The default bitmap gets sizing only. Annotations and the mask wait for the real
            // image, because their geometry follows its computed size.
            if (!isDefaultBm) {
                View childView = rlParent.getChildAt(1);
                if (childView != null && childView instanceof AddPostilRelativeLayout1) {
                    AddPostilRelativeLayout1 addPostil = (AddPostilRelativeLayout1) childView;
                    // Annotations are restored scaled to the same display width and height just
                    // applied to the parent.
                    ToHighlightManager.getInstance().restorePostils((List) childView.getTag(),
                            addPostil, (int) dstSize[0], (int) dstSize[1]);
                }
                ViewParent viewRoot = rlParent.getParent().getParent();
                // The position comes from rlParent's tag. The mask is scheduled only for a
                // non-negative position whose item is checked.
                int pos = CommonUtils.parseInt(rlParent.getTag());
                if (pos >= 0 && getItem(pos).isChecked() && viewRoot != null && viewRoot instanceof RelativeLayout) {
                    RelativeLayout rlRoot = (RelativeLayout) viewRoot;
                    setPost(rlRoot, pos);
                }
            }
        }
    }

    /**
     * Posting defers the work until after layout, so the root has a real size. The tag check skips
     * a root that was recycled to another position in the meantime.
     */
    private void setPost(final RelativeLayout rlRoot, final int pos) {

        rlRoot.post(new Runnable() {
            @Override
            public void run() {
                final View childMaskView = rlRoot.getChildAt(1);
                Object tag = childMaskView.getTag();
                String checkedTag = "checked" + pos;
                if (checkedTag.equals(tag)) {
                    setMaskViewSize(rlRoot, childMaskView);
                }
            }
        });
    }

    /**
     * For each checked item whose mask is still invisible (for example, because the posted sizing
     * saw a zero size), sizes and shows it now. Only rows currently attached to mListView are
     * found; other rows get handled when they are bound.
     */
    public void refreshAdapter() {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).isChecked()) {
                View v = mListView.findViewWithTag("checked" + i);
                if (v != null && v.getVisibility() == View.INVISIBLE) {
                    ViewParent viewParent = v.getParent();
                    if (viewParent != null && viewParent instanceof RelativeLayout) {
                        RelativeLayout rlRoot = (RelativeLayout) viewParent;
                        setMaskViewSize(rlRoot, v);
                    }
                }
            }
        }
    }

    /**
     * Copies the root's laid-out size onto the mask; a 990x600 root gives a 990x600 visible mask.
     * If either dimension is 0, the mask stays hidden at 0x0.
     */
    private void setMaskViewSize(RelativeLayout rlRoot, View childMaskView) {
        int width = rlRoot.getWidth();
        int height = rlRoot.getHeight();
        if (width > 0 && height > 0) {
            childMaskView.setVisibility(View.VISIBLE);
            childMaskView.getLayoutParams().width = width;
            childMaskView.getLayoutParams().height = height;
            childMaskView.requestLayout();
        }
    }

}
