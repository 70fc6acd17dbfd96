/*
 * Shows refund statistics for the current school over a date range: a table of refunded charges
 * with their total, then two chart pages in embedded web views. A query reads both date pickers
 * and fetches charges grouped by student on a background task. It keeps only the rows with a
 * nonzero refund, and only after that starts the chart chain. The pay-type chart loads first; when
 * its page succeeds, its listener loads the grade chart, so the two charts load one after the
 * other. Initialize, the report button, the auto-query action and the Enter key all run the same
 * reload.
 */
package com.obrira.koala.controller.school.report;

import com.google.common.collect.Lists;
import com.obrira.core.util.CalendarUtils;
import com.obrira.core.util.NumberFormatUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.vo.ChargeInfoVo;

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
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class RefundStatisticsController implements Initializable {

    @FXML
    private DatePicker startDate;

    @FXML
    private DatePicker endDate;

    @FXML
    private TableView<ChargeInfoVo> chargeTable;

    @FXML
    WebView gradeChargeView;

    @FXML
    WebView payTypeView;

    @FXML
    private Label chargeIncome;

    /**
     * Backing list bound to chargeTable in initialize; each query replaces its contents with
     * setAll, so the table shows only the latest result.
     */
    private ObservableList<ChargeInfoVo> cInfos = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        gradeChargeView.setPrefWidth(400);
        payTypeView.setPrefWidth(400);
        // The default range is the month ending today; plusMonths clamps to the end of a shorter
        // month, so the 31st maps to the last day of the month before.
        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        startDate.setValue(localDate.plusMonths(-1));//减一个月
        // The table is bound before the first load so that the result of that load fills it
        // directly.
        chargeTable.setItems(cInfos);
        reloadData();
    }

    /**
     * Both pickers must hold a date, because getValue() is formatted without a null check; the
     * dates and school id are read before the task starts, so the fetch uses fixed values.
     */
    private void reloadData() {
        final String startDateStr = startDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        final String endDateStr = endDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        final int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
        ExecutorsUtils.getInstance().execute(new FxTask<List<ChargeInfoVo>>() {
            @Override
            protected List<ChargeInfoVo> call() {
                // Fetches charges grouped by student for this school and range; finished receives
                // the returned list.
                return httpService.getChargeGroupByStudent(schoolId, startDateStr, endDateStr);
            }

            @Override
            protected void finished(List<ChargeInfoVo> chargeInfos) {
                // A null or empty result leaves the total at zero and clears the table.
                double refundMoney = 0;
                List<ChargeInfoVo> list = Lists.newArrayList();
                if (chargeInfos != null && chargeInfos.size() > 0) {
                    for (ChargeInfoVo chargeInfo : chargeInfos) {
                        // Rows with a zero refund are dropped; each kept row's refund is negated
                        // in place, so -30 becomes 30 and 12.5 becomes -12.5, and the negated
                        // value is what DoubleMathUtil.add sums into the total.
                        if (chargeInfo.getRefundMoney() != 0) {
                            chargeInfo.setRefundMoney(chargeInfo.getRefundMoney() * -1);
                            refundMoney = DoubleMathUtil.add(refundMoney, chargeInfo.getRefundMoney());
                            list.add(chargeInfo);
                        }
                    }
                }
                cInfos.setAll(list);
                // The total is shown after a fixed label, formatted by FORMAT_TWOPOINT.
                chargeIncome.setText("总退费金额：￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(refundMoney));
                // Chart loading starts only after the table is filled, and it reads the pickers
                // again at that point.
                viewPayTypeChart();
            }
        });
    }

    private void viewPayTypeChart() {
        final String startDateStr = startDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        final String endDateStr = endDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        // The request carries tdNumber and chartName as given, plus the school and date range; rec
        // holds the current time so each request URL differs from the last.
        StringBuffer url = new StringBuffer(RestFactory.getInstance().getServerUrl()).append("chart/").append("/chartPageByCS.do");
        url.append("?tdNumber=").append(2);
        url.append("&chartName=returnTypeCharge");
        url.append("&schoolId=").append(SchoolLauncher.getInstance().getSchool().getSchoolId());
        url.append("&startDate=").append(startDateStr);
        url.append("&endDate=").append(endDateStr);
        url.append("&rec=").append(System.currentTimeMillis());
        final WebEngine webEngine = payTypeView.getEngine();
        gradeChargeView.setStyle("fx-overflow:none;");
        webEngine.load(url.toString());
        // The listener removes itself once the load reaches SUCCEEDED, FAILED or CANCELLED, so
        // repeated queries do not pile up listeners on this engine.
        webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                if (newValue == Worker.State.SUCCEEDED || newValue == Worker.State.FAILED || newValue == Worker.State.CANCELLED) {
                    observable.removeListener(this);
                }
                // The grade chart loads only on success; a failed or cancelled pay-type load
                // leaves the grade view as it was.
                if (newValue == Worker.State.SUCCEEDED) {
                    // Pages titled 404 or 500 skip createChart, but the chain still continues to
                    // the grade chart.
                    if (!"404".equals(webEngine.getTitle()) && !"500".equals(webEngine.getTitle())) {
                        // Runs createChart inside the page already loaded.
                        webEngine.executeScript("createChart()");
                    }
                    viewGradeChart();
                }
            }
        });
    }

    /**
     * Builds the same request shape as the pay-type chart, for the grade view, and adds type=2 and
     * show=nodes.
     */
    private void viewGradeChart() {
        final String startDateStr = startDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        final String endDateStr = endDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        StringBuffer url = new StringBuffer(RestFactory.getInstance().getServerUrl()).append("chart/").append("/chartPageByCS.do");
        url.append("?tdNumber=").append(3);
        url.append("&chartName=gradeCharge");
        url.append("&type=2");//退费
        url.append("&schoolId=").append(SchoolLauncher.getInstance().getSchool().getSchoolId());
        url.append("&startDate=").append(startDateStr);
        url.append("&endDate=").append(endDateStr);
        url.append("&rec=").append(System.currentTimeMillis());
        url.append("&show=").append("nodes");
        final WebEngine webEngine = gradeChargeView.getEngine();
        gradeChargeView.setStyle("fx-overflow:none;");
        webEngine.load(url.toString());
        // This listener removes itself like the pay-type one, and it ends the chain: it triggers
        // no further load.
        webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                if (newValue == Worker.State.SUCCEEDED || newValue == Worker.State.FAILED || newValue == Worker.State.CANCELLED) {
                    observable.removeListener(this);
                }
                if (newValue == Worker.State.SUCCEEDED) {
                    if (!"404".equals(webEngine.getTitle()) && !"500".equals(webEngine.getTitle())) {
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
    public void handleAutoQueryAction(ActionEvent event) {
        reloadData();
    }

    /**
     * Only Enter triggers a reload; other keys are ignored.
     */
    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            reloadData();
        }
    }
}
