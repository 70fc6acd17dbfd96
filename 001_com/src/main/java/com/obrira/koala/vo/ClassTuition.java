/*
 * Holds a class's total fee and course income and reports the income as a share of the fee.
 */
package com.obrira.koala.vo;

import java.text.DecimalFormat;

public class ClassTuition {
	private static DecimalFormat format = new DecimalFormat("##0.00");
	private int classId;
	private String className;
	private double totalFee;
	private double courseIncome;
	public int getClassId() {
		return classId;
	}
	public void setClassId(int classId) {
		this.classId = classId;
	}
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public double getTotalFee() {
		return totalFee;
	}
	public void setTotalFee(double totalFee) {
		this.totalFee = totalFee;
	}
	public double getCourseIncome() {
		return courseIncome;
	}
	public void setCourseIncome(double courseIncome) {
		this.courseIncome = courseIncome;
	}
	
	/**
	 * Returns income times 100 over totalFee with two decimals, e.g. 250 of 1000 gives "25.00". A
	 * zero totalFee returns "--" instead of dividing.
	 */
	public String getIncomePercent(){
		if(this.totalFee!=0){
			return format.format(this.courseIncome*100/this.totalFee);
		}
		else{
			return "--";
		}
	}

}
