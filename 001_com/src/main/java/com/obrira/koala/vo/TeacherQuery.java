/*
 * Pages through one teacher's students: page and pageSize go to PageRequest's constructor,
 * teacherId and classId are set afterwards.
 */
package com.obrira.koala.vo;

import com.obrira.core.page.PageRequest;

/**
 * 老师所教学员的分页查询：老师和（可选的）班级之外，条件用 addFilter 加入
 */
public class TeacherQuery extends PageRequest {

	private int teacherId;

	private int classId;

	public TeacherQuery(int page, int pageSize) {
		super(page, pageSize);
	}

	public void setTeacherId(int teacherId) {
		this.teacherId = teacherId;
	}

	public void setClassId(int classId) {
		this.classId = classId;
	}
}
