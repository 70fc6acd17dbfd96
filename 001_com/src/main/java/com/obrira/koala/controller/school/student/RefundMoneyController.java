/*
 * A JavaFX dialog controller for refunding a student: it loads the student's recharge records,
 * caps what each record can refund by the current wallet balance, and lets the user tick records
 * to build a refund request. showDialog loads the FXML and hands over the student, which starts
 * loadData; loadData fills erpvoucherList, the list the table shows. Listeners on row checkboxes,
 * on check-all and on both spinners keep the requested amount, the actual amount, the prorated
 * voucher share and the save button in step. The save handler splits the amount across the ticked
 * records and posts a refund application in the background.
 */
package com.obrira.koala.controller.school.student;

import com.alipay.api.internal.util.StringUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.RefundApplication;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.User;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.vo.ErpVoucherInfo;
import com.obrira.koala.vo.StudentAccount;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

/**
 * Created by the FXMLLoader in showDialog; student must be set through setStudentInfo or
 * setStudentAccount before loadData or save run, because both read the student's wallet.
 */
public class RefundMoneyController extends DialogController implements Initializable {
	/**
	 * Marks remainMoney and money as required; the save handler does nothing while either is
	 * empty.
	 */
	private ValidationSupport validationSupport = new ValidationSupport();
	
	@FXML
	private Label title;
	
	@FXML
	private Label remark;
	
	@FXML
	//现金
	private RadioButton xianjin;
	@FXML
	//钱包
	private RadioButton qianbao;
	
	@FXML
	private CheckBox checkAll;
	//申请退款金额
	@FXML
	private DoubleSpinner remainMoney;
	//申请退款错误提示
	@FXML  
	private Label remainMoneyText;
	//实际退款错误提示
	@FXML  
	private Label moneyText;
	//vip产生的金额，建议退费
	@FXML  
	private Label convertRemark;
	//实际退款金额
	@FXML
	private DoubleSpinner money; 
	
	//已选择充值记录数
	@FXML
	private Label selectedCount;

	@FXML
	private TableView<ErpVoucherInfo> voucherTable;
	//复选框
	@FXML
	private TableColumn checkBoxColumn;
	//保存按钮
	@FXML
	private Button saveBtn;

	@FXML
	private TableColumn operateColumn;
	/**
	 * Assigned only by setStudentInfo or setStudentAccount, just before they call loadData.
	 */
	private Student student;
	//申请退款方式  现支付为1，钱包为2
	private Integer teachMethod = 1;
	/**
	 * Backing list of voucherTable; loadData replaces its contents with setAll, and every listener
	 * below walks it in table order.
	 */
	private ObservableList<ErpVoucherInfo> erpvoucherList = FXCollections.observableArrayList();

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		// Lets the long remark fetched by a row's detail link wrap inside the label.
		remark.setWrapText(true);
		ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
		validationSupport.setValidationDecorator(cssDecorator);
		validationSupport.registerValidator(remainMoney,  Validator.createEmptyValidator("必填项"));
		validationSupport.registerValidator(money, Validator.createEmptyValidator("必填项"));
		
