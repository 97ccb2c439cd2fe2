/*
 * Shows one student's purchase and redemption records in a paged pull-to-refresh list, loaded from
 * the server in pages of ten. Every load goes through getUnFinishedData with an action code: 0 for
 * the first load or a retry, 1 for pull-to-refresh, 2 for load-more. The parsed records accumulate
 * in mListReport, and setAdapter then either rebuilds the list adapter or swaps in the prompt
 * panel. The scroll listener saves the list position so that a load-more can restore it after the
 * adapter is replaced, and isMoreData decides whether load-more asks the server again.
 */
package com.kk.modmodo.teacher.fragment;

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
import com.kk.modmodo.teacher.adapter.StudentBuyRecordsAdapter;
import com.kk.modmodo.teacher.bean.StudentBuyRecordItem;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.markmao.pulltorefresh.widget.XListView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentBuyRecordsFragment extends BaseFragment implements View.OnClickListener, XListView.IXListViewListener{
    private XListView mLvBill;
    private LinearLayout mLlPrompt;
    private ImageView mIvPrompt;
    private TextView mTvPrompt;
    private ImageButton mIbBack;
    /**
     * Saved by the scroll listener when scrolling stops, and used by setAdapter after a load-more,
     * because setting a new adapter would otherwise jump back to the top.
     */
    private int mFirstVisiblePosition;
    private int mScrollTop;
    /**
     * Compared with each record's year in formatDate, so dates in the current year drop the year
     * part.
     */
    private String mCurrYear;
    
    /**
     * Both read from the fragment arguments under "data" and "data1", and left at 0 when there are
     * no arguments.
     */
    private int mStudentId;
    /**
     * Page size sent as requestCount; a reply shorter than this means the server has no more
     * records.
     */
    private final int mPageCount = 10;
    /**
     * Holds every record loaded so far, and its size is the offset used by the next load-more.
     */
    private ArrayList<StudentBuyRecordItem> mListReport = new ArrayList<StudentBuyRecordItem>();
    private int mVipDay;
    
    /**
     * Cleared when a reply holds fewer than mPageCount records, so onLoadMore stops asking the
     * server.
     */
    private boolean isMoreData = true;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null) {
            mStudentId = bundle.getInt("data");
            mVipDay = bundle.getInt("data1");
        }
        
        // Taken once, when the view is created, rather than on each load.
        mCurrYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        
        mViewFragment = inflater.inflate(R.layout.kk_fragment_student_buy_records,
                container, false);
        initView();
        
        checkNetwork();
        
        return mViewFragment;
    }
    
    private void checkNetwork(){
        if(CommonUtils.isNetworkAvailable()) {
            getUnFinishedData(0, 0);
        } else {
            // The prompt stays enabled here, so tapping it retries through onClick.
            noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
        }
    }
    
    private void initView() {
        TextView tvTitle =(TextView) mViewFragment.findViewById(R.id.kk_tv_title);
        tvTitle.setText("消费记录");
        TextView tv_vip =(TextView) mViewFragment.findViewById(R.id.kk_tv_vip);
        tv_vip.setText(String.valueOf(mVipDay));
        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);
        // Hides the shared header's divider line.
        mViewFragment.findViewById(R.id.kk_view_top_line).setVisibility(View.GONE);
        
        mLvBill = (XListView) mViewFragment.findViewById(R.id.kk_lv_bill);
        mLvBill.setPullRefreshEnable(true);
        mLvBill.setPullLoadEnable(true);
        setOnScrollListener();
        mLvBill.setXListViewListener(this);
        
        mLlPrompt = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_prompt);
        mLlPrompt.setOnClickListener(this);
        mLlPrompt.setBackgroundColor(CommonUtils.getColor(R.color.kk_white));
        mIvPrompt = (ImageView) mViewFragment.findViewById(R.id.kk_iv_prompt);
        mTvPrompt = (TextView) mViewFragment.findViewById(R.id.kk_tv_prompt);
    }
    
    private void setOnScrollListener() {
        mLvBill.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Remember the scroll position so it can be restored after loading more
                if(scrollState == SCROLL_STATE_IDLE){
                    // The first child's top offset is kept too, so the restore lands on the same
                    // pixel and not just the same row.
                    mFirstVisiblePosition = mLvBill.getFirstVisiblePosition();
                    View firstChild = mLvBill.getChildAt(0);
                    mScrollTop = (firstChild == null) ? 0 : firstChild.getTop();
                }
                
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(v == mIbBack) {
            FragmentControl.getInstance().goBack(getActivity());
        } else if(v == mLlPrompt) {
            // Same check as checkNetwork: a tap on the prompt panel reruns the first load (action
            // 0).
            if(CommonUtils.isNetworkAvailable()) {
                getUnFinishedData(0, 0);
            } else {
                noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
            }
        }
    }
    
    /**
     * localCount is how many records are already held, and the server returns up to mPageCount
     * records after them. Only action 0 shows the loading prompt, with its tap disabled so no
     * second request starts while one is pending.
     */
    private void getUnFinishedData(int localCount, final int action) {
        if(action == 0) {
            noData(R.string.kk_loading, 0, false, false);
        }
        int tid = PersonalManager.getInstance().getUserInfo().getId();
        String url = String.format("https://server.example/kkServer20/homework/teacher/%s/user/%s/buy/records", tid, mStudentId);
        url = url + "?localCount=" + localCount + "&requestCount=" + mPageCount;
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {

            @Override
            public void onResult(int statusCode, JSONObject json) {
                // If isFinishing reports true, the reply is dropped so no views are touched after
                // the fragment is going away.
                if(!isFinishing()) {
                    try {
                        int errorCode = json.optInt("errorCode", -1);
                        if(errorCode == 0) {
                            JSONObject content = json.optJSONObject("content");
                            // A missing content object throws here and ends up in the catch, which
                            // treats it as a failed load.
                            JSONArray ja = content.optJSONArray("records");
                            ArrayList<StudentBuyRecordItem> list = new ArrayList<StudentBuyRecordItem>();
                            int listSize = 0;
                            StudentBuyRecordItem item;
                            if(ja != null) {
                                listSize = ja.length();
                                for (int i = 0; i < listSize; i++) {
                                    item = new StudentBuyRecordItem();
                                    JSONObject jsonItem = ja.getJSONObject(i);
                                    String addTime = jsonItem.optString("addTime");
                                    if (!TextUtils.isEmpty(addTime)) {
                                        // addTime is split on the single space into a date and a
                                        // time. The time must be eight characters, as in HH:mm:ss,
                                        // and only its first five (HH:mm) are kept.
                                        String[] strArray = addTime.split(" ");
                                        if (strArray != null && strArray.length == 2) {
                                            item.setStartMonth(formatDate(strArray[0]));
                                            if (strArray[1] != null && strArray[1].length() == 8) {
                                                item.setStartHour(strArray[1].substring(0, 5));
                                            }
                                        }
                                    }
                                    int type = jsonItem.optInt("type");
                                    // Type 0 gets one label. Type 1 gets one of two labels
                                    // depending on whether an order number is present, and a
                                    // literal "null" string counts as absent. Any other type
                                    // leaves the type unset.
                                    if(type == 0){
                                        item.setType("购买");
                                    } else if(type == 1) {
                                        String orderNum = jsonItem.optString("orderNum");
                                        if(TextUtils.isEmpty(orderNum) || "null".equals(orderNum)) {
                                            item.setType("试用");
                                        } else {
                                            item.setType("兑换码");
                                        }
                                    }
                                    int days = jsonItem.optInt("days");
                                    // Whole multiples of 30 days show as months, and everything
                                    // else shows as days. For example, 90 gives 3个月, while 45 and
                                    // 20 give 45天 and 20天.
                                    if(days >= 30) {
                                        if(days % 30 == 0) {
                                            item.setServiceTime(days/30 + "个月");
                                        } else {
                                            item.setServiceTime(days + "天");
                                        }
                                    } else {
                                        item.setServiceTime(days + "天");
                                    }
                                    String expireAt = jsonItem.optString("expireAt");
                                    if (!TextUtils.isEmpty(expireAt)) {
                                        // Only the date half of expireAt is used, and the record
                                        // keeps no end date unless the value has exactly one
                                        // space.
                                        String[] strArray = expireAt.split(" ");
                                        if (strArray != null && strArray.length == 2) {
                                            item.setEndMonth(formatDate(strArray[0]) + "到期");
                                        }
                                    }
                                    int money = jsonItem.optInt("amount");
                                    // The amount counts hundredths of a yuan and is shown in yuan
                                    // without trailing zeros, so 1999 shows as 19.99.
                                    item.setMoney(BigDecimal.valueOf(money, 2).stripTrailingZeros().toPlainString() + "元");
                                    list.add(item);
                                }
                            }
                            // A refresh replaces the held records with the first page, while a
                            // load-more or first load appends to them.
                            if(action == 1) {
                                mListReport.clear();
                                mListReport.addAll(list);
                            } else if(action == 2) {
                                if(listSize > 0) {
                                    mListReport.addAll(list);
                                } else {
                                    mListReport.addAll(list);
                                }
                            } else {
                                mListReport.addAll(list);
                            }
                            
                            // With mPageCount at 10, a reply of 10 records keeps load-more active,
                            // and a reply of 7 turns it off.
                            if(listSize >= mPageCount) {
                                isMoreData = true;
                            } else {
                                isMoreData = false;
                            }
                            
                            // An empty load-more reply leaves the current adapter as it is and
                            // only stops the footer spinner.
                            if(action == 2 && listSize == 0) {
                                CommonUtils.showToast(R.string.kk_no_more_data);
                                onLoad();
                            } else {
                                setAdapter(mListReport, action);
                            }
                        } else {
                            // A non-zero errorCode and any parse exception both reach setAdapter
                            // with null, which it treats as a failure.
                            setAdapter(null, action);
                        }
                    } catch (Exception e) {
                        Logger.d("ReportFragement getUnFinishedData Exception:" + e.getMessage());
                        setAdapter(null, action);
                    }
                }
            }
            
        });
    }
    
    /**
     * Turns a yyyy-MM-dd string into a Chinese month-day label and strips one leading zero from
     * the month and day, so 05 becomes 5. The year is added only when it differs from mCurrYear.
     * Input that is empty or does not split into three parts is returned unchanged.
     */
    public String formatDate(String date) {
        if(!TextUtils.isEmpty(date)) {
            String[] strArray = date.split("-");
            if(strArray!=null && strArray.length == 3) {
                String year = strArray[0];
                String month = strArray[1];
                if(strArray[1].charAt(0) == '0') {
                    month = strArray[1].substring(1, strArray[1].length());
                }
                String day = strArray[2];
                if(strArray[2].charAt(0) == '0') {
                    day = strArray[2].substring(1, strArray[2].length());
                }
                if(mCurrYear.equals(year)) {
                    date = month + "月" + day+"日";
                } else {
                    date = year + "年" + month + "月" + day+"日";
                }
            }
        }
        return date;
    }
    
    /**
     * A null list means the request failed, and an empty list means the student has no records. On
     * the first load (action 0), both cases replace the list with the prompt panel. On a refresh
     * or load-more, a failure only shows a toast, so the records already on screen stay visible.
     */
    private void setAdapter(List<StudentBuyRecordItem> list, int action) {
        // Refresh and load-more start the list's own spinners, so these must be stopped whatever
        // the outcome.
        if(action != 0) {
            onLoad();
        }
        if(action == 0) {
            if(list != null && list.size() > 0) {
                createAdapter(list);
            } else {
                if(list == null) {
                    loadFail();
                } else {
                    noData(R.string.kk_no_report, R.drawable.kk_no_history_report, true, true);
                }
            }
        } else {
            if(list != null && list.size() > 0) {
                createAdapter(list);
                if(action == 2) {
                    // Brings back the position saved by the scroll listener, because the new
                    // adapter resets the list to the top.
                    mLvBill.setSelectionFromTop(mFirstVisiblePosition, mScrollTop);
                }
            } else {
                if(list != null && list.size() == 0 && action == 1) {
                    noData(R.string.kk_no_report, R.drawable.kk_no_history_report, true, true);
                } else {
                    CommonUtils.showToast(R.string.kk_get_failed);
                }
            }
        }
    }
    
    private void loadFail() {
        noData(R.string.kk_net_error1, R.drawable.kk_no_net, true, true);
    }
    
    private void createAdapter(List<StudentBuyRecordItem> list) {
        mLvBill.setVisibility(View.VISIBLE);
        mLlPrompt.setVisibility(View.GONE);
        // A new adapter is built over the whole list on every successful load, rather than
        // notifying an existing one.
        StudentBuyRecordsAdapter adapter = new StudentBuyRecordsAdapter(getActivity(), 0, list);
        mLvBill.setAdapter(adapter);
    }
    
    /**
     * Hides the list and shows the prompt panel. enabled controls whether tapping the panel
     * retries the load, and imgShow chooses between the given image and an invisible image slot.
     */
    private void noData(int strId, int imgId, boolean imgShow, boolean enabled) {
        mLvBill.setVisibility(View.GONE);
        mLlPrompt.setVisibility(View.VISIBLE);
        mLlPrompt.setEnabled(enabled);
        mTvPrompt.setText(strId);
        if(imgShow) {
            mIvPrompt.setVisibility(View.VISIBLE);
            mIvPrompt.setImageResource(imgId);
        } else {
            // INVISIBLE, not GONE, so the text keeps its position whether or not the image is
            // shown.
            mIvPrompt.setVisibility(View.INVISIBLE);
        }
    }
    
    private void onLoad() {
        // Records the refresh time shown in the list header, then stops both the pull-down and
        // footer spinners.
        mLvBill.setRefreshTime(CommonUtils.formatDate(System.currentTimeMillis()));
        mLvBill.stopRefresh();
        mLvBill.stopLoadMore();
    }
    
    @Override
    public void onLoadMore() {
        // Once a short page has been seen, no request is sent and the spinner is stopped right
        // away.
        if(!isMoreData) {
            CommonUtils.showToast(R.string.kk_no_more_data);
            onLoad();
        } else {
            getUnFinishedData(mListReport.size(), 2);
        }
    }

    @Override
    public void onRefresh() {
        // A refresh always starts from offset 0, and its reply resets isMoreData.
        getUnFinishedData(0, 1);
    } 
}
