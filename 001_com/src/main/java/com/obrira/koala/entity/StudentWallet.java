/*
 * Holds a student's account: cash balance, overdraft limit and the overdraft still available, plus
 * a remark. All amounts are doubles that start at 0.
 */
package com.obrira.koala.entity;

import java.io.Serializable;

/**
 * 学员账户(钱包)
 */
public class StudentWallet implements Serializable {

	private static final long serialVersionUID = 1L;
	private int studentId;//学员ID
	private double balance;//现金余额
	private double overdraft;//透支额度
	/**
	 * Stored as its own field and not derived from overdraft and balance here. Code that changes
	 * the balance or the limit has to keep this value consistent itself.
	 */
	private double overdraftUsable;//剩余可用透支额度
	private String remark;//备注

	public int getStudentId() {
		return studentId;
	}

	public void setStudentId(int studentId) {
		this.studentId = studentId;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public double getOverdraft() {
		return overdraft;
	}

	public void setOverdraft(double overdraft) {
		this.overdraft = overdraft;
	}

	public double getOverdraftUsable() {
		return overdraftUsable;
	}

	public void setOverdraftUsable(double overdraftUsable) {
		this.overdraftUsable = overdraftUsable;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
