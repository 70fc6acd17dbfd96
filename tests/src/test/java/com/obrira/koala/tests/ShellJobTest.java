package com.obrira.koala.tests;

import static com.obrira.koala.tests.Desk.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obrira.koala.SchoolLauncher;

import javafx.scene.Parent;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import org.junit.jupiter.api.Test;

class ShellJobTest {

    private static Parent scene() throws Exception {
        return fx(() -> SchoolLauncher.getPrimaryStage().getScene().getRoot());
    }

    @Test
    void loginRefusesAWrongPasswordThenOpensTheRoleChoice() throws Exception {
        server();
        fx(() -> { SchoolLauncher.getInstance().backLogin(); return null; });
        Parent login = scene();
        TextField userName = find(login, "userName");
        PasswordField password = find(login, "password");
        fx(() -> { userName.setText("manager"); password.setText("wrong"); return null; });
        alerts.clear();
        click(login, "登录");
        until(() -> alerts.contains("用户或密码错误，登录失败，请重新登录"));
        fx(() -> { password.setText(PASSWORD); return null; });
        Object loginScene = fx(() -> SchoolLauncher.getPrimaryStage().getScene());
        click(login, "登录");
        until(() -> SchoolLauncher.getPrimaryStage().getScene() != loginScene);
        VBox roles = find(scene(), "roleId");
        // manager holds two roles of the seed's school: one button each
        assertEquals(2, (int) fx(() -> roles.getChildren().size()));
    }
}
