/*
 * Lists the logged-in teacher's student course records that still need a comment, filtered by the
 * teach-method toggle and a date range, 30 per page. Every filter change, page change, refresh or
 * dialog confirmation calls loadTotalData, which builds a parameter map and runs the query on a
 * background FxTask. The task's finished callback replaces the shared studentCourses list, which
 * the table displays. A sequence counter makes sure only the newest request updates the table.
 * Each row has a link that opens a single-comment dialog, and a batch button opens one dialog for
 * all checked rows.
 */
package com.obrira.koala.controller.school.consume;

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
import com.obrira.koala.view.StudentCourse;

import java.net.URL;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.controlsfx.dialog.Dialogs;

/**
 * 学生点评
 * 
 */
public class CommonTeacherConfirmConsumesController implements Initializable {

    @FXML
    private TableView  courseTable;
    @FXML
    private CustomPagination pagination;
    @FXML
    private TableColumn operateColumn;
    @FXML
    private TableColumn checkBoxColumn;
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
    private CheckBox checkAll;

    /**
     * Set only by the three toggle handlers: 0, 1 or 2. The value 2 takes the query branch that
     * asks for mccId "is NOT NULL". Any other value asks for "is NULL". The value is sent as a
     * string.
     */
    private Integer teachMethod = 0;

    /**
     * The table's item list. The operate-cell factory, the select-all handler and
     * getSelectedStudentCourses all read this same list, so it must always hold the page being
     * shown.
     */
    private ObservableList<StudentCourse> studentCourses = FXCollections.observableArrayList();

    /**
     * Incremented on each load and captured by its task, so a response that arrives after a newer
     * request is dropped. Example: page 0 is requested with seq 1, then page 1 with seq 2. If the
     * seq-1 response arrives last, it finds loadSeq is 2 and is ignored.
     */
    private int loadSeq = 0;

    /**
     * Highlights this button, greys the other two, and reloads from the first page, because the
     * old page index may not exist under the new filter.
     */
    @FXML
    public void selectTeamClassButtonAction(ActionEvent event) {
        teamClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod = 0;
        loadTotalData(0);
        checkAll.setSelected(false);
    }

