/*
 * A modal JavaFX dialog for renewing a student's enrolment in a teaching class, with one tab for
 * hour-based courses and one for month-based (daily) courses. showDialog loads the FXML, and
 * FXMLLoader runs initialize during that load, which wires validators and change listeners. Only
 * after that does setStudentAndClass store the student and class, fill both tabs' labels, pick the
 * usable tab and start background lookups of consumed and remaining hours. The save handler checks
 * the amount against the wallet, asks for confirmation, builds a Tuition from whichever tab is
 * selected and submits it through httpService. On success it reports back through the dialog
 * action handler and closes.
 */
package com.obrira.koala.controller.school.tuition;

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
import com.obrira.koala.entity.StudentWallet;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.util.StudentWalletUtil;
import com.obrira.koala.vo.ConsumeType;

import java.net.URL;
import java.util.Date;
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
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

public class AddTuitionController extends DialogController implements Initializable {
	/**
	 * Decorates invalid controls with a style class. Save is refused while any registered
	 * validator fails.
	 */
	private ValidationSupport validationSupport = new ValidationSupport();
    
    @FXML
    private Label studentName;
    @FXML
    private Label dayStudentName;
    @FXML
    private Label studentClass;
    @FXML
    private Label dayStudentClass;
    @FXML
    private Label courseName;
    @FXML
    private Label dayCourseName;
    @FXML
    private Label unitPrice;
    @FXML
    private Label dayUnitPrice;
    @FXML
    private Label courseHour;
    @FXML
    private Label consumeHour;
    @FXML
    private Label leftHour;
    @FXML
    private IntegerSpinner tuitionHour;
    @FXML
    private DoubleSpinner fee;
    @FXML
    private DoubleSpinner dayPaid;
    @FXML
    private Label mayFee;
    @FXML
    private Tab commonClass;
    @FXML
    private Tab dayClass;
    @FXML
    private TabPane choiceClass;
    @FXML
    private Label remainMoney;
    @FXML
    private Label dayBalance;
    @FXML
    private Label dayBugHour;
    @FXML
    private Label dayMayPaid;
    
