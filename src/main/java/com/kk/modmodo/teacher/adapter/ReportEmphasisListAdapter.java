/*
 * Builds each row of a list of emphasis items for a report: a 1-based question label, the source
 * homework date, a preview image with its postil overlay, and detail, video and exercise sections
 * that ToHighlightManager fills in. Preview images load through ToHighlightManager; a late result
 * finds its row again by the URL tag on the ImageView, and the postil list stored as a tag on the
 * overlay is redrawn at the scaled size. A remove button asks for confirmation, sends a request
 * that sets the item's show flag to 0, and on success posts the item to AddReportFragment's static
 * handler. An edit button opens the edit screen for that row's item.
 */
package com.kk.modmodo.teacher.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.activity.BaseActivity;
import com.kk.modmodo.teacher.bean.EmphasisItem;
import com.kk.modmodo.teacher.dialog.BaseDialog;
import com.kk.modmodo.teacher.dialog.MyAlertDialog;
import com.kk.modmodo.teacher.fragment.AddReportFragment;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.widget.AddPostilRelativeLayout1;
import com.kk.modmodo.teacher.widget.AddSingleExercisesLinearLayout;
import com.kk.modmodo.teacher.widget.AddVideoCourseLinearLayout;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

import org.json.JSONObject;

public class ReportEmphasisListAdapter extends ArrayAdapter<EmphasisItem> {

	/**
	 * Width that preview images are scaled to: screen width minus dp2px(30), e.g. 1080 - 90 = 990
	 * when those calls return 1080 and 90.
	 */
	private int mItemWidth;
	/**
	 * List view searched by tag when an image finishes loading after its row was built.
	 */
	private View mListView;
	/**
	 * The constructor casts this context to Activity, and the dialog, delete and edit code casts
	 * it to BaseActivity, so it must be a BaseActivity.
	 */
	private Context mContext;

	public ReportEmphasisListAdapter(Context context,
			List<EmphasisItem> objects, View listView) {
		super(context, 0, objects);
		mListView = listView;
		mItemWidth = CommonUtils.getScreenWidth((Activity) context)
				- CommonUtils.dp2px(30);
		mContext = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final EmphasisItem item = getItem(position);
		// A new row is inflated on every call, so each lookup and reset below works on a fresh
		// view.
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.kk_item_add_report_emphasis_list, parent, false);

		TextView tvPos = (TextView) view.findViewById(R.id.kk_tv_pos);
		// Reads "Question N" with N one-based, so position 0 shows 1.
		tvPos.setText("第" + (position + 1) + "题");

		TextView tvHomeworkDate = (TextView) view
				.findViewById(R.id.kk_tv_homework_date);
		tvHomeworkDate.setText("(见于"
				+ CommonUtils.formatDate(item.getHomeworkDate()) + "的作业)");

		ImageButton ibRemove = (ImageButton) view
				.findViewById(R.id.kk_ib_remove);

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
		ImageButton ibEdit = (ImageButton) view.findViewById(R.id.kk_ib_edit);
		View viewLine = (View) view.findViewById(R.id.kk_view_line);

		// Existing postils and the gesture listener are cleared before the tags and image are set,
		// so the overlay only shows restored postils and takes no drawing input.
		rlAddPostil.removeAllPostil();
		rlAddPostil.setMyOnGestureListener(null);
		getBitmapByUrl(ivPreview, rlAddPostil, item.getImgUrl(), position);

		// Emptied so the manager calls below start from empty containers.
		llVideo.removeAllViews();
		llExercises.removeAllViews();

		ToHighlightManager.getInstance().setEmphasisDetailInfo(item,
				llContainer, llKnowledge, llReason, tvKnowledge, tvReason);

		ToHighlightManager.getInstance().setEmphasisExercisesInfo(item,
				mItemWidth, llContainer, llVideoParent, llVideo,
				llExercisesParent, llExercises);
		setRemoveOnClick(ibRemove, position);
		setEditOnClick(ibEdit, position);

		// Hides the divider on the last row only, e.g. with 3 items at position 2.
		if (getCount() == (position + 1)) {
			viewLine.setVisibility(View.GONE);
		} else {
			viewLine.setVisibility(View.VISIBLE);
		}

