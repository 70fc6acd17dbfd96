/*
 * Shows a modal dialog that lists one student's charge records. showDialog loads the FXML layout,
 * whose initialize binds the table to chargeRecordView, fills the type combo box and sets the date
 * range to the month ending today. It then hands the student to the controller and submits a
 * StudentChargeRecordTask to the shared executor before showing the layout modally. That task
 * later fills chargeRecordView, which the table displays.
 */
package com.obrira.koala.controller.school.consume;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Student;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

public class StudentChargeRecordController extends DialogController implements Initializable{
    
    @FXML private TableView<ChargeRecord> chargeTable;
    @FXML private DatePicker startDate;
    @FXML private Label title;
    @FXML private DatePicker endDate;
    @FXML private ComboBox<String> doType;
    @FXML private TableColumn operateColumn;
    
    /**
     * Options for the doType combo box, shown in this order.
     */
    private ObservableList<String> types= FXCollections.observableArrayList("充值","退费");
    
    /**
     * Package-private so StudentChargeRecordTask can write fetched records into it; the table
     * shows whatever this list holds.
     */
    ObservableList<ChargeRecord> chargeRecordView=FXCollections.observableArrayList();
    
    /**
     * Package-private because the task reads the student's id; it is set through setStudent before
     * the task is submitted.
     */
    Student student;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        chargeTable.setItems(chargeRecordView);
        doType.setItems(types);
        LocalDate localDate=LocalDate.now();
        endDate.setValue(localDate);
        // The start is one month before today; plusMonths clamps to the month's last valid day
        // when the same day number does not exist.
        startDate.setValue(localDate.plusMonths(-1));
    }
    
    private void setStudent(Student student){
        this.student= student;
        // A null student leaves the title text as the layout defines it.
        if(student != null){
            title.setText("查看"+student.getStudentName()+"消费明细");
        }
    }
    
    public static void showDialog(Student student){
        try{
            FXMLLoader fxmlLoader = new FXMLLoader(StudentChargeRecordController.class.getResource("StudentChargeRecord.fxml"));
            BorderPane vBox = (BorderPane) fxmlLoader.load();
            StudentChargeRecordController controller = (StudentChargeRecordController) fxmlLoader.getController();
            controller.setStudent(student);
            // setStudent must run first, because the task's call reads controller.student.
            ExecutorsUtils.getInstance().execute(new StudentChargeRecordTask(controller));
            KoalaApplication.showModalMessage(vBox);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
    }
    
    @FXML
    public void handleQueryKeyAction(ActionEvent event) {
    }
    
    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
    }
    
    @FXML
    public void handleAutoQueryAction(ActionEvent event) {
    }
    
}
