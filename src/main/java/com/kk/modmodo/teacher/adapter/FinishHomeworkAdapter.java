/*
 * Multi-type list of HomeworkItem rows, using a group-header delegate and a finish-homework
 * delegate. The adapter keeps the finish delegate so it can forward release and stop calls to it.
 */
package com.kk.modmodo.teacher.adapter;

import android.content.Context;
import android.widget.ListView;

import com.kk.modmodo.teacher.adapter.base.MultiItemTypeAdapter;
import com.kk.modmodo.teacher.adapter.delegate.FinishHomeworkDelegate;
import com.kk.modmodo.teacher.adapter.delegate.HomeworkGroupDelegate;
import com.kk.modmodo.teacher.bean.HomeworkItem;

import java.util.List;

public class FinishHomeworkAdapter extends MultiItemTypeAdapter<HomeworkItem> {
    private FinishHomeworkDelegate mFinishHomeworkDelegate;

    public FinishHomeworkAdapter(Context context, List<HomeworkItem> datas, ListView listView) {
        super(context, datas);
        this.addItemViewDelegate(new HomeworkGroupDelegate());

        mFinishHomeworkDelegate = new FinishHomeworkDelegate(datas, listView);
        this.addItemViewDelegate(mFinishHomeworkDelegate);
    }

    @Override
    public boolean isEnabled(int position)
    {
        int viewType = getItem(position).getType();
        if (viewType == 1) { // 作业标题，不可点击
            return false;
        }
        // Rows of any type other than 1 defer to the base adapter's rule.
        return super.isEnabled(position);
    }

    /**
     * Forwards to the finish delegate; the null check makes the call a no-op if it was never set.
     */
    public void release() {
        if (mFinishHomeworkDelegate != null) {
            mFinishHomeworkDelegate.release();
        }
    }
    
    /**
     * Forwards to the finish delegate, guarded the same way as release.
     */
    public void stop() {
        if (mFinishHomeworkDelegate != null) {
            mFinishHomeworkDelegate.stop();
        }

    }
}
