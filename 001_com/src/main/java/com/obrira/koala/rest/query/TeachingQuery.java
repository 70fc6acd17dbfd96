/*
 * Paging request for teaching records, holding a school, a class name, a teacher name, a teach
 * method and a date range, each set separately through its setter.
 */
package com.obrira.koala.rest.query;

import com.obrira.core.page.PageRequest;
import com.obrira.koala.entity.meta.TeachMethod;

/**
 * 教学情况分页查询，未设置的条件不参与查询
 */
public class TeachingQuery<T> extends PageRequest {

	/**
	 * A primitive int, so an unset school reads 0 rather than absent; the reference fields below
	 * start null.
	 */
	private int schoolId;

	private String className;

	private String teacherName;

	/**
	 * Null until a teach method is set, like the name and date strings.
	 */
	private TeachMethod teachMethod;

	private String startDate;

	private String endDate;

	public TeachingQuery(int page, int pageSize) {
		super(page, pageSize);
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	public void setTeachMethod(TeachMethod teachMethod) {
		this.teachMethod = teachMethod;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
}
