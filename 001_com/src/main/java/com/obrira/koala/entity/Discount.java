/*
 * Holds one package deal as plain fields with getters and setters that store and return values
 * without any check. Its toString gives the package name, so a list of these can be shown
 * directly.
 */
package com.obrira.koala.entity;

/**
 * 套餐：报读某科目时赠送另一科目(secondCourse)的课时。
 */
public class Discount {

	/**
	 * -1 marks the "无套餐方式" entry that the report dialogs put first in their lists.
	 */
	private int discountId;//套餐ID
	private String discountName;//套餐名称
	private int courseId;//报读科目ID
	/**
	 * The given course is held twice, as an object here and as text in secondCourseName; each has
	 * its own setter and neither fills the other, so one can be set while the other stays null.
	 */
	private Course secondCourse;//赠送科目
	private String secondCourseName;//赠送科目名称
	/**
	 * Primitives, so an unset count or price reads 0 rather than null.
	 */
	private int giveCount;//赠送课时
	private double unitPrice;//赠送科目课时单价
	private double discountPrice;//优惠单价

	public int getDiscountId() {
		return discountId;
	}

	public void setDiscountId(int discountId) {
		this.discountId = discountId;
	}

	public String getDiscountName() {
		return discountName;
	}

	public void setDiscountName(String discountName) {
		this.discountName = discountName;
	}

	public int getCourseId() {
		return courseId;
	}

	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

	public Course getSecondCourse() {
		return secondCourse;
	}

	public void setSecondCourse(Course secondCourse) {
		this.secondCourse = secondCourse;
	}

	public String getSecondCourseName() {
		return secondCourseName;
	}

	public void setSecondCourseName(String secondCourseName) {
		this.secondCourseName = secondCourseName;
	}

	public int getGiveCount() {
		return giveCount;
	}

	public void setGiveCount(int giveCount) {
		this.giveCount = giveCount;
	}

	public double getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
	}

	public double getDiscountPrice() {
		return discountPrice;
	}

	public void setDiscountPrice(double discountPrice) {
		this.discountPrice = discountPrice;
	}

	/**
	 * The discount combo boxes show this.
	 */
	@Override
	public String toString() {
		// Gives null while discountName is unset.
		return discountName;
	}
}
