/*
 * Backs the modal dialog that edits one scheduled lesson. showDialog loads the FXML, which runs
 * initialize to attach validators. It then calls setCourseView to fill the form, add listeners
 * that recompute the end time, and start three loads: classrooms, teachers and assistants, each
 * selecting the lesson's current entry when it arrives. On save the form is checked and confirmed,
 * then copied into a new CourseView and sent to the server. A success result goes to the dialog's
 * action handler and the dialog closes. For the teacher role, only the assistant fields stay
 * editable.
 */
package com.obrira.koala.controller.school.curriculum;

import com.calendarfx.view.TimeField;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.NumberTextField;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.Constant;
import com.obrira.koala.view.CourseView;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 * @description: 编辑课程表
 */
public class EditCurriculumController extends DialogController implements Initializable {

    /**
     * Classroom, teachClass, teacher and the assistant teacher combo are registered with this
     * support.
     */
    private ValidationSupport validationSupport = new ValidationSupport();

    @FXML
    private ComboBox<Classroom> classroom;
    @FXML
    private Label teachClass;
    @FXML
    private Label courseName;
    @FXML
    private ComboBox<Teacher> teacher;
    @FXML
    private ComboBox<Teacher> assistTeacher;
    @FXML
    private CheckBox assistCalculate;
    @FXML
    private DatePicker curriculumDate;
    @FXML
    private TimeField startTime;
    @FXML
    private TimeField endTime;
    @FXML
    private TextArea remark;
    @FXML
    private NumberTextField classTime;
    @FXML
    private NumberTextField restTime;
    private CourseView courseView;
    @FXML
    private RadioButton faceTeaching;
    @FXML
    private RadioButton videoTeaching;

    @FXML
    private Button saveBtn;

    /**
     * 修改课程计划保存按钮事件
     *
     * @param event
     */
    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        // Stops without a message when any registered validator fails; the decorator set in
        // initialize already marks the offending controls.
        if (validationSupport.isInvalid()) {
            return;
        }

        // Both combos must hold a selection here, which the validators enforce; the same user id
        // in both stops the save with a warning.
        if (teacher.getSelectionModel().getSelectedItem().getUserId() == assistTeacher.getSelectionModel().getSelectedItem().getUserId()) {
            Dialogs.create().styleClass("cross-platform").masthead(null)
                    .title("提示").message("任课老师不能和助教老师重复！").showWarning();
            return;
        }

        Action act = new DialogAction("确定");

