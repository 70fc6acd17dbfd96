/*
 * Modal dialog listing the entries of one record from getCurriculumRecordDetail. showDialog and
 * showDialog2 load the FXML, set reportId (and courseType in showDialog) on the new controller,
 * set the title, then call load. load fetches the list in an FxTask and, in finished, adds a
 * "week" value to each map before filling the table.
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

public class ArrangeRecordDetailController extends DialogController implements Initializable {
    @FXML
    private TableView<Map<String,Object>> curriculumTab;
    @FXML
    private TableColumn classTime;
    @FXML
    private TableColumn restTime;
    @FXML
    private TableColumn consumed;
    @FXML
    private Label title;
    /**
     * Table rows; bound once in initialize and replaced by each load.
     */
    private ObservableList<Map<String,Object>> detailView = FXCollections.observableArrayList();

    private int reportId;
    private int courseType;
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Runs inside fxmlLoader.load(), before showDialog sets reportId and courseType, so the
        // fetch cannot start here.
        curriculumTab.setItems(detailView);
    }

    /**
     * Loads the lessons; showDialog calls it once it has set reportId and courseType.
     */
    private void load() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<Map<String,Object>>>() {
            @Override
            protected List<Map<String,Object>> call() {
                return httpService.getCurriculumRecordDetail(reportId, courseType);
            }

            @Override
            protected void finished(List<Map<String,Object>> list) {
                // Each map is changed in place so the table can show a "week" column from the same
                // row.
                for(Map<String,Object> map : list){
                    Date curriculumDate = null;
                    try {
                        // On a parse error the trace is printed and curriculumDate stays null when
                        // passed to formatDateToWeek.
                        curriculumDate = CalendarUtils.parseDate((String)map.get("curriculumDate"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    map.put("week",CalendarUtils.formatDateToWeek(curriculumDate));
                }
                detailView.setAll(list);
            }
        });
    }

    /**
     * 打开弹窗
     */
    public static void showDialog(Integer reportId,Integer courseType,String studentName) {
        // Any failure while loading or wiring the FXML is printed and no dialog is shown.
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(ArrangeRecordDetailController.class.getResource("ArrangeRecordDetail.fxml"));
            BorderPane vBox = fxmlLoader.load();
            ArrangeRecordDetailController controller = fxmlLoader.getController();
            controller.reportId = reportId;
            controller.courseType = courseType;
            // The title embeds the student name passed in from the clicked row.
            controller.title.setText("排课详情（"+studentName+"）");
            controller.load();
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * 打开弹窗
     */
    public static void showDialog2(Integer reportId) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(ArrangeRecordDetailController.class.getResource("ArrangeRecordDetail.fxml"));
            BorderPane vBox = fxmlLoader.load();
            ArrangeRecordDetailController controller = fxmlLoader.getController();
            // courseType is not set here, so it keeps its int default of 0 for the fetch.
            controller.reportId = reportId;
            controller.title.setText("退班详情");
            controller.load();
            // The three time and consumption columns are hidden in this view; load has already
            // been started above.
            controller.classTime.setVisible(false);
            controller.restTime.setVisible(false);
            controller.consumed.setVisible(false);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
