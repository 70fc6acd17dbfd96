/*
 * Turns one top-level menu and its FunctionPages into a view. With several pages it builds a split
 * pane holding a vertical toggle-button menu and a tab area. Each button opens its page in a tab
 * that is created once and reselected afterwards. With a single page, that page's view is returned
 * directly and no menu is built.
 */
package com.obrira.koala.application;

import com.obrira.koala.application.pages.FunctionPage;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;

public class MenuModel {
	public String name;
	private List<FunctionPage> functionPages = new ArrayList<>();
	private TabPane pageArea;
	public MenuModel(){
	}
	public MenuModel(String name){
		this.name = name;
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<FunctionPage> getFunctionPages() {
		return functionPages;
	}

	public void setFunctionPages(List<FunctionPage> functionPages) {
		this.functionPages = functionPages;
	}

	public void addPage(FunctionPage page){
		functionPages.add(page);
	}
	public Node createView(){
		// An empty page list falls through to get(0) and throws IndexOutOfBoundsException.
		if(functionPages.size() > 1){
			SplitPane splitPane = new SplitPane();
			splitPane.setDividerPosition(0, 0.1);
			splitPane.getItems().add(createMenus());
			pageArea = new TabPane();
			// A tab max height of 0 hides the tab headers, so pages are switched only through the
			// side buttons.
			pageArea.setTabMaxHeight(0);
			pageArea.setId("page-area");
			splitPane.getItems().add(pageArea);
			return splitPane;
		}
		return functionPages.get(0).createView();
	}

	private ToolBar createMenus() {
		ToolBar vBox = new ToolBar();
		vBox.setOrientation(Orientation.VERTICAL);
		vBox.setMinWidth(140);
		ToggleGroup group = new ToggleGroup();
		for (FunctionPage functionPage : functionPages) {
			
			String pageName = functionPage.getName();
			ToggleButton button = new ToggleButton(pageName);
			button.setId(functionPage.getName());
			button.setPrefSize(130, 50);
			button.getStyleClass().add("side");
			button.setToggleGroup(group);
			button.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					showPage(functionPage);
				}
			});
			vBox.getItems().add(button);
		}
		// setSelected does not fire the button's action, so the first button is only highlighted
		// and the tab area stays empty until a button is clicked.
		group.getToggles().get(0).setSelected(true);
		vBox.getStyleClass().add("side-bg");
		return vBox;
	}
	
	/**
	 * pageArea is assigned only in the multi-page branch of createView, which must run first. Tabs
	 * are matched by their text, so pages sharing a name share one tab.
	 */
	private void showPage(FunctionPage functionPage){
		String pageName = functionPage.getName();
		Tab tab = null;
		for (Tab t : pageArea.getTabs()) {
			if(t.getText().equals(pageName)){
				tab = t;
				break;
			}
		}
		if(tab == null){
			tab = new Tab(pageName);
			tab.setId(pageName);
			tab.setText(pageName);
			tab.setContent(functionPage.createView());
			pageArea.getTabs().add(tab);
		}
		pageArea.getSelectionModel().select(tab);
	}

}
