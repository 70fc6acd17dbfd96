/*
 * Runs a modal dialog that either registers a new account with the external service or, when
 * serviceType is 1, binds an existing one after checking its password, and then links the
 * student's guardian. showDialog loads the FXML, so initialize has already registered the
 * validators, and only then calls setStudent to fill the phone field and title. On Save, the
 * validators, vildateKoclaAccount and registerKoclaAccount run in turn, followed by
 * phoneRuankoRegister. A usable register_status is copied into the student's family fields, and
 * updateStudentKoclaAccount then persists the student through an FxTask.
 */
package com.obrira.koala.controller.school.recruit;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Student;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.util.KoclaInterfaceUtil;

import java.io.IOException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;
import org.json.JSONObject;

public class AddKoclaAccountController extends DialogController implements Initializable {

    @FXML
    Label title;
    @FXML
    private Button btnSave;

    /**
     * Set only through setStudent. Its family fields are written in handleSaveButtonAction and its
     * account field inside updateStudentKoclaAccount.
     */
    private Student student;
    /**
     * A value of 1 selects the bind flow in setStudent, registerKoclaAccount and the update
     * message. Every other value, including the default 0, selects registration.
     */
    private Integer serviceType = 0;

    /**
     * Holds one empty-text validator per input. handleSaveButtonAction goes no further while
     * isInvalid reports any of them failing.
     */
    private ValidationSupport validationSupport = new ValidationSupport();

    private volatile boolean showNotify = true;

