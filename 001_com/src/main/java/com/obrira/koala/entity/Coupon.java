package com.obrira.koala.entity;

/**
 * 优惠券。Only named as the element type of HttpService.getCouponByClassId_StudentId; no caller
 * reads a member.
 */
public class Coupon {

}
