/*
 * Runs a modal dialog that enrolls one student in a class. The user picks a teach method, which
 * loads courses; a course loads classes and a formula; a class loads its lessons in a date range
 * and the student's class vouchers. Ticked lessons set the purchase count, and spinner listeners
 * recompute the due amount from price, count and two voucher groups. One group is entered by code
 * (diTuiDJJList), the other is fetched per class (checkedVoucherInfo). Boolean guard fields stop
 * listeners from re-triggering each other. Saving builds one StudentReport, asks for confirmation,
 * posts it, then activates entered vouchers and may update an order's status.
 */
package com.obrira.koala.controller.school.student;

import com.alipay.api.internal.util.StringUtils;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.IntegerSpinner;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.DiTuiDJJ;
import com.obrira.koala.entity.Formula;
import com.obrira.koala.entity.KoclaOrderInfo;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentCurriculum;
import com.obrira.koala.entity.StudentReport;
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
import javafx.scene.control.TextField;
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
 * 新增学生报读界面控制器，含代金券处理
 */
public class AddNewStudentReportController extends DialogController implements Initializable {

    @FXML
    private Label studentName;
    @FXML
    private Label studentCode;
    @FXML
    private Label walletCode;
    @FXML
    private RadioButton oneTime;
    @FXML
    private  RadioButton team;
    @FXML
    private RadioButton normal;
    @FXML
    private ComboBox<Course> courseComboBox;
    @FXML
    private ComboBox<ClassVo> classComboBox;
    @FXML
    private  Label clasInfo;
    /**
     * Per-class-time price. Its listener derives discountNum as a percentage of the unitPrice
     * label, and the discount listener derives this price back.
     */
    @FXML
    private DoubleSpinner factPrice;
    @FXML
    private DoubleSpinner discountNum;
    @FXML
    private Label unitPrice;
    /**
     * Number of class times bought. Listeners keep it equal to the summed classTime of ticked
     * rows, and validation rejects a save when it differs from selectedCount.
     */
    @FXML
    private IntegerSpinner buyCount;
    /**
     * The amount to charge. getStudentReportInfo parses this label text back into receiptsFee, so
     * every writer must leave a parseable number here.
     */
    @FXML
    private Label dueMoney;
    @FXML
    private  Label classCashNum;
    /**
     * Total of the code-entered vouchers, as computed by setDiTuiDJJValue. Several recalculations
     * parse this text as a double.
     */
    @FXML
    private Label couponMoney;
    @FXML
    private DoubleSpinner presentNum;
    @FXML
    private DoubleSpinner rewardNum;
    @FXML
    private DoubleSpinner lowestMoney;
    @FXML
    private DoubleSpinner commissionPrice;
    @FXML
    private Label commission;
    /**
     * Raw-typed column; initialize gives it check-box cells bound to each row's checked property.
     */
    @FXML
    private TableColumn checkBoxColumn;
    @FXML
    private ComboBox<String> curriculumState;
    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;
    @FXML
    private TableColumn tName;
    @FXML
    private Label beginMonth;
    /**
     * Shows curriculumsList, which reloadStudentCourses refills.
     */
    @FXML
    private TableView<CurriculumVo> curcTable;
    /**
     * Sum of classTime over ticked rows, written by the row listeners and by handleCheckAllAction.
     */
    @FXML
    private Label selectedCount;
    @FXML
    private CheckBox checkAll;

    /**
     * The chosen class. It is null until a class is picked, and while it is null
     * reloadStudentCourses loads no lessons.
     */
    private ClassVo teachClassSelect;

    /**
     * Rows left after removing lessons the student already has and applying the state filter. Row
     * listeners and the save path read it.
     */
    private ObservableList<CurriculumVo> curriculumsList = FXCollections.observableArrayList();

    private List<CurriculumVo> checkCourses;

    private ValidationSupport validationSupport = new ValidationSupport();

    @FXML
    private Button submitBtn;

    @FXML
    private Button addCharge1;

    @FXML
    private Button addCharge2;

    /**
     * 0, 1 or 2, set by the three radio handlers and sent with the course query.
     */
    private Integer teachMethod = 0;

    //判断是否修该的是实收值
    private boolean factValueflag = false;

    //判断是否修改代金券值
    private boolean couponMoneyflag = false;

    //判断是否修改的是报时值
    private boolean buyCountflag = false;

    //是否由折扣计算好单价
    private  boolean fastMoneyByDisNumflag=false;

    /**
     * Replaced by the fetched student when setStudent's task finishes, so handlers that use it
     * depend on that fetch having completed.
     */
    private Student student;

    /**
     * The student's record in the chosen class; its balance feeds the remaining-balance check
     * before saving.
     */
    private StudentClass studentClass;

    /**
     * When it is non-zero, a successful save also sets that order's status to 4 before closing.
     */
    private int orderId;

    private KoclaOrderInfo koclaOrderInfo;

    /**
     * Vouchers accepted by code entry. SaveStudentClass activates them after a successful save,
     * and the clear button empties the list.
     */
    private List<DiTuiDJJ> diTuiDJJList = new ArrayList<>();

    DecimalFormat  df = new DecimalFormat("###,###,##0.00");

    @FXML
    private Hyperlink activeVouchar;

    @FXML
    private Label unVoucharMount;

    /**
     * Shows couponMoney plus unVoucharMount.
     */
    @FXML
    private Label voucharMount;

    //界面不存入数据库值,为了计算封顶值
    private double maxLimit = 0.00;

    /**
     * Class vouchers whose uuids are joined and sent with the save. It is filled on class
     * selection and replaced by the activation dialog's choice.
     */
    private List<ErpVoucherInfo> checkedVoucherInfo = new ArrayList<>();

    /**
     * Usable entered vouchers, added without duplicates. When it holds more than one entry, the
     * save checks each one's minimum amount.
     */
    private List<DiTuiDJJ> diTuiDJJListnew = new ArrayList<>();

    /**
     * Taken directly from the passed student, so it is available before the async student fetch
     * returns.
     */
    private String familyAccount;

    /**
     * Compared with each class voucher's managerId to split vouchers into a capped group and an
     * uncapped group.
     */
    private  int cropId;

