/*
 * Modal dialog that books a make-up class ("buke") or moves a class ("tiaoke") for one student's
 * course session, and sends the booking to the server as a BukeCourse through httpService.
 * showDialog loads the FXML, which runs initialize, and then calls setData. setData builds a
 * ClassLeave and a StudentLeave list, which setClassLeave and setStudentLeaveList use to fill the
 * form; teacherName, roomName, courseMinute, classLeave and courseDate hold the state these steps
 * share. Background FxTasks fill the classroom, teacher and class combo boxes and preselect the
 * entries the leave names. Edits to start time, class count or rest time recompute the end time
 * and rerun onSelectChangedAction, and handleSaveButtonAction checks the form before sending it.
 */
package com.obrira.koala.controller.school.dashboard;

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
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.BukeCourse;
import com.obrira.koala.vo.ClassLeave;
import com.obrira.koala.vo.StudentLeave;

import java.math.BigDecimal;
import java.net.URL;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class BukeConsumesController extends DialogController implements Initializable {
    /**
     * Entries whose sccIds are all sent on save; only the first entry seeds the class-time and
     * rest-time fields. This stays null if setStudentLeaveList gets an empty list.
     */
    private List<StudentLeave> studentLeaveList;
    private ValidationSupport validationSupport = new ValidationSupport();
    private DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm");

    @FXML
    private ComboBox<TeachClass> teachClass;
    @FXML
    private ComboBox<Classroom> classroom;
    @FXML
    private ComboBox<Teacher> teacher;
    @FXML
    private DatePicker startDate;
    @FXML
    private TimeField startTime;
    @FXML
    private TimeField endTime;
    @FXML
    private NumberTextField classTime;
    @FXML
    private NumberTextField restTime;
    private String teacherName;
    private int studentId;
    private String roomName;
    /**
     * Minutes in one class unit, taken from the course; it multiplies the class count when the end
     * time is derived, and a value of 0 or less turns off the start-time listener's recompute.
     */
    private int courseMinute;
    private ClassLeave classLeave;
    @FXML
    private Label dialogTitle;
    private String messageResult = "补课失败，请进行校验";
    @FXML
    private Button btnSave;
    @FXML
    private Label points;
    /**
     * Link id from the ClassLeave, set only when it is positive; on save it is sent as the apply
     * id.
     */
    private Integer id;
    /**
     * Course date loaded in the background from findStudentClassById; for "tiaoke" it is the
     * earliest allowed class date, and while it is still null that check is skipped.
     */
    private LocalDate courseDate;


    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Every combo box, the date picker and both time fields are registered as required (the
        // message reads "required"), so isInvalid blocks saving until all six hold a value.
        validationSupport.setValidationDecorator(KoalaApplication.getCssDecorator());
        validationSupport.registerValidator(classroom, Validator.createEmptyValidator("必选项"));
        validationSupport.registerValidator(teachClass, Validator.createEmptyValidator("必选项"));
        validationSupport.registerValidator(teacher, Validator.createEmptyValidator("必选项"));
        validationSupport.registerValidator(startDate, Validator.createEmptyValidator("必选项"));
        validationSupport.registerValidator(startTime, Validator.createEmptyValidator("必选项"));
        validationSupport.registerValidator(endTime, Validator.createEmptyValidator("必选项"));

        // Loads the school's enabled classrooms off the UI thread, then preselects the room whose
        // name equals roomName, which setClassLeave fills from the leave.
        ExecutorsUtils.getInstance().execute(new FxTask<List<Classroom>>() {
            @Override
            protected List<Classroom> call() {
                return httpService.getEnabledClassroomsBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<Classroom> classrooms) {
                classroom.getItems().addAll(classrooms);
                for (Classroom bean : classrooms) {
                    if (bean.getRoomName().equals(roomName)) {
                        classroom.getSelectionModel().select(bean);
                    }
                }
            }
        });

        // Same pattern for teachers: the match ignores case and needs teacherName to be set by
        // setClassLeave before finished runs, since equalsIgnoreCase is called on it.
        ExecutorsUtils.getInstance().execute(new FxTask<List<Teacher>>() {
            @Override
            protected List<Teacher> call() {
                return httpService.getTeachersBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<Teacher> teachers) {
                teacher.getItems().addAll(teachers);
                for (Teacher bean : teachers) {
                    if (teacherName.equalsIgnoreCase(bean.getTeacherName())) {
                        teacher.getSelectionModel().select(bean);
                    }
                }
            }
        });



        // End time follows start time plus class time and rest time
        startTime.valueProperty().addListener((ChangeListener<LocalTime>) (observable, oldValue, newValue) -> {
            // The guard skips the recompute until setClassLeave has stored a positive minute
            // count; the classTime and restTime listeners have no such guard and also need
            // startTime to hold a value.
            if (courseMinute > 0) {
                // For example, courseMinute 45, class count 2 and rest 10 give 45*2+10 = 100
                // minutes, so a 09:00 start yields a 10:40 end. Both text fields must hold integer
                // text, or Integer.parseInt throws NumberFormatException.
                long mintx = courseMinute * Integer.parseInt(classTime.getText()) + Integer.parseInt(restTime.getText());
                LocalTime localTime = newValue.plusMinutes(mintx);
                endTime.setValue(localTime);
                this.onSelectChangedAction(null);
            }
        });

        classTime.numberProperty().addListener((ChangeListener<BigDecimal>) (observable, oldValue, newValue) -> {
            long mintx = courseMinute * Integer.parseInt(classTime.getText()) + Integer.parseInt(restTime.getText());
            LocalTime localTime = startTime.getValue().plusMinutes(mintx);
            endTime.setValue(localTime);
            this.onSelectChangedAction(null);

        });
        restTime.numberProperty().addListener((ChangeListener<BigDecimal>) (observable, oldValue, newValue) -> {
            long mintx = courseMinute * Integer.parseInt(classTime.getText()) + Integer.parseInt(restTime.getText());
            LocalTime localTime = startTime.getValue().plusMinutes(mintx);
            endTime.setValue(localTime);
            this.onSelectChangedAction(null);
        });
    }

    /**
     * Runs its checks in order and stops at the first warning: past start time, a "tiaoke" date
     * before courseDate, start after end, then a zero class count.
     */
    public void handleSaveButtonAction(ActionEvent event) {
        if (!validationSupport.isInvalid()) {
            // A date before today is rejected, and so is today with a start time already passed; a
            // later date passes whatever the time.
            if (startDate.getValue().isBefore(LocalDate.now()) || (startDate.getValue().equals(LocalDate.now()) && startTime.getValue().isBefore(LocalTime.now()))) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                        .message("上课开始时间必须大于当前时间！").showWarning();
                return;
            }
            if ("tiaoke".equalsIgnoreCase(classLeave.getType()) && courseDate != null && startDate.getValue().isBefore(courseDate)) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                        .message("上课日期必须大于学员开始上课日期！").showWarning();
                return;
            }
            if (startTime.getValue().isAfter(endTime.getValue())) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                        .message("开始时间不能晚于结束时间！").showWarning();
                return;
            }
            // Compares the text, so only the exact string "0" is caught here.
            if ("0".equals(classTime.getText())) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                        .message("课时数量不能为0").showWarning();
                return;
            }
            // Save stays disabled for the request: success closes the dialog, and only the failure
            // branch enables it again.
            btnSave.setDisable(true);
            List<Integer> sccIdList = new ArrayList<>();
            for (StudentLeave studentLeave : studentLeaveList) {
                sccIdList.add(studentLeave.getSccId());
            }


            CalendarUtils.formatDate(new Date());
            BukeCourse bukeCourse = new BukeCourse();
            bukeCourse.setClassId(teachClass.getSelectionModel().getSelectedItem().getClassId());
            bukeCourse.setRoomId(classroom.getSelectionModel().getSelectedItem().getRoomId());
            bukeCourse.setTeacherId(teacher.getSelectionModel().getSelectedItem().getTeacherId());
            bukeCourse.setSchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            bukeCourse.setCurriculumDate(startDate.getValue().format(dateTimeFormatter));
            bukeCourse.setStartTime(startTime.getValue().format(timeFormatter));
            bukeCourse.setEndTime(endTime.getValue().format(timeFormatter));
            bukeCourse.setClassTime(Integer.parseInt(classTime.getText()));
            bukeCourse.setRestTime(Integer.parseInt(restTime.getText()));
            bukeCourse.setType(classLeave.getType());
            bukeCourse.setSccIdList(sccIdList);
            // The apply id is set only for a positive link id, so bookings built by setData
            // without a link carry none.
            if (id != null && id > 0) {
                bukeCourse.setApplyId(id);
            }

            ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<BukeCourse>>(btnSave) {
                @Override
                protected ExecuteResult<BukeCourse> call() {
                    super.call();
                    return httpService.addBuKeCurriculum(bukeCourse);
                }

                @Override
                protected void finished(ExecuteResult<BukeCourse> executeResult) {
                    // A non-null result counts as success: the result code is shown, the handler
                    // gets the BukeCourse this dialog built, and the dialog closes.
                    if(executeResult.getResult() != null){
                        showMessage(executeResult.getResultCode());
                        dialogActionHandler.okCallback(bukeCourse);
                        closeDialog();
                    } else {
                        // The failure messages say the schedule conflicts or the session is not
                        // approved; a type other than "buke" or "tiaoke" gets no message, but save
                        // is still enabled again.
                        if ("buke".equalsIgnoreCase(classLeave.getType())) {
                            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                                    .message("补课失败，排课计划有冲突或课次未审核通过").showError();
                        }
                        if ("tiaoke".equalsIgnoreCase(classLeave.getType())) {
                            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                                    .message("调课操作失败，排课计划有冲突或课次未审核通过").showError();
                        }
                        btnSave.setDisable(false);
                    }
                }
            });
        }
    }

    

    @FXML
    public void onSelectChangedAction(ActionEvent event) {
        TeachClass ts = teachClass.getSelectionModel().getSelectedItem();
        Classroom cr = classroom.getSelectionModel().getSelectedItem();
        Teacher t = teacher.getSelectionModel().getSelectedItem();
        LocalDate localDate = startDate.getValue();
        LocalTime startTimeValue = startTime.getValue();

        // A past start blocks saving and returns early, which also skips the two schedule checks
        // below; a valid date clears the hint and enables save again.
        if (startDate.getValue() != null) {
            if (startDate.getValue().isBefore(LocalDate.now()) || (startDate.getValue().equals(LocalDate.now()) && startTime.getValue().isBefore(LocalTime.now()))) {
                points.setText("上课开始时间必须大于当前时间！");
                btnSave.setDisable(true);
                return;
            } else {
                points.setText("");
                btnSave.setDisable(false);
            }
        }

        try {
            if (cr != null && localDate != null && startTimeValue != null) {
                if (ts != null && t != null) {
                    // checkClassRoomAndTimeIsOk returns true for every input, so this early return
                    // never happens.
                    if (!checkClassRoomAndTimeIsOk(ts, cr, t))
                        return;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            if (t != null && localDate != null && startTimeValue != null) {
                if (ts != null && cr != null) {
                    checkTeacherAndTimeIsOk(ts, cr, t);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private boolean checkClassRoomAndTimeIsOk(TeachClass teachClass, Classroom classroom, Teacher teacher) throws ParseException {
        return true;
    }

    private boolean checkTeacherAndTimeIsOk(TeachClass teachClass, Classroom classroom, Teacher teacher) throws ParseException {
        return true;

    }
    /**
     * Order matters: the FXML load runs initialize first, the handler must be set before any save,
     * and setData then fills the controls.
     */
    public static void showDialog(StudentCourse studentCourse, StudentClass studentClass, String type, DialogActionHandler<BukeCourse> dialogActionHandler) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(BukeConsumesController.class.getResource("BukeConsumes.fxml"));
            BorderPane vBox = fxmlLoader.load();

            BukeConsumesController controller = fxmlLoader.getController();
            controller.setDialogActionHandler(dialogActionHandler);
            controller.setData(studentCourse, studentClass, type);

            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Needs setClassLeave to have run first, because courseMinute and classLeave.getStartTime are
     * read here. Setting startTime fires its listener, which also sets the end time and runs
     * onSelectChangedAction when courseMinute is positive.
     */
    public void setStudentLeaveList(List<StudentLeave> studentLeaveList) {
        if (studentLeaveList.size() > 0) {
            this.studentLeaveList = studentLeaveList;
            StudentLeave bean = studentLeaveList.get(0);
            classTime.setText(bean.getClassTime() + "");
            restTime.setText(bean.getRestTime() + "");
            long mintx = courseMinute * Integer.parseInt(classTime.getText()) + Integer.parseInt(restTime.getText());
            startTime.setValue(CalendarUtils.timeToLocalTime(classLeave.getStartTime()));
            LocalTime localTime = startTime.getValue().plusMinutes(mintx);
            endTime.setValue(localTime);
            startDate.setValue(CalendarUtils.dateToLocalDate(classLeave.getStartTime()));
        }
    }

    /**
     * A positive link id starts a background load of the student's course date. Before the class
     * lookups start, it stores the names, minutes and leave that the combo callbacks and listeners
     * read, and it sets the title to "make-up handling" or "reschedule handling" by type.
     */
    public void setClassLeave(ClassLeave classLeave) {
        if (classLeave != null) {
            if(classLeave.getLinkId()>0){
                this.id = classLeave.getLinkId();
                ExecutorsUtils.getInstance().execute(new FxTask<Map<String,Date>>() {
                    @Override
                    protected Map<String,Date> call() {
                        return httpService.findStudentClassById(id);
                    }

                    @Override
                    protected void finished(Map<String,Date> returnCode) {
                        if(null!=returnCode) {
                            Date wq =null;
                            wq = returnCode.get("courseDate");
                            if(null!= wq){
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(returnCode.get("courseDate"));
                                // Calendar.MONTH counts from 0, hence the +1 when building the
                                // LocalDate.
                                courseDate = LocalDate.of(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH));
                            }

                        }
                    }
                });

            }
            teacherName = classLeave.getTeacherName();
            roomName = classLeave.getRoomName();
            this.courseMinute = classLeave.getCourseMinute();
            String startDateStr = classLeave.getCurriculumDate();

            this.classLeave = classLeave;

            if ("buke".equalsIgnoreCase(classLeave.getType())) {
                dialogTitle.setText("补课处理");
            }
            if ("tiaoke".equalsIgnoreCase(classLeave.getType())) {
                dialogTitle.setText("调课处理");
            }

            ExecutorsUtils.getInstance().execute(new FxTask<List<TeachClass>>() {
                @Override
                protected List<TeachClass> call() {
                    int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
                    int courseId = classLeave.getCourseId();
                    // Passes studentId, which setData stores before it calls this method.
                    return httpService.getTeachClassesByCourseId(classLeave.getCourseId(), classLeave.getClassId(), schoolId, BukeConsumesController.this.studentId);
                }
                @Override
                protected void finished(List<TeachClass> teachClasses) {
                    teachClass.getItems().addAll(teachClasses);
                    for (TeachClass bean : teachClasses) {
                        if (classLeave.getClassId() == bean.getClassId()) {
                            teachClass.getSelectionModel().select(bean);
                        }
                    }
                }
            });

            // Runs right after the first lookup is scheduled. If the combo box is still empty, a
            // second lookup by class id only selects a matching class and adds no items.
            if (teachClass.getItems().size() == 0) {
                ExecutorsUtils.getInstance().execute(new FxTask<List<TeachClass>>() {
                    @Override
                    protected List<TeachClass> call() {
                        return httpService.getTeachClassesByClassId(classLeave.getClassId());
                    }

                    @Override
                    protected void finished(List<TeachClass> teachClasses) {

                        for (TeachClass bean : teachClasses) {
                            if (classLeave.getClassId() == bean.getClassId()) {
                                teachClass.getSelectionModel().select(bean);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds a one-entry leave from the clicked session. setClassLeave must run before
     * setStudentLeaveList, because the latter reads classLeave and courseMinute.
     */
    private void setData(StudentCourse studentCourse, StudentClass studentClass, String type) {
        this.studentId = studentClass.getStudentId();
        ClassLeave classLeave = new ClassLeave();
        classLeave.setClassId(studentCourse.getClassId());
        classLeave.setCourseId(studentCourse.getCourseId());
        classLeave.setClassName(studentCourse.getClassName());
        classLeave.setTeacherName(studentCourse.getTeacherName());
        classLeave.setRoomName(studentCourse.getRoomName());
        classLeave.setStartTime(studentCourse.getStartTime());
        classLeave.setEndTime(studentCourse.getEndTime());
        classLeave.setCourseMinute(studentClass.getTeachClass().getCourse().getCourseMinute());
        classLeave.setClassTimes(studentCourse.getClassTime());
        classLeave.setCurriculumDate(studentClass.getCourseDate());
        classLeave.setType(type);

        setClassLeave(classLeave);
        List<StudentLeave> studentLeaveList = new ArrayList<>();
        StudentLeave sl = new StudentLeave();
        sl.setClassTime(studentCourse.getClassTime());
        sl.setRestTime(studentCourse.getRestTime());
        sl.setSccId(studentCourse.getSccId());
        studentLeaveList.add(sl);
        setStudentLeaveList(studentLeaveList);

    }
}
