/*
 * Runs a modal dialog that records a student's attendance for one lesson. showDialog loads the
 * form, passes the lesson to setClassView, which fills the labels and lists the student's check-in
 * times for that day, and stores the handler that receives the result. Saving needs one of three
 * attendance choices and a confirmation, then sends the lesson's id, a type code and the school id
 * in a background task. On success the handler gets the result and the dialog closes; on failure
 * the save button is enabled again.
 */
package com.obrira.koala.controller.school.consume;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.view.StudentCourse;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;

public class ConfirmCourseConsumesController extends DialogController implements Initializable {
    @FXML
    private RadioButton attendence1, attendence2, attendence3;
    @FXML
    private Label studentName, classTime, className;
    private StudentCourse studentCourse;
    @FXML
    private Button btnSave;
    @FXML
    private TextArea attendenceTime;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

    }

    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        // With no choice made, a warning is shown and nothing is sent.
        if (!attendence1.isSelected() && !attendence2.isSelected() && !attendence3.isSelected()) {
            Dialogs dialogs = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请确认学员出勤情况！");
            dialogs.showWarning();
            return;
        }

        Action action1 = new DialogAction("确认");
        Action action = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("确认此课时的出勤吗？")
                .actions(action1, new DialogAction("取消")).showConfirm();

        // Only the "确认" (confirm) action goes on; "取消" (cancel) or closing the prompt leaves the
        // dialog as it is.
        if (action.equals(action1)) {
            // The button stays disabled while the request runs so the same attendance cannot be
            // sent twice.
            btnSave.setDisable(true);

            ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Integer>>(btnSave) {
                @Override
                protected ExecuteResult<Integer> call() {
                    // attendence1 gives code 1, attendence2 gives 2 and attendence3 gives 0; the
                    // checks run in this order, so if both 2 and 3 were selected the later one,
                    // code 0, is sent.
                    int type = 1;
                    if (attendence2.isSelected()) {
                        type = 2;
                    }

                    if (attendence3.isSelected()) {
                        type = 0;
                    }

                    super.call();
                    int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
                    return httpService.confirmCourseConsume(studentCourse.getSccId(), type, schoolId);
                }

                @Override
                protected void finished(ExecuteResult<Integer> pageResult) {
                    showMessage(pageResult.getResultCode());
                    // Only SUCCESS reports back and closes, and only FAIL re-enables saving; any
                    // other code just shows its message.
                    if (pageResult.getResultCode() == ResultCode.SUCCESS) {
                        dialogActionHandler.okCallback(pageResult.getResult());
                        closeDialog();
                    } else if (pageResult.getResultCode() == ResultCode.FAIL) {
                        btnSave.setDisable(false);
                    }
                }
            });
        }
    }

    private void setClassView(StudentCourse studentCourse) {
        this.studentCourse = studentCourse;
        if (studentCourse != null) {
            studentName.setText(studentCourse.getStudentName());
            classTime.setText(studentCourse.getCourseTimeRange());
            className.setText(studentCourse.getClassName());
            // Check-in times are fetched only for a non-zero student id with a lesson date; the
            // call runs at once on the calling thread before the dialog is shown.
            if (studentCourse.getStudentId() != 0 && studentCourse.getCurriculumDate() != null) {
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("studentId", studentCourse.getStudentId());
                m.put("attendenceDate", CalendarUtils.formatDate(studentCourse.getCurriculumDate()));
                List<Map<String, String>> list = RestFactory.getInstance().getHttpService().getStudentAttendenceTimes(m);
                // Each record's create_time goes on its own line ending in CRLF; a null or empty
                // list leaves the text area as loaded.
                if (list != null && list.size() > 0) {
                    StringBuffer sb = new StringBuffer("");
                    for (Map map : list) {
                        sb.append(map.get("create_time") + "\r\n");
                    }
                    attendenceTime.setText(sb.toString());
                }
            }
        }
    }

    public static void showDialog(StudentCourse studentCourse, DialogActionHandler actionHandler) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(ConfirmCourseConsumesController.class.getResource("ConfirmCourseConsumes.fxml"));
            BorderPane vBox = (BorderPane) fxmlLoader.load();
            ConfirmCourseConsumesController controller = fxmlLoader.getController();
            // setClassView must run after load, since it writes to the labels the loader injects.
            controller.setClassView(studentCourse);
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            // A load failure is only printed, and no dialog appears.
            ex.printStackTrace();
        }
    }
}
