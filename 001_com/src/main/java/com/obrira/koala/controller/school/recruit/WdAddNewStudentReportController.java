/*
 * Runs a modal dialog that enrolls one student in a class for the course named by an order,
 * charges for chosen lessons and records the enrollment. showDialog loads the form, stores the
 * order, the order id and the student, and then calls loadCourse, which selects and locks the
 * order's course; choosing a class then loads that class's lessons, the voucher totals and the
 * class account balance. The price, discount, coupon, coupon-rate and hour-count spinners feed
 * each other through listeners that share guard flags, and each listener recomputes the amount
 * due. Saving sends the report and the checked lesson ids, then updates the student's class record
 * with the order data, and updates the order status when an order id was given.
 */
package com.obrira.koala.controller.school.recruit;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.IntegerSpinner;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.controller.school.student.ActiveVoucharController;
import com.obrira.koala.controller.school.student.AddChargeController;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.Formula;
import com.obrira.koala.entity.KoclaOrderInfo;
import com.obrira.koala.entity.OrderInfoWd;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentCurriculum;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.entity.User;
import com.obrira.koala.entity.meta.TeachMethod;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.vo.ClassVo;
import com.obrira.koala.vo.CurriculumVo;
import com.obrira.koala.vo.ErpVoucherInfo;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

/**
 * Many listeners parse the deduction, unitPrice and unVoucharMount label texts as numbers, so
 * those labels must hold plain numeric text before a spinner changes.
 */
public class WdAddNewStudentReportController extends DialogController implements Initializable {
    @FXML private Label studentName;
    @FXML private Label studentCode;
    @FXML private Label walletCode;

    @FXML private ToggleGroup repeatGroup;
    @FXML private RadioButton oneTime;//一对一
    @FXML private RadioButton team;//小组课
    @FXML private RadioButton normal;//大班课
    @FXML private ComboBox<Course> courseComboBox;
    @FXML private ComboBox<ClassVo> classComboBox;


    @FXML private Label clasInfo;
    @FXML private Label commission;//外教佣金
    @FXML private DoubleSpinner factPrice;//实际单价
    @FXML private DoubleSpinner discountNum;//购买折扣
    @FXML private Label unitPrice;//正常单价
    @FXML private IntegerSpinner buyCount;//购买课时数
    @FXML private Label dueMoney;//应收金额
    @FXML private Label deposit;
    @FXML private Label deduction;//预交款项
    @FXML private Label classCashNum;//班级学生账户课消金
    @FXML private DoubleSpinner couponMoney;//代金券金额
    @FXML private DoubleSpinner presentNum;//代金券折扣
    @FXML private Label beginMonth;
    @FXML private DoubleSpinner rewardNum;//奖励比例
    @FXML private DoubleSpinner commissionPrice;//外教提成金额
    @FXML private DoubleSpinner lowestMoney;//外教底薪

    @FXML private TableColumn checkBoxColumn;
    @FXML private ComboBox<String> curriculumState;
    @FXML private DatePicker startDate;
    @FXML private DatePicker endDate;
    @FXML private TableColumn tName;
    @FXML private TableView<CurriculumVo> curcTable;
    @FXML private Label selectedCount;
    @FXML private CheckBox checkAll;//全选

    /**
     * Class chosen in classComboBox; selectedTeachClass sets it, and reloadStudentCourses and
     * ActiveVoucharAction read it.
     */
    private ClassVo teachClassSelect;
    /**
     * Backing list of the lesson table; the row check listeners, the hour-count listener,
     * select-all and save all read it.
     */
    private ObservableList<CurriculumVo> curriculumsList = FXCollections.observableArrayList();
    private List<CurriculumVo> checkCourses;
    private ValidationSupport validationSupport = new ValidationSupport();
    @FXML private Button submitBtn;

    @FXML private Button addCharge1;
    @FXML private Button addCharge2;

    /**
     * Set by the three teach-method radio handlers before each calls loadCourse.
     */
    private Integer teachMethod = 0;//0:一对一，1：小组，2：大班
    /**
     * Guard shared by the factPrice and discountNum listeners, so that a value one writes into the
     * other does not write back.
     */
    private boolean factValueflag = false;//实际单价
    /**
     * Guard shared by the couponMoney and presentNum listeners, which convert between a coupon
     * amount and a coupon rate.
     */
    private boolean couponMoneyflag = false;//代金券金额
    /**
     * Guard shared by the hour-count listener and the per-row check listeners, so that checking
     * rows from an hour count does not reset that hour count.
     */
    private boolean buyCountflag = false;//购买课时数
    private Student student;
    private StudentClass studentClass;
    /**
     * A non-zero id means a successful save also sets that order's status through
     * updateOrderStatus.
     */
    private int orderId;
    private KoclaOrderInfo koclaOrderInfo;

    /**
     * Grouping format used only for the voucharMount display; no value formatted with it is parsed
     * back.
     */
    DecimalFormat df = new DecimalFormat("###,###,##0.00");
    @FXML private Hyperlink activeVouchar;//激活代金券
    @FXML private Label unVoucharMount;//总代金券金额(报读课程还可用的总代金券金额)
    @FXML private Label voucharMount;//总代金券金额(代金券金额+报读课程还可用的总代金券金额)
    /**
     * Upper limit on vouchers from other campuses; selectedTeachClass sets it from the class's set
     * condition.
     */
    private double maxLimit = 0.00;
    /**
     * Vouchers whose uuids the save joins into a comma-separated string; it holds either the list
     * fetched on class selection or the list picked in the voucher dialog.
     */
    private List<ErpVoucherInfo> checkedVoucherInfo = new ArrayList<>();
    private String familyAccount;
    /**
     * Campus id compared against each voucher's manager id to tell this campus's vouchers from
     * other campuses' vouchers.
     */
    private int cropId;
    private OrderInfoWd orderInfoWd;
    /**
     * Class voucher total written into the saved report; each recount of vouchers overwrites it.
     */
    private double voucherMoneyForStudentClass = 0.00;//班级代金券


