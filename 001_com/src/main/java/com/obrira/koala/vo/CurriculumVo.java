/*
 * Represents one scheduled lesson row for display: room, class, teachers, date and times, and
 * consumption and audit flags. getAuditState, getTeachingType, getWeek and getTeacherNames return
 * strings built from the stored fields, while their setters take raw values. checked is a JavaFX
 * SimpleBooleanProperty, so a table checkbox can bind to it through checkedProperty. getChecked
 * and setChecked read and write that same property.
 */
package com.obrira.koala.vo;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.meta.TeachMethod;

import java.io.Serializable;
import java.util.Date;

import javafx.beans.property.SimpleBooleanProperty;

public class CurriculumVo implements Serializable{

	private String id;

	private String roomId;

	private String roomName;

	private TeachClass teachClass;

	private String className;

	private String teacherId;

	private String teacherName;

	/**
	 * assistTeacherId is an int while teacherId is a String, so the two ids cannot be compared
	 * directly.
	 */
	private int assistTeacherId;

	private String assistTeacherName;
	
	private int teachingType;

	private Date curriculumDate;

	private Date startTime;

	private Date endTime;
	
	
	private int rowNum;

	private int income;

	private boolean consumed;

	private String remark;

	private boolean passTeachClass;

	private int classTime; // 每节课上课时间

	private int restTime; // 课程中间休息时间

	/**
	 * Raw audit code. Only getAuditState reads it, and no getter returns the int itself.
	 */
	private int auditState;

	private TeachMethod teachMethod;

	private SimpleBooleanProperty checked = new SimpleBooleanProperty();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public String getTeacherId() {
		return teacherId;
	}

	public void setTeacherId(String teacherId) {
		this.teacherId = teacherId;
	}

	public TeachClass getTeachClass() {
		return teachClass;
	}

	public void setTeachClass(TeachClass teachClass) {
		this.teachClass = teachClass;
	}

	public boolean isConsumed() {
		return consumed;
	}

	public void setConsumed(boolean consumed) {
		this.consumed = consumed;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getCurriculumDate() {
		return curriculumDate;
	}

	public void setCurriculumDate(Date curriculumDate) {
		this.curriculumDate = curriculumDate;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endime) {
		this.endTime = endime;
	}

	public int getIncome() {
		return income;
	}

	public void setIncome(int income) {
		this.income = income;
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

	public boolean isPassTeachClass() {
		return passTeachClass;
	}

	public void setPassTeachClass(boolean passTeachClass) {
		this.passTeachClass = passTeachClass;
	}

	public int getRestTime() {
		return restTime;
	}

	public void setRestTime(int restTime) {
		this.restTime = restTime;
	}

	public int getClassTime() {
		return classTime;
	}

	public void setClassTime(int classTime) {
		this.classTime = classTime;
	}

	public TeachMethod getTeachMethod() {
		return teachMethod;
	}

	public void setTeachMethod(TeachMethod teachMethod) {
		this.teachMethod = teachMethod;
	}

	public boolean getChecked() {
		return checked.get();
	}

	public SimpleBooleanProperty checkedProperty() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked.set(checked);
	}

	/**
	 * Returns null when curriculumDate is unset; otherwise the weekday text comes from
	 * CalendarUtils.formatDateToWeek.
	 */
	public String getWeek() {
		if (curriculumDate != null) {
			return CalendarUtils.formatDateToWeek(curriculumDate);
		}
		return null;
	}

	/**
	 * Codes 0 and 2 each map to one label. Code 1 splits into two labels based on consumed, so the
	 * result also depends on setConsumed. Any other code, e.g. 3, returns an empty string.
	 */
	public String getAuditState() {
		String result = "";
		if (auditState == 0)
			result = "待审核";
		else if (auditState == 1) {
			if (this.consumed)
				result = "已消耗";
			else
				result = "未消耗";
		} else if (auditState == 2)
			result = "审核不通过";
		return result;
	}

	public void setAuditState(int auditState) {
		this.auditState = auditState;
	}

	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public int getAssistTeacherId() {
		return assistTeacherId;
	}

	public void setAssistTeacherId(int assistTeacherId) {
		this.assistTeacherId = assistTeacherId;
	}

	public String getAssistTeacherName() {
		return assistTeacherName;
	}

	public void setAssistTeacherName(String assistTeacherName) {
		this.assistTeacherName = assistTeacherName;
	}

	/**
	 * Only 1 gives the live lesson label. 0 and every other value, e.g. 5, give the face-to-face
	 * label.
	 */
	public String getTeachingType() {
		if(teachingType==0) return "面授";
		else if(teachingType==1) return "直播课";
		else return "面授";
	}

	public void setTeachingType(int teachingType) {
		this.teachingType = teachingType;
	}

	/**
	 * When an assistant name is set, the result is teacherName, a comma, then the assistant name
	 * with the (助教) suffix, e.g. "A,B(助教)". If teacherName is null, string concatenation writes
	 * "null" in its place.
	 */
	public String getTeacherNames() {
		if(assistTeacherName!=null)
			return teacherName+","+assistTeacherName+"(助教)";
		else
			return teacherName;
	}
	

}
