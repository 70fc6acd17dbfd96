/*
 * Fills centerVBox with a market grid of eight course cards, three per row. Each card shows the
 * same fixed course details, two prices and a buy button, built from a styled Pane holding a
 * GridPane. initialize builds the grid once. The FXML can call loadData again, which clears the
 * box and rebuilds every card.
 */
package com.obrira.koala.controller.school.teachclass;

import com.obrira.koala.application.controls.dialog.DialogController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class ExcellentCourseMarketController extends DialogController implements Initializable {
    @FXML
    private TextField courseNameText;
    @FXML
    private TextField subjectNameText;
    @FXML
    private TextField classNameText;
    @FXML
    private TextField startPrice;
    @FXML
    private TextField endPrice;
    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;
    @FXML
    private VBox centerVBox;

    /**
     * Counter appended to each card title. It is never reset, so a rebuild continues the
     * numbering: the second build titles its cards 8 to 15.
     */
    private int index = 0;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        loadData(null);
    }

    @FXML
    private void loadData(ActionEvent event) {

        // Clearing first lets repeated calls replace the grid instead of appending a second copy.
        centerVBox.getChildren().clear();
        HBox hBox = null;
        int rowIndex = 0;
        int totalRow = 8;

        for (int i = 0; i < totalRow; i++) {
            // Every third card starts a new row, and the row just finished is appended after a
            // blank spacer label. With eight cards, rows are appended at i = 3 and i = 6, giving
            // rows of three, three and two.
            if (i % 3 == 0) {
                if (hBox != null) {
                    centerVBox.getChildren().add(new Label(""));
                    centerVBox.getChildren().add(hBox);
                    rowIndex++;
                }
                hBox = new HBox();
                hBox.setPrefHeight(305);
                hBox.setMinHeight(300);
            } else if (i == totalRow - 1) {
                centerVBox.getChildren().add(new Label(" "));
                centerVBox.getChildren().add(hBox);
            }
            hBox.setAlignment(Pos.TOP_LEFT);
            // Each card is a 450 by 300 pane with a grey border and a light background.
            Pane pane = new Pane();
            pane.setId("pane" + i);
            pane.setPrefWidth(450);
            pane.setPrefHeight(300);
            pane.setStyle("-fx-border-color: #CCCCCC;"
                    + "-fx-padding: 10px;"
                    + "-fx-background-color: #F2F2F2;"
            );

            GridPane gridPane = new GridPane();
            gridPane.setStyle("-fx-padding: 10,10,10,10;");
            // Post-increment: on the first build the first card shows 0 and the counter moves to
            // 1.
            Label label = new Label("1-3年级小组课" + index++);
            label.setStyle("-fx-font: bold;"
                    + "-fx-font-size: 20px;"
                    + "-fx-pref-height: 25px;"
                    + "-fx-padding: 10,10,10,10px;");
            gridPane.add(label, 0, 0);
            GridPane.setColumnSpan(label, 2);

            label = new Label("学科：英语");
            label.setStyle("-fx-font-size: 15px;"
                    + "-fx-pref-height: 20px;"
                    + "-fx-padding: 10,10,10,10px;");
            gridPane.add(label, 0, 1);
            GridPane.setColumnSpan(label, 2);

            label = new Label("学科：一年级");
            label.setStyle("-fx-font-size: 15px;"
                    + "-fx-pref-height: 20px;"
                    + "-fx-padding: 10,10,10,10px;");
            gridPane.add(label, 0, 2);
            GridPane.setColumnSpan(label, 2);

            // The date range is a Hyperlink spanning three grid columns, with no action attached.
            Hyperlink link = new Hyperlink("上课时间：2017年1月11日 ~  2017年1月30日");
            link.setStyle("-fx-font-size: 15px;"
                    + "-fx-pref-height: 20px;"
                    + "-fx-padding: 10,10,10,10px;");
            gridPane.add(link, 0, 3);
            GridPane.setColumnSpan(link, 3);

            label = new Label("课次数量：20   最低上课人数：20");
            label.setStyle("-fx-font-size: 15px;"
                    + "-fx-pref-height: 20px;"
                    + "-fx-padding: 10,10,10,10px;");
            gridPane.add(label, 0, 4);
            GridPane.setColumnSpan(label, 2);

            label = new Label("来源：考拉-深圳-海晖社区堂");
            label.setStyle("-fx-font-size: 15px;"
                    + "-fx-pref-height: 20px;"
                    + "-fx-padding: 10,10,10,10px;");
            gridPane.add(label, 0, 5);
            GridPane.setColumnSpan(label, 2);

            // Row 6 holds four columns: the price caption, the bold group price, a smaller second
            // price with a line image as its background, and the buy button.
            label = new Label("团体票价格：");
            label.setStyle("-fx-font-size: 15px;"
                    + "-fx-pref-height: 20px;"
                    + "-fx-padding: 10,10,10,10px;");
            gridPane.add(label, 0, 6);

            label = new Label("￥32400");
            label.setStyle("-fx-font: bold;"
                    + "-fx-font-size: 20px;"
                    + "-fx-pref-height: 20px;"
                    + "-fx-padding: 10,10,10,10px;");
            gridPane.add(label, 1, 6);

            label = new Label("￥2400");
            label.setStyle("-fx-font:#C0C0C0;"
                    + "-fx-font-size: 15px;"
                    + "-fx-pref-height: 20px;"
                    + "-fx-padding: 0,0,0,0px;"
                    + "-fx-background-image: url(/com/obrira/koala/application/images/line.png)");
            gridPane.add(label, 2, 6);

            // The buy button is added without an action handler.
            Button button = new Button("立即购买");
            gridPane.add(button, 3, 6);

            pane.getChildren().add(gridPane);
            // A spacer label goes before each card to separate it horizontally from the previous
            // one.
            hBox.getChildren().add(new Label("    "));
            hBox.getChildren().add(pane);

        }


    }
}
