package com.obrira.koala.vo;

/**
 * One discount of a Kocla course: the rate (shown as <rate>折, 0 when there is none), its label and
 * its lesson count.
 */
public class OrderDiscountVo {

	private int discount; //折扣

	private String discountName; //折扣名称，如 8折、原价、自定义

	private int degreeRum; //课次数

	public void setDiscount(int discount) {
		this.discount = discount;
	}

	public void setDiscountName(String discountName) {
		this.discountName = discountName;
	}

	public void setDegreeRum(int degreeRum) {
		this.degreeRum = degreeRum;
	}
}
