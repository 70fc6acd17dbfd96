/*
 * Holds a student's payment for a class over a date range: the amount paid, unit price, course
 * money and course name. Dates are kept as Strings, so their format is whatever the caller
 * supplies, and nothing here parses or orders them.
 */
package com.obrira.koala.vo;

public class DayClassVo {
	
	private int studentId;

	private int classId;

	private double payMoney;

	private double unitPrice;

	/**
	 * courseMoney is an int, unlike the double payMoney and unitPrice, so a fractional amount must
	 * be rounded by the caller before setCourseMoney.
	 */
	private int courseMoney;

	private String beginDate;

	private String endDate;
	
	private String courseName;
	

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public int getClassId() {
		return classId;
	}

	public void setClassId(int classId) {
		this.classId = classId;
	}

	public int getCourseMoney() {
		return courseMoney;
	}

	public void setCourseMoney(int courseMoney) {
		this.courseMoney = courseMoney;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public double getPayMoney() {
		return payMoney;
	}

	public void setPayMoney(double payMoney) {
		this.payMoney = payMoney;
	}

	public int getStudentId() {
		return studentId;
	}

	public void setStudentId(int studentId) {
		this.studentId = studentId;
	}

	public double getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
	}

	public String getCourseName() {
		return courseName;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

}
