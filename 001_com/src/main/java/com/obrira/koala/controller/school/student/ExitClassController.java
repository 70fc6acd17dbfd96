/*
 * Runs the modal dialog that withdraws a student from a class and records the refund. showDialog
 * loads the FXML, where initialize wires the validation and the amount listener. setStudent then
 * starts background requests that fill the lesson table, the class combo box and the amount
 * labels, and may preselect the first class. Picking a class in selectedCourse reloads the
 * lessons, balances and join date for that class and checks for pending lessons through
 * refundClass. The hidden field hidenText holds the largest allowed refund, which
 * handleSaveButtonAction checks before it asks for confirmation and sends a tuition record with
 * consume type OUTCLASS.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.ConsumeType;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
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
 * Depends on FXML injection: the annotated fields are null until the loader has built the view, so
 * setStudent must be called after load.
 */
public class ExitClassController extends DialogController implements Initializable {

    private ValidationSupport validationSupport = new ValidationSupport();
    @FXML
    private Label labTitle;
    @FXML
    private Label labTime;
    @FXML
    private Label labNotConsumed;
    @FXML
    private ComboBox<TeachClass> courseComboBox;
    @FXML
    private TableView<StudentCourse> courseTable;
    /**
     * Class chosen in the combo box; the background tasks read it when they run and save reads it
     * too, so it must be set before they start.
     */
    private TeachClass teachClass;
    private Student student;
    /**
     * Enrollment records from the last exitClass response; selectedCourse searches it by class id
     * to find the date sent in its queries.
     */
    private List<StudentClass> studentClassList;
    private StudentClass studentClasses;
    private double balance;
    @FXML
    private Label coupon_y;//优惠券
    @FXML
    private Label coupon_s;//优惠券剩余课时费
    @FXML
    private Label voucher_y;//赠送学习券
    @FXML
    private Label voucher_s;//赠送学习券剩余课时费
    @FXML
    private Label balance_y;//班级课时费余额
    @FXML
    private Label wallet_y;
    @FXML
    private TextField returnMoney;//退金额
    @FXML
    private Label returnText;//温馨提示
    @FXML
    private Label deduction_y;
    /**
     * Hidden copy of the computed refund; save treats its number as the upper limit, so the user
     * can lower the amount in returnMoney but not raise it.
     */
    @FXML
    private TextField hidenText;
    @FXML
    private Button saveBtn;
    private boolean flage;//标识
    private boolean notYanZhen;
    /**
     * Single list bound to courseTable; both the initial load and each class selection replace its
     * contents with setAll, so the table updates without being bound again.
     */
    private ObservableList<StudentCourse> courseViews = FXCollections.observableArrayList();

    /**
     * Writes to labTitle, so it only works after FXML loading. initMothod and loadCourse both hand
     * their work to background tasks, whose finished callbacks fill the view later.
     */
    public void setStudent(Student student) {
        this.student = student;
        labTitle.setText("退班（" + student.getStudentName() + "）");
        initMothod();
        
        this.loadCourse();
    }

