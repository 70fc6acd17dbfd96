/*
 * Modal dialog that breaks one course's income down for a period. It shows a table of the course's
 * classes and a second table of per-student income for the selected class. setData sets the period
 * prefix and loads the class rows in the background, then selects the first row and loads its
 * students. handleMouseClassAction reloads the student table whenever a class row is clicked.
 * dateType and titleText are the shared state that every later load reuses.
 */
package com.obrira.koala.controller.school.dashboard;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.vo.CourseTuition;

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

public class CourseTuitionInfoController extends DialogController implements Initializable {

    @FXML
    Label title;
    @FXML
    Label classTitle;
    @FXML
    Label studentTitle;
    @FXML
    TableView<CourseTuition> classTable;
    @FXML
    TableView<CourseTuition> studentTable;

    /**
     * Period key passed unchanged to both server queries; setData stores it before any load
     * starts.
     */
    private String dateType;

    private String titleText = "";

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }
    public void setData(CourseTuition courseTuition, String dateType) {
        LocalDate localDate = LocalDate.now();
        final int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
        final String startTime = localDate.format(CalendarUtils.DATE_FORMATTER);
        this.dateType = dateType;

        // Maps the period key to a title prefix meaning yesterday, last week or last month; any
        // other key leaves titleText at its last value, "" at first.
        switch (dateType) {
            case "yesterday":
                titleText = "昨日";
                break;
            case "week":
                titleText = "上周";
                break;
            case "month":
                titleText = "上月";
                break;
        }

        title.setText(titleText + courseTuition.getCourseName() + "的收入详情");
        studentTitle.setText(titleText);

        ExecutorsUtils.getInstance().execute(new FxTask<List<CourseTuition>>() {
            @Override
            protected List<CourseTuition> call() {
                return httpService.getTuitionFeeAndIncomeGroupByClass(SchoolLauncher.getInstance().getSchool().getSchoolId(), courseTuition.getCourseId(), CalendarUtils.getCurrentDateTime(), dateType);
            }

            @Override
            protected void finished(List<CourseTuition> courseTuitions) {
                // A null or empty result leaves both tables untouched. Otherwise the first class
                // is selected and its student breakdown loaded, so the dialog opens with both
                // tables filled.
                if (null != courseTuitions && courseTuitions.size() > 0) {
                    classTable.getItems().setAll(courseTuitions);
                    classTable.getSelectionModel().select(0);
                    loadStudnetCourseTuition(courseTuitions.get(0));
                }
            }
        });
    }

    /**
     * Reads the selected row after the click; a click that leaves no row selected loads nothing.
     */
    @FXML
    public void handleMouseClassAction(MouseEvent event) {
        CourseTuition courseTuition = classTable.getSelectionModel().getSelectedItem();
        if(courseTuition != null) {
            loadStudnetCourseTuition(courseTuition);
        }
    }

    /**
     * The heading combines the period prefix with the class name, then the class's student rows
     * are fetched in the background and replace the student table's contents.
     */
    public void loadStudnetCourseTuition(CourseTuition courseTuition){
        LocalDate localDate = LocalDate.now();
        final int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
        final String startTime = localDate.format(CalendarUtils.DATE_FORMATTER);

        studentTitle.setText(titleText + courseTuition.getClassName() + "的学员贡献的收入情况");

        ExecutorsUtils.getInstance().execute(new FxTask<List<CourseTuition>>() {
            @Override
            protected List<CourseTuition> call() {
                return httpService.getTuitionFeeAndIncomeByClass(SchoolLauncher.getInstance().getSchool().getSchoolId(), courseTuition.getClassId(), CalendarUtils.getCurrentDateTime(), dateType);
            }

            @Override
            protected void finished(List<CourseTuition> studentClass) {
                studentTable.getItems().setAll(studentClass);
            }
        });
    }

    /**
     * The FXML load runs initialize, which does nothing, so the labels are ready when setData
     * fills them before the dialog is shown.
     */
    public static void showDialog(CourseTuition courseTuition, String type) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(CourseTuitionInfoController.class.getResource("CourseTuitionInfo.fxml"));
            BorderPane vBox = fxmlLoader.load();

            CourseTuitionInfoController controller = fxmlLoader.getController();
            controller.setData(courseTuition, type);

            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
