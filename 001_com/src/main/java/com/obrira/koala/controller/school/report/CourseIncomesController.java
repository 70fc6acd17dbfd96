/*
 * Shows course income for a date range as a table, a total label and a chart page in a WebView,
 * filtered by teacher name, class name and teaching method. Every query entry point ends in
 * reloadData. reloadData reads the current filter controls and hands a parameter map to a
 * background FxTask. That task's call() fetches rows through httpService, and its finished() fills
 * the shared tuitions list and the total label. reloadData then calls viewChart, which builds a
 * chart URL from the same filters and loads it; chartLoadListener is the one load listener kept on
 * the engine, so the page's createChart() runs once it has loaded.
 */
package com.obrira.koala.controller.school.report;

import com.alipay.api.internal.util.StringUtils;
import com.obrira.core.util.CalendarUtils;
import com.obrira.core.util.NumberFormatUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.entity.meta.TeachMethodEnum;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.view.StudentCourse;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDate;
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
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class CourseIncomesController implements Initializable {

    @FXML
    private DatePicker startDate;

    @FXML
    private DatePicker endDate;

    @FXML
    private TableView<StudentCourse> courseTable;

    @FXML
    private TextField teacherName;

    @FXML
    private TextField className;

    @FXML
    private ComboBox<TeachMethodEnum> teacherMethodBox;

    @FXML
    private Label tuitionIncome;

    @FXML
    WebView charView;

    /**
     * Backs courseTable; finished() replaces its contents on each query rather than appending to
     * them.
     */
    private ObservableList<StudentCourse> tuitions = FXCollections.observableArrayList();

    /**
     * Holds every TeachMethodEnum constant as the combo box items; nothing is selected at start,
     * so the first query has no teaching-method filter.
     */
    private ObservableList<TeachMethodEnum> TeachMethodEnums = FXCollections.observableArrayList();

    /**
     * Keeps the listener last added to the chart engine's load state, so the next viewChart can
     * remove it before adding a new one.
     */
    private ChangeListener<Worker.State> chartLoadListener;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        charView.setPrefWidth(400);
        LocalDate localDate = LocalDate.now();

        // Default range ends today and starts one month earlier; plusMonths clamps the day, so
        // going back from the 31st into a 30-day month lands on the 30th.
        endDate.setValue(localDate);
        startDate.setValue(localDate.plusMonths(-1));
        // The table is bound to tuitions once here; later queries only change that list's
        // contents.
        courseTable.setItems(tuitions);

        TeachMethodEnums.addAll(TeachMethodEnum.values());
        teacherMethodBox.setItems(TeachMethodEnums);
        // The first query runs as soon as the controls are set up, with empty text filters.
        reloadData();
    }

    private void reloadData() {
        // Both pickers must hold a date, since getValue() is formatted directly; the end date is
        // sent as picked, with no day added.
        final String startDateStr = startDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        final String endDateStr = endDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        final int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
        final String teahcerNameStr = this.teacherName.getText();
        final String classNameStr = this.className.getText();
        final TeachMethodEnum teachMethodEnum = teacherMethodBox.getSelectionModel().getSelectedItem();

        // 参数
        final Map<String, Object> params = new HashMap<>();
        params.put("schoolId", schoolId);
        params.put("startDate", startDateStr);
        params.put("endDate", endDateStr);

        // Empty text fields are left out of the map, so the server gets no teacherName or
        // className key rather than an empty one.
        if (!StringUtils.isEmpty(teahcerNameStr)) {
            params.put("teacherName", teahcerNameStr);
        }

        if (!StringUtils.isEmpty(classNameStr)) {
            params.put("className", classNameStr);
        }

        // A missing selection, or an entry whose getTeachMethod() is -1, adds no filter; otherwise
        // the numeric getTeachMethod() value is sent.
        if (teachMethodEnum != null && teachMethodEnum.getTeachMethod() != -1) {
            params.put("teachMethod", teacherMethodBox.getSelectionModel().getSelectedItem().getTeachMethod());
        }

        // 加载数据
        ExecutorsUtils.getInstance().execute(new FxTask<List<StudentCourse>>() {

            @Override
            protected List<StudentCourse> call() {
                // call() only fetches; the table and label are updated in finished(), which
                // receives this list.
                return httpService.getCurriculumIncomeGroupByClass(params);
            }

            @Override
            protected void finished(List<StudentCourse> studentCourses) {
                double tempFee = studentCourses.stream().mapToDouble(sc -> sc.getIncome()).sum();
                tuitions.setAll(studentCourses);
                tuitionIncome.setText("\uffe5" + NumberFormatUtils.FORMAT_TWOPOINT.format(tempFee));
            }
        });

        // The chart is requested right after the task is handed over, without waiting for the
        // table data.
        viewChart();
    }

    private void viewChart() {
        final String teacherName = this.teacherName.getText();
        final String className = this.className.getText();
        final TeachMethodEnum teachMethodEnum = teacherMethodBox.getSelectionModel().getSelectedItem();
        String startDateStr = startDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        String endDateStr = endDate.getValue().format(CalendarUtils.DATE_FORMATTER);

        StringBuffer url = new StringBuffer(RestFactory.getInstance().getServerUrl()).append("chart/")
                .append("/getCourseIncomeChartPageByCS.do");

        // 参数
        url.append("?tdNumber=").append(3);
        url.append("&chartName=").append("gradeIncome");
        url.append("&startDate=").append(startDateStr);
        url.append("&endDate=").append(endDateStr);
        url.append("&schoolId=").append(SchoolLauncher.getInstance().getSchool().getSchoolId());
        if (!StringUtils.isEmpty(teacherName)){
            url.append("&teacherName=").append(encodeParam(teacherName));
        }

        if (!StringUtils.isEmpty(className)) {
            url.append("&className=").append(encodeParam(className));
        }
        if (teachMethodEnum != null && teachMethodEnum.getTeachMethod() != -1) {
            // The chart gets the enum's getKey() here, while the data query sends
            // getTeachMethod(), behind the same -1 check.
            url.append("&teachMethod=").append(teachMethodEnum.getKey());
        }
        // rec is the current time in milliseconds, so the URL differs on every call even when all
        // filters are unchanged.
        url.append("&rec=").append(System.currentTimeMillis());

        final WebEngine webEngine = charView.getEngine();
        charView.setStyle("fx-overflow:none;");
        webEngine.load(url.toString());
        // 执行js方法
        if (chartLoadListener != null) {
            webEngine.getLoadWorker().stateProperty().removeListener(chartLoadListener);
        }
        chartLoadListener = new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                if (newValue == Worker.State.SUCCEEDED) {

                    // A page titled "404" or "500" is treated as an error page, and createChart()
                    // is not called on it.
                    if ("404".equals(webEngine.getTitle())) {
                        return;
                    }

                    if ("500".equals(webEngine.getTitle())) {
                        return;
                    }

                    // Runs createChart() inside the page that just finished loading.
                    webEngine.executeScript("createChart()");
                }
            }
        };
        webEngine.getLoadWorker().stateProperty().addListener(chartLoadListener);
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the catch should not run; "A & B"
     * encodes to "A+%26+B".
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The report button, the auto-query action and the Enter key all call reloadData, so each one
     * refreshes the table, the total and the chart together.
     */
    @FXML
    public void handleReportAction(ActionEvent event) {
        reloadData();
    }

    @FXML
    public void handleAutoQueryAction(javafx.event.ActionEvent event) {
        reloadData();
    }

    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        // Only the Enter key starts a query; other keys in the field do nothing here.
        if (event.getCode() == KeyCode.ENTER) {
            reloadData();
        }
    }
}
