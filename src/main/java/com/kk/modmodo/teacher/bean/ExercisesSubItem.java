/*
 * Describes one lesson video in a unit list: its ids, title text, cover image address, linked
 * knowledge points as Notes, question count and flags, and the video address in vId.
 */
package com.kk.modmodo.teacher.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 一节课(微课视频)。
 */
public class ExercisesSubItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	/**
	 * A String here but an int in ExercisesDetailItem, so matching questions to this lesson needs
	 * a conversion such as Integer.parseInt.
	 */
	private String lessonId;
	private String text;
	private String imgUrl; // 视频封面
	/**
	 * Declared as ArrayList rather than List, so the setter accepts only an ArrayList.
	 */
	private ArrayList<Notes> listNotes; // 课对应的知识点
	/**
	 * num and quesMounted are set separately, and nothing here keeps them consistent, for example
	 * quesMounted true whenever num is above 0.
	 */
	private int num; // 习题数
	private boolean quesMounted; // 是否有习题
	private boolean checked;

	private String vId; // 视频地址

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLessonId() {
		return lessonId;
	}

	public void setLessonId(String lessonId) {
		this.lessonId = lessonId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public ArrayList<Notes> getListNotes() {
		return listNotes;
	}

	public void setListNotes(ArrayList<Notes> listNotes) {
		this.listNotes = listNotes;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public boolean isQuesMounted() {
		return quesMounted;
	}

	public void setQuesMounted(boolean quesMounted) {
		this.quesMounted = quesMounted;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getvId() {
		return vId;
	}

	public void setvId(String vId) {
		this.vId = vId;
	}
}
