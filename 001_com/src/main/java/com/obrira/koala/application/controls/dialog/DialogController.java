/*
 * Base controller for dialogs shown through KoalaApplication's modal message calls. The cancel
 * handlers close either the current dialog or all of them, and the single cancel also reports a
 * null result to the action handler set beforehand. A static helper builds a loading dialog with a
 * message and a progress indicator and shows it the same way.
 */
package com.obrira.koala.application.controls.dialog;

import com.obrira.koala.KoalaApplication;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;

/**
 * 对话框控制器.
 * <p>
 * 此类用于控制用户需要在用户界面上显示的对话框
 */
public class DialogController {

    /**
     * 对话框操作处理器
     */
    protected DialogActionHandler dialogActionHandler;

    /**
     * 取消操作FX方法,此方法用于关闭对话框,并以null调用{@link #dialogActionHandler}的回调<p>
     *
     * @param event 事件句柄
     */
    @FXML
    final public void handleCancelButtonAction(ActionEvent event) {
        // The dialog is closed before the callback runs, and the handler must have been set, as it
        // is used without a null check.
        closeDialog();
        dialogActionHandler.okCallback(null);
    }

    /**
     * 关闭所有对话框
     *
     * @param event
     */
    @FXML
    final public void handleCancelButtonActionAll(ActionEvent event) {
        // No handler callback is made when closing all dialogs.
        closeDialogAll();
    }

    /**
     * 关闭当前对话框.<p>
     * <p>
     * 此方法调用{@link KoalaApplication}的{@link KoalaApplication#hideModalMessage()}方法以关闭当前对话框
     */
    protected void closeDialog() {
        KoalaApplication.hideModalMessage();
    }

    /**
     * 关闭所有对话框
     */
    protected void closeDialogAll() {
        KoalaApplication.hideModalMessageAll();
    }

    /**
     * 设置对话框操作处理器到此控制器.
     *
     * @param dialogActionHandler the dialog action handler
     */
    public void setDialogActionHandler(DialogActionHandler dialogActionHandler) {
        this.dialogActionHandler = dialogActionHandler;
    }

    /**
     * 显示加载对话框,（正在加载...等待...）
     *
     * @param message
     */
    public static void showLoadDialog(String message) {
        // The dialog pane lets the user drag the primary stage by its body.
        DialogBorderPane showDialog = new DialogBorderPane();
        showDialog.setVisible(true);
        showDialog.setPrefSize(300, 80);
        showDialog.setMaxSize(350, 80);
        showDialog.setStyle("-fx-background-color: black, white, linear-gradient(rgb(250, 250, 250), rgb(230, 230, 230));"
                + "-fx-background-insets: 0, 1, 2; -fx-background-radius: 8, 7, 6;"
                + "-fx-padding: 16;"
                + "-fx-effect: dropshadow(three-pass-box, black, 20, 0, 0, 0);");

        ProgressIndicator pi = new ProgressIndicator();
        Label labelMesage = new Label(message);
        labelMesage.setStyle("-fx-font: bold italic 16pt 'Arial';");
        HBox hb = new HBox();
        // 设置HBox控件之间的间距
        hb.setSpacing(5);
        hb.setAlignment(Pos.CENTER);

        //把控件加入到HBox中
        hb.getChildren().addAll(new Node[]{labelMesage, pi});

        // The label and the indicator sit side by side in the top region of the pane.
        showDialog.setTop(hb);

        KoalaApplication.showModalMessage(showDialog);
    }

}
