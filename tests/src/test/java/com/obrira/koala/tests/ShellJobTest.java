package com.obrira.koala.tests;

import static com.obrira.koala.tests.Desk.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.controller.school.profile.FeedBackController;
import com.obrira.koala.controller.school.profile.ProfileController;
import com.obrira.koala.controller.school.profile.UpdatePasswordController;
import com.obrira.koala.controller.school.student.AddChargeController;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.meta.PayTypeEnum;
import com.obrira.koala.rest.HttpService;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.standin.Stored;
import com.obrira.koala.view.StudentCourse;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import org.junit.jupiter.api.Test;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

class ShellJobTest {

    private static Parent loginScreen() throws Exception {
        server();
        return nextScene(() -> fx(() -> {
            SchoolLauncher.getInstance().backLogin();
            return null;
        }));
    }

    /**
     * Sets the text inside fx. The node found is taken as a TextInputControl, so the id must name
     * a text field or a text area.
     */
    private static void type(Node root, String id, String text) throws Exception {
        TextInputControl input = find(root, id);
        fx(() -> {
            input.setText(text);
            return null;
        });
    }

    @Test
    void loginRefusesAWrongPasswordThenOpensTheRoleChoice() throws Exception {
        Parent login = loginScreen();
        // Cleared here so that only alerts raised by this test's clicks are counted below.
        alerts.clear();
        click(login, "登录");
        // empty fields are flagged by the validation: nothing is sent, no screen changes, the
        // empty user name shows a red border
        Region userName = find(login, "userName");
        // applyCss is called on each poll so the border reflects the current styles before it is
        // read. The border is null-checked before its first stroke's top side is compared with
        // red.
        until(() -> {
            userName.applyCss();
            return userName.getBorder() != null && Color.RED.equals(userName.getBorder().getStrokes().get(0).getTopStroke());
        });
        assertTrue(alerts.isEmpty());
        type(login, "userName", "manager");
        type(login, "password", "wrong");
        click(login, "登录");
        until(() -> alerts.contains("用户或密码错误，登录失败，请重新登录"));
        type(login, "password", PASSWORD);
        VBox roles = find(nextScene(() -> { click(login, "登录"); return null; }), "roleId");
        // manager holds two roles of the seed's school: one button each
        assertEquals(2, (int) fx(() -> roles.getChildren().size()));
    }

    @Test
    void passwordsTravelInTheRequestBodyAndNotInTheAddress() throws Exception {
        // Filled by the recorder's handler with one entry per request: the request URI, a space,
        // then the body decoded as UTF-8. The assertion can then tell query parameters from body
        // fields.
        List<String> requests = new ArrayList<>();
        // Port 0 lets the system pick a free port. The port is read back through getAddress when
        // the endpoint is built.
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The reply is the four bytes of the JSON literal null, so the converter can return
            // from each call without a decoding error.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("null".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        recorder.start();
        try {
            // A Retrofit adapter is pointed at the recorder and given the application's own
            // RestFactory.GSON, so the calls are encoded the way the client encodes them.
            HttpService service = new RestAdapter.Builder().setEndpoint("http://127.0.0.1:" + recorder.getAddress().getPort())
                    .setConverter(new GsonConverter(RestFactory.GSON)).build().create(HttpService.class);
            service.login("manager", "secret1");
            service.appUpdateUserPassword("manager", "secret2");
            service.updateUserPasswordZX("manager", "secret3", "secret4");
        } finally {
            // Stopped in finally, so the port is released even when a call throws.
            recorder.stop(0);
        }
        // No address carries a query string: every credential appears only after the space, as a
        // form field. The third call uses lowercase field names.
        assertEquals(List.of("/rest/login.do userName=manager&password=secret1",
                "/rest/appUpdateUserPassword.do userName=manager&password=secret2",
                "/rest/updateUserPasswordZX.do username=manager&oldpassword=secret3&newpassword=secret4"), requests);
    }

