/*
 * Lists a school's student course records in a paged table, filtered by attendance, class mode and
 * a date range. The three mode buttons and the query, auto-query and refresh handlers all set
 * state and call loadTotalData. loadTotalData builds a PageRequest from the current control values
 * and runs the fetch as an FxTask through ExecutorsUtils. Its finished step replaces the rows of
 * the studentCourses list that initialize bound to courseTable. The pagination listener reloads
 * whatever page the user moves to, so teachMethod and the filter controls are read fresh on every
 * load.
 */
package com.obrira.koala.controller.school.teachclass;

import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.entity.meta.TeachMethod;
import com.obrira.koala.view.StudentCourse;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.util.Callback;

/**
 *教师点评管理
 */
public class TeacherComments implements Initializable {
    @FXML
    private TableView courseTable;
    @FXML
    private CustomPagination pagination;
    @FXML
    private TableColumn operateComment;
    @FXML
    private TableColumn operateValid;
    @FXML
    private ComboBox<String> attendStatus;
    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;
    @FXML
    private Button teamClass;
    @FXML
    private Button commonClass;
    @FXML
    private Button dayClass;
    //默认是班课
    Integer teachMethod =0;

    /**
     * Attendance choices; loadTotalData compares the selected text with these exact strings, so
     * renaming an entry changes which filter gets sent.
     */
    private ObservableList<String> type =
            FXCollections.observableArrayList("全部", "出勤", "缺勤");

    /**
     * Backing list for courseTable; each load replaces its contents with setAll, so the table
     * updates in place without rebinding.
     */
    private ObservableList<StudentCourse> studentCourses = FXCollections.observableArrayList();

    @FXML
    public void selectTeamClassButtonAction(ActionEvent event) {
        teamClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod =0;
        loadTotalData(0);

    }

    @FXML
    public void selectCommonClassButtonAction(ActionEvent event) {
        commonClass.setStyle("-fx-base: #FFE5B4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod =1;
        loadTotalData(0);
    }

    @FXML
    public void selectDayClassButtonAction(ActionEvent event) {
        dayClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod =2;
        loadTotalData(0);
    }
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        teamClass.setStyle("-fx-base: #FFE5B4;");
        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        startDate.setValue(localDate.plusMonths(-1));

        courseTable.setItems(studentCourses);

        attendStatus.setItems(type);
        attendStatus.getSelectionModel().select(0);

        // Comment cells show the text as a Label with a wrapping tooltip capped at 400 px, so a
        // long comment can be read in full on hover.
        operateComment.setCellFactory(new Callback<TableColumn<StudentCourse, String>, TableCell<StudentCourse, String>>() {
            @Override
            public TableCell<StudentCourse, String> call(TableColumn<StudentCourse, String> param) {
                TableCell<StudentCourse, String> tableCell = new TableCell<StudentCourse, String>() {
                    @Override
                    protected void updateItem(String comment, boolean empty) {
                        super.updateItem(comment, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            // Table cells are reused across rows, so the graphic is cleared first;
                            // otherwise a row with a null comment would keep the previous row's
                            // label.
                            setGraphic(null);
                            if (comment != null) {
                                Label textField = new Label(comment);
                                Tooltip tooltip = new Tooltip();
                                tooltip.setText(comment);
                                tooltip.setWrapText(true);
                                tooltip.setMaxWidth(400);
                                tooltip.setStyle("-fx-background-color:#0984df;");
                                textField.setTooltip(tooltip);
                                setGraphic(textField);
                            }

                        }
                    }
                };
                return tableCell;
            }
        });
        // Turns the Boolean into one of two review labels, one for true and one for false, each
        // with the same tooltip styling; null leaves the cell blank.
        operateValid.setCellFactory(new Callback<TableColumn<StudentCourse, Boolean>, TableCell<StudentCourse, Boolean>>() {
            @Override
            public TableCell<StudentCourse, Boolean> call(TableColumn<StudentCourse, Boolean> param) {
                TableCell<StudentCourse, Boolean> tableCell = new TableCell<StudentCourse, Boolean>() {
                    @Override
                    protected void updateItem(Boolean comment, boolean empty) {
                        super.updateItem(comment, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setGraphic(null);
                            if (comment != null) {
                                String text = comment ? "审核通过" : "审核不通过";
                                Label textField = new Label(text);
                                Tooltip tooltip = new Tooltip();
                                tooltip.setText(text);
                                tooltip.setWrapText(true);
                                tooltip.setMaxWidth(400);
                                tooltip.setStyle("-fx-background-color:#0984df;");
                                textField.setTooltip(tooltip);
                                setGraphic(textField);
                            }

                        }
                    }
                };
                return tableCell;
            }
        });
        // Passes the new page index straight to loadTotalData, which adds 1 to it, with whatever
        // filters the controls hold at that moment.
        pagination.currentPageIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                loadTotalData(newValue.intValue());
            }
        });
        loadTotalData(0);
    }


    public void loadTotalData(int pageIndex) {
        // The pager index is offset by one, so index 0 requests page 1, at 30 rows per page.
        PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<StudentCourse>>() {
            @Override
            protected PageResult<StudentCourse> call() {

                // The first option adds no attendance filter, and neither does a null selection.
                // The second option filters attendence true, and any other text filters it false.
                if (attendStatus.getValue()!=null && !attendStatus.getValue().equals("全部")) {
                    if (attendStatus.getValue().equals("出勤")) {
                        pageRequest.addFilter("attendence", true, "eq");
                    } else {
                        pageRequest.addFilter("attendence", false, "eq");
                    }
                }




                // Example: teachMethod 1 adds courseType HOUR and teachMethod
                // TeachMethod.values()[1]. teachMethod 2 adds only courseType MONTH, so month
                // courses are not split by teach method.
                if (teachMethod == 2) {
                    pageRequest.addFilter("courseType", CourseType.MONTH, "eq");
                } else {
                    pageRequest.addFilter("courseType", CourseType.HOUR, "eq");
                    pageRequest.addFilter("teachMethod", TeachMethod.values()[teachMethod], "eq");
                }
                // Both bounds are inclusive (gte / lte) and are sent as formatted date strings; a
                // cleared picker drops that bound instead of failing.
                if (startDate.getValue() != null) {
                    pageRequest.addFilter("curriculumDate", CalendarUtils.DATE_FORMATTER.format(startDate.getValue()), "gte");
                }
                if (endDate.getValue() != null) {
                    pageRequest.addFilter("curriculumDate", CalendarUtils.DATE_FORMATTER.format(endDate.getValue()), "lte");
                }
                // Scopes every query to the launcher's current school and to records with visiable
                // 0.
                pageRequest.addFilter("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");
                pageRequest.addFilter("visiable", 0, "eq");

                return httpService.pagedStudentCourse(pageRequest);
            }

            @Override
            protected void finished(PageResult<StudentCourse> studentPageResult) {
                // The page count is derived from the total using the same page size of 30 that was
                // requested.
                pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()), studentPageResult.getTotalElements());
                studentCourses.setAll(studentPageResult.getContent());
            }
        });
    }

    @FXML
    public void handleQueryBtnAction(ActionEvent action) {
        // A new query restarts at the first page because the filters may shrink the result.
        loadTotalData(0);
    }

    @FXML
    public void handleAutoQueryAction(ActionEvent event) {
        loadTotalData(0);
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // Refresh keeps the pager's current page and re-fetches it with the current filters.
        loadTotalData(this.pagination.getCurrentPageIndex());
    }
}
