/*
 * Lists class-enrolment orders for the current school in pages of 30, filtered by order code,
 * student name, course name, agent name and a date range, and lets staff enrol a student from each
 * row. initialize sets the default dates, wires the pagination listener and the row action cell,
 * and then loads page 0. Every later load goes through loadData, which queries in the background
 * and refreshes both orderInfoWds and the table. The action cell looks up its row object in
 * orderInfoWds, so that list must hold the page before the table shows it. Clicking the link opens
 * the enrolment dialog when the student's getIsReport flag is true; otherwise it offers to jump to
 * the student archive view.
 */
package com.obrira.koala.controller.school.recruit;

import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.PageRequest;
import com.obrira.core.page.Pager;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.OrderInfoWd;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.quickPath.QuickPath;
import com.obrira.koala.rest.RestFactory;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;

/**
 * 报班审核controller
 */
public class OrderInfoWdController extends DialogController implements Initializable{

    /**
     * Free-text filters. Their text goes into the query map unchanged, including when a field is
     * left empty.
     */
    @FXML
    TextField orderCodeTextField;
    @FXML
    TextField studentNameTextField;
    @FXML
    TextField courseNameTextField;
    @FXML
    TextField agentNameTextField;

    @FXML
    private CustomPagination pagination;
    @FXML
    private TableView<OrderInfoWd> orderInfoWdTable;
    /**
     * Holds the rows of the current page. The action cells search this list by order id, so
     * loadData fills it before it sets the table items.
     */
    private ObservableList<OrderInfoWd> orderInfoWds = FXCollections.observableArrayList();
    /**
     * Its cell values are order ids (Integer), and each one is rendered as a single enrolment link
     * instead of text.
     */
    @FXML
    private TableColumn operateColumn;
    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;

    private Student student;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 设置当前日期
        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        // The default range runs from one month before today up to today.
        startDate.setValue(localDate.plusMonths(-1));

