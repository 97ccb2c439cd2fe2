/*
 * Hosts the teacher app's main screen: four bottom tabs switch fragments, and an online/offline
 * toggle reports the teacher's status to the server. onCreate builds the views, selects tab 0,
 * loads the fragment named in the launching intent, and then starts the update check, the
 * permission requests and the micro-lesson lookup. The static mHandler exposes the UI handler so
 * that message 1 refreshes the new-message badge. Back must be pressed twice within 1500 ms to log
 * out and finish.
 */
package com.kk.modmodo.teacher.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.UICheckUpdateCallback;
import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
import com.kk.modmodo.teacher.dialog.VideoPreDialog;
import com.kk.modmodo.teacher.fragment.BaseFragment;
import com.kk.modmodo.teacher.fragment.ExcellentHomeworkFragment;
import com.kk.modmodo.teacher.fragment.MainFragment;
import com.kk.modmodo.teacher.fragment.PersonalFragment;
import com.kk.modmodo.teacher.fragment.ReportFragment;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.personal.http.AsyncHttpResponseHandler;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;
import com.kk.modmodo.teacher.utils.GlobalHandler;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.utils.MyAsyncHttpClient;
import com.kk.modmodo.teacher.widget.RealShowDialog;
import com.kk.modmodo.teacher.widget.VideoPreViewPresenter;
import com.umeng.socialize.UMShareAPI;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the click listener for every tab and the online bar, and also serves as the
 * RealShowDialog passed to the presenter and as the button listener of the video preview dialog.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, RealShowDialog, VideoPreDialog.OnButtonClickListener {
    //底部导航栏
    private RelativeLayout[] mRlTabs = new RelativeLayout[4];
    /**
     * Built once in onCreate and reused on every switch to their tab, while tab 0 creates a new
     * MainFragment on each switch; they are still null during the first onClick from onCreate,
     * which only takes the tab 0 path.
     */
    private BaseFragment mReportFragment;
    private BaseFragment mPersonalFragment;
    private BaseFragment mExcellentHomeworkFragment;
    /**
     * Indexes 0 to 3 of mRlTabs, mIvTabs, mTvTabs, mIdResN and mIdResP all refer to the same tab,
     * in the order homework, report, excellent, personal.
     */
    private ImageView[] mIvTabs = new ImageView[4];
    private RelativeLayout kk_rl_online;
    //在线离线
    private TextView kk_online, kk_tv_online;
    /**
     * Unselected icons; setTabStatus uses mIdResP[i] instead for the selected tab.
     */
    private int[] mIdResN = new int[]{R.drawable.kk_main_homework_n, R.drawable.kk_main_report_n,
            R.drawable.kk_main_excellent_homework_n, R.drawable.kk_main_personal_n};
    private int[] mIdResP = new int[]{R.drawable.kk_main_homework_p, R.drawable.kk_main_report_p,
            R.drawable.kk_main_excellent_homework, R.drawable.kk_main_personal_p};
    private TextView[] mTvTabs = new TextView[4];
    /**
     * Read only in onCreate, to pick the tab that is selected first; each tab branch of onClick
     * overwrites it.
     */
    private int mTabFlag = 0;  //默认显示标签
    /**
     * Lets the first tab 0 click from onCreate skip the fragment change, because onCreate then
     * loads the fragment named in the intent.
     */
    private boolean isFirstEnter = true;
    /**
     * Set by the first back press and cleared 1500 ms later, so only a second press inside that
     * window exits.
     */
    private boolean isExit = false;    //判定用户是否多次连击返回键退出应用

    /**
     * Holds mUiHandler between onCreate and onDestroy; it is null before and after, so senders
     * must check for null.
     */
    public static Handler mHandler;

    private boolean mShowGuide;//是否显示出引导页
    private View mViewNewMsg;//是否有新消息

    private VideoPreDialog videoPreDialog;

    /**
     * Starts false. A click on the online bar sends offline 0 while it is false and offline 1
     * while it is true, and only a successful response flips it.
     */
    private boolean onlineFlag; //true为离线，false为上线

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kk_activity_main);
        initView();
        //初始化预览视屏的dialog
        videoPreDialog = new VideoPreDialog(this);
        videoPreDialog.setOnButtonClickListener(this);
        //初始化Fragment
        onClick(mRlTabs[mTabFlag]);
        // Guarantees a non-null Bundle for changeFragment even when the intent carries no extras.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null)
            bundle = new Bundle();
        // The intent's "fragmentName" extra decides which fragment replaces the tab 0 content on
        // launch.
        BaseFragment mBaseFragment = FragmentControl.getInstance().getBaseFragment(getIntent().getStringExtra("fragmentName"));
        FragmentControl.getInstance().changeFragment(this, mBaseFragment, false, bundle, false);

        mReportFragment = new ReportFragment();
        mPersonalFragment = new PersonalFragment();
        mExcellentHomeworkFragment = new ExcellentHomeworkFragment();
        // Published only after the views exist, so a message 1 can always reach mViewNewMsg.
        mHandler = mUiHandler;
        //查询是否有订单
        Logger.e("getAssess teacher()     " + PersonalManager.getInstance().getAssess() + "   PersonalManager.getInstance().getStatus()    " + PersonalManager.getInstance().getStatus());
        // When both this status and assess pair match and orgId is non-zero, getWorkingOnOrder is
        // called twice.
        if (PersonalManager.getInstance().getStatus() == 4 && PersonalManager.getInstance().getAssess() == 2) {
            CheckHomeworkManager.getInstance().getWorkingOnOrder();
        }

        int orgId = PersonalManager.getInstance().getUserInfo().getOgnId();
        // A non-zero orgId marks an organization teacher; only then is the online bar made visible
        // here, and the current order is fetched.
        if (orgId != 0) {
            kk_rl_online.setVisibility(View.VISIBLE);
            CheckHomeworkManager.getInstance().getWorkingOnOrder();
        }
        Logger.i("机构老师标识orgId: " + orgId);

        updateApp();
        initShare();
        initCheckVideoKnowledge();

    }

    private void updateApp() {
        // The update SDK runs its own UI; these callbacks only log when the check completes, and
        // do nothing when no update exists.
        BDAutoUpdateSDK.uiUpdateAction(this, new UICheckUpdateCallback() {
            @Override
            public void onCheckComplete() {
                Logger.i("开始更新");
            }
            @Override
            public void onNoUpdateFound() {

            }
        }, true);
    }


    /**
     * 查询是否有可视化微课
     */
    private void initCheckVideoKnowledge() {
        // Returns the list of teacher ids that have micro-lessons; the current teacher is matched
        // against it below.
        String url = "https://server.example/kkServer20/homework/teacher/0/weike/tids";
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int errorCode, JSONObject json) {
                // The loading indicator is closed whatever the outcome, including a null json.
                CommonUtils.closeLoading();
                // The -1 default makes a response without errorCode count as a failure.
                if (json != null && json.optInt("errorCode", -1) == 0) {
                    JSONObject content = json.optJSONObject("content");
                    JSONArray jaResult = content.optJSONArray("result");
                    int teacherId = PersonalManager.getInstance().getUserInfo().getId();
                    // For example, with result [12, 57] and teacher id 57, the second element
                    // matches, the flag is set and the loop stops. Nothing here ever sets the flag
                    // back to false.
                    for (int i = 0; i < jaResult.length(); i++) {
                        if (jaResult.optInt(i) == teacherId) {
                            PersonalManager.getInstance().CheckVideoKnowledgeFlag = true;
                            return;
                        }
                    }
                }

            }
        });
    }

    /**
     * 初始化第三方分享
     */
    private void initShare() {
        // WRITE_EXTERNAL_STORAGE appears twice, so when it is not granted it is added to the
        // request twice.
        String[] mPermissionList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                , Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_LOGS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.SET_DEBUG_APP, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.GET_ACCOUNTS};

        // Below API 23 permissions are granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> missing = new ArrayList<String>();
            for (int i = 0; i < mPermissionList.length; i++) {
                int checkId = ContextCompat.checkSelfPermission(this, mPermissionList[i]);

                if (checkId != PackageManager.PERMISSION_GRANTED) {
                    missing.add(mPermissionList[i]);
                }
            }
            if (!missing.isEmpty()) {
                // The missing permissions are requested together under request code 123;
                // the results are not inspected.
                ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), 123);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the share SDK keep its pending state across recreation of the activity.
        UMShareAPI.get(this).onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference so that it no longer points at this destroyed activity's
        // handler.
        mHandler = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the badge flag on every return to the foreground, as well as when message 1
        // arrives.
        refreshNewMsgStatus();

    }

    private boolean isFirstHasFocus = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // View sizes are only reliable once the window has focus, so the exercise view height is
        // measured then, and only on the first gain of focus.
        if (isFirstHasFocus && hasFocus) {
            isFirstHasFocus = false;
            ToHighlightManager.getInstance().initExercisesViewHeight(this);
        }
    }

    /** 初始化View* */
    private void initView() {
        //初始化底部可用
        kk_rl_online = (RelativeLayout) findViewById(R.id.kk_rl_online);
        kk_rl_online.setOnClickListener(this);

        kk_online = (TextView) findViewById(R.id.kk_online);
        kk_tv_online = (TextView) findViewById(R.id.kk_tv_online);

        mRlTabs[0] = (RelativeLayout) findViewById(R.id.kk_rl_homework);
        mRlTabs[0].setOnClickListener(this);
        mIvTabs[0] = (ImageView) findViewById(R.id.kk_iv_homework);
        mTvTabs[0] = (TextView) findViewById(R.id.kk_tv_homework);

        mRlTabs[1] = (RelativeLayout) findViewById(R.id.kk_rl_report);
        mRlTabs[1].setOnClickListener(this);
        mIvTabs[1] = (ImageView) findViewById(R.id.kk_iv_report);
        mTvTabs[1] = (TextView) findViewById(R.id.kk_tv_report);

        mRlTabs[2] = (RelativeLayout) findViewById(R.id.kk_rl_excellent);
        mRlTabs[2].setOnClickListener(this);
        mIvTabs[2] = (ImageView) findViewById(R.id.kk_iv_excellent);
        mTvTabs[2] = (TextView) findViewById(R.id.kk_tv_excellent);

        mRlTabs[3] = (RelativeLayout) findViewById(R.id.kk_rl_personal);
        mRlTabs[3].setOnClickListener(this);
        mIvTabs[3] = (ImageView) findViewById(R.id.kk_iv_personal);
        mTvTabs[3] = (TextView) findViewById(R.id.kk_tv_personal);

        mViewNewMsg = findViewById(R.id.kk_view_new_message);
    }

    /** 处理底部菜单切换及为标签添加监听器* */
    @Override
    public void onClick(View v) {
        if (v == mRlTabs[0]) {
            // If the "showGuideViedo" preference is false, the guide dialog is requested on every
            // tab 0 click, including the first one from onCreate.
            mShowGuide = SharedPreferencesHelper.getInstance().getBoolean("showGuideViedo");
            if (!mShowGuide)
                presenter.showDialog();
            mTabFlag = 0;
            setTabStatus(v);
            //是否首次进入应用
            if (!isFirstEnter)
                FragmentControl.getInstance().changeFragment(this, new MainFragment(), false, null, false);
            isFirstEnter = false;
        } else if (v == mRlTabs[1]) {
            mTabFlag = 1;
            setTabStatus(v);
            FragmentControl.getInstance().changeFragment(this, mReportFragment, false, null, false);
        } else if (v == mRlTabs[2]) {
            mTabFlag = 2;
            setTabStatus(v);
            FragmentControl.getInstance().changeFragment(this, mExcellentHomeworkFragment, false, null, false);
        } else if (v == mRlTabs[3]) {
            mTabFlag = 3;
            setTabStatus(v);
            FragmentControl.getInstance().changeFragment(this, mPersonalFragment, false, null, false);
        } else if (v == kk_rl_online) {
            // For example, with onlineFlag false the bar sends offline 0; on success the flag
            // becomes true and the next click sends offline 1.
            if (onlineFlag) lineStatus(1);
            else lineStatus(0);

        }
    }

    /**
     * Posts tid and offline to the server, and changes the bar's label, background and flag only
     * after the server confirms.
     */
    private void lineStatus(final int offline) {
        int tid = PersonalManager.getInstance().getUserInfo().getId();
        RequestParams params = new RequestParams();
        params.put("tid", tid);
        params.put("offline", offline);
        MyAsyncHttpClient.getClient().post("https://server.example/kkServer20/teacher/offline/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    String content = new String(responseBody);
                    try {
                        JSONObject json = new JSONObject(content);
                        // optInt without a default returns 0 for a missing key, so a body with a
                        // content object but no errorCode is treated as success.
                        if (json.optInt("errorCode") == 0 && json.optJSONObject("content") != null) {
                            Logger.i(" 上下线  :" + json.toString());
                            // offline 1 clears onlineFlag and shows the first label pair, and
                            // offline 0 sets it and shows the second, so the next click sends the
                            // opposite value.
                            if (offline == 1) {
                                onlineFlag = false;
                                kk_online.setBackground(getResources().getDrawable(R.drawable.bottom_bg_line));
                                kk_online.setText("在线");
                                kk_tv_online.setText("点击下线");
                                loadAnimation();
                            } else {
                                onlineFlag = true;
                                kk_online.setBackground(getResources().getDrawable(R.drawable.bottom_bg));
                                kk_online.setText("离线");
                                kk_tv_online.setText("点击上线");
                                loadAnimation();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure only the body is logged; the flag and labels stay as they were, so
                // the user can simply tap again.
                if (responseBody != null)
                    Logger.i(" 上下线  :" + new String(responseBody).toString());

            }
        });
    }

    private void loadAnimation() {
        // Scales from 0.8 to 1.1 about the view's centre, with a bounce over 700 ms, to draw
        // attention to the changed status.
        ScaleAnimation mScaleAnim = new ScaleAnimation(0.8f,1.1f,0.8f,1.1f, ScaleAnimation.RELATIVE_TO_SELF,0.5f,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
        mScaleAnim.setInterpolator(new BounceInterpolator());
        mScaleAnim.setDuration(700);
        kk_online.startAnimation(mScaleAnim);

    }

    private void setTabStatus(View view) {
        // For example, with view equal to mRlTabs[2], tab 2 is disabled and coloured as checked
        // while tabs 0, 1 and 3 are re-enabled; because a disabled view gets no clicks, tapping
        // the current tab again does nothing.
        for (int i = 0; i < mRlTabs.length; i++) {
            if (view == mRlTabs[i]) {
                mRlTabs[i].setEnabled(false);
                mTvTabs[i].setTextColor(CommonUtils.getColor(R.color.kk_main_tab_checked));
                mIvTabs[i].setImageResource(mIdResP[i]);
            } else {
                mRlTabs[i].setEnabled(true);
                mTvTabs[i].setTextColor(CommonUtils.getColor(R.color.kk_main_tab_default));
                mIvTabs[i].setImageResource(mIdResN[i]);
            }
        }
    }

    //处理用户多次连击返回键退出应用的问题
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // A repeat count of 0 ignores auto-repeat from a held key, so holding back cannot trigger
        // both presses.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // The first press returns true to consume the event, so the activity stays open.
            if (!isExit) {
                isExit = true;
                CommonUtils.showToast(R.string.kk_main_exit);
                GlobalHandler.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isExit = false;
                    }
                }, 1500);
                return result;
            } else if (isExit) {
                //退出应用
                CheckHomeworkManager.getInstance().deleteDirectory();
                PersonalManager.getInstance().logout(false);
                finish();
            }
        }
        result = super.onKeyDown(keyCode, event);
        return result;
    }

    /**
     * Only what == 1 has an action; other codes are ignored.
     */
    private Handler mUiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //刷新未读消息状态
                case 1:
                    refreshNewMsgStatus();
                    break;
                default:
                    break;
            }
        }
    };

    /** 显示或隐藏新消息标签* */
    private void refreshNewMsgStatus() {
        // The "chatStatus" preference drives the badge; INVISIBLE rather than GONE keeps the tab
        // layout unchanged.
        boolean chatStatus = SharedPreferencesHelper.getInstance().getBoolean("chatStatus");
        if (chatStatus)
            mViewNewMsg.setVisibility(View.VISIBLE);
        else
            mViewNewMsg.setVisibility(View.INVISIBLE);
    }

    /**
     * Initialized when the activity is constructed, before onCreate, with this activity as its
     * RealShowDialog, so onClick can use it from the first call.
     */
    private VideoPreViewPresenter presenter = new VideoPreViewPresenter(this);

    @Override
    public void showDialog() {
        videoPreDialog.show();
    }

    @Override
    public void show() {
        ActivityControl.getInstance().startVideoShowActivity(MainActivity.this);
    }

}
