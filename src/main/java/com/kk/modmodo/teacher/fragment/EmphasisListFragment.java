/*
 * Shows the key parts of one report as a list and keeps that list in step with edits made on other
 * screens. onCreateView reads the name, report id, subject id and textbook from the arguments and
 * builds the views. When the network is up it fetches the key parts and hands them to setAdapter;
 * otherwise a tappable prompt offers a retry. The static mHandler exposes the UI handler from
 * creation until onDestroyView, so other code can post removal (what 1) or change (what 2)
 * messages; these update the list and are passed on to SelectEmphasisFragment. A removal sets a
 * flag that makes onDestroyView ask CheckHomeworkManager to reset and notify the report and
 * single-homework screens.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.EmphasisListAdapter;
import com.kk.modmodo.teacher.bean.EmphasisItem;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the key parts (emphasis) of a report.
 */
@SuppressLint({"HandlerLeak", "UseSparseArrays"})
public class EmphasisListFragment extends BaseFragment implements View.OnClickListener {
    private String mName;
    private ImageButton mIbBack;
    private ListView mLvKnowledge;
    private ImageView mIvPrompt;
    private TextView mTvPrompt;
    private LinearLayout mLlPrompt;
    private int mFirstVisiblePosition;
    private int mScrollTop;
    private int mReportId;
    private int mSubjectId;
    private String mTextbook;
    private List<EmphasisItem> mListEmphasis;
    // Set once an item was removed, so the reports get refreshed on leave
    private boolean isModifyEmphasis;
    // Static so other classes can reach this screen. It points at mUiHandler only between
    // onCreateView and onDestroyView and is null otherwise, so senders must check for null first.
    public static Handler mHandler;
    // For both message kinds msg.obj must be an EmphasisItem; any other what value is ignored.
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Item removed
                case 1: {
                    EmphasisItem area = (EmphasisItem) msg.obj;
                    // List.remove matches by equals, so the removal only takes effect if the
                    // posted item equals an entry. The shrunken list is then rebound, which shows
                    // the empty prompt once the last item is gone.
                    mListEmphasis.remove(area);
                    setAdapter(mListEmphasis);
                    isModifyEmphasis = true;
                    sendMyMessage(area, 1);
                    break;
                }
                // Item changed
                case 2: {
                    EmphasisItem area = (EmphasisItem) msg.obj;
                    boolean isRefreshAdapter = false;
                    // Matches by id rather than by identity, so the posted item may be a separate
                    // object. The first match is merged through ToHighlightManager and the loop
                    // stops.
                    for (EmphasisItem listEmphasis : mListEmphasis) {
                        if (area.getId() == listEmphasis.getId()) {
                            // The same
                            ToHighlightManager.getInstance().updateEmphasisItem(
                                    area, listEmphasis);
                            isRefreshAdapter = true;
                            break;
                        }
                    }
                    // When no entry shares the id, nothing is redrawn and nothing is forwarded.
                    if (isRefreshAdapter) {
                        setAdapter(mListEmphasis);
                        sendMyMessage(area, 2);
                    }
                    break;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mName = bundle.getString("data");
            mReportId = bundle.getInt("data1");
            mSubjectId = bundle.getInt("data2");
            mTextbook = bundle.getString("data3");
        }
        mViewFragment = inflater.inflate(R.layout.kk_fragment_emphasis_list, container, false);
        initView();
        checkNetwork();
        // Published only after initView, because the handler touches the list and prompt views.
        mHandler = mUiHandler;
        return mViewFragment;
    }

    /**
     * Check Network
     */
    private void checkNetwork() {
        if (CommonUtils.isNetworkAvailable()) {
            getKeyImgPartsInfo();
        } else {
            // Network anomalies
            noData(R.string.kk_net_error, R.drawable.kk_no_net, true, true);
        }
    }

    /**
     * Loads the key parts of the report.
     */
    private void getKeyImgPartsInfo() {
        // loading
        noData(R.string.kk_loading, 0, false, false);
        // The teacher id and the report id fill the two placeholders of the request path.
        int tid = PersonalManager.getInstance().getUserInfo().getId();
        String url = String.format("https://server.example/kkServer20/homework/teacher/%s/keyparts/report/%s",
                Integer.valueOf(tid), Integer.valueOf(mReportId));
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int httpStatusCode, JSONObject jsonObject) {
                // Returns early when isFinishing() is true, so a late response never touches the
                // views.
                if (isFinishing()) {
                    return;
                }
                try {
                    if (jsonObject == null) {
                        // Failed to load...
                        loadFailed();
                    } else {
                        // A missing content object makes the next line throw, and the catch below
                        // turns that into the load-failed prompt.
                        JSONObject joContent = jsonObject.optJSONObject("content");
                        JSONArray jaKeyParts = joContent.optJSONArray("keyParts");
                        List<EmphasisItem> list = new ArrayList<>();
                        // A missing keyParts array leaves the list empty, and setAdapter then
                        // shows the no-emphasis prompt.
                        if (jaKeyParts != null) {
                            for (int i = 0; i < jaKeyParts.length(); i++) {
                                JSONObject joItem = jaKeyParts.getJSONObject(i);
                                EmphasisItem area = new EmphasisItem();
                                ToHighlightManager.getInstance().analyticEmphasisItem(joItem, area);
                                area.setHomeworkDate(joItem.optString("homeworkDate"));
                                String keyNotes = joItem.optString("keyNotes");
                                ToHighlightManager.getInstance().analyticKeyNotes(keyNotes, area);
                                // Subject and textbook are not read from the JSON; each item takes
                                // the values passed in the arguments.
                                area.setSubjectId(mSubjectId);
                                area.setTextbook(mTextbook);
                                list.add(area);
                            }
                        }
                        setAdapter(list);
                    }
                } catch (Exception e) {
                    Logger.d("EmphasisListFragment Exception:" + e.getMessage());
                    loadFailed();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Releases the voice playback and default bitmap held by ToHighlightManager, and lets
        // refreshEmphasis notify the other screens before the view goes away.
        ToHighlightManager.getInstance().releasePlayVoice();
        ToHighlightManager.getInstance().clearDefaultBm();
        refreshEmphasis();
        super.onDestroyView();
        // Cleared last, so no message reaches this fragment after its views are torn down.
        mHandler = null;
    }

    /**
     * Refresh Emphasis
     */
    private void refreshEmphasis() {
        // Only removals set the flag, so changes alone never reset the report and homework
        // screens.
        if (isModifyEmphasis) {
            // The remove report
            CheckHomeworkManager.getInstance().clearReportData();
            CheckHomeworkManager.getInstance().sendMessageToReport();
            // Remove completed
            CheckHomeworkManager.getInstance().clearFinishData();
            CheckHomeworkManager.getInstance().sendMessageToSingleHomework();
        }
    }

    /**
     * Initialize View
     */
    private void initView() {
        TextView tvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
        tvTitle.setText(mName + "本周重点");
        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);
        mLvKnowledge = (ListView) mViewFragment.findViewById(R.id.kk_lv_knowledge);
        // The empty header and footer count as list positions, so the saved first visible position
        // includes the header.
        mLvKnowledge.addHeaderView(new ViewStub(getActivity()));
        mLvKnowledge.addFooterView(new ViewStub(getActivity()));
        setOnScrollListener();
        mLlPrompt = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_prompt);
        mLlPrompt.setOnClickListener(this);
        mIvPrompt = (ImageView) mViewFragment.findViewById(R.id.kk_iv_prompt);
        mTvPrompt = (TextView) mViewFragment.findViewById(R.id.kk_tv_prompt);
    }

    private void setOnScrollListener() {
        mLvKnowledge.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Records position and offset only when scrolling stops, so setAdapter can put the
                // user back after a rebuild. For example, row 4 with its top at -30 pixels reopens
                // with row 4 shifted 30 pixels up.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    mFirstVisiblePosition = mLvKnowledge.getFirstVisiblePosition();
                    View c = mLvKnowledge.getChildAt(0);
                    mScrollTop = c == null ? 0 : c.getTop();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
            }
        });
    }

    /**
     * Failed
     */
    private void loadFailed() {
        noData(R.string.kk_net_error1, R.drawable.kk_no_net, true, true);
    }

    /**
     * Set the adapter
     *
     * @param listKnowledge
     */
    private void setAdapter(List<EmphasisItem> listKnowledge) {
        // A null or empty list leaves mListEmphasis unchanged and shows the no-emphasis prompt
        // instead.
        if (listKnowledge != null && listKnowledge.size() > 0) {
            mListEmphasis = listKnowledge;
            mLvKnowledge.setVisibility(View.VISIBLE);
            mLlPrompt.setVisibility(View.INVISIBLE);
            // A new adapter is built on every call instead of the old one being notified, so
            // setSelectionFromTop is needed to restore the saved scroll position.
            EmphasisListAdapter adapter = new EmphasisListAdapter(getActivity(), listKnowledge, mLvKnowledge);
            mLvKnowledge.setAdapter(adapter);
            mLvKnowledge.setSelectionFromTop(mFirstVisiblePosition, mScrollTop);
        } else {
            noData(R.string.kk_no_emphasis_list, R.drawable.kk_no_emphasis_list, true, true);
        }
    }

    /**
     * No data display
     */
    private void noData(int strId, int imgId, boolean imgShow, boolean enabled) {
        // Hides the list and shows the prompt. enabled decides whether a tap on the prompt retries
        // through onClick; it is off for the loading prompt, so taps can't start a second request.
        mLvKnowledge.setVisibility(View.INVISIBLE);
        mLlPrompt.setVisibility(View.VISIBLE);
        mLlPrompt.setEnabled(enabled);
        mTvPrompt.setText(strId);
        // When imgShow is false the image is hidden and imgId is ignored, which is why the loading
        // call passes 0.
        if (imgShow) {
            mIvPrompt.setVisibility(View.VISIBLE);
            mIvPrompt.setImageResource(imgId);
        } else {
            mIvPrompt.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mIbBack) {
            getActivity().finish();
        } else if (view == mLlPrompt) {
            checkNetwork();
        }
    }

    /**
     * Passes the change on to SelectEmphasisFragment.
     */
    private void sendMyMessage(EmphasisItem emphasisItem, int what) {
        // Forwards the same what code and item. When that fragment's handler is null, the message
        // is dropped.
        if (SelectEmphasisFragment.mHandler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = emphasisItem;
            SelectEmphasisFragment.mHandler.sendMessage(msg);
        }
    }
}
