/*
 * One row of a student's weekly report list. A type 1 row marks a month title, and other rows
 * describe one week by year, month, week number, start and end date strings, a total order count
 * and a score.
 */
package com.kk.modmodo.teacher.bean;

import java.io.Serializable;

/**
 * 学生的周报告(type为1时是月份标题行)。
 */
public class StudentReportItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int type;
	private int year;
	private int month;
	/**
	 * month and week are plain ints with no range checks, so a value such as 0 or 13 is stored as
	 * given.
	 */
	private int week;
	private String startDate;
	private String endDate;
	private int orderCountAll;
	/**
	 * Kept as a String rather than a number, so callers show or parse it as given.
	 */
	private String score;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public int getOrderCountAll() {
		return orderCountAll;
	}

	public void setOrderCountAll(int orderCountAll) {
		this.orderCountAll = orderCountAll;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}
}
