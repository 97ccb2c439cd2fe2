/*
 * Registers a single row delegate that claims every item and inflates the given layout, forwarding
 * binding to the abstract convert. The multi-type lookup therefore always resolves to delegate 0.
 */
package com.kk.modmodo.teacher.adapter.base;

import android.content.Context;

import java.util.List;

/**
 * A list adapter with one row layout: subclasses only bind a row in convert.
 */
public abstract class CommonAdapter<T> extends MultiItemTypeAdapter<T> {

    public CommonAdapter(Context context, final int layoutId, List<T> datas) {
        super(context, datas);
        addItemViewDelegate(new ItemViewDelegate<T>() {
            @Override
            public int getItemViewLayoutId() {
                return layoutId;
            }

            @Override
            public boolean isForViewType(T item, int position) {
                // Because every item is claimed here, any delegate added later would never be
                // chosen.
                return true;
            }

            @Override
            public void convert(ViewHolder holder, T t, int position) {
                CommonAdapter.this.convert(holder, t, position);
            }
        });
    }

    public abstract void convert(ViewHolder holder, T t, int position);
}
