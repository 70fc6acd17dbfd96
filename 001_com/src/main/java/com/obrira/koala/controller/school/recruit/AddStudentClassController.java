/*
 * Runs a JavaFX dialog that enrolls one student in a class on one of three tabs: a team course, a
 * one-to-one course and a month-based day course. After FXML injection, initialize wires the
 * validators and listeners and starts a background load of courses; showDialog then hands over the
 * student, and setStudent refetches that record before filling the wallet labels. Choosing a
 * course loads its recruiting classes and discounts, choosing a real discount reveals an auxiliary
 * course grid, and the price labels written along the way are parsed back on save.
 * handleSaveButtonAction validates the selected tab, asks for confirmation and builds one or two
 * StudentClass records, which the save methods send only after KoclaInterfaceUtil.recordERP
 * returns code "0". After a successful save with a nonzero orderId, updateOrderStatus marks the
 * order before the dialogs close.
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
import javafx.scene.control.Tab;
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
import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;
import org.json.JSONException;

/**
 * FXML Controller class, (控制添加学员的班级)
 *
 */
public class AddStudentClassController extends DialogController implements Initializable {

    // 验证器，验证传入的值是否正确
    private ValidationSupport validationSupport = new ValidationSupport();
    //一对一验证
    private ValidationSupport oneValidationSupport = new ValidationSupport();
    //每日验证
    private ValidationSupport dayValidationSupport = new ValidationSupport();

    /**
     * setStudent replaces this with the record it refetches; until that background task finishes
     * the field is null, and loadDegreeInfo then sends student id 0.
     */
    private Student student;
    @FXML
    private Label studentName;      //学员名
    /**
     * Captions for the two month-amount spinners; handleCalDateAction sets them to the start and
     * end month numbers of the chosen range, or to fixed first-month and last-month text when the
     * range counts as one month.
     */
    @FXML
    private Label beginMonth;
    @FXML
    private Label endMonth;
    /**
     * Amounts for the first and last month of a day-course range, passed as bMoney and eMoney to
     * the two day save methods; handleCalDateAction disables both spinners when the range counts
     * as a single month.
     */
    @FXML
    private DoubleSpinner beginMoney;
    @FXML
    private DoubleSpinner endMoney;
    @FXML
    private Label sex;            //性别
    @FXML
    private Label age;            //年龄

    //小组课程
    @FXML
    ComboBox<Course> course;      //classview报班课程（小组）
    /**
     * The three auxiliary-course grids and their caption boxes start hidden in initialize and are
     * shown while a real discount (id other than -1) is selected on the matching tab; all three
     * course handlers also hide the day pair.
     */
    @FXML
    GridPane dayGrid;
    @FXML
    VBox dayLabel;
    @FXML
    GridPane teamGrid;
    @FXML
    VBox teamLabel;
    @FXML
    GridPane oneGrid;
    @FXML
    VBox oneLabel;

    @FXML
    ComboBox<Course> oneCourse;      //classview报班课程（一对一）
    @FXML
    ComboBox<Course> dayCourse;      //classview报班课程（每日）
    /**
     * Each course handler refills its discount combo with a pseudo entry of id -1 at index 0
     * meaning no package; later branches test that id to decide between one record and a gift plus
     * paid record.
     */
    @FXML
    ComboBox<Discount> dayDiscount;  //每日的套餐
    @FXML
    ComboBox<Discount> oneDiscount;  //一对一的套餐
    @FXML
    ComboBox<Discount> discount;     //小组的套餐

    /**
     * Hold the recruiting classes of the selected course; the selected class supplies the unit
     * price for the price labels and the lower charge that paid must reach on save.
     */
    @FXML
    private ComboBox<ClassView> oneTeachClass;     //一对一
    @FXML
    private ComboBox<ClassView> teachClass;        //小组
    @FXML
    private ComboBox<ClassView> dayTeachClass;        //每日
    @FXML
    DatePicker OneCourseDate;       //开课日期
    @FXML
    DatePicker courseDate;          //开课日期

    @FXML
    private TextField testContent;  //测试结果内容
    @FXML
    private TextField oneTestContent;  //一对一测试结果内容
    @FXML
    private TextField dayTestContent;  //每日测试结果内容

    @FXML
    private ComboBox<String> testResult;    //测试结果(小组)
    @FXML
    private ComboBox<String> oneTestResult;    //测试结果(一对一)
    @FXML
    private ComboBox<String> dayTestResult;    //测试结果(每日)

    /**
     * The selected*TeachClass handlers write the class unit price here as text, and the
     * single-lesson discount helpers parse it back, treating empty text as 0.
     */
    @FXML
    private Label unitPrice; //单课单价（小组）
     @FXML
    private Label dayUnitPrice; //单课单价（每日）
  @FXML
    private Label oneUnitPrice; //单课单价（一对一）

    @FXML
    private IntegerSpinner bugHour;    //购买课时（小组）
    @FXML
    private IntegerSpinner oneBugHour;     //购买课时（一对一）
   /**
    * A label rather than a spinner: handleCalDateAction writes the duty-day count of the chosen
    * range here, and the day save parses it with Integer.parseInt as the bought hours, so the date
    * calculation has to run before that tab is saved.
    */
   @FXML
    private Label dayBugHour;     //购买课时（每日）

    /**
     * Receivable fee per tab, unit price times bought hours for team and one-to-one and the
     * date-based fee for the day tab, parsed back into the record's receivable fee on save.
     */
    @FXML
    private Label totalPrice;       //实际价格(小组)
    @FXML
    private Label oneTotalPrice;    //实际价格 （一对一）
   @FXML
    private Label dayTotalPrice;    //实际价格 （每日）
    /**
     * Hold the wallet balance as text, or a prompt asking to create a student record when there is
     * no wallet; the paid listeners read these through parseAmount.
     */
    @FXML
    private Label balance;      //余额（小组）
    @FXML
    private Label oneBalance;      //余额（一对一）
  @FXML
    private Label dayBalance;      //余额（每日）

    /**
     * Usable overdraft per tab, which the paid listeners add to the balance to decide whether to
     * show a shortage warning.
     */
    @FXML
    private Label overdraftUsable;      //可用透支额度（小组）
    @FXML
    private Label oneOverdraftUsable;      //可用透支额度（一对一）
  @FXML
    private Label dayOverdraftUsable;      //可用透支额度（每日） 
    
    /**
     * Amount actually collected per tab; each change rechecks it against balance plus usable
     * overdraft and refreshes the total that includes the auxiliary course.
     */
    @FXML
    private DoubleSpinner paid;           //实收（小组）
    @FXML
    private DoubleSpinner onePaid;      //实收（一对一）
   @FXML
    private DoubleSpinner dayPaid;      //实收（每日）

    @FXML
    TextArea remark;   //小组备注
    @FXML
    TextArea oneRemark;  //一对一备注
   @FXML
    TextArea dayRemark;  //每日备注

    /**
     * 合作包套餐
     */
    //每日
    @FXML
    DatePicker dayBeginDate;
    /**
     * End of the day-course range; dayValidationSupport requires both dates, and the pair drives
     * the duty-day count and fee in handleCalDateAction.
     */
    @FXML
    DatePicker dayEndDate;
    @FXML
    private Label attendSchool; //所在学校
    @FXML
    private Label grade;        //年级
    @FXML
    private Label guard1;        //家长
    @FXML
    private Label koclaAccount;             //考拉号
    @FXML
    private Label guardContact1;        //联系方式
    @FXML
    private Label koclaContact;
    
    //辅课程
    @FXML
    private Label dayCourse2;
    /**
     * Auxiliary-course captions filled with the second course name of the selected discount.
     */
    @FXML
    private Label oneCourse2;
    @FXML
    private Label teamCourse;
    
    /**
     * Auxiliary class combos, cleared and refilled with the recruiting classes of the discount's
     * second course whenever a real discount is chosen; the gift record is enrolled in the class
     * selected here.
     */
    @FXML
    private ComboBox<ClassView> dayTeachClass2;
    @FXML
    private ComboBox<ClassView> teamTeachClass;
    @FXML
    private ComboBox<ClassView> oneTeachClass2;
    
    /**
     * Start dates for the auxiliary course; each save branch requires one when a real discount is
     * chosen and rejects dates before today.
     */
    @FXML
    DatePicker teamBeginDate;
    @FXML
    DatePicker dayBeginDate2;
    @FXML
    DatePicker oneBeginDate;
    
