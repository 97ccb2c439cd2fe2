/*
 * Shows the signed-in teacher's finished homework reports in a pull-to-refresh list. When the list
 * has nothing to show, a prompt panel appears instead, for loading, network failure or no reports.
 * The first load, pull-down refresh and pull-up load-more all go through getUnFinishedData, which
 * parses the server reply into mListReport; setAdapter then picks between rebuilding the adapter,
 * the prompt panel or a toast. Each report becomes a date-range header item (type 1) followed by
 * an item whose map groups students by score level 1 to 5. Load-more asks for the next page by
 * sending how many reports are already held, skipping headers.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.HistoryReportAdapter;
import com.kk.modmodo.teacher.bean.HistoryReportItem;
import com.kk.modmodo.teacher.bean.UserInfo;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.markmao.pulltorefresh.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryReportFragment extends BaseFragment implements
		View.OnClickListener, XListView.IXListViewListener {

	/**
	 * Page size sent as requestCount; a reply with fewer reports than this marks the end of the
	 * data.
	 */
	private final int mPageCount = 10;
	private ImageButton mIbBack;
	private XListView mLvReport;
	private LinearLayout mLlPrompt;
	private ImageView mIvPrompt;
	private TextView mTvPrompt;
	/**
	 * Accumulates header and report items across loads; only a refresh clears it.
	 */
	private ArrayList<HistoryReportItem> mListReport = new ArrayList<HistoryReportItem>();

	private int mFirstVisiblePosition; // 第一个可见项
	private int mScrollTop; // 移动项距离顶部的距离
	private boolean isMoreData = true; // 是否可以上拉加载

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mViewFragment = inflater.inflate(R.layout.kk_fragment_history_report,
				container, false);

		initView();

		// Must run after initView, because noData and the request callbacks use the views it looks
		// up.
		checkNetwork();

		return mViewFragment;
	}

	private void checkNetwork() {
		if (CommonUtils.isNetworkAvailable()) {
			getUnFinishedData(0, 0);
		} else {
			// The panel stays enabled so that tapping it retries through onClick.
			noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
		}
	}

	private void initView() {
		((TextView) mViewFragment.findViewById(R.id.kk_tv_title))
				.setText("历史报告");
		mIbBack = ((ImageButton) mViewFragment.findViewById(R.id.kk_ib_back));
		mIbBack.setOnClickListener(this);

		// 上拉下拉
		mLvReport = (XListView) mViewFragment.findViewById(R.id.kk_lv_report);

		mLvReport.setPullRefreshEnable(true);
		mLvReport.setPullLoadEnable(true);

		// The saved position is needed after load-more, because createAdapter installs a new
		// adapter, which would otherwise leave the list at the top.
		setOnScrollListener();

		mLvReport.setXListViewListener(this);

		mLlPrompt = (LinearLayout) mViewFragment
				.findViewById(R.id.kk_ll_prompt);
		mLlPrompt.setOnClickListener(this);

		mIvPrompt = (ImageView) mViewFragment.findViewById(R.id.kk_iv_prompt);
		mTvPrompt = (TextView) mViewFragment.findViewById(R.id.kk_tv_prompt);
	}

	/**
	 * 当用户拖动时，记录当前第一个可见项的索引值与它距离顶部的距离
	 */
	private void setOnScrollListener() {
		mLvReport.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The position is sampled only when scrolling stops, so it holds the last resting
				// place before a pull-up.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					mFirstVisiblePosition = mLvReport.getFirstVisiblePosition();
					View v = mLvReport.getChildAt(0);
					// With no child views (empty list) the offset defaults to 0.
					mScrollTop = (v == null) ? 0 : v.getTop();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public void onClick(View v) {

		if (v == mLlPrompt) {
			checkNetwork();
		} else if (mIbBack == v) {
			getActivity().finish();
		}

	}

	/**
	 * 获取历史报告数据
	 * action: 0 首次加载, 1 下拉刷新, 2 上拉加载更多
	 */
	private void getUnFinishedData(int localCount, int action) {
		if (action == 0) {
			// Only the first load shows the loading prompt, with the image hidden and the panel
			// disabled so a tap cannot start a second request.
			noData(R.string.kk_loading, 0, false, false);
		}
		int tid = PersonalManager.getInstance().getUserInfo().getId();

		// localCount tells the server how many reports the client already has; after one full page
		// the URL carries localCount=10 and requestCount=10.
		String url = String.format(
				"https://server.example/kkServer20/homework/teacher/%s/finished/report",
				tid) + "?localCount=" + localCount + "&requestCount="
				+ mPageCount;

		HttpControl.getInstance().requestJson(url,
				new HttpControl.JsonResponseListener() {

					@Override
					public void onResult(int statusCode, JSONObject jsonObject) {

						// The reply can arrive after the fragment is finishing; returning here
						// keeps it from touching the views.
						if (isFinishing()) {
							return;
						}

						try {
							// A missing errorCode defaults to -1 and counts as failure:
							// setAdapter(null) shows the failure prompt on a first load, or a
							// toast otherwise.
							if (jsonObject.optInt("errorCode", -1) == 0) {
								JSONObject jsonContent = jsonObject
										.optJSONObject("content");
								JSONArray ja = jsonContent
										.optJSONArray("reports");

								List<HistoryReportItem> list = new ArrayList<HistoryReportItem>();

								int listSize = 0;
								// listSize counts reports, not header items, and later drives the
								// paging decision.
								if (ja != null) {
									listSize = ja.length();
									for (int i = 0; i < listSize; i++) {
										JSONObject jsonItem = ja
												.getJSONObject(i);

										// 为listView添加分组头
										HistoryReportItem groupItem = new HistoryReportItem();
										String startDate = jsonItem
												.optString("startDate");
										String endDate = jsonItem
												.optString("endDate");

										// A header is added only when both dates exist and each
										// splits into three parts; otherwise the report item
										// follows with no header.
										if (!TextUtils.isEmpty(startDate)
												&& !TextUtils.isEmpty(endDate)) {
											String startDateArray[] = startDate
													.split("-");
											String endDateArray[] = endDate
													.split("-");
											if (startDateArray != null
													&& startDateArray.length == 3
													&& endDateArray != null
													&& endDateArray.length == 3) {
												groupItem
														.setType(1);
												// Strips one leading zero, so a part "07" becomes
												// "7" while "10" stays. An empty part makes charAt
												// throw, which the catch below turns into a failure.
												String startMonth = startDateArray[1];
												if (startDateArray[1]
														.charAt(0) == '0') {
													startMonth = startDateArray[1]
															.substring(
																	1,
																	startDateArray[1]
																			.length());
												}
												String startDay = startDateArray[2];
												if (startDateArray[2]
														.charAt(0) == '0') {
													startDay = startDateArray[2]
															.substring(
																	1,
																	startDateArray[2]
																			.length());
												}

												String endMonth = endDateArray[1];
												if (endDateArray[1].charAt(0) == '0') {
													endMonth = endDateArray[1]
															.substring(
																	1,
																	endDateArray[1]
																			.length());
												}
												String endDay = endDateArray[2];
												if (endDateArray[2].charAt(0) == '0') {
													endDay = endDateArray[2]
															.substring(
																	1,
																	endDateArray[2]
																			.length());
												}

												groupItem
														.setName(startMonth
																+ "月"
																+ startDay
																+ "日至"
																+ endMonth
																+ "月"
																+ endDay + "日");
												// The header goes in just before its report item, so
												// headers and reports alternate in the list.
												list.add(groupItem);
											}
										}

										HistoryReportItem item = new HistoryReportItem();

										// 按成绩等级分组: 1 优, 2 良, 3 中, 4 及格, 5 较差
										Map<Integer, List<UserInfo>> map = new HashMap<Integer, List<UserInfo>>();

										// Each level arrives as JSON array text; empty text or
										// "[]" is skipped, so the map has keys only for levels
										// that have students.
										String you = jsonItem
												.optString("you");
										if (!TextUtils.isEmpty(you)
												&& !"[]".equals(you)) {
											List<UserInfo> listYou = analyticScoreInfo(you);
											map.put(
													1,
													listYou);
										}
										String liang = jsonItem
												.optString("liang");
										if (!TextUtils.isEmpty(liang)
												&& !"[]".equals(liang)) {
											List<UserInfo> listLiang = analyticScoreInfo(liang);
											map.put(
													2,
													listLiang);
										}
										String zhong = jsonItem
												.optString("zhong");
										if (!TextUtils.isEmpty(zhong)
												&& !"[]".equals(zhong)) {
											List<UserInfo> listZhong = analyticScoreInfo(zhong);
											map.put(
													3,
													listZhong);
										}
										String jige = jsonItem
												.optString("jige");
										if (!TextUtils.isEmpty(jige)
												&& !"[]".equals(jige)) {
											List<UserInfo> listJige = analyticScoreInfo(jige);
											map.put(
													4,
													listJige);
										}
										String jiaocha = jsonItem
												.optString("jiaocha");
										if (!TextUtils.isEmpty(jiaocha)
												&& !"[]".equals(jiaocha)) {
											List<UserInfo> listJiaocha = analyticScoreInfo(jiaocha);
											map.put(
													5,
													listJiaocha);
										}
										item.setScoreMap(map);

										list.add(item);
									}
								}

								// Refresh replaces the list; first load and load-more both append.
								if (action == 1) {
									mListReport.clear();
									mListReport.addAll(list);
								} else if (action == 2
										&& listSize > 0) {
									mListReport.addAll(list);
								} else {
									mListReport.addAll(list);
								}

								// A full page means more may exist: 10 reports sets true, 7 sets
								// false.
								if (listSize >= mPageCount) {
									isMoreData = true;
								} else {
									isMoreData = false;
								}

								// An empty load-more only shows a toast and stops the footer,
								// without rebuilding the adapter, so the scroll position is kept.
								if (action == 2
										&& listSize == 0) {
									CommonUtils
											.showToast(R.string.kk_no_more_data);
									onLoad();
								} else {
									// Passes the whole accumulated list, so the adapter is rebuilt
									// over every item held.
									setAdapter(mListReport, action);
								}
							} else {
								setAdapter(null, action);
							}
						} catch (Exception e) {
							// Any parse error, such as missing content or a malformed level array,
							// is reported like a failed response.
							Logger.d("ReportFragement getUnFinishedData Exception:"
									+ e.getMessage());
							setAdapter(null, action);
						}
					}

				});
	}

	/**
	 * 解析某一成绩等级下的学生报告数据
	 * 
	 * @param jsonArrayStr
	 * @return
	 * @throws JSONException
	 */
	private List<UserInfo> analyticScoreInfo(String jsonArrayStr)
			throws JSONException {
		// Bad text throws JSONException, which reaches the catch in the response handler.
		JSONArray ja = new JSONArray(jsonArrayStr);

		List<UserInfo> list = new ArrayList<UserInfo>();

		for (int i = 0; i < ja.length(); i++) {
			JSONObject jsonItem = ja.getJSONObject(i);

			UserInfo info = new UserInfo();
			// The report id is kept in the id field and the subject id in the status field.
			info.setId(jsonItem.optInt("reportId"));
			info.setStatus(jsonItem.optInt("subjectId"));

			JSONObject jsonChild = jsonItem.optJSONObject("child");
			info.setTextbook(CommonUtils.getTextbook(
					jsonChild.optString("txBooks"),
					jsonChild.optString("textbook")));
			info.setFirstName(jsonChild.optString("firstName"));
			info.setLastName(jsonChild.optString("lastName"));
			info.setAvatar(jsonChild.optString("avatar"));

			// Converts the numeric grade into its display string.
			info.setGrade(PersonalManager.getInstance().gradeInt2Str(
					jsonChild.optInt("grade")));

			list.add(info);
		}

		return list;
	}

	private void loadFail() {
		noData(R.string.kk_net_error1, R.drawable.kk_no_net, true, true);
	}

	private void setAdapter(List<HistoryReportItem> list, int action) {

		// Refresh and load-more stop the header and footer animations whatever the outcome.
		if (action != 0) {
			onLoad();
		}

		// On the first load, null means failure and an empty list means no reports exist.
		if (action == 0) {
			if (list != null && list.size() > 0) {
				createAdapter(list);
			} else {
				if (list == null) {
					loadFail();
				} else {
					noData(R.string.kk_no_history_report,
							R.drawable.kk_no_history_report, true, true);
				}
			}
		} else {
			if (list != null && list.size() > 0) {
				createAdapter(list);
				// After load-more, returns the list to the position saved when scrolling last
				// stopped, since the new adapter resets it.
				if (action == 2) {
					mLvReport.setSelectionFromTop(mFirstVisiblePosition,
							mScrollTop);// 定位到原来位置
				}
			} else if (list != null && list.size() == 0
					&& action == 1) {
				// A refresh that returns no reports replaces the list with the empty prompt.
				noData(R.string.kk_no_history_report,
						R.drawable.kk_no_history_report, true, true);
			} else {
				// A failed refresh or load-more keeps the current list on screen and only shows a
				// toast.
				CommonUtils.showToast(R.string.kk_get_failed);
			}
		}
	}

	private void createAdapter(List<HistoryReportItem> list) {
		mLvReport.setVisibility(View.VISIBLE);
		mLlPrompt.setVisibility(View.GONE);
		mLvReport.setAdapter(new HistoryReportAdapter(getActivity(), 0, list,
				mLvReport));
	}

	/**
	 * enabled decides whether tapping the prompt triggers a retry.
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
			// INVISIBLE keeps the image's space, so the text does not move.
			mIvPrompt.setVisibility(View.INVISIBLE);
		}
	}

	private void onLoad() {
		mLvReport.setRefreshTime(CommonUtils
				.formatDate(System.currentTimeMillis()));
		// stop refresh
		mLvReport.stopRefresh();
		// stop loadmore
		mLvReport.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		// Offset 0 with action 1 makes the response handler clear mListReport and replace its
		// contents.
		getUnFinishedData(0, 1);
	}

	@Override
	public void onLoadMore() {
		// After a short page no request is made; the footer is stopped right away.
		if (!isMoreData) {
			CommonUtils.showToast(R.string.kk_no_more_data);
			onLoad();
		} else {
			int localSize = 0;
			// Header items (type 1) are skipped, so ten reports with their ten headers give a
			// localCount of 10.
			for (HistoryReportItem item : mListReport) {
				if (item.getType() != 1) {
					localSize++;
				}
			}

			getUnFinishedData(localSize, 2);
		}
	}
}
