/*
 * Carries one refund application, with the voucher records it returns, as plain fields and
 * unchecked accessors.
 */
package com.obrira.koala.entity;

import com.obrira.koala.vo.ErpVoucherInfo;

import java.util.Date;
import java.util.List;

/**
 * 退费申请：学员钱包退款的申请，连同本次退回的代金券领取记录。
 */
public class RefundApplication {

	private Student student;//学员
	private School school;//学校
	/**
	 * The amount asked for and the amount paid back are separate boxed values; either can stay
	 * null when not set, and nothing here checks that returnMoney is not above money.
	 */
	private Double money;//申请退费金额
	private Double returnMoney;//实际退费金额
	private Date refundTime;//申请时间
	/**
	 * The applicant's id, name and phone are set one by one; nothing here keeps them matching.
	 */
	private int inputId;//申请人ID
	private String inputName;//申请人
	private String mobile;//申请人电话
	private String remark;//备注
	/**
	 * The refund dialog sends 1.
	 */
	private int source;//来源
	/**
	 * A new application is sent with 0.
	 */
	private int state;//审核状态
	/**
	 * 0 when refunded in cash (现金), 1 when refunded to the wallet (钱包).
	 */
	private int category;//类别
	/**
	 * Null until set; the setter keeps the caller's own list, so items added to that list later
	 * also show here.
	 */
	private List<ErpVoucherInfo> erpVoucherInfoList;//退回的代金券领取记录

	public Student getStudent() {
		return student;
	}

	public void setStudent(Student student) {
		this.student = student;
	}

	public School getSchool() {
		return school;
	}

	public void setSchool(School school) {
		this.school = school;
	}

	public Double getMoney() {
		return money;
	}

	public void setMoney(Double money) {
		this.money = money;
	}

	public Double getReturnMoney() {
		return returnMoney;
	}

	public void setReturnMoney(Double returnMoney) {
		this.returnMoney = returnMoney;
	}

	public Date getRefundTime() {
		return refundTime;
	}

	public void setRefundTime(Date refundTime) {
		this.refundTime = refundTime;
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

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public List<ErpVoucherInfo> getErpVoucherInfoList() {
		return erpVoucherInfoList;
	}

	public void setErpVoucherInfoList(List<ErpVoucherInfo> erpVoucherInfoList) {
		this.erpVoucherInfoList = erpVoucherInfoList;
	}
}
