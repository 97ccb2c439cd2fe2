/*
 * Pairs an image, given as a url or a local path, with the VoiceItem notes placed on it. The
 * one-argument constructor sets only path, so url and list stay null until set, and callers must
 * check list for null before iterating.
 */
package com.kk.modmodo.teacher.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 图片批注的图片(网络地址或本地文件)和图片上的语音批注。
 */
public class ImgAnswerItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
	private String path;
	private ArrayList<VoiceItem> list;

	public ImgAnswerItem() {
	}

	public ImgAnswerItem(String path) {
		this.path = path;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public ArrayList<VoiceItem> getList() {
		return list;
	}

	public void setList(ArrayList<VoiceItem> list) {
		this.list = list;
	}
}
