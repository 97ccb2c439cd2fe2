/*
 * Shows the teacher's wallet: available balance, total income, total withdrawn and a bill list,
 * all fetched for the logged-in teacher's id. Amounts arrive as integer cents and are displayed
 * with two decimals. A single prompt panel serves as the loading, error and empty-list state, and
 * tapping it while enabled fetches again. The static mHandler exposes the UI handler while the
 * view exists. Message 1 posted to it adjusts the local totals at once and then refetches.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.BillAdapter;
import com.kk.modmodo.teacher.bean.Bill;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;
import com.kk.modmodo.teacher.utils.HttpControl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的钱包界面
 */
public class WalletFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set in onCreateView and cleared in onDestroyView, so anyone posting to it must check for
     * null.
     */
    public static Handler mHandler;
    private ImageButton mIbBack;
    private Button mBtWithdraw;
    private TextView mTvWithdrawAvailable;
    private TextView mTvIncomeCount;
    private TextView mTvWithdrawCount;
    private ListView mLvBill;
    private LinearLayout mLlPrompt;
    private TextView mTvPrompt;
    private ImageView mIvPrompt;

    /**
     * Amounts in cents, e.g. 12345 is displayed as 123.45. mBalance also decides whether the
     * withdraw button proceeds.
     */
    private int mBalance;
    private int mTotalIn;
    private int mTotalOut;

    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // arg1 is the withdrawn amount in cents. Example: balance 10000 and arg1 3000
                    // give a balance of 7000 and raise totalOut by 3000. This is shown before
                    // getInfo's server reply replaces it.
                    int withdrawMoney = msg.arg1;
                    mBalance = mBalance - withdrawMoney;
                    mTotalOut = mTotalOut + withdrawMoney;
                    updateUI(mBalance, mTotalIn, mTotalOut);
                    getInfo();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mViewFragment = inflater.inflate(R.layout.kk_fragment_wallet, container, false);
        initView();
        checkNetwork();
        // Published only after initView, so a posted message always finds the views in place.
        mHandler = mUiHandler;
        return mViewFragment;
    }

    private void checkNetwork() {
        if (CommonUtils.isNetworkAvailable()) {
            getInfo();
        } else {
            // When offline, the error prompt is enabled so a tap retries through getInfo.
            noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler = null;
    }

    private void initView() {
        TextView tvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
        tvTitle.setText(R.string.kk_personal_wallet);
        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);
        mBtWithdraw = (Button) mViewFragment.findViewById(R.id.kk_ib_right);
        mBtWithdraw.setVisibility(View.VISIBLE);
        mBtWithdraw.setText(R.string.kk_wallet_withdraw);
        CommonUtils.setRightBtTextColor(mBtWithdraw);
        mBtWithdraw.setOnClickListener(this);
        View lineTop = mViewFragment.findViewById(R.id.kk_view_top_line);
        lineTop.setVisibility(View.GONE);

        mTvWithdrawAvailable = (TextView) mViewFragment.findViewById(R.id.kk_tv_withdraw_available);
        mTvIncomeCount = (TextView) mViewFragment.findViewById(R.id.kk_tv_income_count);
        mTvWithdrawCount = (TextView) mViewFragment.findViewById(R.id.kk_tv_withdraw_count);
        mLvBill = (ListView) mViewFragment.findViewById(R.id.kk_lv_bill);
        mLlPrompt = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_prompt);
        mLlPrompt.setOnClickListener(this);
        mLlPrompt.setBackgroundColor(CommonUtils.getColor(R.color.kk_white));
        mIvPrompt = (ImageView) mViewFragment.findViewById(R.id.kk_iv_prompt);
        mTvPrompt = (TextView) mViewFragment.findViewById(R.id.kk_tv_prompt);
    }

    private void updateUI(int balance, int totalIn, int totalOut) {
        // Fields change only in the else branches. A balance of 0 or less displays 0.00 but keeps
        // the previous mBalance, and totals of exactly 0 likewise leave mTotalIn and mTotalOut
        // unchanged.
        if (balance <= 0) {
            mTvWithdrawAvailable.setText("0.00");
        } else {
            mBalance = balance;
            // Cents become two-decimal units: 12345 turns into 1.0 * 12345 / 100 = 123.45.
            mTvWithdrawAvailable.setText(CommonUtils.formatNumber(balance * 1.0 / 100, 2));
        }
        if (totalIn == 0) {
            mTvIncomeCount.setText("0.00");
        } else {
            mTotalIn = totalIn;
            mTvIncomeCount.setText(CommonUtils.formatNumber(totalIn * 1.0 / 100, 2));
        }
        if (totalOut == 0) {
            mTvWithdrawCount.setText("0.00");
        } else {
            mTotalOut = totalOut;
            mTvWithdrawCount.setText(CommonUtils.formatNumber(totalOut * 1.0 / 100, 2));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mIbBack) {
            FragmentControl.getInstance().goBack(getActivity());
        } else if (v == mBtWithdraw) {
            // Uses the last stored mBalance, which is handed to the withdraw activity in cents.
            if (mBalance <= 0) {
                CommonUtils.showToast("您暂无零钱可提现");
            } else {
                ActivityControl.getInstance().startWithdrawActivity(getActivity(), mBalance);
            }
        } else if (v == mLlPrompt) {
            getInfo();
        }
    }

    /**
     * 发起网络请求获取信息
     */
    private void getInfo() {
        // Shows loading text without an image and disables the panel, so taps during the request
        // do not start another one.
        noData(R.string.kk_loading, 0, false, false);
        // The logged-in user's id is inserted into the request path.
        int tid = PersonalManager.getInstance().getUserInfo().getId();
        String url = String.format("https://server.example/kkServer20/teacher/%s/purse", tid);
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int statusCode, JSONObject jsonObject) {
                // The reply can arrive while the screen is closing; returning early avoids
                // touching its views.
                if (isFinishing()) {
                    return;
                }
                if (jsonObject == null) {
                    loadFail();
                    return;
                }
                // A missing errorCode defaults to -1 and is handled as a failure.
                int errorCode = jsonObject.optInt("errorCode", -1);
                if (errorCode == 0) {
                    JSONObject joContent = jsonObject.optJSONObject("content");
                    // When errorCode is 0, content is expected to be present. Absent numbers read
                    // as 0.
                    updateUI(joContent.optInt("balance"), joContent.optInt("totalIn"), joContent.optInt("totalOut"));
                    List<Bill> list = new ArrayList<>();
                    JSONArray jaBill = joContent.optJSONArray("bills");
                    if (jaBill != null) {
                        for (int i = 0; i < jaBill.length(); i++) {
                            JSONObject joBill = jaBill.optJSONObject(i);
                            Bill bill = new Bill();
                            bill.setAmount(joBill.optInt("amount"));
                            bill.setType(joBill.optInt("type"));
                            bill.setResult(joBill.optInt("result"));
                            bill.setFlag(joBill.optInt("flag"));
                            String addTime = joBill.optString("addTime");
                            if (!TextUtils.isEmpty(addTime)) {
                                // addTime is split on single spaces and needs exactly a date part
                                // and a time part. An 8-character time such as 14:22:09 is cut to
                                // 14:22; any other format leaves the date or time unset.
                                String[] strArray = addTime.split(" ");
                                if (strArray != null && strArray.length == 2) {
                                    bill.setDate(strArray[0]);
                                    if (strArray[1] != null && strArray[1].length() == 8) {
                                        bill.setTime(strArray[1].substring(0, 5));
                                    }
                                }
                            }
                            list.add(bill);
                        }
                    }
                    // An empty or missing bills array falls through to the no-bill prompt instead
                    // of the list.
                    setAdapter(list);
                } else {
                    loadFail();
                }
            }
        });
    }

    private void loadFail() {
        noData(R.string.kk_net_error1, R.drawable.kk_no_net, true, true);
    }

    /**
     * 显示账单列表
     */
    private void setAdapter(List<Bill> list) {
        if (list != null && list.size() > 0) {
            mLvBill.setVisibility(View.VISIBLE);
            mLlPrompt.setVisibility(View.GONE);
            BillAdapter adapter = new BillAdapter(getActivity(), list);
            mLvBill.setAdapter(adapter);
        } else {
            noData(R.string.kk_hint_no_bill, R.drawable.kk_no_bill, true, true);
        }
    }

    /**
     * Hides the list and shows the prompt. enabled decides whether a tap retries. Without imgShow
     * the image becomes INVISIBLE, so it keeps its layout space.
     */
    private void noData(int strId, int imgId, boolean imgShow, boolean enabled) {
        mLvBill.setVisibility(View.GONE);
        mLlPrompt.setVisibility(View.VISIBLE);
        mLlPrompt.setEnabled(enabled);
        mTvPrompt.setText(strId);
        if (imgShow) {
            mIvPrompt.setVisibility(View.VISIBLE);
            mIvPrompt.setImageResource(imgId);
        } else {
            mIvPrompt.setVisibility(View.INVISIBLE);
        }
    }

}
