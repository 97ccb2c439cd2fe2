/*
 * One student row of a report list: the report id, the student's name, avatar, grade and textbook,
 * a subject id, counts of emphasis points and of homework, and an outTime flag. Values are stored
 * as given, with no checks or derived fields.
 */
package com.kk.modmodo.teacher.bean;

import java.io.Serializable;

/**
 * 报告列表的一行(一个学生)。
 */
public class ReportItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id; // 报告id
	private String name;
	private String avatar;
	private String grade;
	private String textbook;
	/**
	 * An int id, as in HomeworkItem and UserInfo, rather than a subject name. Callers that need
	 * the name must look it up elsewhere.
	 */
	private int subjectId;
	private int emphasisNum;
	private int homeworkNum;
	/**
	 * Defaults to false, so a row whose flag was never set reads as not out of time.
	 */
	private boolean outTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getTextbook() {
		return textbook;
	}

	public void setTextbook(String textbook) {
		this.textbook = textbook;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public int getEmphasisNum() {
		return emphasisNum;
	}

	public void setEmphasisNum(int emphasisNum) {
		this.emphasisNum = emphasisNum;
	}

	public int getHomeworkNum() {
		return homeworkNum;
	}

	public void setHomeworkNum(int homeworkNum) {
		this.homeworkNum = homeworkNum;
	}

	public boolean isOutTime() {
		return outTime;
	}

	public void setOutTime(boolean outTime) {
		this.outTime = outTime;
	}
}
