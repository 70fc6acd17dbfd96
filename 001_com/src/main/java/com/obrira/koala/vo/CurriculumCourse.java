package com.obrira.koala.vo;

import java.util.Date;

/**
 * Lesson hours of one course, summed per day or per month for the course charts, or per lesson
 * date for the dashboard's leave list.
 */
public class CurriculumCourse {

	private int courseId; //课程ID

	private String courseName; //课程名称

	private Date curriculumDate; //上课日期

	private int calendar; //统计的日或月，从0开始：按月统计时为日（0-30），按年统计时为月（0-11）

	private int courseHour; //课时数

	public int getCourseId() {
		return courseId;
	}

	public String getCourseName() {
		return courseName;
	}

	public Date getCurriculumDate() {
		return curriculumDate;
	}

	public int getCalendar() {
		return calendar;
	}

	public int getCourseHour() {
		return courseHour;
	}

	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

	public void setCalendar(int calendar) {
		this.calendar = calendar;
	}

	public void setCourseHour(int courseHour) {
		this.courseHour = courseHour;
	}
}