    @Test
    void forgottenPasswordSetsANewPasswordThatLogsIn() throws Exception {
        Parent login = loginScreen();
        type(login, "userName", "finance");
        // The user name typed on the login is the account whose verification code is requested.
        Parent forget = nextScene(() -> { click(login, "忘记密码"); return null; });
        // System.out is swapped for a buffer because the verification code is read from what is
        // printed there. The original stream comes back in finally, even if no code ever appears.
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        // Reset on the whole buffer at each poll, so the code is found whatever else was printed.
        // group(1) keeps the six digits after the wait ends.
        Matcher sms = Pattern.compile("Verification code for 13800000006: (\\d{6})").matcher("");
        try {
            click(forget, "获取验证码");
            until(() -> sms.reset(console.toString()).find());
        } finally {
            System.setOut(out);
        }
        type(forget, "newPassword", "koala456");
        type(forget, "repeatPassword", "koala456");
        // The wrong code only needs to differ from the sent one: 111111 when the sent code happens
        // to be 000000, and 000000 otherwise.
        type(forget, "code", "000000".equals(sms.group(1)) ? "111111" : "000000");
        alerts.clear();
        click(forget, "保存");
        until(() -> alerts.contains("验证码不正确!"));
        type(forget, "code", sms.group(1));
        // A correct code saves and leaves the screen, so the arrival of the next scene marks
        // success.
        nextScene(() -> { click(forget, "保存"); return null; });
        assertEquals(ResultCode.SUCCESS, http().login("finance", "koala456").getResultCode());
        assertNotEquals(ResultCode.SUCCESS, http().login("finance", PASSWORD).getResultCode());
        // Sets finance back to PASSWORD so that later tests can still log in with it.
        http().appUpdateUserPassword("finance", PASSWORD);
    }

    @Test
    void choosingARoleOpensTheMainBoardWithThatRolesMenus() throws Exception {
        Parent login = loginScreen();
        type(login, "userName", "manager");
        type(login, "password", PASSWORD);
        Parent roles = nextScene(() -> { click(login, "登录"); return null; });
        // The role button is found by its text, the school name followed by the role name.
        Parent board = nextScene(() -> { click(roles, "演示学校 教师"); return null; });
        HBox menus = find(board, "mainMenu");
        List<String> names = fx(() -> menus.getChildren().stream()
                .map(n -> ((ButtonBase) n).getText()).collect(Collectors.toList()));
        assertEquals(List.of("首页", "我的课表", "我的学生", "课消管理", "课程市场"), names);
        // The launcher keeps the chosen role's teacher for the rest of the session.
        assertEquals("王主任", SchoolLauncher.getInstance().getTeacher().getTeacherName());
    }

    @Test
    void theBoardFillsTheConsoleAndItsRemindersOpenTheirPages() throws Exception {
        login("admin", "ADMIN");
        Parent board = scene();
        // 控制台, the admin's first page, shows the user the login posted
        Label contact = find(shownPage(board), "contact");
        // The expected contact comes from the server's own login result for the same user, so the
        // check holds whatever the seed stores.
        String stored = http().login("admin", PASSWORD).getResult().getContact();
        until(() -> stored.equals(contact.getText()));

        // 复核: the lessons counted are the ones to review on the page the click opens
        Label review = reminder(board, "课时待复核");
        // count parses the number out of the reminder text. The page that opens must then hold
        // exactly that many lessons that are confirmed but not valid.
        int lessons = count(review, "您有(\\d+)个课时需要复核");
        TableView<StudentCourse> courses = find(clickReminder(board, review), "courseTable");
        until(() -> courses.getItems().stream().filter(c -> c.isConfirmed() && !c.isValid()).count() == lessons);
        // Asserted after the wait, so a count of zero, which an empty table would match, still
        // fails the test.
        assertTrue(lessons > 0);

        // 余额不足: the students counted are the ones of that list on the page the click opens
        Label balance = fx(() -> (Label) ((StackPane) board.lookup("#remind")).getChildren().stream()
                .filter(n -> ((Label) n).getText().endsWith("位学生余额不足")).findFirst().orElse(null));
        // The balance reminder above was picked from the remind stack by how its text ends, with
        // every child cast to Label. It is null when no text ends that way.
        assertNotNull(balance);
        int students = count(balance, "您有(\\d+)位学生余额不足");
        Node list = clickReminder(board, balance);
        TableView<?> rows = find(list, "studentTable");
        // The 余额不足 filter is clicked so that the table lists only the students whose balance is
        // too low.
        click(list, "余额不足");
        until(() -> rows.getItems().size() == students);

        // the teacher's 审核, on the board of the next login
        login("teacher", "TEACHER");
        // scene() is read after the second login, so teacherBoard is the teacher's board and not
        // the admin's.
        Parent teacherBoard = scene();
        Node home = shownPage(teacherBoard);
        Label audit = reminder(teacherBoard, "课时待审核");
        int toConfirm = count(audit, "您有(\\d+)个课时需要审核");
        Node toAudit = clickReminder(teacherBoard, audit);
        TableView<StudentCourse> own = find(toAudit, "courseTable");
        until(() -> own.getItems().stream().filter(c -> !c.isConfirmed()).count() == toConfirm);
        assertTrue(toConfirm > 0);
        // the 首页's button opens the same page
        click(home, "课时审核");
        // home was captured before the reminder changed the page, so its 课时审核 button can still be
        // clicked. The page it shows must be the very node the reminder opened.
        assertSame(toAudit, shownPage(teacherBoard));
    }

