/*
 * Loads one weekly student report from the server and shows it so a teacher can finish it. Shown
 * are the name and grade, the date range, homework counts, a right/wrong pie chart, a line chart
 * of weekly tick rates, a per-day score grid, knowledge points and emphasis articles. The teacher
 * edits the comment and knowledge points and then saves or submits through dialogs. Both actions
 * send the selected knowledge ids and the comment to the same report URL with a publish flag.
 * Snapshot fields taken at load time let back() detect unsaved edits. A static handler, live only
 * between onCreateView and onDestroyView, lets other screens add, remove, update or reload
 * content.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.ReportEmphasisListAdapter;
import com.kk.modmodo.teacher.adapter.WeekScoreAdapter;
import com.kk.modmodo.teacher.bean.EmphasisItem;
import com.kk.modmodo.teacher.bean.KnowledgeItem;
import com.kk.modmodo.teacher.dialog.BaseDialog;
import com.kk.modmodo.teacher.dialog.MyAlertDialog;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.widget.LineChart;
import com.kk.modmodo.teacher.widget.LinearLayoutForListView;
import com.kk.modmodo.teacher.widget.NoScrollGridView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the back, done, edit-knowledge and both add-emphasis controls,
 * and routes them in onClick.
 */
public class AddReportFragment extends BaseFragment implements View.OnClickListener{