    @FXML
    public void selectedCourse(ActionEvent event) {
        // Amounts from the previous class are cleared and the amount field is enabled again,
        // because refundClass may have disabled it for the earlier choice.
        this.returnMoney.setText("");
        this.labNotConsumed.setText("");
        this.returnMoney.setDisable(false);
        this.teachClass = this.courseComboBox.getSelectionModel().getSelectedItem();
        refundClass();
        if (this.teachClass == null) {
            return;
        }
        
        StudentClass studentClassParam = null;
        // Finds the enrollment of the chosen class by class id; the first match is used.
        for (StudentClass studentClass : studentClassList) {
            if (studentClass.getTeachClass().getClassId() == this.teachClass.getClassId()) {
                studentClassParam = studentClass;
                break;
            }
        }
        // The lesson date falls back to the join date when no course date is set; the formatted
        // string is sent to both the lesson query and the balance query.
        final Date courseDate = studentClassParam.getCourseDate() == null ? studentClassParam.getJoinDate() : studentClassParam.getCourseDate();
        final String dateStr = CalendarUtils.formatDate(courseDate);

        //查询上课信息列表
        ExecutorsUtils.getInstance().execute(new FxTask<List<StudentCourse>>() {
            @Override
            protected List<StudentCourse> call() {
                return httpService.getStudentCourseByStudentIdAndClassId(teachClass.getClassId(), dateStr, student.getStudentId());
            }

            @Override
            protected void finished(List<StudentCourse> classViews) {
                if (classViews != null) {
                	// Rows are numbered from 1 in the order the server returned them.
                	int i = 1;
                	for(StudentCourse sc:classViews){
            			sc.setRowNum(i);
            			i++;
            		}
                	
                	List<StudentCourse> studentCourses = new ArrayList<StudentCourse>(); 
                	for(StudentCourse sc:classViews){
            			// Income becomes income per class hour: an income of 300 over a class time
            			// of 3 is shown as 100.
            			sc.setIncome(sc.getIncome()/sc.getClassTime());
            			studentCourses.add(sc);
            		}
                    courseViews.setAll(studentCourses);
                }
            }

        });

        //查询余额信息
        ExecutorsUtils.getInstance().execute(new FxTask<Map<String, Double>>() {
            @Override
            protected Map<String, Double> call() {
                return httpService.getBalanceByClassId_StudentId(teachClass.getClassId(), dateStr, student.getStudentId());
            }

            @Override
            protected void finished(Map<String, Double> map) {
                if (map != null) {
                    Double notConsumed = map.get("notConsumed");
                    Double classMoney_y = map.get("classMoney_y");
                    Double classMoney_s = map.get("classMoney_s");
                    Double couponY = map.get("coupon_y");
                    Double couponS = map.get("coupon_s");
                    Double walletY = map.get("wallet_y");
                    Double walletS = map.get("wallet_s");
                    Double voucherY = map.get("voucher_y");
                    Double voucherS = map.get("voucher_s");
                    Double deductionY = map.get("deduction_y");
                    balance_y.setText(String.valueOf(classMoney_y));
                    // With deduct method 1 the refundable amount is the unconsumed money plus the
                    // class balance, so 50 unconsumed and 200 balance gives 250; otherwise only
                    // the class balance is offered. The same figure goes to hidenText as the
                    // refund ceiling.
                    if (teachClass.getDeductMethod() == 1) {
                        double money = DoubleMathUtil.add(notConsumed, classMoney_y);
                        DoubleMathUtil.sub(money, couponY);
                        labNotConsumed.setText("( 未消耗金额：" + notConsumed + " )");
                        returnMoney.setText(String.valueOf(money));
                        hidenText.setText(String.valueOf(money));
                    } else {
                        returnMoney.setText(String.valueOf(classMoney_y));
                        hidenText.setText(String.valueOf(classMoney_y));
                    }
                		
                    coupon_y.setText(couponY.toString());
                    coupon_s.setText(couponS.toString());
                    voucher_y.setText(voucherY.toString());
                    voucher_s.setText(voucherS.toString());
                    deduction_y.setText(deductionY.toString());
                    wallet_y.setText(String.valueOf(walletY));
                }
            }

        });
        // The table is bound here, before the lesson task finishes; the later setAll on the same
        // list shows up in the table.
        courseTable.setItems(courseViews);
        ExecutorsUtils.getInstance().execute(new FxTask<StudentClass> () {
            @Override
            protected StudentClass call() {
                return httpService.getJoinDateByClassId(teachClass.getClassId(),student.getStudentId());
            }

            @Override
            protected void finished(StudentClass classrooms) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // The join date label changes only when the server returns a date, shown as
                // yyyy-MM-dd.
                if(classrooms.getJoinDate()!=null){
                    labTime.setText(sdf.format(classrooms.getJoinDate()));
                }
            }
        });
    }

    /**
     * Asks the server how many lessons of the chosen class are still unprocessed for the student.
     * A positive count shows a notice and disables both save and the refund amount field, so no
     * withdrawal can be sent for that class until another class is chosen.
     */
    private void refundClass() {
    	ExecutorsUtils.getInstance().execute(new FxTask<Long>(){

    		@Override
    		protected Long call() {
    			return httpService.findStudentCurriculumCount(student.getStudentId(),teachClass.getClassId());
    		}

    		@Override
    		protected void finished(Long curriculumCount) {
    			if(curriculumCount > 0){
    				saveBtn.setDisable(true);
			        Action act = new DialogAction("确定");
			        Action confirmAction = Dialogs.create()
			                .styleClass("cross-platform")
			                .masthead(null)
			                .title("提示")
			                .message("该生在当前班级还有已上课但未处理的课次，请先确认!")
			                .actions(act)
			                .showConfirm();
			        if(act.equals(confirmAction)){
			        	saveBtn.setDisable(true);
			        }else{
			        	saveBtn.setDisable(true);
			        }
			        returnMoney.setDisable(true);
    			}
    		}
    	});
        
    }

    /**
     * Loads the student's data before any class is picked: all lessons, the withdrawable
     * enrollments and the refund amounts, each in its own background task.
     */
    private void initMothod(){
        ExecutorsUtils.getInstance().execute(new FxTask<List<StudentCourse>>() {
            @Override
            protected List<StudentCourse> call() {
                return httpService.initList(student.getStudentId());
            }

            @Override
            protected void finished(List<StudentCourse> classViews) {
                if (classViews != null && classViews.size() > 0) {
                    int i = 1;
                    for (StudentCourse sc : classViews) {
                        sc.setRowNum(i);
                        i++;
                    }
                    
                    List<StudentCourse> studentCourses = new ArrayList<StudentCourse>();
                    for (StudentCourse sc : classViews) {
                        sc.setIncome(sc.getIncome() / sc.getClassTime());
                        studentCourses.add(sc);
                    }
                    courseViews.setAll(studentCourses);
                    
                    courseTable.setItems(courseViews);
                }
            }

        });
        
        ExecutorsUtils.getInstance().execute(new FxTask<List<StudentClass>>() {
            @Override
            protected List<StudentClass> call() {
                return httpService.exitClass(student.getStudentId());
            }

            @Override
            protected void finished(List<StudentClass> classrooms) {
                if (classrooms != null && classrooms.size() > 0) {
                    studentClassList = classrooms;
                    StudentClass studentClass = classrooms.get(0);
                    // Only statuses 1 to 4 count as withdrawable, the same filter loadCourse uses;
                    // if the first enrollment has another status, nothing is preselected and
                    // notYanZhen is set.
                    if (studentClass.getEnabled() == 1 || studentClass.getEnabled() == 2 || studentClass.getEnabled() == 3 || studentClass.getEnabled() == 4) {
                        courseComboBox.setValue(studentClass.getTeachClass());
                        // The combo fires its action (selectedCourse) only once it has its skin,
                        // that is once the dialog has been laid out: before that the class it
                        // shows is taken here, so that it is the one sent.
                        if (teachClass != studentClass.getTeachClass()) {
                            selectedCourse(null);
                        }
                    } else {
                        notYanZhen = true;
                    }
                }
            }
        });
        
        ExecutorsUtils.getInstance().execute(new FxTask<Map<String, String>>() {
            @Override
            protected Map<String, String> call() {
                return httpService.getShuju(student.getStudentId());//获取各种金额，退费时要用的

            }

            @Override
            protected void finished(Map<String, String> map) {
                // An empty response, or a return flag of "false", leaves all amount labels as they
                // are.
                if (map == null || map.size() <= 0) {
                    return;
                }

                String rt = map.get("return");
                if ("false".equals(rt)) {
                    return;
                }

                String notConsumed = map.get("notConsumed");
                String classMoney_y = map.get("classMoney_y");
                String classMoney_s = map.get("classMoney_s");
                String couponY = map.get("coupon_y");
                String couponS = map.get("coupon_s");
                String walletY = map.get("wallet_y");
                String walletS = map.get("wallet_s");
                String deductMethod = map.get("deductMethod");
                String joinTime = map.get("joinTime");
                String curriculumCount = map.get("curriculumCount");
                 
                // Values arrive as strings and are shown as they are; only the deduct method 1 sum
                // parses them into numbers.
                balance_y.setText(classMoney_y);
                if ("1".equals(deductMethod)){ //绑定未消耗金额
                    labNotConsumed.setText("( 未消耗金额：" + notConsumed + " )");
                    double money = DoubleMathUtil.add(Double.parseDouble(notConsumed), Double.parseDouble(classMoney_y), 2);//绑定退费金额
                    returnMoney.setText(String.valueOf(money));
                    hidenText.setText(String.valueOf(money));//隐藏退费金额，用于判断
                }else{
                    returnMoney.setText(classMoney_y);
                    hidenText.setText(classMoney_y);
                }

                coupon_y.setText(couponY);
                coupon_s.setText(couponS);
                wallet_y.setText(walletY);
                // Unlike the per-class join date request, this response carries the join time as
                // text, so it is shown without reformatting.
                labTime.setText(joinTime);
                
            }
        });
        
    }
    
    /**
     * Clears the combo box first so repeated loads do not add duplicates, then adds the class of
     * each enrollment whose status is 1 to 4.
     */
    private void loadCourse() {
        this.courseComboBox.getItems().clear();
        
        //加载可退班课程
	        ExecutorsUtils.getInstance().execute(new FxTask<List<StudentClass>>() {
	            @Override
	            protected List<StudentClass> call() {
	                return httpService.exitClass(student.getStudentId());
	            }

	            @Override
	            protected void finished(List<StudentClass> classrooms) {
	                if (classrooms != null && classrooms.size() > 0) {
	                    studentClassList = classrooms;
	                    for (StudentClass studentClass : classrooms) {
	                        if (studentClass.getEnabled() == 1 || studentClass.getEnabled() == 2 || studentClass.getEnabled() == 3 || studentClass.getEnabled() == 4) {
	                            courseComboBox.getItems().add(studentClass.getTeachClass());
	                        }
	                    }
	                }
	            }
	        });
    }
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Validation only requires a class to be chosen; the refund amount is checked by hand in
        // handleSaveButtonAction.
        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator); // 与样式分离
        //班级列表必填
        validationSupport.registerValidator(this.courseComboBox, Validator.createEmptyValidator("必填项"));
        validationSupport.redecorate(); //重新初始化
        
        // hidenText only stores the refund ceiling, so it is never shown.
        this.hidenText.setVisible(false);
        // Any edit to the refund amount hides the range warning and enables save again, unless the
        // amount field itself is disabled. The range is checked again on each save.
        this.returnMoney.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                returnText.setVisible(false);
                saveBtn.setDisable(returnMoney.isDisable());
            }
        });
    }
    
    /**
     * Builds the dialog from ExitClass.fxml, found next to this class, sets the student before the
     * action handler and shows the view modally; a load failure is printed and no dialog appears.
     */
    public static void showDialog(Student student, final boolean isTrue, DialogActionHandler actionHandler) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(ExitClassController.class.getResource("ExitClass.fxml"));
            BorderPane vBox = (BorderPane)fxmlLoader.load();
            ExitClassController controller = fxmlLoader.<ExitClassController>getController();
            controller.setStudent(student);
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    
    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        // Stops while the class combo box is empty; the validation decoration already marks it.
        if(validationSupport.isInvalid()){
            return;
        }

        // Non-numeric text in either field shows a warning. The allowed range is 0 up to the stored maximum. For
        // example, with a maximum of 250, entering 260 or -1 shows the warning and disables save.
        double newMoney;
        double olderMoney;
        try {
            newMoney = Double.parseDouble(returnMoney.getText());
            olderMoney = Double.parseDouble(hidenText.getText());
        } catch (NumberFormatException e) {
            returnText.setText("        请输入有效的退费金额");
            returnText.setTextFill(Paint.valueOf("red"));
            returnText.setVisible(true);
            return;
        }
        if(olderMoney < newMoney || newMoney < 0) {
            returnText.setText("");
            returnText.setText("        最大可退金额为：" + hidenText.getText());
            returnText.setTextFill(Paint.valueOf("red"));
            returnText.setVisible(true);
            saveBtn.setDisable(true);
            return;
        }

        // Nothing is sent unless the user picks the confirm action; any other choice leaves the
        // form editable.
        Action act = new DialogAction("确定");
        Action confirmAction = Dialogs.create()
                .styleClass("cross-platform")
                .masthead(null)
                .title("提示")
                .message("确定退班吗？")
                .actions(act, new DialogAction("取消"))
                .showConfirm();
        if(act.equals(confirmAction)) {
            // Both inputs are locked while the request runs, so a second click cannot send the
            // withdrawal again; only a FAIL result unlocks save.
            returnMoney.setDisable(true);
            saveBtn.setDisable(true);
            final Tuition tuition = new Tuition();
            tuition.setStudent(student);
            tuition.setTeachClass(teachClass);
            tuition.setRemark("退班");
            tuition.setFeeDate(new Date());
            // The fee is the entered refund; receivableFee carries the coupon amount from
            // coupon_y, and the coupon's remaining class fee from coupon_s goes to the server as a
            // separate argument.
            tuition.setFee(Double.parseDouble(returnMoney.getText()));
            tuition.setReceivableFee(Double.parseDouble(coupon_y.getText()));
            tuition.setConsumeType(ConsumeType.OUTCLASS);//退班退费
            tuition.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
            tuition.setInputName(SchoolLauncher.getInstance().getUser().getRealName());

            final Double expendClassCouponMoney = Double.parseDouble(coupon_s.getText());//优惠券剩余课时费
            // The operator's id is read here and captured for the background call.
            final int userId = SchoolLauncher.getInstance().getUser().getUserId();
            ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentClass>>(saveBtn) {
                @Override
                protected ExecuteResult<StudentClass> call() {
                    super.call();
                   return  httpService.exitStudentClassgb(ExitClassController.this.student.getStudentId(), tuition, "退班", expendClassCouponMoney,userId);
                }

                @Override
                protected void finished(ExecuteResult<StudentClass> studentExecuteResult) {
                	 // showMessage reports the outcome. A SUCCESS also notifies the caller's
                	 // handler, when one is set, before the dialog closes.
                	 showMessage(studentExecuteResult.getResultCode(), "退班失败", "退班成功");
                     if(studentExecuteResult.getResultCode() == ResultCode.SUCCESS){
                         if (dialogActionHandler != null){
                             dialogActionHandler.okCallback(null);
                         }
                         closeDialog();//关闭退班窗口
                     }else if(studentExecuteResult.getResultCode() == ResultCode.FAIL){
                         saveBtn.setDisable(false);
                     }else if(studentExecuteResult.getResultCode() == ResultCode.ERROR){
                       // For ERROR the message holds a code: -1 means lessons were held but not
                       // yet processed, and -2 means a trial order must be paid first. Both keep
                       // save disabled, as do other ERROR messages, which get only the notice from
                       // showMessage.
                       String result = studentExecuteResult.getMessage();
                       if("-1".equals(result)){
                           saveBtn.setDisable(true);
                           Dialogs.create()
                                   .styleClass("cross-platform")
                                   .masthead(null)
                                   .title("提示")
                                   .message("该生在当前班级还有已上课但未处理的课次，请先确认!")
                                   .showWarning();
                       }
                       if("-2".equals(result)){
                           saveBtn.setDisable(true);
                           Dialogs.create()
                                   .styleClass("cross-platform")
                                   .masthead(null)
                                   .title("提示")
                                   .message("请先为试听订单缴费后再退班")
                                   .showWarning();
                       }
                     }
                }
            });
        }
    }
}
