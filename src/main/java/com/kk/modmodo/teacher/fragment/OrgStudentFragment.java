/*
 * Shows a screen of student lists with a title, a back button, two tab headers and a ViewPager
 * whose two pages are OtherStudentFragment instances, the first built with false and the second
 * with true. Tab clicks and page swipes both go through tabClick, which stores the selected index
 * in the static mTabIndex and recolours the headers. Only clicks also move the pager. initView
 * must run after mViewFragment is inflated, because every view lookup reads from it.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 机构学生
 */
public class OrgStudentFragment extends BaseFragment implements View.OnClickListener {

    private TextView mTvTitle;//标题
    private ImageButton mIbBack;//返回
    /**
     * These three arrays run in parallel: index 0 is the "my" header and index 1 the "other"
     * header, and setTabColor walks them by the same index, so adding a tab means growing all
     * three arrays and the layout.
     */
    private LinearLayout[] mLlTabs = new LinearLayout[2];//标签
    private TextView[] mTvTabs = new TextView[2];//标签
    private View[] mViewTabs = new View[2];//标签
    private ViewPager mViewPager;
    private List<BaseFragment> mListFragment;//fragment列表
    /**
     * Static, so one selected index is shared by every instance and can be read without a
     * reference to this fragment.
     */
    public static int mTabIndex;//当前选择的Tab index
    private int mNum;//学生个数

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle bundle = getArguments();//获得参数
        if (bundle != null) {
            // With no arguments mNum stays 0, and a missing "data" key also gives 0 from getInt,
            // so setTitle shows the title without a count.
            mNum = bundle.getInt("data");
        }
        // Reset here because the static value outlives any earlier view of this fragment.
        mTabIndex = 0;
        mViewFragment = inflater.inflate(R.layout.kk_fragment_org_student, container, false);
        initView();//控件初始化
        return mViewFragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 控件初始化
     */
    private void initView() {
        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);
        mTvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);

        setTitle(mNum);
        mLlTabs[0] = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_my);
        mLlTabs[0].setOnClickListener(this);
        mLlTabs[1] = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_other);
        mLlTabs[1].setOnClickListener(this);

        mTvTabs[0] = (TextView) mViewFragment.findViewById(R.id.kk_tv_my);
        mTvTabs[1] = (TextView) mViewFragment.findViewById(R.id.kk_tv_other);

        mViewTabs[0] = mViewFragment.findViewById(R.id.kk_view_my);
        mViewTabs[1] = mViewFragment.findViewById(R.id.kk_view_other);

        mViewPager = (ViewPager) mViewFragment.findViewById(R.id.kk_viewpager);
        // The limit is 2 and there are only two pages, so neither child is torn down on swipe, and
        // its list is not fetched again.
        mViewPager.setOffscreenPageLimit(mLlTabs.length);
        mListFragment = new ArrayList<>();
        // Page 0 uses the default student endpoint; page 1 passes true, which switches that child
        // to its other endpoint.
        mListFragment.add(new OtherStudentFragment(false));
        mListFragment.add(new OtherStudentFragment(true));
        // The child fragment manager is used because the pages are nested inside this fragment.
        MyPageAdapter adapter = new MyPageAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);
        addOnPageChangeListener();
        // Selects tab 0 and moves the pager there, so the first header is highlighted before any
        // swipe.
        tabClick(0, true);
    }

    /**
     * 滑动监听
     */
    private void addOnPageChangeListener() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Passes false because the pager is already on this page, and a swipe needs only
                // the header state updated.
                tabClick(position, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (mLlTabs[0] == v) {
            tabClick(0, true);
        } else if (mLlTabs[1] == v) {
            tabClick(1, true);
        } else if (mIbBack == v) {
            // Back finishes the whole hosting activity rather than popping this fragment.
            getActivity().finish();
        }
    }

    /**
     * 设置标题
     *
     * @param studentNum 学生个数
     */
    private void setTitle(int studentNum) {
        String title = "机构学生";
        // For example, 12 gives "机构学生(12)", while 0 or a negative count leaves the bare title.
        if (studentNum > 0) {
            title = title + "(" + studentNum + ")";
        }
        mTvTitle.setText(title);
    }

    /**
     * 标签点击事件
     *
     * @param index          标签index
     * @param isSetCurrentItem 是否设置ViewPager当前页
     */
    private void tabClick(int index, boolean isSetCurrentItem) {
        mTabIndex = index;
        setTabColor(index);
        if (isSetCurrentItem) {
            mViewPager.setCurrentItem(index);
        }
    }

    /**
     * 设置标签颜色
     *
     * @param index 选择的标签index
     */
    private void setTabColor(int index) {
        for (int i = 0; i < mLlTabs.length; i++) {
            if (i == index) {
                // The selected header is disabled, so tapping it again does nothing.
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

    private class MyPageAdapter extends FragmentPagerAdapter {
        private MyPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count comes from mListFragment, which initView fills before it sets this
            // adapter on the pager.
            return mListFragment.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mListFragment.get(position);
        }
    }
}
