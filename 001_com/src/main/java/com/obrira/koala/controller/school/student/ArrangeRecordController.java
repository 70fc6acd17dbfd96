/*
 * Shows a paged, filterable table of rows from pagesByArrangeRecord for the current school, one
 * map per row. initialize sets a one-month date window, binds the table to arrangeRecords, makes
 * every page change reload, installs the per-row link cell and loads page 0. loadData copies the
 * filter controls into a parameter map, fetches one page in an FxTask and, in finished, updates
 * the page count and replaces the rows. Each row's link opens ArrangeRecordDetailController for
 * that row's reportId.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.Pager;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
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
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class ArrangeRecordController implements Initializable {
    @FXML
    private CustomPagination pagination;
    @FXML
    TextField studentCodeTextField;
    @FXML
    TextField studentNameTextField;
    @FXML
    TextField classNameTextField;
    @FXML
    private TableView<Map<String,Object>> arrangeRecordTable;
    @FXML
    private TableColumn operateColumn;
    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;
    /**
     * Backing list shared by the table and the link cells; cells look up their row's other fields
     * here, so it must hold the rows currently shown.
     */
    private ObservableList<Map<String,Object>> arrangeRecords= FXCollections.observableArrayList();
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Default window ends today and starts one calendar month earlier; plusMonths clamps the
        // day, so the 31st maps to the last day of a shorter month.
        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        startDate.setValue(localDate.plusMonths(-1));
        arrangeRecordTable.setItems(arrangeRecords);
        // A change of the current page index reloads that page; setting the same index again fires
        // no change.
        pagination.currentPageIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                loadData(newValue.intValue());
            }
        });
        // The cell item is the row's reportId as a Double; the link also needs courseType and
        // studentName, so the cell finds the matching map in arrangeRecords.
        operateColumn.setCellFactory(new Callback<TableColumn<Map<String,Object>, Double>, TableCell<Map<String,Object>, Double>>() {
            @Override
            public TableCell<Map<String,Object>, Double> call(TableColumn<Map<String,Object>, Double> param) {
                final TableCell<Map<String,Object>, Double> tableCell = new TableCell<Map<String,Object>, Double>() {
                    @Override
                    protected void updateItem(Double reportId, boolean empty) {
                        super.updateItem(reportId, empty);
                        // Cells are reused across rows, so an empty cell must clear any link left
                        // from a previous row.
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else  {
                            // Cleared first so a non-empty row with a null reportId shows no stale
                            // link.
                            setGraphic(null);
                            if (reportId != null) {
                                HBox box = new HBox();
                                box.setSpacing(10);
                                box.setPadding(new Insets(0, 8, 0, 8));
                                box.setAlignment(Pos.CENTER);
                                // Values are compared through toString and parseDouble, so an
                                // Integer 12 and a Double 12.0 both match reportId 12.0; if no row
                                // matches, get() throws NoSuchElementException.
                                Double courseType = Double.parseDouble(arrangeRecords.stream()
                                        .filter(arrangeRecord -> Double.parseDouble(arrangeRecord.get("reportId").toString()) == reportId.doubleValue())
                                        .findFirst().get().get("courseType").toString());
                                String studentName = arrangeRecords.stream()
                                        .filter(arrangeRecord -> Double.parseDouble(arrangeRecord.get("reportId").toString()) == reportId.doubleValue())
                                        .findFirst().get().get("studentName").toString();
                                Hyperlink studyLink = new Hyperlink("排课详情");
                                KoalaApplication.floatShowTooptip(studyLink);
                                studyLink.setOnAction(event ->{
                                    // The Double id is truncated by intValue, e.g. 12.0 becomes
                                    // 12, before the detail dialog opens.
                                    ArrangeRecordDetailController.showDialog(reportId.intValue(),courseType.intValue(),studentName);
                                });
                                box.getChildren().addAll(studyLink);
                                setGraphic(box);
                            }
                        }
                    }
                };
                return tableCell;
            }
        });
        loadData(0);
    }

    /**
     * pageIndex is zero-based from the pagination control; the pager gets it one-based, e.g. index
     * 2 becomes offset 3.
     */
    public void loadData(int pageIndex){
        final Map<String, Object> params = new HashMap<>();
        final Pager pager = new Pager();
        pager.setPageOffset(pageIndex+1);
        // Page 0 starts at 0, page 1 at 30, page 2 at 60.
        final int firstIndex = pageIndex * 30;
        // lastIndex is the constant 30 on every page, the same stride used for firstIndex.
        params.put("firstIndex", firstIndex);
        params.put("lastIndex", 30);
        School school = SchoolLauncher.getInstance().getSchool();
        // Without a current school, no schoolId filter is sent.
        if (null != school) {
            params.put("schoolId", school.getSchoolId());
        }
        // Each date bound is sent as a formatted string only when picked; a cleared picker leaves
        // that bound out.
        if(startDate.getValue()!=null){
            params.put("createTimeStr", CalendarUtils.DATE_FORMATTER.format(startDate.getValue()));
        }
        if(endDate.getValue()!=null){
            params.put("createTimeEnd", CalendarUtils.DATE_FORMATTER.format(endDate.getValue()));
        }
        // Text fields are sent as typed, untrimmed, empty strings included.
        params.put("studentName", studentNameTextField.getText());
        params.put("className", classNameTextField.getText());
        params.put("studentCode", studentCodeTextField.getText());
        // Every parameter was read from the controls above, so call works only on the captured
        // map.
        ExecutorsUtils.getInstance().execute(new FxTask<MybatisPage<Map<String,Object>>>() {
            @Override
            protected MybatisPage<Map<String,Object>> call() {
                MybatisPage<Map<String,Object>> list = httpService.pagesByArrangeRecord(params);
                return list;
            }

            @Override
            protected void finished(MybatisPage<Map<String,Object>> pageResult) {
                // The page count comes from the pager's page size, not from the 30 used in the
                // query.
                pagination.setCurrentPageCount(pageResult.getPageCount(pager.getPageSize()), pageResult.getTotalElements());
                List<Map<String,Object>> list = pageResult.getContent();
                // setAll replaces the rows in one change, so the link cells re-render against the
                // new list.
                arrangeRecords.setAll(list);
            }
        });
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // Reloads the page now shown with the current filters.
        loadData(pagination.getCurrentPageIndex());
    }

    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        loadData(0);
    }

    @FXML
    public void handleQueryKeyAction(javafx.scene.input.KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            loadData(0);
        }
    }
}
