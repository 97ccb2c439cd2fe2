/*
 * Homework list adapter that registers a group-header delegate and a HomeworkADelegate with
 * MultiItemTypeAdapter and keeps type-1 header rows from being clicked. It forwards release, stop
 * and status changes to the homework delegate, and the owner has to call these itself.
 */
package com.kk.modmodo.teacher.adapter;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.modmodo.teacher.adapter.base.MultiItemTypeAdapter;
import com.kk.modmodo.teacher.adapter.delegate.HomeworkADelegate;
import com.kk.modmodo.teacher.adapter.delegate.HomeworkGroupDelegate;
import com.kk.modmodo.teacher.bean.HomeworkItem;

import java.util.List;

public class HomeworkAdapterA extends MultiItemTypeAdapter<HomeworkItem> {
    private HomeworkADelegate mHomeworkADelegate;

    public HomeworkAdapterA(Context context, List<HomeworkItem> objects, ListView listView) {
        super(context, objects);
        addItemViewDelegate(new HomeworkGroupDelegate());
        // The delegate receives the same list object and the ListView, and is kept in a field so
        // the forwarding methods below can reach it.
        mHomeworkADelegate = new HomeworkADelegate(objects, listView);
        addItemViewDelegate(mHomeworkADelegate);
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
        if(mHomeworkADelegate != null){
            mHomeworkADelegate.release();
        }
    }

    public void stop(){
        if(mHomeworkADelegate != null){
            mHomeworkADelegate.stop();
        }
    }

    public void setStatusToGoCheck(TextView tv){
        if(mHomeworkADelegate != null){
            mHomeworkADelegate.setStatusToGoCheck(tv);
        }
    }
}