    /**
     * Wallet balance captured in setStudentAndClass. Both the save-time limit checks and the
     * balance labels use it.
     */
    private double remMoney;
    @FXML
    private DoubleSpinner beginMoney;
    @FXML
    private DoubleSpinner endMoney;
    @FXML
    private Label beginMonth;
    @FXML
    private Label endMonth;
    @FXML
    private TextArea remark;
    @FXML
    private TextArea dayRemark;
    private Student student;
    private TeachClass teachClass;
    /**
     * Not read or written by any code here.
     */
    private int leftHourValue;
    @FXML
    DatePicker dayBeginDate;
    @FXML
    DatePicker dayEndDate;
    @FXML
    private Button saveBtn;
    @FXML
    private Label message;
    @FXML
    private Label messagefee;
    @FXML
    private Label overdraftUsable;
    @FXML
    private Label feeText;
   
    
    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        // The tab's FXML id decides which form is saved. "dayClass" means the daily tab, and
        // anything else uses the hour tab.
        String selectName = choiceClass.getSelectionModel().getSelectedItem().getId();
        if(!validationSupport.isInvalid()) {
    		// The amount may not exceed balance plus usable overdraft. For example, balance 100
    		// and usable overdraft 50 with a fee of 200 gives 200 > 150, so a warning shows 100
    		// (fee minus balance) against the limit of 50 and saving stops.
    		if(fee.getValue() > remMoney + student.getStudentWallet().getOverdraftUsable() ) {
        		Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("学员已购买课时的金额:"+(fee.getValue() - remMoney)+"元"
        				+"大于学员的可透支额度值:"+student.getStudentWallet().getOverdraftUsable()+"元")
        		.showWarning();
        		return;
        	}
    		else if(dayPaid.getValue() > remMoney + student.getStudentWallet().getOverdraftUsable()) {
        		Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("学员已购买课时的金额:"+(dayPaid.getValue() - remMoney)+"元，大于学员可用金额:"
        				+ student.getStudentWallet().getOverdraftUsable()+"元")
        		.showWarning();
        		return;
        	}
            
            
            // Remarks longer than 255 characters are refused on whichever tab is active, before
            // any confirmation is shown.
            if (selectName.equals("dayClass")) {
            	if(dayRemark.getText() != null && dayRemark.getText().length()>255) {
            		Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("备注内容不能大于255个字符！").showWarning();
            		return;
            	}
            }
            else {
            	if(remark.getText() != null && remark.getText().length()>255) {
            		Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("备注内容不能大于255个字符！").showWarning();
            		return;
            	}
            }
            
            // The confirm dialog returns the chosen action, and only the exact "确定" instance
            // passed here lets saving continue. Cancelling or closing the dialog yields another
            // action.
            Action act = new DialogAction("确定");
            Action action = new DialogAction("");
            if(selectName.equals("dayClass"))
            	action = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("确定实收 "+ student.getStudentName()+" 续班"+dayPaid.getValue()+"元"+"？")
            			.actions(act,new DialogAction("取消")).showConfirm();
            else
            	action = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("确定实收 "+ student.getStudentName()+" 续班"+fee.getValue()+"元"+"？")
            			.actions(act,new DialogAction("取消")).showConfirm();
            if (act.equals(action)) {
                final Tuition tuition = new Tuition();
                tuition.setStudent(student);
                tuition.setTeachClass(teachClass);
                tuition.setConsumeType(ConsumeType.RECHARGE);
                tuition.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
                tuition.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
                // Daily tab: the fee comes from the paid spinner, and the receivable amount is
                // parsed from the dayMayPaid label with the ￥ sign stripped. That label must
                // already hold a number, which handleCalDateAction writes.
                if(selectName.equals("dayClass")) {
                	tuition.setFee(dayPaid.getValue());
                	tuition.setReceivableFee(Double.parseDouble(dayMayPaid.getText().replace("￥", "").trim()));
                	// When no day count has been calculated yet, the purchased hours are stored as
                	// 0. Otherwise the number of days shown in dayBugHour is used.
                	if(dayBugHour.getText().equals("") || dayBugHour.getText() == null)	// 未计算出续费天数时，续费课时为0
                		tuition.setTuitionHour(0);
                	else
                		tuition.setTuitionHour(Integer.parseInt(dayBugHour.getText()));
                    tuition.setBeginDate(CalendarUtils.localDateToDate(dayBeginDate.getValue()));
                    tuition.setEndDate(CalendarUtils.localDateToDate(dayEndDate.getValue()));
                    tuition.setRemark(dayRemark.getText());
                    // The first- and last-month amounts are sent whether or not
                    // handleCalDateAction has disabled those spinners for a single-month span.
                    tuition.setBeginMoney(beginMoney.getValue());
                    tuition.setEndMoney(endMoney.getValue());
                }
                else {
                	tuition.setRemark(remark.getText());
                	tuition.setFee(fee.getValue());
                    tuition.setConsumeType(ConsumeType.RECHARGE);
                    
                    tuition.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
                    tuition.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
                    // Hour tab: the receivable amount is the ￥-prefixed product that the
                    // tuitionHour listener writes into mayFee.
                    tuition.setReceivableFee(Double.parseDouble(mayFee.getText().replace("￥", "").trim()));
                    tuition.setTuitionHour(tuitionHour.getValue());
                }
                // call() sends the tuition to the server and finished() receives the resulting
                // ExecuteResult. The save button is handed to the task.
                ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Tuition>>(saveBtn) {
                    protected ExecuteResult<Tuition> call() {
                        super.call();
                        return httpService.addTuition(tuition);
                    }

                    protected void finished(ExecuteResult<Tuition> executeResult) {
                        // Only a SUCCESS code is handled. A non-null result triggers the success
                        // message, the handler callback and closing the dialog. A null result
                        // shows an error that the student has left the class and must enrol first.
                        // Other result codes show nothing here.
                        if (executeResult.getResultCode() == ResultCode.SUCCESS) {
                        	if(executeResult.getResult()!=null) {
                        		showMessage(executeResult.getResultCode());
                                dialogActionHandler.okCallback(executeResult.getResult());
                                closeDialog();
                        	}
                        	else {
                        		Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("学员已经退班，请先报读!").showError();
                        	}
                        }
                    }
                });
            }


        }
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        remark.setWrapText(true);
    	ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        validationSupport.registerValidator(studentName, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(tuitionHour, Validator.createEmptyValidator("必填项"));
        // 当课时数改变时，应收费用随着改变
        tuitionHour.getEditor().textProperty().addListener(new ChangeListener<String>(){
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            	try {
            		if (!newValue.equals("")) {
            			mayFee.setText("￥" + (Integer.parseInt(newValue)*teachClass.getCourse().getUnitPrice()));
					}else {
						mayFee.setText("￥0");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
            }

        });
        // 充值金额改变时，更新账户余额提示，余额不足时禁用保存
        fee.valueProperty().addListener(new ChangeListener<Double>(){
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
            	// A fresh StudentWallet is filled with the balance and overdraft figures, so the
            	// student's own wallet object is not passed to shouldPayFor. The preview text
            	// below reads from this copy.
            	StudentWallet tmp = new StudentWallet();
            	StudentWallet wallet = student.getStudentWallet();
            	tmp.setBalance(wallet.getBalance());
            	tmp.setOverdraftUsable(wallet.getOverdraftUsable());	
            	tmp.setOverdraft(wallet.getOverdraft());
            	
            	StudentWalletUtil.shouldPayFor(tmp, newValue);
            	
            	// Save is disabled when the fee exceeds balance plus usable overdraft. For
            	// example, balance 100, usable 50 and fee 160 give 160 − 150 = 10 > 0, so save is
            	// disabled.
            	if(DoubleMathUtil.sub(newValue, DoubleMathUtil.add(wallet.getBalance(), wallet.getOverdraftUsable())) > 0) {
            		feeText.setText("                                             账户现金余额不足");
            		saveBtn.setDisable(true);
            	}else {
            		// The used overdraft is shown as the copy's overdraft minus its usable
            		// overdraft, both read after shouldPayFor has run.
            		feeText.setText("                                             (账户现金余额为：" + tmp.getBalance() + "  已透支金额为："
            				+ DoubleMathUtil.sub(tmp.getOverdraft(), tmp.getOverdraftUsable()) + ")");
            		saveBtn.setDisable(false);
            	}
            }

        });
        
        // 实收金额改变时，超过账户余额则禁用保存
        dayPaid.valueProperty().addListener(new ChangeListener<Double>() {
        	@Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
        		// This check compares against the cash balance only, with no overdraft. For
        		// example, balance 100 with 120 paid disables save.
        		double price = student.getStudentWallet().getBalance();
        		double price2 = dayPaid.getValue();
        		if(price2 > price) {
        			message.setText("余额不足");
        			saveBtn.setDisable(true);
        		}
        		else {
        			message.setText("");
        			saveBtn.setDisable(false);
        		}
			}
        });
    }

    private void setStudentAndClass(Student student, TeachClass teachClass) {
    	// A one-element array lets the anonymous task below assign the fetched hour count.
    	int[] tempconsumeHour = {0};
        this.student = student;
        this.teachClass = teachClass;
        studentName.setText(student.getStudentName());
        dayStudentName.setText(student.getStudentName());
        studentClass.setText(teachClass.getClassName());
        dayStudentClass.setText(teachClass.getClassName());
        courseName.setText(teachClass.getCourse().getCourseName());
        dayCourseName.setText(teachClass.getCourse().getCourseName());
        unitPrice.setText("￥" + teachClass.getCourse().getUnitPrice());
        dayUnitPrice.setText("￥" + teachClass.getCourse().getUnitPrice());
        // The balance is captured once, when the dialog opens.
        remMoney = student.getStudentWallet().getBalance();
        // MONTH courses can only use the daily tab. Every other course type can only use the hour
        // tab, and the matching balance label is filled.
        if(teachClass.getCourse().getCourseType() == CourseType.MONTH) {
        	commonClass.setDisable(true);
        	choiceClass.getSelectionModel().select(dayClass);	// 天班默认选
        	dayBalance.setText("￥" + remMoney);
        }
        else {
        	dayClass.setDisable(true);
        	choiceClass.getSelectionModel().select(commonClass); // 时班默认选
        	remainMoney.setText("￥" + remMoney);
        }
        overdraftUsable.setText("￥" + student.getStudentWallet().getOverdraftUsable());
        ExecutorsUtils.getInstance().execute(new FxTask<Integer>() {

            @Override
            protected Integer call() {
                // Fetches the hours consumed with attendance flag 1 for this student and class,
                // and shows them when the result is non-null.
                return httpService.getConsumeHourByStudentIdAndTeachClassAndAttendence(student.getStudentId(), teachClass.getClassId(), 1);
            }

            @Override
            protected void finished(Integer conHour) {
                if (conHour != null) {
                    consumeHour.setText(conHour+"");
                    tempconsumeHour[0] = conHour;
                }
            }
        });
    	ExecutorsUtils.getInstance().execute(new FxTask<Integer>() {

            // Remaining hours are the bought hours minus the consumed hours, both fetched within
            // this one task. For example, 40 bought and 12 consumed shows 28.
            @Override
            protected Integer call() {
                // The consumed hours are fetched here too: the task above may not have finished yet.
                return httpService.getBugHourByStudentIdAndTeachClass(student.getStudentId(), teachClass.getClassId())
                        - httpService.getConsumeHourByStudentIdAndTeachClassAndAttendence(student.getStudentId(), teachClass.getClassId(), 1);
            }

            @Override
            protected void finished(Integer left) {
                if (left != null) {
                    leftHour.setText(left +"");
                }
            }
        });
        // At least one hour must be bought on the hour tab.
        tuitionHour.setMin(1);
    }

    /**
     * Entry point for opening the dialog. The handler and the student/class must be set after
     * load, because initialize has already run by then. Any failure while loading or showing is
     * printed and reported with an error dialog instead of being thrown.
     */
    public static void showDialog(DialogActionHandler actionHandler, Student student, TeachClass teachClass) {
    	try {
    		FXMLLoader fxmlLoader = new FXMLLoader(AddTuitionController.class.getResource("AddTuition.fxml"));
    		BorderPane vBox = (BorderPane)fxmlLoader.load();
    		AddTuitionController controller = (AddTuitionController) fxmlLoader.getController();
    		controller.setDialogActionHandler(actionHandler);
    		controller.setStudentAndClass(student, teachClass);
    		KoalaApplication.showModalMessage(vBox);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    		Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("打开续费窗口失败！").showError();
    	}
    }
	/**
	 * Fills the day count and receivable amount from the chosen date range. It does not touch the
	 * month-amount spinners.
	 */
	@FXML
	public void handleCalDateActionOld(ActionEvent event) {
		if (dayBeginDate.getValue() == null || dayEndDate.getValue() == null) {
			return;
		}
		Date beginDate = CalendarUtils.localDateToDate(dayBeginDate.getValue());
		Date endDate = CalendarUtils.localDateToDate(dayEndDate.getValue());
		// An end date before the start date triggers a warning and leaves both result labels
		// unchanged.
		if (endDate.before(beginDate)) {
			Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("开始上课日期不能小于结束日期！").showWarning();
        	return;
		}
		dayBugHour.setText(CalendarUtils.getDutyDays(beginDate, endDate)+"");
		// The charge is computed by CalendarUtils from the dates, the unit price, the constant 22
		// and the course's countNum. It is formatted with NumberFormatUtils.FORMAT_TWOPOINT.
		double money = CalendarUtils.getMonthChargeByDay(beginDate, endDate, teachClass.getCourse().getUnitPrice(), 22, teachClass.getCourse().getCountNum());
		dayMayPaid.setText(NumberFormatUtils.FORMAT_TWOPOINT.format(money)+"");
	}
	
	/**
	 * Does the same calculation as handleCalDateActionOld, and also sets up the first- and
	 * last-month amount fields according to the span.
	 */
	@FXML
	public void handleCalDateAction(ActionEvent event) {
		// Nothing happens until both dates are picked.
		if (dayBeginDate.getValue() == null || dayEndDate.getValue() == null) {
			return;
		}
		Date beginDate = CalendarUtils.localDateToDate(dayBeginDate.getValue());
		Date endDate = CalendarUtils.localDateToDate(dayEndDate.getValue());
		if (endDate.before(beginDate)) {
			Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("开始上课日期不能小于结束日期！").showWarning();
        	return;
		}
		int countMonth = CalendarUtils.calculateMonthBetweenDate(beginDate, endDate);
		// A span counted as one month locks both month-amount spinners and shows generic
		// first/last-month captions. Longer spans enable them and name the start and end months in
		// the captions.
		if (countMonth == 1) {
			beginMoney.setDisable(true);
			endMoney.setDisable(true);
			beginMonth.setText("其中首月实收(￥):");
			endMonth.setText("其中末月实收(￥):");
		}else {
			beginMoney.setDisable(false);
			endMoney.setDisable(false);
			beginMonth.setText("其中"+CalendarUtils.getMonthByDate(beginDate)+"月实收(￥):");
			endMonth.setText("其中"+CalendarUtils.getMonthByDate(endDate)+"月实收(￥):");
		}
		// The day count written here later becomes the purchased hours on save.
		dayBugHour.setText(CalendarUtils.getDutyDays(beginDate, endDate)+"");
		double money = CalendarUtils.getMonthChargeByDay(beginDate, endDate, teachClass.getCourse().getUnitPrice(), 22, teachClass.getCourse().getCountNum());
		dayMayPaid.setText(NumberFormatUtils.FORMAT_TWOPOINT.format(money)+"");
	}
}
