/*
 * Runs a modal JavaFX dialog that signs one student up for an audition class by building a single
 * StudentReport and posting it through the HTTP service. The three toggle buttons set teachMethod,
 * clear the form and reload the course list for that method. Picking a course loads its classes,
 * and picking a class, changing the hour spinner or calculating dates fills the unit-price and
 * total-price labels. Saving checks the ControlsFX validators and the dates and fields, asks for
 * confirmation, then saveStudentReport reads the form and saveStudentReportList sends it in the
 * background, closing the dialog on success.
 */
package com.obrira.koala.controller.school.recruit;

import com.obrira.core.util.CalendarUtils;
import com.obrira.core.util.NumberFormatUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.IntegerSpinner;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.entity.VersionInfo;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.vo.ClassVo;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

/**
 * 新增试听班级
 */
public class AddAuditionClassController extends DialogController implements Initializable {

    /**
     * Only the teacher-class combo, the start date, the reward ratio and the minimum wage get
     * empty-value validators; handleSaveButtonAction refuses to continue while any of them is
     * invalid, and nothing validates the course combo.
     */
    private ValidationSupport validationSupport = new ValidationSupport();

    @FXML
    public ComboBox<Course> courseComboBox;
    @FXML
    public ComboBox<ClassVo> teacherCombobx;
    @FXML
    public Label totalPrice;
    @FXML
    public ComboBox<String> testResult;
    @FXML
    public Label unitPrice;
    @FXML
    public TextArea testContent;
    @FXML
    private Label testContentNum;
    @FXML
    public TextField rewardRatio;
    @FXML
    Label bugHourStr;
    @FXML
    public IntegerSpinner bugHour;
    @FXML
    private ToggleButton commonClass;
    @FXML
    private ToggleButton dayClass;
    @FXML
    private ToggleButton teamClass;
    @FXML
    DatePicker courseStartDate;
    @FXML
    DatePicker courseEndDate;
    @FXML
    Label courseEndDateStr;
    @FXML
    private Label ratioStr;
    @FXML
    private Label minimumWageText;
    @FXML
    private DoubleSpinner minimumWage;
    @FXML
    private TextArea remark;
    @FXML
    private Label remarkNum;
    @FXML
    GridPane gridPane;
    @FXML
    private Button submitBtn;
    /**
     * Set only by the three toggle handlers: 0 for teamClass (the initial selection), 1 for
     * commonClass, 2 for dayClass. It chooses the course query, whether class queries filter by
     * student, how prices are computed and which failure message is shown.
     */
    private Integer teachMethod = 0;
    /**
     * Stays null during initialize, because FXMLLoader.load() runs initialize before showDialog
     * calls setStudent; the methods that read it only run after the user acts.
     */
    private Student student;
    private VersionInfo versionInfo = null;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The listeners are not attached yet, so clearing the fields here fires none of them.
        setDefault();

        // Putting the three buttons in one group keeps exactly one class type pressed at a time;
        // teamClass starts selected to match teachMethod's initial value of 0.
        final ToggleGroup toggleGroup = new ToggleGroup();
        teamClass.setToggleGroup(toggleGroup);
        teamClass.setSelected(true);    //默认是在校班
        commonClass.setToggleGroup(toggleGroup);
        dayClass.setToggleGroup(toggleGroup);

        ratioStr.setText("老师课酬比例(%)：");
        rewardRatio.setText("100");
        testResult.getItems().addAll("A", "B", "C");
        // A minimum of 1 keeps the hour count from reaching zero, so a chosen class never prices
        // at zero through the unit-price times hours formula.
        bugHour.setMin(1);
        bugHour.setValue(1);
        minimumWage.setValue(0D);
        courseEndDate.setVisible(false);
        courseEndDateStr.setVisible(false);

        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        validationSupport.registerValidator(teacherCombobx, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(courseStartDate, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(rewardRatio, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(minimumWage, Validator.createEmptyValidator("必填项"));
        // Applies the style-class decoration to the newly registered fields at once, so required
        // fields show as marked before the user types anything.
        validationSupport.redecorate();

        testContent.setWrapText(true);
        testContentNum.setText("还可以输入：" + 255 + " 个字符");
        // Caps the text at 255 characters: at 200 characters the label says 55 remain, and typing
        // a 256th character restores the previous text and shows 0.
        testContent.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue,
                                String newValue) {
                if (newValue.length() > 255) {
                    testContentNum.setText("还可以输入：" + (0) + " 个字符");
                    // Setting the old text fires this listener again with a value of legal length,
                    // and that second call rewrites the counter label.
                    testContent.setText(oldValue);
                    return;
                }
                testContentNum.setText("还可以输入：" + (255 - newValue.length()) + " 个字符");

            }
        });

