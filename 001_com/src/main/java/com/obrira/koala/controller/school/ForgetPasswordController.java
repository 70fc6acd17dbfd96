/*
 * Two-step flow on one form. The code button asks the server for a code and keeps the reply; the
 * save button checks the typed code against it, checks the new password and sends it. setUser must
 * run before either button, since both read the user. setDialogActionHandler must run before a
 * save succeeds.
 */
package com.obrira.koala.controller.school;

import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.entity.User;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

/**
 * Forgotten password: a verification code is sent to the user's phone (contact); with the right
 * code a new password is set, and the handler then leads back to the login.
 */
public class ForgetPasswordController implements Initializable {

    /**
     * Empty-field validators for the code and both password fields. The save handler stops while
     * any of them is empty.
     */
    private ValidationSupport validationSupport = new ValidationSupport();

    @FXML
    private Label          userName; //用户名

    @FXML
    private Label          contact; //手机号

    @FXML
    private TextField      code; //验证码

    @FXML
    private Button         codeBtn; //获取验证码

    @FXML
    private PasswordField  newPassword; //新密码

    @FXML
    private PasswordField  repeatPassword; //确认新密码

    /**
     * Supplies the name and phone shown on the form, and the name sent with the new password.
     */
    private User user;

    /**
     * 服务器发出的验证码
     */
    private String verificationCode;

    /**
     * Receives the user once the password has been changed.
     */
    protected DialogActionHandler<User> dialogActionHandler;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        validationSupport.registerValidator(code, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(newPassword, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(repeatPassword, Validator.createEmptyValidator("必填项"));
    }

    /**
     * Fills both labels at once. A null user throws here.
     */
    public void setUser(User user) {
        this.user = user;
        userName.setText(user.getUserName());
        contact.setText(user.getContact());
    }

    public void setDialogActionHandler(DialogActionHandler<User> dialogActionHandler) {
        this.dialogActionHandler = dialogActionHandler;
    }

    /**
     * 获取验证码：发送到用户的手机号
     * @param event
     */
    @FXML
    public void handleCodeButtonAction(ActionEvent event) {
        // call returns what the server sends, and finished stores it and shows where the code
        // went. Pressing again replaces the stored code with the newest one.
        ExecutorsUtils.getInstance().execute(new FxTask<String>() {
            @Override
            protected String call() {
                return httpService.getVerificationCode(user.getContact());
            }

            @Override
            protected void finished(String result) {
                // Held only in this controller. Until a code arrives the field is null, so any
                // typed code fails the check in the save handler.
                verificationCode = result;
                Dialogs.create()
                       .styleClass("cross-platform")
                       .masthead(null)
                       .title("提示")
                       .message("验证码已发送到" + user.getContact())
                       .showInformation();
            }
        });
    }

    /**
     * 保存新密码
     * @param event
     */
    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        // Returns without a dialog, since the style-class decorations already mark the empty
        // fields.
        if (validationSupport.isInvalid()) {
            return;
        }
        // Exact, case-sensitive comparison, so spaces around the typed code make it fail.
        if (!code.getText().equals(verificationCode)) {
            Dialogs.create().styleClass("cross-platform").masthead(null)
                    .title("提示").message("验证码不正确!").showError();
            return;
        }
        // Same rule as UpdatePasswordController.
        Pattern p = Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,20}$");
        // Final so the task below can capture it.
        final String str = newPassword.getText();
        // The lookaheads forbid strings of only digits or only letters, and the class allows 8 to
        // 20 ASCII letters and digits. "abcd1234" passes; "12345678" and "abc_1234" fail.
        if (!p.matcher(str).matches()) {
            Dialogs.create().styleClass("cross-platform").masthead(null)
                    .title("提示").message("密码为8~20位的字母数字组合，请重新输入!")
                    .showError();
            return;
        }
        // Checked after the pattern, so a password that breaks the pattern is reported first even
        // when the repeat also differs.
        if (!repeatPassword.getText().equals(str)) {
            Dialogs.create().styleClass("cross-platform").masthead(null)
                    .title("提示").message("两次新密码不一致!").showError();
            return;
        }
        ExecutorsUtils.getInstance().execute(new FxTask<Boolean>() {
            @Override
            protected Boolean call() {
                // The account is picked by user name, not by phone.
                return httpService.appUpdateUserPassword(user.getUserName(), str);
            }

            @Override
            protected void finished(Boolean result) {
                // Boolean.TRUE.equals treats a null result as failure without unboxing it.
                if (Boolean.TRUE.equals(result)) {
                    Dialogs.create().styleClass("cross-platform").masthead(null)
                            .title("提示").message("密码已修改，请重新登录").showInformation();
                    // Runs after the information dialog. The handler takes over from here.
                    dialogActionHandler.okCallback(user);
                } else {
                    Dialogs.create().styleClass("cross-platform").masthead(null)
                            .title("提示").message("修改密码失败!").showError();
                }
            }
        });
    }

    /**
     * 返回登录
     * @param event
     */
    @FXML
    public void goLogin(ActionEvent event) {
        // Leaves without saving, and any code already requested goes unused.
        SchoolLauncher.getInstance().backLogin();
    }

}
