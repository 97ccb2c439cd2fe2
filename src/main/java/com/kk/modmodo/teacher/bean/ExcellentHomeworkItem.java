/*
 * Holds one issue of excellent homework as plain data: its issue number, a date string and the
 * HomeworkItem rows of that issue, with accessors that store and return values without checks.
 */
package com.kk.modmodo.teacher.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 一期优秀作业。
 */
public class ExcellentHomeworkItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int num; // 期数
	private String date;
	/**
	 * The setter keeps the caller's list reference and the getter hands it back, so edits through
	 * either side show in this object.
	 */
	private List<HomeworkItem> homeworkItem;

	public void setId(int id) {
		this.id = id;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public List<HomeworkItem> getHomeworkItem() {
		return homeworkItem;
	}

	public void setHomeworkItem(List<HomeworkItem> homeworkItem) {
		this.homeworkItem = homeworkItem;
	}
}
