/*
 * HBox subclass whose constructor sums its children's style lengths; a new HBox has no children,
 * so the sum is 0.
 */
package com.obrira.koala.application.controls;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.HBox;

public class CustomToolBar extends HBox {
	
	public CustomToolBar() {
		List<Node> nodes = this.getChildren();
		double dbs = 0;
		for (Node node : nodes) {
			dbs += node.getStyle().length();
			
		}
		
	}

}
