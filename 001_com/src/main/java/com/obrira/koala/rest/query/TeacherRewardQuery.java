/*
 * Paged query with no filters of its own, adding only constructors over PageRequest.
 */
package com.obrira.koala.rest.query;

import com.obrira.core.page.PageRequest;

public class TeacherRewardQuery<T> extends PageRequest {
	public TeacherRewardQuery(int page, int pageSize) {
		super(page, pageSize);
	}
	
	public TeacherRewardQuery(){
	}
}
