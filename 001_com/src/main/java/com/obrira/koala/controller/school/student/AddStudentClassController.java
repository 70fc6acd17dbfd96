/*
 * Drives a modal dialog that enrolls one student in a class on one of three tabs: team hourly
 * courses, one-to-one hourly courses, or monthly multi-subject courses, each with an optional
 * bundled second course taken from a discount. Opening the dialog loads the enabled courses and
 * fetches the student again, and that student's wallet balance and usable overdraft fill the
 * amount labels on every tab. Picking a course loads its recruiting classes and discounts, and
 * picking a class or discount fills price labels that listeners keep in step with the paid amount.
 * Saving reads the selected tab's id, runs that tab's checks and a confirmation, builds one or two
 * StudentClass records and reports the enrollment through KoclaInterfaceUtil.recordERP; the
 * records go to the server only when that call returns code "0". After a successful save the
 * optional DialogActionHandler is called, and a nonzero orderId also gets its order status updated
 * before all dialogs close.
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
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.DegreeInfo;
import com.obrira.koala.entity.Discount;
import com.obrira.koala.entity.KoclaOrderInfo;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentWallet;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.meta.ClassState;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.entity.meta.TeachMethod;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.util.KoclaInterfaceUtil;
import com.obrira.koala.view.ClassView;

import java.io.IOException;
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
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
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
 *
 * <b>类描述：</b>学生报班界面控制器对象<br/>
 *
 */
public class AddStudentClassController extends DialogController implements Initializable {
    /**
     * Holds the required-field checks for the team tab, where the class combo and the course date
     * must be non-empty; handleSaveButtonAction runs teamClass only when isInvalid is false.
     */
    private ValidationSupport validationSupport = new ValidationSupport(); //验证map
    /**
     * Holds the required-field checks for the one-to-one tab, covering oneTeachClass and
     * OneCourseDate; these gate oneClass in the same way.
     */
    private ValidationSupport oneValidationSupport = new ValidationSupport(); //验证map
    /**
     * Holds the required-field checks for the day tab, covering the class and both dates, so
     * dayStudent can compare the dates without a null check.
     */
    private ValidationSupport dayValidationSupport = new ValidationSupport(); //验证map
    /**
     * Set asynchronously by setStudent to the copy the server returns. Every save path reads its
     * wallet, name, account and contact fields, so a student must be loaded before any save runs.
     */
    private Student student;
    @FXML private Label studentName;
    @FXML private Label beginMonth;
    @FXML private Label endMonth;
    /**
     * Amounts for the first and last month, passed to both day-class save methods;
     * handleCalDateAction disables these spinners when the date range counts as one month.
     */
    @FXML private DoubleSpinner beginMoney;
    @FXML private DoubleSpinner endMoney;
    @FXML private Label sex;
    @FXML private Label age;

    /**
     * Holds only hourly TEAM courses, filled by loadCourseList; choosing one runs selectedCourse.
     */
    @FXML ComboBox<Course> course;
    /**
     * Grid and label for the day tab's bundled second course; initialize hides them, and
     * selectedDayDiscount shows them only when the chosen discount id is not -1.
     */
    @FXML GridPane dayGrid;
    @FXML VBox dayLabel;

    /**
     * Grid and label for the team tab's bundled course, shown and hidden by selectedDiscount.
     */
    @FXML GridPane teamGrid;
    @FXML VBox teamLabel;

    /**
     * Grid and label for the one-to-one tab's bundled course, shown and hidden by
     * selectedoneDiscount.
     */
    @FXML GridPane oneGrid;
    @FXML VBox oneLabel;

    /**
     * oneCourse holds hourly ONE_TO_ONE courses and dayCourse holds MONTH courses, both sorted
     * into place by loadCourseList.
     */
    @FXML ComboBox<Course> oneCourse;
    @FXML ComboBox<Course> dayCourse;
    /**
     * Each discount list starts with a locally built entry whose id is -1, meaning no bundle. A
     * save with any other id adds a record for the bundled course.
     */
    @FXML ComboBox<Discount> dayDiscount;
    @FXML ComboBox<Discount> oneDiscount;
    @FXML ComboBox<Discount> discount;
    /**
     * Recruiting classes of the chosen main course; the selected ClassView supplies the unit
     * price, the lower charge and the class id for the saved record.
     */
    @FXML private ComboBox<ClassView> oneTeachClass;
    @FXML private ComboBox<ClassView> teachClass;
    @FXML private ComboBox<ClassView> dayTeachClass;

    /**
     * Start date of the main class; teamClass and oneClass reject a date before today.
     */
    @FXML DatePicker OneCourseDate;
    @FXML DatePicker courseDate;

    @FXML private TextField testContent;
    @FXML private TextField oneTestContent;
    @FXML private TextField dayTestContent;
    /**
     * Assessment grade combos, each filled by initialize with "A", "B" and "C"; the chosen value
     * is copied into the saved record unchecked.
     */
    @FXML private ComboBox<String> testResult;
    @FXML private ComboBox<String> oneTestResult;
    @FXML private ComboBox<String> dayTestResult;
    @FXML private Label unitPrice;
    @FXML private Label dayUnitPrice;
    @FXML private Label oneUnitPrice;
    /**
     * Number of hours bought; initialize sets a minimum of 1, and the value multiplies the unit
     * price into the total.
     */
    @FXML private IntegerSpinner bugHour;
    @FXML private IntegerSpinner oneBugHour;
    /**
     * Day count as text, written by handleCalDateAction and parsed with Integer.parseInt in
     * dayStudent as the purchased hours of the day class.
     */
    @FXML private Label dayBugHour;
    @FXML private Label totalPrice;
    @FXML private Label oneTotalPrice;
    @FXML private Label dayTotalPrice;
    /**
     * Wallet balance as text, or the prompt to create a student record when the wallet is null;
     * parseAmount treats any non-numeric text as 0.
     */
    @FXML private Label balance;
    @FXML private Label oneBalance;
    @FXML private Label dayBalance;
    /**
     * Usable overdraft as text. The paid listeners add it to the balance to decide whether to show
     * the insufficient-funds warning.
     */
    @FXML private Label overdraftUsable;
    @FXML private Label oneOverdraftUsable;
    @FXML private Label dayOverdraftUsable;
    /**
     * Amount actually collected on each tab; the listeners in initialize react to every change.
     */
    @FXML private DoubleSpinner paid;
    @FXML private DoubleSpinner onePaid;
    @FXML private DoubleSpinner dayPaid;
    @FXML TextArea remark;
    @FXML TextArea oneRemark;
    @FXML TextArea dayRemark;

    @FXML DatePicker dayBeginDate;
    @FXML DatePicker dayEndDate;
    @FXML private Label attendSchool;
    @FXML private Label grade;
    @FXML private Label guard1;
    @FXML private Label koclaAccount;
    @FXML private Label guardContact1;
    @FXML private Label koclaContact;

    /**
     * Name of the bundled second course, copied from getSecondCourseName of the selected discount.
     */
    @FXML private Label dayCourse2;
    @FXML private Label oneCourse2;
    @FXML private Label teamCourse;
    @FXML private ComboBox<ClassView> dayTeachClass2;
    @FXML private ComboBox<ClassView> teamTeachClass;
    @FXML private ComboBox<ClassView> oneTeachClass2;
    @FXML DatePicker teamBeginDate;
    @FXML DatePicker dayBeginDate2;
    @FXML DatePicker oneBeginDate;
    @FXML private Label dayNum;
    @FXML private Label teamNum;
    @FXML private Label oneNum;
    @FXML private Label dayPrice;
    @FXML private Label teamPrice;
    @FXML private Label onePrice;
    @FXML private Label dayHuiPrice;
    @FXML private Label teamHuiPrice;
    @FXML private Label oneHuiPrice;
    /**
     * Bundle price on the day tab, computed as giveCount times discountPrice by
     * selectedDayDiscount.
     */
    @FXML private Label dayAllPrice;
    @FXML private Label teamCoursePrice;
    @FXML private Label oneCoursePrice;
    /**
     * orderAllPrice, teamAllPrice and oneAllPrice each show paid plus the bundle price for their
     * tab, and are cleared to "" when the no-bundle entry is chosen.
     */
    @FXML private Label orderAllPrice;
    @FXML private Label teamAllPrice;
    @FXML private Label oneAllPrice;
    @FXML TableView<DegreeInfo> degreeTable;

