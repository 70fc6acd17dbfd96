/*
 * Fills an income overview for one school between two picked dates. It shows a chart page in a
 * WebView, the total income, course income with its share of that total, and the share of class
 * hours already consumed. loadData starts the chart load and two FxTasks one after another. Once
 * calStatics has its sums it starts a further task for course income, so that percentage is
 * computed against the income it just fetched. Each task reads the pickers and the school from
 * SchoolLauncher and writes its labels in finished, and the refresh and auto-query actions both
 * call loadData.
 */
package com.obrira.koala.controller.school.report;

import com.obrira.core.util.CalendarUtils;
import com.obrira.core.util.NumberFormatUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.util.DoubleMathUtil;

import java.net.URL;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * <p>Title: ClassIncomesController</p>
 * <p>Description: 营业收入</p>
 */
public class ClassIncomesController implements Initializable {

    /**
     * Prints at least one integer digit and up to two decimals, dropping trailing zeros. For
     * example, 12.5 prints as 12.5, 33.333 as 33.33 and 0 as 0; it is used for both percentage
     * labels.
     */
    private static DecimalFormat format = new DecimalFormat("##0.##");

    @FXML
    private Label income;
    @FXML
    private Label courseIncome;
    @FXML
    private Label courseHourConsumePercent;
    @FXML
    private Label incomeAndCourseIncomePercent;

    @FXML
    private DatePicker startDate;

    @FXML
    private DatePicker endDate;

    @FXML
    WebView reportOverviewChart;


    @Override
    public void initialize(URL location, ResourceBundle resources) {

        LocalDate currentDate = LocalDate.now();
        endDate.setValue(currentDate);
        // The default range runs from one month before today to today. Every loader started by
        // loadData reads both picker values, so both must be set first.
        startDate.setValue(currentDate.plusMonths(-1));
        loadData();
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        loadData();
    }

