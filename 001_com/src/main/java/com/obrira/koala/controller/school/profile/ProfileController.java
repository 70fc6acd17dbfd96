/*
 * Shows and saves the logged-in user's profile in a modal dialog. initialize copies the session
 * User from SchoolLauncher into the form and loads the avatar from the server.
 * handleSelectButtonAction lets the user pick a new JPEG avatar, and handleSaveButtonAction asks
 * for confirmation before saving. When an avatar was picked, it is uploaded first and updateUser
 * runs only if that upload succeeds. updateUser then sends the edited fields, copies them into the
 * session User and passes the server's User to the DialogActionHandler supplied through
 * showDailog.
 */
package com.obrira.koala.controller.school.profile;

import com.obrira.koala.DataFileDir;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.User;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;

import retrofit.mime.TypedFile;

public class ProfileController extends DialogController implements Initializable {
    //错误提示支持
    private ValidationSupport validationSupport = new ValidationSupport();

    @FXML
    private Label userName;

    @FXML
    private TextField professional;

    @FXML
    private TextField degree;

    @FXML
    private TextField realName;

    @FXML
    private TextField contact;

    @FXML
    private TextField email;

    @FXML
    private TextField address;

    @FXML
    private Label school;

    @FXML
    private ImageView userFace;

    /**
     * Taken from SchoolLauncher in initialize; its id is used for the avatar path and for both
     * server requests.
     */
    private User user;

    /**
     * Null until a file is picked; while set, saving uploads it before the profile fields.
     */
    private File userFaceFile;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        user = SchoolLauncher.getInstance().getUser();

        userName.setText(user.getUserName());
        realName.setText(user.getRealName());
        contact.setText(user.getContact());
        email.setText(user.getEmail());
        address.setText(user.getAddress());
        professional.setText(user.getProfessional());
        degree.setText(user.getDegree());

        school.setText(SchoolLauncher.getInstance().getSchool().getSchoolName());

        //初始化个人头像
        try {
            //加载个人头像
            Image image = new Image(RestFactory.getInstance().getServerUrl()
                    + DataFileDir.getUserFaceDir(user.getUserId()) + "face.jpg");
            // The URL Image constructor loads synchronously by default, so isError is already
            // known here; on failure a default picture is chosen by sex, manager_1.png when
            // isSex() is true and manager_0.png otherwise.
            if (image.isError()) {
                //加载默认头像
                image = new Image(RestFactory.getInstance().getServerUrl() + DataFileDir.DATA_DIR + "/face/manager_" + (user.isSex() ? "1" : "0") + ".png");
            }
            // Any exception while building the URLs or images is caught below and leaves the view
            // without an image.
            userFace.setImage(image);
        } catch (Exception e) {

        }


    }

    @FXML
    public void handleSaveButtonAction(ActionEvent event){
        // Nothing is saved while validationSupport reports an invalid state.
        if (!validationSupport.isInvalid()) {

            if (userFaceFile != null) {
                final Action act = new DialogAction("确定");
                Action action = Dialogs.create()
                        .styleClass("cross-platform")
                        .masthead(null)
                        .title("提示")
                        .message("确定更新用户信息吗？")
                        .actions(act, new DialogAction("取消"))
                        .showConfirm();
                // showConfirm returns the chosen action; only that same 确定 instance counts as
                // consent, and any other returned action does nothing.
                if (act.equals(action)) {
                    ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult>() {
                        @Override
                        protected ExecuteResult call() {
                            TypedFile file = new TypedFile("image/jpg", userFaceFile);
                            return httpService.changeUserFace(user.getUserId(), file);
                        }

                        @Override
                        protected void finished(ExecuteResult classroomExecuteResult) {
                            // The profile fields are saved only after a SUCCESS upload; with any
                            // other code nothing is shown and the dialog stays open.
                            if (classroomExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                                updateUser();
                            }
                        }
                    });
                }
            } else {
                final Action act = new DialogAction("确定");
                Action action  = Dialogs.create()
                        .styleClass("cross-platform")
                        .masthead(null)
                        .title("提示")
                        .message("确定更新用户信息吗？")
                        .actions(act, new DialogAction("取消"))
                        .showConfirm();
                if (act.equals(action)) {
                    updateUser();
                }
            }
        }
    }

    private void updateUser(){
        // A fresh User carries only the id and the form fields, so fields not on the form keep the
        // User defaults in the request.
        final User tuser = new User();
        tuser.setUserId(user.getUserId());
        tuser.setUserName(userName.getText());
        tuser.setRealName(realName.getText());
        tuser.setContact(contact.getText());
        tuser.setEmail(email.getText());
        tuser.setAddress(address.getText());
        tuser.setProfessional(professional.getText());
        tuser.setDegree(degree.getText());

        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<User>>() {
            @Override
            protected ExecuteResult<User> call() {
                return httpService.updateUser(tuser);
            }

            @Override
            protected void finished(ExecuteResult<User> classroomExecuteResult) {
                // The result code is shown for every outcome; on failure the dialog stays open
                // with the user's edits.
                showMessage(classroomExecuteResult.getResultCode());
                if (classroomExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                    // The session User is updated in place, so later reads of SchoolLauncher's
                    // user see the new values; userName is not copied because it is a Label and is
                    // sent unchanged.
                    User scUser = SchoolLauncher.getInstance().getUser();
                    scUser.setRealName(realName.getText());
                    scUser.setContact(contact.getText());
                    scUser.setEmail(email.getText());
                    scUser.setAddress(address.getText());
                    scUser.setProfessional(professional.getText());
                    scUser.setDegree(degree.getText());
                    // dialogActionHandler is the handler passed to showDailog; it receives the
                    // User returned by the server.
                    dialogActionHandler.okCallback(classroomExecuteResult.getResult());
                    closeDialog();
                }
            }
        });
    }

    @FXML
    public void handleSelectButtonAction(ActionEvent event){
        final ImportFileDialog fileDialog = new ImportFileDialog();
        fileDialog.showAndWait().ifPresent(response -> {
            // The path is stored before the file is opened, so it stays set even if reading fails,
            // and the next save will try to upload it.
            userFaceFile = (File) fileDialog.getResult();
            try (FileInputStream in = new FileInputStream(userFaceFile)) {
                Image image = new Image(in);
                userFace.setImage(image);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    public static ProfileController showDailog(DialogActionHandler actionHandler) throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(
                ProfileController.class.getResource("Profile.fxml"));
        BorderPane vBox = fxmlLoader.load();
        ProfileController controller = fxmlLoader.<ProfileController>getController();
        // The handler is set before the dialog is shown, because updateUser calls it when a save
        // succeeds.
        controller.setDialogActionHandler(actionHandler);
        KoalaApplication.showModalMessage(vBox);
        return controller;
    }
}
