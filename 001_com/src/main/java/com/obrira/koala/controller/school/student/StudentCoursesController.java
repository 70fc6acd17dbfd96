/*
 * Runs a modal dialog that lists a student's lessons for one month, optionally narrowed to one
 * class. showDialog loads the layout and calls setStudent, which fills the class combo with an
 * all-classes entry plus the student's classes and starts the first load; the query button reruns
 * it. reloadStudentCourses reads the year and month spinners, runs the lesson query as an FxTask
 * through ExecutorsUtils and replaces the table rows with the result.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.view.CourseView;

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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

/**
 * FXML Controller class
 *
 */
public class StudentCoursesController extends DialogController implements Initializable {

    @FXML
    private ComboBox<TeachClass> teachClass;

    @FXML
    private Spinner<Integer> year;

    @FXML
    private Spinner<Integer> month;

    @FXML
    private TableView<CourseView> courseTable;

    /**
     * Backing list of courseTable, replaced as a whole on each load that returns a list.
     */
    private ObservableList<CourseView> courseViews = FXCollections.observableArrayList();


    /**
     * Set by setStudent; the all-classes query needs its id.
     */
    private Student student;


    /**
     * 搜索
     */
    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        reloadStudentCourses();
    }


    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        LocalDate localDate = LocalDate.now();
        // The year picker spans 2014 to 2050 and the month picker 1 to 12, both starting at
        // today's year and month.
        year.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(2014, 2050, localDate.getYear()));
        month.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 12, localDate.getMonth().getValue()));

        // 表格内容绑定
       courseTable.setItems(courseViews);
    }


    private void reloadStudentCourses() {
        // Year and month are read when the load is scheduled, while the class choice is read
        // inside call() when the query runs.
        int yearValue = year.getValue();
        // 月份减一后传给查询
        int monthValue = month.getValue() - 1;
        
        // For example, March shown as 3 is sent as 2, so the query receives a zero-based month.
        ExecutorsUtils.getInstance().execute(new FxTask<List<CourseView>>() {

            @Override
            protected List<CourseView> call() {
                TeachClass tc = teachClass.getValue();
                // Having nothing selected counts the same as a class id of 0.
                if (tc == null || tc.getClassId() == 0) {
                    // 所有班级
                    return httpService.getMonthCourseViewsByStudentId(student.getStudentId(), yearValue, monthValue);
                } else {
                    // Passes only the class id, with no student id, plus a trailing 0.
                    return httpService.getMonthCourseViewsByClassId(tc.getClassId(), yearValue, monthValue, 0);
                }
            }

            @Override
            protected void finished(List<CourseView> classViews) {
                // A null result keeps the previous rows.
                if (classViews != null) {
                    courseViews.setAll(classViews);       
                }
            }
        });

    }

    /**
     * Setting the student loads the student's classes and triggers the first load, so the table
     * fills without pressing query (initialize runs before the student is set).
     */
    private void setStudent(Student student) {
        this.student = student;
        ExecutorsUtils.getInstance().execute(new FxTask<List<StudentClass>>() {

            @Override
            protected List<StudentClass> call() {
                return httpService.getStudentClassesByStudentId(student.getStudentId());
            }

            @Override
            protected void finished(List<StudentClass> classViews) {
                // The all-classes entry goes first, so selecting index 0 below picks it.
                teachClass.getItems().add(new TeachClass("所有班级"));
                if (classViews != null) {
                    classViews.stream().forEach(elememt -> teachClass.getItems().add(elememt.getTeachClass()));
                }

                teachClass.getSelectionModel().select(0);
            }
        });
        // This runs right away, possibly before the combo is filled; with nothing selected, call()
        // falls back to the all-classes query.
        reloadStudentCourses();
    }

    public static void showDialog(Student student) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(StudentCoursesController.class.getResource("StudentCourses.fxml"));
            BorderPane vBox = fxmlLoader.load();

            StudentCoursesController controller = fxmlLoader.getController();

            controller.setStudent(student);

            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            // Layout loading failures are only printed, and no dialog opens.
            ex.printStackTrace();
        }
    }

}
