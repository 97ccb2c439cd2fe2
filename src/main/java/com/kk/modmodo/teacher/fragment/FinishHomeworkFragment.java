package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.FinishHomeworkAdapter;
import com.kk.modmodo.teacher.bean.Friend;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.utils.MyAsyncHttpClient;
import com.kk.modmodo.teacher.utils.TeacherDoc;
import com.markmao.pulltorefresh.widget.XListView;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc: 已完成的作业
 */
@SuppressLint({"HandlerLeak", "SimpleDateFormat"})
public class FinishHomeworkFragment extends BaseFragment implements View.OnClickListener, XListView.IXListViewListener, RongIM.UserInfoProvider {
    private ImageButton mIbBack;
    public static Handler mHandler;
    private XListView mLvHomework;
    private boolean rightFlag;
    private ArrayList<HomeworkItem> mListFinished;
    private int mFirstVisiblePosition;
    private int mScrollTop;

    private FinishHomeworkAdapter mAdapter;

    private LinearLayout mLlPrompt;
    private ImageView mIvPrompt;
    private TextView mTvPrompt;


    // Page size sent as requestCount. It is also the threshold for deciding whether more data may
    // exist.
    private final int mPageCount = 10;
    private boolean isMoreData = true;

    private LinearLayout ll_msg_read;
    private TextView msg_all;
    private TextView msg_unread;
    private ImageView rightView;
    private boolean unRead;

    private int orderId;
    private HomeworkItem mReplyItem;

