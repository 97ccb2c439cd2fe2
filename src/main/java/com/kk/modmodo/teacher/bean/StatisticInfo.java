/*
 * Plain data holder for a class statistic: a student count, a finished count and a score. The
 * score is kept as a String, so any number formatting or parsing is left to callers.
 */
package com.kk.modmodo.teacher.bean;

public class StatisticInfo {

	private int studentsCount; 
	private int finishedCount;
	private String score;
	public void setStudentsCount(int studentsCount) {
		this.studentsCount = studentsCount;
	}
	public void setFinishedCount(int finishedCount) {
		this.finishedCount = finishedCount;
	}
	public void setScore(String score) {
		this.score = score;
	}
	public int getStudentsCount() {
		return studentsCount;
	}
	public int getFinishedCount() {
		return finishedCount;
	}
	public String getScore() {
		return score;
	}
	
	
	
}
