/*
 * Lists course exercises as group-title rows (type 1) mixed with expandable group rows, each drawn
 * by its own delegate, and makes title rows unclickable.
 */
package com.kk.modmodo.teacher.adapter.delegate;

import android.app.Activity;

import com.kk.modmodo.teacher.adapter.base.MultiItemTypeAdapter;
import com.kk.modmodo.teacher.bean.ExercisesItem;

import java.util.List;

/**
 * 课程选题内容
 */
public class CourseSelectAdapter extends MultiItemTypeAdapter<ExercisesItem> {
    public CourseSelectAdapter(Activity context, List<ExercisesItem> dataList) {
        super(context, dataList);
        addItemViewDelegate(new SelectExercisesGroupDelegate());  // 组标题
        addItemViewDelegate(new CourseSelectGroupAdapter(context));  // 组信息
    }


    @Override
    public boolean isEnabled(int position) {
        // 不让分组标签被点击
        ExercisesItem item = getItem(position);
        if (item.getType() == 1) {
            return false;
        }
        // Non-title rows keep the base adapter's enabled state.
        return super.isEnabled(position);
    }

}
