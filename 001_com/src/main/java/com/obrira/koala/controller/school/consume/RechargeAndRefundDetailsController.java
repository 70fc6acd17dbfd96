/*
 * Shows the details of one recharge or refund record in a modal dialog and can print it.
 * showDialog loads the FXML and hands the record map to setchargeRecordInfo. That method reads the
 * ids, fetches the student, fills the title and labels, and tries to load a proof image from the
 * server. The print button sends the web view's content to a printer chosen by the user.
 */
package com.obrira.koala.controller.school.consume;

import com.obrira.koala.DataFileDir;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Student;
import com.obrira.koala.rest.RestFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.print.PrinterJob;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;

/**
 * 充值退费详情
 */
public class RechargeAndRefundDetailsController extends DialogController implements Initializable {
    private ValidationSupport validationSupport = new ValidationSupport();
    @FXML
    private Label studentName;
    @FXML
    private Label studentCode;
    @FXML
    private TextArea remark;
    @FXML
    private Label money;
    @FXML
    private Label payType;
    @FXML
    private Label stuType;
    @FXML
    private Button printBtn;
    @FXML
    private Label createDate;
    @FXML
    private Label title;
    @FXML
    private TabPane curriculumTab;
    @FXML
    private WebView orderView;
    private File imageFile;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
    }

    /**
     * 打印
     *
     * @param event 事件对象
     */
    @FXML
    public void handlePrintButtonAction(ActionEvent event) {
        // The print work is queued to run later on the FX application thread, which owns
        // printBtn's window and the web view.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    PrinterJob job = PrinterJob.createPrinterJob();
                    Stage stage = (Stage) printBtn.getScene().getWindow();
                    // Printing happens only when a printer job exists and the user confirms both
                    // the print dialog and the page setup dialog; the job is ended only after a
                    // print.
                    if (job != null && job.showPrintDialog(stage) && job.showPageSetupDialog(stage)) {
                        orderView.getEngine().print(job);
                        job.endJob();
                    }
                } catch (Exception e) {
                    // Only a NullPointerException, for example when no printer job could be
                    // created, opens the error telling the user to start the Print Spooler
                    // service; other exceptions are ignored.
                    if (e instanceof NullPointerException) {
                        Dialogs.create()
                                .styleClass("cross-platform")
                                .masthead(null)
                                .title("警告")
                                .message("操作失败，请开启打印机服务!开启方法：开始菜单 - 运行，输入：services.msc,找到 Print Spooler,右键:启动,重新运行本程序 ")
                                .showError();
                    }
                }
            }
        });
    }

    /**
     * 设置详情值
     */
    public void setchargeRecordInfo(Map chargeRecord) {
        // Numeric values in the map arrive as Double, so they are unboxed and narrowed: 12.0
        // becomes 12. A value of any other type fails the cast.
        int chargeId = (int) ((double) ((Double) chargeRecord.get("chargeId")));
        int studentId = (int) ((double) ((Double) chargeRecord.get("studentId")));
        Student student = RestFactory.getInstance().getHttpService().getStudenByStudentId(studentId);
        String doType = chargeRecord.get("doType").toString();
        // A recharge type must hold a full-width "（", because temp[1] is read. A value "充值（续费）"
        // splits into "充值" and "续费）" and gives the title "充值详情（续费）"; other types just get "详情"
        // appended.
        if (doType.contains("充值")) {
            String[] temp = doType.split("（");
            title.setText(temp[0] + "详情（" + temp[1]);
        } else {
            title.setText(chargeRecord.get("doType") + "详情");
        }
        studentName.setText(student.getStudentName());
        studentCode.setText(student.getStudentCode());
        money.setText(chargeRecord.get("money") + "");
        createDate.setText(chargeRecord.get("createDate") + "");
        payType.setText(chargeRecord.get("payType") + "");
        stuType.setText(chargeRecord.get("chargeType") + "");
        // A null remark shows as empty, whereas the other fields print "null" through string
        // concatenation.
        remark.setText(chargeRecord.get("remark") == null ? "" : chargeRecord.get("remark") + "");

        //充值记录获取证明图
        try {
            // The image URL is the server URL, then the charge image directory, then the chargeId
            // and ".jpg". A load error or exception leaves chargeImage as it was.
            Image image = new Image(RestFactory.getInstance().getServerUrl() + DataFileDir.getChargeImageDir() + chargeId + ".jpg");
            if (!image.isError()) {
                chargeImage.setImage(image);
            }
        } catch (Exception e) {
        }
    }

    @FXML
    private ImageView chargeImage;

    /**
     * 显示实例窗口
     *
     * @throws IOException IO 异常
     */
    public static void showDialog(Map chargeRecord) throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(RechargeAndRefundDetailsController.class.getResource("RechargeAndRefundDetails.fxml"));
        BorderPane vBox = fxmlLoader.load();
        RechargeAndRefundDetailsController controller = (RechargeAndRefundDetailsController) fxmlLoader.getController();
        controller.setchargeRecordInfo(chargeRecord);
        KoalaApplication.showModalMessage(vBox);
    }

    public void handleCancelOrderAction(ActionEvent actionEvent) {
        closeDialogAll();
    }
}
