package com.obrira.koala.vo;

import java.util.List;

/**
 * A make-up (补课), rescheduled (调课) or extra lesson to add for a class: room, teacher, date (yyyy-
 * MM-dd), times (HH:mm) and the student lessons it replaces.
 */
public class BukeCourse {

	private int classId; //班级ID

	private int schoolId; //学校ID

	private int roomId; //教室ID

	private int teacherId; //老师ID

	private int studentId; //补课学员ID（补排课时）

	private String curriculumDate; //上课日期

	private String startTime; //开始时间

	private String endTime; //结束时间

	private int classTime; //课时数

	private int restTime; //课间休息分钟数

	private String type; //buke 补课，tiaoke 调课

	private List<Integer> sccIdList; //所补的学员课时ID

	private Integer applyId; //调课申请ID

	public void setClassId(int classId) {
		this.classId = classId;
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}

	public void setTeacherId(int teacherId) {
		this.teacherId = teacherId;
	}

	public void setStudentId(int studentId) {
		this.studentId = studentId;
	}

	public void setCurriculumDate(String curriculumDate) {
		this.curriculumDate = curriculumDate;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setClassTime(int classTime) {
		this.classTime = classTime;
	}

	public void setRestTime(int restTime) {
		this.restTime = restTime;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setSccIdList(List<Integer> sccIdList) {
		this.sccIdList = sccIdList;
	}

	public void setApplyId(Integer applyId) {
		this.applyId = applyId;
	}
}
