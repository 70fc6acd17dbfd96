/*
 * Dialog controller for editing one numeric value of the school's basic info. setBasicInfo must
 * run after FXML injection; it fills txtNum and keeps the record whose id is reused on save.
 * initialize marks the field as required and filters out typed characters that are not digits,
 * while checkPhone warns about them. Saving sends a new BasicInfo for the current school through
 * an FxTask. On success it passes the returned record to the handler, if one is set, and closes
 * the dialog.
 */
package com.obrira.koala.controller.school.classroom;

import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.BasicInfo;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

public class EditBasicInfoController extends DialogController implements Initializable {
    /**
     * Drives the required-field marking on txtNum; handleSaveButtonAction saves only while this
     * reports no errors.
     */
    private ValidationSupport validationSupport = new ValidationSupport();

    @FXML
    private TextField txtNum;
    @FXML
    private Button saveBtn;

    private BasicInfo basicInfo;

    public void setBasicInfo(BasicInfo basicInfo) {
        this.basicInfo = basicInfo;
        // String concatenation turns whatever getNum returns into the field's text.
        txtNum.setText(basicInfo.getNum() + "");
    }


    @FXML
    public void checkPhone(KeyEvent event) {
        // Only keys that produce a character other than a digit bring up the warning; such
        // characters are kept out of the field by the filter set up in initialize.
        if (isNonDigitText(event.getText())) {
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("警告")
                    .message("请输入数字")
                    .showWarning();
            return;
        }
    }

    /**
     * True for a single printable non-digit such as "a" or "-". False for null, an empty string, a
     * control character such as backspace, or a digit such as "7", so editing keys are never
     * flagged. Only the first character is checked.
     */
    private static boolean isNonDigitText(String text) {
        return text != null && !text.isEmpty()
                && !Character.isISOControl(text.charAt(0)) && !Character.isDigit(text.charAt(0));
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        validationSupport.registerValidator(txtNum, Validator.createEmptyValidator("必填项"));
        // A KEY_TYPED event carries the produced character, so consuming it here keeps that
        // character out of the field.
        txtNum.addEventFilter(KeyEvent.KEY_TYPED, e -> {
            if (isNonDigitText(e.getCharacter())) {
                e.consume();
            }
        });
    }

    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        if (!validationSupport.isInvalid()) {
            BasicInfo bean = new BasicInfo();
            // Reuses the id of the record given to setBasicInfo, so that method must have been
            // called before saving.
            bean.setBasicId(this.basicInfo.getBasicId());
            bean.setNum(txtNum.getText());
            bean.setSchool(SchoolLauncher.getInstance().getSchool());

            ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<BasicInfo>>(saveBtn) {
                @Override
                protected ExecuteResult<BasicInfo> call() {
                    super.call();
                    return httpService.updateBasicInfo(bean);
                }

                @Override
                protected void finished(ExecuteResult<BasicInfo> studentExecuteResult) {
                    showMessage(studentExecuteResult.getResultCode());
                    if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                        BasicInfo student = studentExecuteResult.getResult();
                        // The handler is optional here, and the dialog closes whether or not one
                        // was set.
                        if (dialogActionHandler != null) {
                            dialogActionHandler.okCallback(student);
                        }
                        closeDialog();
                    }
                }
            });
        }
    }
}
