/*
 * Shows a modal dialog with one student's classes and the attended lessons of the selected class.
 * showDialog loads the layout and calls setStudent, which fetches the classes. Selecting the first
 * class fires the selection listener set up in initialize, and that listener loads the class's
 * lessons into the lower table. The query button repeats the lesson load for the current
 * selection.
 */
package com.obrira.koala.controller.school.tuition;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentCurriculum;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

public class TuitionDetailController extends DialogController implements Initializable {

    @FXML
    private TableView<StudentClass> studentTable;

    @FXML
    private Spinner<Integer> year;

    @FXML
    private Label title;

    @FXML
    private Spinner<Integer> month;

    @FXML
    private TableView<StudentCurriculum> courseTable;

    /**
     * courseViews and studentClasses are the backing lists of the two tables; they are bound once
     * in initialize and then updated in place.
     */
    private ObservableList<StudentCurriculum> courseViews = FXCollections.observableArrayList();
    private ObservableList<StudentClass> studentClasses = FXCollections.observableArrayList();

    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        reloadStudentConsumeCourses();
    }

    private Student student;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        studentTable.setItems(studentClasses);
        // Every selection change triggers a reload, including selectFirst after loading and a
        // cleared selection; with no selection the reload does nothing.
        studentTable.getSelectionModel().selectedItemProperty().addListener((ChangeListener<StudentClass>) (observable, oldValue, newValue) -> reloadStudentConsumeCourses());

        courseTable.setItems(courseViews);

    }
    /**
     * Sets the dialog title and loads the student's classes.
     */
    private void setStudent(final Student student){
        this.student=student;
        if(student!=null)
        title.setText("流水明细（"+student.getStudentName()+"）");
        // Loads the student's classes in the background once the student is set.
        ExecutorsUtils.getInstance().execute(new FxTask<List<StudentClass>>() {

            @Override
            protected List<StudentClass> call() {
                return  httpService.getStudentClassesByStudentId(student.getStudentId());
            }

            @Override
            protected void finished(final List<StudentClass> classViews) {
                // The list is replaced before selectFirst so that a first row exists to select. An
                // empty result leaves no selection and the lesson table unchanged.
                studentClasses.setAll(classViews);
                if(classViews.size()>0){
                    studentTable.getSelectionModel().selectFirst();
                }
            }

        });
    }

    public static void showDialog(Student student){
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(TuitionDetailController.class.getResource("TuitionDetail.fxml"));
            BorderPane pane = (BorderPane) fxmlLoader.load();
            TuitionDetailController controller = fxmlLoader.<TuitionDetailController>getController();
            controller.setStudent(student);
            KoalaApplication.showModalMessage(pane);
        } catch (Exception ex) {
            // Load failures are only printed, and no dialog is shown.
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing without a selected class. The query uses the class selected when the task is
     * scheduled, and its rows are shown only if that class is still selected.
     */
    private void reloadStudentConsumeCourses() {
        final StudentClass studentClass = studentTable.getSelectionModel().getSelectedItem();
        if (studentClass != null) {
            ExecutorsUtils.getInstance().execute(new FxTask<List<StudentCurriculum>>() {

                @Override
                protected List<StudentCurriculum> call() {
                    // Passes the student id, the selected class's id and the fixed value 1 to the
                    // lesson query.
                    return httpService.getStudentCurriculumByStudentIdAndTeachClassAndAttendence(student.getStudentId(), studentClass.getTeachClass().getClassId(), 1);
                }

                @Override
                protected void finished(final List<StudentCurriculum> studentCurriculums) {
                    // For example, if class A is selected and the user picks class B before A's
                    // lessons arrive, A's result is dropped and B's own reload fills the table. A
                    // null result also keeps the previous rows.
                    if (studentCurriculums != null && studentClass == studentTable.getSelectionModel().getSelectedItem()) {
                        courseViews.setAll(studentCurriculums);
                    }
                }

            });
        }
    }
}
