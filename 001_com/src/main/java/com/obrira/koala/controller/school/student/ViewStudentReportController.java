/*
 * Shows a student's reports in a read-only table inside a modal dialog. showDialog loads the FXML,
 * and FXMLLoader calls initialize during load, which binds studentTable to the studentReports
 * list. showDialog then hands the StudentClass to the new controller, which starts a background
 * FxTask. The task's finished step puts the fetched rows into the table.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentReport;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

public class ViewStudentReportController extends DialogController implements Initializable {
    @FXML
    private TableView<StudentReport> studentTable;
    private StudentClass studentClass;
    /**
     * Backing list for studentTable. After initialize runs, the table's items are this same list,
     * so setAll in finished fills it.
     */
    private ObservableList<StudentReport> studentReports = FXCollections.observableArrayList();

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        studentTable.setItems(studentReports);
    }

    private void loadData() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<StudentReport>>() {
            @Override
            protected List<StudentReport> call() {
                // The class id comes from the teach class when one is attached, otherwise from the
                // StudentClass itself. studentClass must be set before this task runs, and
                // setStudentClassInfo does that just before it starts the task.
                return httpService.findListByStudentIdAndClassId(studentClass.getStudentId(),
                        studentClass.getTeachClass() != null ? studentClass.getTeachClass().getClassId() : studentClass.getClassId());
            }

            @Override
            protected void finished(List<StudentReport> studentPageResult) {
                // A null result leaves the rows already shown in place rather than clearing them.
                if (null != studentPageResult) {
                    studentTable.getItems().setAll(studentPageResult);
                }
            }
        });
    }

    private void setStudentClassInfo(StudentClass studentClass) {
        this.studentClass = studentClass;
        loadData();
    }

    public static void showDialog(StudentClass studentClass) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(ViewStudentReportController.class.getResource("ViewStudentReport.fxml"));
            BorderPane vBox = fxmlLoader.load();
            ViewStudentReportController controller = fxmlLoader.getController();
            controller.setStudentClassInfo(studentClass);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
