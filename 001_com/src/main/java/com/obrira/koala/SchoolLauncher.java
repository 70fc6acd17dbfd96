/*
 * JavaFX entry point for the school client, which takes the stage from login through role choice
 * or password recovery to the main board. start stores this instance in a static that getInstance
 * returns, then switchUserRole shows the login form, whose callback routes on the user's opType.
 * Once a role is chosen, handLoginEvent stores the user and school role and fetches the teacher in
 * an executor task. Only after that does it build the main board and post a LoginEvent. The user,
 * school role and teacher live on this instance, and the board's pages read them through
 * getInstance.
 */
package com.obrira.koala;

import com.calendarfx.view.CalendarView;
import com.obrira.koala.application.EventBusFactory;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.MainPane;
import com.obrira.koala.application.controls.WindowResizeButton;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.controller.school.ForgetPasswordController;
import com.obrira.koala.controller.school.UserChoiceRoleController;
import com.obrira.koala.controller.school.UserLoginController;
import com.obrira.koala.entity.School;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.entity.User;
import com.obrira.koala.entity.UserSchoolRole;
import com.obrira.koala.event.LoginEvent;
import com.obrira.koala.util.TooltipParamUtil;

import java.io.IOException;
import java.io.InputStream;

import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Rectangle2D;
import javafx.scene.DepthTest;
import javafx.scene.PerspectiveCamera;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class SchoolLauncher extends KoalaApplication {
    // SystemLauncher sets these too, for the main board that both programs share.
    static SchoolLauncher systemLauncher;

    /**
     * Set by handLoginEvent or by SystemLauncher's login; getSchool dereferences it, so it must be
     * non-null before that call.
     */
    protected UserSchoolRole userSchoolRole;

    protected User user;

    private Teacher teacher;

    public static void main(String[] args) {
        // launch starts the class whose main calls it, so this main runs SchoolLauncher and
        // SystemLauncher's main runs SystemLauncher.
        launch(args);
    }

    public static SchoolLauncher getInstance() {
        return systemLauncher;
    }

    public School getSchool() {
        return userSchoolRole.getSchool();
    }

    public User getUser() {
        return user;
    }


    public Teacher getTeacher() {
        return teacher;
    }

    public void setTeacher(Teacher teacher) {
        this.teacher = teacher;
    }

    @Override
    public void stop() throws Exception {
        // System.exit ends the JVM, including any worker threads still running.
        super.stop();
        System.exit(0);
    }

    @Override
    public void start(Stage primaryStage) {
        // The instance must be stored first, because switchUserRole calls getInstance, which
        // returns null before this line.
        systemLauncher = this;
        KoalaApplication.primaryStage = primaryStage;
        primaryStage.setTitle("考拉ERP管理控制台");
        // initStyle is only allowed before the stage is first shown, so it comes before show.
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setMaximized(false);
        primaryStage.setResizable(false);
        switchUserRole();
        primaryStage.show();
        TooltipParamUtil.setupCustomTooltipBehavior(1, 8000, 1);
    }

    public void switchUserRole() {
        // Clears the previous teacher so that a role switch does not carry it into the next
        // session; handLoginEvent replaces the user and school role on the next login.
        if (getInstance().getTeacher() != null) {
            getInstance().setTeacher(null);
        }
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass()
                .getResource("controller/school/UserLogin.fxml"));
        BorderPane root = null;
        try {
            root = (BorderPane) fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        UserLoginController controller = fxmlLoader.getController();
        controller.setDialogActionHandler(new DialogActionHandler<User>() {
            @Override
            public void okCallback(User loginUser) {
                // opType 1 leads to role choice; any other value leads to password recovery.
                if (loginUser.getOpType() == 1) {
                    loginChoiceRole(loginUser);
                } else {
                    forgetPassword(loginUser);
                }
            }
        });
        Scene scene = new Scene(root, -1, -1, true);
        // The default login size of 873 by 426 is kept when it is wider than half the screen;
        // otherwise the window takes half of each dimension. On a 1920 by 1040 area that gives 960
        // by 520 at (480, 260); on 1366 by 728 it stays 873 by 426 at (246.5, 151).
        double psWidth = 873.0;
        double psHeight = 426.0;
        if (psWidth <= primaryScreenBounds.getWidth() / 2) {
            psWidth = primaryScreenBounds.getWidth() / 2;
            psHeight = primaryScreenBounds.getHeight() / 2;
        }
        primaryStage.setX((primaryScreenBounds.getWidth() - psWidth) / 2);
        primaryStage.setY((primaryScreenBounds.getHeight() - psHeight) / 2);
        primaryStage.setWidth(psWidth);
        primaryStage.setHeight(psHeight);
        primaryStage.setResizable(false);
        primaryStage.setScene(scene);
    }

    public void loginChoiceRole(User user) {
        try {
            Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
            FXMLLoader fxmlLoader = new FXMLLoader(getClass()
                    .getResource("controller/school/LoginChoiceRole.fxml"));
            // Loads the role chooser over the whole visual screen area and hands it the user; on
            // failure the error is printed and the previous scene stays on the stage.
            fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
            BorderPane vBox = (BorderPane) fxmlLoader.load();
            UserChoiceRoleController controller = fxmlLoader.getController();
            controller.setChoiceRole(user);
            Scene scene = new Scene(vBox, primaryScreenBounds.getWidth(), primaryScreenBounds.getHeight());
            primaryStage.setScene(scene);
            primaryStage.setResizable(false);
            primaryStage.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void forgetPassword(User user) {
        try {
            Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
            FXMLLoader fxmlLoader = new FXMLLoader(getClass()
                    .getResource("controller/school/ForgetPassword.fxml"));
            fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
            BorderPane vBox = (BorderPane) fxmlLoader.load();
            ForgetPasswordController controller = fxmlLoader.getController();
            controller.setUser(user);
            // After password recovery, the callback returns to the login form through backLogin.
            controller.setDialogActionHandler(new DialogActionHandler<User>() {
                @Override
                public void okCallback(User loginUser) {
                    backLogin();
                }
            });
            Scene scene = new Scene(vBox, primaryScreenBounds.getWidth(), primaryScreenBounds.getHeight());
            primaryStage.setScene(scene);
            primaryStage.setResizable(false);
            primaryStage.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void backLogin() {
        // Rebuilds the login form with the same routing as switchUserRole, but sized to the whole
        // visual screen area, and it neither clears the teacher nor re-centres the stage.
        try {
            Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
            FXMLLoader fxmlLoader = new FXMLLoader(getClass()
                    .getResource("controller/school/UserLogin.fxml"));
            fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
            BorderPane vBox = (BorderPane) fxmlLoader.load();
            UserLoginController controller = fxmlLoader.getController();
            controller.setDialogActionHandler(new DialogActionHandler<User>() {
                @Override
                public void okCallback(User loginUser) {
                    if (loginUser.getOpType() == 1) {
                        loginChoiceRole(loginUser);
                    } else {
                        forgetPassword(loginUser);
                    }
                }
            });
            Scene scene = new Scene(vBox, primaryScreenBounds.getWidth(), primaryScreenBounds.getHeight());
            primaryStage.setScene(scene);
            primaryStage.setResizable(false);
            primaryStage.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Initializable replaceSceneContent(String fxml) throws Exception {
        FXMLLoader loader = new FXMLLoader();

        // The path resolves against KoalaApplication's package; also setting the location lets the
        // loaded file resolve its own relative references. The stream is closed in finally even if
        // load throws.
        InputStream in = KoalaApplication.class.getResourceAsStream(fxml);
        loader.setBuilderFactory(new JavaFXBuilderFactory());
        loader.setLocation(KoalaApplication.class.getResource(fxml));
        Pane page;
        try {
            page = loader.load(in);
        } finally {
            in.close();
        }
        Scene scene = null;
        // Either branch gives an 873 by 426 scene, whichever file is loaded.
        if (fxml.equals("controller/school/LoginChoiceRole.fxml")) {
            scene = new Scene(page, 873.0, 426.0);
        } else {
            scene = new Scene(page, 873.0, 426.0);
        }
        primaryStage.setScene(scene);
        primaryStage.setResizable(false);
        return loader.<Initializable>getController();
    }

    /**
     * 处理角色登陆事件
     *
     * @param loginUser
     * @param schoolRole
     */
    public void handLoginEvent(User loginUser, UserSchoolRole schoolRole) {
        this.user = loginUser;
        this.userSchoolRole = schoolRole;
        // With a null school role only the user is stored: no lookup runs and the main board is
        // not built.
        if (this.userSchoolRole != null) {
            // role is the shared static read through getRole, for example by DataFileDir; it is
            // set before the task starts so that call can read it.
            role = this.userSchoolRole.getRole();
            //教师角色登陆
            ExecutorsUtils.getInstance().execute(new FxTask<Teacher>() {
                @Override
                protected Teacher call() {
                    return httpService.getTeacherByUserIdAndSchoolId(user.getUserId(), getSchool().getSchoolId(), role.getId());
                }

                @Override
                protected void finished(Teacher pageResult) {
                    // The teacher is stored before initMainPane runs and the event is posted after
                    // it, so pages built for the board can read getTeacher and the board exists
                    // before LoginEvent goes out.
                    teacher = pageResult;
                    initMainPane();
                    // Pages of the board that wait for the login (控制台) fill in, as in the admin console.
                    EventBusFactory.getInstance().getEventBus().post(new LoginEvent(user));
                }
            });
        }
    }

    /**
     * 初始化主窗口MainPan
     */
    private void initMainPane() {
        //先获取分辨率
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        // The stage is 100 narrower and 60 shorter than the visual area, while the scene below is
        // 80 shorter: on 1920 by 1040 that is a 1820 by 980 stage holding a 1820 by 960 scene.
        primaryStage.setWidth(primaryScreenBounds.getWidth() - 100);
        primaryStage.setHeight(primaryScreenBounds.getHeight() - 60);
        //判断分辨率大小
        setIsSmallShow(primaryScreenBounds.getWidth(), primaryScreenBounds.getHeight());
        // A fresh layer is made for each board, which drops dialogs left from an earlier session;
        // it must exist before it is added below.
        initModalDimmer();
        //生成主窗口
        MainPane root = null;
        try {
            root = FXMLLoader.load(getClass().getResource("controller/MainBoard.fxml"));
            StackPane layerPane = new StackPane();
            layerPane.setDepthTest(DepthTest.DISABLE);
            layerPane.getChildren().add(root);
            // Added after the board, the modal layer is drawn above it in the StackPane.
            layerPane.getChildren().add(modalDimmer);
            root.setWindowResizeButton(new WindowResizeButton(primaryStage, 1024, 768));
            // Depth buffering and a perspective camera are used only where the platform supports
            // 3D scenes.
            boolean is3dSupported = Platform.isSupported(ConditionalFeature.SCENE3D);
            Scene scene = new Scene(layerPane, primaryScreenBounds.getWidth() - 100,
                    primaryScreenBounds.getHeight() - 80, is3dSupported);
            if (is3dSupported) {
                scene.setCamera(new PerspectiveCamera());
            }
            scene.getStylesheets().add(SchoolLauncher.class.getResource("application/application.css").toExternalForm());
            scene.getStylesheets().add(SchoolLauncher.class.getResource("application/index.css").toExternalForm());
            scene.getStylesheets().add(CalendarView.class.getResource("calendar.css").toExternalForm());
            primaryStage.setScene(scene);
            primaryStage.setResizable(true);
            // Places the window 50 from the left and 30 from the top; with a width 100 less than
            // the screen, that centres it horizontally.
            primaryStage.setX(50);
            primaryStage.setY(30);
        } catch (IOException e) {
            // On a load failure the error is printed and the stage keeps its previous scene,
            // although it has already been resized.
            e.printStackTrace();
        }
    }
}