     /**
      * Per-tab discount figures set as plain text by the discount handlers: gift lesson count
      * here, then the unit price and the discount price in the next two groups.
      */
     @FXML
    private Label dayNum;
    @FXML
    private Label teamNum;
    @FXML
    private Label oneNum;
    
   @FXML
    private Label dayPrice;
    @FXML
    private Label teamPrice;
    @FXML
    private Label onePrice;
    
      @FXML
    private Label dayHuiPrice;
    @FXML
    private Label teamHuiPrice;
    @FXML
    private Label oneHuiPrice;
    
    /**
     * Auxiliary course price per tab, gift count times discount price, e.g. 4 gift lessons at 60.0
     * give "240.0"; the save paths add it to the confirmed total and store it as the gift record's
     * paid amount.
     */
    @FXML
    private Label dayAllPrice;
    @FXML
    private Label teamCoursePrice;
    @FXML
    private Label oneCoursePrice;
   /**
    * Total of paid plus auxiliary price per tab, orderAllPrice being the day tab's; the paid
    * listeners and auxiliary class handlers write it, and choosing the no-package entry clears it.
    */
   @FXML
    private Label orderAllPrice;
    @FXML
    private Label teamAllPrice;
    @FXML
    private Label oneAllPrice;

    /**
     * loadDegreeInfo fills this table only when the server returns a non-empty list.
     */
    @FXML
    TableView<DegreeInfo> degreeTable; // 学生学位信息

    /**
     * Shortage warnings next to each paid spinner, set when paid exceeds balance plus usable
     * overdraft and cleared once it fits again.
     */
    @FXML
    private Label paidText;
    @FXML
    private Label onePaidText;
    @FXML
    private Label dayPaidText;
    
    /**
     * The tab ids teamClass, oneClass and dayClass decide which branch of handleSaveButtonAction
     * runs.
     */
    @FXML
    private TabPane choiceClass;      //定制模式选则小组和一对一模式
    /**
     * When the matching locked radio is not selected, the save replaces the bought hours with the
     * wallet total divided by paid, and onToggleGroup swaps the package and hours fields for the
     * reward ratio.
     */
    @FXML
    private RadioButton locked;
    @FXML
    private RadioButton oneLocked;
    @FXML
    private Label rewardRatio_lab;
    @FXML
    private Label oneRewardRatio_lab;
    /**
     * Reward ratio stored on the team record; initialize sets it to 100.0, while the one-to-one
     * spinner gets no default here.
     */
    @FXML
    private DoubleSpinner rewardRatio;  //接收者分成比
    @FXML
    private DoubleSpinner oneRewardRatio;  //一对一接收者分成比
    @FXML
    private Label discountLab;
    @FXML
    private Label buyNumLab;
    @FXML
    private Label oneDiscountLab;
    @FXML
    private Label oneBuyNumLab;
    @FXML
    private Label totalPriceLab;
    @FXML
    private Label oneTotalPriceLab;
    /**
     * Show unit price minus paid per bought hour; setSingleDiscountLab and setOneSingleDiscountLab
     * refresh them.
     */
    @FXML
    private Label singleDiscountLab;
    @FXML
    private Label oneSingleDiscountLab;

    /**
     * Holds the order returned by a successful updateOrderStatus.
     */
    private KoclaOrderInfo koclaOrderInfo;
    /**
     * Zero unless set through the three-argument showDialog; after a successful save a nonzero
     * value routes through updateOrderStatus instead of closing the dialogs directly.
     */
    private int orderId;

    public int getOrderId() {
        return orderId;
    }

    /**
     * Must be set before saving, since the finished callbacks read it to choose between updating
     * the order and closing.
     */
    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    /**
     * Runs after FXML injection and before showDialog calls setStudent, so it only prepares
     * controls: defaults, per-tab validators, listeners, and the course load last.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        remark.setWrapText(true);
        dayRemark.setWrapText(true);
        oneRemark.setWrapText(true);

        // 设置分成默认为100%
        rewardRatio.setValue(100.0);

        // The same three test grades are offered on every tab.
        testResult.getItems().addAll("A", "B", "C");
        oneTestResult.getItems().addAll("A", "B", "C");
        dayTestResult.getItems().addAll("A", "B", "C");

        // A minimum of 1 keeps the bought-hours spinners from reaching zero, since the
        // single-lesson discount divides paid by that value.
        bugHour.setMin(1);
        bugHour.setValue(1);
        oneBugHour.setMin(1);
        oneBugHour.setValue(1);
        
        // The auxiliary grids stay hidden until a real discount is picked on their tab.
        dayGrid.setVisible(false);
        dayLabel.setVisible(false);
        teamLabel.setVisible(false);
        teamGrid.setVisible(false);
        oneLabel.setVisible(false);
        oneGrid.setVisible(false);
       
        // 详细样式的修饰器
        ValidationDecoration cssDecorator = new StyleClassValidationDecoration(); 

        //小组
        validationSupport.setValidationDecorator(cssDecorator);
        // Each tab has its own ValidationSupport, so only the selected tab's required class and
        // dates gate its save branch; one decorator styles all three.
        validationSupport.registerValidator(teachClass, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(courseDate, Validator.createEmptyValidator("必填项"));
        // redecorate applies the required-field styling to the registered controls immediately,
        // not only after their first edit.
        validationSupport.redecorate();
        
        //一对一
        oneValidationSupport.setValidationDecorator(cssDecorator);
        oneValidationSupport.registerValidator(oneTeachClass, Validator.createEmptyValidator("必填项"));
        oneValidationSupport.registerValidator(OneCourseDate, Validator.createEmptyValidator("必填项"));
        oneValidationSupport.redecorate();
        
 //每日
        dayValidationSupport.setValidationDecorator(cssDecorator);
        dayValidationSupport.registerValidator(dayTeachClass, Validator.createEmptyValidator("必填项"));
        dayValidationSupport.registerValidator(dayBeginDate, Validator.createEmptyValidator("必填项"));
        dayValidationSupport.registerValidator(dayEndDate, Validator.createEmptyValidator("必填项"));
        dayValidationSupport.redecorate();

        // Changing the hours recomputes totalPrice through selectedTeachClass, which ignores its
        // event argument and changes nothing while no class is selected.
        bugHour.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                selectedTeachClass(null);
                // Also called here because selectedTeachClass skips it while no class is selected.
                setSingleDiscountLab();
            }
        });

        oneBugHour.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                selectedOneTeachClass(null);
                setOneSingleDiscountLab();
            }
        });
        
        // Team paid listener: refreshes the total that includes the auxiliary course, checks
        // funds, then refreshes the single-lesson discount.
        paid.valueProperty().addListener(new ChangeListener<Double>(){
          @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
              // teamCoursePrice holds a number only after a real discount was chosen, which is why
              // the sum is guarded by the discount id; e.g. paid 800 plus 240 writes "1040.0".
              Discount bean = discount.getSelectionModel().getSelectedItem();
              if(null != bean && bean.getDiscountId() != -1){
                    double price = Double.parseDouble(teamCoursePrice.getText()); //小组课时的价格。
                    double price2 = (double)paid.getValue();                      //小组课时实收的价格
                    teamAllPrice.setText(price2+price+"");                        //小组所有实收的价格
              }
              
              //判断透支额度
                double balanceDouble = parseAmount(balance.getText());   //实际金额
                // Example: balance 500 and usable overdraft 200 allow 700, so paid 800 shows the
                // warning and paid 700 clears it.
                double overdraftUsableDouble = parseAmount(overdraftUsable.getText());//透支可以用的额度
                if (newValue > balanceDouble + overdraftUsableDouble) {
                    paidText.setText("可用金额不足");
                } else {
                    paidText.setText("");
                }
                
                // The per-lesson figure depends on paid, so it is refreshed on every change.
                setSingleDiscountLab();
            }
            });
        
        // One-to-one paid listener, the same steps as the team one using oneCoursePrice,
        // oneAllPrice and the one-to-one wallet labels.
        onePaid.valueProperty().addListener(new ChangeListener<Double>(){
          @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
              Discount discount = oneDiscount.getSelectionModel().getSelectedItem();
              // Only with a real discount does oneCoursePrice hold the auxiliary price to add.
              if(null != discount && discount.getDiscountId() != -1){
                    double price = Double.parseDouble(oneCoursePrice.getText()); //一对一课时的价格。
                    double price2 = (double)onePaid.getValue();                      //一对一课时实收的价格
                    oneAllPrice.setText(price2+price+"");                        //一对一所有实收的价格
              }
              
              //判断透支额度
                double balanceDouble = parseAmount(oneBalance.getText());   //实际金额
                double overdraftUsableDouble = parseAmount(oneOverdraftUsable.getText());//透支可以用的额度
                if (newValue > balanceDouble + overdraftUsableDouble) {
                    onePaidText.setText("可用金额不足");
                } else {
                    onePaidText.setText("");
                }
                
                setOneSingleDiscountLab();
            }
            });
        
        // Day paid listener: adds dayAllPrice into orderAllPrice and checks funds, with no
        // per-lesson label to refresh for this tab.
        dayPaid.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {

                Discount discount = dayDiscount.getSelectionModel().getSelectedItem();
                if (null != discount && discount.getDiscountId() != -1) {

                    // dayAllPrice holds a number only once a real day discount has been selected.
                    double price = Double.parseDouble(dayAllPrice.getText());        // 实际收费价格
                    double price2 = (double) dayPaid.getValue();                    // 实收的价格
                    orderAllPrice.setText(price2 + price + "");                       // 实际支付金额
                }
 
                //判断透支额度
                double balanceDouble = parseAmount(dayBalance.getText());   //实际金额
                double overdraftUsableDouble = parseAmount(dayOverdraftUsable.getText());//透支可以用的额度
                if (newValue > balanceDouble + overdraftUsableDouble) {
                    dayPaidText.setText("可用金额不足");
                } else {
                    dayPaidText.setText("");
                }
               
            }
        });
        
        // Started last, after every listener is in place.
        loadCourseList();

    }
    
    //获取所有的课程
    public void loadCourseList(){
             // Fetches enabled courses off the FX thread and, in finished, sorts them into the
             // three course combos: MONTH courses to the day tab, and HOUR courses to one-to-one
             // or team by teach method. Courses of any other type or method are not shown. Items
             // are appended rather than replaced, so each call adds to what is already there.
             ExecutorsUtils.getInstance().execute(new FxTask<List<Course>>() {

            @Override
            protected List<Course> call() {
                return httpService.getEnabledCourseList();
            }

            @Override
            protected void finished(List<Course> courses) {

                // A course lands in at most one combo because the type and method tests exclude
                // each other.
                for (Course cou : courses) {
                    if (cou.getCourseType() == CourseType.MONTH){
                        dayCourse.getItems().add(cou);
                        
                    }
                    if (cou.getCourseType() == CourseType.HOUR) {
                        if(cou.getTeachMethod() == TeachMethod.ONE_TO_ONE){
                            oneCourse.getItems().add(cou);
                           
                        }
                        if(cou.getTeachMethod() == TeachMethod.TEAM){
                             course.getItems().add(cou);
                            
                        }
                    }
                }

                // The cell factories show each course by name through a Label graphic, so the
                // combos list course names.
                oneCourse.setCellFactory(new Callback<ListView<Course>, ListCell<Course>>() {
                    @Override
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
                    @Override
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
                    @Override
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
     * 选择班级，则获取班级的单价
     *
     * @param event
     */
    @FXML
    public void selectedTeachClass(ActionEvent event) {

        // Example: unit price 80.0 with 10 bought hours writes "80.0" and "800.0"; with no class
        // selected nothing changes.
        ClassView classView = teachClass.getSelectionModel().getSelectedItem();
        if (classView != null) {
           
            unitPrice.setText(classView.getUnitPrice() + "");  //获取班级的单价

            // The total is read back as the receivable fee when saving the team tab.
            totalPrice.setText(classView.getUnitPrice() * bugHour.getValue() + "");  //获取班级所需收取的总费用
            
            setSingleDiscountLab();
        }
    }

