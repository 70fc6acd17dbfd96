package com.obrira.koala.tests;

import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.pages.FunctionPage;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.entity.StudentWallet;
import com.obrira.koala.entity.User;
import com.obrira.koala.entity.UserSchoolRole;
import com.obrira.koala.entity.meta.PayTypeEnum;
import com.obrira.koala.rest.HttpService;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.standin.StandInServer;
import com.obrira.koala.vo.ChargeType;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The program as a user has it, once per test JVM: the stand-in server on a free port with the
 * client's settings pointed at it, and SchoolLauncher started. Message dialogs are answered by a
 * watcher: their texts are kept in {@link #alerts}, and the button named by {@link #answer} (else
 * the last one) is pressed.
 */
public final class Desk {
    public static final String PASSWORD = "koala123";
    public static final List<String> alerts = new ArrayList<>();
    /** The program a test class starts: the school client unless it sets another first. */
    public static Class<? extends Application> launcher = SchoolLauncher.class;
    private static StandInServer server;
    private static String answer;

    private Desk() {
    }

    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Properties settings = new Properties();
            try (InputStream in = Desk.class.getResourceAsStream("/koala.properties")) {
                settings.load(in);
            }
            for (String key : settings.stringPropertyNames()) {
                String value = settings.getProperty(key);
                if (value.contains("127.0.0.1:8081")) {
                    System.setProperty(key, value.replace("127.0.0.1:8081", "127.0.0.1:" + port));
                }
            }
            server = StandInServer.start(port);
            new Thread(() -> Application.launch(launcher), "launcher").start();
            until(() -> SchoolLauncher.getPrimaryStage() != null && SchoolLauncher.getPrimaryStage().isShowing());
            Thread watcher = new Thread(Desk::watch, "dialogs");
            watcher.setDaemon(true);
            watcher.start();
        }
        return server;
    }

    public static HttpService http() throws Exception {
        server();
        return RestFactory.getInstance().getHttpService();
    }

    /** Puts money into the student's wallet as a cash charge. */
    public static void charge(int studentId, double money) throws Exception {
        ChargeRecord charge = new ChargeRecord();
        charge.setStudent(new Student(studentId));
        charge.setType(ChargeType.CHARGE);
        charge.setPayType(PayTypeEnum.XJ.getPayType());
        charge.setAccountType(1);
        charge.setMoney(money);
        http().addCharge(charge);
    }

    /** 报班 of the hours (days of a month class) at the price, paid in full, as the enrolment dialogs send it. */
    public static StudentReport report(int studentId, int classId, double price, int hours) {
        StudentReport report = new StudentReport();
        report.setStudentId(studentId);
        report.setClassId(classId);
        report.setHourPrice(price);
        report.setBugHour(hours);
        report.setReceiptsFee(price * hours);
        report.setConsumeType(1);
        return report;
    }

    /** A new student of the seed's school, archived as the 添加 form sends one: name and guardian phone. */
    public static Student addStudent(String name, String guardContact) throws Exception {
        Student student = new Student();
        student.setStudentName(name);
        student.setGuardContact1(guardContact);
        student.setSchool(http().getStudenByStudentId(1).getSchool());
        return http().addStudent(student).getResult();
    }

    /** The balance and the overdraft still usable: what money in raises and money out lowers. */
    public static double available(int studentId) throws Exception {
        StudentWallet wallet = http().findStudentWalletByStudentId(studentId);
        return wallet.getBalance() + wallet.getOverdraftUsable();
    }

    /** Logs in as the launcher does after the role choice, and waits for the main board. */
    public static void login(String userName, String roleCode) throws Exception {
        User user = http().login(userName, PASSWORD).getResult();
        UserSchoolRole role = user.getUserSchoolRoles().stream()
                .filter(r -> r.getRole().getRoleCode().equals(roleCode)).findFirst().get();
        Object board = fx(() -> SchoolLauncher.getPrimaryStage().getScene());
        fx(() -> {
            SchoolLauncher.getInstance().handLoginEvent(user, role);
            return null;
        });
        until(() -> SchoolLauncher.getPrimaryStage().getScene() != board);
    }

    /**
     * Opens a page the way a menu does, from its FXML path as the menu seed gives it, in a scene
     * of its own (its controls need one, as in the main board's tab).
     */
    public static Node page(String fxmlPath) throws Exception {
        Node view = fx(() -> {
            FunctionPage page = new FunctionPage(fxmlPath);
            page.setPagePath(fxmlPath);
            Node created = page.createView();
            new Scene(new StackPane(created), 1400, 800);
            created.applyCss();
            return created;
        });
        idle();
        return view;
    }

    /** Waits until the program's background tasks are done and their results shown. */
    public static void idle() throws Exception {
        Field field = ExecutorsUtils.class.getDeclaredField("executorService");
        field.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(ExecutorsUtils.getInstance());
        for (int quiet = 0; quiet < 2; quiet++) {
            until(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
            // a task just handed to a pool thread is neither active nor queued yet: give it time to count
            long done = pool.getCompletedTaskCount();
            Thread.sleep(50);
            fx(() -> null);
            if (pool.getActiveCount() > 0 || pool.getCompletedTaskCount() != done) {
                quiet = -1;
            }
        }
    }

    /** The root of the program's window as it shows now. */
    public static Parent scene() throws Exception {
        return fx(() -> SchoolLauncher.getPrimaryStage().getScene().getRoot());
    }

    /** Runs the action and waits until the program's window shows another scene. */
    public static Parent nextScene(Callable<?> action) throws Exception {
        Object before = fx(() -> SchoolLauncher.getPrimaryStage().getScene());
        action.call();
        until(() -> SchoolLauncher.getPrimaryStage().getScene() != before);
        return scene();
    }

    @SuppressWarnings("unchecked")
    public static <T> T find(Node root, String id) throws Exception {
        return fx(() -> (T) root.lookup("#" + id));
    }

    /** Fires the first button (or hyperlink) under root that shows this text. */
    public static void click(Node root, String text) throws Exception {
        fx(() -> {
            ButtonBase button = button(root, text);
            if (button == null) {
                throw new AssertionError("no button " + text);
            }
            button.fire();
            return null;
        });
    }

    private static ButtonBase button(Node node, String text) {
        if (node instanceof ButtonBase && text.equals(((ButtonBase) node).getText())) {
            return (ButtonBase) node;
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                ButtonBase found = button(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The button text that the next dialog is answered with; null presses its last button. */
    public static synchronized void answer(String buttonText) {
        answer = buttonText;
    }

    public static <T> T fx(Callable<T> work) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return work.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Waits, up to 20 s, until the condition holds on the FX thread. */
    public static void until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (Platform.isFxApplicationThread() ? condition.getAsBoolean()
                    : Boolean.TRUE.equals(safe(() -> condition.getAsBoolean()))) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting; dialogs seen: " + alerts);
    }

    private static Boolean safe(Callable<Boolean> check) {
        try {
            return fx(check);
        } catch (Exception e) {
            return false;
        }
    }

    private static void watch() {
        while (true) {
            Platform.runLater(() -> {
                for (Window window : new ArrayList<>(Window.getWindows())) {
                    if (window instanceof Stage && window.getScene() != null
                            && window.getScene().getRoot() instanceof DialogPane) {
                        DialogPane pane = (DialogPane) window.getScene().getRoot();
                        synchronized (Desk.class) {
                            alerts.add(pane.getContentText());
                            Button chosen = null;
                            for (Node node : pane.lookupAll(".button")) {
                                if (node instanceof Button && (chosen == null || answer == null
                                        || ((Button) node).getText().equals(answer))) {
                                    chosen = (Button) node;
                                }
                            }
                            answer = null;
                            if (chosen != null) {
                                chosen.fire();
                            }
                        }
                    }
                }
            });
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
