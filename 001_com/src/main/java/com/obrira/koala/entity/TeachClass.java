/*
 * Serializable teaching-class entity: the class's room, course, teacher and school, its hour and
 * headcount totals, billing settings and schedule. Three constructors build it empty, from a name
 * only, or from an id only, leaving every other field at its default. A few getters derive values:
 * the teacher name through the Teacher object, a label from the ClassState, and a deduct-method
 * label from the numeric code. toString yields the class name.
 */
package com.obrira.koala.entity;

import com.obrira.koala.entity.meta.ClassState;

import java.io.Serializable;
import java.util.Date;

public class TeachClass implements Serializable {

	private static final long serialVersionUID = 1L;
	private int classId;//班级ID
	private String classUuid; //班级UUID
	private Classroom classroom;//教室信息类
	private Course course;//科目信息类
	private Teacher teacher;//老师信息类
	private String className;//班级名称
	private int studentAmount;//签到人数
	private int studentJoinAmount;//实际人数
	/**
	 * Total and consumed hours are stored separately. Nothing here computes the remaining hours or
	 * keeps consumeHour at or below curriculumHour.
	 */
	private int curriculumHour;//总课时
	private int consumeHour;//消耗课时
	private String remark;//备注
	private Date createTime;//创建时间
	private ClassState classState;//班级状态 , 0-已开课，1-开课前 ，2-结业
	private int classType;// 班级类别id
	private School school;//学校
	private int nianJisId;
	private String nianJisName;
	private int xueKesId; //学科ID
	private String xueKesName;//学科Name
	/**
	 * The explicit 0 matches the double default. StudentReport also keeps a minimum wage on each
	 * report row.
	 */
	private double minimumWage = 0; //最低工资
	/**
	 * getDeductMethodName reads this code: 1 is pre-deduct, and any other value, including the
	 * default 0, reads as per-lesson.
	 */
	private int deductMethod; //扣费方式
	private int confirmerType; // 签到确认人--根据固化在该班里身份来定义
	private int commentSenderType; //评论发送人身份
	private Date startTime;//开课时间
	private Date endTime;//结课时间
	private double maxLimit;//学员限额 
	/**
	 * Kept as an int code, and no boolean conversion happens here.
	 */
	private int usedVoucher;//是否启用抵用券
	private int setCondition; //设置条件
	
	/**
	 * Leaves every field at its default: object references null, numbers 0.
	 */
	public TeachClass() {
		
	}

	/**
	 * The name-only and id-only constructors leave all references null, so getTeacherName needs
	 * setTeacher to be called first.
	 */
	public TeachClass(String className) {
		this.className = className;
	}

	public TeachClass(int classId) {
		this.classId = classId;
	}

	public int getClassId() {
		return classId;
	}

	public void setClassId(int classId) {
		this.classId = classId;
	}

	public Classroom getClassroom() {
		return classroom;
	}

	public void setClassroom(Classroom classroom) {
		this.classroom = classroom;
	}

	public Course getCourse() {
		return course;
	}

	public void setCourse(Course course) {
		this.course = course;
	}

	public Teacher getTeacher() {
		return teacher;
	}

	public void setTeacher(Teacher teacher) {
		this.teacher = teacher;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public int getStudentAmount() {
		return studentAmount;
	}

	public void setStudentAmount(int studentAmount) {
		this.studentAmount = studentAmount;
	}

	public int getStudentJoinAmount() {
		return studentJoinAmount;
	}

	public void setStudentJoinAmount(int studentJoinAmount) {
		this.studentJoinAmount = studentJoinAmount;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getTeacherName() {
		// Precondition: teacher must be set, because with a null teacher this call throws
		// NullPointerException.
		return teacher.getTeacherName();
	}
	
	public int getCurriculumHour() {
		return curriculumHour;
	}

	public void setCurriculumHour(int curriculumHour) {
		this.curriculumHour = curriculumHour;
	}

	public int getConsumeHour() {
		return consumeHour;
	}

	public void setConsumeHour(int consumeHour) {
		this.consumeHour = consumeHour;
	}

	@Override
	public String toString() {
		return className;
	}

	public ClassState getClassState() {
		return classState;
	}

	public void setClassState(ClassState classState) {
		this.classState = classState;
	}

	public String getClassStateLabel() {
		// Null-checked, unlike getTeacherName: a class with no state yields null instead of
		// throwing.
		if (this.classState != null) {
			return this.classState.getLabel();
		}

		return null;
	}

	public int getClassType() {
		return classType;
	}

	public void setClassType(int classType) {
		this.classType = classType;
	}

	public School getSchool() {
		return school;
	}

	public void setSchool(School school) {
		this.school = school;
	}

	public int getNianJisId() {
		return nianJisId;
	}

	public void setNianJisId(int nianJisId) {
		this.nianJisId = nianJisId;
	}

	public String getNianJisName() {
		return nianJisName;
	}

	public void setNianJisName(String nianJisName) {
		this.nianJisName = nianJisName;
	}

	public int getXueKesId() {
		return xueKesId;
	}

	public void setXueKesId(int xueKesId) {
		this.xueKesId = xueKesId;
	}

	public String getXueKesName() {
		return xueKesName;
	}

	public void setXueKesName(String xueKesName) {
		this.xueKesName = xueKesName;
	}

	public double getMinimumWage() {
		return minimumWage;
	}

	public void setMinimumWage(double minimumWage) {
		this.minimumWage = minimumWage;
	}

	public int getDeductMethod() {
		return deductMethod;
	}

	public void setDeductMethod(int deductMethod) {
		this.deductMethod = deductMethod;
	}

	public String getDeductMethodName() {
		// 1 gives the pre-deduct label, and every other code, the default 0 included, gives the
		// per-lesson label.
		return deductMethod == 1 ? "预扣费" : "课次扣费";
	}

	public String getClassUuid() {
		return classUuid;
	}

	public void setClassUuid(String classUuid) {
		this.classUuid = classUuid;
	}

	public int getConfirmerType() {
		return confirmerType;
	}

	public void setConfirmerType(int confirmerType) {
		this.confirmerType = confirmerType;
	}
	
	public int getCommentSenderType() {
		return commentSenderType;
	}

	public void setCommentSenderType(int commentSenderType) {
		this.commentSenderType = commentSenderType;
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
	
	public double getMaxLimit() {
		return maxLimit;
	}

	public void setMaxLimit(double maxLimit) {
		this.maxLimit = maxLimit;
	}
	
	public int getUsedVoucher() {
		return usedVoucher;
	}

	public void setUsedVoucher(int usedVoucher) {
		this.usedVoucher = usedVoucher;
	}
	
	public int getSetCondition() {
		return setCondition;
	}

	public void setSetCondition(int setCondition) {
		this.setCondition = setCondition;
	}

}
