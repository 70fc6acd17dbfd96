/*
 * Lists monthly-type lesson records for the current school in a paged table, filtered by teacher
 * name, student name, attendance status and a date range, and shows attended and absent totals for
 * the same filters. initialize sets up the comment column, defaults the range to the last month,
 * binds the lists and loads page 0. loadTotalData starts two background tasks: one fetches a
 * 30-row page and refills the table and pagination, the other fetches the two totals for the
 * labels. Page changes reach loadTotalData through a listener on the pagination index, and the
 * query and refresh handlers also call it.
 */
package com.obrira.koala.controller.school.consume;

import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.view.StudentCourse;

import java.net.URL;
import java.time.LocalDate;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

public class CommonTotalConsumesController implements Initializable
{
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
    private TableColumn operateColumn;
    @FXML
    private PropertyValueFactory propertyValueFactory;

    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;
    @FXML
    private Label attentive;
    @FXML
    private Label absence;

    private ObservableList<StudentCourse> studentCourses = FXCollections.observableArrayList();
    private ObservableList<String> type = FXCollections.observableArrayList("全部", "出勤", "缺勤");


    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        LocalDate localDate = LocalDate.now();

        // Each cell shows its string as a Label with a wrapping tooltip, so a long comment cut off
        // by the column width can be read in full on hover.
        operateColumn.setCellFactory(new Callback<TableColumn<StudentCourse, String>, TableCell<StudentCourse, String>>()
        {
            @Override
            public TableCell<StudentCourse, String> call(TableColumn<StudentCourse, String> param)
            {
                TableCell<StudentCourse, String> tableCell = new TableCell<StudentCourse, String>()
                {

                    @Override
                    protected void updateItem(String comment, boolean empty)
                    {
                        super.updateItem(comment, empty);
                        // Cells are reused while scrolling, so empty rows must clear both text and
                        // graphic or a recycled cell would still show another row's label.
                        if (empty)
                        {
                            setText(null);
                            setGraphic(null);
                        }
                        else
                        {
                            if (comment != null)
                            {
                                Label textField = new Label(comment);
                                Tooltip tooltip = new Tooltip();
                                tooltip.setText(comment);
                                tooltip.setWrapText(true);
                                // Wrapping with a 400 pixel cap breaks long text into several
                                // lines instead of one very wide tooltip.
                                tooltip.setMaxWidth(400);
                                tooltip.setStyle("-fx-background-color:#0984df;");
                                textField.setTooltip(tooltip);
                                setGraphic(textField);
                            }
                            else
                            {
                                setGraphic(null);
                            }
                        }
                    }
                };
                return tableCell;


            }
        });

