/*
 * Shows ExercisesItem rows through the exercise group delegate and a video course delegate built
 * with the add-video flag and the textbook; rows of type 1 are reported as disabled.
 */
package com.kk.modmodo.teacher.adapter;

import android.app.Activity;

import com.kk.modmodo.teacher.adapter.base.MultiItemTypeAdapter;
import com.kk.modmodo.teacher.adapter.delegate.SelectExercisesGroupDelegate;
import com.kk.modmodo.teacher.adapter.delegate.SelectVideoCourseDelegate;
import com.kk.modmodo.teacher.bean.ExercisesItem;

import java.util.List;

public class SelectVideoCourseAdapter extends MultiItemTypeAdapter<ExercisesItem> {

    public SelectVideoCourseAdapter(Activity context, List<ExercisesItem> datas, int addVideoFlag, String textbook) {
        super(context, datas);
        addItemViewDelegate(new SelectExercisesGroupDelegate());
        addItemViewDelegate(new SelectVideoCourseDelegate(context, addVideoFlag, textbook));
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
