/*
 * Holds one school as plain fields with unchecked accessors; it is Serializable, so it can be
 * written out together with the objects that refer to it.
 */
package com.obrira.koala.entity;

import java.io.Serializable;

/**
 * 学校(教学点)
 */
public class School implements Serializable {

	private static final long serialVersionUID = 1L;
	private int schoolId;//学校ID
	/**
	 * schoolId and uuid are two separate keys for the same school; neither is worked out from the
	 * other.
	 */
	private String uuid;//学校UUID
	private String schoolName;//学校名称
	private String schoolShortName;//学校简称
	/**
	 * Boxed, so null means not set, which differs from a limit of 0.
	 */
	private Double overDraft;//学员透支额度上限
	/**
	 * Also boxed: null when not given, unlike a limit of 0 days.
	 */
	private Integer limitDay;//营收可补录的天数

	public int getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public String getSchoolShortName() {
		return schoolShortName;
	}

	public void setSchoolShortName(String schoolShortName) {
		this.schoolShortName = schoolShortName;
	}

	public Double getOverDraft() {
		return overDraft;
	}

	public void setOverDraft(Double overDraft) {
		this.overDraft = overDraft;
	}

	public Integer getLimitDay() {
		return limitDay;
	}

	public void setLimitDay(Integer limitDay) {
		this.limitDay = limitDay;
	}
}
