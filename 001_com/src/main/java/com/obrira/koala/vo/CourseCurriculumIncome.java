package com.obrira.koala.vo;

/**
 * Today's estimated lesson income of a course, or of one class of it.
 */
public class CourseCurriculumIncome {

	private int rowNum; //行号

	private int courseId; //课程ID

	private String courseName; //课程名称

	private int classId; //班级ID

	private String className; //班级名称

	private double income; //课时收入

	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public int getCourseId() {
		return courseId;
	}

	public String getCourseName() {
		return courseName;
	}

	public int getClassId() {
		return classId;
	}

	public String getClassName() {
		return className;
	}

	public double getIncome() {
		return income;
	}
}
