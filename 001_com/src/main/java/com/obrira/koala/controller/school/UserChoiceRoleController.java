/*
 * Builds the role-choice screen for a user: a logo, the latest version details fetched from the
 * HTTP service, and one button per school role the user holds. After initialize, setChoiceRole
 * must be called with the user; it stores the user and gives each generated button its role's list
 * index as its node id. choiceRoleLogin reads that id back to take the role from the same user's
 * list and passes user and role to the launcher. goLogin instead asks the launcher to switch user
 * role.
 */
package com.obrira.koala.controller.school;

import com.obrira.core.util.PropertyUtil;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.entity.User;
import com.obrira.koala.entity.UserSchoolRole;
import com.obrira.koala.entity.VersionInfo;
import com.obrira.koala.rest.RestFactory;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;

public class UserChoiceRoleController implements Initializable {

    public void setApp(KoalaApplication app) {
        this.app = app;
    }

    /**
     * Set by setChoiceRole and read by choiceRoleLogin; role buttons exist only after it is set.
     */
    private  User user;

    /**
     * Container into which setChoiceRole adds one row per role.
     */
    @FXML
    VBox roleId;

    @FXML
    Label userName,huanying,versionNo,updateTime;

    @FXML
    private  ImageView imageView;

    private KoalaApplication app;

    private ValidationSupport validationSupport = new ValidationSupport();

    protected DialogActionHandler<User> dialogActionHandler;

    /**
     * The logo path joins a fixed resource folder with the file name from property logoImage1. The
     * version request runs on the calling thread, so the screen waits for its reply.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        Image image = new Image("/com/obrira/koala/application/images/" +
                PropertyUtil.getProperty("logoImage1"));

        imageView.setImage(image);

        //展示最新的版本号和更新时间
        VersionInfo versionInfo = RestFactory.getInstance().getHttpService().getNewVersionPost(new VersionInfo());
        // A null reply leaves the version and update-time labels as the FXML defined them.
        if(versionInfo!=null){
            versionNo.setText("版本号："+versionInfo.getViProductNo());
            updateTime.setText("更新时间："+versionInfo.getViAddtime());
        }
    }

    public void setDialogActionHandler(DialogActionHandler dialogActionHandler) {
        this.dialogActionHandler = dialogActionHandler;
    }

    public void setChoiceRole(User currentUser){
        this.user = currentUser;
        //抵扣方式
        String deductMethod = PropertyUtil.getProperty("corp_jc");

        List<UserSchoolRole> schoolRoles = user.getUserSchoolRoles();
        // With zero roles an error dialog appears and the method returns before setting the name
        // or adding any button, so the user has no role to pick here.
        if(schoolRoles.size()==0){
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("此用户未被授予权限，请联系管理员！")
                    .showError();
            return ;
        }
        userName.setText(user.getRealName());
        huanying.setText("欢迎使用"+deductMethod+"考拉微店ERP系统！");
        // Rows follow the list order; three roles give buttons with ids "0", "1" and "2".
        for (int i = 0; i < schoolRoles.size(); i++) {
            UserSchoolRole userSchoolRole = schoolRoles.get(i);
            HBox hBox = new HBox();
            hBox.setAlignment(Pos.CENTER_LEFT);
            hBox.setPrefHeight(38.0);
            hBox.setPrefWidth(217.0);
            // This local shadows the imageView field and holds only this row's icon.
            ImageView imageView = new ImageView();
            Image image = new Image("/com/obrira/koala/application/images/header.png");
            imageView.setImage(image);
            imageView.setPickOnBounds(true);
            imageView.setPreserveRatio(true);
            imageView.setFitHeight(36.0);
            imageView.setFitWidth(36.0);
            Button button = new Button(userSchoolRole.toString());
            // The index stored as the id is parsed back in choiceRoleLogin, so the user's role
            // list must keep its order between building the rows and the click.
            button.setId(i+"");
            // Every button shares one handler, which tells the buttons apart by their id.
            button.setOnAction(e -> choiceRoleLogin(e));
            button.setStyle("-fx-base: #2a6fcb;");
            button.setAlignment(Pos.CENTER);
            button.setPrefWidth(186.0);
            button.setPrefHeight(24.0);
            HBox.setMargin(imageView, new Insets(0.0, 5.0, 5.0, 0.0));
            hBox.getChildren().addAll(imageView, button);
            roleId.getChildren().add(hBox);
        }
    }

    /**
     * 前往登录
     * @param event
     */
    @FXML
    public void goLogin(ActionEvent event) {
        // Delegates the switch to the launcher singleton.
        SchoolLauncher.getInstance().switchUserRole();
    }

    /**
     * 选择角色登录
     * @param event
     */
    @FXML
    public void choiceRoleLogin(ActionEvent event) {
        //用户点击授权角色，点击角色的ID
        String fxId = ((Node)event.getTarget()).getId();
        // The event target is the clicked button; id "1" selects the second role in the list.
        List<UserSchoolRole> schoolRoles = user.getUserSchoolRoles();
        //用户根据id获取单一角色
        UserSchoolRole schoolRole = schoolRoles.get(Integer.parseInt(fxId));

        // Login finishes in the launcher with both the user and the chosen role.
        SchoolLauncher.getInstance().handLoginEvent(user,schoolRole);

    }



}
