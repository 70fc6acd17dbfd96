/*
 * Lists refund records for students leaving a class in a paged table, filtered by school,
 * creation-date range, student name, student code and deduction method. loadData puts the filters
 * and a 30-row window into a parameter map, fetches that page in a background task and then
 * updates the pagination and the table. Changing the page reloads through a listener on the
 * pagination index; the query button and Enter load page 0, and refresh reloads the current page.
 */
package com.obrira.koala.controller.school.consume;

import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.Pager;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.entity.School;

import java.net.URL;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

public class ExitClassRefundListController implements Initializable {
    //分页控件
    @FXML
    private CustomPagination pagination;
    @FXML
    TextField studentCodeTextField;
    @FXML
    TextField studentNameTextField;
    //退还费用表格
    @FXML
    private TableView<Map<String, Object>> tuitionTable;
    @FXML
    private ComboBox<String> payType;

    //起止日期
    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;

    private ObservableList<Map<String, Object>> tuitions = FXCollections.observableArrayList();
    private ObservableList<String> type = FXCollections.observableArrayList("全部", "预扣费", "课次扣费");

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        LocalDate localDate = LocalDate.now();
        // The range defaults to the last month up to today.
        endDate.setValue(localDate);
        startDate.setValue(localDate.plusMonths(-1));

        tuitionTable.setItems(tuitions);
        //缴费方式下拉框
        payType.setItems(type);
        pagination.currentPageIndexProperty().addListener(new ChangeListener<Number>() {
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                loadData(newValue.intValue());
            }
        });
        loadData(0);
    }

    public void loadData(int pageIndex) {
        Map<String, Object> params = new HashMap<String, Object>();
        Pager pager = new Pager();
        // The Pager keeps a one-based page number; here it is only read back later for its page
        // size.
        pager.setPageOffset(pageIndex + 1);
        // Rows are picked by index, 30 per page: page index 2 gives firstIndex 60 and lastIndex
        // 90.
        int firstIndex = pageIndex * 30;
        params.put("firstIndex", firstIndex);
        params.put("lastIndex", firstIndex + 30);
        School school = SchoolLauncher.getInstance().getSchool();
        // With no current school the schoolId key is left out of the request.
        if (null != school) {
            params.put("schoolId", school.getSchoolId());
        }
        //设置起止时间
        if (startDate.getValue() != null) {
            // An empty date picker leaves out that bound.
            params.put("createTimeStr", CalendarUtils.DATE_FORMATTER.format(startDate.getValue()));
        }
        if (endDate.getValue() != null) {
            params.put("createTimeEnd", CalendarUtils.DATE_FORMATTER.format(endDate.getValue()));
        }
        //设置学员条件
        params.put("studentName", studentNameTextField.getText());
        params.put("studentCode", studentCodeTextField.getText());
        //设置缴费方式
        int type = payType.getSelectionModel().getSelectedIndex();
        if (type > 0) {
            params.put("deductMethod", type);
        }

        ExecutorsUtils.getInstance().execute(new FxTask<MybatisPage<Map<String, Object>>>() {
            @Override
            protected MybatisPage<Map<String, Object>> call() {
                // The task runs on the map built above, so filter edits made after this call do
                // not change this request.
                MybatisPage<Map<String, Object>> list = httpService.pageExitClassRefundList(params);
                return list;
            }

            @Override
            protected void finished(MybatisPage<Map<String, Object>> pageResult) {
                // The page count comes from the total and the Pager's page size, and setAll then
                // swaps the table's rows for this page's rows.
                pagination.setCurrentPageCount(pageResult.getPageCount(pager.getPageSize()), pageResult.getTotalElements());
                List<Map<String, Object>> list = pageResult.getContent();
                tuitions.setAll(list);
            }
        });
    }

    /**
     * 刷新事件
     */
    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // Reloads the page now shown with the current filters.
        loadData(pagination.getCurrentPageIndex());
    }

    /**
     * 鼠标事件
     */
    @FXML
    public void handleMouseAction(MouseEvent event) {
        if (event.getButton() == MouseButton.SECONDARY) {
        }
    }

    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        loadData(0);
    }

    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        // Enter in a search field runs the query from the first page; other keys are ignored.
        if (event.getCode() == KeyCode.ENTER) {
            loadData(0);
        }
    }
}