    @FXML
    public void selectCommonClassButtonAction(ActionEvent event) {
        commonClass.setStyle("-fx-base: #FFE5B4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod = 1;
        loadTotalData(0);
        checkAll.setSelected(false);
    }

    @FXML
    public void selectDayClassButtonAction(ActionEvent event) {
        dayClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod = 2;
        loadTotalData(0);
        checkAll.setSelected(false);
    }

    /**
     * The toggles are grouped so that only one stays selected. Team class is preselected to match
     * teachMethod's initial value of 0. The date range defaults to the month up to today.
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
        // The items are bound before the first load, so results written into studentCourses appear
        // in the table.
        courseTable.setItems(studentCourses);
        // Any change of the pagination index loads that page. The zero-based index is passed
        // through unchanged.
        pagination.currentPageIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                loadTotalData(newValue.intValue());
            }
        });
        checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));

        // The operate column's cell value is the row's sccId. Each non-empty cell gets a centred
        // link that opens the comment dialog for that row.
        operateColumn.setCellFactory(new Callback<TableColumn<StudentCourse, Integer>, TableCell<StudentCourse, Integer>>() {
            @Override
            public TableCell<StudentCourse, Integer> call(TableColumn<StudentCourse, Integer> param) {
                TableCell<StudentCourse, Integer> tableCell = new TableCell<StudentCourse, Integer>() {
                    @Override
                    protected void updateItem(final Integer sccId, boolean empty) {
                        super.updateItem(sccId, empty);
                        // Reused cells must drop their old link when they become empty or have no
                        // id.
                        if (empty || sccId == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            if (sccId != null) {
                                // Looks up the row's full record in studentCourses by sccId. This
                                // works because the table's items are that same list. If no record
                                // matches, get() throws.
                                final StudentCourse studentCourse = studentCourses.stream().filter(course -> course.getSccId() == sccId.intValue())
                                        .findFirst().get();
                                HBox box = null;

                                Hyperlink deleteLink = new Hyperlink("发评语");
                                KoalaApplication.floatShowTooptip(deleteLink);
                                // After the dialog's OK, the current page is reloaded rather than
                                // page 0, so the user stays where they were.
                                deleteLink.setOnAction(event -> {
                                    WriteCommmitController.showDialog(studentCourse, new DialogActionHandler() {
                                        @Override
                                        public void okCallback(Object o) {
                                            loadTotalData(pagination.getCurrentPageIndex());
                                        }
                                    });
                                });
                                box = new HBox(10, deleteLink);
                                box.setAlignment(Pos.CENTER);
                                box.setPadding(new Insets(0, 8, 0, 8));
                                setGraphic(box);

                            }
                        }
                    }
                };
                return tableCell;
            }
        });

        loadTotalData(0);
    }

    /**
     * pageIndex is zero-based. The page is requested 30 rows at a time. PageRequest gets pageIndex
     * + 1 and is used here only for its page size when computing the page count. Pager gets the
     * raw index. Example: pageIndex 2 gives PageRequest(3, 30) and Pager(2, 30). The check-all box
     * is reset because the rows it applied to are about to change.
     */
    public void loadTotalData(int pageIndex) {
        checkAll.setSelected(false);
        // Taken before the task starts, so this load's callback can tell whether a newer load has
        // begun since.
        final int seq = ++loadSeq;
        PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);
        // Teach methods 0 and 1 ask for rows whose comment and mccId are both "is NULL". The two
        // branches are exclusive, so each call starts exactly one task.
        if (teachMethod != 2) {
            Map<String, Object> param = new HashMap<>();
            param.put("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId());
            param.put("shenheId", SchoolLauncher.getInstance().getTeacher().getTeacherId());
            param.put("teachMethod", teachMethod.toString());
            // An empty date picker sends no bound for that end of the range.
            param.put("startDate", startDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(startDate.getValue()));
            param.put("endDate", endDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(endDate.getValue()));
            param.put("comment", "is NULL");
            param.put("mccId", "is NULL");
            Pager pager = new Pager(pageIndex, 30);
            param.put("pager", pager);

            // call() runs the query on the shared executor. finished() receives the page and
            // updates the pagination and the list.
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
                    // 30.
                    pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()), studentPageResult.getTotalElements());
                    List<StudentCourse> list = studentPageResult.getContent();
                    // A null or empty page clears the list, so no rows from the previous page stay
                    // visible.
                    if (null != list && list.size() > 0) {
                        studentCourses.setAll(list);
                    } else {
                        courseTable.getItems().clear();
                        studentCourses.clear();
                    }
                }
            });
        }
        // Teach method 2 sends the same filters, except mccId is "is NOT NULL".
        if (teachMethod == 2) {
            Map<String, Object> param = new HashMap<>();
            param.put("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId());
            param.put("shenheId", SchoolLauncher.getInstance().getTeacher().getTeacherId());
            param.put("startDate", startDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(startDate.getValue()));
            param.put("endDate", endDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(endDate.getValue()));
            param.put("comment", "is NULL");
            param.put("mccId", "is NOT NULL");
            param.put("teachMethod", teachMethod.toString());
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
    }

    @FXML
    public void handleSearchBtnAction(ActionEvent action) {
        // An end date later than today is rejected. An empty date picker passes this check and
        // sends no bound for that end of the range.
        if (endDate.getValue() != null && endDate.getValue().isAfter(LocalDate.now())) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("结束日期必须小于等于当前时间！")
                    .showWarning();
            return;
        }
        // A new search starts at the first page, since the filters may change the number of pages.
        loadTotalData(0);
    }

    /**
     * Works on the rows checked on the current page only. With none checked, a warning is shown
     * and no dialog opens. After OK, the current page is reloaded.
     */
    @FXML
    public void handleBatchConfirmBtnAction(ActionEvent action) {
        List<StudentCourse> studentCourses = getSelectedStudentCourses();
        if(studentCourses.size() > 0) {
            BatchWriteCommmitController.showDialog(studentCourses, new DialogActionHandler() {
                @Override
                public void okCallback(Object o) {
                    loadTotalData(pagination.getCurrentPageIndex());
                }
            });
        }else {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择要发送评语的学员课时信息").showWarning();
        }
       
    }

    /**
     * Copies the check-all box's state onto every row of the current page. Rows on other pages are
     * not loaded, so they are not affected.
     */
    @FXML
    public void handleCheckAction(ActionEvent event) {
        boolean checked = ((CheckBox) event.getTarget()).isSelected();
        for (StudentCourse course : studentCourses) {
            course.setChecked(checked);
        }
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        loadTotalData(pagination.getCurrentPageIndex());
    }

    /**
     * Returns the rows of the current page whose checked flag is true, in table order.
     */
    public List<StudentCourse> getSelectedStudentCourses() {
        return studentCourses.stream().filter(StudentCourse::getChecked).collect(Collectors.toList());
    }

    /**
     * Loads TeacherConfirmConsumes.fxml from this class's package and shows it modally. Any
     * loading error is printed and swallowed, so the caller gets no exception.
     */
    public static void showDialog() {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(CommonTeacherConfirmConsumesController.class.getResource("TeacherConfirmConsumes.fxml"));
            BorderPane vBox = fxmlLoader.load();
            CommonTeacherConfirmConsumesController controller = fxmlLoader.getController();
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
