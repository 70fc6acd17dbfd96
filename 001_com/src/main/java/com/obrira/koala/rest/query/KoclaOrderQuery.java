/*
 * Passes page and page size to PageRequest and adds an order date range as plain strings, which
 * stay null until their setters run.
 */
package com.obrira.koala.rest.query;

import com.obrira.core.page.PageRequest;

/**
 * 订单分页查询：过滤条件之外按日期范围（startDate 含，endDate 不含）
 */
public class KoclaOrderQuery<T> extends PageRequest {

	/**
	 * A start date and an end date are held here as raw text, with no parsing or range check.
	 */
	private String startDate;

	private String endDate;

	public KoclaOrderQuery(int page, int pageSize) {
		super(page, pageSize);
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
}
