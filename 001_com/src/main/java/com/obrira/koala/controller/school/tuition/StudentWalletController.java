/*
 * Drives a paged wallet screen with two modes: student accounts (accountMethod 0) and class
 * accounts (1). The toggle buttons call isVisible, which switches the mode, the visible columns
 * and the button states, then reload page 0. loadData builds a query from the name and code
 * filters, the school and the time-method choice, and fetches a page through an FxTask. Its
 * finished step updates the totals and the pager, and flattens each raw map row into a
 * StudentAccount. Each row's operate cell opens detail dialogs for that row's Student. The toolbar
 * actions work on the selected row and reload after their dialog's OK.
 */
package com.obrira.koala.controller.school.tuition;

import com.obrira.core.page.ConsumePageResulet;
import com.obrira.core.util.NumberFormatUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.controller.school.student.AddChargeController;
import com.obrira.koala.controller.school.student.RefundMoneyController;
import com.obrira.koala.controller.school.student.StudentConsumeDetailController;
import com.obrira.koala.controller.school.student.TransferAccountsController;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.meta.QueryMethodEnum;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.query.StudentAccountQuery;
import com.obrira.koala.util.Constant;
import com.obrira.koala.vo.StudentAccount;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.controlsfx.dialog.Dialogs;

public class StudentWalletController implements Initializable {

	@FXML private CustomPagination pagination;
	//输入框
	@FXML TextField studentCodeTextField;//学员号
	@FXML private Button addChargeAction;//添加充值
	@FXML private Button refundChargeAction;//退款
	@FXML private Button transferAccountsAction;//转账
	@FXML TextField studentNameTextField;//学员名称
	@FXML private TableView<StudentAccount> studentAccountTable;
	@FXML private TableColumn operateColumn;
	@FXML private Label rechargeMoney;//充值总额
	@FXML private Label returnsMoney;//返款总额
	@FXML private Label remainMoney;//剩余总额
	@FXML private Label returnsMoneyLable;//退费总额
	@FXML private TableColumn classColumn;//班级名称
	@FXML private TableColumn studentMoney1;//学员账号明细显示
	@FXML private TableColumn studentMoney2;//学员账号明细显示
	@FXML private TableColumn studentMoney3;//学员账号明细显示
	@FXML private TableColumn studentMoney4;//学员账号明细显示
	@FXML private TableColumn classMoney1;//班级账号明细显示
	@FXML private TableColumn classMoney2;//班级账号明细显示
	@FXML private TableColumn classMoney3;//班级账号明细显示
	@FXML private TableColumn classMoney4;//班级账号明细显示
	@FXML private TableColumn classMoney5;//班级账号明细显示
	@FXML private ToggleButton studentAccount;//学员账号
	@FXML private ToggleButton classAccount;//班级账号
	@FXML private ComboBox<QueryMethodEnum> timeMethodQuery;

