/*
 * Shows a teacher's course outline for one grade and semester, and lets the teacher switch grade
 * or filter the outline by keyword. On creation it picks a starting grade from the stored user
 * info, labels the header and fetches that grade's units, sub-units, lessons and notes as JSON.
 * The parsed list becomes the current list, is cached by grade label and is handed to a new
 * CourseSelectAdapter. Picking a grade from the drop-down panel reuses the cached list or fetches
 * it. Typing a keyword filters the current list without a request, and clearing the box restores
 * the full list.
 */
package com.kk.modmodo.teacher.fragment;

import android.content.Context;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.delegate.CourseSelectAdapter;
import com.kk.modmodo.teacher.bean.ExercisesItem;
import com.kk.modmodo.teacher.bean.ExercisesSubItem;
import com.kk.modmodo.teacher.bean.Notes;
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

public class CourseFragment extends BaseFragment implements View.OnClickListener {

    private ImageButton mIbBack;
    private EditText mEtKeyword;
    private ImageButton mIbDelKeyword;
    private RelativeLayout mRlSample;
    private ListView mLvKnowledge;
    private TextView mTvHint;
    private TextView tv_top_grade;
    private LinearLayout ll_couse_grader;
    private TextView tv_grade1, tv_grade1s;
    private TextView tv_grade2, tv_grade2s;
    private TextView tv_grade3, tv_grade3s;
    private TextView tv_grade4, tv_grade4s;
    private TextView tv_grade5, tv_grade5s;
    private TextView tv_grade6, tv_grade6s;
    /**
     * Holds the twelve grade labels in panel order: first grade's two entries, then second grade's
     * two, and so on. A position in this list is what selectIndexGrade stores.
     */
    private ArrayList<TextView> tvList;
    private Context mContext;
    private ImageView iv_course_arrow;
    /**
     * Index into tvList for the selected grade entry. It drives the header text and the highlight
     * drawn by initTextView.
     */
    private int selectIndexGrade = 0;
    /**
     * Full, unfiltered outline for the selected grade. Keyword search reads from it, and clearing
     * the keyword shows it again.
     */
    private List<ExercisesItem> mListKnowledge;
    private CourseSelectAdapter mSelectKnowledgeAdapter;
    /**
     * Cache of parsed outlines keyed by the grade label text, so a grade chosen again is not
     * fetched again. Only successful parses are stored here.
     */
    private Map<String, List<ExercisesItem>> mMapExercises = new HashMap<>();
    /**
     * Public so code outside the fragment can post message 1, which refreshes the current adapter.
     * It is set to null in onDestroyView.
     */
    public Handler uiHandler;
    /**
     * Static, so the value is shared by every instance of the fragment. onDestroyView resets it so
     * a new view starts with the panel closed.
     */
    public static boolean isShowingSample = false;// 是否显示年级列表

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mViewFragment = inflater.inflate(R.layout.kk_course_fragment, container, false);
        mContext = getActivity();
        initView();
        initHandler();

        // The stored grade is mapped to a first-semester label. A grade beginning with 初 becomes
        // 六年级 and one beginning with 小 becomes 一年级; any other value passes through unchanged. Then
        // 上 is appended.
        String grade = PersonalManager.getInstance().getUserInfo().getGrade();
        if (grade.startsWith("初")) {
            grade = "六年级";
        } else if (grade.startsWith("小")) {
            grade = "一年级";
        }
        // gradeStr2Ints must return a 1-based position matching tvList's order, because the result
        // minus one is used directly as an index. A result outside 1 to 12 would throw here.
        selectIndexGrade = PersonalManager.getInstance().gradeStr2Ints(grade + "上") - 1;
        // The header and the first request both use the label text of the chosen entry, so the
        // cache key matches what a later grade click will look up.
        tv_top_grade.setText(tvList.get(selectIndexGrade).getText().toString());
        getExercisesInfo(tvList.get(selectIndexGrade).getText().toString());

