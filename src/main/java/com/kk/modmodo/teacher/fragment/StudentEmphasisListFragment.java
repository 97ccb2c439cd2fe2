/*
 * Shows a student's highlighted questions, grouped by the reasons they were circled, in a paged
 * list. On creation it reads the student from the arguments, inflates the views and, if online,
 * fetches the reason summary. That summary becomes a tag header whose slot 0 is "全部" (all);
 * choosing a tag loads that reason's questions page by page into one shared list that backs the
 * adapter. Each finished load is copied into a per-tag cache, so returning to a tag redraws
 * without a request. A prompt panel stands in for the list when loading, empty or failed, and
 * doubles as a retry button.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.StudentEmphasisListAdapter;
import com.kk.modmodo.teacher.bean.EmphasisItem;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.widget.flowlayout.FlowLayout;
import com.kk.modmodo.teacher.widget.flowlayout.TagAdapter;
import com.kk.modmodo.teacher.widget.flowlayout.TagFlowLayout;
import com.markmao.pulltorefresh.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({"HandlerLeak", "SimpleDateFormat"})
public class StudentEmphasisListFragment extends BaseFragment implements View.OnClickListener,
        XListView.IXListViewListener {
    private String mStudentName; //学生名字
    private int mStudentId; // 学生ID

    private XListView mLvEmphasis; //列表
    // Cap for each tag's width: screen width minus 32dp. If dp2px(32) gives 96 on a
    // 1080-pixel-wide screen, tags stop at 984 pixels.
    private int mTagMaxWidth;
    private ImageButton mIbBack; //返回上一页
    private StudentEmphasisListAdapter mEmphasisAdapter; //  适配器
    private LinearLayout mLlPrompt; // 提示语布局
    private ImageView mIvPrompt; // 暂无数据图片
    private TextView mTvPrompt; // 提示文字

    // Sent as requestCount; a reply holding this many items means another page may exist.
    private final int mPageCount = 10; // 每次加载 多少项
    // Saved together with mFirstVisiblePosition when scrolling stops, and restored after a
    // load-more so the appended list keeps its place.
    private int mScrollTop; // 滚动的top
    private int mFirstVisiblePosition; // 滚动第一个可见项
    // The same instance is handed to the adapter, so it is only ever cleared or appended and then
    // followed by notifyDataSetChanged, never replaced.
    private ArrayList<EmphasisItem> mListEmphasis = new ArrayList<>();
    private int mKeyPartCounts;
    // All three arrays have one more slot than the summary has reasons; slot 0 is the "all" tag.
    private String[] mVals; // 圈画原因,个数
    private String[] mValIds; // 圈画原因IDs
    private boolean[] isMoreDatas; // 是否有更多数据

    // Keyed by tag position; each value is a copy of the full list after a successful load, so
    // clearing mListEmphasis leaves it intact.
    private Map<Integer, ArrayList<EmphasisItem>> mapEmphasis = new HashMap<>(); // 缓存每个错题原因的试题
    private int mTagSelectedPos;
    // -1 until the first tag is chosen; onClick uses this to decide whether a retry refetches the
    // reasons or the questions.
    private int mWrongWhyPos = -1;
    // The reason id placed in the question URL, taken from mValIds when a tag is chosen ("0" for
    // all).
    private String mWrongWhyId;
    TagFlowLayout mTflTag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mTagMaxWidth = CommonUtils.getScreenWidth(getActivity()) - CommonUtils.dp2px(32);

        // Without arguments the name stays null and the id and count stay 0.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mStudentName = bundle.getString("data");
            mStudentId = bundle.getInt("data1");
            mKeyPartCounts = bundle.getInt("data2");
        }

        // Must be inflated before initView, which finds every child view inside mViewFragment.
        mViewFragment = inflater.inflate(R.layout.kk_fragment_student_emphasis_list, container, false);
        initView();
        checkNetwork();
        return mViewFragment;
    }

    @Override
    public void onDestroyView() {
        // Frees the highlight manager's voice playback and default bitmap before the view goes
        // away.
        ToHighlightManager.getInstance().releasePlayVoice();
        ToHighlightManager.getInstance().clearDefaultBm();
        super.onDestroyView();
        // Emptying the list and the cache means a recreated view downloads every tag again.
        if (mListEmphasis != null) {
            mListEmphasis.clear();
        }
        mapEmphasis.clear();
    }

    private void checkNetwork() {
        if (CommonUtils.isNetworkAvailable()) {
            getWrongWhys();
        } else {
            noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
        }
    }

    /**
     * 初始化视图
     */
    private void initView() {
        TextView tvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
        tvTitle.setText(mStudentName + "重点题集");
        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);

        mLvEmphasis = (XListView) mViewFragment.findViewById(R.id.kk_lv_homework);
        mLvEmphasis.setPullLoadEnable(true); // 允许底部更多
        mLvEmphasis.setPullRefreshEnable(false); // 不允许头部更新
        mLvEmphasis.setXListViewListener(this);

        setOnScrollListener();

        mEmphasisAdapter = new StudentEmphasisListAdapter(getActivity(), mListEmphasis, this, mLvEmphasis);
        mLvEmphasis.setAdapter(mEmphasisAdapter);

        mLlPrompt = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_prompt);
        mLlPrompt.setOnClickListener(this);

        mIvPrompt = (ImageView) mViewFragment.findViewById(R.id.kk_iv_prompt);
        mTvPrompt = (TextView) mViewFragment.findViewById(R.id.kk_tv_prompt);
    }

    /**
     * 获取圈画原因
     */
    private void getWrongWhys() {
        // The dialog is closed in the response callback, before its result is parsed.
        CommonUtils.showLoading(getActivity()); // 显示对话框
        int tid = PersonalManager.getInstance().getUserInfo().getId();
        String url = String.format("https://server.example/kkServer20/homework/teacher/%s/user/%s/summary/keypart",
                tid, mStudentId);
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int statusCode, JSONObject jsonObject) {
                // Skips all view updates once the fragment is finishing.
                if (isFinishing()) {
                    return;
                }
                CommonUtils.closeLoading();
                try {
                    // A missing errorCode defaults to -1 and is treated as a failure.
                    int errorCode = jsonObject.optInt("errorCode", -1);
                    if (errorCode == 0) {
                        JSONObject jo = jsonObject.optJSONObject("content");
                        JSONArray ja = jo.optJSONArray("summary");
                        if (ja != null && ja.length() > 0) {
                            int len = ja.length();
                            // For a summary of 3 reasons the arrays have length 4: slot 0 is "全部"
                            // with id "0", slots 1 to 3 hold each reason; a reason with why
                            // "Reason" and second 5 is labelled "Reason(5)".
                            isMoreDatas = new boolean[len + 1];
                            mVals = new String[len + 1];
                            mValIds = new String[len + 1];
                            mValIds[0] = "0";
                            isMoreDatas[0] = true;
                            int count = 0;
                            for (int i = 0; i < len; i++) {
                                JSONObject itemJo = ja.optJSONObject(i);
                                int num = itemJo.optInt("second");
                                JSONObject firstJo = itemJo.optJSONObject("first");
                                String why = firstJo.optString("why");
                                String id = firstJo.optString("id");
                                mVals[i + 1] = why + "(" + num + ")";
                                mValIds[i + 1] = id;
                                isMoreDatas[i + 1] = true;
                                count += num;
                            }
                            if (mKeyPartCounts > 0) {
                                count = mKeyPartCounts;
                            }
                            mVals[0] = "全部";

                            // The header must exist before tagClick(0), which selects and loads
                            // the "all" tag; since that sets mWrongWhyPos to 0, a later retry
                            // never reaches this path again.
                            addHeaderView();
                            tagClick(0);

                        } else {
                            // An empty summary shows the no-highlights prompt and no tag header.
                            noData(R.string.kk_no_emphasis_list, R.drawable.kk_no_emphasis_list, true, true);
                        }
                    } else {
                        loadFail();
                    }
                } catch (Exception e) {
                    Logger.d("StudentEmphasisListFragment getWrongWhys Exception:" + e.getMessage());
                    loadFail();
                }
            }
        });
    }

    private void addHeaderView() {
        final int padding = CommonUtils.dp2px(15);
        mTflTag = new TagFlowLayout(getContext());
        mTflTag.setBackgroundColor(CommonUtils.getColor(R.color.kk_white));
        mTflTag.setPadding(0,padding,padding,0);
        // Only one tag can be selected at a time.
        mTflTag.setMaxSelectCount(1);
        mLvEmphasis.addHeaderView(mTflTag);

        setWrongWhyAdapter();
    }

    private void setWrongWhyAdapter() {
        mTflTag.setAdapter(new TagAdapter<String>(mVals) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView tv = (TextView) LayoutInflater.from(getContext())
                        .inflate(R.layout.kk_layout_wrongwhy_tag, mTflTag,false);
                tv.setMaxWidth(mTagMaxWidth);
                tv.setText(s);
                return tv;
            }

            @Override
            public boolean setSelected(int position, String t) {
                // Makes the tag at mTagSelectedPos start out selected; others fall back to the
                // default.
                return position == mTagSelectedPos?true:super.setSelected(position, t);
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

    // Switches the list to tag pos; repeated taps on the current tag keep it selected without
    // reloading.
    private void tagClick(int pos) {

        if (pos != mWrongWhyPos) {
            // Cleared and redrawn first, so the previous tag's items are not shown while the new
            // ones load.
            mListEmphasis.clear();
            mEmphasisAdapter.notifyDataSetChanged();

            mWrongWhyPos = pos;
            mTagSelectedPos = pos;
            mWrongWhyId = mValIds[mWrongWhyPos];
            // A cached empty list still goes to setAdapter with action 0, which shows the "no
            // highlights" prompt for this tag.
            if (mapEmphasis.containsKey(mWrongWhyPos)) { // 有缓存,重用缓存数据
                List<EmphasisItem> list = mapEmphasis.get(mWrongWhyPos);
                if (list != null) {
                    mListEmphasis.addAll(list);
                }
                setAdapter(mListEmphasis, 0);
            } else { // 没有缓存,重新下载数据
                if (CommonUtils.isNetworkAvailable()) {
                    getEmphasisData(0, 0, pos);
                } else {
                    noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
                }
            }
        } else {
            // Re-marks the tapped tag as the only selection instead of reloading it.
            mTflTag.getAdapter().setSelectedList(new int[]{pos});
        }

    }

    /**
     * 设置listview滑动监听
     */
    private void setOnScrollListener() {
        mLvEmphasis.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Position is recorded only when scrolling stops; the top offset is 0 if the list
                // has no child views.
                if (scrollState == SCROLL_STATE_IDLE) {
                    mFirstVisiblePosition = mLvEmphasis.getFirstVisiblePosition();
                    View v1 = mLvEmphasis.getChildAt(0);
                    mScrollTop = v1 != null ? v1.getTop() : 0;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {

        if (mIbBack == v) { // 返回上一页
            getActivity().finish();
        } else if (v == mLlPrompt) { // 重新加载
            if (CommonUtils.isNetworkAvailable()) {
                // -1 means the reason summary never loaded, so the retry starts from it; otherwise
                // the current tag reloads from its first page.
                if (mWrongWhyPos == -1) {
                    getWrongWhys();
                } else {
                    getEmphasisData(0, 0, mWrongWhyPos);
                }
            } else {
                noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
            }
        }
    }

    /**
     * 获取重点题
     *  @param localCount 本地总数
     * @param action     下载类型 (0 默认, 1 刷新, 2 更多)
     * @param pos 错题位置
     */
    private void getEmphasisData(int localCount, final int action, final int pos) {
        // A first load shows loading text with no image, and the prompt is disabled so it cannot
        // be tapped as a retry meanwhile.
        if (action == 0) {
            noData(R.string.kk_loading, 0, false, false);
        }
        int tid = PersonalManager.getInstance().getUserInfo().getId();
        // Paging is by offset: localCount is the number of items already held, so after two full
        // pages the next request asks for 10 more from 20.
        String url = String.format("https://server.example/kkServer20/homework/teacher/%s/user/%s/why/%s/keypart",
                tid, mStudentId, mWrongWhyId)
                + "?localCount=" + localCount
                + "&requestCount=" + mPageCount;
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int statusCode, JSONObject jsonObject) {

                // Drops replies for a tag the user has already left, so a slow response cannot mix
                // reasons into the list.
                if (isFinishing() || mWrongWhyPos != pos) {
                    return;
                }
                try {
                    int errorCode = jsonObject.optInt("errorCode", -1);
                    if (errorCode == 0) {
                        JSONObject jo = jsonObject.optJSONObject("content");
                        JSONArray ja = jo.optJSONArray("keyParts");

                        ArrayList<EmphasisItem> list = new ArrayList<>();
                        int listSize = 0;
                        if (ja != null) {
                            listSize = ja.length();
                            for (int i = 0; i < listSize; i++) {
                                // getJSONObject throws on a non-object entry, which sends the
                                // whole page to the failure path.
                                JSONObject joItem = ja.getJSONObject(i);
                                EmphasisItem item = new EmphasisItem();

                                ToHighlightManager.getInstance().analyticEmphasisItem(joItem, item);

                                item.setHomeworkDate(joItem.optString("homeworkDate"));
                                String keyNotes = joItem.optString("keyNotes");

                                ToHighlightManager.getInstance().analyticKeyNotes(keyNotes, item);
                                list.add(item);
                            }
                        }

                        // Refresh replaces the list; load-more and first load both append.
                        if (action == 1) { // 刷新
                            mListEmphasis.clear();
                            mListEmphasis.addAll(list);
                        } else if (action == 2 && listSize > 0) { // 更多
                            mListEmphasis.addAll(list);
                        } else {// 默认
                            mListEmphasis.addAll(list);
                        }

                        // A full page of 10 marks the tag as possibly having more; 7 items marks
                        // it finished.
                        if (listSize >= mPageCount) { // 满一页时可能还有下一页
                            isMoreDatas[mTagSelectedPos] = true;
                        } else {
                            isMoreDatas[mTagSelectedPos] = false;
                        }

                        // An empty load-more page only stops the footer with a toast; the list and
                        // cache stay unchanged.
                        if (action == 2 && listSize == 0) {
                            CommonUtils.showToast(R.string.kk_no_more_data);
                            onLoad();
                        } else {
                            setAdapter(mListEmphasis, action);
                            mapEmphasis.put(mWrongWhyPos,new ArrayList<>(mListEmphasis));
                        }

                    } else {
                        // A non-zero errorCode passes null so setAdapter takes its failure branch.
                        setAdapter(null, action);
                    }
                } catch (Exception e) {
                    Logger.d("StudentEmphasisListFragment getEmphasisData Exception:" + e.getMessage());
                    setAdapter(null, action);
                }
            }
        });
    }

    /**
     * 设置适配器
     */
    private void setAdapter(ArrayList<EmphasisItem> list, int action) {

        // Refresh and load-more must stop the list's loading indicators; a first load never
        // started them.
        if (action != 0) {
            onLoad();
        }

        if (action == 0) {
            if (list != null && list.size() > 0) { // 有数据
                createAdapter();
            } else if (list == null) { // 加载错误
                loadFail();
            } else {  // 没有数据
                getPromptStr();
                noData(getPromptStr(), R.drawable.kk_no_emphasis_list, true, true);
            }
        } else { // 刷新 或 更多
            if (list != null && list.size() > 0) { // 有数据
                createAdapter();
                if (action == 2) {
                    // Restores the position saved when scrolling stopped, so appended items appear
                    // below the current view.
                    mLvEmphasis.setSelectionFromTop(mFirstVisiblePosition, mScrollTop);
                }
            } else if (list != null && list.size() == 0 && action == 1) { // 没有数据
                noData(getPromptStr(), R.drawable.kk_no_emphasis_list, true, true);
            } else {
                CommonUtils.showToast(R.string.kk_get_failed);
            }
        }
    }

    private String getPromptStr() {
        // Strips the count from the tag label and quotes it: "Reason(3)" becomes
        // "\"Reason\"没有圈划重点". An empty label yields only the suffix.
        String str = mVals[mWrongWhyPos];
        if (!TextUtils.isEmpty(str)) {
            int index = str.indexOf("(");
            if (index >= 0) {
                str = str.substring(0, index);
            }
            str = "\"" + str + "\"";
        }
        return str + "没有圈划重点";
    }

    private void createAdapter() {
        mLlPrompt.setVisibility(View.GONE); // 隐藏提示框
        mEmphasisAdapter.notifyDataSetChanged(); // 刷新
    }

    /**
     * 加载错误
     */
    private void loadFail() {
        noData(R.string.kk_net_error1, R.drawable.kk_no_net, true, true);
    }

    // Resolves the string resource and delegates to the String overload.
    private void noData(int strId, int imgId, boolean imgShow, boolean enabled) {
        noData(CommonUtils.getString(strId), imgId, imgShow, enabled);
    }

    private void noData(String str, int imgId, boolean imgShow, boolean enabled) {
        mLlPrompt.setVisibility(View.VISIBLE);
        // When enabled, tapping the prompt goes through onClick and retries the load.
        mLlPrompt.setEnabled(enabled);

        mTvPrompt.setText(str);
        if (imgShow) {
            mIvPrompt.setVisibility(View.VISIBLE);
            mIvPrompt.setImageResource(imgId);
        } else {
            // INVISIBLE keeps the image's space so the text does not shift.
            mIvPrompt.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 刷新或者加载更多结束
     */
    private void onLoad() {
        // Stamps the current time as the refresh time, then stops both header and footer
        // indicators.
        mLvEmphasis.setRefreshTime(CommonUtils.formatDate(System.currentTimeMillis()));
        mLvEmphasis.stopRefresh();
        mLvEmphasis.stopLoadMore();
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // Starts again from offset 0 with action 1, so the reply replaces the list.
        getEmphasisData(0, 1, mWrongWhyPos); // 重新加载网络数据
    }

    /**
     * 加载更多
     */
    @Override
    public void onLoadMore() {
        // Refuses when the summary never loaded, no tag is chosen, or the last page for this tag
        // came back short.
        if (isMoreDatas == null || mWrongWhyPos == -1 || !isMoreDatas[mTagSelectedPos]) { // 本地已下载的全部数据
            CommonUtils.showToast(R.string.kk_no_more_data);
            onLoad();
        } else { // 加载更多
            // The current item count is the offset for the next page.
            int localSize = mListEmphasis.size();
            getEmphasisData(localSize, 2, mWrongWhyPos); // 重新加载网络数据
        }
    }
}
