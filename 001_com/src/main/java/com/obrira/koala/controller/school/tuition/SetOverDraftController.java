/*
 * Runs a modal dialog that sets one student's overdraft limit. setStudentInfo fills the name and
 * code labels and loads the student's wallet in the background, prefilling the spinner and remark
 * from it. The save handler rejects negative values, values above the school cap, remarks over 500
 * characters, a wallet not yet loaded, and a lowered limit while part of the overdraft is in use.
 * After confirmation it writes the new limit into the wallet and sends the update. On a successful
 * non-null result it saves an overdraft record, notifies the dialog handler and closes. student
 * and studentWallet are shared between the loader and the save handler.
 */
package com.obrira.koala.controller.school.tuition;

import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.OverdraftRecord;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentWallet;
import com.obrira.koala.entity.User;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;

import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

/**
 * 设置学员透支额度
 */
public class SetOverDraftController extends DialogController
    implements Initializable {
    /**
     * Holds the required-value check registered in initialize.
     */
    private ValidationSupport validationSupport = new ValidationSupport();
    @FXML
    private Label         studentName;
    @FXML
    private Label         studentCode;
    @FXML
    private TextArea      remark;
    @FXML
    private DoubleSpinner overdraft;
    private Student student;
    /**
     * Stays null until the wallet request from setStudentInfo returns a wallet. The save handler
     * refuses to run while it is null.
     */
    private StudentWallet studentWallet;
    @FXML
    private Button saveBtn;

    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        // Blocks saving while the spinner is empty, through the validator registered in
        // initialize.
        if (validationSupport.isInvalid()) {
            return;
        }

        // Zero passes; only negative limits are rejected.
        if (overdraft.getValue() < 0) {
            Dialogs.create()
                .styleClass("cross-platform")
                .masthead(null)
                .title("提示")
                .message("透支额度必须大于0!")
                .showWarning();

            return;
        }

        // The school cap is compared with its fractional part. With a cap of 1000.5, a limit of 1000.3 passes.
        double overdraftInt = SchoolLauncher.getInstance()
            .getSchool()
            .getOverDraft()
            .doubleValue();
        // A limit equal to the cap is allowed. With a cap of 1000, a limit of 1000 passes and
        // 1000.01 is refused.
        if (overdraft.getValue() > overdraftInt) {
            Dialogs.create()
                .styleClass("cross-platform")
                .masthead(null)
                .title("提示")
                .message("透支额度" + overdraft.getValue() + "大于教学点设置的最大额度" + SchoolLauncher.getInstance()
                    .getSchool()
                    .getOverDraft())
                .showWarning();

            return;
        }

        // Length counts Java chars, so the limit is 500 UTF-16 units. A null remark skips the
        // check.
        if ((remark.getText() != null) && (remark.getText()
            .length() > 500)) {
            Dialogs.create()
                .styleClass("cross-platform")
                .masthead(null)
                .title("提示")
                .message("备注内容不能超过500个字符!")
                .showWarning();

            return;
        }

        if (studentWallet == null) {
            Dialogs.create()
                .styleClass("cross-platform")
                .masthead(null)
                .title("提示")
                .message("学员钱包信息尚未加载，请稍后再试!")
                .showWarning();

            return;
        }

        // Lowering the limit is refused only while part of it is in use. With a limit of 500 and
        // 300 usable, 400 is refused and 600 passes. With 500 usable, 400 passes.
        if ((overdraft.getValue() < studentWallet.getOverdraft())
            && (studentWallet.getOverdraft() > studentWallet.getOverdraftUsable())) {
            Dialogs.create()
                .styleClass("cross-platform")
                .masthead(null)
                .title("提示")
                .message("透支额度有使用过，不可下调，请先填平!")
                .showWarning();

            return;
        }

        Action act = new DialogAction("确定");
        Action action = Dialogs.create()
            .styleClass("cross-platform")
            .masthead(null)
            .title("提示")
            .message("确定给学员 " + student.getStudentName() + " " + overdraft.getValue() + "元的透支额度" + "？")
            .actions(act, new DialogAction("取消"))
            .showConfirm();
        // Cancel or closing the dialog leaves the wallet untouched.
        if (act.equals(action)) {
            // The loaded wallet is changed in place before the request, so these values stay in
            // memory even if the update fails.
            studentWallet.setOverdraft(overdraft.getValue());
            studentWallet.setRemark(remark.getText());

            //封装 透支记录
            final OverdraftRecord overdraftRecord = new OverdraftRecord();
            overdraftRecord.setCreateTime(new Date());
            User user = SchoolLauncher.getInstance()
                .getUser();
            overdraftRecord.setInputId(user.getUserId());
            overdraftRecord.setInputName(user.getRealName());
            // The record takes the new limit now. Its usable and used amounts wait for the
            // server's reply.
            overdraftRecord.setOverdraftLimit(studentWallet.getOverdraft());
            overdraftRecord.setStudentId(student.getStudentId());

            //更改学员 钱包
            ExecutorsUtils.getInstance()
                .execute(new FxTask<ExecuteResult<StudentWallet>>(saveBtn) {

                    @Override
                    protected ExecuteResult<StudentWallet> call() {
                        super.call();
                        ExecuteResult<StudentWallet> result = httpService.updateStudentWallet(studentWallet);
                        return result;
                    }

                    @Override
                    protected void finished(ExecuteResult<StudentWallet> executeResult) {
                        // Codes other than SUCCESS show nothing here and leave the dialog open.
                        if (executeResult.getResultCode() == ResultCode.SUCCESS) {

                            if (executeResult.getResult() != null) {

                                studentWallet = executeResult.getResult();
                                overdraftRecord.setOverdraftUsable(studentWallet.getOverdraftUsable());
                                // The used amount is the limit minus the usable amount. A returned
                                // wallet with limit 500 and 320 usable gives 180.
                                overdraftRecord.setOverdraft(studentWallet.getOverdraft() - studentWallet.getOverdraftUsable());

                                //保存 透支记录
                                RestFactory.getInstance()
                                    .getHttpService()
                                    .saveOrUpdateOverdraftRecord(overdraftRecord);

                                // The record save above runs inside this callback and its result
                                // is not checked. The message, the null callback and the close
                                // follow regardless.
                                showMessage(executeResult.getResultCode());
                                dialogActionHandler.okCallback(null);
                                closeDialog();

                            } else {
                                // A success code without a wallet shows an error and keeps the
                                // dialog open.
                                Dialogs.create()
                                    .styleClass("cross-platform")
                                    .masthead(null)
                                    .title("警告")
                                    .message("操作失败，请联系管理员!")
                                    .showError();
                            }

                        }
                    }
                });

        }

    }

    /**
     * Must run before saving, because it sets student, which the confirm message and the record
     * read.
     */
    public void setStudentInfo(Student stu) {
        student = stu;
        studentName.setText(stu.getStudentName());
        studentCode.setText(stu.getStudentCode());

        ExecutorsUtils.getInstance()
            .execute(new FxTask<StudentWallet>() {

                @Override
                protected StudentWallet call() {
                    StudentWallet studentWallet = httpService.findStudentWalletByStudentId(stu.getStudentId());
                    return studentWallet;
                }

                @Override
                protected void finished(StudentWallet stuW) {
                    // A null wallet leaves the spinner and remark as they were and studentWallet
                    // null, so saving keeps being refused.
                    if (stuW != null) {
                        SetOverDraftController.this.overdraft.setValue(stuW.getOverdraft());
                        SetOverDraftController.this.remark.setText(stuW.getRemark());
                        SetOverDraftController.this.studentWallet = stuW;
                    }
                }
            });
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        remark.setWrapText(true);

        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        // The empty validator keeps validationSupport invalid while the spinner has no value.
        validationSupport.registerValidator(overdraft, Validator.createEmptyValidator("必填项"));
    }
}
