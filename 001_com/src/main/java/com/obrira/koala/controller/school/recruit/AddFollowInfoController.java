/*
 * Shows a modal form for recording one follow-up contact with a student: showDialog loads the
 * layout, setStudent fetches the student's details from the server and fills the read-only labels,
 * and handleSaveButtonAction validates the combo boxes, builds a FollowInfo and posts it in the
 * background. Each FxTask splits work between call(), which does the HTTP request, and finished(),
 * which updates the controls. The student saved against is the one fetched by setStudent, so the
 * save needs that fetch to have finished. On success the dialog action handler is notified and the
 * dialog closes.
 */
package com.obrira.koala.controller.school.recruit;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogBorderPane;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.FollowInfo;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.meta.FollowModeEnum;
import com.obrira.koala.entity.meta.FollowResultEnum;
import com.obrira.koala.entity.meta.IntentionLevelEnum;
import com.obrira.koala.entity.meta.StudentSourseEum;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.vo.StudentFollow;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

public class AddFollowInfoController extends DialogController implements Initializable {

    @FXML
    Label title;
    @FXML
    Label studentName;
    @FXML
    Label guard;
    @FXML
    Label guardContact;
    @FXML
    Label courseName;
    @FXML
    Label source;
    @FXML
    ComboBox<IntentionLevelEnum> intentionLevel;
    @FXML
    ComboBox<FollowModeEnum> followMode;
    @FXML
    ComboBox<FollowResultEnum> followResult;
    @FXML
    TextArea remark;
    @FXML
    private Label remarkNum;
    @FXML
    Button btnSave;

    /**
     * Set only in setStudent's finished callback; the save reads its student id.
     */
    private Student student;

    @FXML
    DialogBorderPane AddFollowInfoDialog;

    // Utility class for form validation
    private ValidationSupport validationSupport = new ValidationSupport();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        intentionLevel.getItems().setAll(IntentionLevelEnum.values());
        // Each of the three lists drops the first constant of its enum so that value is never
        // offered; for example, a three-constant enum shows only its second and third values.
        intentionLevel.getItems().remove(0);
        followMode.getItems().setAll(FollowModeEnum.values());
        followMode.getItems().remove(0);
        followResult.getItems().setAll(FollowResultEnum.values());
        followResult.getItems().remove(0);

