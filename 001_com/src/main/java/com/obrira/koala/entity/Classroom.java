package com.obrira.koala.entity;

import java.io.Serializable;

/**
 * 教室
 */
public class Classroom implements Serializable {

	private static final long serialVersionUID = 1L;
	private int roomId;//教室ID
	private String roomName;//教室名称
	private Integer seatAmount;//座位数
	private String address;//地址
	private boolean enabled;//是否启用
	private String remark;//备注
	private School school;//学校

	public Classroom() {

	}

	/**
	 * Builds a room holding only its id, as a reference to an existing row; the name stays null.
	 */
	public Classroom(int roomId) {
		this.roomId = roomId;
	}

	public int getRoomId() {
		return roomId;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public Integer getSeatAmount() {
		return seatAmount;
	}

	public void setSeatAmount(Integer seatAmount) {
		this.seatAmount = seatAmount;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public School getSchool() {
		return school;
	}

	public void setSchool(School school) {
		this.school = school;
	}

	/**
	 * The classroom combo boxes show this.
	 */
	@Override
	public String toString() {
		return roomName;
	}
}
