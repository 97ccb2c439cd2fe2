/*
 * Part of the stand-in for the XListView pull-to-refresh list widget (see XListView). It holds the
 * listener interface so that the app can name it both ways it does: XListView.IXListViewListener
 * (XListView implements this interface, so it inherits the member type) and, in
 * ExcellentHomeworkFragment, the bare IXListViewListener inside a class that implements
 * XListView.IXListViewListener (the listener extends this interface, so implementers inherit the
 * member type too). Written from the app's callers only.
 */
package com.markmao.pulltorefresh.widget;

public interface XListViewTypes {

    /** Callbacks for a pull-down refresh and a load-more request. */
    interface IXListViewListener extends XListViewTypes {
        void onRefresh();

        void onLoadMore();
    }
}
