/*
 * Represents a user for display: an id, a real name, and either a comma-separated roleId string or
 * an explicit roleName. getRoleName picks one role label, and toString appends it to the name in
 * parentheses.
 */
package com.obrira.koala.vo;

import com.obrira.koala.entity.meta.RoleEnum;

/**
 * 用户视图对象.
 */

public class UserVo {

    /**
     * A real name equal to one fixed literal is shown alone with no role. Otherwise the name is
     * followed by "(role)" unless getRoleName gives null or the literal "", which it returns when
     * no role is known. A null realName prints as "null".
     */
    @Override
	public String toString() {
    	if("\u022b\ufffd\ufffd".equals(this.getRealName())){
    		return this.getRealName();   
    	}else{
    		return this.getRealName() + (this.getRoleName() != null && this.getRoleName() != "" ? ("("+this.getRoleName()+")") : "");
    	}
	}

	private Integer userId;
    private String realName;
    private String roleId;
    private String roleName;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    /**
     * An explicit non-empty roleName wins. Otherwise roleId is split on commas, the parts are
     * bubble-sorted by numeric value, and the smallest id is looked up in RoleEnum. For example
     * "3,1,2" sorts to 1,2,3 and the label for "1" is returned. With both empty, the result is "".
     */
    public String getRoleName() {

        String roleNameStr="";
        if (null != roleName && !"".equals(roleName)) {
            roleNameStr= roleName;
        }
        else if (null != roleId && !"".equals(roleId)) {

            // With more than one part, each is parsed by Integer.parseInt, so a non-numeric or
            // space-padded part throws NumberFormatException; a single part is never parsed. The
            // sort moves the original strings, so the key passed on keeps its text as written,
            // such as "01".
            String[] roleIds = roleId.split(",");

            //升序排序，取出优先级最高角色
            for (int i = 0; i < roleIds.length - 1; i++) {// 外层循环控制排序趟数
                for (int j = 0; j < roleIds.length - 1 - i; j++) {// 内层循环控制每一趟排序多少次
                    if (Integer.parseInt(roleIds[j]) > Integer.parseInt(roleIds[j + 1])) {
                        String t = roleIds[j];
                        roleIds[j] = roleIds[j + 1];
                        roleIds[j + 1] = t;
                    }
                }
            }
            roleNameStr= RoleEnum.getValueByKey(roleIds[0]);
        }
        return roleNameStr;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public UserVo() {
    }

    public UserVo(Integer userId, String realName) {
        this.userId = userId;
        this.realName = realName;
    }
}
