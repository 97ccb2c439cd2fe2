/*
 * One row of a course unit list; subItemList holds the unit's lessons as ExercisesSubItem objects.
 * showing only records whether the row is expanded, so callers flip it themselves and nothing here
 * changes it.
 */
package com.kk.modmodo.teacher.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 课程的一个单元(type为1时是单元标题), 下面是它的课。
 */
public class ExercisesItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int type;
	private String text;
	private boolean showing; // 是否展开
	private List<ExercisesSubItem> subItemList;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isShowing() {
		return showing;
	}

	public void setShowing(boolean showing) {
		this.showing = showing;
	}

	public List<ExercisesSubItem> getSubItemList() {
		return subItemList;
	}

	public void setSubItemList(List<ExercisesSubItem> subItemList) {
		this.subItemList = subItemList;
	}
}
