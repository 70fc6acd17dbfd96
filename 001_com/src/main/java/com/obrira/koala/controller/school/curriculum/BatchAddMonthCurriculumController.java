/*
 * Drives a two-step dialog that plans a batch of monthly lessons for one class and then saves
 * them. The first tab collects subject rows with their teachers, an optional assistant, checked
 * classrooms, a date range, a week repeat, and a start time, lesson count and rest for each
 * weekday. handleStepButtonAction checks these, packs them into a BatchCourse and posts it, and
 * the returned MonthCurriculum preview fills the table on the second tab. The save handlers post
 * that preview list back. showDialog must call setClassView before the dialog shows, because
 * setClassView fills the form and calls init last, and init relies on the class already being
 * selected. The curriculums list is shared by the table, the delete links, otherSchoolUpdate and
 * both save handlers.
 */
package com.obrira.koala.controller.school.curriculum;

import com.calendarfx.view.TimeField;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.NumberTextField;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.controller.school.teachclass.MonthCourseConsumesController;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.MonthCurriculum;
import com.obrira.koala.entity.MonthTeacherSubject;
import com.obrira.koala.entity.Subject;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.entity.meta.CurriculumRepeat;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.Constant;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.vo.BatchCourse;
import com.obrira.koala.vo.TeacherSubjectVo;

import java.io.IOException;
import java.net.URL;
import java.time.LocalTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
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
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 * Controller for the batch monthly-lesson dialog; FXML initialization registers it in
 * KoalaApplication.controllers, and setClassView then supplies its data.
 */
public class BatchAddMonthCurriculumController extends DialogController implements Initializable {
    /**
     * init registers empty-value validators here for the class, the start date and the end date;
     * handleStepButtonAction only builds a request while this reports no invalid control.
     */
    private ValidationSupport validationSupport = new ValidationSupport();
    /**
     * Formats picker dates as a four-digit year, two-digit month and two-digit day joined by
     * hyphens, the text form that BatchCourse carries.
     */
    private DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Formats each weekday's start and end LocalTime as 24-hour hours and minutes, e.g. 14:05,
     * before they go into BatchCourse.
     */
    private DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Holds one CheckBox per enabled classroom, added when the classroom request in init returns.
     */
    @FXML
    HBox roomId;
    @FXML
    private ComboBox<ClassView> teachClass;
    /**
     * Holds the subject rows built by addHbox; handleStepButtonAction casts every child to HBox,
     * so only such rows belong here.
     */
    @FXML
    private VBox STBox;
    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;
    /**
     * Repeat choice: weekly and odd map to their own CurriculumRepeat values, and any other state,
     * including nothing selected, sends EVEN.
     */
    @FXML
    private RadioButton weekly;
    @FXML
    private RadioButton odd;
    @FXML
    private RadioButton even;
    /**
     * all, work and week are shortcuts that tick weekday boxes through handleAllAction,
     * handleWorkAction and handleWeekAction.
     */
    @FXML
    private RadioButton all;
    @FXML
    private RadioButton work;
    @FXML
    private RadioButton week;
    /**
     * week1 to week7 pair by number with startTimeN, endTimeN, classTimeN and restTimeN; each
     * ticked box needs a lesson count other than 0.
     */
    @FXML
    private CheckBox week1;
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
    /**
     * Start times feed setEndTimeValue and the StartTimeListener instances added in setClassView.
     */
    @FXML
    private TimeField startTime1;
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
    private TimeField endTime1;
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
    /**
     * Lesson count for each weekday; setClassView sets each one to 2, and setEndTimeValue
     * multiplies it by the class's course minutes.
     */
    @FXML
    private NumberTextField classTime1;
    /**
     * Minutes of rest, added once to the weekday's end time in setEndTimeValue.
     */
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
    /**
     * Shows the preview returned by the step request; init binds it to curriculums.
     */
    @FXML
    private TableView<MonthCurriculum> curriculumTable;
    /**
     * Preview entries shared by the table, the delete links, otherSchoolUpdate and both save
     * handlers; setAll replaces the whole list when a step request finishes.
     */
    private ObservableList<MonthCurriculum> curriculums = FXCollections.observableArrayList();
    @FXML
    private Button stepButton;
    @FXML
    private Button saveButton;
    @FXML
    private TabPane curriculumTab;
    /**
     * Its cells, built in init, show a delete link for each entry and tint yellow the rows whose
     * entry carries an other-school name and passes the checks.
     */
    @FXML
    private TableColumn operateColumn;
    private int courseMinute;
    @FXML
    private Label courseShow;
    @FXML
    private Label classTeacher;
    @FXML
    private Label classNameTitle;
    @FXML
    private Label expendCount;
    @FXML
    private Label lableMessage;
    @FXML
    private HBox viewClassInfo;
    /**
     * handleAssistBtnAction fills this with the chosen assistant's subjects; the selected one, if
     * any, becomes the request's assist subject id.
     */
    @FXML
    private ComboBox<Subject> assistTeacherSubject;
    /**
     * setClassView puts a placeholder with teacher id 0 first in this list; throughout this class,
     * id 0 means no assistant.
     */
    @FXML
    private ComboBox<Teacher> assistTeacher;
    /**
     * otherSchoolUpdate shows this only when at least one preview entry qualifies for the yellow
     * tint.
     */
    @FXML
    private Label otherSchoolLable;
    /**
     * Forced off whenever the placeholder assistant is chosen, and set on when
     * handleAssistBtnAction sees a real assistant.
     */
    @FXML
    private CheckBox assistCalculate;
    /**
     * face sends teaching type 0 and video sends 1; switching either one resets STBox to a single
     * new row, and the choice decides which teacher lookup the rows use.
     */
    @FXML
    private RadioButton face;
    @FXML
    private RadioButton video;
    @FXML
    private Button saveByStudentButton;

