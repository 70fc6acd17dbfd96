package com.obrira.koala.entity;

import java.io.Serializable;

/**
 * 老师(某学校里的一个老师身份)
 */
public class Teacher implements Serializable {

	private static final long serialVersionUID = 1L;
	private int teacherId;//老师ID
	private int userId;//对应的用户ID
	private String teacherName;//老师姓名

	public Teacher() {

	}

	/**
	 * Builds a teacher holding only its name, e.g. the "所有老师" entry of a filter; the ids
	 * stay 0.
	 */
	public Teacher(String teacherName) {
		this.teacherName = teacherName;
	}

	public int getTeacherId() {
		return teacherId;
	}

	public void setTeacherId(int teacherId) {
		this.teacherId = teacherId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	/**
	 * The teacher combo boxes without a cell factory show this.
	 */
	@Override
	public String toString() {
		return teacherName;
	}
}
