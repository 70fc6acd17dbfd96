/*
 * Shows student joint counts for the current school, filtered by a class name field and a
 * teaching-method combo box, as a table, a count label and two chart pages in web views. A reload
 * sends the filters to a background fetch that fills the table and label, and it starts the grade
 * chart at the same time. When the grade page loads successfully, its listener loads the course
 * chart. Each chart method keeps its listener in a field, so it can remove the previous listener
 * before it attaches a new one to the same engine.
 */
package com.obrira.koala.controller.school.report;

import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.rest.RestFactory;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class StudentJointController implements Initializable {

    @FXML
    private TableView<Map<String, Object>> studentJointTable;

    @FXML
    private Label jointCount;

    @FXML
    private TextField masterNameQuery;

    @FXML
    WebView gradeTuitionView;

    @FXML
    WebView courseView;

    @FXML
    ComboBox<String> teachMethodComboBox;

    /**
     * Backing list bound to studentJointTable in initialize; each fetch replaces its contents.
     */
    private ObservableList<Map<String, Object>> marstStudentJoints = FXCollections.observableArrayList();
    /**
     * These are display labels only; the selected index, not the text, is sent to the server, so
     * the order of the entries matters.
     */
    private ObservableList<String> teachMethod = FXCollections.observableArrayList("全部", "一对一", "小组课", "多科强化");

    /**
     * Stored so that the next chart load can detach it; neither listener removes itself.
     */
    private ChangeListener<Worker.State> gradeStateListener;

    private ChangeListener<Worker.State> courseStateListener;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        gradeTuitionView.setPrefWidth(400);
        courseView.setPrefWidth(400);
        studentJointTable.setItems(marstStudentJoints);
        teachMethodComboBox.setItems(teachMethod);
        reloadData();
    }

    private void reloadData() {
        // className is added only when the trimmed text has at least two characters. teachMethod
        // is the raw selected index, which is -1 when nothing is selected; the chart methods map
        // -1 to 0 instead.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId());
        String className = masterNameQuery.getText().trim();
        if (className.length() > 1) {
            params.put("className", className);
        }
        params.put("teachMethod", teachMethodComboBox.getSelectionModel().getSelectedIndex());
        ExecutorsUtils.getInstance().execute(new FxTask<Map<String, Object>>() {
            @Override
            protected Map<String, Object> call() {
                // Fetches joint data for the parameter map; finished receives a map holding
                // jointCount and marstJoints.
                return httpService.getStudentJointByMaster(params);
            }

            @Override
            protected void finished(Map<String, Object> returnMap) {
                // jointCount is turned into a string. A missing value gives "null" and leaves the
                // label unchanged. Every ".0" is removed, so 12.0 shows as 12.
                String masterJoint = returnMap.get("jointCount") + "";
                if (!"null".equals(masterJoint)) {
                    jointCount.setText(masterJoint.replace(".0", ""));
                }
                // marstJoints is cast to a list of row maps without a check and copied into the
                // table.
                List<Map<String, Object>> masterJoints = (List<Map<String, Object>>) returnMap.get("marstJoints");
                studentJointTable.getItems().setAll(masterJoints);
            }
        });
        // Chart loading starts at once, alongside the data fetch rather than after it.
        viewGradeChart();
    }

    private void viewGradeChart() {
        // No selection counts as index 0.
        int teachMethod = teachMethodComboBox.getSelectionModel().getSelectedIndex();
        if (teachMethod == -1) {
            teachMethod = 0;
        }
        StringBuffer url = new StringBuffer(RestFactory.getInstance().getServerUrl()).append("chart/chartPageByCS.do");
        url.append("?tdNumber=").append(3);
        url.append("&chartName=gradeJoint");
        url.append("&schoolId=").append(SchoolLauncher.getInstance().getSchool().getSchoolId());
        url.append("&teachMethod=").append(teachMethod);
        // The class name is UTF-8 URL-encoded and always sent, even when it is empty or only one
        // character long.
        url.append("&className=").append(encodeParam(masterNameQuery.getText().trim()));
        url.append("&rec=").append(System.currentTimeMillis());
        final WebEngine webEngine = gradeTuitionView.getEngine();
        gradeTuitionView.setStyle("fx-overflow:none;");
        // The old listener is detached first, so only the listener for this request reacts to the
        // engine's load states.
        if (gradeStateListener != null) {
            webEngine.getLoadWorker().stateProperty().removeListener(gradeStateListener);
        }
        webEngine.load(url.toString());
        // This listener stays until the next viewGradeChart replaces it; on each successful load
        // it runs createChart, unless the title is 404 or 500, and then loads the course chart.
        gradeStateListener = new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                if (newValue == Worker.State.SUCCEEDED) {
                    if (!"404".equals(webEngine.getTitle()) && !"500".equals(webEngine.getTitle())) {
                        webEngine.executeScript("createChart()");
                    }
                    viewCourseChart();
                }
            }
        };
        webEngine.getLoadWorker().stateProperty().addListener(gradeStateListener);
    }

    /**
     * Builds the same filter parameters as the grade chart for the course view; it is reached only
     * from the grade chart's success listener.
     */
    private void viewCourseChart() {
        int teachMethod = teachMethodComboBox.getSelectionModel().getSelectedIndex();
        if (teachMethod == -1) {
            teachMethod = 0;
        }
        StringBuffer url = new StringBuffer(RestFactory.getInstance().getServerUrl()).append("chart/").append("/chartPageByCS.do");
        url.append("?tdNumber=").append(2);
        url.append("&chartName=subjectJoint");
        url.append("&schoolId=").append(SchoolLauncher.getInstance().getSchool().getSchoolId());
        url.append("&teachMethod=").append(teachMethod);
        url.append("&className=").append(encodeParam(masterNameQuery.getText().trim()));
        url.append("&rec=").append(System.currentTimeMillis());
        final WebEngine webEngine = courseView.getEngine();
        // The previous course listener is detached before the new load, in the same way as the
        // grade chart.
        if (courseStateListener != null) {
            webEngine.getLoadWorker().stateProperty().removeListener(courseStateListener);
        }
        webEngine.load(url.toString());
        courseStateListener = new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                if (newValue == Worker.State.SUCCEEDED) {
                    if (!"404".equals(webEngine.getTitle()) && !"500".equals(webEngine.getTitle())) {
                        webEngine.executeScript("createChart()");
                    }
                }
            }
        };
        webEngine.getLoadWorker().stateProperty().addListener(courseStateListener);
    }

    @FXML
    public void handleReportAction(ActionEvent event) {
        reloadData();
    }

    /**
     * The JVM always supports UTF-8, so the checked exception is rethrown as an unchecked one.
     * Spaces become + and non-ASCII characters become percent-encoded UTF-8 bytes.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
