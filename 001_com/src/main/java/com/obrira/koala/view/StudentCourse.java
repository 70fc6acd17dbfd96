/*
 * Row model for one student's class session, combining student, class, room, course, teacher,
 * school, schedule, state, attendance and money fields. Most members are plain accessors, but a
 * handful of getters derive display text from the stored values: teacher names, time range,
 * weekday, comment-rate label, attendance status and teaching mode. The checked flag is a JavaFX
 * property, so UI controls can bind to and observe it. Wrapper-typed fields such as Double,
 * Integer and Boolean may be null, while primitives default to 0 or false.
 */
package com.obrira.koala.view;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.entity.meta.StudentCurriculumState;
import com.obrira.koala.entity.meta.TeachMethod;
import com.obrira.koala.vo.ConsumeType;

import java.util.Date;

import javafx.beans.property.SimpleBooleanProperty;

public class StudentCourse {

	private int rowNum;

	/**
	 * 班级可消耗课程ID
	 */
	private int sccId;

	/**
	 * 学生id
	 */
	private int studentId;

	/**
	 * 学生姓名
	 */
	private String studentName;

	/**
	 * 学生性别
	 */
	private boolean sex;

	/**
	 * 学生编号
	 */
	private String studentCode;

	/**
	 * 所在班级ID
	 */
	private int classId;

	/**
	 * 所在班级名称
	 */
	private String className;

	/**
	 * 班级所在教室id
	 */
	private int roomId;

	/**
	 * 班级所在教室
	 */
	private String roomName;

	/**
	 * 课程id
	 */
	private int courseId;

	/**
	 * 课程名称
	 */
	private String courseName;

	/**
	 * 消耗种类（大消型 限数型 次数型）
	 */
	private ConsumeType consumeType;

	/**
	 * 课程类型：秋季班、寒假班
	 */
	private CourseType courseType;

	/**
	 * 授课方式
	 */
	private TeachMethod teachMethod;

	/**
	 * 状态（待审核，被驳回，待听课，已完成，已取消）
	 */
	private StudentCurriculumState state;

	/**
	 * 授课日期
	 */
	private Date curriculumDate;

	/**
	 * 开始时间
	 */
	private Date startTime;

	/**
	 * 结束时间
	 */
	private Date endTime;

	/**
	 * 上课时长（动态字段）
	 */
	private int classTime;
	
	/**
	 * 经理审核结束后剩余课程数量
	 */
	private int restTime; 

	/**
	 * 主教老师ID
	 */
	private int teacherId;

	/**
	 * 主教老师姓名
	 */
	private String teacherName;

	/**
	 * 学校id
	 */
	private int schoolId;

	/**
	 * 所在学校名称
	 */
	private String schoolName;

	/**
	 * 助教老师姓名
	 */
	private String assistTeacherName;

	/**
	 * 授课类型
	 */
	private int teachingType;

	/**
	 * 课程产生的收入
	 */
	private double income;

	/**
	 * 是否有效
	 */
	private boolean valid;

	/**
	 * 是否已确认
	 */
	private boolean confirmed;

	/**
	 * 考勤：1正常，0请假，2旷课
	 */
	private int attendence;

	/**
	 * 多课程ID
	 */
	private String mccId;

	/**
	 * 是否为已删除数据 0为默认1为已删除
	 */
	private Integer visiable;
	/**
	 * 关联拓展班安排表
	 */
	private Integer linkId;

	/**
	 * 是不是已评论 默认为空    0为未评论    1为已评论
	 */
	private String comment;

	/**
	 * 考勤信息
	 */
	private String attendInfo;

	/**
	 * 教师评定的频率 默认0  一课一评   1一周一评
	 */
	private int teacherHz = 0;

	/**
	 * 是否被消耗  用于判断大消型课程当前的课时是否已消耗
	 */
	private boolean consumed;

	/**
	 * 家长是否已审核
	 */
	private int parentConfirmed;

	/**
	 * 加课是否发送YJJ消息
	 */
	private Boolean sendYjj;

	/**
	 * 电子报名表id
	 */
	private String orderId;

	/**
	 * 学员此班级总课消
	 */
	private double classOrderMoney;

	/**
	 * 学员签约金额
	 */
	private Double receiptsFee;

	/**
	 * 学员签约补课时
	 */
	private Integer bugHour;

	/**
	 * 链接电子合同签约集合Id
	 */
	private Integer spOrderId;

	/**
	 * 扣费方式
	 */
	private int deductMethod;

