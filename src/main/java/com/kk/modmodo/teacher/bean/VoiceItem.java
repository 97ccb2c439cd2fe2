/*
 * Stores one voice note placed on a small image, as held in ImgAnswerItem's list. It keeps the
 * note's position as fractions of the image size, the pixel bounds of its view, the clip length in
 * seconds and the source path. An x of 0.25 on an image 800 pixels wide points at pixel 200.
 */
package com.kk.modmodo.teacher.bean;

import java.io.Serializable;

/**
 * 小图上的一条语音批注。x、y是相对比例(0..1); left、top、right、bottom是视图的像素边界,
 * isLeft/setLeft(boolean)是气泡在哪一侧。
 */
public class VoiceItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String type; // 思路/课程/总结
	private int seconds;
	private float x;
	private float y;
	private String path; // 语音地址或本地文件
	private int top;
	private int right;
	private int bottom;

	private boolean left; // 气泡在左侧
	private int leftPos; // 左边界(像素)

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getSeconds() {
		return seconds;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getRight() {
		return right;
	}

	public void setRight(int right) {
		this.right = right;
	}

	public void setBottom(int bottom) {
		this.bottom = bottom;
	}

	public boolean isLeft() {
		return left;
	}

	public void setLeft(boolean left) {
		this.left = left;
	}

	public int getLeft() {
		return leftPos;
	}

	public void setLeft(int left) {
		// Java picks the overload by argument type. setLeft(0) or any int lands here in leftPos,
		// while setLeft(false) sets the side flag instead, so passing the wrong type changes the
		// other field.
		this.leftPos = left;
	}
}
