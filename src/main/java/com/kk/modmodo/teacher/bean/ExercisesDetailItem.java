/*
 * Describes one exercise question: its id, the lesson id, the title text, image addresses for the
 * question, and its options as AnswersItem objects, plus a checked flag that callers set.
 * AnswersItem is a non-static inner class, so each option has to be created through an enclosing
 * ExercisesDetailItem, as in item.new AnswersItem(). Serializing an option also writes that
 * enclosing question, because the implicit reference to it is an ordinary field.
 */
package com.kk.modmodo.teacher.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 一道习题: 题目、题目的图片和选项。
 */
public class ExercisesDetailItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int lessonId;
	private String title;
	private List<String> listRes; // 题目的图片
	private List<AnswersItem> listAnswer;
	private boolean checked;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getLessonId() {
		return lessonId;
	}

	public void setLessonId(int lessonId) {
		this.lessonId = lessonId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<String> getListRes() {
		return listRes;
	}

	public void setListRes(List<String> listRes) {
		this.listRes = listRes;
	}

	public List<AnswersItem> getListAnswer() {
		return listAnswer;
	}

	public void setListAnswer(List<AnswersItem> listAnswer) {
		this.listAnswer = listAnswer;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * 一个选项
	 */
	public class AnswersItem implements Serializable {

		private static final long serialVersionUID = 1L;

		private int id;
		/**
		 * Read through isTrue and written through setTrue. Nothing here limits how many options of
		 * one question have it set.
		 */
		private boolean isTrue; // 是否正确答案
		private String textFront; // 选项前的标号
		private String text;
		private List<String> listRes; // 选项的图片

		public void setId(int id) {
			this.id = id;
		}

		public boolean isTrue() {
			return isTrue;
		}

		public void setTrue(boolean isTrue) {
			this.isTrue = isTrue;
		}

		public String getTextFront() {
			return textFront;
		}

		public void setTextFront(String textFront) {
			this.textFront = textFront;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public List<String> getListRes() {
			return listRes;
		}

		public void setListRes(List<String> listRes) {
			this.listRes = listRes;
		}
	}
}
