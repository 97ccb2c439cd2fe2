/*
 * Lets a teacher choose knowledge points for a video lesson. It loads the textbook names, fetches
 * the grouped points for one textbook and subject, and shows them in a list that can be filtered
 * by keyword. Tapping a row or a selected tag toggles the point in mListCheckedKnowledges, which
 * drives both the tag strip and the checkmarks in the list. Unless mFromFlag is 2, the last tag is
 * an input that creates a custom point on the server. On confirm, points not in the initial
 * selection are bound to the lesson in one request, then the accumulated list is posted to
 * PlayVideoActivity.mHandler with what 2 and the activity finishes.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.dialog.wheelpicker.picker.OptionPicker;
import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.activity.PlayVideoActivity;
import com.kk.modmodo.teacher.adapter.SelectKnowledgeAdapter;
import com.kk.modmodo.teacher.bean.KnowledgeItem;
import com.kk.modmodo.teacher.dialog.BaseDialog;
import com.kk.modmodo.teacher.dialog.MyAlertDialog;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.http.RequestParams;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoSelectKnowledgeFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Subject id from argument "data"; it becomes the last path segment of the knowledge request.
     */
    private int mSubjectId;
    private ImageButton mIbBack;
    private Button mBtOk;
    private EditText mEtKeyword;
    private TextView mTvTextbook;
    private LinearLayout mLlTextbook;
    private ListView mLvKnowledge;
    private TextView mTvHint;
    private TagFlowLayout mTflTag;
    /**
     * Upper bound for each tag's width: screen width minus dp2px(32). For example, if dp2px(32)
     * returns 96 on a 1080 px screen, tags cap at 984 px.
     */
    private int mTagMaxWidth;
    private SelectKnowledgeAdapter mSelectKnowledgeAdapter;
    /**
     * Name of the textbook on display. It starts as argument "data2" and is replaced only after a
     * successful load or a switch to a cached textbook.
     */
    private String mTextbook;
    /**
     * Keys of mapTextBooks in iteration order, which feed the picker. It stays null until
     * mapKey2StrArray runs, and until then optionPickerDialog does nothing.
     */
    private String[] mArrayTextbook;
    private Map<String, String> mapTextBooks;
    private List<KnowledgeItem> mListKnowledge = new ArrayList<>();
    /**
     * Cache from textbook name to its loaded list. The cached items' checked flags are changed in
     * place, so a cached list is cleared and re-marked before reuse.
     */
    private Map<String, List<KnowledgeItem>> mMapTextbook = new HashMap<>();
    /**
     * Tag labels: "#" plus the text of each checked point in selection order, plus a trailing
     * custom-input hint unless mFromFlag is 2. Positions before the hint match
     * mListCheckedKnowledges.
     */
    private String mVals[];
    /**
     * Names passed in "data1". They are the baseline for isModify and are paired by position with
     * the ids in mKnowledgeIds.
     */
    private ArrayList<String> mListSelected;
    /**
     * The current selection. addKnowledge keeps it unique by text.
     */
    private List<KnowledgeItem> mListCheckedKnowledges = new ArrayList<>();
    /**
     * Copy of the initial names. saveSelectKnowledge uses it to tell which checked points are new.
     */
    private ArrayList<String> mListSelectedOdl = new ArrayList<>();
    /**
     * Starts with the initial selection's items and grows with newly bound items and a final
     * textbook item. This list, not the current selection, is what gets posted.
     */
    private List<KnowledgeItem> mListCheckedKnowledgesOdl = new ArrayList<>();
    private int mFromFlag;
    private String mKnowledgeIds;
    /**
     * True while a custom-point request is pending, so further Done presses send nothing.
     */
    private boolean isAddKnowledge=false;
    /**
     * Lesson id from "data5", sent as "lessonId" when binding points.
     */
    private String lessonId; // 添加视频知识点

    /**
     * Arguments are read before inflating because the initial selection must be rebuilt before
     * initView draws the tags from mListCheckedKnowledges. getData then starts the first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mapTextBooks = PersonalManager.getInstance().getMapTextBooks();
        mTagMaxWidth = CommonUtils.getScreenWidth(getActivity());
        int padding=CommonUtils.dp2px(32);
        mTagMaxWidth=mTagMaxWidth-padding;

        Bundle bundle = getArguments();
        if (bundle != null) {
            mSubjectId = bundle.getInt("data");
            mListSelected = (ArrayList<String>) bundle.getStringArrayList("data1");
            mTextbook = bundle.getString("data2");
            // Defaults to -1 when absent, so the custom-input tag is shown unless the caller
            // passes 2.
            mFromFlag = bundle.getInt("data3", -1);
            mKnowledgeIds = bundle.getString("data4");
            lessonId = bundle.getString("data5");
            if (mListSelected != null && mListSelected.size()>0) {
                mListSelectedOdl.addAll(mListSelected);
            }

            // The snapshot must follow the rebuild. The old list then holds the same item objects
            // as the current selection at start.
            oldData2CheckedKnowledges();
            mListCheckedKnowledgesOdl.addAll(mListCheckedKnowledges);

        }

        mViewFragment = inflater.inflate(R.layout.kk_fragment_select_knowledge, container, false);
        initView();
        getData();

        return mViewFragment;
    }

    /**
     * Pairs the comma-separated ids with the passed names by position. For example, "12,15" with
     * ["A","B"] gives (12,"A") and (15,"B"). If the names are null or the counts differ, nothing
     * is rebuilt and the selection starts empty, which isModify then counts as a change.
     */
    private void oldData2CheckedKnowledges() {
        if (!TextUtils.isEmpty(mKnowledgeIds)) {
            String[] ids = mKnowledgeIds.split(",");
            if (ids != null && ids.length > 0) {

                if (mListSelected == null || ids.length != mListSelected.size()) return;

                for (int i = 0; i < ids.length; i++) {
                    KnowledgeItem item = new KnowledgeItem();
                    item.setId(CommonUtils.parseInt(ids[i]));
                    item.setText(mListSelected.get(i));
                    mListCheckedKnowledges.add(item);
                }
            }
        }
    }

    /**
     * The loading indicator shown here is closed by the first getKnowledge response or by a
     * failure branch below. When no textbooks are cached they are fetched first; then the saved
     * mTextbook is used if it is a known key, otherwise the first key.
     */
    private void getData() {
        CommonUtils.showLoading(getActivity());

        if (mapTextBooks.size() == 0) {
            PersonalManager.getInstance().getInfoOpts(null, new HttpControl.JsonResponseListener() {

                @Override
                public void onResult(int statusCode, JSONObject jsonObject) {
                    if (statusCode == 0) {
                        mapTextBooks = PersonalManager.getInstance().getMapTextBooks();

                        boolean falg = mapKey2StrArray();
                        // A fetch that yields no textbooks ends with a failure toast and no
                        // knowledge request.
                        if (mArrayTextbook.length > 0) {
                            if (falg) {
                                getKnowledge(mTextbook, true);
                            } else {
                                getKnowledge(mArrayTextbook[0], true);
                            }
                        } else {
                            CommonUtils.showToast(R.string.kk_loading_failed);
                            CommonUtils.closeLoading();
                        }
                    } else {
                        CommonUtils.showToast(R.string.kk_loading_failed);
                        CommonUtils.closeLoading();
                    }
                }
            });

        } else {
            // The map is non-empty here, so mArrayTextbook[0] exists.
            if (mapKey2StrArray()) {
                getKnowledge(mTextbook, true);
            } else {
                getKnowledge(mArrayTextbook[0], true);
            }

        }
    }

    // 获得教材 array，获得是否使用之前选择的教材
    private boolean mapKey2StrArray() {
        // Returns true only when mTextbook equals one of the keys. A null mTextbook gives false
        // because key.equals(null) is false.
        int i = 0;
        boolean isUsePreTextbook = false;
        mArrayTextbook = new String[mapTextBooks.size()];
        Iterator<String> it = mapTextBooks.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();

            mArrayTextbook[i] = key;
            if (key.equals(mTextbook)) {
                isUsePreTextbook = true;
            }

            i++;
        }

        return isUsePreTextbook;
    }

    /**
     * isFirst is true only on the call from getData, which has already shown loading. The response
     * becomes one flat list: each keynote is a group item of type 1, followed by its points, whose
     * type is not set here. For example, a keynote {id 3, "G", keyKnowledges [{id 7, "P"}]} yields
     * [G(type 1), P].
     */
    private void getKnowledge(final String textbook, boolean isFirst) {
        if (!isFirst) CommonUtils.showLoading(getActivity());

        int tid = PersonalManager.getInstance().getUserInfo().getId();
        // The chosen textbook's id goes into the request; the textbook also names the result in the
        // label and in the cache.
        int textbookId = PersonalManager.getInstance().textbookStr2Int(textbook);
        String url = String.format("https://api.teacher.example/kkServer20/homework/teacher/%s/keynote/textbook/%s/subject/%s", tid, textbookId, mSubjectId);
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {

            @Override
            public void onResult(int statusCode, JSONObject jsonObject) {
                // Returns before touching views, and before closing the loading indicator, once
                // the host is finishing.
                if (isFinishing()) return;

                CommonUtils.closeLoading();

                if (jsonObject == null) {
                    CommonUtils.showToast(R.string.kk_loading_failed);
                } else if (jsonObject.optInt("errorCode", -1) == 0) {
                    try {
                        JSONObject joContent = jsonObject.optJSONObject("content");
                        // A missing "content", "keynotes" or "keyKnowledges" makes a later call
                        // throw. The catch below turns that into the failure toast.
                        JSONArray jaKeynotes = joContent.optJSONArray("keynotes");

                        List<KnowledgeItem> list = new ArrayList<KnowledgeItem>();
                        for (int i = 0; i < jaKeynotes.length(); i++) {
                            JSONObject joKeynotes = jaKeynotes.optJSONObject(i);

                            KnowledgeItem groupItem = new KnowledgeItem();
                            groupItem.setId(joKeynotes.optInt("id"));
                            groupItem.setText(joKeynotes.optString("name"));
                            groupItem.setType(1);
                            list.add(groupItem);

                            JSONArray jakeyKnowledges = joKeynotes.optJSONArray("keyKnowledges");
                            for (int j = 0; j < jakeyKnowledges.length(); j++) {
                                JSONObject joKnowledge = jakeyKnowledges.optJSONObject(j);

                                KnowledgeItem item = new KnowledgeItem();
                                item.setId(joKnowledge.optInt("id"));
                                item.setText(joKnowledge.optString("name"));
                                list.add(item);
                            }
                        }

                        // An empty result keeps the previous textbook, label and list, and only
                        // shows a toast.
                        if (list.size() > 0) {
                            // mTextbook changes only here on success, so the picker's comparison
                            // always reflects the textbook actually shown.
                            mTextbook = textbook;
                            mTvTextbook.setText(mTextbook);

                            mListKnowledge = list;
                            // 设置之前已经选择的知识点
                            if (mListCheckedKnowledges.size() > 0) {
                                findCheckedData();
                            }
                            setAdapter(mListKnowledge);

                            // Cached by textbook name. Switching back reuses this list and
                            // re-syncs its checked flags.
                            mMapTextbook.put(mTextbook, mListKnowledge);
                        } else {
                            CommonUtils.showToast(R.string.kk_loading_failed);
                        }
                    } catch (Exception e) {
                        Logger.d("getKnowledge Exception:" + e.getMessage());
                        CommonUtils.showToast(R.string.kk_loading_failed);
                    }
                } else {
                    CommonUtils.showToast(R.string.kk_loading_failed);
                }
            }
        });
    }

    /**
     * Matches by text, not id. A point of the same name in another textbook, or a custom point
     * with a matching name, shows as checked. It only sets flags to true, so callers reusing a
     * list must clear the flags first.
     */
    private void findCheckedData() {
        for (KnowledgeItem knowledgeItem : mListKnowledge) {
            for (KnowledgeItem checkedItem : mListCheckedKnowledges) {
                if (checkedItem.getText().equals(knowledgeItem.getText())) {
                    knowledgeItem.setChecked(true);
                    break;
                }
            }
        }
    }

    /**
     * The tags are drawn from the restored selection right away, before the knowledge list
     * arrives.
     */
    private void initView() {
        TextView tvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
        tvTitle.setText("知识点");

        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);

        // The title bar's right button serves as the confirm button.
        mBtOk = (Button) mViewFragment.findViewById(R.id.kk_ib_right);
        mBtOk.setVisibility(View.VISIBLE);
        mBtOk.setText(R.string.kk_confirm);
        CommonUtils.setRightBtTextColor(mBtOk);
        mBtOk.setOnClickListener(this);

        mEtKeyword = (EditText) mViewFragment.findViewById(R.id.kk_et_keyword);
        addTextChangedListener(); // 搜索关键字

        mLlTextbook = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_textbook);
        mLlTextbook.setOnClickListener(this);

        mTvTextbook = (TextView) mViewFragment.findViewById(R.id.kk_tv_textbook);

        mLvKnowledge = (ListView) mViewFragment.findViewById(R.id.kk_lv_knowledge);
        setOnItemClickListener(); // 添加知识点

        mTvHint = (TextView) mViewFragment.findViewById(R.id.kk_tv_hint);

        mTflTag = (TagFlowLayout) mViewFragment.findViewById(R.id.kk_tfl_tag);
        refreshCheckedKnowled(mListCheckedKnowledges);
    }

    /**
     * 添加知识点
     */
    private void setOnItemClickListener() {
        // The tapped item's own checked flag decides the direction: a checked item is removed by
        // its text, any other is added.
        mLvKnowledge.setOnItemClickListener(new AdapterView.OnItemClickListener() { // 添加知识点

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes whatever list setAdapter last received, either the full
                // list or a keyword-filtered one, because the adapter is rebuilt with that list.
                KnowledgeItem item = (KnowledgeItem) mSelectKnowledgeAdapter.getItem(position);
                if (item.isChecked()) {
                    removeKnowledge(item.getText());
                } else {
                    addKnowledge(item);
                }
            }
        });
    }

    /**
     * 刷新已选知识点
     *
     * @param list
     */
    private void refreshCheckedKnowled(List<KnowledgeItem> list) {
        // The labels must be rebuilt before a new TagAdapter is set, because the adapter reads
        // mVals. Every tag view is recreated on each selection change.
        listToStrArray(list);
        setCheckedKnowledAdapter();
    }

    /**
     * 将知识点List<KnowledgeItem>转换为Strin[]
     *
     * @param list
     */
    private void listToStrArray(List<KnowledgeItem> list) {
        int listSize = 0;
        if (list != null) {
            listSize = list.size();
        }

        // For example, checked "A" and "B" with mFromFlag -1 give ["#A","#B","输入自定义知识点"]; with
        // mFromFlag 2 they give ["#A","#B"].
        if (mFromFlag != EMPHASIS_FLAG_KNOWLEDGE) {
            mVals = new String[listSize + 1];
        } else {
            mVals = new String[listSize];
        }

        for (int i = 0; i < listSize; i++) {
            // onTagClick strips "#" from the label before passing it to removeKnowledge.
            mVals[i] = "#" + list.get(i).getText(); // #表示知识点
        }

        if (mFromFlag != EMPHASIS_FLAG_KNOWLEDGE) {
            mVals[listSize] = "输入自定义知识点";
        }
    }

    /**
     * 将知识点List<KnowledgeItem>设置到TagFlowLayout中
     */
    private void setCheckedKnowledAdapter() {
        // The last position becomes an EditText for custom input unless mFromFlag is 2; every
        // other position is a width-capped TextView.
        mTflTag.setAdapter(new TagAdapter<String>(mVals) {

            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView tv;
                EditText et;

                if (mFromFlag == EMPHASIS_FLAG_KNOWLEDGE || position != mVals.length - 1) {
                    tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.kk_layout_knowledge_tag, mTflTag, false);
                    tv.setMaxWidth(mTagMaxWidth);
                    tv.setText(s);
                    return tv;
                } else {
                    et = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.kk_layout_knowledge_custom_tag, mTflTag, false);
                    et.setHint(s);
                    setCustomEtKeyListener(et); // 设置自定义Et监听事件
                    return et;
                }
            }
        });

        // A click on the custom-input position passes the hint text to removeKnowledge. No checked
        // point has that text, so the call returns without change.
        mTflTag.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {

            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                if (mFromFlag == EMPHASIS_FLAG_KNOWLEDGE || position != mVals.length - 1) {
                    String tag = mVals[position];
                    tag = tag.replace("#", "");
                    removeKnowledge(tag);
                } else {
                    String tag = mVals[position];
                    tag = tag.replace("#", "");
                    removeKnowledge(tag);
                }

                return true;
            }
        });
    }

    /**
     * 设置自定义Et监听事件
     *
     * @param et
     */
    private void setCustomEtKeyListener(final EditText et) {
        // Only the IME Done action is consumed. Other actions return false and get default
        // handling. Text that is blank after trimming gives a toast and no request.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String text = et.getText().toString().trim();
                    if (!TextUtils.isEmpty(text)) {
                        customKnowledge(text);
                    } else {
                        CommonUtils.showToast("自定义知识点不能为空");
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 添加自定义知识点
     *
     * @param knowledge
     */
    private void customKnowledge(final String knowledge) {
        // While a request is pending, further calls do nothing. The server's noteId becomes the
        // new item's id so the point can be bound later. addKnowledge still drops it if its text
        // matches a point already selected.
        if (!isAddKnowledge) {
            isAddKnowledge = true;
            CommonUtils.showLoading(getActivity());
            RequestParams params = new RequestParams();
            params.add("note", knowledge);

            int tid = PersonalManager.getInstance().getUserInfo().getId();
            String url = String.format("https://api.teacher.example/kkServer20/homework/teacher/%s/cKeynote", tid);
            HttpControl.getInstance().requestJson(url, params, new HttpControl.JsonResponseListener() {

                @Override
                public void onResult(int statusCode, JSONObject jsonObject) {
                    // The guard is reset before the isFinishing check so it is not left set when
                    // the screen is closing.
                    isAddKnowledge=false;
                    if (isFinishing()) return;

                    CommonUtils.closeLoading();
                    if (jsonObject == null) {
                        CommonUtils.showToast(R.string.kk_emphasis_custom_knowledge_failed);
                    } else if (jsonObject.optInt("errorCode", -1) == 0) {
                        JSONObject joContent = jsonObject.optJSONObject("content");
                        // optInt gives 0 when "noteId" is absent.
                        int noteId = joContent.optInt("noteId");

                        KnowledgeItem item = new KnowledgeItem();
                        item.setId(noteId);
                        item.setText(knowledge);

                        addKnowledge(item);
                    } else {
                        CommonUtils.showToast(R.string.kk_emphasis_custom_knowledge_failed);
                    }
                }
            });
        }
    }


    private static final int EMPHASIS_FLAG_KNOWLEDGE = 2; // 知识点标志，不能添加自定义知识点


    /**
     * The list is filtered on every change, and empty text restores the full list. A new adapter
     * is built on each keystroke.
     */
    private void addTextChangedListener() {
        mEtKeyword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    setAdapter(mListKnowledge);
                } else {
                    List<KnowledgeItem> list = searchByKeyword(s.toString());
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
     * 显示未选择知识点提示
     */
    private void showSelectKnowledgeDialog() {
        // The dialog has a single confirm button and only tells the user a point is required.
        MyAlertDialog dialog = new MyAlertDialog(getActivity());
        dialog.setMessage("请选择知识点");
        dialog.hideCancelButton();
        dialog.setLeftButtonText(CommonUtils.getString(R.string.kk_confirm));
        dialog.setLeftButtonTextColor(CommonUtils.getColor(R.color.kk_main_tab_checked));
        dialog.show();
    }

    /**
     * 检查是否选择了知识点
     *
     * @return true，已选择知识点
     */
    private boolean checkSelectKnowledge() {
        // Confirm needs at least one checked point; otherwise saveClick shows
        // showSelectKnowledgeDialog instead of saving.
        if (mListCheckedKnowledges.size() != 0) {
            return true;
        }

        return false;
    }

    /**
     * 判断列表中的数据是否被修改过
     * 条件一：原来无数据，现在有数据，已修改
     * 条件二：原来有数据，现在无数据，已修改
     * 条件三：原来、现在数据都为0，未修改
     * 条件四：原来、现在数据都大于0，通逐个比较元素修改
     *
     * @return true，已修改
     */
    private boolean isModify() {
        // Starts at true, which covers the cases the two checks below skip: different sizes, or
        // one list empty and the other not. The element check is order-sensitive, so a baseline
        // [A,B] against a current [B,A] counts as modified.
        boolean isModify = true;
        if (mListCheckedKnowledges.size() == 0 && (mListSelected == null || mListSelected.size() == 0)) { // 条件三：原来、现在数据都为0，未修改
            isModify = false;
        } else if (mListCheckedKnowledges.size() > 0 && mListSelected != null && mListSelected.size() > 0 && mListCheckedKnowledges.size() == mListSelected.size()) { // 条件四：原来、现在数据都大于0，通逐个比较元素修改
            boolean flag = false;
            for (int i = 0; i < mListSelected.size(); i++) {
                if (!mListSelected.get(i).equals(mListCheckedKnowledges.get(i).getText())) {
                    flag = true;
                    break;
                }
            }

            if (flag) isModify = true;
            else isModify = false;
        }

        return isModify;
    }

    /**
     * 显示是否保存已选知识点
     */
    private void showSaveKnowledgeDialog() {
        // The positive listener finishes the activity without saving. The negative listener
        // dismisses the dialog and runs saveClick, which may still stop at the "select a point"
        // dialog.
        MyAlertDialog dialog = new MyAlertDialog(getContext());
        dialog.setMessage("是否保存已选知识点？");
        dialog.setLeftButtonText(CommonUtils.getString(R.string.kk_no_save));
        dialog.setRightButtonText(CommonUtils.getString(R.string.kk_save));
        dialog.setPositiveButtonOnClickListener(new BaseDialog.OnClickListener() {

            @Override
            public void onClick(BaseDialog dialog) {
                getActivity().finish();
            }
        });

        dialog.setNegativeButtonOnClickListener(new BaseDialog.OnClickListener() {

            @Override
            public void onClick(BaseDialog dialog) {
                dialog.dismiss();
                saveClick();
            }
        });

        dialog.show();
    }

    /**
     * 用于返回上一层时检查是否有未保存数据
     */
    private void back() {
        // An unchanged selection finishes the activity immediately with nothing posted.
        if (isModify()) { // 已修改
            showSaveKnowledgeDialog();
        } else { // 未修改
            getActivity().finish();
        }
    }

    /**
     * Calls back() for any key code it receives and returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        back();

        return false;
    }

    private void saveClick() {
        if (checkSelectKnowledge()) {
            sendMessage();
        } else {
            showSelectKnowledgeDialog();
        }
    }

    /**
     * Views are told apart by identity against the fields set in initView.
     */
    @Override
    public void onClick(View v) {
        if (mIbBack == v) { // 返回
            back();
        } else if (mBtOk == v) { // 确定
            saveClick();
        } else if (mLlTextbook == v) { // 选择教材
            optionPickerDialog();
        }
    }

    /**
     * 选择教材
     */
    private void optionPickerDialog() {
        // Does nothing until mapKey2StrArray has filled the textbook names.
        if (mArrayTextbook != null) {
            OptionPicker picker = new OptionPicker(getActivity(), mArrayTextbook);
            picker.setCancelTextColor(CommonUtils.getColor(R.color.kk_main_tab_default));
            picker.setSubmitTextColor(CommonUtils.getColor(R.color.kk_record_countdown));
            picker.setTextColor(CommonUtils.getColor(R.color.kk_font_et), CommonUtils.getColor(R.color.kk_main_tab_default));

            picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {
                @Override
                public void onOptionPicked(String option) {
                    // Re-picking the textbook already shown does nothing. Clearing the keyword
                    // first fires onTextChanged, which briefly resets the adapter to the old list
                    // before it is replaced.
                    if (!option.equals(mTextbook)) {
                        mEtKeyword.setText(""); // 清空搜索关键字

                        // On a cache miss the list is fetched with its own loading indicator, and
                        // the label changes only on success. On a cache hit the stale flags are
                        // cleared first, because findCheckedData only sets flags.
                        List<KnowledgeItem> listKnowledge = getValueByKey(option);
                        if (listKnowledge == null) {
                            getKnowledge(option, false);
                        } else {
                            mTvTextbook.setText(option);
                            mTextbook = option;
                            for (KnowledgeItem item : listKnowledge) {
                                item.setChecked(false);
                            }
                            mListKnowledge = listKnowledge;
                            findCheckedData();
                            setAdapter(mListKnowledge);
                        }
                    }
                }
            });

            picker.show();
        }
    }

    /**
     * 根据map的key获得value
     */
    private List<KnowledgeItem> getValueByKey(String key) {
        // Returns null for a textbook not yet loaded, which sends the picker to the network.
        List<KnowledgeItem> listKnowledge = mMapTextbook.get(key);

        return listKnowledge;
    }

    /**
     * 根据关键字搜索
     *
     * @param keyword
     * @return
     */
    private List<KnowledgeItem> searchByKeyword(String keyword) {
        // Each group header is emitted once, just before its first matching child. Groups with no
        // match are dropped, and items of type 2 are skipped. For example, [G1, "ab", "c", G2,
        // "abd"] with keyword "ab" gives [G1, "ab", G2, "abd"]. The match is a case-sensitive
        // contains.
        List<KnowledgeItem> list = new ArrayList<>();
        KnowledgeItem groupInfo = null;
        boolean isAddGroupInfo = false;
        for (KnowledgeItem item : mListKnowledge) {
            String text = item.getText();
            // Each new header replaces the pending one and re-arms the flag, so a header is added
            // only if one of its own children matches.
            if (item.getType() == 1) { // 记录组信息
                isAddGroupInfo = true;
                groupInfo = item;
                continue;
            }

            if (text != null && text.contains(keyword) && item.getType() != 2) {
                if (isAddGroupInfo) {
                    list.add(groupInfo);
                    isAddGroupInfo = false;
                }
                list.add(item);
            }
        }

        return list;
    }

    /**
     * 设置Adapter
     *
     * @param listKnowledge
     */
    private void setAdapter(List<KnowledgeItem> listKnowledge) {
        // A null or empty list shows the kk_no_data hint instead. INVISIBLE keeps the list's
        // layout space.
        if (listKnowledge != null && listKnowledge.size() > 0) {
            mLvKnowledge.setVisibility(View.VISIBLE);
            mTvHint.setVisibility(View.INVISIBLE);

            mSelectKnowledgeAdapter = new SelectKnowledgeAdapter(getActivity(), listKnowledge);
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
     * 添加知识点
     *
     * @param knowledgeItem
     */
    public void addKnowledge(KnowledgeItem knowledgeItem) {
        // Duplicates are detected by text, so a second item of the same name is ignored silently.
        // A new item is appended, the tags are rebuilt, and the row's visible checkmark is updated
        // directly.
        if (knowledgeItem != null) {
            String knowledge = knowledgeItem.getText();
            boolean isFind = false;
            // 重复判断
            for (KnowledgeItem item : mListCheckedKnowledges) {
                if (knowledge.equals(item.getText())) {
                    isFind = true;
                    break;
                }
            }

            if (isFind == false) {
                mListCheckedKnowledges.add(knowledgeItem);
                refreshCheckedKnowled(mListCheckedKnowledges);
                // The flag goes on the passed object itself. From a row tap that object is the
                // list element; from a custom point it is a new item not held in the list.
                knowledgeItem.setChecked(true);
                refreshListView(knowledge, true);
            }
        }
    }

    /**
     * 删除知识点
     *
     * @param knowledge
     */
    public void removeKnowledge(String knowledge) {
        // Only the first entry with that text is removed. Breaking right after remove stops the
        // for-each loop before it can throw ConcurrentModificationException.
        if (knowledge != null) {
            boolean isRemoved = false;
            for (KnowledgeItem item : mListCheckedKnowledges) {
                if (item.getText().equals(knowledge)) {
                    mListCheckedKnowledges.remove(item);
                    isRemoved = true;
                    break;
                }
            }
            // An unknown text, such as the custom-input hint, leaves the tags and list untouched.
            if (!isRemoved) return;
            refreshCheckedKnowled(mListCheckedKnowledges); // 刷新已选知识点

            for (KnowledgeItem knowledgeItem : mListKnowledge) {
                // The type-0 check keeps a group header with the same name from being unchecked.
                if (knowledge.equals(knowledgeItem.getText()) && knowledgeItem.getType() == 0) {
                    knowledgeItem.setChecked(false);
                    refreshListView(knowledge, false);
                    break;
                }
            }
        }
    }

    /**
     * 刷新listview
     *
     * @param tag       从tag来查找View
     * @param isChecked true为设置为已选中，false为设置为未选中
     */
    private void refreshListView(String tag, boolean isChecked) {
        // Looks for a visible view whose tag equals the point's text. If none is found, for
        // example because the row has scrolled off, nothing is redrawn here, but the item's
        // checked flag is already set.
        View view = mLvKnowledge.findViewWithTag(tag);
        if (view != null && view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            if (isChecked) iv.setImageResource(R.drawable.kk_emphasis_checked_knowledge);
            else iv.setImageResource(R.drawable.kk_emphasis_select_knowledge);
        }
    }

    /**
     * 保存已选知识点，发送消息给PlayVideoActivity并finish
     */
    private void sendMessage() {
        // saveClick calls this only after checkSelectKnowledge has passed.
        if (mListCheckedKnowledges != null && mListCheckedKnowledges.size() > 0) {
            saveSelectKnowledge();
        } else {
            sendCheckedKnowledgesData();
        }
    }

    /**
     * Binds only points that were not in the initial names. For example, initial ["A","B"] and
     * current [B, C(id 9), D(id 11)] give notes "9,11". With no initial names, every current point
     * is sent. The request carries nothing about points deselected from the initial set.
     */
    private void saveSelectKnowledge() {
        StringBuffer sbNotesId = new StringBuffer();
        final List<KnowledgeItem> listAdded = new ArrayList<KnowledgeItem>();
        if (mListSelectedOdl != null && mListSelectedOdl.size() > 0) {
            if (mListCheckedKnowledges != null && mListCheckedKnowledges.size() > 0) {

                // The copy lets matches be removed without disturbing the loop that walks
                // mListCheckedKnowledges.
                List<KnowledgeItem> mListCheckedKnowledgesTemp = new ArrayList<KnowledgeItem>();
                for (int s = 0; s < mListCheckedKnowledges.size(); s++) {
                    mListCheckedKnowledgesTemp.add(mListCheckedKnowledges.get(s));
                }

                for (int i = 0; i < mListCheckedKnowledges.size(); i++) {
                    for (int j = 0; j < mListSelectedOdl.size(); j++) {
                        if (mListCheckedKnowledges.get(i).getText().equals(mListSelectedOdl.get(j))) {
                            mListCheckedKnowledgesTemp.remove(mListCheckedKnowledges.get(i));
                            break;
                        }
                    }
                }

                for (int k = 0; k < mListCheckedKnowledgesTemp.size(); k++) {
                    sbNotesId.append(mListCheckedKnowledgesTemp.get(k).getId() + ",");
                    listAdded.add(mListCheckedKnowledgesTemp.get(k));
                }

            }
        } else {
            if (mListCheckedKnowledges != null && mListCheckedKnowledges.size() > 0) {
                for (int i = 0; i < mListCheckedKnowledges.size(); i++) {
                    sbNotesId.append(mListCheckedKnowledges.get(i).getId() + ",");
                }
                listAdded.addAll(mListCheckedKnowledges);
            }
        }

        String notes = sbNotesId.toString();
        // When nothing is new, no request is made and the data is posted directly.
        if (!notes.equals("")) {
            CommonUtils.showLoading(getActivity());
            int teacherId = PersonalManager.getInstance().getUserInfo().getId();
            // Strips the trailing comma left by the append loop.
            String notesId = notes.substring(0, notes.length() - 1);

            String url = String.format("https://api.teacher.example/kkServer20//homework/teacher/%s/weike/bindNotes", "" + teacherId);
            RequestParams params = new RequestParams();
            params.put("lessonId", lessonId);
            params.put("notes", notesId);
            HttpControl.getInstance().requestJson(url, params, new HttpControl.JsonResponseListener() {
                @Override
                public void onResult(int statusCode, JSONObject jsonObject) {
                    CommonUtils.closeLoading();
                    // On success the new items join the old list before it is posted. On failure a
                    // toast is shown and the screen stays open, so the user can retry.
                    if (jsonObject != null && jsonObject.optInt("errorCode", -1) == 0) {

                        CommonUtils.showToast("添加视频知识点成功");
                        mListCheckedKnowledgesOdl.addAll(listAdded);
                        sendCheckedKnowledgesData();
                    } else {
                        CommonUtils.showToast("添加视频知识点失败");
                    }
                }
            });
        } else {
            sendCheckedKnowledgesData();
        }
    }

    private void sendCheckedKnowledgesData() {
        // Appends one item built from 0 and the current textbook name after the points. It is
        // added once, since the activity finishes right after.
        mListCheckedKnowledgesOdl.add(new KnowledgeItem(0, mTextbook));

        Message msg = new Message();
        // This value is replaced by the old list whenever the handler exists. With a null handler
        // nothing is sent, but the activity still finishes.
        msg.obj = mListCheckedKnowledges;
        if (PlayVideoActivity.mHandler != null) {
            msg.obj = mListCheckedKnowledgesOdl;
            msg.what = 2;
            PlayVideoActivity.mHandler.sendMessage(msg);
        }
        getActivity().finish();
    }
}
