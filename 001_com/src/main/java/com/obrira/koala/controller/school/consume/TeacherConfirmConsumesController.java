/*
 * Drives a JavaFX screen where a teacher lists student course sessions, filters them by name,
 * class, date range, status and teaching method, and confirms attendance one row at a time or in
 * bulk. Startup, page changes, searches, refreshes, method toggles and dialog OK callbacks all
 * call loadTotalData. It reads the controls on the FX thread, builds a query map in a background
 * task, and replaces the contents of the shared studentCourses list that backs the table. A
 * sequence counter drops results from loads that a newer load has overtaken. The per-row confirm
 * link, select-all and the batch checks rest on nearly the same rule: the row is unconfirmed, has
 * ended, is consumed, and belongs to the logged-in user.
 */
package com.obrira.koala.controller.school.consume;

import com.obrira.core.page.MybatisPage;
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
import java.time.Period;
import java.util.Date;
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
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.controlsfx.dialog.Dialogs;

public class TeacherConfirmConsumesController implements Initializable {

    @FXML
    private TextField className;
    @FXML
    private TextField studentName;
    @FXML
    private TableView courseTable;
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
    private ComboBox<String> operateStatus;
    @FXML
    private CheckBox checkAll;

    /**
     * Set by the three toggle handlers: 0 for team class (the preselected toggle), 1 for common
     * class, 2 for day class. It is read inside the background call(), where it becomes a query
     * filter and picks courseType.
     */
    Integer teachMethod = 0;
    /**
     * Backing list of the table, bound once in initialize. Each accepted load replaces its
     * contents in place, and the operate cell, select-all and batch selection all search this same
     * list.
     */
    private ObservableList<StudentCourse> studentCourses = FXCollections.observableArrayList();
    /**
     * Status filter options. loadTotalData compares the chosen value against these exact strings,
     * so changing a label here also means changing the matching branch there.
     */
    private ObservableList<String> type = FXCollections.<String>observableArrayList("全部", "确认", "出勤，待家长审核", "出勤，待主任复核", "旷课，待主任复核", "请假，待主任复核");
    /**
     * Raised by one on every load. A load's finished() applies its result only if its own number
     * is still the latest.
     */
    private int loadSeq = 0;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The toggle group keeps only one teaching-method button selected. Team class is
        // preselected to agree with the initial teachMethod of 0.
        ToggleGroup toggleGroup = new ToggleGroup();
        teamClass.setToggleGroup(toggleGroup);
        teamClass.setSelected(true);
        commonClass.setToggleGroup(toggleGroup);
        dayClass.setToggleGroup(toggleGroup);

        LocalDate localDate = LocalDate.now();
        // Default range runs from one month before today to today. This span passes the search
        // check, which needs at least one day.
        endDate.setValue(localDate);
        startDate.setValue(localDate.plusMonths(-1));

        // Bound once. Later loads call setAll or clear on the same list, so the table refreshes
        // without being rebound.
        courseTable.setItems(studentCourses);
        operateStatus.setItems(type);

