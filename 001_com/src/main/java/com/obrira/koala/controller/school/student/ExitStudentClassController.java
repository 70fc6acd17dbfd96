/*
 * Runs the dialog for taking a student out of a class, where the user sets how much money goes
 * back to the student. showDialog loads the FXML, which calls initialize, then calls
 * setStudentClass and then sets the dialog handler. setStudentClass fills the labels and asks the
 * HTTP service for the refundable amount, which also fills the actual-refund spinner. A listener
 * on that spinner checks the entered amount against the refundable one and previews the student's
 * wallet. On a confirmed save, a Tuition record of type OUTCLASS is sent to exitStudentClass; on
 * success the handler gets the result and the dialog closes.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentCurriculum;
import com.obrira.koala.entity.StudentWallet;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.entity.meta.DeductMethodEnum;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.vo.ConsumeType;
import com.obrira.koala.vo.DayClassVo;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Paint;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

public class ExitStudentClassController extends DialogController implements Initializable {

	/**
	 * Save goes ahead only when this reports no invalid state; initialize only sets its
	 * decoration.
	 */
	private ValidationSupport validationSupport = new ValidationSupport();
	
	/**
	 * Caption labels, which setStudentClass renames to dates, unit price and paid amount for
	 * courses whose type is not HOUR.
	 */
	@FXML
	private Label bugHourStr;
	@FXML
	private Label consumeHourStr;
	@FXML
	private Label leaveHourStr;
	@FXML
	private Label refundMoneyStr;
	@FXML
    private Label studentName;
	
	@FXML
    private Label className;
	
	@FXML
    private Label deductMethod;
	
	/**
	 * For HOUR courses this holds purchased hours; for other course types it holds the start date.
	 */
	@FXML
    private Label bugHour;
	
	@FXML
    private Label consumeHour;
	
	/**
	 * For HOUR courses this holds the remaining hours, parsed as an int on save; for other course
	 * types it holds the unit price.
	 */
	@FXML
    private Label leaveHour;
	
	/**
	 * Holds the refundable amount as text; the listener and save parse it with Double.parseDouble,
	 * and an empty value means nothing has loaded yet.
	 */
	@FXML
    private Label refundMoney;
	
	/**
	 * Holds the amount actually refunded; it is prefilled with the refundable amount and can be
	 * edited by the user.
	 */
	@FXML
	private DoubleSpinner realRefundMoney;
	
	@FXML
    private Label refundMoneyText;
	
	@FXML
	private Button saveBtn;
	
    /**
     * Set by setStudentClass before any spinner value is loaded; the listener, save and
     * selectedTeachClass all read it.
     */
    private StudentClass studentClass;
    
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
    	
    	ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        validationSupport.redecorate();
    	// Previews the wallet after the refund: refunded money first pays off used overdraft, and
    	// the rest goes to cash. Example: overdraft 500 with 200 usable gives 300 used; a refund
    	// of 400 leaves 100, so balance+100 is shown with 0 overdraft; a refund of 250 shows the
    	// balance unchanged and 300-250=50 overdraft.
    	realRefundMoney.valueProperty().addListener(new ChangeListener<Double>() {
    		@Override
    		public void changed(ObservableValue<? extends Double> observableValue, Double oldV, Double newV) {
    			if(null!=refundMoney.getText() && !"".equals(refundMoney.getText())){
    				StudentWallet wallet = studentClass.getStudent().getStudentWallet();
    				// An amount above the refundable one blocks saving; for example, 150 entered
    				// against a refundable 120.0 disables the button until the value drops.
    				if(Double.parseDouble(refundMoney.getText())<newV){
    					refundMoneyText.setText("实退金额不能大于可退金额");
	    				refundMoneyText.setTextFill(Paint.valueOf("red"));
	    				saveBtn.setDisable(true);
    				}else{
    					double  alrOverdraft = DoubleMathUtil.sub(wallet.getOverdraft(),wallet.getOverdraftUsable()); //已使用的透支账户
    					double rest = DoubleMathUtil.sub(newV, alrOverdraft);
    					if(rest>0){  //实退金额超过已透支金额，还清透支后余下部分计入现金余额
    						refundMoneyText.setText("(账户现金余额为："+DoubleMathUtil.add(wallet.getBalance(), rest)+"" +"  已透支金额为："+0+")");
    					}else{
    						refundMoneyText.setText("(账户现金余额为："+wallet.getBalance()+"" +"  已透支金额为："+DoubleMathUtil.sub(DoubleMathUtil.sub(wallet.getOverdraft(),wallet.getOverdraftUsable()), newV)+")");
    					}
    					refundMoneyText.setTextFill(Paint.valueOf("black"));
    					saveBtn.setDisable(false);
    				}
    			}else{
    				refundMoneyText.setText("请选择班级");
    				refundMoney.setText("");
    			}
    		}
    	});
    }
    
    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
    	if(!validationSupport.isInvalid())
    	{
    		Action act = new DialogAction("确定");
    		Action action = Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("确定退班吗？")
                    .actions(act, new DialogAction("取消"))
                    .showConfirm();
	        // The dialog returns act only when the user picks the confirm button; cancelling sends
	        // nothing.
	        if (act.equals(action)) {
	        	//存储业务单据
	    		saveBtn.setDisable(true);
	    		
	        	Tuition tuition = new Tuition();
	    		tuition.setStudent(studentClass.getStudent());
	    		tuition.setTeachClass(studentClass.getTeachClass());
	    		tuition.setRemark("退班");
	    		// fee is the amount actually refunded, while receivableFee below is the negated
	    		// refundable amount; for example, refundable 300 and actual 250 give fee 250 and
	    		// receivableFee -300.
	    		tuition.setFee(Double.parseDouble(realRefundMoney.getValue()+""));
	    		tuition.setConsumeType(ConsumeType.OUTCLASS);
				// Hours are recorded only for HOUR courses, because for other course types
				// leaveHour shows a unit price and is not an integer.
				if(studentClass.getTeachClass().getCourse().getCourseType() == CourseType.HOUR){
					tuition.setTuitionHour(Integer.parseInt(leaveHour.getText()));
				}
	    		tuition.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
	    		tuition.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
	    		tuition.setReceivableFee(-Double.parseDouble(refundMoney.getText()));
				ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentClass>>(saveBtn) {

					@Override
					protected ExecuteResult<StudentClass> call() {
						super.call();
						return httpService.exitStudentClass(studentClass.getStudent().getStudentId(), tuition, "退班");
					}

					@Override
					protected void finished(ExecuteResult<StudentClass> studentExecuteResult) {
						showMessage(studentExecuteResult.getResultCode(), "退班失败", "退班成功");
						// SUCCESS passes the returned StudentClass to the handler and closes the
						// dialog; FAIL lets the user retry.
						if(studentExecuteResult.getResultCode()==ResultCode.SUCCESS){
							dialogActionHandler.okCallback(studentExecuteResult.getResult());
							closeDialog();
						}else if(studentExecuteResult.getResultCode()==ResultCode.FAIL){
							saveBtn.setDisable(false);
						}

					}
				});
	        
	        }
    	}
    }
    
    /**
     * Recomputes hours and the refundable amount from the curriculum records the service returns
     * for this student and class. Example: bugHour 10, paid 1000 and three records of income 100
     * each give consumed 3, remaining 7 and refundable 700.
     */
    @FXML
    public void selectedTeachClass(ActionEvent event) {
    	if(studentClass!=null){
		    bugHour.setText(studentClass.getBugHour()+"");
		    deductMethod.setText(DeductMethodEnum.getValueByKey(""+studentClass.getDeductMethod()));
		    ExecutorsUtils.getInstance().execute(new FxTask<List<StudentCurriculum>>() {

				@Override
				protected List<StudentCurriculum> call() {
					return httpService.getStudentCurriculumByStudentIdAndTeachClassAndAttendence(studentClass.getStudent().getStudentId(), studentClass.getTeachClass().getClassId(), 1);
				}
		
				@Override
				protected void finished(java.util.List<StudentCurriculum> studentCurriculums) {
					if (studentCurriculums != null) {
						consumeHour.setText(studentCurriculums.size() + "");
						leaveHour.setText(studentClass.getBugHour() - studentCurriculums.size() + "");
					}
					// With a null list the sum stays 0, so the refundable amount equals the paid
					// amount and the hour labels are left unchanged.
					double consumeMoney = 0;
					if (studentCurriculums != null) {
						for(StudentCurriculum stuCurr : studentCurriculums){
							consumeMoney += stuCurr.getIncome();
						}
					}
					refundMoney.setText(studentClass.getPaid()-consumeMoney + "");
		        }
		    });
    	}
    }
    
    /**
     * Sets both texts, the remaining-hours label and the spinner, so it must run before the user
     * can interact; the spinner value it loads triggers the listener.
     */
    public void setStudentClass(StudentClass studentClass){
    	this.studentClass = studentClass;
    	studentName.setText(studentClass.getStudent().getStudentName());
    	className.setText(studentClass.getTeachClass().getClassName());
    	deductMethod.setText(DeductMethodEnum.getValueByKey(""+studentClass.getDeductMethod()));
    	if(studentClass.getTeachClass().getCourse().getCourseType()==CourseType.HOUR){
	    	bugHour.setText(studentClass.getBugHour()+"");
	    	consumeHour.setText(studentClass.getConsumeHour()+"");
	    	// Remaining hours are purchased minus consumed; for example, 20 bought and 8 consumed
	    	// show 12.
	    	leaveHour.setText(studentClass.getBugHour()-studentClass.getConsumeHour()+"");
	    	ExecutorsUtils.getInstance().execute(new FxTask<Double>() {
	
				@Override
				protected Double call() {
					return httpService.getRefundMoneyByStudentClass(studentClass.getStudent().getStudentId(), studentClass.getTeachClass().getClassId());
				}
		
				@Override
				protected void finished(Double refundMoneyValue) {
					// refundMoney is set before the spinner, so the listener finds a non-empty
					// refundable amount, sees equal values and enables save.
					refundMoney.setText(refundMoneyValue+"");
					realRefundMoney.setValue(refundMoneyValue);
	        	}
	       
	        });
    	}
    	else{
    		ExecutorsUtils.getInstance().execute(new FxTask<DayClassVo>() {
    			
				@Override
				protected DayClassVo call() {
					return httpService.getMonthStudentInfo(studentClass.getStudent().getStudentId(), studentClass.getTeachClass().getClassId());
				}
		
				@Override
				protected void finished(DayClassVo dayClassVo) {
					
					// A null result leaves the FXML captions and empty values in place and sets no
					// spinner value.
					if(dayClassVo!=null){
						bugHourStr.setText("上课开始日期：");
						consumeHourStr.setText("上课结束日期：");
						leaveHourStr.setText("课程单价(￥)："); 
						refundMoneyStr.setText("实收金额(￥)：");
						bugHour.setText(dayClassVo.getBeginDate());
						consumeHour.setText(dayClassVo.getEndDate());
				        leaveHour.setText(dayClassVo.getUnitPrice()+"");
				        refundMoney.setText(dayClassVo.getPayMoney()+"");
				        realRefundMoney.setValue(dayClassVo.getPayMoney());
					}
	        	}
	       
	        });
    		
    	}
        
    }
	/**
	 * Exceptions from loading or setup are only printed, and in that case no dialog is shown.
	 */
	public static void showDialog(StudentClass studentClass, DialogActionHandler actionHandler){
    	try {
	        FXMLLoader fxmlLoader = new FXMLLoader(ExitStudentClassController.class.getResource("ExitStudentClass.fxml"));
	        BorderPane vBox = fxmlLoader.load();
	        ExitStudentClassController controller = fxmlLoader.getController();
	        controller.setStudentClass(studentClass);
	        controller.setDialogActionHandler(actionHandler);
	        KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
}
