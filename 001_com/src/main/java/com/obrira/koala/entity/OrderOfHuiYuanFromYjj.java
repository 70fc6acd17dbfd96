/*
 * Holds one member order read from Yjj as plain fields with getters and setters that store values
 * unchecked.
 */
package com.obrira.koala.entity;

import java.util.Date;

/**
 * 易教鉴(Yjj)会员订单。
 */
public class OrderOfHuiYuanFromYjj {

	private String orderNo;//订单编号
	private String koclaAccount;//Kocla账号
	/**
	 * A KoclaOrderStateEnum key, 0 to 14.
	 */
	private int orderState;//订单状态
	/**
	 * Held by reference; the setter keeps the caller's own School instance.
	 */
	private School school;//学校
	/**
	 * The page's date range filters on this.
	 */
	private Date createTime;//下单时间

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getKoclaAccount() {
		return koclaAccount;
	}

	public void setKoclaAccount(String koclaAccount) {
		this.koclaAccount = koclaAccount;
	}

	public int getOrderState() {
		return orderState;
	}

	public void setOrderState(int orderState) {
		this.orderState = orderState;
	}

	public School getSchool() {
		return school;
	}

	public void setSchool(School school) {
		this.school = school;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