	/**
	 * 老师ID
	 */
	private int userId;

	/**
	 * 班级类型
	 */
	private int courseType1;

	/**
	 * 年级名称
	 */
	private String gradeName;

	/**
	 * 科目名称
	 */
	private String subjectName;

	/**
	 * 课程类型名称 如"面授校区"
	 */
	private String masterName;


	/**
	 * receiptsFee is a Double that starts null; unboxing it into a double when no fee was set
	 * throws NullPointerException.
	 */
	public Double getReceiptsFee() {
		return receiptsFee;
	}

	public void setReceiptsFee(Double receiptsFee) {
		this.receiptsFee = receiptsFee;
	}

	public Integer getBugHour() {
		return bugHour;
	}

	public void setBugHour(Integer bugHour) {
		this.bugHour = bugHour;
	}

	public Integer getSpOrderId() {
		return spOrderId;
	}

	public void setSpOrderId(Integer spOrderId) {
		this.spOrderId = spOrderId;
	}

	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public double getClassOrderMoney() {
		return classOrderMoney;
	}

	public void setClassOrderMoney(double classOrderMoney) {
		this.classOrderMoney = classOrderMoney;
	}

	/**
	 * Created with the object and starting false; getChecked, setChecked and checkedProperty all
	 * go through this one property, so listeners bound to it see every setChecked change.
	 */
	private SimpleBooleanProperty checked = new SimpleBooleanProperty();

	/**
	 * Leaves primitives at 0 or false and references at null, apart from the explicit teacherHz of
	 * 0 and the checked property, which starts false.
	 */
	public StudentCourse() {
		super();
	}

	public TeachMethod getTeachMethod() {
		return teachMethod;
	}

	public void setTeachMethod(TeachMethod teachMethod) {
		this.teachMethod = teachMethod;
	}

	public int getSccId() {
		return sccId;
	}

	public void setSccId(int sccId) {
		this.sccId = sccId;
	}

	public int getStudentId() {
		return studentId;
	}

	public void setStudentId(int studentId) {
		this.studentId = studentId;
	}

	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public boolean isSex() {
		return sex;
	}

	public void setSex(boolean sex) {
		this.sex = sex;
	}

	public String getStudentCode() {
		return studentCode;
	}

