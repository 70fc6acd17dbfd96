/*
 * Paged query that adds a pay type and a fee date, handing page and page size to the PageRequest
 * constructor. The fee date stays a free string with no format check.
 */
package com.obrira.koala.rest.query;

import com.obrira.core.page.PageRequest;

public class ClassQuery<T> extends PageRequest {
	
	/**
	 * Stays 0 until setPayType is called.
	 */
	private int payType;

	private String feeDate;
	
	public String getFeeDate() {
		return feeDate;
	}

	public void setFeeDate(String feeDate) {
		this.feeDate = feeDate;
	}

	public ClassQuery(int page, int pageSize) {
		super(page, pageSize);
	}
	
	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}
}
