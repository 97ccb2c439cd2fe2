/*
 * Stand-in for the XListView pull-to-refresh list widget: a ListView with one pull-to-refresh header
 * row added at construction and a load-more footer. Written from the app's callers only: the app
 * inflates it from layouts, calls setPullLoadEnable, setPullRefreshEnable, setXListViewListener,
 * setRefreshTime, stopRefresh and stopLoadMore, implements IXListViewListener, and subtracts 1 from
 * every item-click position for the header row.
 */
package com.markmao.pulltorefresh.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView implements XListViewTypes {

    // IXListViewListener (onRefresh, onLoadMore) is inherited from XListViewTypes; see there why.

    // A finger movement is divided by this, so the header follows the finger with some resistance.
    private static final float OFFSET_RADIO = 1.8f;
    private static final int HEADER_TRIGGER_DP = 60;
    private static final int FOOTER_TRIGGER_DP = 50;

    private IXListViewListener mListener;

    private LinearLayout mHeaderView;
    private LinearLayout mHeaderContent;
    private TextView mHeaderHint;
    private TextView mHeaderTime;
    private int mHeaderTrigger;

    private LinearLayout mFooterView;
    private TextView mFooterHint;
    private int mFooterTrigger;

    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing;
    private boolean mEnablePullLoad;
    private boolean mPullLoading;

    private float mLastY = -1;
    // 0 = not pulling, 1 = pulling the header down, 2 = pulling up at the bottom.
    private int mPullMode;
    private float mFooterPull;

    public XListView(Context context) {
        super(context);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWithContext(context);
    }

    private void initWithContext(Context context) {
        mHeaderTrigger = dp(HEADER_TRIGGER_DP);
        mFooterTrigger = dp(FOOTER_TRIGGER_DP);

        // Header: an outer row that always exists and an inner part whose height follows the pull.
        mHeaderView = new LinearLayout(context);
        mHeaderView.setOrientation(LinearLayout.VERTICAL);
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mHeaderContent = new LinearLayout(context);
        mHeaderContent.setOrientation(LinearLayout.VERTICAL);
        mHeaderContent.setGravity(Gravity.CENTER);
        mHeaderHint = newText(context, 14, 0xFF666666);
        mHeaderHint.setText("下拉刷新");
        mHeaderTime = newText(context, 12, 0xFF999999);
        mHeaderTime.setVisibility(View.GONE);
        mHeaderContent.addView(mHeaderHint);
        mHeaderContent.addView(mHeaderTime);
        mHeaderView.addView(mHeaderContent, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // Not selectable, so clicks on it never reach the app's OnItemClickListener.
        addHeaderView(mHeaderView, null, false);

        mFooterView = new LinearLayout(context);
        mFooterView.setOrientation(LinearLayout.VERTICAL);
        mFooterView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mFooterHint = newText(context, 14, 0xFF666666);
        mFooterHint.setGravity(Gravity.CENTER);
        mFooterHint.setMinHeight(dp(FOOTER_TRIGGER_DP));
        mFooterHint.setText("查看更多");
        mFooterHint.setVisibility(View.GONE);
        mFooterHint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        mFooterView.addView(mFooterHint, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addFooterView(mFooterView, null, false);
    }

    private TextView newText(Context context, int sp, int color) {
        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        tv.setBackgroundColor(Color.TRANSPARENT);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Enables or disables pull-down refresh. The header row itself always stays in the list. */
    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        if (!enable) {
            mPullRefreshing = false;
            setHeaderHeight(0);
        }
    }

    /** Shows the load-more footer while enabled; hides it otherwise. */
    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (!enable) {
            mPullLoading = false;
        }
        if (!mPullLoading) {
            mFooterHint.setText("查看更多");
        }
        mFooterHint.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    /** Shows the given text as the header's last-updated time. */
    public void setRefreshTime(String time) {
        mHeaderTime.setText("最近更新：" + time);
        mHeaderTime.setVisibility(time == null ? View.GONE : View.VISIBLE);
    }

    /** Ends a refresh in progress and hides the header; does nothing otherwise. */
    public void stopRefresh() {
        if (mPullRefreshing) {
            mPullRefreshing = false;
        }
        mHeaderHint.setText("下拉刷新");
        if (mPullMode != 1) {
            setHeaderHeight(0);
        }
    }

    /** Ends a load-more in progress; does nothing otherwise. */
    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
        }
        mFooterHint.setText("查看更多");
    }

    private void startLoadMore() {
        if (!mEnablePullLoad || mPullLoading) {
            return;
        }
        mPullLoading = true;
        mFooterHint.setText("正在加载...");
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    private int getHeaderHeight() {
        return mHeaderContent.getLayoutParams().height;
    }

    /**
     * Sets the height at once, with no animation, unlike the library's XListView, which scrolls
     * the header back smoothly with a Scroller.
     */
    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
        if (height < 0) {
            height = 0;
        }
        if (lp.height != height) {
            lp.height = height;
            mHeaderContent.setLayoutParams(lp);
        }
    }

    private boolean isAtTop() {
        if (getFirstVisiblePosition() > 0) {
            return false;
        }
        View first = getChildAt(0);
        return first == null || first.getTop() >= getListPaddingTop();
    }

    private boolean isAtBottom() {
        int count = getCount();
        if (count == 0 || getLastVisiblePosition() < count - 1) {
            return false;
        }
        View last = getChildAt(getChildCount() - 1);
        return last == null || last.getBottom() <= getHeight() - getListPaddingBottom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                mPullMode = 0;
                mFooterPull = 0;
                break;
            case MotionEvent.ACTION_MOVE: {
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                if (mPullMode == 0) {
                    if (deltaY > 0 && mEnablePullRefresh && !mPullRefreshing && isAtTop()) {
                        mPullMode = 1;
                    } else if (deltaY < 0 && mEnablePullLoad && !mPullLoading && isAtBottom()) {
                        mPullMode = 2;
                    }
                }
                if (mPullMode == 1 && getHeaderHeight() == 0 && deltaY < 0) {
                    mPullMode = 0; // pushed the header away again: back to normal scrolling
                }
                if (mPullMode == 1) {
                    setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RADIO));
                    mHeaderHint.setText(getHeaderHeight() > mHeaderTrigger ? "松开刷新数据" : "下拉刷新");
                    setSelection(0);
                    return true;
                } else if (mPullMode == 2) {
                    // Only counts the pull here; the footer itself does not move, unlike the
                    // library's XListView, which raises it with a bottom margin that grows with
                    // the pull.
                    mFooterPull = Math.max(0, mFooterPull - deltaY / OFFSET_RADIO);
                    mFooterHint.setText(mFooterPull > mFooterTrigger ? "松开载入更多" : "查看更多");
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mLastY = -1;
                int mode = mPullMode;
                mPullMode = 0;
                if (mode == 1) {
                    boolean release = ev.getActionMasked() == MotionEvent.ACTION_UP;
                    if (release && getHeaderHeight() > mHeaderTrigger && !mPullRefreshing) {
                        mPullRefreshing = true;
                        setHeaderHeight(mHeaderTrigger);
                        mHeaderHint.setText("正在加载...");
                        if (mListener != null) {
                            mListener.onRefresh();
                        }
                    } else if (!mPullRefreshing) {
                        setHeaderHeight(0);
                        mHeaderHint.setText("下拉刷新");
                    }
                } else if (mode == 2) {
                    boolean release = ev.getActionMasked() == MotionEvent.ACTION_UP;
                    boolean trigger = mFooterPull > mFooterTrigger;
                    mFooterPull = 0;
                    mFooterHint.setText("查看更多");
                    if (release && trigger) {
                        startLoadMore();
                    }
                }
                if (mode != 0) {
                    // The list saw the down but not the moves; cancel it so no item gets a click.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
