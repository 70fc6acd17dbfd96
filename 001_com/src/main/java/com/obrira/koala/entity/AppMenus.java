/*
 * Plain bean for one node of a nested menu tree. Each node may hold a list of child nodes of the
 * same type.
 */
package com.obrira.koala.entity;

import java.util.List;

/**
 * 角色菜单：服务器按角色返回的菜单树。父菜单只用 menuName，子菜单的 menuUrl 为页面 FXML 路径。
 */
public class AppMenus {

	private String menuName;//菜单名称
	private String menuUrl;//页面路径(FXML)
	/**
	 * May be null as well as empty, since nothing here sets a default list.
	 */
	private List<AppMenus> childMenus;//子菜单

	public String getMenuName() {
		return menuName;
	}

	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}

	public String getMenuUrl() {
		return menuUrl;
	}

	public void setMenuUrl(String menuUrl) {
		this.menuUrl = menuUrl;
	}

	public List<AppMenus> getChildMenus() {
		return childMenus;
	}

	public void setChildMenus(List<AppMenus> childMenus) {
		this.childMenus = childMenus;
	}
}
