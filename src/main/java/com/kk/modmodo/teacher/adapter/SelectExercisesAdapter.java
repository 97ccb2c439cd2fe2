/*
 * Shows ExercisesItem rows through a group delegate and an exercise delegate, and reports rows of
 * type 1 as disabled.
 */
package com.kk.modmodo.teacher.adapter;

import android.app.Activity;

import com.kk.modmodo.teacher.adapter.base.MultiItemTypeAdapter;
import com.kk.modmodo.teacher.adapter.delegate.SelectExercisesDelegate;
import com.kk.modmodo.teacher.adapter.delegate.SelectExercisesGroupDelegate;
import com.kk.modmodo.teacher.bean.ExercisesItem;

import java.util.List;

public class SelectExercisesAdapter extends MultiItemTypeAdapter<ExercisesItem> {

    public SelectExercisesAdapter(Activity context, List<ExercisesItem> datas) {
        super(context, datas);
        addItemViewDelegate(new SelectExercisesGroupDelegate());
        addItemViewDelegate(new SelectExercisesDelegate(context));
    }

    /**
     * A type 1 row is never enabled; every other row defers to the base class.
     */
    @Override
    public boolean isEnabled(int position) {

        ExercisesItem item = getItem(position);
        return item.getType() != 1 && super.isEnabled(position);
    }
}
