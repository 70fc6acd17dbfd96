/*
 * Dialog that shows the estimated tuition of one course for today, first grouped by class and
 * then, for one class, its students. showDialog loads the FXML, passes the course to setData and
 * shows the result as a modal. setData fetches today's per-class rows, numbers them and selects
 * the first one. It then loads that class's students directly through loadStudentClass, which a
 * mouse click on the class table also calls for the class clicked.
 */
package com.obrira.koala.controller.school.dashboard;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Student;
import com.obrira.koala.vo.CourseCurriculumIncome;

import java.net.URL;
import java.time.LocalDate;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

public class TodayTutionInfoController extends DialogController implements Initializable {
    @FXML
    Label title;
    @FXML
    Label classTitle;
    @FXML
    Label studentTitle;
    @FXML
    TableView<CourseCurriculumIncome> classTable;
    @FXML
    TableView<Student> studentTable;
    /**
     * The course this dialog was opened for, stored by setData.
     */
    private CourseCurriculumIncome courseCurriculumIncome;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    /**
     * Must be called after the FXML is loaded, because it writes to the injected labels and
     * tables; showDialog does this.
     */
    public void setData(CourseCurriculumIncome courseCurriculumIncome) {
        LocalDate localDate = LocalDate.now();
        int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
        String today = localDate.format(CalendarUtils.DATE_FORMATTER);
        this.courseCurriculumIncome = courseCurriculumIncome;
        title.setText(courseCurriculumIncome.getCourseName() + "的预估详情");
        ExecutorsUtils.getInstance().execute(new FxTask<List<CourseCurriculumIncome>>() {
            @Override
            protected List<CourseCurriculumIncome> call() {
                return httpService.getCurriculumIncomeGroupByClassId(SchoolLauncher.getInstance().getSchool().getSchoolId(), courseCurriculumIncome.getCourseId(), today);
            }

            @Override
            protected void finished(List<CourseCurriculumIncome> todayClassTutions) {
                // A null or empty result leaves both tables empty and loads no students.
                if (null != todayClassTutions && todayClassTutions.size() > 0) {
                    // Row numbers start at 1 in server order; three classes get 1, 2 and 3.
                    int i = 1;
                    for (CourseCurriculumIncome income : todayClassTutions) {
                        income.setRowNum(i);
                        i++;
                    }
                    classTable.getItems().setAll(todayClassTutions);
                    // Selecting row 0 by code fires no load here, so the first class's students
                    // are fetched by the explicit call below.
                    classTable.getSelectionModel().select(0);
                    loadStudentClass(todayClassTutions.get(0));
                }
            }
        });
    }


    /**
     * Any failure while loading or showing the dialog is printed and swallowed, so the caller gets
     * no error.
     */
    public static void showDialog(CourseCurriculumIncome courseCurriculumIncome) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(TodayTutionInfoController.class.getResource("TodayTutionInfo.fxml"));
            BorderPane vBox = fxmlLoader.load();
            TodayTutionInfoController controller = fxmlLoader.getController();
            controller.setData(courseCurriculumIncome);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @FXML
    public void handleMouseTodayAction(MouseEvent event) {
        // A click with nothing selected, such as on an empty area of the table, is ignored.
        CourseCurriculumIncome courseCurriculumIncome = classTable.getSelectionModel().getSelectedItem();
        if (courseCurriculumIncome != null) {
            loadStudentClass(courseCurriculumIncome);
        }
    }

    /**
     * Sets the student title at once and fills the table when the request returns, asking for the
     * class's students for today's date.
     */
    public void loadStudentClass(CourseCurriculumIncome courseCurriculumIncome) {
        studentTitle.setText(courseCurriculumIncome.getClassName() + "的学员详情");
        LocalDate localDate = LocalDate.now();
        int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
        String today = localDate.format(CalendarUtils.DATE_FORMATTER);
        ExecutorsUtils.getInstance().execute(new FxTask<List<Student>>() {
            @Override
            protected List<Student> call() {
                return httpService.findStudentByClassIdAndCurriculumDate(SchoolLauncher.getInstance().getSchool().getSchoolId(), courseCurriculumIncome.getClassId(), today);
            }

            @Override
            protected void finished(List<Student> studentClass) {
                // Student rows are numbered from 1 in the order returned, as the class rows are.
                int i = 1;
                for (Student student : studentClass) {
                    student.setRowNum(i);
                    i++;
                }
                studentTable.getItems().setAll(studentClass);
            }
        });
    }
}
