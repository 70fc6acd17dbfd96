/*
 * Shows one evaluation report in a modal dialog, with header labels, a table of block results, a
 * table of item results and a chart page in a WebView. showDialog loads the FXML, starts
 * queryEvaluationReportInfo and shows the dialog at once, so the labels are filled only when the
 * fetch finishes. finished stores the report and calls setEvaluationReportInfo, which fills the
 * labels and starts three more fetches keyed by the report's id. The two tables are filled by
 * their own FxTasks and the chart is loaded by the WebView, so the parts may appear in any order.
 */
package com.obrira.koala.controller.school.evaluation;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogBorderPane;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.EvaluationBlockInfo;
import com.obrira.koala.entity.EvaluationItemInfo;
import com.obrira.koala.entity.EvaluationReportInfo;
import com.obrira.koala.rest.RestFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class ViewEvaluationReportInfoController extends DialogController implements Initializable {
    /**
     * Holds the last report fetched; it is set only in queryEvaluationReportInfo's finished step.
     */
    private EvaluationReportInfo evaluationReport;
    @FXML
    DialogBorderPane viewEvaluationReportInfoDialog;
    @FXML
    private Label answerName;
    @FXML
    private Label studentName;
    @FXML
    private Label paperName;
    @FXML
    private Label myScore;
    @FXML
    private Label totalScore;
    @FXML
    private Label avgScore;
    @FXML
    private Label scoreCompetitive;
    @FXML
    private Label useTime;
    @FXML
    private Label totalTime;
    @FXML
    private Label avgTime;
    @FXML
    private Label timeCompetitive;
    @FXML
    private Label evaluationInfo;
    @FXML
    TableView<EvaluationBlockInfo> blockInfoTable;
    @FXML
    TableView<EvaluationItemInfo> itemInfoTable;
    @FXML
    WebView statisticsView;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    public void queryEvaluationReportInfo(long reportId) {
        ExecutorsUtils.getInstance()
                .execute(new FxTask<EvaluationReportInfo>() {
                    @Override
                    protected EvaluationReportInfo call() {
                        EvaluationReportInfo evaluationReportInfo = httpService.queryEvaluationReportInfo(reportId);
                        return evaluationReportInfo;
                    }
                    @Override
                    protected void finished(EvaluationReportInfo evaluationReportInfoReturn) {
                        evaluationReport = evaluationReportInfoReturn;
                        setEvaluationReportInfo(evaluationReport);
                    }
                });
    }

    public void setEvaluationReportInfo(EvaluationReportInfo evaluationReportInfo) {
        // Fills the labels from the report; numeric fields go through String.valueOf and time
        // fields get a min suffix, so a useTime of 12 shows as 12min.
        studentName.setText("查看" + evaluationReportInfo.getAnswerName() + "的测评报告");
        evaluationInfo.setText(evaluationReportInfo.getAnswerName());
        myScore.setText(String.valueOf(evaluationReportInfo.getMyScore()));
        totalScore.setText(String.valueOf(evaluationReportInfo.getTotalScore()));
        avgScore.setText(String.valueOf(evaluationReportInfo.getAvgScore()));
        scoreCompetitive.setText(evaluationReportInfo.getScoreCompetitive());
        useTime.setText(String.valueOf(evaluationReportInfo.getUseTime()) + "min");
        totalTime.setText(String.valueOf(evaluationReportInfo.getTotalTime()) + "min");
        avgTime.setText(String.valueOf(evaluationReportInfo.getAvgTime()) + "min");
        timeCompetitive.setText(evaluationReportInfo.getTimeCompetitive());
        // Replaces the name set on evaluationInfo above with a full sentence built from the name,
        // the evaluation time and the paper name.
        evaluationInfo.setText("" + evaluationReportInfo.getAnswerName() + "于" + evaluationReportInfo.getEvalTime() + "参加了" +
                evaluationReportInfo.getPaperName() + "测试，测评成绩如下:");
        // The ids come from the fetched report, not the id given to showDialog; each of the three
        // loads runs on its own.
        loadBlockInfoTable(evaluationReportInfo.getReportId());
        loadBlockItemTable(evaluationReportInfo.getReportId());
        viewItemChart(evaluationReportInfo.getReportId());
    }

    public static void showDialog(long reportId) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(ViewEvaluationReportInfoController.class.getResource("ViewEvaluationReportInfo.fxml"));
            BorderPane vBox = (BorderPane) fxmlLoader.load();
            ViewEvaluationReportInfoController controller = (ViewEvaluationReportInfoController) fxmlLoader.getController();
            controller.queryEvaluationReportInfo(reportId);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            // A failure to load the FXML or to cast its root or controller is printed and no
            // dialog opens.
            ex.printStackTrace();
        }
    }

    public void loadBlockInfoTable(long reportId) {
        ExecutorsUtils.getInstance()
                .execute(new FxTask<List<EvaluationBlockInfo>>() {
                    @Override
                    protected List<EvaluationBlockInfo> call() {
                        List<EvaluationBlockInfo> evaluationBlockInfo = new ArrayList<>();
                        evaluationBlockInfo = httpService.queryEvaluationBlockInfo(reportId);
                        return evaluationBlockInfo;
                    }

                    @Override
                    protected void finished(List<EvaluationBlockInfo> evaluationBlockInfo) {
                        // The returned list replaces the table's rows with setAll, dropping any
                        // rows already shown.
                        blockInfoTable.getItems().setAll(evaluationBlockInfo);
                    }
                });
    }

    public void loadBlockItemTable(long reportId) {
        ExecutorsUtils.getInstance()
                .execute(new FxTask<List<EvaluationItemInfo>>() {
                    @Override
                    protected List<EvaluationItemInfo> call() {
                        List<EvaluationItemInfo> evaluationItemInfo = new ArrayList<>();
                        evaluationItemInfo = httpService.queryEvaluationItemInfo(reportId);
                        return evaluationItemInfo;
                    }

                    @Override
                    protected void finished(List<EvaluationItemInfo> evaluationItemInfo) {
                        // Same pattern as the block table: the returned items replace the table's
                        // rows.
                        itemInfoTable.getItems().setAll(evaluationItemInfo);
                    }
                });
    }

    private void viewItemChart(long reportId) {
        // Builds serverUrl + chart/ + /chartEvaluaTion.do with reportId and rec query parameters;
        // for report 7 the query is ?reportId=7&rec= followed by the current time in milliseconds.
        StringBuffer url = new StringBuffer(RestFactory.getInstance().getServerUrl()).append("chart/").append("/chartEvaluaTion.do");
        url.append("?reportId=").append(reportId);
        // The timestamp makes each request URL distinct, so the WebView does not reuse a cached
        // copy of an earlier chart.
        url.append("&rec=").append(System.currentTimeMillis());
        WebEngine webEngine = statisticsView.getEngine();
        // load only starts the request; the listener added below sees the later state changes.
        webEngine.load(url.toString());
        // Draw the chart once the page has loaded without an error page
        webEngine.getLoadWorker().stateProperty().addListener(
                new ChangeListener<Worker.State>() {
                    public void changed(ObservableValue ov,
                                        Worker.State oldState,
                                        Worker.State newState) {
                        // Only the SUCCEEDED state is acted on; failed or cancelled loads leave
                        // the view as it is.
                        if (newState == Worker.State.SUCCEEDED) {
                            // Error pages are recognised only by a title of exactly 404 or 500;
                            // any other title counts as a chart page.
                            if (!"404".equals(webEngine.getTitle()) && !"500".equals(webEngine.getTitle())) {
                                // createChart must be defined by the loaded page.
                                webEngine.executeScript("createChart()");
                            }
                        }
                    }
                }
        );
    }
}
