package com.obrira.koala.application.pages;

import com.obrira.koala.application.Page;

import java.io.IOException;

import javafx.scene.Node;

/**
 * A menu page whose view is its FXML content (the page path is an absolute resource path).
 */
public class FunctionPage extends Page {
	public FunctionPage(String name) {
		super(name);
	}

	/**
	 * A page that fails to load is printed and gives no view.
	 */
	@Override
	public Node createView() {
		try {
			return getContent();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
