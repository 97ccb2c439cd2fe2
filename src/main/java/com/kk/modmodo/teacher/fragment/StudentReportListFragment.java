/*
 * Shows one student's reports as a paged list grouped by month, loading JSON from an HTTP endpoint
 * keyed by the student's uid. The initial load, pull-to-refresh and load-more all go through
 * getReportData, told apart by an action code. Each month that has weeks is flattened into a
 * header item followed by its week items, and the result feeds a new adapter over the shared
 * mListStudentReport. mLoadedMonthCount is the paging offset, and isMoreData decides whether
 * load-more requests anything. A static handler lets other classes post a message that updates a
 * count shown in a list row.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.StudentReportListAdapter;
import com.kk.modmodo.teacher.bean.StudentReportItem;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.markmao.pulltorefresh.widget.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class StudentReportListFragment extends BaseFragment implements View.OnClickListener, XListView.IXListViewListener {
	
	private ImageButton mIbBack;
	
	private LinearLayout mLlPrompt;
	private TextView mTvPrompt;
	private ImageView mIvPrompt;
	
	private XListView mLvHomework;
	
	// Sent as requestCount and compared with the number of months returned, so a page is counted
	// in months, not rows.
	private final int mPageCount = 10;
	// Set false when a page returns fewer than mPageCount months; onLoadMore then only shows a
	// toast instead of sending a request.
	private boolean isMoreData = true;
	
	// Saved when scrolling stops and restored after load-more replaces the adapter, so the user
	// stays at the same row.
	private int mScrollTop;
	private int mFirstVisiblePosition;
	
	private int mUid;
	private String mName;
	private String mTextbook;
	private String mGrade;
	
	private StudentReportListAdapter mStudentReportAdapter;
	
	private ArrayList<StudentReportItem> mListStudentReport;
	
	// Counts every entry in the data array, including months skipped for having no weeks. Refresh
	// and the initial load reset it; load-more adds to it.
	private int mLoadedMonthCount;
	
	// Assigned in onCreateView and cleared in onDestroyView only if it still points to this
	// instance's handler.
	public static Handler mHandler;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Bundle bundle = getArguments();
		if(bundle != null) {
			mUid = bundle.getInt("data");
			mName = bundle.getString("data1");
			mTextbook = bundle.getString("data2");
			mGrade = bundle.getString("data3");
		}
		mViewFragment = inflater.inflate(R.layout.kk_fragment_student_report_list, container, false);
		initView();
		fillData();
		// Published only after initView, so a posted message always finds mLvHomework set.
		mHandler = mUiHandler;
		return mViewFragment;
	}
	
	private void fillData() {
		// The list must exist before getReportData, because the response callback adds to it.
		mListStudentReport = new ArrayList<StudentReportItem>();
		if(CommonUtils.isNetworkAvailable()) {
			getReportData(0, 0);
		} else {
			noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
		}
	}
	
	private void initView() {
		TextView tvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
		tvTitle.setText(mName + "的学情报告");
		mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
		mIbBack.setOnClickListener(this);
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
				// position 0 is the pull-to-refresh header
				int tempPos = position - 1;
				// The bounds check also rejects the load-more footer's position past the last
				// item.
				if (tempPos >= 0 && tempPos < mStudentReportAdapter.getCount()) {
					StudentReportItem item = (StudentReportItem) mStudentReportAdapter.getItem(tempPos);
					ActivityControl.getInstance().startSearchReportDetailActivity(getActivity(), mUid, -1, mTextbook, mName,
							mGrade + " " + mTextbook, item);
				}
			}
		});
	}
	
	private void setOnScrollListener() {
		mLvHomework.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					mFirstVisiblePosition = mLvHomework.getFirstVisiblePosition();
					View v = mLvHomework.getChildAt(0);
					// The first child's top is negative when it is partly scrolled off; for
					// example, -30 restores the row shifted up by 30 pixels.
					mScrollTop = (v == null) ? 0 : v.getTop();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int first, int vCount, int tCount) {
				return;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Tapping the prompt retries the initial load, but only when the network is available.
		if(v == mLlPrompt) {
			if(CommonUtils.isNetworkAvailable()) {
				getReportData(0, 0);
			} else {
				noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
			}
		} else if(v == mIbBack) {
			FragmentControl.getInstance().goBack(getActivity());
		}
	}
	
	/**
	 * action: 0 = initial load, 1 = pull refresh, 2 = load more
	 */
	private void getReportData(final int localCount, final int action) {
		// Only the initial load covers the list with a loading prompt; refresh and load-more keep
		// the list visible while the XListView shows its own indicator.
		if (action == 0) {
			noData(R.string.kk_loading, 0, false, false);
		}
		String url = String.format("https://server.example/kkServer20/homework/report/overall/user/%s", mUid);
		// After 10 months are loaded, load-more sends localCount=10&requestCount=10.
		String reqUrl = url + "?localCount=" + localCount + "&requestCount=" + mPageCount;
		HttpControl.getInstance().requestJson(reqUrl, new HttpControl.JsonResponseListener() {
			@Override
			public void onResult(int statusCode, JSONObject response) {
				// The response is ignored once isFinishing() reports true.
				if(!isFinishing()) {
					try {
						// A missing errorCode defaults to -1 and is handled as a failure.
						int errorCode = response.optInt("errorCode", -1);
						if (errorCode == 0) {
							JSONObject jo = response.optJSONObject("content");
							// If content is missing, jo is null and the exception goes to the
							// catch below, which reports a failure.
							JSONArray ja = jo.optJSONArray("data");
							List<StudentReportItem> list = new ArrayList<StudentReportItem>();
							int listSize = 0;
							if (ja != null) {
								listSize = ja.length();
								for (int i = 0; i < listSize; i++) {
									JSONObject jsonItem = ja.getJSONObject(i);
									JSONArray weekJa = jsonItem.optJSONArray("weekly");
									// A month with a missing or empty weekly array adds no rows
									// but still counts in listSize.
									if(weekJa != null && weekJa.length() > 0) {
										// month header item
										StudentReportItem item = new StudentReportItem();
										int year = jsonItem.optInt("year");
										int month = jsonItem.optInt("month");
										item.setYear(year);
										item.setMonth(month);
										// Type 1 marks a month header; week items never set a type
										// here.
										item.setType(1);
										list.add(item);
										for (int j = 0; j < weekJa.length(); j++) {
											StudentReportItem weekItem = new StudentReportItem();
											JSONObject weekJo = weekJa.optJSONObject(j);
											String startDate = weekJo.optString("startDate");
											weekItem.setStartDate(CommonUtils.formatDate(startDate));
											String endDate = weekJo.optString("endDate");
											weekItem.setEndDate(CommonUtils.formatDate(endDate));
											weekItem.setOrderCountAll(weekJo.optInt("orderCountAll"));
											weekItem.setScore(weekJo.optString("score"));
											weekItem.setWeek(weekJo.optInt("week"));
											weekItem.setYear(year);
											weekItem.setMonth(month);
											list.add(weekItem);
										}
									}
								}
							}
							// Refresh replaces the whole list and restarts the offset from this
							// page.
							if(action == 1) {
								mListStudentReport.clear();
								mListStudentReport.addAll(list);
								mLoadedMonthCount = listSize;
							} else {
								if(action == 2 && listSize > 0) {
									mListStudentReport.addAll(list);
								} else {
									mListStudentReport.addAll(list);
								}
								// Load-more accumulates the offset: 10 months, then 4 more, gives
								// 14.
								mLoadedMonthCount = (action == 2) ? mLoadedMonthCount + listSize : listSize;
							}
							// A full page means more may exist: 10 months returned keeps paging
							// on, 7 turns it off.
							if (listSize >= mPageCount) {
								isMoreData = true;
							} else {
								isMoreData = false;
							}
							// An empty load-more page leaves the adapter alone and only stops the
							// footer.
							if (action == 2 && listSize == 0) {
								CommonUtils.showToast(R.string.kk_no_more_data);
								onLoad();
							} else {
								setAdapter(mListStudentReport, action);
							}
						} else {
							// A null list tells setAdapter the request failed, not that it was
							// empty.
							setAdapter(null, action);
						}
					} catch (Exception e) {
						Logger.d("MainFragment getFinishedData Exception:" + e.getMessage());
						setAdapter(null, action);
					}
				}
			}
		});
	}
	
	private void setAdapter(List<StudentReportItem> list, int action) {
		// Stops the pull header and footer spinners for refresh and load-more.
		if(action != 0) onLoad();
		if(action == 0) {
			// For the initial load, a non-empty list shows the rows, null shows the
			// network-failure prompt, and an empty list shows the no-reports prompt.
			if(list != null && list.size() > 0) {
				createAdapter(list);
			} else if(list == null) {
				loadFail();
			} else {
				noData(R.string.kk_no_history_report, R.drawable.kk_no_history_report, true, true);
			}
		} else {
			if(list != null && list.size() > 0) {
				createAdapter(list);
				if(action == 2) {
					// A new adapter starts at the top, so the saved position is reapplied.
					mLvHomework.setSelectionFromTop(mFirstVisiblePosition, mScrollTop);
				}
			} else if(list != null && list.size() == 0 && action == 1) {
				noData(R.string.kk_no_history_report, R.drawable.kk_no_history_report, true, true);
			} else {
				CommonUtils.showToast(R.string.kk_get_failed);
			}
		}
	}
	
	private void createAdapter(List<StudentReportItem> list) {
		mLvHomework.setVisibility(View.VISIBLE);
		mLlPrompt.setVisibility(View.GONE);
		// A new adapter is built on each call, over the same backing list.
		mStudentReportAdapter = new StudentReportListAdapter(getActivity(), list);
		mLvHomework.setAdapter(mStudentReportAdapter);
	}
	
	private void loadFail() {
		noData(R.string.kk_net_error1, R.drawable.kk_no_net, true, true);
	}
	
	private void noData(int strId, int imgId, boolean visible, boolean clickable) {
		mLvHomework.setVisibility(View.GONE);
		mLlPrompt.setVisibility(View.VISIBLE);
		// Enabling the prompt lets onClick use it as a retry button.
		mLlPrompt.setEnabled(clickable);
		mTvPrompt.setText(strId);
		if(visible) {
			mIvPrompt.setVisibility(View.VISIBLE);
			mIvPrompt.setImageResource(imgId);
		} else {
			// INVISIBLE rather than GONE keeps the image's space, so the text does not shift.
			mIvPrompt.setVisibility(View.INVISIBLE);
		}
	}
	
	private void onLoad() {
		mLvHomework.setRefreshTime(CommonUtils.formatDate(System.currentTimeMillis()));
		mLvHomework.stopRefresh();
		mLvHomework.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		getReportData(0, 1);
	}

	@Override
	public void onLoadMore() {
		// The offset sent to the server is the number of months already loaded, including months
		// with no weeks, because each page counts months, not weeks. For example, 10 months with 4 weeks each
		// give 50 items, so the offset is 10.
		if(!isMoreData) {
			CommonUtils.showToast(R.string.kk_no_more_data);
			onLoad();
		} else {
			// count loaded months
			getReportData(mLoadedMonthCount, 2);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops pending messages so none reach the destroyed views.
		mUiHandler.removeCallbacksAndMessages(null);
		if(mHandler == mUiHandler) {
			mHandler = null;
		}
	}
	
	private Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// In message 1, arg1 is the homework id and arg2 is the new count.
			case 1:
				int homeworkId = msg.arg1;
				int emphasisNum = msg.arg2;
				updateEmphasisNum(homeworkId, emphasisNum);
				break;
			default:
				break;
			}
		}
	};
	
	private void updateEmphasisNum(int homeworkId, int emphasisNum) {
		// Only a row currently attached to the list, tagged with the id as a string, can be found;
		// otherwise nothing changes.
		View target = mLvHomework.findViewWithTag(String.valueOf(homeworkId));
		if(target != null && target instanceof TextView) {
			((TextView)(target)).setText(String.valueOf(emphasisNum));
		}
	}
}
