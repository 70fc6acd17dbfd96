package com.obrira.koala.view;

import java.util.Date;

import javafx.beans.property.SimpleBooleanProperty;

/**
 * One scheduled lesson (curriculum) of a class as the calendars and lesson lists show it, plus a
 * JavaFX checked flag.
 */
public class CourseView {

	private int curcId; //课时表ID

	private String mccId; //月课程ID，按课时排的课为null

	private int schoolId; //学校ID

	private int classId; //班级ID

	private String className; //班级名称

	private String courseName; //课程名称

	private int courseMinute; //每课时的分钟数

	private int roomId; //教室ID

	private String roomName; //教室名称

	private int teacherId; //主教老师ID

	private int teacherUserId; //主教老师的用户ID

	private String teacherName; //主教老师姓名

	private int assistTeacherId; //助教老师ID

	private boolean assistCalculate; //助教课时计算

	private Date curriculumDate; //授课日期

	private Date startTime; //开始时间

	private Date endTime; //结束时间

	private int classTime; //课时数

	private int restTime; //课间休息分钟数

	private boolean consumed; //是否已消耗

	private String remark; //备注

	private String prepareLesson; //课件

	private int teachingType; //授课类型：0 面授，1 直播课

	/**
	 * Created once per row and never reassigned, so bindings made through checkedProperty stay
	 * attached; it starts false.
	 */
	private SimpleBooleanProperty checked = new SimpleBooleanProperty();

	/**
	 * Returns a label, not the stored code: 1 gives 直播课, any other value 面授.
	 */
	public String getTeachingType() {
		if (teachingType == 1) {
			return "直播课";
		}
		return "面授";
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

	public int getCurcId() {
		return curcId;
	}

	public void setCurcId(int curcId) {
		this.curcId = curcId;
	}

	public String getMccId() {
		return mccId;
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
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

	public String getCourseName() {
		return courseName;
	}

	public int getCourseMinute() {
		return courseMinute;
	}

	public int getRoomId() {
		return roomId;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setTeacherId(int teacherId) {
		this.teacherId = teacherId;
	}

	public int getTeacherUserId() {
		return teacherUserId;
	}

	public void setTeacherUserId(int teacherUserId) {
		this.teacherUserId = teacherUserId;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public int getAssistTeacherId() {
		return assistTeacherId;
	}

	public void setAssistTeacherId(int assistTeacherId) {
		this.assistTeacherId = assistTeacherId;
	}

	public boolean isAssistCalculate() {
		return assistCalculate;
	}

	public void setAssistCalculate(boolean assistCalculate) {
		this.assistCalculate = assistCalculate;
	}

	public Date getCurriculumDate() {
		return curriculumDate;
	}

	public void setCurriculumDate(Date curriculumDate) {
		this.curriculumDate = curriculumDate;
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

	public boolean isConsumed() {
		return consumed;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getPrepareLesson() {
		return prepareLesson;
	}
}
