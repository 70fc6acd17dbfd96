/*
 * Runs the dialog that renews a student's place in a class: it shows the student, course, class
 * and wallet figures, takes hours or a date range, an amount and a discount, and saves one
 * StudentReport. showDialog loads the FXML, then setStudentClass fetches the student and fills
 * both tabs; the course type decides whether the per-hour tab (commonClass) or the monthly tab
 * (dayClass) is usable. Listeners on hours, paid amount and discount keep the due fee, discount
 * and wallet message in step, and turn the save button on or off. Saving validates, checks the
 * course's lower charge, asks for confirmation, builds the report from the active tab and sends it
 * on a background task, then calls the handler and closes on success.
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
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.entity.StudentWallet;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.VersionInfo;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.util.StudentWalletUtil;
import com.obrira.koala.vo.ConsumeType;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Paint;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

/**
 * 学员续费
 */
public class ApendStudentReportController extends DialogController implements Initializable {


    /**
     * Holds the empty-field validators; the discount field of the active tab is registered only in
     * setStudentAndClass, so isInvalid covers it only after that call.
     */
    private ValidationSupport validationSupport = new ValidationSupport();
    @FXML
    private Label studentName;
    @FXML
    private Label courseName;
    @FXML
    private Label className;
    @FXML
    private Label unitPrice;
    @FXML
    private Label consumeHour;
    @FXML
    private Label leftHour;
    @FXML
    private IntegerSpinner tuitionHour;
    @FXML
    private Label mayFee;
    @FXML
    private Label remainMoney;
    @FXML
    private Label overdraftUsable;
    @FXML
    private DoubleSpinner feeMoney;
    @FXML
    private Label feeText;
    @FXML
    private TextField rewardRatio;
    @FXML
    private Label ratioStr;
    @FXML
    private TextArea remark;
    @FXML
    private Label dayStudentName;
    @FXML
    private Label dayCourseName;
    @FXML
    private Label dayStudentClass;
    @FXML
    DatePicker dayBeginDate;
    @FXML
    DatePicker dayEndDate;
    @FXML
    private Label dayUnitPrice;
    @FXML
    private Label dayBugHour;
    @FXML
    private Label dayMayPaid;
    @FXML
    private DoubleSpinner dayPaid;
    @FXML
    private Label message;
    @FXML
    private DoubleSpinner beginMoney;
    @FXML
    private DoubleSpinner endMoney;
    @FXML
    private TextArea dayRemark;
    @FXML
    private Tab commonClass;
    @FXML
    private Tab dayClass;
    @FXML
    private TabPane choiceClass;
    @FXML
    private Label beginMonth;
    @FXML
    private Label endMonth;
    @FXML
    private Button saveBtn;
    @FXML
    private Label dayRemainMoney;
    @FXML
    private Label dayOverdraftUsable;
    @FXML
    private TextField discount;
    @FXML
    private TextField dayDiscount;
    @FXML
    private DoubleSpinner minimumWage;
    @FXML
    private Label minimumWageText;
    //保存时的回调类型
    private String type;
    /**
     * Wallet balance taken when the class is set; validateForm compares entered amounts with this
     * plus overdraftUsable, not with a reloaded wallet.
     */
    private double remMoney; //当前金额
    private StudentClass studentClass;
    private Student student;
    private TeachClass teachClass;

    /**
     * Fetched once during initialize; its formula model decides whether minimum wage and reward
     * ratio can be edited.
     */
    VersionInfo versionInfo = null;

