/*
 * Shows a modal dialog that checks an order against a numeric code the user enters. showDialog
 * loads the layout, fills the labels from the order and its degree info through setOrderInfo, and
 * then registers the handler. The save action parses the code, stores it on that same order object
 * and sends the order for validation in the background. On success it shows a notification, hides
 * the dialog pane and passes the returned order to the handler; any other result shows an error
 * dialog.
 */
package com.obrira.koala.controller.school.recruit;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogBorderPane;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.KoclaOrderInfo;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.BorderPane;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.controlsfx.dialog.Dialogs;

/**
 * 验证订单controller
 */
public class ValidOrderController extends DialogController implements Initializable {

    @FXML
    Label title;
    @FXML
    Label courseName;
    @FXML
    Label degreeDiscount;
    @FXML
    Label degreeClassRum;
    @FXML
    Label degreeMoney;
    @FXML
    Label orderCode;
    /**
     * Its text must parse as an integer. It is read when the save task runs, not when the dialog
     * opens.
     */
    @FXML
    PasswordField validateCode;
    @FXML
    DialogBorderPane validOrderDialog;

    /**
     * 是否显示提示
     */
    private volatile boolean showNotify = true;

    /**
     * The object passed to showDialog. Validation writes the entered code into it.
     */
    private KoclaOrderInfo koclaOrderInfo;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    /**
     * Must run after FXML loading so the labels exist, and both the order and its degree info must
     * be non-null. Numbers are turned into text by string concatenation.
     */
    public void setOrderInfo(KoclaOrderInfo koclaOrderInfo) {
        this.koclaOrderInfo = koclaOrderInfo;
        title.setText("验证" + koclaOrderInfo.getKoclaAccount() + "的学位订单");
        courseName.setText(koclaOrderInfo.getDegreeInfo().getCourseName());
        degreeDiscount.setText(koclaOrderInfo.getDegreeInfo().getDegreeDiscount() + "");
        degreeClassRum.setText(koclaOrderInfo.getDegreeInfo().getDegreeClassRum() + "");
        degreeMoney.setText(koclaOrderInfo.getDegreeInfo().getDegreeMoney() + "");
        orderCode.setText(koclaOrderInfo.getOrderCode() + "");
    }

    public static void showDialog(final KoclaOrderInfo koclaOrderInfo, DialogActionHandler actionHandler) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(ValidOrderController.class.getResource("ValidOrder.fxml"));
            BorderPane vBox = (BorderPane) fxmlLoader.load();
            ValidOrderController controller = (ValidOrderController) fxmlLoader.getController();
            // The order info is applied before the modal is shown, so the labels are already
            // filled when it appears.
            controller.setOrderInfo(koclaOrderInfo);
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 验证订单
     */
    @FXML
    public void handleSaveButtonAction(ActionEvent event) throws IOException {
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<KoclaOrderInfo>>() {
            @Override
            protected ExecuteResult<KoclaOrderInfo> call() {
                // The parsed code is written onto the caller's order object before the request, so
                // it stays set afterwards even if validation fails.
                koclaOrderInfo.setValidateCode(Integer.valueOf(validateCode.getText()));
                ExecuteResult<KoclaOrderInfo> executeResult = httpService.validateOrder(koclaOrderInfo);
                return executeResult;
            }

            @Override
            protected void finished(ExecuteResult<KoclaOrderInfo> executeResult) {
                // Only ResultCode.SUCCESS counts as passed, and every other code shows the same
                // password-error message.
                if (executeResult.getResultCode() == ResultCode.SUCCESS) {
                    // 显示提示
                    Notifications.create()
                            .title("提示")
                            .text("订单验证完成")
                            .hideAfter(Duration.seconds(3))
                            .position(Pos.TOP_RIGHT)
                            .onAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                }
                            })
                            .showInformation();
                    // Hides the dialog pane itself; this happens before the handler runs.
                    validOrderDialog.setVisible(false);
                    // 提示成功
                    if (dialogActionHandler != null) {
                        // The handler receives the order the server returned, not the one that was
                        // sent.
                        dialogActionHandler.okCallback(executeResult.getResult());
                    }
                } else {
                    Dialogs.create()
                            .styleClass("cross-platform")
                            .masthead(null)
                            .title("提示")
                            .message("订单密码错误，验证失败！")
                            .showError();
                }
            }

        });
    }

}
