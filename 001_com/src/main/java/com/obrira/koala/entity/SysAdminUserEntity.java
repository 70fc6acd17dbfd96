/*
 * Carries only an administrator's real name, for example the person who audited a request. It is
 * serializable and has no logic.
 */
package com.obrira.koala.entity;

import java.io.Serializable;

/**
 * 系统管理员(如审核人)
 */
public class SysAdminUserEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	private String realName;//真实姓名

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}
}
