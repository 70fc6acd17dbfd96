/*
 * A modal dialog that lists the students of one teaching class, filtered by the enabled value it
 * is given. showDialog passes the class id, enabled value and class name to setClassId. setClassId
 * sets the title and then calls reloadStudentCourses. reloadStudentCourses first reads the unit
 * price of the class's first teaching course, then fetches the student rows and stamps that price
 * on each row before filling the table. It also installs a link cell that opens
 * ViewStudentReportController for the row's student.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.TeachClass;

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
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class ViewCourseStudentsController extends DialogController implements Initializable {
    @FXML
    private TableView<StudentClass> studentClassTableView;
    /**
     * Backing list for the table, bound once in initialize and replaced whole on each reload.
     */
    private ObservableList<StudentClass> studentClasses = FXCollections.observableArrayList();
    private int classId;
    private int enabled;

    @FXML
    Label title;

    @FXML
    TableColumn startDateStr;

    @FXML
    TableColumn bugHourStr;

    @FXML
    TableColumn consumeHourStr;

    /**
     * Stays 0 when the class has no teaching classes, and every row then receives 0 as its old
     * unit price.
     */
    private double oldUnitPrice = 0d;

    @FXML
    private TableColumn operateColumnClass;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        studentClassTableView.setItems(studentClasses);
    }

    private void reloadStudentCourses() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<StudentClass>>() {
            @Override
            protected List<StudentClass> call() {
                // Only the first teaching class's course price is used, and it is written inside
                // call() before the student rows are fetched.
                List<TeachClass> list = httpService.getTeachClassesByClassId(classId);
                if (list.size() > 0) {
                    oldUnitPrice = list.get(0).getCourse().getUnitPrice();
                }
                return httpService.getEnabledStudentClassesByClassId(classId, enabled);
            }

            @Override
            protected void finished(List<StudentClass> classViews) {
                if (classViews != null) {
                    for (int i = 0; i < classViews.size(); i++) {
                        // Each row receives the same price before the list is handed to the table.
                        classViews.get(i).setOldUnitPice(oldUnitPrice);
                    }
                    studentClasses.setAll(classViews);
                }
            }
        });

        // The operate column's cell value is a student id. Each cell turns that id into a link for
        // the matching row.
        operateColumnClass.setCellFactory(new Callback<TableColumn<StudentClass, Integer>, TableCell<StudentClass, Integer>>() {
            @Override
            public TableCell<StudentClass, Integer> call(final TableColumn<StudentClass, Integer> param) {
                final TableCell<StudentClass, Integer> tableCell = new TableCell<StudentClass, Integer>() {
                    @Override
                    protected void updateItem(Integer studentId, boolean empty) {
                        super.updateItem(studentId, empty);
                        // Empty cells are cleared so that reused cells show no leftover link.
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            if (studentId != null) {
                                HBox box = new HBox();
                                box.setSpacing(10d);
                                box.setAlignment(Pos.CENTER);
                                box.setPadding(new Insets(0, 8, 0, 8));
                                // Takes the first row in studentClasses whose student id matches
                                // the cell. It fills in that row's Student and TeachClass from the
                                // ids, so the report dialog receives both.
                                StudentClass studentClass = studentClasses.stream().filter((x) -> x.getStudentId() == studentId).findFirst().get();
                                studentClass.setStudent(new Student(studentId));
                                studentClass.setTeachClass(new TeachClass(classId));
                                Hyperlink curriLink = new Hyperlink("查看明细");
                                curriLink.setOnAction((event) -> {
                                    ViewStudentReportController.showDialog(studentClass);
                                });
                                box.getChildren().addAll(curriLink);
                                setGraphic(box);
                            }
                        }
                    }
                };
                return tableCell;
            }
        });
    }

    /**
     * The default title is the in-study wording. When enabled is 4, the title and three column
     * headers switch to the trial-lesson text.
     */
    private void setClassId(final int classId, final int enabled, String className) {
        this.classId = classId;
        this.enabled = enabled;
        this.title.setText("班级在读学员信息（" + className + "）");
        if (4 == enabled) {
            title.setText("班级试听学员信息（" + className + "）");
            startDateStr.setText("试听日期");
            bugHourStr.setText("试听课时");
            consumeHourStr.setText("已试听课时");
        }
        // Runs last because the background fetch reads classId and enabled.
        reloadStudentCourses();
    }

    /**
     * Any failure while loading or showing is caught and printed, so the caller gets no exception.
     */
    public static void showDialog(final int classId, final int enabled, String className) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(ViewCourseStudentsController.class.getResource("ViewCourseStudents.fxml"));
            BorderPane vBox = fxmlLoader.load();
            ViewCourseStudentsController controller = (ViewCourseStudentsController) fxmlLoader.getController();
            controller.setClassId(classId, enabled, className);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
