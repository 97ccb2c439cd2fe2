/*
 * Shows the unit and lesson tree of practice exercises for one grade and semester label, with a
 * wheel picker to switch grade and a keyword box to filter. getData takes the grade from the
 * arguments and calls getExercisesInfo. The response is flattened into one list: a unit row of
 * type 1 followed by its sub-unit rows, each holding its lessons with their current selected
 * counts. Each successful tree is cached in mMapExercises under its label, so picking that label
 * again skips the request. While the view exists, the static mHandler accepts message 1 to update
 * one lesson's count in place.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.dialog.wheelpicker.picker.OptionPicker;
import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.SelectExercisesAdapter;
import com.kk.modmodo.teacher.bean.ExercisesItem;
import com.kk.modmodo.teacher.bean.ExercisesSubItem;
import com.kk.modmodo.teacher.bean.UserInfo;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择巩固习题练习题
 *
 */
@SuppressLint("HandlerLeak")
public class SelectExercisesFragment extends BaseFragment implements
        View.OnClickListener {
    private ImageButton mIbBack;
    private TextView mTvGrade;
    private TextView mTvHint;
    private EditText mEtKeyword;
    private ImageButton mIbDelKeyword;
    private Button mBtOk;
    private ListView mLvKnowledge;
    private SelectExercisesAdapter mSelectKnowledgeAdapter;
    /**
     * The tree currently shown; it is also the source for keyword search and is what clearing the
     * keyword restores.
     */
    private List<ExercisesItem> mListKnowledge;
    private LinearLayout mLlGrade;

    private String grade;
    //保存不同的年级教材下的知识树
    private Map<String, List<ExercisesItem>> mMapExercises = new HashMap<String, List<ExercisesItem>>();
    /**
     * Non-null only between onCreateView and onDestroyView; other code tests it before sending
     * lesson count updates.
     */
    public static Handler mHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mViewFragment = inflater.inflate(
                R.layout.kk_fragment_select_exercises, container, false);
        initView();
        getData();
        mHandler = mUiHandler;
        return mViewFragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler = null;
        // The shared exercise selection is cleared only when EditEmphasisFragment has no handler
        // published.
        if (EditEmphasisFragment.mHandler == null) {
            ToHighlightManager.getInstance().clearSelectedExercises();
        }
    }

    /**
     * 从参数获取年级信息，加载该年级上学期的习题
     */
    private void getData() {
        Bundle bundle = getArguments();
        // An empty or missing grade falls back to a fixed first-grade label, and the
        // first-semester suffix is always appended.
        String grade = bundle.getString("data");
        if(TextUtils.isEmpty(grade)) {
            grade = "一年级";
        }
        mTvGrade.setText(grade + "上");
        getExercisesInfo(grade+"上");
    }

    /**
     * 根据年级、学期构造单元课时树
     */
    private void getExercisesInfo(final String gradeStr) {
        CommonUtils.showLoading(getActivity());
        UserInfo uInfo = PersonalManager.getInstance().getUserInfo();
        int tid = uInfo.getId();
        int subjectId = uInfo.getSubjectId();

        // The label is turned into a number by gradeStr2Ints. Its parity picks the semester: for
        // example 3 sends semes=1 and 4 sends semes=2. Non-positive grade or subject values are
        // sent as 1.
        int grade = PersonalManager.getInstance().gradeStr2Ints(gradeStr);
        int grades = PersonalManager.getInstance().getGrades(grade);
        StringBuffer url = new StringBuffer(String.format(
                "https://server.example/kkServer20/homework/teacher/%s/textbookMap", tid));
        url.append("?grade=" + (grades > 0 ? grades : 1));
        url.append("&subjId=" + (subjectId > 0 ? subjectId : 1));
        url.append("&semes=" + (grade % 2 == 0 ? "2" : "1"));
        HttpControl.getInstance().requestJson(url.toString(),
                new HttpControl.JsonResponseListener() {
                    @Override
                    public void onResult(int requestCode, JSONObject resultObj) {
                        if (isFinishing()) {
                            return;
                        }
                        CommonUtils.closeLoading();
                        if (resultObj == null) {
                            CommonUtils.showToast(R.string.kk_loading_failed);
                        } else {
                            // A missing errorCode reads as -1 and takes the no-data branch below,
                            // which shows an empty state and caches nothing.
                            if (resultObj.optInt("errorCode", -1) == 0) {
                                try {
                                    JSONObject joContent = resultObj.optJSONObject("content");
                                    JSONObject joResult = joContent.optJSONObject("result");
                                    JSONArray jaUnits = joResult.optJSONArray("units");

                                    List<ExercisesItem> list = new ArrayList<ExercisesItem>();
                                    for (int i = 0; i < jaUnits.length(); i++) {
                                        JSONObject joUnit = jaUnits.optJSONObject(i);
                                        ExercisesItem groupItem = new ExercisesItem();
                                        groupItem.setText(joUnit.optString("unit_name"));
                                        // Type 1 marks a unit header row; searchByKeyword skips
                                        // these.
                                        groupItem.setType(1);
                                        list.add(groupItem);

                                        JSONArray jaSubUnits = joUnit.optJSONArray("subUnits");
                                        for (int j = 0; j < jaSubUnits.length(); j++) {
                                            ExercisesItem subItem = new ExercisesItem();
                                            JSONObject joSubItem = jaSubUnits.optJSONObject(j);
                                            subItem.setText(joSubItem.optString("unit_name"));
                                            JSONArray jaLessons = joSubItem.optJSONArray("lessons");
                                            // A sub-unit without lessons is still added, just with
                                            // no child list.
                                            if (jaLessons != null && jaLessons.length() > 0) {
                                                List<ExercisesSubItem> lessonList = new ArrayList<ExercisesSubItem>();
                                                for (int k = 0; k < jaLessons.length(); k++) {
                                                    ExercisesSubItem lessonItem = new ExercisesSubItem();
                                                    JSONObject jaLessonItem = jaLessons.optJSONObject(k);
                                                    int lessonId = jaLessonItem.optInt("id");
                                                    lessonItem.setId(lessonId);
                                                    // Each lesson's count is read back from
                                                    // ToHighlightManager, so counts chosen earlier show
                                                    // again when a tree is rebuilt.
                                                    lessonItem.setNum(ToHighlightManager.getInstance().getExercisesNumById(lessonId));
                                                    // Numbering restarts at 1 inside each sub-unit,
                                                    // giving text such as "1、" followed by the lesson
                                                    // name.
                                                    lessonItem.setText((k + 1) + "、" + jaLessonItem.optString("lesson_name"));
                                                    lessonList.add(lessonItem);
                                                }
                                                subItem.setSubItemList(lessonList);
                                            }
                                            list.add(subItem);
                                        }
                                    }
                                    mListKnowledge = list;
                                    mMapExercises.put(gradeStr, mListKnowledge);
                                    // The label changes only once data arrives, so during loading
                                    // or after a failed request the previous grade stays shown.
                                    mTvGrade.setText(gradeStr);
                                    setAdapter(mListKnowledge);
                                } catch (Exception e) {
                                    Logger.d("getExercisesInfo Exception:" + e.getMessage());
                                    CommonUtils.showToast(R.string.kk_loading_failed);
                                }
                            } else {
                                mListKnowledge = new ArrayList<ExercisesItem>();
                                mTvGrade.setText(gradeStr);
                                setAdapter(mListKnowledge);
                                CommonUtils.showToast(R.string.kk_no_data);
                            }
                        }
                    }
                });
    }

    /**
     * 共通的显示滚轮控件的方法。
     */
    private void optionPickerDialog(final TextView textView, String[] array) {
        OptionPicker picker = new OptionPicker(getActivity(), array);
        picker.setCancelTextColor(CommonUtils.getColor(R.color.kk_main_tab_default));
        picker.setSubmitTextColor(CommonUtils.getColor(R.color.kk_record_countdown));
        picker.setTextColor(CommonUtils.getColor(R.color.kk_font_et), CommonUtils.getColor(R.color.kk_main_tab_default));
        picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {
            @Override
            public void onOptionPicked(String option) {
                String curGrade = textView.getText().toString();
                // Choosing the label already shown does nothing. A cached label swaps lists at
                // once; an uncached one starts a request that updates the label when it returns.
                if (!curGrade.equals(option)) {
                    List<ExercisesItem> list = getValueByKey(option);
                    if (list == null) {
                        getExercisesInfo(option);
                    } else {
                        textView.setText(option);
                        mListKnowledge = list;
                        setAdapter(mListKnowledge);
                    }
                }

            }
        });
        picker.show();
    }

    private void initView() {
        TextView tvTitle = (TextView) mViewFragment
                .findViewById(R.id.kk_tv_title);
        tvTitle.setText("巩固习题练习");
        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);
        mBtOk = (Button) mViewFragment.findViewById(R.id.kk_ib_right);
        mBtOk.setVisibility(View.VISIBLE);
        mBtOk.setText(R.string.kk_confirm);
        CommonUtils.setRightBtTextColor(mBtOk);
        mBtOk.setOnClickListener(this);
        mEtKeyword = (EditText) mViewFragment.findViewById(R.id.kk_et_keyword);
        addTextChangedListener();
        mIbDelKeyword = (ImageButton) mViewFragment
                .findViewById(R.id.kk_ib_del_keyword);
        mIbDelKeyword.setOnClickListener(this);
        mLlGrade = (LinearLayout) mViewFragment
                .findViewById(R.id.kk_ll_grade);
        mLlGrade.setOnClickListener(this);
        mTvGrade = (TextView) mViewFragment
                .findViewById(R.id.kk_tv_grade);
        mLvKnowledge = (ListView) mViewFragment
                .findViewById(R.id.kk_lv_knowledge);
        mTvHint = (TextView) mViewFragment.findViewById(R.id.kk_tv_hint);
    }

    private void addTextChangedListener() {
        mEtKeyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Clearing the text restores the full tree; any other text replaces the list with
                // the filtered result.
                if (TextUtils.isEmpty(s)) {
                    setAdapter(mListKnowledge);
                } else {
                    List<ExercisesItem> list = searchByKeyword(s.toString());
                    setAdapter(list);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void back() {
        getActivity().finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        back();
        return false;
    }

    @Override
    public void onClick(View v) {
        // Confirm and back both just finish the activity; nothing is sent from here on confirm.
        if (mIbBack == v || mBtOk == v) {
            back();
        } else if (mLlGrade == v) {
            String[] array = CommonUtils.getStringArray(R.array.kk_grades);
            optionPickerDialog(mTvGrade, array);
        } else if (mIbDelKeyword == v) {
            // A blank or whitespace-only keyword is left as is and no reload happens.
            if (!TextUtils.isEmpty(mEtKeyword.getText().toString().trim())) {
                mEtKeyword.setText("");
                setAdapter(mListKnowledge);
            }
        }
    }

    /**
     * 通过年级学期作为键，获取相应的集合
     */

    private List<ExercisesItem> getValueByKey(String key) {
        List<ExercisesItem> listExercises = mMapExercises.get(key);
        return listExercises;
    }

    //根据关键字检索
    private List<ExercisesItem> searchByKeyword(String keyword) {
        List<ExercisesItem> list;
        if (mListKnowledge == null) {
            list = null;
        } else {
            list = new ArrayList<ExercisesItem>();
            for (ExercisesItem item : mListKnowledge) {
                String name = item.getText();
                if (item.getType() != 1 && name != null && name.contains(keyword)) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * A new adapter is built on every call, so the list always scrolls back to the top. Null or
     * empty input shows the hint text instead of the list.
     */
    private void setAdapter(List<ExercisesItem> listKnowledge) {
        if (listKnowledge != null && listKnowledge.size() > 0) {
            mLvKnowledge.setVisibility(View.VISIBLE);
            mTvHint.setVisibility(View.INVISIBLE);
            mSelectKnowledgeAdapter = new SelectExercisesAdapter(getActivity(),
                    listKnowledge);
            mLvKnowledge.setAdapter(mSelectKnowledgeAdapter);
        } else {
            noData(R.string.kk_no_data);
        }
    }

    private void noData(int resid) {
        mLvKnowledge.setVisibility(View.INVISIBLE);
        mTvHint.setVisibility(View.VISIBLE);
        mTvHint.setText(resid);
    }

    /**
     * Finds the first lesson with this id, stores the new count, then updates the count label if
     * that row's view, tagged with the lesson id as a string, is on screen. For example, lesson 57
     * with num 3 shows the selected-count text containing 3, and num 0 blanks the label.
     */
    private void refreshListView(int lessonId, int num) {
        if (mListKnowledge != null) {
            for (int i = 0; i < mListKnowledge.size(); i++) {
                ExercisesItem item = mListKnowledge.get(i);
                List<ExercisesSubItem> subList = item.getSubItemList();
                if (subList != null) {
                    for (int j = 0; j < subList.size(); j++) {
                        ExercisesSubItem subItem = subList.get(j);
                        if (subItem.getId() == lessonId) {
                            subItem.setNum(num);
                            View view = mLvKnowledge.findViewWithTag(String.valueOf(lessonId));
                            if (view != null && view instanceof TextView) {
                                TextView tv = (TextView) view;
                                if (num > 0) {
                                    tv.setText("已选 " + num + " 题");
                                } else {
                                    tv.setText("");
                                }
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Message 1 carries the lesson id in arg1 and its new selected count in arg2.
                    int lessonId = msg.arg1;
                    int num = msg.arg2;
                    refreshListView(lessonId, num);
                    break;
                default:
                    break;
            }
        }
    };
}
