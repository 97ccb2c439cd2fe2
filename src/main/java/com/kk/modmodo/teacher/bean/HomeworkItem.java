/*
 * Holds one row of a homework (order) list, which is either a group title row or a homework entry,
 * as plain values that callers fill in. Title rows come from the two-argument constructor and use
 * only name. Entry rows use the no-argument constructor and setters for student, page, voice,
 * count and rating data. The eh-prefixed fields carry the extra details of an excellent-homework
 * entry, and ExcellentHomeworkItem groups such rows into issues. No accessor validates, copies or
 * derives anything.
 */
package com.kk.modmodo.teacher.bean;

import java.io.Serializable;

/**
 * 一份作业（订单）的列表行。type为1时是日期分组的标题行，只用name。
 * JSON的解析由调用方完成，这里只保存值。
 */
public class HomeworkItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id; // 订单id
	private int type; // 1: 分组标题行; 其它: 作业行
	private String name; // 学生姓名, 或分组标题
	private String avatar;
	private String province;
	private String city;
	private String grade;
	private String textbook;
	private int subjectId;
	/**
	 * Title rows built by the two-argument constructor leave this null. Only entry rows get it
	 * from a setter.
	 */
	private String groupInfo; // 所属分组的标题
	private String date; // yyyy-MM-dd
	private String time; // HH:mm
	/**
	 * Stored as its own string next to date and time. Nothing here derives one from another, so a
	 * caller that changes one must update the others itself.
	 */
	private String rawTime;
	private String closeDate;
	private String closeTime;
	private int status;
	private int pageCount;
	/**
	 * Only the first page's image address is stored, while pageCount holds the total. A pageCount
	 * of 3 therefore means two pages have no address in this object.
	 */
	private String firstPage; // 第一页图片的地址
	private String voiceUrl; // 学生的语音留言
	/**
	 * Whole seconds as an int. 0 is also the default when no voice message was set.
	 */
	private int voiceLen; // 语音秒数
	/**
	 * Runtime state rather than list data. It is not transient, so a copy serialized while playing
	 * still reads true after it is read back.
	 */
	private boolean playing; // 语音是否正在播放
	private int emphasisNum; // 重点数
	private int rightNum; // 对的个数
	private int wrongNum; // 错的个数
	private int fuheNum; // 复核数
	/**
	 * A plain count set by callers. This class never increments it or resets it to 0 when messages
	 * are read.
	 */
	private int msgNum; // 未读消息数
	private int rating; // 家长的评分
	/**
	 * This and the following eh fields keep their default of 0 or null unless a caller sets them,
	 * so a plain homework row reads zero counts and null names here.
	 */
	private String ehChildName; // 以下为优秀作业
	private int ehPageCount;
	private int ehKeyCount;
	private String ehSubjectName;
	private int ehTickCount;
	private int ehCrossCount;
	private String ehTeacherAvater;
	private String ehTeacherName;

	public HomeworkItem() {
	}

	/**
	 * 分组标题行
	 */
	public HomeworkItem(int type, String name) {
		// Only type and name are set. Every other field keeps its default of 0, null or false, so
		// id, date and the counts of a title row all read as empty values.
		this.type = type;
		this.name = name;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getTextbook() {
		return textbook;
	}

	public void setTextbook(String textbook) {
		this.textbook = textbook;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public String getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfo(String groupInfo) {
		this.groupInfo = groupInfo;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getRawTime() {
		return rawTime;
	}

	public void setRawTime(String rawTime) {
		this.rawTime = rawTime;
	}

	public String getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(String closeDate) {
		this.closeDate = closeDate;
	}

	public String getCloseTime() {
		return closeTime;
	}

	public void setCloseTime(String closeTime) {
		this.closeTime = closeTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public String getFirstPage() {
		return firstPage;
	}

	public void setFirstPage(String firstPage) {
		this.firstPage = firstPage;
	}

	public String getVoiceUrl() {
		return voiceUrl;
	}

	public void setVoiceUrl(String voiceUrl) {
		this.voiceUrl = voiceUrl;
	}

	public int getVoiceLen() {
		return voiceLen;
	}

	public void setVoiceLen(int voiceLen) {
		this.voiceLen = voiceLen;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public int getEmphasisNum() {
		return emphasisNum;
	}

	public void setEmphasisNum(int emphasisNum) {
		this.emphasisNum = emphasisNum;
	}

	public int getRightNum() {
		return rightNum;
	}

	public void setRightNum(int rightNum) {
		this.rightNum = rightNum;
	}

	public int getWrongNum() {
		return wrongNum;
	}

	public void setWrongNum(int wrongNum) {
		this.wrongNum = wrongNum;
	}

	public int getFuheNum() {
		return fuheNum;
	}

	public void setFuheNum(int fuheNum) {
		this.fuheNum = fuheNum;
	}

	public int getMsgNum() {
		return msgNum;
	}

	public void setMsgNum(int msgNum) {
		this.msgNum = msgNum;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public String getEhChildName() {
		return ehChildName;
	}

	public void setEhChildName(String ehChildName) {
		this.ehChildName = ehChildName;
	}

	public int getEhPageCount() {
		return ehPageCount;
	}

	public void setEhPageCount(int ehPageCount) {
		this.ehPageCount = ehPageCount;
	}

	public int getEhKeyCount() {
		return ehKeyCount;
	}

	public void setEhKeyCount(int ehKeyCount) {
		this.ehKeyCount = ehKeyCount;
	}

	public String getEhSubjectName() {
		return ehSubjectName;
	}

	public void setEhSubjectName(String ehSubjectName) {
		this.ehSubjectName = ehSubjectName;
	}

	public int getEhTickCount() {
		return ehTickCount;
	}

	public void setEhTickCount(int ehTickCount) {
		this.ehTickCount = ehTickCount;
	}

	public int getEhCrossCount() {
		return ehCrossCount;
	}

	public void setEhCrossCount(int ehCrossCount) {
		this.ehCrossCount = ehCrossCount;
	}

	public String getEhTeacherAvater() {
		return ehTeacherAvater;
	}

	public void setEhTeacherAvater(String ehTeacherAvater) {
		this.ehTeacherAvater = ehTeacherAvater;
	}

	public String getEhTeacherName() {
		return ehTeacherName;
	}

	public void setEhTeacherName(String ehTeacherName) {
		this.ehTeacherName = ehTeacherName;
	}
}
