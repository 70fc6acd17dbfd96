/*
 * Links one teacher to one subject for a lesson identified by mccId, with a batch, a creator,
 * creation-date text and a teacher ratio. MonthCurriculum reads the teacher's numeric id and the
 * subject's name from these objects.
 */
package com.obrira.koala.entity;

import java.io.Serializable;

public class MonthTeacherSubject implements Serializable{
	private int mTId;
	private String mccId;
	/**
	 * Holds a Teacher object, not a number; MonthCurriculum reaches the numeric id through
	 * getTeacherId().getTeacherId().
	 */
	private Teacher teacherId;
	private int userId;
	private Subject subject;
	private String createDate;
	private int creater;
	private int batchId;
	/**
	 * Boxed, so it stays null until set, unlike the int fields, which default to 0.
	 */
	private Double teacherRatio;
	
	public Double getTeacherRatio() {
		return teacherRatio;
	}
	public void setTeacherRatio(Double teacherRatio) {
		this.teacherRatio = teacherRatio;
	}
	public int getmTId() {
		return mTId;
	}
	public void setmTId(int mTId) {
		this.mTId = mTId;
	}
	public String getMccId() {
		return mccId;
	}
	public void setMccId(String mccId) {
		this.mccId = mccId;
	}
	public Teacher getTeacherId() {
		return teacherId;
	}
	public void setTeacherId(Teacher teacherId) {
		this.teacherId = teacherId;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public Subject getSubject() {
		return subject;
	}
	public void setSubject(Subject subject) {
		this.subject = subject;
	}
	public String getCreateDate() {
		return createDate;
	}
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	public int getCreater() {
		return creater;
	}
	public void setCreater(int creater) {
		this.creater = creater;
	}
	public int getBatchId() {
		return batchId;
	}
	public void setBatchId(int batchId) {
		this.batchId = batchId;
	}
	
}