    /**
     * 激活代金券
     */
    @FXML  public void ActiveVoucharAction(){
        // Needs teachClassSelect to be set, and the link is only made visible once a class has
        // been chosen. The dialog receives the family account, the class id and the current limit.
        ActiveVoucharController.showDialog(student.getFamilyAccount(), teachClassSelect.getClassId(), maxLimit, new DialogActionHandler<List<ErpVoucherInfo>>() {
            @Override
            public void okCallback(List<ErpVoucherInfo> checkedVoucherInfos) {
                // A null or empty selection leaves the earlier vouchers, totals and amount due
                // unchanged.
                if(checkedVoucherInfos!=null&&checkedVoucherInfos.size()>0){
                    checkedVoucherInfo.clear();
                    // The picked list replaces the list reference, so the save sends exactly these
                    // voucher uuids.
                    checkedVoucherInfo=checkedVoucherInfos;
                    double unVoucharMounts = 0.00;
                    double otherMoney = 0.00;
                    double count=0.00;
                    // This campus's vouchers count in full, while other campuses' vouchers are
                    // summed separately so that the class limit can cap them.
                    for (ErpVoucherInfo v : checkedVoucherInfos) {
                        if(v.getManagerId()!= cropId){  //其他校区的代金券,在班级代金券额度范围内
                            otherMoney +=  Double.parseDouble(v.getVoucherMoney().toString());
                        }else{ //本校的代金券,能报读课程的尽量用
                            unVoucharMounts += Double.parseDouble(v.getVoucherMoney().toString());
                        }
                    }
                    //无限制
                    if(teachClassSelect.getSetCondition()==0){
                        count =otherMoney+ unVoucharMounts;
                    }else{   //有限制
                        // Example with a limit: own vouchers 100, other-campus vouchers 300 and a
                        // limit of 200 give 100 + 200 = 300.
                        if(otherMoney>maxLimit){  //若其他校区的代金券金额超过班级设置上限,只取班级设置上限
                            count =unVoucharMounts+maxLimit;
                        }else{
                            count =unVoucharMounts+otherMoney;
                        }
                    }
                        voucherMoneyForStudentClass = 0.00;
                        voucherMoneyForStudentClass=count; //给报读课时bean传入激活的班级代金券
                        //此文本会被Double.parseDouble解析，不能带千位分隔符
                        unVoucharMount.setText(count+"");
                        // The displayed total adds the typed coupon amount to the counted
                        // vouchers, for example 50 + 300 shows as 350.00.
                        voucharMount.setText(df.format(couponMoney.getValue()+count)+"");  //vouchar:代金券金额

                        // The deduction label holds the order's deduction text that setStudent
                        // wrote.
                        double deductiond =  new Double(deduction.getText());
                        // Example: price 150 × 10 hours = 1500, minus deduction 200, coupon 100
                        // and vouchers 300, gives 900.00 due.
                        double value = DoubleMathUtil.round((factPrice.getValue() * buyCount.getValue() - deductiond - couponMoney.getValue()-count), 2);

                        // A result of exactly zero is also shown as 0.00, through the else branch.
                        if(value>0.00){  //应收金额 = 课程消费金额 - 预交款项 - 代金券 - 班级代金券
                            dueMoney.setText(value+"");
                        }else{
                            dueMoney.setText("0.00");
                        }
                    }
            }
        });
    }


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Cached once for ActiveVoucharAction.
        cropId = RestFactory.getInstance().getHttpService().getCropId();
        // ActiveVoucharAction dereferences the selected class, so the link stays hidden until
        // selectedTeachClass shows it.
        activeVouchar.setVisible(false);  ///激活班级代金券 默认不可见
        // Listeners parse this label with Double.parseDouble, so it has to start as a number.
        unVoucharMount.setText("0.00"); //课程还可用的班级代金券 默认赋值0.00
        LocalDate localDate = LocalDate.now();
        startDate.setValue(localDate);
        // The default lesson query range runs from today to one month ahead.
        endDate.setValue(localDate.plusMonths(1));
        // The first entry shows lessons in every state; any other entry is compared with each
        // lesson's audit state in reloadStudentCourses.
        curriculumState.getItems().addAll("全部","未消耗","待审核","已消耗","审核不通过");
        curcTable.setItems(curriculumsList);
        // selectedCount is later parsed as an integer by form validation, so it starts at 0
        // instead of empty.
        selectedCount.setText("0");
        rewardNum.setValue(100.00);
        // Submit stays disabled until a row listener or select-all sees at least one checked
        // lesson.
        submitBtn.setDisable(true);
        // Renders each row's checked property as a check box, which is what drives the per-row
        // listeners.
        checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));

        // Invalid controls are marked through style classes, and validateForm asks
        // validationSupport whether any registered control is empty.
        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        validationSupport.registerValidator(courseComboBox, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(classComboBox, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(factPrice, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(discountNum, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(rewardNum, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(lowestMoney, Validator.createEmptyValidator("必填项"));
        validationSupport.redecorate();

        // Course id -1 loads the school-level formula as defaults; selectedCourse reloads the
        // formula for the chosen course.
        loadFormula(-1, SchoolLauncher.getInstance().getSchool().getUuid());
        // The spinner listeners are attached only after the defaults above are set, so those
        // defaults trigger no recomputation.
        factPriceValueProperty();
        buyCountValueProperty();
        couponMoneyValueProperty();
        discountNumValueProperty();
        presentNumValueProperty();
    }

    /**
     * 选择 一对一
     * @param event
     */
    @FXML public void handleOneAction(ActionEvent event){
        // Each of the three radio handlers acts only when its button becomes selected, stores its
        // teach-method code and reloads the course list.
        boolean checked=oneTime.isSelected();
        if(checked){
            teachMethod=0 ;
            loadCourse();
        }
    }
    /**
     * 选择 小组课
     * @param event
     */
    @FXML public void handleTeamAction(ActionEvent event){
        boolean checked=team.isSelected();
        if(checked){
            teachMethod=1 ;
            loadCourse();
        }
    }

    /**
     * 选择 大班课
     * @param event
     */
    @FXML public void handleNoramlAction(ActionEvent event){
        boolean checked=normal.isSelected();
        if(checked){
            teachMethod=2 ;
            loadCourse();
        }
    }

    private void loadCourse(){
        // Fetched directly on the calling thread; only this course's teach method is used to pick
        // which courses to list.
        Course course = RestFactory.getInstance().getHttpService().getCourseByUuid(orderInfoWd.getCourseUuid());
        // Cleared right away so that no stale course stays selectable while the background query
        // runs.
        courseComboBox.getItems().clear();
        ExecutorsUtils.getInstance().execute(new FxTask<List<Course>>() {
            @Override
            protected List<Course> call() {
                // The server takes the teach method as the enum's ordinal together with the school
                // id.
                return httpService.getCourseByTeachMethodAdStu(course.getTeachMethod().ordinal(), SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<Course> courses) {
                // Stays true until a listed course matches the order, and drives the warning
                // below.
                boolean flag = true;
                if(null!=courses && courses.size()>0){

                    courseComboBox.getItems().setAll(courses);
                    for(Course v:courses){
                        // The first pass matches by uuid. Selecting a course changes the combo box
                        // value, which fires its action and runs selectedCourse.
                        if(orderInfoWd.getCourseUuid().equals(v.getUuid())){  //根据uuid 比较是否同一门课
                            courseComboBox.getSelectionModel().select(v);
                            if(v.getTeachMethod()==TeachMethod.ONE_TO_ONE){
                                // The teach-method radio buttons are set to match the matched
                                // course.
                                oneTime.setSelected(true);
                            }else if(v.getTeachMethod()==TeachMethod.TEAM){
                                team.setSelected(true);
                            }else if(v.getTeachMethod()==TeachMethod.NORMAL){
                                normal.setSelected(true);
                            }
                            flag = false;//只要在开班的课程列表里有，就可以开班了
                            break;
                        }
                    }

                    // The second pass runs only when no uuid matched, and compares the order's
                    // courseIdWd with each course.
                    if(flag){//uuid没有匹配上，再按courseIdWd匹配
                        for(Course v:courses){
                            if(orderInfoWd.getCourseIdWd().equals(v.getCourseIdWd())){  //根据courseIdWd 比较是否同一门课
                                courseComboBox.getSelectionModel().select(v);
                                if(v.getTeachMethod()==TeachMethod.ONE_TO_ONE){
                                    oneTime.setSelected(true);
                                }else if(v.getTeachMethod()==TeachMethod.TEAM){
                                    team.setSelected(true);
                                }else if(v.getTeachMethod()==TeachMethod.NORMAL){
                                    normal.setSelected(true);
                                }
                                flag = false;//只要在开班的课程列表里有，就可以开班了
                                break;
                            }
                        }
                    }

                }
                // Course and teach method are locked whether or not a match was found, so the
                // course can only come from the order.
                oneTime.setDisable(true);
                team.setDisable(true);
                normal.setDisable(true);
                courseComboBox.setDisable(true);

                // A warning is shown when the order's course is not among the listed courses, for
                // example when no class exists for it yet.
                if(flag){
                    Dialogs.create().styleClass("cross-platform").masthead(null)
                            .title("提示").message("课程："+orderInfoWd.getCourseName()+"还没有创建班级,请先创建班级!")
                            .showWarning();
                }

            }
        });
    }
    /**
     * orderInfoWd has to be assigned before setStudent and loadCourse, because both read it.
     * orderId 0 means no order status update after saving.
     */
    public static void showDialog(OrderInfoWd orderInfoWd,Student student,int orderId, DialogActionHandler actionHandler) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(WdAddNewStudentReportController.class.getResource("WdAddNewStudentReport.fxml"));
            BorderPane vBox = fxmlLoader.load();
            WdAddNewStudentReportController controller = fxmlLoader.getController();
            controller.orderInfoWd = orderInfoWd;
            controller.orderId = orderId;
            controller.setStudent(student);
            controller.setDialogActionHandler(actionHandler);
            controller.loadCourse();
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setStudent(Student student) {
        this.student = student;

        studentCode.setText(student.getStudentCode());
        studentName.setText(student.getStudentName());
        // Deduction and deposit come from the order; every due-amount calculation parses the
        // deduction text back into a number.
        deduction.setText(orderInfoWd.getDeduction().toString());

        deposit.setText(orderInfoWd.getDeposit().toString());

        // Without a wallet the label shows a prompt to create the student's record instead of a
        // balance.
        if(student.getStudentWallet() != null){
            walletCode.setText(DoubleMathUtil.keepTwoAfterPoint(student.getStudentWallet().getBalance(),2));
        }
        else{
            walletCode.setText("请给学员建立学籍");
        }
        // Used as the family account in the voucher query when a class is chosen.
        this.familyAccount=student.getFamilyAccount();
    }

    /**
     * 查询学员课时费报读或者续费情况
     * @param event
     */
    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        reloadStudentCourses();
    }

    @FXML
    public void selectedCourse(ActionEvent event) {
        Course course = courseComboBox.getSelectionModel().getSelectedItem();
        if (course != null) {
            clasInfo.setText("");
            // unitPrice text is later parsed with Double.valueOf by the price and discount
            // listeners.
            if(course.getUnitPrice()>0){
                unitPrice.setText(course.getUnitPrice()+".00");
            }else{
                unitPrice.setText(course.getUnitPrice()+"0.00");
            }


            // Here the discount is stored as the percentage factPrice / unitPrice * 100.
            if(factPrice.getValue()>0){//预先输入了实际单价
                // With a price already entered, the discount becomes a percentage, for example 120
                // / 150 × 100 = 80. Setting it runs the discount listener, which writes the price
                // back as 150 × 80 / 100 = 120.
                discountNum.setValue(factPrice.getValue()/course.getUnitPrice()*100);
            }
            // Loads the classes open for this course, and then the course's formula values.
            loadTeacherClass(course.getCourseId());
            loadFormula(course.getCourseId(),SchoolLauncher.getInstance().getSchool().getUuid());//如果有教学方案，把教学方案加载好
        }
    }
    private void loadTeacherClass(int courseId) {
        // Filter parameters for the class query; class state 0 and the student id are both sent to
        // the server.
        Map<String, Object> params = new HashMap<>();
        params.put("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId());
        params.put("couresId", courseId);
        params.put("classState", "0");//0：正常开班，还可以报读
        params.put("studnetId", student.getStudentId());
        // Cleared before the background load so that classes from the previous course cannot be
        // picked meanwhile.
        classComboBox.getItems().clear();

        ExecutorsUtils.getInstance().execute(new FxTask<List<ClassVo>>() {//加载该课程开过的班级
            @Override
            protected List<ClassVo> call() {
                return httpService.findTeacherClassByStudent(params);
            }
            @Override
            protected void finished(List<ClassVo> classVos) {
                // A null or empty result leaves the combo box empty.
                if(null!=classVos && classVos.size()>0) {
                    classComboBox.getItems().setAll(classVos);
                }
            }
        });
    }

    @FXML
    public void selectedTeachClass(ActionEvent actionEvent) {
        ClassVo classVo = classComboBox.getSelectionModel().getSelectedItem();
        if (classVo != null) {
            // A deduct method of 1 shows one label and any other value shows the other.
            clasInfo.setText(classVo.getDeductMethod() == 1 ? "预扣费" : "课次扣费");
        }

        teachClassSelect = classComboBox.getSelectionModel().getSelectedItem();
        // The lesson table reloads on every class change, including a change to no class.
        reloadStudentCourses();//查询课程包括已上的课程以及未上的课程

        if(teachClassSelect!=null){
            //是否存在报读上限
            if(teachClassSelect.getSetCondition()==1){
                //存在持有限制
                maxLimit = teachClassSelect.getMaxLimit();
            }else{
                //不存在持有限制
                maxLimit = 9999.9999;
            }
            // This local cropId has the same source as the field and hides the field within this
            // block.
            int cropId = RestFactory.getInstance().getHttpService().getCropId();
            activeVouchar.setVisible(true);
          ///计算代金券金额
            double selfcount =0.00;
            double classcount =0.00;
            double count =0.00;
            // Fetched synchronously on each class selection. The returned vouchers replace the
            // contents of checkedVoucherInfo, which the save later joins into the uuid list.
            checkedVoucherInfo = new ArrayList<>();
            List<ErpVoucherInfo> erpVoucherInfoVoList = RestFactory.getInstance().getHttpService().getStudentAdvanceVouchersMoney(teachClassSelect.getClassId(),familyAccount);

            // With no vouchers both sums stay 0, so the voucher total becomes 0 and
            // checkedVoucherInfo stays empty.
            if(erpVoucherInfoVoList!=null&&erpVoucherInfoVoList.size()>0){

                for (ErpVoucherInfo v : erpVoucherInfoVoList) {
                    if(v.getManagerId()!= cropId){  //其他校区的代金券,在班级代金券额度范围内
                        classcount +=  Double.parseDouble(v.getVoucherMoney().toString());
                    }else{ //本校的代金券,能报读课程的尽量用
                        selfcount += Double.parseDouble(v.getVoucherMoney().toString());
                    }
                }
                checkedVoucherInfo.addAll(erpVoucherInfoVoList);
            }

            //无限制
            if(teachClassSelect.getSetCondition()==0){
                count =classcount+selfcount;
            }else{   //有限制
                if(classcount>maxLimit){  //若其他校区的代金券金额超过班级设置上限,只取班级设置上限
                    count =selfcount+maxLimit;
                }else{
                    count =selfcount+classcount;
                }
            }

            voucherMoneyForStudentClass = 0.00;
            voucherMoneyForStudentClass=count; //给报读课时bean传入激活的班级代金券
            // Written as plain toString output because the spinner listeners parse this label.
            unVoucharMount.setText(count+"");
            double deductiond =  new Double(deduction.getText());
            double value = DoubleMathUtil.round((factPrice.getValue() * buyCount.getValue() - deductiond - couponMoney.getValue()-count), 2);

            // Example: 150 × 10 − 200 − 0 − 300 = 1000 due; any negative result is shown as 0.00.
            if(value>=0){  //应收金额 = 课程消费金额 - 预交款项 - 代金券 - 班级代金券
                dueMoney.setText(value+"");
            }else{
                dueMoney.setText("0.00");
            }

            // Shows the class-account recharge button, which handleAddCharge2ButtonAction serves
            // using the selected class.
            addCharge2.setVisible(true);
        }

        // classVo may be null here when a recharge callback calls this method with a null event
        // before any class is selected.
        StudentClass studentClass= classVo == null ? null : RestFactory.getInstance().getHttpService().getStudentClassByStudentId(student.getStudentId(),classVo.getClassId());
        // Without a class record the class balance shows 0.00, and the save treats the class
        // balance as 0.
        if(studentClass!=null){
            classCashNum.setText(DoubleMathUtil.keepTwoAfterPoint(studentClass.getBalance(),2));
        }else{
            classCashNum.setText("0.00");
        }
        // Kept for the balance check in handleSaveButtonAction.
        this.studentClass = studentClass;
    }

    private void loadFormula(int courseId,String schoolUuid) {
           ExecutorsUtils.getInstance().execute(new FxTask<Formula>() {
            @Override
            protected Formula call() {
                return httpService.getFormulaBySchoolId(courseId,schoolUuid);
            }

            @Override
            protected void finished(Formula formula) {
                // The formula fills the reward rate and the commission price; its two status flags
                // decide whether those fields can be edited.
                rewardNum.setValue(formula.getRewardRate());
                commissionPrice.setValue(formula.getCommissionPrice());
                // Status 1 enables the commission fields; any other value disables them.
                if(formula.getCommStatu() == 1){
                    commission.setDisable(false);
                    commissionPrice.setDisable(false);
                }else{
                    commission.setDisable(true);
                    commissionPrice.setDisable(true);
                }
                // Status 1 enables the reward-rate fields; any other value disables them.
                if(formula.getRateStatu() == 1){
                    beginMonth.setDisable(false);
                    rewardNum.setDisable(false);
                }else{
                    beginMonth.setDisable(true);
                    rewardNum.setDisable(true);
                }
            }
        });

    }

    /**
     * 查询学员课程，已排课以及未排课的课程
     */
    private void reloadStudentCourses() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<CurriculumVo>>() {
            @Override
            protected List<CurriculumVo> call() {
                // The dates are formatted inside call, from the date pickers' current values.
                String start = CalendarUtils.DATE_FORMATTER.format(startDate.getValue());
                String end = CalendarUtils.DATE_FORMATTER.format(endDate.getValue());
                // Without a class the task returns null, and finished then only clears the table.
                if(null != teachClassSelect){
                    return httpService.getMonthCourseViewsByClassIdForAll(teachClassSelect.getClassId(), start, end);
                }

                return null;
            }

            @Override
            protected void finished(List<CurriculumVo> curriculums) {
                // Starts empty so that the checks below work when no class is selected.
                List<StudentCurriculum> studentCurriculumList = new ArrayList<>();//已激活的课次列表

                if(null != teachClassSelect) {
                    // Lessons already activated for this student in this class are fetched here
                    // and removed from the results below.
                    studentCurriculumList = httpService.findStudentCurriculumByStudentIdAndClassId(student.getStudentId(), teachClassSelect.getClassId());
                }
                if(null!=curriculums && curriculums.size()>0){
                    int rowNum = 0;

                    // Row numbers start at 1, in the order the server returned.
                    for (CurriculumVo bean : curriculums) {
                        rowNum++;
                        bean.setRowNum(rowNum);
                        // Every toggle recounts all rows in curriculumsList. For example, checked
                        // rows of 2, 2 and 1 hours give a selected count of 5.
                        bean.checkedProperty().addListener(new ChangeListener<Boolean>(){
                            @Override
                            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                                int count = 0;
                                int allCount = 0;
                                for(CurriculumVo c:curriculumsList){
                                    if(c.getChecked()){
                                        count++;
                                        allCount += c.getClassTime();
                                    }
                                }

                                selectedCount.setText(allCount+"");
                                //选中课次时同步购买课时数
                                if(!buyCountflag){
                                    buyCountflag = true;
                                    buyCount.setValue(allCount);
                                    buyCountflag = false;
                                }
                                // Select-all is ticked only when every listed row is checked.
                                if(count != curriculumsList.size()){
                                    checkAll.setSelected(false);
                                }else{
                                    checkAll.setSelected(true);
                                }

                                // Submit is enabled exactly while at least one row is checked.
                                if(count == 0){
                                    submitBtn.setDisable(true);
                                }else{
                                    submitBtn.setDisable(false);
                                }
                            }
                        });
                    }
                }

                // The table is emptied even when the query returned null.
                curriculumsList.clear();//加载之前，先清空
                if(null!=curriculums){
                    //按mccId去重后的已选课次
                    Set<String> mccIds = new HashSet<>();
                    List<StudentCurriculum> studentCurriculums = new ArrayList<>();
                    if(studentCurriculumList != null && studentCurriculumList.size()>0){
                        // Only the first record is checked to choose between matching by mccId and
                        // matching by lesson id.
                        if(studentCurriculumList.get(0).getMccId() != null){
                            for(StudentCurriculum sc:studentCurriculumList){
                                if(!mccIds.contains(sc.getMccId())){
                                    studentCurriculums.add(sc);
                                    mccIds.add(sc.getMccId());
                                }

                            }
                        }else{
                            studentCurriculums = studentCurriculumList;
                        }

                    }

                    // When a match is removed, i is stepped back so that the element that slid
                    // into slot i is checked too.
                    for(int i=0;i<curriculums.size();i++){
                        if(studentCurriculums != null && studentCurriculums.size()>0){
                            for(StudentCurriculum sc:studentCurriculums){
                                // Matching uses the mccId when the first record has one, and
                                // otherwise uses the record's curcId as a string; both are
                                // compared with the lesson id.
                                if(studentCurriculums.get(0).getMccId() != null){//按mccId比对已选课次
                                    if(curriculums.size()>0 && sc.getMccId().equals(curriculums.get(i).getId())){
                                        curriculums.remove(curriculums.get(i));
                                        i--;
                                        break;
                                    }
                                }else{
                                    if(String.valueOf(sc.getCurriculum().getCurcId()).equals(curriculums.get(i).getId())){
                                        curriculums.remove(curriculums.get(i));
                                        i--;
                                        break;
                                    }
                                }

                            }
                        }
                    }

                    // A null filter or the first entry adds every remaining lesson; any other
                    // entry keeps only lessons whose audit state equals it.
                    if(curriculumState.getValue() != null && !curriculumState.getValue().equals("全部")){
                        for(CurriculumVo cv:curriculums){
                            if(cv.getAuditState().equals(curriculumState.getValue())){
                                curriculumsList.add(cv);
                            }
                        }

                    }else{
                        curriculumsList.addAll(curriculums);
                    }


                }
            }
        });
    }
    //购买的课时数
    private void buyCountValueProperty() {

        buyCount.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                // The rows are refilled from the top. For example, 5 hours over rows of 2, 2 and 2
                // checks the first two, which shows 4 selected, and the save then refuses because
                // 5 is not 4.
                if(!buyCountflag){
                    buyCountflag = true;
                    if(curriculumsList.size()>0){
                        int classTimes = newValue;
                        for(CurriculumVo c:curriculumsList){
                            // Clearing every row first means rows checked earlier by hand are
                            // dropped as well.
                            c.setChecked(false);
                        }
                        for (int i=0;i<curriculumsList.size();i++){
                            CurriculumVo cv = curriculumsList.get(i);
                            if(classTimes < cv.getClassTime()){
                                // Filling stops at the first row that does not fit, even when a
                                // later, shorter row would fit.
                                break;
                            }else{
                                cv.setChecked(true);
                                classTimes = classTimes-cv.getClassTime();
                            }
                        }
                    }
                    buyCountflag = false;
                }
                // The amount due is recomputed whether or not the guard was set.
                double voucherMoney = Double.parseDouble(unVoucharMount.getText().toString());//课程激活的代金券金额
                 double deductiond =  new Double(deduction.getText());
                 double value = DoubleMathUtil.round((factPrice.getValue() * buyCount.getValue() - deductiond - couponMoney.getValue()-voucherMoney), 2);
                if(value>=0){  //应收金额 = 课程消费金额 - 预交款项 - 代金券 - 班级代金券
                    dueMoney.setText(value+"");
                }else{
                    dueMoney.setText("0.00");
                }
            }
        });
    }

    //实际优惠代金券金额
    private void couponMoneyValueProperty() {

        couponMoney.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                // When the user edits the amount, the rate becomes coupon divided by price, for
                // example 60 / 120 = 0.5. The presentNum listener then sees the flag set and only
                // clears it.
                if(!couponMoneyflag){
                    couponMoneyflag = true;
                    // With no price entered the rate is left alone.
                    if(factPrice.getValue()>0){//已经输入了实际单价
                       presentNum.setValue(DoubleMathUtil.div(couponMoney.getValue(), factPrice.getValue(), 2));
                    }
                    couponMoneyflag = false;
                }else{
                    // When the presentNum listener wrote this value, the flag was set, so it is
                    // cleared here and no rate is written back.
                    couponMoneyflag = false;
                }

                double voucherMoney = Double.parseDouble(unVoucharMount.getText().toString());//课程激活的代金券金额
                 double deductiond =  new Double(deduction.getText());
                 double value = DoubleMathUtil.round((factPrice.getValue() * buyCount.getValue() - deductiond - couponMoney.getValue()-voucherMoney), 2);
                if(value>=0){  //应收金额 = 课程消费金额 - 预交款项 - 代金券 - 班级代金券
                    dueMoney.setText(value+"");
                }else{
                    dueMoney.setText("0.00");
                }

                String un = unVoucharMount.getText();
                Double ss = couponMoney.getValue();
                // Here the total is shown as plain text without the df grouping, for example 60 +
                // 300 shows as 360.0.
                voucharMount.setText(String.valueOf((ss+Double.parseDouble(un))));
            }
        });
    }
    //代金券折扣
    private void presentNumValueProperty() {
         presentNum.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {

                // When the user edits the rate, the coupon becomes price × rate, for example 120 ×
                // 0.5 = 60. The coupon listener then only clears the flag, but still recomputes
                // the amount due and the total.
                if(!couponMoneyflag){
                    couponMoneyflag = true;
                    if(factPrice.getValue()>0){//已经输入了实际单价
                        couponMoney.setValue(DoubleMathUtil.mul(factPrice.getValue(), presentNum.getValue(), 2));
                    }
                    double voucherMoney = Double.parseDouble(unVoucharMount.getText().toString());//课程激活的代金券金额
                    double deductiond = new Double(deduction.getText());
                    double value = DoubleMathUtil.round((factPrice.getValue() * buyCount.getValue() - deductiond - couponMoney.getValue() - voucherMoney), 2);
                    if (value >= 0) {  //应收金额 = 课程消费金额 - 预交款项 - 代金券 - 班级代金券
                        dueMoney.setText(value + "");
                    } else {
                        dueMoney.setText("0.00");
                    }
                    couponMoneyflag = false;
                }else{
                    // This branch handles a rate written by the coupon listener: it clears the
                    // flag and recomputes nothing.
                    couponMoneyflag = false;
                }



            }
        });
    }

    //实际单价
    private void factPriceValueProperty() {
        factPrice.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                // A price typed by the user updates the amount due and then the discount. The
                // discount listener then sees the flag set and only clears it, so the price is not
                // rewritten.
                if (!factValueflag) {
                    factValueflag = true;

                    double voucherMoney = Double.parseDouble(unVoucharMount.getText().toString());//课程激活的代金券金额
                     double deductiond =  new Double(deduction.getText());
                    double value = DoubleMathUtil.round((factPrice.getValue() * buyCount.getValue() - deductiond - couponMoney.getValue()-voucherMoney), 2);
                    if(value>=0){  //应收金额 = 课程消费金额 - 预交款项 - 代金券 - 班级代金券
                        dueMoney.setText(value+"");
                    }else{
                        dueMoney.setText("0.00");
                    }

                    // Needs the unitPrice label to hold a number, which selectedCourse sets. For
                    // example, 120 / 150 = 0.8 at 6 places, times 100, gives 80.00.
                    if(Double.valueOf(unitPrice.getText()) > 0){//根据实际单价计算优惠比例
                        discountNum.setValue(DoubleMathUtil.mul(DoubleMathUtil.div(factPrice.getValue(), Double.valueOf(unitPrice.getText()), 6),100, 2));
                    }
                    factValueflag = false;
                } else {
                    // This branch handles a price written by the discount listener: it only clears
                    // the flag.
                    factValueflag = false;
                }
            }
        });
    }
    //优惠比例
    private void discountNumValueProperty() {
        discountNum.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if (!factValueflag) {
                    factValueflag = true;
                     // The price is derived from the discount, for example 150 × 80 = 12000,
                     // divided by 100 gives 120.00. That write reaches the price listener while
                     // the flag is set.
                     if(Double.valueOf(unitPrice.getText()) > 0){//根据折扣计算实际单价
                        factPrice.setValue(DoubleMathUtil.div(DoubleMathUtil.mul(Double.valueOf(unitPrice.getText()), discountNum.getValue(), 2), 100, 2));
                    }
                    double voucherMoney = Double.parseDouble(unVoucharMount.getText().toString());//课程激活的代金券金额
                     double deductiond =  new Double(deduction.getText());
                    double value = DoubleMathUtil.round((factPrice.getValue() * buyCount.getValue() - deductiond - couponMoney.getValue()-voucherMoney), 2);
                    if(value>=0){  //应收金额 = 课程消费金额 - 预交款项 - 代金券 - 班级代金券
                        dueMoney.setText(value+"");
                    }else{
                        dueMoney.setText("0.00");
                    }
                    factValueflag = false;



                } else {
                    // This branch handles a discount written by the price listener; the amount due
                    // has already been updated there.
                    factValueflag = false;
                }
            }
        });
    }

    /**
     *保存学员报读班级信息
     *当前学员报读信息不允许和已报读课程信息重复
     * @param actionEvent
     */
    @FXML
    public void handleSaveButtonAction(ActionEvent actionEvent) {
        // Only checked rows of the visible, filtered list count toward a save.
        checkCourses = curriculumsList.stream().filter(CurriculumVo::getChecked).collect(Collectors.toList());
        if(null==checkCourses || checkCourses.size()==0){
            Dialogs.create().styleClass("cross-platform").masthead(null)
                    .title("提示").message("请选择至少一行再操作!")
                    .showWarning();
            checkAll.setSelected(false);
        }else{
            // Ids of the checked lessons, in table order, sent together with the report.
            List<String> curcIds=new ArrayList<>();
            for(CurriculumVo curriculumVo:curriculumsList){
                if(curriculumVo.getChecked()){
                    curcIds.add(curriculumVo.getId());
                }
            }
            ClassVo classVo = classComboBox.getSelectionModel().getSelectedItem();
            List<StudentReport> studentReportList =new ArrayList<>();
            // The confirmation shows the unit price actually charged, not the total.
            double receivableFee  = factPrice.getValue();
            if(validateForm(classVo)){
                StringBuffer messge = new StringBuffer("");
                messge.append("确定以课时单价： ")
                        .append(DoubleMathUtil.keepTwoAfterPoint(receivableFee, 2)).append("元为 ").append(student.getStudentName())
                        .append(" 报读 ").append(classVo.getClassName()).append("吗？");

                Action act = new DialogAction("确定");
                Action action = Dialogs.create().styleClass("cross-platform").masthead(null)
                        .title("提示").message(messge.toString())
                        .actions(act, new DialogAction("取消"))
                        .showConfirm();
                // Nothing is saved unless the first button of the confirmation is chosen.
                if(action.equals(act)){
                    StudentReport studentReport = getStudentReportInfo(new StudentReport(), classVo);
                   //激活的班级代金券
                    studentReport.setVoucherMoney(voucherMoneyForStudentClass);

                    studentReportList.add(studentReport);

                    // Balance left after the charge is class balance plus wallet balance minus
                    // receipts, with a missing balance counted as 0. For example, 300 + 500 − 900
                    // = −100 asks for a second confirmation.
                    double m = (this.studentClass == null ? 0.00 : this.studentClass.getBalance()) + (student.getStudentWallet() == null ? 0.00 : student.getStudentWallet().getBalance()) - studentReport.getReceiptsFee();

                    StringBuffer sql= new StringBuffer();
                    if(checkedVoucherInfo!=null&&checkedVoucherInfo.size()>0){
                        for (ErpVoucherInfo v : checkedVoucherInfo){
                            sql.append(v.getUuid());
                            sql.append(",");
                        }
                    }
                    String vouchers= "";
                    if(sql.length()>0){
                        // The trailing comma is removed, so the uuids a, b and c are sent as
                        // a,b,c; with no vouchers an empty string is sent.
                        vouchers= sql.deleteCharAt(sql.lastIndexOf(",")).toString();
                    }

                    String realName = SchoolLauncher.getInstance().getUser().getRealName();

                    if( m < 0){
                        Action act2 = new DialogAction("确定");
                        Action action2 = Dialogs.create().styleClass("cross-platform").masthead(null)
                                .title("提示").message("扣费后学生账户余额为 " + DoubleMathUtil.keepTwoAfterPoint(m,2)+ " 元!")
                                .actions(act2, new DialogAction("取消"))
                                .showConfirm();
                        if(action2.equals(act2)){
                            // Submit is disabled before the background save, so that a second
                            // click cannot send the enrollment twice.
                            submitBtn.setDisable(true);
                            SaveStudentClass(studentReportList,curcIds,vouchers,realName);
                        }
                    }else{
                        submitBtn.setDisable(true);
                        SaveStudentClass(studentReportList,curcIds,vouchers,realName);
                    }
                }
            }
        }
    }

    /**
     * 点击全选
     * @param event
     */
    @FXML
    public void handleCheckAllAction(ActionEvent event) {
        // The clicked check box sets every listed row. Each change runs that row's listener, which
        // also updates the hour count while the guard is clear.
        boolean checked = ((CheckBox)event.getTarget()).isSelected();
        for(CurriculumVo c:curriculumsList){
            c.setChecked(checked);
        }
        int count = 0;
        if(checked){
            for(CurriculumVo vo:curriculumsList){
                count += vo.getClassTime();
            }

            selectedCount.setText(count+"");
            // Setting the hour count runs the greedy fill, which checks every row again because
            // the total covers them all.
            buyCount.setValue(count);
        }else{
            selectedCount.setText("0");
            buyCount.setValue(0);
        }

        // An empty table leaves the count at 0, so submit stays disabled even when the box is
        // ticked.
        if(count == 0){
            submitBtn.setDisable(true);
        }else{
            submitBtn.setDisable(false);
        }
    }

    private StudentReport getStudentReportInfo(StudentReport studentReport, ClassVo classVo){
        // Every value is read from the controls at save time; the amount received is parsed back
        // from the dueMoney label text.
        int bugHourValue = buyCount.getValue();//购买课时数
        double factPriceValue =  factPrice.getValue();//实际单价
        double discountNumValue = discountNum.getValue();//优惠比例
        double dueMoneyValue =  Double.parseDouble(dueMoney.getText());//实际收费
        double couponMoneyValue = couponMoney.getValue();//代金券金额
        double presentNumValue = presentNum.getValue();//代金券折扣
        studentReport.setStudentId(student.getStudentId());//设置学员id
        studentReport.setClassId(classVo.getClassId());//设置班级id
        studentReport.setReportDate(CalendarUtils.localDateToDate(LocalDate.now()));//设置报读日期
        studentReport.setHourPrice(factPriceValue);//实际课时单价
        studentReport.setBugHour(bugHourValue);//设置报读课时数
        // Hour type 0, and enabled 0 below, are fixed values sent with each report this dialog
        // builds.
        studentReport.setHourType(0);
        studentReport.setConsumeType(1);//报读课程标示
        studentReport.setDeductMethod(classVo.getDeductMethod());//设置扣费方式
        studentReport.setReceiptsFee(dueMoneyValue);//设置实收金额
        studentReport.setRewardRatio(rewardNum.getValue());//设置奖励比例
        studentReport.setCommissionPrice(commissionPrice.getValue());//外教提成金额
        studentReport.setDiscount(discountNumValue);
        studentReport.setCouponMoney(couponMoneyValue);
        // The current user is recorded as the person entering the report.
        studentReport.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
        studentReport.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
        studentReport.setCreateDate(new Date());
        studentReport.setEnabled(0);
        studentReport.setMinimumWage(lowestMoney.getValue());//外教底薪
        studentReport.setCouponMoney(couponMoney.getValue());
        studentReport.setPresentNum(presentNum.getValue());
        studentReport.setBeginDate(new Date());
        return studentReport;
    }


    /**
     * 保存学员报读班级
     */
    private void SaveStudentClass(List<StudentReport> studentReportList, List<String> curcIds, String vouchers,String creatorBy) {
        // The task receives submitBtn; call runs super.call before the request.
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentReport>>(submitBtn){
            @Override
            protected ExecuteResult<StudentReport> call() {
                super.call();
                ExecuteResult<StudentReport> result = httpService.addStudentReportByList3(studentReportList,curcIds,vouchers,creatorBy);
                return result;
            }

            @Override
            protected void finished(ExecuteResult<StudentReport> studentExecuteResult) {
                // One message serves every failure and another serves success, chosen by the
                // result code.
                showMessage(studentExecuteResult.getResultCode(), "报读班级失败，此班级座位已满或报读课次重复", "报读班级成功");

                // On success the handler first receives a null callback; the class record is then
                // updated directly with the order's deposit, deduction and order id.
                if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                    if (dialogActionHandler != null) {
                        dialogActionHandler.okCallback(null);
                    }

                    StudentReport studentReport = studentExecuteResult.getResult();

                    // Deposit and deduction are sent as the label texts that setStudent filled
                    // from the order.
                    Map<String, Object> params = new HashMap<>();
                    params.put("studentId",studentReport.getStudentId());
                    params.put("classId",studentReport.getClassId());
                    params.put("deposit",deposit.getText());
                    params.put("deduction",deduction.getText());
                    User user = SchoolLauncher.getInstance().getUser();
                    params.put("inputId",user.getUserId());
                    params.put("inputName",user.getUserName());
                    params.put("orderWdId",orderInfoWd.getOrderWdId());
                    RestFactory.getInstance().getHttpService().updateStudentClassByWd(params);

                    // With an order id the dialog closes only after the order status update
                    // succeeds; otherwise it closes at once.
                    if(orderId != 0){
                        updateOrderStatus();

                    }else{

                        closeDialogAll();
                    }


                }else if(studentExecuteResult.getMessage().equals("学生排课重复，请重新排课！")){
                    submitBtn.setDisable(false);
                }
            }
        });

    }


    public void updateOrderStatus(){
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<KoclaOrderInfo>>(){
            @Override
            protected ExecuteResult<KoclaOrderInfo> call() {
                // Sets the order identified by orderId to status 4.
                ExecuteResult<KoclaOrderInfo> result = httpService.updateOrderStatus(orderId,4);
                return result;

            }

            @Override
            protected void finished(ExecuteResult<KoclaOrderInfo> koclaOrderInfoExecuteResult) {
                // On success the dialog closes and the handler gets the updated order, so on this
                // path it is called twice: null after the save and then the order. On failure the
                // dialog stays open.
                if(koclaOrderInfoExecuteResult.getResultCode() == ResultCode.SUCCESS){
                    koclaOrderInfo = koclaOrderInfoExecuteResult.getResult();

                    closeDialogAll();
                    if (dialogActionHandler != null) {
                        dialogActionHandler.okCallback(koclaOrderInfoExecuteResult.getResult());
                    }
                }
            }
        });
    }

    private boolean validateForm(ClassVo classVo) {
        // Fails when any registered control is empty or when the report checks below reject the
        // form.
        if (validationSupport.isInvalid() || !validationStudentReportForm(classVo)) {
            return false;
        }
        return true;
    }

    private boolean validationStudentReportForm(ClassVo classVo) {
        double factPriceValue = factPrice.getValue();//实际单价
        double feeValue = Double.parseDouble(dueMoney.getText());//实际收费

        // The hour count has to equal the hours of the checked rows. The greedy fill can leave
        // them unequal when the lesson lengths do not add up to the count.
        if(buyCount.getValue().intValue() != Integer.valueOf(selectedCount.getText()).intValue() ){
            Dialogs.create().styleClass("cross-platform").masthead(null)
                    .title("提示").message("报读课时数必须等于已选课时数!")
                    .showWarning();
            return false;
        }

        // The amount received is read from the dueMoney label text.
        if(feeValue<0){
            Dialogs.create().styleClass("cross-platform").masthead(null)
                    .title("提示").message("实收金额不能为负！购买金额需大于代金券金额！")
                    .showWarning();
            return false;
        }


        return true;
    }


    @FXML
    public final void handleAddCharge1ButtonAction(ActionEvent event) {
        // The student is fetched again so that the recharge dialog gets the full record.
        Student student2= RestFactory.getInstance().getHttpService().getStudenByStudentId(student.getStudentId());//重新获取完整的学员信息
        try {
            AddChargeController.showDialog(student2,new DialogActionHandler<ChargeRecord>() {
                @Override
                public void okCallback(ChargeRecord chargeRecord) {
                    // Account type 1 is the wallet, so only the wallet balance is refreshed; any
                    // other type reloads the class data through selectedTeachClass, which ignores
                    // its event argument.
                    if(chargeRecord.getAccountType() == 1){
                        student.getStudentWallet().setBalance(chargeRecord.getBalance());
                        walletCode.setText(DoubleMathUtil.keepTwoAfterPoint(chargeRecord.getBalance(),2));
                    }else{
                        selectedTeachClass(null);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @FXML
    public final void handleAddCharge2ButtonAction(ActionEvent event) {
        // Relies on a selected class; the button is made visible by selectedTeachClass once a
        // class is chosen.
        ClassVo classVo = classComboBox.getSelectionModel().getSelectedItem();
        Student student3= RestFactory.getInstance().getHttpService().getStudenByStudentId(student.getStudentId());//重新获取完整的学员信息
        student3.setClassId(classVo.getClassId());
        student3.setClassName(classVo.getClassName());
        try {
            // The recharge dialog receives the student tagged with the class, the value 1 and the
            // class balance text as shown.
            AddChargeController.showDialog2(student3,1,classCashNum.getText(),new DialogActionHandler<ChargeRecord>() {
                @Override
                public void okCallback(ChargeRecord chargeRecord) {
                    if(student3.getStudentWallet().getBalance() < 0 || chargeRecord.getPayType() == 7){//课消金低于0，或者账户的钱退到课消里面了，都需重新加载账户余额
                        Student student2 = RestFactory.getInstance().getHttpService().getStudenByStudentId(chargeRecord.getStudent().getStudentId());
                        student.getStudentWallet().setBalance(student2.getStudentWallet().getBalance());
                        walletCode.setText(DoubleMathUtil.keepTwoAfterPoint(student2.getStudentWallet().getBalance(),2));
                    }

                    // Every class recharge reloads the class balance, the vouchers and the lessons
                    // for the selected class.
                    selectedTeachClass(null);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
