/*
 * Lists teacher comments for a school in a paged table, with three mutually exclusive mode
 * toggles, a date range and name filters. loadTotalData clears the shared studentCourses list and
 * then takes one of two paths chosen by teachMethod. Modes 0 and 1 send a PageRequest of filters
 * to pagedStudentCourse, and mode 2 sends a parameter map to pagedStudentCourseForNormal. Both
 * paths fetch as an FxTask through ExecutorsUtils, then refill studentCourses and the pagination
 * in finished. The toggle handlers, query handlers and pagination listener all funnel into
 * loadTotalData, which reads the control values at load time.
 */
package com.obrira.koala.controller.school.teachclass;

import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.Pager;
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
 * 教师点评管理
 */
public class TeacherCommentsController implements Initializable {
    @FXML
    private TableView courseTable;
    @FXML
    private CustomPagination pagination;
    @FXML
    private TableColumn operateComment;
    @FXML
    private TableColumn operateValid;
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
    @FXML
    private TextField className;
    @FXML
    private TextField studentName;
    @FXML
    private TextField teacherName;
    //默认是班课
    Integer teachMethod = 0;

    /**
     * Shared row list; both query paths refill it and set it back on courseTable.
     */
    private ObservableList<StudentCourse> studentCourses = FXCollections.observableArrayList();

