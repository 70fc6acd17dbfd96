/*
 * A modal dialog that shows one student's valid lessons within a date range. initialize sets the
 * range from one month ago to today and binds the table. showDialog stores the StudentClass and
 * shows the dialog. Rows appear only after the query button is pressed, because nothing else in
 * this class calls reloadStudentCourses.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.view.StudentCourse;

import java.net.URL;
import java.time.LocalDate;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

public class ViewStudentCoursesController extends DialogController implements Initializable {

    @FXML
    private Label dialogTitle;

    @FXML
    private DatePicker startDate;

    @FXML
    private DatePicker endDate;

    @FXML
    private TableView<StudentCourse> courseTable;

    /**
     * Bound to the table in initialize, and each query replaces its contents with setAll.
     */
    private ObservableList<StudentCourse> courseViews = FXCollections.observableArrayList();
    private StudentClass sudtentClass;

    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        reloadStudentCourses();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        // plusMonths(-1) clamps the day where needed, so from 31 March the start date is 28 or 29
        // February.
        startDate.setValue(localDate.plusMonths(-1));
        courseTable.setItems(courseViews);
    }

    private void reloadStudentCourses() {
        // Both dates are formatted before the task starts, so the background call uses fixed
        // strings even if the pickers change while it runs.
        final String start = CalendarUtils.DATE_FORMATTER.format(startDate.getValue());
        final String end = CalendarUtils.DATE_FORMATTER.format(endDate.getValue());
        ExecutorsUtils.getInstance().execute(new FxTask<List<StudentCourse>>() {
            @Override
            protected List<StudentCourse> call() {
                // Only the student id is taken from the StudentClass. The class itself does not
                // narrow the query.
                return httpService.getValidStudentCoursesByDateRange(sudtentClass.getStudentId(), start, end);
            }

            @Override
            protected void finished(List<StudentCourse> classViews) {
                // A null result keeps the rows from the previous query.
                if (classViews != null) {
                    courseViews.setAll(classViews);
                }
            }
        });
    }

    /**
     * Stores the row that identifies the student and shows the student name as the title.
     */
    private void setStudentClass(StudentClass sudtentClass) {
        this.sudtentClass = sudtentClass;
        this.dialogTitle.setText(sudtentClass.getStudentName());
    }

    public static void showDialog(final StudentClass sudtentClass) {
        try {
            // The relative path goes up one folder and back into student, so it resolves to this
            // package's own folder.
            FXMLLoader fxmlLoader = new FXMLLoader(ViewStudentCoursesController.class.getResource("../student/ViewStudentCourses.fxml"));
            BorderPane vBox = fxmlLoader.load();
            ViewStudentCoursesController controller = (ViewStudentCoursesController) fxmlLoader.getController();
            controller.setStudentClass(sudtentClass);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
