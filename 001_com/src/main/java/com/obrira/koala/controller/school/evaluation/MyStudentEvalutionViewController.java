/*
 * Shows the evaluation reports of one student in a modal dialog. showDialog fetches the student
 * again by id over HTTP, loads the FXML and passes the result to setStudent. setStudent binds the
 * table, installs the operate-column links, starts loading page 0 and appends the student's name
 * to the title. loadData runs an FxTask whose call fetches the page with schoolId, userId and
 * studentId filters and whose finished replaces the table rows. Each row's link opens
 * ViewEvaluationReportInfoController's dialog for that report.
 */
package com.obrira.koala.controller.school.evaluation;

import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.Pager;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.EvaluationReportInfo;
import com.obrira.koala.entity.School;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.rest.RestFactory;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class MyStudentEvalutionViewController extends DialogController implements Initializable{
    @FXML
    private TableView<EvaluationReportInfo> studentTable;
    @FXML
    private TableColumn operateColumn;
    @FXML
    private Label labTitle;
    private ObservableList<EvaluationReportInfo> evaluationReports = FXCollections.observableArrayList();
    public Student student;

    public static void showDialog(Student student) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(MyStudentEvalutionViewController.class.getResource("MyStudentEvalutionView.fxml"));
            // This reassigns the parameter, not the field; the refreshed student reaches the
            // controller only through setStudent. The request runs on the calling thread before
            // the FXML is loaded.
            student = RestFactory.getInstance().getHttpService().getStudenByStudentId(student.getStudentId());
            BorderPane vBox = (BorderPane) fxmlLoader.load();
            MyStudentEvalutionViewController controller = (MyStudentEvalutionViewController) fxmlLoader.getController();
            controller.setStudent(student);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
    }

    public void loadData(int pageIndex) {
        Map<String, Object> params = new HashMap<>();
        Pager pager = new Pager(pageIndex, 30);
        // The Pager itself is sent with the request alongside the index bounds.
        params.put("pager", pager);
        pager.setPageOffset(pageIndex + 1);
        // Page 0 covers 0 to 30; later pages start one past a multiple of 30, so page 1 gives 31
        // to 61 and page 2 gives 61 to 91.
        int firstIndex = pageIndex == 0?0:pageIndex*30 + 1;
        params.put("firstIndex",firstIndex);
        params.put("lastIndex",firstIndex+30);
        School school = SchoolLauncher.getInstance().getSchool();
        Teacher teacher = SchoolLauncher.getInstance().getTeacher();
        if (null != school) {
            params.put("schoolId", school.getSchoolId());
        }
        if (null != teacher) {
            params.put("userId", SchoolLauncher.getInstance().getUser().getUserId());
        }
        // setStudent assigns student before it calls loadData, so the studentId filter is present
        // on the first load.
        if(null != student) {
            params.put("studentId", student.getStudentId());
        }

        ExecutorsUtils.getInstance()
                .execute(new FxTask<MybatisPage<EvaluationReportInfo>>() {
                    @Override
                    protected MybatisPage<EvaluationReportInfo> call() {
                        MybatisPage<EvaluationReportInfo> list = httpService.pagedEvaluationReportes(params);
                        return list;
                    }

                    @Override
                    protected void finished(MybatisPage<EvaluationReportInfo> evaluationReportPageResult) {
                        // No page count is updated here; a null or empty page clears the rows.
                        List<EvaluationReportInfo> list = evaluationReportPageResult.getContent();
                        if (null != list && list.size() > 0) {
                            evaluationReports.setAll(evaluationReportPageResult.getContent());
                        } else {
                            studentTable.getItems().clear();
                            evaluationReports.clear();
                        }
                    }
                });
    }

    public void setStudent(Student student) {
        this.student = student;
        // Items are bound and the cell factory installed before loading starts, so the rows that
        // arrive are shown with their links.
        studentTable.setItems(evaluationReports);
        showOperateColumn();
        this.loadData(0);
        // Appends two spaces and the name in parentheses to the title from the FXML; calling
        // setStudent again would append it a second time. A null student fails here with a
        // NullPointerException.
        labTitle.setText(labTitle.getText() + "  " + "(" + student.getStudentName() + ")");
    }

    /**
     * Each non-empty cell of the operate column, whose value is the report id, gets a centered 查看
     * link that opens the report dialog for that id.
     */
    private void showOperateColumn() {
        operateColumn.setCellFactory(new Callback<TableColumn<EvaluationReportInfo, Long>, TableCell<EvaluationReportInfo, Long>>() {
            @Override
            public TableCell<EvaluationReportInfo, Long> call(TableColumn<EvaluationReportInfo, Long> param) {
                TableCell<EvaluationReportInfo, Long> tableCell = new TableCell<EvaluationReportInfo, Long>() {
                    @Override
                    protected void updateItem(Long reportId, boolean empty) {
                        super.updateItem(reportId, empty);
                        // Empty or reused cells drop their text and graphic so no old link
                        // remains.
                        if (empty || reportId == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            EvaluationReportInfo reportInfoParam = evaluationReports.stream().filter(report -> report.getReportId() == reportId.longValue()).findFirst().get();
                            HBox box = new HBox();
                            box.setAlignment(Pos.CENTER);
                            Hyperlink reportLink = new Hyperlink("查看");
                            KoalaApplication.floatShowTooptip(reportLink);
                            reportLink.setOnAction(event -> {
                                ViewEvaluationReportInfoController.showDialog(reportId);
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
