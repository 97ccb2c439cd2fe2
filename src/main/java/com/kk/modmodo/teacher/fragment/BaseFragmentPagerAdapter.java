/*
 * Feeds a ViewPager from a caller-owned list of fragments, one page per element in list order, and
 * makes every page rebuild on each data change.
 */
package com.kk.modmodo.teacher.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager的Fragment适配器
 */
public class BaseFragmentPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Held by reference, not copied, so the caller can change the list and then call
	 * notifyDataSetChanged.
	 */
	private List<BaseFragment> mListFragment;

	public BaseFragmentPagerAdapter(FragmentManager fm, List<BaseFragment> listFragment) {
		super(fm);
		mListFragment = listFragment;
	}

	@Override
	public Fragment getItem(int position) {
		return mListFragment.get(position);
	}

	@Override
	public int getCount() {
		// A null list counts as zero pages.
		return mListFragment == null ? 0 : mListFragment.size();
	}

	/**
	 * notifyDataSetChanged rebuilds every page's view, so the pages reload (e.g. after the
	 * subject is switched).
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