    @FXML
    private TextField koclaAccount;
    @FXML
    private Label koclaPwdLabel;
    @FXML
    private PasswordField koclaPwd;
    @FXML
    private TextField koclaIphone;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        validationSupport.registerValidator(this.koclaAccount, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(this.koclaPwd, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(this.koclaIphone, Validator.createEmptyValidator("必填项"));
    }

    /**
     * Must run after the FXML is loaded, because it writes into the injected title and koclaIphone
     * controls. The phone field is prefilled from the guardian's first contact. serviceTypeParam
     * must be non-null, since 1 == serviceType unboxes it.
     */
    public void setStudent(Student studentParam,Integer serviceTypeParam){
        this.student = studentParam;
        this.serviceType = serviceTypeParam;
        koclaIphone.setText(studentParam.getGuardContact1());
        if(1 == serviceType) {
            title.setText("绑定考拉网账号");
        }else{
            title.setText("注册考拉网账号");
        }
    }

    /**
     * Any failure while loading or showing the view is printed and swallowed, so the caller gets
     * no signal that the dialog never opened.
     */
    public static void showDialog(Student studentParam, Integer serviceType, DialogActionHandler actionHandler ){
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(AddKoclaAccountController.class.getResource("AddKoclaAccount.fxml"));
            BorderPane vBox = fxmlLoader.load();
            AddKoclaAccountController controller =  fxmlLoader.getController();
            controller.setStudent(studentParam,serviceType);
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The checks run in a fixed order and stop at the first failure: all three fields non-empty,
     * then account, then phone, then password. Each format failure shows a warning, re-enables
     * Save and clears only the offending field, so the other entries remain. The empty-field case
     * changes no field.
     */
    private boolean vildateKoclaAccount(){
        boolean reg = false;
        if(0 != koclaAccount.getText().length() && 0 != koclaPwd.getText().length() && 0!= koclaIphone.getText().length()){
            // Requires a letter followed by 3 to 11 letters, digits or underscores, so 4 to 12
            // characters in all. "a123" passes, and "1abc" fails on its first character.
            Pattern patternAccount = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]{3,11}$");
            Matcher matcherAccount = patternAccount.matcher(koclaAccount.getText());
            if(!matcherAccount.matches()){
                Dialogs.create().styleClass("cross-platform").masthead(null).title("警告")
                        .message("请输入4-12位的符合规范的账号").showWarning();
                btnSave.setDisable(false);
                koclaAccount.setText(null);
                reg = false;
                return reg;
            }

            // Requires eleven digits beginning with 1 and then one of 3, 4, 5, 7 or 8.
            Pattern pattern = Pattern.compile("^1[34578]\\d{9}$");
            Matcher matcher = pattern.matcher(koclaIphone.getText());
            if(!matcher.matches()) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("警告")
                        .message("请正确输入手机号码").showWarning();
                btnSave.setDisable(false);
                koclaIphone.setText(null);
                reg = false;

            }else{
                // The two lookaheads reject an all-digit or all-letter string, so "abc12345"
                // passes while "12345678" and "abcdefgh" fail. Symbols fail the character class.
                Pattern pass = Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,20}$");

                Matcher koclaPwdMatcher = pass.matcher(koclaPwd.getText());
                if(!koclaPwdMatcher.matches()){
                    Dialogs.create().styleClass("cross-platform").masthead(null).title("警告")
                            .message("密码必须是8-20位的字母数字组合!").showWarning();
                    btnSave.setDisable(false);
                    koclaPwd.setText(null);
                    reg = false;
                }else{
                    reg = true;
                }
            }
        }else{
            Dialogs.create().styleClass("cross-platform").masthead(null).title("警告")
                    .message("带 * 选项必填").showWarning();
            reg = false;
        }
        return reg;
    }

    /**
     * Returns true only when validation passes and the chosen remote call answers with integer
     * code 0. Any exception, including a missing key in a JSON reply, is caught here and reported
     * as a generic failure with a false result.
     */
    private boolean registerKoclaAccount(){
        boolean reg = false;
        String msg = "考拉网账号注册成功";
        try {
            if(vildateKoclaAccount()){
                Map<String, String> params = new HashMap<>();
                params.put("userName", koclaAccount.getText());
                JSONObject json = null;
                params.put("password", koclaPwd.getText());
                params.put("realName", student.getStudentName());
                params.put("userCellphone", koclaIphone.getText());
                params.put("identity", "0");
                if(1 == serviceType) {
                    //验证密码是否匹配
                    json = KoclaInterfaceUtil.userRuankoLogin(koclaAccount.getText(),koclaPwd.getText());
                    // Binding first confirms the credentials. Only a string code of "1" from the
                    // login call leads on to userKoclaRegister with the same params.
                    if("1".equals(json.getString("code"))) {
                        //调用绑定账号接口
                        json = KoclaInterfaceUtil.userKoclaRegister(params);
                    }else{
                        Notifications.create().title("提示")
                                .text("绑定失败：账号或密码错误!")
                                .hideAfter(Duration.seconds(3)).position(Pos.CENTER)
                                .onAction(actionEvent -> {
                                }).showInformation();
                        // Returns before the shared code check below, so a rejected login never
                        // reaches it.
                        return false;
                    }
                }else{
                    //调用注册账号接口
                    json = KoclaInterfaceUtil.userRegister(params);
                }
                //返回code 0:成功

                int code = json.getInt("code");
                // Only 0 counts as success. For any other code, the reply's msg text is appended
                // to the notice.
                switch (code){
                    case 0:
                        reg = true;
                        break;
                    default:
                        reg = false;
                        Notifications.create().title("提示")
                                .text("提交失败,"+json.getString("msg"))
                                .hideAfter(Duration.seconds(3)).position(Pos.CENTER)
                                .onAction(actionEvent -> {
                                }).showInformation();
                }
            }


        } catch (Exception e) {
            Notifications.create().title("提示")
                    .text("提交失败，请稍后再试")
                    .hideAfter(Duration.seconds(3)).position(Pos.TOP_RIGHT)
                    .onAction(actionEvent -> {
                    }).showInformation();
        }
        return reg;
    }

    /**
     * Nothing runs unless the empty-field validators pass. A failed validator shows a warning and
     * leaves every field as it is. Exceptions from the remote calls are caught and shown as one
     * notice.
     */
    @FXML
    public void handleSaveButtonAction(ActionEvent event) throws IOException {
        showNotify = true;

        try {
            if (!validationSupport.isInvalid()) {
                     if(registerKoclaAccount() ){
                         // Registers the guardian using the student's stored contact, not the
                         // phone field's current text. The second argument is "ERP" plus a number
                         // from 0 to 99998, for example "ERP4821".
                         JSONObject jsonObject = KoclaInterfaceUtil.phoneRuankoRegister(student.getGuardContact1(), "ERP"+new SecureRandom().nextInt(99999));
                         // Save stays disabled until the background update's finished callback
                         // re-enables it, or until the phone registration fails.
                         btnSave.setDisable(true);
                         // isNull is true both when the key is absent and when it holds JSON null.
                         // Either way, Save is re-enabled and a failure notice is shown.
                         if (!jsonObject.isNull("register_status")) {
                             int code = jsonObject.getInt("register_status");
                             // Only statuses 1 and 2 store the family account and trigger the
                             // student update. Any other status re-enables Save.
                             if ((1 == code) || (2 == code)) {
                                 //保存家长注册信息
                                 student.setFamilyRegister(code);
                                 student.setFamilyAccount(jsonObject.getString("userName"));
                                 // Concatenating with "" turns any JSON type into text, so a
                                 // numeric userId of 57 is stored as "57".
                                 student.setFamilyUserId(jsonObject.get("userId") + "");
                                 updateStudentKoclaAccount();
                             } else {
                                 btnSave.setDisable(false);
                             }
                         }else{
                             btnSave.setDisable(false);
                             Notifications.create().title("提示")
                                     .text("提交失败，请稍后再试!")
                                     .hideAfter(Duration.seconds(3)).position(Pos.CENTER)
                                     .onAction(actionEvent -> {
                                     }).showInformation();
                         }
                    }


            } else {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("警告")
                        .message("请输入必填项（带*号必填）！").showWarning();
            }
        } catch (Exception e) {
            Notifications.create().title("提示")
                    .text("提交失败，请稍后再试!")
                    .hideAfter(Duration.seconds(3)).position(Pos.CENTER)
                    .onAction(actionEvent -> {
                    }).showInformation();
        }

    }

    /**
     * call attaches the entered account to the student before sending it. finished receives the
     * returned result.
     */
    private void updateStudentKoclaAccount() {
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Student>>() {
            @Override
            protected ExecuteResult<Student> call() {
                // 调用后台
                student.setKoclaAccount(koclaAccount.getText()); //设置考拉网注册账号
                return httpService.updateStudentType(student);
            }

            @Override
            protected void finished(ExecuteResult<Student> studentExecuteResult) {
                String msgtitme = "注册账号";
                // Unboxes serviceType and picks the bind title only for 1, matching setStudent.
                if (serviceType == 1) {
                    msgtitme = "绑定账号";
                }
                showMessage(studentExecuteResult.getResultCode(), msgtitme);
                btnSave.setDisable(false);

                // Without a handler, the dialog stays open after the message. With one, the
                // handler receives the updated student before every dialog is closed.
                if (null != dialogActionHandler) {
                    dialogActionHandler.okCallback(student);
                    closeDialogAll();
                }

            }
        });
    }

}
