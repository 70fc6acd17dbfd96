/*
 * Dialog form that creates a classroom. initialize registers required-field validators on the name
 * and seat-count controls and sets a seat tooltip. handleSaveButtonAction refuses to save while
 * validation fails or the seat count is not a positive integer. Otherwise it builds a Classroom
 * from the form and the launcher's current school and sends it through an FxTask on the
 * ExecutorsUtils executor. When the server reports success, the created classroom is posted as a
 * CREATE ClassroomEvent on the shared event bus, passed to the dialog's okCallback, and the dialog
 * closes.
 */
package com.obrira.koala.controller.school.classroom;

import com.obrira.core.Curd;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.EventBusFactory;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.IntegerSpinner;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.event.ClassroomEvent;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;

import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

@SuppressWarnings("unchecked")
public class AddClassroomController extends DialogController implements Initializable {

    /**
     * Holds the validators registered in initialize; isInvalid reports whether any of them
     * currently fails.
     */
    private ValidationSupport validationSupport = new ValidationSupport();

    @FXML
    private TextField roomName;

    @FXML
    private TextField address;

    @FXML
    private IntegerSpinner seatAmount;

    @FXML
    private RadioButton enabled;

    @FXML
    private TextArea remark;

    @FXML
    private Button saveBtn;

    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        //校验不通过不能保存
        if (validationSupport.isInvalid()) return;

        // Accepts digit strings starting with 1 to 9: "12" passes, "0" and "012" fail.
        Pattern pattern = Pattern.compile("^[1-9]\\d*$");
        // A null seat count skips this numeric check; emptiness is left to the required validator.
        if (seatAmount.getValue() != null && !"".equals(seatAmount.getValue())) {
            Matcher matcher =pattern.matcher(seatAmount.getValue().toString());
            // A seat count of 0 fails the pattern, so the warning appears and the return keeps the
            // dialog open.
            if (!matcher.matches() || seatAmount.getValue()< 1){
                Dialogs.create()
                        .styleClass("cross-platform")
                        .masthead(null)
                        .title("警告")
                        .message("请正确的输入座位数量")
                        .showWarning();
                return;
            }
        }

        Classroom classroom = new Classroom();
        classroom.setRoomName(roomName.getText());
        classroom.setSeatAmount(seatAmount.getValue());
        // The classroom is tied to the school held by the launcher for the current session.
        classroom.setSchool(SchoolLauncher.getInstance().getSchool());
        classroom.setAddress(address.getText());
        classroom.setEnabled(enabled.isSelected());
        classroom.setRemark(remark.getText());
        // The HTTP call runs on the executor rather than on the FX thread.
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Classroom>>(saveBtn) {

            @Override
            protected ExecuteResult<Classroom> call() {
                super.call();
                // httpService comes from FxTask; the request carries the classroom built above.
                return httpService.addClassroom(classroom);
            }

            @Override
            protected void finished(ExecuteResult<Classroom> classroomExecuteResult) {
                // The two-argument showMessage, not declared in this class, receives the result
                // code and a text blaming a duplicate room name for failure.
                showMessage(classroomExecuteResult.getResultCode(), "操作失败，教室名已存在！");
                // The event, callback and close below run only when the result code is SUCCESS.
                if (classroomExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                    // Uses the classroom returned by the server rather than the one built from the
                    // form.
                    Classroom classroom = classroomExecuteResult.getResult();
                    //增加成功发布
                    ClassroomEvent classroomEvent = new ClassroomEvent(classroom, Curd.CREATE);
                    // Other subscribers on the shared bus learn of the new classroom before the
                    // opener's callback runs and the dialog closes.
                    EventBusFactory.getInstance().getEventBus().post(classroomEvent);
                    dialogActionHandler.okCallback(classroom);
                    closeDialog();
                }
            }
        });
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Marks invalid controls by adding CSS style classes to them.
        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        validationSupport.registerValidator(roomName, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(seatAmount, Validator.createEmptyValidator("必填项"));
        remark.setWrapText(true);
        Tooltip tooltip = new Tooltip();
        // The text uses the seat count at initialization and stays fixed until showMessage
        // rebuilds it.
        tooltip.setText("该教室上课学员数量上限为" + seatAmount.getValue() + "名");
        seatAmount.setTooltip(tooltip);
    }

    /**
     * 显示提示信息
     */
    @FXML
    public void showMessage(MouseEvent event){
        Tooltip tooltip = new Tooltip();
        tooltip.setText("该教室上课学员数量上限为"+ seatAmount.getValue()+"名");
        seatAmount.setTooltip(tooltip);
    }

}