	/**
	 * Mode flag: 0 means student accounts, 1 means class accounts. Only isVisible assigns it.
	 * loadData, the row links and handleAddChargeAction read it.
	 */
	Integer  accountMethod=0;
	private ObservableList<StudentAccount> studentAccounts = FXCollections.observableArrayList();

	
	//初始化方法
	public void initialize(URL location, ResourceBundle resources) {
		// Putting both toggles in one group makes them mutually exclusive. Student mode is
		// selected first, which matches accountMethod 0.
		final ToggleGroup toggleGroup = new ToggleGroup();
		studentAccount.setToggleGroup(toggleGroup);
		studentAccount.setSelected(true);
		classAccount.setToggleGroup(toggleGroup);
		timeMethodQuery.getItems().setAll(QueryMethodEnum.values());
		// Preselects the first enum constant so loadData finds a selection on the very first load.
		timeMethodQuery.getSelectionModel().select(0);
		
		// Only the first instance under this class name is registered; a later instance does not
		// replace it.
		if (!KoalaApplication.controllers.containsKey(this.getClass().getName())) {
			KoalaApplication.controllers.put(this.getClass().getName(), this);
		}
		studentAccount.setStyle("-fx-base: #FFE5B4;");
		// The table is bound once. The page-index listener below calls loadData on every index
		// change, so setting the index also triggers a load.
		studentAccountTable.setItems(studentAccounts);
		//绑定翻页
		pagination.currentPageIndexProperty().addListener((ChangeListener) (observable, oldValue, newValue) ->
		loadData(((Number) newValue).intValue()));

		//操作
		operateColumn.setCellFactory(new Callback<TableColumn<StudentAccount, String> , TableCell<StudentAccount, String>>() {
			public TableCell<StudentAccount, String> call(TableColumn<StudentAccount, String> param) {
				TableCell<StudentAccount, String> tableCell = new TableCell<StudentAccount, String>() {
					// The cell's item is the row's studentClassUuid. It is used to find the
					// matching StudentAccount and then its Student.
					protected void updateItem(String studentClassUuid, boolean empty) {
						super.updateItem(studentClassUuid, empty);
						if (empty) {
							setText(null);
							setGraphic(null);
						} else{
							setGraphic(null);
							if (studentClassUuid != null) {
								HBox box = new HBox();
								box.setSpacing(10);
								box.setPadding(new Insets(00, 8, 00, 8));
								box.setAlignment(Pos.CENTER);
								// Takes the first account in the current page with an equal uuid.
								// Uuids are "studentId" in student mode and "studentId_classId" in
								// class mode, for example "12_5", so rows stay distinct within one
								// page.
								final Student student = studentAccounts.stream().filter(studentAccount -> studentAccount.getStudentClassUuid().equals(studentClassUuid)).findFirst().get().getStudent();
								Hyperlink studyLink = new Hyperlink("账户明细");
								studyLink.getStyleClass().add("orange-button0");
								KoalaApplication.floatShowTooptip(studyLink);
								studyLink.setOnAction((event) ->{
									// The lambda reads the accountMethod field when the link is
									// clicked, not when the cell was built.
									StudentWalletDetailController.showDialog(student,accountMethod);
								});
								Hyperlink  consumeLink = new Hyperlink("课耗明细");
								KoalaApplication.floatShowTooptip(consumeLink);
								consumeLink.setOnAction((event) ->{
									StudentConsumeDetailController.showDialog(student,accountMethod);
								});
								//其他费用
								Hyperlink  otherLink = new Hyperlink("其他费用");
								KoalaApplication.floatShowTooptip(otherLink);
								otherLink.setOnAction((event) ->{
									StudentOtherDetailController.showDialog(student,accountMethod);
								});
								box.getChildren().addAll(new Node[] { studyLink,consumeLink});
								//班级账号没有其他费用明细
								if(accountMethod==0){
									box.getChildren().addAll(new Node[] { otherLink});
								}
								// The toolbar buttons are hidden for the educational role here,
								// during cell rendering. They stay visible until at least one
								// non-empty row has been drawn.
								if (Constant.APP_ROLE_EDUCATIONAL.equals(SchoolLauncher.getRole().getRoleCode())) {
									addChargeAction.setVisible(false);
									refundChargeAction.setVisible(false);
									transferAccountsAction.setVisible(false);
								}
								setGraphic(box);
							}
						}
					}
				};
				return tableCell;
			}
		});
		loadData(0);
	}

