package com.obrira.koala.entity;

import java.util.Date;

/**
 * 微店订单：外部(Wd)渠道下的报班订单，待在报班审核里给学员报班。
 */
public class OrderInfoWd {

	private int orderWdId;//订单ID
	private String orderWdCode;//订单编号
	private int studentId;//学员ID
	private String studentName;//学员姓名
	/**
	 * The order's course is matched to a school course by uuid first, then by courseIdWd.
	 */
	private String courseUuid;//课程UUID
	private String courseIdWd;//课程外部ID
	private String courseName;//课程名称
	private String agentName;//代理人
	private String schoolUuid;//学校UUID
	private Double deposit;//定金
	private Double deduction;//预交款项
	/**
	 * True once the order has been enrolled; its 报班 link is then disabled.
	 */
	private boolean orderState;//是否已报班
	/**
	 * The page's date range filters on this.
	 */
	private Date createTime;//下单时间

	public int getOrderWdId() {
		return orderWdId;
	}

	public void setOrderWdId(int orderWdId) {
		this.orderWdId = orderWdId;
	}

	public String getOrderWdCode() {
		return orderWdCode;
	}

	public void setOrderWdCode(String orderWdCode) {
		this.orderWdCode = orderWdCode;
	}

	public int getStudentId() {
		return studentId;
	}

	public void setStudentId(int studentId) {
		this.studentId = studentId;
	}

	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public String getCourseUuid() {
		return courseUuid;
	}

	public void setCourseUuid(String courseUuid) {
		this.courseUuid = courseUuid;
	}

	public String getCourseIdWd() {
		return courseIdWd;
	}

	public void setCourseIdWd(String courseIdWd) {
		this.courseIdWd = courseIdWd;
	}

	public String getCourseName() {
		return courseName;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public String getSchoolUuid() {
		return schoolUuid;
	}

	public void setSchoolUuid(String schoolUuid) {
		this.schoolUuid = schoolUuid;
	}

	public Double getDeposit() {
		return deposit;
	}

	public void setDeposit(Double deposit) {
		this.deposit = deposit;
	}

	public Double getDeduction() {
		return deduction;
	}

	public void setDeduction(Double deduction) {
		this.deduction = deduction;
	}

	public boolean getOrderState() {
		return orderState;
	}

	public void setOrderState(boolean orderState) {
		this.orderState = orderState;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
