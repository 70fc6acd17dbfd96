package com.obrira.koala.vo;

import com.obrira.core.page.Pager;

/**
 * A teach class row of the paged teach-class list; as the query it carries the pager and the
 * school.
 */
public class TeacheClassVo {

	private Pager pager; //分页参数

	private int schoolId; //学校ID

	public void setPager(Pager pager) {
		this.pager = pager;
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}
}
