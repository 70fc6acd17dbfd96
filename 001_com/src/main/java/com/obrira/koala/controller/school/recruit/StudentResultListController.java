/*
 * Shows a modal list of one student's grade records. showDialog loads the layout, passes the
 * student to setStudent and registers the action handler. setStudent fetches the student again by
 * id in the background, then sets the heading and starts the class and grade loads. Both of those
 * loads read the stored student, so they start only after that fetch finishes. The two text
 * columns render their values as labels with a wrapping tooltip that shows the full text.
 */
package com.obrira.koala.controller.school.recruit;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentResult;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

import org.controlsfx.validation.ValidationSupport;

/**
 * 查看学员成绩单
 */
public class StudentResultListController extends DialogController implements Initializable {

    private ValidationSupport validationSupport = new ValidationSupport();

    /**
     * Set only when setStudent's background fetch finishes, and null until then.
     */
    private Student student;

    @FXML
    private Label studentName;

    @FXML
    TableView<StudentResult> studentResultTable;

    private ObservableList<StudentResult> studentResults = FXCollections.observableArrayList();

    /**
     * Both columns hold String values and use the same label-plus-tooltip rendering.
     */
    @FXML
    private TableColumn resultNameColumn;
    @FXML
    private TableColumn remarkColumn;



    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        resultNameColumn.setCellFactory(new Callback<TableColumn<StudentResult, String>, TableCell<StudentResult, String>>() {
            @Override
            public TableCell<StudentResult, String> call(TableColumn<StudentResult, String> param) {
                return new TableCell<StudentResult, String>() {
                    @Override
                    protected void updateItem(String comment, boolean empty) {
                        super.updateItem(comment, empty);
                        // Empty rows are cleared so that recycled cells do not keep an old label.
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            if (comment != null) {
                                // A Label with a tooltip lets long text be read in full when the
                                // cell cuts it off.
                                Label textField = new Label(comment);
                                Tooltip toolTip = new Tooltip();
                                toolTip.setText(comment);
                                toolTip.setWrapText(true);
                                // Tooltip text wraps at 400 pixels wide instead of stretching into
                                // one long line.
                                toolTip.setMaxWidth(400);
                                toolTip.setContentDisplay(ContentDisplay.BOTTOM);
                                toolTip.setStyle("-fx-background-color:#0984df;" + "-fx-font-size:12px; ");
                                toolTip.contentDisplayProperty();
                                toolTip.setTextAlignment(TextAlignment.CENTER);
                                toolTip.setContentDisplay(ContentDisplay.LEFT);
                                toolTip.setTextOverrun(OverrunStyle.CLIP);
                                toolTip.textProperty();
                                textField.setTooltip(toolTip);
                                setGraphic(textField);
                            } else {
                                // A null value in a non-empty row shows nothing.
                                setGraphic(null);
                            }

                        }
                    }
                };
            }
        });

        // Uses the same rendering as the result name column, here for the remark text.
        remarkColumn.setCellFactory(new Callback<TableColumn<StudentResult, String>, TableCell<StudentResult, String>>() {
            @Override
            public TableCell<StudentResult, String> call(TableColumn<StudentResult, String> param) {
                return new TableCell<StudentResult, String>() {
                    @Override
                    protected void updateItem(String comment, boolean empty) {
                        super.updateItem(comment, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            if (comment != null) {
                                Label textField = new Label(comment);
                                Tooltip toolTip = new Tooltip();
                                toolTip.setText(comment);
                                toolTip.setWrapText(true);
                                toolTip.setMaxWidth(400);
                                toolTip.setContentDisplay(ContentDisplay.BOTTOM);
                                toolTip.setStyle("-fx-background-color:#0984df;" + "-fx-font-size:12px; ");
                                toolTip.contentDisplayProperty();
                                toolTip.setTextAlignment(TextAlignment.CENTER);
                                toolTip.setContentDisplay(ContentDisplay.LEFT);
                                toolTip.setTextOverrun(OverrunStyle.CLIP);
                                textField.setTooltip(toolTip);
                                setGraphic(textField);
                            } else {
                                setGraphic(null);
                            }
                        }
                    }
                };
            }
        });
    }

    /**
     * Only the id of the passed student is used. The data shown comes from the server copy fetched
     * here.
     */
    public void setStudent(Student studentParam) {
        ExecutorsUtils.getInstance().execute(new FxTask<Student>() {
            @Override
            protected Student call() {
                Student studentReturn = httpService.getStudenByStudentId(studentParam.getStudentId());
                return studentReturn;
            }

            @Override
            protected void finished(Student studentReturn) {
                // Stored before the follow-up loads start, because they read this field.
                student = studentReturn;
                studentName.setText("查看成绩单（" + student.getStudentName() + "）");
                loadStudentEnrollInfo();
                loadStudentResultInfo();
            }
        });
    }

    /**
     * Any failure while loading the layout is printed and swallowed, so no dialog appears and the
     * caller gets no error.
     */
    public static void showDialog(Student student, DialogActionHandler actionHandler) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(StudentResultListController.class.getResource("StudentResultList.fxml"));
            BorderPane vBox = (BorderPane) fxmlLoader.load();
            StudentResultListController controller = (StudentResultListController) fxmlLoader.getController();
            // Called after load so the injected label and table exist. The student data arrives
            // later, possibly after the modal is already on screen.
            controller.setStudent(student);
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the student's classes in the background using the stored student's id. It expects
     * the student field to be set, as it is when setStudent calls it.
     */
    public void loadStudentEnrollInfo() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<StudentClass>>() {
            @Override
            protected List<StudentClass> call() {
                List<StudentClass> classViews = httpService.getStudentClassesByStudentId(student.getStudentId());
                return classViews;
            }

            @Override
            protected void finished(List<StudentClass> classViews) {
                if (classViews.size() > 0) {
                }
            }
        });
    }

    public void loadStudentResultInfo() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<StudentResult>>() {
            @Override
            protected List<StudentResult> call() {
                // Falls back to id 0 when no student is stored, so the request is still sent.
                int studentId = 0;
                if (null != student) {
                    studentId = student.getStudentId();
                }
                List<StudentResult> studentResultInfos = httpService.getStudentResultInfoByStudentId(studentId);
                return studentResultInfos;
            }

            @Override
            protected void finished(List<StudentResult> studentResultInfos) {
                // The table is replaced only by a non-empty list. A null or empty reply leaves the
                // existing rows in place.
                if (null != studentResultInfos && studentResultInfos.size() > 0) {
                    studentResultTable.getItems().setAll(studentResultInfos);
                }
            }
        });
    }

}
