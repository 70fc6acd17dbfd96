/*
 * Reports teacher rewards for the current school over a date range, optionally filtered by teacher
 * name, class name and teaching method, as a table, a total label and one chart page in a web
 * view. Initialize synchronously loads two course lookups keyed by course id as text: one holds
 * Course objects for grade names, the other holds subject names. Each reload puts the filters both
 * into a parameter map for a background fetch and into a URL query for the chart. The chart load
 * starts right after the fetch is submitted, not after it finishes. Returned rows are enriched
 * from the lookups before they reach the table.
 */
package com.obrira.koala.controller.school.report;

import com.alipay.api.internal.util.StringUtils;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.meta.TeachMethod;
import com.obrira.koala.entity.meta.TeachMethodEnum;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.vo.TeacherRewardVo;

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

public class TeacherRewardController implements Initializable {

    @FXML
    private ComboBox<TeachMethodEnum> teacherMethodBox;

    @FXML
    private DatePicker startDate;

    @FXML
    private DatePicker endDate;

    @FXML
    private TableView<TeacherRewardVo> teacherRewardTable;

    @FXML
    private TextField className;

    @FXML
    private TextField teacherName;

    @FXML
    private Label rewardMoney;

    @FXML
    private WebView charView;

    /**
     * Backing list bound to teacherRewardTable; each fetch replaces its contents with setAll.
     */
    private ObservableList<TeacherRewardVo> tuitions = FXCollections.observableArrayList();
    /**
     * Keyed by the course id turned into a string, so id 7 is stored under "7"; filled once in
     * initialize and read when rows arrive.
     */
    private Map<String, Course> courseGradeMap = new HashMap<String, Course>();
    private Map<String, String> courseSubjectMap = new HashMap<String, String>();
    /**
     * Kept so that the next viewChart can detach it; it never removes itself.
     */
    private ChangeListener<Worker.State> chartLoadListener;

