/*
 * Builds an income report for one school over a date range: a per-student charge table, a summary
 * label of charges and refunds, and two server-rendered charts shown in WebViews. reloadData
 * fetches the charge list on an FxTask, totals it in finished, then starts the pay-type chart.
 * That chart's load listener starts the grade chart once its page succeeds, so the three loads run
 * as a chain. Each chart page is loaded from the server URL with the school id and the formatted
 * picker dates, and its createChart script runs unless the page title is 404 or 500. The report
 * button, the auto-query action and Enter in a field each rerun the whole chain.
 */
package com.obrira.koala.controller.school.report;

import com.obrira.core.util.CalendarUtils;
import com.obrira.core.util.NumberFormatUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.StudySection;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * <p>Title: ChargeIncomesController</p>
 * <p>Description: 营业收入</p>
 */
public class ChargeIncomesController implements Initializable {
    @FXML
    private ComboBox<Course> course;

    @FXML
    private ComboBox<StudySection> studySection;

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
    private TextField studentName;
    @FXML
    private Label chargeIncome;

    /**
     * Rows of the charge table, replaced as a whole by each reloadData.
     */
    private ObservableList<ChargeInfoVo> cInfos = FXCollections.observableArrayList();

    /**
     * Kept so the next viewPayTypeChart call can detach the old listener from the pay-type engine.
     * gradeChargeListener plays the same role for the grade engine.
     */
    private ChangeListener<Worker.State> payTypeListener;

    private ChangeListener<Worker.State> gradeChargeListener;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        //初始化图表区宽度
        gradeChargeView.setPrefWidth(400);
        payTypeView.setPrefWidth(400);

        LocalDate currentDate = LocalDate.now();
        endDate.setValue(currentDate);
        // Both pickers must hold a value before reloadData runs, because it and both chart loaders
        // call format on them directly.
        startDate.setValue(currentDate.plusMonths(-1));

        //加载学生缴费信息
        this.chargeTable.setItems(cInfos);

