/*
 * Serializable approval request: who applied and when, the reason, the class and school it
 * concerns, and the audit outcome with auditor, reason and last update. The related sign-in
 * records hang off it through the apprs set of TbAppRelation rows. All members are plain
 * accessors, so moving between audit states is left to callers.
 */
package com.obrira.koala.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * 审核申请
 */
public class TbApplication implements Serializable {

	private static final long serialVersionUID = 1L;

	private int appId;

	/**
	 * These codes mirror those listed for auditType below, except that 5 is described as course
	 * completion here and as an absence there.
	 */
	private int appType;  //1.签到，2.报班,3报名,4.退款,5:结课
	
	private String appReason; // 申请理由
	
	private User appPerson;  //申请人
	
	private Date appTime;  // 申请时间
	
	/**
	 * A new instance starts at 0, which is none of the listed states until a setter assigns one.
	 */
	private int auditState;  //审核状态 1.未审核，2.审核通过,3.审核未通过
	
	private TeachClass teachClass; //班级实体类
	
	private School school; //学校
	
	private String batchNumber; //退款批号
	
	private SysAdminUserEntity auditPerson; // 审核人
	
	private String auditReason;
	
	/**
	 * 1 签到
	 * 2 报班
	 * 3 报名
	 * 4 退款
	 * 5 缺课
	 */
	private  int  auditType;
	/**
	 * 审核日期
	 */
	private Date lastUpdateTime;

	/**
	 * The last updater is stored as a nullable Integer id, while auditPerson holds a full
	 * SysAdminUserEntity.
	 */
	private Integer lastUpdater;
	
	/**
	 * TbAppRelation defines no equals or hashCode, so set membership goes by object identity, and
	 * two rows with equal fields both stay in the set. The field is null until setApprs is called.
	 */
	private Set<TbAppRelation> apprs;
	
	
	public Set<TbAppRelation> getApprs() {
		return apprs;
	}

	public void setApprs(Set<TbAppRelation> apprs) {
		this.apprs = apprs;
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public int getAppType() {
		return appType;
	}

	public void setAppType(int appType) {
		this.appType = appType;
	}

	public String getAppReason() {
		return appReason;
	}

	public void setAppReason(String appReason) {
		this.appReason = appReason;
	}

	public User getAppPerson() {
		return appPerson;
	}

	public void setAppPerson(User appPerson) {
		this.appPerson = appPerson;
	}

	public Date getAppTime() {
		return appTime;
	}

	public void setAppTime(Date appTime) {
		this.appTime = appTime;
	}

	public int getAuditState() {
		return auditState;
	}

	public void setAuditState(int auditState) {
		this.auditState = auditState;
	}

	public TeachClass getTeachClass() {
		return teachClass;
	}

	public void setTeachClass(TeachClass teachClass) {
		this.teachClass = teachClass;
	}

	public School getSchool() {
		return school;
	}

	public void setSchool(School school) {
		this.school = school;
	}

	public String getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(String batchNumber) {
		this.batchNumber = batchNumber;
	}

	public SysAdminUserEntity getAuditPerson() {
		return auditPerson;
	}

	public void setAuditPerson(SysAdminUserEntity auditPerson) {
		this.auditPerson = auditPerson;
	}

	public String getAuditReason() {
		return auditReason;
	}

	public void setAuditReason(String auditReason) {
		this.auditReason = auditReason;
	}

	public int getAuditType() {
		return auditType;
	}

	public void setAuditType(int auditType) {
		this.auditType = auditType;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public Integer getLastUpdater() {
		return lastUpdater;
	}

	public void setLastUpdater(Integer lastUpdater) {
		this.lastUpdater = lastUpdater;
	}

}
