/*
 * Homework list adapter that pairs a group-header delegate with a HomeworkCDelegate, blocks clicks
 * on type-1 header rows, and passes release and stop calls from the owner's lifecycle through to
 * the homework delegate.
 */
package com.kk.modmodo.teacher.adapter;

import android.content.Context;
import android.widget.ListView;

import com.kk.modmodo.teacher.adapter.base.MultiItemTypeAdapter;
import com.kk.modmodo.teacher.adapter.delegate.HomeworkCDelegate;
import com.kk.modmodo.teacher.adapter.delegate.HomeworkGroupDelegate;
import com.kk.modmodo.teacher.bean.HomeworkItem;

import java.util.List;

public class HomeworkAdapterC extends MultiItemTypeAdapter<HomeworkItem> {
    private HomeworkCDelegate mHomeworkCDelegate;

    public HomeworkAdapterC(Context context, List<HomeworkItem> objects, ListView listView) {
        super(context, objects);
        addItemViewDelegate(new HomeworkGroupDelegate());
        // Kept in a field because release and stop are forwarded to this delegate.
        mHomeworkCDelegate = new HomeworkCDelegate(objects, listView);
        addItemViewDelegate(mHomeworkCDelegate);
    }

    @Override
    public boolean isEnabled(int position) {
        int type = getItem(position).getType();
        // Type-1 items are group headers, so they do not respond to clicks.
        if (type == 1) {
            return false;//让Item不响应点击事件
        } else {
            return super.isEnabled(position);
        }
    }

    public void release(){
        if(mHomeworkCDelegate != null){
            mHomeworkCDelegate.release();
        }
    }

    public void stop(){
        if(mHomeworkCDelegate != null){
            mHomeworkCDelegate.stop();
        }
    }
}
