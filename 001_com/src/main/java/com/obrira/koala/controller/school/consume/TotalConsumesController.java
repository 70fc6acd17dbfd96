/*
 * Shows the current school's student attendance records for all teachers in a 30-row paged table,
 * with attendance totals in three labels. Records are filtered by teacher, student and class name,
 * attendance status, date range and class mode. initialize sets up the mode toggles, tooltips,
 * default dates and page listener, then loads page 0; the query, refresh, page and mode actions
 * all go through loadTotalData. loadTotalData starts two background FxTasks. The first adds
 * filters to a PageRequest and fills the table. The second packs the same filters into a blank
 * StudentCourse and fills the count labels.
 */
package com.obrira.koala.controller.school.consume;

import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.entity.meta.TeachMethod;
import com.obrira.koala.util.TooltipParamUtil;
import com.obrira.koala.view.StudentCourse;

import java.net.URL;
import java.time.LocalDate;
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
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.VBox;

/**
 * 学校消耗
 */
public class TotalConsumesController implements Initializable {

    @FXML
    private TableView courseTable;

    @FXML
    private ComboBox<String> attendStatus;

    @FXML
    private CustomPagination pagination;

    @FXML
    private TextField teacherName;

    @FXML
    private TextField studentName;

    @FXML
    private DatePicker startDate;

    @FXML
    private DatePicker endDate;

    @FXML
    private Label attentive;

    @FXML
    private Label absence;

    @FXML
    private Label kuangke;

    @FXML
    private ToggleButton teamClass;

    @FXML
    private ToggleButton commonClass;

    @FXML
    private TextField className;

    @FXML
    private ToggleButton dayClass;

    @FXML
    private VBox totalConsumesVbox;

    @FXML
    private ToolBar totalConsumesToolBarTop;

    /**
     * Class mode set by the toggle handlers: 0 team, 1 common, 2 day. For modes 0 and 1 it also
     * serves as the index into TeachMethod.values().
     */
    Integer teachMethod = 0;
    private ObservableList<StudentCourse> studentCourses = FXCollections.observableArrayList();
    /**
     * Attendance choices. Filters match them by text, so this order can differ from the teacher
     * view without changing the codes sent.
     */
    private ObservableList<String> type = FXCollections.observableArrayList("全部", "出勤", "请假", "旷课");

    /**
     * Highlights the day-class button, greys the other two, sets mode 2 and reloads from the first
     * page.
     */
    @FXML
    public void selectDayClassButtonAction(final ActionEvent event) {
        dayClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod = 2;
        loadTotalData(0);
    }

