/*
 * Shows a modal, read-only table of a student's overdraft-account records. showDialog loads the
 * FXML, which calls initialize to bind the table to an observable list. It then calls setStudent,
 * which sets the title and fetches the records through the HTTP service on the shared executor.
 * When the fetch finishes, the list contents are replaced, so the table updates in place.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.OverdraftRecord;
import com.obrira.koala.entity.Student;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

public class OverdraftRecordDetailController extends DialogController implements Initializable {

    @FXML
    private TableView<OverdraftRecord> overdraftRecordTable;

    @FXML
    private Spinner<Integer> year;

    @FXML
    private Label title;

    @FXML
    private Spinner<Integer> month;

    /**
     * Bound to the table once in initialize; later loads replace its contents rather than the list
     * itself, which keeps the binding.
     */
    private ObservableList<OverdraftRecord> overdraftRecordView = FXCollections.observableArrayList();

    private Student student;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        overdraftRecordTable.setItems(overdraftRecordView);
    }

    /**
     * A null student leaves the title as in the FXML and the table empty, with no request made.
     */
    private void setStudent(Student student) {
        this.student = student;
        if (student != null) {
            title.setText(new StringBuilder("透支账户明细（").append(student.getStudentName()).append("）").toString());
            ExecutorsUtils.getInstance().execute(new FxTask<List<OverdraftRecord>>() {
                @Override
                protected List<OverdraftRecord> call() {
                    return httpService.findAllOverdraftRecordByStudentId(student.getStudentId());
                }

                @Override
                protected void finished(List<OverdraftRecord> chargeRecords) {
                    // setAll swaps the whole contents, so repeat loads do not add duplicate rows.
                    overdraftRecordView.setAll(chargeRecords);
                }
            });
        }
    }

    /**
     * Loading errors are only printed and no dialog appears; setStudent is private, so this is the
     * only way in.
     */
    public static void showDialog(Student student) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(OverdraftRecordDetailController.class.getResource("OverdraftRecordDetail.fxml"));
            BorderPane vBox = fxmlLoader.load();
            OverdraftRecordDetailController controller = fxmlLoader.getController();
            controller.setStudent(student);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
