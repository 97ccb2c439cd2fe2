/*
 * Loads the key points recorded against one report for the logged-in teacher and lists them with
 * an "add" footer, pre-checking those whose ids arrived in the arguments. onCreateView reads the
 * arguments, builds the list through initView, then starts the request; the response refills
 * mListEmphasis and setAdapter refreshes the view. While the view exists, the static mHandler
 * points at mUiHandler, whose messages 1, 2 and 3 remove, update or append an item. Each change is
 * then passed on to AddReportFragment.mHandler as 1, 2 or 4. The list position saved when
 * scrolling stops is restored when the adapter is first created.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.SelectEmphasisAdapter;
import com.kk.modmodo.teacher.bean.EmphasisItem;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.GlobalHandler;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择重点
 */
@SuppressLint({"HandlerLeak", "UseSparseArrays"})
public class SelectEmphasisFragment extends BaseFragment implements
        View.OnClickListener {
    private ImageButton mIbBack;
    private ImageButton mIbAddEmphasis;
    private ListView mLvKnowledge;
    private SelectEmphasisAdapter mAdapter;
    // Pixel offset of the first visible row's top edge, captured with mFirstVisiblePosition when
    // scrolling stops and passed to setSelectionFromTop.
    private int mScrollTop;
    private int mFirstVisiblePosition;
    private List<EmphasisItem> mListEmphasis = new ArrayList<EmphasisItem>();
    // Set only after a response parses fully; onWindowFocusChanged waits for it before scheduling
    // the delayed adapter refresh.
    private boolean isGetDataSucc;
    // One-shot guard so the delayed refreshAdapter call is posted at most once per fragment
    // instance.
    private boolean isRefreshAdapter;
    // Non-null only between onCreateView and onDestroyView, so code elsewhere can test it for null
    // before posting remove, update or add messages.
    public static Handler mHandler;
    private String mName;
    private int mReportId;
    private int mSubjectId;
    private String mTextbook;
    // Ids are held as strings, so each parsed item is matched by String.valueOf(item.getId());
    // case 3 of mUiHandler appends to it as well.
    private ArrayList<String> mListCheckedEmphasisIds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Arguments use positional keys data to data4: name, report id, subject id, textbook and
        // the already-checked ids. Without a bundle the ints stay 0 and the strings null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mName = bundle.getString("data");
            mReportId = bundle.getInt("data1");
            mSubjectId = bundle.getInt("data2");
            mTextbook = bundle.getString("data3");
            mListCheckedEmphasisIds = bundle.getStringArrayList("data4");
        }
        mViewFragment = inflater.inflate(R.layout.kk_fragment_select_emphasis,
                container, false);
        // initView must run before the request so the ListView and an adapter over the still-empty
        // list exist when the response calls setAdapter.
        initView();
        getKeyImgPartsInfo();
        mHandler = mUiHandler;
        return mViewFragment;
    }

    /**
     * 根据教师id、报告id获取重点信息
     */
    private void getKeyImgPartsInfo() {
        CommonUtils.showLoading(getActivity());
        int tid = PersonalManager.getInstance().getUserInfo().getId();
        String url = String
                .format("https://server.example/kkServer20/homework/teacher/%s/keyparts/report/%s",
                        tid, mReportId);
        HttpControl.getInstance().requestJson(url,
                new HttpControl.JsonResponseListener() {
                    @Override
                    public void onResult(int requestCode, JSONObject jsonObj) {
                        // A response arriving after the screen is finishing is dropped before any
                        // view is touched.
                        if (isFinishing()) {
                            return;
                        }
                        CommonUtils.closeLoading();
                        try {
                            if (jsonObj == null) {
                                CommonUtils.showToast(R.string.kk_loading_failed);
                            } else {
                                JSONObject joContent = jsonObj
                                        .optJSONObject("content");
                                // If content or keyParts is absent, the length call below throws;
                                // the catch turns that into the load-failed toast and leaves the
                                // current list unchanged.
                                JSONArray jaKeyParts = joContent
                                        .optJSONArray("keyParts");
                                List<EmphasisItem> list = new ArrayList<EmphasisItem>();
                                for (int i = 0; i < jaKeyParts.length(); i++) {
                                    JSONObject joItem = jaKeyParts
                                            .getJSONObject(i);
                                    EmphasisItem item = new EmphasisItem();
                                    ToHighlightManager.getInstance()
                                            .analyticEmphasisItem(joItem, item);
                                    int emphasisId = item.getId();
                                    // For example, with checked ids ["12", "30"], an item whose id
                                    // parses to 12 starts checked and one with id 13 does not.
                                    if (mListCheckedEmphasisIds != null && mListCheckedEmphasisIds.contains(String.valueOf(emphasisId))) {
                                        item.setChecked(true);
                                    }
                                    item.setHomeworkDate(joItem
                                            .optString("homeworkDate"));
                                    String keyNotes = joItem
                                            .optString("keyNotes");
                                    ToHighlightManager.getInstance()
                                            .analyticKeyNotes(keyNotes, item);
                                    // Subject and textbook come from the arguments, not the
                                    // response, so every item carries the same values.
                                    item.setSubjectId(mSubjectId);
                                    item.setTextbook(mTextbook);
                                    list.add(item);
                                }
                                // The list is cleared and refilled in place only after every entry
                                // parsed, so a failure partway through keeps the previous
                                // contents.
                                mListEmphasis.clear();
                                mListEmphasis.addAll(list);
                                isGetDataSucc = true;
                                setAdapter();
                            }
                        } catch (Exception e) {
                            Logger.d("EmphasisListFragment Exception:"
                                    + e.getMessage());
                            CommonUtils.showToast(R.string.kk_loading_failed);
                        }
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Voice playback and default bitmaps held by ToHighlightManager are released before the
        // view goes away.
        ToHighlightManager.getInstance().releasePlayVoice();
        ToHighlightManager.getInstance().clearDefaultBm();
        super.onDestroyView();
        mHandler = null;
    }

    private void initView() {
        TextView tvTitle = (TextView) mViewFragment
                .findViewById(R.id.kk_tv_title);
        tvTitle.setText("重点知识");
        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);
        mLvKnowledge = (ListView) mViewFragment
                .findViewById(R.id.kk_lv_knowledge);
        View footerView = LayoutInflater.from(getActivity()).inflate(
                R.layout.kk_layout_add_emphasis, null);
        // The footer is added before setAdapter is called, which older platform versions require
        // for footers to show.
        mLvKnowledge.addFooterView(footerView);
        setAdapter();
        mIbAddEmphasis = (ImageButton) footerView
                .findViewById(R.id.kk_ib_add_emphasis);
        mIbAddEmphasis.setOnClickListener(this);
        setOnScrollListener();
    }

    private void setOnScrollListener() {
        mLvKnowledge.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Position is sampled only when scrolling stops. For example, first visible row 4
                // scrolled 30 px above the top stores 4 and -30.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    mFirstVisiblePosition = mLvKnowledge
                            .getFirstVisiblePosition();
                    View v1 = mLvKnowledge.getChildAt(0);
                    mScrollTop = (v1 == null) ? 0 : v1.getTop();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void setAdapter() {
        if (mAdapter == null) {
            mAdapter = new SelectEmphasisAdapter(getActivity(), mListEmphasis,
                    mLvKnowledge);
            mLvKnowledge.setAdapter(mAdapter);
            // Runs only when the adapter is first created; with nothing saved yet both values are
            // 0, which shows the top of the list.
            mLvKnowledge.setSelectionFromTop(mFirstVisiblePosition, mScrollTop);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // After a successful load, the first gain of window focus schedules a single adapter
        // refresh 500 ms later on the shared global handler.
        if (isGetDataSucc && !isRefreshAdapter && hasFocus) {
            isRefreshAdapter = true;
            GlobalHandler.getInstance().getHandler()
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.refreshAdapter();
                        }
                    }, 500);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mIbBack) {
            getActivity().finish();
        } else if (v == mIbAddEmphasis) {
            // Opens a screen for the same report, subject and textbook so another key point can be
            // added; additions come back as message 3.
            ActivityControl.getInstance().startSingleHomeworkActivity(
                    getActivity(), mName, mReportId, mSubjectId, mTextbook);
        }
    }

    private void sendMyMessage(EmphasisItem item, int what) {
        // Changes are forwarded only while that fragment has published its handler; otherwise they
        // stay local.
        if (AddReportFragment.mHandler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = item;
            AddReportFragment.mHandler.sendMessage(msg);
        }
    }

    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            EmphasisItem item;
            switch (msg.what) {
                // Message 1 removes the item by id, then forwards the same item with code 1.
                case 1:
                    item = (EmphasisItem) msg.obj;
                    removeItem(item);
                    sendMyMessage(item, 1);
                    break;
                case 2:
                    item = (EmphasisItem) msg.obj;
                    // Local flag, separate from the field of the same name, recording whether an
                    // item with the incoming id was found.
                    boolean isRefreshAdapter = false;
                    for (EmphasisItem emphasisItem : mListEmphasis) {
                        if (item.getId() == emphasisItem.getId()) {
                            ToHighlightManager.getInstance()
                                    .updateEmphasisItem(item, emphasisItem);
                            isRefreshAdapter = true;
                            break;
                        }
                    }
                    // The adapter is refreshed and the update forwarded only when a matching id
                    // existed; an unknown id does nothing.
                    if (isRefreshAdapter) {
                        setAdapter();
                        sendMyMessage(item, 2);
                    }
                    break;
                // Message 3 appends a new item already checked and records its id. A later reload
                // in this fragment would then also mark it checked. It is forwarded with code 4,
                // not 3.
                case 3:
                    item = (EmphasisItem) msg.obj;
                    item.setChecked(true);
                    mListEmphasis.add(item);
                    setAdapter();
                    if(mListCheckedEmphasisIds == null) {
                        mListCheckedEmphasisIds = new ArrayList<String>();
                    }
                    mListCheckedEmphasisIds.add(String.valueOf(item.getId()));
                    sendMyMessage(item, 4);
                    break;
                default:
                    break;
            }
        }
    };

    // Removes only the first entry with a matching id and refreshes; a null item or an unknown id
    // leaves the list alone.
    private void removeItem(EmphasisItem item) {
        if (item != null) {
            for (int i = 0; i < mListEmphasis.size(); i++) {
                if (item.getId() == mListEmphasis.get(i).getId()) {
                    mListEmphasis.remove(i);
                    setAdapter();
                    return;
                }
            }
        }
    }
}
