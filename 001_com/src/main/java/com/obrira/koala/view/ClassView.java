/*
 * Holds one class row, read mostly through getters; only the grade, section and subject names and
 * minimumWage have setters. Two members build display text: toString gives the class name alone,
 * and getConsumeCurriculum joins the consumed and scheduled lesson counts. Primitive fields
 * default to 0 or false, while the enums, names and dates stay null until they are given values.
 */
package com.obrira.koala.view;

import com.obrira.koala.entity.meta.ClassState;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.entity.meta.TeachMethod;

import java.util.Date;

/**
 * One teach class as lists and forms show it: the class with its course, master teacher and
 * counts.
 */
public class ClassView {

	private int classId; //班级ID

	private String className; //班级名称

	/**
	 * An enum returned exactly as stored, so it is null when never set; the same holds for
	 * teachMethod and courseType.
	 */
	private ClassState classState; //班级状态

	private int classType; //班级类别

	private TeachMethod teachMethod; //授课方式

	private int schoolId; //学校ID

	private int masterId; //班主任（用户ID）

	private String teacherName; //班主任姓名

	private int courseId; //课程ID

	private String courseName; //课程名称

	private CourseType courseType; //课程类型：课时或月

	private int courseHour; //每次课的课时数

	private int courseMinute; //每课时的分钟数

	private int nianJisId; //年级ID

	private int xueKesId; //学科ID

	private String gradeName; //年级名称

	private String sectionName; //学段名称

	private String subjectName; //科目名称

	/**
	 * The denominator in getConsumeCurriculum; consumeHour below is the numerator.
	 */
	private int curriculumHour; //已排课次

	private int consumeHour; //已消耗课次

	private int studentJoinAmount; //实际人数

	private int deductMethod; //扣费方式

	private int commentSenderType; //评论发送人身份：0 班主任

	private double unitPrice; //单价

	private double lowerCharge; //最低缴费金额

	private int countNum; //按天计费时每月的天数

	private double minimumWage; //最低工资

	/**
	 * Kept as an int and not a boolean, so values other than 0 and 1 pass through unchanged.
	 */
	private int usedVoucher; //是否启用抵用券：1 启用

	private int setCondition; //抵用券是否设置条件：1 设置

	private double maxLimit; //学员限额

	private Date startTime; //开课时间

	private Date endTime; //结课时间

	private String remark; //备注

	/**
	 * A primitive boolean, so it reads false unless a value has been assigned.
	 */
	private boolean allowLiveradioFlag; //是否允许直播

	/**
	 * Returns only className, so anything that prints the object through toString shows the class
	 * name; it returns null when the name is unset.
	 */
	@Override
	public String toString() {
		return className;
	}

	/**
	 * 已消耗课次/已排课课次
	 */
	public String getConsumeCurriculum() {
		// For example, consumeHour 3 and curriculumHour 10 give "3/10", and an empty row gives
		// "0/0".
		return consumeHour + "/" + curriculumHour;
	}

	public int getClassId() {
		return classId;
	}

	public String getClassName() {
		return className;
	}

	public ClassState getClassState() {
		return classState;
	}

	public int getClassType() {
		return classType;
	}

	public TeachMethod getTeachMethod() {
		return teachMethod;
	}

	public int getSchoolId() {
		return schoolId;
	}

	public int getMasterId() {
		return masterId;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public int getCourseId() {
		return courseId;
	}

	public String getCourseName() {
		return courseName;
	}

	public CourseType getCourseType() {
		return courseType;
	}

	public int getCourseHour() {
		return courseHour;
	}

	public int getCourseMinute() {
		return courseMinute;
	}

	public int getNianJisId() {
		return nianJisId;
	}

	public int getXueKesId() {
		return xueKesId;
	}

	public String getGradeName() {
		return gradeName;
	}

	/**
	 * The grade, section and subject names are the only text fields with setters, so they can be
	 * filled in after the other fields are set.
	 */
	public void setGradeName(String gradeName) {
		this.gradeName = gradeName;
	}

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public int getCurriculumHour() {
		return curriculumHour;
	}

	public int getConsumeHour() {
		return consumeHour;
	}

	public int getStudentJoinAmount() {
		return studentJoinAmount;
	}

	public int getDeductMethod() {
		return deductMethod;
	}

	public int getCommentSenderType() {
		return commentSenderType;
	}

	public double getUnitPrice() {
		return unitPrice;
	}

	public double getLowerCharge() {
		return lowerCharge;
	}

	public int getCountNum() {
		return countNum;
	}

	public void setMinimumWage(double minimumWage) {
		this.minimumWage = minimumWage;
	}

	public int getUsedVoucher() {
		return usedVoucher;
	}

	public int getSetCondition() {
		return setCondition;
	}

	public double getMaxLimit() {
		return maxLimit;
	}

	/**
	 * startTime and endTime are mutable java.util.Date objects, and these getters return the
	 * stored instance itself.
	 */
	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public String getRemark() {
		return remark;
	}

	public boolean isAllowLiveradioFlag() {
		return allowLiveradioFlag;
	}
}
