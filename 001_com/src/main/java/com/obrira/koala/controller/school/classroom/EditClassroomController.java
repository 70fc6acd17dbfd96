/*
 * Dialog controller for editing one classroom. setClassroom fills the name, address, seat count,
 * enabled flag and remark controls, and keeps the classroom whose id identifies the record on
 * save. Saving needs a non-empty name; it copies the controls into a new Classroom for the current
 * school and sends it through an FxTask with the save button disabled. On success it posts an
 * UPDATE ClassroomEvent, hands the server's copy to the dialog handler and closes the dialog. The
 * button is enabled again in every outcome.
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

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

public class EditClassroomController extends DialogController implements Initializable {
    /**
     * Holds the required-name rule registered in initialize; save does nothing while it reports an
     * error.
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
    private Classroom classroom;

    @FXML
    private Button saveBtn;

    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        // A blank name makes this false, so the click is ignored and the field keeps its
        // required-field style.
        if (!validationSupport.isInvalid()) {
            Classroom room = new Classroom();
            // The id comes from the classroom passed to setClassroom, which must have been called
            // before saving.
            room.setRoomId(classroom.getRoomId());
            room.setRoomName(roomName.getText());
            room.setSeatAmount(seatAmount.getValue());
            room.setAddress(address.getText());
            room.setEnabled(enabled.isSelected());
            room.setRemark(remark.getText());

            // Stays disabled until the request finishes, so a second click cannot send a duplicate
            // update.
            saveBtn.setDisable(true);
            ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Classroom>>(saveBtn) {
                @Override
                protected ExecuteResult<Classroom> call() {
                    super.call();
                    room.setSchool(SchoolLauncher.getInstance().getSchool());
                    return httpService.updateClassroom(room);
                }

                @Override
                protected void finished(ExecuteResult<Classroom> classroomExecuteResult) {
                    // The extra text is the failure message, which reports that the classroom name
                    // already exists.
                    showMessage(classroomExecuteResult.getResultCode(), "操作失败，教室名已存在！");
                    if (classroomExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                        Classroom classroom = classroomExecuteResult.getResult();

                        ClassroomEvent classroomEvent = new ClassroomEvent(classroom, Curd.UPDATE);
                        EventBusFactory.getInstance().getEventBus().post(classroomEvent);

                        // Called without a null check, so whoever opens this dialog must set a
                        // handler first, as ClassroomsController does.
                        dialogActionHandler.okCallback(classroom);
                        closeDialog();
                    }
                    // Runs on failure too, so the user can correct the name and try again.
                    saveBtn.setDisable(false);
                }
            });
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        validationSupport.registerValidator(roomName, Validator.createEmptyValidator("必填项"));

        // Long remarks wrap inside the text area instead of scrolling sideways.
        remark.setWrapText(true);
    }

    public void setClassroom(Classroom classroom) {
        this.classroom = classroom;
        roomName.setText(classroom.getRoomName());
        seatAmount.setValue(classroom.getSeatAmount());
        address.setText(classroom.getAddress());
        enabled.setSelected(classroom.isEnabled());
        remark.setText(classroom.getRemark());
    }
}
