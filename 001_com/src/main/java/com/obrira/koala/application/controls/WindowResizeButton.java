package com.obrira.koala.application.controls;

import javafx.scene.Cursor;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * Corner handle of the undecorated stage: dragging it resizes the stage, never below the minimum
 * size.
 */
public class WindowResizeButton extends Region {
	private double dragOffsetX;
	private double dragOffsetY;

	public WindowResizeButton(final Stage stage, final double stageMinimumWidth, final double stageMinimumHeight) {
		setId("window-resize-button");
		setPrefSize(11, 11);
		setCursor(Cursor.SE_RESIZE);
		setOnMousePressed(event -> {
			// Distance from the pointer to the stage's bottom right corner, kept while dragging.
			dragOffsetX = (stage.getX() + stage.getWidth()) - event.getScreenX();
			dragOffsetY = (stage.getY() + stage.getHeight()) - event.getScreenY();
			event.consume();
		});
		setOnMouseDragged(event -> {
			stage.setWidth(Math.max(stageMinimumWidth, event.getScreenX() + dragOffsetX - stage.getX()));
			stage.setHeight(Math.max(stageMinimumHeight, event.getScreenY() + dragOffsetY - stage.getY()));
			event.consume();
		});
	}
}
