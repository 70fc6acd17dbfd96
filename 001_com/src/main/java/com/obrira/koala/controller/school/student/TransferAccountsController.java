/*
 * A modal dialog that moves cash from one student's account to another student's account.
 * showDialog loads the FXML and then calls setStudentInfo to store the paying account. Loading
 * runs initialize, which starts the first search through loadData. Clicking a row in the table
 * picks the receiving account. handleMouseAction and the spinner listener both route through
 * moneyChangedAction, which turns the save button on only for an amount above zero that the
 * payer's balance covers. Saving asks for confirmation, then sends a transfer-out record and a
 * transfer-in record together in one request, and on success calls the handler's okCallback and
 * closes.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.vo.ChargeType;
import com.obrira.koala.vo.StudentAccount;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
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
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;

public class TransferAccountsController extends DialogController implements Initializable {

    @FXML
    private TableView<StudentAccount> transferAccountsTable;

    @FXML
    TextField studentNameTextField;

    @FXML
    private Label title;

    @FXML
    private Label studentName1;

    @FXML
    private Label studentName2;

    @FXML
    private Label moneyNews;

    @FXML
    private Label studentMoneyLable;

    @FXML
    private Label moneyLabel;

    @FXML
    private DoubleSpinner money;

    @FXML
    private Button saveBtn;

    @FXML
    private TableColumn checkBoxColumn;

    /**
     * The paying account. It is set by setStudentInfo after FXML loading, and moneyChangedAction,
     * handleMouseAction and loadData's finished step all read its balance.
     */
    private StudentAccount studentAccount;

    /**
     * Table data for listing all student account insofar.
     */
    private ObservableList<StudentAccount> studentAccounts = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The table is bound to the observable list once, so later searches only replace the list
        // contents with setAll.
        transferAccountsTable.setItems(studentAccounts);

        // The amount row stays hidden and save stays disabled until a valid receiving student is
        // clicked.
        moneyLabel.setVisible(false);
        money.setVisible(false);
        saveBtn.setDisable(true);

        // Every spinner change is checked again against the payer's balance, so save follows the
        // amount as it is typed.
        money.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                moneyChangedAction(newValue);
            }
        });

        // The first search uses whatever the name field holds at this point, so it lists the
        // school's accounts before any filter is entered.
        loadData(0);
    }

    /**
     * 点击确定按钮，进行转账提交
     *
     * @param event
     */
    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        // Only this confirm action is compared against the dialog's answer, so cancel or closing
        // the dialog changes nothing.
        final Action act = new DialogAction("确定");
        Action action = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("确定给学员 " + studentAccount.getStudent().getStudentName() + "  转账至 " + studentName2.getText() + " " + money.getValue() + "元" + "？").actions(act, new DialogAction("取消")).showConfirm();

        if (act.equals(action)) {
            // Save is disabled before the request starts, so a second click cannot submit the
            // transfer twice while it runs.
            saveBtn.setDisable(true);
            //转出
            final ChargeRecord chargeRecord = new ChargeRecord();
            chargeRecord.setStudent(studentAccount.getStudent());
            chargeRecord.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
            chargeRecord.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
            chargeRecord.setMoney(money.getValue());
            chargeRecord.setType(ChargeType.TRANSFEROUT);
            // 查出收款方
            final StudentAccount studentAccount2 = transferAccountsTable.getSelectionModel().getSelectedItem();
            // 转入
            final ChargeRecord chargeRecord2 = new ChargeRecord();
            // The receiver is the table selection read at confirm time. Both records carry the
            // same amount and the same logged-in operator.
            chargeRecord2.setStudent(studentAccount2.getStudent());
            chargeRecord2.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
            chargeRecord2.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
            chargeRecord2.setMoney(money.getValue());
            chargeRecord2.setType(ChargeType.TRANSFERIN);
            ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<ChargeRecord>>() {
                @Override
                protected ExecuteResult<ChargeRecord> call() {
                    // The out record goes first and the in record second, and both go in one list
                    // so the service receives the whole transfer in a single call.
                    List<ChargeRecord> recordList = new ArrayList<>();
                    recordList.add(chargeRecord);
                    recordList.add(chargeRecord2);
                    return httpService.addTransferAccountsCharge(recordList);
                }

                @Override
                protected void finished(ExecuteResult<ChargeRecord> executeResult) {
                    // SUCCESS with a result reports it and closes the dialog. SUCCESS with a null
                    // result shows an error dialog and leaves save disabled. FAIL re-enables save
                    // for a retry, and any other code leaves save disabled.
                    if (executeResult.getResultCode() == ResultCode.SUCCESS) {
                        if (executeResult.getResult() != null) {
                            showMessage(executeResult.getResultCode());
                            dialogActionHandler.okCallback(null);
                            closeDialog();
                        } else {
                            Dialogs.create().styleClass("cross-platform").masthead(null).title("警告").message("操作失败，请联系管理员!").showError();
                        }
                    } else if (executeResult.getResultCode() == ResultCode.FAIL) {
                        saveBtn.setDisable(false);
                    }
                }
            });
        }
    }

    @FXML

    public void handleQueryButtonAction(ActionEvent event) {
        loadData(0);
    }

    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            loadData(0);
        }
    }

    @FXML
    public void handleMouseAction(MouseEvent event) {
        StudentAccount studentAccount2 = transferAccountsTable.getSelectionModel().getSelectedItem();
        if (studentAccount2 != null) {
            // Choosing the payer's own row hides the amount and clears the receiver name. Passing
            // 0.0 to moneyChangedAction then forces save off.
            if (studentAccount.getStudent().getStudentId() == studentAccount2.getStudent().getStudentId()) {
                moneyNews.setText("不能转账给自己！");
                moneyLabel.setVisible(false);
                money.setVisible(false);
                moneyChangedAction(new Double(0.0));
                studentName2.setText("");
            } else {
                studentName2.setText(studentAccount2.getStudent().getStudentName());
                // With a positive balance the current spinner value is re-validated right away, so
                // a valid amount left over from an earlier pick turns save back on.
                if (studentAccount.getBalanceMoney() > 0) {
                    moneyLabel.setVisible(true);
                    money.setVisible(true);
                    moneyNews.setText("");
                    moneyChangedAction(money.getValue());
                } else {
                    moneyLabel.setVisible(false);
                    money.setVisible(false);
                    moneyChangedAction(new Double(0.0));
                    moneyNews.setText("账户现金余额不足！");
                }
            }
        }
    }

    /**
     * Save is enabled only when 0 < value <= balance. For example, with a balance of 100, an
     * amount of 100 enables save and an amount of 150 disables it and shows the low-balance text.
     * A value of 0 disables save without changing the message.
     */
    private void moneyChangedAction(Double newValue) {
        if (newValue > 0 && studentAccount.getBalanceMoney() >= newValue) {
            saveBtn.setDisable(false);
            moneyNews.setText("");
        } else {
            saveBtn.setDisable(true);
            if (studentAccount.getBalanceMoney() < newValue) {
                moneyNews.setText("账户现金余额不足！");
            }
        }
    }

    /**
     * Looks up accounts by the current school and the text in the name field. pageIndex is not
     * read here.
     */
    public void loadData(final int pageIndex) {
        ExecutorsUtils.getInstance().execute(new FxTask<List<StudentAccount>>() {
            @Override
            protected List<StudentAccount> call() {
                int schooldId = SchoolLauncher.getInstance().getSchool().getSchoolId();
                String studentName = studentNameTextField.getText();
                return httpService.getStudentAccountByName(schooldId, studentName);
            }

            @Override
            protected void finished(List<StudentAccount> studentAccountList) {
                // A null result leaves the table and all labels as they were. Otherwise the
                // receiver name and message are cleared and save is turned off, because the
                // previous pick may no longer be in the list.
                if (null != studentAccountList) {
                    studentName2.setText("");
                    moneyNews.setText("");
                    saveBtn.setDisable(true);
                    // This reads studentAccount, so it relies on setStudentInfo having run before
                    // the search finishes.
                    if (studentAccount.getBalanceMoney() <= 0) {
                        moneyNews.setText("账户现金余额不足！");
                    }
                    studentAccounts.setAll(studentAccountList);
                }
            }
        });
    }

    /**
     * Order matters here: load() runs initialize, then the payer and the handler are set, and only
     * then is the dialog shown. An IOException from load reaches the caller.
     */
    public static void showDialog(DialogActionHandler actionHandler, StudentAccount studentAccount) throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(TransferAccountsController.class.getResource("TransferAccounts.fxml"));
        BorderPane vBox = fxmlLoader.load();
        TransferAccountsController controller = (TransferAccountsController) fxmlLoader.getController();
        controller.setStudentInfo(studentAccount);
        controller.setDialogActionHandler(actionHandler);
        KoalaApplication.showModalMessage(vBox);
    }

    /**
     * Stores the payer and fills both payer labels, one with the name and one with the current
     * balance.
     */
    public void setStudentInfo(StudentAccount studentAccount) {
        this.studentAccount = studentAccount;
        String studentName = studentAccount.getStudent().getStudentName();
        studentName1.setText(studentName + "转账至");
        studentMoneyLable.setText(studentName + " 账户现金余额(元)： " + studentAccount.getBalanceMoney());
    }
}
