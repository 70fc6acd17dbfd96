/*
 * Shows a modal dialog for paying an audition order that has turned into a regular enrollment, and
 * builds a StudentReport from what the user enters. showDialog stores the order in a static field
 * before loading the FXML, so that initialize can read it while the FXML loads. initialize fetches
 * the class and the student's wallet, fills the labels and sets the end date. Changing the end
 * date runs countPay to recompute the fee and work days, and changing the paid amount runs
 * countRderUnitPriceAnddiscountPrice to derive the unit price and discount and to enable or
 * disable saving. The radio buttons rerun both, and saving checks validation and funds before
 * building the report and passing it to saveStudentReportList.
 */
package com.obrira.koala.controller.school.curriculum.student;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.entity.StudentWallet;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.view.AuditionOrderView;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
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
import javafx.scene.control.RadioButton;
import javafx.scene.layout.BorderPane;

import org.controlsfx.validation.ValidationSupport;

/**
 * 试听单已转正缴费
 */
public class AuditionOrderPayNormalController extends DialogController implements Initializable {

    /**
     * Checked first by handleSaveButtonAction; while it reports invalid input, saving does
     * nothing.
     */
    private ValidationSupport validationSupport = new ValidationSupport();
    @FXML
    private Label courseName;
    @FXML
    private Label className;
    @FXML
    private Label testContent;       // 测试内容
    @FXML
    private Label testResult;        // 测试结果
    @FXML
    private Label unitPrice;          //单价
    @FXML
    private Label beginDate;       // 开课日期
    @FXML
    private Label workDays;        // 工作日
    @FXML
    private RadioButton needPay;   //需要缴费
    @FXML
    private RadioButton notPay;    //暂无缴费
    @FXML
    private Label shouldPay;      //应缴费用
    @FXML
    private Label balance;        //钱包可花费余额
    @FXML
    private Label overdraftUsable;     //透支的钱
    @FXML
    private DoubleSpinner paid;
    @FXML
    private Label orderUnitPrice;  //订单单价
    @FXML
    private Label discountPrice;  //允许优惠
    @FXML
    private Label teacherRely;    //老师的比例
    @FXML
    private Label remark;
    @FXML
    private Button saveBtn;
    @FXML
    private DatePicker endDate;

    /**
     * Static, so every instance shares it: showDialog sets it before FXML loading so initialize
     * can read it, and opening another dialog replaces it.
     */
    private static AuditionOrderView auditionOrder;
    /**
     * Set only by countPay: the whole new work-day count when needPay is selected, otherwise just
     * the added days. It stays 0 until the end date or toggle changes, and is cast to int for the
     * report.
     */
    private long buyDays = 0L;
    /**
     * First class returned for the order's class id; its deduct method is copied into the report.
     */
    private TeachClass teachClass;


    /**
     * Builds a report for the current order from the dialog values, but only after validation
     * passes and the amount fits the student's funds.
     */
    @FXML
    public void handleSaveButtonAction(ActionEvent event) throws ParseException {
        if (validationSupport.isInvalid()) {

            return;
        }

        // The paid amount may not exceed balance plus usable overdraft, e.g. balance 100 and
        // overdraft 50 allow at most 150.
        if ((double) paid.getValue() > auditionOrder.getBalance() + auditionOrder.getOverdraftUsable()) {
            remark.setText("该学员可透支余额不足!");
            return;
        }
        double thisallowPrice = (double) paid.getValue();

        StudentReport studentReport = new StudentReport();
        studentReport.setBugHour((int) buyDays);
        studentReport.setStudentId(auditionOrder.getStudentId());
        studentReport.setClassId(auditionOrder.getClassId());
        studentReport.setReportDate(CalendarUtils.localDateToDate(LocalDate.now()));
        studentReport.setBeginDate(CalendarUtils.getFormatDate(auditionOrder.getBeginDate()));
        studentReport.setEndDate(CalendarUtils.localDateToDate(endDate.getValue()));
        studentReport.setHourType(0);
        studentReport.setConsumeType(1);  //1为试听转正
        studentReport.setDeductMethod(teachClass.getDeductMethod());
        String shouldPayValue = shouldPay.getText();
        // Empty text counts as 0; any other text must parse as a double, which holds for the
        // numeric text written by initialize and countPay.
        studentReport.setReceivableFee(Double.parseDouble("".equals(shouldPayValue) ? "0" : shouldPayValue));
        studentReport.setReceiptsFee((double) paid.getValue());
        studentReport.setRewardRatio(auditionOrder.getRewardRatio());
        studentReport.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
        studentReport.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
        studentReport.setCreateDate(new Date());
        studentReport.setRemark(remark.getText());

        studentReport.setEnabled(0);
        studentReport.setCreateDate(new Date());
        studentReport.setOrderId(auditionOrder.getOrderId());
        saveStudentReportList(studentReport);
    }

