package com.obrira.koala.application;

import com.obrira.koala.application.controls.WindowResizeButton;

import javafx.scene.layout.BorderPane;

/**
 * Root of the main board: a BorderPane that keeps the window resize button in its bottom right
 * corner, above the other content.
 */
public class MainPane extends BorderPane {
	private WindowResizeButton windowResizeButton;

	public void setWindowResizeButton(WindowResizeButton windowResizeButton) {
		this.windowResizeButton = windowResizeButton;
		// Left out of the BorderPane layout; placed by layoutChildren instead.
		windowResizeButton.setManaged(false);
		getChildren().add(windowResizeButton);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		if (windowResizeButton != null) {
			windowResizeButton.autosize();
			windowResizeButton.relocate(getWidth() - windowResizeButton.getWidth(),
					getHeight() - windowResizeButton.getHeight());
		}
	}
}
