package com.obrira.koala.view;

import com.obrira.core.util.CalendarUtils;

import java.util.Date;

/**
 * One audition (trial lesson) order with its student, class, dates and money, as the audition
 * order lists show it.
 */
public class AuditionOrderView {

	private int orderId; //试听订单ID

	private int orderState; //订单状态：1 已缴费

	private int teachMethod; //授课方式：0普通班、1小班/模自、2一对一

	private int schoolId; //学校ID

	private String createorId; //创建人（用户ID）

	private int studentId; //学生ID

	private String studentName; //学生姓名

	private int classId; //班级ID

	private String className; //班级名称

	private String courseName; //课程名称

	private double unitPrice; //单价

	private int bugHour; //试听课时

	private double receivableFee; //应缴金额

	private Double rewardRatio; //老师提成比例

	private String testContent; //测试内容

	private String testResult; //测试结果

	private Date joinDate; //报读日期

	private Date courseDate; //试听课日期

	private Date beginDate; //开始日期

	private Date endDate; //结束日期

	private double balance; //学员账户余额

	private double overdraftUsable; //可透支金额

	/**
	 * beginDate as yyyy-MM-dd, or an empty string when it is unset.
	 */
	public String getBeginDateStr() {
		return CalendarUtils.formatDate(beginDate);
	}

	/**
	 * endDate as yyyy-MM-dd, or an empty string when it is unset.
	 */
	public String getEndDateStr() {
		return CalendarUtils.formatDate(endDate);
	}

	public int getOrderId() {
		return orderId;
	}

	public int getOrderState() {
		return orderState;
	}

	public void setOrderState(int orderState) {
		this.orderState = orderState;
	}

	public int getTeachMethod() {
		return teachMethod;
	}

	public int getSchoolId() {
		return schoolId;
	}

	public String getCreateorId() {
		return createorId;
	}

	public int getStudentId() {
		return studentId;
	}

	public String getStudentName() {
		return studentName;
	}

	public int getClassId() {
		return classId;
	}

	public String getClassName() {
		return className;
	}

	public String getCourseName() {
		return courseName;
	}

	public double getUnitPrice() {
		return unitPrice;
	}

	public int getBugHour() {
		return bugHour;
	}

	public double getReceivableFee() {
		return receivableFee;
	}

	public Double getRewardRatio() {
		return rewardRatio;
	}

	public String getTestContent() {
		return testContent;
	}

	public String getTestResult() {
		return testResult;
	}

	public Date getJoinDate() {
		return joinDate;
	}

	public Date getCourseDate() {
		return courseDate;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public double getOverdraftUsable() {
		return overdraftUsable;
	}

	public void setOverdraftUsable(double overdraftUsable) {
		this.overdraftUsable = overdraftUsable;
	}
}