    /**
     * Same pattern for common classes: mode 1, reloaded from page 0.
     */
    @FXML
    public void selectCommonClassButtonAction(final ActionEvent event) {
        commonClass.setStyle("-fx-base: #FFE5B4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod = 1;
        this.loadTotalData(0);
    }


    /**
     * Same pattern for team classes: mode 0, which is also the initial mode.
     */
    @FXML
    public void selectTeamClassButtonAction(final ActionEvent event) {
        teamClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod = 0;
        loadTotalData(0);
    }


    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // A single toggle group makes the three class-mode buttons mutually exclusive; team
        // classes start selected to match teachMethod 0.
        ToggleGroup toggleGroup = new ToggleGroup();
        teamClass.setToggleGroup(toggleGroup);
        teamClass.setSelected(true);
        commonClass.setToggleGroup(toggleGroup);
        dayClass.setToggleGroup(toggleGroup);

        TooltipParamUtil.setupCustomTooltipBehavior(1, 8000, 1);

        // The default range runs from the same day last month through today.
        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        startDate.setValue(localDate.plusMonths(-1));

        //view classes
        courseTable.setItems(studentCourses);
        // No item is preselected, so attendStatus starts as null. loadTotalData treats null like
        // 全部 and sends no attendance filter.
        attendStatus.setItems(type);

        // Each page change made in the pagination control reloads that page with the current
        // filters.
        pagination.currentPageIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                loadTotalData(newValue.intValue());
            }
        });
        // On small resolutions an extra bottom toolbar is created, passed to pageToolBarControl
        // with the top toolbar, and appended as the VBox's last child.
        if (KoalaApplication.isSmallShow) { //小分辨率
            ToolBar totalConsumesToolBarBottom = new ToolBar();
            KoalaApplication.pageToolBarControl(totalConsumesToolBarTop, totalConsumesToolBarBottom);
            totalConsumesVbox.getChildren().add(totalConsumesToolBarBottom);
        }
        // initial first page
        loadTotalData(0);
    }

    public void loadTotalData(final int pageIndex) {

        // A new PageRequest is made for each load, so filters added in call() never carry over
        // from an earlier query. pageIndex 0 becomes request page 1 with a size of 30.
        final PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<StudentCourse>>() {

            @Override
            protected PageResult<StudentCourse> call() {
                // Blank or whitespace-only text adds no filter. Non-blank text is sent untrimmed
                // and matched with contains.
                if (teacherName.getText() != null && teacherName.getText().trim().length() > 0) {
                    pageRequest.addFilter("teacherName", teacherName.getText(), "contains");
                }
                if (studentName.getText() != null && studentName.getText().trim().length() > 0) {
                    pageRequest.addFilter("studentName", studentName.getText(), "contains");
                }
                if (className.getText() != null && className.getText().trim().length() > 0) {
                    pageRequest.addFilter("className", className.getText(), "contains");
                }
                // Codes are 出勤 → 1, 旷课 → 2 and 请假 → 0, compared with eq.
                if (attendStatus.getValue() != null && !attendStatus.getValue().equals("全部")) {
                    if (attendStatus.getValue().equals("出勤")) {
                        pageRequest.addFilter("attendence", 1, "eq");
                    }
                    if (attendStatus.getValue().equals("旷课")) {
                        pageRequest.addFilter("attendence", 2, "eq");
                    }
                    if (attendStatus.getValue().equals("请假")) {
                        pageRequest.addFilter("attendence", 0, "eq");

                    }
                }
                // Mode 2 filters only on CourseType.MONTH. Modes 0 and 1 filter on CourseType.HOUR
                // plus the matching TeachMethod constant; for example, mode 1 adds
                // TeachMethod.values()[1].
                if (teachMethod == 2) {
                    pageRequest.addFilter("courseType", CourseType.MONTH, "eq");
                } else {
                    pageRequest.addFilter("courseType", CourseType.HOUR, "eq");
                    pageRequest.addFilter("teachMethod", TeachMethod.values()[teachMethod], "eq");
                }
                // Both date bounds are inclusive. By default they span the month ending today. An
                // empty date picker adds no bound.
                if (startDate.getValue() != null) {
                    pageRequest.addFilter("curriculumDate", CalendarUtils.DATE_FORMATTER.format(startDate.getValue()), "gte");
                }
                if (endDate.getValue() != null) {
                    pageRequest.addFilter("curriculumDate", CalendarUtils.DATE_FORMATTER.format(endDate.getValue()), "lte");
                }

                // Only valid records that belong to the school held by SchoolLauncher are listed.
                pageRequest.addFilter("valid", true, "eq");
                pageRequest.addFilter("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");
                return httpService.pagedStudentCourse(pageRequest);
            }

            @Override
            protected void finished(final PageResult<StudentCourse> studentPageResult) {
                // Moves the pagination to the loaded page, sets its page count from the page size
                // of 30, and replaces the table rows.
                pagination.setCurrentPageIndex(pageIndex);
                pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()),
                        studentPageResult.getTotalElements());
                studentCourses.setAll(studentPageResult.getContent());
            }
        });

        ExecutorsUtils.getInstance().execute(new FxTask<Map<String, Integer>>() {
            @Override
            protected Map<String, Integer> call() {
                // The count query takes its filters as fields of a blank StudentCourse plus two
                // date strings, not as a PageRequest.
                StudentCourse studentCourse = new StudentCourse();
                if (teacherName.getText() != null && teacherName.getText().trim().length() > 0) {
                    studentCourse.setTeacherName(teacherName.getText());
                }
                if (studentName.getText() != null && studentName.getText().trim().length() > 0) {
                    studentCourse.setStudentName(studentName.getText());
                }
                if (attendStatus.getValue() != null && !attendStatus.getValue().equals("全部")) {
                    // The null check above matters because a switch on a null String throws
                    // NullPointerException. The codes match the table filter: 出勤 1, 旷课 2, 请假 0.
                    switch (attendStatus.getValue()) {
                        case "出勤":
                            studentCourse.setAttendInfo("1");
                            break;
                        case "旷课":
                            studentCourse.setAttendInfo("2");
                            break;
                        case "请假":
                            studentCourse.setAttendInfo("0");
                            break;
                    }
                }
                // The class mode is sent in linkId for every mode, including 2.
                studentCourse.setLinkId(teachMethod);
                studentCourse.setSchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
                studentCourse.setValid(true);
                // An empty date picker sends no bound for that end of the range.
                return httpService.findChuQinInfo(studentCourse, startDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(startDate.getValue()),
                        endDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(endDate.getValue()));
            }

            @Override
            protected void finished(final Map<String, Integer> mapMessage) {
                // A key missing from the returned map is shown as the text null.
                attentive.setText("学员出勤课时数量：" + mapMessage.get("attentive"));
                absence.setText("  学员缺勤课时数量：" + mapMessage.get("absence"));
                kuangke.setText("  学员旷课课时数量：" + mapMessage.get("kuangke"));
            }
        });
    }

    /**
     * 查询
     */
    @FXML
    public void handleQueryBtnAction(final ActionEvent action) {
        // Starts again at the first page, because new filters can change how many pages exist.
        loadTotalData(0);
    }

    @FXML
    public void handleAutoQueryAction(final ActionEvent event) {
        // Like the query button, this reloads from page 0 with the filters as they are now.
        loadTotalData(0);
    }

    @FXML
    public void handleRefreshButtonAction(final ActionEvent event) {
        // Refresh stays on the current page and re-runs it with whatever filters are now entered.
        loadTotalData(pagination.getCurrentPageIndex());
    }

}