        // 表单验证器
        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);

        validationSupport.registerValidator(this.studentName, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(this.intentionLevel, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(this.followMode, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(this.followResult, Validator.createEmptyValidator("必填项"));
        // Applies the style decoration at once, so the empty required fields are marked when the
        // dialog opens rather than after the first edit.
        validationSupport.redecorate();

        remark.setWrapText(true);
        remarkNum.setText("还可以输入：255 个字符");
        // Caps the remark at 255 characters and keeps a live count of what is left.
        remark.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Restoring oldValue fires this listener again with the shorter text, and that
                // pass rewrites the counter. For example, pasting 10 characters into 250 gives
                // 260, so the text reverts to 250 and the label ends at "5".
                if (newValue.length() > 255) {
                    remarkNum.setText("还可以输入：0 个字符");
                    remark.setText(oldValue);
                } else {
                    remarkNum.setText("还可以输入：" + (255 - newValue.length()) + " 个字符");
                }
            }
        });
    }

    /**
     * Only the student id of the argument is used; the full record is fetched again, and the
     * labels are filled on the finished callback.
     */
    public void setStudent(final Student studentParam) {
        ExecutorsUtils.getInstance().execute(new FxTask<Student>() {
            @Override
            protected Student call() {
                return httpService.getStudenByStudentId(studentParam.getStudentId());
            }

            @Override
            protected void finished(Student studentReturn) {
                student = studentReturn;
                studentName.setText(student.getStudentName());
                guard.setText(student.getGuard1());
                guardContact.setText(student.getGuardContact1());
                // Course and source are optional, so their labels stay as loaded from the layout
                // when the fields are null.
                if (null != student.getCourse()) {
                    courseName.setText(student.getCourse().getCourseName());
                }
                if (null != student.getSource()) {
                    source.setText(StudentSourseEum.getValueByKey(student.getSource())); // 学员来源
                }
            }
        });
    }

    /**
     * The controller gets the student before the handler, and the window is then shown modally. A
     * load failure is only printed, and no dialog appears.
     */
    public static void showDialog(final Student student, final DialogActionHandler actionHandler) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(AddFollowInfoController.class.getResource("AddFollowInfo.fxml"));
            BorderPane vBox = fxmlLoader.load();
            AddFollowInfoController controller = fxmlLoader.getController();
            controller.setStudent(student);
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @FXML
    public void handleSaveButtonAction(ActionEvent event) throws IOException {
        // When validation fails, the warning below is shown instead and nothing is sent.
        if (validationSupport.isInvalid() == false) {
            final FollowInfo followInfo = new FollowInfo();
            // Validation has ensured each combo box has a selection, so getSelectedItem is not
            // null here.
            followInfo.setIntentionLevel(new Integer(intentionLevel.getSelectionModel().getSelectedItem().getKey()));
            // Follow mode is stored by position, not by key: the shown index plus one equals the
            // constant's ordinal, because the first constant was removed. Picking the first shown
            // item stores 1.
            followInfo.setFollowMode(followMode.getSelectionModel().getSelectedIndex() + 1);
            followInfo.setFollowResult(new Integer(followResult.getSelectionModel().getSelectedItem().getKey()));
            followInfo.setFollowDate(new Date());
            // The creator is the logged-in user held by SchoolLauncher.
            followInfo.setCreaterId(SchoolLauncher.getInstance().getUser().getUserId());
            followInfo.setCreaterName(SchoolLauncher.getInstance().getUser().getRealName());
            followInfo.setRemark(remark.getText());
            // The task is given btnSave, and finished re-enables it after either outcome.
            ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<FollowInfo>>(btnSave) {
                @Override
                protected ExecuteResult<FollowInfo> call() {
                    ExecuteResult<FollowInfo> result = null;
                    try {
                        super.call();
                        if (httpService.addFollowInfo(followInfo, student.getStudentId())) {
                            // The result carries a fresh empty FollowInfo, not the record that was
                            // sent.
                            result = new ExecuteResult<>(ResultCode.SUCCESS, new FollowInfo());
                        } else {
                            result = new ExecuteResult<>(ResultCode.FAIL, new FollowInfo());
                        }
                    } catch (Exception e) {
                        // An exception counts as FAIL. The toast is posted with Platform.runLater
                        // because call() runs on the executor, and finished later shows its own
                        // failure notice as well.
                        result = new ExecuteResult<>(ResultCode.FAIL, new FollowInfo());
                        Platform.runLater(() -> Notifications.create()
                                .title("提示")
                                .text("保存信息失败," + e.getMessage())
                                .hideAfter(Duration.seconds(3))
                                .position(Pos.TOP_RIGHT)
                                .onAction(actionEvent -> {
                                })
                                .showInformation());
                    }
                    return result;
                }

                @Override
                protected void finished(ExecuteResult<FollowInfo> followInfoExecuteResult) {
                    showMessage(followInfoExecuteResult.getResultCode(), "跟进学员");
                    if (followInfoExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                        if (dialogActionHandler != null) {
                            // The handler receives a new empty StudentFollow, which only signals
                            // that a save happened.
                            dialogActionHandler.okCallback(new StudentFollow());
                        }
                        closeDialog();
                    } else {
                        Notifications.create()
                                .title("提示")
                                .text("保存信息失败")
                                .hideAfter(Duration.seconds(3))
                                .position(Pos.TOP_RIGHT)
                                .onAction(actionEvent -> {
                                })
                                .showInformation();
                    }
                    btnSave.setDisable(false);
                }
            });
        } else {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("警告").message("带 * 选项必填").showWarning();
        }
    }
}
