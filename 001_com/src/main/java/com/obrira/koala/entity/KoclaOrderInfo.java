package com.obrira.koala.entity;

import java.util.Date;

/**
 * 学位订单：家长在 Kocla 下的学位订单及其学位信息。
 */
public class KoclaOrderInfo {

	private int orderId;//订单ID
	private String orderCode;//订单编号
	private String koclaAccount;//Kocla账号
	private String mobileIphone;//手机号码
	/**
	 * 1 add archives, 2 add student record, 3 enrol in a class, 4 enrolled; any other value
	 * still needs the order verified.
	 */
	private int statusId;//订单处理状态
	private DegreeInfo degreeInfo;//学位信息
	/**
	 * Typed by the user in ValidOrder and sent with the order for checking.
	 */
	private Integer validateCode;//订单验证码
	/**
	 * The order pages' date range filters on this.
	 */
	private Date createTime;//下单时间

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public String getKoclaAccount() {
		return koclaAccount;
	}

	public void setKoclaAccount(String koclaAccount) {
		this.koclaAccount = koclaAccount;
	}

	public String getMobileIphone() {
		return mobileIphone;
	}

	public void setMobileIphone(String mobileIphone) {
		this.mobileIphone = mobileIphone;
	}

	public int getStatusId() {
		return statusId;
	}

	public void setStatusId(int statusId) {
		this.statusId = statusId;
	}

	public DegreeInfo getDegreeInfo() {
		return degreeInfo;
	}

	public void setDegreeInfo(DegreeInfo degreeInfo) {
		this.degreeInfo = degreeInfo;
	}

	public Integer getValidateCode() {
		return validateCode;
	}

	public void setValidateCode(Integer validateCode) {
		this.validateCode = validateCode;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