    /**
     * Ids of the classrooms whose boxes are ticked, kept up to date by the box handlers in init
     * and sent as the room list.
     */
    private List<Integer> roomIdList = new ArrayList<>();
    /**
     * Teacher-subject pairs rebuilt from the rows on every step click and sent inside BatchCourse.
     */
    private Set<MonthTeacherSubject> mts;
    private List<Teacher> teacherList;
    /**
     * Subjects offered in every row's subject combo, set when the teacher-subject request in init
     * returns.
     */
    private List<Subject> subjectList;
    /**
     * The class passed to setClassView; the teacher and subject lookups read its class id.
     */
    private ClassView classViewTemp;
    private String classNameStr;

    /**
     * On tab 0 this validates the form and posts a BatchCourse, and the returned preview fills tab
     * 1; on any other tab it returns to tab 0 and disables saving. The row and date checks run
     * before the tab test, so they must pass even when going back.
     */
    @FXML
    public void handleStepButtonAction(ActionEvent event) {
        //获取页面读取teacherid列表
        List<Integer> teacherIdList = new ArrayList<Integer>();
        // Teacher ids and user ids are added at the same time, so both lists stay in the order the
        // combos are read.
        List<Integer> teacherUserIdList = new ArrayList<Integer>();
        ObservableList<Node> chis = STBox.getChildren();
        // A fresh set on each click, so rows or teachers removed since an earlier attempt are not
        // carried over.
        mts = new HashSet<MonthTeacherSubject>();
        // i numbers the rows and becomes each pair's batch id, e.g. both teachers of the second
        // row get batch id 2.
        int i = 1;
        for (Node n : chis) {
            // Row i is the i-th child of STBox, counting from 1.
            HBox hbox = (HBox) n;
            System.out.println("第" + i + "个学科");
            // The subject combo is looked up by the row id plus the subject suffix that addHbox
            // gave it; a row with no subject stops the whole step with a warning.
            @SuppressWarnings("unchecked")
            ComboBox<Subject> subjectCombo = (ComboBox<Subject>) hbox.lookup("#" + hbox.getId() + Constant.SUBJECT_COMBOX);
            Subject subject = subjectCombo.getSelectionModel().getSelectedItem();
            if (subject == null) {
                Dialogs.create()
                        .styleClass("cross-platform")
                        .masthead(null)
                        .title("提示")
                        .message("请选择学科")
                        .showWarning();
                return;
            }
            System.out.println("SUBJECT_COMBOX  : " + subject);
            // Only children whose id starts with this row's teacher-combo prefix are teacher
            // combos; labels and buttons are skipped.
            for (Node tn : hbox.getChildren()) {
                if (tn.getId() == null || !tn.getId().startsWith(hbox.getId() + Constant.TEACHER_COMBOX)) {
                    continue;
                }
                // One pair is made per teacher, so a row with two teachers gives two pairs that
                // share the subject and the batch id.
                MonthTeacherSubject mt = new MonthTeacherSubject();
                mt.setSubject(subject);
                // Teacher combo ids keep the index they were created with, so every child whose id
                // carries the teacher combo prefix is read, whatever its index.
                ComboBox<Teacher> teacherCombo = (ComboBox<Teacher>) tn;
                if (teacherCombo != null) {
                    Teacher teacher = teacherCombo.getSelectionModel().getSelectedItem();
                    if (teacher == null) {
                        Dialogs.create()
                                .styleClass("cross-platform")
                                .masthead(null)
                                .title("提示")
                                .message("老师不能为空")
                                .showWarning();
                        return;
                    }
                    System.out.println("TEACHER_COMBOX : " + teacher);
                    teacherIdList.add(teacher.getTeacherId());
                    teacherUserIdList.add(teacher.getUserId());
                    mt.setTeacherId(teacher);
                }
                // Every pair gets ratio 100 and the current user as creator.
                mt.setTeacherRatio(Double.valueOf(100));
                mt.setCreater(SchoolLauncher.getInstance().getUser().getUserId());
                mt.setBatchId(i);
                mts.add(mt);
            }

            i++;
        }


        // Both dates must be chosen before the tab is even checked.
        if (endDate.getValue() == null || startDate.getValue() == null) {
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请选择日期！")
                    .showWarning();
            return;
        }

        if (curriculumTab.getSelectionModel().getSelectedIndex() == 0) {
            // If the validation support reports an invalid control, the click does nothing more;
            // its decorator marks the empty field.
            if (!validationSupport.isInvalid()) {

                // Only the classroom check boxes fill roomIdList.
                if (roomIdList.size() == 0) {
                    Dialogs.create()
                            .styleClass("cross-platform")
                            .masthead(null)
                            .title("提示")
                            .message("请选择教室！")
                            .showWarning();
                    return;
                }
                if (teacherIdList.size() == 0) {
                    Dialogs.create()
                            .styleClass("cross-platform")
                            .masthead(null)
                            .title("提示")
                            .message("请选择老师！")
                            .showWarning();
                    return;
                }

                // The assistant's user id may not equal any teacher's user id; the placeholder
                // assistant is compared in the same way.
                for (int id : teacherUserIdList) {
                    if (id == assistTeacher.getValue().getUserId()) {
                        Dialogs.create()
                                .styleClass("cross-platform")
                                .masthead(null)
                                .title("提示")
                                .message("任课老师不能和助教老师重复！")
                                .showWarning();
                        return;
                    }
                }

                // Equal dates pass; only an end date before the start date is refused.
                if (endDate.getValue().isBefore(startDate.getValue())) {
                    Dialogs.create()
                            .styleClass("cross-platform")
                            .masthead(null)
                            .title("提示")
                            .message("结束日期不能早于开始日期！")
                            .showWarning();
                    return;
                }

                // The span counts whole months plus days as thirtieths of a month: 1 year and 5
                // days gives 12 + 5/30 ≈ 12.17 and is refused, while 11 months and 29 days gives
                // about 11.97 and passes.
                Period periodToNext = Period.between(startDate.getValue(), endDate.getValue());
                if (periodToNext.getMonths() + periodToNext.getYears() * 12 + periodToNext.getDays() / 30.0 > 12) {
                    Dialogs.create()
                            .styleClass("cross-platform")
                            .masthead(null)
                            .title("提示")
                            .message("开始日期与结束日期间隔不能超过12个月！")
                            .showWarning();
                    return;
                }

                // Each ticked weekday needs a lesson count that is not the exact text 0; the first
                // failing weekday shows the warning and the step stops.
                if (week1.isSelected() && "0".equals(classTime1.getText())) {
                    Dialogs.create()
                            .styleClass("cross-platform")
                            .masthead(null)
                            .title("提示")
                            .message("课时数量不能为0")
                            .showWarning();
                    return;
                }
                if (week2.isSelected() && "0".equals(classTime2.getText())) {
                    Dialogs.create()
                            .styleClass("cross-platform")
                            .masthead(null)
                            .title("提示")
                            .message("课时数量不能为0")
                            .showWarning();
                    return;
                }
                if (week3.isSelected() && "0".equals(classTime3.getText())) {
                    Dialogs.create()
                            .styleClass("cross-platform")
                            .masthead(null)
                            .title("提示")
                            .message("课时数量不能为0")
                            .showWarning();
                    return;
                }
                if (week4.isSelected() && "0".equals(classTime4.getText())) {
                    Dialogs.create()
                            .styleClass("cross-platform")
                            .masthead(null)
                            .title("提示")
                            .message("课时数量不能为0")
                            .showWarning();
                    return;
                }
                if (week5.isSelected() && "0".equals(classTime5.getText())) {
                    Dialogs.create()
                            .styleClass("cross-platform")
                            .masthead(null)
                            .title("提示")
                            .message("课时数量不能为0")
                            .showWarning();
                    return;
                }
                if (week6.isSelected() && "0".equals(classTime6.getText())) {
                    Dialogs.create()
                            .styleClass("cross-platform")
                            .masthead(null)
                            .title("提示")
                            .message("课时数量不能为0")
                            .showWarning();
                    return;
                }
                if (week7.isSelected() && "0".equals(classTime7.getText())) {
                    Dialogs.create()
                            .styleClass("cross-platform")
                            .masthead(null)
                            .title("提示")
                            .message("课时数量不能为0")
                            .showWarning();
                    return;
                }

                // At least one weekday box must be ticked; the shortcut radios count only through
                // the boxes they tick.
                boolean isTrue = week1.isSelected() || week2.isSelected() || week3.isSelected() || week4.isSelected() || week5.isSelected() || week6.isSelected() || week7.isSelected();
                if (!isTrue) {
                    Dialogs.create()
                            .styleClass("cross-platform")
                            .masthead(null)
                            .title("提示")
                            .message("请选择上课时间！")
                            .showWarning();
                    return;
                }

                // teachClass holds the class that setClassView added and selected.
                final ClassView classView = teachClass.getSelectionModel().getSelectedItem();

                final BatchCourse view = new BatchCourse();
                view.setClassId(classView.getClassId());
                view.setTeacherIdList(teacherIdList);
                view.setTeacherUserIdList(teacherUserIdList);
                view.setSchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
                // The placeholder assistant, with id 0, leaves the assist teacher id unset.
                if (assistTeacher.getSelectionModel().getSelectedItem().getTeacherId() != 0) {
                    view.setAssistTeacherId(assistTeacher.getSelectionModel().getSelectedItem().getTeacherId());
                }
                if (assistTeacherSubject.getSelectionModel().getSelectedItem() != null) {
                    view.setAssistSubjectId(assistTeacherSubject.getSelectionModel().getSelectedItem().getSubjectId());
                }

                view.setRoomIdList(roomIdList);
                view.setCourseType(classView.getCourseType());
                view.setStartDate(startDate.getValue().format(dateTimeFormatter));
                view.setEndDate(endDate.getValue().format(dateTimeFormatter));
                view.setAssistCalculate(assistCalculate.isSelected());

                // If neither face nor video is selected, the teaching type is left unset.
                if (face.isSelected()) {
                    view.setTeachingType(0);
                } else if (video.isSelected()) {
                    view.setTeachingType(1);
                }

                if (weekly.isSelected()) {
                    view.setCurriculumRepeat(CurriculumRepeat.WEEKLY);
                } else if (odd.isSelected()) {
                    view.setCurriculumRepeat(CurriculumRepeat.ODD);
                } else {
                    view.setCurriculumRepeat(CurriculumRepeat.EVEN);
                }

                // Flags, times, counts and rests are sent for all seven weekdays whether ticked or
                // not, so every start and end field needs a value for format to run.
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

                // Counts and rests are sent as their raw text, not as parsed numbers.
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

                view.setMts(mts);

                // The step button stays disabled until the preview arrives, which stops a second
                // post.
                stepButton.setDisable(true);
                ExecutorsUtils.getInstance().execute(new FxTask<List<MonthCurriculum>>() {
                                                         @Override
                                                         protected List<MonthCurriculum> call() {
                                                             return httpService.postBatchMonthCourse(view);
                                                         }

                                                         @Override
                                                         protected void finished(List<MonthCurriculum> curris) {
                                                             stepButton.setDisable(false);
                                                             // setAll replaces any earlier preview instead of
                                                             // adding to it.
                                                             curriculums.setAll(curris);
                                                             // Switching to tab 1 and relabelling the button
                                                             // means the next click takes the back branch.
                                                             curriculumTab.getSelectionModel().select(1);
                                                             stepButton.setText("上一步");
                                                             // Saving is enabled here and turned off again if any
                                                             // entry fails isPassTeachClass, e.g. one failing
                                                             // entry among ten keeps save off.
                                                             saveButton.setDisable(false);
                                                             if (classView.getStudentJoinAmount() > 0) {
                                                             }
                                                             for (MonthCurriculum e : curris) {
                                                                 if (!e.isPassTeachClass()) {
                                                                     saveButton.setDisable(true);
                                                                     break;
                                                                 }
                                                             }
                                                         }
                                                     }
                );
            }
        } else {
            // Going back keeps the preview list but disables saving until a new preview is
            // fetched.
            curriculumTab.getSelectionModel().select(0);
            stepButton.setText("下一步");
            saveButton.setDisable(true);
        }
    }

