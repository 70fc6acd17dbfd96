/*
 * An immutable wrapper once built, since it has no setters. The message has no constructor
 * parameter, so it stays null unless filled by reflection, as Gson does when decoding.
 */
package com.obrira.koala.rest;

/**
 * 服务器执行一次操作的结果：结果代码、返回的对象和说明（失败原因等）
 */
public class ExecuteResult<T> {

	private ResultCode resultCode;

	private T result;

	private String message;

	public ExecuteResult() {
	}

	public ExecuteResult(ResultCode resultCode) {
		this.resultCode = resultCode;
	}

	public ExecuteResult(ResultCode resultCode, T result) {
		this.resultCode = resultCode;
		this.result = result;
	}

	public ResultCode getResultCode() {
		return resultCode;
	}

	public T getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}
}
