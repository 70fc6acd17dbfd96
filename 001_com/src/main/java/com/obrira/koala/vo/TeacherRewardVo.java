package com.obrira.koala.vo;

import com.obrira.koala.entity.meta.TeachMethod;

/**
 * One teacher's lesson pay (课酬) for a class, or for one student of it in the detail rows.
 */
public class TeacherRewardVo {

	private int trId; //课酬ID

	private int teacherId; //老师ID

	private String teacherName; //老师姓名

	private int classId; //班级ID

	private String className; //班级名称

	private int courseId; //课程ID

	private TeachMethod teachMethod; //授课方式

	private String gradeName; //年级名称

	private String subjectName; //科目名称

	private double rewardMoney; //课酬金额

	public int getTrId() {
		return trId;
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

	public int getClassId() {
		return classId;
	}

	public String getClassName() {
		return className;
	}

	public int getCourseId() {
		return courseId;
	}

	public TeachMethod getTeachMethod() {
		return teachMethod;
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

	public double getRewardMoney() {
		return rewardMoney;
	}
}