        remark.setWrapText(true);
        remarkNum.setText("还可以输入：" + 255 + " 个字符");
        // Same 255-character cap and counter for the remark field, whose text goes into the saved
        // report.
        remark.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue,
                                String newValue) {
                if (newValue.length() > 255) {
                    remarkNum.setText("还可以输入：" + (0) + " 个字符");
                    remark.setText(oldValue);
                    return;
                }
                remarkNum.setText("还可以输入：" + (255 - newValue.length()) + " 个字符");

            }
        });

        //查询系统配置
        versionInfo = RestFactory.getInstance().getHttpService().getNewVersionPost(new VersionInfo());
        // The server setting switches the reward ratio and minimum wage inputs on or off; for a
        // value other than 0 or 1 they keep the state set in the FXML.
        if (versionInfo.getViFormulaModel() == 0) {
            ratioStr.setDisable(true);
            rewardRatio.setDisable(true);

            minimumWageText.setDisable(true);
            minimumWage.setDisable(true);
        } else if (versionInfo.getViFormulaModel() == 1) {
            ratioStr.setDisable(false);
            rewardRatio.setDisable(false);

            minimumWageText.setDisable(false);
            minimumWage.setDisable(false);
        }
        // Any change to the hour count re-prices the selected class, including the change that
        // handleCalDateAction makes when it counts duty days.
        bugHour.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue,
                                Integer newValue) {
                selectedTeachClass(null);
            }
        });
        // Loads the courses for the default teachMethod 0 once the controls are ready.
        setData();
    }

    /**
     * Clears the course list at once, then fills it from getCourseByTeachMethod for the current
     * teachMethod and school; an empty or null result leaves the list empty.
     */
    private void setData() {
        courseComboBox.getItems().clear();
        ExecutorsUtils.getInstance().execute(new FxTask<List<Course>>() {
            @Override
            protected List<Course> call() {
                return httpService.getCourseByTeachMethod(teachMethod, SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<Course> courses) {
                if (null != courses && courses.size() > 0) {
                    courseComboBox.getItems().setAll(courses);
                }
            }
        });
    }

    public static void showDialog(Student student) {
        try {
            // Loading the FXML creates this controller and runs initialize, so the course request
            // has already started before the student is set.
            FXMLLoader fxmlLoader = new FXMLLoader(AddAuditionClassController.class.getResource("AddAuditionClass.fxml"));
            BorderPane vBox = (BorderPane) fxmlLoader.load();

            // Without setStudent, saving and any class lookup made while teachMethod is not 0
            // would read a null student.
            AddAuditionClassController controller = fxmlLoader.getController();
            controller.setStudent(student);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as the other overload, but also registers a handler whose okCallback runs after a
     * successful save.
     */
    public static void showDialog(Student student, DialogActionHandler actionHandler) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(AddAuditionClassController.class.getResource("AddAuditionClass.fxml"));
            BorderPane vBox = (BorderPane) fxmlLoader.load();

            AddAuditionClassController controller = fxmlLoader.getController();
            controller.setStudent(student);
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setStudent(Student student) {
        this.student = student;
    }

    /**
     * Builds the same class query as selectedCourse for a given course id and applies the result
     * to the teacher-class combo.
     */
    private void loadTeacherClass(final int courseId) {
        final Map<String, Object> params = new HashMap<>();
        params.put("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId());
        params.put("couresId", courseId);
        params.put("classState", "0");
        // Classes for teachMethod 0 are listed for the whole school; the other methods also send
        // the student id, so the server can narrow the list to that student.
        if (0 != teachMethod) {
            params.put("studnetId", student.getStudentId());    // 按学生筛选
        }
        ExecutorsUtils.getInstance().execute(new FxTask<List<ClassVo>>() {
            @Override
            protected List<ClassVo> call() {
                return httpService.findTeacherClassByStudent(params);
            }

            @Override
            protected void finished(List<ClassVo> classVos) {
                // A null reply becomes an empty list, so setAll always clears the classes left
                // from a previous course.
                if (null == classVos) {
                    classVos = new ArrayList<>();
                }
                teacherCombobx.getItems().setAll(classVos);
            }
        });
    }

    /*选择课程名称*/
    @FXML
    public void selectedCourse(ActionEvent event) {
        // Runs when the course combo changes: it resets the total to "0" and, if a course is
        // selected, asks the server for its classes with classState "0".
        final Course courseView = courseComboBox.getSelectionModel().getSelectedItem();
        // 查询该课程下所有班级信息
        final Map<String, Object> params = new HashMap<>();
        totalPrice.setText("0");
        if (courseView != null) {
            params.put("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId());
            params.put("couresId", courseView.getCourseId());
            params.put("classState", "0");
            // As in loadTeacherClass, the student id is added only when teachMethod is not 0.
            if (0 != teachMethod) {
                params.put("studnetId", student.getStudentId());    // 按学生筛选
            }
            ExecutorsUtils.getInstance().execute(new FxTask<List<ClassVo>>() {
                @Override
                protected List<ClassVo> call() {
                    return httpService.findTeacherClassByStudent(params);
                }

                @Override
                protected void finished(List<ClassVo> classVos) {
                    // A null reply still empties the class combo, so a class from the previous
                    // course cannot stay selectable.
                    if (null == classVos) {
                        classVos = new ArrayList<>();
                    }
                    teacherCombobx.getItems().setAll(classVos);
                }
            });
        }
    }

    /**
     * Shared by initialize and the three toggle handlers to clear all selections and inputs; it
     * does not touch the remark or the minimum wage.
     */
    private void setDefault() {
        courseComboBox.getSelectionModel().select(null);
        teacherCombobx.getSelectionModel().select(null);
        teacherCombobx.getItems().clear();
        testContent.setText("");
        courseStartDate.setValue(null);
        courseEndDate.setValue(null);
        bugHour.setValue(1);
        // A null total makes saveStudentReport treat the amount as 0 when no class was ever
        // priced.
        totalPrice.setText(null);
        unitPrice.setText(null);
        rewardRatio.setText("100");
    }

    @FXML
    public void selectDayClassButtonAction(ActionEvent event) {
        // Day classes are priced by date range, so the end date is shown and the hour spinner is
        // locked; handleCalDateAction fills the spinner with the count of duty days.
        teachMethod = 2;
        courseEndDate.setVisible(true);
        courseEndDateStr.setVisible(true);
        bugHourStr.setText("课程工作日：");
        // Assumes the label was given a graphic in the FXML; here it is hidden, and the other two
        // modes show it again.
        bugHourStr.getGraphic().setVisible(false);
        bugHour.setDisable(true);
        bugHour.setStyle("-fx-background-color: #FFFFFF;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #FFE5B4;");
        // Clears the form first and then reloads, so no course or class from the previous mode
        // stays selected against the new teachMethod.
        setDefault();
        setData();
    }

    @FXML
    public void selectCommonClassButtonAction(ActionEvent event) {
        // Common classes use the hour spinner and a single start date, so the end date is hidden
        // again and the spinner is unlocked.
        teachMethod = 1;
        courseEndDate.setVisible(false);
        courseEndDateStr.setVisible(false);
        bugHourStr.setText("试听课时：");
        bugHourStr.getGraphic().setVisible(true);
        bugHour.setDisable(false);
        teamClass.setStyle("-fx-base: #E4E4E4;");
        commonClass.setStyle("-fx-base: #FFE5B4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        setDefault();

        setData();
    }

    @FXML
    public void selectTeamClassButtonAction(ActionEvent event) {
        // Same layout as the common mode; teachMethod 0 also drops the student filter from class
        // queries.
        teachMethod = 0;
        courseEndDate.setVisible(false);
        courseEndDateStr.setVisible(false);
        bugHourStr.setText("试听课时：");
        bugHourStr.getGraphic().setVisible(true);
        bugHour.setDisable(false);
        teamClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        setDefault();

        setData();
    }

    @FXML
    public void handleCalDateAction(ActionEvent event) {
        // Needs both a course and a class before it calculates; with either date still empty it
        // does nothing and shows no warning.
        if (courseComboBox.getSelectionModel().getSelectedItem() == null) {

            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请先选择课程").showWarning();
            return;
        } else if (teacherCombobx.getSelectionModel().getSelectedItem() == null) {
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请先选择班级").showWarning();
            return;
        } else if (courseStartDate.getValue() != null && courseEndDate.getValue() != null) {

            Date beginDate = CalendarUtils.localDateToDate(courseStartDate.getValue());
            Date endDate = CalendarUtils.localDateToDate(courseEndDate.getValue());
            // Rejects a range whose end is earlier than its start; equal dates pass.
            if (endDate.before(beginDate)) {
                Dialogs.create()
                        .styleClass("cross-platform")
                        .masthead(null)
                        .title("提示")
                        .message("试听开始日期不能小于试听结束日期！").showWarning();
                return;
            }
            ClassVo classView = teacherCombobx.getSelectionModel().getSelectedItem();
            //核算课时
            bugHour.setValue(CalendarUtils.getDutyDays(beginDate, endDate));
            // Prints the computed duty-day count to the console.
            System.out.println(bugHour.getValue());
            // The charge comes from CalendarUtils.getMonthChargeByDay using the two dates, the
            // class unit price, the constant 22 and the class countNum.
            double money = CalendarUtils.getMonthChargeByDay(beginDate, endDate, classView.getUnitPrice(), 22, classView.getCountNum());
            totalPrice.setText(NumberFormatUtils.FORMAT_TWOPOINT.format(money) + "");
        }

    }

    /*选择班级名称设置单价与总价*/
    @FXML
    public void selectedTeachClass(ActionEvent actionEvent) {
        // Called from the class combo and from the bugHour listener, so it must handle a missing
        // selection; with none selected the labels keep their old values.
        ClassVo classView = teacherCombobx.getSelectionModel().getSelectedItem();
        if (classView != null) {
            // Day classes label the unit price as a monthly amount; the other modes show the bare
            // number.
            if (teachMethod == 2) {
                unitPrice.setText(DoubleMathUtil.keepTwoAfterPoint(classView.getUnitPrice(), 2) + "/月");
            } else {
                unitPrice.setText(DoubleMathUtil.keepTwoAfterPoint(classView.getUnitPrice(), 2) + "");
            }
            // For example, a unit price of 50 and 3 hours gives a price of 150, which becomes the
            // total label after rounding to two places.
            double price = classView.getUnitPrice() * bugHour.getValue(); // 总价＝课时＊单价
            // A valid day-class range replaces the hours formula with the monthly charge by day,
            // so changing the hour count does not alter a day-class total once the dates are set.
            if (teachMethod == 2 && courseStartDate.getValue() != null && courseEndDate.getValue() != null
                    && !courseEndDate.getValue().isBefore(courseStartDate.getValue())) {
                price = CalendarUtils.getMonthChargeByDay(CalendarUtils.localDateToDate(courseStartDate.getValue()),
                        CalendarUtils.localDateToDate(courseEndDate.getValue()), classView.getUnitPrice(), 22, classView.getCountNum());
            }
            totalPrice.setText(DoubleMathUtil.keepTwoAfterPoint(price, 2) + "");
        }
    }

    @FXML
    public void handleSaveButtonAction(ActionEvent actionEvent) {
        ClassVo classView = teacherCombobx.getSelectionModel().getSelectedItem();

        // The registered validators must all pass; otherwise the click does nothing more, and the
        // decorations show which fields are missing.
        if (!validationSupport.isInvalid()) {
            //判断试听开始日期必须大于等于当前日期
            if (courseStartDate.getValue().isBefore(LocalDate.now())) {
                Dialogs.create()
                        .styleClass("cross-platform")
                        .masthead(null)
                        .title("提示")
                        .message("开始试听日期必须大于等于当前日期！")
                        .showWarning();
                return;
            }
            // The end date is optional outside day mode, so the order check runs only when both
            // dates are present.
            if (courseStartDate.getValue() != null && courseEndDate.getValue() != null) {

                Date beginDate = CalendarUtils.localDateToDate(courseStartDate.getValue());
                Date endDate = CalendarUtils.localDateToDate(courseEndDate.getValue());
                if (endDate.before(beginDate)) {
                    Dialogs.create()
                            .styleClass("cross-platform")
                            .masthead(null)
                            .title("提示")
                            .message("试听开始日期不能小于试听结束日期！").showWarning();
                    return;
                }
            }
            // Checks the ratio even though a validator covers it, since that validator only tests
            // for emptiness; whether the text is numeric is checked later in saveStudentReport.
            if (rewardRatio.getText() == null || rewardRatio.getText().isEmpty()) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                        .message("老师课酬比例不能为空.").showWarning();
                return;
            } else if (teachMethod == 2 && null == courseEndDate.getValue()) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                        .message("试听结束日期不能为空").showWarning();
                return;
            } else if (teachMethod != 2 && null == bugHour.getValue()) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                        .message("试听课时不能为空").showWarning();
                return;
            }
            // The confirm dialog returns the chosen action, and equals compares it with this
            // instance to tell confirm from cancel or closing the dialog.
            Action act = new DialogAction("确定");
            Action action = Dialogs.create().styleClass("cross-platform")
                    .masthead(null).title("提示")
                    .message("确定要给 " + student.getStudentName() + " 试听" + classView.getClassName() + "班级 "+bugHour.getValue()+"课时数量吗？")
                    .actions(act, new DialogAction("取消"))
                    .showConfirm();
            if (action.equals(act)) {
                // Disabled before the request so a second click cannot send the report twice; only
                // a FAIL result or a bad ratio turns it back on.
                submitBtn.setDisable(true);
                saveStudentReport(classView);
            }
        }
    }

    /**
     * Copies the form into one StudentReport with the trial consume type and no receipts, then
     * hands it to saveStudentReportList; a reward ratio that fails to parse stops the save with a
     * warning.
     */
    private void saveStudentReport(ClassVo classView) {
        double money = 0D;
        // Removes commas before parsing, so a total of "1,234.50" becomes 1234.5; a null total,
        // left by setDefault, saves 0.
        if (null != totalPrice.getText()) {
            money = Double.parseDouble(totalPrice.getText().replaceAll(",", ""));
        }
        StudentReport studentReport = new StudentReport();
        studentReport.setStudentId(student.getStudentId());
        studentReport.setClassId(classView.getClassId());
        studentReport.setReportDate(CalendarUtils.localDateToDate(LocalDate.now()));
        studentReport.setBeginDate(CalendarUtils.localDateToDate(courseStartDate.getValue()));
        // The end date is passed through even when it is empty, which happens outside day mode.
        studentReport.setEndDate(CalendarUtils.localDateToDate(courseEndDate.getValue()));
        studentReport.setHourPrice(0D);
        studentReport.setBugHour(bugHour.getValue());
        // Rest hours start equal to the bought hours because none of the trial has been used yet.
        studentReport.setRestHour(bugHour.getValue());
        studentReport.setHourType(1);   // 收费
        studentReport.setConsumeType(4); // 4.为试听
        studentReport.setDeductMethod(classView.getDeductMethod()); // 扣费方式
        studentReport.setReceivableFee(money); // 应缴费 = 总价格
        studentReport.setReceiptsFee(0D); // 实收费用
        // The empty-ratio branch falls back to 100, the same default that initialize and
        // setDefault put in the field.
        if (null != rewardRatio.getText() && !"".equals(rewardRatio.getText())) {
            try {
                studentReport.setRewardRatio(Double.valueOf(rewardRatio.getText().trim())); // 老师课酬比例
            } catch (NumberFormatException e) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                        .message("老师课酬比例格式不正确").showWarning();
                submitBtn.setDisable(false);
                return;
            }
        } else {
            studentReport.setRewardRatio(100D);
        }
        studentReport.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
        studentReport.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
        studentReport.setRemark(remark.getText());
        // The remaining fields record who entered the report and when, plus the remark and minimum
        // wage as shown on screen.
        studentReport.setEnabled(0);
        studentReport.setCreateDate(new Date());
        studentReport.setMinimumWage(minimumWage.getValue());
        saveStudentReportList(studentReport);
    }

    /**
     * <p>报读保存</p>
     */
    public void saveStudentReportList(final StudentReport studentReport) {
        // The service accepts a list, so the single report is wrapped in a one-element list;
        // call's result is then handed to finished, which updates the dialog.
        final List<StudentReport> studentReportList = new ArrayList<StudentReport>();
        studentReportList.add(studentReport);
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentReport>>() {
            @Override
            protected ExecuteResult<StudentReport> call() {
                ExecuteResult<StudentReport> result = httpService.addStudentReportByList(studentReportList, null);
                return result;
            }

            @Override
            protected void finished(ExecuteResult<StudentReport> studentExecuteResult) {
                // The failure text depends on the mode: for teachMethod 0 it mentions the class
                // being full, for the others that the student already had a trial.
                String message = "试听失败，该学员已试听或已报读该班级的课程";
                if (teachMethod == 0) {
                    message = "试听失败，该班级名额已满或已报读该班级的课程！";
                }
                // showMessage is given both texts and the result code to show the outcome, before
                // this code acts on success or failure.
                showMessage(studentExecuteResult.getResultCode(), message, "试听班级成功");
                // On success the caller's handler runs first, and then closeDialogAll closes the
                // dialog.
                if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                    if (dialogActionHandler != null) {
                        dialogActionHandler.okCallback(null);
                    }
                    closeDialogAll();
                } else if (studentExecuteResult.getResultCode() == ResultCode.FAIL) {
                    submitBtn.setDisable(false);
                }
            }
        });
    }

}
