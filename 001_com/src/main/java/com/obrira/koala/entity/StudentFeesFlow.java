/*
 * Records one charge of miscellaneous fees for a student: tuition, meals, supplies and other
 * money, with how it was paid, who entered it, when and a remark. It is a serializable data holder
 * with only getters and setters. The four money fields are boxed Doubles, so each one can be
 * absent on its own.
 */
package com.obrira.koala.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 学员其他费用流水(充值时随学员一起提交的学费、餐费、用品费、其他费用)
 */
public class StudentFeesFlow implements Serializable {

	private static final long serialVersionUID = 1L;
	private int studentId;//学员ID
	/**
	 * Each money field is null until set rather than 0. Code that adds the four together must
	 * treat null as nothing charged, or unboxing will throw.
	 */
	private Double studyMoney;//学费
	private Double foodMoney;//餐费
	private Double suppliesMoney;//用品费
	private Double otherMoney;//其他费用
	private int payType;//支付方式
	/**
	 * The person who entered the charge is kept only as a name here, whereas StudentClass and
	 * Tuition also store an inputId.
	 */
	private String inputName;//录入人姓名
	private Date createDate;//收费时间
	private String remark;//备注

	public int getStudentId() {
		return studentId;
	}

	public void setStudentId(int studentId) {
		this.studentId = studentId;
	}

	public Double getStudyMoney() {
		return studyMoney;
	}

	public void setStudyMoney(Double studyMoney) {
		this.studyMoney = studyMoney;
	}

	public Double getFoodMoney() {
		return foodMoney;
	}

	public void setFoodMoney(Double foodMoney) {
		this.foodMoney = foodMoney;
	}

	public Double getSuppliesMoney() {
		return suppliesMoney;
	}

	public void setSuppliesMoney(Double suppliesMoney) {
		this.suppliesMoney = suppliesMoney;
	}

	public Double getOtherMoney() {
		return otherMoney;
	}

	public void setOtherMoney(Double otherMoney) {
		this.otherMoney = otherMoney;
	}

	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public String getInputName() {
		return inputName;
	}

	public void setInputName(String inputName) {
		this.inputName = inputName;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
