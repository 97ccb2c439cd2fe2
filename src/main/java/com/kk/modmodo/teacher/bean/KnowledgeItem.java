/*
 * Stores an id, a label text, a row type and a selection flag, with plain accessors and no logic.
 */
package com.kk.modmodo.teacher.bean;

import java.io.Serializable;

/**
 * 知识点(type为1时是知识点分组的标题), 也用于错因列表。
 */
public class KnowledgeItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String text;
	private int type;
	private boolean checked;

	public KnowledgeItem() {
	}

	public KnowledgeItem(int id, String text) {
		// Only id and text are set here. type stays 0, so rows built this way are never title
		// rows, and checked starts as false.
		this.id = id;
		this.text = text;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
