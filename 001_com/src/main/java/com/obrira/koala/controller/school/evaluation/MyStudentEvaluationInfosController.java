/*
 * Shows a paged table of evaluation reports for the current school, filtered by the text typed in
 * two fields. initialize binds the table to evaluationReports, makes every pagination page change
 * reload that page, installs the operate-column links and loads page 0. loadData gathers the
 * filters and runs an FxTask: call fetches the page through httpService, and finished updates the
 * page count and replaces the rows. Each row's link opens the report in the desktop browser when
 * it has a cpuuid, and otherwise in ViewEvaluationReportInfoController's dialog.
 */
package com.obrira.koala.controller.school.evaluation;

import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.Pager;
import com.obrira.core.util.PropertyUtil;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.entity.EvaluationReportInfo;
import com.obrira.koala.entity.School;
import com.obrira.koala.entity.Teacher;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class MyStudentEvaluationInfosController implements Initializable{
    @FXML
    private CustomPagination pagination;
    @FXML
    TextField answerNameTextField;
    @FXML
    TextField readOverTeacherTextField;
    @FXML
    private TableView<EvaluationReportInfo> evaluationReportesTable;
    @FXML
    private TableColumn operateColumn;
    /**
     * Backing list of the table, and the only place the operate cells search when they resolve a
     * report id; loadData replaces its contents and never the list itself.
     */
    private ObservableList<EvaluationReportInfo> evaluationReports = FXCollections.observableArrayList();

    // 学员类型
    private ObservableList<String> type = FXCollections.observableArrayList(
            "全部", "意向学员", "在读学员", "预报名学员", "结课学生");
    // 来源
    private ObservableList<String> sourceType = FXCollections.observableArrayList(
            "全部", "自主测评", "测评任务");

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        LocalDate localDate = LocalDate.now();
        evaluationReportesTable.setItems(evaluationReports);
        // Every page change, including one made by the pagination control itself, reloads that
        // page with whatever filter text is typed at that moment.
        pagination.currentPageIndexProperty().addListener((observable, oldValue, newValue) -> {
            loadData(newValue.intValue());
        });
        showOperateColumn();
        loadData(0);
    }

    /**
     * Builds the query for one page and fetches it in the background; the table is updated in
     * finished. Rows are bounded by firstIndex and lastIndex: page 0 gives 0 to 30, and page 2
     * gives 60 to 90.
     */
    public void loadData(int pageIndex) {
        Map<String, Object> params = new HashMap<>();
        // pager is not sent with the request; finished reads its page size when it computes the
        // page count.
        Pager pager = new Pager(pageIndex, 30);
        pager.setPageOffset(pageIndex + 1);
        int firstIndex = pageIndex*30;
        params.put("firstIndex",firstIndex);
        params.put("lastIndex",firstIndex+30);
        School school = SchoolLauncher.getInstance().getSchool();
        Teacher teacher = SchoolLauncher.getInstance().getTeacher();
        // Each filter is added only when its source exists, so with no school or no teacher the
        // request carries no schoolId or userId key.
        if (null != school) {
            params.put("schoolId", school.getSchoolId());
        }
        if (null != teacher) {
            // Whether a teacher is present decides if the filter is added, but the id sent comes
            // from getUser(), not from the teacher.
            params.put("userId", SchoolLauncher.getInstance().getUser().getUserId());
        }
        // Both field texts are sent unchanged, with no trimming and no blank check here.
        params.put("answerName", answerNameTextField.getText());
        params.put("readOverTeacher", readOverTeacherTextField.getText());
        ExecutorsUtils.getInstance()
                .execute(new FxTask<MybatisPage<EvaluationReportInfo>>() {
                    @Override
                    protected MybatisPage<EvaluationReportInfo> call() {
                        MybatisPage<EvaluationReportInfo> list = httpService.pagedEvaluationReportes(params);
                        return list;
                    }

                    @Override
                    protected void finished(MybatisPage<EvaluationReportInfo> evaluationReportPageResult) {
                        // Page count and total are refreshed on every load, so the pagination
                        // follows how many reports match the current filters.
                        pagination.setCurrentPageCount(evaluationReportPageResult.getPageCount(pager.getPageSize()), evaluationReportPageResult.getTotalElements());
                        List<EvaluationReportInfo> list = evaluationReportPageResult.getContent();
                        // A null or empty content list clears the rows, so results from an earlier
                        // page or query are not left on screen.
                        if (null != list && list.size() > 0) {
                            evaluationReports.setAll(evaluationReportPageResult.getContent());
                        } else {
                            evaluationReportesTable.getItems().clear();
                            evaluationReports.clear();
                        }
                    }
                });
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // Reloads the page already shown instead of going back to the first, keeping the user's
        // position while picking up new data and filter text.
        loadData(pagination.getCurrentPageIndex());
    }

    @FXML
    public void handleMouseAction(MouseEvent event) {
        if (event.getButton() == MouseButton.SECONDARY) {}
    }

    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        // A new query starts at page 0, since the old page index may lie beyond the pages of the
        // new result.
        loadData(0);
    }

    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        if(event.getCode() == KeyCode.ENTER) {
            loadData(0);
        }
    }

    /**
     * Installs a cell factory on the operate column, whose cell value is the report id; each
     * non-empty cell gets a centered 查看详情 link.
     */
    private void showOperateColumn() {
        operateColumn.setCellFactory(new Callback<TableColumn<EvaluationReportInfo, Long>, TableCell<EvaluationReportInfo, Long>>() {
            @Override
            public TableCell<EvaluationReportInfo, Long> call(TableColumn<EvaluationReportInfo, Long> param) {
                TableCell<EvaluationReportInfo, Long> tableCell = new TableCell<EvaluationReportInfo, Long>() {
                    @Override
                    protected void updateItem(Long reportId, boolean empty) {
                        super.updateItem(reportId, empty);
                        if (empty || reportId == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            // Finds the full report with this id among the loaded rows; get()
                            // throws NoSuchElementException if no row has that id.
                            EvaluationReportInfo reportInfoParam = evaluationReports.stream().filter(report -> report.getReportId() == reportId.longValue()).findFirst().get();
                            HBox box = new HBox();
                            box.setAlignment(Pos.CENTER);
                            Hyperlink reportLink = new Hyperlink("查看详情");
                            KoalaApplication.floatShowTooptip(reportLink);
                            reportLink.setOnAction(event -> {
                                // Reports with a cpuuid are opened in the browser, others in the local dialog
                                if(null != reportInfoParam.getCpuuid()) {
                                    String ceping = PropertyUtil.getProperty("ceping");
                                    URI uri;
                                    // When cpuuid equals aid the aid parameter is left off,
                                    // otherwise it is appended: for cpuuid X and aid Y the query
                                    // ends in abilityReportId=X&fromType=ERP&aid=Y.
                                    if(reportInfoParam.getCpuuid().equals(reportInfoParam.getAid())) {
                                        uri = URI.create(ceping + "/report/indexFromGateWay.shtml?abilityReportId=" + reportInfoParam.getCpuuid() + "&fromType=ERP");
                                    } else {
                                        uri = URI.create(ceping + "/report/indexFromGateWay.shtml?abilityReportId=" + reportInfoParam.getCpuuid() + "&fromType=ERP&aid=" + reportInfoParam.getAid());
                                    }
                                    Desktop dp = Desktop.getDesktop();
                                    // If the desktop cannot browse, the click does nothing and no
                                    // message is shown; a failed browse is only printed.
                                    if(dp.isSupported(Desktop.Action.BROWSE)) {
                                        try {
                                            dp.browse(uri);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    // Without a cpuuid the report opens in the application's own
                                    // dialog, which fetches it again by this id.
                                    ViewEvaluationReportInfoController.showDialog(reportId);
                                }
                            });
                            box.getChildren().addAll(reportLink);
                            setGraphic(box);
                        }
                    }
                };
                return tableCell;
            }
        });
    }
}
