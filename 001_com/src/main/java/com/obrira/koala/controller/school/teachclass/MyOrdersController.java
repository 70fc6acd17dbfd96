/*
 * Builds a static grid of course cards inside centerVBox, three per row, and rebuilds it each time
 * loadData runs. initialize puts the two toggles into one ToggleGroup, selects own, and draws the
 * first view with a null event, which yields the own layout. Both inner pane classes build a card
 * from fixed text. The only thing that differs between cards is the shared index counter appended
 * to each title. The join card is a single-column grid with right-aligned button rows, while the
 * own card uses a four-column grid with price rows.
 */
package com.obrira.koala.controller.school.teachclass;

import com.obrira.koala.application.controls.dialog.DialogController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class MyOrdersController extends DialogController implements Initializable {
	@FXML
	private TextField courseNameText;

	@FXML
	private TextField subjectNameText;

	@FXML
	private TextField classNameText;

	@FXML
	private VBox centerVBox;
	
	@FXML
	private ToggleButton own;
	
	@FXML
	private ToggleButton join;
	
	
	/**
	 * Shared by both card builders: each drawPane call appends the current value to the title and
	 * then increments it. Nothing resets it, so the first load titles cards 0 to 7 and a second
	 * load continues from 8 to 15.
	 */
	private int index=0;
	
    @Override
    public void initialize(URL location, ResourceBundle resources) {
            
    	// Putting both toggles in one group means at most one of own and join is selected at a
    	// time.
    	ToggleGroup toggleGroup = new ToggleGroup();
    	own.setToggleGroup(toggleGroup);
    	own.setSelected(true);
    	join.setToggleGroup(toggleGroup);
    	
    	// A null event makes loadData choose the own card layout, which matches the preselected
    	// toggle.
    	loadData(null);
    	
    }

    @FXML
    private void loadData(ActionEvent event) {
    	// The event target is cast to ToggleButton, so this handler expects to be fired by toggle
    	// buttons. The initial call passes null, which leaves eventButton null.
    	ToggleButton eventButton = event == null ?null:(ToggleButton)event.getTarget();
    	// Clearing first makes each call replace the grid rather than append to it.
    	centerVBox.getChildren().clear();
    	HBox hBox= null;
    	int rowIndex = 0;
    	int totalRow = 8;
    	// With totalRow 8, i = 0 starts row one. At i = 3 and i = 6 the finished row (cards 0-2,
    	// then 3-5) is attached and a new one started. At i = 7 the else branch attaches the last
    	// row, which holds card 6, and card 7 is then added to that same live HBox. The result is
    	// rows of 3, 3 and 2 cards.
    	for(int i = 0 ; i < totalRow ; i++) {
    		// three panes per row
    		if (i%3 == 0 ) {
    			if (hBox != null) {
    				// An empty label before each row serves as vertical spacing.
    				centerVBox.getChildren().add(new Label(""));
    				centerVBox.getChildren().add(hBox);
    				rowIndex++;
    			}
    			hBox = new HBox();
    		}else if (i == totalRow -1) {
    			centerVBox.getChildren().add(new Label(" "));
    			centerVBox.getChildren().add(hBox);
    		}
    		hBox.setAlignment(Pos.TOP_LEFT);
    		
    		// The join card is drawn only for an event from a toggle whose id is not "own"; both
    		// the initial null event and the own toggle give the own card. A throwaway inner
    		// instance is created just to call drawPane, and its return value is the card that
    		// gets added.
    		Pane pane = eventButton!=null && !"own".equals(eventButton.getId()) ? new JoinExcellentCoursePane().drawPane(null) :new OwnExcellentCoursePane().drawPane(null);
    		// A blank label before each card serves as horizontal spacing.
    		hBox.getChildren().add(new Label("    "));
    		hBox.getChildren().add(pane);
    		
    	}
    }
    
    
    /**
     * Builds the joined-order card: a single-column GridPane with fixed labels in rows 0-7 and
     * right-aligned HBoxes in rows 8 and 9. As an inner class it can advance the outer index
     * counter. The argument is ignored, and the returned container is an OwnExcellentCoursePane
     * used as a plain Pane.
     */
    class JoinExcellentCoursePane extends Pane{
    	public OwnExcellentCoursePane drawPane(Object o) {
    		OwnExcellentCoursePane pane = new OwnExcellentCoursePane();
    		// i stays 0, so every card gets the id pane0 and every second button gets xiajia0; the
    		// ids do not tell cards apart.
    		int i = 0;
    		pane.setId("pane"+i);
    		pane.setPrefWidth(510);
    		pane.setPrefHeight(350);
    		pane.setStyle("-fx-border-color: #CCCCCC;-fx-padding: 10px;-fx-background-color: #F2F2F2;");
    		
    		GridPane gridPane = new GridPane();
    		gridPane.setStyle("-fx-padding: 10,10,10,10;");
    		Label label = new Label("1-3年级小组课"+(index++)+"      总收入：315350");
    		label.setStyle("-fx-font: bold;-fx-font-size: 20px;-fx-pref-height: 25px;-fx-padding: 10,10,10,10px;");
    		gridPane.add(label, 0, 0);
    		Separator separator = new Separator();
    		gridPane.add(separator, 0, 1);
    		
    		label = new Label("学科：英语");
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 5,5,5,5px;");
    		gridPane.add(label, 0, 2);
    		GridPane.setColumnSpan(label, 3);
    		
    		label = new Label("学科：一年级");
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 5,5,5,5px;");
    		gridPane.add(label, 0, 3);
    		
    		label = new Label("上课时间：2017年1月11日 ~  2017年1月30日");
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 5,5,5,5px;");
    		gridPane.add(label, 0, 4);
    		
    		label = new Label("课次数量：20 ");
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 5,5,5,5px;-fx-min-width: 480px;");
    		gridPane.add(label, 0, 5);
    		
    		label = new Label("来源：考拉深圳-海辉社区课堂");
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 5,5,5,5px;");
    		gridPane.add(label, 0, 6);
    		
    		separator = new Separator();
    		gridPane.add(separator, 0, 7);
    		
    		HBox hBox = new HBox();
    		hBox.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 10,5,10,5px;");
    		hBox.setAlignment(Pos.CENTER_RIGHT);
    		
    		label = new Label("最低上课人数：20");
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 10,5,10,5px;");
    		hBox.getChildren().add(label);
    		
    		label = new Label("已支付团体票：￥32400");
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 10,5,10,5px;");
    		hBox.getChildren().add(label);
    		gridPane.add(hBox, 0, 8);
    		
    		hBox = new HBox();
    		hBox.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 10,5,10,5px;");
    		hBox.setAlignment(Pos.CENTER_RIGHT);
    		
    		Button button = new Button("创建班级");
    		// This first button is always disabled, so only the second button reacts to clicks.
    		button.setDisable(true);
    		button.getStyleClass().add("green-button");
    		hBox.getChildren().add(button);
    		
    		button = new Button("取消订单");
    		button.setId("xiajia"+i);
    		button.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// The handler only prints the clicked button's id, which is xiajia0 on every
					// card.
					Button eventButton = (Button)event.getTarget();
					System.out.println(eventButton.getId());
					
				}
			});
    		button.getStyleClass().add("green-button");
    		hBox.getChildren().add(new Label("  "));
    		hBox.getChildren().add(button);
    		gridPane.add(hBox, 0, 9);
    		
    		pane.getChildren().add(gridPane);
    		
    		return pane;
    	}
    	
    }
    
    /**
     * Builds the owned-course card on a GridPane of up to four columns. The title and separators
     * span all four, and detail rows 2-4 span three. Rows 5, 7, 9 and 11 place values in columns
     * 0, 2 and 3, with rows 7, 9 and 11 giving price, buyers and income for three ticket kinds.
     * Row 13 holds two buttons in columns 2 and 3.
     */
    class OwnExcellentCoursePane extends Pane{
    	public OwnExcellentCoursePane drawPane(Object o) {
    		OwnExcellentCoursePane pane = new OwnExcellentCoursePane();
    		int i = 0;
    		pane.setId("pane"+i);
    		pane.setPrefWidth(510);
    		pane.setPrefHeight(350);
    		pane.setStyle("-fx-border-color: #CCCCCC;-fx-padding: 0px,0,0,0;-fx-background-color: #F2F2F2;");
    		
    		GridPane gridPane = new GridPane();
    		gridPane.setStyle("-fx-padding: 10,10,10,10;");
    		Label label = new Label("1-3年级小组课"+(index++)+"      总收入：315350");
    		label.setStyle("-fx-font: bold;-fx-font-size: 20px;-fx-pref-height: 25px;-fx-padding: 10,0,10,10px;");
    		gridPane.add(label, 0, 0);
    		GridPane.setColumnSpan(label, 4);
    		Separator separator = new Separator();
    		gridPane.add(separator, 0, 1);
    		GridPane.setColumnSpan(separator, 4);
    		
    		label = new Label("学科：英语");
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 5,5,5,5px;");
    		gridPane.add(label, 0, 2);
    		GridPane.setColumnSpan(label, 3);
    		
    		label = new Label("学科：一年级");
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 5,5,5,5px;");
    		gridPane.add(label, 0, 3);
    		GridPane.setColumnSpan(label, 3);
    		
    		label = new Label("上课时间：2017年1月11日 ~  2017年1月30日");
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 5,5,5,5px;");
    		gridPane.add(label, 0, 4);
    		GridPane.setColumnSpan(label, 3);
    		
    		label = new Label("课次数量：20 ");
    		// The 180px minimum width on the column-0 labels of rows 5, 7, 9 and 11 widens column
    		// 0, so the values in columns 2 and 3 line up across these rows.
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 5,5,5,5px;-fx-min-width: 180px;");
    		gridPane.add(label, 0, 5);
    		GridPane.setColumnSpan(label, 1);
    		
    		label = new Label(" 团体票最低上课人数：20");
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 5,5,5,5px;");
    		gridPane.add(label, 2, 5);
    		GridPane.setColumnSpan(label, 1);
    		
    		
    		separator = new Separator();
    		gridPane.add(separator, 0, 6);
    		GridPane.setColumnSpan(separator, 4);
    		
    		
    		
    		
    		label = new Label("次票价格：￥100 ");
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 8,8,8,8px;-fx-min-width: 180px;");
    		gridPane.add(label, 0, 7);
    		GridPane.setColumnSpan(label, 1);
    		
    		label = new Label("已有4人购买");
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 8,8,8,8px;");
    		gridPane.add(label, 2, 7);
    		
    		label = new Label("收入：￥350");
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 8,8,8,8px;");
    		gridPane.add(label, 3, 7);
    		
    		separator = new Separator();
    		gridPane.add(separator, 0, 8);
    		GridPane.setColumnSpan(separator, 4);
    		
    		label = new Label("套票价格：￥1800 ");
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 8,8,8,8px;-fx-min-width: 180px;");
    		gridPane.add(label, 0, 9);
    		GridPane.setColumnSpan(label, 1);
    		
    		label = new Label("已有10人购买");
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 8,8,8,8px;");
    		gridPane.add(label, 2, 9);
    		
    		label = new Label("收入：￥15000");
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 8,8,8,8px;");
    		gridPane.add(label, 3, 9);
    		
    		
    		separator = new Separator();
    		gridPane.add(separator, 0, 10);
    		GridPane.setColumnSpan(separator, 4);
    		
    		label = new Label("团体票价格：￥32400 ");
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 8,8,8,8px;-fx-min-width: 180px;");
    		gridPane.add(label, 0, 11);
    		GridPane.setColumnSpan(label, 1);
    		
    		label = new Label("已有10人购买");
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 8,8,8,8px;");
    		gridPane.add(label, 2, 11);
    		
    		label = new Label("收入：￥300000");
    		label.setStyle("-fx-font-size: 15px;-fx-pref-height: 20px;-fx-padding: 8,8,8,8px;");
    		gridPane.add(label, 3, 11);
    		
    		
    		separator = new Separator();
    		gridPane.add(separator, 0, 12);
    		GridPane.setColumnSpan(separator, 4);
    		
    		Button button = new Button("上架");
    		// Disabled, so only the second button acts; its handler prints xiajia0, the same as on
    		// every other card.
    		button.setDisable(true);
    		button.getStyleClass().add("blue-button");
    		gridPane.add(button, 2, 13);
    		
    		button = new Button("下架");
    		button.setId("xiajia"+i);
    		button.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					Button eventButton = (Button)event.getTarget();
					System.out.println(eventButton.getId());
					
				}
			});
    		button.getStyleClass().add("blue-button");
    		gridPane.add(button, 3, 13);
    		
    		// The grid is the card's only child, framed by the pane's preferred 510 by 350 size.
    		pane.getChildren().add(gridPane);
    		
    		return pane;
    	}
    	
    }
}
