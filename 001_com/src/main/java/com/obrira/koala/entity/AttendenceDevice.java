/*
 * Plain holder for one attendance device: its id, device number, IP, creation and update times and
 * owning School, each reached only through a getter and setter pair.
 */
package com.obrira.koala.entity;

import java.util.Date;

public class AttendenceDevice {

	private Integer    deciceId;   //考勤设备主键
	private Integer    deviceNo;   //设备唯一标识
	/**
	 * An Integer here, while AttendenceNote keeps the device IP as a String.
	 */
	private Integer   deviceIp;   //设备IP和端口号
	private Date       createTime;      //创建时间
	private Date       updateTime;     //更新时间
	/**
	 * Holds a whole School object despite the Id in its name.
	 */
	private School schoolId;           //所属校区主键
	
	
	public School getSchoolId() {
		return schoolId;
	}
	public void setSchoolId(School schoolId) {
		this.schoolId = schoolId;
	}
	public Integer getDeciceId() {
		return deciceId;
	}
	public void setDeciceId(Integer deciceId) {
		this.deciceId = deciceId;
	}
	public Integer getDeviceNo() {
		return deviceNo;
	}
	public void setDeviceNo(Integer deviceNo) {
		this.deviceNo = deviceNo;
	}
	public Integer getDeviceIp() {
		return deviceIp;
	}
	public void setDeviceIp(Integer deviceIp) {
		this.deviceIp = deviceIp;
	}
	public Date getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	public Date getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	
}
