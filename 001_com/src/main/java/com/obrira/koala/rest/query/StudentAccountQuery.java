/*
 * Paging request for student accounts that adds a school, a name, a code and the account and time
 * modes as filters, each written through its own setter.
 */
package com.obrira.koala.rest.query;

import com.obrira.core.page.PageRequest;

/**
 * 学员账户分页查询。accountMethod 0 按学员账户，1 按班级账户；timeMethod 0 按创建时间，1 按更新时间
 */
public class StudentAccountQuery<T> extends PageRequest {

	private int schoolId;

	private String studentName;

	private String studentCode;

	/**
	 * Boxed, so it can stay null when no account mode is chosen, unlike timeMethod, a primitive
	 * that starts at 0 and so selects creation time.
	 */
	private Integer accountMethod;

	private int timeMethod;

	public StudentAccountQuery(int page, int pageSize) {
		super(page, pageSize);
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public void setStudentCode(String studentCode) {
		this.studentCode = studentCode;
	}

	public void setAccountMethod(Integer accountMethod) {
		this.accountMethod = accountMethod;
	}

	public void setTimeMethod(int timeMethod) {
		this.timeMethod = timeMethod;
	}
}