    /**
     * On SUCCESS the finished callback calls the handler's okCallback with null and closes all
     * dialogs; for any code it shows the failure or success message.
     */
    public void saveStudentReportList(StudentReport studentReport) {
        List<StudentReport> studentReportList = new ArrayList<>();
        studentReportList.add(studentReport);
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentReport>>() {
            @Override
            protected ExecuteResult<StudentReport> call() {
                ExecuteResult<StudentReport> result = null;
                return result;
            }

            @Override
            protected void finished(ExecuteResult<StudentReport> studentExecuteResult) {
                showMessage(studentExecuteResult.getResultCode(), "操作失败", "操作成功");
                if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                    if (dialogActionHandler != null) {
                        dialogActionHandler.okCallback(null);
                    }
                    closeDialogAll();
                }
            }
        });

    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        // get(0) needs at least one class for the id, otherwise initialize throws and the dialog
        // does not open.
        teachClass = RestFactory.getInstance().getHttpService().getTeachClassesByClassId(auditionOrder.getClassId()).get(0);
        Student student = RestFactory.getInstance().getHttpService().getStudenByStudentId(auditionOrder.getStudentId());
        StudentWallet studentWallet = student.getStudentWallet();
        // Without a wallet, the balance and overdraft already on the order are kept and used by
        // every later funds check.
        if (studentWallet != null) {
            auditionOrder.setBalance(studentWallet.getBalance());
            auditionOrder.setOverdraftUsable(studentWallet.getOverdraftUsable());
        }
        // 课程名称
        courseName.setText(auditionOrder.getCourseName());
        className.setText(auditionOrder.getClassName());
        testContent.setText(auditionOrder.getTestContent());
        testResult.setText(auditionOrder.getTestResult());
        unitPrice.setText(auditionOrder.getUnitPrice() + "/月");
        beginDate.setText(auditionOrder.getBeginDateStr());
        balance.setText(auditionOrder.getBalance() + "");
        overdraftUsable.setText(auditionOrder.getOverdraftUsable() + "");
        teacherRely.setText(auditionOrder.getRewardRatio() + "");
        // Only the initial state of needPay counts here; handleToggleGroupAction recomputes the
        // fee when it changes.
        if (needPay.isSelected()) {
            shouldPay.setText(auditionOrder.getReceivableFee() + "");
        } else {
            shouldPay.setText("0.0");
        }

        // With no end date, the begin date is used, so the picker below starts at the begin date
        // and the work days start from a single span.
        if (auditionOrder.getEndDate() == null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                auditionOrder.setEndDate(sdf.parse(auditionOrder.getBeginDateStr()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // LocalDate.parse expects ISO yyyy-MM-dd text; this date is also the lower bound the
        // end-date listener enforces.
        endDate.setValue(LocalDate.parse(auditionOrder.getEndDateStr()));
        workDays.setText(CalendarUtils.getDutyDays(auditionOrder.getBeginDate(), auditionOrder.getEndDate()) + "");
        ExecutorsUtils.getInstance().execute(new FxTask<List<Teacher>>() {
            @Override
            protected List<Teacher> call() {
                return RestFactory.getInstance().getHttpService().getTeachersBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<Teacher> teachers) {

            }
        });
        endDate.valueProperty().addListener(new ChangeListener<LocalDate>() {
            @Override
            public void changed(ObservableValue<? extends LocalDate> observable, LocalDate oldValue, LocalDate newValue) {
                // An empty value and dates before the order's end date are rejected by restoring
                // the old value. That restore fires this listener again with the old value.
                if (newValue == null || newValue.isBefore(LocalDate.parse(auditionOrder.getEndDateStr()))) {
                    endDate.setValue(oldValue);
                    return;
                }
                try {
                    // Only dates on or after the order's end date reach here, so countPay never
                    // sees a shortened span from this listener.
                    countPay(newValue);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        });
        paid.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                // Runs on every spinner change, so the unit price, discount, remark and save
                // button always track the current amount.
                countRderUnitPriceAnddiscountPrice(newValue);
            }
        });
    }

    /**
     * Entry point for the dialog: initialize reads the static order, so the order must be stored
     * before the FXML loads.
     */
    public static void showDialog(AuditionOrderView auditionOrderView, DialogActionHandler actionHandler) {
        auditionOrder = auditionOrderView;
        FXMLLoader fxmlLoader = new FXMLLoader(AuditionOrderPayNormalController.class.getResource("AuditionOrderPayNormal.fxml"));

        BorderPane vBox = null;
        try {
            vBox = (BorderPane) fxmlLoader.load();
            AuditionOrderPayNormalController controller = fxmlLoader.getController();
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fee for extra work days at price/22 per day. Example: price 2200, receivable 500, 10 old
     * days, 15 new: needPay gives 100×5+500 = 1000 and buyDays 15; otherwise 500 and buyDays 5.
     * With no change, needPay adds receivable×0 to receivable.
     */
    private void countPay(LocalDate value) throws ParseException {
        double price = auditionOrder.getUnitPrice();
        long day = CalendarUtils.getDutyDays(auditionOrder.getBeginDate(), CalendarUtils.localDateToDate(value));  //新的工作日时长
        long oldWorkDays = CalendarUtils.getDutyDays(auditionOrder.getBeginDate(), auditionOrder.getEndDate());   //原有的结束时长
        if (needPay.isSelected()) {
            // The two numbers are added before the string is appended, because + evaluates left to
            // right.
            shouldPay.setText(DoubleMathUtil.mul((day - oldWorkDays) == 0 ? auditionOrder.getReceivableFee() : DoubleMathUtil.div(price, 22), (day - oldWorkDays), 2) + auditionOrder.getReceivableFee() + "");
            buyDays = day;
        } else {
            shouldPay.setText(DoubleMathUtil.mul((day == oldWorkDays) ? 0 : DoubleMathUtil.div(price, 22), (day - oldWorkDays), 2) + "");
            buyDays = day - oldWorkDays;
        }
        workDays.setText(day + "");
    }

    /**
     * With needPay, the unit price is paid/workDays and the discount is (shouldPay−paid)/22, at
     * least 0; e.g. shouldPay 1000, paid 780 and 15 days give 52 and 10. Without needPay, paid 500
     * over 15 days, 10 of them old, gives 500/5 = 100 and 500/15 = 33.33, so discount 66.67.
     */
    private void countRderUnitPriceAnddiscountPrice(Double value) {
        if (needPay.isSelected()) {
            double orderUnitPriceValue = 0;
            // workDays holds integer text written by initialize or countPay; empty text leaves the
            // unit price at 0.
            if (!"".equals(workDays.getText())) {
                int newWorkDays = Integer.parseInt(workDays.getText());
                if (newWorkDays != 0) {
                    orderUnitPriceValue = DoubleMathUtil.div(value, newWorkDays, 2);
                }
            }
            orderUnitPrice.setText("" + orderUnitPriceValue);
            double newUnitPrice = DoubleMathUtil.div((Double.parseDouble(shouldPay.getText()) - value), 22, 2);
            discountPrice.setText("" + (newUnitPrice < 0.0 ? 0.0 : newUnitPrice));
        } else {
            double orderUnitPriceValue = 0;
            double orderUnitPriceValueFee = 0;
            if (!"".equals(workDays.getText())) {
                int newWorkDays = Integer.parseInt(workDays.getText());
                long oldWorkDays = CalendarUtils.getDutyDays(auditionOrder.getBeginDate(), auditionOrder.getEndDate());
                // Both divisors are checked so neither division runs with zero.
                if (newWorkDays != 0 && (newWorkDays - oldWorkDays) != 0) {
                    orderUnitPriceValue = DoubleMathUtil.div(value, (newWorkDays - oldWorkDays), 2);
                    orderUnitPriceValueFee = DoubleMathUtil.div(value, newWorkDays, 2);
                }
            }
            orderUnitPrice.setText("" + orderUnitPriceValue);
            discountPrice.setText("" + ((orderUnitPriceValue - orderUnitPriceValueFee) < 0.0 ? 0.0 : (orderUnitPriceValue - orderUnitPriceValueFee)));
        }
        // The same limit as the save handler: the save button stays disabled and the remark is set
        // while the amount exceeds balance plus overdraft.
        if (value > auditionOrder.getBalance() + auditionOrder.getOverdraftUsable()) {
            remark.setText("该学员可透支余额不足!");
            saveBtn.setDisable(true);
        } else {
            remark.setText("");
            saveBtn.setDisable(false);
        }
    }


    /**
     * Recomputes the fee first so that the unit price and discount below read the new shouldPay
     * and workDays text.
     */
    @FXML
    public void handleToggleGroupAction(ActionEvent event) throws ParseException {
        countPay(endDate.getValue());
        countRderUnitPriceAnddiscountPrice(paid.getValue());
    }

}