    @Test
    void aDialogOpenedWhileTheLastOneClosesStaysShown() throws Exception {
        login("teacher2", "TEACHER");
        fx(() -> FeedBackController.showDailog());
        Parent feedback = fx(() -> (Parent) top());
        // 取消 closes every dialog with a short fade; the next dialog opens before it has ended
        Node password = fx(() -> {
            click(feedback, "取消");
            UpdatePasswordController.showDailog();
            return top();
        });
        // Waits longer than the fade. Afterwards the dimmer must still be visible and must hold
        // the new dialog alone.
        Thread.sleep(500);
        assertTrue(fx(() -> KoalaApplication.getModalDimmer().isVisible()));
        assertEquals(List.of(password), fx(() -> List.copyOf(KoalaApplication.getModalDimmer().getChildren())));
    }

    @Test
    void saveAndEnrolLeavesTheSignUpFormShownOverTheStudentsFirstLoad() throws Exception {
        // a new board: 在读学生 is built, with its loading dialog, on the way to the sign-up form
        login("admin", "ADMIN");
        Student student = http().getStudenByStudentId(3);
        fx(() -> {
            // Opens the charge dialog for student 3 with 0 and a callback that does nothing.
            AddChargeController.showDialog(student, 0, o -> { });
            return null;
        });
        Parent charge = fx(() -> (Parent) top());
        ComboBox<PayTypeEnum> payType = find(charge, "payType");
        Spinner<Double> money = find(charge, "money");
        fx(() -> {
            payType.getSelectionModel().select(PayTypeEnum.XJ);
            money.getValueFactory().setValue(300.0);
            return null;
        });
        // 确定 is answered before the click, because the save asks for confirmation.
        answer("确定");
        click(charge, "保存并报名");
        // The sign-up form is recognized by a studentCode node appearing in the top dialog.
        until(() -> top().lookup("#studentCode") != null);
        // After idle, the dimmer must hold the sign-up form alone. The student list's loading
        // dialog, built on the way, must neither remain above the form nor have removed it.
        idle();
        List<Node> shown = fx(() -> List.copyOf(KoalaApplication.getModalDimmer().getChildren()));
        assertEquals(1, shown.size());
        assertEquals("S0003", fx(() -> ((Label) shown.get(0).lookup("#studentCode")).getText()));
        assertNotNull(find(shownPage(scene()), "studentTable"));
    }

