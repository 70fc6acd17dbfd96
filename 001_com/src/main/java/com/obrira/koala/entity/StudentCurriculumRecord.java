/*
 * Serializable bean that holds the money split kept with one sign-in: voucher amount, unconsumed
 * remainder, class and student balances and teacher reward, plus who created it, when, and a
 * remark. It has no logic of its own. Each getter returns its field and each setter overwrites it,
 * so any totals or checks between the amounts have to be done by callers.
 */
package com.obrira.koala.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 
 * 描述 <stuCurRecord各种科目剩余款> <一张学员签到科目剩余款信息，含各种的抵用券金额，剩余款金额，>
 */
public class StudentCurriculumRecord implements Serializable {
	
	/** 
	 * <serialVersionUID的作用>
	 * 序列化：为了保持在不同版本间的兼容性 
	 */ 
	private static final long serialVersionUID = 1L;
	
	private int scrId; //签到ID
	/**
	 * Points back to the sign-in these amounts belong to. It is a full StudentCurriculum object,
	 * not an id, so serializing this record also serializes that object graph, and that type must
	 * itself be serializable for serialization to succeed.
	 */
	private StudentCurriculum studentCurriculum; //签到所有参数的属性
	/**
	 * All money fields here are primitive doubles, so an amount that was never set reads as 0.0
	 * rather than null.
	 */
	private double voucherMoney; //抵用券的金额
	private double unconsumedMoney;//该签到剩余款
	private double classBalance; //班级余额剩余的金额
	private double studentBalance; //学员余额剩余金额
	private double teacherReward; //老师的奖励款
	private Date createTime;// 创建时间
	private User creater;// 创建人
	private String remark;// 备注

	public int getScrId() {
		return scrId;
	}

	public void setScrId(int scrId) {
		this.scrId = scrId;
	}

	public StudentCurriculum getStudentCurriculum() {
		return studentCurriculum;
	}

	public void setStudentCurriculum(StudentCurriculum studentCurriculum) {
		this.studentCurriculum = studentCurriculum;
	}

	public double getVoucherMoney() {
		return voucherMoney;
	}

	public void setVoucherMoney(double voucherMoney) {
		this.voucherMoney = voucherMoney;
	}

	public double getUnconsumedMoney() {
		return unconsumedMoney;
	}

	public void setUnconsumedMoney(double unconsumedMoney) {
		this.unconsumedMoney = unconsumedMoney;
	}

	public double getClassBalance() {
		return classBalance;
	}

	public void setClassBalance(double classBalance) {
		this.classBalance = classBalance;
	}

	public double getStudentBalance() {
		return studentBalance;
	}

	public void setStudentBalance(double studentBalance) {
		this.studentBalance = studentBalance;
	}

	public double getTeacherReward() {
		return teacherReward;
	}

	public void setTeacherReward(double teacherReward) {
		this.teacherReward = teacherReward;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public User getCreater() {
		return creater;
	}

	public void setCreater(User creater) {
		this.creater = creater;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
	
}
