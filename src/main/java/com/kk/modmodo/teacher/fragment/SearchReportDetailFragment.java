/*
 * Shows one student's homework report. It reads the report and student identity from the fragment
 * arguments, inflates and binds the layout, then fetches the report JSON over HTTP. The response
 * callback hands the JSON to helper methods that set the date range, grade image, counts, pie
 * chart, weekly line chart, seven-day score grid, knowledge tags and emphasis list. Knowledge
 * names build up in a shared list, taken from the report's own keyNotes or, when those are absent,
 * from each emphasis item's notes, and are rendered last. Whether a student report item was passed
 * decides both the request URL and which JSON object holds the report.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.SearchReportEmphasisListAdapter;
import com.kk.modmodo.teacher.adapter.WeekScoreAdapter;
import com.kk.modmodo.teacher.bean.EmphasisItem;
import com.kk.modmodo.teacher.bean.StudentReportItem;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.widget.LineChart;
import com.kk.modmodo.teacher.widget.LinearLayoutForListView;
import com.kk.modmodo.teacher.widget.NoScrollGridView;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own back button by finishing the activity, and passes itself to the emphasis list
 * adapter as a click listener.
 */
public class SearchReportDetailFragment extends BaseFragment implements View.OnClickListener {

    private ImageButton mIbBack;
    private int mReportId;
    private TextView mTvName;
    private TextView mTvGrade;
    private TextView mTvDate;
    private PieChartView mPieChartView;
    private ImageView mIvEvaluate;
    private TextView mTvOrderCount;
    private TextView mTvTopicCount;
    private TextView mTvResult;
    private LinearLayout mLlPercentageParent;
    private LinearLayout mLlPercentage;
    private TextView mTvPercentage;
    private TextView mTvRightNum;
    private TextView mTvWrongNum;
    private TextView mTvKnowledge;
    private LinearLayoutForListView mLvEmphasis;
    private EditText mEtTeacherLeave;
    private TextView mTvAverageAccuracy;
    private LineChart mLineChart;
    private NoScrollGridView mGvWeekResult;
    private WeekScoreAdapter mAdapterWeekScore;
    /**
     * Grade images indexed by setHomeworkInfo: indexes 0 to 3 match the four recognized score
     * strings, and index 4 covers any other score.
     */
    private int[] mAssingmentType = new int[]{R.drawable.kk_report_excellent, R.drawable.kk_report_well, R.drawable.kk_report_medium,
            R.drawable.kk_report_bad, R.drawable.kk_report_passed};
    private LinearLayout mLlKnowledge;
    private LinearLayout mLlEmphasis;
    /**
     * Knowledge names shown as tags; filled while the response is parsed and read by setKnowledge,
     * with no duplicate check in the top-level path but a name check in analyticKeyParts.
     */
    private ArrayList<String> mListKnowledge = new ArrayList<>();
    /**
     * Emphasis ids in response order, cleared and rebuilt on each analyticKeyParts call.
     */
    private ArrayList<String> mListEmphasisIds = new ArrayList<>();
    private String mTextbook;
    private int mSubjectId;
    private String mName;
    private String mGrade;
    /**
     * When non-null, selects the per-student weekly report endpoint and the "data" JSON key; when
     * null, the teacher's finished-report endpoint and the "report" key.
     */
    private StudentReportItem mStudentReportItem;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Arguments are optional; without them the ids stay 0, the strings stay null and the
        // teacher report URL is used.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mReportId = bundle.getInt("data1");
            mSubjectId = bundle.getInt("data2");
            mTextbook = bundle.getString("data3");
            mName = bundle.getString("data4");
            mGrade = bundle.getString("data5");
            mStudentReportItem = (StudentReportItem) bundle.getSerializable("data6");
        }

        mViewFragment = inflater.inflate(R.layout.kk_fragment_search_report_detail, container, false);
        // initView must run before getReportDetails because the response callback writes into the
        // views it looks up.
        initView();
        getReportDetails();
        return mViewFragment;
    }

    @Override
    public void onDestroyView() {
        // Clears voice playback and the default bitmap held in the shared ToHighlightManager
        // singleton before the view hierarchy is destroyed.
        ToHighlightManager.getInstance().releasePlayVoice();
        ToHighlightManager.getInstance().clearDefaultBm();
        super.onDestroyView();
    }

    private void initView() {
        TextView tvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
        // The title is built by string concatenation, so a missing name argument shows "null"
        // followed by the suffix.
        tvTitle.setText(mName + "的学情报告");
        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);
        mTvName = (TextView) mViewFragment.findViewById(R.id.kk_tv_name);
        mTvGrade = (TextView) mViewFragment.findViewById(R.id.kk_tv_grade);
        mTvDate = (TextView) mViewFragment.findViewById(R.id.kk_tv_date);
        mPieChartView = (PieChartView) mViewFragment.findViewById(R.id.kk_piechartview);
        mIvEvaluate = (ImageView) mViewFragment.findViewById(R.id.kk_iv_evaluate);
        mTvOrderCount = (TextView) mViewFragment.findViewById(R.id.kk_tv_finish_count);
        mTvTopicCount = (TextView) mViewFragment.findViewById(R.id.kk_tv_topic_count);
        mTvResult = (TextView) mViewFragment.findViewById(R.id.kk_tv_result);
        mLlPercentageParent = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_percentage_parent);
        mLlPercentage = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_percentage);
        mTvPercentage = (TextView) mViewFragment.findViewById(R.id.kk_tv_percentage);
        mTvRightNum = (TextView) mViewFragment.findViewById(R.id.kk_tv_rightnum);
        mTvWrongNum = (TextView) mViewFragment.findViewById(R.id.kk_tv_wrongnum);
        mLlKnowledge = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_knowledge);
        mTvKnowledge = (TextView) mViewFragment.findViewById(R.id.kk_tv_knowledge);
        mLlEmphasis = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_emphasis);
        mLvEmphasis = (LinearLayoutForListView) mViewFragment.findViewById(R.id.kk_lv_emphasis);
        mEtTeacherLeave = (EditText) mViewFragment.findViewById(R.id.kk_et_teacher_leave);
        // updateUI only touches the name and grade views, which are already bound here; the chart
        // and grid views looked up below are first used in the network callback.
        updateUI();
        mTvAverageAccuracy = (TextView) mViewFragment.findViewById(R.id.kk_tv_average_accuracy);
        mLineChart = (LineChart) mViewFragment.findViewById(R.id.kk_line_chart);
        mGvWeekResult = (NoScrollGridView) mViewFragment.findViewById(R.id.kk_gv_week_result);
    }

    private void updateUI() {
        mTvName.setText(mName);
        mTvGrade.setText(mGrade);
    }

    private void getReportDetails() {
        // The teacher id and subject id come from the logged-in user, not from the arguments; tid
        // is only used in the teacher report URL.
        int tid = PersonalManager.getInstance().getUserInfo().getId();
        int subjectId = PersonalManager.getInstance().getUserInfo().getSubjectId();
        String url;
        if (mStudentReportItem != null) {
            // Student endpoint: the value from data1 goes in the path, and the year, month and
            // week of the passed item select the week.
            url = String.format("https://server.example/kkServer20/homework/report/user/%s?subjectId=%s&year=%s&month=%s&week=%s",
                    mReportId, subjectId, mStudentReportItem.getYear(), mStudentReportItem.getMonth(),
                    mStudentReportItem.getWeek());
        } else {
            url = String.format("https://server.example/kkServer20/homework/teacher/%s/finished/report/%s", tid, mReportId);
        }

        // The loading dialog opened here is closed only inside the callback's isFinishing guard.
        CommonUtils.showLoading(getActivity());
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int statusCode, JSONObject jsonObject) {
                // Response handling, including closing the loading dialog, happens only while
                // isFinishing() reports false.
                if (!isFinishing()) {
                    CommonUtils.closeLoading();
                    // A null object is treated as a network failure.
                    if (jsonObject == null) {
                        CommonUtils.showToast(R.string.kk_net_error);
                        return;
                    }
                    // A missing errorCode defaults to -1, so only an explicit 0 counts as success.
                    int errorCode = jsonObject.optInt("errorCode", -1);
                    if (errorCode == 0) {
                        // Any exception in this block stops parsing at that step and shows the
                        // failed toast; this includes a null pointer when "content" or the report
                        // object is missing, or a JSONException from the nested arrays. Views
                        // filled before that step keep their values.
                        try {
                            JSONObject reportJson;
                            if (mStudentReportItem != null) {
                                reportJson = jsonObject.optJSONObject("content").optJSONObject("data");
                            } else {
                                reportJson = jsonObject.optJSONObject("content").optJSONObject("report");
                            }
                            setDate(reportJson.optString("startDate"), reportJson.optString("endDate"));
                            setHomeworkInfo(reportJson.optString("score"), reportJson.optInt("itemCount"), reportJson.optInt("orderCount"),
                                    reportJson.optInt("tickCount"), reportJson.optInt("crossCount"));
                            String comment = reportJson.optString("comment");
                            // An empty comment leaves the teacher note field as it is.
                            if (!TextUtils.isEmpty(comment)) {
                                mEtTeacherLeave.setText(comment);
                            }

                            // Each rate is read with optInt, so a non-numeric entry becomes 0.
                            JSONArray tickRatesJa = reportJson.optJSONArray("sevenWeeksTickRate");
                            if (tickRatesJa != null) {
                                List<Integer> listTickRates = new ArrayList<>();
                                for (int i = 0; i < tickRatesJa.length(); i++) {
                                    listTickRates.add(tickRatesJa.optInt(i));
                                }
                                setLineChartData(listTickRates);
                            }

                            JSONArray sevenDaysScoreJa = reportJson.optJSONArray("sevenDaysScore");
                            if (sevenDaysScoreJa != null) {
                                List<String> listSevenDaysScore = new ArrayList<>();
                                for (int i = 0; i < sevenDaysScoreJa.length(); i++) {
                                    listSevenDaysScore.add(sevenDaysScoreJa.optString(i));
                                }
                                // The grid adapter is replaced on each response; when the array is
                                // absent the grid is given no adapter.
                                mAdapterWeekScore = new WeekScoreAdapter(getActivity(), listSevenDaysScore);
                                mGvWeekResult.setAdapter(mAdapterWeekScore);
                            }

                            // Stays true only when the report's own keyNotes is empty or the
                            // literal "[]"; in that case analyticKeyParts collects knowledge names
                            // from the emphasis items instead.
                            boolean isFindKnowledge = true;
                            String keyNotes = reportJson.optString("keyNotes");
                            // keyNotes arrives as a string holding a JSON array and is parsed here
                            // with a second JSONArray.
                            if (!TextUtils.isEmpty(keyNotes) && (!"[]".equals(keyNotes))) {
                                isFindKnowledge = false;
                                StringBuffer sb = new StringBuffer();
                                JSONArray jaKeyNotes = new JSONArray(keyNotes);
                                for (int j = 0; j < jaKeyNotes.length(); j++) {
                                    JSONObject joKeyNote = jaKeyNotes.optJSONObject(j);
                                    String name = joKeyNote.optString("name");
                                    int id = joKeyNote.optInt("id");
                                    mListKnowledge.add(name);
                                    sb.append(id + ",");
                                }

                                if (sb.length() > 1) {
                                    sb.deleteCharAt(sb.length() - 1);
                                }
                            }
                            String imgKeyParts = reportJson.optString("imgKeyParts");
                            // Parsed only when present; an empty value leaves the emphasis section
                            // at its layout default visibility.
                            if (!TextUtils.isEmpty(imgKeyParts)) {
                                analyticKeyParts(imgKeyParts, isFindKnowledge);
                            }
                        } catch (Exception e) {
                            CommonUtils.showToast(R.string.kk_loading_failed);
                        }
                        // Runs after success and after a caught parsing failure, so any names
                        // collected before an exception are still shown; it does not run when
                        // errorCode is non-zero.
                        setKnowledge();
                    } else {
                        CommonUtils.showToast(R.string.kk_loading_failed);
                    }
                }
            }
        });
    }

    /**
     * Builds one EmphasisItem per element of the imgKeyParts array and hands the list to
     * setAdapter. ToHighlightManager fills each item's base fields from its JSON object; this
     * method adds the homework date, subject, textbook and the item's own knowledge names and ids.
     * A non-object element makes getJSONObject throw, which propagates to the caller's catch block
     * and leaves the list unbound.
     */
    private void analyticKeyParts(String imgKeyParts, boolean isFindKnowledge) throws JSONException {
        JSONArray jaKeyParts = new JSONArray(imgKeyParts);
        List<EmphasisItem> list = new ArrayList<EmphasisItem>();
        StringBuffer sbKnowledgeIds = new StringBuffer();
        mListEmphasisIds.clear();
        for (int i = 0; i < jaKeyParts.length(); i++) {
            JSONObject joItem = jaKeyParts.getJSONObject(i);
            EmphasisItem item = new EmphasisItem();
            ToHighlightManager.getInstance().analyticEmphasisItem(joItem, item);
            int emphasisId = item.getId();
            mListEmphasisIds.add(String.valueOf(emphasisId));
            item.setHomeworkDate(joItem.optString("homeworkDate"));
            String keyNotes = joItem.optString("keyNotes");
            if (!TextUtils.isEmpty(keyNotes)) {
                StringBuffer sb = new StringBuffer();
                JSONArray jaKeyNotes = new JSONArray(keyNotes);
                ArrayList<String> listKeyNotes = new ArrayList<>();
                for (int j = 0; j < jaKeyNotes.length(); j++) {
                    JSONObject joKeyNote = jaKeyNotes.optJSONObject(j);
                    String name = joKeyNote.optString("name");
                    int id = joKeyNote.optInt("id");
                    listKeyNotes.add(name);
                    // Ids are joined with commas and the trailing comma is removed below, so ids 3
                    // and 8 give "3,8".
                    sb.append(id + ",");
                    // Names are copied into the shared list only in fallback mode, de-duplicated
                    // by name: notes A, B on one item and B, C on the next yield A, B, C.
                    if (isFindKnowledge) {
                        if (!mListKnowledge.contains(name)) {
                            mListKnowledge.add(name);
                            sbKnowledgeIds.append(id + ",");
                        }
                    }
                }
                // The shortest non-empty buffer is one digit plus a comma, so a length above 1
                // means at least one id was appended; with none, the item gets no knowledge id
                // string.
                if (sb.length() > 1) {
                    sb.deleteCharAt(sb.length() - 1);
                    item.setKnowledgeIds(sb.toString());
                }

                // Set even when the array is empty, so an item with "[]" notes gets an empty list
                // while an item with no notes key gets none.
                item.setListKnowledges(listKeyNotes);
            }
            item.setSubjectId(mSubjectId);
            item.setTextbook(mTextbook);
            list.add(item);
        }
        if (isFindKnowledge) {
            if (sbKnowledgeIds.length() > 1) {
                sbKnowledgeIds.deleteCharAt(sbKnowledgeIds.length() - 1);
            }
        }

        setAdapter(list);
    }


    /**
     * An empty or null list hides the whole emphasis section instead of showing an empty list; the
     * adapter also receives this fragment and the list view itself.
     */
    private void setAdapter(List<EmphasisItem> listKnowledge) {
        if (listKnowledge != null && listKnowledge.size() > 0) {
            mLlEmphasis.setVisibility(View.VISIBLE);
            mLvEmphasis.setAdapter(new SearchReportEmphasisListAdapter(getActivity(), listKnowledge, this, mLvEmphasis));
        } else {
            mLlEmphasis.setVisibility(View.GONE);
        }
    }

    /**
     * Renders every collected name as a hash-prefixed tag followed by a space, for example "#A #B
     * ", or hides the section when none were found.
     */
    private void setKnowledge() {
        if (mListKnowledge.size() > 0) {
            mLlKnowledge.setVisibility(View.VISIBLE);
            StringBuffer sb = new StringBuffer();
            for (String str : mListKnowledge) {
                sb.append("#" + str + " ");
            }
            mTvKnowledge.setText(sb.toString());
        } else {
            mLlKnowledge.setVisibility(View.GONE);
        }
    }

    private void setDate(String startDate, String endDate) {
        // Both dates must be present; otherwise the date view keeps its layout text.
        if (!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)) {
            mTvDate.setText(CommonUtils.formatDate(startDate) + "-" + CommonUtils.formatDate(endDate));
        }
    }

    private void setHomeworkInfo(String score, int itemCount, int orderCount, int tickCount, int crossCount) {
        // Any score other than the four recognized strings, including an empty one, maps to index
        // 4.
        int evaluateIndex;
        if ("优".equals(score)) {
            evaluateIndex = 0;
        } else if ("良".equals(score)) {
            evaluateIndex = 1;
        } else if ("中".equals(score)) {
            evaluateIndex = 2;
        } else if ("较差".equals(score)) {
            evaluateIndex = 3;
        } else {
            evaluateIndex = 4;
        }
        mTvResult.setText(score);
        mTvOrderCount.setText("" + orderCount);
        mTvTopicCount.setText(itemCount + "");
        // The percentage is truncated, not rounded: 7 ticks out of 9 items gives 77.7 and shows
        // 77. With 0 items the double division gives NaN for 0 ticks, which casts to 0, or
        // Infinity otherwise, which casts to Integer.MAX_VALUE.
        mTvPercentage.setText((int) ((tickCount * 1.0) / itemCount * 100) + "");
        mTvRightNum.setText(tickCount + "");
        mTvWrongNum.setText(crossCount + "");
        // The grade image is placed through setPost because its position depends on measured
        // sizes.
        setPieChartData(tickCount, crossCount);
        setPost(evaluateIndex);
    }

    /** 在主线程计算.png的margin值*/
    private void setPost(final int evaluateIndex) {
        // Posted to the percentage view so it runs after layout, when widths and heights are
        // measured; read any earlier, they would be 0.
        mTvPercentage.post(new Runnable() {
            @Override
            public void run() {
                int parentWidth = mLlPercentageParent.getWidth();
                // Only the first grade image's size is measured, and it is used for every index.
                int[] size = BitmapUtils.getBitmapSize(R.drawable.kk_report_excellent);
                // The left margin is parentWidth - imageWidth - (parentWidth - innerWidth) / 2.
                // For widths 600 and 400 and a 120-pixel image that is 600 - 120 - 100 = 380, so
                // the image ends 100 pixels in from the parent's right edge.
                int width = mLlPercentage.getWidth();
                ((RelativeLayout.LayoutParams) mIvEvaluate.getLayoutParams()).leftMargin = parentWidth - size[0] - (parentWidth - width) / 2;
                // The width of "0" in the text paint stands in for the digit height. The parent's
                // top margin is the image height minus half the gap between the view height and
                // that measure, e.g. 80 - (60 - 30) / 2 = 65.
                int textSize = (int) mTvPercentage.getPaint().measureText("0");
                ((RelativeLayout.LayoutParams) mLlPercentageParent.getLayoutParams()).topMargin = size[1] - (mTvPercentage.getHeight() - textSize) / 2;
                mIvEvaluate.setImageResource(mAssingmentType[evaluateIndex]);
            }
        });
    }

    private void setPieChartData(int right, int wrong) {
        // With no answers at all, one wrong unit is used, so the chart shows a full ring in the
        // wrong color rather than nothing.
        if (right == 0 && wrong == 0) {
            wrong = 1;
        }
        mPieChartView.resetViewports();
        List<SliceValue> values = new ArrayList<>();
        // The first slice is the correct count and the second the wrong count, so slice order
        // decides which arc starts at the rotation point.
        SliceValue sliceValue = new SliceValue(right, CommonUtils.getColor(R.color.kk_record_countdown));
        values.add(sliceValue);
        SliceValue wrongSliceValue = new SliceValue(wrong, CommonUtils.getColor(R.color.kk_avatar_border1));
        values.add(wrongSliceValue);

        PieChartData pieChartData = new PieChartData();
        pieChartData.setHasLabels(false);
        pieChartData.setHasLabelsOnlyForSelected(false);
        pieChartData.setHasLabelsOutside(false);
        // A center circle at 0.9 of the radius leaves the chart as a thin ring.
        pieChartData.setHasCenterCircle(true);
        pieChartData.setValues(values);
        pieChartData.setSlicesSpacing(0);
        pieChartData.setCenterCircleScale(0.9f);
        mPieChartView.setPieChartData(pieChartData);
        // Rotates to 270 degrees with animation, and the user may rotate it afterwards.
        mPieChartView.setChartRotation(270, true);
        mPieChartView.setChartRotationEnabled(true);
    }

    private void setLineChartData(List<Integer> sevenWeeksTickRate) {
        if (sevenWeeksTickRate.size() > 0) {
            int countScore = 0;
            int count = 0;
            for (int i = 0; i < sevenWeeksTickRate.size(); i++) {
                // Negative rates are left out of the average but still passed to the chart. For
                // example, [80, -1, 60] averages (80 + 60) / 2 = 70, and integer division
                // truncates.
                if (sevenWeeksTickRate.get(i) >= 0) {
                    countScore += sevenWeeksTickRate.get(i);
                    count++;
                }
            }
            // When every rate is negative, the average text keeps its previous value.
            if (count > 0) {
                int average = countScore / count;
                mTvAverageAccuracy.setText(average + "%");
            }
            mLineChart.setData(sevenWeeksTickRate);
        }
    }

    @Override
    public void onClick(View v) {
        // Finishes the whole hosting activity rather than popping this fragment.
        if (v == mIbBack) {
            getActivity().finish();
        }
    }
}
