/*
 * Busy panel showing the given name as a red title, a spinning progress indicator with a running
 * message, and a bottom-right button that calls SystemLauncher.hideModalMessage.
 */
package com.obrira.koala.application.controls;

import com.obrira.koala.SystemLauncher;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class LoadingWorkPage extends BorderPane{
	public LoadingWorkPage(String name) {
		// The id lets stylesheets style this panel through the #ProxyDialog selector.
		setId("ProxyDialog");
		// The max size keeps the panel from growing past 400 by 250 when its parent offers more
		// room.
		setMaxSize(400, 250);
		VBox vBox = new VBox();
		vBox.setAlignment(Pos.TOP_CENTER);
		vBox.setSpacing(8);
		Label title = new Label(name);
		title.setTextFill(Color.RED);
		title.setFont(Font.font(24));
		vBox.getChildren().add(title);
		setTop(vBox);
		HBox centBox = new HBox();
		centBox.setSpacing(18);
		centBox.setAlignment(Pos.CENTER);
		ProgressIndicator progressIndicator = new ProgressIndicator();
		centBox.getChildren().add(progressIndicator);
		centBox.getChildren().add(new Label("正在执行中。。。"));
		setCenter(centBox);
		
		
		HBox hBox = new HBox();
		Button cancalBtn = new Button("中止任务");
		cancalBtn.setPrefWidth(70);
		cancalBtn.setOnAction((event)->{
			SystemLauncher.getSystemLauncher();
			SystemLauncher.hideModalMessage();
		});
		hBox.getChildren().add(cancalBtn);
		hBox.setPrefHeight(35);
		hBox.setSpacing(8);
		hBox.setAlignment(Pos.CENTER_RIGHT);
		setBottom(hBox);
	}
}
