package com.obrira.koala.entity;

import com.obrira.koala.entity.meta.RoleEnum;

import java.io.Serializable;

/**
 * 用户在某学校的一个角色
 */
public class UserSchoolRole implements Serializable {

	private static final long serialVersionUID = 1L;
	private School school;//学校
	private AppRole role;//角色

	public School getSchool() {
		return school;
	}

	public void setSchool(School school) {
		this.school = school;
	}

	public AppRole getRole() {
		return role;
	}

	public void setRole(AppRole role) {
		this.role = role;
	}

	/**
	 * The role-choice button text: school name and role label, e.g. "考拉教学点 教师". The role's
	 * roleCode must name a RoleEnum constant.
	 */
	@Override
	public String toString() {
		return school.getSchoolName() + " " + RoleEnum.valueOf(role.getRoleCode()).getValue();
	}
}