	public void setStudentCode(String studentCode) {
		this.studentCode = studentCode;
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

	public StudentCurriculumState getState() {
		return state;
	}

	public void setState(StudentCurriculumState state) {
		this.state = state;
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

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public int getCourseId() {
		return courseId;
	}

	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

	public String getCourseName() {
		return courseName;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

	public int getTeacherId() {
		return teacherId;
	}

	public void setTeacherId(int teacherId) {
		this.teacherId = teacherId;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	public String getAssistTeacherName() {
		return assistTeacherName;
	}

	public void setAssistTeacherName(String assistTeacherName) {
		this.assistTeacherName = assistTeacherName;
	}

	/**
	 * Appends the assistant with a marker when one is set, so main 'A' and assistant 'B' give
	 * 'A,B(助教)'; a null main name prints as 'null' in the combined text but is returned as plain
	 * null when there is no assistant.
	 */
	public String getTeacherNames(){
		if (assistTeacherName != null){
			return teacherName + "," + assistTeacherName + "(助教)";
		}
		return teacherName;
	}

	public int getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public double getIncome() {
		return income;
	}

	public void setIncome(double income) {
		this.income = income;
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

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Returns an empty string unless both times are set; otherwise it joins the two times, each
	 * formatted by CalendarUtils without seconds, with ' - '.
	 */
	public String getCourseTimeRange() {
		if (startTime != null && endTime != null) {
			return CalendarUtils.formatTimeNoSecond(startTime) + " - " + CalendarUtils.formatTimeNoSecond(endTime);
		}
		return "";
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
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

	public Integer getLinkId() {
		return linkId;
	}

	public void setLinkId(Integer linkId) {
		this.linkId = linkId;
	}

	/**
	 * visiable is an Integer that starts null, so callers must handle null as well as 0 and 1.
	 */
	public Integer getVisiable() {
		return visiable;
	}

	public void setVisiable(Integer visiable) {
		this.visiable = visiable;
	}

	public String getAttendInfo() {
		return attendInfo;
	}

	public void setAttendInfo(String attendInfo) {
		this.attendInfo = attendInfo;
	}

	/**
	 * Returns null, not an empty string as getCourseTimeRange does, when no session date is set.
	 */
	public String getWeek(){
		if(curriculumDate != null){
			return CalendarUtils.formatDateToWeek(curriculumDate);
		}
		return  null;
	}

	public ConsumeType getConsumeType() {
		return consumeType;
	}

	public void setConsumeType(ConsumeType consumeType) {
		this.consumeType = consumeType;
	}

	public CourseType getCourseType() {
		return courseType;
	}

	public void setCourseType(CourseType courseType) {
		this.courseType = courseType;
	}

	public String getMccId() {
		return mccId;
	}

	public void setMccId(String mccId) {
		this.mccId = mccId;
	}

	/**
	 * 老师点评频率
	 * @return teacherHz为0时按课时发评语，否则按周发评语
	 */
	public String getRateName() {
		// Any nonzero teacherHz, not just 1, selects the per-week text.
		if (teacherHz == 0){
			return "按课时发评语";
		}
		return "按周发评语";
	}

	public int getTeacherHz() {
		return teacherHz;
	}

	public void setTeacherHz(int teacherHz) {
		this.teacherHz = teacherHz;
	}

	public boolean isConsumed() {
		return consumed;
	}

	public void setConsumed(boolean consumed) {
		this.consumed = consumed;
	}

	/**
	 * Status text is chosen in a fixed order: pending review first, then unconfirmed sessions by
	 * whether they have ended, then confirmed sessions by attendance code.
	 */
	public String getAttendenceName() {
		// Checked before confirmation, so a pending session shows this text even when confirmed is
		// true.
		if (state == StudentCurriculumState.PENDING) {
			return "待审核";
		}
		if (!this.isConfirmed()) {
			// endTime must be set here, or a NullPointerException is thrown; a session ending
			// after now is still upcoming, and one that has already ended awaits the head
			// teacher's confirmation.
			if (endTime.after(new Date())) {
				return "待上课";
			}
			return "待班主任确认";
		}
		// Reached only for confirmed sessions, since each unconfirmed case returned above.
		if (this.isConfirmed()) {
			// Only codes 1, 2 and 0 map to text; any other attendance value falls through to the
			// null at the end.
			if (getAttendence() == 1) {
				// 正常出勤且有电子报名表但家长未审核时显示待家长审核
				if (parentConfirmed == 0 && getOrderId() != null) {
					return "出勤，待家长审核";
				}
				return "出勤";
			} else if (getAttendence() == 2) {
				return "旷课";
			} else if (getAttendence() == 0) {
				return "请假";
			}
		}
		return null;
	}

	/**
	 * getAttendenceName treats only 0 as not yet reviewed by a parent; every other value counts as
	 * reviewed.
	 */
	public int getParentConfirmed() {
		return parentConfirmed;
	}

	public void setParentConfirmed(int parentConfirmed) {
		this.parentConfirmed = parentConfirmed;
	}

	/**
	 * sendYjj is a Boolean, so it has three states and stays null until set.
	 */
	public Boolean getSendYjj() {
		return sendYjj;
	}

	public void setSendYjj(Boolean sendYjj) {
		this.sendYjj = sendYjj;
	}

	/**
	 * Boxes the primitive field, so this never returns null; an unset attendance reads as 0, which
	 * getAttendenceName shows as leave for confirmed sessions.
	 */
	public Integer getAttendence() {
		return attendence;
	}

	/**
	 * Unboxes into the int field, so passing null throws NullPointerException.
	 */
	public void setAttendence(Integer attendence) {
		this.attendence = attendence;
	}

	public int getRestTime() {
		return restTime;
	}

	public void setRestTime(int restTime) {
		this.restTime = restTime;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public int getDeductMethod() {
		return deductMethod;
	}

	public void setDeductMethod(int deductMethod) {
		this.deductMethod = deductMethod;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getCourseType1() {
		return courseType1;
	}

	public void setCourseType1(int courseType1) {
		this.courseType1 = courseType1;
	}

	public String getGradeName() {
		return gradeName;
	}

	public void setGradeName(String gradeName) {
		this.gradeName = gradeName;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public String getMasterName() {
		return masterName;
	}

	public void setMasterName(String masterName) {
		this.masterName = masterName;
	}

	/**
	 * Returns text while the setter takes an int code: 0 gives '面授', 1 gives '直播课', and every
	 * other value also falls back to '面授'.
	 */
	public String getTeachingType(){
		if(teachingType == 0){
			return "面授";
		}else if(teachingType == 1){
			return "直播课";
		}else{
			return "面授";
		}
	}

	public void setTeachingType(int teachingType) {
		this.teachingType = teachingType;
	}
}