    private void calStatics() {
        ExecutorsUtils.getInstance().execute(new FxTask<Map<String, Double>>() {
            @Override
            protected Map<String, Double> call() {

                return httpService.getBusinessIncomeSumBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId(),
                        CalendarUtils.DATE_FORMATTER.format(startDate.getValue()), CalendarUtils.DATE_FORMATTER.format(endDate.getValue()));
            }

            @Override
            protected void finished(Map<String, Double> map) {
                // The labels stay unchanged unless the map and both sums are present. Each value
                // is read through toString and parseDouble.
                if (null != map && null != map.get("chargeSum") && null != map.get("refoundSum")) {
                    Double chargeSum = Double.parseDouble(map.get("chargeSum").toString());
                    Double refoundSum = Double.parseDouble(map.get("refoundSum").toString());

                    // The label uses the three-argument add with 2, while the two-argument sum
                    // goes on to courseIncome. For example, 1000.0 and -150.25 give 849.75.
                    income.setText("￥" + DoubleMathUtil.add(chargeSum, refoundSum, 2) + "");

                    courseIncome(DoubleMathUtil.add(chargeSum, refoundSum));
                }
            }
        });
    }


    /**
     * Takes the total income from calStatics so the share can be worked out as soon as the course
     * income arrives.
     */
    private void courseIncome(double income) {
        ExecutorsUtils.getInstance().execute(new FxTask<Double>() {
            @Override
            protected Double call() {

                return httpService.getIncomeFeeByDate(SchoolLauncher.getInstance().getSchool().getSchoolId(),
                        CalendarUtils.DATE_FORMATTER.format(startDate.getValue()), CalendarUtils.DATE_FORMATTER.format(endDate.getValue()));
            }

            @Override
            protected void finished(Double courseIncomeValue) {
                courseIncome.setText("￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(courseIncomeValue));
                // A zero total shows 0% instead of dividing by zero. Otherwise course income 300
                // against income 1200 gives 300 * 100 / 1200 = 25%.
                if (income == 0) {
                    incomeAndCourseIncomePercent.setText(format.format(0) + "%");
                } else {
                    incomeAndCourseIncomePercent.setText(format.format(courseIncomeValue * 100 / income) + "%");
                }
            }
        });

    }


    private void courseHourConsumePercent() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<Curriculum>>() {
            @Override
            protected List<Curriculum> call() {
                int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
                Date start = CalendarUtils.localDateToDate(startDate.getValue());
                Date end = CalendarUtils.localDateToDate(endDate.getValue());
                // The date range is sent as epoch milliseconds of the Date values that
                // localDateToDate returns.
                return httpService.getCurriculumBySchoolIdAndDate(schoolId, start.getTime(), end.getTime());

            }

            @Override
            protected void finished(List<Curriculum> curriculums) {
                int consumeHour = 0;
                int toalHour = 0;
                // The classTime of every curriculum counts toward the total, and only the consumed
                // ones also count toward consumeHour.
                for (Curriculum curriculum : curriculums) {
                    if (curriculum.isConsumed())
                        consumeHour += curriculum.getClassTime();
                    toalHour += curriculum.getClassTime();
                }
                if (toalHour == 0) {
                    courseHourConsumePercent.setText(format.format(0) + "%");
                } else {
                    // The 100f makes this float division: 3 consumed out of 8 hours gives 300 / 8
                    // = 37.5%, where integer division would give 37.
                    courseHourConsumePercent.setText(format.format(consumeHour * 100f / toalHour) + "%");
                }
            }
        });
    }

    public void loadData() {

        //加载班级报表信息
        viewTeacherRewardChart();
        //计算报表各统计指标占比情况
        calStatics();

        //学生课程消耗
        courseHourConsumePercent();
    }

    @FXML
    public void handleAutoQueryAction(ActionEvent event) {
        loadData();
    }

    /**
     * <p>Description: 加载营业概况图表 </p>
     */
    private void viewTeacherRewardChart() {

        // The load dialog shown here is hidden from inside the chart listener below.
        DialogController.showLoadDialog("正在拼命加载数据，请稍等");

        // getDayTime returns an array for a date. Index 0 of the start date and index 1 of the end
        // date are taken, and each is formatted with date and time.
        Date date = CalendarUtils.getDayTime(CalendarUtils.localDateToDate(startDate.getValue()))[0];
        final String startDateStr = CalendarUtils.formatDateTime(date);
        date = CalendarUtils.getDayTime(CalendarUtils.localDateToDate(endDate.getValue()))[1];
        final String endDateStr = CalendarUtils.formatDateTime(date);
        int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
        StringBuffer url = new StringBuffer(RestFactory.getInstance().getServerUrl()).append("chart/");
        url.append("/reportOverviewChartByCS.do");
        url.append("?tdNumber=").append(3);
        url.append("&chartName=reportOverview");
        url.append("&schoolId=").append(schoolId);
        url.append("&startDate=").append(startDateStr);
        url.append("&endDate=").append(endDateStr);
        url.append("&rec=").append(System.currentTimeMillis());

        final WebEngine webEngine = reportOverviewChart.getEngine();
        reportOverviewChart.setStyle("fx-overflow:none;");
        webEngine.load(url.toString());
        webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                if (newValue == Worker.State.SUCCEEDED) {
                    if (!"404".equals(webEngine.getTitle()) && !"500".equals(webEngine.getTitle())) {
                        webEngine.executeScript("createChart()");
                    }
                }
                // hideModalMessage runs on each state change the listener sees, not only on the
                // final one.
                KoalaApplication.hideModalMessage();
                // Once the load reaches SUCCEEDED, FAILED or CANCELLED, the anonymous listener
                // removes itself, so repeated loads do not pile up listeners on this engine.
                if (newValue == Worker.State.SUCCEEDED || newValue == Worker.State.FAILED
                        || newValue == Worker.State.CANCELLED) {
                    observable.removeListener(this);
                }
            }
        });

    }

}