	/**
	 * pageIndex is zero-based and the request is one-based with 30 rows per page, so pager index 2
	 * asks for page 3.
	 */
	public void loadData(int pageIndex) {
		//翻页请求

		final StudentAccountQuery<StudentAccount> pageRequest = new StudentAccountQuery<StudentAccount>(pageIndex + 1, 30);
		// Captures the mode at request time. finished drops the result if the user switched modes
		// meanwhile, so a slow student-mode reply cannot fill class-mode columns.
		final int requestMethod = accountMethod;
		ExecutorsUtils.getInstance().execute(new FxTask<ConsumePageResulet<StudentAccount>>() {
			@Override
			protected ConsumePageResulet<StudentAccount> call() {
				// Reads the filter controls inside call. A label of "更新时间" sends timeMethod 1 and
				// any other choice sends 0.
				final QueryMethodEnum queryMethod = timeMethodQuery.getSelectionModel().getSelectedItem();
				//学员名称
				String studentName = studentNameTextField.getText();
				// Blank or whitespace-only filters are left out of the query. Otherwise the
				// untrimmed text is sent, so " Li " goes out as " Li ".
				if (studentName.trim().length() > 0) {
					pageRequest.setStudentName(studentName);
				}
				//学员代码
				String studentCode = studentCodeTextField.getText();
				if (studentCode.trim().length() > 0) {
					pageRequest.setStudentCode(studentCode);
				}
				final int schooldId = SchoolLauncher.getInstance().getSchool().getSchoolId();
				pageRequest.setSchoolId(schooldId);
				pageRequest.setAccountMethod(requestMethod);
				if(!"更新时间".equals(queryMethod.getLabel())){
					pageRequest.setTimeMethod(0);
				}else{
					pageRequest.setTimeMethod(1);
				}
				return httpService.pagedStudentWallet(pageRequest);
			}

			@Override
			protected void finished(ConsumePageResulet<StudentAccount> classroomPageResult) {
				if (requestMethod != accountMethod) {
					return;
				}
				// The page count is derived from the request's page size of 30.
				pagination.setCurrentPageCount(classroomPageResult.getPageCount(pageRequest.getPageSize()),classroomPageResult.getTotalElements());
				//充值总额
				rechargeMoney.setText(NumberFormatUtils.FORMAT_TWOPOINT.format(classroomPageResult.getAmountMoney()));
				//返款总额
				returnsMoney.setText(NumberFormatUtils.FORMAT_TWOPOINT.format(Math.abs(classroomPageResult.getRefundMoney())));
				//剩余总额
				remainMoney.setText(NumberFormatUtils.FORMAT_TWOPOINT.format(classroomPageResult.getRemainMoney()));
				List<StudentAccount> studentAccountList = new ArrayList<>();
				@SuppressWarnings("unchecked")
				final List<Map<String, Object>> resultList = classroomPageResult.getContent();
				for (int i = 0; i < resultList.size(); i++) {
					StudentAccount studentAccount = new StudentAccount();
					Map<String, Object> obj = resultList.get(i);
					Map<String, Object> studentMap = null;
					Map<String, Object> studentWalletMap = null;
					// The row layout depends on the mode. Student rows nest "student" with a
					// "studentWallet" map, while class rows nest "studentClass" with a
					// "teachClass" map. The stale-mode check above makes accountMethod equal to
					// the request's mode here.
					if(accountMethod==0){
						studentMap = (Map<String, Object>) obj.get("student");
						studentWalletMap = (Map<String, Object>) studentMap.get("studentWallet");
					}else{
						studentMap = (Map<String, Object>) obj.get("studentClass");
					}
					final Student student = new Student();
					// The id is parsed as a double and then truncated, so text such as "12.0"
					// yields 12.
					student.setStudentId((int) Double.parseDouble(studentMap.get("studentId").toString()));
					if (studentMap.get("studentCode") != null) {
						student.setStudentCode(studentMap.get("studentCode").toString());
					}
					if (studentMap.get("studentName") != null) {
						student.setStudentName(studentMap.get("studentName").toString());
					}
					if(accountMethod==0){
						// Wallet amounts are read without null checks, so these keys must be
						// present. The refund is stored as an absolute value, matching the total
						// label.
						studentAccount.setBalanceMoney(Double.parseDouble(studentWalletMap.get("balance").toString()));//结存余额
						studentAccount.setRefundMoney(Math.abs(Double.parseDouble(studentWalletMap.get("refundMoney").toString())));//退费总额

						studentAccount.setAmountMoney(Double.parseDouble(studentWalletMap.get("amountMoney").toString()));//充值总额
						// availableMoney comes from the outer row, not from the wallet map.
						studentAccount.setAvailableMoney(Double.parseDouble(obj.get("availableMoney").toString()));
						StringBuffer uuid = new StringBuffer();
						uuid.append(studentMap.get("studentId").toString());
						// In student mode the uuid is the raw studentId text alone.
						studentAccount.setStudentClassUuid(uuid.toString());
					}else{
						Map<String, Object> tClass = (Map<String, Object>) studentMap.get("teachClass");
						studentAccount.setBalanceMoney(Double.parseDouble(studentMap.get("balance").toString()));
						studentAccount.setRefundMoney(Math.abs(Double.parseDouble(studentMap.get("refundMoney").toString())));
						
						studentAccount.setAmountMoney(Double.parseDouble(studentMap.get("amountMoney").toString()));
						studentAccount.setTransferMoney(Double.parseDouble(studentMap.get("transferMoney").toString()));
						studentAccount.setUnconsumedMoney(Double.parseDouble(studentMap.get("unconsumedMoney").toString()));
						studentAccount.setStudentClassName(tClass.get("className").toString());
						// classId goes through Double for the same decimal-text reason as
						// studentId. Its int value is stored on both the account and the Student.
						Double classId = Double.parseDouble(tClass.get("classId").toString());
						studentAccount.setStudentClassId(classId.intValue());
						StringBuffer uuid = new StringBuffer();
						uuid.append(studentMap.get("studentId").toString());
						uuid.append("_");
						uuid.append(tClass.get("classId").toString());
						// The uuid joins the raw studentId and classId texts with "_". The operate
						// cell builds its lookup from the same field, so both sides always match.
						studentAccount.setStudentClassUuid(uuid.toString());
						student.setClassId(classId.intValue());
						student.setClassName(tClass.get("className").toString());
						
					}
					studentAccount.setStudent(student);
					studentAccountList.add(studentAccount);
				}
				// Replaces every row in one change, which re-renders the operate cells against the
				// new list.
				studentAccounts.setAll(studentAccountList);
			}

			@Override
			protected void failed() {
				// On failure any modal message is hidden before the warning, so the warning is not
				// stuck behind a dialog.
				KoalaApplication.hideModalMessage();
				Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("数据加载失败!").showWarning();
			}
		});
	}

