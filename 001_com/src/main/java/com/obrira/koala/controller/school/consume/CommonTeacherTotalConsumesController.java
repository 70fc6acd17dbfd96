/*
 * Lists course records from the logged-in teacher's students that already have a comment, filtered
 * by the teach-method toggle, a date range and an optional student name, 30 per page. Toggle,
 * query, refresh and page changes all call loadTotalData. It builds the filter map and runs the
 * query on a background FxTask, whose finished callback fills the shared studentCourses list shown
 * in the table. A sequence counter discards responses from requests that a newer one has replaced.
 * The comment column shows each comment as a label, with the full text in a wrapping tooltip.
 */
package com.obrira.koala.controller.school.consume;

import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.PageRequest;
import com.obrira.core.page.Pager;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.view.StudentCourse;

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
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.util.Callback;

/**
 * 学生点评
 * 
 */
public class CommonTeacherTotalConsumesController implements Initializable {

    @FXML
    private TableView  courseTable;

    @FXML
    private CustomPagination pagination;
    /**
     * Its cell value is the row's comment text. It is shown through the custom cell factory set in
     * initialize.
     */
    @FXML
    private TableColumn operateComment;
    @FXML
    private TextField studentName;

    @FXML
    private DatePicker startDate;

    @FXML
    private DatePicker endDate;

    @FXML
    private ToggleButton teamClass;

    @FXML
    private ToggleButton commonClass;

    @FXML
    private ToggleButton dayClass;

    /**
     * Set only by the toggle handlers to 0, 1 or 2. The value 2 switches the query to rows whose
     * mccId is "is NOT NULL".
     */
    Integer teachMethod = 0;

    private ObservableList<StudentCourse> studentCourses = FXCollections.observableArrayList();

    /**
     * Each load takes the next value, and a finished callback applies its page only if its value
     * is still the latest, so a slow older response cannot overwrite a newer one.
     */
    private int loadSeq = 0;

    /**
     * Highlights the chosen button, greys the other two and reloads from page 0 with the new teach
     * method.
     */
    @FXML
    public void selectTeamClassButtonAction(ActionEvent event) {
        teamClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod = 0;
        loadTotalData(0);
    }

