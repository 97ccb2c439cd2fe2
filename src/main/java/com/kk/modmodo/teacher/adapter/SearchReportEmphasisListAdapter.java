/*
 * Builds read-only rows for emphasis items in a report search result: 1-based question label,
 * homework date, preview image with postil overlay, and detail, video and exercise sections filled
 * by ToHighlightManager. Images come from ToHighlightManager; a late result is matched to its row
 * by the URL tag on the ImageView and then scaled, sized and overlaid with the postils stored on
 * the overlay's tag. Late results are dropped once the owning fragment reports it is finishing.
 * Rows have no remove or edit buttons.
 */
package com.kk.modmodo.teacher.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.EmphasisItem;
import com.kk.modmodo.teacher.fragment.SearchReportDetailFragment;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.widget.AddPostilRelativeLayout1;
import com.kk.modmodo.teacher.widget.AddSingleExercisesLinearLayout;
import com.kk.modmodo.teacher.widget.AddVideoCourseLinearLayout;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class SearchReportEmphasisListAdapter extends ArrayAdapter<EmphasisItem> {

	/**
	 * Preview width: screen width minus dp2px(30), e.g. 1080 - 90 = 990.
	 */
	private int mItemWidth;
	private View mListView;
	/**
	 * Checked before applying a late image so nothing is drawn once this fragment is finishing.
	 */
	private SearchReportDetailFragment mFragment;

	public SearchReportEmphasisListAdapter(Context context,
			List<EmphasisItem> objects,
			SearchReportDetailFragment fragment, View listView) {
		super(context, 0, objects);
		mFragment = fragment;
		mListView = listView;
		// The context must be an Activity because of this cast.
		mItemWidth = CommonUtils.getScreenWidth((Activity) context)
				- CommonUtils.dp2px(30);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final EmphasisItem item = getItem(position);
		// A new row is inflated on every call, so the resets below act on a fresh view.
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.kk_item_search_report_emphasis_list, parent, false);

		TextView tvPos = (TextView) view.findViewById(R.id.kk_tv_pos);
		// One-based label, so position 0 reads "Question 1".
		tvPos.setText("第" + (position + 1) + "题");

		TextView tvHomeworkDate = (TextView) view
				.findViewById(R.id.kk_tv_homework_date);
		tvHomeworkDate.setText("(见于"
				+ CommonUtils.formatDate(item.getHomeworkDate()) + "的作业)");

		ImageView ivPreview = (ImageView) view.findViewById(R.id.kk_iv_preview);

		AddPostilRelativeLayout1 rlAddPostil = (AddPostilRelativeLayout1) view
				.findViewById(R.id.kk_rl_addpostil);
		LinearLayout llContainer = (LinearLayout) view
				.findViewById(R.id.kk_ll_detail_parent);
		LinearLayout llKnowledge = (LinearLayout) view
				.findViewById(R.id.kk_ll_knowledge_detail);
		TextView tvKnowledge = (TextView) view
				.findViewById(R.id.kk_tv_knowledge_detail);
		LinearLayout llReason = (LinearLayout) view
				.findViewById(R.id.kk_ll_reason_detail);
		TextView tvReason = (TextView) view
				.findViewById(R.id.kk_tv_reason_detail);
		LinearLayout llVideoParent = (LinearLayout) view
				.findViewById(R.id.kk_ll_video_detail);
		AddVideoCourseLinearLayout llVideo = (AddVideoCourseLinearLayout) view
				.findViewById(R.id.kk_ll_video);
		LinearLayout llExercisesParent = (LinearLayout) view
				.findViewById(R.id.kk_ll_exercises_detail);
		AddSingleExercisesLinearLayout llExercises = (AddSingleExercisesLinearLayout) view
				.findViewById(R.id.kk_ll_exercises);
		View viewLine = (View) view.findViewById(R.id.kk_view_line);

		// The overlay is cleared and given no gesture listener, so it only displays the item's
		// postils and accepts no drawing.
		rlAddPostil.removeAllPostil();
		rlAddPostil.setMyOnGestureListener(null);
		getBitmapByUrl(ivPreview, rlAddPostil, item.getImgUrl(), position);

		// Emptied so ToHighlightManager fills these containers from nothing.
		llVideo.removeAllViews();
		llExercises.removeAllViews();

		ToHighlightManager.getInstance().setEmphasisDetailInfo(item,
				llContainer, llKnowledge, llReason, tvKnowledge, tvReason);

		ToHighlightManager.getInstance().setEmphasisExercisesInfo(item,
				mItemWidth, llContainer, llVideoParent, llVideo,
				llExercisesParent, llExercises);

		// The divider is hidden only under the last row.
		if (getCount() == (position + 1)) {
			viewLine.setVisibility(View.GONE);
		} else {
			viewLine.setVisibility(View.VISIBLE);
		}

		return view;
	}

	/**
	 * Shows a cached bitmap right away if one is returned, otherwise the default bitmap without
	 * postils; the listener later applies the loaded bitmap to whichever view in the list carries
	 * this URL as its tag.
	 */
	private void getBitmapByUrl(ImageView ivPreview,
			AddPostilRelativeLayout1 rlAddPostil, String url, int pos) {
		// tags let the async load find the matching views again
		ivPreview.setTag(url);
		// Postil list kept on the overlay so setBitmapToView can redraw it at the scaled size.
		rlAddPostil.setTag(getItem(pos).getPostilInfo());
		final Bitmap defaultBm = ToHighlightManager.getInstance()
				.getDefaultBm();
		Bitmap bm = ToHighlightManager.getInstance().getBitmapByUrl(url,
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedBitmap) {
						if (!mFragment.isFinishing()
								&& imageUri != null && loadedBitmap != null) {
							// Searching by tag instead of using the callback's view keeps the
							// bitmap off a row that now shows another URL.
							view = mListView.findViewWithTag(imageUri);
							if (view != null && view instanceof ImageView) {
								setBitmapToView((ImageView) view, loadedBitmap,
										false);
							}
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
	 * Resizes the RelativeLayout parent to the scaled bitmap size; only a real image, not the
	 * default, gets the postils from the overlay's tag redrawn at that size.
	 */
	private void setBitmapToView(ImageView iv, Bitmap bm, boolean isDefaultBm) {
		int[] size = new int[] { bm.getWidth(), bm.getHeight() };
		double[] dstSize = ToHighlightManager.getInstance().getViewSize(size,
				mItemWidth);
		iv.setImageBitmap(bm);
		ViewParent viewParent = iv.getParent();
		if (viewParent != null && viewParent instanceof RelativeLayout) {
			RelativeLayout rlParent = (RelativeLayout) viewParent;
			rlParent.getLayoutParams().width = (int) dstSize[0];
			rlParent.getLayoutParams().height = (int) dstSize[1];
			if (!isDefaultBm) {
				// The overlay must be the second child of the image's parent; otherwise postils
				// are skipped.
				View childView = rlParent.getChildAt(1);
				if (childView != null
						&& childView instanceof AddPostilRelativeLayout1) {
					AddPostilRelativeLayout1 addPostil = (AddPostilRelativeLayout1) childView;
					ToHighlightManager.getInstance().restorePostils(
							(List) childView.getTag(), addPostil,
							(int) dstSize[0], (int) dstSize[1]);
				}
			}
		}
	}
}
