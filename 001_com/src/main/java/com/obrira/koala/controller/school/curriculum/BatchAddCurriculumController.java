/*
 * Drives a modal dialog that plans a batch of lessons for one class and then saves them. The first
 * tab collects a classroom, a teacher, an optional assistant, a date range, a repeat pattern, a
 * teaching type and, for each of seven weekdays, a start time, a lesson count and rest minutes.
 * handleStepButtonAction checks these values, packs them into a BatchCourse and asks the server
 * for a preview list of Curriculum rows, which the second tab shows with edit and delete links.
 * Saving is possible only while every preview row passes its four pass checks. showDialog loads
 * the FXML, which runs initialize, and then calls setClassView, which supplies the ClassView that
 * the later handlers and background tasks read.
 */
package com.obrira.koala.controller.school.curriculum;

import com.calendarfx.view.TimeField;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.NumberTextField;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.controller.school.teachclass.ViewClassCourseConsumesController;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.entity.meta.CurriculumRepeat;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.vo.BatchCourse;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class BatchAddCurriculumController extends DialogController implements Initializable {

    /**
     * Only the classroom, teacher, start date and end date pickers are registered with it in
     * initialize, so isInvalid() in the step handler covers just those four required fields.
     */
    private ValidationSupport validationSupport = new ValidationSupport();

    /**
     * Used for the start and end dates sent in the BatchCourse, and for nothing else in this
     * class.
     */
    private DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Formats each weekday's start and end TimeField values as 24-hour hour:minute strings for the
     * BatchCourse.
     */
    private DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm");

    @FXML
    private Label classInfo;
    @FXML
    private Label labTitle;
    @FXML
    private ComboBox<Classroom> classroom;
    @FXML
    private ComboBox<Teacher> teacher;
    @FXML
    private ComboBox<Teacher> assistTeacher;
    @FXML
    private CheckBox assistCalculate;
    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;
    @FXML
    private RadioButton weekly;            // 单双周
    @FXML
    private RadioButton odd;
    @FXML
    private RadioButton even;
    @FXML
    private RadioButton face;            // 面授，视频
    @FXML
    private RadioButton video;
    @FXML
    private RadioButton all;            // 全部，工作日，周末
    @FXML
    private RadioButton work;
    @FXML
    private RadioButton week;
    @FXML
    private CheckBox week1;            // 周
    @FXML
    private CheckBox week2;
    @FXML
    private CheckBox week3;
    @FXML
    private CheckBox week4;
    @FXML
    private CheckBox week5;
    @FXML
    private CheckBox week6;
    @FXML
    private CheckBox week7;
    @FXML
    private TimeField startTime1;        // 开始时间
    @FXML
    private TimeField startTime2;
    @FXML
    private TimeField startTime3;
    @FXML
    private TimeField startTime4;
    @FXML
    private TimeField startTime5;
    @FXML
    private TimeField startTime6;
    @FXML
    private TimeField startTime7;

    @FXML
    private TimeField endTime1;           //  结束时间
    @FXML
    private TimeField endTime2;
    @FXML
    private TimeField endTime3;
    @FXML
    private TimeField endTime4;
    @FXML
    private TimeField endTime5;
    @FXML
    private TimeField endTime6;
    @FXML
    private TimeField endTime7;

    @FXML
    private NumberTextField classTime1;
    @FXML
    private NumberTextField restTime1;

    @FXML
    private NumberTextField classTime2;
    @FXML
    private NumberTextField restTime2;

    @FXML
    private NumberTextField classTime3;
    @FXML
    private NumberTextField restTime3;

    @FXML
    private NumberTextField classTime4;
    @FXML
    private NumberTextField restTime4;

    @FXML
    private NumberTextField classTime5;
    @FXML
    private NumberTextField restTime5;

    @FXML
    private NumberTextField classTime6;
    @FXML
    private NumberTextField restTime6;

    @FXML
    private NumberTextField classTime7;
    @FXML
    private NumberTextField restTime7;

    @FXML
    private TableView<Curriculum> curriculumTable;
    /**
     * Preview rows returned by the server. The table shows this list directly, the edit and delete
     * links change it in place, and both save handlers post it as a whole.
     */
    private ObservableList<Curriculum> curriculums = FXCollections.observableArrayList();

    @FXML
    private Button stepButton;                  // 下一步按钮
    @FXML
    private Button saveButton;               // 保存按钮
    @FXML
    private Button saveByStudentButton;         // 保存按钮
    @FXML
    private TabPane curriculumTab;

    /**
     * Raw-typed column whose cells receive each row's CourseDetailStartTime string. The cell
     * factory uses that string as the key for finding the row's Curriculum in curriculums.
     */
    @FXML
    private TableColumn operateColumn;

    /**
     * Computed in the step handler as minutes per lesson times the class's course hours.
     * initialize shows its value in courseShow before any step has run, and setClassView later
     * overwrites that text.
     */
    private int courseMinute;

    /**
     * Minutes per lesson from the ClassView, set in the step handler and passed to
     * EditCurriculumDialog when a preview row is edited.
     */
    private int courseHourMinute;

    @FXML
    private Label courseShow;
    @FXML
    private Label classTeacher;

    /**
     * Set only by setClassView. Most handlers dereference it, so setClassView has to run before
     * the user can act.
     */
    private ClassView classView;

    @FXML
    private CheckBox otherSchoolCheckBox;

    @FXML
    private Label otherSchoolLable;

    /**
     * On the first tab this validates the form and requests a preview, stopping at the first
     * failed check with a warning. On the second tab it only switches back. The button's text
     * alternates between next and previous to match.
     */
    @FXML
    public void handleStepButtonAction(ActionEvent event) {
        if (curriculumTab.getSelectionModel().getSelectedIndex() == 0) {//当选中的是第一个面板的时候

            if (validationSupport.isInvalid()) {
                return;
            }

            // Compares the user ids of the selected teacher and the selected assistant. The
            // placeholder assistant built in setClassView gets only a teacher id and a name.
            if (teacher.getSelectionModel().getSelectedItem().getUserId() == assistTeacher.getSelectionModel().getSelectedItem().getUserId()) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("任课老师不能和助教老师重复！")
                        .showWarning();
                return;
            }

            //检查课时数量不为0
            if (classTime1.getText().equals("0") || classTime2.getText().equals("0") || classTime3.getText().equals("0")
                    || classTime4.getText().equals("0") || classTime5.getText().equals("0") || classTime6.getText().equals("0")
                    || classTime7.getText().equals("0")) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("课时数量不能为0")
                        .showWarning();
                return;
            }

            // The same-day case passes, because isBefore is false when the two dates are equal.
            if (endDate.getValue().isBefore(startDate.getValue())) {
                // 结束日期不能早于开始日期
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("结束日期不能早于开始日期！")
                        .showWarning();
                return;
            }

            // Period splits the span into years, months and days, and the days are counted as
            // fractions of a 30-day month. A span of 1 year and 5 days gives 12 + 0 + 5/30 ≈ 12.17
            // and is rejected, while exactly 12 months and 0 days gives 12.0 and is accepted.
            Period periodToNext = Period.between(startDate.getValue(), endDate.getValue());
            if (periodToNext.getMonths() + periodToNext.getYears() * 12 + (periodToNext.getDays() / 30.0) > 12.0) {
                // 起始日期不能与最终日期间隔大于12个月
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("开始日期与结束日期间隔不能超过12个月！")
                        .showWarning();
                return;
            }

            // These per-weekday checks only look at days that are ticked. The combined check above
            // has already rejected a "0" on any weekday, ticked or not.
            if (week1.isSelected() && "0".equals(classTime1.getText())) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("课时数量不能为0")
                        .showWarning();
                return;
            }
            if (week2.isSelected() && "0".equals(classTime2.getText())) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("课时数量不能为0")
                        .showWarning();
                return;
            }
            if (week3.isSelected() && "0".equals(classTime3.getText())) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("课时数量不能为0")
                        .showWarning();
                return;
            }
            if (week4.isSelected() && "0".equals(classTime4.getText())) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("课时数量不能为0")
                        .showWarning();
                return;
            }
            if (week5.isSelected() && "0".equals(classTime5.getText())) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("课时数量不能为0")
                        .showWarning();
                return;
            }
            if (week6.isSelected() && "0".equals(classTime6.getText())) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("课时数量不能为0")
                        .showWarning();
                return;
            }
            if (week7.isSelected() && "0".equals(classTime7.getText())) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("课时数量不能为0")
                        .showWarning();
                return;
            }

            //至少选择一天上课
            boolean isTrue = week1.isSelected() | week2.isSelected() | week3.isSelected() | week4.isSelected() | week5.isSelected() | week6.isSelected() | week7.isSelected();
            if (!isTrue) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("请选择上课时间！")
                        .showWarning();
                return;
            }

            // courseMinute is stored as total minutes for the course (minutes per lesson times
            // course hours), and courseHourMinute is stored as minutes per single lesson.
            courseMinute = classView.getCourseMinute() * classView.getCourseHour();
            courseHourMinute = classView.getCourseMinute();

            BatchCourse view = new BatchCourse();
            view.setClassId(classView.getClassId());
            view.setRoomId(classroom.getSelectionModel().getSelectedItem().getRoomId());
            view.setUserId(teacher.getSelectionModel().getSelectedItem().getUserId());
            view.setSchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            view.setTeacherId(teacher.getSelectionModel().getSelectedItem().getTeacherId());
            // An assistant id of 0 means the "无" placeholder was picked, so no assistant id is set
            // on the request.
            if (assistTeacher.getSelectionModel().getSelectedItem().getTeacherId() != 0) {
                view.setAssistTeacherId(assistTeacher.getSelectionModel().getSelectedItem().getTeacherId());
            }
            view.setCourseType(classView.getCourseType());

            view.setAssistCalculate(assistCalculate.isSelected());

            // Face-to-face maps to 0 and video maps to 1. If neither button is selected, no
            // teaching type is set.
            if (face.isSelected()) {
                view.setTeachingType(0);
            } else if (video.isSelected()) {
                view.setTeachingType(1);
            }

            view.setStartDate(startDate.getValue().format(dateTimeFormatter));
            view.setEndDate(endDate.getValue().format(dateTimeFormatter));

            // Falls through to EVEN whenever neither weekly nor odd is selected.
            if (weekly.isSelected()) {
                view.setCurriculumRepeat(CurriculumRepeat.WEEKLY);
            } else if (odd.isSelected()) {
                view.setCurriculumRepeat(CurriculumRepeat.ODD);
            } else {
                view.setCurriculumRepeat(CurriculumRepeat.EVEN);
            }

            // All seven weekdays are always sent with their times, counts and rest values, and the
            // enabled flags tell which of them take part. Each start and end TimeField must
            // therefore hold a value, or format() is called on null.
            view.setWeek1Enabled(week1.isSelected());
            view.setWeek2Enabled(week2.isSelected());
            view.setWeek3Enabled(week3.isSelected());
            view.setWeek4Enabled(week4.isSelected());
            view.setWeek5Enabled(week5.isSelected());
            view.setWeek6Enabled(week6.isSelected());
            view.setWeek7Enabled(week7.isSelected());


            view.setStartTime1(startTime1.getValue().format(timeFormatter));
            view.setStartTime2(startTime2.getValue().format(timeFormatter));
            view.setStartTime3(startTime3.getValue().format(timeFormatter));
            view.setStartTime4(startTime4.getValue().format(timeFormatter));
            view.setStartTime5(startTime5.getValue().format(timeFormatter));
            view.setStartTime6(startTime6.getValue().format(timeFormatter));
            view.setStartTime7(startTime7.getValue().format(timeFormatter));


            view.setEndTime1(endTime1.getValue().format(timeFormatter));
            view.setEndTime2(endTime2.getValue().format(timeFormatter));
            view.setEndTime3(endTime3.getValue().format(timeFormatter));
            view.setEndTime4(endTime4.getValue().format(timeFormatter));
            view.setEndTime5(endTime5.getValue().format(timeFormatter));
            view.setEndTime6(endTime6.getValue().format(timeFormatter));
            view.setEndTime7(endTime7.getValue().format(timeFormatter));

            view.setClassTime1(classTime1.getText());
            view.setClassTime2(classTime2.getText());
            view.setClassTime3(classTime3.getText());
            view.setClassTime4(classTime4.getText());
            view.setClassTime5(classTime5.getText());
            view.setClassTime6(classTime6.getText());
            view.setClassTime7(classTime7.getText());

            view.setRestTime1(restTime1.getText());
            view.setRestTime2(restTime2.getText());
            view.setRestTime3(restTime3.getText());
            view.setRestTime4(restTime4.getText());
            view.setRestTime5(restTime5.getText());
            view.setRestTime6(restTime6.getText());
            view.setRestTime7(restTime7.getText());

            // Disabled while the request runs so the preview cannot be requested twice. The
            // finished callback turns it back on.
            stepButton.setDisable(true);

            ExecutorsUtils.getInstance().execute(new FxTask<List<Curriculum>>() {
                @Override
                protected List<Curriculum> call() {
                    return httpService.postBatchCourse(view);
                }

                @Override
                protected void finished(List<Curriculum> curris) {
                    stepButton.setDisable(false);
                    // setAll replaces any earlier preview, so pressing next again after going back
                    // discards rows that were edited or deleted before.
                    curriculums.setAll(curris);
                    curriculumTab.getSelectionModel().select(1);
                    stepButton.setText("上一步");
                    // Save is turned on first and then turned off at the first row that fails any
                    // of the four checks. An empty result leaves save on, but the save handlers
                    // ignore an empty list.
                    saveButton.setDisable(false);
                    if (classView.getStudentJoinAmount() > 0) {
                    }
                    for (Curriculum e : curris) {
                        if (e.isPassAssistTeacher() && e.isPassClassroom() && e.isPassTeachClass() && e.isPassTeacher()) {
                        } else {
                            saveButton.setDisable(true);
                            break;
                        }
                    }
                }
            });
        } else {
            // Going back disables save, so the user must step forward again and get a fresh
            // preview before saving.
            curriculumTab.getSelectionModel().select(0);
            stepButton.setText("下一步");
            saveButton.setDisable(true);
        }
    }

    @FXML
    public void handleRemoveBtnAction(ActionEvent action) {
        // Opens the course-consumption view for the same class, passing this dialog's ClassView.
        ViewClassCourseConsumesController.showDialog(classView);
    }

    /**
     * Keeps the calculate-assistant box in step with the assistant choice. Picking the "无"
     * placeholder (id 0) clears the box, and picking a real assistant ticks it.
     */
    @FXML
    public void handleAssistBtnAction(ActionEvent action) {
        if (assistTeacher.getSelectionModel().getSelectedItem().getTeacherId() == 0) {
            assistCalculate.setSelected(false);
        } else {
            assistCalculate.setSelected(true);
        }
    }

    /**
     * Undoes any attempt to tick the box while no real assistant is chosen. With a real assistant
     * the user's choice is kept.
     */
    @FXML
    public void handleAssistCalBtnAction(ActionEvent action) {
        if (assistTeacher.getSelectionModel().getSelectedItem().getTeacherId() == 0) {
            assistCalculate.setSelected(false);
        }
    }

    /**
     * Posts the whole preview list together with the current user's id and school id. On SUCCESS
     * the dialog closes, on FAIL it stays open for correction, and any other result code changes
     * nothing.
     */
    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        // An empty preview list sends nothing.
        if (curriculums.size() > 0) {
            ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<List<Curriculum>>>(saveButton) {
                @Override
                protected ExecuteResult<List<Curriculum>> call() {
                    super.call();
                    return httpService.addCurriculums(curriculums, SchoolLauncher.getInstance().getUser().getUserId(), SchoolLauncher.getInstance().getSchool().getSchoolId());
                }

                @Override
                protected void finished(ExecuteResult<List<Curriculum>> listExecuteResult) {
                    if (listExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                        showMessage(listExecuteResult.getResultCode(), "排课失败，请进行校验！", "排课成功！");
                        closeDialog();
                    } else if (listExecuteResult.getResultCode() == ResultCode.FAIL) {
                        showMessage(listExecuteResult.getResultCode(), "排课失败，请进行校验！");
                    }
                }
            });
        }
    }

    /**
     * Saves the same way as handleSaveButtonAction, but on SUCCESS it keeps this dialog open and
     * passes the saved curricula returned by the server to the student-assignment dialog.
     */
    @FXML
    public void handleSaveByStudentButtonAction(ActionEvent event) {
        if (curriculums.size() > 0) {
            ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<List<Curriculum>>>(saveByStudentButton) {
                @Override
                protected ExecuteResult<List<Curriculum>> call() {
                    super.call();
                    return httpService.addCurriculums(curriculums, SchoolLauncher.getInstance().getUser().getUserId(), SchoolLauncher.getInstance().getSchool().getSchoolId());
                }

                @Override
                protected void finished(ExecuteResult<List<Curriculum>> listExecuteResult) {
                    if (listExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                        showMessage(listExecuteResult.getResultCode(), "排课失败，请进行校验！", "排课成功！");
                        CourseArrangeAddStudentController.showDialog(listExecuteResult.getResult(), classView);
                    } else if (listExecuteResult.getResultCode() == ResultCode.FAIL) {
                        showMessage(listExecuteResult.getResultCode(), "排课失败，请进行校验！");
                    }
                }
            });
        }
    }

    /**
     * Refreshes the class summary and end times when a ClassView is present, and otherwise just
     * clears the info label.
     */
    @FXML
    public void selectedTeachClass(ActionEvent event) {
        if (this.classView != null) {
            refreshSelectClassView(classView);
        } else {
            classInfo.setText("");
        }
    }

    /**
     * Must be called after FXML loading, because it writes to injected controls. It fills in the
     * labels, sets every weekday's lesson count to 2, attaches the change listeners, and starts
     * loading the teacher list and the class's existing schedule.
     */
    public void setClassView(ClassView classView) {
        this.classView = classView;

        labTitle.setText("排课（" + classView.getClassName() + "）");

        classInfo.setText(classView.getConsumeCurriculum() + "（已消耗课次/已排课课次）");
        courseShow.setText(classView.getCourseMinute() + " 分钟");
        classTeacher.setText(classView.getTeacherName());

        // The video option is disabled when the class's allow-live flag is true.
        video.setDisable(classView.isAllowLiveradioFlag());

        // The default counts are set before the listeners are added below, so setting them does
        // not fire any of those listeners.
        classTime1.setText("2");
        classTime2.setText("2");
        classTime3.setText("2");
        classTime4.setText("2");
        classTime5.setText("2");
        classTime6.setText("2");
        classTime7.setText("2");

        // Each weekday gets its own listeners, built from the lesson count, rest, start and end
        // controls of that same weekday, so changes on one weekday never reach another.
        classTime1.numberProperty().addListener(new ClassTimeListener1(classTime1, classView, startTime1, endTime1, restTime1));
        classTime2.numberProperty().addListener(new ClassTimeListener1(classTime2, classView, startTime2, endTime2, restTime2));
        classTime3.numberProperty().addListener(new ClassTimeListener1(classTime3, classView, startTime3, endTime3, restTime3));
        classTime4.numberProperty().addListener(new ClassTimeListener1(classTime4, classView, startTime4, endTime4, restTime4));
        classTime5.numberProperty().addListener(new ClassTimeListener1(classTime5, classView, startTime5, endTime5, restTime5));
        classTime6.numberProperty().addListener(new ClassTimeListener1(classTime6, classView, startTime6, endTime6, restTime6));
        classTime7.numberProperty().addListener(new ClassTimeListener1(classTime7, classView, startTime7, endTime7, restTime7));

        restTime1.numberProperty().addListener(new RestTimeListener1(classView, startTime1, endTime1, classTime1));
        restTime2.numberProperty().addListener(new RestTimeListener1(classView, startTime2, endTime2, classTime2));
        restTime3.numberProperty().addListener(new RestTimeListener1(classView, startTime3, endTime3, classTime3));
        restTime4.numberProperty().addListener(new RestTimeListener1(classView, startTime4, endTime4, classTime4));
        restTime5.numberProperty().addListener(new RestTimeListener1(classView, startTime5, endTime5, classTime5));
        restTime6.numberProperty().addListener(new RestTimeListener1(classView, startTime6, endTime6, classTime6));
        restTime7.numberProperty().addListener(new RestTimeListener1(classView, startTime7, endTime7, classTime7));

        startTime1.valueProperty().addListener(new StartTimeListener1(classView, classTime1, restTime1, startTime1, endTime1));
        startTime2.valueProperty().addListener(new StartTimeListener1(classView, classTime2, restTime2, startTime2, endTime2));
        startTime3.valueProperty().addListener(new StartTimeListener1(classView, classTime3, restTime3, startTime3, endTime3));
        startTime4.valueProperty().addListener(new StartTimeListener1(classView, classTime4, restTime4, startTime4, endTime4));
        startTime5.valueProperty().addListener(new StartTimeListener1(classView, classTime5, restTime5, startTime5, endTime5));
        startTime6.valueProperty().addListener(new StartTimeListener1(classView, classTime6, restTime6, startTime6, endTime6));
        startTime7.valueProperty().addListener(new StartTimeListener1(classView, classTime7, restTime7, startTime7, endTime7));

        ExecutorsUtils.getInstance().execute(new FxTask<List<Teacher>>() {
            @Override
            protected List<Teacher> call() {
                return httpService.getTeachersBySchoolIdAndClassId(SchoolLauncher.getInstance().getSchool().getSchoolId(), classView.getClassId());
            }

            @Override
            protected void finished(List<Teacher> teachers) {
                // The teacher box is filled before the placeholder is inserted, so only the
                // assistant box offers "无". The placeholder goes in at index 0 and is selected,
                // which leaves "no assistant" as the default.
                teacher.getItems().addAll(teachers);
                Teacher assistT = new Teacher();
                assistT.setTeacherId(0);
                assistT.setTeacherName("无");
                teachers.add(0, assistT);
                assistTeacher.getItems().addAll(teachers);
                assistTeacher.getSelectionModel().select(0);
            }
        });

        // Prefills the form from the class's existing curriculum, if there is one. All seven start
        // times take that curriculum's start time, and the classroom and teacher are matched by id
        // against the items already in the boxes.
        ExecutorsUtils.getInstance().execute(new FxTask<Curriculum>() {
            @Override
            protected Curriculum call() {
                return httpService.getCurriculumByClassId(classView.getClassId());
            }

            @Override
            protected void finished(Curriculum cur) {

                if (null != cur) {
                    startTime1.setValue(CalendarUtils.timeToLocalTime(cur.getStartTime()));
                    startTime2.setValue(CalendarUtils.timeToLocalTime(cur.getStartTime()));
                    startTime3.setValue(CalendarUtils.timeToLocalTime(cur.getStartTime()));
                    startTime4.setValue(CalendarUtils.timeToLocalTime(cur.getStartTime()));
                    startTime5.setValue(CalendarUtils.timeToLocalTime(cur.getStartTime()));
                    startTime6.setValue(CalendarUtils.timeToLocalTime(cur.getStartTime()));
                    startTime7.setValue(CalendarUtils.timeToLocalTime(cur.getStartTime()));
                    // The classroom and teacher lists are loaded by separate background tasks, so
                    // this match only finds entries that have already arrived. When no item
                    // matches, the selection is left as it is.
                    for (Classroom bean : classroom.getItems()) {
                        if (bean.getRoomId() == cur.getRoomId()) {
                            classroom.getSelectionModel().select(bean);
                        }
                    }
                    for (Teacher bean : teacher.getItems()) {
                        if (bean.getTeacherId() == cur.getTeacherId()) {
                            teacher.getSelectionModel().select(bean);
                        }
                    }
                } else {
                    // With no earlier curriculum, every weekday starts at the current time of day.
                    startTime1.setValue(LocalTime.now());
                    startTime2.setValue(LocalTime.now());
                    startTime3.setValue(LocalTime.now());
                    startTime4.setValue(LocalTime.now());
                    startTime5.setValue(LocalTime.now());
                    startTime6.setValue(LocalTime.now());
                    startTime7.setValue(LocalTime.now());
                }

            }
        });
    }

    /**
     * Builds the note about rows taken from other teaching sites. It collects the distinct
     * non-null other-site names, in order, from rows that pass all four checks. For example, names
     * A, B, A give "A、B、", and cutting the final separator leaves "A、B". With no such names the
     * label is hidden.
     */
    private void otherSchoolUpdate() {
        List<String> list = new ArrayList<>();
        String otherSchool = "";
        //提示语更新
        for (Curriculum c : curriculums) {
            boolean flag = c.isPassTeachClass() && c.isPassTeacher() && c.isPassAssistTeacher() && c.isPassClassroom();
            if (c.getOtherCurrSchoolName() != null && !list.contains(c.getOtherCurrSchoolName()) && flag) {
                otherSchool += c.getOtherCurrSchoolName() + "、";
                list.add(c.getOtherCurrSchoolName());
            }
        }
        if (!"".equals(otherSchool)) {
            otherSchoolLable.setVisible(true);
            otherSchoolLable.setText("*黄色部分为引用" + otherSchool.substring(0, otherSchool.length() - 1) + "教学点已经排的课次。");
            otherSchoolLable.setStyle("-fx-text-fill: red");
        } else {
            otherSchoolLable.setVisible(false);
        }
    }

    /**
     * Shows the scheduled and consumed lesson counts, selects the teacher of the class's first
     * teaching assignment once it loads, and recomputes all seven end times from the current
     * start, lesson-count and rest values.
     */
    private void refreshSelectClassView(ClassView classView) {
        classInfo.setText("已排课次：" + classView.getCurriculumHour() + " " + "已消耗课次：" + classView.getConsumeHour());

        ExecutorsUtils.getInstance().execute(new FxTask<List<TeachClass>>() {
            @Override
            protected List<TeachClass> call() {
                return httpService.getTeachClassesByClassId(classView.getClassId());
            }

            @Override
            protected void finished(List<TeachClass> teachClassList) {
                teacher.getSelectionModel().select(teachClassList.get(0).getTeacher());
            }
        });
        setEndTimeValue(startTime1, classView, classTime1, restTime1, endTime1);
        setEndTimeValue(startTime2, classView, classTime2, restTime2, endTime2);
        setEndTimeValue(startTime3, classView, classTime3, restTime3, endTime3);
        setEndTimeValue(startTime4, classView, classTime4, restTime4, endTime4);
        setEndTimeValue(startTime5, classView, classTime5, restTime5, endTime5);
        setEndTimeValue(startTime6, classView, classTime6, restTime6, endTime6);
        setEndTimeValue(startTime7, classView, classTime7, restTime7, endTime7);
    }

    /**
     * Called by FXMLLoader during load, before setClassView, so nothing here reads classView right
     * away. The video and face handlers and the table links read it only when the user acts.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        saveButton.setDisable(true);

        curriculumTable.setItems(this.curriculums);

        validationSupport.setValidationDecorator(KoalaApplication.getCssDecorator());
        validationSupport.registerValidator(classroom, Validator.createEmptyValidator("必选项"));
        validationSupport.registerValidator(teacher, Validator.createEmptyValidator("必选项"));
        validationSupport.registerValidator(startDate, Validator.createEmptyValidator("必选项"));
        validationSupport.registerValidator(endDate, Validator.createEmptyValidator("必选项"));

        courseShow.setText(courseMinute + "");

        // The list is still empty at this point, so this call hides the other-site label.
        otherSchoolUpdate();

        // 把选择视频上课 使用教师 换成 有视频权限的老师
        video.setOnAction(event -> {
            ExecutorsUtils.getInstance().execute(new FxTask<List<Teacher>>() {
                @Override
                protected List<Teacher> call() {
                    return httpService.getUserTeachersBySchoolIdAndClassId(SchoolLauncher.getInstance().getSchool().getSchoolId(), classView.getClassId());
                }

                @Override
                protected void finished(List<Teacher> teachers) {
                    // Each switch of teaching type refills the teacher box from a different server
                    // query: video asks for user teachers, and face-to-face asks for the regular
                    // teacher list. Clearing first drops the current selection.
                    teacher.getItems().clear();
                    teacher.getItems().setAll(teachers);
                }
            });
        });
        face.setOnAction(event -> {
            ExecutorsUtils.getInstance().execute(new FxTask<List<Teacher>>() {
                @Override
                protected List<Teacher> call() {
                    return httpService.getTeachersBySchoolIdAndClassId(SchoolLauncher.getInstance().getSchool().getSchoolId(), classView.getClassId());
                }

                @Override
                protected void finished(List<Teacher> teachers) {
                    teacher.getItems().clear();
                    teacher.getItems().setAll(teachers);
                }
            });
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

        // Builds the edit and delete links for each preview row and colours the row yellow when it
        // comes from another site and passes all checks. Rows are found by CourseDetailStartTime
        // through string equality, so that value has to be non-null on every row in the list.
        operateColumn.setCellFactory(param -> {
            TableCell<Curriculum, String> tableCell = new TableCell<Curriculum, String>() {
                @Override
                protected void updateItem(String CourseDetailStartTime, boolean empty) {
                    super.updateItem(CourseDetailStartTime, empty);
                    if (empty) {
                        setText(null);
                        setGraphic(null);

                    } else {
                        if (CourseDetailStartTime != null) {
                            HBox box = new HBox();
                            box.setAlignment(Pos.CENTER);
                            box.setSpacing(10);
                            box.setPadding(new Insets(0, 8, 0, 8));

                            Hyperlink editLink = new Hyperlink("编辑");
                            editLink.setOnAction(event -> {
                                // get() requires a row with this key to be in the list when the
                                // link is clicked.
                                Curriculum curriculum = curriculums.stream().filter(course -> course.getCourseDetailStartTime().equals(CourseDetailStartTime)).findFirst().get();
                                int index = curriculums.indexOf(curriculum);

                                // Passes the live preview list and the current choices in the
                                // combo boxes, so the edit dialog works on the same objects this
                                // table shows. The date range is converted from the pickers'
                                // LocalDate values.
                                EditCurriculumDialog fileDialog = new EditCurriculumDialog(classView, curriculums, classroom.getItems(), teacher.getItems(), assistTeacher.getItems(), curriculum, courseHourMinute,//排课之后修改按钮
                                        CalendarUtils.localDateToDate(startDate.getValue()),
                                        CalendarUtils.localDateToDate(endDate.getValue()));
                                fileDialog.showAndWait().ifPresent(response -> {
                                    // The edited curriculum goes back at its old index before the
                                    // pass check and the row lookup below.
                                    curriculums.add(index, curriculum);

                                    // Recomputed after every edit: save is enabled only while
                                    // every row passes the teaching-class, teacher, assistant and
                                    // classroom checks. An empty list counts as all passing.
                                    boolean allPass = true;
                                    for (Curriculum e : curriculums) {
                                        if (e.isPassAssistTeacher() && e.isPassClassroom() && e.isPassTeachClass() && e.isPassTeacher()) {
                                        } else {
                                            allPass = false;
                                            break;
                                        }
                                    }

                                    if (allPass) {
                                        saveButton.setDisable(false);
                                        if (classView.getStudentJoinAmount() > 0) {
                                        }
                                    } else {
                                        saveButton.setDisable(true);
                                    }

                                    // The style is cleared first so that a row which no longer
                                    // qualifies loses the yellow it had before.
                                    getTableRow().setStyle(null);

                                    Curriculum c = null;
                                    for (Curriculum cur : curriculums) {
                                        if (cur.getCourseDetailStartTime().equals(CourseDetailStartTime)) {
                                            c = cur;
                                            break;
                                        }
                                    }
                                    if (c != null) {
                                        if (c.getOtherCurrSchoolName() != null && c.isPassTeachClass() && c.isPassTeacher() && c.isPassAssistTeacher() && c.isPassClassroom()) {
                                            getTableRow().setStyle("-fx-background-color: yellow");
                                        }
                                        otherSchoolUpdate();
                                    }
                                });
                            });

                            Hyperlink deleteLink = new Hyperlink("删除");
                            // Asks for confirmation and treats only the returned action being the
                            // same 确定 action as a yes. Cancelling or closing the dialog leaves the
                            // list untouched, but the row style and label refresh below still run.
                            deleteLink.setOnAction(event -> {
                                Action act = new DialogAction("确定");
                                Action action = Dialogs.create().styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                                        .masthead(null)
                                        .title("提示")
                                        .message("确定删除该数据吗？")
                                        .actions(act, new DialogAction("取消"))
                                        .showConfirm();

                                if (act.equals(action)) {
                                    // removeIf drops every row whose key matches, not only the
                                    // first one, and afterwards save is re-enabled only if all
                                    // remaining rows pass.
                                    curriculums.removeIf(place -> place.getCourseDetailStartTime().equals(CourseDetailStartTime));
                                    boolean allPass = true;
                                    for (Curriculum e : curriculums) {
                                        if (e.isPassAssistTeacher() && e.isPassClassroom() && e.isPassTeachClass() && e.isPassTeacher()) {
                                        } else {
                                            allPass = false;
                                            break;
                                        }
                                    }

                                    if (allPass) {
                                        saveButton.setDisable(false);
                                        if (classView.getStudentJoinAmount() > 0) {
                                        }
                                    } else {
                                        saveButton.setDisable(true);
                                    }
                                }
                                getTableRow().setStyle(null);
                                // 已删除时不再有对应的课程
                                Curriculum curr = curriculums.stream().filter(course -> course.getCourseDetailStartTime().equals(CourseDetailStartTime)).findFirst().orElse(null);
                                if (curr != null && curr.getOtherCurrSchoolName() != null && curr.isPassTeachClass() && curr.isPassTeacher() && curr.isPassAssistTeacher() && curr.isPassClassroom()) {
                                    getTableRow().setStyle("-fx-background-color: yellow");
                                }
                                otherSchoolUpdate();
                            });

                            box.getChildren().addAll(editLink, deleteLink);

                            setGraphic(box);

                            // Runs on every cell update, because cells are reused for different
                            // rows: the style is reset and then the yellow highlight is reapplied
                            // only when it fits the current row. get() requires the row's key to
                            // be in curriculums.
                            getTableRow().setStyle(null);
                            Curriculum curriculum = curriculums.stream().filter(course -> course.getCourseDetailStartTime().equals(CourseDetailStartTime)).findFirst().get();
                            if (curriculum.getOtherCurrSchoolName() != null && curriculum.isPassTeachClass() && curriculum.isPassTeacher() && curriculum.isPassAssistTeacher() && curriculum.isPassClassroom()) {
                                getTableRow().setStyle("-fx-background-color: yellow");
                            }
                            otherSchoolUpdate();
                        } else {
                            setGraphic(null);
                        }
                    }
                }
            };
            return tableCell;
        });
    }

    /**
     * The all, work and week handlers act only when their radio button is selected, and each
     * overwrites the seven weekday boxes. Going by these handlers, boxes 1 to 5 are workdays and
     * boxes 6 and 7 are the weekend. Choosing all ticks all seven.
     */
    @FXML
    public void handleAllAction(ActionEvent event) {
        boolean checked = all.isSelected();
        if (checked) {
            week1.setSelected(true);
            week2.setSelected(true);
            week3.setSelected(true);
            week4.setSelected(true);
            week5.setSelected(true);
            week6.setSelected(true);
            week7.setSelected(true);
        }
    }

    /**
     * Ticks boxes 1 to 5 and clears 6 and 7.
     */
    @FXML
    public void handleWorkAction(ActionEvent event) {
        boolean checked = work.isSelected();
        if (checked) {
            week1.setSelected(true);
            week2.setSelected(true);
            week3.setSelected(true);
            week4.setSelected(true);
            week5.setSelected(true);
            week6.setSelected(false);
            week7.setSelected(false);
        }
    }

    /**
     * Clears boxes 1 to 5 and ticks 6 and 7.
     */
    @FXML
    public void handleWeekAction(ActionEvent event) {
        boolean checked = week.isSelected();
        if (checked) {
            week1.setSelected(false);
            week2.setSelected(false);
            week3.setSelected(false);
            week4.setSelected(false);
            week5.setSelected(false);
            week6.setSelected(true);
            week7.setSelected(true);
        }
    }

    /**
     * Loading the FXML runs initialize, then setClassView fills in the class data, and only after
     * that is the dialog shown as modal. The FXML is looked up next to this class.
     */
    public static void showDialog(ClassView classView) {
        FXMLLoader fxmlLoader = new FXMLLoader(BatchAddCurriculumController.class.getResource("BatchAddCurriculum.fxml"));

        BorderPane vBox = null;
        try {
            vBox = fxmlLoader.load();

            BatchAddCurriculumController controller = fxmlLoader.getController();
            controller.setClassView(classView);
            KoalaApplication.showModalMessage(vBox);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //根据开始时间、课时与休息时间计算结束时间
    public void setEndTimeValue(TimeField startTime, ClassView classView, NumberTextField classTime, NumberTextField restTime, TimeField endTime) {
        LocalTime startLocalTime = startTime.getValue();
        // With no start time set, the end time is left as it is.
        if (startLocalTime != null) {
            LocalTime localTime = startLocalTime.plusMinutes(classView.getCourseMinute() * Integer.parseInt(classTime.getText()) + Integer.parseInt(restTime.getText()));
            endTime.setValue(localTime);
        }
    }
}
