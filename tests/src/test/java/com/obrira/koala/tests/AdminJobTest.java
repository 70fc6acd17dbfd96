/*
 * Drives the admin client through its login and console. A wrong password only raises an alert,
 * and the right one replaces the scene with the board. The test then edits the profile and checks
 * the change both on the board and on the server, waits for the reminders, opens and cancels the
 * profile dialog, and switches role back to a login page. There a teacher logs in, and the test
 * calls the handler of that teacher's reminder. Dialogs are read from the modal dimmer's children,
 * where the last child is the topmost one.
 */
package com.obrira.koala.tests;

import static com.obrira.koala.tests.Desk.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SystemLauncher;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.StackPane;
import org.junit.jupiter.api.Test;

class AdminJobTest {

    @Test
    void adminLoginOpensTheConsoleWhoseBoardWorksForTheLoggedInAdmin() throws Exception {
        launcher = SystemLauncher.class;
        server();
        Parent login = scene();
        TextInputControl userName = find(login, "userName");
        TextInputControl password = find(login, "password");
        // fx takes a task that returns a value, so setters that return nothing end with return
        // null.
        fx(() -> {
            userName.setText("admin");
            password.setText("wrong");
            return null;
        });
        click(login, "登录");
        // A failed login keeps the login scene, so the only sign of failure to wait for is this
        // alert text.
        until(() -> alerts.contains("用户或密码错误，登录失败，请重新登录"));
        fx(() -> {
            password.setText(PASSWORD);
            return null;
        });
        // The click sits inside nextScene so that the Parent it returns is the scene the
        // successful login leads to, not the login page.
        Parent board = nextScene(() -> {
            click(login, "登录");
            return null;
        });
        // The lookup is null-checked before the cast because the contact label may not be there
        // yet while until is polling.
        until(() -> board.lookup("#contact") != null && "13800000001".equals(((Label) board.lookup("#contact")).getText()));
        assertEquals("admin", ((Label) find(board, "userName")).getText());

        // 修改个人资料 saves, closes and the page shows the saved contact
        click(board, "修改个人资料");
        Parent profile = fx(() -> (Parent) top());
        TextInputControl contact = find(profile, "contact");
        fx(() -> {
            contact.setText("13800000011");
            return null;
        });
        // The reply is set before the click, because the confirmation it answers is raised by the
        // save.
        answer("确定");
        click(profile, "保存");
        until(() -> "13800000011".equals(((Label) board.lookup("#contact")).getText()) && dialogs().isEmpty());
        // A fresh login shows the contact was stored on the server, not only shown on the page.
        assertEquals("13800000011", http().login("admin", PASSWORD).getResult().getContact());

        // the reminders are fetched for the admin's school
        StackPane remind = find(board, "remind");
        until(() -> remind.lookup("#课时待复核") != null);

        // 个人资料 shows the logged-in user and school
        topButton(board, "个人资料");
        Parent own = fx(() -> (Parent) top());
        assertEquals("admin", ((Label) find(own, "userName")).getText());
        assertEquals("演示学校", ((Label) find(own, "school")).getText());
        click(own, "取消");
        until(() -> dialogs().isEmpty());

        // 切换角色 goes back to the admin login
        answer("确认");
        Parent again = nextScene(() -> {
            topButton(board, "切换角色");
            return null;
        });
        // The remember checkbox marks the page reached as the login page again.
        assertTrue(find(again, "remember") instanceof CheckBox);

        // a teacher logged into the console has the teacher's reminder, whose click opens its page
        TextInputControl teacherName = find(again, "userName");
        TextInputControl teacherPassword = find(again, "password");
        fx(() -> {
            teacherName.setText("teacher");
            teacherPassword.setText(PASSWORD);
            return null;
        });
        Parent teacherBoard = nextScene(() -> {
            click(again, "登录");
            return null;
        });
        StackPane teacherRemind = find(teacherBoard, "remind");
        until(() -> teacherRemind.lookup("#课时待审核") != null);
        fx(() -> {
            Label audit = (Label) teacherRemind.lookup("#课时待审核");
            // The click handler is called directly with a null event; the test only needs it to
            // run without throwing.
            audit.getOnMouseClicked().handle(null);
            return null;
        });
    }

    /** Fires a button of the top bar, whether it shows or sits in the bar's overflow. */
    private static void topButton(Parent board, String text) throws Exception {
        // The search runs over the bar's item list rather than a scene lookup, so a button in the
        // overflow is still found; get() throws if no button has the text.
        ToolBar bar = find(board, "mainToolTop");
        fx(() -> {
            bar.getItems().stream().filter(n -> n instanceof Button && text.equals(((Button) n).getText()))
                    .map(Button.class::cast).findFirst().get().fire();
            return null;
        });
    }

    /**
     * Returns the dialog added most recently, and throws when no dialog is open (index -1).
     */
    private static Node top() {
        List<Node> dialogs = KoalaApplication.getModalDimmer().getChildren();
        return dialogs.get(dialogs.size() - 1);
    }

    /**
     * The dimmer's live child list, which is empty once every dialog is closed.
     */
    private static List<Node> dialogs() {
        return KoalaApplication.getModalDimmer().getChildren();
    }
}