    /**
     * Show "可用金额不足" when the paid amount exceeds balance plus usable overdraft, and are cleared
     * otherwise.
     */
    @FXML private Label paidText;
    @FXML private Label onePaidText;
    @FXML private Label dayPaidText;
    /**
     * Tab ids "teamClass", "oneClass" and "dayClass" decide which save path handleSaveButtonAction
     * runs.
     */
    @FXML private TabPane choiceClass;

    /**
     * When selected, purchased hours come from the spinner; when cleared, they are derived from
     * the wallet and the reward ratio field is shown instead (see onToggleGroup).
     */
    @FXML private RadioButton locked;
    @FXML private RadioButton oneLocked;
    @FXML private Label rewardRatio_lab;
    @FXML private Label oneRewardRatio_lab;
    @FXML private DoubleSpinner rewardRatio;
    @FXML private DoubleSpinner oneRewardRatio;
    @FXML private Label discountLab;
    @FXML private Label buyNumLab;
    @FXML private Label oneDiscountLab;
    @FXML private Label oneBuyNumLab;
    @FXML private Label totalPriceLab;
    @FXML private Label oneTotalPriceLab;
    @FXML private Label singleDiscountLab;
    @FXML private Label oneSingleDiscountLab;
    /**
     * Warning labels set by the three class-selection handlers; each handler clears the other two
     * so that at most one schedule warning shows.
     */
    @FXML private Label team_cue;
    @FXML private Label oneToOne_cue;
    @FXML private Label dayClass_cue;
    /**
     * Order returned by updateOrderStatus after a successful status change.
     */
    private KoclaOrderInfo koclaOrderInfo;
    /**
     * Zero means the dialog is not tied to an order. Any other value makes a successful save call
     * updateOrderStatus, which closes the dialogs itself.
     */
    private int orderId;

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Sets the static parts of the dialog. Listeners are attached before loadCourseList starts
        // the course fetch at the end.
        remark.setWrapText(true);
        dayRemark.setWrapText(true);
        oneRemark.setWrapText(true);
        testResult.getItems().addAll("A", "B", "C"); // 初始化测评等级
        oneTestResult.getItems().addAll("A", "B", "C"); // 初始化测评等级
        dayTestResult.getItems().addAll("A", "B", "C"); // 初始化测评等级
        // The minimum of 1 keeps the divisor in setSingleDiscountLab and setOneSingleDiscountLab
        // from being zero.
        bugHour.setMin(1);
        bugHour.setValue(1);

        oneBugHour.setMin(1);
        oneBugHour.setValue(1);
        // All three bundle grids start hidden; the discount handlers reveal one only when a real
        // discount is chosen.
        dayGrid.setVisible(false);
        dayLabel.setVisible(false);

        teamLabel.setVisible(false);
        teamGrid.setVisible(false);

        oneLabel.setVisible(false);
        oneGrid.setVisible(false);

