/*
 * Defines one list row kind: its layout id, which items it accepts, and how it binds an item to a
 * row.
 */
package com.kk.modmodo.teacher.adapter.base;

public interface ItemViewDelegate<T> {
    int getItemViewLayoutId();

    boolean isForViewType(T item, int position);

    void convert(ViewHolder holder, T t, int position);
}
