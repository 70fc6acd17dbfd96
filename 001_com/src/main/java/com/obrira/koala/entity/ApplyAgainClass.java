/*
 * Plain bean with only getters and setters, so every rule about its values lives with the callers.
 * Ids come partly as int and partly as text.
 */
package com.obrira.koala.entity;

import java.util.Date;

/**
 * 调课申请：一条待处理的补课/调课申请及其原课次信息。
 */
public class ApplyAgainClass {

	/**
	 * Int, unlike the text ids classId and studentCurriculumId.
	 */
	private int id;//申请ID
	/**
	 * Text ids: the caller parses classId and studentCurriculumId with Integer.parseInt.
	 */
	private String classId;//班级ID
	private int courseId;//科目ID
	private String className;//班级名称
	private String roomName;//教室名称
	private String teacherName;//老师名称
	/**
	 * Start and end of the make-up lesson as full Date values, while classDate holds the lesson
	 * date as text.
	 */
	private Date bugHour;//补课开始时间
	private Date endBugHour;//补课结束时间
	/**
	 * A count of minutes, kept apart from classTime and restTime. Nothing here combines the three.
	 */
	private int courseMinute;//每课时分钟数
	/**
	 * Text, not a Date. No format is fixed here.
	 */
	private String classDate;//上课日期
	/**
	 * "0" pending, "-1" handled.
	 */
	private String estado;//处理状态
	private String studentCurriculumId;//学员课次ID
	private int classTime;//课时
	/**
	 * No unit is stated here.
	 */
	private int restTime;//休息时间

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public int getCourseId() {
		return courseId;
	}

	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	public Date getBugHour() {
		return bugHour;
	}

	public void setBugHour(Date bugHour) {
		this.bugHour = bugHour;
	}

	public Date getEndBugHour() {
		return endBugHour;
	}

	public void setEndBugHour(Date endBugHour) {
		this.endBugHour = endBugHour;
	}

	public int getCourseMinute() {
		return courseMinute;
	}

	public void setCourseMinute(int courseMinute) {
		this.courseMinute = courseMinute;
	}

	public String getClassDate() {
		return classDate;
	}

	public void setClassDate(String classDate) {
		this.classDate = classDate;
	}

	public String getEstado() {
		return estado;
	}

	/**
	 * Takes any text. Nothing here restricts it to the two values noted on the field.
	 */
	public void setEstado(String estado) {
		this.estado = estado;
	}

	public String getStudentCurriculumId() {
		return studentCurriculumId;
	}

	/**
	 * Stored as given. A value that is not numeric only fails where a caller parses it.
	 */
	public void setStudentCurriculumId(String studentCurriculumId) {
		this.studentCurriculumId = studentCurriculumId;
	}

	public int getClassTime() {
		return classTime;
	}

	public void setClassTime(int classTime) {
		this.classTime = classTime;
	}

	public int getRestTime() {
		return restTime;
	}

	public void setRestTime(int restTime) {
		this.restTime = restTime;
	}
}
