/*
 * One homework page: an id, its width and height, the image address, and the PostilItem
 * annotations placed on it.
 */
package com.kk.modmodo.teacher.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 作业的一页: 图片和它上面的批注。
 */
public class PageItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	/**
	 * PostilItem positions are fractions of the image size, so with a width of 1000 an x of 0.3
	 * sits 300 units from the left edge.
	 */
	private int width;
	private int height;
	private String url;
	private List<PostilItem> listPostils;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<PostilItem> getListPostils() {
		return listPostils;
	}

	public void setListPostils(List<PostilItem> listPostils) {
		this.listPostils = listPostils;
	}
}
