/*
 * Builds the list of MenuModels either from an XML resource or from AppMenus entities. In both
 * forms each top-level menu becomes a MenuModel and each of its child menus a FunctionPage. Errors
 * are printed, and the models built so far are kept.
 */
package com.obrira.koala.application;

import com.obrira.koala.application.pages.FunctionPage;
import com.obrira.koala.entity.AppMenus;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Menus {
	private String basePath;
	private List<MenuModel> menuModels = new ArrayList<>();
	public Menus(String menuPath) {
		SAXReader reader = new SAXReader();
		try {
			Document document = reader.read(Menus.class.getResourceAsStream(menuPath));
			Element root = document.getRootElement();
			// The root's base attribute prefixes every page path, e.g. base "/pages/" and page
			// "a.fxml" give "/pages/a.fxml".
			basePath = root.attributeValue("base");
			List<Element> elements = root.elements("menu");
			for (Element element : elements) {
				MenuModel menuModel = new MenuModel(element.attributeValue("name"));
				List<Element> celements = element.elements("menu");
				for (Element ele : celements) {
					FunctionPage page = new FunctionPage(ele.attributeValue("name"));
					page.setPagePath(basePath+ele.attributeValue("page"));
					// parseBoolean yields true only for "true" in any letter case; a missing
					// attribute gives false.
					page.setShowHeader(Boolean.parseBoolean(ele.attributeValue("header")));
					menuModel.addPage(page);
				}
				menuModel.setName(element.attributeValue("name"));
				menuModels.add(menuModel);
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}
	public Menus(List<AppMenus> menuList){
		try {
            // A null or empty list leaves menuModels empty; a null child list throws inside the
            // try and ends the loop.
            if(menuList!=null && menuList.size()>0){
            	for (AppMenus menu : menuList) {
            		MenuModel menuModel = new MenuModel();
            		//获取子菜单
            		for (AppMenus childMenu : menu.getChildMenus()) {
						FunctionPage page = new FunctionPage(childMenu.getMenuName());
						page.setPagePath(childMenu.getMenuUrl());
						page.setShowHeader(false);
						menuModel.addPage(page);
					}
            		//父菜单
            		menuModel.setName(menu.getMenuName());
            		menuModels.add(menuModel);
				}
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public List<MenuModel> getMenuModels() {
		return menuModels;
	}
	
}
