/*
 * Plain record of one attendance punch: who punched (user name and attendance number), when, which
 * machine by number and IP, a remark, a spare field, the school and a parent phone. The record is
 * built either empty and filled through setters, or in one step through the ten-argument
 * constructor, whose parameters follow the field order.
 */
package com.obrira.koala.entity;

import java.util.Date;

public class AttendenceNote {

	private static final long serialVersionUID = 1L;
	private Integer attendenceNoteId;          //考勤记录主键
	private String userName;                  //考勤人姓名
	/**
	 * Kept as a String, so leading zeros or letters stay exactly as given.
	 */
	private String attenctNo;                   //统一被考勤人考情号码
	private Date createTime;               //考勤时间
	private Integer      machineNo;               //考勤机编号
	private String deviceIp;               //考勤机IP
	private String remark;                           //备注信息
	private String obligateOne;                     //补充字段1
	/**
	 * A String id here, unlike the School object that AttendenceDevice holds.
	 */
	private String schoolId;                      //所属校区
	private String telephone;                       //家长电话
	/**
	 * @return the attenctNo
	 */
	public String getAttenctNo() {
		return attenctNo;
	}
	/**
	 * @param attenctNo the attenctNo to set
	 */
	public void setAttenctNo(String attenctNo) {
		this.attenctNo = attenctNo;
	}
	/**
	 * @return the telephone
	 */
	public String getTelephone() {
		return telephone;
	}
	/**
	 * @param telephone the telephone to set
	 */
	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}
	public Integer getAttendenceNoteId() {
		return attendenceNoteId;
	}
	public void setAttendenceNoteId(Integer attendenceNoteId) {
		this.attendenceNoteId = attendenceNoteId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public Date getCreateTime() {
		return createTime;
	}
	public Integer getMachineNo() {
		return machineNo;
	}
	public void setMachineNo(Integer machineNo) {
		this.machineNo = machineNo;
	}
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	
	public String getDeviceIp() {
		return deviceIp;
	}
	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getObligateOne() {
		return obligateOne;
	}
	public void setObligateOne(String obligateOne) {
		this.obligateOne = obligateOne;
	}
	public String getSchoolId() {
		return schoolId;
	}
	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}
	
	/**
	 * @param attendenceNoteId
	 * @param userName
	 * @param attenctNo
	 * @param createTime
	 * @param machineNo
	 * @param deviceIp
	 * @param remark
	 * @param obligateOne
	 * @param schoolId
	 * @param telephone
	 */
	public AttendenceNote(Integer attendenceNoteId, String userName,String attenctNo, Date createTime,
			Integer machineNo, String deviceIp, String remark, String obligateOne, String schoolId,	String telephone) {
		super();
		// Each argument goes straight into the field of the same name in declaration order; since
		// userName and attenctNo are both Strings, swapping them still compiles and stores them
		// crosswise.
		this.attendenceNoteId = attendenceNoteId;
		this.userName = userName;
		this.attenctNo = attenctNo;
		this.createTime = createTime;
		this.machineNo = machineNo;
		this.deviceIp = deviceIp;
		this.remark = remark;
		this.obligateOne = obligateOne;
		this.schoolId = schoolId;
		this.telephone = telephone;
	}
	/**
	 * Leaves every field null, for callers that fill the record through setters.
	 */
	public AttendenceNote(){}

	 
}
