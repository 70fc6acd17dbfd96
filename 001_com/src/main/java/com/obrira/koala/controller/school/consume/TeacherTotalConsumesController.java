/*
 * Shows the logged-in teacher's student attendance records in a 30-row paged table, with
 * attendance totals above it. Records are filtered by student name, class name, attendance status,
 * date range and one of three class modes. initialize wires the mode toggles, default dates and
 * the page listener, then loads page 0; every query button, mode toggle and page change goes
 * through loadTotalData. loadTotalData builds one parameter map from the controls and the
 * teacher's id, then starts two background FxTasks that share that map: one fetches the page and
 * refills the table, the other fetches the three counts shown in the labels.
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
import com.obrira.koala.view.StudentCourse;

import java.net.URL;
import java.time.LocalDate;
import java.util.HashMap;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.VBox;

// 我的考勤
public class TeacherTotalConsumesController implements Initializable {

    @FXML
    private TableView courseTable;

    @FXML
    private CustomPagination pagination;

    @FXML
    private TextField studentName;

    @FXML
    private ComboBox<String> attendStatus;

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
    private ToggleButton dayClass;

    @FXML
    private TextField className;

    @FXML
    private TableColumn operateComment;

    /**
     * Class mode set by the toggle handlers: 0 for teamClass, 1 for commonClass, 2 for dayClass.
     * It starts at 0 to match teamClass being selected in initialize.
     */
    Integer teachMethod=0;

    /**
     * Attendance filter choices. loadTotalData matches them by their text, so changing their order
     * does not change the codes sent.
     */
    private ObservableList<String> type = FXCollections.observableArrayList("全部", "出勤", "旷课","请假");
    /**
     * Rows shown in courseTable; each finished page load replaces its whole contents.
     */
    private ObservableList<StudentCourse> studentCourses = FXCollections.observableArrayList();
    @FXML
    private VBox teacherTotalConsumesVbox;
    @FXML
    private ToolBar teacherTotalConsumesToolBarTop;

    public void initialize(URL location, ResourceBundle resources) {

        // One toggle group keeps the three class-mode buttons mutually exclusive.
        ToggleGroup toggleGroup = new ToggleGroup();
        teamClass.setToggleGroup(toggleGroup);
        teamClass.setSelected(true);
        commonClass.setToggleGroup(toggleGroup);
        dayClass.setToggleGroup(toggleGroup);

        // The default range runs from the same day last month through today.
        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        startDate.setValue(localDate.plusMonths(-1));

        courseTable.setItems(studentCourses);
        attendStatus.setItems(type);
        // Index 0 is 全部, so the first load sends no attendance filter.
        attendStatus.getSelectionModel().select(0);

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
            ToolBar teacherTotalConsumesToolBarBottom = new ToolBar();
            KoalaApplication.pageToolBarControl(teacherTotalConsumesToolBarTop, teacherTotalConsumesToolBarBottom);
            teacherTotalConsumesVbox.getChildren().add(teacherTotalConsumesToolBarBottom);
        }
        // initial first page
        loadTotalData(0);
    }

    public void loadTotalData(final int pageIndex) {

        // PageRequest is 1-based while Pager below is 0-based, so pageIndex 0 gives PageRequest
        // page 1 and Pager(0, 30). Only the PageRequest's size of 30 is read later, to compute the
        // page count.
        final PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);
        final Map<String, Object> map = new HashMap<>();

        map.put("studentName", studentName.getText());
        map.put("className", className.getText());
        map.put("valid", 1);
        map.put("teachMethod", teachMethod);
        // Limits results to the teacher currently held by SchoolLauncher.
        map.put("teacherId", SchoolLauncher.getInstance().getTeacher().getTeacherId());

        // An empty date picker sends no bound for that end of the range.
        map.put("curriculumDate1",startDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(startDate.getValue()));
        map.put("curriculumDate2",endDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(endDate.getValue()));

        // Status codes sent as attendence are 出勤 → 1, 旷课 → 2 and 请假 → 0. 全部 or no selection sends
        // no code.
        if (attendStatus.getValue() != null && !attendStatus.getValue().equals("全部")) {
            if (attendStatus.getValue().equals("出勤")) {
                map.put("attendence", 1);
            }
            if (attendStatus.getValue().equals("旷课")) {
                map.put("attendence", 2);
            }
            if (attendStatus.getValue().equals("请假")) {
                map.put("attendence", 0);

            }
        }

        // Day classes (teachMethod 2) ask for courseType 1; team and common classes ask for
        // courseType 0.
        if (teachMethod ==2) {
            map.put("courseType", 1);
        } else {
            map.put("courseType", 0);
        }
        if (teachMethod ==2) {
            map.put("courseType", 1);

        } else {
            map.put("courseType", 0);
            map.put("teachMethod", teachMethod);

        }

        //给表格添加数据库查询数据
        ExecutorsUtils.getInstance().execute(new FxTask<MybatisPage<StudentCourse>>() {
            @Override
            protected MybatisPage<StudentCourse> call() {
                // The map is the same object the count task below reads; the pager entry is added
                // here inside call(), on the worker thread.
                Pager pager = new Pager(pageIndex,30);
                map.put("pager", pager);
                return httpService.pagedStudentCourse1(map);
            }

            @Override
            protected void finished(final MybatisPage<StudentCourse> studentPageResult) {
                // Moves the pagination to the loaded page and sets its page count and total from
                // the result.
                pagination.setCurrentPageIndex(pageIndex);
                pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()),
                        studentPageResult.getTotalElements());
                // A null content list leaves the table's previous rows in place.
                if(studentPageResult.getContent()!=null){
                    studentCourses.setAll(studentPageResult.getContent());
                }
            }
        });
        //添加统计数字到Label
        ExecutorsUtils.getInstance().execute(new FxTask<Map<String, Integer>>() {

            @Override
            protected Map<String, Integer> call() {

                // The counts use the same filter map as the table, so the labels follow the same
                // name, status, date, teacher and mode filters.
                return httpService.findChuQinInfo2(map);
            }

            @Override
            protected void finished(final Map<String, Integer> mapMessage) {
                // A key missing from the returned map is shown as the text null.
                attentive.setText("学员出勤课时数量："+mapMessage.get("attentive"));
                absence.setText("  学员缺勤课时数量："+mapMessage.get("absence"));
                kuangke.setText("  学员旷课课时数量："+mapMessage.get("kuangke"));
            }
        });

    }

    @FXML
    public void handleQueryBtnAction(final ActionEvent action) {
        // Both query handlers restart at the first page, because new filters can change how many
        // pages exist.
        loadTotalData(0);
    }

    @FXML
    public void handleAutoQueryAction(final ActionEvent event) {
        loadTotalData(0);
    }

    @FXML
    public void handleRefreshButtonAction(final ActionEvent event) {
        // Refresh stays on the current page and re-runs it with whatever filters are now entered.
        loadTotalData(pagination.getCurrentPageIndex());
    }

    @FXML
    public void selectDayClassButtonAction(final ActionEvent event) {
        // Highlights the chosen mode button, greys the other two, switches to mode 2 and reloads
        // from page 0.
        dayClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod = 2;
        this.loadTotalData(0);
    }

    @FXML
    public void selectCommonClassButtonAction(final ActionEvent event) {
        commonClass.setStyle("-fx-base: #FFE5B4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod = 1;
        this.loadTotalData(0);
    }

    @FXML
    public void selectTeamClassButtonAction(final ActionEvent event) {
        teamClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod = 0;
        this.loadTotalData(0);
    }
}