		// Bound once here, so the later setAll in loadData updates the table without rebinding.
		voucherTable.setItems(erpvoucherList);
		//设置勾选框
		checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));
		// Each non-empty row whose cell value is not null gets a detail link; the cell value is
		// passed to the remote lookup as the record uuid.
		operateColumn.setCellFactory( new Callback<TableColumn<ErpVoucherInfo, String>, TableCell<ErpVoucherInfo, String>>() {
			@Override
			public TableCell<ErpVoucherInfo, String> call(
					TableColumn<ErpVoucherInfo, String> param) {
				TableCell<ErpVoucherInfo, String> tableCell = new TableCell<ErpVoucherInfo, String>() {
					@Override
					protected void updateItem(final String uuid,
							boolean empty) {
						super.updateItem(uuid, empty);
						// Recycled cells must drop the link of the row they showed before.
						if (empty) {
							setText(null);
							setGraphic(null);
						} else {
							// Cleared first so that a row with a null uuid ends up blank rather
							// than showing an old link.
							setGraphic(null);
							if(uuid != null){
								javafx.scene.layout.HBox box = new javafx.scene.layout.HBox();
								box.setSpacing(10);
								box.setPadding(new Insets(0, 8, 0, 8));
								box.setAlignment(Pos.CENTER);
								final Hyperlink detailLink = new Hyperlink("详情");
								detailLink.setOnAction(event -> {
									// The remark lookup runs through the executor; finished then
									// writes the result into the shared remark label.
									ExecutorsUtils.getInstance().execute(new FxTask<String>() {
										protected String call() {
											//查询充值记录备注信息
											return RestFactory.getInstance().getHttpService().getErpVoucherRemarkInfoByUuid(uuid);
										}
										protected void finished(String remarks) {
											if (StringUtils.areNotEmpty(remarks)) {
												remark.setText(remarks);
											}else{
												remark.setText("");
												// An empty remark clears the label and disables only
												// this row's link.
												detailLink.setDisable(true);
											}
										}
									});
									});
								box.getChildren().addAll(detailLink);
								setGraphic(box);
							}
						}
					}

				};
				return tableCell;
			}
		});
		//退款监听
		remainMoney.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable,
            		Double oldValue, Double newValue) {
            	// Because the loop breaks at the row that absorbs the rest, ticked rows after it
            	// are left out of count, allCount and allReturnMoney.
            	int count = 0;
            	int allCount = 0;
            	BigDecimal allReturnMoney = new BigDecimal(0);
            	BigDecimal allVoucherMoney = new BigDecimal(0);
            	//申请退费减去所有单笔的金额
            	BigDecimal newMoney = BigDecimal.valueOf(newValue);
            	for (ErpVoucherInfo c : erpvoucherList) {
            		allCount++;
					if (c.getChecked()) {
						count++;
						//总的可退金额
						allReturnMoney = allReturnMoney.add(c.getFalseReturnMoney());
						//剩余申请金额大于本笔可退金额，继续计算后面选择的充值记录
						if(newMoney.compareTo(c.getFalseReturnMoney()) > 0 ){
							//代金劵状态为1、2、3时，代金劵金额要计入
							 if("1".equals(c.getVoucherStatus()) 
									 || "2".equals(c.getVoucherStatus())
									 || "3".equals(c.getVoucherStatus())){
									 // For voucher status 1, 2 or 3, the voucher money is added
									 // back to the rest, so later rows must cover it too.
									 newMoney = newMoney.subtract(c.getFalseReturnMoney()).add(c.getVoucherMoney());
									//vip代金抵扣的金额
			    					 allVoucherMoney = allVoucherMoney.add(c.getVoucherMoney()
			    					 		.multiply(c.getFalseReturnMoney().divide(c.getRechargeMoney(),4,BigDecimal.ROUND_HALF_UP))
			    					 		.setScale(2,BigDecimal.ROUND_HALF_UP));
							}else{
								// A row without an active voucher just uses up its refundable
								// amount.
								newMoney = newMoney.subtract(c.getFalseReturnMoney());
							}
						}else{
							//剩余申请金额不大于本笔可退金额，按比例折算代金劵金额
							 if("1".equals(c.getVoucherStatus()) 
									 || "2".equals(c.getVoucherStatus())
									 || "3".equals(c.getVoucherStatus())){
								//vip代金抵扣的金额 
		    					 	allVoucherMoney = allVoucherMoney
		    					 			.add(c.getVoucherMoney()
		    					 			.multiply(newMoney.divide(c.getRechargeMoney(),4,BigDecimal.ROUND_HALF_UP))
		    					 			.setScale(2,BigDecimal.ROUND_HALF_UP));
							}
							//退出遍历
							break;
						}
					}
				}
            	//已选充值记录数和总的可退金额
            	selectedCount.setText("已选中充值记录数：" + String.valueOf(count)+ "; " +  "已选中可退金额：" + String.valueOf(allReturnMoney.doubleValue()));
            	//退费金额不能大于勾选金额
            	if(newValue > allReturnMoney.doubleValue()){
            		remainMoneyText.setText("要求退费金额大于勾选金额，请重新勾选");
            		saveBtn.setDisable(true);
            		return ; 
            	}else if(count>0){
            		//设置申请退款和实际退款金额
            		remainMoney.setValue(newValue);
            		// When this changes money, the money listener below runs too and re-checks
            		// money against the request.
            		money.setValue(newValue - allVoucherMoney.doubleValue());
            		//设置产生的vip代金券金额
            		convertRemark.setText("VIP代金劵已激活，折算VIP代金劵金额"+allVoucherMoney.doubleValue()+"，建议退费"+money.getValue()+"，  【单笔激活代金劵金额*（单笔要求退费/单笔充值金额）】");
            	}
            	// Keeps the check-all box in line with whether every counted row is ticked.
            	if(count!=allCount){
            		//当取消一个复选框，全选框要取消
            		checkAll.setSelected(false);
            	}else if(count == allCount){
            		//当全部复选框都选择了，全选框也要选中
            		checkAll.setSelected(true);
            	}
            	// With nothing ticked, the suggestion text is reset to zero and save is disabled.
            	if(count == 0){
            		convertRemark.setText("VIP代金劵已激活，折算VIP代金劵金额0.00，建议退费0.00，  【单笔激活代金劵金额*（单笔要求退费/单笔充值金额）】");        		
            		saveBtn.setDisable(true);
            	}
            	//退款错误提示
            	double returnmoney = (money.getValue());
            	if(newValue < returnmoney){
            		moneyText.setText("要求退费金额小于实退金额，请重新勾选");
            		saveBtn.setDisable(true);
            		return ; 
            	}else{
            		//清除错误提示
            		remainMoneyText.setText("");
            		saveBtn.setDisable(false);
            	}
            }           
		});
		// Re-checks the actual amount whenever it changes. It sums refundable amounts over all
		// ticked rows, with no early stop, and compares the request against that sum before
		// comparing money against the request.
		money.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable,
            		Double oldValue, Double newValue) {
            		double balanceDouble = (remainMoney.getValue());
            		double allReturnMoney = 0;
                for (ErpVoucherInfo c : erpvoucherList) {
                	if(c.getChecked()){
                		// The running total is a double, converted back into a BigDecimal for each
                		// addition.
                		allReturnMoney = c.getFalseReturnMoney().add(new BigDecimal(allReturnMoney)).doubleValue();
                	}
                }
                // A request above the ticked total wins over the money check and returns early.
                if(balanceDouble > allReturnMoney){
                	remainMoneyText.setText("要求退费金额大于勾选金额，请重新勾选");
                	saveBtn.setDisable(true);
                	return ;
                }
                if(newValue > balanceDouble){
                	moneyText.setText("要求退费金额小于实退金额，请重新勾选");
                	saveBtn.setDisable(true);
            	}else{
            		//清除错误提示
            		moneyText.setText("");
            		saveBtn.setDisable(false);
            }
            }           
		});
	}
	
	/**
	 * Fetches the records in the background and gives each one a wallet-capped refundable amount.
	 * Example: balance 150, records in list order R0 (return 100), R1 (80), R2 (50). Walking from
	 * the end: R2 gets 50 and the balance drops to 100; R1 gets 80 and it drops to 20; R0 gets 20,
	 * with 100-20 = 80 marked as consumed. The result, reversed, is R0, R1, R2.
	 */
	public void loadData(final String studentUuid, final String schoolUuid){
		ExecutorsUtils.getInstance().execute(new FxTask<List<ErpVoucherInfo>>() {
			protected List<ErpVoucherInfo> call() {
				//记录有消耗钱包金额的充值记录
				List<ErpVoucherInfo> newVoucherList = new ArrayList<ErpVoucherInfo>();
				List<ErpVoucherInfo> voucherInfoList = httpService.getErpVoucherInfoByStuId(studentUuid, schoolUuid);
				if(null != voucherInfoList && voucherInfoList.size()>0){
					// The remaining wallet balance is walked down from the newest record
					// backwards.
					BigDecimal  blanceMoney = new BigDecimal(student.getStudentWallet().getBalance());
					//处理钱包消耗金额和可退金额
					for (int i = voucherInfoList.size()-1; i >= 0; i--) {
						//当单笔可退金额小于钱包余额时
						if(voucherInfoList.get(i).getReturnMoney().compareTo(blanceMoney) < 0 ){
							voucherInfoList.get(i).setFalseReturnMoney(voucherInfoList.get(i).getReturnMoney());
							voucherInfoList.get(i).setFalseRechargeCousumMoney(voucherInfoList.get(i).getRechargeCousumMoney());
							//可用金额减去之前的可退金额
							blanceMoney = blanceMoney.subtract(voucherInfoList.get(i).getReturnMoney());
							newVoucherList.add(voucherInfoList.get(i));
						}else{
							//可退金额为钱包没消耗的
							voucherInfoList.get(i).setFalseReturnMoney(blanceMoney);
							//消耗的钱包金额为可退金额减去可用金额
							voucherInfoList.get(i).setFalseRechargeCousumMoney(voucherInfoList.get(i).getReturnMoney().subtract(blanceMoney));
							//添加单笔的钱包消耗金额和可退款金额
							if(blanceMoney.doubleValue() != 0){
								newVoucherList.add(voucherInfoList.get(i));
							}
							break;
						}
					}
					//恢复原来的顺序
					Collections.reverse(newVoucherList);
					return newVoucherList;
				}else {
					return newVoucherList;
				}
			}
			// Numbers the rows from 1 and attaches a checkbox listener to each before setAll. An
			// empty or null result leaves the table as it was.
			protected void finished(List<ErpVoucherInfo> voucherList) {
				if (null != voucherList && voucherList.size() > 0) {
					int i = 0;
					for (final ErpVoucherInfo bean : voucherList) {
						i++;
						//添加行序号
						bean.setRowNum(i);
						//设置监听，设置选中时候更新表格 
						bean.checkedProperty().addListener(new ChangeListener(){
				             @Override 
				             public void changed(ObservableValue observable, Object oldValue,Object newValue) {
				            	 int count = 0;
				            	 int allCount = 0;
				            	 double returnMoney = 0;
				            	 double convertMoney = 0;
				                 for (ErpVoucherInfo c : erpvoucherList) {
									if (c.getChecked()) {
										count++;
										// Each refundable amount is added to a double running
										// total through a fresh BigDecimal.
										returnMoney = c.getFalseReturnMoney().add(new BigDecimal(returnMoney)).doubleValue();
										 if("1".equals(c.getVoucherStatus()) 
												 || "2".equals(c.getVoucherStatus())
												 || "3".equals(c.getVoucherStatus())){
		    					 				// The converted total is rounded to 2 places after
		    					 				// each row is added.
		    					 				convertMoney = c.getVoucherMoney().multiply(c.getFalseReturnMoney().divide(c.getRechargeMoney(),4,BigDecimal.ROUND_HALF_UP))
		    					 						.add(new BigDecimal(convertMoney))
		    					 						.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
										 }
									}
									allCount++;
								}
								selectedCount.setText("已选中充值记录数：" + String.valueOf(count) + "; " +  "已选中可退金额：" + String.valueOf(returnMoney));
				                 if(count>0){
				                	 // Setting remainMoney first fires its own listener, which may
				                	 // set money; the next line then overwrites money with this
				                	 // handler's value.
				                	 remainMoney.setValue(returnMoney);
				                	 money.setValue(returnMoney - convertMoney);
				                	 convertRemark.setText("VIP代金劵已激活，折算VIP代金劵金额"+convertMoney+"，建议退费"+money.getValue()+"，  【单笔激活代金劵金额*（单笔要求退费/单笔充值金额）】");
				                 }
							 if(count!=allCount){
				            		//当取消一个复选框，全选框要取消
				            		checkAll.setSelected(false);
				            	}else if(count == allCount){
				            		//当全部复选框都选择了，全选框也要选中
				            		checkAll.setSelected(true);
				            	}
							 // Unticking the last row zeroes both spinners and disables save.
							 if(count == 0){
				            		selectedCount.setText("已选中充值记录数：0; 已选中可退金额：0");
				            		money.setValue(0.0);
				            		remainMoney.setValue(0.0);
				            		convertRemark.setText("VIP代金劵已激活，折算VIP代金劵金额0.00，建议退费0.00，  【单笔激活代金劵金额*（单笔要求退费/单笔充值金额）】");
					               	saveBtn.setDisable(true); 
					        }else{
					        	saveBtn.setDisable(false);
					        }
				             } 
				        });
					}
                	erpvoucherList.setAll(voucherList);		
				}
			}
		});
	}

	/**
	 * 现支付
	 */
	@FXML
	public void handleXianJinAction(ActionEvent event) {
		// Only a selected button changes the method, so a deselect event leaves the last choice in
		// place.
		boolean checked = xianjin.isSelected();
		if (checked) {
			teachMethod = 1;
		}
	}

	/**
	 * 钱包
	 */
	@FXML
	public void handleQianBaoAction(ActionEvent event) {
		boolean checked = qianbao.isSelected();
		if (checked) {
			teachMethod = 2;
		}
	}

	/**
	 * 保存
	 */
	@FXML
	public void handleSaveButtonAction(ActionEvent event) {

		// Checks run in order: both fields filled, actual amount above zero, actual amount within
		// the wallet balance, then user confirmation.
		if (!validationSupport.isInvalid()) {
			if (money.getValue() <= 0) {
				Dialogs.create().styleClass("cross-platform")
						.masthead(null).title("提示")
						.message("实退金额不能小于零!").showWarning();
				return;
			}
			// The actual amount may not exceed the wallet balance; the message says the rest is
			// frozen.
			if (money.getValue() > student.getStudentWallet().getBalance()) {
				Dialogs.create().styleClass("cross-platform")
						.masthead(null).title("提示")
						.message("学员[" + student.getStudentName() + "]账户金额"
								+ student.getStudentWallet().getBalance()
								+",其余为冻结金额,暂时只能退"+student.getStudentWallet().getBalance())
						.showWarning();
				return;
			}
			//是否确定退款
			final Action act = new DialogAction("确定");
			Action action = Dialogs
					.create()
					.styleClass("cross-platform")
					.masthead(null)
					.title("提示")
					.message(
							"确定给学员 " + student.getStudentName() + "  退款"
									+ money.getValue() + "元" + "？")
					.actions(act, new DialogAction("取消")).showConfirm();
			if (act.equals(action)) {
				// Disabled before the request goes out so a second click cannot submit twice;
				// failure paths re-enable it.
				saveBtn.setDisable(true);
				final RefundApplication refundApplication = new RefundApplication();
				final User user = SchoolLauncher.getInstance().getUser();
				List<ErpVoucherInfo> returnList = new ArrayList<ErpVoucherInfo>();
				BigDecimal allReturnMoney = new BigDecimal(0);
            	//申请退费减去所有单笔的金额
            	BigDecimal newMoney = BigDecimal.valueOf(remainMoney.getValue());
            	
             	// Example: actual 140, request 150; A has return 100, status "1", voucher 20; B
             	// has return 80, status "0". A: 140 > 100, so A returns all 100 and the rest is
             	// 150-100+20 = 70. B: 140 is not above 180, so B keeps 80-70 = 10 and adds 70 to
             	// returned, then the loop stops.
             	for (ErpVoucherInfo c : erpvoucherList) {
					if (c.getChecked()) {
						//重新封装到ErpVoucherInfo 
						 ErpVoucherInfo erpVoucherInfo = new ErpVoucherInfo();
		             	 erpVoucherInfo.setManagerId(c.getManagerId());   //经办人id
		            	 erpVoucherInfo.setManagerUuid(c.getManagerUuid());  //经办人uuid	
		            	 erpVoucherInfo.setVoucherId(c.getVoucherId());
		            	 erpVoucherInfo.setUuid(c.getUuid());
		            	 erpVoucherInfo.setVoucherStatus(c.getVoucherStatus());
		            	 erpVoucherInfo.setVoucherMoney(c.getVoucherMoney());
		            	 erpVoucherInfo.setRechargeMoney(c.getRechargeMoney());
		            	 erpVoucherInfo.setRechargeCousumMoney(c.getRechargeCousumMoney());
		            	 erpVoucherInfo.setOldReturnMoney(c.getReturnMoney());
		            	 erpVoucherInfo.setOldReturnedMoney(c.getReturnedMoney());
		            	 erpVoucherInfo.setOldVoucherStatu(c.getVoucherStatus());
		            	 
						//总的可退金额
		            	 allReturnMoney = allReturnMoney.add(c.getReturnMoney());
		            		//实际退款金额大于累计可退金额？
		            		if(BigDecimal.valueOf(money.getValue()).compareTo(allReturnMoney) > 0 ){
		            			//代金劵状态为1、2、3时，代金劵金额要计入
								 if("1".equals(c.getVoucherStatus()) 
										 || "2".equals(c.getVoucherStatus())
										 || "3".equals(c.getVoucherStatus())){
										 newMoney = newMoney.subtract(c.getReturnMoney()).add(c.getVoucherMoney());
								}else{
									newMoney = newMoney.subtract(c.getReturnMoney());
								}
								 // A record covered completely has nothing refundable left, and
								 // its full return is added to returned.
								 erpVoucherInfo.setReturnMoney(new BigDecimal(0));
			            		 erpVoucherInfo.setReturnedMoney(c.getReturnedMoney().add(c.getReturnMoney()));
		            		}else{
		            			if("1".equals(c.getVoucherStatus()) 
										 || "2".equals(c.getVoucherStatus())
										 || "3".equals(c.getVoucherStatus())){
		            				erpVoucherInfo.setReturnMoney(c.getReturnMoney().subtract(newMoney));
				            		erpVoucherInfo.setReturnedMoney(c.getReturnedMoney().add(newMoney));
				            		
		 						}else{
		 							erpVoucherInfo.setReturnMoney(c.getReturnMoney().subtract(newMoney));
				            		erpVoucherInfo.setReturnedMoney(c.getReturnedMoney().add(newMoney));
								}
		            			// The record that takes the rest is added before the break,
		            			// because the add after this block is skipped.
		            			returnList.add(erpVoucherInfo);
		            			break;
		            		}
            					 returnList.add(erpVoucherInfo);
            			}
				}
				
				// The cash branch (1) sends category 0; the wallet branch sends category 1. Both
				// send source 1 and state 0.
				if (teachMethod == 1) {
					refundApplication.setRefundTime(new Date());
					refundApplication.setInputId(user.getUserId());
					refundApplication.setInputName(user.getRealName());
					refundApplication.setMobile(user.getContact());
					refundApplication.setMoney(remainMoney.getValue());
					refundApplication.setReturnMoney(money.getValue());
					refundApplication.setSchool(SchoolLauncher.getInstance().getSchool());
					refundApplication.setStudent(student);
					// The remark records the request and the actual refund and, when the request
					// is higher, the difference as extra revenue.
					String remarks = "申请退费:" + remainMoney.getValue() + "; " + "实际退费:" + money.getValue();
					if(remainMoney.getValue() > money.getValue()){
						// Both amounts pass through BigDecimal.valueOf, so the subtraction is
						// exact on their decimal forms before becoming a double again.
						remarks += "; "+"额外营收:"+(BigDecimal.valueOf(remainMoney.getValue()).subtract(BigDecimal.valueOf(money.getValue())).doubleValue());
					}
					refundApplication.setRemark(remarks);
					//来源
					refundApplication.setSource(1);
					refundApplication.setState(0);
					refundApplication.setErpVoucherInfoList(returnList);
					refundApplication.setCategory(0);
					
					// On SUCCESS with a result, the caller is notified and the dialog closes. On
					// SUCCESS without a result, an error shows and save stays disabled. On FAIL,
					// save is re-enabled.
					ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<RefundApplication>>() {
						protected ExecuteResult<RefundApplication> call() {
							ExecuteResult<RefundApplication> executeResult = httpService.addRefundApplication(refundApplication);
							return executeResult;
						}
						protected void finished(ExecuteResult<RefundApplication> executeResult) {
							if(executeResult.getResultCode() == ResultCode.SUCCESS){
								if(executeResult.getResult() != null){
									//通知调用方更新信息
									showMessage(executeResult.getResultCode());
									dialogActionHandler.okCallback(null);
									closeDialog();
								}else{
									// 提示信息
									Dialogs.create()
											.styleClass("cross-platform")
											.masthead(null)
											.title("警告")
											.message("操作失败，请联系管理员!")
											.showError();
								}
								
							}else if(executeResult.getResultCode() == ResultCode.FAIL){
								saveBtn.setDisable(false);
							}
						}
					});
				}else{ 
					refundApplication.setRefundTime(new Date());
					refundApplication.setInputId(user.getUserId());
					refundApplication.setInputName(user.getRealName());
					refundApplication.setMobile(user.getContact());
					refundApplication.setMoney(remainMoney.getValue());
					refundApplication.setReturnMoney(money.getValue());
					//备注
					String remarks = "申请退费:" + remainMoney.getValue() + "; " + "实际退费:" + money.getValue();
					if(remainMoney.getValue() > money.getValue()){
						remarks += "; "+"额外营收:"+(BigDecimal.valueOf(remainMoney.getValue()).subtract(BigDecimal.valueOf(money.getValue())).doubleValue());
					}
					refundApplication.setRemark(remarks);
					refundApplication.setState(0);
					refundApplication.setSchool(SchoolLauncher.getInstance().getSchool());
					refundApplication.setStudent(student);
					refundApplication.setErpVoucherInfoList(returnList);
					refundApplication.setCategory(1);
					refundApplication.setSource(1);
					
					// The wallet branch closes on any SUCCESS without checking the result. On FAIL
					// it shows an error and re-enables save.
					ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<RefundApplication>>() {
						protected ExecuteResult<RefundApplication> call() {
							ExecuteResult<RefundApplication> executeResult = httpService.addRefundApplication(refundApplication);
							return executeResult;
						}
						protected void finished(ExecuteResult<RefundApplication> executeResult) {
							if(executeResult.getResultCode() == ResultCode.SUCCESS){
								//通知调用方更新信息
								showMessage(executeResult.getResultCode());
								dialogActionHandler.okCallback(null);
								closeDialog();
							}else if(executeResult.getResultCode() == ResultCode.FAIL){
								// 提示信息
								Dialogs.create()
										.styleClass("cross-platform")
										.masthead(null)
										.title("警告")
										.message("操作失败，请联系管理员!")
										.showError();
								saveBtn.setDisable(false);
							}
						}
					});
				}

			}
		}

	}
	
	
	
	@FXML
	public void handleMouseTodayAction(MouseEvent event) {
		ErpVoucherInfo erpVoucherInfo = voucherTable.getSelectionModel().getSelectedItem();
	}
	/**
	 *  全选
	 */
	@FXML
	public void handleCheckAllAction(ActionEvent event) {
		// The new state is read from the box that fired the event and is copied to every row. The
		// totals are then recomputed once here from the final flags.
		boolean checked = ((CheckBox) event.getTarget()).isSelected();
		for(ErpVoucherInfo c : erpvoucherList){
			c.setChecked(checked);
		}
		if(checked){
			//折算vip代金劵金额
			int allCount = 0;
			double returnMoney = 0;
			int count = 0;
            double convertMoney = 0;
            for (ErpVoucherInfo c : erpvoucherList) {
            	if (c.getChecked()) {
					//总的可退金额
            		returnMoney = c.getFalseReturnMoney().add(new BigDecimal(returnMoney)).doubleValue();
					count++;
					//激活代金劵有金额
					 if("1".equals(c.getVoucherStatus()) 
							 || "2".equals(c.getVoucherStatus())
							 || "3".equals(c.getVoucherStatus())){
		 				convertMoney = c.getVoucherMoney().multiply(c.getFalseReturnMoney().divide(c.getRechargeMoney(),4,BigDecimal.ROUND_HALF_UP))
		 						.add(new BigDecimal(convertMoney))
		 						.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
					 }
				}
            	allCount++;
			}
			//已选充值记录数和总的可退金额
			selectedCount.setText("已选中充值记录数：" + String.valueOf(count) + "; " +  "已选中可退金额：" + String.valueOf(returnMoney));
			if(count > 0){
				remainMoney.setValue(returnMoney);
         		//设置实际退款金额
         		money.setValue(returnMoney-convertMoney);
         		//设置产生的vip代金券金额
         		convertRemark.setText("VIP代金劵已激活，折算VIP代金劵金额"+convertMoney+"，建议退费"+money.getValue()+"，  【单笔激活代金劵金额*（单笔要求退费/单笔充值金额）】");
			}
			if(count != allCount){
         		//当取消一个复选框，全选框要取消
         		checkAll.setSelected(false);
         	}else if(count == allCount){
         		//当全部复选框都选择了，全选框也要选中
         		checkAll.setSelected(true);
         	}
			if(count == 0){
         		saveBtn.setDisable(true); 
				}else{
					saveBtn.setDisable(false);
            }
		}else{
			// Unticking everything zeroes both spinners, resets the labels and disables save.
			remainMoney.setValue(0.0);
    		money.setValue(0.0);
			selectedCount.setText("已选中充值记录数：0" + "; " +  "已选中可退金额：0");
			convertRemark.setText("VIP代金劵已激活，折算VIP代金劵金额0.00"+"，建议退费0.00"+"，  【单笔激活代金劵金额*（单笔要求退费/单笔充值金额）】");
			saveBtn.setDisable(true);
		}
	}

	/**
	 * 学员申请退费
	 * @param actionHandler
	 * @param student
	 * @throws IOException
	 */
	public static void showDialog(DialogActionHandler actionHandler, Student student) throws IOException {
		// The FXML is resolved next to this class; load runs initialize, so all fields are
		// injected before setStudentInfo starts loadData.
		FXMLLoader fxmlLoader = new FXMLLoader(RefundMoneyController.class.getResource("RefundMoney.fxml"));
		BorderPane vBox = (BorderPane)fxmlLoader.load();
		RefundMoneyController controller = (RefundMoneyController)fxmlLoader.getController();
		controller.setStudentInfo(student);
		controller.setDialogActionHandler(actionHandler);
		KoalaApplication.showModalMessage(vBox);
	}

	/**
	 * The same as above, but the student is looked up from the account before loading.
	 */
	public static void showDialog(DialogActionHandler actionHandler, StudentAccount studentAccount) throws IOException {
		FXMLLoader fxmlLoader = new FXMLLoader(RefundMoneyController.class.getResource("RefundMoney.fxml"));
		BorderPane vBox = (BorderPane)fxmlLoader.load();
		RefundMoneyController controller = (RefundMoneyController)fxmlLoader.getController();
		controller.setStudentAccount(studentAccount);
		controller.setDialogActionHandler(actionHandler);
		KoalaApplication.showModalMessage(vBox);
	}
	/**
	 * 初始化学员信息
	 *
	 * @param stu
	 */
	public void setStudentInfo(Student stu) {
		this.student = stu;
		// Appends the student's name to the title text set in the FXML.
		this.title.setText(this.title.getText() + "（" + student.getStudentName() + "）");
		loadData(student.getStudentUuid(),SchoolLauncher.getInstance().getSchool().getUuid());
	}

	public void setStudentAccount(StudentAccount studentAccount) {
		// The student is fetched by id synchronously on the calling thread, before loadData starts
		// its background task.
		Student student = RestFactory.getInstance().getHttpService().getStudenByStudentId(studentAccount.getStudent().getStudentId());
		this.student = student;
		this.title.setText(this.title.getText() + "（" + student.getStudentName() + "）");
		loadData(this.student.getStudentUuid(),SchoolLauncher.getInstance().getSchool().getUuid());  //初始化数据
	} 
}
