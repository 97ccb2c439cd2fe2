/*
 * Holds one knowledge point of a lesson, as kept in ExercisesSubItem's listNotes.
 */
package com.kk.modmodo.teacher.bean;

import java.io.Serializable;

/**
 * 一节课对应的一个知识点。
 */
public class Notes implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String addTime;
	/**
	 * A separate value from id. id and addTime can be set but have no getter in this class, so
	 * only noteId and noteName can be read back.
	 */
	private int noteId;
	private String noteName;

	public void setId(int id) {
		this.id = id;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public int getNoteId() {
		return noteId;
	}

	public void setNoteId(int noteId) {
		this.noteId = noteId;
	}

	public String getNoteName() {
		return noteName;
	}

	public void setNoteName(String noteName) {
		this.noteName = noteName;
	}
}
