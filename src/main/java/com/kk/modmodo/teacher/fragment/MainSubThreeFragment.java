/*
 * Shows a paged list of homework awaiting "fuhe", grouped under date header rows, with
 * pull-to-refresh, load-more and a prompt panel for loading, empty, network-error and audit
 * states. When the page becomes visible, fillData either renders the list cached in
 * CheckHomeworkManager or calls getFuheData. getFuheData parses the JSON orders into HomeworkItem
 * rows and inserts type-1 header rows wherever the date changes. It then merges them into
 * mListFuhe according to an action code (0 first load, 1 refresh, 2 load more) and hands the
 * result to setAdapter. Other code can delete a row by sending message 1 with the row index
 * through the static mHandler.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.HomeworkAdapterC;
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
 * 主页面分类显示子页面
 */
@SuppressLint({"HandlerLeak", "SimpleDateFormat"})
public class MainSubThreeFragment extends BaseFragment implements View.OnClickListener, XListView.IXListViewListener {

    private XListView mLvHomework;                  // 页面列表
    private LinearLayout mLlPrompt;               // 无作业提示框
    private TextView mTvPrompt;                     // 无作业提示
    private ImageView mIvPrompt;                    // 无作业图片
    private HomeworkAdapterC mAdapter;                // Adapter
    // Together with mScrollTop, holds the first visible row and its pixel offset, saved when
    // scrolling stops and restored after a deletion or a load-more rebuilds the list.
    private int mFirstVisiblePosition = 0;          // 列表顶部位置
    private int mScrollTop;                         // 列表顶部位置
    // Static, so it outlives the view; fillData sets it before loading and onDestroyView clears it
    // so a recreated view loads again.
    public static boolean isLoadData;               // 切换Fragment时不用重复加载数据   true 正在加载或已加载 false 未加载
    // This is the list object taken from CheckHomeworkManager, so refreshes, appends and deletions
    // change the cached list in place.
    private ArrayList<HomeworkItem> mListFuhe;   // 数据列表
    // Page size sent to the server; a response with fewer orders than this ends load-more.
    private final int mPageCount = 10;              // 每页获取数据条数
    // Set from the size of the last response; when false, onLoadMore shows a toast and sends no
    // request.
    private boolean isMoreData = true;
    // Points at mUiHandler only between onCreateView and onDestroyView, so senders must expect
    // null at other times.
    public static Handler mHandler;
    private Handler mUiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Message 1 carries the row index in arg1; an index outside the list is ignored and
            // the review count is left unchanged.
            switch (msg.what) {
                /* 删除作业 */
                case 1:
                    int index = msg.arg1;
                    if (index >= 0 && index < mListFuhe.size()) {
                        // 删除列表内数据
                        HomeworkItem homeworkItem = mListFuhe.remove(index);
                        // 查找作业组
                        String groupInfo = homeworkItem.getGroupInfo();
                        // The backward loop does not stop at its first match, so find ends at the
                        // earliest header whose name equals the removed row's groupInfo.
                        int find = -1;
                        // 向前查找是否有作业组存在
                        for (int i = index - 1; i >= 0; i--) {
                            if (mListFuhe.get(i).getType() == 1 && groupInfo.equals(mListFuhe.get(i).getName())) {
                                find = i;
                            }
                        }
                        // 向后查找是否有该作业组下的作业
                        if (find != -1) {
                            // 查找列表内是否有相同作业组存在
                            boolean isEmptyGroup = true;
                            // Scans the header's section: finding a row with the same groupInfo
                            // means the date still has items, while reaching the next type-1
                            // header means it does not. E.g. deleting A from [H(d1), A(d1), H(d2),
                            // B(d2)] leaves no d1 rows before H(d2), so H(d1) is removed.
                            for (int i = find + 1; i < mListFuhe.size(); i++) {
                                if (groupInfo.equals(mListFuhe.get(i).getGroupInfo())) {
                                    isEmptyGroup = false;
                                    break;
                                }
                                // 到下一组头部，结束查找
                                if (mListFuhe.get(i).getType() == 1) {
                                    break;
                                }
                            }
                            // 更新列表
                            if (isEmptyGroup) {
                                mListFuhe.remove(find);
                            }
                        }
                        // An emptied list goes through setAdapter with action 0, which shows the
                        // "no fuhe homework" prompt instead of an empty list.
                        if (MainSubThreeFragment.this.mListFuhe.size() == 0) {
                            setAdapter(mListFuhe, 0);
                        } else {
                            mAdapter.notifyDataSetChanged();
                            mLvHomework.setSelectionFromTop(mFirstVisiblePosition, mScrollTop);
                        }

                        // 更新复核数目
                        CheckHomeworkManager.getInstance().setFuheCount(CheckHomeworkManager.getInstance().getFuheCount() - 1);
                        CheckHomeworkManager.getInstance().sendMessageToMainFragment();
                        CheckHomeworkManager.getInstance().clearFinishData();
                    }
                    break;
            }
        }
    };

    // 页面创建
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);   // Fragment创建
        mViewFragment = inflater.inflate(R.layout.kk_fragment_main_sub_three, container, false);       // 获取布局
        initView();                                                     // 初始化控件
        // Publishing the handler here lets other screens post deletions once the views from
        // initView exist.
        mHandler = mUiHandler;
        return mViewFragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // 页面可见，进行数据填充
        if (isVisibleToUser && mViewFragment != null) {
            fillData();
        } else {
            // stopVoice also refreshes the list, so leaving the tab replaces mListFuhe with the
            // first page from the server.
            stopVoice();
        }
    }

    private void fillData() {
        // 审核已通过
        if (PersonalManager.getInstance().getStatus() == 4 || PersonalManager.getInstance().getAssess() == 2) {
            // 切换时数据没有加载过则加载
            if (!isLoadData) {
                isLoadData = true;
                boolean isCache = CheckHomeworkManager.getInstance().isCacheFuhe();
                mListFuhe = CheckHomeworkManager.getInstance().getListFuhe();
                // Once any response has been parsed the cache flag is set, so later views render
                // the stored list without a network request.
                if (isCache) {
                    setAdapter(mListFuhe, 0);
                } else {
                    // 判断网络是否可用
                    if (CommonUtils.isNetworkAvailable()) {
                        // 获取复核作业列表
                        getFuheData(0, 0);
                    } else {
                        // The error prompt is left enabled so tapping it retries through onClick.
                        noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
                    }
                }
            }
        } else {
            // 系统审核中
            noData(R.string.kk_audit_underway, R.drawable.kk_audit_underway, true, false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mAdapter != null) {
            mAdapter.release();
        }
        mHandler = null;
        // Resetting the flag lets the next onCreateView and fillData fetch again instead of
        // finding the flag already set.
        isLoadData = false;
    }

    public void stopVoice() {
        if (mAdapter != null) {
            mAdapter.stop();
            // Only runs when an adapter exists, i.e. after a list has been shown; it re-requests
            // the first page as a refresh (action 1).
            getFuheData(0, 1);
        }
    }

    // 初始化控件
    private void initView() {
        mLvHomework = (XListView) mViewFragment.findViewById(R.id.kk_lv_homework);
        mLvHomework.setPullLoadEnable(true);    // 上拉加载更多
        mLvHomework.setPullRefreshEnable(true); // 下拉刷新
        mLvHomework.setXListViewListener(this); // 设置刷新加载回调函数
        setOnItemClickListener();               // 设置条目点击事件
        setOnScrollListener();                  // 设置列表滚动监听
        mLlPrompt = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_prompt);
        // The prompt panel doubles as a retry button; noData decides whether it accepts taps.
        mLlPrompt.setOnClickListener(this);
        mIvPrompt = (ImageView) mViewFragment.findViewById(R.id.kk_iv_prompt);
        mTvPrompt = (TextView) mViewFragment.findViewById(R.id.kk_tv_prompt);
    }

    // 设置条目点击事件
    private void setOnItemClickListener() {
        mLvHomework.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 得到该列表条目数据
                int tempPos = position - 1;
                // The listener indexes the adapter at position minus one, treating row 0 as the
                // list's own header view; the adjusted index, which counts date header rows too,
                // is what the review screen receives.
                if (tempPos >= 0 && tempPos < mAdapter.getCount()) {
                    HomeworkItem item = (HomeworkItem) mAdapter.getItem(tempPos);
                    if (item != null) {
                        Activity parentActivity = getActivity();
                        // 打开复核作业页面
                        ActivityControl.getInstance().startFuheHomeworkActivity(parentActivity, tempPos);
                    }
                }
            }
        });
    }

    // 设置列表滚动监听
    private void setOnScrollListener() {
        mLvHomework.setOnScrollListener(new AbsListView.OnScrollListener() {
            // 滚动状态改变时
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Position is only sampled when scrolling settles, so a deletion during a fling
                // restores the last idle position.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // 保存当前显示的第一个位置
                    mFirstVisiblePosition = mLvHomework.getFirstVisiblePosition();
                    View itemView = mLvHomework.getChildAt(0);
                    // getTop of the first child is its offset from the list top, usually zero or
                    // negative, which setSelectionFromTop later reapplies.
                    mScrollTop = (itemView == null) ? 0 : itemView.getTop();
                }
            }

            // 滚动时一直回调
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }

    /** 无作业点击事件 */
    @Override
    public void onClick(View view) {
        // 无作业点击事件
        if (view == mLlPrompt) {
            // 判断网络是否可用
            if (CommonUtils.isNetworkAvailable()) {
                getFuheData(0, 0);
            } else {
                noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
            }
        }
    }

    // 获取复核作业列表
    private void getFuheData(final int localCount, final int action) {
        if (action == 0) {
            // A first load replaces the list with a text-only "loading" prompt; the prompt is
            // disabled so it cannot trigger another request.
            noData(R.string.kk_loading, 0, false, false);
        }
        // Json请求URl
        int tid = PersonalManager.getInstance().getUserInfo().getId();
        // localCount is the number of orders already held and acts as the server offset;
        // requestCount asks for one page.
        String url = String.format("https://service.example/kkServer20/homework/teacher/%s/orders/fuhe", tid) + "?localCount=" + localCount + "&requestCount=" + mPageCount;
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {

            @Override
            public void onResult(int statusCode, JSONObject jsonObject) {
                // Responses that arrive while the fragment is finishing are dropped without
                // touching views.
                if (!isFinishing()) {
                    try {
                        // A missing errorCode reads as -1 and falls to the failure branch, as does
                        // any exception during parsing, e.g. a missing content or child object.
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if (errorCode == 0) {
                            JSONObject jsonContent = jsonObject.optJSONObject("content");
                            JSONArray jsonOrders = jsonContent.optJSONArray("orders");
                            // 初始化数据
                            List<HomeworkItem> list = new ArrayList<HomeworkItem>();
                            // 解析JSON数据
                            int listSize = 0;
                            if (jsonOrders != null) {
                                listSize = jsonOrders.length();
                                // 解析作业
                                for (int i = 0; i < listSize; i++) {
                                    HomeworkItem item = new HomeworkItem();
                                    JSONObject jsonOrder = jsonOrders.getJSONObject(i);
                                    // 页数
                                    item.setPageCount(jsonOrder.optInt("pageCount"));
                                    // 添加时间
                                    String addTime = jsonOrder.optString("addTime");
                                    if (!TextUtils.isEmpty(addTime)) {
                                        // addTime is expected as a date and a time separated by
                                        // one space; the date becomes both the group key and the
                                        // date, and an 8-character time such as HH:mm:ss is cut to
                                        // HH:mm. Any other shape leaves group, date and time
                                        // unset.
                                        String[] strArray = addTime.split(" ");
                                        if (strArray != null && strArray.length == 2) {
                                            // 作业组时间
                                            item.setGroupInfo(strArray[0]);
                                            // 添加日期
                                            item.setDate(strArray[0]);
                                            // 添加时间
                                            if (strArray[1] != null && strArray[1].length() == 8) {
                                                item.setTime(strArray[1].substring(0, 5));
                                            }
                                        }
                                    }
                                    // URL地址
                                    item.setFirstPage(jsonOrder.optString("firstPage"));
                                    // ID
                                    item.setId(jsonOrder.optInt("id"));
                                    // 语音
                                    item.setVoiceUrl(jsonOrder.optString("audio"));
                                    // 语音长度
                                    item.setVoiceLen(jsonOrder.optInt("audioSecs"));
                                    // 评星
                                    item.setRating(jsonOrder.optInt("rate"));
                                    // 重点
                                    item.setEmphasisNum(jsonOrder.optInt("keyPartCount"));
                                    // 错题
                                    item.setWrongNum(jsonOrder.optInt("crossCount"));
                                    // 对题
                                    item.setRightNum(jsonOrder.optInt("tickCount"));
                                    // 复核
                                    item.setFuheNum(jsonOrder.optInt("fuheCount"));
                                    // 作业用户信息
                                    JSONObject jsonChild = jsonOrder.optJSONObject("child");
                                    // 教材
                                    item.setTextbook(CommonUtils.getTextbook(jsonChild.optString("txBooks"), jsonChild.optString("textbook")));
                                    // 学生用户名
                                    item.setName(jsonChild.optString("lastName") + jsonChild.optString("firstName"));
                                    // 头像地址
                                    item.setAvatar(jsonChild.optString("avatar"));
                                    // 省份
                                    item.setProvince(jsonChild.optString("province"));
                                    // 城市
                                    item.setCity(jsonChild.optString("city"));
                                    // 年级
                                    item.setGrade(PersonalManager.getInstance().gradeInt2Str(jsonChild.optInt("grade")));
                                    // 添加到作业列表
                                    list.add(item);
                                }
                            }
                            if (list.size() > 0) {
                                String groupStr = list.get(0).getGroupInfo();
                                // 添加日期分组栏
                                if (action == 2) {
                                    // On load more, mListFuhe already holds rows, and a header is
                                    // added only when the new page starts on a different date than
                                    // the last row shown, so one day's items stay under one
                                    // header.
                                    if (groupStr != null && !groupStr.equals(mListFuhe.get(mListFuhe.size() - 1).getGroupInfo())) {
                                        list.add(0, new HomeworkItem(1, groupStr));
                                    }
                                } else {
                                    list.add(0, new HomeworkItem(1, groupStr));

                                }
                                // 遍历插入日期分组栏
                                for (int i = 1; i < list.size(); i++) {
                                    HomeworkItem mItem = list.get(i);
                                    if (groupStr != null && !groupStr.equals(mItem.getGroupInfo())) {
                                        groupStr = mItem.getGroupInfo();
                                        // 添加日期分组栏
                                        list.add(i, new HomeworkItem(1, groupStr));
                                    }
                                }
                            }
                            // Refresh replaces the contents, load more appends only a non-empty
                            // page, and other actions append.
                            if (action == 1) {
                                mListFuhe.clear();
                                mListFuhe.addAll(list);
                            } else if (action == 2 ) {
                                if (listSize > 0) {
                                    mListFuhe.addAll(list);
                                }
                            } else {
                                mListFuhe.addAll(list);
                            }
                            CheckHomeworkManager.getInstance().setCacheFuhe(true);
                            // listSize counts orders, not header rows: with 10 orders more may
                            // exist, with 7 load-more is switched off.
                            if (listSize >= mPageCount) {
                                isMoreData = true;
                            } else {
                                isMoreData = false;
                            }
                            // An empty load-more page leaves the list as it is; only the footer is
                            // stopped and a toast shown.
                            if (action == 2 && listSize == 0) {
                                CommonUtils.showToast(R.string.kk_no_more_data);
                                onLoad();
                            } else {
                                setAdapter(mListFuhe, action);
                            }
                        } else {
                            // 返回错误码
                            setAdapter(null, action);
                        }
                    } catch (Exception e) {
                        // 处理异常
                        Logger.d("MainFragment getFinishedData Exception:" + e.getMessage());
                        setAdapter(null, action);
                    }
                }
            }
        });
    }

    // 初始化适配器
    private void setAdapter(List<HomeworkItem> list, int action) {
        // Any pull action must stop the refresh header and load-more footer, whatever the outcome.
        if (action != 0) {
            onLoad();
        }
        if (action == 0) {
            if (list != null && list.size() > 0) {
                createAdapter(list);
            } else {
                // A null list means the request or parsing failed, while an empty list means the
                // server has nothing to review.
                if (list == null) {
                    loadFail();
                } else {
                    noData(R.string.kk_homework_no_fuhe, R.drawable.kk_homework_no_finish, true, true);
                }
            }
        } else {
            if (list != null && list.size() > 0) {
                createAdapter(list);
                // A new adapter scrolls back to the top, so load more restores the saved position
                // to keep the user's place.
                if (action == 2) {
                    mLvHomework.setSelectionFromTop(mFirstVisiblePosition, mScrollTop);
                }
            } else {
                if (list != null && list.size() == 0 && action == 1) {
                    noData(R.string.kk_homework_no_fuhe, R.drawable.kk_homework_no_finish, true, true);
                    // Passing 0 here only changes the badge if it exceeds the stored count,
                    // because setFourTabText never lowers it.
                    setFourTabText(0);
                } else {
                    // On a failed refresh or load more the current list stays on screen and only a
                    // toast reports the failure.
                    CommonUtils.showToast(R.string.kk_get_failed);
                }
            }
        }

    }

    // 创建适配器
    private void createAdapter(List<HomeworkItem> list) {
        mLvHomework.setVisibility(View.VISIBLE);
        mLlPrompt.setVisibility(View.GONE);
        // 更新复核数目
        setFourTabText(CheckHomeworkManager.getInstance().getFuheNum(list));
        mAdapter = new HomeworkAdapterC(getActivity(), list, mLvHomework);
        mLvHomework.setAdapter(mAdapter);
    }

    // 加载失败
    private void loadFail() {
        noData(R.string.kk_net_error1, R.drawable.kk_no_net, true, true);
    }

    //  没有数据
    private void noData(int str, int img, boolean show, boolean enable) {
        mLvHomework.setVisibility(View.GONE);
        mLlPrompt.setVisibility(View.VISIBLE);
        mLlPrompt.setEnabled(enable);
        mTvPrompt.setText(str);
        // show controls only the image; enable decides whether tapping the panel retries.
        if (show) {
            mIvPrompt.setVisibility(View.VISIBLE);
            mIvPrompt.setImageResource(img);
        } else {
            mIvPrompt.setVisibility(View.INVISIBLE);
        }
    }
    // 设置复核标签数目
    private void setFourTabText(int fuheNum) {
        // 复核数目增加时更新
        int oldNum = CheckHomeworkManager.getInstance().getFuheCount();
        // The count is only raised here; decreases come from deletions in mUiHandler. The parent
        // badge is updated only when this fragment sits inside a MainFragment.
        if (fuheNum > oldNum) {
            CheckHomeworkManager.getInstance().setFuheCount(fuheNum);
            Fragment fragment = getParentFragment();
            if (fragment != null && fragment instanceof MainFragment) {
                MainFragment mainFragment = (MainFragment) fragment;
                mainFragment.setFuheNum(fuheNum);
            }
        }
    }

    private void onLoad() {
        // Stamps the refresh time and stops both indicators, so it must run after every pull,
        // whether or not it succeeded.
        mLvHomework.setRefreshTime(CommonUtils.formatDate(System.currentTimeMillis()));
        mLvHomework.stopRefresh();
        mLvHomework.stopLoadMore();
    }


    @Override
    public void onRefresh() {
        // A pull refresh always asks for the first page with offset 0 and replaces the list.
        getFuheData(0, 1);
    }


    @Override
    public void onLoadMore() {
        if (isMoreData == false) {
            CommonUtils.showToast(R.string.kk_no_more_data);
            onLoad();
        } else {
            // Header rows are type 1 and are not server orders, so only other rows count toward
            // the offset. E.g. 2 headers and 10 items give localCount 10.
            int localCount = 0;
            for (HomeworkItem item : mListFuhe) {
                if (item.getType() != 1) {
                    localCount++;
                }
            }
            getFuheData(localCount, 2);
        }
    }
}
