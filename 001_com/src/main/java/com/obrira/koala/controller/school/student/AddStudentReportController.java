/*
 * A JavaFX dialog controller that enrols one student in a class, optionally with a package
 * discount that adds a gift class, and saves the enrolment rows through the HTTP service. A static
 * showDialog loads the FXML, which runs initialize, then hands in the student (and optionally an
 * order id and callback). After that, the user's choices drive the form: the teaching-mode buttons
 * reload courses, choosing a course loads its classes and packages, and choosing a class applies
 * its deduction method and prices. Listeners on the fee spinner, hour spinner and discount field
 * keep the receivable fee, received fee, discount percent and funds check in step. On save the
 * form is validated, a confirmation is shown, StudentReport rows are built and posted on a worker
 * task, and the dialog closes or the linked order's status is updated.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.core.util.CalendarUtils;
import com.obrira.core.util.NumberFormatUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.IntegerSpinner;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogBorderPane;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.Discount;
import com.obrira.koala.entity.KoclaOrderInfo;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.entity.StudentWallet;
import com.obrira.koala.entity.VersionInfo;
import com.obrira.koala.entity.meta.ClassState;
import com.obrira.koala.entity.meta.DeductMethodEnum;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.util.KoclaInterfaceUtil;
import com.obrira.koala.view.ClassView;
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
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most labels and spinners double as state: later steps read back numbers from label text
 * (receivableFee, discountCoursePrice) and from receiptsFeeText's warning, so the exact text
 * written into them matters.
 */
public class AddStudentReportController extends DialogController implements Initializable {

    /**
     * Holds the required-field validators registered in initialize; validateForm asks it first, so
     * later checks can assume those controls are filled.
     */
    private ValidationSupport validationSupport = new ValidationSupport();

    @FXML
    private DialogBorderPane addStudentReportDialog;
    @FXML
    private GridPane gridPane;
    @FXML
    private ToggleButton commonClass;
    @FXML
    private ToggleButton dayClass;
    @FXML
    private ToggleButton teamClass;
    @FXML
    private ComboBox<Course> courseComboBox;
    @FXML
    private Label discountStr;
    @FXML
    private ComboBox<Discount> discountComboBox;
    @FXML
    private ComboBox<ClassVo> teacherCombobx;
    @FXML
    private Label unitPrice;
    @FXML
    private Label courseHour;
    @FXML
    private DatePicker courseStartDate;
    @FXML
    private DatePicker courseEndDate;
    @FXML
    private Label courseEndDateStr;
    @FXML
    private IntegerSpinner bugHour;
    @FXML
    private Label bugHourStr;
    @FXML
    private Label receivableFee;
    @FXML
    private Label receivableFeeStr;
    @FXML
    private Label balance;
    @FXML
    private Label overdraftUsable;
    @FXML
    private Label receiptsFeeStr;
    @FXML
    private DoubleSpinner receiptsFee;
    @FXML
    private Label receiptsFeeText;
    @FXML
    private Label preFee;
    @FXML
    private DoubleSpinner beginMoney;
    @FXML
    private Label beginMonth;
    @FXML
    private DoubleSpinner endMoney;
    @FXML
    private TextField discount;
    @FXML
    private Label endMonth;
    @FXML
    private TextField rewardRatio;
    @FXML
    private Label ratioStr;
    @FXML
    private ComboBox<String> testResult;
    @FXML
    private TextArea testContent;
    @FXML
    private Label testContentNum;
    @FXML
    private TextArea remark;
    @FXML
    private Label remarkNum;
    @FXML
    private VBox discountVBox;
    @FXML
    private GridPane discountGrid;
    @FXML
    private Label discountCourse;
    @FXML
    private ComboBox<ClassView> discountClassComboBox;
    @FXML
    private DatePicker discountBeginDate;
    @FXML
    private Label discountNum;
    @FXML
    private Label discountPrice;
    @FXML
    private Label discountHuiPrice;
    @FXML
    private Label discountCoursePrice;
    @FXML
    private Label discountAllPrice;
    @FXML
    private Button submitBtn;
    @FXML
    private Label deductMethodLab;
    @FXML
    private DoubleSpinner minimumWage;
    @FXML
    private Label minimumWageTex;

    /**
     * 0 for the team button (the default, selected in initialize), 1 for the common button, 2 for
     * the day-class button; it picks the course query, adds the student id to the class query when
     * non-zero, and switches pricing to the date-range path when 2.
     */
    private Integer teachMethod = 0; //上课方式
    private Student student;
    /**
     * Filled only by updateOrderStatus from a successful result.
     */
    private KoclaOrderInfo koclaOrderInfo;
    /**
     * Set by setMouseClick; while true, the received-fee listener leaves the discount field alone,
     * so text the user is typing there is not overwritten by the value it produced.
     */
    private boolean isDiscountInput = false;
    /**
     * True while setDefault and the 多科强化班 button put the dates back. The course is cleared by
     * then, and handleCalDateAction is not to ask for one.
     */
    private boolean resettingDates = false;
    /**
     * 0 means no linked order; any other value makes a successful save go on to updateOrderStatus.
     */
    private int orderId;

    /**
     * Captured once when the controller is created, and used as the default start and end date.
     */
    LocalDate localDate = LocalDate.now();
    /**
     * Loaded in initialize and read by every selectedDeductMethod call, which enables or disables
     * the pay-ratio controls by its formula model.
     */
    VersionInfo versionInfo = null;


