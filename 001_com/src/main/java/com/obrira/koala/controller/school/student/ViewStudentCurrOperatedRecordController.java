/*
 * A modal dialog that lists the operation records tied to one student lesson. initialize installs
 * a cell factory that shows each record's content as a hyperlink. showDialog loads the FXML and
 * passes the lesson to setStudentCourse, which stores it and starts a background fetch keyed by
 * the lesson's scc id. The fetch result is appended to the backing list, and the table is bound to
 * that list only then.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.OperationRecord;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.view.StudentCourse;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class ViewStudentCurrOperatedRecordController extends DialogController implements Initializable {

    @FXML
    private TableView<OperationRecord> courseTable;

    @FXML
    private TableColumn operatedContent;

    /**
     * Not bound in initialize. setStudentCourse binds it after the first fetch finishes.
     */
    private ObservableList<OperationRecord> courseViews = FXCollections.observableArrayList();

    private StudentCourse studentCourse;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Each cell in the content column becomes a centred hyperlink whose text is the record's
        // full content.
        operatedContent.setCellFactory(new Callback<TableColumn<OperationRecord, String>, TableCell<OperationRecord, String>>() {
            @Override
            public TableCell<OperationRecord, String> call(final TableColumn<OperationRecord, String> param) {
                final TableCell<OperationRecord, String> tableCell = new TableCell<OperationRecord, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty or null cells are cleared so that reused cells keep no old link.
                        if (empty || item == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            if (item != null) {
                                HBox box = new HBox();
                                box.setAlignment(Pos.CENTER);
                                box.setSpacing(10d);
                                box.setPadding(new Insets(0, 8, 0, 8));
                                Hyperlink studyLink = new Hyperlink(item);
                                // The same content string is passed as the second argument to
                                // KoalaApplication.floatShowTooptipNormal with the link.
                                KoalaApplication.floatShowTooptipNormal(studyLink, item);
                                box.getChildren().addAll(studyLink);
                                setGraphic(box);
                            }
                        }
                    }
                };
                return tableCell;
            }
        });
    }

    private void setStudentCourse(StudentCourse sudtentCourses) {
        this.studentCourse = sudtentCourses;
        // The fetch starts once the lesson is set. The key is the scc id turned into a string.
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<List<OperationRecord>>>() {
            @Override
            protected ExecuteResult<List<OperationRecord>> call() {
                return httpService.listOperationRecordByRelationId(studentCourse.getSccId() + "");
            }

            @Override
            protected void finished(ExecuteResult<List<OperationRecord>> operationRecords) {
                // Records are appended with addAll, so each call of setStudentCourse adds to any
                // rows already present. getResult is used without checking the result code.
                courseViews.addAll(operationRecords.getResult());
                courseTable.setItems(courseViews);
            }
        });
    }

    /**
     * Any failure while loading or showing is caught and printed, so the caller gets no exception.
     */
    public static void showDialog(final StudentCourse sudtentCourses) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(ViewStudentCurrOperatedRecordController.class.getResource("ViewStudentCurrOperatedRecord.fxml"));
            BorderPane vBox = fxmlLoader.load();
            ViewStudentCurrOperatedRecordController controller = (ViewStudentCurrOperatedRecordController) fxmlLoader.getController();
            controller.setStudentCourse(sudtentCourses);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
