/*
 * Binds each collected postil in a list to a row that shows its name, its source description and a
 * strip of its homework image with a marker for the postil drawn over it. getView picks the row's
 * mode from postilFlag. In one mode the row offers deletion behind a confirmation dialog; in the
 * other it offers selecting the postil for the current image at postilX/postilY. Both actions call
 * the server through HttpControl and, on errorCode 0, report back only by posting a Message to the
 * supplied Handler. Images come from the image loader's disk cache synchronously when present,
 * otherwise asynchronously, and setDrawRectF then scales the bitmap and hands it to
 * addPostilTagByView for the marker.
 */
package com.kk.modmodo.teacher.adapter.delegate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.activity.MyApplication;
import com.kk.modmodo.teacher.bean.PostilItem;
import com.kk.modmodo.teacher.bean.StandbyPostilInfo;
import com.kk.modmodo.teacher.dialog.BaseDialog;
import com.kk.modmodo.teacher.dialog.MyAlertDialog;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.widget.AddPostilRelativeLayout1;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class StandbyPostilAdapter extends BaseAdapter {
	
	private Activity mContext;
	private boolean postilFlag;
	private LayoutInflater mInflater;
	/**
	 * listCollectPostils drives the row count, and listStandbyInfo is read at the same index, so
	 * the two lists must stay parallel, with listStandbyInfo at least as long.
	 */
	private List<PostilItem> listCollectPostils;
	private List<StandbyPostilInfo> listStandbyInfo;
	private CheckHomeworkManager mCheckHomeworkManager;
	private int tid;
	private Handler uiHandler;
	/**
	 * postilX, postilY and imgId are fixed for the adapter's lifetime and are sent unchanged with
	 * every select request, whichever row is clicked.
	 */
	private float postilX;
	private float postilY; 
	private int imgId;
	
	/**
	 * One dialog is created lazily and reused for all delete clicks; each click resets its text
	 * and replaces its button listener with one bound to the clicked row.
	 */
	private MyAlertDialog dialog = null;
	/**
	 * Overwritten on every getView call, so these hold the most recently bound row, not any
	 * particular visible row.
	 */
	private StandbyPostilInfo Standby = null;
	private PostilItem postilItem = null;
	/**
	 * Indexed directly by StandbyPostilInfo.getGrade(), so grade values must lie in 0..9; for
	 * example grade 3 picks the entry at index 3.
	 */
	private String[] grade = {"","一年级","二年级","三年级","四年级","五年级","六年级","七年级","八年级","九年级"};
	
	public StandbyPostilAdapter(Activity context, CheckHomeworkManager mCheckHomeworkManager, boolean postilFlag, List<PostilItem> listCollectPostils, List<StandbyPostilInfo> listStandbyInfo, int tid, Handler uiHanlder, float postilX, float postilY, int imgId) {
		mContext = context;
		this.mCheckHomeworkManager = mCheckHomeworkManager;
		this.postilFlag = postilFlag;
		mInflater = LayoutInflater.from(context);
		this.listCollectPostils = listCollectPostils;
		this.listStandbyInfo = listStandbyInfo;
		this.tid = tid;
		this.uiHandler = uiHanlder;
		this.postilX = postilX;
		this.postilY = postilY;
		this.imgId = imgId;
	}

	@Override
	public int getCount() {
		return listCollectPostils == null ? 0 : listCollectPostils.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// View-holder reuse: a fresh row inflates and caches its child views in a ViewHolder tag,
		// and a recycled row reads them back, so everything below must be reset here because the
		// row may still show a previous position.
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.kk_item_standby_postil_details, null);
			holder.kk_tv_homework_title = (TextView) convertView.findViewById(R.id.kk_tv_homework_title);
			holder.kk_tv_homework_source = (TextView) convertView.findViewById(R.id.kk_tv_homework_source);
			holder.kk_iv_homework_img = (ImageView) convertView.findViewById(R.id.kk_iv_homework_img);
			holder.kk_ll_select_postil = (LinearLayout) convertView.findViewById(R.id.kk_ll_select_postil);
			holder.kk_ll_delete_postil = (LinearLayout) convertView.findViewById(R.id.kk_ll_delete_postil);
			holder.kk_rl_addpostil = (AddPostilRelativeLayout1) convertView.findViewById(R.id.kk_rl_addpostil);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (postilFlag) {
			// Only one of the two action areas is visible per row; the listener is reassigned on
			// each bind so the captured position matches the row now shown.
			holder.kk_ll_select_postil.setVisibility(View.GONE);
			holder.kk_ll_delete_postil.setVisibility(View.VISIBLE);
			holder.kk_ll_delete_postil.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (dialog == null) {
						dialog = new MyAlertDialog(mContext);
					}
					dialog.setMessage("您确定要删除当前批注吗？");
					dialog.setLeftButtonTextColor(mContext.getResources().getColor(R.color.kk_personal_setting));
					dialog.setRightButtonTextColor(mContext.getResources().getColor(R.color.kk_personal_setting));
					dialog.setRightButtonText(CommonUtils.getString(R.string.kk_confirm));
					// The negative-button listener is what performs the delete; position is
					// captured at bind time, so confirming deletes the item at that index.
					dialog.setNegativeButtonOnClickListener(new BaseDialog.OnClickListener() {
						
						@Override
						public void onClick(BaseDialog dialog) {
							deletePostil(listCollectPostils.get(position).getId(), tid, uiHandler, position);
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});
		} else {
			holder.kk_ll_delete_postil.setVisibility(View.GONE);
			holder.kk_ll_select_postil.setVisibility(View.VISIBLE);
			holder.kk_ll_select_postil.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selectPostil(tid, listCollectPostils.get(position).getId(), postilX, postilY, imgId, uiHandler);
				}
			});
		}
		Standby = listStandbyInfo.get(position); 
		postilItem = listCollectPostils.get(position);
		holder.kk_tv_homework_title.setText("批注名称："+Standby.getName());
		holder.kk_tv_homework_source.setText("来源："+Standby.getStududentName()+grade[Standby.getGrade()]+Standby.getSubjectName()+"作业");
		// Clears markers left by the previous position before any new marker is drawn, whether now
		// or in the async callback.
		holder.kk_rl_addpostil.removeAllPostil();
		final ViewHolder itemHolder = holder;
		final PostilItem boundItem = listCollectPostils.get(position);
		// Stamps the holder with the item it now shows; the async callback compares against this
		// to detect that the row was recycled before the image arrived.
		itemHolder.boundItem = boundItem;
		String imageUrl = listCollectPostils.get(position).getImgUrl();
		if (!TextUtils.isEmpty(imageUrl)) {
			Bitmap loadedImage = null;
			// If the file is already in the disk cache, it is decoded synchronously on this
			// thread; an empty URL skips both image and marker drawing.
			File file = ImageLoader.getInstance().getDiskCache().get(imageUrl);
			if(file != null && file.exists()){
				loadedImage = ImageLoader.getInstance().loadImageSync(imageUrl, MyApplication.getInstance().getDisplayImageOptions());
			}
			if (loadedImage != null) {
				setDrawRectF(loadedImage, listCollectPostils.get(position), holder.kk_rl_addpostil, holder.kk_iv_homework_img);
			} else {
				mCheckHomeworkManager.getBitmapByUrl(imageUrl, new SimpleImageLoadingListener(){
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						Logger.i("ssssssssss: "+position);
						// A null bitmap, or a holder now bound to another item, drops the result,
						// so a late download never draws onto a row that has moved to a different
						// position.
						if(loadedImage != null && itemHolder.boundItem == boundItem){
							itemHolder.kk_rl_addpostil.removeAllPostil();
							setDrawRectF(loadedImage, boundItem, itemHolder.kk_rl_addpostil, itemHolder.kk_iv_homework_img);
						}
					}
					
				});
			}
		}
		return convertView;
	}
	
	/**
	 * Scales, not crops, the bitmap to its full width and at most 300 px high: an 800x1200 image
	 * becomes 800x300 and an 800x200 image stays 800x200. The original bitmap is kept as the image
	 * view's tag and the item as the marker layout's tag, and the marker is placed using the
	 * scaled size.
	 */
	private void setDrawRectF(Bitmap mBitmap, PostilItem mListPostils, AddPostilRelativeLayout1 mRlAddPostil, ImageView kk_iv_homework_img){
		int y, bmHeight, bmWidth, mHeight;
		bmWidth = mBitmap.getWidth();
		bmHeight = mBitmap.getHeight();
		y = (int) (bmHeight * mListPostils.getY()) - 150;
		mHeight = 300;
		if (bmHeight < mHeight) {
			mHeight = bmHeight;
		}
		Bitmap cropBitmap = Bitmap.createScaledBitmap(mBitmap, bmWidth, mHeight, true);
		kk_iv_homework_img.setImageBitmap(cropBitmap);
		Logger.i(bmWidth+"     ssssss          "+bmHeight+"     "+cropBitmap.getWidth());
		kk_iv_homework_img.setTag(mBitmap);
		mRlAddPostil.setTag(mListPostils);
		addPostilTagByView(mRlAddPostil, mListPostils, cropBitmap.getWidth(),cropBitmap.getHeight(), false, mListPostils.isLeft());
	}
	
	/**
	 * Turns the item's relative X into a fraction of viewWidth and places one marker at that
	 * fraction and at a fixed fraction of viewHeight, choosing the layout call by item type; types
	 * other than 0, 1, 2, 4, 5, 6, 7 and 8 draw nothing.
	 */
	public void addPostilTagByView (AddPostilRelativeLayout1 mRlAddPostil, PostilItem item, int viewWidth, int viewHeight, boolean isHideDetail, boolean isLeft) {
		int type = item.getType();
		int id = item.getId();
		float x = 0.01f;
		Logger.i(viewWidth+"     item.getX()       "+item.getX());
		// On views wider than 720 the horizontal position is shifted left by a step per range
		if(viewWidth <= 720 ){
			x = (float) item.getX();
		}else if(viewWidth > 720){
			// Example: width 1080 and getX 0.45 fall in the (0.4, 0.5] band, so x = 0.19 and the
			// marker sits at (int)(1080 * 0.19) = 205 px; a getX above 0.9 matches no band and
			// keeps the 0.01 default.
			if(item.getX()<=0.11){
				x = (float) item.getX(); 
			}else if(item.getX()<=0.2){
				x = (float) (item.getX() - 0.1);
			} else if (item.getX() <= 0.3) {
				x = (float) (item.getX() - 0.15);
			} else if (item.getX() <= 0.4) {
				x = (float) (item.getX() - 0.21);
			} else if (item.getX() <= 0.5) {
				x = (float) (item.getX() - 0.26);
			} else if (item.getX() <= 0.6) {
				x = (float) (item.getX() - 0.31);
			} else if (item.getX() <= 0.7) {
				x = (float) (item.getX() - 0.36);
			} else if (item.getX() <= 0.8) {
				x = (float) (item.getX() - 0.45);
			} else if (item.getX() <= 0.9) {
				x = (float) (item.getX() - 0.5);
			}
		}
		
		// Vertical position ignores item.getY(); with the 300 px strip from setDrawRectF, the
		// marker lands at (int)(300 * 0.22) = 66 px.
		float y = 0.22f;
		String content = item.getText();
		// Every marker gets the fixed "..." label in place of the item's own text; only a type 8
		// item's child text is passed through.
		content = "...";
		if (type == 0) {
			mRlAddPostil.addRight(id, viewWidth, viewHeight, (int)(viewWidth * x), (int)(viewHeight * y));
		} else if (type == 1 || type == 5) {
			mRlAddPostil.addPostilByText(id, type == 1 ? 1 : 0, content, viewWidth, viewHeight, (int)(viewWidth * x), (int)(viewHeight * y), isLeft, isHideDetail);
		} else if (type == 2 || type == 6) {
			mRlAddPostil.addPostilByImg(id, type == 2 ? 1 : 0, item.getItem(), viewWidth, viewHeight, (int)(viewWidth * x), (int)(viewHeight * y), isLeft, isHideDetail);
		} else if (type == 4 || type == 7) {
			mRlAddPostil.addPostilByVoice(id, type == 4 ? 1 : 0, item.getSeconds(), content, viewWidth, viewHeight, (int)(viewWidth * x), (int)(viewHeight * y), isLeft, isHideDetail);
		} else if (type == 8) {
			// Type 8 draws from its child postil, using the same pairing on the child's type and
			// adding the parent's recheck result; a null child or an unmatched child type adds
			// nothing.
			PostilItem childPi = item.getSubPi();
			if (childPi != null) {
				int childType = childPi.getType();
				if (childType == 1 || childType == 5) {
					mRlAddPostil.addFuheByText(id, content, childPi.getText(), childType == 1 ? 1 : 0, item.getRecheckResult(), viewWidth, viewHeight, (int)(viewWidth * x), (int)(viewHeight * y));
				} else if (childType == 2 || childType == 6) {
					mRlAddPostil.addFuheByImg(id, content, childPi.getItem(), childType == 2 ? 1 : 0, item.getRecheckResult(), viewWidth, viewHeight, (int)(viewWidth * x), (int)(viewHeight * y));
				} else if (childType == 4 || childType == 7) {
					mRlAddPostil.addFuheByVoice(id, content, childPi.getText(), childPi.getSeconds(), childType == 4 ? 1 : 0, item.getRecheckResult(), viewWidth, viewHeight, (int)(viewWidth * x), (int)(viewHeight * y));
				}
			}
		}
	}
	
	/**
	 * Caches a row's child views; boundItem records which PostilItem the row was last bound to,
	 * for the async image check in getView.
	 */
	class ViewHolder {
		TextView kk_tv_homework_title, kk_tv_homework_source;
		ImageView kk_iv_homework_img;
		LinearLayout kk_ll_select_postil, kk_ll_delete_postil;
		AddPostilRelativeLayout1 kk_rl_addpostil;
		PostilItem boundItem;
	}
	
	/**
	 * Sends a DELETE for markId under tid while a loading indicator is shown; the callback closes
	 * the indicator in every case.
	 */
	private void deletePostil(int markId, int tid, final Handler uiHanlder, final int position){
		CommonUtils.showLoading(mContext);
		RequestParams params = new RequestParams();
		String url = String.format("https://service.example/kkServer20/teacher/markset?markId=%s&tid=%s", markId, tid);
		Logger.i(url);
		HttpControl.getInstance().requestJson(HttpControl.Method.DELETE, url, params, new HttpControl.JsonResponseListener() {
			
			@Override
			public void onResult(int statusCode, JSONObject jsonObject) {
				CommonUtils.closeLoading();
				// A null body gives the network-error toast; a missing errorCode reads as -1 and
				// counts as failure, and only 0 posts the message, so the handler never hears of
				// failures.
				if(jsonObject == null){
					CommonUtils.showToast(R.string.kk_net_error);
				}else{
					int code = jsonObject.optInt("errorCode", -1);
					if(code == 0){
						Message msg = new Message();
						msg.what = 2;
						Bundle bundle = new Bundle();
						bundle.putInt("position", position);
						msg.setData(bundle);
						uiHanlder.sendMessage(msg);
						CommonUtils.showToast(R.string.kk_remove_postil_succ);
					}else{
						CommonUtils.showToast(R.string.kk_remove_postil_failed);
					}
				}
			}
		});
	}
	
	/**
	 * POSTs imgId and the x/y position as parameters to attach postil markId to tid; result
	 * handling mirrors deletePostil, except that the success message carries no data.
	 */
	private void selectPostil(int tid, int markId, float postilX, float postilY, int imgId, final Handler uiHanlder){
		CommonUtils.showLoading(mContext);
		RequestParams params = new RequestParams();
		params.put("imgId", imgId);
		params.put("x", Float.valueOf(postilX));
		params.put("y", Float.valueOf(postilY));
		String url = String.format("https://service.example/kkServer20/homework/teacher/%s/mark/%s", tid, markId);
		Logger.i(url);
		HttpControl.getInstance().requestJson(HttpControl.Method.POST, url, params, new HttpControl.JsonResponseListener() {
			
			@Override
			public void onResult(int statusCode, JSONObject jsonObject) {
				CommonUtils.closeLoading();
				if(jsonObject == null){
					CommonUtils.showToast(R.string.kk_net_error);
				}else{
					int code = jsonObject.optInt("errorCode", -1);
					if(code == 0){
						Message msg = new Message();
						msg.what = 3;
						uiHanlder.sendMessage(msg);
						CommonUtils.showToast(R.string.kk_select_postil_succ);
					}else{
						CommonUtils.showToast(R.string.kk_select_postil_failed);
					}
				}
			}
		});
	}

}
