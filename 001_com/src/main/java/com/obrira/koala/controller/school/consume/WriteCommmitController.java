/*
 * Lets a teacher write and send a comment addressed to a student's parent, for one student course
 * or for a list of them, using the same modal dialog. showDialog loads the view, fills it through
 * setClassView and attaches the caller's DialogActionHandler. As the user types, countCommentValue
 * keeps the text within 30 to 250 characters. handleSaveButtonAction asks for confirmation and
 * then checks the text. It sends either a single or a batch request, depending on whether
 * studentCourse is set. On success it hands the result to the handler and closes the dialog.
 */
package com.obrira.koala.controller.school.consume;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.view.StudentCourse;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;

/**
 * 老师评语编辑，单人和多人使用同一个窗体
 */
public class WriteCommmitController extends DialogController implements Initializable {


    @FXML
    private TextArea comment;
    @FXML
    private Label studentName;
    @FXML
    private Label classTime;
    @FXML
    private Label className;
    /**
     * Shows how many characters are still needed to reach 30, or how many remain before 250;
     * countCommentValue keeps it up to date.
     */
    @FXML
    private Label contentSize;
    /**
     * Handed to the FxTask created on save.
     */
    @FXML
    private Button btnSave;
    /**
     * Set by setClassView. When it is non-null, save sends one comment for its sccId; otherwise
     * the studentCourses list is used.
     */
    private StudentCourse studentCourse;
    /**
     * 单人和多人评语，如果  studentCourse 有值则为单条评语，如果 studentCourses 有值则为多人评语
     */
    private List<StudentCourse> studentCourses;


    /**
     * Supplies the list for the batch path only; it sets no labels or greeting, so the labels keep
     * what the loaded view had.
     */
    public void setStudentCourses(List<StudentCourse> studentCourses) {
        this.studentCourses = studentCourses;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        comment.setWrapText(true);
        // Focus is requested through runLater instead of directly, so the request is queued on the
        // FX thread and runs after initialize has returned.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                comment.requestFocus();
            }
        });
    }

    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        // The user confirms before the text is checked, so an empty or short comment is reported
        // only after choosing 确认. Choosing 取消 leaves the dialog open with its text unchanged.
        Action confirmAction = new DialogAction("确认");
        Action action = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("确认要发送老师评语吗？")
                .actions(confirmAction, new DialogAction("取消")).showConfirm();
        if (action.equals(confirmAction)) {
            // Both checks measure the whole text, including any greeting added by setClassView; a
            // 20-character text stops at the 30-character warning.
            if (comment.getText() == null || "".equalsIgnoreCase(comment.getText())) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("警告").message("请填写老师评语信息").showWarning();
                return;
            } else if (comment.getText().length() < 30) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("警告").message("老师评语至少30个字").showWarning();
                return;
            } else {
                // The teacher id is read on the FX thread before the task is queued, and the task
                // captures it.
                int teacherId = SchoolLauncher.getInstance().getTeacher().getTeacherId();
                ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Integer>>(btnSave) {
                    @Override
                    protected ExecuteResult<Integer> call() {
                        // The branch depends on studentCourse alone. A non-null course sends one
                        // comment. Otherwise the sccIds of all entries in studentCourses are
                        // copied in list order, so three entries give an int array of length 3,
                        // sent with one shared text.
                        if (studentCourse != null) {
                            super.call();
                            return httpService.writeComment(studentCourse.getSccId(), comment.getText(), teacherId);
                        } else {
                            super.call();
                            int[] sccIds = new int[studentCourses.size()];
                            for (int i = 0; i < studentCourses.size(); i++) {
                                sccIds[i] = studentCourses.get(i).getSccId();
                            }
                            return httpService.writeCommentList(sccIds, comment.getText(), teacherId);
                        }
                    }

                    @Override
                    protected void finished(ExecuteResult<Integer> pageResult) {
                        // The result code is shown whatever its value. Only SUCCESS passes the
                        // Integer result to okCallback and closes the dialog, so on any other code
                        // the typed text stays for another attempt.
                        showMessage(pageResult.getResultCode());
                        if (pageResult.getResultCode() == ResultCode.SUCCESS) {
                            dialogActionHandler.okCallback(pageResult.getResult());
                            closeDialog();
                        }
                    }
                });
            }
        }
    }

    /**
     * Stores the course. When it is non-null, the method fills the labels and starts the comment
     * with a greeting to the student's parent followed by CRLF, then puts the caret after it so
     * typing continues there. A null course leaves the view as loaded and makes save take the
     * batch path.
     */
    private void setClassView(StudentCourse studentCourse) {
        this.studentCourse = studentCourse;
        if (studentCourse != null) {
            studentName.setText(studentCourse.getStudentName());
            classTime.setText(studentCourse.getCourseTimeRange());
            className.setText(studentCourse.getClassName());
            comment.setText(studentCourse.getStudentName() + "家长，你好！\r\n");
            comment.positionCaret(comment.getText().length());
        }
    }

    /**
     * Opens the editor for one student course as a modal message. The FXML is resolved relative to
     * ConfirmCourseConsumesController's package, and the view is filled before the handler is
     * attached. Any exception is printed and no dialog is shown.
     */
    public static void showDialog(StudentCourse studentCourse, DialogActionHandler actionHandler) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(ConfirmCourseConsumesController.class.getResource("WriteCommmit.fxml"));
            BorderPane vBox = (BorderPane) fxmlLoader.load();
            WriteCommmitController controller = (WriteCommmitController) fxmlLoader.getController();
            controller.setClassView(studentCourse);
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on key events. Text over 250 characters brings up a warning, is cut to its first 250
     * characters, and the method returns before the counter label changes. Below 30 characters the
     * label shows the shortfall: 12 characters give 18. Otherwise it shows the room left: 100
     * characters give 150.
     */
    public void countCommentValue(KeyEvent keyEvent) {
        String commentS = comment.getText();
        if (commentS.length() > 250) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("老师评语不能超过250个字").showWarning();
            commentS = commentS.substring(0, 250);
            comment.setText(commentS);
            return;
        }

        if (commentS.length() < 30) {
            contentSize.setText("评语至少还要输入" + (30 - commentS.length()) + "字");
        } else {
            contentSize.setText("您还可以输入" + (250 - commentS.length()) + "字");
        }
    }
}
