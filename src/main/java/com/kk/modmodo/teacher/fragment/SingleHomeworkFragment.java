/*
 * Loads the homework orders for one report from the server, groups them by month and lists them
 * with a tap-through to each order. The network check, the request, the JSON parsing and the
 * choice of list or prompt view run in sequence. Each request first shows a loading prompt, and
 * its result ends in setAdapter. The list given to the adapter mixes month header items with the
 * orders. mListHomework holds the same sequence, so click positions line up with the rows. Other
 * screens post to the static mHandler to refresh one row's emphasis count or to reload the whole
 * list.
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
import android.widget.ListView;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.SingleHomeworkAdapter;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleHomeworkFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Live only between onCreateView and onDestroyView; senders must null-check it.
	 */
	public static Handler mHandler;
	
	private ImageButton mIbBack;
	private Button mBtEmphasisList;
	private ListView mLvHomework;
	private LinearLayout mLlPrompt;
	private ImageView mIvPrompt;
	private TextView mTvPrompt;
	
	private String mName;
	private int mReportId;
	private int mSubjectId;
	private String mTextbook;
	
	private SingleHomeworkAdapter mSingleHomeworkAdapter;
	
	private List<HomeworkItem> mListHomework = new ArrayList<HomeworkItem>();
	
	private Handler mUiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// arg1 carries the homework id and arg2 the new emphasis count.
			case 1:
				int homeworkId = msg.arg1;
				int emphasisNum = msg.arg2;
				
				updateEmphasisNum(homeworkId, emphasisNum);
				break;
				
			case 2:
				// Reloads the whole list from the server; no network check is made on this path.
				getInfos();
			}
		}
		
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mViewFragment = inflater.inflate(R.layout.kk_fragment_single_homework, container, false);
		Bundle bundle = getArguments();
		if (bundle != null) {
			mName = bundle.getString("data");
			mReportId = bundle.getInt("data1");
			mSubjectId = bundle.getInt("data2");
			mTextbook = bundle.getString("data3");
		}
		initView();
		// Runs before mHandler is published, so the first load is never triggered by a message.
		checkNetwork();
		mHandler = mUiHandler;
		return mViewFragment;
	}
	
	private void checkNetwork() {
		if(CommonUtils.isNetworkAvailable()) {
			getInfos();
		} else {
			noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mSingleHomeworkAdapter != null) {
			mSingleHomeworkAdapter.release();
		}
		mHandler = null;
	}
	
	private void initView() {
		TextView tvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
		tvTitle.setText(mName + "作业");
		mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
		mIbBack.setOnClickListener(this);
		
		mBtEmphasisList = (Button) mViewFragment.findViewById(R.id.kk_ib_right);
		mBtEmphasisList.setVisibility(View.VISIBLE);
		mBtEmphasisList.setText("本周重点");
		CommonUtils.setRightBtTextColor(mBtEmphasisList);
		mBtEmphasisList.setOnClickListener(this);
		
		mLvHomework = (ListView) mViewFragment.findViewById(R.id.kk_lv_homework);
		setOnItemClickListener();
		
		mLlPrompt = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_prompt);
		// The prompt area doubles as a retry button. noData turns its enabled state off while
		// loading and on for error or empty states.
		mLlPrompt.setOnClickListener(this);
		mIvPrompt = (ImageView) mViewFragment.findViewById(R.id.kk_iv_prompt);
		mTvPrompt = (TextView) mViewFragment.findViewById(R.id.kk_tv_prompt);
	}
	
	private void setOnItemClickListener() {
		mLvHomework.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position includes the month header entries, because mListHomework is filled
				// from the same list the adapter receives.
				HomeworkItem homeworkItem = mListHomework.get(position);
				if (homeworkItem != null) {
					ActivityControl.getInstance().startShowToHighlightActivity(getActivity(), homeworkItem, true);
				}
			}
			
		});
	}

	@Override
	public void onClick(View v) {
		if (v == mIbBack) {
			getActivity().finish();
		} else if (v == mBtEmphasisList) {
			ActivityControl.getInstance().startEmphasisListActivity(getActivity(), mName, mReportId, mSubjectId, mTextbook);
		} else if (v == mLlPrompt) {
			checkNetwork();
		}
	}
	
	private void getInfos() {
		// A zero image id is harmless here because visible=false keeps setImageResource from being
		// called. Disabling the prompt stops repeated taps from starting overlapping requests.
		noData(R.string.kk_loading, 0, false, false);
		int tid = PersonalManager.getInstance().getUserInfo().getId();
		String url = String.format("https://server.example/kkServer20/homework/teacher/%s/orders/report/%s", tid, mReportId);
		HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
			
			@Override
			public void onResult(int succ, JSONObject json) {
				if (isFinishing()) {
					return;
				}
				try {
					// A missing errorCode defaults to -1 and is treated like any non-zero code,
					// which leads to the load-failure prompt.
					int code = json.optInt("errorCode", -1);
					if (code == 0) {
						JSONObject jo = json.optJSONObject("content");
						// If "content" is absent, jo is null and this line throws. The catch below
						// then turns that into a load failure, as it does for a missing "child"
						// object.
						JSONArray ja = jo.optJSONArray("orders");
						List<HomeworkItem> list = new ArrayList<HomeworkItem>();
						if (ja != null) {
							for (int i = 0; i < ja.length(); i++) {
								HomeworkItem homeworkItem = new HomeworkItem();
								JSONObject jObject = ja.getJSONObject(i);
								homeworkItem.setId(jObject.optInt("id"));
								homeworkItem.setPageCount(jObject.optInt("pageCount"));
								homeworkItem.setFirstPage(jObject.optString("firstPage"));
								homeworkItem.setRightNum(jObject.optInt("tickCount"));
								homeworkItem.setWrongNum(jObject.optInt("crossCount"));
								homeworkItem.setEmphasisNum(jObject.optInt("keyPartCount"));
								homeworkItem.setRating(jObject.optInt("rate"));
								homeworkItem.setVoiceUrl(jObject.optString("audio"));
								homeworkItem.setVoiceLen(jObject.optInt("audioSecs"));
								String addTime = jObject.optString("addTime");
								if (!TextUtils.isEmpty(addTime)) {
									// Expects a date and a time separated by one space. A time
									// part such as "08:30:15" is 8 characters and is cut to
									// "08:30". Any other shape leaves the date, group and time
									// unset.
									String[] strings = addTime.split(" ");
									if (strings != null && strings.length == 2) {
										homeworkItem.setGroupInfo(formatDate(strings[0]));
										homeworkItem.setDate(strings[0]);
										if (strings[1] != null && strings[1].length() == 8) {
											homeworkItem.setTime(strings[1].substring(0, 5));
										}
									}
								}
								
								String closeTime = jObject.optString("closeTime");
								if (!TextUtils.isEmpty(closeTime)) {
									String[] strings = closeTime.split(" ");
									if (strings != null && strings.length == 2) {
										homeworkItem.setCloseDate(strings[0]);
										if (strings[1] != null && strings[1].length() == 8) {
											homeworkItem.setCloseTime(strings[1].substring(0, 5));
										}
									}
								}
								
								homeworkItem.setStatus(jObject.optInt("status"));
								JSONObject jChild = jObject.optJSONObject("child");
								homeworkItem.setTextbook(CommonUtils.getTextbook(jChild.optString("txBooks"), jChild.optString("textbook")));
								homeworkItem.setAvatar(jChild.optString("avatar"));
								homeworkItem.setProvince(jChild.optString("province"));
								homeworkItem.setCity(jChild.optString("city"));
								homeworkItem.setName(jChild.optString("lastName") + jChild.optString("firstName"));
								homeworkItem.setGrade(PersonalManager.getInstance().gradeInt2Str(jChild.optInt("grade")));
								list.add(homeworkItem);
							}
						}
						// Headers are inserted in place. For orders grouped A, A, B, index 0 gets
						// header A and the loop starts at 2 because index 1 already matches A. At
						// the B item a header is inserted before it, and the next pass reaches the
						// shifted B item, which now matches. The result is hA, A, A, hB, B.
						if (list.size() > 0) {
							String group = list.get(0).getGroupInfo();
							list.add(0, new HomeworkItem(1, group));
							for (int i = 2; i < list.size(); i++) {
								HomeworkItem homeworkItem = list.get(i);
								// When the first order has no group, group stays null, so no
								// further headers are added after the first.
								if ((group != null && !group.equals(homeworkItem.getGroupInfo()))) {
									group = homeworkItem.getGroupInfo();
									list.add(i, new HomeworkItem(1, group));
								}
							}
						}
						setAdapter(list);
					} else {
						setAdapter(null);
					}
					
				} catch (Exception e) {
					Logger.d("SingleHomeworkFragment getInfos Exception:"
							+ e.getMessage());
					setAdapter(null);
				}
			}
		});
	}
	
	/**
	 * Takes the middle part of a three-part dash-separated date and drops one leading zero, so
	 * "04" becomes "4月" and "11" stays "11月". Input in any other shape is returned unchanged.
	 */
	private String formatDate(String date) {
		if (!TextUtils.isEmpty(date)) {
			String[] strings = date.split("-");
			if (strings != null && strings.length == 3) {
				String rDate = strings[1];
				if (strings[1].charAt(0) == '0') {
					rDate = strings[1].substring(1, strings[1].length());
				}
				date = rDate + "月";
			}
		}
		return date;
	}
	
	private void setAdapter(List<HomeworkItem> list) {
		if (list != null && list.size() > 0) {
			mListHomework.clear();
			mListHomework.addAll(list);
			mLvHomework.setVisibility(View.VISIBLE);
			mLlPrompt.setVisibility(View.INVISIBLE);
			mSingleHomeworkAdapter = new SingleHomeworkAdapter(getActivity(), list, mLvHomework);
			mLvHomework.setAdapter(mSingleHomeworkAdapter);
		} else {
			// Null means the request or parsing failed and shows the network-error retry prompt.
			// An empty list means the report has no orders.
			if (list == null) {
				loadFail();
			} else {
				noData(R.string.kk_homework_no_single, R.drawable.kk_homework_no_single, true, true);
			}
		}
	}
	
	private void loadFail() {
		noData(R.string.kk_net_error1, R.drawable.kk_no_net, true, true);
	}
	
	/**
	 * resId is the prompt text and rId is the image, which is applied only when visible is true.
	 * enable controls whether tapping the prompt retries.
	 */
	private void noData(int resId, int rId, boolean visible, boolean enable) {
		mLvHomework.setVisibility(View.INVISIBLE);
		mLlPrompt.setVisibility(View.VISIBLE);
		mLlPrompt.setEnabled(enable);
		mTvPrompt.setText(resId);
		if (visible) {
			mIvPrompt.setVisibility(View.VISIBLE);
			mIvPrompt.setImageResource(rId);
		} else {
			mIvPrompt.setVisibility(View.INVISIBLE);
		}
	}
	
	private void updateEmphasisNum(int homeworkId, int data) {
		// Rows are found through a tag holding the homework id as a string, so only rows currently
		// attached to the ListView can be matched. The stored count in mListHomework is updated
		// only when such a view is found.
		View view = mLvHomework.findViewWithTag(String.valueOf(homeworkId));
		if (view != null && view instanceof TextView) {
			TextView tvEmphasisNum = (TextView) view;
			tvEmphasisNum.setText(String.valueOf(data));
			if (mListHomework != null) {
				for (HomeworkItem homeworkItem : mListHomework) {
					if (homeworkItem.getId() == homeworkId) {
						homeworkItem.setEmphasisNum(data);
						break;
					}
				}
			}
		}
	}
}