	/**返回首页，添加重点，添加知识点按钮*/
	private ImageButton mIbBack;
	/**
	 * mBtCommit is the right-hand title-bar button, made visible and relabeled in initView.
	 */
	private Button mBtCommit,mBtAddEmphasis,mBtEditKnowledge;
	/**姓名，班级，日期，本周成果，错误量，正确率，正确量，完成作业，题目数，本周知识点*/
	private TextView mTvName,mTvGrade,mTvDate,mTvResult, mTvWrongNum,
			mTvPercentage,mTvRightNum,mTvOrderCount,mTvTopicCount,mTvKnowledge;
	/**本周知识点，添加重点，重点文章，正确率布局及其父布局*/
	private LinearLayout mLlKnowledge,mLlAddEmphasis,mLlEmphasis,mLlPercentage,mLlPercentageParent;
	/**
	 * A second entry point to emphasis selection that behaves exactly like mBtAddEmphasis.
	 */
	private ImageButton mIbAddEmphasis;
	/**老师评语*/
	private EditText mEtTeacherLeave;
	/**学生等级*/
	private ImageView mIvEvaluate;
	/**重点文章，折线图表，达标率饼图，自定义周正确率GridView*/
	private LinearLayoutForListView mLvEmphasis;
	private LineChart mLineChart;
	private PieChartView mPieChartView;
	private NoScrollGridView mGvWeekResult;
	//等级对应的图标
	private int [] mScoreTypes = {
		R.drawable.kk_report_excellent,
		R.drawable.kk_report_well,
		R.drawable.kk_report_medium,
		R.drawable.kk_report_bad,
		R.drawable.kk_report_passed
	};
	//学科，报告Id
	private int mSubjectId,mReportId;
	//课本，用户名，班级
	private String mTextbook,mName,mGrade;
	//本周平均正确率
	private TextView mTvAverageAccuracy;
	/**
	 * Only built when the report carries a sevenDaysScore array; otherwise the grid keeps no
	 * adapter.
	 */
	private WeekScoreAdapter mAdapterWeekScore;
	//本周知识点集合
	private ArrayList<String> mListKnowledge = new ArrayList<String>();
	//本周重点文章集合
	private List<EmphasisItem> mListEmphasis;
	/**
	 * String ids of the emphasis articles, passed to the selection screen. analyticKeyParts and
	 * handler cases 1, 4 and 5 keep it in step with mListEmphasis.
	 */
	private ArrayList<String> mListEmphasisIds = new ArrayList<String>();
	//选中知识点IDs,用于保存时提交;（默认为空）
	private String mSelectedKnowledgeIds = "";
	//用于判断内容是否更改，是否已保存
	private String mPreTeacherLeave = "";
	/**
	 * Knowledge ids as loaded from the server. back() compares it with mSelectedKnowledgeIds to
	 * decide whether to ask about saving.
	 */
	private String mPreSelectedKnowledgeIds = "";
	/**
	 * Set by the handler whenever the emphasis list changes; in back() it only adds a toast before
	 * closing, it never triggers the save dialog.
	 */
	private boolean isModifyEmphasis;
	/**
	 * Static so other screens can post to this fragment without a reference to it. It points at
	 * mUiHandler while the view exists and is null otherwise, so senders must check for null.
	 */
	public static Handler mHandler;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Argument keys data1 to data5 carry report id, subject id, textbook, student name and
		// grade; with no bundle the ids stay 0 and the strings null.
		Bundle bundle = getArguments();
		if(bundle != null) {
			mReportId = bundle.getInt("data1");
			mSubjectId = bundle.getInt("data2");
			mTextbook = bundle.getString("data3");
			mName = bundle.getString("data4");
			mGrade = bundle.getString("data5");
		}
		mViewFragment = inflater.inflate(R.layout.kk_fragment_add_report, container, false);
		// initView must run before the request because the response callback writes into the views
		// it looks up.
		initView();
		getReportDetails();
		// Published only after the views and fields are ready, so messages from other screens find
		// them initialized.
		mHandler = mUiHandler;
		return mViewFragment;
	}
	
	@Override
	public void onDestroyView() {
		//清除语音播放状态
		ToHighlightManager.getInstance().releasePlayVoice();
		//清除默认图片缓存
		ToHighlightManager.getInstance().clearDefaultBm();
		super.onDestroyView();
		// Cleared after destruction so later messages are not delivered to a fragment without
		// views.
		mHandler = null;
	}

	private void initView() {
		//标题栏相关
		TextView tvTitle = (TextView)mViewFragment.findViewById(R.id.kk_tv_title);
		tvTitle.setText("新增学情报告");
		// The subject-specific title is used only when the user has a non-zero organization id;
		// subject 1, 2 or 3 picks Chinese, math or English, and any other value keeps the generic
		// title.
		int orgId = PersonalManager.getInstance().getUserInfo().getOgnId();
		if(orgId != 0) {
			switch(mSubjectId) {
			//语文
			case 1:
				tvTitle.setText("新增语文学情报告");
				break;
			//数学
			case 2:
				tvTitle.setText("新增数学学情报告");
				break;	
			//英语
			case 3:
				tvTitle.setText("新增英语学情报告");
				break;
			default:
				break;
			}
		}
		mIbBack = (ImageButton)mViewFragment.findViewById(R.id.kk_ib_back);
		mIbBack.setOnClickListener(this);
		mBtCommit = (Button)mViewFragment.findViewById(R.id.kk_ib_right);
		mBtCommit.setVisibility(View.VISIBLE);
		mBtCommit.setText(R.string.kk_done);
		CommonUtils.setRightBtTextColor(mBtCommit);
		mBtCommit.setOnClickListener(this);
		
		//控件初始化
		mTvName = (TextView)mViewFragment.findViewById(R.id.kk_tv_name);
		mTvGrade = (TextView)mViewFragment.findViewById(R.id.kk_tv_grade);
		mTvDate = (TextView)mViewFragment.findViewById(R.id.kk_tv_date);
		mPieChartView = (PieChartView)mViewFragment.findViewById(R.id.kk_piechartview);
		mIvEvaluate = (ImageView)mViewFragment.findViewById(R.id.kk_iv_evaluate);
		mTvOrderCount = (TextView)mViewFragment.findViewById(R.id.kk_tv_finish_count);
		mTvTopicCount = (TextView)mViewFragment.findViewById(R.id.kk_tv_topic_count);
		mTvResult = (TextView)mViewFragment.findViewById(R.id.kk_tv_result);
		mLlPercentageParent = (LinearLayout)mViewFragment.findViewById(R.id.kk_ll_percentage_parent);
		mLlPercentage = (LinearLayout)mViewFragment.findViewById(R.id.kk_ll_percentage);
		mTvPercentage = (TextView)mViewFragment.findViewById(R.id.kk_tv_percentage);
		mTvRightNum = (TextView)mViewFragment.findViewById(R.id.kk_tv_rightnum);
		mTvWrongNum = (TextView)mViewFragment.findViewById(R.id.kk_tv_wrongnum);
		
		mBtEditKnowledge = (Button)mViewFragment.findViewById(R.id.kk_bt_edit_knowledge);
		mBtEditKnowledge.setOnClickListener(this);
		mLlKnowledge = (LinearLayout)mViewFragment.findViewById(R.id.kk_ll_knowledge);
		mTvKnowledge = (TextView)mViewFragment.findViewById(R.id.kk_tv_knowledge);
		mBtAddEmphasis = (Button)mViewFragment.findViewById(R.id.kk_add_emphasis);
		mBtAddEmphasis.setOnClickListener(this);
		mLlAddEmphasis = (LinearLayout)mViewFragment.findViewById(R.id.kk_ll_add_emphasis);
		mIbAddEmphasis = (ImageButton)mViewFragment.findViewById(R.id.kk_ib_add_emphasis);
		mIbAddEmphasis.setOnClickListener(this);
		mLlEmphasis = (LinearLayout)mViewFragment.findViewById(R.id.kk_ll_emphasis);
		mLvEmphasis = (LinearLayoutForListView)mViewFragment.findViewById(R.id.kk_lv_emphasis);
		mEtTeacherLeave = (EditText)mViewFragment.findViewById(R.id.kk_et_teacher_leave);
		
		// Only name and grade are filled here because they come from the arguments; everything
		// else waits for the server response.
		updateUI();
		
		mTvAverageAccuracy = (TextView)mViewFragment.findViewById(R.id.kk_tv_average_accuracy);
		mLineChart = (LineChart)mViewFragment.findViewById(R.id.kk_line_chart);
		mGvWeekResult = (NoScrollGridView)mViewFragment.findViewById(R.id.kk_gv_week_result);
	}

	/**
	 * 更新ui显示
	 */
	private void updateUI() {
		mTvName.setText(mName);
		mTvGrade.setText(mGrade);
	}
	
	/**
	 * 获取报告详情
	 */
	private void getReportDetails() {
		// The teacher id and report id fill the two placeholders; submitReport builds the
		// identical URL.
		int tid = PersonalManager.getInstance().getUserInfo().getId();
		String url = String.format("https://api.example/kkServer20/homework/teacher/%s/report/%s",tid,mReportId);
		CommonUtils.showLoading(getActivity());
		HttpControl.getInstance().requestJson(url,new HttpControl.JsonResponseListener() {
			@Override
			public void onResult(int responseCode, JSONObject jsonObject) {
				// Results arriving while the screen is finishing are dropped, so no view is
				// touched after the page closes.
				if(!isFinishing()) {
					CommonUtils.closeLoading();
					if(jsonObject == null) {
						CommonUtils.showToast(R.string.kk_net_error);
					} else {
						// A missing errorCode reads as -1 and is treated as a failure.
						int errcode = jsonObject.optInt("errorCode", -1);
						if(errcode == 0) {
							JSONObject joContent = jsonObject.optJSONObject("content");
							JSONObject joReport = joContent.optJSONObject("report");
							String startDate = joReport.optString("startDate");
							String endDate = joReport.optString("endDate");
							//设置日期
							setDate(startDate,endDate);
							String score = joReport.optString("score");
							int itemCount = joReport.optInt("itemCount");
							int orderCount = joReport.optInt("orderCount");
							int tickCount = joReport.optInt("tickCount");
							int crossCount = joReport.optInt("crossCount");
							//设置作业信息
							setHomeworkInfo(score,itemCount,orderCount,tickCount,crossCount);
							//老师评语
							String teacherLeave = joReport.optString("comment");
							if(!TextUtils.isEmpty(teacherLeave)) {
								mEtTeacherLeave.setText(teacherLeave);
								mPreTeacherLeave = teacherLeave;
							}
							//设置折线图
							JSONArray jaTickRate = joReport.optJSONArray("sevenWeeksTickRate");
							if(jaTickRate != null) {
								List<Integer> listTickRates = new ArrayList<Integer>();
								for(int i=0;i<jaTickRate.length();i++) {
									listTickRates.add(jaTickRate.optInt(i));
								}
								//初始化周折线图
								setLineChartData(listTickRates);
							}
							//周成绩GridView
							JSONArray jaWeekScores = joReport.optJSONArray("sevenDaysScore");
							if(jaWeekScores != null) {
								List<String> listSevenDaysScore = new ArrayList<String>();
								for(int i=0;i<jaWeekScores.length();i++) {
									listSevenDaysScore.add(jaWeekScores.optString(i));
								}
								mAdapterWeekScore = new WeekScoreAdapter(getActivity(),listSevenDaysScore);
								mGvWeekResult.setAdapter(mAdapterWeekScore);
							}
							// Stays true when the report-level keyNotes is empty or "[]";
							// analyticKeyParts then collects knowledge points from each emphasis
							// article instead.
							boolean isFindKnowledge = true;
							try {
								String keyNotes = joReport.optString("keyNotes");
								// keyNotes is itself a JSON array string. For example
								// [{"id":3,"name":"A"},{"id":7,"name":"B"}] yields names A and B
								// and the id string "3,7".
								if(!TextUtils.isEmpty(keyNotes) && !"[]".equals(keyNotes)) {
									isFindKnowledge = false;
									StringBuffer sb = new StringBuffer();
									JSONArray jaKeyNotes = new JSONArray(keyNotes);
									for(int j=0;j<jaKeyNotes.length();j++) {
										JSONObject joKeyNote = jaKeyNotes.optJSONObject(j);
										String name = joKeyNote.optString("name");
										int id = joKeyNote.optInt("id");
										mListKnowledge.add(name);
										sb.append((id+","));
									}
									// Drops the trailing comma; with no entries the selected ids
									// keep their previous value.
									if(sb.length() > 1) {
										sb.deleteCharAt(sb.length()-1);
										mSelectedKnowledgeIds = sb.toString();
										mPreSelectedKnowledgeIds = mSelectedKnowledgeIds;
									}
								}
								String imgKeyParts = joReport.optString("imgKeyParts");
								if(!TextUtils.isEmpty(imgKeyParts)) {
									analyticKeyParts(imgKeyParts,isFindKnowledge);
								}
							} catch (Exception e) {
								Logger.d("AddReportFragment Exception:" + e.getMessage());
							}
							//初始化知识点
							setKnowledge();
						} else {
							CommonUtils.showToast(R.string.kk_loading_failed);
						}
					}
				}
			}
		});
	}
	
	/**
	 * 解析重点文章
	 * @param imgKeyParts
	 * @param isFindKnowledge
	 */
	private void analyticKeyParts(String imgKeyParts,boolean isFindKnowledge) throws JSONException {
		// getJSONObject throws on a non-object entry; the exception reaches the catch in
		// getReportDetails.
		JSONArray jaKeyParts = new JSONArray(imgKeyParts);
		List<EmphasisItem> list = new ArrayList<EmphasisItem>();
		StringBuffer sbKnowledgeIds = new StringBuffer();
		// Ids are rebuilt from the parsed array on every call, including reloads triggered by
		// message 6.
		mListEmphasisIds.clear();
		for(int i=0;i<jaKeyParts.length();i++) {
			JSONObject joItem = jaKeyParts.getJSONObject(i);
			EmphasisItem item = new EmphasisItem();
			// The shared manager fills the common fields; the homework date, knowledge data,
			// subject and textbook are then set here.
			ToHighlightManager.getInstance().analyticEmphasisItem(joItem,item);
			int emphasisId = item.getId();
			mListEmphasisIds.add(String.valueOf(emphasisId));
			String homeworkDate = joItem.optString("homeworkDate");
			item.setHomeworkDate(homeworkDate);
			//知识点相关
			String keyNotes = joItem.optString("keyNotes");
			if(!TextUtils.isEmpty(keyNotes)) {
				StringBuffer sb = new StringBuffer();
				JSONArray jaKeyNotes = new JSONArray(keyNotes);
				ArrayList<String> listKeyNotes = new ArrayList<String>();
				for(int j=0;j<jaKeyNotes.length();j++) {
					JSONObject joKeyNote = jaKeyNotes.optJSONObject(j);
					String name = joKeyNote.optString("name");
					int id = joKeyNote.optInt("id");
					listKeyNotes.add(name);
					sb.append((id+","));
					// When collecting report-level knowledge, names are deduplicated and a
					// duplicate's id is not appended. Two articles both tagged A(3) give one A and
					// the ids "3".
					if(isFindKnowledge && !mListKnowledge.contains(name)) {
						mListKnowledge.add(name);
						sbKnowledgeIds.append((id+","));
					}
				}
				// Each article keeps its own comma-joined ids even when the names were already
				// present in the report-level list.
				if(sb.length() > 1) {
					sb.deleteCharAt(sb.length()-1);
					item.setKnowledgeIds(sb.toString());
				}
				item.setListKnowledges(listKeyNotes);
			}
			item.setSubjectId(mSubjectId);
			item.setTextbook(mTextbook);
			list.add(item);
		}
		// Selected ids and their snapshot are overwritten only when knowledge came from the
		// articles, so report-level keyNotes take precedence.
		if(isFindKnowledge) {
			if(sbKnowledgeIds.length() > 1) {
				sbKnowledgeIds.deleteCharAt(sbKnowledgeIds.length()-1);
				mSelectedKnowledgeIds = sbKnowledgeIds.toString();
				mPreSelectedKnowledgeIds = mSelectedKnowledgeIds;
			}
		}
		setAdapter(list);
	}

	/**
	 * 初始化重点文章列表
	 */
	private void setAdapter(List<EmphasisItem> listKnowledge) {
		// A null or empty list hides both the article list and the add-emphasis row, and leaves
		// mListEmphasis unchanged.
		if(listKnowledge != null && listKnowledge.size() > 0) {
			mListEmphasis = listKnowledge;
			mLlEmphasis.setVisibility(View.VISIBLE);
			mLvEmphasis.setAdapter(new ReportEmphasisListAdapter(getActivity(),
					listKnowledge,mLvEmphasis));
			mLlAddEmphasis.setVisibility(View.VISIBLE);
		} else {
			mLlEmphasis.setVisibility(View.GONE);
			mLlAddEmphasis.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 初始化知识点信息
	 */
	private void setKnowledge() {
		// Names are shown as hashtags, so A and B become "#A #B "; an empty list hides the whole
		// section.
		if(mListKnowledge.size() > 0) {
			mLlKnowledge.setVisibility(View.VISIBLE);
			StringBuffer sb = new StringBuffer();
			for(String knowledge:mListKnowledge) {
				sb.append("#" + knowledge + " ");
			}
			mTvKnowledge.setText(sb.toString());
		} else {
			mLlKnowledge.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化日期
	 * @param startDate
	 * @param endDate
	 */
	private void setDate(String startDate,String endDate) {
		// Both dates are required; if either is empty the date view keeps its layout text.
		if(!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)) {
			mTvDate.setText(CommonUtils.formatDate(startDate) + "-" + CommonUtils.formatDate(endDate));
		}
	}
	
	/**
	 * 设置本周成果
	 * @param score
	 * @param itemCount
	 * @param orderCount
	 * @param tickCount
	 * @param crossCount
	 */
	private void setHomeworkInfo(String score,int itemCount,int orderCount,int tickCount,int crossCount) {
		// Index 4 is the fallback for any score other than the four grade labels, including an
		// empty score.
		int evaluateIndex = 4;
		if("优".equals(score)) {
			evaluateIndex = 0;
		} else if("良".equals(score)) {
			evaluateIndex = 1;
		} else if("中".equals(score)) {
			evaluateIndex = 2;
		} else if("较差".equals(score)) {
			evaluateIndex = 3;
		}
		mTvResult.setText(score);
		mTvOrderCount.setText(""+orderCount);
		mTvTopicCount.setText(""+itemCount);
		// The rate is truncated, not rounded: 7 right out of 9 items shows 77.
		mTvPercentage.setText(((int)(tickCount *1.0 / itemCount * 100)) + "");
		mTvRightNum.setText(""+tickCount);
		mTvWrongNum.setText(""+crossCount);
		setPieChartData(tickCount,crossCount);
		setPost(evaluateIndex);
	}

	/**
	 * 设置post动作，调节学习等级和正确率的显示
	 * @param evaluateIndex
	 */
	private void setPost(final int evaluateIndex) {
		// Posting defers the measurement until after layout, when the widths and heights read
		// below are non-zero.
		mTvPercentage.post(new Runnable() {
			@Override
			public void run() {
				int parentWidth = mLlPercentageParent.getWidth();
				int[] size = BitmapUtils.getBitmapSize(R.drawable.kk_report_excellent);
				// The left margin aligns the icon's right edge with the right edge of the centered
				// percentage block. With parent 300, block 200 and icon width 60, the margin is
				// 300-60-50=190, so the icon ends at 250.
				int width = mLlPercentage.getWidth();
				((RelativeLayout.LayoutParams)mIvEvaluate.getLayoutParams()).leftMargin = parentWidth - size[0]
						- (parentWidth - width)/2;
				// The width of "0" stands in for the glyph height. With icon height 60, text view
				// height 40 and measure 20, the top margin is 60-(40-20)/2=50.
				int textSize = (int)(mTvPercentage.getPaint().measureText("0"));
				((RelativeLayout.LayoutParams)mLlPercentageParent.getLayoutParams()).topMargin = size[1] - (mTvPercentage.getHeight()-textSize)/2;
				mIvEvaluate.setImageResource(mScoreTypes[evaluateIndex]);
			}
		});
	}
	
	/**
	 * 设置饼图数据
	 * @param right
	 * @param wrong
	 */
	private void setPieChartData(int right,int wrong) {
		// With no answers at all, wrong becomes 1, so the pie shows a full ring in the wrong color
		// instead of drawing nothing.
		if(right == 0 && wrong == 0) {
			wrong = 1;
		}
		mPieChartView.resetViewports();
		List<SliceValue> values = new ArrayList<SliceValue>();
        SliceValue sliceValue = new SliceValue(right, CommonUtils.getColor(R.color.kk_record_countdown));
        values.add(sliceValue);     
        sliceValue = new SliceValue(wrong, CommonUtils.getColor(R.color.kk_avatar_border1));
        values.add(sliceValue);
        PieChartData pieChartData = new PieChartData();        
        pieChartData.setHasLabels(false);
        pieChartData.setHasLabelsOnlyForSelected(false);
        pieChartData.setHasLabelsOutside(false);
        pieChartData.setHasCenterCircle(true);
        pieChartData.setValues(values);
        pieChartData.setSlicesSpacing(0);
        pieChartData.setCenterCircleScale(0.9f);
        mPieChartView.setPieChartData(pieChartData);
        mPieChartView.setChartRotation(270, true);
        mPieChartView.setChartRotationEnabled(true);
	}
	
	/**
	 * 设置折线图表(本周平均正确率
	 * @param sevenWeeksTickRate
	 */
	private void setLineChartData(List<Integer> sevenWeeksTickRate) {
		// Negative rates are left out of the average but still passed to the chart. [80,-1,60]
		// gives 140/2=70, shown as "70%"; integer division truncates.
		if(sevenWeeksTickRate.size() > 0) {
			int countScore = 0;
			int count = 0;
			for(int i=0;i<sevenWeeksTickRate.size();i++) {
				if(sevenWeeksTickRate.get(i) >= 0) {
					countScore += sevenWeeksTickRate.get(i);
					count++;
				}
			}
			if(count > 0) {
				int average = countScore / count;
				mTvAverageAccuracy.setText(average + "%");
			}
			mLineChart.setData(sevenWeeksTickRate);
		}
	}
	
	/**
	 * 提交报告
	 * @param isSave
	 */
	private void submitReport(final boolean isSave) {
		RequestParams params = new RequestParams();
		// Saving sends publish "false" and submitting sends "true"; both also send the trimmed
		// comment and the comma-joined knowledge ids.
		params.put("keyPoints", mSelectedKnowledgeIds);
		params.put("publish", isSave?"false":"true");
		params.put("comment", mEtTeacherLeave.getText().toString().trim());
		int tid = PersonalManager.getInstance().getUserInfo().getId();
		String url = String.format("https://api.example/kkServer20/homework/teacher/%s/report/%s",tid,mReportId);
		CommonUtils.showLoading(getActivity());
		HttpControl.getInstance().requestJson(url,params,new HttpControl.JsonResponseListener() {
			@Override
			public void onResult(int responseCode, JSONObject jsonObject) {
				if(!isFinishing()) {
					CommonUtils.closeLoading();
					if(jsonObject == null) {
						CommonUtils.showToast(R.string.kk_net_error);
					} else {
						int errcode = jsonObject.optInt("errorCode", -1);
						if(errcode == 0) {
							JSONObject joContent = jsonObject.optJSONObject("content");
							// When the server reports the report published, the list screen is
							// notified and the page closes. Otherwise a save just closes, while a
							// submit shows a notice that closes the page when confirmed.
							boolean published = joContent.optBoolean("published", false);
							if(published) {
								if(isSave) {
									CommonUtils.showToast(R.string.kk_save_succ);
								} else {
									CommonUtils.showToast(R.string.kk_homework_commit_succ);
								}
								sendMessage();
								getActivity().finish();
							} else {
								if(isSave) {
									CommonUtils.showToast(R.string.kk_save_succ);
									getActivity().finish();
								} else {
									showAlertDialog("未到报告提交时间，已为您保存",1);
								}
							}
						} else {
							//-2014：该学生还存在未批改作业
							if(isSave) {
								if(errcode == -2014) {
									showAlertDialog("该学生还存在未批改作业，\n请批改完后再重新保存。",1);
								} else {
									CommonUtils.showToast(R.string.kk_save_failed);
								}
							} else {
								if(errcode == -2014) {
									showAlertDialog("该学生还存在未批改作业，\n请批改完后再重新提交。",1);
								} else {
									CommonUtils.showToast(R.string.kk_emphasis_commit_failed);
								}
							}
						}
					}
				}
			}
			
		});
	}
	
	/**
	 * 发送更新指定条目的Handler消息
	 */
	private void sendMessage() {
		// Sends what=1 with the report id in arg1 to the report list's handler, and only if that
		// handler exists.
		if(ReportFragment.mHandler != null) {
			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = mReportId;
			ReportFragment.mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 开启提交报告的Dialog
	 */
	private void showSubmitReportDialog() {
		final MyAlertDialog dialog = new MyAlertDialog(getActivity());
		dialog.setMessageTextSize(16);
		String title = "是否提交学情报告？";
		String message = title + "\n(每周五晚21:00点后可提交本周报告)";
		// The span runs from the end of the title to the end of the message, so only the hint line
		// gets the 0.85 scale and the lighter color.
		SpannableString ss = CommonUtils.getSpannableString(message, title.length(), message.length(), 0.85f,CommonUtils.getColor(R.color.kk_font_et));
		dialog.setMessage(ss);
		dialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
		dialog.setLeftButtonText(CommonUtils.getString(R.string.kk_save));
		dialog.setRightButtonText(CommonUtils.getString(R.string.kk_commit));
		// In this dialog the positive listener belongs to the left "save" button, and the negative
		// listener below to the right "commit" button.
		dialog.setPositiveButtonOnClickListener(new BaseDialog.OnClickListener() {
			@Override
			public void onClick(BaseDialog dialog) {
				dialog.dismiss();
				if(CommonUtils.isNetworkAvailable()) {
					submitReport(true);
				} else {
					CommonUtils.showToast(R.string.kk_net_error);
				}
			}
		});
		dialog.setNegativeButtonOnClickListener(new BaseDialog.OnClickListener() {
			@Override
			public void onClick(BaseDialog dialog) {
				dialog.dismiss();
				if(CommonUtils.isNetworkAvailable()) {
					submitReport(false);
				} else {
					CommonUtils.showToast(R.string.kk_net_error);
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * 开启提示对话框
	 * @param msg
	 * @param action 为1时，点击确定后关闭当前页面
	 */
	private void showAlertDialog(String msg,final int action) {
		MyAlertDialog dialog = new MyAlertDialog(getActivity());
		dialog.setMessage(msg);
		dialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
		dialog.hideCancelButton();
		dialog.setLeftButtonText(CommonUtils.getString(R.string.kk_ok1));
		dialog.setLeftButtonTextColor(CommonUtils.getColor(R.color.kk_alert_bt));
		dialog.setPositiveButtonOnClickListener(new BaseDialog.OnClickListener() {
			@Override
			public void onClick(BaseDialog dialog) {
				dialog.dismiss();
				if(action == 1) {
					//关闭当前页面
					getActivity().finish();
				}
			}
		});
		dialog.show();
	}

	/**
	 * 报告提交前检验
	 * 1.本周知识点不能为空;
	 * 2.老师评语不能为空;
	 * @return
	 */
	private boolean checkReport() {
		// Passes only when knowledge ids are non-empty and the trimmed comment is non-empty.
		boolean result = false;
		if(!TextUtils.isEmpty(mSelectedKnowledgeIds)) {
			String tacherLeave = mEtTeacherLeave.getText().toString().trim();
			if(!TextUtils.isEmpty(tacherLeave)) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		// The current lists are handed to the selection screens; handler cases 3 and 4 accept a
		// new knowledge list and an added article.
		if(v == mBtAddEmphasis || v == mIbAddEmphasis) {
			ActivityControl.getInstance().startSelectEmphasisActivity(getActivity(),mName,mReportId,
					mSubjectId,mTextbook,mListEmphasisIds);
		} else if(v == mBtEditKnowledge) {
			ActivityControl.getInstance().startSelectKnowledgeActivity(getActivity(),
					mSubjectId,mListKnowledge,mSelectedKnowledgeIds,mTextbook,1);
		} else if(v == mBtCommit) {
			if(checkReport()) {
				showSubmitReportDialog();
			} else {
				showAlertDialog("[本周知识点] 和 [老师寄语]\n不能为空，请返回检查",0);
			}
		} else if(v == mIbBack) {
			back();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Only the first press of back is handled here; repeats and other keys go to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void back() {
		// Unchanged means both the knowledge ids and the trimmed comment equal their load-time
		// snapshots; emphasis edits alone never open the save dialog.
		if(mPreSelectedKnowledgeIds.equals(mSelectedKnowledgeIds) && 
				mEtTeacherLeave.getText().toString().trim().equals(mPreTeacherLeave)) {
			if(isModifyEmphasis) {
				CommonUtils.showToast("已保存当前操作");
				getActivity().finish();
			} else {
				getActivity().finish();
			}
		} else {
			showSaveDialog();
		}
	}
	
	/**
	 * 显示保存和提交的dialog
	 */
	private void showSaveDialog() {
		// Left "don't save" closes at once. Right "save" validates and then calls
		// submitReport(true), which keeps the page open on failure.
		MyAlertDialog dialog = new MyAlertDialog(getContext());
		dialog.setMessage("是否保存当前内容？");
		dialog.setLeftButtonText(CommonUtils.getString(R.string.kk_no_save));
		dialog.setRightButtonText(CommonUtils.getString(R.string.kk_save));
		dialog.setPositiveButtonOnClickListener(new BaseDialog.OnClickListener() {
			@Override
			public void onClick(BaseDialog dialog) {
				dialog.dismiss();
				getActivity().finish();
			}
		});
		dialog.setNegativeButtonOnClickListener(new BaseDialog.OnClickListener() {
			@Override
			public void onClick(BaseDialog dialog) {
				dialog.dismiss();
				if(checkReport()) {
					if(CommonUtils.isNetworkAvailable()) {
						submitReport(true);
					} else {
						CommonUtils.showToast(R.string.kk_net_error);
					}
				} else {
					showAlertDialog("[本周知识点] 和 [老师寄语]\n不能为空，请返回检查",0);
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * msg.obj must be an EmphasisItem for cases 1, 2, 4 and 5 and an ArrayList of KnowledgeItem
	 * for case 3; unknown codes are ignored.
	 */
	private Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			//添加重点文章
			case 4:
				EmphasisItem addItem = (EmphasisItem) msg.obj;
				if(mListEmphasis == null) {
					mListEmphasis = new ArrayList<EmphasisItem>();
				}
				mListEmphasis.add(addItem);
				mListEmphasisIds.add(String.valueOf(addItem.getId()));
				setAdapter(mListEmphasis);
				isModifyEmphasis = true;
				break;
			//移除重点文章
			case 1:
				EmphasisItem highlightItem = (EmphasisItem) msg.obj;
				// Removal from the id list is by string value, and removeItem matches the article
				// by id.
				mListEmphasisIds.remove(String.valueOf(highlightItem.getId()));
				removeItem(highlightItem);
				isModifyEmphasis = true;
				break;
			//更新重点文章
			case 2:
				boolean isRefreshAdapter = false;
				EmphasisItem editItem = (EmphasisItem) msg.obj;
				// After the loop, temp holds the first article whose id matches;
				// updateEmphasisItem then writes the edited data into it in place.
				Iterator<EmphasisItem> iterator = mListEmphasis.iterator();
				EmphasisItem temp = null;
				//先查询指定id的item,再直接更新数据
				while(iterator.hasNext()) {
					temp = iterator.next();
					if(editItem.getId() == temp.getId()) {
						isRefreshAdapter = true;
						break;
					}
				}
				// With no article of that id, neither the list nor the modified flag changes.
				if(isRefreshAdapter) {
					ToHighlightManager.getInstance().updateEmphasisItem(editItem,temp);
					setAdapter(mListEmphasis);
					isModifyEmphasis = true;
				}
				break;
			//刷新知识点部分
			case 3:
				// The list is used as-is. addKnowledge changes only the selected ids and not their
				// snapshot, so back() will then offer to save.
				ArrayList<KnowledgeItem> listKnowledge = (ArrayList<KnowledgeItem>) msg.obj;
				addKnowledge(listKnowledge);
				break;
			//移除重点文章后的更新内容(刷新adapter显示)
			case 5:
				EmphasisItem removeItem = (EmphasisItem) msg.obj;
				if(mListEmphasis != null) {
					for(int i=0;i<mListEmphasis.size();i++) {
						if(removeItem.getId() == mListEmphasis.get(i).getId()) {
							mListEmphasis.remove(i);
							mListEmphasisIds.remove(String.valueOf(removeItem.getId()));
							setAdapter(mListEmphasis);
							isModifyEmphasis = true;
							break;
						}
					}
				}
				break;
			case 6:
				//重新获取报告详情
				getReportDetails();
				break;
			default:
				break;
			}
		}
	};
	
	
	/**
	 * 更新知识点，列表最后一项为课本
	 */
	private void addKnowledge(ArrayList<KnowledgeItem> list) {
		// The loop stops one before the end. [K1(5), K2(9), Book] gives names K1 and K2, ids
		// "5,9", and mTextbook "Book".
		if(list != null && list.size() > 0) {
			mListKnowledge.clear();
			StringBuffer sbIds = new StringBuffer();
			KnowledgeItem item;
			for(int i=0;i<list.size()-1;i++) {
				item = (KnowledgeItem) list.get(i);
				mListKnowledge.add(item.getText());
				sbIds.append((item.getId()+","));
			}
			mTextbook = ((KnowledgeItem)list.get(list.size()-1)).getText();
			if(sbIds.length() > 1) {
				sbIds.deleteCharAt(sbIds.length()-1);
				mSelectedKnowledgeIds = sbIds.toString();
			}
			setKnowledge();
		}
	}
	
	/**
	 * Removes only the first article with a matching id and refreshes the list; a null item or a
	 * list not yet created is ignored.
	 */
	private void removeItem(EmphasisItem item) {
		if(item == null || mListEmphasis == null) {
			return;
		}
		for(int i=0;i<mListEmphasis.size();i++) {
			if(item.getId() == mListEmphasis.get(i).getId()) {
				mListEmphasis.remove(i);
				setAdapter(mListEmphasis);
				break;
			}
		}
	}
}
