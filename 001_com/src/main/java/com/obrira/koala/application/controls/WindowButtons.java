package com.obrira.koala.application.controls;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Minimise, maximise/restore and close buttons of the undecorated main stage.
 */
public class WindowButtons extends HBox {
	private Stage stage;
	private boolean maximized = false;
	/**
	 * 最大化之前窗口的位置和大小
	 */
	private Rectangle2D backupWindowBounds;

	public WindowButtons() {
		Button minBtn = new Button("—");
		minBtn.setId("window-min");
		minBtn.setOnAction(event -> stage.setIconified(true));
		Button maxBtn = new Button("□");
		maxBtn.setId("window-max");
		maxBtn.setOnAction(event -> toogleMaximized());
		Button closeBtn = new Button("×");
		closeBtn.setId("window-close");
		closeBtn.setOnAction(event -> Platform.exit());
		getChildren().addAll(minBtn, maxBtn, closeBtn);
	}

	/**
	 * Must be called before any button is used.
	 */
	public void init(Stage stage) {
		this.stage = stage;
	}

	/**
	 * Maximising fills the visual bounds of the screen the stage is on; restoring puts back the
	 * bounds it had before.
	 */
	public void toogleMaximized() {
		if (maximized) {
			maximized = false;
			stage.setX(backupWindowBounds.getMinX());
			stage.setY(backupWindowBounds.getMinY());
			stage.setWidth(backupWindowBounds.getWidth());
			stage.setHeight(backupWindowBounds.getHeight());
		} else {
			maximized = true;
			backupWindowBounds = new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
			Screen screen = Screen.getScreensForRectangle(stage.getX(), stage.getY(), 1, 1).stream()
					.findFirst().orElse(Screen.getPrimary());
			Rectangle2D bounds = screen.getVisualBounds();
			stage.setX(bounds.getMinX());
			stage.setY(bounds.getMinY());
			stage.setWidth(bounds.getWidth());
			stage.setHeight(bounds.getHeight());
		}
	}

	public boolean isMaximized() {
		return maximized;
	}
}
