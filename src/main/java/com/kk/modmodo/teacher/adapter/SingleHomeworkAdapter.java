/*
 * Feeds a ListView of homework items through two registered row delegates: a group delegate and a
 * homework delegate that is given the same data list and the ListView. Rows whose type is 1 are
 * reported as disabled, so they ignore clicks. The release and stop calls are passed on to the
 * homework delegate, which is the only delegate the adapter keeps a reference to.
 */
package com.kk.modmodo.teacher.adapter;

import android.content.Context;
import android.widget.ListView;

import com.kk.modmodo.teacher.adapter.base.MultiItemTypeAdapter;
import com.kk.modmodo.teacher.adapter.delegate.SingleHomeworkDelegate;
import com.kk.modmodo.teacher.adapter.delegate.SingleHomeworkGroupDelegate;
import com.kk.modmodo.teacher.bean.HomeworkItem;

import java.util.List;

/**
 * type:1--标题，不可点击
 * 具体的布局查看 {@link SingleHomeworkDelegate}， {@link SingleHomeworkGroupDelegate}
 */
public class SingleHomeworkAdapter extends MultiItemTypeAdapter<HomeworkItem> {

    /**
     * Kept so that release and stop can still reach this delegate after the constructor has
     * registered it.
     */
    private SingleHomeworkDelegate mSingleHomeworkDelegate;

    public SingleHomeworkAdapter(Context context, List<HomeworkItem> datas, ListView listView) {
        super(context, datas);

        addItemViewDelegate(new SingleHomeworkGroupDelegate());
        mSingleHomeworkDelegate = new SingleHomeworkDelegate(datas, listView);
        addItemViewDelegate(mSingleHomeworkDelegate);
    }

    @Override
    public boolean isEnabled(int position) {
        // type为1的标题不要布局点击事件
        return getItem(position).getType() == 1 ? false : super.isEnabled(position);
    }

    public void release() {
        if (mSingleHomeworkDelegate != null) {
            mSingleHomeworkDelegate.release();
        }
    }

    public void stop() {
        if (mSingleHomeworkDelegate != null) {
            mSingleHomeworkDelegate.stop();
        }
    }
}
