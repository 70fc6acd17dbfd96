package com.obrira.koala.entity;

import java.util.Date;

/**
 * 易教鉴(Yjj)订单：本校老师在 Yjj 上接的订单。
 */
public class OrderFromYjj {

	private String orderNo;//订单编号
	private Teacher teacher;//老师
	private School school;//学校
	/**
	 * Shown in the table cut to 10 characters, the full text in a tooltip.
	 */
	private String orderStateString;//订单状态
	/**
	 * Comma-separated class times; the tooltip numbers each one.
	 */
	private String classTimeString;//上课时间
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

	public Teacher getTeacher() {
		return teacher;
	}

	public void setTeacher(Teacher teacher) {
		this.teacher = teacher;
	}

	public School getSchool() {
		return school;
	}

	public void setSchool(School school) {
		this.school = school;
	}

	public String getOrderStateString() {
		return orderStateString;
	}

	public void setOrderStateString(String orderStateString) {
		this.orderStateString = orderStateString;
	}

	public String getClassTimeString() {
		return classTimeString;
	}

	public void setClassTimeString(String classTimeString) {
		this.classTimeString = classTimeString;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