    /**
     * The capped class-voucher total, stored as the report's voucherMoney.
     */
    private double voucherMoneyForStudentClass =0.00;

    /**
     * Message label for voucher entry and minimum-amount errors.
     */
    @FXML
    private Label ditui;

    @FXML
    TextField activeCode;
    private String activeCodeValue;

    /**
     * 点击确定按钮
     */
    @FXML
    public void  xiaofeiButtonActionEvent(){

        //用户输入激活码
        activeCodeValue = activeCode.getText().trim();

        // An empty code does nothing and shows no message.
        if(!StringUtils.isEmpty(activeCodeValue)){

        // Synchronous lookup on the UI thread by family account, code and school uuid; null means
        // no such voucher.
        DiTuiDJJ  diTuiDJJ =RestFactory.getInstance().getHttpService().keTangDaiJinQuanQingKuang(student.getFamilyAccount(),activeCodeValue,SchoolLauncher.getInstance().getSchool().getUuid());

        if(diTuiDJJ!=null){

            // Counts vouchers already in the list that have the same type as the new one.
            int wq=0;

            //判断是否可用
            if(null!=diTuiDJJList&&diTuiDJJList.size()>0){
                // A getIsWhether of "1" marks the voucher as usable; any other value shows its
                // remark instead.
                if (diTuiDJJ.getIsWhether().equals("1")) {

                    //只能用一张相同类型的代金卷
                    for(DiTuiDJJ d:diTuiDJJList){
                        // For example, if the list holds a type "1" voucher, a new type "2" gives
                        // wq 0 and is added, while another type "1" gives wq 1 and is rejected.
                        if (diTuiDJJ.getType().equals(d.getType())) {
                            wq++;
                        }
                    }

                    //可用
                    if(wq==0){
                        diTuiDJJList.add(diTuiDJJ);
                    }else{
                        ditui.setText("只能使用一张同一类型的代金券");
                    }
                    // Copies usable entries into diTuiDJJListnew, skipping those already there.
                    // That list keeps growing across entries until the clear button empties it.
                    for (DiTuiDJJ d:diTuiDJJList){

                        if(d.getIsWhether().equals("1")&&!diTuiDJJListnew.contains(d)){
                            diTuiDJJListnew.add(d);
                        }
                    }

                    // Totals for later entries are computed from diTuiDJJListnew, while the first
                    // entry below uses diTuiDJJList.
                    setDiTuiDJJValue(diTuiDJJListnew);

                } else {
                    //不可用
                    ditui.setText(diTuiDJJ.getRemark());
                }
            }else{

                // First voucher entered: it is added only when usable, and its remark is shown in
                // either case.
                if (diTuiDJJ.getIsWhether().equals("1")) {
                    diTuiDJJList.add(diTuiDJJ);
                    setDiTuiDJJValue(diTuiDJJList);
                }

                ditui.setText(diTuiDJJ.getRemark());
            }
        }else{
            //确认是否可用,或是否存在
            ditui.setText("请输入有效代金券");
        }

       }

    }

    /**
     * 设置代金券值
     * @param diTuiDJJs
     */
    public  void setDiTuiDJJValue(List<DiTuiDJJ> diTuiDJJs){

        // A null or empty list leaves every label unchanged, so stale totals remain until the
        // clear button resets them.
        if(null!=diTuiDJJs&&diTuiDJJs.size()>0){

            // fushu is the amount actually deducted from the due amount; canDiscount is the total
            // shown in couponMoney.
            double fushu=0.00; //负数
            double canDiscount=0.00;//可优惠价格
            for(DiTuiDJJ d :diTuiDJJs){
                // A type "1" voucher has a minimum spend. Below it, the voucher still counts
                // toward canDiscount but not fushu. Example: amountPayable 300 and amount 50 with
                // price 100 × count 2 = 200, so fushu stays 0 and canDiscount becomes 50.
                if(d.getType().equals("1")){

                    //说明可以使用
                    if(Double.parseDouble(d.getAmountPayable())<=(factPrice.getValue() * buyCount.getValue())){
                        fushu=fushu+Double.parseDouble(d.getAmount()); //负数
                        canDiscount+= Double.parseDouble(d.getAmount());//可优惠价格
                         }else{
                              canDiscount+= Double.parseDouble(d.getAmount());//可优惠价格
                                }
                }else {
                                //验证可用，只针对金额为正数,可使用,扣减掉
                                fushu+=Double.parseDouble(d.getAmount()); //负数
                                canDiscount+=Double.parseDouble(d.getAmount());//可优惠价格
                                 }
            }

            couponMoney.setText(canDiscount+"");

            //赋值给应收金额,输入的优惠金额
            //老代金券
            double voucherMoney =Double.parseDouble(unVoucharMount.getText().toString());

            // Due amount is price × count minus deducted vouchers minus class vouchers, rounded to
            // 2 places. Example: 100 × 3 − 50 − 20 = 230.
            double  newdueMoney= DoubleMathUtil.round((factPrice.getValue() * buyCount.getValue()-fushu-voucherMoney),2);

            // A negative result is shown as 0.00.
            if(newdueMoney>=0.00){
                dueMoney.setText(newdueMoney+"");
            }else{
                dueMoney.setText("0.00");
            }

            //代金券总额
            voucharMount.setText( Double.parseDouble(couponMoney.getText().toString())+Double.parseDouble(unVoucharMount.getText().toString())+"");

        }

    }

    /**
     * 清零按钮事件
     */
    @FXML
    private void qinglingButtonAction(){

        //应收金额再刷新一遍

        double voucherMoney =Double.parseDouble(unVoucharMount.getText().toString());

        // Recomputes the due amount with the class vouchers only, leaving out every code-entered
        // voucher.
        double   value=DoubleMathUtil.round((factPrice.getValue() * buyCount.getValue()-voucherMoney),2);

        if(value>=0.00){
            dueMoney.setText(value+"");
          }else{
            dueMoney.setText("0.00");
          }

        couponMoney.setText("0.00");

        // Both voucher lists are emptied, so the save's minimum-amount check and the later
        // activation see no entered vouchers.
        diTuiDJJList.clear();

        diTuiDJJListnew.clear();

        ditui.setText("");

        activeCode.setText("");

        //代金卷总额,激活的
        //老代金券
        voucharMount.setText(unVoucharMount.getText());
    }