        // Only the 确定 action lets the save go on; 取消 or any other result does nothing.
        Action action = Dialogs.create().styleClass("cross-platform").masthead(null)
                .title("提示")
                .message("确定修改该课程计划吗？")
                .actions(act, new DialogAction("取消")).showConfirm();
        if (act.equals(action)) {
            // A fresh CourseView carries the ids kept from the loaded lesson plus the edited
            // values; the teaching type is not copied into it.
            CourseView view = new CourseView();
            view.setCurcId(courseView.getCurcId());
            view.setClassId(courseView.getClassId());
            view.setRoomId(classroom.getSelectionModel().getSelectedItem().getRoomId());
            view.setTeacherId(teacher.getSelectionModel().getSelectedItem().getTeacherId());
            view.setTeacherUserId(teacher.getSelectionModel().getSelectedItem().getUserId());
            // The placeholder assistant has teacherId 0 and means no assistant, so in that case
            // the assist id is left unset.
            if (assistTeacher.getSelectionModel().getSelectedItem().getTeacherId() != 0) {
                view.setAssistTeacherId(assistTeacher.getSelectionModel().getSelectedItem().getTeacherId());
            }
            if (assistCalculate.isSelected()) {
                view.setAssistCalculate(true);
            } else {
                view.setAssistCalculate(false);
            }
            // Both number fields must hold digits; Integer.parseInt throws NumberFormatException
            // on empty text.
            view.setRestTime(Integer.parseInt(restTime.getText()));
            view.setClassTime(Integer.parseInt(classTime.getText()));
            view.setSchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            //上课日期
            LocalDate localDate = curriculumDate.getValue();
            view.setCurriculumDate(CalendarUtils.localDateToDate(localDate));

            //开始时间
            LocalDateTime startLdt = LocalDateTime.of(localDate, startTime.getValue());
            //结束时间
            LocalDateTime endLdt = LocalDateTime.of(localDate, endTime.getValue());
            view.setStartTime(CalendarUtils.localDateTimeToDate(startLdt));
            view.setEndTime(CalendarUtils.localDateTimeToDate(endLdt));
            view.setRemark(remark.getText());

            // Disabled before submitting so a second save cannot be started while the request
            // runs; the button is also passed to FxTask.
            saveBtn.setDisable(true);
            ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<CourseView>>(saveBtn) {

                @Override
                protected ExecuteResult<CourseView> call() {
                    super.call();
                    // Sends the update together with the logged-in user's id.
                    return httpService.updateCurriculum(view, SchoolLauncher.getInstance().getUser().getUserId());
                }

                @Override
                protected void finished(ExecuteResult<CourseView> courseViewExecuteResult) {
                    // The server message is shown for both outcomes. Only SUCCESS returns the
                    // updated view to the handler and closes the dialog; otherwise the button is
                    // re-enabled so the user can retry.
                    showMessage(courseViewExecuteResult.getResultCode(), courseViewExecuteResult.getMessage());
                    if (courseViewExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                        dialogActionHandler.okCallback(courseViewExecuteResult.getResult());
                        closeDialog();
                    } else {
                        saveBtn.setDisable(false);
                    }
                }
            });
        }
    }

    /**
     * 助教老师改变事件，设置为无时将助课结算设为空
     *
     * @param action 动作事件
     */
    @FXML
    public void handleAssistBtnAction(ActionEvent action) {
        // Choosing the 无 placeholder (teacherId 0) clears the assist-calculate box; choosing any
        // real assistant ticks it.
        if (assistTeacher.getSelectionModel().getSelectedItem().getTeacherId() == 0) {
            assistCalculate.setSelected(false);
        } else {
            assistCalculate.setSelected(true);
        }
    }

    /**
     * 如助教老师为空 则无法选择助教结算
     *
     * @param action
     */
    @FXML
    public void handleAssistCalBtnAction(ActionEvent action) {
        // Undoes a tick made while the placeholder is selected; with a real assistant the box can
        // be toggled freely.
        if (assistTeacher.getSelectionModel().getSelectedItem().getTeacherId() == 0) {
            assistCalculate.setSelected(false);
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        //表单验证
        validationSupport.setValidationDecorator(KoalaApplication.getCssDecorator());
        // Each validator flags its control while the control's value is empty; isInvalid in the
        // save handler reads the combined state.
        validationSupport.registerValidator(classroom, Validator.createEmptyValidator("必选项"));
        validationSupport.registerValidator(teachClass, Validator.createEmptyValidator("必选项"));
        validationSupport.registerValidator(teacher, Validator.createEmptyValidator("必选项"));
        validationSupport.registerValidator(assistTeacher, Validator.createEmptyValidator("必选项"));

        remark.setWrapText(true);
    }

    private void setCourseView(CourseView courseView) {
        this.courseView = courseView;
        teachClass.setText(courseView.getClassName());
        courseName.setText(courseView.getCourseName());
        //上课日期 单独设置
        curriculumDate.setValue(CalendarUtils.dateToLocalDate(courseView.getCurriculumDate()));
        //开始时间 单独设置
        startTime.setValue(CalendarUtils.timeToLocalTime(courseView.getStartTime()));
        //结束时间 单独设置
        endTime.setValue(CalendarUtils.timeToLocalTime(courseView.getEndTime()));
        classTime.setText(courseView.getClassTime() + "");
        restTime.setText(courseView.getRestTime() + "");
        // Any teaching type other than 面授 selects the video button. This choice also decides which
        // teacher query the load below uses.
        if (courseView.getTeachingType().equals("面授")) {
            faceTeaching.setSelected(true);
        } else {
            videoTeaching.setSelected(true);
        }

        startTime.valueProperty().addListener((observable, oldValue, newValue) -> {
            // The end is start plus course minutes × class count plus rest minutes. For example,
            // 08:00 with a 45-minute course, 2 classes and 10 minutes rest gives 100 minutes, so
            // 09:40. LocalTime wraps past midnight.
            long minutes = courseView.getCourseMinute() * Integer.parseInt(classTime.getText()) + Integer.parseInt(restTime.getText());
            LocalTime localTime = newValue.plusMinutes(minutes);
            endTime.setValue(localTime);
        });

        // Rest time and the class count recompute the end time as the start time does.
        restTime.numberProperty().addListener((observable, oldValue, newValue) -> {
            long mintx = courseView.getCourseMinute() * Integer.parseInt(classTime.getText()) + Integer.parseInt(restTime.getText());
            LocalTime localTime = startTime.getValue().plusMinutes(mintx);
            endTime.setValue(localTime);
        });
        // Uses the new class count value directly instead of re-reading the field text.
        classTime.numberProperty().addListener((observable, oldValue, newValue) -> endTime.setValue(
                startTime.getValue().plusMinutes(courseView.getCourseMinute() * newValue.intValue() + Integer.parseInt(restTime.getText()))));

        // Read once and captured by the three tasks below.
        int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
        //教室
        ExecutorsUtils.getInstance().execute(new FxTask<List<Classroom>>() {
            @Override
            protected List<Classroom> call() {
                return httpService.getEnabledClassroomsBySchoolId(schoolId);
            }

            @Override
            protected void finished(List<Classroom> classrooms) {
                // The room is selected by room id. If the lesson's room is not among the enabled
                // rooms, the combo stays empty and the save fails validation.
                classroom.getItems().addAll(classrooms);
                Optional<Classroom> selectRoom = classrooms.stream().filter(item -> item.getRoomId() == courseView.getRoomId()).findFirst();
                if (selectRoom.isPresent()) {
                    classroom.getSelectionModel().select(selectRoom.get());
                }
            }
        });

        //任课老师
        ExecutorsUtils.getInstance().execute(new FxTask<List<Teacher>>() {
            @Override
            protected List<Teacher> call() {
                // faceTeaching was set above, before this task was submitted, so the lesson's
                // teaching type picks the face-to-face list or the user-teacher list.
                if (faceTeaching.isSelected()) {
                    return httpService.getTeachersBySchoolIdAndClassId(schoolId, courseView.getClassId());
                } else {
                    return httpService.getUserTeachersBySchoolIdAndClassId(schoolId, courseView.getClassId());
                }
            }

            @Override
            protected void finished(List<Teacher> teachers) {
                teacher.getItems().addAll(teachers);
                // The teacher is matched by user id, while the assistant list below matches by
                // teacher id.
                Optional<Teacher> selectRoom = teachers.stream().filter(item -> item.getUserId() == courseView.getTeacherUserId()).findFirst();
                if (selectRoom.isPresent()) {
                    teacher.getSelectionModel().select(selectRoom.get());
                }
            }
        });

        //助教老师
        ExecutorsUtils.getInstance().execute(new FxTask<List<Teacher>>() {
            @Override
            protected List<Teacher> call() {
                // The assistant list always uses the face-to-face teacher query, whatever the
                // teaching type.
                return httpService.getTeachersBySchoolIdAndClassId(schoolId, courseView.getClassId());
            }

            @Override
            protected void finished(List<Teacher> teachers) {
                Teacher assistT = new Teacher();
                assistT.setTeacherId(0);
                assistT.setTeacherName("无");
                // A 无 placeholder with teacherId 0 is placed first, so a lesson whose assistant id
                // is 0 selects it. The returned list must be mutable for this add.
                teachers.add(0, assistT);
                assistTeacher.getItems().addAll(teachers);
                Optional<Teacher> selectAssiss = teachers.stream().filter(item -> item.getTeacherId() == courseView.getAssistTeacherId()).findFirst();
                if (selectAssiss.isPresent()) {
                    assistTeacher.getSelectionModel().select(selectAssiss.get());
                }
                // Set after the selection is made, so the stored flag is what remains in the box.
                if (courseView.isAssistCalculate()) {
                    assistCalculate.setSelected(true);
                } else {
                    assistCalculate.setSelected(false);
                }
            }
        });

        // The teaching type can never be changed here. For the teacher role, every field except
        // the assistant combo, its assist-calculate box and the save button is also disabled.
        faceTeaching.setDisable(true);
        videoTeaching.setDisable(true);
        if (Constant.APP_ROLE_TEACHER.equals(SchoolLauncher.getRole().getRoleCode())) {
            teachClass.setDisable(true);
            courseName.setDisable(true);
            curriculumDate.setDisable(true);
            startTime.setDisable(true);
            endTime.setDisable(true);
            classTime.setDisable(true);
            restTime.setDisable(true);
            remark.setDisable(true);
            classroom.setDisable(true);
            teacher.setDisable(true);
        }
    }

    public static void showDialog(DialogActionHandler actionHandler, CourseView courseView) {
        // EditCurriculum.fxml is resolved relative to this class's package.
        FXMLLoader fxmlLoader = new FXMLLoader(EditCurriculumController.class.getResource("EditCurriculum.fxml"));
        BorderPane vBox = null;
        try {
            vBox = fxmlLoader.load();
            // load has already run initialize; setCourseView must come after it because it uses
            // the injected controls.
            EditCurriculumController controller = fxmlLoader.getController();
            controller.setCourseView(courseView);
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
