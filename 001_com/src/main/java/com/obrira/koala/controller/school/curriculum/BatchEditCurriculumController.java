/*
 * Lets the user pick a class, classroom and teacher for the current school and sends them to the
 * server as a new curriculum entry. initialize registers required-selection validators and starts
 * three background loads that fill the combo boxes. Save does nothing while any selection is
 * empty. Otherwise it builds a CourseView holding only the three ids and posts it through
 * addCurriculum, then shows the returned code. On success it hands the saved view to the dialog
 * handler and closes. showDialog loads the FXML and shows it modally.
 */
package com.obrira.koala.controller.school.curriculum;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.view.CourseView;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.BorderPane;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 * 批量排课
 */
public class BatchEditCurriculumController extends DialogController implements Initializable {
    /**
     * Holds the three empty-selection validators; while any of them fails, save does nothing.
     */
    private ValidationSupport validationSupport = new ValidationSupport();
    @FXML
    private ComboBox<Classroom> classroom;
    @FXML
    private ComboBox<ClassView> teachClass;
    @FXML
    private ComboBox<Teacher> teacher;
    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;
    @FXML
    private Button saveBtn;

    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        // The check covers only the three combo boxes registered in initialize.
        if (validationSupport.isInvalid()) {
            return;
        }
        CourseView view = new CourseView();
        // The view carries only class, room and teacher ids; no times, date or hours are set
        // before it is sent.
        view.setClassId(teachClass.getSelectionModel().getSelectedItem().getClassId());
        view.setRoomId(classroom.getSelectionModel().getSelectedItem().getRoomId());
        view.setTeacherId(teacher.getSelectionModel().getSelectedItem().getTeacherId());
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<CourseView>>(saveBtn) {
            @Override
            protected ExecuteResult<CourseView> call() {
                super.call();
                return httpService.addCurriculum(view);
            }

            @Override
            protected void finished(ExecuteResult<CourseView> courseViewExecuteResult) {
                // The code is shown for every outcome; the dialog closes only on SUCCESS, leaving
                // the selections in place for another try.
                showMessage(courseViewExecuteResult.getResultCode());
                if (courseViewExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                    // Passes the view returned by the server to whatever handler was set on this
                    // dialog.
                    dialogActionHandler.okCallback(courseViewExecuteResult.getResult());
                    closeDialog();
                }
            }
        });

    }

    /**
     * 班级选择
     */
    @FXML
    public void selectedTeachClass(ActionEvent event) {
        ClassView classView = teachClass.getSelectionModel().getSelectedItem();

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        validationSupport.setValidationDecorator(KoalaApplication.getCssDecorator());
        validationSupport.registerValidator(classroom, Validator.createEmptyValidator("必选项"));
        validationSupport.registerValidator(teachClass, Validator.createEmptyValidator("必选项"));
        validationSupport.registerValidator(teacher, Validator.createEmptyValidator("必选项"));
        // Three independent loads fill the combo boxes in whatever order their replies arrive;
        // each list stays empty until then.
        ExecutorsUtils.getInstance().execute(new FxTask<List<ClassView>>() {
            @Override
            protected List<ClassView> call() {
                // Every list is scoped to the school currently set on SchoolLauncher.
                return httpService.getClassViewsBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<ClassView> teachClasses) {
                teachClass.getItems().addAll(teachClasses);
            }
        });
        ExecutorsUtils.getInstance().execute(new FxTask<List<Classroom>>() {
            @Override
            protected List<Classroom> call() {
                return httpService.getEnabledClassroomsBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<Classroom> classrooms) {
                classroom.getItems().addAll(classrooms);
            }
        });
        ExecutorsUtils.getInstance().execute(new FxTask<List<Teacher>>() {
            @Override
            protected List<Teacher> call() {
                return httpService.getTeachersBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<Teacher> teachers) {
                teacher.getItems().addAll(teachers);
            }
        });
    }

    public static void showDialog() {
        // The FXML name is resolved relative to this class's package.
        FXMLLoader fxmlLoader = new FXMLLoader(BatchEditCurriculumController.class.getResource("BatchEditCurriculum.fxml"));
        BorderPane vBox = null;
        try {
            vBox = fxmlLoader.load();
            BatchEditCurriculumController controller = fxmlLoader.getController();
            KoalaApplication.showModalMessage(vBox);
        } catch (IOException e) {
            // A load failure is only printed, and no dialog is shown.
            e.printStackTrace();
        }
    }

}
