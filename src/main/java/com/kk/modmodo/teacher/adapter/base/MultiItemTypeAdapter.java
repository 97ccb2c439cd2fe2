package com.kk.modmodo.teacher.adapter.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose rows are drawn by delegates: each row goes to the first delegate whose
 * isForViewType claims it. The list passed in is kept as it is, so callers change it and call
 * notifyDataSetChanged.
 */
public class MultiItemTypeAdapter<T> extends BaseAdapter {
    private final Context mContext;
    private final List<T> mDatas;
    private final List<ItemViewDelegate<T>> mDelegates = new ArrayList<>();

    public MultiItemTypeAdapter(Context context, List<T> datas) {
        mContext = context;
        mDatas = datas;
    }

    public MultiItemTypeAdapter<T> addItemViewDelegate(ItemViewDelegate<T> delegate) {
        mDelegates.add(delegate);
        return this;
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs at least one type, even before a delegate is added.
        return Math.max(1, mDelegates.size());
    }

    @Override
    public int getItemViewType(int position) {
        return getDelegateIndex(mDatas.get(position), position);
    }

    private int getDelegateIndex(T item, int position) {
        for (int i = 0; i < mDelegates.size(); i++) {
            if (mDelegates.get(i).isForViewType(item, position)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No ItemViewDelegate for the item at position " + position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = mDatas.get(position);
        ItemViewDelegate<T> delegate = mDelegates.get(getDelegateIndex(item, position));
        ViewHolder holder = ViewHolder.get(mContext, convertView, parent, delegate.getItemViewLayoutId());
        delegate.convert(holder, item, position);
        return holder.getConvertView();
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
