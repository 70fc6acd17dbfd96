/*
 * Shows a modal dialog that assigns a follow-up staff member to a student. showDialog loads the
 * layout, setStudentInfo fills the labels from the given Student and starts loading the school's
 * users into the combo box, and choosing a user enables saving. Saving sends the student id, the
 * chosen user id and the current user's id to the server on a background task. Only a successful
 * update notifies the dialog action handler and closes the window.
 */
package com.obrira.koala.controller.school.recruit;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogBorderPane;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.meta.StudentSourseEum;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.vo.UserVo;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;

public class AddFollowUserController extends DialogController implements Initializable {

    @FXML
    Label title;
    @FXML
    Label studentName;
    @FXML
    Label courseName;
    @FXML
    Label sourse;
    @FXML
    Button btnSave;
    @FXML
    ComboBox<UserVo> followUser;

    @FXML
    DialogBorderPane AddFollowUserDialog;

    /**
     * Holds the Student passed in, without refetching it; the save reads its id.
     */
    private Student student;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    //  学员实体类信息赋值
    public void setStudentInfo(final Student student) {
        this.student = student;
        studentName.setText(student.getStudentName());
        if (null != student.getCourse()) {
            courseName.setText(student.getCourse().getCourseName());
        }
        if (null != student.getSource()) {
            sourse.setText(StudentSourseEum.getValueByKey(student.getSource())); // 学员来源
        }
        // Called last, so the labels show before the user list arrives.
        LoadUsers();
    }

    // 加载跟进人列表
    private void LoadUsers() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<UserVo>>() {
            @Override
            protected List<UserVo> call() {
                // Lists the users of the school held by SchoolLauncher.
                return httpService.findAllBySchoolId2(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<UserVo> courses) {
                followUser.getItems().setAll(courses);

                // Drop-down rows show "realName(roleName)". The cell factory affects only the
                // popup list, not the combo box's button cell.
                followUser.setCellFactory((ListView<UserVo> list) -> new ListCell<UserVo>() {
                    @Override
                    protected void updateItem(UserVo user, boolean empty) {
                        super.updateItem(user, empty);
                        Label rect = new Label();
                        if (user != null) {
                            rect.setText(user.getRealName() + "(" + user.getRoleName() + ")");
                            setGraphic(rect);
                        }
                    }
                });
            }
        });
    }

    // 弹出分配跟进人对话框
    public static void showDialog(Student student, DialogActionHandler actionHandler) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(AddFollowUserController.class.getResource("AddFollowUser.fxml"));
            BorderPane vBox = fxmlLoader.load();
            AddFollowUserController controller = fxmlLoader.getController();
            controller.setStudentInfo(student);
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @FXML
    public void handleFollowChangeAction(ActionEvent event) throws IOException {
        // An index of -1 means nothing is chosen, so only a real choice enables saving.
        if (followUser.getSelectionModel().getSelectedIndex() >= 0) {
            btnSave.setDisable(false);
        }
    }

    //  点击保存按钮，保存分配的跟进人
    @FXML
    public void handleSaveButtonAction(ActionEvent event) throws IOException {
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Student>>() {
            @Override
            protected ExecuteResult<Student> call() {
                ExecuteResult<Student> studentResult = new ExecuteResult<>();
                try {
                    // The current user's id is passed twice after the chosen follow-up user's id;
                    // a count above zero is taken as success.
                    int result = httpService.updateStudentByUser(student.getStudentId(), followUser.getSelectionModel().getSelectedItem().getUserId(),SchoolLauncher.getInstance().getUser().getUserId(),SchoolLauncher.getInstance().getUser().getUserId());
                    if (result > 0) {
                        studentResult = new ExecuteResult<>(ResultCode.SUCCESS);
                    } else {
                        studentResult = new ExecuteResult<>(ResultCode.FAIL);
                    }
                } catch (Exception e) {
                    // On an exception the toast is posted to the JavaFX thread, and studentResult
                    // stays the empty-constructed result.
                    Platform.runLater(() -> Notifications.create()
                            .title("提示")
                            .text("保存信息失败," + e.getMessage())
                            .hideAfter(Duration.seconds(3))
                            .position(Pos.TOP_RIGHT)
                            .onAction(actionEvent -> {
                            })
                            .showInformation());
                }
                return studentResult;
            }

            @Override
            protected void finished(ExecuteResult<Student> studentExecuteResult) {
                // Any code other than SUCCESS leaves the dialog open without a message from this
                // callback.
                if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                    showMessage(studentExecuteResult.getResultCode(), "分配跟进人");

                    if (dialogActionHandler != null) {
                        // The handler receives a new empty Student, not the updated record.
                        dialogActionHandler.okCallback(new Student());
                    }
                    closeDialog();
                }
            }
        });
    }
}
