/*
 * Describes one missed lesson for the make-up and reschedule dialogs: its class and course, the
 * lesson date and times, the room, the teacher, a type and a link id. The lesson date is kept as a
 * yyyy-MM-dd string and can be set either from text or from a Date, which CalendarUtils formats.
 * Most fields have a getter and a setter.
 */
package com.obrira.koala.vo;

import com.obrira.core.util.CalendarUtils;

import java.util.Date;

/**
 * A class lesson that students missed (请假), as the make-up and reschedule dialogs take it.
 */
public class ClassLeave {

	private int classId; //班级ID

	private String className; //班级名称

	private int courseId; //课程ID

	private int courseMinute; //每课时的分钟数

	/**
	 * Kept as a String and only readable here, because it has no setter.
	 */
	private String curcId; //课时表ID

	/**
	 * Both setCurriculumDate overloads write to this one field, so whichever runs last wins.
	 */
	private String curriculumDate; //上课日期，yyyy-MM-dd

	private Date startTime; //开始时间

	/**
	 * endTime has a setter but no getter here, unlike startTime.
	 */
	private Date endTime; //结束时间

	private int classTimes; //课时数

	private String roomName; //教室名称

	private String teacherName; //老师姓名

	/**
	 * Plain text, so any value, or any casing, is stored exactly as given.
	 */
	private String type; //buke 补课，tiaoke 调课

	/**
	 * A primitive int, so an unset link reads 0.
	 */
	private int linkId; //调课申请ID

	/**
	 * Stores the date as yyyy-MM-dd, like the String setter takes it.
	 */
	public void setCurriculumDate(Date curriculumDate) {
		// Because both overloads take a reference type, setCurriculumDate(null) does not compile;
		// a null needs a cast to Date or String to choose one.
		this.curriculumDate = CalendarUtils.formatDate(curriculumDate);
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

	public int getCourseId() {
		return courseId;
	}

	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

	public int getCourseMinute() {
		return courseMinute;
	}

	public void setCourseMinute(int courseMinute) {
		this.courseMinute = courseMinute;
	}

	public String getCurcId() {
		return curcId;
	}

	public String getCurriculumDate() {
		return curriculumDate;
	}

	public void setCurriculumDate(String curriculumDate) {
		this.curriculumDate = curriculumDate;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public int getClassTimes() {
		return classTimes;
	}

	public void setClassTimes(int classTimes) {
		this.classTimes = classTimes;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getLinkId() {
		return linkId;
	}

	public void setLinkId(int linkId) {
		this.linkId = linkId;
	}
}
