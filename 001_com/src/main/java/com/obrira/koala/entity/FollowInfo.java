/*
 * Holds one follow-up of an intended student as plain fields with getters and setters that store
 * values unchecked.
 */
package com.obrira.koala.entity;

import java.util.Date;

/**
 * 跟进记录：对一名意向学员的一次跟进。
 */
public class FollowInfo {

	/**
	 * intentionLevel and followResult are boxed, so either can stay null when not given, while
	 * followMode is a primitive and reads 0, outside its key range, until set.
	 */
	private Integer intentionLevel;//意向等级, IntentionLevelEnum 的 key
	/**
	 * FollowModeEnum key, 1 to 7.
	 */
	private int followMode;//跟进方式
	private Integer followResult;//跟进结果, FollowResultEnum 的 key
	private Date followDate;//跟进日期
	/**
	 * The follower's id and name are stored side by side; nothing here keeps them matching, so
	 * both must be set together.
	 */
	private int createrId;//跟进人ID
	private String createrName;//跟进人
	private String remark;//备注

	public Integer getIntentionLevel() {
		return intentionLevel;
	}

	public void setIntentionLevel(Integer intentionLevel) {
		this.intentionLevel = intentionLevel;
	}

	public int getFollowMode() {
		return followMode;
	}

	public void setFollowMode(int followMode) {
		this.followMode = followMode;
	}

	public Integer getFollowResult() {
		return followResult;
	}

	public void setFollowResult(Integer followResult) {
		this.followResult = followResult;
	}

	public Date getFollowDate() {
		return followDate;
	}

	public void setFollowDate(Date followDate) {
		this.followDate = followDate;
	}

	public int getCreaterId() {
		return createrId;
	}

	public void setCreaterId(int createrId) {
		this.createrId = createrId;
	}

	public String getCreaterName() {
		return createrName;
	}

	public void setCreaterName(String createrName) {
		this.createrName = createrName;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
