/*
 * Records one movement of tuition money (a top-up, refund or withdrawal from a class) against a
 * Student and a TeachClass. It holds the amount actually taken or returned next to the amount
 * receivable, the hours involved and a numeric consume-type code. Weekday classes also carry a
 * date span and the money at its start and end. Who entered the record is kept both by name and by
 * id. It is a serializable holder with no logic, so none of these figures are checked against each
 * other here.
 */
package com.obrira.koala.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 学费(充值、退费、退班等一笔学费记录)
 */
public class Tuition implements Serializable {

	private static final long serialVersionUID = 1L;
	private Student student;//学员
	private TeachClass teachClass;//班级
	private double fee;//实收(退)金额
	private double receivableFee;//应收金额
	private int tuitionHour;//课时
	/**
	 * A bare int with no validation in this class; any number is accepted.
	 */
	private int consumeType;//消费类型，见 vo.ConsumeType
	private Date feeDate;//收费日期
	private Date beginDate;//开始日期(平日班)
	private Date endDate;//结束日期(平日班)
	/**
	 * beginMoney and endMoney are boxed Doubles, so they stay null for records that never set
	 * them. Read them with a null check.
	 */
	private Double beginMoney;//开始金额(平日班)
	private Double endMoney;//结束金额(平日班)
	private String inputName;//录入人姓名
	private String remark;//备注
	private int inputId;//录入人ID

	public Student getStudent() {
		return student;
	}

	public void setStudent(Student student) {
		this.student = student;
	}

	public TeachClass getTeachClass() {
		return teachClass;
	}

	public void setTeachClass(TeachClass teachClass) {
		this.teachClass = teachClass;
	}

	public double getFee() {
		return fee;
	}

	public void setFee(double fee) {
		this.fee = fee;
	}

	public double getReceivableFee() {
		return receivableFee;
	}

	public void setReceivableFee(double receivableFee) {
		this.receivableFee = receivableFee;
	}

	public int getTuitionHour() {
		return tuitionHour;
	}

	public void setTuitionHour(int tuitionHour) {
		this.tuitionHour = tuitionHour;
	}

	public int getConsumeType() {
		return consumeType;
	}

	public void setConsumeType(int consumeType) {
		this.consumeType = consumeType;
	}

	public Date getFeeDate() {
		return feeDate;
	}

	public void setFeeDate(Date feeDate) {
		this.feeDate = feeDate;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Double getBeginMoney() {
		return beginMoney;
	}

	public void setBeginMoney(Double beginMoney) {
		this.beginMoney = beginMoney;
	}

	public Double getEndMoney() {
		return endMoney;
	}

	public void setEndMoney(Double endMoney) {
		this.endMoney = endMoney;
	}

	public String getInputName() {
		return inputName;
	}

	public void setInputName(String inputName) {
		this.inputName = inputName;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getInputId() {
		return inputId;
	}

	public void setInputId(int inputId) {
		this.inputId = inputId;
	}
}
