package com.obrira.koala.tests;

import static com.obrira.koala.tests.Desk.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obrira.koala.SystemLauncher;

import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import org.junit.jupiter.api.Test;

class AdminJobTest {

    @Test
    void adminLoginOpensTheConsoleWhoseDashboardShowsTheUser() throws Exception {
        launcher = SystemLauncher.class;
        server();
        Parent login = scene();
        TextInputControl userName = find(login, "userName");
        TextInputControl password = find(login, "password");
        fx(() -> {
            userName.setText("admin");
            password.setText("wrong");
            return null;
        });
        click(login, "登录");
        until(() -> alerts.contains("用户或密码错误，登录失败，请重新登录"));
        fx(() -> {
            password.setText(PASSWORD);
            return null;
        });
        Parent board = nextScene(() -> {
            click(login, "登录");
            return null;
        });
        until(() -> board.lookup("#contact") != null && "13800000001".equals(((Label) board.lookup("#contact")).getText()));
        assertEquals("admin", ((Label) find(board, "userName")).getText());
    }
}
