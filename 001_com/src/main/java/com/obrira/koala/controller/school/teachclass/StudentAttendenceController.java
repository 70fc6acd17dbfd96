/*
 * Shows a paged table of attendance records for the current school, filtered by user name,
 * attendance number and a creation-time window. initialize sets a one-month default window, binds
 * the table to the courses list and listens to the pagination control. Both page changes and the
 * query button lead into loadData. loadData reads the filter controls, fetches one page of 30 rows
 * in an FxTask run through ExecutorsUtils, and replaces the list contents with the result.
 */
package com.obrira.koala.controller.school.teachclass;

import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.entity.AttendenceNote;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

/**
 * 学生考勤信息
 *
 */
public class StudentAttendenceController implements Initializable {

    @FXML
    private TableView noteTable;

    @FXML
    private CustomPagination pagination;

    @FXML
    private TextField nameTextField;

    @FXML
    private TextField attenctNoTextField;

    @FXML
    private DatePicker startDate;

    @FXML
    private DatePicker endDate;

    /**
     * Backing list of noteTable. finished replaces its contents with setAll, so the binding made
     * in initialize keeps pointing at the same list instance.
     */
    private ObservableList<AttendenceNote> courses = FXCollections.observableArrayList();

    public void initialize(URL location, ResourceBundle resources){
        LocalDate localDate = LocalDate.now();
        // Default window runs from one month before today through today, so the first load covers
        // the last month.
        startDate.setValue(localDate.plusMonths(-1));
        endDate.setValue(localDate);
        noteTable.setItems(courses);
        // Any change of page index, whether from the user or from handleQueryButtonAction, reloads
        // that page with the current filters.
        pagination.currentPageIndexProperty()
                .addListener((ChangeListener)(observable, oldValue, newValue) -> loadData(((Number)newValue).intValue()));

        loadData(0);
    }

    @FXML
    public void handleQueryButtonAction(ActionEvent event){
        // Resetting a non-zero index to 0 fires the listener, which already loads page 0, so
        // calling loadData as well would fetch it twice. loadData is called directly only when the
        // index is already 0 and no change event would fire.
        if(pagination.getCurrentPageIndex() != 0){
            pagination.setCurrentPageIndex(0);
        }else{
            loadData(0);
        }
    }

    public void loadData(int pageIndex){
        // Pagination indices start at 0 while PageRequest pages start at 1, so index 0 requests
        // page 1 and index 4 requests page 5. Each page holds 30 rows.
        PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);
        // Filter values are copied into finals before the task is submitted, so call() works on
        // the values present when the query started.
        final String name = nameTextField.getText();
        final String attenctNo = attenctNoTextField.getText();
        final LocalDate start = startDate.getValue();
        final LocalDate end = endDate.getValue();
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<AttendenceNote>>(){
            protected PageResult<AttendenceNote> call() {
                // Blank or whitespace-only text adds no filter. A non-blank value is sent
                // untrimmed as an exact match.
                if(name != null && name.trim().length() > 0){
                    pageRequest.addFilter("userName", name, "eq");
                }
                if(attenctNo != null && attenctNo.trim().length() > 0){
                    pageRequest.addFilter("attenctNo", attenctNo, "eq");
                }
                // The range covers whole days: start 00:00:00 through end 23:59:59, both
                // inclusive. An empty date picker adds no bound on its side.
                if(start != null){
                    pageRequest.addFilter("createTime", CalendarUtils.DATE_FORMATTER.format(start)+" 00:00:00", "gte");
                }
                if(end != null){
                    pageRequest.addFilter("createTime", CalendarUtils.DATE_FORMATTER.format(end)+" 23:59:59", "lte");
                }
                return httpService.pageAttendenceNote(pageRequest, SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(PageResult<AttendenceNote> attendencePageResult) {
                // Page count is derived from the total using the same page size that was
                // requested.
                pagination.setCurrentPageCount(attendencePageResult.getPageCount(pageRequest.getPageSize()), attendencePageResult.getTotalElements());
                courses.setAll(attendencePageResult.getContent());
            }
        });
    }




}
