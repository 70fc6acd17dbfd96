/*
 * Records one tuition entry that links a student, a teaching class and a student class with a
 * signed fee and its date, and splits that fee into tuition and refund display strings.
 */
package com.obrira.koala.vo;

import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.TeachClass;

import java.io.Serializable;
import java.util.Date;

/**
 * 班级学费信息
 * 
 */
public class StudentClassTuition implements Serializable {

	private static final long serialVersionUID = 1L;

	private int tuitionId;

	private Student student;

	private TeachClass teachClass;

	private String remark;

	private int fee;

	private Date feeDate;

	private StudentClass studentClass;

	public StudentClass getStudentClass() {
		return studentClass;
	}

	public void setStudentClass(StudentClass studentClass) {
		this.studentClass = studentClass;
	}

	public int getTuitionId() {
		return tuitionId;
	}

	public void setTuitionId(int courseId) {
		this.tuitionId = courseId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Student getStudent() {
		return student;
	}

	public void setStudent(Student studyGrade) {
		this.student = studyGrade;
	}

	public TeachClass getTeachClass() {
		return teachClass;
	}

	public void setTeachClass(TeachClass subject) {
		this.teachClass = subject;
	}

	public int getFee() {
		return fee;
	}

	public void setFee(int price) {
		this.fee = price;
	}

	public Date getFeeDate() {
		return feeDate;
	}

	public void setFeeDate(Date unitPrice) {
		this.feeDate = unitPrice;
	}

	/**
	 * Shows fee when it is zero or positive and "--" otherwise: 200 gives "200", 0 gives "0", -50
	 * gives "--".
	 */
	public String getTuitionFee() {
		if (fee >= 0) {
			return fee + "";
		}
		return "--";
	}

	/**
	 * Mirror of getTuitionFee: -50 gives "50" and 200 gives "--"; for Integer.MIN_VALUE the
	 * negation overflows and the result keeps its minus sign.
	 */
	public String getRefund() {
		if (fee >= 0) {
			return "--";
		}
		return -fee + "";
	}
}
