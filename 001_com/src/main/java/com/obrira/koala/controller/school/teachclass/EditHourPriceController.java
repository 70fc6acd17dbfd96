/*
 * A modal dialog for changing one student's per-lesson price in the course arrangement screen.
 * showDialog loads the FXML and calls setDate, which records the row index and prefills the
 * current price. The OK handler parses the new price and writes it back through the
 * CourseArrangeAddStudentController registered in KoalaApplication.controllers. It then closes the
 * dialog.
 */
package com.obrira.koala.controller.school.teachclass;

import com.alipay.api.internal.util.StringUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.controller.school.curriculum.CourseArrangeAddStudentController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

public class EditHourPriceController extends DialogController implements Initializable {
    @FXML
    private Label hourPrice;
    @FXML
    private TextField newHourPrice;
    @FXML
    private Label title;

    /**
     * Row position of the price being edited in the arrangement table. It is passed back unchanged
     * on OK.
     */
    private int index;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    @FXML
    public void handleOkButtonAction(ActionEvent event) {
        double price;
        try {
            // An empty field counts as 0.0. Anything Double.parseDouble rejects shows a warning,
            // puts the focus back on the field and keeps the dialog open.
            price = Double.parseDouble(StringUtils.isEmpty(newHourPrice.getText()) ? "0.0" : newHourPrice.getText());
        } catch (NumberFormatException e) {
            new Alert(Alert.AlertType.WARNING, "请输入有效的课时单价").showAndWait();
            newHourPrice.requestFocus();
            return;
        }
        // The arrangement controller is looked up by its class name, so it must have registered
        // itself before this dialog is confirmed.
        CourseArrangeAddStudentController courseArrangeAddStudentController =
                (CourseArrangeAddStudentController) KoalaApplication.controllers.get(CourseArrangeAddStudentController.class.getName());
        courseArrangeAddStudentController.updateColumnHourPrice(index, price);
        closeDialog();
    }

    private void setDate(int index, String studentName, double hourPrice) {
        this.index = index;
        // The old price is shown and also prefilled as the editable value, so pressing OK without
        // changes writes the same price back.
        this.hourPrice.setText(hourPrice + "");
        this.newHourPrice.setText(hourPrice + "");
        this.title.setText("修改学生(" + studentName + ")课时单价");
    }

    /**
     * show edit hour price dialog
     */
    public static void showDialog(int index, String studentName, double hourPrice) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(EditHourPriceController.class.getResource("EditHourPrice.fxml"));
            BorderPane vBox = fxmlLoader.load();
            EditHourPriceController controller = fxmlLoader.getController();
            controller.setDate(index, studentName, hourPrice);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
