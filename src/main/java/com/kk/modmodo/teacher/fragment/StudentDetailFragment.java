/*
 * Shows one student's profile and study statistics to a teacher. The student arrives as a
 * serialized UserInfo under the "data" argument. onCreateView binds the views and fills the
 * profile header, then fetches details over HTTP if the network is up. The JSON reply is parsed in
 * the callback and fed to setLineChartData, setPieChartData and setInfo; setInfo then lines up the
 * two habit-percentage labels once layout has measured them. Taps on the header, counters and
 * score are routed to other screens or a dialog, using mUInfo and the mKeyPartCounts value taken
 * from the reply.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.UserInfo;
import com.kk.modmodo.teacher.dialog.ScoreRuleDialog;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.avatar.CircularImageView;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.widget.LineChart;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentDetailFragment extends BaseFragment implements View.OnClickListener{

    // Top
    private ImageButton mIbBack;
    private CircularImageView mCiAvatar;
    private RelativeLayout mRlVip;
    private TextView mTvName;
    private TextView mTvVip;
    private TextView mTvSubject;

    private LinearLayout mLlHomework;
    private TextView mTvHomework;
    private LinearLayout mLlEmphasis;
    private TextView mTvEmphasis;
    private TextView mTvAvgAccuracy;
    private TextView mTvSearchReport;

    private LineChart mLineChart;
    private TextView mTvWeekAvgAccuracy;
    private TextView mTvTeacherLeave;
    private PieChartView mPieChartView;
    private TextView mTvGoodPos;
    private TextView mTvBadPos;
    private TextView mTvDefeat;

    private RelativeLayout mRlScoreParent;
    private TextView mTvScore;

    /**
     * Set only from the "data" fragment argument; updateUI and every navigation branch in onClick
     * read it without a null check, so the argument is required.
     */
    private UserInfo mUInfo;

    /**
     * Stays 0 until a successful detail response arrives, so tapping the emphasis row before
     * loading finishes, or after a failed load, only shows the empty toast.
     */
    private int mKeyPartCounts;

    /**
     * Measured label widths, filled asynchronously by setPost; 0 means not measured yet, which
     * setViewMargin treats as "wait".
     */
    private int mTvGoodPosWidth;
    private int mTvBadPosWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle bundle = getArguments();
        if (null != bundle) {
            // Read before inflation because initView ends in updateUI, which dereferences mUInfo.
            mUInfo = (UserInfo) bundle.getSerializable("data");
        }

        mViewFragment = inflater.inflate(R.layout.kk_fragment_student_detail, container, false);
        // Views must be bound before checkNetwork, since the request callback writes into them.
        initView();
        checkNetwork();
        return mViewFragment;
    }

    private void checkNetwork() {
        if (CommonUtils.isNetworkAvailable()) {
            getStudentDetail();
        } else {
            CommonUtils.showToast(R.string.kk_net_error);
        }
    }

    private void initView() {
        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);
        ((TextView)mViewFragment.findViewById(R.id.kk_tv_title)).setText("");
        mViewFragment.findViewById(R.id.kk_view_top_line).setVisibility(View.INVISIBLE);

        mCiAvatar = (CircularImageView) mViewFragment.findViewById(R.id.kk_iv_avatar);
        mRlVip = (RelativeLayout) mViewFragment.findViewById(R.id.kk_rl_vip);
        mRlVip.setOnClickListener(this);
        mTvName = (TextView) mViewFragment.findViewById(R.id.kk_tv_name);
        mTvVip = (TextView) mViewFragment.findViewById(R.id.kk_tv_vip);
        mTvSubject = (TextView) mViewFragment.findViewById(R.id.kk_tv_subject);

        mLlHomework = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_homework);
        mLlHomework.setOnClickListener(this);
        mTvHomework = (TextView) mViewFragment.findViewById(R.id.kk_tv_homework);
        mLlEmphasis = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_emphasis);
        mLlEmphasis.setOnClickListener(this);
        mTvEmphasis = (TextView) mViewFragment.findViewById(R.id.kk_tv_emphasis);
        mTvAvgAccuracy = (TextView) mViewFragment.findViewById(R.id.kk_tv_avg_accuracy);
        mTvSearchReport = (TextView) mViewFragment.findViewById(R.id.kk_tv_search_report);
        mTvSearchReport.setOnClickListener(this);

        mLineChart = (LineChart) mViewFragment.findViewById(R.id.kk_line_chart);
        mTvWeekAvgAccuracy = (TextView) mViewFragment.findViewById(R.id.kk_tv_week_avg_accuracy);
        mTvTeacherLeave = (TextView) mViewFragment.findViewById(R.id.kk_tv_teacher_leave);
        mPieChartView = (PieChartView) mViewFragment.findViewById(R.id.kk_piechartview);
        mPieChartView.setTouchAdditional(0);
        mTvGoodPos = (TextView) mViewFragment.findViewById(R.id.kk_tv_good_pos);
        mTvBadPos = (TextView) mViewFragment.findViewById(R.id.kk_tv_bad_pos);
        mTvDefeat = (TextView) mViewFragment.findViewById(R.id.kk_tv_defeat);

        mRlScoreParent = (RelativeLayout) mViewFragment.findViewById(R.id.kk_rl_score_parent);
        mRlScoreParent.setOnClickListener(this);
        mTvScore = (TextView) mViewFragment.findViewById(R.id.kk_tv_score);

        // The header is filled from the argument alone, so name, membership and subject show even
        // when the network request is skipped or fails.
        updateUI();
    }

    private void updateUI() {
        String avatar = mUInfo.getAvatar();
        if (!TextUtils.isEmpty(avatar)) {
            ImageLoader.getInstance().displayImage(avatar, mCiAvatar);
        }
        // The last name is placed before the first name with no separator; the same concatenation
        // is repeated for the screens opened in onClick.
        mTvName.setText(mUInfo.getLastName() + mUInfo.getFirstName());
        // getStatus() is shown as a count of days in this label and is also passed unchanged to
        // the purchase-records screen.
        mTvVip.setText("剩余" + mUInfo.getStatus() + "天");

        String province = mUInfo.getProvince();
        String city = mUInfo.getCity();

        // Joins the location: with province "A" and city "B" the text becomes "AB"; if both are
        // equal it appears once; if only the city is present the city replaces the province.
        if(null != province && null != city) {
            if (!province.equals(city)) {
                province = province + city;
            }
        } else if (null != city) {
            province = city;
        }
        // The three parts are separated by a full-width space character rather than an ASCII
        // space.
        mTvSubject.setText(mUInfo.getGrade() + "　" + mUInfo.getTextbook() + "　" + province);
    }

    @Override
    public void onClick(View v) {
        if(mIbBack == v) {
            getActivity().finish();
        } else if(mLlEmphasis == v) {
            // Opens the emphasis list only when the response reported a positive count; the count
            // is forwarded so the next screen knows how many items to expect.
            if (mKeyPartCounts > 0) {
                ActivityControl.getInstance().startStudentEmphasisListActivity(
                        getActivity(), mUInfo.getLastName() + mUInfo.getFirstName(),
                        mUInfo.getId(), mKeyPartCounts);
            } else {
                CommonUtils.showToast("暂无知识重点集");
            }

        } else if(mLlHomework == v) {
            ActivityControl.getInstance().startStudentHomeworkActivity(
                    getActivity(), mUInfo.getId());
        } else if(mRlVip == v) {
            ActivityControl.getInstance().startStudentBuyRecordsActivity(
                    getActivity(), mUInfo.getId(), mUInfo.getStatus());
        } else if(mTvSearchReport == v) {
            ActivityControl.getInstance().startStudentReportListActivity(getActivity(),
                    mUInfo.getId(), mUInfo.getLastName() + mUInfo.getFirstName(),
                    mUInfo.getTextbook(), mUInfo.getGrade());
        } else if(mRlScoreParent == v) {
            new ScoreRuleDialog(getActivity()).show();
        }
    }

    /**
     * 请求学生详情
     */
    private void getStudentDetail() {
        CommonUtils.showLoading(getActivity());
        // The teacher id comes from the logged-in user and the student id from mUInfo; both are
        // ints formatted through %s into the URL path.
        int tid = PersonalManager.getInstance().getUserInfo().getId();
        String url = String.format("https://server.example/kkServer20/homework/teacher/%s/user/%s/adv/info",
                tid, mUInfo.getId());
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int statusCode, JSONObject jsonObject) {
                // Returns before touching any views if isFinishing() is true, so the loading
                // indicator is not closed on that path.
                if (isFinishing()) return;
                try {
                    CommonUtils.closeLoading();
                    if (jsonObject == null) {
                        CommonUtils.showToast(R.string.kk_net_error);
                    } else {
                        // A missing errorCode falls back to -1, so only an explicit 0 is treated
                        // as success.
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if (errorCode == 0) {
                            JSONObject content = jsonObject.optJSONObject("content");
                            JSONObject info = content.optJSONObject("info");
                            int ordersCount = info.optInt("ordersCount");
                            mKeyPartCounts = info.optInt("keyPartCounts");
                            String lastTeacherWords = info.optString("lastTeacherWords");

                            // The weekly rates are optional; without them avgAccuracy stays 0 and
                            // the line chart keeps whatever data it already had.
                            JSONArray sevenWeekRatesJa = info.optJSONArray("sevenWeekRates");
                            int avgAccuracy = 0;
                            if(null != sevenWeekRatesJa) {
                                List<Integer> listSevenWeekRates = new ArrayList<Integer>();
                                for(int i = 0; i < sevenWeekRatesJa.length(); i++){
                                    listSevenWeekRates.add(sevenWeekRatesJa.optInt(i));
                                }
                                avgAccuracy = setLineChartData(listSevenWeekRates);
                            }

                            JSONObject studyHabit = info.optJSONObject("studyHabit");
                            // Rates arrive as fractions and are truncated to whole percents, e.g.
                            // 0.456 * 100 = 45.6 becomes 45.
                            int goodPosRate = (int) (studyHabit.optDouble("goodPosRate") * 100);
                            int badPosRate = (int) (studyHabit.optDouble("badPosRate") * 100);
                            int defeatRate = (int) (studyHabit.optDouble("defeatRate") * 100);
                            int studyScore = studyHabit.optInt("studyScore");

                            // The pie gets the same truncated percents that setInfo prints, so
                            // chart and labels agree.
                            setPieChartData(goodPosRate, badPosRate);
                            setInfo(ordersCount, mKeyPartCounts, lastTeacherWords,
                                    goodPosRate, badPosRate, defeatRate, studyScore, avgAccuracy);

                        } else {
                            CommonUtils.showToast(R.string.kk_loading_failed);
                        }
                    }
                } catch (Exception e) {
                    CommonUtils.showToast(R.string.kk_loading_failed);
                    Logger.d("StudentDetailFragement getStudentDetail Exception:" + e.getMessage());
                }
            }
        });
    }

    private void setInfo(int ordersCount, int keyPartCounts, String lastTeacherWords,
                         int goodPosRate, int badPosRate, int defeatRate, int studyScore,
                         int avgAccuracy) {
        String s = ordersCount + "份";
        // The span covers indices 0 to length-1, which is every character except the trailing unit
        // character; for "12份" only "12" is enlarged 1.5 times and coloured.
        mTvHomework.setText(CommonUtils.getSpannableString(s, 0, s.length() - 1,
                1.5f, CommonUtils.getColor(R.color.kk_student_homework), true));

        s = keyPartCounts + "题";
        mTvEmphasis.setText(CommonUtils.getSpannableString(s, 0, s.length() - 1,
                1.5f, CommonUtils.getColor(R.color.kk_emphasis_border), true));

        s = avgAccuracy + "%";
        mTvAvgAccuracy.setText(CommonUtils.getSpannableString(s, 0, s.length() - 1,
                1.5f, CommonUtils.getColor(R.color.kk_record_countdown), true));
        if(TextUtils.isEmpty(lastTeacherWords)) {
            mTvTeacherLeave.setText("暂无老师寄语");
        } else {
            mTvTeacherLeave.setText(lastTeacherWords);
        }

        // Concatenating with "" turns the int into text, so setText gets a CharSequence rather
        // than being handed an int.
        mTvScore.setText("" + studyScore);
        mTvWeekAvgAccuracy.setText(avgAccuracy + "%");
        mTvGoodPos.setText(goodPosRate + "%");
        mTvBadPos.setText(badPosRate + "%");
        // Called after both percentage texts are set, so the widths measured in the posted
        // runnables reflect the new values.
        setPost();
        mTvDefeat.setText("超过全国" +  defeatRate + "%同龄人");
    }

    private void setPost(){
        // Posting defers the width read until after the view has been laid out; reading getWidth()
        // directly here could still return the old or zero width.
        mTvGoodPos.post(new Runnable() {
            @Override
            public void run() {
                mTvGoodPosWidth = mTvGoodPos.getWidth();
                setViewMargin();
            }
        });
        mTvBadPos.post(new Runnable() {
            @Override
            public void run() {
                mTvBadPosWidth = mTvBadPos.getWidth();
                setViewMargin();
            }
        });
    }

    private void setViewMargin(){
        // Both runnables call this, but it acts only once both widths are known, so whichever
        // runnable runs second applies the margin. Example: good 120 px and bad 90 px give the bad
        // label a right margin of 30, so both labels end up the same overall width; equal widths
        // change nothing.
        if(mTvGoodPosWidth > 0 && mTvBadPosWidth > 0){
            if(mTvGoodPosWidth > mTvBadPosWidth){
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mTvBadPos.getLayoutParams();
                layoutParams.rightMargin = mTvGoodPosWidth - mTvBadPosWidth;
                mTvBadPos.requestLayout();
            } else if(mTvGoodPosWidth < mTvBadPosWidth){
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mTvGoodPos.getLayoutParams();
                layoutParams.rightMargin = mTvBadPosWidth - mTvGoodPosWidth;
                mTvGoodPos.requestLayout();
            }
        }
    }

    private int setLineChartData(List<Integer> sevenWeeksTickRate) {
        int average = 0;
        if(sevenWeeksTickRate.size() > 0){
            int count = 0;
            int countScore = 0;
            for(int i = 0; i < sevenWeeksTickRate.size(); i++){
                // Negative entries are left out of the average but still passed to the chart. For
                // [80, -1, 60], count is 2 and the sum is 140, giving 70.
                if(sevenWeeksTickRate.get(i) >= 0){
                    countScore += sevenWeeksTickRate.get(i);
                    count++;
                }
            }
            if(count > 0){
                // Integer division truncates, so [70, 75] averages to 72 rather than 72.5.
                average = countScore / count;
            }
            mLineChart.setData(sevenWeeksTickRate);
        }
        return average;
    }

    private void setPieChartData(int goodPosRate, int badPosRate) {
        // With both rates 0, the bad slice is set to 1 so the pie has a non-zero total and draws
        // as a full ring in the bad colour instead of nothing.
        if(goodPosRate == 0 && badPosRate == 0) {
            badPosRate = 1;
        }

        // Resets the viewport before new data is applied, since this runs again on every
        // successful load.
        mPieChartView.resetViewports();
        List<SliceValue> values = new ArrayList<SliceValue>();
        SliceValue sliceValue = new SliceValue(goodPosRate, CommonUtils.getColor(R.color.kk_record_countdown));
        values.add(sliceValue);
        sliceValue = new SliceValue(badPosRate, CommonUtils.getColor(R.color.kk_student_bad_pos));
        values.add(sliceValue);

        PieChartData pieChartData = new PieChartData();
        pieChartData.setHasLabels(false);
        pieChartData.setHasLabelsOnlyForSelected(false);
        pieChartData.setHasLabelsOutside(false);
        // The centre circle at 0.8 scale turns the pie into a ring whose thickness is 20% of the
        // radius.
        pieChartData.setHasCenterCircle(true);
        pieChartData.setValues(values);
        pieChartData.setSlicesSpacing(0);
        pieChartData.setCenterCircleScale(0.8f);

        mPieChartView.setPieChartData(pieChartData);
        // Fixes the start angle at 270 degrees, then disables rotation and value touch so the user
        // cannot spin the ring or select slices.
        mPieChartView.setChartRotation(270, true);
        mPieChartView.setChartRotationEnabled(false);
        mPieChartView.setValueTouchEnabled(false);
    }

}
