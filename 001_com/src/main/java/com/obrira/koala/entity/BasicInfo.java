package com.obrira.koala.entity;

/**
 * 基础设置：学校的一项可调数值的设置，basicName 中的 "${count}" 显示时换成 num。
 */
public class BasicInfo {

	private int basicId;//设置ID
	private String basicName;//设置名称
	/**
	 * Kept as text: the edit dialog sends the typed digits as they are.
	 */
	private String num;//数值
	/**
	 * Not sent by the server; the list page sets it to 1 on every row.
	 */
	private int line;//行数
	private School school;//学校

	public int getBasicId() {
		return basicId;
	}

	public void setBasicId(int basicId) {
		this.basicId = basicId;
	}

	public String getBasicName() {
		return basicName;
	}

	public void setBasicName(String basicName) {
		this.basicName = basicName;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public int getLine() {
		return line;
	}

	public void setLine(int line) {
		this.line = line;
	}

	public School getSchool() {
		return school;
	}

	public void setSchool(School school) {
		this.school = school;
	}
}