        // Any page change reloads that page, whether it comes from the control or from
        // handleQueryButtonAction. Setting the same index again fires no change, which is why the
        // query handler calls loadData itself when it is already on page 0.
        pagination.currentPageIndexProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> loadData(newValue.intValue()));
        operateColumn.setCellFactory(new Callback<TableColumn<OrderInfoWd, Integer>, TableCell<OrderInfoWd, Integer>>() {
            @Override
            public TableCell<OrderInfoWd, Integer> call(TableColumn<OrderInfoWd, Integer> param) {
                return new TableCell<OrderInfoWd, Integer>() {
                    @Override
                    protected void updateItem(Integer orderWdId, boolean empty) {
                        super.updateItem(orderWdId, empty);
                        // Reused cells have to be cleared for empty rows, or they would keep the
                        // previous row's link.
                        if (empty || orderWdId == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            if (orderWdId != null) {
                                HBox box = new HBox();
                                box.setSpacing(10);
                                box.setPadding(new Insets(0, 8, 0, 8));
                                box.setAlignment(Pos.CENTER);
                                Hyperlink studyLink = new Hyperlink("报班");
                                KoalaApplication.floatShowTooptip(studyLink);
                                // Finds the row object by order id in orderInfoWds, the same list
                                // the table items were copied from.
                                OrderInfoWd orderInfoWd = orderInfoWds.stream().filter(course -> course.getOrderWdId() == orderWdId.intValue()).findFirst().get();
                                studyLink.setOnAction(event -> {
                                    // 报班前增加验证，如果对应的学员未建学籍，提示跳转建学籍
                                    Student student = RestFactory.getInstance().getHttpService().getStudenByStudentId(orderInfoWd.getStudentId());
                                    if(student.getIsReport()){
                                        // The third argument, 0, is passed through as is. On OK,
                                        // the current page is reloaded so the row's new state
                                        // shows.
                                        WdAddNewStudentReportController.showDialog(orderInfoWd, student, 0, new DialogActionHandler<StudentClass>() {
                                            @Override
                                            public void okCallback(StudentClass classroom) { // 刷新列表
                                                loadData(pagination.getCurrentPageIndex());
                                            }
                                        });
                                    } else {
                                        // 弹出框跳转
                                        Action act = new DialogAction("确定");
                                        Action action = Dialogs.create()
                                                .styleClass("cross-platform")
                                                .masthead(null)
                                                .title("提示")
                                                .message("该学生还未建学籍，是否立即建学籍?")
                                                .actions(act,new DialogAction("取消"))
                                                .showConfirm();
                                        // Only the confirm action goes on to the archive view; any
                                        // other choice does nothing.
                                        if(act.equals(action)){
                                            // Switches to the quick-path entry named 意向学员, then
                                            // looks the archive controller up in the registry by
                                            // class name. If it is not registered, the switch
                                            // still happens but no filter is applied.
                                            QuickPath.getInstance().executeQuick("意向学员");
                                            StudentArchivesController controller = (StudentArchivesController) KoalaApplication.controllers.get(StudentArchivesController.class.getName());
                                            if (controller != null) {
                                                // 设置检索学生名称
                                                controller.stduentNameQuery.setText(student.getStudentName());
                                                controller.loadData(0);
                                            }

                                        }
                                    }
                                });
                                // Orders whose state flag is true keep the link visible but
                                // disabled.
                                if(orderInfoWd.getOrderState()){
                                    studyLink.setDisable(true);
                                }
                                box.getChildren().addAll(studyLink);
                                setGraphic(box);
                            }
                        }
                    }
                };
            }
        });
        // First load of page 0, using the default dates.
        loadData(0);
    }

    /**
     * Loads one page using the current filter fields. pageIndex is zero-based, as the pagination
     * control reports it. Empty text fields are sent as they are; an empty date only warns.
     */
    public void loadData(int pageIndex) {
        // Both dates are required. Without them no request is sent and the table keeps its current
        // rows.
        if (startDate.getValue() == null || endDate.getValue() == null) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                    .message("请选择开始日期和结束日期").showWarning();
            return;
        }
        PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);
        // Pager takes the zero-based index with a page size of 30, so the third page becomes
        // Pager(2, 30).
        Pager pager = new Pager(pageIndex, 30);
        Map<String,Object> param = new HashMap<>();
        param.put("pager",pager);
        // Results are limited to the school that is currently launched.
        param.put("schoolUuid", SchoolLauncher.getInstance().getSchool().getUuid());
        param.put("orderWdCode", orderCodeTextField.getText());
        param.put("studentName", studentNameTextField.getText());
        param.put("courseName", courseNameTextField.getText());
        param.put("agentName",agentNameTextField.getText());
        param.put("startDate", startDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(startDate.getValue()));
        // The end date is sent one day later than the one picked; a picked 10th goes out as the
        // 11th. The range in the request therefore ends on the day after the selection.
        param.put("endDate", endDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(endDate.getValue().plusDays(1)));
        ExecutorsUtils.getInstance().execute(new FxTask<MybatisPage<OrderInfoWd>>() {
            @Override
            protected MybatisPage<OrderInfoWd> call() {
                // Runs on the executor rather than in the UI event handler, so the window stays
                // responsive while the query runs.
                MybatisPage<OrderInfoWd> list = httpService.queryOrderInfoWdList(param);
                return list;
            }

            @Override
            protected void finished(MybatisPage<OrderInfoWd> studentPageResult) {
                // The result computes the page count from the page size of 30, and that count is
                // passed to the control together with the total element count.
                pagination.setCurrentPageCount(studentPageResult.getPageCount(pager.getPageSize()), studentPageResult.getTotalElements());
                List<OrderInfoWd> list = studentPageResult.getContent();
                // A null content list empties both collections, so rows from a previous page never
                // stay visible.
                if (list != null) {
                    orderInfoWds.setAll(list);
                    orderInfoWdTable.getItems().setAll(orderInfoWds);
                } else {
                    orderInfoWds.setAll(new ArrayList<OrderInfoWd>());
                    orderInfoWdTable.getItems().setAll(orderInfoWds);
                }

            }
        });
    }


    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // Reloads the same page with the filters and dates as they are currently entered.
        loadData(pagination.getCurrentPageIndex());
    }

    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        // On page 0 the index cannot change, so the page is loaded directly. Otherwise, resetting
        // to 0 triggers the pagination listener, which loads page 0, so only one request is made.
        if (pagination.getCurrentPageIndex() == 0) {
            loadData(0);
        } else {
            pagination.setCurrentPageIndex(0);
        }
    }

}
