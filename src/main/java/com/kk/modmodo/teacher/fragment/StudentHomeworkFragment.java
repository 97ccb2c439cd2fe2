/*
 * Shows a paged list of one student's corrected homework for the signed-in teacher, loaded as JSON
 * from the server. onCreateView reads the student id from the arguments, builds the views, then
 * fillData requests the first page; pull-to-refresh and load-more call the same getFinishedData
 * with action 1 or 2. Each response is parsed into HomeworkItem rows, a header item of type 1 is
 * inserted wherever the date changes, and the rows are merged into mListFinished. setAdapter then
 * either rebuilds the adapter or calls noData to show the prompt panel. isMoreData, set from the
 * size of the last page, decides whether load-more sends a request.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.kk.modmodo.teacher.adapter.FinishHomeworkAdapter;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.personal.PersonalManager;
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

/**
 * 显示学生已批改的作业
 */
@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class StudentHomeworkFragment extends BaseFragment implements
		View.OnClickListener, XListView.IXListViewListener {
	/** 点击返回按钮 */
	private ImageButton mIbBack;
	/** 已批改作业 */
	private XListView mLvHomework;
	/** 已批改作业适配器 */
	private FinishHomeworkAdapter mHomeworkAdapterb;
	/** 点击提示 */
	private LinearLayout mLlPrompt;
	// Image and text of the prompt panel, both filled by noData.
	private ImageView mIvPrompt;
	private TextView mTvPrompt;
	/** 一页请求的数据量 */
	private final int mPageCount = 10;
	// Id read from the "data" argument and placed after "/user/" in the request path; it stays 0
	// when no arguments are given.
	private int mUid;
	/** 是否有更多数据 */
	private boolean isMoreData = true;
	/** 列表第一个可见项的位置 */
	private int mFirstVisiblePosition;
	/** 列表滚动的位置 */
	private int mScrollTop;
	// Accumulated rows, header items included; this same list instance is handed to each new
	// adapter.
	private ArrayList<HomeworkItem> mListFinished = new ArrayList<HomeworkItem>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			mUid = b.getInt("data");
		}
		mViewFragment = inflater.inflate(R.layout.kk_fragment_finish_homework,
				container, false);
		initView();
		// Must run after initView, because noData and getFinishedData write to the views that
		// initView looks up.
		fillData();
		return mViewFragment;
	}

	/**
	 * 填充数据
	 */
	private void fillData() {
		if (CommonUtils.isNetworkAvailable()) {
			getFinishedData(0, 0);
		} else {
			noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The adapter exists only after a load succeeded with rows, hence the null check.
		if (mHomeworkAdapterb != null) {
			mHomeworkAdapterb.release();
		}
	}

	/**
	 * 停止播放语音
	 */
	public void stopVoice() {
		if (mHomeworkAdapterb != null) {
			mHomeworkAdapterb.stop();
		}
	}

	/**
	 * 初始化UI
	 */
	private void initView() {
		TextView tv = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
		tv.setText("已批改作业");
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

	/**
	 * 列表项点击事件
	 */
	private void setOnItemClickListener() {
		mLvHomework.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is treated as a non-data row, so list position 1 maps to adapter
				// index 0; the range check drops clicks outside the adapter.
				int tempPos = position - 1;
				if (tempPos >= 0 && tempPos < mHomeworkAdapterb.getCount()) {
					HomeworkItem item = (HomeworkItem) mHomeworkAdapterb
							.getItem(tempPos);
					if (item != null) {
						ActivityControl.getInstance().startShowToHighlightActivity(getActivity(), item,
								false);
					}
				}
			}
		});
	}

	/**
	 * 列表滚动事件
	 */
	private void setOnScrollListener() {
		mLvHomework.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The position is saved only when scrolling stops, and setAdapter restores it
				// after a load-more.
				if (scrollState == SCROLL_STATE_IDLE) {
					mFirstVisiblePosition = mLvHomework
							.getFirstVisiblePosition();
					View v1 = mLvHomework.getChildAt(0);
					// Offset of the first visible child from the list top; it is 0 when the list
					// has no children.
					mScrollTop = (v1 == null) ? 0 : v1.getTop();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Tapping the prompt retries the first-page load exactly as fillData does.
		if (v == mLlPrompt) {
			if (CommonUtils.isNetworkAvailable()) {
				getFinishedData(0, 0);
			} else {
				noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
			}
		} else if (v == mIbBack) { // 点击返回按钮
			FragmentControl.getInstance().goBack(getActivity());
		}
	}

	/**
	 * 获取已完成作业列表
	 * 
	 * @param localCount
	 *            本地数据量
	 * @param action
	 *            请求动作：0立即请求，1下拉刷新，2加载更多
	 */
	private void getFinishedData(final int localCount, final int action) {
		if (action == 0) {
			// Only the first load shows the loading text, with no image and with taps disabled so
			// that no retry can start meanwhile.
			noData(R.string.kk_loading, 0, false, false);
		}
		// 获取用户id
		int tid = PersonalManager.getInstance().getUserInfo().getId();
		String path = String.format(
				"https://server.example/kkServer20/homework/teacher/%s/orders/user/%s",
				tid, mUid);
		// localCount tells the server how many rows the client already holds; after two full pages
		// the query is localCount=20&requestCount=10.
		String url = path + "?localCount=" + localCount + "&requestCount="
				+ mPageCount;
		HttpControl.getInstance().requestJson(url,
				new HttpControl.JsonResponseListener() {
					@Override
					public void onResult(int statusCode, JSONObject jsonObject) {
						if (isFinishing())
							return; // Activity已经结束
						try {
							// A missing errorCode defaults to -1 and is handled as a failure
							// through setAdapter(null).
							int errorCode = jsonObject.optInt("errorCode", -1);
							if (errorCode == 0) {
								JSONObject jsonChild = jsonObject
										.optJSONObject("content");
								JSONArray ja = jsonChild.optJSONArray("orders");
								List<HomeworkItem> list = new ArrayList<HomeworkItem>();
								// listSize counts server rows before any header items are added;
								// isMoreData and the "no more data" check both use it.
								int listSize = 0;
								if (ja != null) {
									listSize = ja.length();
									HomeworkItem item;
									for (int i = 0; i < listSize; i++) {
										item = new HomeworkItem();
										jsonChild = ja.getJSONObject(i);
										item.setPageCount(jsonChild
												.optInt("pageCount"));
										// 创建时间
										String addTime = jsonChild
												.optString("addTime");
										// A value with a date part, a single space and an
										// eight-character time such as hh:mm:ss gives the date
										// part as both group key and date, and its first five
										// characters hh:mm as the time; other shapes leave these
										// fields unset.
										if (!TextUtils.isEmpty(addTime)) {
											String[] strArray = addTime
													.split(" ");
											if (strArray != null
													&& strArray.length == 2) {
												item.setGroupInfo(strArray[0]);
												item.setDate(strArray[0]);
												if (strArray[1] != null
														&& strArray[1].length() == 8) {
													// 获取小时和分钟
													item.setTime(strArray[1]
															.substring(0, 5));
												}
											}
										}
										// 完成时间
										String closeTime = jsonChild
												.optString("closeTime");
										// closeTime is split the same way into close date and
										// close time.
										if (!TextUtils.isEmpty(closeTime)) {
											String[] strArray = closeTime
													.split(" ");
											if (strArray != null
													&& strArray.length == 2) {
												item.setCloseDate(strArray[0]);
												if (strArray[1] != null
														&& strArray[1].length() == 8) {
													item.setCloseTime(strArray[1]
															.substring(0, 5));
												}
											}
										}
										// 作业缩略图
										item.setFirstPage(jsonChild
												.optString("firstPage"));
										// 作业编号
										item.setId(jsonChild.optInt("id"));
										// 语音地址
										item.setVoiceUrl(jsonChild
												.optString("audio"));
										// 语音时长
										item.setVoiceLen(jsonChild
												.optInt("audioSecs"));
										// 等级
										item.setRating(jsonChild
												.optInt("rate"));
										// 重点标注个数
										item.setEmphasisNum(jsonChild
												.optInt("keyPartCount"));
										// 作业状态
										item.setStatus(jsonChild
												.optInt("status"));
										// 错题个数
										item.setWrongNum(jsonChild
												.optInt("crossCount"));
										// 对题个数
										item.setRightNum(jsonChild
												.optInt("tickCount"));
										// 科目id
										item.setSubjectId(jsonChild
												.optInt("subjectId"));

										// jsonChild now points at the nested "child" object; if
										// that is absent the next call throws, and the catch below
										// treats the whole response as failed.
										jsonChild = jsonChild
												.optJSONObject("child");

										// 课本版本
										item.setTextbook(CommonUtils
												.getTextbook(jsonChild
														.optString("txBooks"),
														jsonChild.optString("textbook")));

										// 姓名
										item.setName(jsonChild
												.optString("lastName")
												+ jsonChild.optString("firstName"));
										// 头像
										item.setAvatar(jsonChild
												.optString("avatar"));
										// 省
										item.setProvince(jsonChild
												.optString("province"));
										// 市
										item.setCity(jsonChild
												.optString("city"));
										// 年级
										item.setGrade(PersonalManager
												.getInstance().gradeInt2Str(
														jsonChild
																.optInt("grade")));
										list.add(item);
									}
								}
								// 添加分组标题项（类型1为标题项）
								if (list.size() > 0) {
									// Headers are keyed by the date part of addTime, so rows are
									// grouped by day in server order.
									String groupStr = list.get(0).getGroupInfo();
									// 未插入标题项时从第二项开始比较分组
									int start = 1;
									// 加载更多
									if (action == 2) {
										// On load-more a leading header is added only if the first
										// new row's date differs from the last held row; with a
										// held date A and new dates A, A, B, no leading header is
										// added and one goes before B.
										if (groupStr != null && !groupStr
												.equals(mListFinished.get(mListFinished.size()-1).getGroupInfo())) {
											list.add(0, new HomeworkItem(
													1, groupStr));
											start = 2;
										}
									} else {
										// Initial load and refresh always begin with a header, and
										// start=2 skips that header and the first row.
										list.add(0, new HomeworkItem(
												1, groupStr));
										start = 2;
									}
									// 添加分组标题项
									HomeworkItem item;
									// list.size() grows with each insertion; after a header goes
									// in at i, the next pass reaches the row itself, whose group
									// now equals groupStr, so no second header is added.
									for (int i = start; i < list.size(); i++) {
										item = list.get(i);
										if (groupStr != null && !groupStr
												.equals(item.getGroupInfo())) {
											groupStr = item.getGroupInfo();
											list.add(i, new HomeworkItem(
													1, groupStr));
										}
									}
								}

								// 下拉刷新
								if (action == 1) {
									// 清理旧数据，添加刷新数据
									mListFinished.clear();
									// Refresh replaces all held rows with the new page.
									mListFinished.addAll(list);
								} else if (action == 2) { // 加载更多
									if (listSize > 0) {
										// 添加更多数据
										mListFinished.addAll(list);
									}
								} else {
									mListFinished.addAll(list);
								}

								// 更新标志
								if (listSize >= mPageCount) {
									isMoreData = true;
								} else {
									isMoreData = false;
								}
								// 显示数据
								if (action == 2 && listSize == 0) {
									// 没有新数据
									CommonUtils
											.showToast(R.string.kk_no_more_data);
									// A load-more that returns no rows only stops the footer, and
									// the current adapter and scroll position stay as they are.
									onLoad();
								} else {
									// The whole accumulated list is passed, so the adapter is
									// rebuilt over every row, not only the new page.
									setAdapter(mListFinished, action);
								}
							} else {
								setAdapter(null, action);
							}
						} catch (Exception e) {
							Logger.d("MainFragment getFinishedData Exception:"
									+ e.getMessage());
							setAdapter(null, action);
						}
					}
				});
	}

	/**
	 * 设置作业列表
	 * 
	 * @param list
	 * @param action
	 *            请求动作：0立即请求，1下拉刷新，2加载更多
	 */
	private void setAdapter(List<HomeworkItem> list, int action) {
		// Refresh and load-more must stop their spinners whatever the outcome.
		if (action != 0) {
			onLoad();
		}
		if (action == 0) {
			// First load: rows show the list, a null list means failure, and an empty list shows
			// the no-homework prompt.
			if ((list != null) && (list.size() > 0)) {
				// 创建列表适配器
				createAdapter(list);
			} else if (list == null) {
				loadFail();
			} else {
				noData(R.string.kk_homework_no_finish,
						R.drawable.kk_homework_no_finish, true, true);
			}
		} else {
			if ((list != null) && (list.size() > 0)) {
				createAdapter(list);
				// Setting a new adapter moves the list back to the top, so the saved position is
				// restored after load-more.
				if (action == 2) {
					// 设置请求前的位置
					mLvHomework.setSelectionFromTop(mFirstVisiblePosition,
							mScrollTop);
				}
			} else if (list != null && list.size() == 0 && action == 1) {
				// 没有数据，设置为空列表提示
				noData(R.string.kk_homework_no_finish,
						R.drawable.kk_homework_no_finish, true, true);
			} else {
				// A failed refresh or load-more keeps the rows already shown and only shows a
				// toast.
				CommonUtils.showToast(R.string.kk_get_failed);
			}
		}
	}

	/**
	 * 创建适配器，显示列表
	 * 
	 * @param list
	 */
	private void createAdapter(List<HomeworkItem> list) {
		mLvHomework.setVisibility(View.VISIBLE);
		mLlPrompt.setVisibility(View.GONE);
		// A new adapter is built on each successful load, over the same list instance.
		mHomeworkAdapterb = new FinishHomeworkAdapter(getActivity(), list,
				mLvHomework);
		mLvHomework.setAdapter(mHomeworkAdapterb);
	}

	/**
	 * 获取数据失败
	 */
	private void loadFail() {
		noData(R.string.kk_net_error1, R.drawable.kk_no_net, true, true);
	}

	/**
	 * 没有数据时显示提示界面
	 * 
	 * @param strId
	 *            提示字符串资源
	 * @param imgId
	 *            图片资源
	 * @param enabled
	 *            提示布局是否可以响应点击事件
	 */
	private void noData(int strId, int imgId, boolean imgShow, boolean enabled) {
		mLvHomework.setVisibility(View.GONE);
		mLlPrompt.setVisibility(View.VISIBLE);
		// 设置提示可用
		mLlPrompt.setEnabled(enabled);
		mTvPrompt.setText(strId);
		if (imgShow) {
			mIvPrompt.setVisibility(View.VISIBLE);
			mIvPrompt.setImageResource(imgId);
		} else {
			// INVISIBLE rather than GONE keeps the image's space, so the text stays in the same
			// place.
			mIvPrompt.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 停止下拉刷新和加载更多动作，更新上次刷新时间
	 */
	private void onLoad() {
		// Updates the "last refreshed" label before stopping both the header and footer
		// animations.
		mLvHomework.setRefreshTime(CommonUtils.formatDate(System
				.currentTimeMillis()));
		mLvHomework.stopRefresh();
		mLvHomework.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		// 下拉刷新
		getFinishedData(0, 1);
	}

	@Override
	public void onLoadMore() {
		// The last page was short, so no request is sent.
		if (isMoreData == false) {
			CommonUtils.showToast(R.string.kk_no_more_data);
			onLoad();
		} else {
			int localSize = 0;
			// Header items are not counted, so the offset matches the server's rows; 10 rows under
			// 2 headers give localCount 10.
			for (HomeworkItem item : mListFinished) {
				// 不计入标题项
				if (item.getType() != 1) {
					localSize++;
				}
			}
			// 加载更多
			getFinishedData(localSize, 2);
		}
	}

}
