/*
 * Plain link row that ties one sign-in record, held as a Curriculum, to an application id. It
 * holds no logic, and unlike the other entities here it does not implement Serializable.
 */
package com.obrira.koala.entity;

/**
 * 审核关联
 */

public class TbAppRelation {
	public int getArSerial() {
		return arSerial;
	}
	public void setArSerial(int arSerial) {
		this.arSerial = arSerial;
	}
	public Curriculum getCurriculum() {
		return curriculum;
	}
	public void setCurriculum(Curriculum curriculum) {
		this.curriculum = curriculum;
	}
	public int getAppId() {
		return appId;
	}
	public void setAppId(int appId) {
		this.appId = appId;
	}
	private int arSerial;
	
	private Curriculum curriculum;  //签到记录对象
	
	private int appId;
}
