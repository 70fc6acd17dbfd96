/*
 * Outcome codes for REST results: success, failure, expired session, server error.
 */
package com.obrira.koala.rest;

public enum ResultCode {

	SUCCESS,
	
	FAIL,
	
	/**
	 * session过期
	 */
	TIME_OUT,
	
	/**
	 * 服务器异常
	 */
	ERROR;
}
