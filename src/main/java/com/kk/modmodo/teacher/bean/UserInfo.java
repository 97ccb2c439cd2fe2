/*
 * Holds a teacher's profile, including review status, certificate details and login data. It is
 * also used for student rows, such as those grouped in HistoryReportItem's scoreMap. Every
 * accessor stores or returns a value with no checks. subjectId and subject are separate fields,
 * and nothing keeps them in step. The two Bitmap fields are transient, so only the String, int and
 * boolean data survive Java serialization.
 */
package com.kk.modmodo.teacher.bean;

import android.graphics.Bitmap;
import java.io.Serializable;

/**
 * 老师的资料(PersonalManager持有), 也用作学生行。两个Bitmap是待上传的图片, 不参与序列化。
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int parentId;
	/**
	 * What a given number means depends on whether the object stands for a teacher or a student
	 * row. A value such as 1 cannot be read without knowing which role applies.
	 */
	private int status; // 老师: 审核状态; 学生: 剩余天数等
	private int subjectId;
	private int ognId; // 机构id, 0为非机构老师
	/**
	 * Kept as two fields with no combined accessor here, so each caller builds the displayed name
	 * itself.
	 */
	private String firstName;
	private String lastName;
	/**
	 * avatar holds an address string while bmAvatar holds a picture in memory. Setting one leaves
	 * the other unchanged.
	 */
	private String avatar;
	private String province;
	private String city;
	/**
	 * A String here, unlike the int grade of StandbyPostilInfo.
	 */
	private String grade;
	private String textbook;
	private String school;
	private String subject;
	private String gender;
	private String degree;
	private String experience;
	private String certNO; // 教师资格证编号
	private String certPic; // 教师资格证图片地址
	private String phone;
	private String pwd;
	private String token;
	private String addTime; // 审核: 提交时间
	private String finishTime; // 审核: 完成时间
	private String reason; // 审核: 未通过原因
	private int assess;
	private boolean master;
	private String rank;
	private String weChatName; // 绑定的微信昵称, null when no WeChat is bound
	/**
	 * Transient fields are skipped by serialization and come back as null. Code that reads either
	 * Bitmap from a deserialized copy must check for null.
	 */
	private transient Bitmap bmAvatar;
	private transient Bitmap bmCertPic;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public int getOgnId() {
		return ognId;
	}

	public void setOgnId(int ognId) {
		this.ognId = ognId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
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

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getDegree() {
		return degree;
	}

	public void setDegree(String degree) {
		this.degree = degree;
	}

	public String getExperience() {
		return experience;
	}

	public void setExperience(String experience) {
		this.experience = experience;
	}

	public String getCertNO() {
		return certNO;
	}

	public void setCertNO(String certNO) {
		this.certNO = certNO;
	}

	public String getCertPic() {
		return certPic;
	}

	public void setCertPic(String certPic) {
		this.certPic = certPic;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(String finishTime) {
		this.finishTime = finishTime;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public int getAssess() {
		return assess;
	}

	public void setAssess(int assess) {
		this.assess = assess;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public String getWeChatName() {
		return weChatName;
	}

	public void setWeChatName(String weChatName) {
		this.weChatName = weChatName;
	}

	public Bitmap getBmAvatar() {
		return bmAvatar;
	}

	public void setBmAvatar(Bitmap bmAvatar) {
		this.bmAvatar = bmAvatar;
	}

	public Bitmap getBmCertPic() {
		return bmCertPic;
	}

	public void setBmCertPic(Bitmap bmCertPic) {
		this.bmCertPic = bmCertPic;
	}
}
