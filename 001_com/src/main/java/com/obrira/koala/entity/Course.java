package com.obrira.koala.entity;

import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.entity.meta.TeachMethod;

import java.io.Serializable;

/**
 * 科目(课程)
 */
public class Course implements Serializable {

	private static final long serialVersionUID = 1L;
	private int courseId;//科目ID
	private String uuid;//科目UUID
	/**
	 * The course's id in the Wd order channel; matched when the uuid does not match.
	 */
	private String courseIdWd;//外部(Wd)科目ID
	private String courseName;//科目名称
	private CourseType courseType;//计费方式：课时/包月
	private TeachMethod teachMethod;//授课方式
	private int unitPrice;//课时单价(包月课为月费)
	private int courseMinute;//每课时分钟数
	private int countNum;//每月课次
	private double lowerCharge;//最低缴费金额
	/**
	 * Filled only by getCourseSubjectGroupByCourse, gradeNames and sectionName only by
	 * getCourseGradeGroupByCourse.
	 */
	private String subjectNames;//学科名称
	private String gradeNames;//年级名称
	private String sectionName;//学段名称

	public Course() {

	}

	/**
	 * Builds a course holding only its name, e.g. the "全部课程" entry of a filter; the id stays 0.
	 */
	public Course(String courseName) {
		this.courseName = courseName;
	}

	public int getCourseId() {
		return courseId;
	}

	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getCourseIdWd() {
		return courseIdWd;
	}

	public void setCourseIdWd(String courseIdWd) {
		this.courseIdWd = courseIdWd;
	}

	public String getCourseName() {
		return courseName;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

	public CourseType getCourseType() {
		return courseType;
	}

	public void setCourseType(CourseType courseType) {
		this.courseType = courseType;
	}

	public TeachMethod getTeachMethod() {
		return teachMethod;
	}

	public void setTeachMethod(TeachMethod teachMethod) {
		this.teachMethod = teachMethod;
	}

	public int getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(int unitPrice) {
		this.unitPrice = unitPrice;
	}

	public int getCourseMinute() {
		return courseMinute;
	}

	public void setCourseMinute(int courseMinute) {
		this.courseMinute = courseMinute;
	}

	public int getCountNum() {
		return countNum;
	}

	public void setCountNum(int countNum) {
		this.countNum = countNum;
	}

	public double getLowerCharge() {
		return lowerCharge;
	}

	public void setLowerCharge(double lowerCharge) {
		this.lowerCharge = lowerCharge;
	}

	public String getSubjectNames() {
		return subjectNames;
	}

	public void setSubjectNames(String subjectNames) {
		this.subjectNames = subjectNames;
	}

	public String getGradeNames() {
		return gradeNames;
	}

	public void setGradeNames(String gradeNames) {
		this.gradeNames = gradeNames;
	}

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	/**
	 * The course combo boxes without a cell factory show this.
	 */
	@Override
	public String toString() {
		return courseName;
	}
}