    /**
     * Runs inside FXMLLoader.load, before showDialog has passed a student, so nothing here can
     * depend on the student's data yet.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // The three mode buttons share one group so only one stays pressed; their colours are set
        // by hand in each button handler.
        ToggleGroup toggleGroup = new ToggleGroup();
        teamClass.setToggleGroup(toggleGroup);
        teamClass.setSelected(true);
        commonClass.setToggleGroup(toggleGroup);
        dayClass.setToggleGroup(toggleGroup);

        // Fetched synchronously before selectedDeductMethod is first called, because that method
        // dereferences versionInfo.
        versionInfo = RestFactory.getInstance().getHttpService().getNewVersionPost(new VersionInfo());

        ratioStr.setText("老师课酬比例(%)：");
        testResult.getItems().addAll("A", "B", "C");

        bugHour.setMin(1);
        bugHour.setValue(1);
        beginMonth.setDisable(true);
        beginMoney.setDisable(true);
        endMoney.setDisable(true);
        endMonth.setDisable(true);
        courseEndDate.setDisable(true);
        courseEndDateStr.setDisable(true);
        dayClass.setStyle("-fx-base: #E4E4E4;");
        teamClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");

        // Empty-value validators on the seven inputs; the CSS decorator marks an empty control,
        // and redecorate applies the marks straight away.
        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        validationSupport.registerValidator(courseComboBox, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(teacherCombobx, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(courseStartDate, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(bugHour, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(receiptsFee, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(rewardRatio, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(discount, Validator.createEmptyValidator("必填项"));
        validationSupport.redecorate();

        // Called before the received-fee listener is added, so the resets it makes to the spinners
        // do not run that listener.
        selectedDeductMethod(DeductMethodEnum.BBKF.getDeductMethod());

        //考核内容
        testContent.setWrapText(true);
        testContentNum.setText("还可以输入：255 个字符");
        // Caps the test content at 255 characters by putting the old text back; that setText goes
        // through this listener again, which recomputes the counter from the restored text.
        testContent.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue.length() > 255) {
                    testContentNum.setText("还可以输入：0 个字符");
                    testContent.setText(oldValue);
                    return;
                }
                testContentNum.setText("还可以输入：" + (255 - newValue.length()) + " 个字符");
            }
        });

        //备注
        remark.setWrapText(true);
        remarkNum.setText("还可以输入：255 个字符");
        // Same 255-character cap and counter as the test content, for the remark.
        remark.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue.length() > 255) {
                    remarkNum.setText("还可以输入：0 个字符");
                    remark.setText(oldValue);
                    return;
                }
                remarkNum.setText("还可以输入：" + (255 - newValue.length()) + " 个字符");
            }
        });

        //实收课程费用
        receiptsFee.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                Discount bean = discountComboBox.getSelectionModel().getSelectedItem();
                Course course = courseComboBox.getSelectionModel().getSelectedItem();  //课程

                //套餐的总费
                if (null != bean && bean.getDiscountId() != -1) {
                    double price = Double.parseDouble(discountCoursePrice.getText());
                    double price2 = (double) receiptsFee.getValue();
                    discountAllPrice.setText(price2 + price + "");
                }

                // This reads student, which showDialog assigns only after the FXML load, so the
                // listener relies on the form not changing this value during initialize.
                StudentWallet sw = student.getStudentWallet();
                // When preFee is shown, it displays course unit price minus the received value
                // instead of running the funds check.
                if (preFee.isVisible() && null != course) {
                    preFee.setText(DoubleMathUtil.keepTwoAfterPoint(DoubleMathUtil.sub(course.getUnitPrice(), newValue.doubleValue()), 2));
                } else if (null == sw || newValue > sw.getBalance() + sw.getOverdraftUsable()) {
                    receiptsFeeText.setText("可用金额不足");
                    submitBtn.setDisable(true);
                } else {
                    receiptsFeeText.setText("");
                    submitBtn.setDisable(false);
                }

                // The percent is only written back when a class is chosen, because only then has
                // receivableFee been priced.
                ClassVo classVo = teacherCombobx.getSelectionModel().getSelectedItem();
                if (classVo != null && !isDiscountInput) {
                    // Percent = received / receivable * 100 to two places; commas are stripped
                    // because receivableFee may hold a grouped number, e.g. 960 over "1,200.00"
                    // gives 80.
                    double discountValue = DoubleMathUtil.mul(DoubleMathUtil.div(newValue.doubleValue(), Double.parseDouble(receivableFee.getText().replaceAll(",", ""))), 100, 2);
                    // Whole percents are shown without a fraction (80 rather than 80.0); end moves
                    // the caret past the new text.
                    if (discountValue == (int) discountValue) {
                        discount.setText((int) discountValue + "");
                    } else {
                        discount.setText(discountValue + "");
                    }
                    discount.end();
                }
            }
        });

        //上课课时
        bugHour.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                changeUnitPriceAndCourseHourText();
            }
        });

        // setDefault resets the form and selectedDeductMethod to the by-hour layout, then courses
        // for the default mode 0 are loaded.
        setDefault();
        loadCourse();
    }


    /**
     * The list is emptied at once, and refilled when the worker returns; if the result is null or
     * empty, the combo stays empty and the class list is left as it was.
     */
    private void loadCourse() {
        courseComboBox.getItems().clear();
        ExecutorsUtils.getInstance().execute(new FxTask<List<Course>>() {
            @Override
            protected List<Course> call() {
                // Runs off the UI thread with the current teachMethod and school, so pressing
                // another mode button before it returns starts a second load.
                return httpService.getCourseByTeachMethod(teachMethod, SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<Course> courses) {
                if (null != courses && courses.size() > 0) {
                    courseComboBox.getItems().setAll(courses);
                    teacherCombobx.getItems().clear();
                }
            }
        });

    }

    /**
     * Shows the dialog for a student with no order or callback; any load failure is only printed.
     */
    public static void showDialog(Student student) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(AddStudentReportController.class.getResource("AddStudentReport.fxml"));
            BorderPane vBox = fxmlLoader.load();
            AddStudentReportController controller = (AddStudentReportController) fxmlLoader.getController();
            // initialize has already run by now, so setStudent's wallet fetch starts after the
            // form is built.
            controller.setStudent(student);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as the single-argument form, but orderId and the handler decide what a successful save
     * does next.
     */
    public static void showDialog(Student student, int orderId, DialogActionHandler actionHandler) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(AddStudentReportController.class.getResource("AddStudentReport.fxml"));
            BorderPane vBox = fxmlLoader.load();
            AddStudentReportController controller = (AddStudentReportController) fxmlLoader.getController();
            controller.setStudent(student);
            controller.setOrderId(orderId);
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    /**
     * Stores the passed student at once so the form has one before the fetch finishes, then
     * replaces it with the server copy, which carries the wallet.
     */
    public void setStudent(Student studentParam) {
        student = studentParam;
        ExecutorsUtils.getInstance().execute(new FxTask<Student>() {
            @Override
            protected Student call() {
                return httpService.getStudenByStudentId(studentParam.getStudentId());
            }

            @Override
            protected void finished(Student studentReturn) {
                student = studentReturn;
                if (null != student.getStudentWallet()) {
                    balance.setText(DoubleMathUtil.keepTwoAfterPoint(student.getStudentWallet().getBalance(), 2));
                    overdraftUsable.setText(DoubleMathUtil.keepTwoAfterPoint(student.getStudentWallet().getOverdraftUsable(), 2));
                } else {
                    balance.setText("请给学员建立学籍");
                }
            }
        });
    }

    /**
     * Also runs with a null item when setDefault clears the course; in that case it only clears
     * the class choice and zeroes the receivable fee.
     */
    @FXML
    public void selectedCourse(ActionEvent event) {
        Course courseView = courseComboBox.getSelectionModel().getSelectedItem();
        teacherCombobx.getSelectionModel().clearSelection();
        receivableFee.setText("0.00");
        if (courseView != null) {
            // The two loads run in parallel; each replaces its own combo when it returns.
            loadTeacherClass(courseView.getCourseId());
            loadDiscount(courseView.getCourseId());
        }
    }


    /**
     * The map keys are passed to the service exactly as spelled; classState "0" is sent as a
     * string.
     */
    private void loadTeacherClass(int courseId) {
        Map<String, Object> params = new HashMap();
        params.put("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId());
        params.put("couresId", courseId);
        params.put("classState", "0");
        // In modes 1 and 2, the student id is added so the query can take that student into
        // account.
        if (0 != teachMethod) {
            params.put("studnetId", student.getStudentId());
        }
        ExecutorsUtils.getInstance().execute(new FxTask<List<ClassVo>>() {
            @Override
            protected List<ClassVo> call() {
                return httpService.findTeacherClassByStudent(params);
            }

            @Override
            protected void finished(List<ClassVo> classVos) {
                // A null result becomes an empty list, so the combo is emptied rather than left
                // showing the previous course's classes.
                if (null == classVos) {
                    classVos = new ArrayList<>();
                }
                teacherCombobx.getItems().setAll(classVos);
            }
        });
    }

    /**
     * Builds the package list with a leading "无套餐方式" entry whose id -1 every package check in this
     * class treats as no package.
     */
    private void loadDiscount(int courseId) {
        ExecutorsUtils.getInstance().execute(new FxTask<List<Discount>>() {
            @Override
            protected List<Discount> call() {
                return httpService.getEnabledDiscount(courseId);
            }

            @Override
            protected void finished(List<Discount> discounts) {
                try {
                    discountComboBox.getItems().clear();
                    Discount c = new Discount();
                    c.setDiscountName("无套餐方式");
                    c.setDiscountId(-1);
                    if (null == discounts) {
                        discounts = new ArrayList<>();
                    }
                    // Putting the sentinel first means index 0 is always the no-package choice,
                    // even when the service returns nothing.
                    discounts.add(0, c);

                    if (null != discounts && discounts.size() > 0) {
                        discountComboBox.getItems().setAll(discounts);
                        // Selecting in code changes the combo's value, so JavaFX fires its action
                        // and selectedDiscount resets the package area for the sentinel.
                        discountComboBox.getSelectionModel().select(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Puts every input back to its starting state; it is shared by initialize and all three mode
     * buttons.
     */
    private void setDefault(){
        // Setting the combos to null fires their actions too; selectedCourse then clears the class
        // choice, while the package and class handlers do nothing on null.
        courseComboBox.getSelectionModel().select(null);
        teacherCombobx.getSelectionModel().select(null);
        discountComboBox.getSelectionModel().select(null);
        resettingDates = true;
        courseStartDate.setValue(localDate);
        courseEndDate.setValue(null);
        resettingDates = false;
        // 650 is the height without the package area; selectedDiscount grows it to 830 when a real
        // package is chosen.
        addStudentReportDialog.setPrefHeight(650);
        addStudentReportDialog.setMaxHeight(650);
        rewardRatio.setText("100");
        testContent.setText("");
        unitPrice.setText("0.00");
        courseHour.setText("0");
        rewardRatio.setText("100");

        // Hours go back to 0 and are re-enabled; the day-class handler disables them again
        // afterwards.
        bugHour.setValue(0);
        bugHour.setDisable(false);
        bugHourStr.setDisable(false);

        receivableFee.setText("0.00");
        receivableFee.setDisable(false);
        receivableFeeStr.setDisable(false);

        receiptsFee.setValue(0.0);
        discountStr.setDisable(false);
        discountComboBox.setDisable(false);
        receiptsFeeText.setText("");
        receiptsFeeText.setTextFill(Paint.valueOf("#e10e0e"));
        preFee.setVisible(false);

        // Ends on the by-hour layout (method 1) regardless of the class that was chosen before.
        selectedDeductMethod(1);
    }

    /**
     * setDefault runs before teachMethod becomes 2, so its selectedDeductMethod call does not lock
     * the hours; the locking is done here explicitly instead.
     */
    @FXML
    public void selectDayClassButtonAction(ActionEvent event) {
        setDefault();
        teachMethod = 2;
        beginMonth.setDisable(false);
        beginMoney.setDisable(false);
        endMoney.setDisable(false);

        endMonth.setDisable(false);
        courseEndDate.setDisable(false);
        courseEndDateStr.setDisable(false);
        // The end date starts equal to today, under the same guard as setDefault, so no course
        // prompt appears before a course exists.
        resettingDates = true;
        courseEndDate.setValue(localDate);
        resettingDates = false;

        bugHourStr.setText("课程工作日：");
        // In this mode, the hours hold working days that handleCalDateAction computes from the
        // dates, so the user cannot edit them.
        bugHourStr.setDisable(true);
        bugHour.setDisable(true);
        bugHour.setStyle("-fx-background-color: #FFFFFF;");

        teamClass.setStyle("-fx-base: #E4E4E4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #FFE5B4;");
        loadCourse();
    }


    /**
     * Unlike the day-class button, teachMethod is set before setDefault, so its
     * selectedDeductMethod call already sees mode 1.
     */
    @FXML
    public void selectCommonClassButtonAction(ActionEvent event) {
        teachMethod = 1;
        beginMonth.setDisable(true);
        beginMoney.setDisable(true);
        endMoney.setDisable(true);
        endMonth.setDisable(true);
        courseEndDate.setDisable(true);
        courseEndDateStr.setDisable(true);

        bugHourStr.setText("购买课时：");
        bugHour.setDisable(false);

        teamClass.setStyle("-fx-base: #E4E4E4;");
        commonClass.setStyle("-fx-base: #FFE5B4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        // setDefault runs after the text and disable changes above and resets the fee fields, then
        // courses are reloaded for mode 1.
        setDefault();
        loadCourse();
    }


    @FXML
    public void selectTeamClassButtonAction(ActionEvent event) {
        // Mode 0 is the same layout as mode 1, with a different course and class query.
        teachMethod = 0;
        beginMonth.setDisable(true);
        beginMoney.setDisable(true);
        endMoney.setDisable(true);
        endMonth.setDisable(true);
        courseEndDate.setDisable(true);
        courseEndDateStr.setDisable(true);

        bugHourStr.setText("购买课时：");
        bugHour.setDisable(false);

        teamClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        setDefault();
        loadCourse();
    }


    /**
     * Reprices a day-class range when either date picker changes; it needs a course and a class
     * first, because the charge uses the class's price and count.
     */
    @FXML
    public void handleCalDateAction(ActionEvent event) {
        if (resettingDates) {
            return;
        }
        if (courseComboBox.getSelectionModel().getSelectedItem() == null) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请先选择课程").showWarning();
            return;
        }
        if (teacherCombobx.getSelectionModel().getSelectedItem() == null) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请先选择班级").showWarning();
            return;
        }
        // Nothing is computed until both dates are set, so picking only the start date leaves the
        // fee as it was.
        if (courseStartDate.getValue() != null && courseEndDate.getValue() != null) {
            Date beginDate = CalendarUtils.localDateToDate(courseStartDate.getValue());
            Date endDate = CalendarUtils.localDateToDate(courseEndDate.getValue());

            if (endDate.before(beginDate)) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                        .message("上课开始日期不能小于上课结束日期！")
                        .showWarning();
                return;
            }
            // With a one-month range, the first- and last-month amount spinners stay disabled;
            // otherwise each label is given the month number of its date.
            int countMonth = CalendarUtils.calculateMonthBetweenDate(beginDate, endDate);
            if (countMonth == 1) {
                beginMoney.setDisable(true);
                endMoney.setDisable(true);
                beginMonth.setText("其中首月实收(￥):");
                endMonth.setText("其中末月实收(￥):");
            } else {
                beginMoney.setDisable(false);
                endMoney.setDisable(false);
                beginMonth.setText("其中" + CalendarUtils.getMonthByDate(beginDate) + "月实收(￥):");
                endMonth.setText("其中" + CalendarUtils.getMonthByDate(endDate) + "月实收(￥):");

            }
            //计算工作日
            ClassVo classVo = teacherCombobx.getSelectionModel().getSelectedItem();
            // Setting the hours runs the hours listener, which reprices through
            // changeUnitPriceAndCourseHourText; the next line then overwrites receivableFee with
            // this range's charge.
            bugHour.setValue(CalendarUtils.getDutyDays(beginDate, endDate));
            //界面显示月费
            double money = CalendarUtils.getMonthChargeByDay(beginDate, endDate, classVo.getUnitPrice(), 22, classVo.getCountNum());
            receivableFee.setText(NumberFormatUtils.FORMAT_TWOPOINT.format(money) + "");
        }
    }

    /**
     * The curriculum lookup runs synchronously on the UI thread and only drives a three-second
     * notice when nothing unconsumed is scheduled; the enrolment can still go ahead.
     */
    @FXML
    public void selectedTeachClass(ActionEvent actionEvent) {
        ClassVo classVo = teacherCombobx.getSelectionModel().getSelectedItem();
        if (classVo != null) {
            List<Curriculum> list = RestFactory.getInstance().getHttpService().getUnConsumedCurriculumnByClassId(classVo.getClassId());
            if (list.size() == 0) {
                Notifications.create().title("提示").text("班级未排课或已消耗完，请给班级及时排课!").hideAfter(Duration.seconds(3)).position(Pos.TOP_RIGHT).onAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                    }
                }).showInformation();
            }
            // Applying the class's deduction method first zeroes the hours and fees, and only then
            // is the price recomputed, so a class switch never keeps the previous class's amounts.
            selectedDeductMethod(classVo.getDeductMethod());
            changeUnitPriceAndCourseHourText();
        }
    }

    /**
     * 单价和课时
     */
    private void changeUnitPriceAndCourseHourText() {
        // Writes the unit price label and the receivable fee for the chosen class; with no class
        // selected, it changes nothing.
        ClassVo classVo = teacherCombobx.getSelectionModel().getSelectedItem();
        Course course = courseComboBox.getSelectionModel().getSelectedItem();  //课程
        double price = 0;
        if (classVo != null) {
            // Day class: the date-range charge uses the course unit price, times the current
            // hours, while the label shows the class price per month.
            if(teachMethod==2){
                //界面显示月费
                Date beginDate = CalendarUtils.localDateToDate(courseStartDate.getValue());
                Date endDate = CalendarUtils.localDateToDate(courseEndDate.getValue());
                double money = CalendarUtils.getMonthChargeByDay(beginDate, endDate, course.getUnitPrice(), 22, classVo.getCountNum());
                price = DoubleMathUtil.mul(money, bugHour.getValue());
                unitPrice.setText(DoubleMathUtil.keepTwoAfterPoint(classVo.getUnitPrice(), 2) + "/月");
            }else{
                unitPrice.setText(DoubleMathUtil.keepTwoAfterPoint(classVo.getUnitPrice(), 2) + "");
                courseHour.setText(course.getCourseMinute() + " 分钟");
                // Other modes: receivable = class price * hours, e.g. 120 * 10 gives "1200.00";
                // the course's minutes are also shown.
                price = classVo.getUnitPrice() * (int) bugHour.getValue();
            }
            receivableFee.setText(DoubleMathUtil.keepTwoAfterPoint(price, 2) + "");
        }
    }

    /**
     * For a real package, it loads the gift course's recruiting classes, enlarges the dialog and
     * fills the gift labels; the sentinel clears them again.
     */
    @FXML
    private void selectedDiscount(ActionEvent event) {
        Discount bean = discountComboBox.getSelectionModel().getSelectedItem();
        if (bean != null) {
            if (bean.getDiscountId() != -1) {
                discountClassComboBox.getItems().clear();

                // The class list for the gift course is fetched on a worker, and replaces the
                // combo's items when it returns.
                ExecutorsUtils.getInstance().execute(new FxTask<List<ClassView>>() {
                    @Override
                    protected List<ClassView> call() {
                        return httpService.getClassViewsBySchoolIdAndClassStateAndCourseId(SchoolLauncher.getInstance().getSchool().getSchoolId(), ClassState.RECRUIT, bean.getSecondCourse().getCourseId());
                    }

                    @Override
                    protected void finished(List<ClassView> classViews) {
                        discountClassComboBox.getItems().setAll(classViews);
                    }
                });

                addStudentReportDialog.setPrefHeight(830);
                addStudentReportDialog.setMaxHeight(830);

                discountCourse.setText(bean.getSecondCourseName()); //课程名称
                discountNum.setText(bean.getGiveCount() + ""); //赠送课时
                discountPrice.setText(bean.getUnitPrice() + "");   //单价
                discountHuiPrice.setText(bean.getDiscountPrice() + ""); //优惠金额
                // Gift course fee = gift hours * package price, e.g. 10 * 50.0 gives "500.0"; the
                // save and the total both parse this label.
                discountCoursePrice.setText(bean.getGiveCount() * bean.getDiscountPrice() + ""); //课程费用

            } else {
                addStudentReportDialog.setPrefHeight(400);
                addStudentReportDialog.setMaxHeight(650);
                discountClassComboBox.getItems().clear();
                discountBeginDate.setValue(null);
                // The package's gift row goes too, its fee back to the resting "0": the save adds
                // the fee only when it holds more than one character, and 计算总费用 adds 0.
                discountCourse.setText("");
                discountNum.setText("");
                discountPrice.setText("");
                discountHuiPrice.setText("");
                discountCoursePrice.setText("0");
                discountAllPrice.setText("");
            }
        }
    }

    /**
     * Checks the day-class date order, builds the confirmation total, validates, and on
     * confirmation posts one or two StudentReport rows.
     */
    @FXML
    public void handleSaveButtonAction(ActionEvent actionEvent) {
        // This repeats handleCalDateAction's date-order check, because the dates can be edited
        // after the last pricing run.
        if (teachMethod != null && teachMethod == 2 && courseStartDate.getValue() != null && courseEndDate.getValue() != null) {
            Date beginDate = CalendarUtils.localDateToDate(courseStartDate.getValue());
            Date endDate = CalendarUtils.localDateToDate(courseEndDate.getValue());
            if (endDate.before(beginDate)) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                        .message("上课开始日期不能小于上课结束日期！")
                        .showWarning();
                return;
            }
        }
        ClassVo classVo = teacherCombobx.getSelectionModel().getSelectedItem();
        Discount discount = discountComboBox.getSelectionModel().getSelectedItem();

        List<StudentReport> studentReportList = new ArrayList<StudentReport>();
        // The confirmation amount starts from the received spinner; with 960 and a package fee
        // "500.0", the dialog names 1460.00.
        double receivableFee = (double) receiptsFee.getValue();
        if (discountCoursePrice.getText().length() > 1) {
            receivableFee = DoubleMathUtil.add(receivableFee, Double.valueOf(discountCoursePrice.getText()));
        }
        // Nothing is shown or saved unless every check passes; each failing check shows its own
        // warning.
        if (validateForm(classVo, discount)) {
            StringBuffer messge = new StringBuffer("");
            // Method 1 asks to confirm a total received amount; any other method presents the
            // value as a per-hour price for the named class.
            if (1 == classVo.getDeductMethod()) {
                messge.append("确定实收 ").append(student.getStudentName()).append(" 报班费用").append(DoubleMathUtil.keepTwoAfterPoint(receivableFee, 2)).append("元吗？");
            } else {
                messge.append("确定以课时单价： ").append(DoubleMathUtil.keepTwoAfterPoint(receivableFee, 2)).append("元为 ").append(student.getStudentName())
                        .append(" 报读 ").append(classVo.getClassName()).append("吗？");
            }

            Action act = new DialogAction("确定");
            Action action = Dialogs.create().styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message(messge.toString())
                    .actions(act, new DialogAction("取消")).showConfirm();
            if (action.equals(act)) {
                // Submit is disabled before the rows are built, and SaveStudentClass re-enables it
                // only on a FAIL result.
                submitBtn.setDisable(true);
                StudentReport studentReport = getStudentReportInfo(new StudentReport(), classVo);
                // A gift row is added only for a real package with gift hours above zero; it goes
                // into the list before the main row, and the main row records the package id.
                if (null != discount && -1 != discount.getDiscountId() && 0 < discount.getGiveCount()) {
                    studentReport.setDiscountId(discount.getDiscountId() + "");
                    studentReportList.add(getDiscountClassInfo(discount));
                }
                studentReportList.add(studentReport);
                SaveStudentClass(studentReportList);

            }
        }
    }

    /**
     * Maps the form onto a StudentReport for the main class; for deduction method 2, the spinner
     * value is treated as an hourly price instead of a total.
     */
    private StudentReport getStudentReportInfo(StudentReport studentReport, ClassVo classVo) {
        int bugHourValue = (int) bugHour.getValue();
        // Hourly price = received / hours to two places, with 0 when no hours are bought, avoiding
        // a division by zero.
        double hourPriceValue = 0 == bugHourValue ? 0 : DoubleMathUtil.div((double) receiptsFee.getValue(), bugHourValue, 2);
        double receiptsFeeValue = (double) receiptsFee.getValue();
        StudentWallet sw = student.getStudentWallet();
        double availableFund = DoubleMathUtil.add(sw.getBalance(), sw.getOverdraftUsable());
        if (2 == classVo.getDeductMethod()) {
            // Method 2 buys as many whole hours as the wallet balance covers: balance 1000 at
            // price 120 gives 8 hours and 960 received; validation has already rejected a price of
            // 0 or less.
            bugHourValue = (int) (student.getStudentWallet().getBalance() / receiptsFeeValue);
            hourPriceValue = (double) receiptsFee.getValue();
            receiptsFeeValue = DoubleMathUtil.mul(bugHourValue, hourPriceValue, 2);
        }
        studentReport.setStudentId(student.getStudentId());
        studentReport.setClassId(classVo.getClassId());
        studentReport.setReportDate(CalendarUtils.localDateToDate(LocalDate.now()));
        studentReport.setBeginDate(CalendarUtils.localDateToDate(courseStartDate.getValue()));
        studentReport.setEndDate(CalendarUtils.localDateToDate(courseEndDate.getValue()));
        studentReport.setBugHour(bugHourValue);
        studentReport.setHourPrice(hourPriceValue);
        studentReport.setRestHour(bugHourValue);
        studentReport.setHourType(0); //类型
        studentReport.setConsumeType(1); //消耗类型
        studentReport.setDeductMethod(classVo.getDeductMethod()); //扣费方式

        // Receivable always uses the spinner's hours times the class price, even when method 2 has
        // derived a different hour count above.
        studentReport.setReceivableFee(DoubleMathUtil.mul(classVo.getUnitPrice(), (int) bugHour.getValue())); //应收费用
        studentReport.setReceiptsFee(receiptsFeeValue); //实收费用
        studentReport.setRewardRatio(Double.valueOf(rewardRatio.getText().trim())); //课酬比例(%)：
        studentReport.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
        studentReport.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
        studentReport.setCreateDate(new Date());
        studentReport.setRemark(remark.getText());
        studentReport.setEnabled(0);
        studentReport.setTestContent(testContent.getText());
        studentReport.setTestResult(testResult.getValue());
        studentReport.setCreateDate(new Date());
        // The discount field is a required validator input, so it has text by the time this parse
        // runs after validateForm.
        studentReport.setDiscount(Double.parseDouble(discount.getText()));
        studentReport.setMinimumWage(minimumWage.getValue());

        return studentReport;
    }

    /**
     * 套餐赠送的班级
     */
    private StudentReport getDiscountClassInfo(Discount discount) {
        // Relies on validationDiscountForm having required a gift class and start date, which is
        // checked before any row is built.
        ClassView classView = discountClassComboBox.getSelectionModel().getSelectedItem();
        Integer classId = classView.getClassId();

        StudentReport studentReport = new StudentReport();
        studentReport.setStudentId(student.getStudentId());
        studentReport.setClassId(classId);
        studentReport.setReportDate(CalendarUtils.localDateToDate(LocalDate.now()));
        studentReport.setReportDate(CalendarUtils.localDateToDate(LocalDate.now()));
        studentReport.setBeginDate(CalendarUtils.localDateToDate(discountBeginDate.getValue()));

        studentReport.setBugHour(discount.getGiveCount());
        studentReport.setHourPrice(discount.getDiscountPrice());
        studentReport.setRestHour(discount.getGiveCount());
        studentReport.setHourType(0); //类型
        studentReport.setConsumeType(1); //消耗类型

        studentReport.setDeductMethod(classView.getDeductMethod());
        // Received for the gift row is the package course fee label, and receivable is list price
        // times gift hours, e.g. 10 * 80 = 800 against a received 500.
        studentReport.setReceiptsFee(Double.parseDouble(discountCoursePrice.getText()));  //赠送课时的优惠总金额
        studentReport.setReceivableFee(DoubleMathUtil.mul(discount.getUnitPrice(), discount.getGiveCount()));  //赠送课程的课时单价 * 赠送课时数
        studentReport.setRewardRatio(100d);
        studentReport.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
        studentReport.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
        studentReport.setCreateDate(new Date());
        studentReport.setUpdateDate(new Date());
        // The remark names the main class chosen in the class combo, linking the gift row to it.
        studentReport.setRemark("报读:" + teacherCombobx.getSelectionModel().getSelectedItem().getClassName() + "赠送套餐");

        studentReport.setDiscount(Double.parseDouble(this.discount.getText()));
        studentReport.setMinimumWage(minimumWage.getValue());
        return studentReport;
    }


    /**
     * Posts all rows in one call, with an empty second list, on a worker task that is given the
     * submit button.
     */
    private void SaveStudentClass(List<StudentReport> studentReportList) {
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentReport>>(submitBtn) {
            @Override
            protected ExecuteResult<StudentReport> call() {
                super.call();
                return httpService.addStudentReportByList(studentReportList, new ArrayList<>());
            }

            @Override
            protected void finished(ExecuteResult<StudentReport> studentExecuteResult) {
                showMessage(studentExecuteResult.getResultCode(), "报读班级失败，此班级座位已满或此学员已报读此班级", "报读班级成功");
                // On success the handler is first called with null; then a linked order is
                // updated, which closes the dialog and calls the handler again with the order,
                // while without an order the dialog just closes.
                if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                    if (dialogActionHandler != null) {
                        dialogActionHandler.okCallback(null);
                    }
                    if (orderId != 0) {
                        updateOrderStatus();
                    } else {
                        closeDialogAll();
                    }

                } else if (studentExecuteResult.getResultCode() == ResultCode.FAIL) {
                    submitBtn.setDisable(false);
                }
            }
        });
    }

    /**
     * Registers the student's account with the external service first, and saves the rows only
     * when the reply's code is "0".
     */
    public void saveStudentReportList(List<StudentReport> studentReportList) {
        Map<String, String> params = new HashMap<>();
        params.put("userName", student.getKoclaAccount());
        params.put("phone", student.getGuardContact1());
        params.put("classesId", "8a2100d14f6abd15014f6e0d5cdc0e21");
        params.put("modifyTime", CalendarUtils.formatDateTime(new Date()));
        // The classesId value is a fixed string sent as given; the reply must hold a "code" key,
        // or the JSONException branch shows a retry notice.
        JSONObject json = KoclaInterfaceUtil.recordERP(params);
        try {
            String code = json.getString("code");
            switch (code) {
                case "0":
                    SaveStudentClass(studentReportList);
                    break;
                default:
                    Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                            .message("报班失败:该学员考拉网账号不正确或未注册!").showError();
                    break;
            }

        } catch (JSONException e) {
            Notifications.create().title("提示").text("处理失败，请稍后再试！").hideAfter(Duration.seconds(3)).position(Pos.TOP_RIGHT).onAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {

                }
            }).showInformation();

        }

    }

    /**
     * Marks the linked order with status 4; on success it stores the returned order, closes every
     * dialog and passes the order to the handler, and on failure shows an error while the
     * enrolment rows stay saved.
     */
    public void updateOrderStatus() {
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<KoclaOrderInfo>>() {
            @Override
            protected ExecuteResult<KoclaOrderInfo> call() {
                ExecuteResult<KoclaOrderInfo> result = httpService.updateOrderStatus(orderId, 4);
                return result;
            }

            @Override
            protected void finished(ExecuteResult<KoclaOrderInfo> koclaOrderInfoExecuteResult) {
                if (koclaOrderInfoExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                    koclaOrderInfo = koclaOrderInfoExecuteResult.getResult();
                    closeDialogAll();
                    if (dialogActionHandler != null)
                        dialogActionHandler.okCallback(koclaOrderInfoExecuteResult.getResult());
                } else {
                    Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                            .message("订单状态更新失败，请稍后再试！").showError();
                }
            }
        });
    }

    /**
     * The checks short-circuit in order: required fields, then enrolment rules, then package
     * rules, so only the first failing group's warning appears.
     */
    private boolean validateForm(ClassVo classVo, Discount discount) {
        if (validationSupport.isInvalid() || !validationStudentReportForm(classVo) || !validationDiscountForm(discount)) {
            return false;
        }
        return true;
    }

    /**
     * 验证报班数据
     */
    private boolean validationStudentReportForm(ClassVo classVo) {
        // The required validator ran first, so the start date is set; for courseType 0, a start
        // before today is refused.
        if (classVo.getCourseType() == 0 && courseStartDate.getValue().isBefore(LocalDate.now())) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("开始上课日期必须大于等于当前日期！").showWarning();
            return false;
        }
        // The fee and hours rules depend on the method: method 2 needs a per-hour price above 0,
        // and method 1 needs at least one hour.
        double feeValue = (double) receiptsFee.getValue();
        if (feeValue <= 0 && classVo.getDeductMethod() == 2) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("实收课时单价必须大于0元!").showWarning();
            return false;
        }
        if ((int) bugHour.getValue() <= 0 && classVo.getDeductMethod() == 1) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("购买课时必须大于0!").showWarning();
            return false;
        }
        if (teachMethod == 2) {
            if (null == courseEndDate.getValue()) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("上课结束日期不能为空").showWarning();
                return false;
            }
        }

        // The received amount cannot fall below the class's lowerCharge, e.g. 300 against a
        // minimum of 500 is refused.
        if ((double) receiptsFee.getValue() < classVo.getLowerCharge()) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("实收金额不能低于课程的最低缴费金额" + classVo.getLowerCharge()).showWarning();
            return false;
        }

        // This reads the warning that the received-fee listener leaves when funds are short; it
        // returns without a dialog, since the label already shows the reason.
        if ("可用金额不足".equals(receiptsFeeText.getText().trim())) {
            return false;
        }

        return true;
    }

    /**
     * 验证套餐赠课信息
     */
    private boolean validationDiscountForm(Discount discount) {
        // Only a real package (id other than -1) needs a gift class and a start date that is not
        // before today.
        if (discount != null && discount.getDiscountId() != -1) {
            if (null == discountClassComboBox.getSelectionModel().getSelectedItem()) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择辅班级").showWarning();
                return false;
            }
            if (null == discountBeginDate.getValue()) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("辅课程的开始上课日期不能为空").showWarning();
                return false;
            }
            if (discountBeginDate.getValue().isBefore(LocalDate.now())) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("辅课程中的开始上课日期必须大于等于当前日期！").showWarning();
                return false;
            }
        }
        return true;
    }

    /**
     * Recomputes the displayed total, as received fee plus package course fee, when a gift class
     * is picked.
     */
    @FXML
    public void selectedDiscountClass(ActionEvent event) {
        double price = Double.parseDouble(discountCoursePrice.getText());   //赠送课时的优惠总金额
        double price2 = (double) receiptsFee.getValue();
        discountAllPrice.setText(price2 + price + "");   //总费用
    }


    /**
     * 选中计费方式
     */
    @FXML
    public void selectedDeductMethod(int deductMethod) {
        // Method 1 lets the user set hours and a total amount; method 2 locks the hours and asks
        // for a per-hour price, so its hours come from the wallet at save; any other value changes
        // only the shared settings below.
        switch (deductMethod) {
            case 1:
                bugHour.setValue(0);
                bugHour.setDisable(false);
                bugHourStr.setDisable(false);

                receivableFee.setText("0.00");
                receiptsFee.setValue(0.0);
                receiptsFeeStr.setText("实收金额(￥)：");
                receiptsFeeText.setText("");
                receiptsFeeText.setTextFill(Paint.valueOf("#e10e0e"));
                preFee.setVisible(false);
                break;

            case 2:
                bugHour.setValue(0);
                bugHour.setDisable(true);
                bugHourStr.setDisable(true);

                receiptsFee.setValue(0.0);
                receiptsFeeStr.setText("实收课时单价(￥)：");
                preFee.setVisible(false);
                preFee.setText("0.00");
                break;
        }
        minimumWage.setValue(0.0);
        // Formula model 0 disables the pay-ratio and minimum-wage inputs; any other model enables
        // them, and minimumWage is zeroed in both cases.
        if (versionInfo.getViFormulaModel() == 0) {
            ratioStr.setDisable(true);
            rewardRatio.setDisable(true);
            minimumWage.setDisable(true);
            minimumWageTex.setDisable(true);
        } else {
            ratioStr.setDisable(false);
            rewardRatio.setDisable(false);
            minimumWage.setDisable(false);
            minimumWageTex.setDisable(false);
        }
        // Day class keeps the hours locked, whatever the method, because the dates supply them.
        if (teachMethod == 2) {
            bugHour.setDisable(true);
            bugHourStr.setDisable(true);
        }
    }


    /**
     * 折扣
     */
    @FXML
    public void onDiscountInput(KeyEvent event) {
        // Turns a typed discount percent into the received amount; isDiscountInput, set when the
        // field was clicked, stops the received-fee listener from rewriting this field.
        ClassVo classVo = teacherCombobx.getSelectionModel().getSelectedItem();
        // The pattern accepts non-negative decimals such as 80, 80.5 or 0.5; an empty field counts
        // as 0, and any other text is cleared.
        if (discount.getText().matches("^([0-9]\\d*\\.?\\d*)|(0\\.\\d*[1-9])|([0])|([0]\\.\\d*)$") || "".equals(discount.getText().trim())) {
            double newValue = "".equals(discount.getText().trim()) ? 0 : Double.parseDouble(discount.getText());
            if (classVo != null) {
                // Received = percent / 100 * receivable, commas stripped: 80 with "1,200.00" gives
                // 960.00.
                double discountValue = DoubleMathUtil.mul(DoubleMathUtil.div(newValue, 100), Double.parseDouble(receivableFee.getText().replaceAll(",", "")), 2);
                receiptsFee.setValue(DoubleMathUtil.keepTwoPoint(discountValue, 2));
                // Committing the editor makes the spinner's text match the value just set, so a
                // later edit starts from it.
                receiptsFee.getEditor().commitValue();
            }
        } else {
            discount.setText("");
        }
    }

    /**
     * Turns a cleared hours field into 0, so pricing code that unboxes the spinner value does not
     * get null.
     */
    @FXML
    public void onBugHourInput(KeyEvent event) {
        Integer hour = bugHour.getValue();
        if (null == hour)
            bugHour.setValue(0);
    }


    /**
     * Picks who owns the discount/received link from the clicked control's string form: a
     * receiptsFee control hands it to the received listener, and a discount control to
     * onDiscountInput.
     */
    @FXML
    public void setMouseClick(MouseEvent event) {
        if (event.getSource().toString().contains("receiptsFee")) {
            isDiscountInput = false;
        }
        if (event.getSource().toString().contains("discount")) {
            isDiscountInput = true;
        }
    }

}
