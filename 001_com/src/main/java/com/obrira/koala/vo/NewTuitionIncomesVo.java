package com.obrira.koala.vo;

/**
 * New-enrolment income of one class in the chosen period: money taken and money refunded.
 */
public class NewTuitionIncomesVo {

	private String className; //班级名称

	private double amountMoney; //收费金额

	private double refundMoney; //退费金额

	public String getClassName() {
		return className;
	}

	public double getAmountMoney() {
		return amountMoney;
	}

	public double getRefundMoney() {
		return refundMoney;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setAmountMoney(double amountMoney) {
		this.amountMoney = amountMoney;
	}

	public void setRefundMoney(double refundMoney) {
		this.refundMoney = refundMoney;
	}
}
