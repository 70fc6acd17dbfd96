package com.obrira.koala.entity;

/**
 * 角色。roleCode 为 RoleEnum 的常量名(如 TEACHER)。
 */
public class AppRole {

	private int id;//角色ID
	private String roleCode;//角色编码
	/**
	 * DataFileDir.getRoleFaceDir takes the face image name from the text after the first
	 * underscore, cut at its first dot.
	 */
	private String roleName;//角色名称

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRoleCode() {
		return roleCode;
	}

	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
