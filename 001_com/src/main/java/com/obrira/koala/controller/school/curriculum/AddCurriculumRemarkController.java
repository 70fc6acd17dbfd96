/*
 * Collects a class, classroom, teacher, plan date, start and end times, an hour count and a remark
 * in a modal dialog, and posts them to the server as one curriculum entry. initialize sets up the
 * hour spinner and the required-selection validators, then starts three background loads that fill
 * the combo boxes for the current school. Picking a class caps the spinner at that class's course
 * hours. Save builds a CourseView and sends it on the shared executor. It then shows the returned
 * code and, on success, passes the saved view to the dialog handler and closes.
 */
package com.obrira.koala.controller.school.curriculum;

import com.calendarfx.view.TimeField;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.view.CourseView;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 * 添加课程备注
 */
public class AddCurriculumRemarkController extends DialogController implements Initializable {
    /**
     * Holds the three empty-selection validators registered in initialize; save is refused while
     * any of them fails.
     */
    private ValidationSupport validationSupport = new ValidationSupport();
    @FXML
    private ComboBox<Classroom> classroom;
    @FXML
    private ComboBox<ClassView> teachClass;
    @FXML
    private ComboBox<Teacher> teacher;
    @FXML
    private DatePicker planDate;
    @FXML
    private TimeField startTime;
    @FXML
    private TimeField endTime;
    @FXML
    private Spinner<Integer> courseHour;
    @FXML
    private TextArea remark;

    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        // The plan date has no registered validator, so it is checked here; LocalDateTime.of would
        // throw on a null date.
        if (validationSupport.isInvalid() || planDate.getValue() == null) {
            return;
        }
        CourseView view = new CourseView();
        // These selections are taken as non-null because the validators make isInvalid true while
        // any of the three combo boxes is empty.
        view.setClassId(teachClass.getSelectionModel().getSelectedItem().getClassId());
        view.setRoomId(classroom.getSelectionModel().getSelectedItem().getRoomId());
        view.setTeacherId(teacher.getSelectionModel().getSelectedItem().getTeacherId());
        LocalDate localDate = planDate.getValue();
        // Both times are combined with the same plan date, so start and end fall on one calendar
        // day.
        LocalDateTime startDateTime = LocalDateTime.of(localDate, startTime.getValue());
        LocalDateTime endDateTime = LocalDateTime.of(localDate, endTime.getValue());
        // Converted through the system default zone, so the stored instant depends on this
        // machine's zone setting.
        view.setStartTime(Date.from(startDateTime.atZone(ZoneId.systemDefault()).toInstant()));
        // The curriculum date reuses the start instant, time of day included.
        view.setCurriculumDate(view.getStartTime());
        view.setEndTime(Date.from(endDateTime.atZone(ZoneId.systemDefault()).toInstant()));
        view.setRemark(this.remark.getText());
        view.setClassTime(courseHour.getValue());
        // The request runs as a task on the shared executor instead of inside this handler, and
        // finished receives its result.
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<CourseView>>() {
            @Override
            protected ExecuteResult<CourseView> call() {
                return RestFactory.getInstance().getHttpService().addCurriculum(view);

            }

            @Override
            protected void finished(ExecuteResult<CourseView> courseViewExecuteResult) {
                // The code is shown for every outcome; on anything but SUCCESS the dialog stays
                // open with its input intact.
                showMessage(courseViewExecuteResult.getResultCode());
                if (courseViewExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                    // The handler installed by showDialog receives the view returned by the
                    // server.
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
        // The selection can be null, hence the guard. The cast holds because initialize installs
        // an IntegerSpinnerValueFactory. A class with 20 course hours limits the spinner to 1..20.
        if (classView != null) {
            ((SpinnerValueFactory.IntegerSpinnerValueFactory) courseHour.getValueFactory()).setMax(classView.getCourseHour());
        }

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Range 1 to 1000, starting at 1, until choosing a class lowers the maximum.
        courseHour.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 1000, 1));
        validationSupport.setValidationDecorator(KoalaApplication.getCssDecorator());
        validationSupport.registerValidator(classroom, Validator.createEmptyValidator("必选项"));
        validationSupport.registerValidator(teachClass, Validator.createEmptyValidator("必选项"));
        validationSupport.registerValidator(teacher, Validator.createEmptyValidator("必选项"));
        remark.setWrapText(true);
        // The three loads run independently and may finish in any order; each combo box stays
        // empty until its own list arrives.
        ExecutorsUtils.getInstance().execute(new FxTask<List<ClassView>>() {
            @Override
            protected List<ClassView> call() {
                // Needs a school already set on SchoolLauncher; its id scopes all three lists.
                return RestFactory.getInstance().getHttpService().getClassViewsBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<ClassView> teachClasses) {
                teachClass.getItems().addAll(teachClasses);
            }
        });
        ExecutorsUtils.getInstance().execute(new FxTask<List<Classroom>>() {
            @Override
            protected List<Classroom> call() {
                return RestFactory.getInstance().getHttpService().getEnabledClassroomsBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<Classroom> classrooms) {
                classroom.getItems().addAll(classrooms);
            }
        });
        ExecutorsUtils.getInstance().execute(new FxTask<List<Teacher>>() {
            @Override
            protected List<Teacher> call() {
                return RestFactory.getInstance().getHttpService().getTeachersBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<Teacher> teachers) {
                teacher.getItems().addAll(teachers);
            }
        });
    }

    public static void showDialog() {
        // The FXML name is resolved relative to this class's package.
        FXMLLoader fxmlLoader = new FXMLLoader(AddCurriculumRemarkController.class.getResource("AddCurriculumRemark.fxml"));
        BorderPane vBox = null;
        try {
            vBox = fxmlLoader.load();
            AddCurriculumRemarkController controller = fxmlLoader.getController();
            // The pages that open this dialog take nothing back; their calendars show the new
            // lesson on their next query.
            controller.setDialogActionHandler(data -> {
            });
            KoalaApplication.showModalMessage(vBox);
        } catch (IOException e) {
            // A load failure is only printed, and no dialog appears.
            e.printStackTrace();
        }
    }

}
