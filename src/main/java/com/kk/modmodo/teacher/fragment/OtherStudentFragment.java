/*
 * Fetches the logged-in teacher's students from one of two endpoints and shows them in a ListView,
 * or shows a prompt panel for loading, no network, load failure or no students. The constructor
 * flag picks the endpoint template, and onCreateView applies it before checkNetwork starts the
 * request. Each response is parsed in getStudentInfos and handed to setAdapter, which either fills
 * the list or calls noData. Tapping an enabled prompt retries through checkNetwork, and tapping a
 * row opens the detail screen for that UserInfo.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.MyStudentAdapter;
import com.kk.modmodo.teacher.bean.UserInfo;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 学生列表
 */
@SuppressLint("ValidFragment")
public class OtherStudentFragment extends BaseFragment implements View.OnClickListener {
    private LinearLayout mLlPrompt;
    private ListView mLvReport;
    private ImageView mIvPrompt;
    private TextView mTvPrompt;
    private MyStudentAdapter myStudentAdapter;
    /**
     * This template has one %s, which getStudentInfos fills with the teacher id; onCreateView
     * replaces it when OtherStudentUrl is true.
     */
    private String urlDef="https://server.example/kkServer20/teacher/%s/students";
    private boolean OtherStudentUrl;


    /**
     * The flag is kept in a field rather than in the arguments bundle, and onCreateView reads it.
     */
    public OtherStudentFragment(boolean OtherStudentUrl) {
        this.OtherStudentUrl = OtherStudentUrl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mViewFragment = inflater.inflate(R.layout.kk_fragment_other_student, container, false);
        // The template is swapped before checkNetwork, so the first request already uses the
        // chosen endpoint.
        if (OtherStudentUrl){
            urlDef="https://server.example/kkServer20/teacher/%s/allotherstudents";
        }
        initView();//控件初始化
        checkNetwork();//检查网络
        return mViewFragment;//返回视图
    }

    /**
     * 检查网络
     */
    private void checkNetwork() {
        if (CommonUtils.isNetworkAvailable()) {//检查网络是否可用
            getStudentInfos();//可用，请求数据
        } else {
            // The prompt is enabled here, so tapping it calls onClick and then checkNetwork to
            // retry.
            noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);//不可用 ，提示无网络
        }
    }

    private void initView() {
        mLvReport = (ListView) mViewFragment.findViewById(R.id.kk_lv_report);
        setOnItemClickListener();
        mLlPrompt = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_prompt);
        mLlPrompt.setOnClickListener(this);
        mIvPrompt = (ImageView) mViewFragment.findViewById(R.id.kk_iv_prompt);
        mTvPrompt = (TextView) mViewFragment.findViewById(R.id.kk_tv_prompt);
    }

    /**
     * 设置监听器
     */
    private void setOnItemClickListener() {
        mLvReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // myStudentAdapter is assigned only when setAdapter gets a non-empty list, which
                // is also the only case that makes the list visible.
                UserInfo item = (UserInfo) myStudentAdapter.getItem(position);//返回列表当前选择对象
                ActivityControl.getInstance().startStudentDetailActivity(getActivity(), item);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == mLlPrompt) {
            checkNetwork();//检查网络
        }
    }

    /**
     * 获取学生列表
     */
    private void getStudentInfos() {
        // The loading prompt is disabled, so taps cannot send a second request while this one is
        // pending.
        noData(R.string.kk_loading, 0, false, false);//正在加载
        int tid= PersonalManager.getInstance().getUserInfo().getId();
        // For example, id 57 with the default template gives a path ending in
        // "/teacher/57/students".
        String url=String.format(urlDef,tid);
        HttpControl.getInstance().requestJson(url,new HttpControl.JsonResponseListener() {//请求数据
            @Override
            public void onResult(int statusCode, JSONObject jsonObject) {
                // Drops the response if the page is finishing, so the views are not touched.
                if (isFinishing()) {//页面是否销毁
                    return;
                }
                try {
                    // A missing errorCode reads as -1 and is treated like any non-zero code, which
                    // shows the load-failure prompt.
                    if (jsonObject.optInt("errorCode", -1) == 0) {
                        // If "content" or "kids" is missing, a null is dereferenced here; the
                        // resulting exception is caught below and reported as a failure.
                        JSONArray ja = jsonObject.optJSONObject("content").optJSONArray("kids");//解析json
                        List<UserInfo> list = new ArrayList<>();
                        for (int i = 0; i < ja.length(); i++) {
                            UserInfo item = new UserInfo();
                            JSONObject jsonItem = ja.getJSONObject(i);
                            // The daysLeft value is stored in the status field of the UserInfo.
                            item.setStatus(jsonItem.optInt("daysLeft"));

                            JSONObject jsonChild = jsonItem.optJSONObject("kid");
                            // Both the id and the parentId are taken from the kid's parentId.
                            item.setId(jsonChild.optInt("parentId"));
                            item.setAvatar(jsonChild.optString("avatar"));
                            item.setLastName(jsonChild.optString("lastName"));
                            item.setFirstName(jsonChild.optString("firstName"));
                            item.setProvince(jsonChild.optString("province"));
                            item.setCity(jsonChild.optString("city"));
                            item.setParentId(jsonChild.optInt("parentId"));
                            item.setTextbook(CommonUtils.getTextbook(jsonChild.optString("txBooks"), jsonChild.optString("textbook")));
                            item.setGrade(PersonalManager.getInstance().gradeInt2Str(jsonChild.optInt("grade")));
                            list.add(item);
                        }
                        setAdapter(list);
                    } else {
                        setAdapter(null);
                    }
                } catch (Exception e) {
                    // A parse error in any entry discards the whole list, so partial results are
                    // never shown.
                    Logger.d("ReportFragment getUnFinishedData Exception:" + e.getMessage());
                    setAdapter(null);
                }
            }
        });
    }

    /*
    加载失败
     */
    private void loadFail() {
        noData(R.string.kk_net_error1, R.drawable.kk_no_net, true, true);//提示加载失败
    }

    /**
     * list填充数据
     *
     * @param list List<UserInfo> 实体列表
     */
    private void setAdapter(List<UserInfo> list) {
        // There are three outcomes: a non-empty list is shown; null means failure and shows a
        // tappable retry prompt; an empty list shows the "no student" message, also tappable to
        // reload.
        if (list != null && list.size() > 0) {
            mLvReport.setVisibility(View.VISIBLE);
            mLlPrompt.setVisibility(View.GONE);
            myStudentAdapter = new MyStudentAdapter(getActivity(), list);
            mLvReport.setAdapter(myStudentAdapter);
        } else if (list == null) {
            loadFail();//加载失败
        } else {
            // The image id 0 is never applied, because imgShow is false.
            noData(R.string.kk_no_student, 0, false, true);//没有数据
        }
    }

    /*
    显示提示信息
     */
    private void noData(int strId, int imgId, boolean imgShow, boolean enabled) {
        // This hides the list and shows the prompt with the given text, sets the image only when
        // imgShow is true, and uses enabled to decide whether a tap retries.
        mLvReport.setVisibility(View.GONE);
        mLlPrompt.setVisibility(View.VISIBLE);
        mLlPrompt.setEnabled(enabled);
        mTvPrompt.setText(strId);
        if (imgShow) {
            mIvPrompt.setVisibility(View.VISIBLE);
            mIvPrompt.setImageResource(imgId);
        } else {
            // INVISIBLE keeps the image's layout space, so the text does not shift between prompt
            // states.
            mIvPrompt.setVisibility(View.INVISIBLE);
        }
    }
}
