/*
 * Shows the teacher's list of unfinished reports in a pull-to-refresh list, or a prompt panel when
 * there is nothing to show. fillData picks the starting state: it reuses the CheckHomeworkManager
 * cached list, starts a network load, or shows an offline or audit prompt. Every load goes through
 * getUnFinishedData with an action code: 0 is the first load, 1 is pull-to-refresh, 2 is
 * load-more. Its callback merges rows into mListReport and hands the list to setAdapter, which
 * either rebuilds the adapter or calls noData. Other classes can post delete and refresh messages
 * through the static mHandler while the view exists.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.ReportAdapter;
import com.kk.modmodo.teacher.bean.ReportItem;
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

public class ReportFragment extends BaseFragment implements View.OnClickListener,
		XListView.IXListViewListener {

	private LinearLayout mLlPrompt;
	private ImageView mIvPrompt;
	private TextView mTvPrompt;
	private XListView mLvReport;
	private TextView mTvHistoryReport;

	/**
	 * Shared with CheckHomeworkManager. fillData takes this list from the manager, so edits made
	 * here also change the manager's cached copy.
	 */
	private ArrayList<ReportItem> mListReport;
	private CheckHomeworkManager mCheckHomeworkManager;
	/**
	 * Static so outside code can reach this fragment's mUiHandler. It is set at the end of
	 * onCreateView and cleared in onDestroyView, so posting is only possible while the view
	 * exists.
	 */
	public static Handler mHandler;
	/**
	 * Holds the scroll position captured when scrolling stops. setAdapter restores it after a
	 * load-more, because installing a new adapter would otherwise jump the list back to the top.
	 */
	private int mFirstVisiblePosition;
	private int mScrollTop;
	/**
	 * Page size sent as requestCount. A reply shorter than this marks the end of the data.
	 */
	private final int mPageCount = 10;
	/**
	 * Cleared when a page comes back with fewer than mPageCount rows. onLoadMore checks it and
	 * skips the request when it is false.
	 */
	private boolean isMoreData = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mCheckHomeworkManager = CheckHomeworkManager.getInstance();
		mViewFragment = inflater.inflate(R.layout.kk_fragment_report,
				container, false);
		initView();
		fillData();
		// Assigned after initView and fillData, so any handler message arrives after the views
		// have been looked up.
		mHandler = mUiHandler;
		return mViewFragment;
	}

	private void fillData() {
		// Reports are loaded only when status is 4 or assess is 2. Any other combination shows the
		// audit prompt, which cannot be clicked.
		if (PersonalManager.getInstance().getStatus() == 4
				|| PersonalManager.getInstance().getAssess() == 2) {
			mListReport = mCheckHomeworkManager.getListReport();
			// A true cache flag means an earlier successful load already filled the manager's
			// list, so it is shown without a request.
			if (mCheckHomeworkManager.isCacheReport()) {
				setAdapter(mListReport, 0);
			} else {
				if (CommonUtils.isNetworkAvailable()) {
					getUnFinishedData(0, 0);
				} else {
					// The final true keeps the prompt clickable, so tapping it retries through
					// onClick.
					noData(R.string.kk_net_error, R.drawable.kk_no_net, true,
							true);
				}
			}
		} else {
			noData(R.string.kk_audit_underway, R.drawable.kk_audit_underway,
					true, false);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mHandler = null;
	}

	private void initView() {
		mLvReport = (XListView) mViewFragment.findViewById(R.id.kk_lv_report);
		mLvReport.setPullRefreshEnable(true);
		mLvReport.setPullLoadEnable(true);
		setOnScrollListener();
		mLvReport.setXListViewListener(this);
		mTvHistoryReport = (TextView) mViewFragment
				.findViewById(R.id.kk_tv_history_report);
		CommonUtils.setRightBtTextColor(mTvHistoryReport);
		mTvHistoryReport.setOnClickListener(this);
		setOnItemClickListener();
		mLlPrompt = (LinearLayout) mViewFragment
				.findViewById(R.id.kk_ll_prompt);
		mLlPrompt.setOnClickListener(this);
		mIvPrompt = (ImageView) mViewFragment.findViewById(R.id.kk_iv_prompt);
		mTvPrompt = (TextView) mViewFragment.findViewById(R.id.kk_tv_prompt);
	}

	private void setOnScrollListener() {
		mLvReport.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					mFirstVisiblePosition = mLvReport
							.getFirstVisiblePosition();
					View v = mLvReport.getChildAt(0);
					// Saves the pixel offset of the top child, so a partly scrolled first row is
					// restored exactly rather than snapped to its edge.
					mScrollTop = (v == null) ? 0 : v.getTop();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void setOnItemClickListener() {
		mLvReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions are one ahead of data indices: position 1 opens
				// mListReport.get(0).
				ReportItem item = mListReport.get(position - 1);
				ActivityControl.getInstance().startSingleHomeworkActivity(
						getActivity(), item.getName(), item.getId(),
						item.getSubjectId(), item.getTextbook());
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (mLlPrompt == v) {
			if (CommonUtils.isNetworkAvailable()) {
				getUnFinishedData(0, 0);
			} else {
				noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
			}
		} else if (mTvHistoryReport == v) {
			// This check requires both conditions, while fillData needs only one of them. A
			// teacher who passes only one sees the list but gets a toast here instead of the
			// history screen.
			if (PersonalManager.getInstance().getStatus() == 4 &&
				PersonalManager.getInstance().getAssess() == 2){
				ActivityControl.getInstance().startHistoryReportActivity(
					getActivity());
			} else {
				CommonUtils.showToast("暂无报告");
			}
		}
	}

	/**
	 * localCount is the number of rows already held and acts as the paging offset; load-more
	 * passes mListReport.size(). Action 0 also switches the screen to a non-clickable loading
	 * prompt while the request runs.
	 */
	private void getUnFinishedData(int localCount, final int action) {
		if (action == 0) {
			noData(R.string.kk_loading, 0, false, false);
		}
		int tid = PersonalManager.getInstance().getUserInfo().getId();
		String url = String
				.format("https://server.example/kkServer20/homework/teacher/%s/report/unfinished",
						tid);
		url += "?localCount=" + localCount + "&requestCount=" + mPageCount;
		HttpControl.getInstance().requestJson(url,
				new HttpControl.JsonResponseListener() {
					@Override
					public void onResult(int statusCode, JSONObject jsonObject) {
						// Stops handling the result once isFinishing() reports true, so views are
						// not touched after the fragment goes away.
						if (isFinishing()) {
							return;
						}
						try {
							// A missing errorCode defaults to -1 and is treated as a failure,
							// which leads to setAdapter(null, ...).
							int errorCode = jsonObject.optInt("errorCode", -1);
							if (errorCode == 0) {
								JSONArray ja = jsonObject
										.optJSONObject("content")
										.optJSONArray("reports");
								List<ReportItem> list = new ArrayList<ReportItem>();
								int listSize = 0;
								if (ja != null) {
									listSize = ja.length();
									for (int i = 0; i < listSize; i++) {
										ReportItem item = new ReportItem();
										JSONObject jsonItem = ja.getJSONObject(i);
										item.setId(jsonItem.optInt("reportId"));
										item.setOutTime(jsonItem.optBoolean("outTime"));
										item.setSubjectId(jsonItem.optInt("subjectId"));
										JSONObject childJo = jsonItem.optJSONObject("child");
										item.setTextbook(CommonUtils.getTextbook(childJo.optString("txBooks"), childJo.optString("textbook")));
										item.setHomeworkNum(jsonItem.optInt("orderCount"));
										item.setEmphasisNum(jsonItem.optInt("keyPartCount"));
										JSONObject jsonChild = jsonItem.optJSONObject("child");
										item.setAvatar(jsonChild.optString("avatar")); // 学生头像
										item.setName(jsonChild.optString("lastName") + jsonChild.optString("firstName"));
										item.setGrade(PersonalManager.getInstance().gradeInt2Str(jsonChild.optInt("grade")));
										list.add(item);
									}
								}
								
								// A refresh replaces the held rows. The other actions append, so a
								// load-more with offset 10 adds the next page after the first ten.
								if (action == 1) {
									mListReport.clear();
									mListReport.addAll(list);
								} else if (action == 2 && listSize > 0) {
									mListReport.addAll(list);
								} else {
									mListReport.addAll(list);
								}
								
								mCheckHomeworkManager.setCacheReport(true);
								// Example: a load returning 10 rows keeps isMoreData true; a load
								// returning 7 rows sets it false, so the next load-more only shows
								// a toast.
								if (listSize >= mPageCount) {
									isMoreData = true;
								} else {
									isMoreData = false;
								}
								// An empty load-more leaves the adapter alone: it only shows a
								// toast and stops the loading footer.
								if (action == 2 && listSize == 0) {
									CommonUtils.showToast(R.string.kk_no_more_data);
									onLoad();
								} else {
									setAdapter(mListReport, action);
								}
							} else {
								setAdapter(null, action);
							}
						} catch (Exception e) {
							Logger.d("ReportFragement getUnFinishedData Exception:" + e.getMessage());
							setAdapter(null, action);
						}
					}
				});
	}

	/**
	 * A null list means the request failed; an empty list means there are no reports. For action 0
	 * these two cases lead to different prompts. For refresh and load-more, only an empty refresh
	 * result shows the empty prompt; anything else that is not a filled list shows a failure
	 * toast.
	 */
	private void setAdapter(List<ReportItem> list, int action) {
		// Only refresh and load-more started the list's header or footer animation, so only they
		// need onLoad to stop it.
		if (action != 0) {
			onLoad();
		}
		if (action == 0) {
			if (list != null && list.size() > 0) {
				createAdapter(list);
			} else {
				if (list == null) {
					loadFail();
				} else {
					noData(R.string.kk_no_report, R.drawable.kk_no_history_report,	true, true);
				}
			}
		} else {
			if (list != null && list.size() > 0) {
				createAdapter(list);
				// Only load-more restores the saved scroll position, so the newly appended rows
				// appear below where the user was reading.
				if (action == 2) {
					mLvReport.setSelectionFromTop(mFirstVisiblePosition,
							mScrollTop);
				}
			} else {
				if (list != null && list.size() == 0 && action == 1) {
					noData(R.string.kk_no_report, R.drawable.kk_no_history_report,	true, true);
				} else {
					CommonUtils.showToast(R.string.kk_get_failed);
				}
			}

		}
	}

	private void loadFail() {
		noData(R.string.kk_net_error1, R.drawable.kk_no_net, true, true);
	}

	private void createAdapter(List<ReportItem> list) {
		mLvReport.setVisibility(View.VISIBLE);
		mLlPrompt.setVisibility(View.GONE);
		mLvReport.setAdapter(new ReportAdapter(getActivity(), list));
	}

	/**
	 * Hides the list and shows the prompt. enabled decides whether tapping the prompt retries.
	 * When imgShow is false the image is made INVISIBLE, so it keeps its space in the layout.
	 */
	private void noData(int strId, int imgId, boolean imgShow, boolean enabled) {
		mLvReport.setVisibility(View.GONE);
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

	/**
	 * 更新刷新时间、关闭下拉、加载动画
	 */
	private void onLoad() {
		mLvReport.setRefreshTime(CommonUtils.formatDate(System.currentTimeMillis()));
		mLvReport.stopRefresh();
		mLvReport.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		getUnFinishedData(0, 1);
	}

	@Override
	public void onLoadMore() {
		// Example: after a 7-row page isMoreData is false, so pulling up only shows the toast and
		// stops the footer without a request.
		if (!isMoreData) {
			CommonUtils.showToast(R.string.kk_no_more_data);
			onLoad();
		} else {
			getUnFinishedData(mListReport.size(), 2);
		}
	}

	private Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// arg1 carries the id of the report to remove. Only the first matching row is removed,
			// and the list is redrawn as a first load, so removing the last row shows the empty
			// prompt.
			case 1: // 删除
				if (mListReport != null) {
					int reportId = msg.arg1;
					for (int i = 0; i < mListReport.size(); i++) {
						if (reportId == mListReport.get(i).getId()) {
							mListReport.remove(i);
							setAdapter(mListReport, 0);
							break;
						}
					}
				}
				break;
			case 2: // 刷新
				getUnFinishedData(0, 1);
				break;
			default:
				break;
			}
		}

	};
}
