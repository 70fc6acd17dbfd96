/*
 * Runs a modal dialog for a lesson's classroom with fields for name, address, seat amount, enabled
 * flag and remark. showDialog loads the form and stores the CourseView and the result handler;
 * saving builds a Classroom from the fields, with the room id taken from that CourseView, and
 * sends it for update in a background task. The room name is required, and a successful update is
 * passed to the handler before the dialog closes.
 */
package com.obrira.koala.controller.school.consume;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.view.CourseView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

public class EditCourseConsumeController extends DialogController implements Initializable {
    private ValidationSupport validationSupport = new ValidationSupport();
    @FXML
    private TextField roomName;
    @FXML
    private TextField address;
    @FXML
    private Spinner<Integer> seatAmount;
    @FXML
    private RadioButton enabled;
    @FXML
    private TextArea remark;

    private CourseView courseView;

    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        // The room name is the only registered validator, so a blank name blocks the save and
        // nothing is sent.
        if (!validationSupport.isInvalid()) {
            // The form's fields go to the lesson's classroom, as EditClassroomController saves a room.
            final Classroom room = new Classroom();
            // The CourseView set by showDialog decides which room is updated, so setCourseView
            // must run before saving.
            room.setRoomId(courseView.getRoomId());
            room.setRoomName(roomName.getText());
            room.setSeatAmount(seatAmount.getValue());
            room.setAddress(address.getText());
            room.setEnabled(enabled.isSelected());
            room.setRemark(remark.getText());

            ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Classroom>>() {
                @Override
                protected ExecuteResult<Classroom> call() {
                    // The school is attached inside the task, just before the update request.
                    room.setSchool(SchoolLauncher.getInstance().getSchool());
                    return RestFactory.getInstance().getHttpService().updateClassroom(room);
                }

                @Override
                protected void finished(ExecuteResult<Classroom> classroomExecuteResult) {
                    // The failure message given here says the classroom name already exists; only
                    // SUCCESS calls the handler and closes, and any other code keeps the form open
                    // for editing.
                    showMessage(classroomExecuteResult.getResultCode(), "操作失败，教室名已存在！");
                    if (classroomExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                        dialogActionHandler.okCallback(classroomExecuteResult.getResult());
                        closeDialog();
                    }
                }
            });
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        // An empty room name marks the field invalid with the message "必填项" (required), and the
        // style-class decorator marks the field.
        validationSupport.registerValidator(roomName, Validator.createEmptyValidator("必填项"));
        remark.setWrapText(true);
    }

    public void setCourseView(final CourseView courseView) {
        this.courseView = courseView;
    }

    public static void showDialog(final CourseView courseView, DialogActionHandler actionHandler) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(EditCourseConsumeController.class.getResource("EditCourseConsume.fxml"));
            BorderPane vBox = (BorderPane) fxmlLoader.load();
            // The controller is taken from the loader after load, so its injected fields exist
            // before the view and handler are set.
            EditCourseConsumeController controller = fxmlLoader.getController();
            controller.setCourseView(courseView);
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