    private List<Friend> userIdList = new ArrayList<Friend>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mViewFragment = inflater.inflate(R.layout.kk_fragment_finish_homework, container, false);
        initView();
        fillData();
        // Published statically so other code can post messages here. It is cleared in
        // onDestroyView, so messages sent after the view is gone find no handler.
        mHandler = mUiHandler;
        return mViewFragment;
    }

    private void fillData() {
        // Cached data is shown without a request. Otherwise the list is fetched, or an offline
        // prompt is shown when there is no network.
        boolean isCacheData = CheckHomeworkManager.getInstance().isCacheFinished();
        mListFinished = CheckHomeworkManager.getInstance().getListFinished();
        if (isCacheData) {
            setAdapter(mListFinished, 0);
        } else {
            if (CommonUtils.isNetworkAvailable()) {
                getFinishedData(0, 0, false);
            } else {
                noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mAdapter != null) {
            mAdapter.release();
        }
        // Leaves the static handler null once the view is destroyed.
        mHandler = null;
    }

    public void stopVoice() {
        if (mAdapter != null) {
            mAdapter.stop();
        }
    }

    private void initView() {
        TextView mTvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
        mTvTitle.setText("已批改作业");
        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        ll_msg_read = (LinearLayout) mViewFragment.findViewById(R.id.ll_msg_read);
        ll_msg_read.setOnClickListener(this);
        // listener
        mIbBack.setOnClickListener(this);

        msg_all = (TextView) mViewFragment.findViewById(R.id.msg_all);
        msg_unread = (TextView) mViewFragment.findViewById(R.id.msg_unread);
        msg_all.setOnClickListener(this);
        msg_unread.setOnClickListener(this);

        mViewFragment.findViewById(R.id.ll_couse_grader).setVisibility(View.VISIBLE);
        mViewFragment.findViewById(R.id.tv_top_grade).setVisibility(View.GONE);

        // right_img空间点击事件
        rightView = (ImageView) mViewFragment.findViewById(R.id.iv_course_arrow);
        ViewGroup.LayoutParams lp = rightView.getLayoutParams();
        lp.width = CommonUtils.dp2px(24);
        lp.height = CommonUtils.dp2px(18);
        // setPadding takes pixels, not dp, unlike the 24x18 dp size above.
        rightView.setPadding(5, 5, 5, 5);
        rightView.setLayoutParams(lp);
        rightView.setImageResource(R.drawable.right_new);
        rightView.setVisibility(View.VISIBLE);
        rightView.setOnClickListener(this);


        mLvHomework = (XListView) mViewFragment.findViewById(R.id.kk_lv_homework);

        mLvHomework.setPullLoadEnable(true);
        mLvHomework.setPullRefreshEnable(true);
        mLvHomework.setXListViewListener(this);

        setOnItemClickListener();
        setOnScrollListener();
        mLlPrompt = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_prompt);
        mLlPrompt.setOnClickListener(this);
        mIvPrompt = (ImageView) mViewFragment.findViewById(R.id.kk_iv_prompt);
        mTvPrompt = (TextView) mViewFragment.findViewById(R.id.kk_tv_prompt);
    }

    private void setOnItemClickListener() {
        mLvHomework.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                //会话列表的回复按钮
                TextView tvReplay = (TextView) view.findViewById(R.id.tv_reply);
                tvReplay.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Row positions are one ahead of list indexes. This is the same offset
                        // tempPos uses below.
                        mReplyItem = mListFinished.get(position - 1);
                        orderId = mReplyItem.getId();
                        TeacherDoc.userTokenFull(MyAsyncHttpClient.getClient(), orderId,mHandler);

                    }
                });


                int tempPos = position - 1;
                // Positions that map to no data item, such as position 0 or any past the last
                // item, are ignored.
                if (tempPos < 0 || tempPos >= mAdapter.getCount()) {
                    return;
                }
                HomeworkItem homeworkItem = (HomeworkItem) mAdapter.getItem(tempPos);
                if (homeworkItem != null) {
                    ActivityControl.getInstance().startShowToHighlightActivity(getActivity(),
                            homeworkItem, false);
                }
            }
        });
    }

    private void setOnScrollListener() {
        mLvHomework.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Position and top offset are saved only when scrolling stops. setAdapter uses
                // them to restore the view after a page is appended.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // get position
                    mFirstVisiblePosition = mLvHomework.getFirstVisiblePosition();
                    // get top
                    View localView = mLvHomework.getChildAt(0);
                    mScrollTop = (localView == null) ? 0 : localView.getTop();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // A click on the prompt area does nothing here. noData only toggles whether it is enabled.
        if (v == mLlPrompt) {
            return;
        } else if (v == mIbBack) {
            FragmentControl.getInstance().goBack(getActivity());
        } else if (v == rightView) {
            // pop menu
            if (!rightFlag) {
                ll_msg_read.setVisibility(View.VISIBLE);
                rightFlag = true;
            } else {
                ll_msg_read.setVisibility(View.GONE);
                rightFlag = false;
            }
        } else if (v == msg_all) {
            msg_all.setTextColor(getContext().getResources().getColor(R.color.kk_exercises_group));
            msg_unread.setTextColor(getContext().getResources().getColor(R.color.aeaeae));
            ll_msg_read.setVisibility(View.GONE);
            // The filter choice is kept so later refreshes and load-more calls use the same
            // endpoint.
            unRead = false;
            getFinishedData(0, 1, unRead);
        } else if (v == msg_unread) {
            msg_unread.setTextColor(getContext().getResources().getColor(R.color.kk_exercises_group));
            msg_all.setTextColor(getContext().getResources().getColor(R.color.aeaeae));
            ll_msg_read.setVisibility(View.GONE);
            unRead = true;
            getFinishedData(0, 1, unRead);
        }
    }

    // what 1 carries the homework id in arg1 and the new key-part count in arg2. what 102 carries
    // the userTokenFull request's JSON text under the key "userTokenFull".
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    int homeworkId = msg.arg1;
                    int emphasisNum = msg.arg2;
                    updateEmphasisNum(homeworkId, emphasisNum);
                    break;
                case 102:
                    String userTokenFull = msg.getData().getString("userTokenFull");
                    JSONObject response;
                    try {
                        response = new JSONObject(userTokenFull);
                        int errorCode = response.optInt("errorCode");
                        if(errorCode == 0){
                            JSONObject optJSONObject = response.optJSONObject("content");
                            // getString throws JSONException when target or token is absent, and
                            // that exception is caught below, so no chat is opened.
                            String target = optJSONObject.getString("target");
                            String token = optJSONObject.getString("token");
                            SharedPreferencesHelper.getInstance().putString("rongToken", token);
                            SharedPreferencesHelper.getInstance().putString("rongTarget", target);
                            // Stores the orderId of the most recent reply click.
                            SharedPreferencesHelper.getInstance().putInt("orderId", orderId);
                            // The target is the order's parent, shown with the student's name and avatar.
                            String lastName = mReplyItem.getName();
                            String avatar = mReplyItem.getAvatar();
                            // Entries are appended on every chat start, and getUserInfo returns
                            // the first match, so a repeated target keeps its first name and
                            // avatar.
                            userIdList.add(new Friend(target, lastName, avatar));
                            RongIM.getInstance().startPrivateChat(FinishHomeworkFragment.this.getContext(), target, "消息留言");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // action 0 is the first load and shows the loading prompt. action 1 replaces the list (refresh
    // or filter switch). action 2 appends the next page. localCount is the server offset: the
    // number of real items already held.
    private void getFinishedData(final int localCount, final int action, boolean unRead) {
        if (action == 0) {
            noData(R.string.kk_loading, 0, false, false);
        }
        int tid = PersonalManager.getInstance().getUserInfo().getId();
        Logger.i("unRead: " + unRead);
        String url;
        if (unRead) {
            // The unread endpoint hard-codes requestCount=10, which matches mPageCount and the
            // isMoreData check.
            url = "https://server.example/kkServer20/homework/msg/teacher/orders" + "?tid=" + tid + "&localCount=" + localCount + "&requestCount=10";
        } else {
            url = String.format("https://server.example/kkServer20/homework/teacher/%s/orders/finished", tid) + "?localCount=" + localCount + "&requestCount=" + mPageCount;
        }
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int statusCode, JSONObject jsonObject) {
                // The response can arrive after the fragment is leaving, so no views are touched
                // then.
                if (isFinishing()) {
                    return;
                }
                try {
                    // A missing errorCode reads as -1, so it counts as a failure, not a success.
                    if (jsonObject.optInt("errorCode", -1) == 0) {
                        JSONArray ja = jsonObject.optJSONObject("content").optJSONArray("orders");
                        List<HomeworkItem> list = new ArrayList<HomeworkItem>();
                        int listSize = 0;
                        if (ja != null) {
                            listSize = ja.length();
                            for (int i = 0; i < listSize; i++) {
                                HomeworkItem mHomeworkItem = new HomeworkItem();
                                JSONObject jsonItem = ja.getJSONObject(i);
                                mHomeworkItem.setPageCount(jsonItem.optInt("pageCount"));
                                String addTime = jsonItem.optString("addTime");
                                if (!TextUtils.isEmpty(addTime)) {
                                    // addTime is split on the space into date and time. The date
                                    // part also serves as the group key, so headers are per day.
                                    String[] strArray = addTime.split(" ");
                                    if (strArray != null && strArray.length == 2) {
                                        mHomeworkItem.setGroupInfo(strArray[0]);
                                        mHomeworkItem.setDate(strArray[0]);
                                        // Only an 8-character time such as "14:05:33" is accepted,
                                        // and it is cut to "14:05". Other lengths leave the time
                                        // unset.
                                        if (strArray[1] != null && strArray[1].length() == 8) {
                                            mHomeworkItem.setTime(strArray[1].substring(0, 5));
                                        }
                                    }
                                }
                                String closeTime = jsonItem.optString("closeTime");
                                if (!TextUtils.isEmpty(closeTime)) {
                                    String[] strArray = closeTime.split(" ");
                                    if (strArray != null && strArray.length == 2) {
                                        mHomeworkItem.setCloseDate(strArray[0]);
                                        if (strArray[1] != null && strArray[1].length() == 8) {
                                            mHomeworkItem.setCloseTime(strArray[1].substring(0,
                                                    5));
                                        }
                                    }
                                }
                                mHomeworkItem.setFirstPage(jsonItem.optString("firstPage"));
                                mHomeworkItem.setId(jsonItem.optInt("id"));
                                mHomeworkItem.setVoiceUrl(jsonItem.optString("audio"));
                                mHomeworkItem.setVoiceLen(jsonItem.optInt("audioSecs"));
                                mHomeworkItem.setRating(jsonItem.optInt("rate"));
                                mHomeworkItem.setEmphasisNum(jsonItem.optInt("keyPartCount"));
                                mHomeworkItem.setStatus(jsonItem.optInt("status"));
                                mHomeworkItem.setWrongNum(jsonItem.optInt("crossCount"));
                                mHomeworkItem.setRightNum(jsonItem.optInt("tickCount"));
                                mHomeworkItem.setSubjectId(jsonItem.optInt("subjectId"));
                                JSONObject jsonChild = jsonItem.optJSONObject("child");
                                // A missing child object throws here, and the catch below turns
                                // the whole page into a failed load.
                                mHomeworkItem.setTextbook(CommonUtils.getTextbook(jsonChild.optString("txBooks"), jsonChild.optString("textbook")));
                                mHomeworkItem.setName(jsonChild.optString("lastName") + jsonChild.optString("firstName"));
                                mHomeworkItem.setAvatar(jsonChild.optString("avatar"));
                                mHomeworkItem.setProvince(jsonChild.optString("province"));
                                mHomeworkItem.setCity(jsonChild.optString("city"));
                                mHomeworkItem.setGrade(PersonalManager.getInstance().gradeInt2Str(
                                        jsonChild.optInt("grade")));
                                // Takes num from the first unreads entry whose teacher1 is true. A
                                // missing teacher1 key makes getBoolean throw, and the whole page
                                // then fails through the catch below.
                                JSONArray unreads = jsonItem.optJSONArray("unreads");
								boolean teacherFlag = false;
                                if(unreads != null && unreads.length()>0){
                                    for (int j = 0; j < unreads.length(); j++) {
                                        if (unreads.optJSONObject(j).getBoolean("teacher1")) {
                                            teacherFlag = unreads.optJSONObject(j).getBoolean("teacher1");
                                            mHomeworkItem.setMsgNum(unreads.optJSONObject(j).optInt("num"));
											break;
                                        } else {
                                            mHomeworkItem.setMsgNum(0);
                                        }
                                    }
                                }else{
                                    mHomeworkItem.setMsgNum(0);
                                }
                                // In unread mode only orders whose teacher1 flag was true are
                                // kept.
                                if (unRead) {
                                    if (teacherFlag) {
                                        list.add(mHomeworkItem);
                                    }
                                } else {
                                    list.add(mHomeworkItem);
                                }
                            }
                        }
                        if (list.size() > 0) {
                            String groupStr = list.get(0).getGroupInfo();
                            // When loading more, the leading header is skipped if the first new
                            // item falls on the same day as the last item already shown, so a day
                            // split across pages keeps one header.
                            if (action == 2) {
                                if (groupStr != null && !groupStr.equals(mListFinished.get(mListFinished.size() - 1).getGroupInfo())) {
                                    list.add(0, new HomeworkItem(1, groupStr));
                                }
                            } else {
                                list.add(0, new HomeworkItem(1, groupStr));
                            }
                            // Comparison starts at 1. When a header was inserted at index 0, index 1
                            // holds the item it was made from and matches. Inserting a header at i pushes
                            // that item to i+1, where it matches and gets no second header.
                            // Example: days A, A, B become [header A, A, A, header B, B].
                            for (int i = 1; i < list.size(); i++) {
                                HomeworkItem homeworkItem = list.get(i);
                                if (groupStr != null && !groupStr.equals(homeworkItem.getGroupInfo())) {
                                    groupStr = homeworkItem.getGroupInfo();
                                    list.add(i, new HomeworkItem(1, groupStr));
                                }
                            }
                        }

                        // A refresh replaces the list, and a load more that returned rows appends
                        // to it.
                        if (action == 1) {
                            mListFinished.clear();
                            mListFinished.addAll(list);
                        } else {
                            if (action == 2) {
                                mListFinished.addAll(list);
                            } else {
                                mListFinished.clear();
                                mListFinished.addAll(list);
                            }
                        }

                        // The result is marked as reusable cache only when ognId is 0. fillData
                        // reads this flag to skip the network.
                        if (PersonalManager.getInstance().getUserInfo().getOgnId() != 0) {
                            CheckHomeworkManager.getInstance().setCacheFinished(false);
                        } else {
                            CheckHomeworkManager.getInstance().setCacheFinished(true);
                        }

                        // listSize counts rows the server returned, not rows kept after the unread
                        // filter, so a full page of 10 means more may exist. Example: 10 rows
                        // keeps paging on, 7 rows turns it off.
                        if (listSize >= mPageCount) {
                            isMoreData = true;
                        } else {
                            isMoreData = false;
                        }
                        if (action == 2 && listSize == 0) {
                            CommonUtils.showToast(R.string.kk_no_more_data);
                            onLoad();
                        } else {
                            setAdapter(mListFinished, action);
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

    private void setAdapter(List<HomeworkItem> list, int action) {
        // Every refresh or load-more result stops the pull header and footer spinners, whether it
        // succeeded or failed.
        if (action != 0) {
            onLoad();
        }
        // A null list means the request failed, and an empty list means there is no finished
        // homework. For the first load these show different prompts.
        if (action == 0) {
            if (list != null && list.size() > 0) {
                createAdapter(list);
            } else if (list == null) {
                loadFail();
            } else {
                noData(R.string.kk_homework_no_finish,
                        R.drawable.kk_homework_no_finish, true, true);
            }
        } else {
            if (list != null && list.size() > 0) {
                createAdapter(list);
                // A new adapter resets the scroll, so after load more the position saved on the
                // last idle scroll is restored.
                if (action == 2) {
                    mLvHomework.setSelectionFromTop(mFirstVisiblePosition, mScrollTop);
                }
            } else if (list != null && list.size() == 0 && action == 1) {
                noData(R.string.kk_homework_no_finish,
                        R.drawable.kk_homework_no_finish, true, true);
            } else {
                CommonUtils.showToast(R.string.kk_get_failed);
            }
        }
    }

    private void createAdapter(List<HomeworkItem> list) {
        mLvHomework.setVisibility(View.VISIBLE);
        mLlPrompt.setVisibility(View.GONE);
        mAdapter = new FinishHomeworkAdapter(getActivity(), list, mLvHomework);
        mLvHomework.setAdapter(mAdapter);
    }

    private void loadFail() {
        noData(R.string.kk_net_error1, R.drawable.kk_no_net, true, true);
    }

    private void noData(int strId, int imgId, boolean imgShow, boolean enabled) {
        mLvHomework.setVisibility(View.GONE);

        mLlPrompt.setVisibility(View.VISIBLE);
        mLlPrompt.setEnabled(enabled);
        mTvPrompt.setText(strId);
        if (imgShow) {
            mIvPrompt.setVisibility(View.VISIBLE);
            mIvPrompt.setImageResource(imgId);
        } else {
            // INVISIBLE keeps the image's space, so the prompt text does not shift while loading.
            mIvPrompt.setVisibility(View.INVISIBLE);
        }
    }

    private void onLoad() {
        // time
        mLvHomework.setRefreshTime(CommonUtils.formatDate(System.currentTimeMillis()));
        mLvHomework.stopRefresh();
        mLvHomework.stopLoadMore();
    }

    @Override
    public void onRefresh() {
        if (unRead) {
            getFinishedData(0, 1, true);
        } else {
            getFinishedData(0, 1, false);
        }
    }

    @Override
    public void onLoadMore() {
        // After a short page, no request is sent. The spinner is stopped and a toast is shown
        // instead.
        if (!isMoreData) {
            CommonUtils.showToast(R.string.kk_no_more_data);
            onLoad();
        } else {
            int localSize = 0;
            for (HomeworkItem item : mListFinished) {
                // group headers are not counted
                if (item.getType() != 1) {
                    localSize++;
                }
            }
            if (unRead) {
                getFinishedData(localSize, 2, true);
            } else {
                getFinishedData(localSize, 2, false);
            }
        }
    }

    private void updateEmphasisNum(int homeworkId, int emphasisNum) {
        // Matches the view tagged with the homework id as a string. Only a TextView that is
        // currently in the list is updated.
        View v = mLvHomework.findViewWithTag(String.valueOf(homeworkId));
        if (v != null && v instanceof TextView) {
            ((TextView) v).setText(String.valueOf(emphasisNum));
        }
    }

    @Override
    public UserInfo getUserInfo(String s) {
        for (Friend friend : userIdList) {
            if (friend.getUserId().equals(s)) {
                return new UserInfo(friend.getUserId(), friend.getUserName(), Uri.parse(friend.getPortraitUri()));
            }
        }
        return null;
    }
}
