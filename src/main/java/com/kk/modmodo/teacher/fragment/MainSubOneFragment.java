/*
 * Shows the signed-in teacher's unfinished homework orders in a pull-to-refresh list, or a prompt
 * panel when there is nothing to show. fillData runs when the view is created or the tab becomes
 * visible. It either reuses the list cached in CheckHomeworkManager or calls getUnFinishedData.
 * That method parses the server reply, inserts group header rows, merges the rows into the shared
 * list according to the action (0 init, 1 refresh, 2 load more), and hands over to setAdapter,
 * which picks between the list and the prompt. The public static handler lets other code ask for a
 * redraw or a single-row status update while the view exists.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.HomeworkAdapterA;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.markmao.pulltorefresh.widget.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class MainSubOneFragment extends BaseFragment implements View.OnClickListener, XListView.IXListViewListener {

    // Set to mUiHandler in onCreateView and back to null in onDestroyView, so any sender must
    // check for null before posting.
    public static Handler mHandler;

	private LinearLayout mLlPrompt;
	private ImageView mIvPrompt;
	private TextView mTvPrompt;
	private XListView mLvHomework;
	
	// After fillData this is the same list object that CheckHomeworkManager holds, so rows added
	// or cleared here are seen by that manager and by the adapter built over it.
	private ArrayList<HomeworkItem> mListUnFinished;
	
	private HomeworkAdapterA mAdapter;
	
	// Page size, matching the requestCount=20 in the request URL; a reply with fewer orders than
	// this marks the last page.
	private final int mPageCount = 20;
	private boolean isMoreData = true;
	// Saved only when scrolling comes to rest and used with setSelectionFromTop to put the list
	// back where the user left it after the adapter changes.
	private int mFirstVisiblePosition;
	private int mScrollTop;
	
	// Keeps fillData from loading more than once per view lifetime.
	private boolean isLoadData;
	
	private Handler mUiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// What 1 redraws from the shared list; an emptied list goes through setAdapter with
			// action 0, which shows the no-unfinished prompt. What 2 uses arg1 as a row id: -1
			// reloads everything, any other id, for example 15, looks up the view tagged "date15"
			// and lets the adapter change that label's status.
			switch (msg.what) {
			case 1:
				if (mListUnFinished == null || mAdapter == null 
				        || mLvHomework == null) {
				    return;
				}
                if (mListUnFinished.size() == 0) {
                    setAdapter(mListUnFinished, 0);
                } else {
                    mAdapter.notifyDataSetChanged();
                    mLvHomework.setSelectionFromTop(mFirstVisiblePosition, mScrollTop);
                }
                break;
			case 2:
			    if (mLvHomework == null || mAdapter == null) {
			        return;
			    }
			    int id = msg.arg1;
			    if (id == -1) {
                    getUnFinishedData(0, 0);
			    } else {
    			    View view = mLvHomework.findViewWithTag("date" + id);
    			    if (view != null && view instanceof TextView) {
    			        mAdapter.setStatusToGoCheck((TextView) view);
    			    }
			    }
			    break;
			default:
				break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  
	        Bundle savedInstanceState) {
	    super.onCreateView(inflater, container, savedInstanceState);
		mViewFragment = inflater.inflate(R.layout.kk_fragment_main_sub_one,  
				container, false);
		initView();
		fillData();
		// Published only after initView and fillData, so a message arriving after this point finds
		// the views in place.
		mHandler = mUiHandler;
		return mViewFragment;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    if (isVisibleToUser && mViewFragment != null) {
	        fillData();
	    } else {
	        stopVoice();
	    }
	}
	
	private void fillData() {
	    // Only these two profile values load the list; any other state shows the audit prompt with
	    // tapping disabled, so onClick cannot start a request.
	    if (PersonalManager.getInstance().getStatus() == 4 
	            || PersonalManager.getInstance().getAssess() == 2) {
	        // Later calls do nothing until onDestroyView resets isLoadData.
	        if (!isLoadData) {
	            isLoadData = true;
                boolean cache = CheckHomeworkManager.getInstance().isCacheUnFinished();
                mListUnFinished = CheckHomeworkManager.getInstance().getListUnFinished();
                if (cache) {
                    setAdapter(mListUnFinished, 0);
                } else {
                    if (CommonUtils.isNetworkAvailable()) {
                        getUnFinishedData(0, 0);
                    } else {
                        // The prompt stays clickable here, so tapping it retries through onClick.
                        noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
                    }
                }
	        }
	    } else {
	        noData(R.string.kk_audit_underway, R.drawable.kk_audit_underway, true, false);
	    }
	}

	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    // The adapter is released and the load flag cleared, so a recreated view loads again and a
	    // stale handler cannot reach the old views.
	    if (mAdapter != null) {
	        mAdapter.release();
	    }
	    isLoadData = false;
	    mHandler = null;
	}
	
	// Stops playback in the adapter and then refreshes with action 1, which reloads quietly
	// without the full-screen loading prompt.
	public void stopVoice() {
	    if (mAdapter != null) {
	        mAdapter.stop();
	        getUnFinishedData(0, 1);
	    }
	}
	
	private void initView() {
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
	
	// 设置点击事件监听
	private void setOnItemClickListener() {
		mLvHomework.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,  
					int position, long id) {
				// Subtracts one for the list's header view at position 0; the range check then
				// drops taps on the header or footer.
				position = position - 1;
				if (position >= 0 && position < mAdapter.getCount()) {
				    HomeworkItem item = (HomeworkItem) mAdapter.getItem(position);
				    if (item != null) {
						boolean isStart = false;
						// Status 1 opens the check screen with isStart true. Otherwise, when a
						// current homework item is already held and the user's ognId is 0, a
						// dialog is shown instead of opening the screen.
						if (item.getStatus() == 1) {
						    isStart = true;
						}
							
					    if (isStart) {
					        ActivityControl.getInstance().startCheckHomeworkActivity(getActivity(), item, isStart);
					    } else {
					        HomeworkItem currItem = CheckHomeworkManager.getInstance().getCurrHomeworkItem();
					        if (currItem == null) {
					            ActivityControl.getInstance().startCheckHomeworkActivity(getActivity(), item, isStart);
					        } else {
					            if (PersonalManager.getInstance().getUserInfo().getOgnId() != 0) {
					                ActivityControl.getInstance().startCheckHomeworkActivity(getActivity(), item, isStart);
					            } else {
									CheckHomeworkManager.getInstance().showCheckDialog(getActivity(), false);
					            }
					        }
					    }
				    }
				}
			}
		});
	}
	
	// 设置滚动监听
	private void setOnScrollListener() {
		mLvHomework.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Recorded at rest rather than in onScroll, so the saved offset is the top of
					// the first visible child at that moment.
					mFirstVisiblePosition = mLvHomework.getFirstVisiblePosition();
					View v = mLvHomework.getChildAt(0);
					mScrollTop = (v == null) ? 0 : v.getTop();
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
	    if (v == mLlPrompt) {
	        if (CommonUtils.isNetworkAvailable()) {
	            getUnFinishedData(0, 0);
	        } else {
	            noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
	        }
	    }
	}
	
	// localCount is the number of real order rows already held, used as the server offset; action
	// 0 also replaces the screen with the loading prompt, while 1 and 2 rely on the list's own
	// indicators.
	private void getUnFinishedData(final int localCount, final int action) {
	    if (action == 0) {
	        noData(R.string.kk_loading, 0, false, false);
	    }
	    int tid = PersonalManager.getInstance().getUserInfo().getId();
	    String strUrl = String.format("https://server.example/kkServer20/homework/teacher/%s/orders/unfinished", tid) + "?localCount=" + localCount + "&requestCount=20";
        HttpControl.getInstance().requestJson(strUrl, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int resCode, JSONObject jsonObj) {
                // The reply is dropped once isFinishing reports true, so no views are touched
                // after that point.
                if (isFinishing()) {
                    return;
                }
                try {
                    // A missing errorCode counts as -1 and takes the failure path, like any
                    // non-zero code.
                    if (jsonObj.optInt("errorCode", -1) == 0) {
                        JSONObject jsonContent = jsonObj.optJSONObject("content");
                        JSONArray jsonArr = jsonContent.optJSONArray("orders");
                        List<HomeworkItem> list = new ArrayList<HomeworkItem>();
                        int size = 0;
                        if (jsonArr != null) {
                            size = jsonArr.length();
                            for (int i = 0; i < size; i++) {
                                JSONObject jsonItem = jsonArr.getJSONObject(i);
                                HomeworkItem itemHomework = CheckHomeworkManager
                                        .getInstance().getItemByJson(jsonItem,
                                                getActivity());
                                list.add(itemHomework);
                            }
                        }
                        // Header rows of type 1 are inserted before each change of group. For
                        // example, orders A1, A2, B1 become H(A), A1, A2, H(B), B1.
                        if (list.size() > 0) {
                            String groupStr = list.get(0).getGroupInfo();
                            // On load more the first header is left out when the page continues
                            // the group of the last row already shown, so the group is not split
                            // by a repeated header.
                            if (action == 2) {
                                if (groupStr != null
                                        && !groupStr
                                                .equals(mListUnFinished.get(
                                                        mListUnFinished.size() - 1)
                                                        .getGroupInfo())) {
                                    list.add(0, new HomeworkItem(
                                            1,
                                            groupStr));
                                }
                            } else {
                                list.add(0, new HomeworkItem(
                                        1, groupStr));
                            }
                            // When a header was inserted above, index 0 holds it and index 1 the
                            // row that set groupStr, so the scan starts at 2; otherwise it starts
                            // at 1. Inserting a header at i pushes
                            // that row to i+1, where it matches and is passed over.
                            for (int i = (list.get(0).getType() == 1) ? 2 : 1; i < list.size(); i++) {
                                HomeworkItem unit = list.get(i);
                                if (groupStr != null
                                        && !groupStr.equals(unit.getGroupInfo())) {
                                    groupStr = unit.getGroupInfo();
                                    list.add(i,
                                            new HomeworkItem(
                                                    1,
                                                    groupStr));
                                }
                            }
                        }
                        // Refresh and init replace the rows, while load more appends. The list
                        // object comes from CheckHomeworkManager, so it sees these changes too.
                        if (action == 1) {
                            mListUnFinished.clear();
                            mListUnFinished.addAll(list);
                        } else if (action == 2 && size > 0) {
                            mListUnFinished.addAll(list);
                        } else if (action == 0) {
                            mListUnFinished.clear();
                            mListUnFinished.addAll(list);
                        }
                        // Marks the shared list as filled, so a later fillData shows it without a
                        // request.
                        CheckHomeworkManager.getInstance().setCacheUnFinished(true);
                        // size counts parsed orders only, never the inserted headers, so the
                        // page-size test compares like with like.
                        if (size >= mPageCount) {
                            isMoreData = true;
                        } else {
                            isMoreData = false;
                        }
                        // An empty load-more page leaves the list untouched and just stops the
                        // footer spinner.
                        if (action == 2 && size == 0) {
                            CommonUtils.showToast(R.string.kk_no_more_data);
                            onLoad();
                        } else {
                            setAdapter(mListUnFinished, action);
                        }
                    } else {
                        // A non-zero errorCode or any parse exception passes null, which
                        // setAdapter treats as a failed load for the given action.
                        setAdapter(null, action);
                    }
                } catch (Exception e) {
                    Logger.d("MainFragment getUnFinishedData Exception:" + e.getMessage());
                    setAdapter(null, action);
                }
            }
        });
	}
	
	// Any action other than init first stops the refresh and load-more indicators. A null list
	// means failure and an empty list means no orders; init shows a prompt for each, while refresh
	// shows the empty prompt only for an empty list and a toast otherwise.
	private void setAdapter(List<HomeworkItem> list, int action) {
	    if (action != 0) {
	        onLoad();
	    }
	    if (action == 0) { // init
            if (list != null && list.size() > 0) {
                createAdapter(list);
            } else {
                if (list == null) {
                    loadFail();
                } else {
                    noData(R.string.kk_homework_no_unfinish, R.drawable.kk_homework_no_unfinish, true, true);
                }
            }
	    } else { // refresh or load more
            if (list != null && list.size() > 0) {
                createAdapter(list);
                if (action == 2) {
                    // A new adapter would put the list back at the top, so after load more the
                    // saved scroll position is restored.
                    mLvHomework.setSelectionFromTop(mFirstVisiblePosition, mScrollTop);
                }
            } else {
                if (list != null && list.size() == 0 && action == 1) {
                    noData(R.string.kk_homework_no_unfinish, R.drawable.kk_homework_no_unfinish, true, true);
                    setOneTabText(0);
                } else {
                    CommonUtils.showToast(R.string.kk_get_failed);
                }
            }
	    }
	}
	
	// A new adapter is built each time over the given list; the tab count is updated first from
	// the rows that are not headers.
	private void createAdapter(List<HomeworkItem> list) {
        mLvHomework.setVisibility(View.VISIBLE);
        mLlPrompt.setVisibility(View.GONE);
        setOneTabText(getUnFinishedNum(list));
        mAdapter = new HomeworkAdapterA(getActivity(), list, mLvHomework);
        mLvHomework.setAdapter(mAdapter);
	}
	
	// Header rows have type 1 and are skipped. For example, 20 orders in 3 groups make 23 rows and
	// give 20.
	private int getUnFinishedNum(List<HomeworkItem> list) {
	    int unFinishedNum = 0;
	    for (HomeworkItem homeworkItem : list) {
            if (homeworkItem.getType() != 1) {
                unFinishedNum++;
            }
        }
	    return unFinishedNum;
	}
	
	// Stores the count in CheckHomeworkManager and, when the parent fragment is a MainFragment,
	// passes the count to it as well.
	private void setOneTabText(int unFinishedNum) {
	    CheckHomeworkManager.getInstance().getUnfinishedCount();
        CheckHomeworkManager.getInstance().setUnfinishedCount(unFinishedNum);
        Fragment fragment = getParentFragment();
        if (fragment != null && fragment instanceof MainFragment) {
            ((MainFragment) fragment).setUnFinishedNum(unFinishedNum);
        }
	}
	
	private void loadFail() {
        noData(R.string.kk_net_error1, R.drawable.kk_no_net, true, true);
	}
	
	// Hides the list and shows the prompt. isEnabled decides whether tapping the prompt retries,
	// and a hidden image stays INVISIBLE so the text keeps its place.
	private void noData(int strId, int imgId, boolean isImgShow, boolean isEnabled) {
	    mLvHomework.setVisibility(View.GONE);
	    mLlPrompt.setVisibility(View.VISIBLE);
	    mLlPrompt.setEnabled(isEnabled);
        mTvPrompt.setText(strId);
        if (isImgShow) {
            mIvPrompt.setVisibility(View.VISIBLE);
            mIvPrompt.setImageResource(imgId);
        } else {
            mIvPrompt.setVisibility(View.INVISIBLE);
        }
	}
	
	// Stamps the current time as the refresh time, then stops both the pull-down and the load-more
	// indicators.
	private void onLoad() {
        mLvHomework.setRefreshTime(CommonUtils.formatDate(System.currentTimeMillis()));
        mLvHomework.stopRefresh();
        mLvHomework.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		getUnFinishedData(0, 1);
	}

	@Override
	public void onLoadMore() {
		// Once a short page has been seen, load more only shows a toast until a refresh or init
		// brings a full page again.
		if (!isMoreData) {
			CommonUtils.showToast(R.string.kk_no_more_data);
			onLoad();
		} else {
		    int size = 0;
		    // The offset counts order rows only. For example, 23 rows holding 3 headers request
		    // from offset 20.
		    for (HomeworkItem item : mListUnFinished) {
                if (item.getType() != 1) {
                    size++;
                }
            }
			getUnFinishedData(size, 2);
		}
	}
}
