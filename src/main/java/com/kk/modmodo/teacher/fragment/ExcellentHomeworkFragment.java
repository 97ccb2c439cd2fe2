/*
 * Shows a pull-to-refresh list of excellent homework, grouped into entries that each carry a
 * count, a date and a list of orders. The list object comes from CheckHomeworkManager. When the
 * manager reports it cached, onCreateView shows it without a request; otherwise it clears the
 * manager's data and loads the first page. getFinishedData parses the reply into
 * ExcellentHomeworkItem groups of HomeworkItem orders and merges them into the shared list by
 * action code (0 first load, 1 pull-down refresh, 2 load more). It then marks the cache filled and
 * passes the result to setAdapter. onRefresh and onLoadMore set mPageCount, which is sent as the
 * request count and also decides whether more pages are expected.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.ExcellentHomeworkAdapter;
import com.kk.modmodo.teacher.bean.ExcellentHomeworkItem;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.markmao.pulltorefresh.widget.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p/>
 * Description:优秀作业
 */
public class ExcellentHomeworkFragment extends BaseFragment implements View.OnClickListener,XListView.IXListViewListener {

    private RelativeLayout rl_homework_help;
    private XListView kkLvExcellentHomework;
    /**
     * Taken from CheckHomeworkManager rather than created here, so items added here stay with the
     * manager when the fragment is recreated.
     */
    private ArrayList<ExcellentHomeworkItem> mListExcellentHomework;
    /**
     * Saved when scrolling stops and reapplied only after a load-more rebuild.
     */
    private int mFirstVisiblePosition;
    private int mScrollTop;
    private ImageView mIvPrompt;
    private LinearLayout mLlPrompt;
    private TextView mTvPrompt;
    private ExcellentHomeworkAdapter excellentHomeworkAdapter;
    private IXListViewListener mListener;

    /**
     * Sent as requestCount and compared with the number of groups returned. onRefresh sets it to 3
     * and onLoadMore sets it to 1 before each request.
     */
    private int mPageCount = 1;
    /**
     * Cleared when a reply holds fewer groups than mPageCount; onLoadMore then shows the
     * no-more-data toast without a request.
     */
    private boolean isMoreData = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mViewFragment = inflater.inflate(R.layout.kk_excellent_homework, container, false);
        initView();

        setOnScrollListener();

        // Holds the manager's list reference, so every later addAll or clear acts on the cached
        // list too.
        mListExcellentHomework = CheckHomeworkManager.getInstance().getListExcellentHomework();
        // The flag is set after every reply with errorCode 0, so it stays true until the manager
        // resets it.
        if (CheckHomeworkManager.getInstance().isCacheExcellentHomework()) {
            // Offline data cache
            setAdapter(mListExcellentHomework, 0);
        } else {
            // Check network
            if (CommonUtils.isNetworkAvailable()) {
                // Clears the manager's excellent-homework data before the first page is requested,
                // because a first load appends to the shared list.
                CheckHomeworkManager.getInstance().clearExcellentHomeworkData();
                getFinishedData(0, 0);
            } else {
                noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
            }
        }

