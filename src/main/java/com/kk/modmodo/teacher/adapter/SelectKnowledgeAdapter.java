/*
 * Shows KnowledgeItem rows through a group delegate and a knowledge delegate that receives the
 * whole data list; rows of type 1 are reported as disabled.
 */
package com.kk.modmodo.teacher.adapter;

import android.content.Context;

import com.kk.modmodo.teacher.adapter.base.MultiItemTypeAdapter;
import com.kk.modmodo.teacher.adapter.delegate.SelectKnowledgeDelegate;
import com.kk.modmodo.teacher.adapter.delegate.SelectKnowledgeGroupDelegate;
import com.kk.modmodo.teacher.bean.KnowledgeItem;

import java.util.List;

public class SelectKnowledgeAdapter extends MultiItemTypeAdapter<KnowledgeItem> {

    public SelectKnowledgeAdapter(Context context, List<KnowledgeItem> datas) {
        super(context, datas);
        addItemViewDelegate(new SelectKnowledgeGroupDelegate());
        addItemViewDelegate(new SelectKnowledgeDelegate(datas));
    }

    /**
     * A type 1 row is never enabled; every other row defers to the base class.
     */
    @Override
    public boolean isEnabled(int position) {

        KnowledgeItem item = getItem(position);
        return item.getType() != 1 && super.isEnabled(position);
    }

}
