/*
 * Shows the teacher's students in a list fetched from the server when the view is created, and
 * each row opens a student detail screen. A count passed in the "data" argument fills the title
 * until the loaded list replaces it with its own size. While loading, on failure or with no
 * students, the list is hidden and a prompt is shown instead. Tapping the prompt repeats the
 * request, and the back button closes the activity.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.MyStudentAdapter;
import com.kk.modmodo.teacher.bean.UserInfo;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyStudentFragment extends BaseFragment implements View.OnClickListener {
	private ImageButton mIbBack;
	private TextView mTvTitle;
	private ListView mLvReport;
	private LinearLayout mLlPrompt;
	private ImageView mIvPrompt;
	private TextView mTvPrompt;
	private MyStudentAdapter myStudentAdapter;
	/**
	 * Student count from the "data" argument; it must be read before initView, which uses it for
	 * the first title.
	 */
	private int mNum;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Bundle bundle = getArguments();
		if(bundle!=null){
			mNum = bundle.getInt("data");
		}
		mViewFragment = inflater.inflate(R.layout.kk_fragment_my_student, container, false);
		initView();
		checkNetwork();
		return mViewFragment;
	}

	/**
	 * When offline, the retryable network-error prompt is shown and no request is sent.
	 */
	private void checkNetwork() {
		if (CommonUtils.isNetworkAvailable()) {
			getStudentInfos();
		} else {
			noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
		}
	}

	private void initView() {
		mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
		mIbBack.setOnClickListener(this);
		mTvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
		setTitle(mNum);
		mLvReport = (ListView) mViewFragment.findViewById(R.id.kk_lv_report);
		setOnItemClickListener();
		mLlPrompt = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_prompt);
		mLlPrompt.setOnClickListener(this);
		mIvPrompt = (ImageView) mViewFragment.findViewById(R.id.kk_iv_prompt);
		mTvPrompt = (TextView) mViewFragment.findViewById(R.id.kk_tv_prompt);
	}

	private void setOnItemClickListener() {
		mLvReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions are used directly as adapter indices.
				UserInfo item = (UserInfo)myStudentAdapter.getItem(position);
				ActivityControl.getInstance().startStudentDetailActivity(getActivity(), item);
			}
		});
	}
	
	/**
	 * Appends the count in parentheses only when it is positive, so 0 leaves the bare title and 12
	 * adds "(12)".
	 */
	private void setTitle(int studentNum){
		String title = "我的学生";
		if(studentNum>0){
			title = title+"("+studentNum+")";
		}
		mTvTitle.setText(title);
	}

	@Override
	public void onClick(View v) {
		if (v == mLlPrompt) {
			checkNetwork();
		}else if (mIbBack == v) {
			getActivity().finish();
		}
	}

	private void getStudentInfos() {
		// The loading prompt is not clickable, so a second request cannot start from it.
		noData(R.string.kk_loading, 0, false, false);
		int tid = PersonalManager.getInstance().getUserInfo().getId();
		String url = String.format("https://homework.example/kkServer20/teacher/%s/students", Integer.valueOf(tid));
		HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
			@Override
			public void onResult(int statusCode, JSONObject jsonObject) {
				// Nothing is touched when isFinishing() reports true, since the reply may arrive
				// after the screen is gone.
				if (!isFinishing()) {
					try {
						int errorCode = jsonObject.optInt("errorCode", -1);
						if (errorCode == 0) {
							JSONObject content = jsonObject.optJSONObject("content");
							JSONArray jsonArray = content.optJSONArray("kids");
							List<UserInfo> list = new ArrayList<UserInfo>();
							// A missing kids array or kid object throws inside the try and ends in
							// the failure prompt.
							for (int i = 0; i < jsonArray.length(); i++) {
								UserInfo userInfo = new UserInfo();
								JSONObject jsonItem = jsonArray.getJSONObject(i);
								// daysLeft is stored as status, and both id and parentId take the
								// kid's parentId value.
								userInfo.setStatus(jsonItem.optInt("daysLeft"));
								JSONObject jsonChild = jsonItem.optJSONObject("kid");
								userInfo.setId(jsonChild.optInt("parentId"));
								userInfo.setAvatar(jsonChild.optString("avatar"));
								userInfo.setLastName(jsonChild.optString("lastName"));
								userInfo.setFirstName(jsonChild.optString("firstName"));
								userInfo.setProvince(jsonChild.optString("province"));
								userInfo.setCity(jsonChild.optString("city"));
								userInfo.setParentId(jsonChild.optInt("parentId"));
								// The textbook text combines txBooks and textbook through
								// CommonUtils, and PersonalManager turns the numeric grade into
								// text.
								userInfo.setTextbook(CommonUtils.getTextbook(jsonChild.optString("txBooks"), jsonChild.optString("textbook")));
								userInfo.setGrade(PersonalManager.getInstance().gradeInt2Str(jsonChild.optInt("grade")));
								list.add(userInfo);
							}
							setAdapter(list);
						} else {
							setAdapter(null);
						}
					} catch (Exception e) {
						Logger.d("ReportFragment getUnFinishedData Exception:" + e.getMessage());
						setAdapter(null);
					}
				}
			}
		});
	}

	private void loadFail() {
		noData(R.string.kk_net_error1, R.drawable.kk_no_net, true, true);
	}

	/**
	 * A null list means failure and shows the retryable error prompt. An empty list shows the
	 * no-student prompt without an image, still clickable. Otherwise the title takes the real
	 * count.
	 */
	private void setAdapter(List<UserInfo> list) {
		if (list != null && list.size() > 0) {
			mLvReport.setVisibility(View.VISIBLE);
			mLlPrompt.setVisibility(View.GONE);
			myStudentAdapter = new MyStudentAdapter(getActivity(), list);
			mLvReport.setAdapter(myStudentAdapter);
			setTitle(list.size());
		} else if (list == null) {
			loadFail();
		} else {
			noData(R.string.kk_no_student, 0, false, true);
		}
	}

	/**
	 * enabled decides whether tapping the prompt retries; a hidden image stays INVISIBLE so the
	 * layout keeps its space.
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
}
