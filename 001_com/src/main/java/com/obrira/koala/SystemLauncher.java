/*
 * Admin entry point that reuses SchoolLauncher's main board. start registers this instance both in
 * its own static and in SchoolLauncher's, so callers of getInstance on the board see the admin
 * session. switchUserRole is replaced by an admin login whose callback takes the user's first
 * school role, looks up the teacher directly and builds the board within the same callback.
 */
package com.obrira.koala;

import com.calendarfx.view.CalendarView;
import com.obrira.koala.application.MainPane;
import com.obrira.koala.application.controls.WindowResizeButton;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.controller.system.AdminLoginController;
import com.obrira.koala.entity.User;
import com.obrira.koala.rest.RestFactory;

import java.io.IOException;

import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.DepthTest;
import javafx.scene.PerspectiveCamera;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class SystemLauncher extends SchoolLauncher {

    private static SystemLauncher systemLauncher;

    public static void main(String[] args) {
        launch(args);
    }

    public static SystemLauncher getSystemLauncher() {
        return systemLauncher;
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        System.exit(0);
    }

    @Override
    public void start(Stage primaryStage) {
        systemLauncher = this;
        // The main board's shared parts (reminders, 个人资料, 切换角色) and its pages read the
        // logged-in user, school and role through SchoolLauncher.getInstance().
        SchoolLauncher.systemLauncher = this;
        KoalaApplication.primaryStage = primaryStage;
        primaryStage.setTitle("考拉ERP管理控制台");
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setMaximized(false);
        primaryStage.setResizable(false);
        // Shows the admin login, and the stage is shown only after that scene is set, so it opens
        // at the login size.
        switchUserRole();
        primaryStage.show();
    }

    /**
     * Shows the admin login: at start, and again from the main board's 切换角色.
     */
    @Override
    public void switchUserRole() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass()
                .getResource("controller/system/AdminLogin.fxml"));
        BorderPane root = null;
        try {
            root = (BorderPane) fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        AdminLoginController controller = fxmlLoader.getController();
        controller.setDialogActionHandler(new DialogActionHandler() {
            @Override
            public void okCallback(Object o) {
                // A new modal layer for each login discards dialogs from any earlier board before
                // the layer is stacked on the new one.
                initModalDimmer();
                user = (User) o;
                // The user must have at least one school role; only the first is used, and its
                // role is copied into the shared static.
                userSchoolRole = user.getUserSchoolRoles().get(0);
                // The main board reads its menus for the user's school role.
                role = ((User) o).getUserSchoolRoles().get(0).getRole();
                // As after the school login, a teacher's pages and reminder read the teacher.
                setTeacher(RestFactory.getInstance().getHttpService().getTeacherByUserIdAndSchoolId(
                        user.getUserId(), getSchool().getSchoolId(), role.getId()));
                //生成主窗口
                MainPane root = null;
                try {
                    root = FXMLLoader.load(getClass().getResource("controller/MainBoard.fxml"));
                    StackPane layerPane = new StackPane();
                    layerPane.setDepthTest(DepthTest.DISABLE);
                    layerPane.getChildren().add(root);
                    layerPane.getChildren().add(modalDimmer);
                    root.setWindowResizeButton(new WindowResizeButton(primaryStage, 1024, 768));
                    boolean is3dSupported = Platform.isSupported(ConditionalFeature.SCENE3D);
                    Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
                    // The scene is 150 narrower and 80 shorter than the visual area; placed at x
                    // 75 it is centred horizontally, for example 1770 wide on a 1920 screen.
                    // isSmallShow is not updated on this path.
                    Scene scene = new Scene(layerPane, primaryScreenBounds.getWidth() - 150,
                            primaryScreenBounds.getHeight() - 80, is3dSupported);
                    if (is3dSupported) {
                        scene.setCamera(new PerspectiveCamera());
                    }
                    // Only application.css and the calendar styles are added here, not index.css.
                    scene.getStylesheets().add(SystemLauncher.class.getResource("application/application.css").toExternalForm());
                    scene.getStylesheets().add(CalendarView.class.getResource("calendar.css").toExternalForm());
                    primaryStage.setScene(scene);
                    primaryStage.setResizable(true);
                    primaryStage.setX(75);
                    primaryStage.setY(40);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // The login scene is 450 by 360 and has a depth buffer.
        Scene scene = new Scene(root, 450, 360, true);
        primaryStage.setScene(scene);
        // Back from the main board, the login takes its own size again, fixed and centred.
        primaryStage.setResizable(false);
        primaryStage.sizeToScene();
        primaryStage.centerOnScreen();
    }
}
