/*
 * Mutable bean holding one teacher reward record: a money amount, student and attendance counts,
 * creation and update timestamps, the creator's name, and links to a Curriculum, a Formula and a
 * TeachMethod. Each field is read and written only through its plain getter and setter, with no
 * validation and no derived values. Callers may therefore fill it in any order, and every field
 * starts at null or zero.
 */
package com.obrira.koala.entity;

import com.obrira.koala.entity.meta.TeachMethod;

import java.util.Date;

public class TeacherReward {
	private int trId;
	private double rewardMoney;
	private int studentCount;
	private int attendenceCount;
	private Date createTime;
	private Date updateTime;
	private String creater;
	private Curriculum curriculum;
	private Formula formula;
	private TeachMethod teachMethod;

	public int getTrId() {
		return trId;
	}

	public void setTrId(int trId) {
		this.trId = trId;
	}

	public Curriculum getCurriculum() {
		return curriculum;
	}

	public void setCurriculum(Curriculum curriculum) {
		this.curriculum = curriculum;
	}

	public Formula getFormula() {
		return formula;
	}

	public void setFormula(Formula formula) {
		this.formula = formula;
	}

	public double getRewardMoney() {
		return rewardMoney;
	}

	public void setRewardMoney(double rewardMoney) {
		this.rewardMoney = rewardMoney;
	}

	public int getStudentCount() {
		return studentCount;
	}

	public void setStudentCount(int studentCount) {
		this.studentCount = studentCount;
	}

	public int getAttendenceCount() {
		return attendenceCount;
	}

	public void setAttendenceCount(int attendenceCount) {
		this.attendenceCount = attendenceCount;
	}

	/**
	 * Returns the stored Date itself rather than a copy, so mutating the result changes this
	 * record's createTime; the same holds for getUpdateTime.
	 */
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public String getCreater() {
		return creater;
	}

	public void setCreater(String creater) {
		this.creater = creater;
	}

	public TeachMethod getTeachMethod() {
		return teachMethod;
	}

	public void setTeachMethod(TeachMethod teachMethod) {
		this.teachMethod = teachMethod;
	}

}