    /**
     * Runs while the FXML loads, before setStudentClass, so the listeners added here read student
     * and teachClass only when they fire, after showDialog has set the class.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        ratioStr.setText("老师课酬比例(%)：");
        rewardRatio.setText("100");
        minimumWage.setValue(0.0); //默认为 0
        // 备注信息自动换行
        remark.setWrapText(true);

        //validation init
        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();

        validationSupport.setValidationDecorator(cssDecorator);
        validationSupport.registerValidator(studentName, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(tuitionHour, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(rewardRatio, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(minimumWage, Validator.createEmptyValidator("必填项"));

        // Called directly on the loading thread, unlike the later requests that go through
        // background tasks.
        versionInfo = RestFactory.getInstance().getHttpService().getNewVersionPost(new VersionInfo());

        // 公式模式为 0 时不允许设置最低课酬和老师课酬比例
        if (versionInfo.getViFormulaModel() == 0) {
            minimumWage.setDisable(true);
            minimumWageText.setDisable(true);
            ratioStr.setDisable(true);
            rewardRatio.setDisable(true);
        } else {
            minimumWage.setDisable(false);
            minimumWageText.setDisable(false);
            ratioStr.setDisable(false);
            rewardRatio.setDisable(false);
        }

        // Listens to the editor text, not the spinner value, so mayFee changes on every keystroke;
        // for 10 hours at a unit price of 45.5 it shows 455.0. Text that is not an integer throws
        // inside parseInt, is caught and printed, and the previous mayFee stays.
        tuitionHour.getEditor().textProperty().addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                try {
                    // An emptied editor resets the due fee to "0.00" instead of parsing.
                    if (!newValue.equals("")) {
                        //应收费用 = 课时数 * 单价
                        double maFee = DoubleMathUtil.keepTwoPoint(DoubleMathUtil.mul(Integer.parseInt(newValue),
                                teachClass.getCourse().getUnitPrice(), 2), 2);
                        mayFee.setText(maFee + "");
                    } else {
                        mayFee.setText("0.00");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        feeValueProperty();

        dayPaidValueProperty();
    }

    /**
     * Monthly tab: each new paid amount updates the wallet message, the save button and the
     * discount percentage measured against dayMayPaid.
     */
    private void dayPaidValueProperty() {
        dayPaid.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                // The wallet fields are copied into tmp, so shouldPayFor gets the copy and the
                // student's own wallet object is not passed to it.
                StudentWallet tmp = new StudentWallet();
                StudentWallet wallet = student.getStudentWallet();
                tmp.setBalance(wallet.getBalance());
                tmp.setOverdraftUsable(wallet.getOverdraftUsable());
                tmp.setOverdraft(wallet.getOverdraft());
                StudentWalletUtil.shouldPayFor(tmp, newValue); //获得需要支付
                // 实收金额超过现金余额与可透支额度之和时不允许保存
                if (DoubleMathUtil.sub(newValue, DoubleMathUtil.add(wallet.getBalance(), wallet.getOverdraftUsable())) > 0) {
                    message.setText("    账户现金余额不足");
                    message.setTextFill(Paint.valueOf("red"));
                    saveBtn.setDisable(true);
                } else {
                    // Balance and overdraft come from the copy after shouldPayFor; the overdraft
                    // shown is overdraft minus overdraftUsable.
                    message.setText("    (账户现金余额为：" + tmp.getBalance()
                            + "  已透支金额为：" + DoubleMathUtil.sub(tmp.getOverdraft(), tmp.getOverdraftUsable()) + ")");
                    message.setTextFill(Paint.valueOf("black"));
                    saveBtn.setDisable(false);
                }
                // 实际收费/应收费
                String dayMayPaidText = dayMayPaid.getText(); // 文本
                // dayMayPaid stays empty until handleCalDateAction has filled it, so no discount
                // is computed before dates are chosen. Paying 900 against 1000 due gives 0.9,
                // times 100 gives 90.
                if (!"".equals(dayMayPaidText)) {
                    double discountValue = DoubleMathUtil.mul(DoubleMathUtil.div(newValue, Double.parseDouble(dayMayPaidText)), 100, 2);
                    // A whole value such as 90.0 is shown as "90"; 92.5 stays "92.5".
                    if (discountValue == (int) discountValue) { // 值为整数
                        dayDiscount.setText((int) discountValue + "");
                    } else {
                        dayDiscount.setText(discountValue + "");
                    }
                    // Moves the caret to the end of the rewritten text so typing continues after
                    // it.
                    dayDiscount.end();
                }
            }
        });
    }

    /**
     * Per-hour tab: same wallet check as the monthly tab, but the discount is measured against
     * unit price times tuitionHour, not the mayFee text. With 10 hours at 50 the due amount is
     * 500, and a fee of 450 gives 90.
     */
    private void feeValueProperty() {
        feeMoney.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                StudentWallet tmp = new StudentWallet();
                StudentWallet wallet = student.getStudentWallet();
                tmp.setBalance(wallet.getBalance());
                tmp.setOverdraftUsable(wallet.getOverdraftUsable());
                tmp.setOverdraft(wallet.getOverdraft());
                StudentWalletUtil.shouldPayFor(tmp, newValue); //获得需要支付
                if (DoubleMathUtil.sub(newValue, DoubleMathUtil.add(wallet.getBalance(), wallet.getOverdraftUsable())) > 0) {
                    feeText.setText("    账户现金余额不足");
                    feeText.setTextFill(Paint.valueOf("red"));
                    saveBtn.setDisable(true);
                } else {
                    feeText.setText("    (账户现金余额为：" + tmp.getBalance()
                            + "  已透支金额为：" + DoubleMathUtil.sub(tmp.getOverdraft(), tmp.getOverdraftUsable()) + ")");
                    feeText.setTextFill(Paint.valueOf("black"));
                    saveBtn.setDisable(false);
                }
                // 实际收费/应收费
                double discountValue = DoubleMathUtil.mul(DoubleMathUtil.div(newValue,
                        (teachClass.getCourse().getUnitPrice() * (int) tuitionHour.getValue())), 100, 2);
                if (discountValue == (int) discountValue) { // 值为整数
                    discount.setText((int) discountValue + "");
                } else {
                    discount.setText(discountValue + "");
                }
                discount.end(); // 光标定位到末尾
            }
        });
    }


    //validate
    private boolean validateForm(String selectName) {
        // Starts true; each failing branch shows a warning and sets false, and the else-if chain
        // stops at the first failure. The first two checks run whichever tab is active. Example:
        // remMoney 200, overdraftUsable 300, fee 600 is above 500, so a warning quotes 400.
        boolean result = true;
        // 表单验证
        if (!validationSupport.isInvalid()) {
            /*只能续费账户可支配的金额*/
            if (feeMoney.getValue() > (this.remMoney + student.getStudentWallet().getOverdraftUsable())) {
                Dialogs.create().styleClass("cross-platform")
                        .masthead(null)
                        .title("提示")
                        .message("学员已购买课时的金额:" +
                                (feeMoney.getValue() - this.remMoney)
                                + "元大于学员的可透支额度值:" + student.getStudentWallet().getOverdraftUsable() + "元")
                        .showWarning();
                result = false;
            } else if (dayPaid.getValue() > (this.remMoney + student.getStudentWallet().getOverdraftUsable())) {
                Dialogs.create().styleClass("cross-platform")
                        .masthead(null)
                        .title("提示")
                        .message("学员已购买课时的金额:" +
                                (feeMoney.getValue() - this.remMoney)
                                + "元，大于学员可用金额:" + student.getStudentWallet().getOverdraftUsable() + "元")
                        .showWarning();
                result = false;
            } else if (selectName.equals("dayClass") && (null == dayBugHour.getText() || "".equals(dayBugHour.getText())
                    || null == dayMayPaid.getText() || "".equals(dayMayPaid.getText()))) {
                Dialogs.create().styleClass("cross-platform")
                        .masthead(null)
                        .title("提示")
                        .message("请先选择开始和结束日期！")
                        .showWarning();
                result = false;
            } else if (selectName.equals("dayClass") && null != dayRemark.getText() && dayRemark.getText().length() > 255) {
                //如果是包月课 判断包月课备注长度是否大于 255
                Dialogs.create().styleClass("cross-platform")
                        .masthead(null)
                        .title("提示")
                        .message("备注内容不能大于255个字符！")
                        .showWarning();
                result = false;
            }
            //普通课判断备注长度是否大于 255
            else if (!selectName.equals("dayClass") && null != remark.getText() && remark.getText().length() > 255) {
                Dialogs.create().styleClass("cross-platform")
                        .masthead(null)
                        .title("提示")
                        .message("备注内容不能大于255个字符！")
                        .showWarning();
                result = false;
            }
        } else {
            // When any registered validator fails no dialog appears; the style-class decoration
            // marks the fields instead.
            result = false;
        }

        return result;
    }

    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        // The selected tab's id is compared with "dayClass" throughout to choose between the
        // monthly and per-hour fields.
        String selectName = choiceClass.getSelectionModel().getSelectedItem().getId();//得到tabID
        if (validateForm(selectName)) {  //表单验证是否成功
            Action act = new DialogAction("确定");
            // Placeholder; it is replaced by the action chosen in showConfirm.
            Action action = new DialogAction("");
            double feeValue = (double)feeMoney.getValue(); //仅用于最低缴费金额的判断
            if (selectName.equals("dayClass")) {
                feeValue = (double)dayPaid.getValue();                          //包月课
            }
            // The course's lower charge applies to the active tab's amount; below it a warning
            // shows and nothing is saved.
            if (feeValue < teachClass.getCourse().getLowerCharge()) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                        .message("实收金额不能低于课程的最低缴费金额" + teachClass.getCourse().getLowerCharge()).showWarning();
                return;
            }
            action = Dialogs.create().styleClass("cross-platform").masthead(null)
                    .title("提示").message("确定实收 " + student.getStudentName() + " 续班" + feeValue + "元" + "？")
                    .actions(act, new DialogAction("取消")).showConfirm();
            // Only the confirm action goes on; save is disabled first so a second click can't
            // submit again while the task runs.
            if (act.equals(action)) {
                saveBtn.setDisable(true);
                saveStudentReport(selectName);
            }
        }
    }

    /**
     * 保存续费信息
     */
    private void saveStudentReport(String selectName) {
        // Starts from the per-hour tab's values and overwrites them when the monthly tab is
        // active.
        int bugHour = tuitionHour.getValue();
        // The due fee is read back from its label text, as written by the hour listener.
        double receivableFee = Double.valueOf(this.mayFee.getText());
        double receiptsFee = (double) feeMoney.getValue();
        Date beginDate = studentClass.getCourseDate();
        String discountText = discount.getText();

        StudentReport studentReport = new StudentReport();
        studentReport.setMinimumWage(minimumWage.getValue());
        if ("dayClass".equals(selectName)) { // 如果包月
            bugHour = Integer.parseInt(dayBugHour.getText());
            receivableFee = Double.valueOf(dayMayPaid.getText());
            receiptsFee = (double) dayPaid.getValue();
            beginDate = CalendarUtils.localDateToDate(dayBeginDate.getValue());
            discountText = dayDiscount.getText();
        }
        // Price per unit is the amount received over the units bought: 450 over 10 hours gives
        // 45.0. On the monthly tab the units are the day count from dayBugHour.
        double hourPriceValue = DoubleMathUtil.div(receiptsFee, bugHour, 2); // 计算课时单价 保留2位小数
        studentReport.setStudentId(student.getStudentId());
        studentReport.setClassId(teachClass.getClassId());
        studentReport.setReportDate(CalendarUtils.localDateToDate(LocalDate.now()));
        studentReport.setBeginDate(beginDate); //本次续报班的开始时间
        // End date is stored whenever the date picker has a value, whatever the tab.
        studentReport.setEndDate(dayEndDate.getValue() == null ? null : CalendarUtils.localDateToDate(dayEndDate.getValue())); //  本次续报班的结束时间(只包月课有用)
        studentReport.setHourPrice(hourPriceValue);
        studentReport.setBugHour(bugHour);
        // Rest hours equal bought hours because none of this purchase has been used yet.
        studentReport.setRestHour(bugHour);
        studentReport.setHourType(0);
        studentReport.setConsumeType(ConsumeType.RECHARGE);
        studentReport.setDeductMethod(studentClass.getDeductMethod());
        studentReport.setReceivableFee(receivableFee);
        studentReport.setReceiptsFee(receiptsFee);
        studentReport.setBeginMoney(beginMoney.getValue());
        studentReport.setEndMoney(endMoney.getValue());
        // The discount text must parse as a number; the empty validator and onDiscountInput's
        // clearing keep it non-empty and numeric in normal use.
        studentReport.setDiscount(Double.parseDouble(discountText));
        // An empty reward ratio falls back to 100, the same value initialize puts in the field.
        if (null != rewardRatio.getText() && !"".equals(rewardRatio.getText())) {
            studentReport.setRewardRatio(Double.valueOf(rewardRatio.getText().trim()));
        } else {
            studentReport.setRewardRatio(100D);
        }
        // The recording user is the one held by the launcher.
        studentReport.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
        studentReport.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
        studentReport.setRemark("dayClass".equals(selectName) ? dayRemark.getText() : remark.getText());
        studentReport.setEnabled(0);
        studentReport.setCreateDate(new Date());
        saveStudentReportList(studentReport);
    }

    /**
     * 续费保存
     * @param studentReport
     */
    public void saveStudentReportList(final StudentReport studentReport) {
        // The single report is sent as a one-item list, with an empty list as the second argument.
        List<StudentReport> studentReportList = new ArrayList<>();
        studentReportList.add(studentReport);
        // call runs the request on the executor; finished receives its result and updates the
        // dialog.
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentReport>>() {

            @Override
            protected ExecuteResult<StudentReport> call() {
                ExecuteResult<StudentReport> result = httpService.addStudentReportByList(studentReportList, new ArrayList<>());
                return result;
            }

            @Override
            protected void finished(ExecuteResult<StudentReport> studentExecuteResult) {
                // Shows the failure or success text for the result code.
                showMessage(studentExecuteResult.getResultCode(), "操作失败", "操作成功");
                if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                    // 保存成功后回调
                    if (dialogActionHandler != null) {
                        dialogActionHandler.okCallback(type);
                    }
                    closeDialog();
                } else if (studentExecuteResult.getResultCode() == ResultCode.FAIL) {
                    saveBtn.setDisable(false);
                }
            }
        });
    }

    /**
     * Fetches the student again by id, attaches that copy to studentClass, and then fills the view
     * from it.
     */
    private void setStudentClass(StudentClass studentClass) {
        this.studentClass = studentClass;
        student = RestFactory.getInstance().getHttpService().getStudenByStudentId(studentClass.getStudent().getStudentId());
        studentClass.setStudent(student);
        teachClass = studentClass.getTeachClass();
        setStudentAndClass(student, teachClass);
    }

    /**
     * 设置学员、班级信息
     * @param student
     * @param teachClass
     */
    private void setStudentAndClass(Student student, TeachClass teachClass) {
        // One-item arrays let the two tasks share their results; -1 means not yet arrived, so
        // whichever task finishes second writes leftHour. With 40 hours bought and 12 consumed it
        // shows 28.
        final int tempconsumeHour[] = {-1};
        final int bugHour[] = {-1};
        this.student = student;
        this.teachClass = teachClass;
        studentName.setText(student.getStudentName());
        dayStudentName.setText(student.getStudentName());
        className.setText(teachClass.getClassName());
        dayStudentClass.setText(teachClass.getClassName());
        courseName.setText(teachClass.getCourse().getCourseName());
        dayCourseName.setText(teachClass.getCourse().getCourseName());
        unitPrice.setText(teachClass.getCourse().getUnitPrice() + "");
        dayUnitPrice.setText(teachClass.getCourse().getUnitPrice() + "/月");
        remMoney = student.getStudentWallet().getBalance();   //余额
        // The course type picks the usable tab and disables the other; only that tab's discount
        // field gets a required validator.
        if (teachClass.getCourse().getCourseType() == CourseType.MONTH) {  //包月课
            commonClass.setDisable(true);
            choiceClass.getSelectionModel().select(dayClass);
            dayRemainMoney.setText(remMoney + "");
            validationSupport.registerValidator(dayDiscount, Validator.createEmptyValidator("必填项")); // 实际收费/应收费
        } else {
            dayClass.setDisable(true);
            choiceClass.getSelectionModel().select(commonClass);
            remainMoney.setText(remMoney + "");
            validationSupport.registerValidator(discount, Validator.createEmptyValidator("必填项")); // 折扣
        }
        overdraftUsable.setText(student.getStudentWallet().getOverdraftUsable() + "");
        dayOverdraftUsable.setText(student.getStudentWallet().getOverdraftUsable() + "");

        ExecutorsUtils.getInstance().execute(new FxTask<Integer>() {

            @Override
            protected Integer call() {
                return httpService.getConsumeHourByStudentIdAndTeachClassAndAttendence(student.getStudentId(),
                        teachClass.getClassId(), 1);
            }

            @Override
            protected void finished(Integer conHour) {
                if (conHour != null) {
                    consumeHour.setText(conHour + "");
                    tempconsumeHour[0] = conHour;
                }
                if (bugHour[0] != -1) {
                    leftHour.setText(bugHour[0] - tempconsumeHour[0] + "");
                }
            }
        });
        // 剩余课时 = 全部课时 - 消费课时
        ExecutorsUtils.getInstance().execute(new FxTask<Integer>() {
            @Override
            protected Integer call() {

                return httpService.getBugHourByStudentIdAndTeachClass(student.getStudentId(),
                        teachClass.getClassId());
            }

            @Override
            protected void finished(Integer bug_Hour) {
                if (bug_Hour != null) {
                    bugHour[0] = bug_Hour;
                }
                if (tempconsumeHour[0] != -1) {
                    leftHour.setText(bugHour[0] - tempconsumeHour[0] + "");
                }
            }
        });
        tuitionHour.setMin(1);
    }


    /**
     * Order matters: the handler is set, then setStudentClass fills controls and registers
     * validators on the loaded controller, then type. Any exception is printed and the dialog is
     * not shown.
     */
    public static void showDialog(StudentClass studentClass, String type, DialogActionHandler actionHandler) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(ApendStudentReportController.class
                    .getResource("ApendStudentReport.fxml"));
            BorderPane vBox = fxmlLoader.load();
            ApendStudentReportController controller = fxmlLoader.getController();
            controller.setDialogActionHandler(actionHandler);
            controller.setStudentClass(studentClass);
            controller.setType(type);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据起止日期计算天数和应收金额
     */
    @FXML
    public void handleCalDateAction(ActionEvent event) {
        // Needs both dates; an end date before the start shows a warning and leaves the day count
        // and due amount as they were.
        if (dayBeginDate.getValue() != null && dayEndDate.getValue() != null) {
            Date beginDate = CalendarUtils.localDateToDate(dayBeginDate.getValue());
            Date endDate = CalendarUtils.localDateToDate(dayEndDate.getValue());
            if (endDate.before(beginDate)) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("开始上课日期不能小于结束日期！")
                        .showWarning();
                return;
            }

            // A span inside one month disables the first- and last-month amounts; otherwise their
            // labels show the month numbers of the two dates.
            int countMonth = CalendarUtils.calculateMonthBetweenDate(beginDate, endDate);  //起止日期跨越的月数
            if (countMonth == 1) {
                // 首月末月同一个月
                beginMoney.setDisable(true);
                endMoney.setDisable(true);
                beginMonth.setText("其中首月实收(￥):");
                endMonth.setText("    其中末月实收(￥):");
            } else {
                beginMoney.setDisable(false);
                endMoney.setDisable(false);
                beginMonth.setText("其中" + CalendarUtils.getMonthByDate(beginDate) + "月实收(￥):");
                endMonth.setText("其中" + CalendarUtils.getMonthByDate(endDate) + "月实收(￥):");
            }

            // 计算天数
            dayBugHour.setText(CalendarUtils.getDutyDays(beginDate, endDate) + "");
            // 计算金额
            double money = CalendarUtils.getMonthChargeByDay(beginDate, endDate, teachClass.getCourse().getUnitPrice(),
                    22, teachClass.getCourse().getCountNum());
            // Formatted to two decimals; saveStudentReport and the discount code parse this text
            // back into a double.
            dayMayPaid.setText(NumberFormatUtils.FORMAT_TWOPOINT.format(money) + "");
        }
    }

    /**
     * Stored and handed to okCallback after a successful save.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * 根据折扣计算实际收费
     */
    @FXML
    public void onDiscountInput(KeyEvent event) {
        // Runs on each key event and recomputes the paid amount from the discount of the active
        // tab.
        String selectName = choiceClass.getSelectionModel().getSelectedItem().getId();//得到tabID
        // String.matches needs the whole text to match, so "90", "92.5" and "0.5" pass while "9a"
        // fails and the field is emptied; empty text also fails and is set to empty again.
        String matches = "^([0-9]\\d*\\.?\\d*)|(0\\.\\d*[1-9])|([0])|([0]\\.\\d*)$"; //只能输入数字
        if ("dayClass".equals(selectName)) { // 包月班
            if (dayDiscount.getText().matches(matches)) {
                if (!"".equals(dayMayPaid.getText())) {
                    double newValue = Double.parseDouble(dayDiscount.getText());  // 输入框的文本
                    // Paid is the percentage times the due amount: 90 against 1000 gives 900.
                    // Setting the spinner fires dayPaidValueProperty, which rewrites dayDiscount
                    // from the new value.
                    double discountValue = DoubleMathUtil.mul(DoubleMathUtil.div(newValue, 100), Double.parseDouble(dayMayPaid.getText()), 2);// 应收费
                    dayPaid.setValue(DoubleMathUtil.keepTwoPoint(discountValue, 2));
                    dayPaid.getEditor().commitValue();
                }
            } else {
                dayDiscount.setText("");// 避免输入其他字符
            }
        } else { // 普通班
            if (discount.getText().matches(matches)) {
                double newValue = Double.parseDouble(discount.getText());  // 输入框的文本
                // The unit price is discounted first, then multiplied by the hours: 90 percent of
                // 50 is 45, times 10 hours gives 450. Setting feeMoney fires feeValueProperty,
                // which rewrites the discount text.
                double discountValue = DoubleMathUtil.mul(DoubleMathUtil.div(newValue, 100), teachClass.getCourse().getUnitPrice(), 2)
                        * tuitionHour.getValue().intValue(); // 应收费
                feeMoney.setValue(DoubleMathUtil.keepTwoPoint(discountValue, 2));
                feeMoney.getEditor().commitValue();
            } else {
                discount.setText("");// 避免输入其他字符
            }
        }
    }

}