    @FXML
    public void selectDayClassButtonAction(ActionEvent event) {
        dayClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod = 2;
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
    public void selectTeamClassButtonAction(ActionEvent event) {
        teamClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod = 0;
        loadTotalData(0);

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The ToggleGroup keeps only one mode pressed, and teamClass starts selected to agree with
        // the default teachMethod 0. The styles set in the handlers are separate from this
        // selection state.
        ToggleGroup toggleGroup = new ToggleGroup();
        teamClass.setToggleGroup(toggleGroup);
        teamClass.setSelected(true);
        commonClass.setToggleGroup(toggleGroup);
        dayClass.setToggleGroup(toggleGroup);

        // The default window runs from one month before today up to today; both ends are sent, so
        // the first load is already limited by date.
        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        startDate.setValue(localDate.plusMonths(-1));

        courseTable.setItems(studentCourses);
        // Only the comment column gets a custom factory here. Its text goes into a Label whose
        // tooltip wraps at 400 px with a 12px font.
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
                            // Cells are reused while scrolling, so the else branch must clear the
                            // graphic; otherwise a row without a comment would show the previous
                            // row's label.
                            if (comment != null) {
                                Label textField = new Label(comment);
                                Tooltip tooltip = new Tooltip();
                                tooltip.setText(comment);
                                tooltip.setWrapText(true);
                                tooltip.setMaxWidth(400);
                                tooltip.setStyle("-fx-background-color:#0984df;-fx-font-size:12px");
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

        // Each page change reloads that page using the current mode and filters.
        pagination.currentPageIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                loadTotalData(newValue.intValue());
            }
        });
        loadTotalData(0);
    }


    public void loadTotalData(int pageIndex) {
        // Pager index 0 becomes page 1 of 30 rows. In daily mode this request is not sent to the
        // service, but finished still reads its page size.
        PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);
        // Rows are cleared before the fetch starts, so the table is empty while it waits, and it
        // stays empty if a daily query returns nothing.
        studentCourses.clear();
        courseTable.getItems().clear();

        // The two branches are exclusive: modes 0 and 1 go through PageRequest filters, and mode 2
        // goes through the param map below.
        if(teachMethod != 2) {
            //加载班课评论数据
            ExecutorsUtils.getInstance().execute(new FxTask<PageResult<StudentCourse>>() {
                @Override
                protected PageResult<StudentCourse> call() {




                    // Blank or whitespace-only text adds no filter. The trim is used only for that
                    // check, so the untrimmed text is sent as a contains match; for example, " ab"
                    // keeps its leading space.
                    if(TeacherCommentsController.this.teacherName.getText()!=null&&TeacherCommentsController.this.teacherName.getText().trim().length()>0) {
                        pageRequest.addFilter("teacherName",TeacherCommentsController.this.teacherName.getText(), "contains");
                    }
                    if(TeacherCommentsController.this.studentName.getText()!=null&&TeacherCommentsController.this.studentName.getText().trim().length()>0) {
                        pageRequest.addFilter("studentName",TeacherCommentsController.this.studentName.getText(),"contains");
                    }
                    if(TeacherCommentsController.this.className.getText()!=null&&TeacherCommentsController.this.className.getText().trim().length()>0) {
                        pageRequest.addFilter("className",TeacherCommentsController.this.className.getText(),"contains");
                    }
                    // Team and regular modes list only hour-type courses; for example, teachMethod
                    // 1 filters on TeachMethod.values()[1].
                    pageRequest.addFilter("courseType", CourseType.HOUR, "eq");
                    pageRequest.addFilter("teachMethod", TeachMethod.values()[teachMethod], "eq");
                    if (startDate.getValue() != null) {
                        pageRequest.addFilter("curriculumDate", CalendarUtils.DATE_FORMATTER.format(startDate.getValue()), "gte");
                    }
                    if (endDate.getValue() != null) {
                        pageRequest.addFilter("curriculumDate", CalendarUtils.DATE_FORMATTER.format(endDate.getValue()), "lte");
                    }
                    pageRequest.addFilter("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");
                    pageRequest.addFilter("visiable", 0, "eq");
                    // Excludes rows whose comment equals the empty string, on top of the school
                    // and visiable 0 scope above.
                    pageRequest.addFilter("comment", "", "neq");
                    return httpService.pagedStudentCourse(pageRequest);
                }

                @Override
                protected void finished(PageResult<StudentCourse> studentPageResult) {
                    // setAll refills the list that was cleared at the start, and setItems rebinds
                    // that same list to the table.
                    pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()), studentPageResult.getTotalElements());
                    studentCourses.setAll(studentPageResult.getContent());
                    System.out.println(studentCourses);
                    courseTable.setItems(studentCourses);
                }
            });
        }
        //日常点评显示
        if(teachMethod == 2) {
            //加载日常评论数据
            Map<String, Object> param = new HashMap<>();
            // The daily query gets only the school, the date range, the two "is NOT NULL" strings
            // and the page. These string values are passed exactly as written.
            param.put("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId());

            // A cleared picker stores a null value under its key rather than leaving the key out.
            param.put("startDate", startDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(startDate.getValue()));
            param.put("endDate", endDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(endDate.getValue()));
            param.put("comment", "is NOT NULL");
            param.put("mccId", "is NOT NULL");
            // Pager gets the raw page index with 30 rows, without the one-based offset used for
            // PageRequest.
            param.put("pager", new Pager(pageIndex, 30));
            pageRequest.addFilter("comment", "", "neq");

            ExecutorsUtils.getInstance().execute(new FxTask<MybatisPage<StudentCourse>>() {

                @Override
                protected MybatisPage<StudentCourse> call() {
                    MybatisPage<StudentCourse> list = httpService.pagedStudentCourseForNormal(param);
                    return list;
                }

                @Override
                protected void finished(MybatisPage<StudentCourse> studentPageResult) {

                    // The page count comes from the MybatisPage total and pageRequest's size of
                    // 30, which matches the Pager size.
                    pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()), studentPageResult.getTotalElements());
                    List<StudentCourse> list = studentPageResult.getContent();
                    // Rows are replaced only when the page has content; a null or empty list
                    // leaves the list as loadTotalData cleared it.
                    if (null != list && list.size() > 0) {
                        studentCourses.setAll(list);
                        courseTable.setItems(studentCourses);

                    }
                }
            });
        }
    }

    @FXML
    public void handleQueryBtnAction(ActionEvent action) {
        // A new query restarts at the first page because changed filters can shrink the result.
        loadTotalData(0);
    }

    @FXML
    public void handleAutoQueryAction(ActionEvent event) {
        // Behaves the same as the query button, reloading page 0 with the current filters.
        loadTotalData(0);
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // Refresh re-fetches the pager's current page with the current mode and filters.
        loadTotalData(this.pagination.getCurrentPageIndex());
    }
}
