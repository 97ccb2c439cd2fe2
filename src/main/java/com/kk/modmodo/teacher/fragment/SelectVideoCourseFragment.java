/*
 * Lets a teacher browse micro-lecture videos by grade, filter them by keyword, and pick or drop
 * videos, while the shared selection itself lives in ToHighlightManager. On creation it reads its
 * arguments, builds a list header that shows the selected videos as tags, restores earlier
 * selections, and fetches the default grade's unit and lesson tree. Each parsed grade list is
 * cached in mMapExercises under the label shown in mTvGrade. Selection changes arrive as messages
 * on the static mHandler or from tag clicks; each one updates mCurrIds and the manager, redraws
 * the tags, and forwards what 5 or 6 to EditEmphasisFragment's handler when that handler exists.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.dialog.wheelpicker.picker.OptionPicker;
import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.SelectVideoCourseAdapter;
import com.kk.modmodo.teacher.bean.ExercisesItem;
import com.kk.modmodo.teacher.bean.ExercisesSubItem;
import com.kk.modmodo.teacher.bean.UserInfo;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.widget.flowlayout.FlowLayout;
import com.kk.modmodo.teacher.widget.flowlayout.TagAdapter;
import com.kk.modmodo.teacher.widget.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class SelectVideoCourseFragment extends BaseFragment
        implements View.OnClickListener {

    /**
     * Published in onCreateView and nulled in onDestroyView, so any class posting to it must check
     * for null first; messages are handled by mUiHandler.
     */
    public static Handler mHandler;

    // view
    private ImageButton mIbBack;
    private Button mBtOk;
    private EditText mEtKeyword;
    private ImageButton mIbDelKeyword;
    private LinearLayout mLlGrade; // 年级 layout
    private TextView mTvGrade;
    private ListView mLvKnowledge;
    private TextView mTvHint;
    private TextView mHeaderTv;
    private LinearLayout mLlTagParent;

    private List<ExercisesItem> mListKnowledge;

    private String mTextbook;

    private SelectVideoCourseAdapter mSelectKnowledgeAdapter;
    /**
     * Read from the "data" argument (0 when there are no arguments) and passed unchanged to every
     * SelectVideoCourseAdapter this fragment creates.
     */
    private int addVideoFlag = 0;

    /**
     * Keyed by the full grade label including the semester suffix, for example "一年级上", which is
     * exactly the text held in mTvGrade; updateItemStatus changes checked flags inside these
     * cached lists in place.
     */
    private Map<String, List<ExercisesItem>> mMapExercises = new HashMap<>();

    /**
     * Filled only by restoreCheckedVideo and never changed afterwards, so it is the snapshot that
     * isModify compares against.
     */
    private List<String> mPreIds = new ArrayList<>(); //进入页面前已选Video的id
    /**
     * Holds ids as strings in selection order; addVideoCourse appends and removeVideoCourse
     * deletes, and isModify is sensitive to this order.
     */
    private List<String> mCurrIds = new ArrayList<>(); //当前已选Video的id

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mViewFragment = inflater.inflate(R.layout.kk_fragment_select_video_course, container, false);

        // Tags may be at most the screen width minus 32dp, so a long video title cannot push a tag
        // past the flow layout's padded edges.
        mTagMaxWidth = CommonUtils.getScreenWidth(getActivity()) - CommonUtils.dp2px(32);

        Bundle bundle = getArguments();
        if (bundle != null) {
            addVideoFlag = bundle.getInt("data");
            mTextbook = bundle.getString("data1");
            grade = bundle.getString("data2");
        }
        // initView must run before getData, because getData writes into mTvGrade and
        // restoreCheckedVideo needs the header views that initView creates.
        initView();
        getData();

        // Assigned only after the views exist, so a message handled here always finds them built.
        mHandler = mUiHandler;

        return mViewFragment;
    }

    private int mTagMaxWidth;
    private TagFlowLayout mTflTag; // 已选视频 Tag
    /**
     * Builds the "已选择" caption and the tag flow layout as one ListView header that scrolls with
     * the list; both start hidden until refreshCheckedVideo finds a selection. initView calls it
     * before any adapter is set.
     */
    private void addHeaderView() {
        int padding = CommonUtils.dp2px(15);
        int tenDp = CommonUtils.dp2px(10);

        LinearLayout headerView =  new LinearLayout(getActivity());
        headerView.setOrientation(LinearLayout.VERTICAL);

        mHeaderTv = new TextView(getActivity());
        mHeaderTv.setPadding(padding, tenDp, padding, tenDp);
        mHeaderTv.setTextSize(12);
        mHeaderTv.setText("已选择");
        mHeaderTv.setTextColor(CommonUtils.getColor(R.color.kk_main_tab_default));
        mHeaderTv.setVisibility(View.GONE);
        headerView.addView(mHeaderTv);

        mLlTagParent = new LinearLayout(getActivity());
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mLlTagParent.setLayoutParams(llParams);
        mLlTagParent.setPadding(0, 0, 0, CommonUtils.dp2px(5));
        mTflTag = new TagFlowLayout(getContext());
        LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mTflTag.setLayoutParams(tagParams);
        mTflTag.setBackgroundColor(CommonUtils.getColor(R.color.kk_white));
        mTflTag.setPadding(0, padding, padding, 0);
        mLlTagParent.addView(mTflTag);
        headerView.addView(mLlTagParent);
        mLlTagParent.setVisibility(View.GONE);
        mLvKnowledge.addHeaderView(headerView);
    }

    // 已选视频的标题和id
    private String[] mVals;
    private int[] mValIds;
    /**
     * Rebuilds the tag adapter from the current mVals each time, so it must run after
     * listToStrArray for tag positions to line up with mValIds.
     */
    private void setWrongWhyAdapter() {
        mTflTag.setAdapter(new TagAdapter<String>(mVals) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout
                                .kk_layout_knowledge_tag, mTflTag,
                        false);
                tv.setMaxWidth(mTagMaxWidth);
                tv.setText(s);
                return tv;
            }
        });
        mTflTag.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                tagClick(position);
                return true;
            }
        });
    }

    // 已选视频 Tag 点击事件,取消选择
    private void tagClick(int pos) {
        // The tag position indexes the parallel array mValIds, which listToStrArray filled in the
        // same order as mVals.
        int id = mValIds[pos];
        // Row icons carry the video id as a string tag; when that row is not on screen this lookup
        // returns null, and only the data flag is reset through updateItemStatus.
        View tagView = mLvKnowledge.findViewWithTag(String.valueOf(id));
        if (tagView != null && (tagView instanceof ImageView)) {
            ((ImageView) tagView).setImageResource(R.drawable.kk_video_course_add);
        }
        removeVideoCourse(id);
        updateItemStatus(id);
    }

    /**
     * Walks every cached grade list, then every lesson inside it, and clears the checked flag on
     * the first lesson whose id matches, returning right away. This way a grade later shown from
     * the cache also shows the video as unselected.
     */
    private void updateItemStatus(int id) {
        Set<String> keys = mMapExercises.keySet();
        if (keys == null) return;
        for (Iterator<String> iterators = keys.iterator(); iterators.hasNext();) {
            String key = iterators.next();
            List<ExercisesItem> list = mMapExercises.get(key);
            if (list == null) continue;
            for (int i = 0; i < list.size(); i++) {
                List<ExercisesSubItem> subItemList = list.get(i).getSubItemList();
                if (subItemList == null) continue;
                for (int j = 0; j < subItemList.size(); j++) {
                    ExercisesSubItem subItem = subItemList.get(j);
                    if (id == subItem.getId()) {
                        subItem.setChecked(false);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From here on, any sender that checks mHandler sees null and stops posting to this
        // fragment.
        mHandler = null;
        //进入ToHighlightManager的入口有2
        //"精准提分"处点击"新增" || "精准提分卡片"处点击"编辑"
        //当EditEmphasisFragment 为null且SelectVideoCourseFragment消失
        //说明是以"新建精准提分"的逻辑进入的,需要清除已选的条目
        if (EditEmphasisFragment.mHandler == null) {
            ToHighlightManager.getInstance().clearSelectedVideoCourse();
        }
    }
    
    private void getData() {
        // With no grade argument the page opens on the first grade.
        if (TextUtils.isEmpty(grade)) {
            grade = "一年级";
        }
        // pull ,模拟select年级时候的调用
        mTvGrade.setText(grade + "上");
        // Always loads the first semester, "上", of the grade, just as if it had been chosen in the
        // picker.
        getVideoInfo(grade + "上");
    }

    private void getVideoInfo(final String gradeStr) {
        CommonUtils.showLoading(getActivity());

        UserInfo uInfo = PersonalManager.getInstance().getUserInfo();
        int tid = uInfo.getId();
        int subjectId = uInfo.getSubjectId();
        // This local grade hides the field of the same name; gradeStr2Ints turns the label into a
        // number whose parity picks the semes value below.
        int grade = PersonalManager.getInstance().gradeStr2Ints(gradeStr);

        int grades =  PersonalManager.getInstance().getGrades(grade);
        //接口地址
        StringBuffer url = new StringBuffer(String.format("https://server.example/kkServer20/homework/teacher/%s/textbookMap", tid));
        // A grade or subject value that is not positive is replaced by 1 in the query.
        url.append("?grade="+(grades > 0 ? grades : 1));
        url.append("&subjId="+(subjectId > 0 ? subjectId : 1));
        url.append("&semes=" + (grade % 2 == 0 ? 2 : 1)); //年级为奇数，semes=1,年级为偶数，semes=2

        HttpControl.getInstance().requestJson(url.toString(), new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int statusCode, JSONObject jsonObject) {
                // If the fragment is already finishing, the response is dropped before any view is
                // touched.
                if (isFinishing()) return;
                CommonUtils.closeLoading();
                if (jsonObject == null) {
                    CommonUtils.showToast(R.string.kk_loading_failed);
                    return;
                }

                //成功返回errorCode 0，失败返回非0
                int errorCode = jsonObject.optInt("errorCode", -1);
                if (errorCode == 0) {
                    //微课数据传化成习题列表样式数据
                    try {
                        // Any missing object in this chain throws, and the catch below reports it
                        // as a load failure while leaving the current list and cache unchanged.
                        JSONArray jaUnits = jsonObject.optJSONObject("content").optJSONObject("result").optJSONArray("units");
                        List<ExercisesItem> list = new ArrayList<>();
                        for (int i = 0; i < jaUnits.length(); i++) {
                            JSONObject joUnit = jaUnits.optJSONObject(i);

                            ExercisesItem groupItem = new ExercisesItem();
                            groupItem.setText(joUnit.optString("unit_name"));
                            // Type 1 marks a unit heading row; searchByKeyword relies on this type
                            // to leave headings out of its results.
                            groupItem.setType(1);
                            list.add(groupItem);

                            JSONArray jaSubUnits = joUnit.optJSONArray("subUnits");
                            for (int j = 0; j < jaSubUnits.length(); j++) {
                                ExercisesItem subItem = new ExercisesItem();
                                JSONObject joSubItem = jaSubUnits.optJSONObject(j);
                                // Sub-unit titles are numbered from 1 inside each unit, so the
                                // second sub-unit of any unit reads "2、" followed by its name.
                                subItem.setText((j + 1) + "、" + joSubItem.optString("unit_name"));
                                JSONArray jaLessons = joSubItem.optJSONArray("lessons");
                                // A sub-unit with no lessons is still added, just without a
                                // sub-item list.
                                if (jaLessons != null && jaLessons.length() > 0) {
                                    List<ExercisesSubItem> lessonList = new ArrayList<>();
                                    for (int k = 0; k < jaLessons.length(); k++) {
                                        ExercisesSubItem lessonItem = ToHighlightManager.getInstance().analyticVideoItem(jaLessons.optJSONObject(k));
                                        //封面为空的条目不显示
                                        if (lessonItem.getImgUrl() == null || lessonItem.getImgUrl().equals("")) {
                                            continue;
                                        }
                                        int lessonId = lessonItem.getId();
                                        // Each lesson is pre-checked against the manager's
                                        // selection, so a freshly loaded grade shows videos that
                                        // were picked under other grades.
                                        if (ToHighlightManager.getInstance().findVideoCourseById(lessonId)) {
                                            lessonItem.setChecked(true);
                                        }
                                        lessonList.add(lessonItem);
                                    }
                                    subItem.setSubItemList(lessonList);
                                }
                                list.add(subItem);
                            }
                        }
                        // 保存每个年级的值
                        mListKnowledge = list;
                        // The grade is cached only on success; the error branch below caches
                        // nothing, so choosing that grade again triggers a new request.
                        mMapExercises.put(gradeStr, mListKnowledge);
                        setAdapter(mListKnowledge);
                    } catch (Exception e) {
                        Logger.d("getVideoInfo Exception:" + e.getMessage());
                        CommonUtils.showToast(R.string.kk_loading_failed);
                    }
                } else {
                    mListKnowledge = new ArrayList<>();
                    setAdapter(mListKnowledge);
                    CommonUtils.showToast(R.string.kk_no_data);
                }
            }
        });
    }

    private String grade;

    /**
     * Shows the grade wheel and writes the chosen label into textView; the picked label is also
     * the cache key and the value passed to getVideoInfo.
     */
    private void optionPickerDialog(final TextView textView, final String[] strArray) {
        //设置数据
        final OptionPicker picker = new OptionPicker(getActivity(), strArray);
        //设置选项
        picker.setCancelTextColor(CommonUtils.getColor(R.color.kk_main_tab_default));
        picker.setSubmitTextColor(CommonUtils.getColor(R.color.kk_record_countdown));
        picker.setTextColor(
                CommonUtils.getColor(R.color.kk_font_et),
                CommonUtils.getColor(R.color.kk_main_tab_default));
        //监听选择结果
        picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {
            @Override
            public void onOptionPicked(String option) {
                //更新显示结果
                String curGrade = textView.getText().toString();
                // Choosing the grade that is already shown does nothing.
                if (!curGrade.equals(option)) {
                    textView.setText(option);
                    // A cached grade is shown straight away without a network call; otherwise it
                    // is fetched and cached when the response arrives.
                    List<ExercisesItem> value = getValueByKey(option);
                    if (value == null) {
                        getVideoInfo(option);
                    } else {
                        mListKnowledge = value;
                        setAdapter(mListKnowledge);
                    }
                }
            }
        });
        picker.show();
    }

    private void initView() {
        ((TextView) mViewFragment.findViewById(R.id.kk_tv_title)).setText("微课视频");

        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);

        mBtOk = (Button) mViewFragment.findViewById(R.id.kk_ib_right);
        mBtOk.setVisibility(View.VISIBLE);
        mBtOk.setText(R.string.kk_confirm);
        CommonUtils.setRightBtTextColor(mBtOk);

        mBtOk.setOnClickListener(this);
        mEtKeyword = (EditText) mViewFragment.findViewById(R.id.kk_et_keyword);
        addTextChangedListener(); // 监听 EditText
        mIbDelKeyword = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_del_keyword);
        mIbDelKeyword.setOnClickListener(this);
        mLlGrade = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_grade);
        mLlGrade.setOnClickListener(this);
        mTvGrade = (TextView) mViewFragment.findViewById(R.id.kk_tv_grade);
        mLvKnowledge = (ListView) mViewFragment.findViewById(R.id.kk_lv_knowledge);
        mTvHint = (TextView) mViewFragment.findViewById(R.id.kk_tv_hint);
        addHeaderView();
        restoreCheckedVideo();
    }

    /**
     * Copies each already selected id into both mPreIds and mCurrIds, so isModify starts out
     * false.
     */
    private void restoreCheckedVideo() {
        List<ExercisesSubItem> list = ToHighlightManager.getInstance().getListSelectedVideoCourse();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                String id = String.valueOf(list.get(i).getId());
                mPreIds.add(id);
                mCurrIds.add(id);
            }
            refreshCheckedVideo(list);
        }
    }

    //显示「已选择」提示
    private void showHeaderView() {
        // The visibility check makes repeated calls harmless. Dropping the grade bar's bottom
        // margin only takes effect at the next layout pass.
        if (mHeaderTv.getVisibility() == View.GONE) {
            mHeaderTv.setVisibility(View.VISIBLE);
            mLlTagParent.setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams) mLlGrade.getLayoutParams()).bottomMargin = 0;
        }
    }

    //隐藏「已选择」提示
    private void hideHeaderView() {
        if (mHeaderTv.getVisibility() == View.VISIBLE) {
            mHeaderTv.setVisibility(View.GONE);
            mLlTagParent.setVisibility(View.GONE);
            ((LinearLayout.LayoutParams) mLlGrade.getLayoutParams()).bottomMargin = CommonUtils.dp2px(5);
        }
    }

    //刷新已选择
    private void refreshCheckedVideo(List<ExercisesSubItem> list) {
        // An empty or null selection hides the whole header instead of showing an empty tag row.
        if (list != null && list.size() > 0) {
            showHeaderView();
            listToStrArray(list);
            setWrongWhyAdapter();
        } else {
            hideHeaderView();
        }
    }

    //列表转字符数组List
    private void listToStrArray(List<ExercisesSubItem> list) {
        // A null list gives two empty arrays instead of failing.
        int listSize = 0;
        if (list != null) {
            listSize = list.size();
        }
        mVals = new String[listSize];
        mValIds = new int[listSize];
        for (int i = 0; i < listSize; i++) {
            ExercisesSubItem item = list.get(i);
            // Each tag label is the video title with a leading "#".
            mVals[i] = "#" + item.getText();
            mValIds[i] = item.getId();
        }
    }
 
    // 监听 EditText
    private void addTextChangedListener() {
        mEtKeyword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                // Clearing the field brings back the full list of the current grade.
                if (TextUtils.isEmpty(s)) {
                    setAdapter(mListKnowledge);
                } else {
                    // Searches only the currently loaded grade; a null result, when no grade has
                    // loaded yet, makes setAdapter show the no-data hint.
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
    // 校验已选视频是否更改
    private boolean isModify() {
        // Two empty lists mean nothing changed, and any difference in size means something did.
        if (mPreIds.size() == 0 && mCurrIds.size() == 0) return false;
        if (mPreIds.size() != mCurrIds.size()) return true;

        boolean flag = false;
        // Compares position by position, so order matters: with mPreIds [A,B], removing A and then
        // adding it back leaves mCurrIds [B,A], and index 0 differs, so the result is true.
        for (int i = 0; i < mPreIds.size(); i++) {
            if (!mPreIds.get(i).equals(mCurrIds.get(i))) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    // 校验已选视频是否改变
    // 如果未改变,直接finish 
    // 如果改变则提示"已保存当前操作",然后finish
    private void back() {
        // Nothing is saved here, because every change was already written to ToHighlightManager
        // when it happened; this only decides whether to show the toast before closing.
        if (isModify()) {
            CommonUtils.showToast("已保存当前操作");
        }
        getActivity().finish();
    }

    // 返回
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        back();
        // Every key press, not only back, ends in back(), and false is returned after the activity
        // has been asked to finish.
        return false;
    }

    // onClick事件
    @Override
    public void onClick(View v) {
        // Confirm and back run the same path.
        if (mIbBack == v || mBtOk == v) {
            back();
        } else if (mLlGrade == v) {
            optionPickerDialog(mTvGrade, CommonUtils.getStringArray(R.array.kk_grades));
        } else if (mIbDelKeyword == v) {
            // Clears only when the field holds more than whitespace. setText("") also fires
            // onTextChanged, which resets the adapter too, so the list is rebuilt twice.
            if (!TextUtils.isEmpty(mEtKeyword.getText().toString().trim())) {
                mEtKeyword.setText("");
                setAdapter(mListKnowledge);
            }
        }
    }

    // 获取每一类年级的值
    private List<ExercisesItem> getValueByKey(String key) {
        List<ExercisesItem> listExercises = mMapExercises.get(key);
        return listExercises;
    }

    // 搜索
    private List<ExercisesItem> searchByKeyword(String keyword) {
        // Returns null rather than an empty list when no grade has loaded.
        if (mListKnowledge == null) {
            return null;
        }
        List<ExercisesItem> list = new ArrayList<>();
        for (ExercisesItem item : mListKnowledge) {
            String text = item.getText();
            // The match is a case-sensitive substring test on sub-unit titles only; unit headings
            // are dropped, so the results form a flat list with no headings.
            if (item.getType() != 1 && text != null && text.contains(keyword)) {
                list.add(item);
            }
        }
        return list;
    }

    // 设置适配器,显示每个年级的条目
    private void setAdapter(List<ExercisesItem> listKnowledge) {
        if (listKnowledge != null && listKnowledge.size() > 0) {
            mLvKnowledge.setVisibility(View.VISIBLE);
            mTvHint.setVisibility(View.GONE);
            // A new adapter is created on every call, which resets the list's scroll position.
            mSelectKnowledgeAdapter = new SelectVideoCourseAdapter(getActivity(), listKnowledge, addVideoFlag, mTextbook);
            mLvKnowledge.setAdapter(mSelectKnowledgeAdapter);
        } else {
            noData(R.string.kk_no_data);
        }
    }

    // 无数据,设置适配器的数据为null
    // 提示相应文字
    private void noData(int resid) {
        // Removing the adapter empties the list while the header stays attached.
        mLvKnowledge.setAdapter(null);
        mTvHint.setVisibility(View.VISIBLE);
        mTvHint.setText(resid);
    }

    // 1: 添加视频, 2: 移除视频, 3: 刷新当前年级
    private Handler mUiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // For what 2, msg.obj is converted with CommonUtils.parseInt. For what 3, the current
            // grade's cache entry is removed first so that getVideoInfo re-reads it and stores it
            // again.
            switch (msg.what){
                case 1:
                    ExercisesSubItem item = (ExercisesSubItem) msg.obj;
                    addVideoCourse(item);
                    break;

                case 2:
                    removeVideoCourse(CommonUtils.parseInt(msg.obj));
                    break;

                case 3:
                    mMapExercises.remove(mTvGrade.getText().toString());
                    getVideoInfo(mTvGrade.getText().toString());
                    break;
            }
        }
    };

    /**
     * Forwards the change to EditEmphasisFragment when its handler exists; otherwise the message
     * is silently dropped.
     */
    private void sendMessage(int what, Object obj) {
        if (EditEmphasisFragment.mHandler != null) {
            Message msg = new Message();
            msg.obj = obj;
            msg.what = what;
            EditEmphasisFragment.mHandler.sendMessage(msg);
        }
    }

    /**
     * A null item is ignored. Otherwise the id is recorded, the manager list is updated, tags are
     * redrawn from that list, and what 5 carries the item itself.
     */
    private void addVideoCourse(ExercisesSubItem item){
        if (item != null){
            mCurrIds.add(String.valueOf(item.getId()));
            ToHighlightManager.getInstance().addVideoCourseToList(item);
            refreshCheckedVideo(ToHighlightManager.getInstance().getListSelectedVideoCourse());
            sendMessage(5, item);
        }
    }

    private void removeVideoCourse(int id){
        // The String argument picks List.remove(Object), so this deletes the first equal id
        // string, not an element at an index.
        mCurrIds.remove(String.valueOf(id));
        ToHighlightManager.getInstance().removeVideoCourseById(id);
        refreshCheckedVideo(ToHighlightManager.getInstance().getListSelectedVideoCourse());
        // what 6 carries the id boxed as an Integer rather than the item.
        sendMessage(6, id);
    }
}
