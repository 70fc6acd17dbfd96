/*
 * Runs the admin login form. The save action checks that both fields are non-empty, then sends the
 * typed user name and password through the REST login call inside a JavaFX Task given to
 * ExecutorsUtils. A SUCCESS result passes the returned User to the handler set through
 * setDialogActionHandler and then posts it on the event bus as a LoginEvent; any other result code
 * shows an error dialog. initialize must have run before the save action, since it registers the
 * validators that this action checks.
 */
package com.obrira.koala.controller.system;

import com.obrira.koala.application.EventBusFactory;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.entity.User;
import com.obrira.koala.event.LoginEvent;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

public class AdminLoginController implements Initializable {

    /**
     * One instance per controller; it holds the two empty validators added in initialize and is
     * asked for isInvalid on every save.
     */
    private ValidationSupport validationSupport = new ValidationSupport();   //实例化验证类

    @FXML
    private TextField      userName; //管理员姓名

    @FXML
    private PasswordField  password; //登录密码

    @FXML
    private CheckBox       remember; //是否记住密码

    /**
     * Set from outside through setDialogActionHandler and stays null until then.
     */
    protected DialogActionHandler dialogActionHandler;

    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        // The request is sent only when both fields pass the empty validators registered in
        // initialize. Otherwise the empty fields are marked.
        if (!validationSupport.isInvalid()) {
            // The login result is read back in succeeded, which JavaFX runs on its application
            // thread, so the dialog and the handler callback may touch the UI there.
            ExecutorsUtils.getInstance().execute(new Task<ExecuteResult<User>>() {


                @Override
                protected ExecuteResult<User> call() {
                    return RestFactory.getInstance()
                                      .getHttpService()
                                      .login(userName.getText(), password.getText());
                }

                @Override
                protected void succeeded() {

                    try {

                        // The task has completed by the time succeeded runs, so get returns at
                        // once; if call threw, JavaFX calls failed instead of succeeded and no
                        // message appears.
                        ExecuteResult<User> executeResult = this.get();

                        if (executeResult.getResultCode() == ResultCode.SUCCESS) {
                            // setDialogActionHandler must have been called before a login can
                            // succeed. okCallback builds the main board first, so subscribers
                            // such as the dashboard are registered when the event is posted.
                            dialogActionHandler.okCallback(executeResult.getResult());
                            EventBusFactory.getInstance()
                                           .getEventBus()
                                           .post(new LoginEvent(executeResult.getResult()));
                        } else {
                            Dialogs.create()
                                   .styleClass("cross-platform")
                                   .masthead(null)
                                   .title("提示")
                                   .message("用户或密码错误，登录失败，请重新登录")
                                   .showError();


                        }

                    } catch (InterruptedException | ExecutionException e) {
                        // The exception is only printed, so the user sees no message in this case.
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Marks the empty fields (red border, application.css), even before anything is typed.
            validationSupport.initInitialDecoration();
        }
    }

    @FXML
    public void handleCancelButtonAction(ActionEvent event) {
        // Ends the whole JVM with a non-zero status instead of only closing the window.
        System.exit(-1);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        ValidationDecoration cssDecorator = new StyleClassValidationDecoration(); // creates the validation decorator

        validationSupport.setValidationDecorator(cssDecorator);

        // Both fields use the same message text; registering them here is what makes isInvalid
        // true while either field is empty.
        validationSupport.registerValidator(userName, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(password, Validator.createEmptyValidator("必填项"));
    }

    public void setDialogActionHandler(DialogActionHandler dialogActionHandler) {
        this.dialogActionHandler = dialogActionHandler;
    }

}
