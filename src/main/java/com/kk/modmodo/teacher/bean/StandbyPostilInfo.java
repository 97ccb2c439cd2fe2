/*
 * Plain holder for one standby annotation's name, student name, grade and subject name, with one
 * getter and one setter per field and no logic.
 */
package com.kk.modmodo.teacher.bean;

import java.io.Serializable;

/**
 * 一条备用批注的信息。
 */
public class StandbyPostilInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String stududentName;
	/**
	 * An int here, while HomeworkItem, ReportItem and UserInfo keep grade as a String, so values
	 * need converting to move between them.
	 */
	private int grade;
	private String subjectName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStududentName() {
		return stududentName;
	}

	public void setStududentName(String stududentName) {
		this.stududentName = stududentName;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}
}