    /**
     * Posts the whole preview list with the current user id; an empty list does nothing. On
     * SUCCESS it shows the success text and closes the dialog, on FAIL it shows the failure text
     * and stays open, and any other code shows nothing.
     */
    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        if (curriculums.size() > 0) {
            ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<List<MonthCurriculum>>>(saveButton) {
                                                     @Override
                                                     protected ExecuteResult<List<MonthCurriculum>> call() {
                                                         super.call();
                                                         return httpService.addMonthCurriculums(curriculums, SchoolLauncher.getInstance().getUser().getUserId());
                                                     }

                                                     @Override
                                                     protected void finished(ExecuteResult<List<MonthCurriculum>> listExecuteResult) {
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

    @FXML
    public void handleAssistSubjectBtnAction(ActionEvent action) {

    }

    /**
     * Reloads the subject combo for the chosen assistant and sets assistCalculate from whether
     * that choice is the id-0 placeholder.
     */
    @FXML
    public void handleAssistBtnAction(ActionEvent action) {
        // Read before the task starts, so the request uses the assistant chosen at the moment of
        // the click.
        final int assUserId = assistTeacher.getSelectionModel().getSelectedItem().getUserId();
        ExecutorsUtils.getInstance().execute(new FxTask<List<Subject>>() {
            @Override
            protected List<Subject> call() {
                return httpService.getTeacherSubjectsByUserIdAndClassId(assUserId, classViewTemp.getClassId());
            }

            @Override
            protected void finished(List<Subject> subjectList) {
                // If any returned subject is named 全科助教, the combo offers only that subject (the
                // last match); otherwise it offers every returned subject. In both cases the first
                // item is selected.
                boolean subjectFlag = true;
                Subject subject = new Subject();
                for (Subject s : subjectList) {
                    if (s.getSubjectName().equals("全科助教")) {
                        subjectFlag = false;
                        subject = s;
                    }
                }
                if (subjectFlag) {
                    assistTeacherSubject.getItems().setAll(subjectList);
                    assistTeacherSubject.getSelectionModel().select(0);
                } else {
                    assistTeacherSubject.getItems().setAll(new Subject[]{subject});
                    assistTeacherSubject.getSelectionModel().select(0);
                }
            }
        });

        // This runs just after the request is started, not after it finishes, so the checkbox
        // changes before the subject list does.
        if (assistTeacher.getSelectionModel().getSelectedItem().getTeacherId() == 0) {
            assistCalculate.setSelected(false);
        } else {
            assistCalculate.setSelected(true);
        }
    }

    /**
     * Stops the box from being ticked while the placeholder assistant is chosen; with a real
     * assistant either state is allowed.
     */
    @FXML
    public void handleAssistCalBtnAction(ActionEvent action) {
        if (assistTeacher.getSelectionModel().getSelectedItem().getTeacherId() == 0) {
            assistCalculate.setSelected(false);
        }
    }

    /**
     * Opens MonthCourseConsumesController's dialog for the class selected in teachClass.
     */
    @FXML
    public void handleRemoveBtnAction(ActionEvent action) {
        ClassView classView = teachClass.getSelectionModel().getSelectedItem();
        MonthCourseConsumesController.showDialog(classView);
    }

    /**
     * Fills the form for the given class, adds the listeners for each weekday, starts the
     * assistant lookup and runs init last. Each call adds items and listeners again, so it is
     * meant to run once per controller.
     */
    public void setClassView(ClassView classView) {
        classViewTemp = classView;
        courseShow.setText(classView.getCourseMinute() + " 分钟");
        classTeacher.setText(classView.getTeacherName());
        // Video is disabled when the class's isAllowLiveradioFlag is true and enabled otherwise.
        if (classView.isAllowLiveradioFlag()) {
            video.setDisable(true);
        } else {
            video.setDisable(false);
        }

        // The default is 2 lessons per weekday; setEndTimeValue below parses these texts, so they
        // must be set first.
        classTime1.setText("2");
        classTime2.setText("2");
        classTime3.setText("2");
        classTime4.setText("2");
        classTime5.setText("2");
        classTime6.setText("2");
        classTime7.setText("2");

        if (classView != null) {
            //班级已选择
            teachClass.getItems().add(classView);
            teachClass.getSelectionModel().select(classView);
            classNameTitle.setText("排课（" + classView.getClassName() + "）");
            // End times are worked out once here from the starting values; the listeners added
            // below keep them in step after that.
            setEndTimeValue(startTime1, classView, classTime1, restTime1, endTime1);
            setEndTimeValue(startTime2, classView, classTime2, restTime2, endTime2);
            setEndTimeValue(startTime3, classView, classTime3, restTime3, endTime3);
            setEndTimeValue(startTime4, classView, classTime4, restTime4, endTime4);
            setEndTimeValue(startTime5, classView, classTime5, restTime5, endTime5);
            setEndTimeValue(startTime6, classView, classTime6, restTime6, endTime6);
            setEndTimeValue(startTime7, classView, classTime7, restTime7, endTime7);

            // Each weekday gets its own start, count and rest listeners, all bound to that
            // weekday's fields.
            startTime1.valueProperty().addListener(new StartTimeListener(teachClass, classTime1, restTime1, startTime1, endTime1));
            startTime2.valueProperty().addListener(new StartTimeListener(teachClass, classTime2, restTime2, startTime2, endTime2));
            startTime3.valueProperty().addListener(new StartTimeListener(teachClass, classTime3, restTime3, startTime3, endTime3));
            startTime4.valueProperty().addListener(new StartTimeListener(teachClass, classTime4, restTime4, startTime4, endTime4));
            startTime5.valueProperty().addListener(new StartTimeListener(teachClass, classTime5, restTime5, startTime5, endTime5));
            startTime6.valueProperty().addListener(new StartTimeListener(teachClass, classTime6, restTime6, startTime6, endTime6));
            startTime7.valueProperty().addListener(new StartTimeListener(teachClass, classTime7, restTime7, startTime7, endTime7));

            classTime1.numberProperty().addListener(new ClassTimeListener(classTime1, teachClass, startTime1, endTime1, restTime1));
            classTime2.numberProperty().addListener(new ClassTimeListener(classTime2, teachClass, startTime2, endTime2, restTime2));
            classTime3.numberProperty().addListener(new ClassTimeListener(classTime3, teachClass, startTime3, endTime3, restTime3));
            classTime4.numberProperty().addListener(new ClassTimeListener(classTime4, teachClass, startTime4, endTime4, restTime4));
            classTime5.numberProperty().addListener(new ClassTimeListener(classTime5, teachClass, startTime5, endTime5, restTime5));
            classTime6.numberProperty().addListener(new ClassTimeListener(classTime6, teachClass, startTime6, endTime6, restTime6));
            classTime7.numberProperty().addListener(new ClassTimeListener(classTime7, teachClass, startTime7, endTime7, restTime7));

            restTime1.numberProperty().addListener(new RestTimeListener(teachClass, startTime1, endTime1, classTime1));
            restTime2.numberProperty().addListener(new RestTimeListener(teachClass, startTime2, endTime2, classTime2));
            restTime3.numberProperty().addListener(new RestTimeListener(teachClass, startTime3, endTime3, classTime3));
            restTime4.numberProperty().addListener(new RestTimeListener(teachClass, startTime4, endTime4, classTime4));
            restTime5.numberProperty().addListener(new RestTimeListener(teachClass, startTime5, endTime5, classTime5));
            restTime6.numberProperty().addListener(new RestTimeListener(teachClass, startTime6, endTime6, classTime6));
            restTime7.numberProperty().addListener(new RestTimeListener(teachClass, startTime7, endTime7, classTime7));
        } else {
            //班级未选择
            ExecutorsUtils.getInstance().execute(new FxTask<List<ClassView>>() {
                @Override
                protected List<ClassView> call() {
                    return httpService.getClassViewsBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
                }

                @Override
                protected void finished(List<ClassView> teachClasses) {
                    teachClass.getItems().addAll(teachClasses);
                    System.out.println(classNameTitle.getText());
                    System.out.println("排课（" + teachClasses.get(0).getClassName() + "）");
                    classNameTitle.setText("排课（" + teachClasses.get(0).getClassName() + "）");
                }
            });
        }

        ExecutorsUtils.getInstance().execute(new FxTask<List<Teacher>>() {
            @Override
            protected List<Teacher> call() {
                return httpService.getMonTeachersBySchoolIdAndClassId(SchoolLauncher.getInstance().getSchool().getSchoolId(), classView.getClassId());
            }

            @Override
            protected void finished(List<Teacher> teachers) {
                // A placeholder named 无 with teacher id 0 goes first and is selected, so no
                // assistant is the default and the id-0 checks elsewhere recognise it.
                Teacher assistT = new Teacher();
                assistT.setTeacherId(0);
                assistT.setTeacherName("无");
                teachers.add(0, assistT);
                assistTeacher.getItems().addAll(teachers);
                assistTeacher.getSelectionModel().select(0);
            }
        });
        // init runs last because its teacher-subject request reads the class selected above.
        init();
    }

    /**
     * Runs when the FXML loads, before setClassView, and only registers this controller under its
     * class name.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        KoalaApplication.controllers.put(this.getClass().getName(), this);
    }

    /**
     * Sets up validation, the row reset on a face or video click, the classroom boxes, the first
     * subject row and the table's operate cells. setClassView calls it after the class is
     * selected.
     */
    private void init() {
        // Save stays off until a preview arrives in which every entry passes.
        saveButton.setDisable(true);
        curriculumTable.setItems(curriculums);
        validationSupport.setValidationDecorator(KoalaApplication.getCssDecorator());
        validationSupport.registerValidator(teachClass, Validator.createEmptyValidator("必选项"));
        validationSupport.registerValidator(startDate, Validator.createEmptyValidator("必选项"));
        validationSupport.registerValidator(endDate, Validator.createEmptyValidator("必选项"));

        // A change of teaching mode drops every row and starts one new row, because the teacher
        // lists depend on the mode.
        face.setOnAction(event -> {
            STBox.getChildren().clear();
            STBox.getChildren().setAll(new Node[]{addHbox(true)});
        });
        video.setOnAction(event -> {
            STBox.getChildren().clear();
            STBox.getChildren().setAll(new Node[]{addHbox(true)});
        });

        // The list is still empty at this point, so this hides the other-school label.
        otherSchoolUpdate();

        ExecutorsUtils.getInstance().execute(new FxTask<List<Classroom>>() {
            @Override
            protected List<Classroom> call() {
                return httpService.getEnabledClassroomsBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<Classroom> classrooms) {
                // Each classroom becomes a CheckBox whose id is the room id as text; the handler
                // turns it back into an Integer for roomIdList.
                if (classrooms.size() > 0) {
                    for (Classroom bean : classrooms) {
                        final HBox hBox = new HBox();
                        final CheckBox button = new CheckBox();
                        button.setText(bean.getRoomName());
                        button.setId(bean.getRoomId() + "");
                        // A tick adds the room id, and an untick removes the Integer equal to the
                        // box's id.
                        button.setOnAction(event -> {
                            if (button.isSelected()) {
                                if (!roomIdList.contains(button.getId())) {
                                    roomIdList.add(new Integer(button.getId()));
                                }
                            }
                            if (!button.isSelected()) {
                                if (!roomIdList.contains(button.getId())) {
                                    roomIdList.remove(new Integer(button.getId()));
                                }
                            }
                        });
                        hBox.getChildren().add(button);
                        roomId.setAlignment(Pos.CENTER_LEFT);
                        roomId.getChildren().add(hBox);
                    }
                }
            }
        });

        ExecutorsUtils.getInstance().execute(new FxTask<TeacherSubjectVo>() {
            @Override
            protected TeacherSubjectVo call() {
                // Reads the class selected in setClassView to request its teacher subjects.
                ClassView c = teachClass.getSelectionModel().getSelectedItem();
                int classId = c.getClassId();
                return httpService.getTeacherSubjects(SchoolLauncher.getInstance().getSchool().getSchoolId(), classId);
            }

            @Override
            protected void finished(TeacherSubjectVo tsv) {

                if (tsv != null) {
                    // Shows the unexpended count over the sum of both counts, e.g. 4 unexpended
                    // and 6 expended gives 4/10.
                    expendCount.setText(tsv.getUnExpendCount() + "/" + (tsv.getUnExpendCount() + tsv.getExpendCount()) + "(已消耗课次/已排课次)");
                    System.out.println("unExpendCount：" + tsv.getUnExpendCount());
                    System.out.println("expendCount：" + tsv.getExpendCount());
                    // subjectList must be set before addHbox, which copies it into the new row's
                    // subject combo; a null result adds no row.
                    subjectList = tsv.getSubjects();
                    STBox.getChildren().addAll(new Node[]{addHbox(true)});
                }
            }
        });

        // Each non-empty cell's item is its entry's curriculumDate, and the cell uses it to find
        // that entry in curriculums.
        operateColumn.setCellFactory(param -> {
                    TableCell<Curriculum, Date> tableCell = new TableCell<Curriculum, Date>() {
                        @Override
                        protected void updateItem(final Date curriculumDate, boolean empty) {
                            super.updateItem(curriculumDate, empty);
                            if (empty) {
                                setText(null);
                                setGraphic(null);
                            } else if (curriculumDate != null) {
                                HBox box = new HBox();
                                box.setAlignment(Pos.CENTER);
                                box.setSpacing(10);
                                box.setPadding(new Insets(0, 8, 0, 8));

                                Hyperlink deleteLink = new Hyperlink("删除");
                                // After confirmation this removes the entry, works out again
                                // whether save can be enabled, redoes this row's tint and
                                // refreshes the other-school label.
                                deleteLink.setOnAction(event -> {
                                    Action act = new DialogAction("确定");
                                    Action action = Dialogs.create()
                                            .styleClass("cross-platform")
                                            .masthead(null)
                                            .title("提示")
                                            .message("确定删除该数据吗？")
                                            .actions(act, new DialogAction("取消"))
                                            .showConfirm();
                                    if (act.equals(action)) {
                                        // An entry is removed when its date is the same Date
                                        // object as this cell's item (a reference comparison).
                                        curriculums.removeIf(place -> place.getCurriculumDate() == curriculumDate);

                                        // Save is enabled only when every remaining entry passes
                                        // isPassTeachClass; an empty list counts as all passing.
                                        boolean allPass = true;
                                        for (MonthCurriculum e : curriculums) {
                                            if (!e.isPassTeachClass()) {
                                                allPass = false;
                                                break;
                                            }
                                        }

                                        if (allPass) {
                                            saveButton.setDisable(false);

                                            if (teachClass.getSelectionModel().getSelectedItem().getStudentJoinAmount() > 0) {
                                            }
                                        } else {
                                            saveButton.setDisable(true);
                                        }

                                        // The row is cleared first because, after the removal, the
                                        // table row can show a different entry.
                                        getTableRow().setStyle(null);

                                        // the deleted entry is usually gone, so there may be nothing left to restyle
                                        MonthCurriculum c = curriculums.stream().filter(course -> course.getCurriculumDate().equals(curriculumDate)).findFirst().orElse(null);
                                        if (c != null) {
                                            boolean isPassRoomFlag = true;
                                            boolean isPassTeacherFlag = true;
                                            boolean isPassAssistTeacherFlag = true;
                                            if (c.getTeacherName().indexOf("メ") != -1) {
                                                isPassTeacherFlag = false;
                                            }
                                            if (c.getAssistTeacherName() != null) {
                                                if (c.getAssistTeacherName().indexOf("メ") != -1) {
                                                    isPassAssistTeacherFlag = false;
                                                }
                                            }
                                            if (c.getRoomName().indexOf("メ") != -1) {
                                                isPassRoomFlag = false;
                                            }
                                            if (c.getOtherCurrSchoolName() != null && c.isPassTeachClass() && isPassRoomFlag && isPassTeacherFlag && isPassAssistTeacherFlag) {
                                                getTableRow().setStyle("-fx-background-color: yellow");
                                            }
                                        }
                                        otherSchoolUpdate();
                                    }
                                });
                                box.getChildren().addAll(deleteLink);
                                setGraphic(box);
                                // The style is reset on every update because table rows are
                                // reused; without this, a yellow tint would stay on a row that now
                                // shows another entry.
                                getTableRow().setStyle(null);
                                // get() needs an entry with an equal date in curriculums; here
                                // equality uses equals, not identity.
                                MonthCurriculum c = curriculums.stream().filter(course -> course.getCurriculumDate().equals(curriculumDate)).findFirst().get();
                                boolean isPassRoomFlag = true;
                                boolean isPassTeacherFlag = true;
                                boolean isPassAssistTeacherFlag = true;
                                // An entry is tinted only when it has an other-school name, passes
                                // isPassTeachClass, and none of its teacher, assistant or room
                                // names contains メ; a null assistant name counts as passing.
                                if (c.getTeacherName().indexOf("メ") != -1) {
                                    isPassTeacherFlag = false;
                                }
                                if (c.getAssistTeacherName() != null) {
                                    if (c.getAssistTeacherName().indexOf("メ") != -1) {
                                        isPassAssistTeacherFlag = false;
                                    }
                                }
                                if (c.getRoomName().indexOf("メ") != -1) {
                                    isPassRoomFlag = false;
                                }
                                if (c.getOtherCurrSchoolName() != null && c.isPassTeachClass() && isPassRoomFlag && isPassTeacherFlag && isPassAssistTeacherFlag) {
                                    getTableRow().setStyle("-fx-background-color: yellow");
                                }
                                // The label is refreshed on each cell update, so it follows the
                                // list as rows render.
                                otherSchoolUpdate();
                            }
                        }
                    };
                    return tableCell;
                }
        );
    }

    /**
     * Collects, in list order and without repeats, the other-school names of entries that meet the
     * same tint rule as the table rows, and shows them in the red label; when there are none, or
     * the list is empty, the label is hidden.
     */
    private void otherSchoolUpdate() {
        List<String> list = new ArrayList<>();
        String otherSchool = "";
        for (MonthCurriculum c : curriculums) {
            boolean isPassRoomFlag = true;
            boolean isPassTeacherFlag = true;
            boolean isPassAssistTeacherFlag = true;
            if (c.getTeacherName().indexOf("メ") != -1) {
                isPassTeacherFlag = false;
            }
            if (c.getAssistTeacherName() != null) {
                if (c.getAssistTeacherName().indexOf("メ") != -1) {
                    isPassAssistTeacherFlag = false;
                }
            }
            if (c.getRoomName().indexOf("メ") != -1) {
                isPassRoomFlag = false;
            }
            // The list stops repeats: entries naming A, B and then A give the text A、B, and the
            // trailing 、 is cut off before display.
            if (c.getOtherCurrSchoolName() != null && !list.contains(c.getOtherCurrSchoolName()) && c.isPassTeachClass() && isPassRoomFlag && isPassTeacherFlag && isPassAssistTeacherFlag) {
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
     * The next teacher index of a subject row: one above the highest teacher index in the row, so
     * removed indexes are never reused. The label, combo and button ids share that suffix so the
     * remove handler can find all three.
     */
    static int nextTeacherIndex(HBox h) {
        // Starting at 1 means a row with no teacher combos gets index 1, and combos ending in -1
        // and -3 give 4; the text after the last hyphen must parse as an int.
        int tcCount = 1;
        for (Node n : h.getChildren()) {
            String nid = n.getId();
            if (nid != null && nid.startsWith(h.getId() + Constant.TEACHER_COMBOX)) {
                tcCount = Math.max(tcCount, Integer.parseInt(nid.substring(nid.lastIndexOf("-") + 1)) + 1);
            }
        }
        return tcCount;
    }

    /**
     * Adds a teacher label, combo and remove button to row h under a new index, and loads the
     * combo with teachers of the row's selected subject.
     */
    private void addHBoxTeacher(HBox h, ComboBox<Subject> cmb1) {
        int tcCount = nextTeacherIndex(h);
        System.out.println("tcCount :" + tcCount);
        Label label2 = new Label();
        label2.setLineSpacing(5);
        label2.setId(h.getId() + Constant.TEACHER_LABLE + tcCount);
        label2.setText("任课老师:");
        ComboBox<Teacher> cmb2 = new ComboBox<Teacher>();
        cmb2.setId(h.getId() + Constant.TEACHER_COMBOX + tcCount);
        cmb2.setPromptText("请选择");

        // With no subject selected it warns and returns before anything is added, so the label and
        // combo already built are dropped.
        Subject s = cmb1.getSelectionModel().getSelectedItem();
        if (s == null) {
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请选择学科")
                    .showWarning();
            return;
        }
        // The mode is captured at click time; face looks teachers up by school, class and subject,
        // and video by class and subject only.
        final boolean isFace = face.isSelected();
        ExecutorsUtils.getInstance().execute(new FxTask<List<Teacher>>() {
            @Override
            protected List<Teacher> call() {
                if (isFace) {
                    return RestFactory.getInstance().getHttpService().getMonTeachersByMainSubjectId(SchoolLauncher.getInstance().getSchool().getSchoolId(), classViewTemp.getClassId(), s.getSubjectId());
                } else {
                    return RestFactory.getInstance().getHttpService().getMonTeacherUsersByMainSubjectId(classViewTemp.getClassId(), s.getSubjectId());
                }
            }

            @Override
            protected void finished(List<Teacher> teachers) {
                cmb2.getItems().setAll(teachers);
            }
        });

        Button btn2 = new Button();
        btn2.setId(h.getId() + Constant.TEACHER_REMOVE_BUTTON + tcCount);
        btn2.setGraphic(new ImageView(Constant.REMOVE_BUTTON_IMG));
        btn2.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                System.out.println(event.getTarget());
                // The index is the text after the last hyphen of the clicked button's id; the
                // three nodes with that suffix are gathered first and removed together, because
                // removing them while looping over the child list would break the loop.
                Button b = (Button) event.getTarget();
                String bid = b.getId();
                System.out.println("bid:" + bid);
                String moveIndex = bid.substring(bid.lastIndexOf("-") + 1, bid.length());
                System.out.println("moveIndex:" + moveIndex);
                System.out.println(b.getParent());
                HBox sh = (HBox) b.getParent();
                ObservableList<Node> chis = sh.getChildren();
                List<Node> rms = new ArrayList<Node>();
                for (Node n : chis) {
                    String nid = n.getId();
                    if ((sh.getId() + Constant.TEACHER_LABLE + moveIndex).equals(nid)) {
                        rms.add(n);
                    }
                    if ((sh.getId() + Constant.TEACHER_COMBOX + moveIndex).equals(nid)) {
                        rms.add(n);
                    }
                    if ((sh.getId() + Constant.TEACHER_REMOVE_BUTTON + moveIndex).equals(nid)) {
                        rms.add(n);
                    }
                }
                chis.removeAll(rms);
            }
        });
        h.getChildren().addAll(new Node[]{label2, cmb2, btn2});
    }

    /**
     * Builds one subject row: subject label and combo, add-row and remove-row buttons, then a
     * teacher label, a teacher combo with index 1 and an add-teacher button. isInit disables
     * remove-row, so a starting row cannot be removed with its own button.
     */
    private HBox addHbox(boolean isInit) {
        ObservableList<Node> chis = STBox.getChildren();
        // The row id is hbox followed by the current child count plus one, e.g. hbox3 when two
        // rows exist; every child id in the row is built from it.
        int index = chis.size() + 1;
        System.out.println(index);

        HBox hbox = new HBox(5);
        hbox.setId("hbox" + index);

        Button btn1 = new Button();
        btn1.setGraphic(new ImageView(Constant.ADD_BUTTON_IMG));
        // Adds another row to STBox, with its remove button enabled.
        btn1.setOnAction(event -> STBox.getChildren().addAll(new Node[]{addHbox(false)}));

        Button btn3 = new Button();
        btn3.setDisable(isInit);
        btn3.setGraphic(new ImageView(Constant.REMOVE_BUTTON_IMG));
        btn3.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                System.out.println(event.getTarget());
                Button b = (Button) event.getTarget();
                System.out.println(b.getParent());
                // Removes the whole row that holds the clicked button from its VBox.
                HBox h = (HBox) b.getParent();
                System.out.println(h.getParent());
                VBox vb = (VBox) h.getParent();
                vb.getChildren().remove(h);
            }
        });

        List<Subject> subjects = new ArrayList<>();
        Subject s = new Subject();
        s.setSubjectId(1);
        s.setSubjectName("英语");
        subjects.add(s);
        s = new Subject();
        s.setSubjectId(2);
        s.setSubjectName("物理");
        subjects.add(s);

        Label label1 = new Label();
        label1.setText("学科:");
        label1.setId(hbox.getId() + Constant.SUBJECT_LABLE);
        ComboBox<Subject> cmb1 = new ComboBox<Subject>();
        cmb1.setId(hbox.getId() + Constant.SUBJECT_COMBOX);
        cmb1.setPromptText("请选择");
        // The combo copies subjectList as it is when the row is built.
        cmb1.getItems().setAll(subjectList);

        Label label2 = new Label();
        label2.setId(hbox.getId() + Constant.TEACHER_LABLE + "1");
        label2.setText("任课老师:");
        label2.setLineSpacing(5);
        ComboBox<Teacher> cmb2 = new ComboBox<Teacher>();
        // The first teacher combo has suffix 1 and no remove button, so a row always keeps it.
        cmb2.setId(hbox.getId() + Constant.TEACHER_COMBOX + "1");
        cmb2.setPromptText("请选择");

        Button btn2 = new Button();
        btn2.setGraphic(new ImageView(Constant.ADD_BUTTON_IMG));
        btn2.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                System.out.println(event.getTarget());
                Button b = (Button) event.getTarget();
                System.out.println(b.getParent());
                HBox h = (HBox) b.getParent();
                System.out.println(h);
                // cmb1 is captured so the new teacher combo uses this row's subject.
                addHBoxTeacher(h, cmb1);
            }
        });
        // Changing the subject reloads only this row's first teacher combo; combos added later
        // keep their lists.
        cmb1.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                ExecutorsUtils.getInstance().execute(new FxTask<List<Teacher>>() {

                    protected List<Teacher> call() {

                        Subject s = cmb1.getSelectionModel().getSelectedItem();
                        // face is read when the request runs, not at the moment the subject
                        // changed.
                        if (face.isSelected()) {
                            return httpService.getMonTeachersByMainSubjectId(SchoolLauncher.getInstance().getSchool().getSchoolId(), classViewTemp.getClassId(), s.getSubjectId());
                        } else {
                            return httpService.getMonTeacherUsersByMainSubjectId(classViewTemp.getClassId(), s.getSubjectId());
                        }
                    }

                    protected void finished(List<Teacher> teachers) {
                        cmb2.getItems().setAll(teachers);
                    }
                });
            }
        });

        hbox.getChildren().addAll(new Node[]{label1, cmb1, btn1, btn3, label2, cmb2, btn2});
        return hbox;
    }

    /**
     * When all is selected, ticks every weekday box; it never unticks any.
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
     * When work is selected, ticks boxes 1 to 5 and clears 6 and 7.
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
     * When week is selected, clears boxes 1 to 5 and ticks 6 and 7.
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
     * Saves the same way as handleSaveButtonAction, but on SUCCESS it keeps the dialog open and
     * passes the saved entries and the selected class to
     * CourseArrangeAddStudentController.showDialogForMonth.
     */
    @FXML
    public void handleSaveByStudentButtonAction(ActionEvent event) {
        if (curriculums.size() > 0) {
            ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<List<MonthCurriculum>>>(saveByStudentButton) {
                                                     @Override
                                                     protected ExecuteResult<List<MonthCurriculum>> call() {
                                                         super.call();
                                                         return httpService.addMonthCurriculums(curriculums, SchoolLauncher.getInstance().getUser().getUserId());
                                                     }

                                                     @Override
                                                     protected void finished(ExecuteResult<List<MonthCurriculum>> listExecuteResult) {
                                                         if (listExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                                                             showMessage(listExecuteResult.getResultCode(), "排课失败，请进行校验！", "排课成功！");
                                                             ClassView classView = teachClass.getSelectionModel().getSelectedItem();
                                                             CourseArrangeAddStudentController.showDialogForMonth(listExecuteResult.getResult(), classView);
                                                         } else if (listExecuteResult.getResultCode() == ResultCode.FAIL) {
                                                             showMessage(listExecuteResult.getResultCode(), "排课失败，请进行校验！");
                                                         }
                                                     }
                                                 }
            );
        }
    }

    /**
     * Loads the FXML that sits beside this class, hands the class to the new controller, and then
     * shows the pane as a modal; setClassView comes first so the dialog opens already filled. If
     * loading fails, the error is printed and nothing is shown.
     */
    public static void showDialog(ClassView classView) {
        FXMLLoader fxmlLoader = new FXMLLoader(BatchAddMonthCurriculumController.class.getResource("BatchAddMonthCurriculum.fxml"));
        BorderPane vBox = null;
        try {
            vBox = fxmlLoader.load();
            BatchAddMonthCurriculumController controller = fxmlLoader.getController();
            controller.setClassView(classView);
            KoalaApplication.showModalMessage(vBox);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With a start of 08:00, 45 course minutes, 2 lessons and 10 rest minutes, the end is 08:00 +
     * 90 + 10 = 09:40. A null start leaves the end unchanged; the count and rest text must parse
     * as integers, and LocalTime wraps past midnight, so 23:30 plus 60 gives 00:30.
     */
    public void setEndTimeValue(TimeField startTime, ClassView classView, NumberTextField classTime, NumberTextField restTime, TimeField endTime) {
        // 结束时间 = 开始时间 + （课程时长 * 课程数）+ 中途休息时长
        LocalTime startLocalTime = startTime.getValue();
        if (startLocalTime != null) {
            LocalTime localTime = startLocalTime.plusMinutes(classView.getCourseMinute() * Integer.parseInt(classTime.getText()) + Integer.parseInt(restTime.getText()));
            endTime.setValue(localTime);
        }
    }

}