        return mViewFragment;
    }


    private void initView() {
        TextView tvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
        tvTitle.setText("课程");
        tv_top_grade = (TextView) mViewFragment.findViewById(R.id.tv_top_grade);
        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);
        mEtKeyword = (EditText) mViewFragment.findViewById(R.id.kk_et_keyword);
        // The text watcher is attached before any data is loaded. Until the first response
        // arrives, typing calls searchByKeyword, which returns null, so the hint view shows the
        // no-data text.
        addTextChangedListener();
        mIbDelKeyword = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_del_keyword);
        mIbDelKeyword.setOnClickListener(this);
        ll_couse_grader = (LinearLayout) mViewFragment.findViewById(R.id.ll_couse_grader);
        ll_couse_grader.setVisibility(View.VISIBLE);
        ll_couse_grader.setOnClickListener(this);
        mRlSample = (RelativeLayout) mViewFragment.findViewById(R.id.kk_rl_sample);
        mRlSample.setOnClickListener(this);
        iv_course_arrow = (ImageView) mViewFragment.findViewById(R.id.iv_course_arrow);

        // 年级
        tvList = new ArrayList<>();
        tv_grade1 = (TextView) mViewFragment.findViewById(R.id.tv_grade1);
        tv_grade2 = (TextView) mViewFragment.findViewById(R.id.tv_grade2);
        tv_grade3 = (TextView) mViewFragment.findViewById(R.id.tv_grade3);
        tv_grade4 = (TextView) mViewFragment.findViewById(R.id.tv_grade4);
        tv_grade5 = (TextView) mViewFragment.findViewById(R.id.tv_grade5);
        tv_grade6 = (TextView) mViewFragment.findViewById(R.id.tv_grade6);
        tv_grade1s = (TextView) mViewFragment.findViewById(R.id.tv_grade1s);
        tv_grade2s = (TextView) mViewFragment.findViewById(R.id.tv_grade2s);
        tv_grade3s = (TextView) mViewFragment.findViewById(R.id.tv_grade3s);
        tv_grade4s = (TextView) mViewFragment.findViewById(R.id.tv_grade4s);
        tv_grade5s = (TextView) mViewFragment.findViewById(R.id.tv_grade5s);
        tv_grade6s = (TextView) mViewFragment.findViewById(R.id.tv_grade6s);

        // The insertion order sets the index that each grade entry has in onClick and
        // initTextView.
        tvList.add(tv_grade1);
        tvList.add(tv_grade1s);
        tvList.add(tv_grade2);
        tvList.add(tv_grade2s);
        tvList.add(tv_grade3);
        tvList.add(tv_grade3s);
        tvList.add(tv_grade4);
        tvList.add(tv_grade4s);
        tvList.add(tv_grade5);
        tvList.add(tv_grade5s);
        tvList.add(tv_grade6);
        tvList.add(tv_grade6s);
        for (int i = 0; i < tvList.size(); i++) {
            tvList.get(i).setOnClickListener(this);
        }

        mLvKnowledge = (ListView) mViewFragment.findViewById(R.id.kk_lv_knowledge);

        mTvHint = (TextView) mViewFragment.findViewById(R.id.kk_tv_hint);
    }


    @Override
    public void onClick(View v) {
        if (mIbBack == v) {
            back();
        } else if (mIbDelKeyword == v) {
            // The box is cleared only when its trimmed content is non-empty. Clearing it fires the
            // text watcher, which shows the full current list again.
            String keyword = mEtKeyword.getText().toString().trim();
            if (!TextUtils.isEmpty(keyword)) {
                mEtKeyword.setText("");
            }
        } else if (ll_couse_grader == v) {
            // Toggles the grade panel and repaints the highlight before animating, so an open
            // panel shows the current selection.
            isShowingSample = !isShowingSample;
            initTextView(selectIndexGrade);
            startAnim();
        } else if (mRlSample == v) {
            // Tapping the panel's backdrop only closes the panel; the selection is kept.
            isShowingSample = false;
            startAnim();
        } else {
            // Any other click is matched against the grade entries by identity. A view that
            // matches nothing is ignored.
            for (int i = 0; i < tvList.size(); i++) {
                if (tvList.get(i) == v) {
                    selectIndexGrade = i;
                    String curGrade = tvList.get(i).getText().toString();
                    tv_top_grade.setText(curGrade);
                    isShowingSample = false;
                    startAnim();
                    // The cache is keyed by label text, so a grade whose last request failed, or
                    // returned a non-zero errorCode, is fetched again on the next click.
                    List<ExercisesItem> value = getValueByKey(curGrade);
                    if (value == null) {
                        getExercisesInfo(curGrade);
                    } else {
                        mListKnowledge = value;
                        setAdapter(mListKnowledge);
                    }
                    // Stops after the first match, because each view appears only once in tvList.
                    return;
                }
            }
        }
    }

    private void initHandler() {
        // Built with the no-argument Handler constructor during onCreateView, so it binds to the
        // main thread's looper, which the adapter refresh needs.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // Only message 1 is handled. It is a no-op until the first non-empty list
                        // has created an adapter.
                        if (mSelectKnowledgeAdapter != null) {
                            mSelectKnowledgeAdapter.notifyDataSetChanged();
                        }
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Paints exactly one entry with the selected colours and resets every other entry. A stale
     * highlight therefore cannot remain when the selection moves.
     */
    private void initTextView(int selectIndexGrade) {
        for (int i = 0; i < tvList.size(); i++) {
            if (i == selectIndexGrade) {
                tvList.get(i).setBackgroundColor(mContext.getResources().getColor(R.color.kk_avatar_border1));
                tvList.get(i).setTextColor(mContext.getResources().getColor(R.color.kk_exercises_group));
            } else {
                tvList.get(i).setBackgroundColor(mContext.getResources().getColor(R.color.kk_white));
                tvList.get(i).setTextColor(mContext.getResources().getColor(R.color.kk_main_tab_default));
            }
        }
    }

    /**
     * 关键词搜索
     */
    private void addTextChangedListener() {
        mEtKeyword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering always starts from mListKnowledge, not from the previous result, so
                // deleting characters widens the match again.
                if (TextUtils.isEmpty(s)) {
                    setAdapter(mListKnowledge);
                } else {
                    List<ExercisesItem> list = searchByKeyword(s.toString());
                    setAdapter(list);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 根据关键词搜索出相关练习类型
     */
    private List<ExercisesItem> searchByKeyword(String keyword) {
        // Returns null when no outline has been loaded yet. setAdapter treats that the same as an
        // empty result.
        if (mListKnowledge == null) {
            return null;
        }

        List<ExercisesItem> list = new ArrayList<>();
        for (ExercisesItem item : mListKnowledge) {
            String text = item.getText();
            // Unit headers (type 1) are never matched, so the result holds only numbered
            // sub-units. The match is a case-sensitive substring test on the displayed text, which
            // includes the "n、" prefix.
            if (item.getType() != 1) {
                if (text != null && text.contains(keyword)) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    private void startAnim() {

        // Also switches the arrow icon to match the panel state.
        if (isShowingSample) {
            iv_course_arrow.setImageDrawable(getResources().getDrawable(R.drawable.course_arrow));
            mRlSample.setVisibility(View.VISIBLE);
            Animation animScale = AnimationUtils.loadAnimation(getActivity(), R.anim.kk_scale_in);
            mRlSample.startAnimation(animScale);
        } else {
            iv_course_arrow.setImageDrawable(getResources().getDrawable(R.drawable.course_arrow_down));
            Animation animScale = AnimationUtils.loadAnimation(getActivity(), R.anim.kk_scale_out);
            mRlSample.startAnimation(animScale);
            // The view is hidden in the same call that starts the scale-out animation.
            mRlSample.setVisibility(View.GONE);
        }

    }

    private void getExercisesInfo(final String gradeStr) {

        CommonUtils.showLoading(getActivity());
        UserInfo uInfo = PersonalManager.getInstance().getUserInfo();
        int tid = uInfo.getId();
        int subjectId = uInfo.getSubjectId();
        // Turns the grade label into its number, and getGrades turns that into the grade sent to
        // the server. The semester comes from parity: grade 4 gives semes=2 and grade 3 gives
        // semes=1. A grade or subject id of zero or less is sent as 1.
        int grade = PersonalManager.getInstance().gradeStr2Ints(gradeStr);
        int grades = PersonalManager.getInstance().getGrades(grade);
        // The teacher id fills the path segment; the query parameters are appended below.
        StringBuffer url = new StringBuffer(String.format("https://server.example/kkServer20/homework/teacher/%s/textbookMap", tid));
        url.append("?grade=" + (grades <= 0 ? 1 : grades));
        url.append("&subjId=" + (subjectId <= 0 ? 1 : subjectId));
        url.append("&semes=" + (grade % 2 == 0 ? 2 : 1));

        HttpControl.getInstance().requestJson(url.toString(),
                new HttpControl.JsonResponseListener() {
                    @Override
                    public void onResult(int statusCode, JSONObject jsonObject) {
                        // Returns before touching any views once the host is finishing.
                        if (isFinishing()) {
                            return;
                        }

                        CommonUtils.closeLoading();

                        if (jsonObject == null) {
                            CommonUtils.showToast(R.string.kk_loading_failed);
                            return;
                        }

                        // A missing errorCode counts as -1, so it goes to the no-data branch
                        // instead of being parsed.
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if (errorCode == 0) {
                            // Any missing object or array along content, result, units, subUnits
                            // or a note's note object throws inside this block. The catch then
                            // shows a failure toast and leaves the current list and the cache
                            // unchanged.
                            try {
                                JSONObject joContent = jsonObject.optJSONObject("content");
                                JSONObject joResult = joContent.optJSONObject("result");
                                JSONArray jaUnits = joResult.optJSONArray("units");
                                List<ExercisesItem> list = new ArrayList<>();
                                for (int i = 0; i < jaUnits.length(); i++) {
                                    JSONObject joUnit = jaUnits.optJSONObject(i);
                                    // Each unit adds one header row of type 1, followed by its
                                    // sub-unit rows, giving a flat list for the adapter.
                                    ExercisesItem groupItem = new ExercisesItem();
                                    groupItem.setText(joUnit.optString("unit_name"));
                                    groupItem.setType(1);
                                    list.add(groupItem);

                                    JSONArray jaSubUnits = joUnit.optJSONArray("subUnits");
                                    for (int j = 0; j < jaSubUnits.length(); j++) {
                                        ExercisesItem subItem = new ExercisesItem();
                                        JSONObject joSubItem = jaSubUnits.optJSONObject(j);
                                        // Sub-unit numbering restarts at 1 inside each unit. For
                                        // example, the second sub-unit of a unit is shown as "2、"
                                        // plus its name.
                                        subItem.setText((j + 1) + "、" + joSubItem.optString("unit_name"));
                                        JSONArray jaLessons = joSubItem.optJSONArray("lessons");
                                        // Lessons are optional. A sub-unit without lessons is
                                        // still listed but gets no sub-item list.
                                        if (jaLessons != null && jaLessons.length() > 0) {
                                            List<ExercisesSubItem> lessonList = new ArrayList<>();
                                            for (int k = 0; k < jaLessons.length(); k++) {
                                                ExercisesSubItem lessonItem = new ExercisesSubItem();
                                                JSONObject jaLessonItem = jaLessons.optJSONObject(k);
                                                int lessonId = jaLessonItem.optInt("id");
                                                lessonItem.setId(lessonId);
                                                // The exercise count comes from ToHighlightManager
                                                // by lesson id, not from this response.
                                                lessonItem.setNum(ToHighlightManager.getInstance().getExercisesNumById(lessonId));
                                                lessonItem.setText(jaLessonItem.optString("lesson_name"));
                                                lessonItem.setvId(jaLessonItem.optString("url"));
                                                lessonItem.setImgUrl(jaLessonItem.optString("first_page"));
                                                lessonItem.setLessonId(jaLessonItem.optInt("id") + "");
                                                lessonItem.setQuesMounted(jaLessonItem.optBoolean("quesMounted", false));
                                                JSONArray jaNotes = jaLessonItem.optJSONArray("notes");
                                                if (jaNotes != null && jaNotes.length() > 0) {
                                                    ArrayList<Notes> listNotes = new ArrayList<Notes>();
                                                    for (int n = 0; n < jaNotes.length(); n++) {
                                                        Notes notes = new Notes();
                                                        JSONObject noteItem = jaNotes.optJSONObject(n);
                                                        notes.setId(noteItem.optInt("id"));
                                                        notes.setAddTime(noteItem.optString("addTime"));
                                                        notes.setNoteId(noteItem.optJSONObject("note").optInt("id"));
                                                        notes.setNoteName(noteItem.optJSONObject("note").optString("name"));
                                                        listNotes.add(notes);
                                                    }
                                                    lessonItem.setListNotes(listNotes);
                                                }
                                                lessonList.add(lessonItem);
                                            }
                                            subItem.setSubItemList(lessonList);
                                        }
                                        list.add(subItem);
                                    }
                                }
                                mListKnowledge = list;
                                // The list is cached only after the whole response has parsed, so
                                // a partial parse is never reused.
                                mMapExercises.put(gradeStr, mListKnowledge);
                                setAdapter(mListKnowledge);
                            } catch (Exception e) {
                                Logger.d("getExercisesInfo Exception:" + e.getMessage());
                                CommonUtils.showToast(R.string.kk_loading_failed);
                            }

                        } else {
                            // A non-zero errorCode clears the current list but does not cache it,
                            // so this grade is requested again next time.
                            mListKnowledge = new ArrayList<>();
                            setAdapter(mListKnowledge);
                            CommonUtils.showToast(R.string.kk_no_data);
                        }
                    }

                });
    }

    private void setAdapter(List<ExercisesItem> listKnowledge) {
        // Null and empty lists both fall through to the no-data hint, so callers do not need to
        // check before calling.
        if (listKnowledge != null && listKnowledge.size() > 0) {
            mLvKnowledge.setVisibility(View.VISIBLE);
            mTvHint.setVisibility(View.INVISIBLE);

            if (mSelectKnowledgeAdapter != null) {
                mSelectKnowledgeAdapter = null;
            }
            // A new adapter is built on every call instead of changing the data of the existing
            // one. The message-1 handler then refreshes whichever adapter is current.
            mSelectKnowledgeAdapter = new CourseSelectAdapter(getActivity(), listKnowledge);
            mLvKnowledge.setAdapter(mSelectKnowledgeAdapter);
        } else {
            noData(R.string.kk_no_data);
        }
    }

    private void noData(int resid) {
        // The list is made INVISIBLE rather than GONE, so the layout keeps its space while the
        // hint is shown.
        mLvKnowledge.setVisibility(View.INVISIBLE);
        mTvHint.setVisibility(View.VISIBLE);
        mTvHint.setText(resid);
    }

    private List<ExercisesItem> getValueByKey(String key) {
        // Returns null for a grade never loaded, or for one whose last load failed. onClick treats
        // that as the signal to fetch.
        List<ExercisesItem> listExercises = mMapExercises.get(key);
        return listExercises;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending refresh messages are removed before the handler is dropped, so none reaches an
        // adapter whose view has been destroyed.
        if (uiHandler != null) {
            uiHandler.removeMessages(1);
        }
        uiHandler = null;
        // Resets the shared static flag so the next instance starts with the panel closed.
        isShowingSample = false;
    }

    private void back() {
        // Finishes the host activity instead of popping the fragment.
        getActivity().finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // Every key is handled as back, whatever its code, and the method reports false to the
        // caller.
        back();
        return false;
    }
}
