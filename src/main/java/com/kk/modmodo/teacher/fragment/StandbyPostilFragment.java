/*
 * Shows a teacher's saved annotations for one subject, loaded page by page over HTTP into two
 * parallel lists that are also passed to the list adapter. onCreateView reads the mode, position
 * and subject from the arguments, builds the views and adapter, then requests the first page. Each
 * response is parsed into the lists and then a handler message redraws them. Handler message 2
 * deletes one row from both lists, and message 3 leaves the screen and notifies
 * CheckHomeworkFragment. Pull-to-refresh, load-more, switching subject and tapping the prompt all
 * send their requests through getCollectPostil.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.delegate.StandbyPostilAdapter;
import com.kk.modmodo.teacher.bean.PostilItem;
import com.kk.modmodo.teacher.bean.StandbyPostilInfo;
import com.kk.modmodo.teacher.personal.AnalyticJsonManager;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.markmao.pulltorefresh.widget.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 备用批注
 */
public class StandbyPostilFragment extends BaseFragment implements
		View.OnClickListener, XListView.IXListViewListener {
	private ImageButton mIbBack;
	private TextView mTsubjectC, mTsubjectE, mTsubjectM;
	private Handler uiHandler;
	private XListView mLvHomework;
	private LinearLayout mLlPrompt, mLselectSubject;
	private ImageView mIvPrompt;
	private TextView mTvPrompt;

	// 批注保存信息
	private List<PostilItem> listCollectPostils;
	/**
	 * Kept index-aligned with listCollectPostils, because handler message 2 removes the same
	 * position from both lists.
	 */
	private List<StandbyPostilInfo> listStandbyInfo;
	/**
	 * True gives the management title and the subject picker, false gives the import title. It is
	 * read from the "data" argument and stays true when there are no arguments.
	 */
	private boolean standbyFlag = true;
	private Button mBright;

	private int tid = 0;// 操作用的TID
	private int subjId = 1;// 科目ID
	/**
	 * Nothing in this class changes this value, so the first load, refresh, subject switch and
	 * prompt retry all request from offset 0. Only onLoadMore passes a different offset.
	 */
	private int localCount = 0;// 本地记录数
	private int requestCount = 10;// 请求记录数

	/**
	 * Set by onRefresh so that analysisPostilData clears old rows before it adds the new page. It
	 * also stops the full-screen loading prompt from showing.
	 */
	private boolean isRefresh = false;

	private StandbyPostilAdapter standbyPostilAdapter;
	private CheckHomeworkManager mCheckHomeworkManager;

	private int mFirstVisiblePosition, mScrollTop;
	/**
	 * postilX, postilY and imgId come from arguments "data1" to "data3" and are only handed on to
	 * the adapter.
	 */
	private float postilX = 0.0f;
	private float postilY = 0.0f;
	private int imgId = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mViewFragment = inflater.inflate(R.layout.kk_fragment_standby_postil,
				container, false);
		mCheckHomeworkManager = CheckHomeworkManager.getInstance();
		Bundle bundle = getArguments();
		if (bundle != null) {
			standbyFlag = bundle.getBoolean("data");
			postilX = bundle.getFloat("data1");
			postilY = bundle.getFloat("data2");
			imgId = bundle.getInt("data3");
			subjId = bundle.getInt("data4");
		}
		tid = PersonalManager.getInstance().getUserInfo().getId();
		initHandler();
		initView();
		// When offline, the prompt shows the no-network image and stays clickable, so tapping it
		// retries through onClick.
		if (CommonUtils.isNetworkAvailable()) {
			getCollectPostil(tid, subjId, localCount, requestCount);
		} else {
			noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
		}
		return mViewFragment;
	}

	private void initHandler() {
		uiHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Sent after a non-empty page has been parsed into the lists.
				case 1:
					createAdapter();
					break;
				case 2:
					Bundle bundle = msg.getData();
					int position = bundle.getInt("position");
					// The bounds check makes a stale position do nothing, but the adapter is still
					// notified.
					if (position < listCollectPostils.size()) {
						listCollectPostils.remove(position);
						listStandbyInfo.remove(position);
					}
					standbyPostilAdapter.notifyDataSetChanged();
					break;
				case 3:
					FragmentControl.getInstance().goBack(getActivity());
					// Message 7 goes to CheckHomeworkFragment's static handler only when that
					// handler exists.
					if (CheckHomeworkFragment.mHandler != null) {
						CheckHomeworkFragment.mHandler.sendEmptyMessage(7);
					}
					break;
				}
			}

		};
	}

	private void initView() {
		TextView tvTitle = (TextView) mViewFragment
				.findViewById(R.id.kk_tv_title);
		// The right button and the subject views are looked up and wired only in management mode.
		if (standbyFlag) {
			tvTitle.setText("备用批注管理");
			mBright = (Button) mViewFragment.findViewById(R.id.kk_ib_right);
			mBright.setOnClickListener(this);
			mBright.setVisibility(View.VISIBLE);
			mBright.setText("选择科目");
			mLselectSubject = (LinearLayout) mViewFragment
					.findViewById(R.id.ll_select_subject);
			mLselectSubject.setVisibility(View.GONE);
			mTsubjectC = (TextView) mViewFragment.findViewById(R.id.kk_subject_c);
			mTsubjectM = (TextView) mViewFragment.findViewById(R.id.kk_subject_m);
			mTsubjectE = (TextView) mViewFragment.findViewById(R.id.kk_subject_e);
			mTsubjectC.setOnClickListener(this);
			mTsubjectM.setOnClickListener(this);
			mTsubjectE.setOnClickListener(this);
		} else {
			tvTitle.setText("导入批注");
		}
		mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
		mIbBack.setOnClickListener(this);

		mLvHomework = (XListView) mViewFragment
				.findViewById(R.id.kk_lv_standby_postil);
		mLlPrompt = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_prompt);
		mLlPrompt.setOnClickListener(this);
		mIvPrompt = (ImageView) mViewFragment.findViewById(R.id.kk_iv_prompt);
		mTvPrompt = (TextView) mViewFragment.findViewById(R.id.kk_tv_prompt);

		mLvHomework.setPullLoadEnable(true);
		mLvHomework.setPullRefreshEnable(true);
		mLvHomework.setXListViewListener(this);
		setOnItemClickListener();
		listCollectPostils = new ArrayList<PostilItem>();
		listStandbyInfo = new ArrayList<StandbyPostilInfo>();
		// The adapter gets the same list objects, so the fragment's later clear and add calls
		// appear after notifyDataSetChanged.
		standbyPostilAdapter = new StandbyPostilAdapter(getActivity(),
				mCheckHomeworkManager, standbyFlag, listCollectPostils,
				listStandbyInfo, tid, uiHandler, postilX, postilY, imgId);
		mLvHomework.setAdapter(standbyPostilAdapter);
		mLvHomework.setSelectionFromTop(mFirstVisiblePosition, mScrollTop);
	}

	private void createAdapter() {
		mLvHomework.setVisibility(View.VISIBLE);
		mLlPrompt.setVisibility(View.GONE);
		standbyPostilAdapter.notifyDataSetChanged();
	}

	/**
	 * 获取备用批注
	 * 
	 * @param tid
	 *            整数，操作用的TID
	 * @param subjId
	 *            整数，科目ID
	 * @param localCount
	 *            整数，本地记录数
	 * @param requestCount
	 *            整数，请求记录数
	 */
	private void getCollectPostil(int tid, int subjId, int localCount,
			int requestCount) {
		// The blocking loading prompt is shown only for a first-page load that is not a refresh,
		// so a pull-to-refresh keeps the list visible. The prompt is disabled and has no image.
		if (localCount == 0 && !isRefresh) {
			noData(R.string.kk_loading, 0, false, false);
		}
		RequestParams params = new RequestParams();
		// The ints fill the %s slots. For example, a second page of 10 gives
		// localCount=10&requestCount=10.
		String url = String.format(
				"https://api.example/kkServer20/" + "teacher/markset?"
						+ "tid=%s&subjId=%s&localCount=%s&requestCount=%s",
				tid, subjId, localCount, requestCount);
		Logger.i(url);
		HttpControl.getInstance().requestJson(HttpControl.Method.GET, url,
				params, new HttpControl.JsonResponseListener() {

					@Override
					public void onResult(int statusCode, JSONObject jsonObject) {
						mLlPrompt.setVisibility(View.GONE);
						// A null body is treated as a network error. errorCode defaults to -1, so
						// a missing code counts as a failure.
						if (jsonObject == null) {
							CommonUtils.showToast(R.string.kk_net_error);
						} else if (jsonObject.optInt("errorCode", -1) == 0) {
							String content = jsonObject.optString("content", "");
							analysisPostilData(content);
						} else {
							CommonUtils.showToast(R.string.kk_get_failed);
						}
						// Whatever the outcome, an empty list ends on a clickable no-data prompt,
						// so the user can retry.
						if (listCollectPostils.size() == 0) {
							noData(R.string.kk_no_data, 0, false, true);
						}
					}

				});
	}

	private void analysisPostilData(String content) {
		// Stops the refresh and load-more spinners for every parsed response, including an empty
		// one.
		noLoadData();
		try {
			if (!TextUtils.isEmpty(content)) {
				JSONObject jsonObject = new JSONObject(content);
				String marks = jsonObject.optString("marks");
				if (!TextUtils.isEmpty(marks)) {
					JSONArray jaMarks = new JSONArray(marks);
					if (jaMarks.length() > 0) {
						// Clearing waits until a non-empty page arrives, so a refresh that returns
						// nothing keeps the old rows.
						if (isRefresh) {
							isRefresh = false;
							listCollectPostils.clear();
							listStandbyInfo.clear();
						}
						// Gets the raw marks string and both lists, then message 1 makes the list
						// visible and redraws it.
						AnalyticJsonManager.getInstance().analyticAllCollectMarks(
								marks, listCollectPostils, listStandbyInfo);
						uiHandler.sendEmptyMessage(1);
					} else {
						// An empty page while rows are already shown means paging has reached the
						// end.
						if (listCollectPostils != null
								&& listCollectPostils.size() > 0) {
							CommonUtils.showToast(R.string.kk_no_more_data);
						}
					}
				} else {
					if (listCollectPostils != null
							&& listCollectPostils.size() > 0) {
						CommonUtils.showToast(R.string.kk_no_more_data);
					}
				}
			}
			// When nothing at all is loaded, this toast appears, and onResult also shows the
			// no-data prompt.
			if (listCollectPostils.size() == 0) {
				CommonUtils.showToast(R.string.kk_no_data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mIbBack) {
			FragmentControl.getInstance().goBack(getActivity());
		} else if(v == mBright){
			// The right button toggles the subject panel.
			if(mLselectSubject.getVisibility() == View.VISIBLE){
				mLselectSubject.setVisibility(View.GONE);
			} else {
				mLselectSubject.setVisibility(View.VISIBLE);
			}
		} else if (v == mLlPrompt) {
			if (CommonUtils.isNetworkAvailable()) {
				getCollectPostil(tid, subjId, localCount, requestCount);
			} else {
				noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
			}
		} else if (v == mTsubjectC) {
			// Picking a subject hides the panel, and picking the current subject sends no request.
			mLselectSubject.setVisibility(View.GONE);
			if(subjId != 1){
				initData(1);
			}
		} else if (v == mTsubjectM) {
			mLselectSubject.setVisibility(View.GONE);
			if(subjId != 2){
				initData(2);
			}
		} else if (v == mTsubjectE) {
			mLselectSubject.setVisibility(View.GONE);
			if(subjId != 3){
				initData(3);
			}
		}
	}
	
	/**
	 * Clears both lists before requesting, so the new subject's first page replaces the old rows.
	 * When offline, subjId still changes but the lists are left unchanged.
	 */
	private void initData(int index){
		subjId = index;
		if (CommonUtils.isNetworkAvailable()) {
			listCollectPostils.clear();
			listStandbyInfo.clear();
			getCollectPostil(tid, subjId, localCount, requestCount);
		} else {
			noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
		}
	}

	/**
	 * 点击item事件
	 */
	private void setOnItemClickListener() {
		mLvHomework.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts one to skip the list's header row, so tapped position 1 maps to list
				// index 0.
				PostilItem item = listCollectPostils.get(position - 1);
				ActivityControl.getInstance()
						.startShowStandbyPostildetailActivity(getActivity(),
								item);
			}
			
		});
	}

	@Override
	public void onRefresh() {
		if (CommonUtils.isNetworkAvailable()) {
			isRefresh = true;
			getCollectPostil(tid, subjId, localCount, requestCount);
		} else {
			noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
		}
	}

	@Override
	public void onLoadMore() {
		if (CommonUtils.isNetworkAvailable()) {
			isRefresh = false;
			// Uses the number of rows already loaded as the offset. With 10 rows loaded,
			// localCount=10 and requestCount=10 ask for rows 11 to 20.
			getCollectPostil(tid, subjId, listCollectPostils.size(),
					requestCount);
		} else {
			noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
		}
	}

	/**
	 * 停止刷新和加载更多
	 */
	private void noLoadData() {
		// Records the current time as the list's last-refresh label.
		mLvHomework.setRefreshTime(CommonUtils.formatDate(System
				.currentTimeMillis()));
		mLvHomework.stopLoadMore();
		mLvHomework.stopRefresh();
	}

	/**
	 * Replaces the list with the prompt. enabled decides whether tapping the prompt retries.
	 */
	private void noData(int strId, int imgId, boolean imgShow, boolean enabled) {
		mLvHomework.setVisibility(View.GONE);
		mLlPrompt.setVisibility(View.VISIBLE);
		mLlPrompt.setEnabled(enabled);
		mTvPrompt.setText(strId);
		if (imgShow) {
			mIvPrompt.setVisibility(View.VISIBLE);
			mIvPrompt.setImageResource(imgId);
		} else {
			// INVISIBLE hides the image but keeps its space, so the prompt text does not move.
			mIvPrompt.setVisibility(View.INVISIBLE);
		}
	}
}