	@FXML
	public void handleRefreshButtonAction(ActionEvent event) {
		// Reloads the current page with whatever filters are typed in now.
		loadData(pagination.getCurrentPageIndex());
	}
	@FXML
	public void handleMouseAction(MouseEvent event) {

		if (event.getButton() == MouseButton.SECONDARY) {

		}
	}
	@FXML
	public void handleQueryButtonAction(ActionEvent event) {
		// Resets the pager first. If the index was not already 0, the page-index listener also
		// runs loadData(0).
		pagination.setCurrentPageIndex(0);
		loadData(0);
	}

	@FXML
	public void handleQueryKeyAction(KeyEvent event) {
		// Enter in a filter field acts like the query button.
		if (event.getCode() == KeyCode.ENTER) {
			pagination.setCurrentPageIndex(0);
			loadData(0);
		}
	}
	//充值记录
	@FXML
	public void handleAddChargeAction(ActionEvent event) throws IOException {
		StudentAccount studentAccount = studentAccountTable.getSelectionModel().getSelectedItem();
		if (studentAccount != null) {
			// Fetches the full Student through RestFactory on the calling thread before opening
			// the dialog. The class id and name are copied from the row, which sets them only in
			// class mode.
			Student student  = RestFactory.getInstance().getHttpService().getStudenByStudentId(studentAccount.getStudent().getStudentId());
			student.setClassId(studentAccount.getStudentClassId());
			student.setClassName(studentAccount.getStudentClassName());
			AddChargeController.showDialog(student,accountMethod,new DialogActionHandler<ChargeRecord>() {
				@Override
				public void okCallback(ChargeRecord o) {
					// On OK the current page is reloaded so the new totals show.
					loadData(pagination.getCurrentPageIndex());
				}
			});
		} else {
			Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择需要充值的数据!").showWarning();
		}
	}
	//转账账号
	@FXML
	public void handleTransferAccountsAction(ActionEvent event) throws IOException {
		StudentAccount studentAccount = studentAccountTable.getSelectionModel().getSelectedItem();
		if (studentAccount != null) {
			TransferAccountsController.showDialog(new DialogActionHandler<StudentAccount>() {
				@Override
				public void okCallback(StudentAccount o) {
					loadData(pagination.getCurrentPageIndex());
				}
				}, studentAccount);

		} else {
			Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择需要转账的数据!").showWarning();
		}
	}
	//退款
	@FXML
	public void handleRefundChargeAction(ActionEvent event) throws IOException {
		StudentAccount studentAccount = studentAccountTable.getSelectionModel().getSelectedItem();
		if (studentAccount != null) {
			 RefundMoneyController.showDialog(new DialogActionHandler<StudentAccount>() {
					@Override
					public void okCallback(StudentAccount o) {
						// After a refund, page index 0 is reloaded while the pager index is left
						// as it is.
						loadData(0);
					}
					}, studentAccount);
		} else {
			Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择需要退费的数据!").showWarning();
		}
	}
	//透支设置
	@FXML
	public void handleSetOverDraftAction(ActionEvent event) throws IOException {
		StudentAccount studentAccount = studentAccountTable.getSelectionModel().getSelectedItem();
		if (studentAccount != null) {
			// Passes the lightweight Student built in loadData, which carries only its id, code,
			// name and, in class mode, class fields.
			handleSetOverDraftAction(event, studentAccount.getStudent());
		} else {
			Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择需要修改的学员!").showWarning();
		}
	}
	@FXML
	public void handleSetOverDraftAction(ActionEvent event, Student student) throws IOException {
		if (student != null) {
			// The dialog FXML is resolved next to SetOverDraftController. OK reloads page 0 and
			// the dialog is shown modally.
			FXMLLoader fxmlLoader = new FXMLLoader(SetOverDraftController.class.getResource("SetOverDraft.fxml"));
			BorderPane vBox = (BorderPane) fxmlLoader.load();
			SetOverDraftController controller = (SetOverDraftController) fxmlLoader.getController();
			controller.setStudentInfo(student);
			controller.setDialogActionHandler(new DialogActionHandler<StudentAccount>() {
				@Override
				public void okCallback(StudentAccount o) {
					loadData(0);
				}
			});

			KoalaApplication.showModalMessage(vBox);
		} else {
			Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择需要充值的数据!").showWarning();
		}
	}
	//学员账号
	@FXML public void selectStudentAccountButtonAction(ActionEvent event){
		// isVisible sets accountMethod before loadData snapshots it, so this order matters.
		isVisible(false);
		loadData(0);
	}
	//班级账号
	@FXML
	public void selectClassAccountButtonAction(ActionEvent event) {
		isVisible(true);
		loadData(0);
	}
	//显示隐藏
	private void isVisible(boolean flag){
		studentMoney1.setVisible(!flag);
		studentMoney2.setVisible(!flag);
		studentMoney3.setVisible(!flag);
		studentMoney4.setVisible(!flag);
		returnsMoneyLable.setText(flag?"未消耗总额：":"退费总额：");

		classColumn.setVisible(flag);
		classMoney1.setVisible(flag);
		classMoney2.setVisible(flag);
		classMoney3.setVisible(flag);
		classMoney4.setVisible(flag);
		classMoney5.setVisible(flag);
		transferAccountsAction.setDisable(flag);
		refundChargeAction.setDisable(flag); 
		if(flag){
			accountMethod=1;
			studentAccount.setStyle("-fx-base: #E4E4E4;");
			classAccount.setStyle("-fx-base: #FFE5B4;");
		}else{
			accountMethod=0;
			studentAccount.setStyle("-fx-base: #FFE5B4;");
			classAccount.setStyle("-fx-base: #E4E4E4;");
		}
	}
}