    @Test
    void profilePasswordAndFeedbackAreStored() throws Exception {
        login("teacher2", "TEACHER");
        fx(() -> ProfileController.showDailog(null));
        // The profile is read as the dimmer's first child, since it is the only dialog shown.
        Parent profile = fx(() -> (Parent) KoalaApplication.getModalDimmer().getChildren().get(0));
        type(profile, "realName", "周老师甲");
        answer("确定");
        click(profile, "保存");
        // safeName reads the stored real name through a fresh login. It returns null while a call
        // fails, so the wait continues.
        until(() -> "周老师甲".equals(safeName()));

        fx(() -> UpdatePasswordController.showDailog());
        Parent password = fx(() -> (Parent) top());
        type(password, "oldPassword", "wrong123");
        type(password, "newPassword", "koala789");
        type(password, "repeatPassword", "koala789");
        alerts.clear();
        click(password, "保存");
        // Any alert will do: the wrong old password has to raise one before the right password is
        // typed.
        until(() -> !alerts.isEmpty());
        type(password, "oldPassword", PASSWORD);
        click(password, "保存");
        // ok turns a failing login into false, so the wait continues until the new password is
        // stored.
        until(() -> ok(() -> http().login("teacher2", "koala789").getResultCode() == ResultCode.SUCCESS));
        // Sets teacher2 back to PASSWORD for the other tests.
        http().appUpdateUserPassword("teacher2", PASSWORD);

        fx(() -> FeedBackController.showDailog());
        Parent feedback = fx(() -> (Parent) top());
        type(feedback, "remark", "课表打印太小");
        click(feedback, "提交");
        until(() -> ok(() -> Stored.feedbackRemarks(server()).contains("课表打印太小")));
    }

    /** The reminder label of the top bar with this id, once the reminders have loaded. */
    private static Label reminder(Parent board, String id) throws Exception {
        // Waits on the lookup because the reminders fill in after the board opens. The label is
        // then looked up again inside fx.
        StackPane remind = find(board, "remind");
        until(() -> remind.lookup("#" + id) != null);
        return fx(() -> (Label) remind.lookup("#" + id));
    }

    private static int count(Label label, String pattern) throws Exception {
        // The label text is read inside fx, and the whole of it must match the pattern. If it does
        // not, the failure message shows the matcher. The pattern needs a first capturing group
        // made only of digits, which becomes the result.
        Matcher m = Pattern.compile(pattern).matcher(fx(label::getText));
        assertTrue(m.matches(), m.toString());
        return Integer.parseInt(m.group(1));
    }

    /** Clicks the reminder and returns the page it shows: the selected page of the selected menu. */
    private static Node clickReminder(Parent board, Label label) throws Exception {
        fx(() -> {
            // The reminder is a Label, so it is clicked by firing a primary-button MOUSE_CLICKED
            // event with a click count of 1 directly at it.
            label.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        // The page is read right after the click and returned after idle, so its own loading has
        // had time to run.
        Node page = shownPage(board);
        idle();
        return page;
    }

    /**
     * Returns the content of the selected mainTab tab. When that content is a SplitPane, its item
     * at index 1 is taken as a TabPane, and the content of that TabPane's selected tab is returned
     * instead.
     */
    private static Node shownPage(Parent board) throws Exception {
        TabPane menus = find(board, "mainTab");
        return fx(() -> {
            Node content = menus.getSelectionModel().getSelectedItem().getContent();
            if (content instanceof SplitPane) {
                content = ((TabPane) ((SplitPane) content).getItems().get(1)).getSelectionModel().getSelectedItem().getContent();
            }
            return content;
        });
    }

    /**
     * Returns the topmost dialog, the dimmer's last child. It throws when no dialog is shown.
     */
    private static Node top() {
        List<Node> dialogs = KoalaApplication.getModalDimmer().getChildren();
        return dialogs.get(dialogs.size() - 1);
    }

    /**
     * Returns null instead of throwing, so it can be polled inside until while the save is still
     * under way.
     */
    private static String safeName() {
        try {
            return http().login("teacher2", PASSWORD).getResult().getRealName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any exception from the check counts as false, so until keeps polling.
     */
    private static boolean ok(java.util.concurrent.Callable<Boolean> check) {
        try {
            return check.call();
        } catch (Exception e) {
            return false;
        }
    }
}
