/*
 * Builds the teacher's main screen: three tabs over a ViewPager of three child fragments, a link
 * to the sample screen, and, when the user's org id is nonzero, a subject switcher. Tab taps and
 * page swipes both go through tabClick, which stores the index in the static mTabIndex and
 * recolors the tabs; only taps move the pager. Tab captions show counts from CheckHomeworkManager,
 * set when the view is built and again when a message with what 1 reaches the static mHandler,
 * which exists only between onCreateView and onDestroyView. A subject switch posts the teacher id
 * and chosen subject, and on errorCode 0 updates the title, the stored user info and the pager
 * adapter.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.dialog.SubSwitchDialog;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.http.AsyncHttpResponseHandler;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.utils.MyAsyncHttpClient;
import com.kk.modmodo.teacher.utils.ToolToast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Static so other classes can post count refreshes here; it is null before onCreateView and
     * after onDestroyView, so anything posting to it has to handle null.
     */
    public static Handler mHandler;
    /**
     * Written only by tabClick and reset to 0 each time the view is created.
     */
    public static int mTabIndex = 0; // 三个tab 的索引（0，1，2）
    private ViewPager mViewPager;
    // 存放三个Fragment界面
    private List<BaseFragment> mListFragment;
    private BaseFragmentPagerAdapter pageAdapter;
    // tab
    private LinearLayout[] mLlTabs = new LinearLayout[3];
    private TextView mTvSample;
    private TextView mSwitchSubject;
    private TextView title;
    private TextView[] mTvTabs = new TextView[3];
    private View[] mViewTabs = new View[3];
    /**
     * A new dialog is built on every tap of the switcher; the request callbacks in switchSub
     * dismiss whichever one is current.
     */
    private SubSwitchDialog switchDialog;

    private int orgId;// 班级id
    private int tid;// 老师id
    /**
     * Currently selected subject; switchSub compares against it to skip a request for the same
     * subject, and updates it after a successful switch.
     */
    private int subjectIdDef;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reset so the static index agrees with the first tab that initView selects.
        mTabIndex = 0;
        orgId = PersonalManager.getInstance().getUserInfo().getOgnId();
        tid = PersonalManager.getInstance().getUserInfo().getId();
        subjectIdDef = PersonalManager.getInstance().getUserInfo().getSubjectId();
        mViewFragment = inflater.inflate(R.layout.kk_fragment_main, container, false);
        initView();

        // Published only after initView, so refresh messages always find the tab views already
        // bound.
        mHandler = mUiHandler;
        return mViewFragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so outside code stops reaching views of a layout that is being torn down.
        mHandler = null;
    }

    private void initView() {
        // tab
        mLlTabs[0] = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_waiting);
        mLlTabs[0].setOnClickListener(this);
        mLlTabs[1] = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_done);
        mLlTabs[1].setOnClickListener(this);
        mLlTabs[2] = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_recheck);
        mLlTabs[2].setOnClickListener(this);
        mTvTabs[0] = (TextView) mViewFragment.findViewById(R.id.kk_tv_waiting);
        mTvTabs[1] = (TextView) mViewFragment.findViewById(R.id.kk_tv_done);
        mTvTabs[2] = (TextView) mViewFragment.findViewById(R.id.kk_tv_recheck);
        mViewTabs[0] = mViewFragment.findViewById(R.id.kk_view_waiting);
        mViewTabs[1] = mViewFragment.findViewById(R.id.kk_view_done);
        mViewTabs[2] = mViewFragment.findViewById(R.id.kk_view_recheck);
        mTvSample = (TextView) mViewFragment.findViewById(R.id.kk_tv_sample);
        mTvSample.setOnClickListener(this);

        mSwitchSubject = (TextView) mViewFragment.findViewById(R.id.kk_tv_switch_subject);
        title = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
        mSwitchSubject.setOnClickListener(this);

        // viewpager
        mViewPager = (ViewPager) mViewFragment.findViewById(R.id.kk_viewpager);
        // The limit equals the tab count, so with three pages every page stays loaded and
        // switching tabs does not rebuild any of them.
        mViewPager.setOffscreenPageLimit(mLlTabs.length);
        mListFragment = new ArrayList<>();
        mListFragment.add(new MainSubOneFragment());
        mListFragment.add(new MainSubTwoFragment());
        mListFragment.add(new MainSubThreeFragment());

        // 创建一个Adapter，参数子Fragment的集合
        pageAdapter = new BaseFragmentPagerAdapter(getChildFragmentManager(), mListFragment);
        // 给ViewPager设置适配器
        mViewPager.setAdapter(pageAdapter);

        addOnPageChangeListener();

        // 默认定位到第一个tab
        tabClick(0, true);
        // In the else branch the waiting tab is not updated, so it keeps the caption from the
        // layout.
        if (CheckHomeworkManager.getInstance().isGetHeadlineDataSucc()) { // 通过服务器获取数量标识
            setFuheNum(CheckHomeworkManager.getInstance().getFuheCount());
            setUnFinishedNum(CheckHomeworkManager.getInstance().getUnfinishedCount());
            setPublicNum(CheckHomeworkManager.getInstance().getPublicCount());
        } else {// 没有通过作业列表获取复批数量和点评数量
            setFuheNum(CheckHomeworkManager.getInstance().getFuheNum(CheckHomeworkManager.getInstance().getListFuhe()));
            setPublicNum(CheckHomeworkManager.getInstance()
                    .getPublicNum(CheckHomeworkManager.getInstance().getListPublic()));
        }
        // 供学服务
        if (orgId != 0) {
            // The switcher and title are only touched when orgId is nonzero; a subject id outside
            // 1 to 3 leaves the layout's title.
            mSwitchSubject.setVisibility(View.VISIBLE);
            if (subjectIdDef == 1) {
                title.setText("语文作业");
            } else if (subjectIdDef == 2) {
                title.setText("数学作业");
            } else if (subjectIdDef == 3) {
                title.setText("英语作业");
            }
        }

    }

    private void addOnPageChangeListener() {
        // 监听页面的选中
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // Passes false because the pager has already moved; this also runs after a tab
                // tap's setCurrentItem, which just recolors the same tab again.
                tabClick(arg0, false);

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity, and each tab maps to its page index.
        if (mLlTabs[0] == v) {
            tabClick(0, true);
        } else if (mLlTabs[1] == v) {
            tabClick(1, true);
        } else if (mLlTabs[2] == v) {
            tabClick(2, true);
        } else if (mTvSample == v) {
            ActivityControl.getInstance().startCourseFragmentActivity(getActivity());
        } else if (mSwitchSubject == v) {
            switchDialog = new SubSwitchDialog(getContext());
            // The three dialog choices map to subject ids 1, 2 and 3, the same ids used for the
            // title in initView.
            switchDialog.setClickListener(new SubSwitchDialog.OnClickListener() {

                @Override
				public void ch() {
                    switchSub(1);

                }

                @Override
				public void ma() {
                    switchSub(2);
                }

                @Override
				public void en() {
                    switchSub(3);
                }

            });
            switchDialog.show();
        }
    }

    private void switchSub(final int subjectId) {
        // Picking the subject already in use closes the dialog without any request.
        if (subjectId == subjectIdDef) {
            switchDialog.dismiss();
        } else {
            RequestParams params = new RequestParams();
            params.put("tid", tid);
            params.put("subjId", subjectId);
            MyAsyncHttpClient.getClient().post("https://api.example/kkServer20/teacher/switchSubj", params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (responseBody != null) {
                        // The body is decoded with the platform default charset.
                        String content = new String(responseBody);
                        Logger.i(" SwitchSubject:" + content);
                        JSONObject json = null;
                        try {
                            // A parse failure leaves json null, which falls through to the failure
                            // toast below.
                            json = new JSONObject(content);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // org.json's optInt returns 0 when the key is missing, so a body of {}
                        // counts as success while {"errorCode":5} shows the failure toast.
                        if (json != null && json.optInt("errorCode") == 0) {
                            if (json.optInt("errorCode") == 0) {
                                if (subjectId == 1) {
                                    subjectIdDef = 1;
                                    title.setText("语文作业");
                                    PersonalManager.getInstance().getUserInfo().setSubjectId(1);
                                } else if (subjectId == 2) {
                                    subjectIdDef = 2;
                                    title.setText("数学作业");
                                    PersonalManager.getInstance().getUserInfo().setSubjectId(2);

                                } else if (subjectId == 3) {
                                    subjectIdDef = 3;
                                    title.setText("英语作业");
                                    PersonalManager.getInstance().getUserInfo().setSubjectId(3);

                                }
                            }
                            // Asks the adapter to refresh its pages for the new subject; which
                            // pages are rebuilt depends on BaseFragmentPagerAdapter.
                            pageAdapter.notifyDataSetChanged();
                            switchDialog.dismiss();

                        } else {
                            ToolToast.showShort("切换失败");
                            switchDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Every failure shows a toast and closes the dialog; the body is logged when
                    // present.
                    ToolToast.showShort("切换失败");
                    switchDialog.dismiss();
                    if (responseBody != null) {
                        String content = new String(responseBody);
                        Logger.i(" SwitchSubject:" + content);
                    }
                }
            });
        }

    }

    /**
     * isSetCurrentItem is true for taps and the initial selection, and false when the pager itself
     * reported the page change.
     */
    private void tabClick(int index, boolean isSetCurrentItem) {
        mTabIndex = index;
        setTabColor(index);
        if (isSetCurrentItem) { // 只有在点击底部tab时，才让viewpager滚动
            mViewPager.setCurrentItem(index);
        }
    }

    /**
     * 设置tab的颜色
     *
     * @param index
     */
    private void setTabColor(int index) {
        // The selected tab is disabled, so tapping it again fires no click; every other tab is
        // re-enabled and given the unselected colors.
        for (int i = 0; i < mLlTabs.length; i++) {
            if (i == index) {
                mLlTabs[i].setEnabled(false);
                mViewTabs[i].setBackgroundColor(CommonUtils.getColor(R.color.kk_main_tab_checked_opacity));
                mTvTabs[i].setTextColor(CommonUtils.getColor(R.color.kk_main_tab_checked));
            } else {
                mLlTabs[i].setEnabled(true);
                mViewTabs[i].setBackgroundColor(CommonUtils.getColor(R.color.kk_white));
                mTvTabs[i].setTextColor(CommonUtils.getColor(R.color.kk_highlight_date));
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * messages run on that thread.
     */
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1 refreshes all three captions from the server-provided counts rather
                // than from the homework lists.
                case 1:
                    setFuheNum(CheckHomeworkManager.getInstance().getFuheCount());
                    setUnFinishedNum(CheckHomeworkManager.getInstance().getUnfinishedCount());
                    setPublicNum(CheckHomeworkManager.getInstance().getPublicCount());
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * The count is appended only when it is positive and either status is 4 with assess 2, or
     * orgId is nonzero; otherwise the plain caption is shown.
     */
    public void setUnFinishedNum(int count) {
        String text1 = "待批改作业";

        if (count > 0) {
            if (PersonalManager.getInstance().getStatus() == 4 && PersonalManager.getInstance().getAssess() == 2) {
                mTvTabs[0].setText(text1 + "(" + count + ")");
            } else {

                mTvTabs[0].setText(text1);
            }
            // This check runs last, so a nonzero orgId overrides the plain caption set just above:
            // count 3 with status 1 and orgId 5 still shows "(3)".
            if (orgId != 0) {
                mTvTabs[0].setText(text1 + "(" + count + ")");
            }
        } else {

            mTvTabs[0].setText(text1);
        }
    }

    /**
     * Same display rules as setUnFinishedNum, applied to the third tab and a caption from string
     * resources.
     */
    public void setFuheNum(int count) {
        String text = CommonUtils.getString(R.string.kk_main_homework_recheck);
        if (count > 0) {
            if (PersonalManager.getInstance().getStatus() == 4 && PersonalManager.getInstance().getAssess() == 2) {
                mTvTabs[2].setText(text + "(" + count + ")");
            } else {
                mTvTabs[2].setText(text);

            }
            // As in setUnFinishedNum, a nonzero orgId overrides the plain caption chosen above.
            if (orgId != 0) {
                mTvTabs[2].setText(text + "(" + count + ")");
            }
        } else {

            mTvTabs[2].setText(text);
        }
    }

    /**
     * Same rules on the second tab, except that a hidden or non-positive count shows "(0)" instead
     * of no number.
     */
    public void setPublicNum(int count) {
        String text = CommonUtils.getString(R.string.kk_main_homework_public);
        if (count > 0) {
            if (PersonalManager.getInstance().getStatus() == 4 && PersonalManager.getInstance().getAssess() == 2) {
                mTvTabs[1].setText(text + "(" + count + ")");
            } else {
                // For example, count 4 with status other than 4 and orgId 0 shows the caption plus
                // "(0)", not the real count.
                mTvTabs[1].setText(text + "(0)");

            }
            if (orgId != 0) {
                mTvTabs[1].setText(text + "(" + count + ")");
            }
        } else {

            mTvTabs[1].setText(text + "(0)");
        }

    }

}
