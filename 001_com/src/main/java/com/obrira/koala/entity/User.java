package com.obrira.koala.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 用户(登录账号)
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;
	private int userId;//用户ID
	private String userName;//登录名
	private String realName;//真实姓名
	private boolean sex;//性别 true-男
	private String contact;//联系电话
	private String email;//邮箱
	private String address;//地址
	private String professional;//专业
	private String degree;//学历
	private int opType;//登录后的去向 1-选择角色，其他-找回密码
	private List<UserSchoolRole> userSchoolRoles;//被授予的学校角色

	public User() {

	}

	/**
	 * Builds a user holding only an id and a name, e.g. the "全部" (0) and "未指派" (-1) entries of a
	 * filter.
	 */
	public User(int userId, String realName) {
		this.userId = userId;
		this.realName = realName;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public boolean isSex() {
		return sex;
	}

	public void setSex(boolean sex) {
		this.sex = sex;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getProfessional() {
		return professional;
	}

	public void setProfessional(String professional) {
		this.professional = professional;
	}

	public String getDegree() {
		return degree;
	}

	public void setDegree(String degree) {
		this.degree = degree;
	}

	public int getOpType() {
		return opType;
	}

	public void setOpType(int opType) {
		this.opType = opType;
	}

	public List<UserSchoolRole> getUserSchoolRoles() {
		return userSchoolRoles;
	}

	public void setUserSchoolRoles(List<UserSchoolRole> userSchoolRoles) {
		this.userSchoolRoles = userSchoolRoles;
	}

	/**
	 * The user combo boxes without a cell factory show this.
	 */
	@Override
	public String toString() {
		return realName;
	}
}
