package com.obrira.koala.entity;

import java.util.Date;

/**
 * 账户流水：学员学生账户或班级账户的一笔收支(充值、转账、报班等)。
 */
public class ChargeRecord {

	private int chargeId;//流水ID
	private Student student;//学员
	/**
	 * A ChargeType code, e.g. 1 充值, 7 转出, 8 转入.
	 */
	private int type;//流水类型
	private int payType;//支付方式, PayTypeEnum; 7 为转账
	/**
	 * 1 student account, 2 class account (then teachClass names the class).
	 */
	private int accountType;//账户类型
	private TeachClass teachClass;//班级
	private Double money;//金额
	/**
	 * The account balance after this record, as the server returns it.
	 */
	private double balance;//余额
	private int inputId;//操作人ID
	private String inputName;//操作人
	private String remark;//备注
	private Date createDate;//发生时间

	public int getChargeId() {
		return chargeId;
	}

	public void setChargeId(int chargeId) {
		this.chargeId = chargeId;
	}

	public Student getStudent() {
		return student;
	}

	public void setStudent(Student student) {
		this.student = student;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public TeachClass getTeachClass() {
		return teachClass;
	}

	public void setTeachClass(TeachClass teachClass) {
		this.teachClass = teachClass;
	}

	public Double getMoney() {
		return money;
	}

	public void setMoney(Double money) {
		this.money = money;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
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

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
}