    /**
     * The JVM always supports UTF-8, so the checked exception is rethrown unchecked; used for the
     * chart's text filters.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        charView.setPrefWidth(400);
        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        startDate.setValue(localDate.plusMonths(-1));//减一个月
        teacherRewardTable.setItems(tuitions);
        // The combo box lists every enum constant and selects the first, so an item is selected
        // from startup on.
        ObservableList<TeachMethodEnum> teachMethodEnums = FXCollections.observableArrayList();
        teachMethodEnums.addAll(TeachMethodEnum.values());
        teacherMethodBox.setItems(teachMethodEnums);
        teacherMethodBox.getSelectionModel().selectFirst();
        // These lookups run before reloadData, so both maps are filled before the first rows are
        // enriched.
        List<Course> courses = RestFactory.getInstance().getHttpService().getCourseGradeGroupByCourse();
        // When two courses share an id, the later one overwrites the earlier one.
        for (Course course : courses) {
            courseGradeMap.put(course.getCourseId() + "", course);
        }
        courses = RestFactory.getInstance().getHttpService().getCourseSubjectGroupByCourse();
        for (Course course : courses) {
            courseSubjectMap.put(course.getCourseId() + "", course.getSubjectNames());
        }
        reloadData();
    }

    private void reloadData() {
        final String startDateStr = startDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        final String endDateStr = endDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        final int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
        // Teacher and class names are sent untrimmed, and only when StringUtils.isEmpty reports
        // them non-empty.
        final String teacherNameStr = teacherName.getText();
        final String classNameStr = className.getText();
        final TeachMethodEnum teachMethodEnum = teacherMethodBox.getSelectionModel().getSelectedItem();
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("schoolId", schoolId);
        params.put("startDate", startDateStr);
        params.put("endDate", endDateStr);
        if (!StringUtils.isEmpty(teacherNameStr)) {
            params.put("teacherName", teacherNameStr);
        }
        if (!StringUtils.isEmpty(classNameStr)) {
            params.put("className", classNameStr);
        }
        // A null selection, or an entry whose getTeachMethod() returns -1, adds no teachMethod
        // filter; otherwise the enum's key is sent.
        if (teachMethodEnum != null && teachMethodEnum.getTeachMethod() != -1) {
            params.put("teachMethod", teachMethodEnum.getKey());
        }
        ExecutorsUtils.getInstance().execute(new FxTask<List<TeacherRewardVo>>() {
            @Override
            protected List<TeacherRewardVo> call() {
                // Fetches rewards grouped by teacher and class for the parameter map; finished
                // receives the list.
                return httpService.getTeacherRewardGroupByTeachClass(params);
            }

            @Override
            protected void finished(List<TeacherRewardVo> teacherRewardVos) {
                double totalTeacherReward = 0;
                // Rewards are summed with plain double addition over every row. Only rows whose
                // teach method equals TeachMethod.NORMAL get a grade or subject name, and only
                // when their course id is in the matching map; other rows keep the values the
                // server sent.
                for (TeacherRewardVo t : teacherRewardVos) {
                    totalTeacherReward += t.getRewardMoney();
                    if (t.getTeachMethod().equals(TeachMethod.NORMAL)) {
                        if (courseGradeMap.containsKey(t.getCourseId() + "")) {
                            t.setGradeName(courseGradeMap.get(t.getCourseId() + "").getGradeNames());
                        }
                        if (courseSubjectMap.containsKey(t.getCourseId() + "")) {
                            t.setSubjectName(courseSubjectMap.get(t.getCourseId() + ""));
                        }
                    }
                }
                tuitions.setAll(teacherRewardVos);
                // The total is passed to keepTwoAfterPoint with 2 and shown after a currency sign.
                rewardMoney.setText("￥" + DoubleMathUtil.keepTwoAfterPoint(totalTeacherReward, 2));
            }
        });
        // The chart reads the same controls again, independently of the fetch result.
        viewChart();
    }

    private void viewChart() {
        final String teacherNameStr = teacherName.getText();
        final String classNameStr = className.getText();
        final TeachMethodEnum teachMethodEnum = teacherMethodBox.getSelectionModel().getSelectedItem();
        final String startDateStr = startDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        final String endDateStr = endDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        // The chart URL repeats the table filters with the same rules. Text filters are UTF-8
        // encoded and appended only when non-empty, and rec carries the current time so each URL
        // differs.
        StringBuffer url = new StringBuffer(RestFactory.getInstance().getServerUrl()).append("chart/").append("/getTeacherRewardChartPageByCS.do");
        url.append("?tdNumber=").append(3);
        url.append("&chartName=gradeIncome");
        url.append("&startDate=").append(startDateStr);
        url.append("&endDate=").append(endDateStr);
        url.append("&schoolId=").append(SchoolLauncher.getInstance().getSchool().getSchoolId());
        if (!StringUtils.isEmpty(teacherNameStr)) {
            url.append("&teacherName=").append(encodeParam(teacherNameStr));
        }
        if (!StringUtils.isEmpty(classNameStr)) {
            url.append("&className=").append(encodeParam(classNameStr));
        }
        if (teachMethodEnum != null && teachMethodEnum.getTeachMethod() != -1) {
            url.append("&teachMethod=").append(teachMethodEnum.getKey());
        }
        url.append("&rec=").append(System.currentTimeMillis());
        final WebEngine webEngine = charView.getEngine();
        charView.setStyle("fx-overflow:none;");
        webEngine.load(url.toString());
        // The listener from the previous viewChart is detached, so only the one for this request
        // stays attached.
        if (chartLoadListener != null) {
            webEngine.getLoadWorker().stateProperty().removeListener(chartLoadListener);
        }
        // On every successful load whose page title is not 404 or 500, this listener runs
        // createChart in the loaded page.
        chartLoadListener = new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                if (newValue == Worker.State.SUCCEEDED) {
                    if (!"404".equals(webEngine.getTitle()) && !"500".equals(webEngine.getTitle())) {
                        webEngine.executeScript("createChart()");
                    }
                }
            }
        };
        webEngine.getLoadWorker().stateProperty().addListener(chartLoadListener);
    }

    @FXML
    public void handleReportAction(ActionEvent event) {
        reloadData();
    }

    @FXML
    public void handleAutoQueryAction(ActionEvent event) {
        reloadData();
    }

    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        // Only Enter triggers a reload; other keys are ignored.
        if (event.getCode() == KeyCode.ENTER) {
            reloadData();
        }
    }
}
