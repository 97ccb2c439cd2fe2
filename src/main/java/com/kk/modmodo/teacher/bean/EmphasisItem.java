/*
 * Serializable bean for one highlighted area of a homework page image, stored as start and end
 * corners relative to the image, together with the knowledge points, error reasons, videos and
 * exercises attached to it. Knowledge points and reasons each come in two forms, a comma-separated
 * id string and a list of display names. Their getters and setters are independent, so nothing
 * here keeps the two forms in step.
 */
package com.kk.modmodo.teacher.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个划重点区域: 页面图片上的一块(相对坐标0..1), 带知识点、错因、微课和习题。
 */
public class EmphasisItem implements Serializable {

	/**
	 * A fixed version keeps serialized instances readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String imgUrl;
	private String customReason; // 老师自己写的错因
	/**
	 * Relative coordinates: on an image 800 pixels wide, x = 0.25 is pixel 200. (x, y) is the
	 * start corner and (endx, endy) the end corner.
	 */
	private float x;
	private float y;
	private float endx;
	private float endy;
	private List<PostilItem> postilInfo;
	/**
	 * Example: "12,15" for two knowledge points. The names sit separately in listKnowledges.
	 */
	private String knowledgeIds; // 知识点id, 以逗号分隔
	private ArrayList<String> listKnowledges; // 知识点名称
	/**
	 * The same comma-separated form as knowledgeIds. The reason texts sit separately in
	 * listReasons.
	 */
	private String reasonIds; // 错因id, 以逗号分隔
	private ArrayList<String> listReasons; // 错因
	private List<ExercisesSubItem> listVideos;
	private List<ExercisesDetailItem> listExercises;
	private String homeworkDate;
	private int pageIndex;
	private int subjectId;
	private String textbook;
	/**
	 * A plain flag that has no effect inside this class.
	 */
	private boolean checked;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getCustomReason() {
		return customReason;
	}

	public void setCustomReason(String customReason) {
		this.customReason = customReason;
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

	public List<PostilItem> getPostilInfo() {
		return postilInfo;
	}

	public void setPostilInfo(List<PostilItem> postilInfo) {
		this.postilInfo = postilInfo;
	}

	public String getKnowledgeIds() {
		return knowledgeIds;
	}

	public void setKnowledgeIds(String knowledgeIds) {
		this.knowledgeIds = knowledgeIds;
	}

	public ArrayList<String> getListKnowledges() {
		return listKnowledges;
	}

	public void setListKnowledges(ArrayList<String> listKnowledges) {
		this.listKnowledges = listKnowledges;
	}

	public String getReasonIds() {
		return reasonIds;
	}

	public void setReasonIds(String reasonIds) {
		this.reasonIds = reasonIds;
	}

	public ArrayList<String> getListReasons() {
		return listReasons;
	}

	public void setListReasons(ArrayList<String> listReasons) {
		this.listReasons = listReasons;
	}

	public List<ExercisesSubItem> getListVideos() {
		return listVideos;
	}

	public void setListVideos(List<ExercisesSubItem> listVideos) {
		this.listVideos = listVideos;
	}

	public List<ExercisesDetailItem> getListExercises() {
		return listExercises;
	}

	public void setListExercises(List<ExercisesDetailItem> listExercises) {
		this.listExercises = listExercises;
	}

	public String getHomeworkDate() {
		return homeworkDate;
	}

	public void setHomeworkDate(String homeworkDate) {
		this.homeworkDate = homeworkDate;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public String getTextbook() {
		return textbook;
	}

	public void setTextbook(String textbook) {
		this.textbook = textbook;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
