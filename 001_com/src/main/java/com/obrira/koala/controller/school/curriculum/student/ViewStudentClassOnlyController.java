/*
 * Shows a read-only modal dialog with a student's classes of one teaching method and the scheduled
 * courses of the selected class. showDialog loads the FXML, highlights and selects the toggle for
 * the given type, stores type and student, and loads the classes. Each toggle handler restyles the
 * three buttons and reloads with type 2, 0 or 1. The loaded classes fill studentTable and the
 * first one is selected, which through the selection listener fetches that class's courses into
 * courseTable. Both fetches run as background tasks that replace or clear the observable lists
 * bound to the tables.
 */
package com.obrira.koala.controller.school.curriculum.student;

import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Student;
import com.obrira.koala.view.AuditionOrderView;
import com.obrira.koala.view.StudentCourse;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;

/**
 * 学员课程，仅查看
 */
public class ViewStudentClassOnlyController extends DialogController implements Initializable {

    @FXML
    private TableView<AuditionOrderView> studentTable;
    @FXML
    private ToggleButton teamClass;
    @FXML
    private ToggleButton commonClass;
    @FXML
    private ToggleButton dayClass;
    @FXML
    private Label topTitle;

    @FXML
    private TableView<StudentCourse> courseTable;
    /**
     * Bound to courseTable in initialize, so clearing or setting this list updates the table
     * directly.
     */
    private ObservableList<StudentCourse> courseViews = FXCollections.observableArrayList();
    private ObservableList<AuditionOrderView> studentClasses = FXCollections.observableArrayList();

    private Student student;
    /**
     * Teaching-method filter, 0, 1 or 2 as the filter comment lists; set by the toggle handlers
     * and setType.
     */
    private int type;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The group makes the three buttons mutually exclusive; teamClass is only the default,
        // since showDialog selects the button for the requested type after loading.
        ToggleGroup toggleGroup = new ToggleGroup();
        teamClass.setToggleGroup(toggleGroup);
        teamClass.setSelected(true);
        commonClass.setToggleGroup(toggleGroup);
        dayClass.setToggleGroup(toggleGroup);

        studentTable.setItems(studentClasses);
        // Fires on selectFirst after a load and when the list is cleared; a null selection makes
        // reloadStudentCourses do nothing.
        studentTable.getSelectionModel().selectedItemProperty().addListener((observable, oldItem, newItem) -> {
            reloadStudentCourses();
        });

        courseTable.setItems(courseViews);
    }

    /**
     * Highlights the chosen button, greys the others and reloads with type 2; the other two
     * handlers do the same for 0 and 1.
     */
    @FXML
    public void selectDayClassButtonAction(ActionEvent event) {
        dayClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        type = 2;
        loadStudentClass(type);
    }

    @FXML
    public void selectCommonClassButtonAction(ActionEvent event) {
        commonClass.setStyle("-fx-base: #FFE5B4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        type = 0;
        loadStudentClass(type);
    }

    @FXML
    public void selectTeamClassButtonAction(ActionEvent event) {
        teamClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        type = 1;
        loadStudentClass(type);
    }

    private void reloadStudentCourses() {
        AuditionOrderView studentClassParam = studentTable.getSelectionModel().getSelectedItem();
        if (studentClassParam != null) {
            // The previous class's courses go at once, so a failed request shows none of them.
            courseViews.clear();
            ExecutorsUtils.getInstance().execute(new FxTask<List<StudentCourse>>() {
                @Override
                protected List<StudentCourse> call() {
                    // Classes without a course date use the join date as the date sent with the
                    // request.
                    Date courseDate = (studentClassParam.getCourseDate() == null) ? studentClassParam.getJoinDate() : studentClassParam.getCourseDate();
                    String dateStr = CalendarUtils.formatDate(courseDate);
                    return httpService.getStudentCourseByStudentIdAndClassId(studentClassParam.getClassId(), dateStr, student.getStudentId());
                }

                @Override
                protected void finished(List<StudentCourse> classViews) {
                    // A null result clears the previously shown courses.
                    if (classViews != null) {
                        courseViews.setAll(classViews);
                    } else {
                        courseViews.clear();
                    }
                }
            });
        }
    }

    /**
     * Fetches only the first page of up to 100 classes matching both the type and the student;
     * with no student set, or a null page result, the lists are cleared.
     */
    private void loadStudentClass(int type) {
        ExecutorsUtils.getInstance().execute(new FxTask<List<AuditionOrderView>>() {
            @Override
            protected List<AuditionOrderView> call() {
                if (null != student) {
                    PageRequest pageRequest = new PageRequest(1, 100);
                    //0普通班、1小班/模自、2一对一'
                    pageRequest.addFilter("teachMethod", type, "eq");
                    pageRequest.addFilter("studentId", student.getStudentId(), "eq");
                    PageResult<AuditionOrderView> classViewPageResult = httpService.pagedAuditionOrderView(pageRequest);
                    return classViewPageResult == null ? null : classViewPageResult.getContent();
                }
                return null;
            }

            @Override
            protected void finished(List<AuditionOrderView> studentClassList) {
                // A null or empty result clears both tables, so classes of the previous type never
                // stay visible.
                if (null != studentClassList && studentClassList.size() > 0) {
                    studentClasses.clear();
                    courseViews.clear();
                    studentClasses.setAll(studentClassList);
                    // Selecting the first row triggers the selection listener, which loads that
                    // class's courses.
                    studentTable.getSelectionModel().selectFirst();
                } else {
                    studentClasses.clear();
                    courseViews.clear();
                }
            }
        });
    }

    /**
     * Uses topTitle, so it must be called after the FXML has injected the controls, as showDialog
     * does.
     */
    public void setStudent(Student student) {
        this.student = student;
        topTitle.setText("排课详情（" + student.getStudentName() + "）");
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Any type other than 0 or 1 highlights the day-class button. The student is set before
     * loadStudentClass so its background call can filter by student id.
     */
    public static void showDialog(Student student, int type) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(
                    AuditionOrderController.class.getResource("ViewStudentClassOnly.fxml"));
            BorderPane vBox = fxmlLoader.load();
            ViewStudentClassOnlyController controller = fxmlLoader.getController();
            //0普通班、1小班/模自、2一对一'
            if (type == 0) {
                controller.commonClass.setStyle("-fx-base: #FFE5B4;");
                controller.commonClass.setSelected(true);
            } else if (type == 1) {
                controller.teamClass.setStyle("-fx-base: #FFE5B4;");
                controller.teamClass.setSelected(true);
            } else {
                controller.dayClass.setStyle("-fx-base: #FFE5B4;");
                controller.dayClass.setSelected(true);
            }
            controller.setType(type);
            controller.setStudent(student);
            controller.loadStudentClass(type);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
