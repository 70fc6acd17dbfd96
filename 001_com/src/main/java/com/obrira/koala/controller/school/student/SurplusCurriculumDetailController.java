/*
 * Modal dialog that lists the lesson details behind a class-withdrawal report for one student.
 * showDialog loads the FXML, starts showData with the report id and puts the student's name in the
 * title. showData binds the table to a list, fetches the rows in the background and adds a weekday
 * entry to each row before showing them.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;

import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

public class SurplusCurriculumDetailController extends DialogController implements Initializable {

    @FXML
    private TableView<Map<String, Object>> curriculumTab;
    @FXML
    private Label title;

    private ObservableList<Map<String,Object>> detailView = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    public static void showDialog(Integer reportId,String studentName) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(SurplusCurriculumDetailController.class.getResource("SurplusCurriculumDetail.fxml"));
            BorderPane vBox = (BorderPane)fxmlLoader.load();
            SurplusCurriculumDetailController controller = fxmlLoader.getController();
            // reportId is unboxed into showData's int parameter, so it must be non-null; rows
            // arrive later, when the background task finishes.
            controller.showData(reportId);
            controller.title.setText("退班详情（"+studentName+"）");
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showData(int reportId) {
        // The table is bound to detailView first, so setAll in finished updates what it shows.
        curriculumTab.setItems(detailView);
        ExecutorsUtils.getInstance().execute(new FxTask<List<Map<String, Object>>>() {
            @Override
            protected List<Map<String, Object>> call() {
                return this.httpService.getCurriculumSurplusDetailForBack(reportId);
            }

            @Override
            protected void finished(List<Map<String, Object>> list) {
                // Each row map is changed in place: its curriculumDate string is parsed, and the
                // result is formatted into a new "week" key for the table to show.
                for(Map<String,Object> map : list){
                    Date curriculumDate = null;
                    try {
                        curriculumDate = CalendarUtils.parseDate((String) map.get("curriculumDate"));
                    } catch (ParseException e) {
                        // On a parse failure the trace is printed, and curriculumDate stays null
                        // for the week step.
                        e.printStackTrace();
                    }
                    map.put("week",CalendarUtils.formatDateToWeek(curriculumDate));
                }
                detailView.setAll(list);
            }
        });
    }
}
