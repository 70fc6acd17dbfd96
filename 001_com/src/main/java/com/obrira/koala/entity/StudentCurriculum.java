/*
 * Pairs one scheduled Curriculum session with the amount of money that session used up. For
 * monthly billing it also holds the session's own mccId. It is a plain serializable holder with no
 * logic.
 */
package com.obrira.koala.entity;

import java.io.Serializable;

/**
 * 学员课次(学员排到的一节课)
 */
public class StudentCurriculum implements Serializable {

	private static final long serialVersionUID = 1L;
	private String mccId;//包月课次ID
	private Curriculum curriculum;//课次
	private double income;//该课次消耗的金额

	public String getMccId() {
		return mccId;
	}

	public void setMccId(String mccId) {
		this.mccId = mccId;
	}

	public Curriculum getCurriculum() {
		return curriculum;
	}

	public void setCurriculum(Curriculum curriculum) {
		this.curriculum = curriculum;
	}

	public double getIncome() {
		return income;
	}

	public void setIncome(double income) {
		this.income = income;
	}
}
