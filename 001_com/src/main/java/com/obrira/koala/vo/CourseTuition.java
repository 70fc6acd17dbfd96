package com.obrira.koala.vo;

/**
 * A course's tuition fee and lesson income over a period (yesterday, last week or last month), and
 * the same figures per class and per student of it.
 */
public class CourseTuition extends ClassTuition {

	private int courseId; //课程ID

	private String courseName; //课程名称

	private String studentName; //学员姓名（按学员统计时）

	public int getCourseId() {
		return courseId;
	}

	public String getCourseName() {
		return courseName;
	}

	public String getStudentName() {
		return studentName;
	}
}
