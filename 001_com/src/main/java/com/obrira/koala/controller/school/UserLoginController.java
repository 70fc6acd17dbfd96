/*
 * Login form with two actions that both end in the same handler. A login request or a lookup by
 * user name fetches a User from the server, the controller stamps opType on it, and the handler
 * decides what comes next. Failures stay on this screen as error dialogs. setDialogActionHandler
 * must be called before either request can succeed.
 */
package com.obrira.koala.controller.school;

import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.entity.User;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

/**
 * School login screen. The handler receives the user with opType 1 after a successful login, or
 * with opType 2 when the user asks to reset a forgotten password.
 */
public class UserLoginController implements Initializable {

    /**
     * Holds the empty-field validators for both fields, registered in initialize.
     */
    private ValidationSupport validationSupport = new ValidationSupport();   //实例化验证类

    @FXML
    private TextField      userName; //用户名

    @FXML
    private PasswordField  password; //登录密码

    /**
     * Receives the user on success of either action.
     */
    protected DialogActionHandler<User> dialogActionHandler;

    /**
     * 登录
     * @param event
     */
    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        // Login needs both fields non-empty. Otherwise no request is made.
        if (!validationSupport.isInvalid()) {
            // Both texts are copied into finals before the task is built, so the request uses the
            // values from the moment of the click.
            final String name = userName.getText();
            final String pwd = password.getText();
            ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<User>>() {
                @Override
                protected ExecuteResult<User> call() {
                    return httpService.login(name, pwd);
                }

                @Override
                protected void finished(ExecuteResult<User> executeResult) {
                    // Any other result code shows the same wrong-credentials message.
                    if (executeResult.getResultCode() == ResultCode.SUCCESS) {
                        // The password typed is not kept by the controller. Only the returned user
                        // goes on.
                        User user = executeResult.getResult();
                        // 1: 前往选择角色
                        user.setOpType(1);
                        dialogActionHandler.okCallback(user);
                    } else {
                        Dialogs.create()
                               .styleClass("cross-platform")
                               .masthead(null)
                               .title("提示")
                               .message("用户或密码错误，登录失败，请重新登录")
                               .showError();
                    }
                }
            });
        } else {
            // Marks the empty fields (red border, application.css), even before anything is typed.
            validationSupport.initInitialDecoration();
        }
    }

    /**
     * 忘记密码：按输入的用户名找到用户，前往找回密码
     * @param event
     */
    @FXML
    public void handleForgetPasswordAction(ActionEvent event) {
        // Only the user name matters here. The password field and the validator state are not
        // checked.
        final String name = userName.getText();
        // Its own emptiness check, because the validators also cover the password. A name of only
        // spaces counts as empty.
        if (name == null || name.trim().isEmpty()) {
            Dialogs.create()
                   .styleClass("cross-platform")
                   .masthead(null)
                   .title("提示")
                   .message("请输入用户名")
                   .showError();
            return;
        }
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<User>>() {
            @Override
            protected ExecuteResult<User> call() {
                // Sent trimmed, unlike the login request, which sends the name as typed.
                return httpService.findUserByUserName(name.trim());
            }

            @Override
            protected void finished(ExecuteResult<User> executeResult) {
                // A success code with no user is treated as not found.
                if (executeResult.getResultCode() == ResultCode.SUCCESS && executeResult.getResult() != null) {
                    User user = executeResult.getResult();
                    // 2: 前往找回密码
                    user.setOpType(2);
                    // The same handler as for login, told apart only by opType.
                    dialogActionHandler.okCallback(user);
                } else {
                    Dialogs.create()
                           .styleClass("cross-platform")
                           .masthead(null)
                           .title("提示")
                           .message("用户不存在，请重新输入")
                           .showError();
                }
            }
        });
    }

    /**
     * 退出
     * @param event
     */
    @FXML
    public void handleCancelButtonAction(ActionEvent event) {
        // Ends the JavaFX application.
        Platform.exit();
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        // An empty field makes validationSupport invalid, which is what the login handler checks.
        validationSupport.registerValidator(userName, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(password, Validator.createEmptyValidator("必填项"));
    }

    public void setDialogActionHandler(DialogActionHandler<User> dialogActionHandler) {
        this.dialogActionHandler = dialogActionHandler;
    }

}
