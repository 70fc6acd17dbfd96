/*
 * Passes page and page size to PageRequest and keeps a top-up order date range as text, readable
 * through getters and null until set.
 */
package com.obrira.koala.rest.query;

import com.obrira.core.page.PageRequest;

/**
 * 充值订单分页查询：过滤条件之外按日期范围（startDate 含，endDate 不含）
 */
public class OrdersQuery<T> extends PageRequest {

	private String startDate;

	private String endDate;

	public OrdersQuery(int page, int pageSize) {
		super(page, pageSize);
	}

	/**
	 * Returns the string exactly as it was set; nothing here parses it or checks it against
	 * endDate.
	 */
	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
}