        // One style-class decorator is shared by all three ValidationSupport objects, so every tab
        // marks empty required fields the same way.
        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        // 设置验证
        validationSupport.setValidationDecorator(cssDecorator);
        validationSupport.registerValidator(teachClass, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(courseDate, Validator.createEmptyValidator("必填项"));
        // redecorate applies the decoration right after registration, so required fields show as
        // marked before the user edits them.
        validationSupport.redecorate();
        // 设置验证
        oneValidationSupport.setValidationDecorator(cssDecorator);
        oneValidationSupport.registerValidator(oneTeachClass, Validator.createEmptyValidator("必填项"));
        oneValidationSupport.registerValidator(OneCourseDate, Validator.createEmptyValidator("必填项"));
        oneValidationSupport.redecorate();
        // 设置验证
        dayValidationSupport.setValidationDecorator(cssDecorator);
        dayValidationSupport.registerValidator(dayTeachClass, Validator.createEmptyValidator("必填项"));
        dayValidationSupport.registerValidator(dayBeginDate, Validator.createEmptyValidator("必填项"));
        dayValidationSupport.registerValidator(dayEndDate, Validator.createEmptyValidator("必填项"));
        dayValidationSupport.redecorate();
        // 购课数改变
        bugHour.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                selectedTeachClass(null);
                setSingleDiscountLab();
            }
        });
        // 购课数改变
        oneBugHour.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                selectedOneTeachClass(null);
                setOneSingleDiscountLab();
            }
        });
        // 实收监听，改变总金额
        paid.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {

                // With a real bundle, teamAllPrice becomes paid plus the bundle price; for
                // example, paid 1000.0 with teamCoursePrice 320.0 gives "1320.0".
                Discount bean = discount.getSelectionModel().getSelectedItem();
                if (null!=bean && bean.getDiscountId()!=-1) {
                    double price = Double.parseDouble((teamCoursePrice.getText()));
                    double price2 = paid.getValue();
                    teamAllPrice.setText(price2+price+"");
                }
                // parseAmount is used because these labels may hold prompt text instead of a
                // number; such text counts as 0.
                double balanceDouble = parseAmount(balance.getText());
                double overdraftUsableDouble = parseAmount(overdraftUsable.getText());

               // Example: balance 500.0, usable overdraft 200.0 and paid 800.0 give 800 > 700, so
               // the warning appears; with paid 700.0 it is cleared.
               if (newValue>(balanceDouble+overdraftUsableDouble)){
                   paidText.setText("可用金额不足");
               }else{
                   paidText.setText("");
               }
                setSingleDiscountLab();
            }
        });
        // 一对一实收监听，改变总金额
        onePaid.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {

                Discount discount = oneDiscount.getSelectionModel().getSelectedItem();
                if (null!=discount && discount.getDiscountId()!=-1) {
                    double price = Double.parseDouble((oneCoursePrice.getText()));
                    double price2 = onePaid.getValue();
                    oneAllPrice.setText(price2+price+"");
                }

                double balanceDouble = parseAmount(oneBalance.getText());
                double overdraftUsableDouble = parseAmount(oneOverdraftUsable.getText());

                if (newValue>(balanceDouble+overdraftUsableDouble)){
                    onePaidText.setText("可用金额不足");
                }else{
                    onePaidText.setText("");
                }
                setOneSingleDiscountLab();
            }
        });

        // 多科实收监听，改变总金额
        dayPaid.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {

                Discount discount = dayDiscount.getSelectionModel().getSelectedItem();
                if (null!=discount && discount.getDiscountId()!=-1) {
                    double price = Double.parseDouble((dayAllPrice.getText()));
                    double price2 = dayPaid.getValue();
                    orderAllPrice.setText(price2+price+"");
                }
                double balanceDouble = parseAmount(dayBalance.getText());
                double overdraftUsableDouble = parseAmount(dayOverdraftUsable.getText());

                if (newValue>(balanceDouble+overdraftUsableDouble)){
                    dayPaidText.setText("可用金额不足");
                }else{
                    dayPaidText.setText("");
                }

            }
        });
        // Starts the course fetch; the three combos are filled when the task finishes.
        loadCourseList();
    }

    /**
     * 加载课程列表
     */
    public void loadCourseList(){
        // Fetches enabled courses once and sorts them into the three course combos by type and
        // teach method.
        ExecutorsUtils.getInstance().execute(new FxTask<List<Course>>() {
            @Override
            protected List<Course> call() {
                return httpService.getEnabledCourseList();
            }

            @Override
            protected void finished(List<Course> courses) {
                // A MONTH course goes to dayCourse; an HOUR course goes to oneCourse when
                // ONE_TO_ONE and to course when TEAM. Courses matching neither rule are left out.
                for (Course cou : courses) {
                    if(cou.getCourseType()==CourseType.MONTH){
                        dayCourse.getItems().add(cou);
                    }
                    if (cou.getCourseType()==CourseType.HOUR) {
                        if(cou.getTeachMethod()==TeachMethod.ONE_TO_ONE){
                            oneCourse.getItems().add(cou);
                        }
                        if (cou.getTeachMethod()==TeachMethod.TEAM) {
                            course.getItems().add(cou);
                        }
                    }
                }
                // Each cell draws the course name as a Label graphic; the three factories differ
                // only in the combo they are set on.
                oneCourse.setCellFactory(new Callback<ListView<Course>, ListCell<Course>>() {
                    public ListCell<Course> call(ListView<Course> list) {
                        return new ListCell<Course>() {
                            @Override
                            protected void updateItem(Course course, boolean empty) {
                                super.updateItem(course, empty);
                                Label rect = new Label();
                                if (course != null) {
                                    rect.setText(course.getCourseName());
                                    setGraphic(rect);
                                }
                            }
                        };
                    }
                });
                course.setCellFactory(new Callback<ListView<Course>, ListCell<Course>>() {
                    public ListCell<Course> call(ListView<Course> list) {
                        return new ListCell<Course>() {
                            @Override
                            protected void updateItem(Course course, boolean empty) {
                                super.updateItem(course, empty);
                                Label rect = new Label();
                                if (course != null) {
                                    rect.setText(course.getCourseName());
                                    setGraphic(rect);
                                }
                            }
                        };
                    }
                });
                dayCourse.setCellFactory(new Callback<ListView<Course>, ListCell<Course>>() {
                    public ListCell<Course> call(ListView<Course> list) {
                        return new ListCell<Course>() {
                            @Override
                            protected void updateItem(Course course, boolean empty) {
                                super.updateItem(course, empty);
                                Label rect = new Label();
                                if (course != null) {
                                    rect.setText(course.getCourseName());
                                    setGraphic(rect);
                                }
                            }
                        };
                    }
                });
            }
        });
    }

    /**
     * Fills the team unit price and total for the selected class and asks the server whether the
     * class still has lessons scheduled from today. Runs from the combo action and from the hours
     * listener.
     */
    @FXML
    public void selectedTeachClass(ActionEvent event) {
        ClassView classView = teachClass.getSelectionModel().getSelectedItem();
        if (classView != null) {
            unitPrice.setText(classView.getUnitPrice() + "");
            // The total is unit price times hours; for example, 120.0 and 10 hours give "1200.0".
            totalPrice.setText(classView.getUnitPrice() * bugHour.getValue() + "");
            setSingleDiscountLab();
            // Counts lessons of the class from today's date formatted with
            // CalendarUtils.FORMAT_DATE; the team and one-to-one handlers pass false, false and
            // the day handler passes false, true.
            long count = RestFactory.getInstance().getHttpService().
                    countByCurriculumByDateAndConsumed(classView.getClassId(), CalendarUtils.FORMAT_DATE.format(new Date()), false, false);
            // A zero count sets only the team warning and clears the other two tabs' warnings.
            if (count == 0) {
                dayClass_cue.setText("");
                oneToOne_cue.setText("");
                team_cue.setText("当前班级未排课或已经消耗完！");
            } else {
                team_cue.setText("");
            }
        }
    }

    /**
     * Does the same as selectedTeachClass for the one-to-one tab, using oneBugHour and setting
     * only oneToOne_cue on a zero count.
     */
    @FXML
    public void selectedOneTeachClass(ActionEvent event) {
        ClassView classView = oneTeachClass.getSelectionModel().getSelectedItem();
        if (classView != null) {
            oneUnitPrice.setText(classView.getUnitPrice() + "");
            oneTotalPrice.setText(classView.getUnitPrice() * oneBugHour.getValue() + "");
            setOneSingleDiscountLab();

            long count = RestFactory.getInstance().getHttpService().
                    countByCurriculumByDateAndConsumed(classView.getClassId(), CalendarUtils.FORMAT_DATE.format(new Date()), false, false);
            if (count == 0) {
                dayClass_cue.setText("");
                oneToOne_cue.setText("当前班级未排课或已经消耗完！");
                team_cue.setText("");
            } else {
                oneToOne_cue.setText("");
            }
        }
    }

    /**
     * Fills the day tab's unit price and total and checks the schedule, setting dayClass_cue on a
     * zero count. handleCalDateAction later overwrites dayTotalPrice.
     */
    @FXML
    public void selectedDayTeachClass(ActionEvent event) {
        ClassView classView = dayTeachClass.getSelectionModel().getSelectedItem();
        if (classView != null) {
            dayUnitPrice.setText(classView.getUnitPrice() + "");
            dayTotalPrice.setText(classView.getUnitPrice() * bugHour.getValue() + "");

            long count = RestFactory.getInstance().getHttpService().
                    countByCurriculumByDateAndConsumed(classView.getClassId(), CalendarUtils.FORMAT_DATE.format(new Date()), false, true);
            if (count == 0) {
                dayClass_cue.setText("当前班级未排课或已经消耗完！");
                oneToOne_cue.setText("");
                team_cue.setText("");
            } else {
                dayClass_cue.setText("");
            }
        }
    }

    /**
     * 加载学生考试信息列表
     */
    public void loadDegreeInfo() {
        // Loads the student's exam records into degreeTable.
        ExecutorsUtils.getInstance().execute(new FxTask<List<DegreeInfo>>() {
            @Override
            protected List<DegreeInfo> call() {
                // Falls back to id 0 when no student is loaded yet.
                int studentId = 0;
                if (null != student) {
                    studentId = student.getStudentId();
                }
                return httpService.getDegreeInfoByStudentId(studentId);
            }

            @Override
            protected void finished(List<DegreeInfo> degreeInfos) {
                // A null or empty result leaves the table's current rows in place.
                if (null != degreeInfos && degreeInfos.size() > 0) {
                    degreeTable.getItems().setAll(degreeInfos);
                }
            }
        });
    }

    /**
     * 设置学生<br/>
     *
     * @param studentParam
     */
    public void setStudent(final Student studentParam) {
        // Fetches the student again by id and fills the balance and overdraft labels of all three
        // tabs.
        ExecutorsUtils.getInstance().execute(new FxTask<Student>() {
            @Override
            protected Student call() {
                // Only the id of the passed student is used; the fetched object replaces the
                // student field.
                return httpService.getStudenByStudentId(studentParam.getStudentId());
            }

            @Override
            protected void finished(Student studentReturn) {
                student = studentReturn;

                // Without a wallet the balance labels show a prompt and the overdraft labels are
                // left unchanged; the save paths also stop with a warning in this case.
                if (student.getStudentWallet() != null) {
                    balance.setText(student.getStudentWallet().getBalance() + "");
                    oneBalance.setText(student.getStudentWallet().getBalance() + "");
                    dayBalance.setText(student.getStudentWallet().getBalance() + "");
                    overdraftUsable.setText(student.getStudentWallet().getOverdraftUsable() + "");
                    oneOverdraftUsable.setText(student.getStudentWallet().getOverdraftUsable() + "");
                    dayOverdraftUsable.setText(student.getStudentWallet().getOverdraftUsable() + "");
                } else {
                    balance.setText("请给学生建立学籍");
                    oneBalance.setText("请给学生建立学籍");
                    dayBalance.setText("请给学生建立学籍");
                }
            }
        });

    }

    /**
     * 弹出学生报班对话框<br/>
     *
     * @param student 学生信息
     */
    public static void showDialog(final Student student) {
        // Opens the dialog for a student with no order and no callback handler.
        try {

            // The FXML is resolved next to this class. load creates the controller and runs
            // initialize before the controller is returned.
            FXMLLoader fxmlLoader = new FXMLLoader(AddStudentClassController.class.getResource("AddStudentClass.fxml"));
            BorderPane pane = fxmlLoader.load();
            AddStudentClassController controller = fxmlLoader.getController();
            // setStudent is called after load because its finished step writes to the injected
            // labels.
            controller.setStudent(student);

            KoalaApplication.showModalMessage(pane);
        } catch (Exception ex) {
            // Any load failure is only printed, and no dialog opens.
            ex.printStackTrace();
        }
    }

    /**
     * @param student 学生信息
     */
    public static void showDialog(final Student student, int orderId, DialogActionHandler actionHandler) {
        // Opens the dialog for a student and ties it to an order and a callback handler; orderId 0
        // behaves like the overload without an order.
        try {

            FXMLLoader fxmlLoader = new FXMLLoader(AddStudentClassController.class.getResource("AddStudentClass.fxml"));
            BorderPane pane = fxmlLoader.load();
            AddStudentClassController controller = fxmlLoader.getController();
            controller.setStudent(student);
            controller.setOrderId(orderId);
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(pane);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @FXML
    public void handleSaveButtonAction(ActionEvent event) throws IOException {
        // The id of the selected tab picks the save path. Each branch also requires that tab's
        // ValidationSupport to be valid, or nothing happens.
        String selectName = choiceClass.getSelectionModel().getSelectedItem().getId();
        if (!validationSupport.isInvalid() && selectName.equals("teamClass")) {
            // teamClass returns true when it warned or saved; returning here skips the later
            // checks, which would not match this tab id anyway.
            if (teamClass())
                return;
        }
        if (!oneValidationSupport.isInvalid() && selectName.equals("oneClass")) {
            if (oneClass())
                return;
        }

        // dayStudent returns nothing, and it is the last step of this handler.
        if (!dayValidationSupport.isInvalid() && selectName.equals("dayClass")) {
            dayStudent();
        }

    }

    /**
     * Validates and saves the team tab. Returns true when a warning was shown or a save was
     * started, and false when the user cancels the confirmation.
     */
    private boolean teamClass() {
        ClassView classView = teachClass.getSelectionModel().getSelectedItem();
        // courseDate is non-null here because the validator must pass first; a date before today
        // is rejected.
        if (courseDate.getValue().isBefore(LocalDate.now())) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("开始上课日期必须大于等于当前日期！").showWarning();
            return true;
        }
        // The paid amount may not be below the class's lower charge.
        if (paid.getValue() < classView.getLowerCharge()) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("实收金额不能低于课程的最低缴费金额" + classView.getLowerCharge()).showWarning();
            return true;
        }
        if (student.getStudentWallet() == null) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请给学生建立学籍").showWarning();
            return true;
        }
        // Compares paid with the balance label plus the wallet's overdraft; for example, balance
        // 500.0 with overdraft 300.0 rejects a paid amount of 900.0.
        if (paid.getValue() > (Double.parseDouble(balance.getText()) + student.getStudentWallet().getOverdraft())) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("透支金额已经超过" + student.getStudentName() + "的透支额度" + student.getStudentWallet().getOverdraft()).showWarning();
            return true;
        }

        // A remark over 255 characters is rejected; an empty remark passes.
        if (null!=remark.getText() && remark.getText().length() > 255) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("备注内容不能超过255个字符！").showWarning();
            return true;
        }

        // The amount shown in the confirmation starts from paid and gains the bundle price when a
        // bundle is chosen.
        Double orderAllMoney=0.0;
        orderAllMoney = DoubleMathUtil.add(orderAllMoney,paid.getValue());

        Discount bean=discount.getSelectionModel().getSelectedItem();
        // A real bundle needs a class and a start date, not before today, for the second course
        // before its price is added.
        if (bean.getDiscountId()!=-1) {
            if (teamTeachClass.getSelectionModel().getSelectedItem()==null) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择辅课程中的班级！").showWarning();
                return true;
            }
            if (teamBeginDate.getValue()==null) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择辅课程中的开始上课日期！").showWarning();
                return true;
            }
            if (teamBeginDate.getValue().isBefore(LocalDate.now())) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("辅课程中的开始上课日期必须大于等于当前日期！").showWarning();
                return true;
            }
            orderAllMoney+=Double.parseDouble((teamCoursePrice.getText()));
        }

        // Only the "确定" action proceeds. Anything else falls through to return false, and nothing
        // is saved.
        final Action act = new DialogAction("确定");
        final Action action = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("确定实收 " + student.getStudentName() + " 报小组课班级费用"+orderAllMoney+"元" + "？").actions(act, new DialogAction("取消")).showConfirm();

        if (action.equals(act)) {
            // Builds the main record from the team tab's fields, with today as the join date and
            // the current user as the inputter.
            StudentClass studentClass = new StudentClass();
            studentClass.setStudent(student);
            studentClass.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
            studentClass.setStudentId(student.getStudentId());
            studentClass.setTeachClass(new TeachClass(classView.getClassId()));
            studentClass.setBugHour(bugHour.getValue());
            studentClass.setPaid(paid.getValue());
            studentClass.setTestContent(testContent.getText());
            studentClass.setTestResult(testResult.getValue());
            studentClass.setJoinDate(CalendarUtils.localDateToDate(LocalDate.now()));
            studentClass.setCourseDate(CalendarUtils.localDateToDate(courseDate.getValue()));
            studentClass.setRemark(remark.getText());
            studentClass.setRewardRatio(rewardRatio.getValue());

            // With locked cleared, the hours become (balance + usable overdraft) divided by paid,
            // cut to an int; for example, 900 + 100 over 300 gives 3.33, stored as 3.
            if (!locked.isSelected()) {
                StudentWallet studentWallet = student.getStudentWallet();
                double balance = studentWallet.getBalance();
                double overdraftUsable = studentWallet.getOverdraftUsable();
                studentClass.setBugHour((int) DoubleMathUtil.div(balance+overdraftUsable,paid.getValue(),2));
            }
            // The receivable fee comes from the totalPrice label, which selectedTeachClass fills
            // as unit price times hours.
            double money = 0.0;
            if(totalPrice.getText()!=null){
                money = Double.parseDouble(totalPrice.getText());
            }
            studentClass.setReceivableFee(money);

            // A real bundle sends a list, with the bundled record first when giveCount is above 0
            // and the main record last. The no-bundle entry sends the main record alone.
            if(bean.getDiscountId()!=-1){
                List<StudentClass> studentClassList = new ArrayList<>();
                if (bean.getGiveCount()>0) {
                    // The discount id is written on the main record only when a bundled record is
                    // actually created.
                    studentClass.setDiscountId(bean.getDiscountId()+"");

                    StudentClass studentClass1 = new StudentClass();
                    studentClass1.setStudent(student);
                    studentClass1.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
                    studentClass1.setStudentId(student.getStudentId());
                    ClassView teachClass = teamTeachClass.getSelectionModel().getSelectedItem();
                    studentClass1.setTeachClass(new TeachClass(teachClass.getClassId()));
                    studentClass1.setBugHour(bean.getGiveCount());
                    studentClass1.setPaid(Double.parseDouble(teamCoursePrice.getText()));
                    studentClass1.setJoinDate(CalendarUtils.localDateToDate(LocalDate.now()));
                    studentClass1.setCourseDate(CalendarUtils.localDateToDate(teamBeginDate.getValue()));
                    // The bundled record is paid the bundle price and is owed unitPrice times
                    // giveCount; for example, 4 lessons at 100.0 owe 400.0.
                    studentClass1.setReceivableFee((bean.getUnitPrice()*bean.getGiveCount()));

                    studentClassList.add(studentClass1);
                }
                studentClassList.add(studentClass);
                saveStudentClassList(studentClassList);
                // True is returned once a save has been started; the outcome is reported later by
                // the save task.
                return true;
            }else if (bean.getDiscountId()==-1) {
                saveStudentClass(studentClass);
                return true;
            }

        }
        return false;
    }

    /**
     * Does the same as teamClass for the one-to-one tab, reading the one-prefixed controls and
     * OneCourseDate.
     */
    private boolean oneClass() {
        ClassView classView = oneTeachClass.getSelectionModel().getSelectedItem();
        if (OneCourseDate.getValue().isBefore(LocalDate.now())) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("开始上课日期必须大于等于当前日期！").showWarning();
            return true;
        }
        if (onePaid.getValue() < classView.getLowerCharge()) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("实收金额不能低于课程的最低缴费金额" + classView.getLowerCharge()).showWarning();
            return true;
        }
        if (student.getStudentWallet() == null) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请给学生建立学籍").showWarning();
            return true;
        }
        // Same overdraft limit as the team tab, but the message leaves out the student's name.
        if (onePaid.getValue() > (Double.parseDouble(oneBalance.getText()) + student.getStudentWallet().getOverdraft())) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("透支金额已经超过学生的透支额度" + student.getStudentWallet().getOverdraft()).showWarning();
            return true;
        }

        if (null!=oneRemark.getText() && oneRemark.getText().length() > 255) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("备注内容不能超过255个字符！").showWarning();
            return true;
        }

        Double orderAllMoney=0.0;
        // The confirmation amount is paid plus oneCoursePrice when a bundle is chosen.
        orderAllMoney += onePaid.getValue();

        Discount discount=oneDiscount.getSelectionModel().getSelectedItem();
        if (discount.getDiscountId()!=-1) {
            if (oneTeachClass2.getSelectionModel().getSelectedItem()==null) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择辅课程中的班级！").showWarning();
                return true;
            }
            if (oneBeginDate.getValue()==null) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择辅课程中的开始上课日期！").showWarning();
                return true;
            }
            if (oneBeginDate.getValue().isBefore(LocalDate.now())) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("辅课程中的开始上课日期必须大于等于当前日期！").showWarning();
                return true;
            }
            orderAllMoney+=Double.parseDouble(oneCoursePrice.getText());
        }

        final Action act = new DialogAction("确定");
        final Action action = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("确定实收 " + student.getStudentName() + " 报一对一班级费用"+orderAllMoney+"元" + "？").actions(act, new DialogAction("取消")).showConfirm();

        if (action.equals(act)) {
            StudentClass studentClass = new StudentClass();
            studentClass.setStudent(student);
            studentClass.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
            studentClass.setStudentId(student.getStudentId());
            studentClass.setTeachClass(new TeachClass(classView.getClassId()));
            studentClass.setBugHour(oneBugHour.getValue());
            studentClass.setPaid(onePaid.getValue());
            studentClass.setTestContent(oneTestContent.getText());
            studentClass.setTestResult(oneTestResult.getValue());
            studentClass.setJoinDate(CalendarUtils.localDateToDate(LocalDate.now()));
            studentClass.setCourseDate(CalendarUtils.localDateToDate(OneCourseDate.getValue()));
            studentClass.setRemark(oneRemark.getText());
            studentClass.setRewardRatio(oneRewardRatio.getValue());

            // With oneLocked cleared, the hours are derived from balance plus usable overdraft
            // over onePaid, as in teamClass.
            if (!oneLocked.isSelected()) {
                StudentWallet studentWallet = student.getStudentWallet();
                double balance = studentWallet.getBalance();
                double overdraftUsable = studentWallet.getOverdraftUsable();
                studentClass.setBugHour((int) DoubleMathUtil.div(balance+overdraftUsable,onePaid.getValue(),2));
            }
            double money = 0.0;
            if(oneTotalPrice.getText()!=null){
                money = Double.parseDouble(oneTotalPrice.getText());
            }
            studentClass.setReceivableFee(money);

            // A real bundle sends a list through saveStudentClassList; the no-bundle entry goes
            // through saveStudentClass.
            if(discount.getDiscountId()!=-1){
                List<StudentClass> studentClassList = new ArrayList<>();
                if (discount.getGiveCount()>0) {
                    studentClass.setDiscountId(discount.getDiscountId()+"");

                    StudentClass bean = new StudentClass();
                    bean.setStudent(student);
                    bean.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
                    bean.setStudentId(student.getStudentId());
                    ClassView teachClass = oneTeachClass2.getSelectionModel().getSelectedItem();
                    bean.setTeachClass(new TeachClass(teachClass.getClassId()));
                    bean.setBugHour(discount.getGiveCount());
                    bean.setPaid(Double.parseDouble(oneCoursePrice.getText()));
                    bean.setJoinDate(CalendarUtils.localDateToDate(LocalDate.now()));
                    bean.setCourseDate(CalendarUtils.localDateToDate(oneBeginDate.getValue()));
                    bean.setReceivableFee((discount.getUnitPrice()*discount.getGiveCount()));

                    studentClassList.add(bean);
                }
                studentClassList.add(studentClass);
                saveStudentClassList(studentClassList);
                return true;
            }else if (discount.getDiscountId()==-1) {
                saveStudentClass(studentClass);
                return true;
            }

        }
        return false;
    }

    /**
     * Validates and saves the day tab. Unlike the other two paths it returns nothing, and it also
     * records an end date and the month amounts.
     */
    private void dayStudent() {
        ClassView classView = dayTeachClass.getSelectionModel().getSelectedItem();
        // Both dates are non-null because dayValidationSupport passed; an end date before the
        // begin date is rejected.
        if (dayEndDate.getValue().isBefore(dayBeginDate.getValue())) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("结束日期不能早于开始日期！").showWarning();
            return ;
        }
        if (dayPaid.getValue() < classView.getLowerCharge()) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("实收金额不能低于课程的最低缴费金额" + classView.getLowerCharge()).showWarning();
            return ;
        }
        if (student.getStudentWallet() == null) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请给学生建立学籍").showWarning();
            return ;
        }
        if (dayPaid.getValue() > (Double.parseDouble(dayBalance.getText()) + student.getStudentWallet().getOverdraft())) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("透支金额已经超过学生的透支额度" + student.getStudentWallet().getOverdraft()).showWarning();
            return ;
        }

        if (null!=dayRemark.getText() && dayRemark.getText().length() > 255) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("备注内容不能超过255个字符！").showWarning();
            return ;
        }

        Double orderAllMoney=0.0;
        orderAllMoney += dayPaid.getValue();
        Discount discount=dayDiscount.getSelectionModel().getSelectedItem();
        if (discount.getDiscountId()!=-1) {
            if (dayTeachClass2.getSelectionModel().getSelectedItem()==null) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择辅课程中的班级！").showWarning();
                return ;
            }
            if (dayBeginDate2.getValue()==null) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择辅课程中的开始上课日期！").showWarning();
                return ;
            }
            if (dayBeginDate2.getValue().isBefore(LocalDate.now())) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("辅课程中的开始上课日期必须大于等于当前日期！").showWarning();
                return ;
            }
            orderAllMoney+=Double.parseDouble(dayAllPrice.getText());
        }

        final Action act = new DialogAction("确定");
        final Action action = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("确定实收 " + student.getStudentName() + " 报多科强化班费用"+orderAllMoney+"元" + "？").actions(act, new DialogAction("取消")).showConfirm();
        if (action.equals(act)) {
            StudentClass studentClass = new StudentClass();
            studentClass.setStudent(student);
            studentClass.setTeachClass(new TeachClass(classView.getClassId()));
            studentClass.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
            studentClass.setStudentId(student.getStudentId());
            // Purchased hours come from the day count that handleCalDateAction wrote into
            // dayBugHour.
            studentClass.setBugHour(Integer.parseInt(dayBugHour.getText()));
            studentClass.setPaid(dayPaid.getValue());
            studentClass.setTestContent(dayTestContent.getText());
            studentClass.setTestResult(dayTestResult.getValue());
            studentClass.setJoinDate(CalendarUtils.localDateToDate(LocalDate.now()));
            studentClass.setCourseDate(CalendarUtils.localDateToDate(dayBeginDate.getValue()));
            // Only the day record carries an end date, taken from dayEndDate.
            studentClass.setCourseEnddate(CalendarUtils.localDateToDate(dayEndDate.getValue()));
            studentClass.setRemark(dayRemark.getText());
            double money = 0.0;
            if(dayTotalPrice.getText()!=null){
                money = Double.parseDouble(dayTotalPrice.getText());
            }
            studentClass.setReceivableFee(money);

            if(discount.getDiscountId()!=-1){
                List<StudentClass> studentClassList = new ArrayList<>();
                if (discount.getGiveCount()>0) {
                    studentClass.setDiscountId(discount.getDiscountId()+"");

                    StudentClass bean = new StudentClass();
                    bean.setStudent(student);
                    bean.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
                    bean.setStudentId(student.getStudentId());
                    ClassView teachClass = dayTeachClass2.getSelectionModel().getSelectedItem();
                    bean.setTeachClass(new TeachClass(teachClass.getClassId()));
                    bean.setBugHour(discount.getGiveCount());
                    // On the day tab the bundled record is paid dayAllPrice, the bundle price from
                    // selectedDayDiscount.
                    bean.setPaid(Double.parseDouble(dayAllPrice.getText()));
                    bean.setJoinDate(CalendarUtils.localDateToDate(LocalDate.now()));
                    bean.setCourseDate(CalendarUtils.localDateToDate(dayBeginDate2.getValue()));
                    bean.setReceivableFee((discount.getUnitPrice()*discount.getGiveCount()));

                    studentClassList.add(bean);
                }
                studentClassList.add(studentClass);
                // The first- and last-month amounts from the spinners go along with both day-class
                // saves.
                saveStudentDayClassList(studentClassList,beginMoney.getValue(),endMoney.getValue());
            }else if (discount.getDiscountId()==-1) {
                saveStudentDayClass(studentClass,beginMoney.getValue(),endMoney.getValue());
            }

        }
    }


    /**
     * 保存辅课程散单对象
     *
     * @param studentClassList
     */
    public void saveStudentClassList(List<StudentClass> studentClassList) {
        // Reports the enrollment through KoclaInterfaceUtil.recordERP and, only when the reply
        // code is "0", sends the record list to the server.
        Map<String, String> params = new HashMap<>();
        // The student's account name and first guardian contact identify the student in the
        // report.
        params.put("userName", student.getKoclaAccount());
        params.put("phone", student.getGuardContact1());
        // classesId is a fixed string sent unchanged with every report in this controller.
        params.put("classesId", "8a2100d14f6abd15014f6e0d5cdc0e21");
        params.put("modifyTime", CalendarUtils.formatDateTime(new Date()));
        // The report returns a JSON object, and its "code" field decides whether the server save
        // runs.
        JSONObject json = KoclaInterfaceUtil.recordERP(params);
        try {
            String code = json.getString("code");
            switch (code) {
                case "0":
                    ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentClass>>() {
                        @Override
                        protected ExecuteResult<StudentClass> call() {
                            // Saves all records in one call, passing the current user's real name.
                            ExecuteResult<StudentClass> result = httpService.addStudentClassList(studentClassList, SchoolLauncher.getInstance().getUser().getRealName());
                            return result;
                        }

                        @Override
                        protected void finished(ExecuteResult<StudentClass> studentExecuteResult) {
                            // Shows the failure text or the success text according to the result
                            // code.
                            showMessage(studentExecuteResult.getResultCode(), "报读班级失败，此班级座位已满或此学生已报读此班级", "报读班级成功");
                            if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                                // The handler gets a null callback first. When an order is set,
                                // updateOrderStatus may later call it again with the updated
                                // order.
                                if (dialogActionHandler != null) {
                                    dialogActionHandler.okCallback(null);
                                }
                                // With an order set, closing is left to updateOrderStatus, which
                                // closes only when the status update succeeds.
                                if (orderId != 0) {
                                    updateOrderStatus();
                                } else {
                                    closeDialogAll();
                                }
                            }
                        }
                    });
                    break;
                // Any reply code other than "0" shows the account error, and nothing is saved.
                default:
                    Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("报班失败:该学生考拉网账号不正确或未注册!").showError();
                    break;
            }
        } catch (JSONException e) {
            Notifications.create().title("提示").text("处理失败，请稍后再试！").hideAfter(Duration.seconds(3)).position(Pos.TOP_RIGHT).onAction(event -> {
            }).showInformation();
        }
    }


    /**
     * 保存多科强化班散单对象
     *
     * @param studentClassList
     * @param bMoney
     * @param eMoney
     */
    public void saveStudentDayClassList(List<StudentClass> studentClassList,double bMoney, double eMoney) {
        // Does the same as saveStudentClassList for day-class lists, passing the first- and
        // last-month amounts to addStudentDayClassList.
        Map<String, String> params = new HashMap<>();
        params.put("userName", student.getKoclaAccount());
        params.put("phone", student.getGuardContact1());
        params.put("classesId", "8a2100d14f6abd15014f6e0d5cdc0e21");
        params.put("modifyTime", CalendarUtils.formatDateTime(new Date()));
        JSONObject json = KoclaInterfaceUtil.recordERP(params);

        try {
            String code = json.getString("code");
            switch (code) {
                case "0":
                    ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentClass>>() {
                        @Override
                        protected ExecuteResult<StudentClass> call() {
                            ExecuteResult<StudentClass> result = httpService.addStudentDayClassList(studentClassList, SchoolLauncher.getInstance().getUser().getRealName(),
                                    bMoney,eMoney);
                            return result;
                        }

                        @Override
                        protected void finished(ExecuteResult<StudentClass> studentExecuteResult) {
                            showMessage(studentExecuteResult.getResultCode(), "报读班级失败，此班级座位已满或此学生已报读此班级", "报读班级成功");
                            if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                                if (dialogActionHandler != null) {
                                    dialogActionHandler.okCallback(null);// 回调
                                }
                                if (orderId != 0) {
                                    updateOrderStatus();
                                } else {
                                    closeDialogAll();
                                }
                            }
                        }
                    });
                    break;
                default:
                    Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("报班失败:该学生考拉网账号不正确或未注册!").showError();
                    break;
            }
        } catch (JSONException e) {
            Notifications.create().title("提示").text("处理失败，请稍后再试！").hideAfter(Duration.seconds(3)).position(Pos.TOP_RIGHT).onAction(event -> {
            }).showInformation();
        }

    }

    /**
     * 保存学生班级对象
     *
     * @param studentClass
     */
    public void saveStudentClass(StudentClass studentClass) {
        //考拉网方法回调
        Map<String, String> params = new HashMap<>();
        // Reports a single enrollment and saves one record. Unlike the list and day variants, it
        // also handles reply code "400" and otherwise shows the reply's message.
        params.put("userName", student.getKoclaAccount());
        params.put("phone", student.getGuardContact1());
        params.put("classesId", "8a2100d14f6abd15014f6e0d5cdc0e21");
        params.put("modifyTime", CalendarUtils.formatDateTime(new Date()));
        JSONObject json = KoclaInterfaceUtil.recordERP(params);
        try {
            String code = json.getString("code");
            switch (code) {
                case "0":
                    ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentClass>>() {
                        @Override
                        protected ExecuteResult<StudentClass> call() {
                            // The receivable fee is passed as its own argument next to the record.
                            ExecuteResult<StudentClass> result = httpService.addStudentClass(studentClass, studentClass.getReceivableFee(), SchoolLauncher.getInstance().getUser().getRealName());
                            return result;
                        }

                        @Override
                        protected void finished(ExecuteResult<StudentClass> studentExecuteResult) {
                            showMessage(studentExecuteResult.getResultCode(), "报读班级失败，此班级座位已满或此学生已报读此班级", "报读班级成功");
                            if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                                if (dialogActionHandler != null) {
                                    dialogActionHandler.okCallback(null);// 回调
                                }
                                if (orderId != 0) {
                                    updateOrderStatus();
                                } else {
                                    closeDialogAll();
                                }
                            }
                        }
                    });
                    break;
                // Code "400" shows a failure to add the purchase record.
                case "400":
                    Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("报班失败:添加购买记录失败，请联系考拉平台管理员!").showError();
                    break;
                default:
                    // Any other code shows the "msg" field of the reply after the failure prefix.
                    Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("报班失败:" + json.get("msg")).showError();
                    break;
            }
        } catch (JSONException e) {
            Notifications.create().title("提示").text("处理失败，请稍后再试！").hideAfter(Duration.seconds(3)).position(Pos.TOP_RIGHT).onAction(event -> {
            }).showInformation();
        }
    }

    /**
     * 保存多科强化班学生班级对象
     *
     * @param studentClass
     */
    public void saveStudentDayClass(StudentClass studentClass,double bMoney,double eMoney) {
        // Reports and saves a single day-class record with the two month amounts. Any code other
        // than "0" shows the account error.
        Map<String, String> params = new HashMap<>();
        params.put("userName", student.getKoclaAccount());
        params.put("phone", student.getGuardContact1());
        params.put("classesId", "8a2100d14f6abd15014f6e0d5cdc0e21");
        params.put("modifyTime", CalendarUtils.formatDateTime(new Date()));
        JSONObject json = KoclaInterfaceUtil.recordERP(params);

        try {
            String code = json.getString("code");
            switch (code) {
                case "0":
                    ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentClass>>() {
                        @Override
                        protected ExecuteResult<StudentClass> call() {
                            ExecuteResult<StudentClass> result = httpService.addStudentDayClass(studentClass, studentClass.getReceivableFee(),
                                    SchoolLauncher.getInstance().getUser().getRealName(),bMoney,eMoney);
                            return result;
                        }

                        @Override
                        protected void finished(ExecuteResult<StudentClass> studentExecuteResult) {
                            showMessage(studentExecuteResult.getResultCode(), "报读班级失败，此班级座位已满或此学生已报读此班级", "报读班级成功");
                            if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                                if (dialogActionHandler != null) {
                                    dialogActionHandler.okCallback(null);// 回调
                                }
                                if (orderId != 0) {
                                    updateOrderStatus();
                                } else {
                                    closeDialogAll();
                                }
                            }
                        }
                    });
                    break;
                default:
                    Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("报班失败:该学生考拉网账号不正确或未注册!").showError();
                    break;
            }
        } catch (JSONException e) {
            Notifications.create().title("提示").text("处理失败，请稍后再试！").hideAfter(Duration.seconds(3)).position(Pos.TOP_RIGHT).onAction(event -> {
            }).showInformation();
        }
    }

    /**
     * 更新订单状态
     */
    public void updateOrderStatus() {
        // Sends status 4 for orderId. On success it keeps the returned order, closes all dialogs
        // and passes the order to the handler.
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<KoclaOrderInfo>>() {
            @Override
            protected ExecuteResult<KoclaOrderInfo> call() {
                ExecuteResult<KoclaOrderInfo> result = httpService.updateOrderStatus(orderId, 4);
                return result;
            }

            @Override
            protected void finished(ExecuteResult<KoclaOrderInfo> koclaOrderInfoExecuteResult) {
                // On a failed update nothing happens here, and the dialog stays open.
                if (koclaOrderInfoExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                    koclaOrderInfo = koclaOrderInfoExecuteResult.getResult();
                    closeDialogAll();
                    if (dialogActionHandler != null) {
                        dialogActionHandler.okCallback(koclaOrderInfoExecuteResult.getResult());
                    }
                }
            }
        });
    }

    /**
     * 加载该课程下的班级列表
     *
     * @param event
     */
    @FXML
    public void selectedCourse(ActionEvent event) {
        // Resets the team total, loads the recruiting classes and enabled discounts of the chosen
        // course, and hides the day bundle grid.
        Course course1 = course.getSelectionModel().getSelectedItem();
        teachClass.getSelectionModel().clearSelection(0);
        totalPrice.setText("0");
        dayLabel.setVisible(false);
        dayGrid.setVisible(false);
        // 状态为招生中
        final Course courseView = course1;
        ExecutorsUtils.getInstance().execute(new FxTask<List<ClassView>>() {
            @Override
            protected List<ClassView> call() {
                // Classes are limited to the current school and the RECRUIT state.
                return httpService.getClassViewsBySchoolIdAndClassStateAndCourseId(SchoolLauncher.getInstance().getSchool().getSchoolId(), ClassState.RECRUIT, courseView.getCourseId());
            }

            @Override
            protected void finished(List<ClassView> classViews) {
                teachClass.getItems().setAll(classViews);
            }
        });


        // Discounts are loaded in a separate task, so the class list and the discount list may
        // arrive in either order.
        ExecutorsUtils.getInstance().execute(new FxTask<List<Discount>>() {
            @Override
            protected List<Discount> call() {
                return httpService.getEnabledDiscount(courseView.getCourseId());
            }

            @Override
            protected void finished(List<Discount> discounts) {
                try {
                    discount.getItems().clear();
                    // The no-bundle entry with id -1 is put at index 0 and selected, so a new
                    // course starts without a bundle.
                    Discount c=new Discount();
                    c.setDiscountName("无套餐方式");
                    c.setDiscountId(-1);
                    discounts.add(0,c);
                    if (null != discounts && discounts.size() > 0) {
                        discount.getItems().setAll(discounts);
                        discount.getSelectionModel().select(0);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

    }

    @FXML
    public void selectedOneCourse(ActionEvent event) {
        // Does the same as selectedCourse for the one-to-one tab, filling oneTeachClass and
        // oneDiscount.
        Course course1 = oneCourse.getSelectionModel().getSelectedItem();
        oneTeachClass.getSelectionModel().clearSelection(0);
        oneTotalPrice.setText("0");
        dayLabel.setVisible(false);
        dayGrid.setVisible(false);
        // 状态为招生中
        final Course courseView = course1;
        ExecutorsUtils.getInstance().execute(new FxTask<List<ClassView>>() {
            @Override
            protected List<ClassView> call() {
                return httpService.getClassViewsBySchoolIdAndClassStateAndCourseId(SchoolLauncher.getInstance().getSchool().getSchoolId(), ClassState.RECRUIT, courseView.getCourseId());
            }

            @Override
            protected void finished(List<ClassView> classViews) {
                oneTeachClass.getItems().setAll(classViews);
            }
        });

        ExecutorsUtils.getInstance().execute(new FxTask<List<Discount>>() {
            @Override
            protected List<Discount> call() {
                return httpService.getEnabledDiscount(courseView.getCourseId());
            }

            @Override
            protected void finished(List<Discount> discounts) {
                try {
                    oneDiscount.getItems().clear();
                    Discount c=new Discount();
                    c.setDiscountName("无套餐方式");
                    c.setDiscountId(-1);
                    discounts.add(0,c);
                    if (null != discounts && discounts.size() > 0) {
                        oneDiscount.getItems().setAll(discounts);
                        oneDiscount.getSelectionModel().select(0);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @FXML
    public void selecteddayTeachClass2(ActionEvent event) {
        // Shows paid plus the day bundle price; for example, dayPaid 2000.0 and dayAllPrice 320.0
        // give "2320.0".
        double price = Double.parseDouble((dayAllPrice.getText()));
        double price2 = dayPaid.getValue();
        orderAllPrice.setText(price2+price+"");
    }

    @FXML
    public void selectedOneTeachClass2(ActionEvent event) {
        // Shows onePaid plus the one-to-one bundle price in oneAllPrice.
        double price = Double.parseDouble((oneCoursePrice.getText()));
        double price2 = onePaid.getValue();
        oneAllPrice.setText(price2+price+"");
    }
    @FXML
    public void selectedTeamTeachClass(ActionEvent event) {
        // Shows paid plus the team bundle price in teamAllPrice.
        double price = Double.parseDouble((teamCoursePrice.getText()));
        double price2 = paid.getValue();
        teamAllPrice.setText(price2+price+"");
    }

    @FXML
    public void selectedDayCourse(ActionEvent event) {
        // Does the same as selectedCourse for the day tab, resetting dayTotalPrice to "0.0" and
        // filling dayTeachClass and dayDiscount.
        Course course1 = dayCourse.getSelectionModel().getSelectedItem();
        dayTeachClass.getSelectionModel().clearSelection(0);
        dayTotalPrice.setText("0.0");
        dayLabel.setVisible(false);
        dayGrid.setVisible(false);
        // 状态为招生中
        final Course courseView = course1;
        ExecutorsUtils.getInstance().execute(new FxTask<List<ClassView>>() {
            @Override
            protected List<ClassView> call() {
                return httpService.getClassViewsBySchoolIdAndClassStateAndCourseId(SchoolLauncher.getInstance().getSchool().getSchoolId(), ClassState.RECRUIT, courseView.getCourseId());
            }

            @Override
            protected void finished(List<ClassView> classViews) {
                dayTeachClass.getItems().setAll(classViews);
            }
        });

        ExecutorsUtils.getInstance().execute(new FxTask<List<Discount>>() {
            @Override
            protected List<Discount> call() {
                return httpService.getEnabledDiscount(courseView.getCourseId());
            }

            @Override
            protected void finished(List<Discount> discounts) {
                try {
                    dayDiscount.getItems().clear();
                    Discount c=new Discount();
                    c.setDiscountName("无套餐方式");
                    c.setDiscountId(-1);
                    discounts.add(0,c);
                    if (null != discounts && discounts.size() > 0) {
                        dayDiscount.getItems().setAll(discounts);
                        dayDiscount.getSelectionModel().select(0);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }


    @FXML private void selectedDiscount(ActionEvent event) {
        // Shows the team bundle for a real discount, or hides and resets it for the no-bundle
        // entry.
        Discount bean=discount.getSelectionModel().getSelectedItem();
        if (bean!=null) {
            if (bean.getDiscountId()!=-1) {
                // The old second-course classes are cleared before the fetch, so classes from an
                // earlier discount are not offered.
                teamTeachClass.getItems().clear();
                ExecutorsUtils.getInstance().execute(new FxTask<List<ClassView>>() {
                    @Override
                    protected List<ClassView> call() {
                        // Classes come from the discount's second course, in RECRUIT state at the
                        // current school.
                        return httpService.getClassViewsBySchoolIdAndClassStateAndCourseId(SchoolLauncher.getInstance().getSchool().getSchoolId(), ClassState.RECRUIT, bean.getSecondCourse().getCourseId());
                    }

                    @Override
                    protected void finished(List<ClassView> classViews) {
                        teamTeachClass.getItems().setAll(classViews);
                    }
                });

                teamLabel.setVisible(true);
                teamGrid.setVisible(true);
                teamCourse.setText(bean.getSecondCourseName());
                teamNum.setText(bean.getGiveCount()+"");
                teamPrice.setText(bean.getUnitPrice()+"");
                teamHuiPrice.setText(bean.getDiscountPrice()+"");
                // The bundle price is giveCount times discountPrice; for example, 4 times 80.0
                // gives "320.0".
                teamCoursePrice.setText((bean.getGiveCount()*bean.getDiscountPrice())+"");
            }
            // The no-bundle entry clears the classes and the start date, so teamClass skips the
            // bundle checks.
            if (bean.getDiscountId()==-1) {
                teamTeachClass.getItems().clear();
                teamBeginDate.setValue(null);
                teamLabel.setVisible(false);
                teamGrid.setVisible(false);
                teamAllPrice.setText("");
            }
        }
    }
    @FXML public void selectedoneDiscount(ActionEvent event) {
        // Does the same as selectedDiscount for the one-to-one tab, using oneTeachClass2,
        // oneBeginDate and oneCoursePrice.
        Discount bean=oneDiscount.getSelectionModel().getSelectedItem();
        if (bean!=null) {
            if (bean.getDiscountId()!=-1) {
                oneTeachClass2.getItems().clear();
                ExecutorsUtils.getInstance().execute(new FxTask<List<ClassView>>() {
                    @Override
                    protected List<ClassView> call() {
                        return httpService.getClassViewsBySchoolIdAndClassStateAndCourseId(SchoolLauncher.getInstance().getSchool().getSchoolId(), ClassState.RECRUIT, bean.getSecondCourse().getCourseId());
                    }

                    @Override
                    protected void finished(List<ClassView> classViews) {
                        oneTeachClass2.getItems().setAll(classViews);
                    }
                });
                oneLabel.setVisible(true);
                oneGrid.setVisible(true);
                oneCourse2.setText(bean.getSecondCourseName());
                oneNum.setText(bean.getGiveCount()+"");
                onePrice.setText(bean.getUnitPrice()+"");
                oneHuiPrice.setText(bean.getDiscountPrice()+"");
                oneCoursePrice.setText((bean.getGiveCount()*bean.getDiscountPrice())+"");
            }
            if (bean.getDiscountId()==-1) {
                oneTeachClass2.getItems().clear();
                oneBeginDate.setValue(null);
                oneLabel.setVisible(false);
                oneGrid.setVisible(false);
                oneAllPrice.setText("");
            }
        }
    }

    @FXML public void selectedDayDiscount(ActionEvent event) {
        // Does the same as selectedDiscount for the day tab, putting the bundle price in
        // dayAllPrice and showing dayGrid.
        Discount discount=dayDiscount.getSelectionModel().getSelectedItem();
        if (discount!=null) {
            if (discount.getDiscountId()!=-1) {
                dayTeachClass2.getItems().clear();
                ExecutorsUtils.getInstance().execute(new FxTask<List<ClassView>>() {
                    @Override
                    protected List<ClassView> call() {
                        return httpService.getClassViewsBySchoolIdAndClassStateAndCourseId(SchoolLauncher.getInstance().getSchool().getSchoolId(), ClassState.RECRUIT, discount.getSecondCourse().getCourseId());
                    }

                    @Override
                    protected void finished(List<ClassView> classViews) {
                        dayTeachClass2.getItems().setAll(classViews);
                    }
                });
                dayLabel.setVisible(true);
                dayGrid.setVisible(true);
                dayCourse2.setText(discount.getSecondCourseName());
                dayNum.setText(discount.getGiveCount()+"");
                dayPrice.setText(discount.getUnitPrice()+"");
                dayHuiPrice.setText(discount.getDiscountPrice()+"");
                dayAllPrice.setText((discount.getGiveCount()*discount.getDiscountPrice())+"");
            }
            if (discount.getDiscountId()==-1) {
                dayTeachClass2.getItems().clear();
                dayBeginDate2.setValue(null);
                dayLabel.setVisible(false);
                dayGrid.setVisible(false);
                orderAllPrice.setText("");
            }
        }
    }

    /**
     * 计算日期天数
     *
     * @param event
     */
    @FXML
    public void handleCalDateAction(ActionEvent event) {
        // Computes the day count and the charge for the chosen date range. A course and a class
        // must be chosen first.
        if (dayCourse.getSelectionModel().getSelectedItem() == null) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请先选择课程").showWarning();
            return;
        }
        if (dayTeachClass.getSelectionModel().getSelectedItem() == null) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请先选择班级").showWarning();
            return;
        }
        // Nothing is computed until both dates are set.
        if (dayBeginDate.getValue() != null && dayEndDate.getValue() != null) {
            Date beginDate = CalendarUtils.localDateToDate(dayBeginDate.getValue());
            Date endDate = CalendarUtils.localDateToDate(dayEndDate.getValue());
            if (endDate.before(beginDate)) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("开始上课日期不能小于结束日期！").showWarning();
                return;
            }
            // A one-month range disables the month-amount spinners and shows generic first- and
            // last-month labels; longer ranges name the begin and end months.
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
            ClassView classView = dayTeachClass.getSelectionModel().getSelectedItem();
            // The day count from CalendarUtils.getDutyDays becomes the purchased hours that
            // dayStudent parses.
            dayBugHour.setText(CalendarUtils.getDutyDays(beginDate, endDate) + "");
            // The charge comes from CalendarUtils.getMonthChargeByDay, given the range, the class
            // unit price, the constant 22 and the class count number.
            double money = CalendarUtils.getMonthChargeByDay(beginDate, endDate, classView.getUnitPrice(), 22,classView.getCountNum());
            // The charge is shown with NumberFormatUtils.FORMAT_TWOPOINT, and dayStudent reads it
            // back as the receivable fee.
            dayTotalPrice.setText(NumberFormatUtils.FORMAT_TWOPOINT.format(money)+"");
        }
    }

    // 切换单选按钮状态
    @FXML
    public void onToggleGroup(ActionEvent event) {
        // Updates both tabs on each call. A selected lock shows the discount, hours and total
        // controls and hides the reward ratio; a cleared lock does the reverse.
        if (locked.isSelected()) {
            rewardRatio_lab.setVisible(false);
            rewardRatio.setVisible(false);
            discountLab.setVisible(true);
            buyNumLab.setVisible(true);
            discount.setVisible(true);
            bugHour.setVisible(true);
            totalPriceLab.setVisible(true);
            totalPrice.setVisible(true);
        } else {
            rewardRatio_lab.setVisible(true);
            rewardRatio.setVisible(true);
            discountLab.setVisible(false);
            buyNumLab.setVisible(false);
            discount.setVisible(false);
            bugHour.setVisible(false);
            totalPriceLab.setVisible(false);
            totalPrice.setVisible(false);
        }
        if (oneLocked.isSelected()) {
            oneRewardRatio_lab.setVisible(false);
            oneRewardRatio.setVisible(false);
            oneDiscountLab.setVisible(true);
            oneBuyNumLab.setVisible(true);
            oneDiscount.setVisible(true);
            oneBugHour.setVisible(true);
            oneTotalPriceLab.setVisible(true);
            oneTotalPrice.setVisible(true);
        } else {
            oneRewardRatio_lab.setVisible(true);
            oneRewardRatio.setVisible(true);
            oneDiscountLab.setVisible(false);
            oneBuyNumLab.setVisible(false);
            oneDiscount.setVisible(false);
            oneBugHour.setVisible(false);
            oneTotalPriceLab.setVisible(false);
            oneTotalPrice.setVisible(false);
        }
    }

    /*
        计算单课次优惠
     */
    private void setSingleDiscountLab() {
        // Shows the unit price minus the paid amount per hour; for example, unit price 100.0, paid
        // 450.0 and 5 hours give 100 − 90 = 10.0.
        String unitPriceText = unitPrice.getText();
        // An empty unit-price label, before any class is chosen, counts as 0.
        double unitP = "".equals(unitPriceText) ? 0.0 : Double.parseDouble(unitPriceText);
        singleDiscountLab.setText("单课次优惠："+(unitP - DoubleMathUtil.div(paid.getValue(),bugHour.getValue(),2)));
    }
    /**
     * Returns 0.0 for null or non-numeric text, such as the no-wallet prompt, so the funds check
     * still runs.
     */
    private double parseAmount(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException | NullPointerException e) {
            return 0.0;
        }
    }
    /**
     * Does the same as setSingleDiscountLab using the one-to-one unit price, paid amount and
     * hours.
     */
    private void setOneSingleDiscountLab() {
        String unitPriceText = oneUnitPrice.getText();
        double unitP = "".equals(unitPriceText) ? 0.0 : Double.parseDouble(unitPriceText);
        oneSingleDiscountLab.setText("单课次优惠："+(unitP - DoubleMathUtil.div(onePaid.getValue(),oneBugHour.getValue(),2)));
    }
}