        return mViewFragment;
    }

    /**
     * 初始化当前界面
     */
    private void initView() {

        rl_homework_help = (RelativeLayout) mViewFragment.findViewById(R.id.rl_homework_help);
        rl_homework_help.setOnClickListener(this);
        kkLvExcellentHomework = (XListView) mViewFragment.findViewById(R.id.kk_lv_excellent_homework);
        // Both pull gestures are enabled; XListView reports them to onRefresh and onLoadMore
        // through this fragment as its IXListViewListener.
        kkLvExcellentHomework.setPullLoadEnable(true);
        kkLvExcellentHomework.setPullRefreshEnable(true);
        kkLvExcellentHomework.setXListViewListener(this);
        mLlPrompt = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_prompt);
        mLlPrompt.setOnClickListener(this);
        mIvPrompt = (ImageView) mViewFragment.findViewById(R.id.kk_iv_prompt);
        mTvPrompt = (TextView) mViewFragment.findViewById(R.id.kk_tv_prompt);
    }

    public void setXListViewListener(IXListViewListener listener) {
            mListener = listener;
    }
    @Override
    public void onClick(View v) {

        // The help row opens the help screen. The prompt retries the first load only when the
        // network is up; otherwise it redraws the offline prompt.
        if (rl_homework_help == v) {
            ActivityControl.getInstance().startExcellentHomeworkHelpActivity(getActivity());
        }else if (v == mLlPrompt) {
            // Network anomalies
            if (CommonUtils.isNetworkAvailable()) {
                CheckHomeworkManager.getInstance().clearExcellentHomeworkData();
                getFinishedData(0, 0);
            } else {
                noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
            }
        }

    }

    private void setOnScrollListener() {
        kkLvExcellentHomework.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Records position and offset only when scrolling stops; setAdapter reapplies them
                // after a load more so the rebuilt list does not jump back to the top.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    mFirstVisiblePosition = kkLvExcellentHomework.getFirstVisiblePosition();
                    View c = kkLvExcellentHomework.getChildAt(0);
                    mScrollTop = c == null ? 0 : c.getTop();
                }

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {

            }
        });
    }

    /**
     * 获取已批作业数据
     *
     * @param localCount 本地数据长度
     * @param action     1:下拉刷新；2:加载；0:加载新数据
     */
    private void getFinishedData(int localCount, final int action) {

        // Only the first load swaps the list for the loading prompt. Refresh and load more keep
        // the list visible while XListView shows its own indicator.
        if (action == 0) {
            noData(R.string.kk_loading, 0, false, false);
        }
        int tid = 0;
        String url = String.format("https://server.example/kkServer20//homework/teacher/%s/top/orders",
                Integer.valueOf(tid));
        // localCount tells the server how many groups are already held and requestCount how many
        // to return. Load more passes the current list size; the other two actions pass 0.
        url += "?localCount=" + localCount + "&requestCount=" + mPageCount;
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int httpStatusCode, JSONObject jsonObject) {
                if (isFinishing()) {
                    return;
                }
                try {
                    // A null reply makes optInt throw, and the catch reports it through
                    // setAdapter(null, action). Any errorCode other than 0, including the -1
                    // default when the field is absent, is handled the same way.
                    int errorCode = jsonObject.optInt("errorCode", -1);
                    if (errorCode == 0) {
                        JSONObject joContent = jsonObject.optJSONObject("content");
                        JSONArray jsonArray = joContent.optJSONArray("result");
                        List<ExcellentHomeworkItem> list = new ArrayList<>();
                        int homeLen = 0;
                        if (jsonArray != null) {
                            homeLen = jsonArray.length();
                            for (int i = 0; i < homeLen; i++) {
                                ExcellentHomeworkItem excellentItem = new ExcellentHomeworkItem();
                                JSONObject excellentJson = jsonArray.getJSONObject(i);
                                int num = excellentJson.optInt("num");
                                excellentItem.setNum(num);

                                String date = excellentJson.optString("date");
                                excellentItem.setDate(date);

                                // Each group's orders become HomeworkItem entries. An entry
                                // without an order object is still added, holding only default
                                // values.
                                JSONArray ja = excellentJson.optJSONArray("orders");

                                List<HomeworkItem> listHomeworkItem = new ArrayList<>();

                                if (ja != null) {

                                    for (int j = 0; j < ja.length(); j++) {

                                        HomeworkItem item = new HomeworkItem();

                                        JSONObject jsonItem = ja.getJSONObject(j);

                                        int childId = jsonItem.optInt("id");

                                        // setId is called once per order on the same group, so the
                                        // group keeps the id of its last order entry.
                                        excellentItem.setId(childId);

                                        JSONObject orderItem = jsonItem.optJSONObject("order");

                                        if (orderItem != null) {

                                            int pageCount = orderItem.optInt("pageCount");
                                            item.setEhPageCount(pageCount);

                                            int keyCount = orderItem.optInt("keyCount");
                                            item.setEhKeyCount(keyCount);

                                            // These chains need subject, markCount, status and
                                            // status.teacher1 to be present. If one is missing the
                                            // chain throws, and the whole reply is reported as
                                            // failed.
                                            String subjectName = orderItem.optJSONObject("subject")
                                                    .optString("name");
                                            item.setEhSubjectName(subjectName);

                                            int tickCount = orderItem.optJSONObject("markCount")
                                                    .optInt("tickCount");
                                            item.setEhTickCount(tickCount);

                                            int crossCount = orderItem.optJSONObject("markCount")
                                                    .optInt("crossCount");
                                            item.setEhCrossCount(crossCount);

                                            String teacher = orderItem.optJSONObject("status")
                                                    .optJSONObject("teacher1")
                                                    .optString("avatar");
                                            item.setEhTeacherAvater(teacher);

                                            String teacherName = orderItem.optJSONObject("status")
                                                    .optJSONObject("teacher1")
                                                    .optString("name");
                                            item.setEhTeacherName(teacherName);

                                            int id = orderItem.optInt("id");
                                            item.setId(id);

                                            pageCount = orderItem.optInt("pageCount");
                                            item.setPageCount(pageCount);

                                            // Expects a date and a time separated by one space.
                                            // The date part becomes both group info and date. A
                                            // time part of exactly eight characters is cut to its
                                            // first five, so "08:30:15" becomes "08:30"; any other
                                            // shape leaves those fields unset.
                                            String addTime = orderItem.optJSONObject("status").optString("addTime");
                                            if (!TextUtils.isEmpty(addTime)) {
                                                String[] strArray = addTime.split(" ");
                                                if (strArray != null && strArray.length == 2) {
                                                    item.setGroupInfo(strArray[0]);
                                                    item.setDate(strArray[0]);
                                                    if (strArray[1] != null && strArray[1].length() == 8) {
                                                        item.setTime(strArray[1].substring(0, 5));
                                                    }
                                                }
                                            }

                                            // Same split as addTime, filling the close date and
                                            // close time.
                                            String closeTime = orderItem.optJSONObject("status").optString("closeTime");
                                            if (!TextUtils.isEmpty(closeTime)) {
                                                String[] strArray = closeTime.split(" ");
                                                if (strArray != null && strArray.length == 2) {
                                                    item.setCloseDate(strArray[0]);
                                                    if (strArray[1] != null && strArray[1].length() == 8) {
                                                        item.setCloseTime(strArray[1].substring(0, 5));
                                                    }
                                                }
                                            }

                                            // Copies the key, cross and tick counts into the
                                            // emphasis, wrong and right numbers.
                                            item.setEmphasisNum(item.getEhKeyCount());
                                            item.setWrongNum(item.getEhCrossCount());
                                            item.setRightNum(item.getEhTickCount());

                                            JSONObject jsonChild = jsonItem.optJSONObject("child");
                                            // The child name is lastName followed by firstName
                                            // with no separator.
                                            String childName = jsonChild.optString("lastName") + jsonChild.optString("firstName");
                                            item.setEhChildName(childName);
                                            /**
                                             * 获取每个孩子对应的教材版本
                                             */
                                            JSONArray txBooks = jsonChild.optJSONArray("txBooks");
                                            // Takes the textbook name of the first txBooks entry;
                                            // with none, a fixed default name is used.
                                            if (txBooks != null && txBooks.length() > 0) {
                                                item.setTextbook(txBooks.getJSONObject(0).optJSONObject("textbook").optString("name"));
                                            } else {
                                                item.setTextbook("人教版");
                                            }

                                            item.setName(childName);
                                            item.setAvatar(jsonChild.optString("avatar"));
                                            item.setProvince(jsonChild.optString("province", ""));
                                            item.setCity(jsonChild.optString("city", ""));
                                            // Grade arrives as a number and PersonalManager
                                            // converts it to display text.
                                            String grade = PersonalManager.getInstance().gradeInt2Str(jsonChild.optInt("grade"));
                                            item.setGrade(grade);

                                        }
                                        listHomeworkItem.add(item);
                                    }
                                    excellentItem.setHomeworkItem(listHomeworkItem);
                                }
                                list.add(excellentItem);
                            }
                        }
                        // Refresh replaces the list and every other case appends to it. Load more
                        // therefore grows the shared list, and a first load relies on the list
                        // having been cleared beforehand.
                        if (action == 1) {
                            // Refresh the InternetData
                            mListExcellentHomework.clear();
                            mListExcellentHomework.addAll(list);
                        } else if (action == 2 && homeLen > 0) {
                            // The query
                            mListExcellentHomework.addAll(list);
                        } else {
                            // Load the new InternetData
                            mListExcellentHomework.addAll(list);
                        }
                        // There are cached data
                        CheckHomeworkManager.getInstance().setCacheExcellentHomework(true);
                        // Determine whether the data still
                        if (homeLen >= mPageCount) {
                            // With mPageCount 3 on refresh, a reply of 3 or more groups keeps load
                            // more enabled and 2 groups disables it. On load more, a single group
                            // is enough.
                            isMoreData = true;
                        } else {
                            isMoreData = false;
                        }
                        // A load more that returns no groups keeps the current rows and only stops
                        // the indicators, skipping the rebuild.
                        if (action == 2 && homeLen == 0) {
                            CommonUtils.showToast(R.string.kk_no_more_data);
                            onLoad();
                        } else {
                            setAdapter(mListExcellentHomework, action);
                        }
                    } else {
                        setAdapter(null, action);
                    }
                } catch (Exception e) {
                    Logger.d("MainFragment getFinishedData Exception:" + e.getMessage());
                    setAdapter(null, action);
                }
            }
        });
    }

    /**
     * Set the adapter
     *
     * @param list
     */
    private void setAdapter(List<ExcellentHomeworkItem> list, int action) {
        // Every pull action must stop XListView's refresh and load-more indicators, even when the
        // request failed.
        if (action != 0) {
            onLoad();
        }
        if (action == 0) {
            // First load: rows show the list, null shows the retry prompt, and an empty list shows
            // the no-homework prompt.
            if (list != null && list.size() > 0) {
                createAdapter(list);

            } else if (list == null) {
                // Failed
                loadFail();
            } else {
                noData(R.string.kk_homework_no_finish, R.drawable.kk_homework_no_finish, true, true);
            }
        } else {
            // Pull actions: rows rebuild the list, and only load more restores the saved scroll
            // position. An empty refresh shows the no-homework prompt, and a failure (null) leaves
            // the current rows with just a toast.
            if (list != null && list.size() > 0) {
                createAdapter(list);
                if (action == 2) {
                    kkLvExcellentHomework.setSelectionFromTop(mFirstVisiblePosition, mScrollTop);
                }
            } else if (list != null && list.size() == 0 && action == 1) {
                noData(R.string.kk_homework_no_finish, R.drawable.kk_homework_no_finish, true, true);
            } else {
                CommonUtils.showToast(R.string.kk_get_failed);
            }
        }

    }

    /**
     * Create the adapter
     *
     * @param list
     */
    private void createAdapter(List<ExcellentHomeworkItem> list) {
        kkLvExcellentHomework.setVisibility(View.VISIBLE);
        mLlPrompt.setVisibility(View.GONE);
        // Binds mListExcellentHomework rather than the parameter. Every caller that reaches this
        // method passes that same list.
        excellentHomeworkAdapter = new ExcellentHomeworkAdapter(getActivity(), mListExcellentHomework);
        kkLvExcellentHomework.setAdapter(excellentHomeworkAdapter);
    }

    /**
     * Homework failed to get
     */
    private void loadFail() {
        noData(R.string.kk_net_error1, R.drawable.kk_no_net, true, true);
    }

    /**
     * No data display
     */
    private void noData(int strId, int imgId, boolean imgShow, boolean enabled) {
        kkLvExcellentHomework.setVisibility(View.GONE);
        mLlPrompt.setVisibility(View.VISIBLE);
        // enabled is false only for the loading prompt, so taps can't start a second request while
        // one is running.
        mLlPrompt.setEnabled(enabled);
        mTvPrompt.setText(strId);
        if (imgShow) {
            mIvPrompt.setVisibility(View.VISIBLE);
            mIvPrompt.setImageResource(imgId);
        } else {
            mIvPrompt.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * ListView onLoad
     */
    private void onLoad() {
        // Stamps the current time as the last refresh and stops both indicators.
        kkLvExcellentHomework.setRefreshTime(CommonUtils.formatDate(System.currentTimeMillis()));
        kkLvExcellentHomework.stopRefresh();
        kkLvExcellentHomework.stopLoadMore();
    }

    @Override
    public void onRefresh() {
        // Refresh the InternetData
        mPageCount = 3;
        // Pull-down asks for 3 groups from the start (localCount 0) and replaces the list with the
        // reply.
        getFinishedData(0, 1);
    }

    @Override
    public void onLoadMore() {
        // The query
        if (!isMoreData) {
            // The previous reply was short, so no request is made; the toast and onLoad end the
            // pull gesture.
            CommonUtils.showToast(R.string.kk_no_more_data);
            onLoad();
        } else {
            mPageCount = 1;
            // Asks for one more group after the groups already held.
            getFinishedData(mListExcellentHomework.size(), 2);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
