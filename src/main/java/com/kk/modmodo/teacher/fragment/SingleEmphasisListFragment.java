/*
 * Shows the emphasis items held by the ToHighlightManager singleton and keeps other screens in
 * step when one is removed or edited. Other code reaches this screen through the static mHandler,
 * which points at mUiHandler only while the view exists. Each message changes the shared list and
 * rebuilds the adapter from it. It then forwards the change to ShowToHighlightFragment and
 * SelectEmphasisFragment through their static handlers. The scroll position captured on idle is
 * restored on every rebuild, so the list does not jump back to the top.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.SingleEmphasisListAdapter;
import com.kk.modmodo.teacher.bean.EmphasisItem;
import com.kk.modmodo.teacher.personal.ToHighlightManager;

import java.util.List;

@SuppressLint({"HandlerLeak", "UseSparseArrays"})
public class SingleEmphasisListFragment extends BaseFragment implements View.OnClickListener {
	// Entry point for other classes to post messages here; it is set in onCreateView and cleared
	// in onDestroyView, so senders must check it for null first.
	public static Handler mHandler;
	
	private ImageButton mIbBack;
	private ListView mLvKnowledge;
	private TextView mTvHint;
	// Updated only when scrolling stops and passed to setSelectionFromTop whenever the adapter is
	// replaced. Both are 0 until the first scroll.
	private int mFirstVisiblePosition;
	private int mScrollTop;
	private String mTextbook;
	
	// Read from the "data1" argument and handed to every new adapter; it stays false when no
	// arguments are given.
	private boolean isEditEmphasis;
	
	private Handler mUiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Removal: the item is taken out of the shared list before the adapter is rebuilt, so
			// the rebuilt list no longer shows it. ShowToHighlightFragment then gets what=2 with
			// the item's id and page index, and SelectEmphasisFragment gets the item itself with
			// what=1.
			case 1:
				EmphasisItem item = (EmphasisItem) msg.obj;
				ToHighlightManager.getInstance().getListEmphasis().remove(item);
				
				setAdapter(ToHighlightManager.getInstance().getListEmphasis());
				
				sendMyMessage(item.getId(), item.getPageIndex());
				
				sendMessageToSelectEmphasis(item, 1);
				break;

			// Edit: the incoming item is matched against the shared list by id, and
			// updateEmphasisItem receives the incoming item and the matching list entry. If no id
			// matches, nothing is refreshed or forwarded.
			case 2:
				EmphasisItem ei = (EmphasisItem) msg.obj;
				List<EmphasisItem> list = ToHighlightManager.getInstance().getListEmphasis();
				boolean isRefreshAdapter = false;
				for (EmphasisItem eItem : list) {
					if (ei.getId() == eItem.getId()) {
						ToHighlightManager.getInstance().updateEmphasisItem(ei, eItem);
						isRefreshAdapter = true;
						break;
					}
				}
				if (isRefreshAdapter) {
					setAdapter(ToHighlightManager.getInstance().getListEmphasis());
					sendMessageToSelectEmphasis(ei, 2);
				}
				break;
			}
		}
		
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			isEditEmphasis = bundle.getBoolean("data1");
			mTextbook = bundle.getString("data2");
		}
		mViewFragment = inflater.inflate(R.layout.kk_fragment_single_emphasis_list, container, false);		
		initView();
		// Published only after initView has built the views, so no message can reach setAdapter
		// before mLvKnowledge and mTvHint exist.
		mHandler = mUiHandler;
		return mViewFragment;
	}

	@Override
	public void onDestroyView() {
		// 释放语音播放
        ToHighlightManager.getInstance().releasePlayVoice();
        ToHighlightManager.getInstance().clearDefaultBm();
		super.onDestroyView();
		// Cleared after teardown so that later sendMyMessage-style null checks in other classes
		// skip this screen instead of touching destroyed views.
		mHandler = null;
	}

	private void initView() {
		TextView tvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
		tvTitle.setText("已划重点");
		mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
		mIbBack.setOnClickListener(this);
		mLvKnowledge = (ListView) mViewFragment.findViewById(R.id.kk_lv_knowledge);
		// The header and footer take list positions, so the first visible position saved while
		// scrolling includes the header. Restoring it with setSelectionFromTop uses the same
		// counting.
		mLvKnowledge.addHeaderView(new ViewStub(getActivity()));
		mLvKnowledge.addFooterView(new ViewStub(getActivity()));
		setOnScrollListener();
		mTvHint = (TextView) mViewFragment.findViewById(R.id.kk_tv_hint);
		setAdapter(ToHighlightManager.getInstance().getListEmphasis());
	}
	
	private void setOnScrollListener() {
		mLvKnowledge.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {  
	            	mFirstVisiblePosition = mLvKnowledge.getFirstVisiblePosition();
	            	View v = mLvKnowledge.getChildAt(0);  
	            	// The top of the first child is usually zero or negative when the row is
	            	// partly scrolled off. With no children, 0 is stored.
	            	mScrollTop = (v == null) ? 0 : v.getTop();
	            }  
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				
			}
		});
	}
	
	private void setAdapter(List<EmphasisItem> listKnowledge) {
		if (listKnowledge != null && listKnowledge.size() > 0) {
			mLvKnowledge.setVisibility(View.VISIBLE);
        	mTvHint.setVisibility(View.INVISIBLE);
        	mLvKnowledge.setAdapter(new SingleEmphasisListAdapter(getActivity(), listKnowledge, mLvKnowledge, isEditEmphasis, mTextbook));
        	// Reapplies the last idle scroll state so that rebuilding after a removal or edit
        	// keeps the user near the same row.
        	mLvKnowledge.setSelectionFromTop(mFirstVisiblePosition, mScrollTop);
		} else {
			noData(R.string.kk_no_data);
		}
	}
	
	private void noData(int resId) {
		mLvKnowledge.setVisibility(View.INVISIBLE);
    	mTvHint.setVisibility(View.VISIBLE);
    	mTvHint.setText(resId);
	}

	@Override
	public void onClick(View v) {
		if (v == mIbBack) {
			getActivity().finish();
		}
	}
	
	// The parameters are carried as arg1 and arg2 with what=2. Nothing is sent if that screen has
	// no live handler.
	private void sendMyMessage(int resId, int resData) {
		if (ShowToHighlightFragment.mHandler != null) {
			Message msg = new Message();
			msg.what = 2;
			msg.arg1 = resId;
			msg.arg2 = resData;
			ShowToHighlightFragment.mHandler.sendMessage(msg);
		}
	}
	
	private void sendMessageToSelectEmphasis(EmphasisItem emphasisItem, int what) {
		if (SelectEmphasisFragment.mHandler != null) {
			Message msg = new Message();
			msg.what = what;
			msg.obj = emphasisItem;	
			SelectEmphasisFragment.mHandler.sendMessage(msg);
		}
	}
}
