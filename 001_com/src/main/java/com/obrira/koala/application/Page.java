/*
 * Base for named pages holding an FXML path and display flags; subclasses build the view, while
 * getContent loads the FXML root once and caches it.
 */
package com.obrira.koala.application;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

public abstract class Page {
	private Pane contentPane;
	private String pagePath;
	private String name;
	private String menuBarPath;
	private boolean showHeader;
	protected Page(String name){
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPagePath(String pagePath) {
		this.pagePath = pagePath;
	}
	public String getMenuBarPath() {
		return menuBarPath;
	}
	public void setMenuBarPath(String menuBarPath) {
		this.menuBarPath = menuBarPath;
	}
	public boolean isShowHeader() {
		return showHeader;
	}
	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}
	public abstract Node createView();
	/**
	 * Returns null while pagePath is null; the path resolves relative to the subclass's package
	 * unless it starts with "/", and the root must be a Pane.
	 */
	public Pane getContent() throws IOException{
		if(contentPane == null && pagePath != null){
			contentPane = (Pane)FXMLLoader.load(getClass().getResource(pagePath));
		}
		return contentPane;
	}
}
