/*
 * Pairs a class with an attendance count and a student course amount.
 */
package com.obrira.koala.vo;

/**
 * 班级出勤的封装类
 */
public class ClassAttendence {
	
	private int classId;
	
	private String className;
	
	private int attendence;
	
	private int studentCourseAmount;
	
	public ClassAttendence() {
		super();
	}

	/**
	 * A null amount leaves studentCourseAmount at 0. Otherwise intValue keeps only the low 32
	 * bits, so a Long above Integer.MAX_VALUE wraps. The constructor does not set attendence,
	 * which stays 0 until setAttendence.
	 */
	public ClassAttendence(int classId, String className, Long amount) {
		super();
		this.classId = classId;
		this.className = className;
		if(amount != null) {
			this.studentCourseAmount = amount.intValue();
		}
	}

	public int getAttendence() {
		return attendence;
	}

	public void setAttendence(int attendence) {
		this.attendence = attendence;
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

	public int getStudentCourseAmount() {
		return studentCourseAmount;
	}

	public void setStudentCourseAmount(int studentCourseAmount) {
		this.studentCourseAmount = studentCourseAmount;
	}

}
