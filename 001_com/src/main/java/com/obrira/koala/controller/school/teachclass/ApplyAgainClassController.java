/*
 * Lists make-up class requests for the current school page by page, filtered by class name,
 * teacher name and a date range, and lets the user reschedule an entry from its row. initialize
 * sets the date range to the last month, binds courseTable to the courses list, reloads whenever
 * the pagination page changes, and installs the link cells of the operate column. loadData builds
 * a TeachingQuery from the form and fetches on a background FxTask. That task's finished step
 * updates the pagination and replaces courses. Each cell finds its row bean in courses, so the
 * cells rely on that list holding the current page.
 */
package com.obrira.koala.controller.school.teachclass;

import com.obrira.core.page.PageResult;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.controller.school.dashboard.BukeConsumesController;
import com.obrira.koala.entity.ApplyAgainClass;
import com.obrira.koala.rest.query.TeachingQuery;
import com.obrira.koala.vo.BukeCourse;
import com.obrira.koala.vo.ClassLeave;
import com.obrira.koala.vo.StudentLeave;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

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
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class ApplyAgainClassController implements Initializable {
    @FXML
    private TableView courseTable;
    @FXML
    private CustomPagination pagination;
    @FXML
    private TableColumn operateColumn;
    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;
    @FXML
    private TextField teacherNameTextField;
    @FXML
    private TextField classNameTextField;
    /**
     * Rows of the current page. Both the table and the id lookup in the cell factory read from
     * this list.
     */
    private ObservableList<ApplyAgainClass> courses = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        // The default filter runs from one month back to today. plusMonths clamps to the last
        // valid day, so a 31st maps to the last day of a shorter previous month.
        startDate.setValue(localDate.plusMonths(-1));
        courseTable.setItems(courses);
        // The pagination index is zero-based and goes straight into loadData, which converts it to
        // the server's page number.
        pagination.currentPageIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                loadData(newValue.intValue());
            }
        });
        operateColumn.setCellFactory(new Callback<TableColumn<ApplyAgainClass, Integer>, TableCell<ApplyAgainClass, Integer>>() {
            @Override
            public TableCell<ApplyAgainClass, Integer> call(TableColumn<ApplyAgainClass, Integer> param) {
                TableCell<ApplyAgainClass, Integer> tableCell = new TableCell<ApplyAgainClass, Integer>() {
                    @Override
                    protected void updateItem(Integer id, boolean empty) {
                        super.updateItem(id, empty);
                        // Empty or padding rows must clear both text and graphic, because the
                        // table reuses cells as it scrolls.
                        if (empty || id == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            // The cell value is the row id, and the matching bean is looked up in
                            // courses. The id must therefore belong to a row loaded by the last
                            // fetch.
                            ApplyAgainClass bean = courses.stream().filter(course -> course.getId() == id).findFirst().get();
                            Hyperlink curriLink = new Hyperlink("调课");
                            // Only a row whose bugHour is still in the future and whose estado is
                            // "0" keeps the enabled reschedule link. A future row with estado "-1"
                            // gets a disabled link with the first alternative text. Every other
                            // case, such as a past bugHour, gets a disabled link with the second
                            // text.
                            if (!bean.getBugHour().after(new Date()) || !bean.getEstado().equals("0")) {
                                if (bean.getBugHour().after(new Date()) && bean.getEstado().equals("-1")) {
                                    curriLink = new Hyperlink("已处理");
                                    curriLink.setDisable(true);
                                } else {
                                    curriLink = new Hyperlink("已失效");
                                    curriLink.setDisable(true);
                                }
                            }
                            // The handler is attached to whichever link was built, but a disabled
                            // Hyperlink does not fire it, so it runs only for rows that can still
                            // be rescheduled.
                            curriLink.setOnAction(event -> {
                                //调用补课接口
                                ClassLeave classLeave = new ClassLeave();
                                // Copies the row's class, course, room, teacher and time fields
                                // into a ClassLeave of type "tiaoke", with linkId pointing back at
                                // this request. getClassId returns text here and must parse as an
                                // int, or the click throws NumberFormatException.
                                classLeave.setClassId(Integer.parseInt(bean.getClassId()));
                                classLeave.setCourseId(bean.getCourseId());
                                classLeave.setClassName(bean.getClassName());
                                classLeave.setRoomName(bean.getRoomName());
                                classLeave.setTeacherName(bean.getTeacherName());
                                classLeave.setStartTime(bean.getBugHour());
                                classLeave.setEndTime(bean.getEndBugHour());
                                classLeave.setCourseMinute(bean.getCourseMinute());
                                classLeave.setCurriculumDate(bean.getClassDate());
                                classLeave.setType("tiaoke");
                                classLeave.setLinkId(bean.getId());
                                List<StudentLeave> studentLeaveList = new ArrayList<>();
                                StudentLeave sl = new StudentLeave();
                                // With no student curriculum id, the StudentLeave stays blank but
                                // is still added, so the dialog always receives a one-element
                                // list.
                                if (null != bean && bean.getStudentCurriculumId() != null) {
                                    sl.setSccId(Integer.parseInt(bean.getStudentCurriculumId()));
                                    sl.setClassTime(bean.getClassTime());
                                    sl.setRestTime(bean.getRestTime());
                                }
                                studentLeaveList.add(sl);
                                try {
                                    FXMLLoader fxmlLoader = new FXMLLoader(BukeConsumesController.class.getResource("BukeConsumes.fxml"));
                                    BorderPane vBox = fxmlLoader.load();
                                    BukeConsumesController controller = fxmlLoader.getController();
                                    // When the dialog is confirmed, the list reloads from the
                                    // first page so the handled row shows its new state.
                                    controller.setDialogActionHandler(new DialogActionHandler<BukeCourse>() {
                                        @Override
                                        public void okCallback(BukeCourse o) {
                                            loadData(0);
                                        }
                                    });
                                    // The leave data is handed over only after load, because the
                                    // BukeConsumes controller exists only once load has run.
                                    controller.setClassLeave(classLeave);
                                    controller.setStudentLeaveList(studentLeaveList);
                                    KoalaApplication.showModalMessage(vBox);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            });
                            // The link is centred in the cell with 8 units of horizontal padding
                            // on each side.
                            HBox box = new HBox(10, curriLink);
                            box.setAlignment(Pos.CENTER);
                            box.setPadding(new Insets(0, 8, 0, 8));
                            setGraphic(box);
                        }
                    }
                };
                return tableCell;
            }
        });
        loadData(0);
    }

    public void loadData(int pageIndex) {
        // The query's page number is one-based: pagination index 0 requests page 1, with 30 rows
        // per page.
        TeachingQuery<ApplyAgainClass> pageRequest = new TeachingQuery<>(pageIndex + 1, 30);
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<ApplyAgainClass>>() {
            @Override
            protected PageResult<ApplyAgainClass> call() {
                String teacherName = teacherNameTextField.getText();
                String className = classNameTextField.getText();
                // Blank or whitespace-only filters are left unset. Non-blank text is sent as
                // typed, without trimming.
                if (className.trim().length() > 0) {
                    pageRequest.setClassName(className);
                }
                if (teacherName.trim().length() > 0) {
                    pageRequest.setTeacherName(teacherName);
                }
                // A date is sent as text through CalendarUtils.DATE_FORMATTER; an empty date picker
                // sends no bound for that end of the range.
                pageRequest.setStartDate(startDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(startDate.getValue()));
                pageRequest.setEndDate(endDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(endDate.getValue()));
                // Results are always limited to the school the launcher currently holds.
                pageRequest.setSchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
                return httpService.pagedApplyAgainClass(pageRequest);
            }

            @Override
            protected void finished(PageResult<ApplyAgainClass> teachingPageResult) {
                // The page size passed in is the query's own 30, so the page count matches how the
                // server split the rows.
                pagination.setCurrentPageCount(teachingPageResult.getPageCount(pageRequest.getPageSize()), teachingPageResult.getTotalElements());
                courses.setAll(teachingPageResult.getContent());
            }
        });
    }


    @FXML
    public void handleSearchBtnAction(ActionEvent action) {
        if (endDate.getValue() != null) {
        }
        // A new search restarts at the first page, because the old page index may not exist under
        // the new filters.
        loadData(0);
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // Refresh keeps both the current page and the current filters.
        loadData(pagination.getCurrentPageIndex());
    }


}
