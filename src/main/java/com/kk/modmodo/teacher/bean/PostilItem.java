/*
 * Holds one annotation on a homework page. It carries its kind, content text, voice length, start
 * and end points as fractions of the page image, and the pixel bounds of its view. A PageItem owns
 * a list of these. An image annotation links to an ImgAnswerItem, and a recheck record nests a
 * further PostilItem in subPi, which can itself hold another. All accessors store or return values
 * without checks.
 */
package com.kk.modmodo.teacher.bean;

import java.io.Serializable;

/**
 * 一个批注。x、y、endx、endy是相对图片宽高的比例(0..1)。
 * left有两种含义: isLeft/setLeft(boolean)是气泡在哪一侧, getLeft/setLeft(int)与top、right、bottom是批注视图在屏幕上的像素边界。
 */
public class PostilItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int type; // 本地类型: 1老师文字 2学生图片 4老师语音 5学生文字 6老师图片 7学生语音 8复核
	private String text; // 文字, 语音地址或复核说明
	private int seconds; // 语音秒数
	private float x;
	private float y;
	private float endx;
	/**
	 * When an annotation has no end point these stay 0. Since 0 is also a valid fraction, a value
	 * of 0 alone does not show whether an end point was set.
	 */
	private float endy;
	private int top;
	private int right;
	private int bottom;
	private int clickType; // 点击的区域: 1语音 2图片 3圆形图标
	private ImgAnswerItem item; // 图片批注的图片
	private PostilItem subPi; // 复核记录的子批注
	private int subImgId;
	private String imgUrl;
	private int recheckResult;
	private int deal;
	private boolean updateFuhe;

	private boolean left; // 气泡在左侧
	private int leftPos; // 左边界(像素)

	public PostilItem() {
	}

	public PostilItem(int id, int subImgId, float x, float y) {
		// Only id, subImgId and the start point are set. type reads 0 until setType is called, and
		// 0 is none of the local types listed for it. text, the end point and the pixel bounds
		// stay at defaults.
		this.id = id;
		this.subImgId = subImgId;
		this.x = x;
		this.y = y;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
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

	public float getEndx() {
		return endx;
	}

	public void setEndx(float endx) {
		this.endx = endx;
	}

	public float getEndy() {
		return endy;
	}

	public void setEndy(float endy) {
		this.endy = endy;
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

	public int getClickType() {
		return clickType;
	}

	public void setClickType(int clickType) {
		this.clickType = clickType;
	}

	public ImgAnswerItem getItem() {
		return item;
	}

	public void setItem(ImgAnswerItem item) {
		this.item = item;
	}

	public PostilItem getSubPi() {
		return subPi;
	}

	public void setSubPi(PostilItem subPi) {
		this.subPi = subPi;
	}

	public int getSubImgId() {
		return subImgId;
	}

	public void setSubImgId(int subImgId) {
		this.subImgId = subImgId;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public int getRecheckResult() {
		return recheckResult;
	}

	public void setRecheckResult(int recheckResult) {
		this.recheckResult = recheckResult;
	}

	public int getDeal() {
		return deal;
	}

	public void setDeal(int deal) {
		this.deal = deal;
	}

	public boolean isUpdateFuhe() {
		return updateFuhe;
	}

	public void setUpdateFuhe(boolean updateFuhe) {
		this.updateFuhe = updateFuhe;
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
		// while setLeft(false) sets the side flag, so passing the wrong type changes the other
		// field.
		this.leftPos = left;
	}
}