    /**
     * 激活代金券界面
     */
    @FXML
    public void   ActiveVoucharAction(){

        // Submit stays disabled while the dialog is open and is re-enabled only in okCallback. The
        // link is shown only after a class is selected, so teachClassSelect is set here.
        submitBtn.setDisable(true);

        // maxLimit is passed in so the dialog can apply the class cap.
        ActiveVoucharController.showDialog(student.getFamilyAccount(),teachClassSelect.getClassId(),maxLimit, new DialogActionHandler<List<ErpVoucherInfo>>() {
            @Override
            public void okCallback(final List<ErpVoucherInfo> checkedVoucherInfos) {

                submitBtn.setDisable(false);

                //老代金券
                if(checkedVoucherInfos!=null&&checkedVoucherInfos.size()>0){

                    // The old list is emptied, then the field points to the dialog's list, whose
                    // uuids are sent on save.
                    checkedVoucherInfo.clear();

                    checkedVoucherInfo = checkedVoucherInfos;

                    double unVoucharMounts=0.00; //比例分账用户财产
                    double otherMoney=0.00;//现金用户财产
                    double count =0.00;
                    //区分财产
                    for (ErpVoucherInfo v:checkedVoucherInfos){

                        //可用，区分是谁的财产
                        if(v.getManagerId()!=cropId){
                            otherMoney+=Double.parseDouble(v.getVoucherMoney().toString());
                        }else{
                            unVoucharMounts+=Double.parseDouble(v.getVoucherMoney().toString());
                        }
                    }

                    // setCondition 0 means no cap. Otherwise otherMoney is cut to maxLimit.
                    // Example: maxLimit 100, otherMoney 150 and own vouchers 30 give count 130.
                    if(teachClassSelect.getSetCondition()==0){
                        //不封顶
                        count = otherMoney+unVoucharMounts;

                    }else{
                        //封顶判断,用金额
                        if(otherMoney>maxLimit){
                            count = unVoucharMounts+maxLimit;
                        }else{
                            count = unVoucharMounts+otherMoney;
                        }
                    }

                    //优惠金额
                    voucherMoneyForStudentClass=0.00;
                    voucherMoneyForStudentClass=count;
                    unVoucharMount.setText(DoubleMathUtil.round(count,2)+"");
                    // Subtracts the couponMoney total and the new class-voucher sum. Only a
                    // positive value is shown as is; anything else shows 0.00.
                    double value=DoubleMathUtil.round((factPrice.getValue() * buyCount.getValue()-Double.parseDouble(couponMoney.getText())-count),2);

                    if(value>0.00){
                        dueMoney.setText(value+"");
                    }else{
                        dueMoney.setText("0.00");
                    }
                }else{
                    // When nothing is picked, dueMoney is price × count minus couponMoney, with no
                    // rounding or floor at 0. The old voucher selection and its discount are cleared.
                    dueMoney.setText(factPrice.getValue()*buyCount.getValue()-Double.parseDouble(couponMoney.getText())+"");
                    unVoucharMount.setText("0.00");
                    checkedVoucherInfo = new ArrayList<>();
                    voucherMoneyForStudentClass=0.00;
                }

                //代金券总额,激活的
                //老代金券
                voucharMount.setText( Double.parseDouble(couponMoney.getText().toString())+Double.parseDouble(unVoucharMount.getText().toString())+"");

                }
        });
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Synchronous fetch; selectedTeachClass fetches it again into a local.
        cropId = RestFactory.getInstance().getHttpService().getCropId();

        //设置不显示
        activeVouchar.setVisible(false);

        //启用应收金额
        dueMoney.setDisable(false);

        //老代金券
        unVoucharMount.setText("0.00");

        // Default lesson range is today to one month ahead; reloadStudentCourses formats both
        // dates for its query.
        LocalDate today = LocalDate.now();
        startDate.setValue(today);
        endDate.setValue(today.plusMonths(1));

        // "全部" disables the state filter; any other choice is matched against each lesson's audit
        // state text.
        curriculumState.getItems().addAll("全部", "未消耗", "待审核", "已消耗", "审核不通过");
        curcTable.setItems(curriculumsList);
        selectedCount.setText("0");

        // Default reward ratio until loadFormula overwrites it with the course formula.
        rewardNum.setValue(100.0);
        // Submit stays disabled until a row listener or check-all finds at least one ticked row.
        submitBtn.setDisable(true);
        checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));

        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);

        // Empty-value validators. validateForm blocks the save while any of them is invalid.
        validationSupport.registerValidator(courseComboBox, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(classComboBox, Validator.createEmptyValidator("必填项"));

        validationSupport.registerValidator(factPrice, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(discountNum, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(rewardNum, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(lowestMoney, Validator.createEmptyValidator("必填项"));

        validationSupport.redecorate();

        // Loads courses for the default teachMethod 0; the value listeners are registered
        // afterwards.
        loadCourse();

        factPriceValueProperty();

        buyCountValueProperty();

        discountNumValueProperty();
    }


    @FXML
    public  void  handleOneAction(final ActionEvent event){
        // Only the newly selected radio reloads the courses; deselection events are ignored.
        boolean checked = oneTime.isSelected();
        if(checked){
            this.teachMethod=0;
            loadCourse();
        }
    }

    @FXML
    public  void  handleTeamAction(final ActionEvent event){
        boolean checked = team.isSelected();
        if(checked){
            this.teachMethod=1;
            loadCourse();
        }
    }

    @FXML
    public  void  handleNoramlAction(final ActionEvent event){
        boolean checked = normal.isSelected();
        if(checked){
            this.teachMethod=2;
            loadCourse();
        }
    }


    private  void  loadCourse(){
        // Cleared before the async load; a null or empty result leaves the box empty.
        courseComboBox.getItems().clear();
        ExecutorsUtils.getInstance().execute(new FxTask<List<Course>>() {
            @Override
            protected List<Course> call() {
                return httpService.getCourseByTeachMethodAdStu(teachMethod,SchoolLauncher.getInstance().getSchool().getSchoolId());
            }
            @Override
            protected void finished(List<Course> courses) {
                if(null!= courses && courses.size()>0){
                    courseComboBox.getItems().setAll(courses);
                }
            }
        });
    }


    private void loadFormula(int courseId, String schoolUuid){
        ExecutorsUtils.getInstance().execute(new FxTask<Formula>() {
            @Override
            protected Formula call() {
                return httpService.getFormulaBySchoolId(courseId, schoolUuid);
            }
            @Override
            protected void finished(Formula formula) {
                // Applies the course formula. A commStatu or rateStatu of 1 lets the user edit the
                // matching spinner, and any other value locks it at the formula value.
                rewardNum.setValue(formula.getRewardRate());
                commissionPrice.setValue(formula.getCommissionPrice());
                if(formula.getCommStatu() == 1){
                    commissionPrice.setDisable(false);
                }else{
                    commissionPrice.setDisable(true);
                }
                if(formula.getRateStatu() == 1){
                    rewardNum.setDisable(false);
                }else{
                    rewardNum.setDisable(true);
                }
            }
        });
    }



    public static void showDialog(Student student,int orderId,DialogActionHandler actionHandler) {
        try {
            // The layout is loaded from AddNewStudentReport.fxml, resolved next to
            // AddStudentReportController's class.
            FXMLLoader fxmlLoader = new FXMLLoader(AddStudentReportController.class.getResource("AddNewStudentReport.fxml"));
            BorderPane vBox = (BorderPane) fxmlLoader.load();
            AddNewStudentReportController controller = fxmlLoader.getController();
            // Starts the async student fetch; orderId is assigned directly before the dialog
            // opens.
            controller.setStudent(student);
            controller.orderId = orderId;
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            // Any load failure is printed and no dialog is shown.
            ex.printStackTrace();
        }
    }

    public void setStudent(Student studentParam) {
        ExecutorsUtils.getInstance().execute(new FxTask<Student>() {
            @Override
            protected Student call() {
                // Re-fetches the full student by id; the passed object supplies only the id and
                // the family account.
                return httpService.getStudenByStudentId(studentParam.getStudentId());
            }

            @Override
            protected void finished(Student studentReturn) {
                student = studentReturn;
                studentCode.setText(student.getStudentCode());
                studentName.setText(student.getStudentName());
                // Without a wallet, the label shows a prompt instead of a balance.
                if(student.getStudentWallet() !=null){
                    walletCode.setText(DoubleMathUtil.keepTwoAfterPoint(student.getStudentWallet().getBalance(),2));
                }else {
                    walletCode.setText("请给学员建立学籍");
                }
            }
        });

        familyAccount= studentParam.getFamilyAccount();
    }


    /**
     * 查询课次
     * @param event
     */
    @FXML
    public void  handleQueryButtonAction(final ActionEvent event){
        reloadStudentCourses();
    }


    /**
     * 选择课程
     * @param event
     */
    @FXML
    public void  selectedCourse(final ActionEvent event){
        Course course = courseComboBox.getSelectionModel().getSelectedItem();
        if(course != null) {
            clasInfo.setText("");
            // Builds the unit price label text, which the price and discount listeners later parse
            // with Double.valueOf.
            if (course.getUnitPrice() > 0) {
                unitPrice.setText(course.getUnitPrice() + ".00");
            } else {
                unitPrice.setText(course.getUnitPrice() + "0.00");
            }

            // When a price is already set, the discount is recomputed from it. Example: 80 / 100 ×
            // 100 = 80. Setting discountNum fires its listener.
            if ((double) factPrice.getValue() > 0) {
                discountNum.setValue((factPrice.getValue() / course.getUnitPrice())*100);
                fastMoneyByDisNumflag = false;
            }
            // Loads the classes and the formula for the course in two separate tasks.
            loadTeacherClass(course.getCourseId());
            loadFormula(course.getCourseId(), SchoolLauncher.getInstance().getSchool().getUuid());
        }
    }

    private void loadTeacherClass(int courseId){
        // The query uses the school, the course, classState "0" and the student id, so the student
        // must already be loaded.
        Map<String, Object> params = new HashMap<>();
        params.put("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId());
        params.put("couresId", courseId);
        params.put("classState", "0");
        params.put("studnetId", student.getStudentId());
        // Cleared first, so a failed or empty load leaves no stale classes.
        classComboBox.getItems().clear();
        ExecutorsUtils.getInstance().execute(new FxTask<List<ClassVo>>() {
            @Override
            protected List<ClassVo> call() {
                return httpService.findTeacherClassByStudent(params);
            }
            @Override
            protected void finished(List<ClassVo> classVos) {
                if(null!= classVos && classVos.size()>0){
                    classComboBox.getItems().setAll(classVos);
                }
            }
        });
    }

    /**
     *
     * 选择班级，涉及到老代金券
     */
    @FXML
    public void  selectedTeachClass(final ActionEvent actionEvent){
        //获取当前我的信息
        //设置激活代金券是否可见
        //获取当前学员有多少代金券
        //计算优惠的值
        // 设置代金券值
        // 处理按钮事件
        // 保存提交代金券的id和优惠的值，老代金券

        ClassVo classVo  = classComboBox.getSelectionModel().getSelectedItem();
        if(classVo != null){
            // A deductMethod of 1 is labelled as pre-deduction; any other value as per-lesson
            // deduction.
            clasInfo.setText(classVo.getDeductMethod() == 1 ? "预扣费":"课次扣费");
        }
        teachClassSelect = classComboBox.getSelectionModel().getSelectedItem();

        // Lessons reload even when the selection is null, which clears the table.
        reloadStudentCourses();

        if(teachClassSelect != null){

            //计算封顶
            if(teachClassSelect.getSetCondition()==1){
                maxLimit = teachClassSelect.getMaxLimit();
            }else{
                maxLimit = 9999.9999;//最大值不限制
            }

            //激活代金券
            int cropId = RestFactory.getInstance().getHttpService().getCropId();

            activeVouchar.setVisible(true);

            double selfcount =0.00;
            double classcount = 0.00;
            double count=0.00;

            checkedVoucherInfo = new ArrayList<>();
            // Synchronous fetch of this family's vouchers for the class. Their sum is applied
            // automatically, before any activation dialog.
            List<ErpVoucherInfo>  erpVoucherInfoVoList = RestFactory.getInstance().getHttpService().getStudentAdvanceVouchersMoney(teachClassSelect.getClassId(),familyAccount);

            //无代金券判断
            if(erpVoucherInfoVoList!=null&&erpVoucherInfoVoList.size()>0) {
                // Splits the vouchers by manager in the same way as the activation dialog.
                for (ErpVoucherInfo v : erpVoucherInfoVoList) {
                    //区分财产
                    if (v.getManagerId() != cropId) {
                        classcount += Double.parseDouble(v.getVoucherMoney().toString());
                    } else {
                        selfcount += Double.parseDouble(v.getVoucherMoney().toString());
                    }
                }

                // This fills the list, which is reset above for each class selection. It is replaced
                // when vouchers are picked in the activation dialog, and every uuid in it is sent on save.
                checkedVoucherInfo.addAll(erpVoucherInfoVoList);
            }

            //封顶-判断
            if(teachClassSelect.getSetCondition()==0){
                //不封顶
               count = classcount+selfcount;
            }else{
                //封顶判断,用金额
                if(classcount>maxLimit){
                    count = selfcount+maxLimit;
                }else{
                    count = selfcount+classcount;
                }
            }

            //优惠金额
            voucherMoneyForStudentClass=0.00;
            voucherMoneyForStudentClass=count;
            // Written unrounded here, unlike the rounded value the activation dialog writes.
            unVoucharMount.setText(count+"");

            //应收金额再刷新一遍
            double   value=DoubleMathUtil.round((factPrice.getValue() * buyCount.getValue() - Double.parseDouble(couponMoney.getText())-count),2);

            if(value>=0.00){
                dueMoney.setText(value+"");
            }else{
                dueMoney.setText("0.00");
            }

            // The class top-up button becomes usable once a class is selected.
            addCharge2.setVisible(true);

        }

        // Synchronous fetch of the student's class record; it is null when no class is selected.
        StudentClass studentClass = classVo == null ? null : RestFactory.getInstance().getHttpService().getStudentClassByStudentId(student.getStudentId(),classVo.getClassId());
        if(studentClass != null){
            classCashNum.setText(DoubleMathUtil.keepTwoAfterPoint(studentClass.getBalance(),2));
        }else{
            classCashNum.setText("0.00");
        }

        // Kept for the remaining-balance check in diaoyongBC.
        this.studentClass = studentClass;
    }

    private void reloadStudentCourses(){

        ExecutorsUtils.getInstance().execute(new FxTask<List<CurriculumVo>>() {
            @Override
            protected List<CurriculumVo> call() {
                // Both dates are formatted on the worker thread inside call().
                final String start = CalendarUtils.DATE_FORMATTER.format(startDate.getValue());
                final String end = CalendarUtils.DATE_FORMATTER.format(endDate.getValue());
                if(null != teachClassSelect) {
                    return httpService.getMonthCourseViewsByClassIdForAll(teachClassSelect.getClassId(),start,end);
                }
                return null;
            }

            @Override
            protected void finished(List<CurriculumVo> curriculums) {
                List<StudentCurriculum> studentCurriculumList = new ArrayList<>();

                if(null != teachClassSelect){
                    // This lookup of the student's existing lessons runs inside finished(), so it
                    // runs on the FX thread.
                    studentCurriculumList = httpService.findStudentCurriculumByStudentIdAndClassId(student.getStudentId(), teachClassSelect.getClassId());
                }
                if(null != curriculums && curriculums.size() > 0){
                    int rowNum = 0;
                    for(CurriculumVo bean : curriculums){
                        rowNum++;
                        bean.setRowNum(rowNum);
                        // Each row gets a listener that rescans every row. Example: ticked rows
                        // with classTime 2 and 3 give selectedCount 5 and buyCount 5.
                        bean.checkedProperty().addListener(new ChangeListener<Boolean>() {
                            @Override
                            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                                int count = 0;
                                int allCount = 0;
                                for(CurriculumVo c :curriculumsList){
                                    if(c.getChecked()){
                                        count++;
                                        allCount+=c.getClassTime();
                                    }
                                }
                                selectedCount.setText(allCount+"");

                                // buyCountflag stops buyCount's listener from re-ticking rows
                                // greedily when the value comes from row ticks.
                                if(!buyCountflag){
                                    buyCountflag = true;
                                    buyCount.setValue(allCount);
                                    buyCountflag = false;
                                }

                                // Check-all mirrors whether every shown row is ticked.
                                if (count != curriculumsList.size()) {
                                    checkAll.setSelected(false);
                                } else {
                                    checkAll.setSelected(true);
                                }

                                // Submit is enabled exactly when at least one row is ticked.
                                if (count == 0){
                                    submitBtn.setDisable(true);
                                }else {
                                    submitBtn.setDisable(false);
                                }
                            }
                        });
                    }
                }

                // Replaces the table rows; with no class selected, the curriculums result is null
                // and the table stays empty.
                curriculumsList.clear();
                if(null!= curriculums){

                    Set<String> mccIds = new HashSet<>();
                    List<StudentCurriculum> studentCurriculums = new ArrayList<>();

                    // If the first record has an mccId, records are deduplicated by mccId.
                    // Otherwise all records are kept and matched by their curriculum's curcId.
                    if(studentCurriculumList!= null && studentCurriculumList.size() >0){
                        if(studentCurriculumList.get(0).getMccId() !=null){
                            for(StudentCurriculum sc : studentCurriculumList){
                                if(!mccIds.contains(sc.getMccId())){
                                    studentCurriculums.add(sc);
                                    mccIds.add(sc.getMccId());
                                }
                            }
                        }else {
                            studentCurriculums = studentCurriculumList;
                        }
                    }

                    // Removes lessons the student already has. After a removal, i-- keeps the next
                    // lesson from being skipped: with A, B, C and B taken, B is removed at i=1 and
                    // C is checked next at i=1.
                    for(int i = 0;i<curriculums.size();i++){
                        if(studentCurriculums!= null && studentCurriculums.size() >0){
                            for(StudentCurriculum sc : studentCurriculums){
                                if(studentCurriculums.get(0).getMccId() !=null){
                                    if(curriculums.size()>0&&sc.getMccId().equals(curriculums.get(i).getId())){
                                        curriculums.remove(curriculums.get(i));
                                        i--;
                                        break;
                                    }
                                }else {
                                    if(String.valueOf(sc.getCurriculum().getCurcId()).equals(curriculums.get(i).getId())){
                                        curriculums.remove(curriculums.get(i));
                                        i--;
                                        break;
                                    }
                                }

                            }
                        }
                    }

                    // With a state other than "全部" selected, only lessons whose audit state text
                    // equals it are shown.
                    if(curriculumState.getValue() != null && !curriculumState.getValue().equals("全部")){
                        for(CurriculumVo cv:curriculums){
                            if(cv.getAuditState().equals(curriculumState.getValue())){
                                curriculumsList.add(cv);
                            }
                        }
                    }else {
                        curriculumsList.addAll(curriculums);
                    }
                }
            }
        });
    }


    private void buyCountValueProperty() {
        buyCount.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                // A buyCount change made by the user unticks every row, then ticks rows in order
                // while the remaining count covers each row's classTime, stopping at the first row
                // that does not fit. Example: 5 over rows of 2, 2, 2 ticks the first two.
                if (!buyCountflag) {
                    buyCountflag = true;
                    if(curriculumsList.size()>0){
                        int classTimes = newValue;
                        for(CurriculumVo c:curriculumsList){
                            c.setChecked(false);
                        }
                        for(int i=0;i<curriculumsList.size();i++){
                            CurriculumVo cv = curriculumsList.get(i);
                            if(classTimes<cv.getClassTime()){
                                break;
                            }else{
                                cv.setChecked(true);
                                classTimes-=cv.getClassTime();
                            }
                        }
                    }
                    buyCountflag = false;
                }

                // Due is recomputed from the class vouchers only; setDiTuiDJJValue then overwrites
                // it when code-entered vouchers exist.
                double voucherMoney =Double.parseDouble(unVoucharMount.getText().toString());

                double value=DoubleMathUtil.round((factPrice.getValue() * buyCount.getValue()-voucherMoney),2);

                if(value>0.00){
                    dueMoney.setText(value+"");
                }else {
                    dueMoney.setText("0.00");
                }

                setDiTuiDJJValue(diTuiDJJList);
            }
        });
    }


    private void factPriceValueProperty() {
        factPrice.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                // The flag makes the discount listener, fired by the setValue below, skip writing
                // the price back.
                factValueflag = true;

                setDiTuiDJJValue(diTuiDJJList);

                if (Double.valueOf(unitPrice.getText())>0){
                    // Discount = price / unit price × 100, using 6-digit then 2-digit rounding.
                    // Example: 85 / 120 = 0.708333, × 100 = 70.83.
                    discountNum.setValue(DoubleMathUtil.mul(DoubleMathUtil.div(factPrice.getValue(), Double.valueOf(unitPrice.getText()),6),100.0, 2));
                }
                factValueflag = false;

                //老代金券
                double voucherMoney =Double.parseDouble(unVoucharMount.getText().toString());

                double value =  DoubleMathUtil.round((factPrice.getValue() * buyCount.getValue()-voucherMoney),2);

                if(value>0.00){
                    dueMoney.setText(value+"");
                }else{
                    dueMoney.setText("0.00");
                }

                // Called again after dueMoney is reset above, so entered vouchers are applied to
                // the final value.
                setDiTuiDJJValue(diTuiDJJList);
            }
        });
    }

    private void discountNumValueProperty() {
        discountNum.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                // The flag is false only for a user edit; when factPrice's listener sets the
                // discount, the else branch just resets the flag.
                if(!factValueflag){
                    factValueflag = true;
                    if (Double.valueOf(unitPrice.getText())>0){
                        if(!fastMoneyByDisNumflag){
                            // Price = unit price × discount / 100. Example: 120 × 80 / 100 =
                            // 96.00. Setting it fires factPrice's listener.
                            factPrice.setValue(DoubleMathUtil.div(DoubleMathUtil.mul(Double.valueOf(unitPrice.getText()), discountNum.getValue(),2),100,2));
                            factValueflag = false;
                        }else {
                            factPrice.setValue(factPrice.getValue());
                            fastMoneyByDisNumflag = true;
                        }
                    }

                    //老代金券
                    double voucherMoney =Double.parseDouble(unVoucharMount.getText().toString());

                    // Due subtracts the couponMoney total and the class vouchers, shown as 0.00
                    // when negative.
                    double  value = DoubleMathUtil.round((factPrice.getValue() * buyCount.getValue()-Double.parseDouble(couponMoney.getText())-voucherMoney),2);

                    if(value>=0.00){
                        dueMoney.setText(value+"");
                    }else {
                        dueMoney.setText("0.00");
                    }
                    factValueflag = false;

                }else {
                    factValueflag = false;
                }
            }
        });
    }


    /**
     * 点击确认报读！
     * @param actionEvent
     */

    @FXML
    public void handleSaveButtonAction(final ActionEvent actionEvent){

        //判断规则：代金券要求的最低金额不能超过本次购买的课次金额

        double count =factPrice.getValue() * buyCount.getValue();

        // With more than one entered voucher, every one's minimum spend must be covered by price ×
        // count. Otherwise only the first entry in diTuiDJJList is checked, and only when it is
        // type "1". Example: 300 against 2 × 100 blocks the save.
        if(null!=diTuiDJJListnew&&diTuiDJJListnew.size()>1){
            //判断代金券最小值
            for(DiTuiDJJ  d:diTuiDJJListnew){
                if(Double.parseDouble(d.getAmountPayable()) >count){
                    ditui.setText("课次金额未达到"+d.getAmountPayable()+"元");
                    return;
                }
            }
        }else{

            if(null!=diTuiDJJList&&diTuiDJJList.size()>0&&diTuiDJJList.get(0).getType().equals("1")){
                double amountPayable = Double.parseDouble(diTuiDJJList.get(0).getAmountPayable());
                if( amountPayable> count){
                    ditui.setText("课次金额未达到"+amountPayable+"元");
                    return;
                }
            }
        }

        // Snapshot of the ticked rows; with none, a warning is shown and check-all is cleared.
        checkCourses = curriculumsList.stream().filter(CurriculumVo::getChecked).collect(Collectors.toList());

        if(null == checkCourses || checkCourses.size() == 0 ){
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择至少一行再操作!").showWarning();
            checkAll.setSelected(false);
            return;
        }

        final ClassVo classVo  = classComboBox.getSelectionModel().getSelectedItem();
        //将提交保存的课次和代金券保存

        List  <DiTuiDJJ> diTuiDJJListActive  = new ArrayList<>();

        // The unit price, shown in the confirmation message.
        double receivableFee = factPrice.getValue();

        // The form rules run first; the order is saved only when the user picks the "确定" action.
        if(validateForm(classVo)){
            StringBuffer messge = new StringBuffer("");
            messge.append("确定以课时单价： ").append(DoubleMathUtil.keepTwoAfterPoint(receivableFee,2)).append("元为 ").append(student.getStudentName()).append(" 报读 ").append(classVo.getClassName()).append("吗？");
            Action act = new DialogAction("确定");

            Action action = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message(messge.toString()).actions(act,new DialogAction("取消")).showConfirm();
            // The coupons are activated only after the order has been saved successfully.
            if (action.equals(act)) {
             //调用保存订单方法
             diaoyongBC();
            }
        }

    }


    /**
     * 调用订单保存信息
     */
    private  void diaoyongBC(){

        List<StudentReport> studentReportList = new ArrayList<>();
        ClassVo classVo  = classComboBox.getSelectionModel().getSelectedItem();
        // Ids of the ticked lessons, sent along with the report.
        final List<String> curcIds1 = new ArrayList<>();
        //是否使用代金券消耗
        for (CurriculumVo curriculumVo : curriculumsList) {
            if (curriculumVo.getChecked()) {
                curcIds1.add(curriculumVo.getId());
            }
        }

        // The report is filled from the current controls, then the class-voucher total is added.
        StudentReport studentReport = getStudentReportInfo(new StudentReport(),classVo);
        //老代金券添加优惠值
        studentReport.setVoucherMoney(voucherMoneyForStudentClass);

        studentReportList.add(studentReport);
        // m is the balance left after charging, summed from class balance and wallet. For example,
        // 100 + 50 − 200 gives −50, which asks for a second confirmation. A missing wallet
        // counts as 0.
        final double m = (studentClass == null ? 0 : studentClass.getBalance()) + (student.getStudentWallet() == null ? 0 : student.getStudentWallet().getBalance()) - studentReport.getReceiptsFee();

        //老代金券的支流参数,老参数
        StringBuffer sql = new StringBuffer();

        // Uuids are joined with commas and the trailing comma is removed, so "a,b," becomes "a,b";
        // with no vouchers the string stays empty.
        if(checkedVoucherInfo !=null&&checkedVoucherInfo.size()>0){
            for(ErpVoucherInfo v:checkedVoucherInfo){
                sql.append(v.getUuid());
                sql.append(",");
            }
        }

        String vouchers = "";
        if(sql.length()>0){
           vouchers  =  sql.deleteCharAt(sql.lastIndexOf(",")).toString();
        }

        // The logged-in user's real name is sent as the creator.
        String realName=SchoolLauncher.getInstance().getUser().getRealName();

        // A negative balance after charging needs a second confirmation; cancelling saves nothing
        // and leaves submit enabled.
        if(m < 0){
            Action act2 = new DialogAction("确定");
            Action action2 = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("扣费后学生账户余额为 "+DoubleMathUtil.keepTwoAfterPoint(m,2) + " 元!").actions(act2,new DialogAction("取消")).showConfirm();
            if (action2.equals(act2)) {
                // Submit is disabled before the async save starts.
                submitBtn.setDisable(true);
                SaveStudentClass(studentReportList,curcIds1,vouchers,realName);}
        }else{
            submitBtn.setDisable(true);
            SaveStudentClass(studentReportList,curcIds1,vouchers,realName);
        }
    }


    @FXML
    public  void   handleCheckAllAction(ActionEvent event) {
        // The new state is read from the clicked check box itself.
        boolean checked = ((CheckBox) event.getTarget()).isSelected();

        // Each setChecked fires that row's listener, which also recomputes selectedCount.
        for (CurriculumVo c : curriculumsList) {
            c.setChecked(checked);
        }
        int count = 0;

        if (checked) {
            for (CurriculumVo vo : curriculumsList) {
                count += vo.getClassTime();
            }
            selectedCount.setText(count + "");
            // buyCountflag is false here, so buyCount's listener re-ticks rows greedily. With the
            // full total, every row fits, and 0 unticks them all.
            buyCount.setValue(count);
        } else {
            selectedCount.setText("0");
            buyCount.setValue(0);
        }

        if (count == 0) {
            submitBtn.setDisable(true);
        } else {
            submitBtn.setDisable(false);
        }

    }

    /**
     * 报读信息
     */
    private StudentReport getStudentReportInfo(StudentReport studentReport,ClassVo classVo){
        // Every value comes from the current controls; dueMoney and couponMoney are parsed from
        // label text.
        int bugHourValue = buyCount.getValue();
        double factPriceValue = (double)factPrice.getValue();
        double discountNumValue = (double)discountNum.getValue();
        double dueMoneyValue = Double.parseDouble(dueMoney.getText());
        double couponMoneyValue = Double.parseDouble(couponMoney.getText());

        studentReport.setStudentId(student.getStudentId());
        studentReport.setClassId(classVo.getClassId());
        studentReport.setReportDate(CalendarUtils.localDateToDate(LocalDate.now()));
        studentReport.setHourPrice(factPriceValue);
        studentReport.setBugHour(bugHourValue);
        // Hour type 0, consume type 1 and enabled 0 are fixed for every report this dialog
        // creates.
        studentReport.setHourType(0);
        studentReport.setConsumeType(1);
        studentReport.setDeductMethod(classVo.getDeductMethod());
        // receiptsFee is the displayed due amount, which diaoyongBC subtracts from the balances.
        studentReport.setReceiptsFee(dueMoneyValue);
        studentReport.setRewardRatio((double)rewardNum.getValue());
        studentReport.setCommissionPrice((double)commissionPrice.getValue());
        studentReport.setDiscount(discountNumValue);
        //添加代金券金额
        studentReport.setCouponMoney(couponMoneyValue);

        studentReport.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
        studentReport.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
        studentReport.setCreateDate(new Date());
        studentReport.setEnabled(0);
        studentReport.setMinimumWage((double)lowestMoney.getValue());

        //老代金券
        studentReport.setCouponMoney(Double.parseDouble(couponMoney.getText()));

        //开始时间
        studentReport.setBeginDate(new Date());
        return  studentReport;
    }

    private void  SaveStudentClass(final List<StudentReport> studentReportList, final List<String> curcIds,String vouchers,String creatorBy){
        // The FxTask receives submitBtn.
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentReport>>(submitBtn) {
            @Override
            protected ExecuteResult<StudentReport> call() {
                super.call();
                // Entered vouchers are activated on the worker thread, and only after the server
                // reports SUCCESS.
                final ExecuteResult<StudentReport> result = httpService.addStudentReportByList3(studentReportList,curcIds,vouchers,creatorBy);
                if (result.getResultCode() == ResultCode.SUCCESS) {
                    //老代金券激活
                    RestFactory.getInstance().getHttpService().lingQuBingJiHuoDaiJinQuan(diTuiDJJList);
                }
                return result;
            }
            @Override
            protected void finished(ExecuteResult<StudentReport> studentExecuteResult) {
                // Shows the failure text or the success text depending on the result code.
                showMessage(studentExecuteResult.getResultCode(), "报读班级失败，此班级座位已满或报读课次重复", "报读班级成功");
                if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                    // The handler is called with null here; with an order, updateOrderStatus calls
                    // it again with the order info.
                    if (dialogActionHandler != null) {
                        dialogActionHandler.okCallback(null);
                    }
                    // With an order, closing waits for the status update; without one, the dialog
                    // closes right away.
                    if(orderId != 0){
                        updateOrderStatus();
                    }else {
                        closeDialogAll();
                    }
                }else {
                    // Only the duplicate-schedule message re-enables submit; after any other
                    // failure it stays disabled.
                    if(studentExecuteResult.getMessage().equals("学生排课重复，请重新排课！")){
                        submitBtn.setDisable(false);
                    }
                }
            }
        });
    }

    //更新订单状态
    public void updateOrderStatus(){
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<KoclaOrderInfo>>() {
            @Override
            protected ExecuteResult<KoclaOrderInfo> call() {
                // Sets the order to status 4.
                final ExecuteResult<KoclaOrderInfo> result = httpService.updateOrderStatus(orderId,4);
                return result;
            }

            @Override
            protected void finished(ExecuteResult<KoclaOrderInfo> koclaOrderInfoExecuteResult) {
                // On failure the dialog stays open and no message is shown.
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

    private  boolean validateForm(ClassVo classVo){
        // Both the registered validators and the form rules must pass.
        if(!validationSupport.isInvalid() && validationStudentReportForm(classVo)){
            return true;
        }
        return false;
    }

    private  boolean validationStudentReportForm(ClassVo classVo){
        double factPriceValue = (double)factPrice.getValue();
        double feeValue = Double.parseDouble(dueMoney.getText());
        // Example: buyCount 6 with ticked rows summing to 5 shows a warning and blocks the save.
        if(buyCount.getValue().intValue() != Integer.valueOf(selectedCount.getText()).intValue()){
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("报读课时数必须等于已选课时数!").showWarning();
            return false;
        }

        // Recalculations floor dueMoney at 0, except the activation dialog's empty-selection path,
        // which can write a negative value.
        if(feeValue<0){
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("实收金额不能为负！购买金额需大于代金券金额！").showWarning();
            return  false;
        }
        return true;
    }

    @FXML
    public final void handleAddCharge1ButtonAction(final ActionEvent event) {
        // Synchronous re-fetch, so the charge dialog gets current balances.
        Student student2 = RestFactory.getInstance().getHttpService().getStudenByStudentId(student.getStudentId());
        try {
            AddChargeController.showDialog(student2, new DialogActionHandler<ChargeRecord>() {
                @Override
                public void okCallback(final ChargeRecord chargeRecord) {
                   // An accountType of 1 updates the wallet locally; any other account type reruns
                   // the class selection to refresh the class balance and vouchers.
                   if(chargeRecord.getAccountType() == 1){
                       student.getStudentWallet().setBalance(chargeRecord.getBalance());
                       walletCode.setText(DoubleMathUtil.keepTwoAfterPoint(chargeRecord.getBalance(),2));
                   }else {
                       selectedTeachClass(null);
                   }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @FXML
    public final void handleAddCharge2ButtonAction(final ActionEvent event) {
        // Requires a class to be selected; its id and name are attached to the fetched student.
        ClassVo classVo  = classComboBox.getSelectionModel().getSelectedItem();
        Student student2 = RestFactory.getInstance().getHttpService().getStudenByStudentId(student.getStudentId());
        student2.setClassId(classVo.getClassId());
        student2.setClassName(classVo.getClassName());
        try {
            // The current class balance text is passed to the charge dialog.
            AddChargeController.showDialog2(student2,1,classCashNum.getText(), new DialogActionHandler<ChargeRecord>() {
                @Override
                public void okCallback(final ChargeRecord chargeRecord) {
                    // When the fetched wallet was negative or the pay type is 7, the wallet is
                    // re-fetched and shown.
                    if(student2.getStudentWallet().getBalance() < 0 || chargeRecord.getPayType() == 7){
                        final Student redStudent = RestFactory.getInstance().getHttpService().getStudenByStudentId(chargeRecord.getStudent().getStudentId());
                        student.getStudentWallet().setBalance(redStudent.getStudentWallet().getBalance());
                        walletCode.setText(DoubleMathUtil.keepTwoAfterPoint(redStudent.getStudentWallet().getBalance(),2));
                    }
                    // The class selection is always rerun to refresh the class balance and
                    // vouchers.
                    selectedTeachClass(null);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



}