        endDate.setValue(localDate);
        // The default range runs from the same day one month back to today; plusMonths clamps to
        // the month's last valid day, so the 31st becomes the 30th or the end of February.
        startDate.setValue(localDate.plusMonths(-1));
        courseTable.setItems(studentCourses);
        attendStatus.setItems(type);
        // The index is zero-based, and every change of it reloads that page with the filters as
        // they are at that moment.
        pagination.currentPageIndexProperty().addListener(new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {
                loadTotalData(newValue.intValue());
            }
        });

        loadTotalData(0);
    }

    public void loadTotalData(int pageIndex)
    {
        // The pagination index is zero-based but PageRequest pages start at 1, so index 0 asks for
        // page 1; each page holds 30 rows.
        final PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);
        // The filters are read here on the FX thread; both tasks below use these values.
        final String teacherNameText = teacherName.getText();
        final String studentNameText = studentName.getText();
        final String attendStatusValue = attendStatus.getValue();
        final LocalDate startDateValue = startDate.getValue();
        final LocalDate endDateValue = endDate.getValue();

        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<StudentCourse>>()
        {
            @Override
            protected PageResult<StudentCourse> call()
            {
                // A blank or whitespace-only name adds no filter; a non-blank one is sent
                // untrimmed, as typed, and matched with contains.
                if (teacherNameText != null && teacherNameText.trim().length() > 0)
                {
                    pageRequest.addFilter("teacherName", teacherNameText, "contains");
                }

                if (studentNameText != null && studentNameText.trim().length() > 0)
                {
                    pageRequest.addFilter("studentName", studentNameText, "contains");
                }

                // "全部" (all) or no selection adds no attendance filter; "出勤" (attended) filters
                // attendence true, and any other value, here only "缺勤" (absent), filters false.
                if (attendStatusValue != null && !attendStatusValue.equals("全部"))
                {
                    if (attendStatusValue.equals("出勤"))
                    {
                        pageRequest.addFilter("attendence", true, "eq");
                    }
                    else
                    {
                        pageRequest.addFilter("attendence", false, "eq");
                    }
                }

                // School, valid and course type filters are always added, so only valid
                // monthly-type records of the school held by SchoolLauncher are listed.
                pageRequest.addFilter("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");
                pageRequest.addFilter("valid", true, "eq");
                // Both bounds are inclusive, so records dated on the start or end day are
                // included. An empty date picker adds no bound.
                if (startDateValue != null)
                {
                    pageRequest.addFilter("curriculumDate", CalendarUtils.DATE_FORMATTER.format(startDateValue), "gte");
                }
                if (endDateValue != null)
                {
                    pageRequest.addFilter("curriculumDate", CalendarUtils.DATE_FORMATTER.format(endDateValue), "lte");
                }
                pageRequest.addFilter("courseType", CourseType.MONTH, "eq");

                return httpService.pagedStudentCourse(pageRequest);
            }

            @Override
            protected void finished(PageResult<StudentCourse> studentPageResult)
            {
                List<StudentCourse> studentCourseList = studentPageResult.getContent();

                int attendNumber = 0;
                int absenceNumber = 0;
                for (StudentCourse course : studentCourseList)
                {
                }

                // The page count comes from the total and the 30-row page size; setAll then swaps
                // the table's rows for this page's rows in one step.
                pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()), studentPageResult.getTotalElements());
                studentCourses.setAll(studentPageResult.getContent());
            }
        });

        // The totals task applies the same filters but passes them in a StudentCourse object plus
        // two date strings instead of PageRequest filters.
        ExecutorsUtils.getInstance().execute(new FxTask<Map<String, Integer>>()
        {
            @Override
            protected Map<String, Integer> call()
            {
                StudentCourse studentCourse = new StudentCourse();
                if (teacherNameText != null && teacherNameText.trim().length() > 0)
                {
                    studentCourse.setTeacherName(teacherNameText);
                }

                if (studentNameText != null && studentNameText.trim().length() > 0)
                {
                    studentCourse.setStudentName(studentNameText);
                }

                // Same choice as the page filter, but attendance is sent as the string "1" for
                // attended or "0" for absent.
                if (attendStatusValue != null && !attendStatusValue.equals("全部"))
                {
                    if (attendStatusValue.equals("出勤"))
                    {
                        studentCourse.setAttendInfo("1");
                    }
                    else
                    {
                        studentCourse.setAttendInfo("0");
                    }
                }

                studentCourse.setSchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
                studentCourse.setValid(true);
                studentCourse.setCourseType(CourseType.MONTH);

                // An empty date picker sends no bound for that end of the range.
                return httpService.findChuQinInfo(studentCourse, startDateValue == null ? null : CalendarUtils.DATE_FORMATTER.format(startDateValue),
                        endDateValue == null ? null : CalendarUtils.DATE_FORMATTER.format(endDateValue));
            }

            @Override
            protected void finished(Map<String, Integer> mapMessage)
            {
                // The counts are read by the keys "attentive" and "absence"; if a key is missing,
                // string concatenation puts the text "null" in the label.
                attentive.setText("学员出勤人数：" + mapMessage.get("attentive"));
                absence.setText("  学员缺勤人数：" + mapMessage.get("absence"));
            }
        });
    }

    @FXML
    public void handleQueryBtnAction(ActionEvent action)
    {
        // Setting the index to 0 fires the pagination listener, which does the reload; when the
        // index is already 0 the property does not change and no event fires, so the load is
        // called directly.
        if (pagination.getCurrentPageIndex() != 0)
        {
            pagination.setCurrentPageIndex(0);
        }
        else
        {
            loadTotalData(0);
        }
    }

    @FXML
    public void handleAutoQueryAction(ActionEvent event)
    {
        // Reloads the first page with the current filter values.
        loadTotalData(0);
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event)
    {
        // Reloads the page now shown, picking up any filter changes.
        loadTotalData(pagination.getCurrentPageIndex());
    }
}