    @FXML
    public void selectedOneTeachClass(ActionEvent event) {

        // Same calculation for one-to-one using oneBugHour, e.g. 120.0 times 5 gives "600.0".
        ClassView classView = oneTeachClass.getSelectionModel().getSelectedItem();
        if (classView != null) {

            oneUnitPrice.setText(classView.getUnitPrice() + "");  //获取班级的单价

            oneTotalPrice.setText(classView.getUnitPrice() * oneBugHour.getValue() + "");  //获取班级所需收取的总费用
            
            setOneSingleDiscountLab();
        }
    }
    
    @FXML
    public void selectedDayTeachClass(ActionEvent event) {

        // handleCalDateAction later overwrites dayTotalPrice with the date-based fee.
        ClassView classView = dayTeachClass.getSelectionModel().getSelectedItem();
        if (classView != null) {

            dayUnitPrice.setText(classView.getUnitPrice() + "");  //获取班级的单价

            dayTotalPrice.setText(classView.getUnitPrice() * bugHour.getValue() + "");  //获取班级所需收取的总费用
        }
    }

    /**
     * Loads the student's degree records in the background; called from setStudent once the
     * refetched student is stored.
     */
    public void loadDegreeInfo() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<DegreeInfo>>() {

            @Override
            protected List<DegreeInfo> call() {
                int studentId = 0;
                if (null != student) {
                    studentId = student.getStudentId();
                }
                return httpService.getDegreeInfoByStudentId(studentId);

            }

            @Override
            protected void finished(List<DegreeInfo> degreeInfos) {
                // A null or empty result leaves any earlier rows in the table.
                if(null != degreeInfos && degreeInfos.size()>0){
                  degreeTable.getItems().setAll(degreeInfos);
                }
                
            }
        });
          
    }

    /**
     * Starts a background refetch by id, so the caller's object supplies only the id and the
     * dialog can show before the wallet labels are filled.
     */
    public void setStudent(final Student studentParam) {
        //重新从数据库中获取学员的信息，而不是用以前的数据
        ExecutorsUtils.getInstance().execute(new FxTask<Student>() {

            @Override
            protected Student call() {
                 return httpService.getStudenByStudentId(studentParam.getStudentId());
            }

            @Override
            protected void finished(Student studentReturn) {
                // Stored before loadDegreeInfo is called, since that task reads this field for the
                // student id.
                student = studentReturn;
                // With no wallet, the balance labels hold a prompt text and the overdraft labels
                // keep their earlier text. The paid listeners then count them as 0 and the save
                // checks warn.
                if (student.getStudentWallet() != null) {
                    balance.setText(student.getStudentWallet().getBalance() + "");
                    oneBalance.setText(student.getStudentWallet().getBalance() + "");
                    dayBalance.setText(student.getStudentWallet().getBalance() + "");
                    overdraftUsable.setText(student.getStudentWallet().getOverdraftUsable() + "");
                    oneOverdraftUsable.setText(student.getStudentWallet().getOverdraftUsable() + "");
                    dayOverdraftUsable.setText(student.getStudentWallet().getOverdraftUsable() + "");
                    
                } else {
                    balance.setText("请给学员建立学籍");
                    oneBalance.setText("请给学员建立学籍");
                     dayBalance.setText("请给学员建立学籍");
                }
                //加载培养记录
                loadDegreeInfo();
            }
        });

    }

    /**
     * Loads the FXML relative to ViewStudentArchivesController's package, passes the student, and
     * shows the view modally; any load failure is printed and no dialog appears.
     */
    public static void showDialog(Student student) {

        try {
            FXMLLoader fxmlLoader = new FXMLLoader(ViewStudentArchivesController.class.getResource("AddStudentClass.fxml"));
            BorderPane vBox = fxmlLoader.load();
            AddStudentClassController controller = fxmlLoader.getController();
            controller.setStudent(student);
            KoalaApplication.showModalMessage(vBox);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Same as the one-argument version, but also sets orderId and the handler that the save and
     * updateOrderStatus callbacks notify.
     */
    public static void showDialog(Student student, int orderId, DialogActionHandler dialogActionHandler) {

        try {
            FXMLLoader fxmlLoader = new FXMLLoader(ViewStudentArchivesController.class.getResource("AddStudentClass.fxml"));
            BorderPane vBox = fxmlLoader.load();
            AddStudentClassController controller = fxmlLoader.getController();
            controller.setStudent(student);
            controller.setOrderId(orderId);
            controller.setDialogActionHandler(dialogActionHandler);
            KoalaApplication.showModalMessage(vBox);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Runs the branch matching the selected tab only when that tab's validators pass; otherwise
     * nothing happens. Each branch checks its conditions in order, stops at the first failure with
     * a warning, and asks for confirmation before building records.
     */
    @FXML
    public void handleSaveButtonAction(ActionEvent event) throws IOException {

        
        // The tab ids are distinct, so at most one of the three branches below runs.
        String selectName = choiceClass.getSelectionModel().getSelectedItem().getId();
        if (!validationSupport.isInvalid()&&selectName.equals("teamClass")) {
            ClassView classView = teachClass.getSelectionModel().getSelectedItem();
            // courseDate is non-null here because its required validator passed.
            if (courseDate.getValue().isBefore(LocalDate.now())) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("开始上课日期必须大于等于当前日期！")
                        .showWarning();
                return;
            }

            // Paid below the class's lower charge is rejected.
            if ((double) paid.getValue() < classView.getLowerCharge()) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("实收金额不能低于课程的最低缴费金额" + classView.getLowerCharge())
                        .showWarning();
                return;
            }
            // Checked before the funds test below, which reads the wallet.
            if (student.getStudentWallet() == null) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("请给学员建立学籍")
                        .showWarning();
                return;
            }
            // This test uses the wallet's overdraft rather than the usable overdraft the listener
            // uses; e.g. balance 500 with overdraft 300 rejects paid 900.
            if ((double) paid.getValue() > Double.parseDouble(balance.getText()) + student.getStudentWallet().getOverdraft()) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("透支金额已经超过" + student.getStudentName() + "的透支额度" + student.getStudentWallet().getOverdraft())
                        .showWarning();
                return;
            }
            
             // Remarks are limited to 255 characters.
             if (remark.getText() != null &&remark.getText().length() > 255) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("备注内容不能超过255个字符！")
                        .showWarning();
                return;
            }
            //以上主要是验证保存的数据是否有效
            
            /**
             * 是否确认有课时收费
             */
            Double orderAllMoney = 0.0;
            // The confirmed total starts at paid; the auxiliary price is added below only with a
            // real discount.
            orderAllMoney = DoubleMathUtil.add(orderAllMoney, (double) paid.getValue());
            
             Discount bean = discount.getSelectionModel().getSelectedItem();
            // A real discount requires an auxiliary class and an auxiliary start date not before
            // today.
            if (bean.getDiscountId() != -1) {
                
                if (teamTeachClass.getSelectionModel().getSelectedItem() == null) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("请选择辅课程中的班级！")
                        .showWarning();
                return;
                }
                
                if (teamBeginDate.getValue() == null) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("请选择辅课程中的开始上课日期！")
                        .showWarning();
                return;
                }
                
                if (teamBeginDate.getValue().isBefore(LocalDate.now())) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("辅课程中的开始上课日期必须大于等于当前日期！")
                        .showWarning();
                return;
                }
                
                // e.g. paid 800 plus an auxiliary price of 240 confirms 1040.0.
                orderAllMoney += Double.parseDouble(teamCoursePrice.getText());
            }
            
           
            
             Action act = new DialogAction("确定");
            Action action = Dialogs.create()
                    .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                    .masthead(null)
                    .title("提示")
                    .message("确定实收 " + student.getStudentName() + " 报小组课班级费用" + orderAllMoney + "元" + "？")
                    .actions(act, new DialogAction("取消"))
                    .showConfirm();
			
            // Only the confirm action proceeds; any other answer leaves the form unchanged.
            if (action.equals(act)) {

                StudentClass studentClass = new StudentClass();
                studentClass.setStudent(student);
                //设置录入人的ID
                studentClass.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
                studentClass.setStudentId(student.getStudentId());
                //设置班级ID
                studentClass.setTeachClass(new TeachClass(classView.getClassId()));
                //设置购买课次
                studentClass.setBugHour((int) bugHour.getValue());
                studentClass.setPaid((double) paid.getValue());
                studentClass.setTestContent(testContent.getText());
                studentClass.setTestResult(testResult.getValue());

                studentClass.setJoinDate(CalendarUtils.localDateToDate(LocalDate.now()));
                studentClass.setCourseDate(CalendarUtils.localDateToDate(courseDate.getValue()));
                studentClass.setRemark(remark.getText());
                studentClass.setRewardRatio(rewardRatio.getValue());      //设置分成比例
                // With locked off, hours become balance plus usable overdraft divided by paid at
                // two decimals, cut to an int; e.g. 1000 plus 500 over 300 gives 5.
                if(!locked.isSelected()){
                    StudentWallet studentWallet = student.getStudentWallet();
                     double balance =  studentWallet.getBalance();    
                     double overdraftUsable = studentWallet.getOverdraftUsable();
                     studentClass.setBugHour((int)DoubleMathUtil.div(balance+overdraftUsable, paid.getValue(), 2));  
                }
                
                // The receivable fee is read back from the label written by selectedTeachClass.
                double money = 0.0;
                if(totalPrice.getText() !=null){
                    money = Double.parseDouble(totalPrice.getText());
                }
               
                studentClass.setReceivableFee(money); //设置应收的金额
                //加个判断，判断有无套餐
                if (bean.getDiscountId() != -1) {
                    // The gift record, when present, goes first in the list and the paid record
                    // second; both go to the server in one call.
                    List<StudentClass> studentClassList = new ArrayList<StudentClass>();

                    // 设置赠课的班级，如果有
                    if (bean.getGiveCount() > 0) {
                        // The discount id is set on the paid record only when gift lessons exist;
                        // a discount with zero gifts saves the paid record alone in the list.
                        studentClass.setDiscountId(bean.getDiscountId() + "");

                        StudentClass giftStudentClass = new StudentClass();
                        giftStudentClass.setStudent(student);
                        giftStudentClass.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
                        giftStudentClass.setStudentId(student.getStudentId());
                        ClassView teachClass = teamTeachClass.getSelectionModel().getSelectedItem();    //获取辅课程的班级
                        giftStudentClass.setTeachClass(new TeachClass(teachClass.getClassId()));
                        // Gift record: hours are the gift count, paid is the auxiliary price and
                        // receivable is unit price times gift count; e.g. 4 gifts, unit 100,
                        // discount 60 give paid 240.0 and receivable 400.0.
                        giftStudentClass.setBugHour(bean.getGiveCount());
                        giftStudentClass.setPaid(Double.parseDouble(teamCoursePrice.getText()));
                        giftStudentClass.setJoinDate(CalendarUtils.localDateToDate(LocalDate.now()));
                        giftStudentClass.setCourseDate(CalendarUtils.localDateToDate(teamBeginDate.getValue()));
                        giftStudentClass.setReceivableFee(bean.getUnitPrice() * bean.getGiveCount());
                        studentClassList.add(giftStudentClass);
                    }

                    //再添加其他班级
                    studentClassList.add(studentClass);
                    saveStudentClassList(studentClassList);

                } else if(bean.getDiscountId() == -1){
                   // With the no-package entry the single record goes through saveStudentClass,
                   // which also reports a "400" code separately.
                   saveStudentClass(studentClass); 
                  
                }
            }
        }
        
        
         // One-to-one branch: the same checks and record building as the team branch, using the
         // one-prefixed controls and oneLocked.
         if (!oneValidationSupport.isInvalid()&&selectName.equals("oneClass")) {
            ClassView classView = oneTeachClass.getSelectionModel().getSelectedItem();                
            if (OneCourseDate.getValue().isBefore(LocalDate.now())) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("开始上课日期必须大于等于当前日期！")
                        .showWarning();
                return;
            }

            if (onePaid.getValue() < classView.getLowerCharge()) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("实收金额不能低于课程的最低缴费金额" + classView.getLowerCharge())
                        .showWarning();
                return;
            }
            if (student.getStudentWallet() == null) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("请给学员建立学籍")
                        .showWarning();
                return;
            }
            // Funds test with the wallet's overdraft, as in the team branch.
            if (onePaid.getValue() > Double.parseDouble(oneBalance.getText()) + student.getStudentWallet().getOverdraft()) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("透支金额已经超过学员的透支额度" + student.getStudentWallet().getOverdraft())
                        .showWarning();
                return;
            }
            if (oneRemark.getText() != null &&oneRemark.getText().length() > 255) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("备注内容不能超过255个字符！")
                        .showWarning();
                return;
            }
            //以上主要是验证保存的数据是否有效

            /**
             * 是否确认有课时收费
             */
            Double orderAllMoney = 0.0;
            orderAllMoney += (double) onePaid.getValue();
            Discount discount = oneDiscount.getSelectionModel().getSelectedItem();

            // Auxiliary class and start date are required only for a real discount.
            if (discount.getDiscountId() != -1) {

                if (oneTeachClass2.getSelectionModel().getSelectedItem() == null) {
                    Dialogs.create()
                            .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                            .masthead(null)
                            .title("提示")
                            .message("请选择辅课程中的班级！")
                            .showWarning();
                    return;
                }

                if (oneBeginDate.getValue() == null) {
                    Dialogs.create()
                            .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                            .masthead(null)
                            .title("提示")
                            .message("请选择辅课程中的开始上课日期！")
                            .showWarning();
                    return;
                }

                if (oneBeginDate.getValue().isBefore(LocalDate.now())) {
                    Dialogs.create()
                            .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                            .masthead(null)
                            .title("提示")
                            .message("辅课程中的开始上课日期必须大于等于当前日期！")
                            .showWarning();
                    return;
                }
                orderAllMoney += Double.parseDouble(oneCoursePrice.getText());
            }

            Action act = new DialogAction("确定");
            Action action = Dialogs.create()
                    .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                    .masthead(null)
                    .title("提示")
                    .message("确定实收 " + student.getStudentName() + " 报一对一班级费用" + orderAllMoney + "元" + "？")
                    .actions(act, new DialogAction("取消"))
                    .showConfirm();

            if (action.equals(act)) {

                StudentClass studentClass = new StudentClass();
                studentClass.setStudent(student);
                //设置录入人的ID
                studentClass.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
                studentClass.setStudentId(student.getStudentId());
                //设置班级ID
                studentClass.setTeachClass(new TeachClass(classView.getClassId()));
                //设置购买课次
                studentClass.setBugHour((int) oneBugHour.getValue());
                studentClass.setPaid((double) onePaid.getValue());
                studentClass.setTestContent(oneTestContent.getText());
                studentClass.setTestResult(oneTestResult.getValue());

                studentClass.setJoinDate(CalendarUtils.localDateToDate(LocalDate.now()));
                studentClass.setCourseDate(CalendarUtils.localDateToDate(OneCourseDate.getValue()));
                studentClass.setRemark(oneRemark.getText());
                studentClass.setRewardRatio(oneRewardRatio.getValue());      //设置分成比例
                // Hours recomputed from the wallet when oneLocked is off, the same formula as the
                // team branch.
                if(!oneLocked.isSelected()){
                    StudentWallet studentWallet = student.getStudentWallet();
                   double  balance =  studentWallet.getBalance();    
                    double oneOverdraftUsable = studentWallet.getOverdraftUsable();
                     studentClass.setBugHour((int)DoubleMathUtil.div(balance+oneOverdraftUsable, onePaid.getValue(), 2));  
                }

                double money = 0.0;
                if(oneTotalPrice.getText() !=null){
                    money = Double.parseDouble(oneTotalPrice.getText());
                }
               
                studentClass.setReceivableFee(money); //设置应收的金额
                //加个判断，判断有无套餐
                if (discount.getDiscountId() != -1) {
                    List<StudentClass> studentClassList = new ArrayList<StudentClass>();

                    // 设置赠课的班级，如果有
                    if (discount.getGiveCount() > 0) {
                        // The discount id is stored only when gift lessons exist.
                        studentClass.setDiscountId(discount.getDiscountId() + "");

                        StudentClass bean = new StudentClass();
                        bean.setStudent(student);
                        bean.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
                        bean.setStudentId(student.getStudentId());
                        ClassView teachClass = oneTeachClass2.getSelectionModel().getSelectedItem();    //获取辅课程的班级
                        bean.setTeachClass(new TeachClass(teachClass.getClassId()));
                        bean.setBugHour(discount.getGiveCount());
                        bean.setPaid(Double.parseDouble(oneCoursePrice.getText()));
                        bean.setJoinDate(CalendarUtils.localDateToDate(LocalDate.now()));
                        bean.setCourseDate(CalendarUtils.localDateToDate(oneBeginDate.getValue()));
                        // Gift receivable is list price times gift count, while its paid amount is
                        // the auxiliary price at the discount price.
                        bean.setReceivableFee(discount.getUnitPrice() * discount.getGiveCount());
                        studentClassList.add(bean);
                    }

                    //再添加其他班级
                    studentClassList.add(studentClass);
                    saveStudentClassList(studentClassList);

                } else if(discount.getDiscountId() == -1){
                   saveStudentClass(studentClass); 
                  
                }
            }
        }
         
          // Day branch: checks that the end date is not before the start date in place of the
          // start-before-today check, then the same minimum, wallet, funds and remark checks.
          if (!dayValidationSupport.isInvalid()&&selectName.equals("dayClass")) {
            ClassView classView = dayTeachClass.getSelectionModel().getSelectedItem();
             // Both dates are non-null here because the day validators passed.
             if (dayEndDate.getValue().isBefore(dayBeginDate.getValue())) {
                Dialogs.create()
                .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                .masthead(null)
                .title("提示")
                .message("结束日期不能早于开始日期！")
                .showWarning();
                return;
            }

            if (dayPaid.getValue() < classView.getLowerCharge()) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("实收金额不能低于课程的最低缴费金额" + classView.getLowerCharge())
                        .showWarning();
                return;
            }
            if (student.getStudentWallet() == null) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("请给学员建立学籍")
                        .showWarning();
                return;
            }
            if (dayPaid.getValue() > Double.parseDouble(dayBalance.getText()) + student.getStudentWallet().getOverdraft()) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("透支金额已经超过学员的透支额度" + student.getStudentWallet().getOverdraft())
                        .showWarning();
                return;
            }
              if (dayRemark.getText() != null &&dayRemark.getText().length() > 255) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("备注内容不能超过255个字符！")
                        .showWarning();
                return;
            }
            //以上主要是验证保存的数据是否有效
            
             /**
             * 是否确认有课时收费
             */
            Double orderAllMoney = 0.0;
            orderAllMoney += (double) dayPaid.getValue();
            Discount discount = dayDiscount.getSelectionModel().getSelectedItem();
            if (discount.getDiscountId() != -1) {
                
                if (dayTeachClass2.getSelectionModel().getSelectedItem() == null) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("请选择辅课程中的班级！")
                        .showWarning();
                return;
                }
                
                if (dayBeginDate2.getValue() == null) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("请选择辅课程中的开始上课日期！")
                        .showWarning();
                return;
                }
                
                if (dayBeginDate2.getValue().isBefore(LocalDate.now())) {
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("辅课程中的开始上课日期必须大于等于当前日期！")
                        .showWarning();
                return;
                }
               
                // Adds dayAllPrice, the day tab's auxiliary price.
                orderAllMoney += Double.parseDouble(dayAllPrice.getText());
               
            }
            
              Action act = new DialogAction("确定");
            Action action = Dialogs.create()
                    .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                    .masthead(null)
                    .title("提示")
                    .message("确定实收 " + student.getStudentName() + " 报多科强化班费用" + orderAllMoney + "元" + "？")
                    .actions(act, new DialogAction("取消"))
                    .showConfirm();

            if (action.equals(act)) {
                StudentClass studentClass = new StudentClass();
                studentClass.setStudent(student);
                //设置班级ID
                studentClass.setTeachClass(new TeachClass(classView.getClassId()));
                //设置录入人的ID
                studentClass.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
                studentClass.setStudentId(student.getStudentId());
                // Bought hours are the duty days that handleCalDateAction wrote for the chosen
                // range.
                studentClass.setBugHour(Integer.parseInt(dayBugHour.getText()));
                studentClass.setPaid((double) dayPaid.getValue());
                studentClass.setTestContent(dayTestContent.getText());
                studentClass.setTestResult(dayTestResult.getValue());

                studentClass.setJoinDate(CalendarUtils.localDateToDate(LocalDate.now()));
                studentClass.setCourseDate(CalendarUtils.localDateToDate(dayBeginDate.getValue()));
                // The day record also carries an end date; no locked or reward-ratio handling
                // applies on this tab.
                studentClass.setCourseEnddate(CalendarUtils.localDateToDate(dayEndDate.getValue()));
                studentClass.setRemark(dayRemark.getText());
 
                double money = 0.0;
                if(dayTotalPrice.getText() !=null){
                    money = Double.parseDouble(dayTotalPrice.getText());
                }
               
                studentClass.setReceivableFee(money); //设置应收的金额
                //加个判断，判断有无套餐
                if (discount.getDiscountId() != -1) {
                    List<StudentClass> studentClassList = new ArrayList<StudentClass>();

                    // 设置赠课的班级，如果有
                    if (discount.getGiveCount() > 0) {
                        studentClass.setDiscountId(discount.getDiscountId() + "");

                        StudentClass bean = new StudentClass();
                        bean.setStudent(student);
                        bean.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
                        bean.setStudentId(student.getStudentId());
                        ClassView teachClass = dayTeachClass2.getSelectionModel().getSelectedItem();    //获取辅课程的班级
                        bean.setTeachClass(new TeachClass(teachClass.getClassId()));
                        bean.setBugHour(discount.getGiveCount());
                        bean.setPaid(Double.parseDouble(dayAllPrice.getText()));
                        bean.setJoinDate(CalendarUtils.localDateToDate(LocalDate.now()));
                        bean.setCourseDate(CalendarUtils.localDateToDate(dayBeginDate2.getValue()));
                        bean.setReceivableFee(discount.getUnitPrice() * discount.getGiveCount());
                        studentClassList.add(bean);
                    }

                    //再添加其他班级
                    studentClassList.add(studentClass);
                    // The first- and last-month amounts go along with the list for the month-based
                    // fee.
                    saveStudentDayClassList(studentClassList,beginMoney.getValue(),endMoney.getValue()); //多科强化按月计算
                } else if(discount.getDiscountId() == -1){
                   saveStudentDayClass(studentClass,beginMoney.getValue(),endMoney.getValue()); 
                  
                }
                
            }
         }
         
         
    }

    //报多个班级
    public void saveStudentClassList(final List<StudentClass> studentClassList) {

        //先录入ERP，成功后再保存报班数据
        Map<String, String> params = new HashMap<>();
        // Records the purchase through KoclaInterfaceUtil.recordERP on the calling thread with the
        // student's account, first guardian contact, a fixed classesId and the current time; only
        // code "0" starts the background save.
        params.put("userName", student.getKoclaAccount());
        params.put("phone", student.getGuardContact1());
        params.put("classesId", "8a2100d14f6abd15014f6e0d5cdc0e21");
        params.put("modifyTime", CalendarUtils.formatDateTime(new Date()));
        org.json.JSONObject json = KoclaInterfaceUtil.recordERP(params);

        try {
            // A response without a string "code" throws JSONException, handled by the notification
            // at the end.
            String code = json.getString("code");

            switch (code) {
                case "0":
                    ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentClass>>() {

                        @Override
                        protected ExecuteResult<StudentClass> call() {
                            // All records are sent in one call together with the operator's real
                            // name.
                            ExecuteResult<StudentClass> result = httpService.addStudentClassList(studentClassList, SchoolLauncher.getInstance().getUser().getRealName());
                            return result;
                        }

                        @Override
                        protected void finished(ExecuteResult<StudentClass> studentExecuteResult) {
                            //弹出保存成功和失败的信息
                            showMessage(studentExecuteResult.getResultCode(), "报读班级失败，此班级座位已满或此学员已报读此班级", "报读班级成功");
                            // On success the handler first gets okCallback(null); with an order,
                            // the dialogs close only after updateOrderStatus succeeds, which calls
                            // the handler again with the order.
                            if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                                //处理完后对外表明处理完成
                                if (dialogActionHandler != null) {
                                    dialogActionHandler.okCallback(null);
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
                // Any other code stops here and no records are saved.
                default: {
                    Dialogs.create()
                            .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                            .masthead(null)
                            .title("提示")
                            .message("报班失败:该学员考拉网账号不正确或未注册!")
                            .showError();
                    break;
                }
            }
        } catch (JSONException e) {
            // Shown for three seconds at the top right; its action does nothing.
            Notifications.create()
                    .title("提示")
                    .text("处理失败，请稍后再试！")
                    .hideAfter(Duration.seconds(3))
                    .position(Pos.TOP_RIGHT)
                    .onAction(event -> {
                            }).showInformation();
        }
    }
    
     /**
      * Same record-then-save flow as saveStudentClassList, but sends the first and last month
      * amounts to addStudentDayClassList.
      */
     public void saveStudentDayClassList(final List<StudentClass> studentClassList,final double bMoney,final double eMoney) {

        //先录入ERP，成功后再保存报班数据
        Map<String, String> params = new HashMap<>();
        params.put("userName", student.getKoclaAccount());
        params.put("phone", student.getGuardContact1());
        params.put("classesId", "8a2100d14f6abd15014f6e0d5cdc0e21");
        params.put("modifyTime", CalendarUtils.formatDateTime(new Date()));
        org.json.JSONObject json = KoclaInterfaceUtil.recordERP(params);

        try {
            String code = json.getString("code");

            switch (code) {
                case "0":
                    ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentClass>>() {

                        @Override
                        protected ExecuteResult<StudentClass> call() {
                            ExecuteResult<StudentClass> result = httpService.addStudentDayClassList(studentClassList, SchoolLauncher.getInstance().getUser().getRealName(),bMoney,eMoney);
                            return result;
                        }

                        @Override
                        protected void finished(ExecuteResult<StudentClass> studentExecuteResult) {
                            //弹出保存成功和失败的信息
                            showMessage(studentExecuteResult.getResultCode(), "报读班级失败，此班级座位已满或此学员已报读此班级", "报读班级成功");
                            if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                                //处理完后对外表明处理完成
                                if (dialogActionHandler != null) {
                                    dialogActionHandler.okCallback(null);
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
                default: {
                    Dialogs.create()
                            .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                            .masthead(null)
                            .title("提示")
                            .message("报班失败:该学员考拉网账号不正确或未注册!")
                            .showError();
                    break;
                }
            }
        } catch (JSONException e) {
            Notifications.create()
                    .title("提示")
                    .text("处理失败，请稍后再试！")
                    .hideAfter(Duration.seconds(3))
                    .position(Pos.TOP_RIGHT)
                    .onAction(event -> {
                            }).showInformation();
        }
    }

    /**
     * Single-record version of the same flow; unlike the other three save methods it reports code
     * "400" separately and shows the response's msg for other nonzero codes.
     */
    public void saveStudentClass(final StudentClass studentClass) {

        //先录入ERP，成功后再保存报班数据
        Map<String, String> params = new HashMap<>();
        params.put("userName", student.getKoclaAccount());
        params.put("phone", student.getGuardContact1());
        params.put("classesId", "8a2100d14f6abd15014f6e0d5cdc0e21");
        params.put("modifyTime", CalendarUtils.formatDateTime(new Date()));
        org.json.JSONObject json = KoclaInterfaceUtil.recordERP(params);

        try {
            String code = json.getString("code");

            switch (code) {
                case "0":
                    ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentClass>>() {
                        @Override
                        protected ExecuteResult<StudentClass> call() {
                            // The receivable fee is passed as its own argument as well as on the
                            // record.
                            ExecuteResult<StudentClass> result = httpService.addStudentClass(studentClass, studentClass.getReceivableFee(), SchoolLauncher.getInstance().getUser().getRealName());
                            return result;
                        }

                        @Override
                        protected void finished(ExecuteResult<StudentClass> studentExecuteResult) {
                            //弹出保存成功和失败的信息
                            showMessage(studentExecuteResult.getResultCode(), "报读班级失败，此班级座位已满或此学员已报读此班级", "报读班级成功");
                            if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                                //处理完后对外表明处理完成
                                if (dialogActionHandler != null) {
                                    dialogActionHandler.okCallback(null);
                                }
                                if (orderId != 0) {
                                    //每次更新订单都需要重新处理
                                    updateOrderStatus();
                                } else {
                                    closeDialogAll();
                                }
                            }
                        }
                    });
                    break;
                case "400":
                    Dialogs.create()
                            .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                            .masthead(null)
                            .title("提示")
                            .message("报班失败:添加购买记录失败，请联系考拉平台管理员!")
                            .showError();
                    break;
                default: {
                    Dialogs.create()
                            .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                            .masthead(null)
                            .title("提示")
                            .message("报班失败:" + json.get("msg"))
                            .showError();
                    break;
                }
            }
        } catch (JSONException e) {
            Notifications.create()
                    .title("提示")
                    .text("处理失败，请稍后再试！")
                    .hideAfter(Duration.seconds(3))
                    .position(Pos.TOP_RIGHT)
                    .onAction(event -> {
                            }).showInformation();
        }
    }
    
     /**
      * Single day record with the month amounts; the error handling matches the list versions.
      */
     public void saveStudentDayClass(final StudentClass studentClass,final double bMoney,final double eMoney) {

        //先录入ERP，成功后再保存报班数据
        Map<String, String> params = new HashMap<>();
        params.put("userName", student.getKoclaAccount());
        params.put("phone", student.getGuardContact1());
        params.put("classesId", "8a2100d14f6abd15014f6e0d5cdc0e21");
        params.put("modifyTime", CalendarUtils.formatDateTime(new Date()));
        org.json.JSONObject json = KoclaInterfaceUtil.recordERP(params);

        try {
            String code = json.getString("code");

            switch (code) {
                case "0":
                    ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentClass>>() {
                        @Override
                        protected ExecuteResult<StudentClass> call() {
                            ExecuteResult<StudentClass> result = httpService.addStudentDayClass(studentClass, studentClass.getReceivableFee(), SchoolLauncher.getInstance().getUser().getRealName(),bMoney,eMoney);
                            return result;
                        }

                        @Override
                        protected void finished(ExecuteResult<StudentClass> studentExecuteResult) {
                            //弹出保存成功和失败的信息
                            showMessage(studentExecuteResult.getResultCode(), "报读班级失败，此班级座位已满或此学员已报读此班级", "报读班级成功");
                            if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                                //处理完后对外表明处理完成
                                if (dialogActionHandler != null) {
                                    dialogActionHandler.okCallback(null);
                                }
                                if (orderId != 0) {
                                    //每次更新订单都需要重新处理
                                    updateOrderStatus();
                                } else {
                                    closeDialogAll();
                                }
                            }
                        }
                    });
                    break;
                default: {
                    Dialogs.create()
                            .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                            .masthead(null)
                            .title("提示")
                            .message("报班失败:该学员考拉网账号不正确或未注册!")
                            .showError();
                    break;
                }
            }
        } catch (JSONException e) {
            Notifications.create()
                    .title("提示")
                    .text("处理失败，请稍后再试！")
                    .hideAfter(Duration.seconds(3))
                    .position(Pos.TOP_RIGHT)
                    .onAction(event -> {
                            }).showInformation();
        }
    }

    /**
     * 如果有订单给订单状态修改为已处理
     */
    public void updateOrderStatus() {
        // Sends status code 4 for orderId in the background; on success it keeps the returned
        // order, closes the dialogs and passes the order to the handler, and on failure the dialog
        // stays open.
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

                    if (dialogActionHandler != null) {
                        dialogActionHandler.okCallback(koclaOrderInfoExecuteResult.getResult());
                    }

                }
            }
        });
    }

    @FXML
    public void selectedCourse(ActionEvent event) {
        // The class selection is cleared at once, while the old class items stay until the fetch
        // below replaces them.
        Course courseView = course.getSelectionModel().getSelectedItem();
        teachClass.getSelectionModel().clearSelection(0);
        totalPrice.setText("0");
        dayLabel.setVisible(false);
        dayGrid.setVisible(false);

        // Two independent background fetches, the recruiting classes of this course at the current
        // school and its enabled discounts, which may finish in either order.
        ExecutorsUtils.getInstance().execute(new FxTask<List<ClassView>>() {

            @Override
            protected List<ClassView> call() {

                return httpService.getClassViewsBySchoolIdAndClassStateAndCourseId(SchoolLauncher.getInstance().getSchool().getSchoolId(), ClassState.RECRUIT, courseView.getCourseId());

            }

            @Override
            protected void finished(List<ClassView> classViews) {
                teachClass.getItems().setAll(classViews);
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
                    discount.getItems().clear();
                    // Prepending the no-package entry (id -1) and selecting it gives the combo a
                    // selection after a normal load, which the save paths and listeners rely on.
                    Discount c = new Discount();
                    c.setDiscountName("无套餐方式");
                    c.setDiscountId(-1);

                    discounts.add(0, c); //添加一条本课程的信息，没有套餐
                    if (null != discounts && discounts.size() > 0) {
                        discount.getItems().setAll(discounts);
                        discount.getSelectionModel().select(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

    }

    @FXML
    public void selectedOneCourse(ActionEvent event) {
        // One-to-one counterpart of selectedCourse, filling oneTeachClass and oneDiscount.
        Course courseView = oneCourse.getSelectionModel().getSelectedItem();
        oneTeachClass.getSelectionModel().clearSelection(0);
            oneTotalPrice.setText("0");

        dayLabel.setVisible(false);
        dayGrid.setVisible(false);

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
                    Discount c = new Discount();
                    c.setDiscountName("无套餐方式");
                    c.setDiscountId(-1);

                    // The same no-package entry at index 0 as on the team tab.
                    discounts.add(0, c); //添加一条本课程的信息，没有套餐
                    if (null != discounts && discounts.size() > 0) {
                        oneDiscount.getItems().setAll(discounts);
                        oneDiscount.getSelectionModel().select(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

    }
    
     @FXML
    public void selecteddayTeachClass2(ActionEvent event) {
        // Expects dayAllPrice to hold a number, which a real day discount writes; e.g. paid 600
        // plus 240 gives "840.0".
        double price = Double.parseDouble(dayAllPrice.getText()); //辅课程的价格。
        double price2 = (double)dayPaid.getValue();                      //多科强化班实收的价格
        orderAllPrice.setText(price2+price+"");
    }
    
    @FXML
    public void selectedOneTeachClass2(ActionEvent event) {
        // Recomputes the one-to-one total when the auxiliary class changes, as the onePaid
        // listener does.
        double price = Double.parseDouble(oneCoursePrice.getText()); //辅课程的价格。
        double price2 = (double)onePaid.getValue();                      //一对一课时实收的价格
        oneAllPrice.setText(price2+price+"");
    }

    @FXML
    public void selectedTeamTeachClass(ActionEvent event) {
        // Recomputes the team total when the auxiliary class changes, as the paid listener does.
        double price = Double.parseDouble(teamCoursePrice.getText()); //小组课时的价格。
        double price2 = (double)paid.getValue();                      //小组课时实收的价格
        teamAllPrice.setText(price2+price+"");
    }

    // 选择课程
    @FXML
    public void selectedDayCourse(ActionEvent event) {
        // Day counterpart of selectedCourse; the total is reset to "0.0" until handleCalDateAction
        // runs.
        Course courseView = dayCourse.getSelectionModel().getSelectedItem();
        dayTeachClass.getSelectionModel().clearSelection(0);
        dayTotalPrice.setText("0.0");        
        dayLabel.setVisible(false);
        dayGrid.setVisible(false);
        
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
                    Discount c = new Discount();
                    c.setDiscountName("无套餐方式");
                    c.setDiscountId(-1);

                    // The same no-package entry at index 0 as on the other tabs.
                    discounts.add(0, c); //添加一条本课程的信息，没有套餐
                    if (null != discounts && discounts.size() > 0) {
                        dayDiscount.getItems().setAll(discounts);
                        dayDiscount.getSelectionModel().select(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    
    
    }

    /**
     * 选择套餐后，显示附课程内容
     *
     * @param event
     */
    @FXML
    private void selectedDiscount(ActionEvent event) {
        // With a real discount, refills the auxiliary class combo in the background and at once
        // shows the discount's figures; with the no-package entry, clears and hides the auxiliary
        // inputs. A null selection, as while the combo is being cleared, does nothing.
        Discount bean = discount.getSelectionModel().getSelectedItem();
        if(bean != null){
            if(bean.getDiscountId() != -1){
                teamTeachClass.getItems().clear(); //先清空，再加上附课程的班级  
            ExecutorsUtils.getInstance().execute(new FxTask<List<ClassView>>() {
            @Override
            protected List<ClassView> call() {
                return httpService.getClassViewsBySchoolIdAndClassStateAndCourseId(SchoolLauncher.getInstance().getSchool().getSchoolId(), ClassState.RECRUIT,bean.getSecondCourse().getCourseId());
            }

            @Override
            protected void finished(List<ClassView> classViews) {
               teamTeachClass.getItems().setAll(classViews);
            }

            });
        
            teamLabel.setVisible(true);  //显示
            teamGrid.setVisible(true); 
                teamCourse.setText(bean.getSecondCourseName());
                teamNum.setText(bean.getGiveCount()+"");     //赠送课次
                teamPrice.setText(bean.getUnitPrice()+"");     //原价
                teamHuiPrice.setText(bean.getDiscountPrice()+"");     //优惠价
            // Auxiliary price is gift count times discount price, e.g. 4 times 60.0 gives "240.0".
            teamCoursePrice.setText(bean.getGiveCount()*bean.getDiscountPrice()+"");
            }
            if(bean.getDiscountId() == -1){
                teamTeachClass.getItems().clear(); //无套餐，辅课程的班级为空
                // Clearing the date and total as well keeps old auxiliary input out of a later
                // save or total.
                teamBeginDate.setValue(null); //开始上课日期为空
                teamLabel.setVisible(false);  //隐藏
                teamGrid.setVisible(false);
                teamAllPrice.setText("");
            }
        }
            }
    
    @FXML
   public void selectedoneDiscount(ActionEvent event){
           // One-to-one counterpart of selectedDiscount, driving oneTeachClass2, the one grid and
           // oneCoursePrice.
           Discount bean = oneDiscount.getSelectionModel().getSelectedItem();
        if(bean != null){
            if(bean.getDiscountId() != -1){
                oneTeachClass2.getItems().clear(); //先清空，再加上附课程的班级  
            ExecutorsUtils.getInstance().execute(new FxTask<List<ClassView>>() {
            @Override
            protected List<ClassView> call() {
                return httpService.getClassViewsBySchoolIdAndClassStateAndCourseId(SchoolLauncher.getInstance().getSchool().getSchoolId(), ClassState.RECRUIT,bean.getSecondCourse().getCourseId());
            }

            @Override
            protected void finished(List<ClassView> classViews) {
               oneTeachClass2.getItems().setAll(classViews);
            }

            });
        
            oneLabel.setVisible(true);  //显示
            oneGrid.setVisible(true); 
                oneCourse2.setText(bean.getSecondCourseName());
                oneNum.setText(bean.getGiveCount()+"");
                onePrice.setText(bean.getUnitPrice()+"");
                oneHuiPrice.setText(bean.getDiscountPrice()+"");
            oneCoursePrice.setText(bean.getGiveCount()*bean.getDiscountPrice()+"");
            }
            if(bean.getDiscountId() == -1){
                oneTeachClass2.getItems().clear(); //无套餐，辅课程的班级为空
                oneBeginDate.setValue(null);  //开始上课日期为空
                oneLabel.setVisible(false);    //隐藏
                oneGrid.setVisible(false);
                oneAllPrice.setText("");
            }
        }
          
   }
   
    //选择套餐后，显示附课程内容
    @FXML
    public void selectedDayDiscount(ActionEvent event) {
        // Day counterpart of selectedDiscount; its auxiliary price goes to dayAllPrice and its
        // total to orderAllPrice.
        Discount discount = dayDiscount.getSelectionModel().getSelectedItem();
        if(discount != null){
            if(discount.getDiscountId() != -1){
                dayTeachClass2.getItems().clear(); //先清空，再加上附课程的班级  
            ExecutorsUtils.getInstance().execute(new FxTask<List<ClassView>>() {
            @Override
            protected List<ClassView> call() {
                return httpService.getClassViewsBySchoolIdAndClassStateAndCourseId(SchoolLauncher.getInstance().getSchool().getSchoolId(), ClassState.RECRUIT,discount.getSecondCourse().getCourseId());
            }

            @Override
            protected void finished(List<ClassView> classViews) {
               dayTeachClass2.getItems().setAll(classViews);
            }

            });
        
            dayLabel.setVisible(true);  //显示
            dayGrid.setVisible(true); 
                dayCourse2.setText(discount.getSecondCourseName());
                dayNum.setText(discount.getGiveCount()+"");         //赠送课次
                dayPrice.setText(discount.getUnitPrice()+"");     //原价
                dayHuiPrice.setText(discount.getDiscountPrice()+"");     //优惠价
            dayAllPrice.setText(discount.getGiveCount()*discount.getDiscountPrice()+"");
            }
            if(discount.getDiscountId() == -1){
                dayTeachClass2.getItems().clear(); //无套餐，辅课程的班级为空
                dayBeginDate2.setValue(null); //开始上课日期为空
                dayLabel.setVisible(false);  //隐藏
                dayGrid.setVisible(false);
                orderAllPrice.setText("");
            }
        }
    }

    /**
     * 计算开课日期和结束日期付款的费用
     *
     * @param event
     */
    @FXML
    public void handleCalDateAction(ActionEvent event) {
        // Course and class must be chosen first; the class supplies the unit price and count used
        // for the fee.
        if(dayCourse.getSelectionModel().getSelectedItem() == null){
             Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("请先选择课程")
                        .showWarning();
                return;
        }
        if(dayTeachClass.getSelectionModel().getSelectedItem() == null){
             Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("请先选择班级")
                        .showWarning();
                return;
        }
      
        // Nothing is calculated until both dates are set.
        if (dayBeginDate.getValue() != null && dayEndDate.getValue() != null) {
            //将选取的日期转换为Date
            Date beginDate = CalendarUtils.localDateToDate(dayBeginDate.getValue());
            Date endDate = CalendarUtils.localDateToDate(dayEndDate.getValue());

            //做验证，结束时间需晚于等于开始时间

            //如果开始日期大于结束日期，弹出提示框，重新选择日期
            if (endDate.before(beginDate)) {
                // Reached when the end date falls before the start date; the labels keep their
                // previous values.
                Dialogs.create()
                        .styleClass(Dialog.STYLE_CLASS_CROSS_PLATFORM)
                        .masthead(null)
                        .title("提示")
                        .message("开始上课日期不能小于结束日期！")
                        .showWarning();
                return;
            }

            // When the range counts as one month, no split is needed and the month spinners are
            // disabled; otherwise the captions name the start and end months.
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
            // The duty days between the dates become the bought hours for the day save.
            dayBugHour.setText(CalendarUtils.getDutyDays(beginDate,endDate)+"");         //周期
            //计算费用
            double money = CalendarUtils.getMonthChargeByDay(beginDate, endDate,classView.getUnitPrice(),22,classView.getCountNum());
           
            // The fee from getMonthChargeByDay, given the dates, the class unit price, 22 and the
            // class count, is shown with two decimals and read back as the receivable fee on save.
            dayTotalPrice.setText(NumberFormatUtils.FORMAT_TWOPOINT.format(money)+"");
        }
    }
    
    
    //定制模式，保存方式，签单收方按签单前的余额算动态课时
    @FXML
    public void onToggleGroup(ActionEvent event) {
        // Both tabs are updated on every call, whichever radio fired; locked shows package, hours
        // and total, and unlocked shows only the reward ratio.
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
    /**
     * Unit price minus paid per hour at two decimals; e.g. unit 80.0, paid 700 and 10 hours give
     * 80 - 70.00 = 10.0. Empty unit price text, before a class is chosen, counts as 0 and gives a
     * negative figure.
     */
    private void setSingleDiscountLab() {
        String unitPriceText = unitPrice.getText();
        double unitP = "".equals(unitPriceText) ? 0 : Double.parseDouble(unitPriceText);
        singleDiscountLab.setText("单课时优惠："
                + ((unitP - DoubleMathUtil.div(paid.getValue(), bugHour.getValue(), 2))));
    }
    /**
     * Returns 0.0 for null or non-numeric text, such as the no-wallet prompt, so the paid
     * listeners never fail on it.
     */
    private double parseAmount(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException | NullPointerException e) {
            return 0.0;
        }
    }
    /**
     * Same calculation for one-to-one, e.g. unit 120.0, paid 500 and 5 hours give 120 - 100.00 =
     * 20.0.
     */
    private void setOneSingleDiscountLab() {
        String unitPriceText = oneUnitPrice.getText();
        double unitP = "".equals(unitPriceText) ? 0 : Double.parseDouble(unitPriceText);
        oneSingleDiscountLab.setText("单课时优惠："
                + ((unitP - DoubleMathUtil.div(onePaid.getValue(), oneBugHour.getValue(), 2))));
    }
}