    @FXML
    public void selectCommonClassButtonAction(ActionEvent event) {
        commonClass.setStyle("-fx-base: #FFE5B4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod = 1;
        loadTotalData(0);
    }

    @FXML
    public void selectDayClassButtonAction(ActionEvent event) {
        dayClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod = 2;
        loadTotalData(0);
    }

    /**
     * Defaults match the fields: team class is selected to agree with teachMethod 0, and the range
     * runs from one month ago to today. The list is bound to the table before the first load fills
     * it.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        ToggleGroup toggleGroup = new ToggleGroup();
        teamClass.setToggleGroup(toggleGroup);
        teamClass.setSelected(true);
        commonClass.setToggleGroup(toggleGroup);
        dayClass.setToggleGroup(toggleGroup);
        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        startDate.setValue(localDate.plusMonths(-1));
        courseTable.setItems(studentCourses);
        // Non-empty cells with a comment show it in a label. Its tooltip wraps at 400 pixels, so
        // the whole comment can be read there. A null comment or an empty row clears the graphic,
        // so reused cells don't keep old text.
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
                            if (comment != null) {

                                Label textField = new Label(comment);
                                Tooltip tooltip = new Tooltip();
                                tooltip.setText(comment);
                                tooltip.setWrapText(true);
                                tooltip.setMaxWidth(400);
                                tooltip.setStyle("-fx-background-color:#0984df;");

                                textField.setTooltip(tooltip);
                                setGraphic(textField);

                            } else {
                                setGraphic(null);
                            }
                        }
                    }
                };
                return tableCell;
            }
        });
        // Any change of the pagination index reloads that zero-based page.
        pagination.currentPageIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                loadTotalData(newValue.intValue());
            }
        });
        loadTotalData(0);
    }

    /**
     * pageIndex is zero-based. The page size is 30. PageRequest gets pageIndex + 1 and is used
     * only for its page size, while Pager gets the raw index. Example: pageIndex 0 gives
     * PageRequest(1, 30) and Pager(0, 30).
     */
    public void loadTotalData(int pageIndex) {
        final int seq = ++loadSeq;
        PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);
        // An empty date picker sends no bound for that end of the range.
        if (teachMethod != 2) {
            Map<String, Object> param = new HashMap<>();
            param.put("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId());
            param.put("shenheId", SchoolLauncher.getInstance().getTeacher().getTeacherId());
            param.put("teachMethod", teachMethod.toString());
            param.put("startDate", startDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(startDate.getValue()));
            param.put("endDate", endDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(endDate.getValue()));
            // Teach methods 0 and 1 ask for commented rows whose mccId is "is NULL".
            param.put("comment", "is NOT NULL");
            param.put("mccId", "is NULL");
            Pager pager = new Pager(pageIndex, 30);
            param.put("pager", pager);
            // The name is sent only when it has a non-blank character. It is sent as typed,
            // without trimming. A field holding only spaces adds no name filter.
            if (studentName.getText() != null && studentName.getText().trim().length() > 0) {
                param.put("studentName", studentName.getText());
            }
            ExecutorsUtils.getInstance().execute(new FxTask<MybatisPage<StudentCourse>>() {
                @Override
                protected MybatisPage<StudentCourse> call() {
                    MybatisPage<StudentCourse> list = httpService.pagedStudentCourseForNormal(param);
                    return list;
                }

                @Override
                protected void finished(MybatisPage<StudentCourse> studentPageResult) {
                    if (seq != loadSeq) {
                        return;
                    }
                    // The page count is derived from the total element count and the page size of
                    // 30. A null or empty page clears the list instead of leaving old rows.
                    pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()), studentPageResult.getTotalElements());
                    List<StudentCourse> list = studentPageResult.getContent();
                    if (null != list && list.size() > 0) {
                        studentCourses.setAll(list);
                    } else {
                        courseTable.getItems().clear();
                        studentCourses.clear();
                    }
                }
            });
        }
        // Teach method 2 sends the same filters, except mccId is "is NOT NULL". Exactly one of the
        // two branches runs for any teachMethod.
        if (teachMethod == 2) {
            Map<String, Object> param = new HashMap<>();
            if (studentName.getText() != null && studentName.getText().trim().length() > 0) {
                param.put("studentName", studentName.getText());
            }
            param.put("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId());
            param.put("shenheId", SchoolLauncher.getInstance().getTeacher().getTeacherId());
            param.put("startDate", startDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(startDate.getValue()));
            param.put("endDate", endDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(endDate.getValue()));
            param.put("comment", "is NOT NULL");
            param.put("mccId", "is NOT NULL");
            Pager pager = new Pager(pageIndex, 30);
            param.put("pager", pager);
            ExecutorsUtils.getInstance().execute(new FxTask<MybatisPage<StudentCourse>>() {
                @Override
                protected MybatisPage<StudentCourse> call() {
                    MybatisPage<StudentCourse> list = httpService.pagedStudentCourseForNormal(param);
                    return list;
                }

                @Override
                protected void finished(MybatisPage<StudentCourse> studentPageResult) {
                    if (seq != loadSeq) {
                        return;
                    }
                    // The list is cleared before the new page is applied. For an empty result this
                    // leaves the table empty, the same end state as the other branch.
                    courseTable.getItems().clear();
                    studentCourses.clear();
                    pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()), studentPageResult.getTotalElements());
                    List<StudentCourse> list = studentPageResult.getContent();
                    if (null != list && list.size() > 0) {
                        studentCourses.setAll(list);
                    }
                }
            });
        }
    }

    /**
     * Both query handlers restart at page 0, because a new name or date filter can change the
     * number of pages.
     */
    @FXML
    public void handleQueryBtnAction(ActionEvent action) {
        loadTotalData(0);
    }

    @FXML
    public void handleAutoQueryAction(ActionEvent event){
        loadTotalData(0);
    }

    /**
     * Reloads the page now shown, keeping the current filters.
     */
    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        loadTotalData(pagination.getCurrentPageIndex());
    }
}
