/*
 * Describes a class for selection and pricing: ids, name, course type, deduction method, price
 * figures, a time span, and optional voucher and condition settings. toString returns only
 * className, so anything that prints the object shows the name. It returns null if no name was
 * set.
 */
package com.obrira.koala.vo;

import java.util.Date;

public class ClassVo {
	
	private double lowerCharge;
	
	private double unitPrice;
	
	private int countNum;
	
	private int classId;
	
	private String classuuid;
	
	private String className;
	
	private int courseType;
	
	/**
	 * courseType and deductMethod are plain int codes, with no range check here.
	 */
	private int deductMethod;

	/**
	 * startTime and endTime are set independently; nothing here keeps the start before the end.
	 */
	private Date startTime;
	
	private Date endTime;
	
	//最高授课量
	private double maxLimit;
	
	//使用代金券
	private Integer usedVoucher;
	
	//设置条件
	private Integer setCondition;
	
	public int getCourseType() {
		return courseType;
	}

	public void setCourseType(int courseType) {
		this.courseType = courseType;
	}	
	
	public String getClassuuid() {
		return classuuid;
	}

	public void setClassuuid(String classuuid) {
		this.classuuid = classuuid;
	}

	@Override
	public String toString() {
		return className;
	}

	public double getLowerCharge() {
		return lowerCharge;
	}

	public void setLowerCharge(double lowerCharge) {
		this.lowerCharge = lowerCharge;
	}

	public double getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
	}

	public int getCountNum() {
		return countNum;
	}

	public void setCountNum(int countNum) {
		this.countNum = countNum;
	}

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

	public int getDeductMethod() {
		return deductMethod;
	}

	public void setDeductMethod(int deductMethod) {
		this.deductMethod = deductMethod;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public double getMaxLimit() {
		return maxLimit;
	}

	public void setMaxLimit(double maxLimit) {
		this.maxLimit = maxLimit;
	}

	/**
	 * usedVoucher and setCondition are Integer, so their getters return null when unset. Assigning
	 * either one to an int in that case unboxes null and throws NullPointerException.
	 */
	public Integer getUsedVoucher() {
		return usedVoucher;
	}

	public void setUsedVoucher(Integer usedVoucher) {
		this.usedVoucher = usedVoucher;
	}

	public Integer getSetCondition() {
		return setCondition;
	}

	public void setSetCondition(Integer setCondition) {
		this.setCondition = setCondition;
	}


	
}
