/*
 * Holds one overdraft setting for a student as plain fields with unchecked accessors.
 */
package com.obrira.koala.entity;

import java.util.Date;

/**
 * 透支记录：每次给学员设置透支额度时记下的一条。
 */
public class OverdraftRecord {

	/**
	 * Only the id is kept, not a Student object, so the student's name must be looked up
	 * elsewhere.
	 */
	private int studentId;//学员ID
	private double overdraftLimit;//透支额度
	private double overdraftUsable;//可用透支
	/**
	 * The amount used: overdraftLimit minus overdraftUsable.
	 */
	private double overdraft;//已用透支
	private int inputId;//操作人ID
	private String inputName;//操作人
	private Date createTime;//设置时间

	public int getStudentId() {
		return studentId;
	}

	public void setStudentId(int studentId) {
		this.studentId = studentId;
	}

	public double getOverdraftLimit() {
		return overdraftLimit;
	}

	public void setOverdraftLimit(double overdraftLimit) {
		this.overdraftLimit = overdraftLimit;
	}

	public double getOverdraftUsable() {
		return overdraftUsable;
	}

	public void setOverdraftUsable(double overdraftUsable) {
		this.overdraftUsable = overdraftUsable;
	}

	public double getOverdraft() {
		return overdraft;
	}

	public void setOverdraft(double overdraft) {
		this.overdraft = overdraft;
	}

	public int getInputId() {
		return inputId;
	}

	public void setInputId(int inputId) {
		this.inputId = inputId;
	}

	public String getInputName() {
		return inputName;
	}

	public void setInputName(String inputName) {
		this.inputName = inputName;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