        //加载数据开始，首先加载Table相关信息
        reloadData();

    }

    /**
     * <p>Description: 加载账户缴费数据 </p>
     */
    private void reloadData() {

        // Dates and school id are captured before the task starts, so picker edits made while the
        // request is running do not change it.
        final String startDateStr = this.startDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        final String endDateStr = this.endDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        final int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
        ExecutorsUtils.getInstance().execute(new FxTask<List<ChargeInfoVo>>() {
            @Override
            protected List<ChargeInfoVo> call() {

                return httpService.getChargeGroupByStudent(schoolId, startDateStr, endDateStr);
            }

            @Override
            protected void finished(List<ChargeInfoVo> chargeInfos) {
                // The list receives the same objects the loop below changes, so the refund sign
                // flip applies to the objects the table holds.
                cInfos.setAll(chargeInfos);

                final double[] tempFee = {0};
                final double[] refundMoney = {0};
                double income = 0;

                // With an empty list both sums stay 0, and so does the income.
                if (chargeInfos != null && chargeInfos.size() > 0) {
                    for (ChargeInfoVo chargeInfo : chargeInfos) {
                        tempFee[0] = DoubleMathUtil.add(tempFee[0], chargeInfo.getAmountMoney());
                        refundMoney[0] = DoubleMathUtil.add(refundMoney[0], chargeInfo.getRefundMoney());
                        // Each refund is added to the sum with its own sign first, and only then
                        // stored as its absolute value for display.
                        chargeInfo.setRefundMoney(chargeInfo.getRefundMoney()<0?-chargeInfo.getRefundMoney():chargeInfo.getRefundMoney());
                    }
                }

                // Income adds the refund sum, so negative refunds reduce it. For example, amounts
                // 100 and 50 with refunds -20 and 0 give 150 + (-20) = 130, and the label shows
                // the refund total as Math.abs(-20) = 20.
                income = DoubleMathUtil.add(tempFee[0], refundMoney[0]);


                chargeIncome.setText("总营业收入：￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(income) +
                        "      账户现金累计充值：￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(tempFee[0]) +
                        "    累计退费金额：￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(Math.abs(refundMoney[0])));

                //缴费数据加载完成后加载缴费方式分布图
                viewPayTypeChart();
            }
        });
    }

    /**
     * <p>Description: 加载缴费方式分布饼状图 </p>
     */
    private void viewPayTypeChart() {
        final String startDateStr = this.startDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        final String endDateStr = this.endDate.getValue().format(CalendarUtils.DATE_FORMATTER);

        // The query carries tdNumber 2, the chart name, the school id and both dates in the
        // DATE_FORMATTER form. It also carries rec set to the current time in milliseconds, which
        // makes each request URL different.
        StringBuffer url = new StringBuffer(RestFactory.getInstance().getServerUrl()).append("chart/");
        url.append("chartPageByCS.do");
        url.append("?tdNumber=").append(2);
        url.append("&chartName=payTypeCharge");
        url.append("&schoolId=").append(SchoolLauncher.getInstance().getSchool().getSchoolId());
        url.append("&startDate=").append(startDateStr);
        url.append("&endDate=").append(endDateStr);
        url.append("&rec=").append(System.currentTimeMillis());

        final WebEngine webEngine = payTypeView.getEngine();
        gradeChargeView.setStyle("fx-overflow:none;");
        webEngine.load(url.toString());
        // The previous listener is removed before a new one is added to the same engine.
        if (payTypeListener != null) {
            webEngine.getLoadWorker().stateProperty().removeListener(payTypeListener);
        }
        payTypeListener = new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                // Only the SUCCEEDED transition acts. The 404 and 500 title checks skip
                // createChart on error pages, but the grade chart is started in either case.
                if (newValue == Worker.State.SUCCEEDED) {
                    if (!"404".equals(webEngine.getTitle()) && !"500".equals(webEngine.getTitle())) {
                        webEngine.executeScript("createChart()");
                    }

                    //加载缴费方式分布饼状图成功后显示缴费班级报表
                    viewGradeChart();
                }
            }
        };
        webEngine.getLoadWorker().stateProperty().addListener(payTypeListener);
    }

    /**
     * <p>Description: 加载班级缴费报表 </p>
     */
    private void viewGradeChart() {
        final String startDateStr = this.startDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        final String endDateStr = this.endDate.getValue().format(CalendarUtils.DATE_FORMATTER);

        StringBuffer url = new StringBuffer(RestFactory.getInstance().getServerUrl()).append("chart/");
        url.append("chartPageByCS.do");
        // The request has the same shape as the pay-type chart, but with tdNumber 3, the
        // gradeCharge chart name and an extra show=nodes parameter.
        url.append("?tdNumber=").append(3);
        url.append("&chartName=gradeCharge");
        url.append("&schoolId=").append(SchoolLauncher.getInstance().getSchool().getSchoolId());
        url.append("&startDate=").append(startDateStr);
        url.append("&endDate=").append(endDateStr);
        url.append("&rec=").append(System.currentTimeMillis());
        url.append("&show=").append("nodes");

        final WebEngine webEngine = gradeChargeView.getEngine();
        gradeChargeView.setStyle("fx-overflow:none;");
        webEngine.load(url.toString());
        // Removing the stored listener before adding the new one keeps a single grade listener on
        // this engine across repeated reloads.
        if (gradeChargeListener != null) {
            webEngine.getLoadWorker().stateProperty().removeListener(gradeChargeListener);
        }
        gradeChargeListener = new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                if (newValue == Worker.State.SUCCEEDED) {
                    if (!"404".equals(webEngine.getTitle()) && !"500".equals(webEngine.getTitle()))
                        webEngine.executeScript("createChart()");

                }
            }
        };
        webEngine.getLoadWorker().stateProperty().addListener(gradeChargeListener);

    }

    @FXML
    public void handleReportAction(ActionEvent event) {
        this.reloadData();
    }

    @FXML
    public void handleAutoQueryAction(ActionEvent event) {
        this.reloadData();
    }

    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        // Only Enter triggers a reload; other keys are ignored.
        if (event.getCode() == KeyCode.ENTER) {
            this.reloadData();
        }
    }
}
