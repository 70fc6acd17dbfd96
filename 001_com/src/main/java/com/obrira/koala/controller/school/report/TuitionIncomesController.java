/*
 * Shows tuition income for one school over a date range. `initialize` fills the filters, then
 * `reloadData` queries tuition records on a background `FxTask`, lists them in the table, totals
 * fees and refunds into three labels, and reloads two web-page charts. The course and section
 * lists load asynchronously and separately from the first report query, so that first query runs
 * with no course or section selected. Each of the three event handlers only calls `reloadData`,
 * which reads the current filter controls before handing plain values to the background call.
 */
package com.obrira.koala.controller.school.report;

import com.obrira.core.util.CalendarUtils;
import com.obrira.core.util.NumberFormatUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.StudySection;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.util.DoubleMathUtil;

import java.net.URL;
import java.time.LocalDate;
import java.util.List;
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
import javafx.scene.layout.GridPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class TuitionIncomesController implements Initializable {

    @FXML
    private ComboBox<Course> course;
    @FXML
    private ComboBox<StudySection> studySection;
    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;

    @FXML
    private TableView<Tuition> tuitionTable;
    @FXML
    private TextField studentName;
    @FXML
    private Label tuitonRefund;
    @FXML
    private Label tuitionFee;
    @FXML
    private Label tuitionFeeCount;

    @FXML
    GridPane gradeGridPane;
    @FXML
    WebView gradeTuitionView;
    @FXML
    WebView courseView;

    /**
     * Backing list of the table. It is bound once in `initialize` and replaced whole by each query
     * result, so the table refreshes without rebinding.
     */
    private ObservableList<Tuition> tuitions = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        gradeTuitionView.setPrefWidth(400);
        courseView.setPrefWidth(400);

        // The default range runs from one month before today up to today; opened on 15 March,
        // `startDate` is 15 February and `endDate` is 15 March.
        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        startDate.setValue(localDate.plusMonths(-1));

        tuitionTable.setItems(tuitions);

        // Courses and sections load in the background. Each finished callback puts a labelled
        // placeholder entry at index 0 before replacing the combo items, so the placeholder is
        // always the first choice.
        ExecutorsUtils.getInstance().execute(new FxTask<List<Course>>() {
            @Override
            protected List<Course> call() {
                return httpService.getAllCourseBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<Course> courses) {
                courses.add(0, new Course("全部课程"));
                course.getItems().setAll(courses);
            }
        });
        ExecutorsUtils.getInstance().execute(new FxTask<List<StudySection>>() {
            @Override
            protected List<StudySection> call() {
                return httpService.getAllStudySections();
            }

            @Override
            protected void finished(List<StudySection> courses) {
                courses.add(0, new StudySection("全部学段"));
                studySection.getItems().setAll(courses);
            }
        });
        //默认全部
        reloadData();
    }

    private void reloadData() {
        // Every filter value is read here, before the task is queued, and copied into locals that
        // the anonymous task captures, so `call` never touches the controls.
        String startDateStr = startDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        String endDateStr = endDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
        Course selectedCourse = course.getValue();
        StudySection selectedSection = studySection.getValue();
        // With nothing selected, as on the first call from `initialize`, the id sent is 0.
        int courseId = selectedCourse != null ? selectedCourse.getCourseId() : 0;
        int sectionId = selectedSection != null ? selectedSection.getSectionId() : 0;

        StringBuffer studentNames = new StringBuffer("");

        // A name made only of spaces counts as empty. Otherwise the text is sent untrimmed, and
        // with no name the filter is the empty string.
        if (studentName.getText() != null && studentName.getText().trim().length() > 0) {
            studentNames.append(studentName.getText());
        }

        ExecutorsUtils.getInstance().execute(new FxTask<List<Tuition>>() {
            @Override
            protected List<Tuition> call() {
                return httpService.getTuitionByCourseAndSection(schoolId, courseId, sectionId,
                        startDateStr, endDateStr, studentNames.toString());
            }

            @Override
            protected void finished(List<Tuition> tuitionList) {
                // The table is refreshed before the totals are computed from the same list.
                tuitions.setAll(tuitionList);

                double temFee = 0.0;
                double refundFee = 0.0;

                // Records with consume type 3 go into the refund sum and all others into the fee
                // sum. For example, fees of 100.0 (type 1) and 30.5 (type 3) give a fee of
                // ￥100.00, a refund of ￥30.50 and a net of ￥69.50.
                if (tuitionList != null && tuitionList.size() > 0) {
                    for (Tuition tui : tuitionList) {
                        if (tui.getConsumeType() == 3) {
                            refundFee = DoubleMathUtil.add(refundFee, tui.getFee());
                        } else {
                            temFee = DoubleMathUtil.add(temFee, tui.getFee());
                        }
                    }
                }
                tuitionFee.setText("￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(DoubleMathUtil.round(temFee, 2)));
                tuitonRefund.setText("￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(DoubleMathUtil.round(refundFee, 2)));
                // Net is the fee sum minus the refund sum, computed by `DoubleMathUtil.sub` with 2
                // as its last argument and shown with the same two-decimal format.
                tuitionFeeCount.setText("￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(DoubleMathUtil.sub(temFee, refundFee, 2)));
            }
        });

        // Both charts are started right after the query task is queued, not after it finishes.
        // They receive only the date range; the course, section and name filters do not reach
        // them.
        viewGradeChart();
        viewCourseChart();
    }


    /**
     * Loads the grade tuition chart page into `gradeTuitionView` and, once the page has loaded,
     * runs its `createChart()` script.
     */
    private void viewGradeChart() {
        String startDateStr = startDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        String endDateStr = endDate.getValue().format(CalendarUtils.DATE_FORMATTER);

        // The query string picks the chart by `tdNumber` 3 and `chartName` and passes both dates.
        // `rec` carries the current time in milliseconds, so each call builds a different URL.
        StringBuffer url = new StringBuffer(RestFactory.getInstance().getServerUrl()).append("chart/").append("/chartPageByCS.do");
        url.append("?tdNumber=").append(3);
        url.append("&chartName=").append("gradeTuiton");
        url.append("&startDate=").append(startDateStr);
        url.append("&endDate=").append(endDateStr);
        url.append("&rec=").append(System.currentTimeMillis());
        final WebEngine webEngine = gradeTuitionView.getEngine();
        gradeTuitionView.setStyle("fx-overflow:none;");// 去掉横向滚动条
        webEngine.load(url.toString());
        // The listener is added right after `load` on the same engine. It removes itself on any
        // terminal state (succeeded, failed or cancelled), so repeated reloads do not pile up
        // listeners.
        webEngine.getLoadWorker().stateProperty()
                .addListener(new ChangeListener<Worker.State>() {
                    @Override
                    public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                        if (newValue == Worker.State.SUCCEEDED || newValue == Worker.State.FAILED || newValue == Worker.State.CANCELLED) {
                            observable.removeListener(this);
                        }
                        if (newValue == Worker.State.SUCCEEDED) {
                            // A page titled "404" or "500" is treated as an error page, and
                            // `createChart()` is not run on it.
                            if (!("404".equals(webEngine.getTitle()) || "500".equals(webEngine.getTitle()))) {
                                webEngine.executeScript("createChart()");
                            }
                        }
                    }
                });
    }

    /**
     * Works like `viewGradeChart`, but for `courseView` with `tdNumber` 2 and the course chart
     * name, and it sets no style on the view.
     */
    private void viewCourseChart() {
        String startDateStr = startDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        String endDateStr = endDate.getValue().format(CalendarUtils.DATE_FORMATTER);

        StringBuffer url = new StringBuffer(RestFactory.getInstance().getServerUrl()).append("chart/").append("/chartPageByCS.do");
        url.append("?tdNumber=").append(2);
        url.append("&chartName=").append("courseTuiton");
        url.append("&startDate=").append(startDateStr);
        url.append("&endDate=").append(endDateStr);
        url.append("&rec=").append(System.currentTimeMillis());
        final WebEngine webEngine = courseView.getEngine();
        webEngine.load(url.toString());
        webEngine.getLoadWorker().stateProperty()
                .addListener(new ChangeListener<Worker.State>() {
                    @Override
                    public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                        if (newValue == Worker.State.SUCCEEDED || newValue == Worker.State.FAILED || newValue == Worker.State.CANCELLED) {
                            observable.removeListener(this);
                        }
                        if (newValue == Worker.State.SUCCEEDED) {
                            if (!("404".equals(webEngine.getTitle()) || "500".equals(webEngine.getTitle()))) {
                                webEngine.executeScript("createChart()");
                            }
                        }
                    }
                });
    }

    @FXML
    public void handleReportAction(ActionEvent event) {
        reloadData();
    }

    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        // Only Enter runs the query; every other key in the field is ignored.
        if (event.getCode() == KeyCode.ENTER) {
            reloadData();
        }
    }

    @FXML
    public void handleAutoQueryAction(ActionEvent event) {
        reloadData();
    }

}
