package com.obrira.koala.vo;

import java.util.List;

/**
 * A course offered on the Kocla platform, with its price, remaining seats and discounts. The id
 * "all" stands for every course.
 */
public class KoclaCourseVo {

	private String courseId; //课程ID

	private String courseName; //课程名称

	private int courseTimes; //课次

	private double price; //价格

	private int surplus; //剩余名额

	private List<OrderDiscountVo> discountList; //折扣

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public String getCourseName() {
		return courseName;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

	public void setCourseTimes(int courseTimes) {
		this.courseTimes = courseTimes;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setSurplus(int surplus) {
		this.surplus = surplus;
	}

	public void setDiscountList(List<OrderDiscountVo> discountList) {
		this.discountList = discountList;
	}
}
