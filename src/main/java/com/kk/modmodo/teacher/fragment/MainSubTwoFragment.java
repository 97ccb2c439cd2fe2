/*
 * Shows a teacher's pool of public homework orders in a pull-to-refresh list, loaded page by page
 * from the server, with group header rows inserted where the group changes. fillData runs when the
 * tab becomes visible. It either reuses the list cached in CheckHomeworkManager or requests the
 * first page. Pull-down, pull-up, tapping the prompt and hiding the tab all go through
 * getPublicData, whose callback merges rows into mListPublic (taken from
 * CheckHomeworkManager.getListPublic() and changed in place) and hands them to setAdapter.
 * mHandler lets other code ask for a redraw while the view exists, and the scroll position saved
 * when scrolling stops is restored after the list is redrawn.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.HomeworkAdapterA;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.markmao.pulltorefresh.widget.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class MainSubTwoFragment extends BaseFragment implements View.OnClickListener, XListView.IXListViewListener {
	// Static, so all instances share it; it makes fillData load only once until onDestroyView
	// clears it.
	public static boolean isLoadData = false;

	private XListView mLvHomework;
	private LinearLayout mLlPrompt;
	private ImageView mIvPrompt;
	private TextView mTvPrompt;
	private HomeworkAdapterA mAdapter;
	private ArrayList<HomeworkItem> mListPublic;
	// Page size sent as requestCount; a reply with fewer orders than this marks the end of the
	// data.
	private final int mPageCount = 20;
	// Static reference to mUiHandler, set in onCreateView and cleared in onDestroyView, so code
	// elsewhere can post message 1 to redraw the list only while the view exists.
	public static Handler mHandler;
	// Cleared when a page returns fewer than mPageCount orders; onLoadMore then only shows a toast
	// instead of requesting.
	private boolean isMoreData = true;
	// Top offset of the first visible child, saved with mFirstVisiblePosition when scrolling stops
	// and used to restore the position after a redraw.
	private int mScrollTop;
	private int mFirstVisiblePosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mViewFragment = inflater.inflate(R.layout.kk_fragment_main_sub_two, container, false);
		initView();
		mHandler = mUiHandler;
		return mViewFragment;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Loading waits until the view is inflated, since fillData touches the views; any hide, or
		// a visible call before onCreateView, goes to stopVoice instead.
		if (isVisibleToUser&&mViewFragment!=null) {
			fillData();
		} else {
			stopVoice();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void fillData() {
		// Unless status is 4 or assess is 2, only the audit prompt is shown, with clicks disabled
		// so it cannot trigger a request.
		if (PersonalManager.getInstance().getStatus() != 4&&PersonalManager.getInstance().getAssess()!=2) {
			noData(R.string.kk_audit_underway, R.drawable.kk_audit_underway, true, false);
		}else if (!isLoadData) {
			isLoadData = true;
			boolean isCacheData = CheckHomeworkManager.getInstance().isCachePublic();
			mListPublic = CheckHomeworkManager.getInstance().getListPublic();
			// A cached list is shown without a request; otherwise the first page is fetched, or
			// the retryable network-error prompt appears when offline.
			if (isCacheData) {
				setAdapter(mListPublic, 0);
			} else {
				if (CommonUtils.isNetworkAvailable()) {
					getPublicData(0, 0);
				} else {
					noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mAdapter != null) {
			mAdapter.release();
		}
		mHandler = null;
		isLoadData = false;
	}

	// Stops adapter playback, then re-requests the first page as a refresh that replaces
	// mListPublic; nothing happens before an adapter exists.
	public void stopVoice() {
		if (mAdapter != null) {
			mAdapter.stop();
			getPublicData(0, 1);
		}
	}

	private void initView() {
		mLvHomework = (XListView) mViewFragment.findViewById(R.id.kk_lv_homework);
		mLvHomework.setPullLoadEnable(true);
		mLvHomework.setPullRefreshEnable(true);
		mLvHomework.setXListViewListener(this);
		setOnItemClickListener();
		setOnScrollListener();
		mLlPrompt = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_prompt);
		mLlPrompt.setOnClickListener(this);
		mIvPrompt = (ImageView) mViewFragment.findViewById(R.id.kk_iv_prompt);
		mTvPrompt = (TextView) mViewFragment.findViewById(R.id.kk_tv_prompt);
	}

	private void setOnItemClickListener() {
		mLvHomework.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Adapter indices are one less than the positions reported here, so position 0
				// never opens an item and the count check guards the end.
				int tempPos = position - 1;
				if (tempPos >= 0 && tempPos < mAdapter.getCount()) {
					HomeworkItem item = (HomeworkItem) mAdapter.getItem(tempPos);
					if (item != null) {
						HomeworkItem currItem = CheckHomeworkManager.getInstance().getCurrHomeworkItem();
						// With no current homework item the tapped one opens directly; with one
						// present it opens only when the user's OgnId is nonzero, otherwise the
						// check dialog is shown.
						if (currItem == null) {
							ActivityControl.getInstance().startCheckHomeworkActivity(getActivity(), item, false);
						} else {
							if (PersonalManager.getInstance().getUserInfo().getOgnId() != 0) {
								ActivityControl.getInstance().startCheckHomeworkActivity(getActivity(), item, false);
							} else {
								CheckHomeworkManager.getInstance().showCheckDialog(getActivity(), false);
							}
						}
					}
				}
			}
		});
	}

	private void setOnScrollListener() {
		mLvHomework.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only the idle state records position, so the saved values reflect where the user
				// stopped; a missing first child gives offset 0.
				if (scrollState == SCROLL_STATE_IDLE) {
					mFirstVisiblePosition = mLvHomework.getFirstVisiblePosition();
					View firstChild = mLvHomework.getChildAt(0);
					mScrollTop = (firstChild != null) ? firstChild.getTop() : 0;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
	}
	
	@Override
	public void onClick(View v) {
		// The prompt is clickable only when noData enabled it, so this retry runs just from the
		// error and empty prompts.
		if (v == mLlPrompt) {
			if (CommonUtils.isNetworkAvailable()) {
				getPublicData(0, 0);
			}else{
				noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
			}
		}
	}
	
	// action: 0 first load, 1 refresh, 2 load more
	private void getPublicData(int localCount, int action){
		// Only a first load swaps the list for the loading prompt; refresh and load-more keep the
		// list visible under the pull indicators.
		if(action==0){
			noData(R.string.kk_loading, 0, false, false);
		}
		int tid = PersonalManager.getInstance().getUserInfo().getId();
		// The teacher id fills the path, and localCount tells the server how many orders are
		// already held, so load-more gets the next mPageCount after them.
		String url = String.format("https://homework.example/kkServer20/homework/teacher/%s/orders/pool", Integer.valueOf(tid));
		url = url+"?localCount="+localCount+"&requestCount="+mPageCount;
		HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
			@Override
			public void onResult(int statusCode, JSONObject jsonObject) {
				// Nothing is touched when isFinishing() reports true, since the reply may arrive
				// after the screen is gone.
				if (!isFinishing()) {
					try {
						// A missing errorCode counts as -1, a failure; a missing content object
						// throws inside the try and is handled like a failed reply.
						int errorCode = jsonObject.optInt("errorCode", -1);
						if (errorCode == 0) {
							JSONObject content = jsonObject.optJSONObject("content");
							JSONArray jsonArray = content.optJSONArray("orders");
							List<HomeworkItem> list = new ArrayList<HomeworkItem>();
							int listSize = 0;
							// listSize counts server orders only, before headers are added, and
							// drives isMoreData and the empty load-more check.
							if(jsonArray!=null){
								listSize = jsonArray.length();
								for (int i = 0; i < listSize; i++) {
									JSONObject jsonItem = jsonArray.getJSONObject(i);
									HomeworkItem item = CheckHomeworkManager.getInstance().getItemByJson(jsonItem, getActivity());
									list.add(item);
								}
							}
							// insert a group header item (type 1) wherever the group changes
							if(list.size()>0){
								String groupStr = list.get(0).getGroupInfo();
								// On load-more a header is added only when the first new group
								// differs from the last row already shown, so a group split across
								// pages keeps a single header.
								if(action==2){
									if (groupStr!=null&&!groupStr.equals(mListPublic.get(mListPublic.size() - 1).getGroupInfo())) {
										list.add(0, new HomeworkItem(1, groupStr));
									}
								}else{
									list.add(0, new HomeworkItem(1, groupStr));
								}
								// Inserting at i pushes the current item to i+1, where it then
								// matches groupStr, so each group gets one header; e.g. groups
								// A,A,B become H(A),A,A,H(B),B. Once groupStr is null no further
								// headers are inserted.
								for (int i = 1; i < list.size(); i++) {
									HomeworkItem item = list.get(i);
									if (groupStr!=null&&!groupStr.equals(item.getGroupInfo())) {
										groupStr = item.getGroupInfo();
										list.add(i, new HomeworkItem(1, groupStr));
									}
								}
							}
							// Refresh replaces the list contents in place; first load and
							// load-more append to it.
							if(action==1){
								mListPublic.clear();
								mListPublic.addAll(list);
							}else if(action==2&&listSize>0){
								mListPublic.addAll(list);
							}else{
								mListPublic.addAll(list);
							}
							CheckHomeworkManager.getInstance().setCachePublic(true);
							// A full page of 20 suggests more remain; e.g. 13 orders stops further
							// load-more requests.
							if(listSize>=mPageCount){
								isMoreData = true;
							}else{
								isMoreData = false;
							}
							// An empty load-more page only stops the indicators and keeps the
							// current adapter.
							if(action==2&&listSize==0){
								CommonUtils.showToast(R.string.kk_no_more_data);
								onLoad();
							}else{
								setAdapter(mListPublic, action);
							}
						}else{
							setAdapter(null, action);
						}
					} catch (Exception e) {
					    Logger.d("MainFragment getUnFinishedData Exception:"+e.getMessage());
						setAdapter(null, action);
					}
				}
			}
		});
	}
	
	private void setAdapter(List<HomeworkItem> list, int action) {
	    // Refresh and load-more stop the pull indicators whatever the outcome.
	    if(action!=0){
	    	onLoad();
	    }
		// A null list means the request failed and shows the retryable error prompt; an empty one
		// shows the no-homework prompt.
		if(action==0){
			if (list != null && list.size()>0) {
				createAdapter(list);
			}else if(list==null){
				loadFail();
			}else {
				noData(R.string.kk_homework_no_unfinish, R.drawable.kk_homework_no_unfinish, true, true);
			}
		}else{
			if (list != null&&list.size()>0) {
				createAdapter(list);
				// The adapter is rebuilt, so for load-more the position saved at the last idle
				// scroll is restored to keep the user's place.
				if(action==2){
					mLvHomework.setSelectionFromTop(mFirstVisiblePosition, mScrollTop);
				}
			}else if(list!=null&&list.size()==0&&action==1){
				noData(R.string.kk_homework_no_unfinish, R.drawable.kk_homework_no_unfinish, true, true);
				setTwoTabText(0);
			}else {
				CommonUtils.showToast(R.string.kk_get_failed);
			}
		}
	}
	
	// Swaps the prompt for the list, publishes the public count that CheckHomeworkManager computes
	// from the list, and binds a new adapter to it.
	private void createAdapter(List<HomeworkItem> list){
		mLvHomework.setVisibility(View.VISIBLE);
		mLlPrompt.setVisibility(View.GONE);
	    int unfinishNum = CheckHomeworkManager.getInstance().getPublicNum(list);
	    setTwoTabText(unfinishNum);
	    mAdapter = new HomeworkAdapterA(getActivity(), list, mLvHomework);
		mLvHomework.setAdapter(mAdapter);
	}
	
	private void setTwoTabText(int unfinishNum){
		CheckHomeworkManager.getInstance().getPublicCount();
	    // Stores the count and, when this fragment sits inside a MainFragment, updates that
	    // fragment's number too.
	    CheckHomeworkManager.getInstance().setPublicCount(unfinishNum);
	    Fragment fragment = getParentFragment();
		if(fragment!=null&&fragment instanceof MainFragment){
			MainFragment mainFragment = (MainFragment)fragment;
			mainFragment.setPublicNum(unfinishNum);
		}
	}
	private void loadFail(){
		noData(R.string.kk_net_error1, R.drawable.kk_no_net, true, true);
	}
	
	// Hides the list and shows the prompt; enabled decides whether tapping the prompt retries, and
	// a hidden image stays INVISIBLE so the layout keeps its space.
	private void noData(int strId, int imgId, boolean imgShow, boolean enabled) {
		mLvHomework.setVisibility(View.GONE);
		mLlPrompt.setVisibility(View.VISIBLE);
		mLlPrompt.setEnabled(enabled);
		mTvPrompt.setText(strId);
		if (imgShow) {
			mIvPrompt.setVisibility(View.VISIBLE);
			mIvPrompt.setImageResource(imgId);
		} else {
			mIvPrompt.setVisibility(View.INVISIBLE);
		}
	}
	
	private Handler mUiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 redraws after outside changes: an emptied list switches to the no-homework
			// prompt, otherwise the adapter is notified and the saved scroll position restored.
			case 1:
				if (mListPublic!=null&&mAdapter!=null&&mLvHomework!=null) {
					if(mListPublic.size()==0){
						setAdapter(mListPublic, 0);
					}else{
						mAdapter.notifyDataSetChanged();
						mLvHomework.setSelectionFromTop(mFirstVisiblePosition, mScrollTop);
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	// Stamps the current time as the refresh time and ends both the pull-down and pull-up
	// indicators.
	private void onLoad() {
		mLvHomework.setRefreshTime(CommonUtils.formatDate(System.currentTimeMillis()));
		mLvHomework.stopRefresh();
		mLvHomework.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		getPublicData(0, 1);
	}

	@Override
	public void onLoadMore() {
		if(!isMoreData){
			CommonUtils.showToast(R.string.kk_no_more_data);
			onLoad();
		}else{
			// localCount counts only real orders, skipping type 1 headers, so the server offset
			// matches; e.g. H(A),A,A,H(B),B gives 3.
			int localSize = 0;
			for (HomeworkItem item : mListPublic) {
				if(item.getType()!=1){
					localSize++;
				}
			}
			getPublicData(localSize, 2);
		}
	}
}
