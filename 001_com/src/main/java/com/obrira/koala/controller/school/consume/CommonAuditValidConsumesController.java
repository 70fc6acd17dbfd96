/*
 * Shows a paged table of confirmed, not-valid month-course attendance records for the current
 * school, and lets the user re-check one record or audit a checked batch. Every load goes through
 * loadTotalData. It rebuilds the query from the filter controls and writes the page into the
 * studentCourses list that backs the table. The pagination listener, the query, refresh and
 * auto-query handlers, and the dialog and audit callbacks all call it, so changing pages or
 * finishing an audit redraws the view. Batch auditing reads the checked flags on the loaded
 * StudentCourse objects, so it covers only the rows of the current page.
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
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.entity.User;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.view.StudentCourse;

import java.net.URL;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.List;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;

public class CommonAuditValidConsumesController implements Initializable {

    @FXML
    private TableView courseTable;
    @FXML
    private CustomPagination pagination;
    @FXML
    private TableColumn operateColumn;
    @FXML
    private TableColumn operateComment;
    @FXML
    private TableColumn auditColumn;
    @FXML
    private TableColumn checkBoxColumn;
    @FXML
    private TextField teacherName;
    @FXML
    private TextField studentName;
    @FXML
    private ComboBox<String> attendStatus;
    @FXML
    private DatePicker startDate, endDate;

    //    上课状态
    private ObservableList<String> type = FXCollections.observableArrayList("全部", "出勤", "缺勤");

    /**
     * This list backs the table for the whole life of the controller. Loads replace its contents
     * with setAll instead of swapping in a new list. The operate column and the batch handlers
     * read rows from it.
     */
    private ObservableList<StudentCourse> studentCourses = FXCollections.observableArrayList();


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The default range runs from one month before today to today. plusMonths keeps the day of
        // month but clamps it to the target month's length, so a 31st following a 30-day month
        // becomes the 30th.
        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        startDate.setValue(localDate.plusMonths(-1));
        // CheckBoxTableCell.forTableColumn binds each box to the column's Boolean cell value, so
        // ticking a row flips that value rather than only the display.
        checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));
        courseTable.setItems(studentCourses);
        attendStatus.setItems(type);

        // Moving to another page fires this listener with the new zero-based index, which reloads
        // that page. Setting the same index again fires no change event, which is why
        // handleQueryBtnAction calls loadTotalData directly when already on page 0.
        pagination.currentPageIndexProperty()
                .addListener(new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                        loadTotalData(newValue.intValue());
                    }
                });


        //        操作备注
        operateComment.setCellFactory(new Callback<TableColumn<StudentCourse, String>, TableCell<StudentCourse, String>>() {
            @Override
            public TableCell<StudentCourse, String> call(TableColumn<StudentCourse, String> param) {
                // Each cell draws the comment as a Label whose tooltip holds the full text. Long
                // comments shown truncated in the column can still be read in full on hover.
                TableCell<StudentCourse, String> tableCell = new TableCell<StudentCourse, String>() {

                    @Override
                    protected void updateItem(String comment, boolean empty) {
                        super.updateItem(comment, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            // A cell reused for a row whose comment is null must not keep the
                            // previous row's label. So the graphic is cleared before a new one is
                            // set.
                            setGraphic(null);
                            if (comment != null) {
                                Label textField = new Label(comment);
                                Tooltip tooltip = new Tooltip();
                                tooltip.setText(comment);
                                tooltip.setWrapText(true);
                                // With setWrapText, the tooltip breaks long comments into lines no
                                // wider than 400 pixels instead of one wide line.
                                tooltip.setMaxWidth(400f);
                                tooltip.setStyle("-fx-background-color:#0984df;-fx-font-size:12px; ");
                                textField.setTooltip(tooltip);
                                setGraphic(textField);
                            }
                        }
                    }
                };
                return tableCell;
            }
        });

        operateColumn.setCellFactory(new Callback<TableColumn<StudentCourse, Integer>, TableCell<StudentCourse, Integer>>() {
            @Override
            public TableCell<StudentCourse, Integer> call(TableColumn<StudentCourse, Integer> param) {
                TableCell<StudentCourse, Integer> tableCell = new TableCell<StudentCourse, Integer>() {

                    @Override
                    protected void updateItem(Integer sccId, boolean empty) {
                        super.updateItem(sccId, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            if (sccId != null) {
                                // This finds the first loaded course whose sccId equals the cell's
                                // Integer value. The value is unboxed for the comparison, and the
                                // match is then handed to the review dialog.
                                StudentCourse classroom = studentCourses.stream().filter(course -> course.getSccId() == sccId.intValue()).findFirst().get();
                                Hyperlink deleteLink = new Hyperlink("复核");
                                // The review link opens the confirm dialog for this record.
                                // Confirming the dialog runs okCallback, which reloads the page
                                // currently shown so the reviewed record's new state appears.
                                deleteLink.setOnAction(event -> {
                                    HeadConfirmCourseConsumesController.showDialog(classroom, new DialogActionHandler() {
                                        @Override
                                        public void okCallback(Object o) {
                                            loadTotalData(pagination.getCurrentPageIndex());
                                        }
                                    });
                                });
                                HBox box = new HBox(10, deleteLink);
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
        // The first load runs directly at page 0 with the default date range, because no index
        // change has happened yet to trigger the listener.
        loadTotalData(0);
    }

    public void loadTotalData(final int pageIndex) {
        // The pagination index is zero-based, while the request gets index plus one. Page index 2
        // therefore asks for page 3, at 30 records per page.
        final PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);

        // A new PageRequest is built on every load and filters are read from the controls
        // before the task starts, so filters never pile up across reloads. Blank or
        // whitespace-only names add no filter.
        if (teacherName.getText() != null && teacherName.getText().trim().length() > 0) {
            pageRequest.addFilter("teacherName", teacherName.getText(), "contains");
        }
        if (studentName.getText() != null && studentName.getText().trim().length() > 0) {
            pageRequest.addFilter("studentName", studentName.getText(), "contains");
        }

        // "全部" and a null value both mean no attendance filter. "出勤" maps to attendence = true,
        // and any other choice, which here is only "缺勤", maps to false.
        if (attendStatus.getValue() != null && !attendStatus.getValue().equals("全部")) {
            if (attendStatus.getValue().equals("出勤")) {
                pageRequest.addFilter("attendence", true, "eq");
            } else {
                pageRequest.addFilter("attendence", false, "eq");
            }
        }
        // These filters are always applied: the current school, confirmed records marked
        // not valid and month-type courses only. Each picked date bounds the curriculum date
        // inclusively at its end; an empty picker adds no bound.
        pageRequest.addFilter("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");
        pageRequest.addFilter("confirmed", true, "eq");
        pageRequest.addFilter("valid", false, "eq");
        pageRequest.addFilter("courseType", CourseType.MONTH, "eq");
        if (startDate.getValue() != null) {
            pageRequest.addFilter("curriculumDate", CalendarUtils.DATE_FORMATTER.format(startDate.getValue()), "gte");
        }
        if (endDate.getValue() != null) {
            pageRequest.addFilter("curriculumDate", CalendarUtils.DATE_FORMATTER.format(endDate.getValue()), "lte");
        }

        // The request runs in call, and its result goes to finished. Filters were fixed into
        // pageRequest above, so editing controls while this runs does not change this load.
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<StudentCourse>>() {

            @Override
            protected PageResult<StudentCourse> call() {
                return httpService.pagedStudentCourse(pageRequest);
            }

            @Override
            protected void finished(PageResult<StudentCourse> studentPageResult) {
                // The page count is computed from the result using the same page size of 30. It is
                // passed with the total count so the pagination control can redraw its range
                // before the rows are replaced.
                pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()), studentPageResult.getTotalElements());
                studentCourses.setAll(studentPageResult.getContent());
            }
        });
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // Refresh reloads the current page with the current filters and keeps the user's position.
        loadTotalData(pagination.getCurrentPageIndex());
    }

    @FXML
    public void handleMouseAction(MouseEvent event) {
        if (event.getButton() == MouseButton.SECONDARY) {

        }
    }

    @FXML
    public void handleCheckAction(ActionEvent event) {
        // The header checkbox copies its state to every loaded course. Only the current page's
        // rows are touched, since other pages are not held in memory.
        boolean checked = ((CheckBox) event.getTarget()).isSelected();

        for (StudentCourse course : studentCourses) {
            course.setChecked(checked);
        }
    }

    @FXML
    public void handleBatchConfirmBtnAction(ActionEvent action) {
        // Only rows whose checked flag is set take part. With none checked, the method shows a
        // warning and sends nothing.
        List<StudentCourse> courses = studentCourses.stream().filter(StudentCourse::getChecked).collect(Collectors.toList());
        String[] studentsNamesString = {"", "", ""};

        int nameFlag = 0;
        Iterator<StudentCourse> iter = courses.iterator();
        // Up to three distinct student names are collected in order of first appearance. A name
        // already in the three slots counts as a repeat and is skipped. For checked rows of A, A,
        // B, C, D the slots end as A, B, C.
        while (nameFlag < 3 && iter.hasNext()) {
            int j = 0;
            String studentName = iter.next().getStudentName();
            for (int i = 0; i < 3; i++) {
                if (studentsNamesString[i].equals(studentName)) {
                    j++;
                }
            }
            if (j == 0) {
                studentsNamesString[nameFlag] = studentName;
                nameFlag++;
            }
        }

        // The names are joined with "、" and end with "等". Slots A, B, empty give "A、B等", slots A,
        // empty, empty give "A等", and A, B, C give "A、B、C等".
        StringBuffer studentsNamesStringBuffer = new StringBuffer();
        for (int i = 0; i < 3; i++) {
            if (i < 2 && !studentsNamesString[i].equals("") && !studentsNamesString[i + 1].equals("")) {
                studentsNamesStringBuffer.append(studentsNamesString[i] + "、");
            } else if ((i < 2 && !studentsNamesString[i].equals("") && studentsNamesString[i + 1].equals(""))) {
                studentsNamesStringBuffer.append(studentsNamesString[i] + "等");
            } else if (i == 2 && !studentsNamesString[i].equals("")) {
                studentsNamesStringBuffer.append(studentsNamesString[i] + "等");
            }
        }
        int length = courses.size();
        // The dialog blocks until a button is chosen. Its return value is compared with the three
        // action objects to see which one was pressed. Cancel, or closing the dialog, matches
        // neither audit action, so nothing is sent.
        if (courses.size() > 0) {
            Action passAction = new DialogAction("通过");
            Action unpassAction = new DialogAction("不通过");
            Action cancelAction = new DialogAction("取消");
            Action action1 = Dialogs.create().styleClass("cross-platform")
                    .masthead(null)
                    .title("提示").message("已选择" + studentsNamesStringBuffer.toString() + "人，确定选择的课程记录审核通过吗？")
                    .actions(passAction, unpassAction, cancelAction)
                    .showConfirm();
            // Only "通过" or "不通过" sends the request: "通过" sends audit = true and "不通过"
            // sends false.
            if (passAction.equals(action1) || unpassAction.equals(action1)) {
                boolean audit = passAction.equals(action1);
                // The ids are copied into a final array so the task can send them without reading
                // the observable list while it runs.
                final int[] sccIds = new int[courses.size()];
                for (int i = 0; i < courses.size(); i++) {
                    sccIds[i] = courses.get(i).getSccId();
                }
                ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Integer>>() {
                    @Override
                    protected ExecuteResult<Integer> call() {
                        User user = SchoolLauncher.getInstance().getUser();
                        return httpService.auditCourseConsumes(sccIds, audit, user.getUserId(), user.getRealName());
                    }

                    @Override
                    protected void finished(ExecuteResult<Integer> pageResult) {
                        showMessage(pageResult.getResultCode(), pageResult.getMessage());
                        // The result message is always shown, but the page is reloaded only on
                        // SUCCESS. On any other code the table keeps its rows and checked flags,
                        // so the user can retry.
                        if (pageResult.getResultCode() == ResultCode.SUCCESS) {
                            loadTotalData(pagination.getCurrentPageIndex());
                        }
                    }

                    @Override
                    protected void failed() {
                        // If the task itself fails, no result exists, so a fixed error message is
                        // shown and no reload happens.
                        showMessage(ResultCode.ERROR, "参数异常，课酬计算时出错");
                    }
                });
            }
        } else {
            Dialogs.create().styleClass("cross-platform")
                    .masthead(null)
                    .title("提示").message("请选择审核的课程").showWarning();
        }
    }

    @FXML
    public void handleQueryBtnAction(ActionEvent action) {
        // A new query must start at the first page. When the index is not 0, setting it to 0 fires
        // the pagination listener, which loads; when it is already 0, no change event fires, so
        // the load is called here.
        if (pagination.getCurrentPageIndex() != 0) {
            pagination.setCurrentPageIndex(0);
        } else {
            loadTotalData(0);
        }
    }

    @FXML
    public void handleAutoQueryAction(ActionEvent event) {
        loadTotalData(0);
    }

    public static void showDialog(StudentCourse studCourse, DialogActionHandler actionHandler) {
        try {
            // The FXML path is resolved relative to HeadConfirmCourseConsumesController's package.
            // The controller is taken from the loader only after load, since FXMLLoader creates it
            // during loading.
            FXMLLoader fxmlLoader = new FXMLLoader(HeadConfirmCourseConsumesController.class.getResource("HeadConfirmCourseConsumes.fxml"));
            BorderPane vBox = fxmlLoader.load();
            HeadConfirmCourseConsumesController controller = fxmlLoader.getController();
            // The course and handler are passed in before the modal is shown, so the dialog has
            // its data when it appears.
            controller.setClassView(studCourse);
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            // Any load or display error is only printed. No dialog appears, and the caller's
            // handler is never called.
            ex.printStackTrace();
        }
    }

}
