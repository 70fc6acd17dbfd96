/*
 * Lists the four school stages a student can be in, each pairing a numeric section id from 1 to 4
 * with its display name.
 */
package com.obrira.koala.entity.meta;

/**
 * <p>学生所在学段
 */
public enum StudentSectionEnum {

	XQXD(1, "学前学段"),
	XXXD(2, "小学学段"),
	CZXD(3, "初中学段"),
	GZXD(4, "高中学段");

	private Integer sectionId;

	private String sectionName;

	StudentSectionEnum(Integer sectionId, String sectionName) {
		this.sectionId = sectionId;
		this.sectionName = sectionName;
	}

	public Integer getSectionId() {
		return sectionId;
	}

	public String getSectionName() {
		return sectionName;
	}
}
