/*
 * Lets a teacher review one lesson's exercises, change which ones are selected, and report the new
 * count when leaving. onCreateView reads the title, lesson id and current count from the
 * arguments, builds the views and requests the lesson's questions. Exercises already known to
 * ToHighlightManager start checked and are recorded in both mPreIds and mCurrIds. While the view
 * exists, the static mHandler points at mUiHandler, whose messages add or remove ids and update
 * the done button's count. Back, the done button or a key press calls back(), which notifies
 * SelectExercisesFragment only if the selection changed and then finishes the activity.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.ExercisesDetailItem;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.widget.AddAllExercisesLinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ExercisesDetailFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * 修改题目列表,传递过来的标题
	 */
	private String mTitle;
	/**
	 * 传递过来的数量
	 */
	private int mNum;
	/**
	 * 传递过来的课ID
	 */
	private int mLessonId;
	/**
	 * 返回按钮
	 */
	private ImageButton mIbBack;
	/**
	 * 完成按钮
	 */
	private Button mBtOk;
	/**
	 * 显示题目题型容器
	 */
	private AddAllExercisesLinearLayout mLlContainer;
	/**
	 * 提示文本
	 */
	private TextView mTvHint;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// 获取Bundle数据
		Bundle bundle = getArguments();
		if (bundle != null) {
			mTitle = bundle.getString("data1");
			// A missing lesson id falls back to -1 and a missing count falls back to 0.
			mLessonId = bundle.getInt("data2", -1);
			mNum = bundle.getInt("data3");
			// 裁剪Title
			if (!TextUtils.isEmpty(mTitle)) {
				int index = mTitle.indexOf("、");
				if (index != -1) {
					mTitle = mTitle.substring(index + 1);
				}
				if (mTitle.length() > 10) {
					mTitle = mTitle.substring(0, 10) + "...";
				}
			}
		}
		mViewFragment = inflater.inflate(R.layout.kk_fragment_exercises_detail,
				container, false);

		initView();
		// initView must run first because setDoneNum writes to mBtOk.
		setDoneNum(mNum);
		getDetailInfo();
		// The handler is published only after the views exist, so selection messages arrive only
		// once mBtOk is set; onDestroyView clears it again.
		mHandler = mUiHandler;
		return mViewFragment;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mHandler = null;
	}

	/**
	 * 网络访问加载题目
	 */
	private void getDetailInfo() {
		CommonUtils.showLoading(getActivity());
		int tid = PersonalManager.getInstance().getUserInfo().getId();
		String url = String.format(
				"https://server.example/kkServer20/homework/teacher/%s/lesson/%s/questions",
				tid, mLessonId);
		HttpControl.getInstance().requestJson(url,
				new HttpControl.JsonResponseListener() {

					@Override
					public void onResult(int statusCode, JSONObject jsonObject) {
						// The response is ignored once the fragment reports it is finishing, so no
						// views are touched after the screen closes.
						if (!isFinishing()) {
							CommonUtils.closeLoading();
							if (jsonObject == null) {
								showHint(true);
								return;
							}
							if (jsonObject.optInt("errorCode", -1) == 0) {
								// 从服务器获取的信息,集合
								try {
									// A missing content object or result array throws a
									// NullPointerException on the next line or in the loop, and
									// the catch below turns it into the load-failed hint.
									final JSONObject jo = jsonObject
											.optJSONObject("content");
									final JSONArray jaResult = jo
											.optJSONArray("result");
									List<ExercisesDetailItem> list = new ArrayList<>();
									for (int i = 0; i < jaResult.length(); i++) {
										ExercisesDetailItem item = ToHighlightManager
												.getInstance()
												.analyticExercisesItem(
														jaResult.optJSONObject(i));
										item.setLessonId(mLessonId);
										int id = item.getId();
										boolean flag = ToHighlightManager
												.getInstance().findExercisesById(
														id);
										// Pre-selected exercises go into both id lists, so if the
										// user changes nothing the lists stay equal and isModify
										// reports false.
										if (flag) {
											item.setChecked(true);
											mPreIds.add(String.valueOf(id));
											mCurrIds.add(String.valueOf(id));
										}
										list.add(item);
									}
									if (list.size() > 0) {
										addAllQuestion(list);
									} else {
										showHint(false);
									}
								} catch (Exception e) {
									Logger.d("getDetailInfo Exception:" + e.getMessage());
									showHint(true);
									return;
								}
							} else {
								showHint(true);
								return;
							}
						}
					}
				});
	}

	/**
	 * 修改前选中题目
	 */
	private List<String> mPreIds = new ArrayList<>();
	/**
	 * 修改后选中题目
	 */
	private List<String> mCurrIds = new ArrayList<>();

	/**
	 * 添加题刷新题型容器
	 * 
	 */
	public void addAllQuestion(List<ExercisesDetailItem> list) {
		mLlContainer.setVisibility(View.VISIBLE);
		mTvHint.setVisibility(View.INVISIBLE);
		// isAddFlag is never reassigned in this class, so the container always receives true.
		mLlContainer.addAllExercises(list, isAddFlag);
	}

	private boolean isAddFlag = true;

	/**
	 * 当没有数据或者加载失败时,加载提示
	 * 
	 */
	private void showHint(boolean isLoadFailed) {
		mLlContainer.setVisibility(View.INVISIBLE);
		mTvHint.setVisibility(View.VISIBLE);
		if (isLoadFailed) {
			mTvHint.setText(R.string.kk_loading_failed);
		} else {
			mTvHint.setText(R.string.kk_no_data);
		}
	}

	private void initView() {
		// 标题
		TextView tvTitle = (TextView) mViewFragment
				.findViewById(R.id.kk_tv_title);
		tvTitle.setText(mTitle);

		// 返回
		mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
		mIbBack.setOnClickListener(this);

		// 完成
		mBtOk = (Button) mViewFragment.findViewById(R.id.kk_ib_right);
		mBtOk.setVisibility(View.VISIBLE);
		mBtOk.setOnClickListener(this);

		// 容器
		mLlContainer = (AddAllExercisesLinearLayout) mViewFragment
				.findViewById(R.id.kk_ll_container);

		// 提示
		mTvHint = (TextView) mViewFragment.findViewById(R.id.kk_tv_hint);
	}

	/**
	 * 刷新完成按钮,题目数量
	 */
	private void setDoneNum(int num) {
		// A positive count appears in the label with a highlight color; zero or a negative count
		// shows the plain label.
		if (num > 0) {
			mBtOk.setText("完成(" + num + ")");
			mBtOk.setTextColor(CommonUtils.getColor(R.color.kk_record_countdown));
		} else {
			mBtOk.setText("完成");
			mBtOk.setTextColor(CommonUtils.getColor(R.color.kk_font_et));
		}
	}

	/**
	 * 布局更新Handler
	 */
	public static Handler mHandler;
	private Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String id = null;
			// A message with what 1 selects an exercise and what 2 unselects one; msg.obj carries
			// the exercise id, which is stored and removed as a string.
			switch (msg.what) {
			case 1:
				id = msg.obj.toString();
				mNum = mNum + 1;
				mCurrIds.add(id);
				setDoneNum(mNum);
				break;
			case 2:
				id = msg.obj.toString();
				mNum = mNum - 1;
				mCurrIds.remove(id);
				setDoneNum(mNum);
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, not just Back, runs the same save-and-finish path.
		back();
		return false;
	}

	@Override
	public void onClick(View v) {
		if (mIbBack == v || mBtOk == v) {
			back();
		}
	}

	/**
	 * 返回按钮,完成按钮的的处理
	 */
	private void back() {
		if (isModify()) {
			sendMessage();
			CommonUtils.showToast("已保存当前操作");
		}
		getActivity().finish();
	}

	/**
	 * 判断用户是否对习题做了修改
	 */
	private boolean isModify() {
		// The comparison is positional: previous [5, 7] and current [7, 5] have equal size but
		// differ at index 0, so they count as modified. Lists of different sizes always count as
		// modified.
		if (mPreIds.size() == 0 && mCurrIds.size() == 0) {
			return false;
		}
		if (mPreIds.size() == mCurrIds.size()) {
			boolean flag = false;
			for (int i = 0; i < mPreIds.size(); i++) {
				if (!mPreIds.get(i).equals(mCurrIds.get(i))) {
					flag = true;
					break;
				}
			}
			return flag;
		}
		return true;
	}

	/**
	 * 发送Handler信息,刷新布局
	 */
	private void sendMessage() {
		// The receiver gets what 1 with the lesson id in arg1 and the new selected count in arg2;
		// if SelectExercisesFragment has no live handler, nothing is sent.
		if (SelectExercisesFragment.mHandler != null) {
			Message msg = new Message();
			msg.arg1 = mLessonId;
			msg.arg2 = mNum;
			msg.what = 1;
			SelectExercisesFragment.mHandler.sendMessage(msg);
		}
	}
}