        //分页组件初始化
        pagination.currentPageIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // A ChangeListener fires only when the value really changes. So when finished()
                // sets the page index to the value it already has, no second load is triggered.
                loadTotalData(newValue.intValue());
            }
        });

        //操作选择框初始化
        checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));

        //操作按钮单元格设置
        operateColumn.setCellFactory(new Callback<TableColumn<StudentCourse, Integer>, TableCell<StudentCourse, Integer>>() {
            @Override
            public TableCell<StudentCourse, Integer> call(TableColumn<StudentCourse, Integer> param) {
                TableCell<StudentCourse, Integer> tableCell = new TableCell<StudentCourse, Integer>() {
                    @Override
                    protected void updateItem(Integer sccId, boolean empty) {
                        // Cells are reused while scrolling, so an empty cell must clear any text
                        // and graphic left from a row it showed before.
                        super.updateItem(sccId, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                            return;
                        }

                        if (sccId != null) {
                            // Finds the first row in the current list whose sccId equals this
                            // cell's id.
                            StudentCourse studentCourse = studentCourses.stream().filter(course -> {
                                return course.getSccId() == sccId.intValue();
                            }).findFirst().get();

                            HBox box = null;
                            //如果确认了，将不显示操作按钮
                            if (studentCourse.isConfirmed()) {
                                String strInfo = null;
                                if (studentCourse.getAttendence() == 1) {
                                    strInfo = "出勤，待主任复核";
                                    if (studentCourse.getParentConfirmed() == 0) {
                                        strInfo = "出勤，待家长审核";
                                    }
                                } else if (studentCourse.getAttendence() == 2) {
                                    strInfo = "旷课，待主任复核";
                                } else if (studentCourse.getAttendence() == 0) {
                                    strInfo = "请假，待主任复核";
                                }
                                Label label = new Label(strInfo);
                                box = new HBox(10, label);
                            }
                            // 判断是否可以完成出勤确认：是班主任，已经在老师端确认
                            else if (studentCourse.getUserId() != 0 && studentCourse.getUserId() == SchoolLauncher.getInstance().getUser().getUserId() && studentCourse.isConsumed()) {
                                // 课程尚未结束时只显示出勤状态
                                if (studentCourse.getEndTime().after(new Date())) {
                                    Label label = new Label(studentCourse.getAttendenceName());
                                    box = new HBox(10, label);
                                } else {
                                    Hyperlink deleteLink = new Hyperlink("确认");

                                    // 未到审核时间时禁用确认
                                    if (studentCourse.getEndTime().after(new Date())) {
                                        deleteLink.setDisable(true);
                                    }

                                    KoalaApplication.floatShowTooptip(deleteLink);
                                    // Opens the single-row confirm dialog. On OK, the current page
                                    // is reloaded so this row comes back confirmed and shows its
                                    // status text.
                                    deleteLink.setOnAction(event -> ConfirmCourseConsumesController.showDialog(studentCourse, new DialogActionHandler() {
                                        @Override
                                        public void okCallback(Object o) {
                                            loadTotalData(pagination.getCurrentPageIndex());
                                        }
                                    }));
                                    box = new HBox(10, deleteLink);
                                }
                            } else {
                                Label label = new Label(studentCourse.getAttendenceName());
                                box = new HBox(10, label);
                            }
                            // Applied to whichever box the branches above built.
                            box.setAlignment(Pos.CENTER);
                            box.setPadding(new Insets(0, 8, 0, 8));
                            setGraphic(box);
                        }
                    }
                };
                return tableCell;
            }
        });

        // 初始化第一页
        loadTotalData(0);
    }

    /**
     * 取得数据列表
     */
    public void loadTotalData(int pageIndex) {
        // Requests pages of 30 rows at the requested index.
        Pager pager = new Pager(pageIndex, 30);
        // Control values are copied into finals here because call() runs on an executor thread.
        // JavaFX controls are read on the FX application thread.
        final String studentNameText = studentName.getText();
        final String classNameText = className.getText();
        final LocalDate startValue = startDate.getValue();
        final LocalDate endValue = endDate.getValue();
        final String statusValue = operateStatus.getValue();
        // Select-all is cleared because the rows it applied to are about to be replaced.
        checkAll.setSelected(false);
        final int seq = ++loadSeq;
        ExecutorsUtils.getInstance().execute(new FxTask<MybatisPage<StudentCourse>>() {

            @Override
            protected MybatisPage<StudentCourse> call() {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("pager", pager);
                map.put("studentName", studentNameText);
                map.put("className", classNameText);
                // School and teacher ids come from the current SchoolLauncher session, so results
                // are limited to this teacher.
                map.put("valid", 0);
                map.put("teachMethod", teachMethod);
                map.put("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId());
                map.put("teacherId", SchoolLauncher.getInstance().getTeacher().getTeacherId());

                // An empty date picker sends no bound for that end of the range.
                map.put("curriculumDate1", startValue == null ? null : CalendarUtils.DATE_FORMATTER.format(startValue));
                map.put("curriculumDate2", endValue == null ? null : CalendarUtils.DATE_FORMATTER.format(endValue));

                // courseType follows teachMethod. For example, day class (2) sends courseType 1,
                // while team (0) or common (1) sends 0.
                if (teachMethod == 2) {
                    map.put("courseType", 1);
                } else {
                    map.put("courseType", 0);
                }

                // No selection, or the first option, adds no status filter. Each other option maps
                // to a combination of confirmed, attendence and parentConfirmed. For example, the
                // attended-awaiting-parent option sends confirmed 1, attendence 1 and
                // parentConfirmed 0.
                if (statusValue != null && !statusValue.equals("全部")) {
                    if (statusValue.equals("确认")) {
                        map.put("confirmed", false);
                    }
                    if (statusValue.equals("出勤，待家长审核")) {
                        map.put("confirmed", 1);
                        map.put("attendence", 1);
                        map.put("parentConfirmed", 0);
                    }
                    if (statusValue.equals("出勤，待主任复核")) {
                        map.put("confirmed", 1);
                        map.put("attendence", 1);
                        map.put("parentConfirmed", 1);
                    }
                    if (statusValue.equals("旷课，待主任复核")) {
                        map.put("confirmed", 1);
                        map.put("attendence", 2);
                    }
                    if (statusValue.equals("请假，待主任复核")) {
                        map.put("confirmed", 1);
                        map.put("attendence", 0);
                    }
                }
                if (teachMethod == 2) {
                    map.put("courseType", 1);
                } else {
                    map.put("courseType", 0);
                    map.put("teachMethod", teachMethod);
                }
                // The returned page is handed to finished() on completion.
                return httpService.pagedStudentCourse1(map);
            }

            @Override
            protected void finished(MybatisPage<StudentCourse> studentPageResult) {
                // Example: page 2 is requested (seq 5), then a search starts at once (seq 6). When
                // seq 5 finishes, 5 is not 6, so its result is dropped and the older page cannot
                // overwrite the newer one.
                if (seq != loadSeq) {
                    return;
                }
                // 设置当前页码
                pagination.setCurrentPageIndex(pageIndex);
                // 设置总页数
                pagination.setCurrentPageCount(studentPageResult.getPageCount(pager.getPageSize()), studentPageResult.getTotalElements());

                // A null content list is shown as an empty table rather than left with the
                // previous rows.
                if (studentPageResult.getContent() != null) {
                    studentCourses.setAll(studentPageResult.getContent());
                } else {
                    studentCourses.clear();
                }
            }
        });
    }

    /**
     * 搜索按钮事件
     *
     * @param action
     */
    @FXML
    public void handleSearchBtnAction(ActionEvent action) {
        // An empty date picker passes this check (counted as one day) and adds no bound.
        Period periodToNext = startDate.getValue() == null || endDate.getValue() == null ? Period.ofDays(1) : Period.between(startDate.getValue(), endDate.getValue());
        // The period is approximated in days, with 365 per year and 30 per month. Equal dates give
        // 0 and are rejected. A start one day before the end gives 1 and passes.
        if (periodToNext.getYears() * 365 + periodToNext.getMonths() * 30 + periodToNext.getDays() < 1) {
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("开始日期必须小于结束日期！")
                    .showWarning();
            return;
        }
        loadTotalData(0);
    }

    /**
     * 批量确认出勤
     *
     * @param action
     */
    @FXML
    public void handleBatchConfirmBtnAction(ActionEvent action) {
        // This local list shadows the field and holds only the ticked rows.
        List<StudentCourse> studentCourses = getSelectedStudentCourses();
        if (studentCourses.size() > 0) {
            // One row that is already confirmed, not yet ended or not consumed blocks the whole
            // batch.
            boolean checkConfirmed = studentCourses.stream().filter(num -> num.isConfirmed() || num.getEndTime().after(new Date()) || num.isConsumed() == false).count() > 0;
            if (checkConfirmed) {
                Dialogs.create()
                        .styleClass("cross-platform")
                        .masthead(null)
                        .title("提示")
                        .message("批量确认的学员课时表中有已做出勤或是未到审核时间的，请重新选择数据")
                        .showWarning();
                return;
            }
            // Rows with userId 0 or owned by a different user are rejected, as in the per-row
            // rule.
            boolean checkTeacher = studentCourses.stream().filter(num -> num.getUserId() == 0 || num.getUserId() != SchoolLauncher.getInstance().getUser().getUserId()).count() > 0;
            if (checkTeacher) {
                Dialogs.create()
                        .styleClass("cross-platform")
                        .masthead(null)
                        .title("提示")
                        .message("批量确认的学员课时表中有课次班主任不是当前用户，请重新选择数据")
                        .showWarning();
                return;
            }

            // Only a batch that passed both checks reaches the dialog. On OK, the current page is
            // reloaded so the confirmed rows show their new state.
            BatchConfirmCourseConsumesController.showDialog(studentCourses, new DialogActionHandler() {
                @Override
                public void okCallback(Object o) {
                    loadTotalData(pagination.getCurrentPageIndex());
                }
            });

        } else {
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请选择确认的课程")
                    .showWarning();
        }
    }

    /**
     * 全选
     *
     * @param event
     */
    @FXML
    public void handleCheckAction(ActionEvent event) {
        // The new select-all state is copied only to rows that qualify for confirming. Other rows
        // keep whatever tick they had.
        boolean checked = ((CheckBox) event.getTarget()).isSelected();
        for (StudentCourse course : studentCourses) {
            if (course.isConfirmed() == false && course.getEndTime().before(new Date()) && course.getUserId() != 0 &&
                    course.getUserId() == SchoolLauncher.getInstance().getUser().getUserId() && course.isConsumed() == true) {
                course.setChecked(checked);
            }
        }
    }


    public List<StudentCourse> getSelectedStudentCourses() {
        // Returns the rows currently ticked, in table order. If nothing is ticked, the list is
        // empty.
        return studentCourses.stream().filter(StudentCourse::getChecked).collect(Collectors.toList());
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // Reloads the same page with the current filters.
        loadTotalData(pagination.getCurrentPageIndex());
    }

    @FXML
    public void selectDayClassButtonAction(ActionEvent event) {
        dayClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        // Day class switches courseType to 1. The reload goes back to the first page because the
        // result set changes.
        teachMethod = 2;
        loadTotalData(0);
        checkAll.setSelected(false);
    }

    @FXML
    public void selectCommonClassButtonAction(ActionEvent event) {
        commonClass.setStyle("-fx-base: #FFE5B4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        // Common class keeps courseType 0 and sends teachMethod 1, and the reload starts from the
        // first page.
        teachMethod = 1;
        loadTotalData(0);
        checkAll.setSelected(false);
    }

    @FXML
    public void selectTeamClassButtonAction(ActionEvent event) {
        teamClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        // Team class is the startup default. Reselecting it reloads from the first page.
        teachMethod = 0;
        loadTotalData(0);
        checkAll.setSelected(false);
    }


}
