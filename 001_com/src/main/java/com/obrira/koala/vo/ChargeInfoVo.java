/*
 * Holds one student's charge line: who paid, the pay type code and the amount, with an optional
 * refund. Constructors either name the student or carry only the pay type and amounts. No
 * constructor sets gradeName, so it stays null until setGradeName is called.
 */
package com.obrira.koala.vo;

public class ChargeInfoVo {

	private int studentId;

	private String studentName;

	private String studentCode;
	
	private String gradeName;

	/**
	 * An int pay type code; nothing in this class checks its range.
	 */
	private int payType;

	private double amountMoney;
	
	private double refundMoney;
	
	

	public ChargeInfoVo() {
		super();
	}

	public int getStudentId() {
		return studentId;
	}

	public void setStudentId(int studentId) {
		this.studentId = studentId;
	}

	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public String getStudentCode() {
		return studentCode;
	}

	public void setStudentCode(String studentCode) {
		this.studentCode = studentCode;
	}

	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public double getAmountMoney() {
		return amountMoney;
	}

	public void setAmountMoney(double amountMoney) {
		this.amountMoney = amountMoney;
	}
	
	public double getRefundMoney() {
		return refundMoney;
	}

	public void setRefundMoney(double refundMoney) {
		this.refundMoney = refundMoney;
	}


	public String getGradeName() {
		return gradeName;
	}

	public void setGradeName(String gradeName) {
		this.gradeName = gradeName;
	}

	/**
	 * This constructor leaves refundMoney at 0.0, so a reader cannot tell a zero refund from one
	 * that was never set.
	 */
	public ChargeInfoVo(int studentId, String studentName, String studentCode,
			int payType, double amountMoney) {
		super();
		this.studentId = studentId;
		this.studentName = studentName;
		this.studentCode = studentCode;
		this.payType = payType;
		this.amountMoney = amountMoney;
	}


	public ChargeInfoVo(int studentId, String studentName, String studentCode,
			int payType, double amountMoney, double refundMoney) {
		super();
		this.studentId = studentId;
		this.studentName = studentName;
		this.studentCode = studentCode;
		this.payType = payType;
		this.amountMoney = amountMoney;
		this.refundMoney = refundMoney;
	}

	/**
	 * Student fields stay at 0 and null, so getStudentName returns null for instances built this
	 * way.
	 */
	public ChargeInfoVo(int payType, double amountMoney) {
		super();
		this.payType = payType;
		this.amountMoney = amountMoney;
	}

	public ChargeInfoVo(int payType, double amountMoney, double refundMoney) {
		super();
		this.payType = payType;
		this.amountMoney = amountMoney;
		this.refundMoney = refundMoney;
	}
	
	
	

}