		return view;
	}

	/**
	 * Asks before deleting; the listener registered below dismisses the dialog first, then deletes
	 * only when a network is available and otherwise shows a network error toast.
	 */
	private void showDeleteEmphasisDialog(final EmphasisItem item) {
		final MyAlertDialog dialog = new MyAlertDialog(mContext);
		dialog.setMessage("您确定删除该题吗？");
		dialog.setRightButtonText(CommonUtils
				.getString(R.string.kk_delete));
		dialog.setNegativeButtonOnClickListener(new BaseDialog.OnClickListener() {

			@Override
			public void onClick(BaseDialog baseDialog) {
				baseDialog.dismiss();
				if (CommonUtils.isNetworkAvailable()) {
					deleteEmphasis(item);
				} else {
					CommonUtils.showToast(R.string.kk_net_error);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Hides the item on the server by sending show = 0 to a path built from the teacher's user id
	 * and the item id; the list itself changes only through the handler message sent on success.
	 */
	private void deleteEmphasis(final EmphasisItem item) {
		RequestParams params = new RequestParams();
		params.put("show", 0);
		// The loading indicator stays up until the response arrives and is closed only while the
		// activity is not finishing.
		CommonUtils.showLoading((Activity) mContext);
		int tid = PersonalManager.getInstance().getUserInfo().getId();
		String url = String
				.format("https://server.example/kkServer20/homework/teacher/%s/report/show/keypart/%s",
						tid, item.getId());
		HttpControl.getInstance().requestJson(url, params,
				new HttpControl.JsonResponseListener() {

					@Override
					public void onResult(int statusCode, JSONObject jsonObject) {
						if (!((BaseActivity) mContext).isFinishing()) {
							CommonUtils.closeLoading();
							// A null JSON body, or an errorCode that is missing (read as -1) or
							// non-zero, shows the delete-failed toast.
							if (jsonObject == null) {
								CommonUtils.showToast(R.string.kk_delete_failed);
							} else {
								int errorCode = jsonObject.optInt("errorCode",
										-1);
								if (errorCode == 0) {
									sendMessage(item);
								} else {
									CommonUtils
											.showToast(R.string.kk_delete_failed);
								}
							}
						}
					}
				});
	}

	/**
	 * Posts what = 1 with the item as obj to AddReportFragment's static handler; when that handler
	 * is null nothing is sent and nothing else reports the success.
	 */
	private void sendMessage(EmphasisItem item) {
		if (AddReportFragment.mHandler != null) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = item;
			AddReportFragment.mHandler.sendMessage(msg);
		}
	}

	private void setRemoveOnClick(ImageButton ibRemove, final int pos) {
		ibRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item is looked up at click time by the position captured when the row was
				// built.
				showDeleteEmphasisDialog(getItem(pos));
			}
		});
	}

	private void setEditOnClick(ImageButton ibEdit, final int pos) {
		ibEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityControl.getInstance()
						.startEditEmphasisActivity((BaseActivity) mContext,
								null, null, 0, "", null, 0, getItem(pos), 2);
			}
		});
	}

	/**
	 * Shows the cached bitmap at once if ToHighlightManager returns one, otherwise the default
	 * bitmap, which gets no postils; a later load result reaches the row only through the URL tag
	 * set here.
	 */
	private void getBitmapByUrl(ImageView ivPreview,
			AddPostilRelativeLayout1 rlAddPostil, String url, int pos) {
		// tags let the async load find the matching views again
		ivPreview.setTag(url);
		// The overlay's tag holds the item's postil list, which setBitmapToView reads back to
		// restore the postils.
		rlAddPostil.setTag(getItem(pos).getPostilInfo());
		final Bitmap defaultBm = ToHighlightManager.getInstance()
				.getDefaultBm();
		Bitmap bm = ToHighlightManager.getInstance().getBitmapByUrl(url,
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedBitmap) {
						if (!((BaseActivity) mContext).isFinishing()
								&& imageUri != null && loadedBitmap != null) {
							// The view passed to the callback is replaced by a tag search in the
							// list, so a row whose tag no longer matches this URL does not receive
							// the image.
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
	 * Sizes the image's RelativeLayout parent to the dimensions ToHighlightManager computes from
	 * the bitmap size and mItemWidth, then redraws postils at that size.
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
				// The postil overlay is expected as the parent's second child; when it is absent
				// or another type, only the image and size change.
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
