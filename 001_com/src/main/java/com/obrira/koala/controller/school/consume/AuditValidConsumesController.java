/*
 * Lists one page of unaudited student course records for the current school and lets staff pass or
 * reject them, one at a time or in batches. The toggle buttons, text fields, status box and date
 * pickers feed loadTotalData, which builds a filtered PageRequest and runs it through an FxTask.
 * Results replace the shared studentCourses list that the table, the per-row review link, the
 * select-all box and the batch action all read. loadSeq discards stale responses when loads
 * overlap. Each successful audit reloads the current page.
 */
package com.obrira.koala.controller.school.consume;

import com.alipay.api.internal.util.StringUtils;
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
import com.obrira.koala.entity.meta.TeachMethod;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.view.StudentCourse;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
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
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.controlsfx.dialog.Dialogs;

public class AuditValidConsumesController implements Initializable {


    @FXML
    private TableView courseTable;
    @FXML
    private CustomPagination pagination;
    /**
     * Each cell value in this column is a record's sccId, which the cell factory in initialize
     * turns into a review link.
     */
    @FXML
    private TableColumn operateColumn;
    /**
     * Checkbox cells bound to each row's checked flag; handleBatchConfirmBtnAction collects the
     * rows whose flag is set.
     */
    @FXML
    private TableColumn checkBoxColumn;
    @FXML
    private TextField teacherName;
    @FXML
    private TextField className;
    @FXML
    private TextField studentName;
    /**
     * Items come from the type list, and loadTotalData compares the chosen value literally against
     * those strings, so a renamed label must be renamed in both places.
     */
    @FXML
    private ComboBox<String> attendStatus;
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
    private ToolBar auditVaildConsumesToolBarTop;
    @FXML
    private VBox auditVaildConsumesVbox;
    /**
     * Cleared after every load and audit, because loading replaces the rows and their checked
     * flags.
     */
    @FXML
    private CheckBox selectAll;

    //标识班务排课当前选择的课程方式
    Integer teachMethod=0;//0为大班；1为培优；2为晚辅

    //出勤状态
    private ObservableList<String> type =
            FXCollections.observableArrayList(
                    "全部","待老师确认","出勤，待家长审核","出勤","请假" ,"旷课");

    /**
     * Highlights the selected toggle, greys the other two, switches to course mode 2 and reloads
     * from page index 0.
     */
    @FXML
    public void selectDayClassButtonAction(ActionEvent event) {
        //设置选择晚辅时的背景颜色
        dayClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod = 2;
        loadTotalData(0);
        selectAll.setSelected(false);
    }
    /**
     * Same as the other toggle handlers but selects course mode 1, which loadTotalData sends as a
     * HOUR course with TeachMethod.values()[1].
     */
    @FXML
    public void selectCommonClassButtonAction(ActionEvent event) {
        //设置选择培优时的背景颜色
        commonClass.setStyle("-fx-base: #FFE5B4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod = 1;
        loadTotalData(0);
        selectAll.setSelected(false);
    }
    /**
     * Default mode 0, which matches the toggle selected in initialize.
     */
    @FXML
    public void selectTeamClassButtonAction(ActionEvent event) {
        //设置选择大班选的背景颜色
        teamClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod = 0;
        loadTotalData(0);
        selectAll.setSelected(false);
    }

    /**
     * Single page of rows shared by the table, the link cells (which look up rows by sccId),
     * select-all and the batch audit.
     */
    private ObservableList<StudentCourse> studentCourses = FXCollections.observableArrayList();

    /**
     * Incremented by each loadTotalData call. A response is applied only if no newer load started
     * after it.
     */
    private int loadSeq = 0;

    /**
     * Wires controls and the pagination listener, builds the review-link cells, then runs the
     * first load with the default filters.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {


        //设置三个button在一个组里面，选择大班
        final ToggleGroup toggleGroup = new ToggleGroup();
        // The ToggleGroup lets at most one of the three course-mode buttons be selected at a time.
        teamClass.setToggleGroup(toggleGroup);
        teamClass.setSelected(true);
        commonClass.setToggleGroup(toggleGroup);
        dayClass.setToggleGroup(toggleGroup);

        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        // Default range is the last month up to today. plusMonths(-1) clamps to the last valid
        // day, so the 31st becomes the last day of a shorter previous month.
        startDate.setValue(localDate.plusMonths(-1));

        checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));
        courseTable.setItems(studentCourses);

        attendStatus.setItems(type);

        // 监听当前页码变化
        pagination.currentPageIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable,
                                Number oldIndex, Number newIndex) {
                // Every page change, including the one handleQueryBtnAction triggers by resetting
                // to 0, reloads through this listener.
                loadTotalData(newIndex.intValue());
            }
        });


        // Cells are rebuilt on each updateItem, so the link and its enabled state always reflect
        // the row currently in the cell.
        operateColumn.setCellFactory(new Callback<TableColumn<StudentCourse, Integer>, TableCell<StudentCourse, Integer>>() {
            @Override
            public TableCell<StudentCourse, Integer> call(TableColumn<StudentCourse, Integer> param) {
                TableCell<StudentCourse, Integer> tableCell = new TableCell<StudentCourse, Integer>() {

                    @Override
                    protected void updateItem(Integer sccId, boolean empty) {
                        super.updateItem(sccId, empty);
                        if (empty) {
                            this.setText(null);
                            this.setGraphic(null);

                        } else {
                            if (sccId != null) {
                                // Finds the full record for this row's sccId in the current page,
                                // because the cell value carries only the id.
                                StudentCourse studentCourse=studentCourses.stream().filter(
                                        course -> course.getSccId()==sccId).findFirst().get();

                                //终审
                                Hyperlink deleteLink = new Hyperlink("复核");

                                KoalaApplication.floatShowTooptip(deleteLink);

                                // The link is disabled while the record is unconfirmed, or
                                // confirmed as attended with parentConfirmed 0 and an order id.
                                // This is the same HOUR test the batch action rejects with a
                                // warning.
                                if (studentCourse.getCourseType() == CourseType.HOUR &&
                                        (!studentCourse.isConfirmed()
                                                ||(studentCourse.isConfirmed()
                                                  &&studentCourse.getAttendence()==1
                                                  &&studentCourse.getParentConfirmed()==0
                                                  && studentCourse.getOrderId()!=null))) {
                                    deleteLink.setDisable(true);
                                }

                                // MONTH records use the same disable test as HOUR here, although
                                // the batch path checks only isConfirmed for them.
                                if (studentCourse.getCourseType() == CourseType.MONTH &&
                                        (!studentCourse.isConfirmed()
                                                ||(studentCourse.isConfirmed()
                                                &&studentCourse.getAttendence()==1
                                                &&studentCourse.getParentConfirmed()==0
                                                && studentCourse.getOrderId()!=null))) {
                                    deleteLink.setDisable(true);
                                }

                                // Clicking first asks the service whether this single sccId has an
                                // open audition order. Only then does it open the head-confirm
                                // dialog.
                                deleteLink.setOnAction(event -> {
                                    List<Integer> sccids = new ArrayList<>();
                                    sccids.add(studentCourse.getSccId());
                                    String returnName =
                                            RestFactory.getInstance().getHttpService().checkAuditionCurriculumIsDone(sccids);

                                    // Both an empty reply and the literal text "null" count as no
                                    // open order. Any other reply blocks the review.
                                    if (!StringUtils.isEmpty(returnName)&&!"null".equals(returnName)) {
                                        Dialogs.create().styleClass("cross-platform")
                                                .masthead(null)
                                                .title("提示")
                                                .message("请先处理该学生(" + studentCourse.getStudentName() +")的试听课订单！")
                                                .showWarning();
                                        return;
                                    }

                                    // On OK the dialog handler reloads the current page index, so
                                    // the audited row's new state shows without resetting paging.
                                    HeadConfirmCourseConsumesController.showDialog(studentCourse, new DialogActionHandler() {
                                        @Override
                                        public void okCallback(Object userData) {
                                            loadTotalData(pagination.getCurrentPageIndex());
                                        }
                                    });
                                });

                                // Ten pixels of spacing and eight pixels of side padding centre
                                // the single link in the cell.
                                HBox box = new HBox(10, deleteLink);
                                box.setAlignment(Pos.CENTER);
                                box.setPadding(new Insets(0, 8, 0, 8));
                                setGraphic(box);
                            } else {
                                setGraphic(null);
                            }
                        }
                    }

                };

                return tableCell;

            }

        });

        // In small-screen mode an extra bottom toolbar is created and handed with the top one to
        // pageToolBarControl, then added to the vbox.
        if (KoalaApplication.isSmallShow) {
            ToolBar auditVaildConsumesToolBarBottom = new ToolBar();
            KoalaApplication.pageToolBarControl(auditVaildConsumesToolBarTop, auditVaildConsumesToolBarBottom);
            auditVaildConsumesVbox.getChildren().add(auditVaildConsumesToolBarBottom);
        }

        loadTotalData(0);
    }

    /**
     * Builds the filter set from the current controls and fetches one page asynchronously.
     * pageIndex is zero-based, as used by the pagination control.
     */
    public void loadTotalData(int pageIndex) {

        // The request uses one-based page numbers and 30 rows per page, so pageIndex 2 asks for
        // page 3.
        PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);

                        // Blank or whitespace-only text adds no filter, but non-blank text is sent
                        // untrimmed as a contains match.
                        if (teacherName.getText() != null && teacherName.getText().trim().length() > 0) {
                            pageRequest.addFilter("teacherName", teacherName.getText(), "contains");
                        }
                        if (studentName.getText() != null && studentName.getText().trim().length() > 0) {
                            pageRequest.addFilter("studentName", studentName.getText(), "contains");
                        }

                        if (className.getText() != null && className.getText().trim().length() > 0) {
                            pageRequest.addFilter("className", className.getText(), "contains");
                        }

                        // Each status label maps to a fixed set of filters. For example, 出勤
                        // becomes confirmed=true, attendence=1 and parentConfirmed=1, while 请假
                        // becomes confirmed=true and attendence=0. 全部 or no selection adds no
                        // status filter.
                        if (attendStatus.getValue() != null && !attendStatus.getValue().equals("全部")) {

                            if (attendStatus.getValue().equals("待老师确认")) {
                                pageRequest.addFilter("confirmed", false, "eq");
                            }

                            if (attendStatus.getValue().equals("出勤，待家长审核")) {
                                pageRequest.addFilter("confirmed", true, "eq");
                                pageRequest.addFilter("attendence", 1, "eq");
                                pageRequest.addFilter("parentConfirmed", 0, "eq");
                            }

                            if (attendStatus.getValue().equals("出勤")) {
                                pageRequest.addFilter("confirmed", true, "eq");
                                pageRequest.addFilter("attendence", 1, "eq");
                                pageRequest.addFilter("parentConfirmed", 1, "eq");
                            }

                            if (attendStatus.getValue().equals("旷课")) {
                                pageRequest.addFilter("confirmed", true, "eq");
                                pageRequest.addFilter("attendence", 2, "eq");
                            }

                            if (attendStatus.getValue().equals("请假")) {
                                pageRequest.addFilter("confirmed", true, "eq");
                                pageRequest.addFilter("attendence", 0, "eq");
                            }

                        }

                        // Mode 2 filters on MONTH courses only. Modes 0 and 1 filter on HOUR
                        // courses plus the TeachMethod constant whose ordinal equals teachMethod.
                        if(teachMethod == 2) {
                            pageRequest.addFilter("courseType", CourseType.MONTH, "eq");
                        } else {
                            pageRequest.addFilter("courseType", CourseType.HOUR, "eq");
                            pageRequest.addFilter("teachMethod", TeachMethod.values()[teachMethod], "eq");
                        }

                        // These filters are always applied on top of the user's criteria. Both
                        // curriculumDate bounds are inclusive (gte/lte) and are formatted with
                        // CalendarUtils.DATE_FORMATTER; an empty date picker adds no bound.
                        pageRequest.addFilter("visiable", 0, "eq");
                        pageRequest.addFilter("valid", false, "eq");
                        if (startDate.getValue() != null) {
                            pageRequest.addFilter("curriculumDate", CalendarUtils.DATE_FORMATTER.format(startDate.getValue()), "gte");
                        }
                        if (endDate.getValue() != null) {
                            pageRequest.addFilter("curriculumDate", CalendarUtils.DATE_FORMATTER.format(endDate.getValue()), "lte");
                        }


                        // Results are always limited to the school of the launched session.
                        pageRequest.addFilter("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(),"eq");

                        selectAll.setSelected(false);

        // Captures this load's sequence number. For example, if loads 1 and 2 overlap and load 1
        // answers last, its result is dropped because loadSeq is then 2.
        final int seq = ++loadSeq;
        ExecutorsUtils.getInstance().execute(
                new FxTask<PageResult<StudentCourse>>() {
                    @Override
                    protected PageResult<StudentCourse> call() {
                        return httpService.pagedStudentCourse(pageRequest);
                    }

                    @Override
                    protected void finished(PageResult<StudentCourse> studentPageResult) {
                        if (seq != loadSeq) {
                            return;
                        }
                        // Page count is derived from the result using the request's page size of
                        // 30, together with the total element count.
                        pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()),
                                studentPageResult.getTotalElements());

                        // setAll replaces the rows in place, so the table's binding to
                        // studentCourses stays intact.
                        studentCourses.setAll(studentPageResult.getContent());
                    }

                });
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // Reloads the page currently shown, keeping every filter.
        loadTotalData(pagination.getCurrentPageIndex());
    }

    /**
     * Only rows that can pass the batch checks are ticked or unticked. Other rows keep their
     * current checked flag.
     */
    @FXML
    public void handleCheckAction(ActionEvent event) {

        // The event target is the select-all checkbox, so its new state is applied to the eligible
        // rows.
        boolean checked = ((CheckBox)event.getTarget()).isSelected();

        for (StudentCourse course : studentCourses) {

            // A HOUR row qualifies when it is confirmed and not in the attended,
            // parent-unconfirmed state. Attendance other than 1, parentConfirmed of 1, or a
            // missing order id all make it eligible.
            if (course.getCourseType() == CourseType.HOUR &&
                    (course.isConfirmed()
                            && (course.getAttendence() != 1
                            || (course.getAttendence() == 1 && course.getParentConfirmed() == 1)
                            || (course.getAttendence() == 1 && course.getOrderId() == null) ))) {
                course.setChecked(checked);
            }

            // Any confirmed MONTH row qualifies, whatever its parent confirmation.
            if (course.getCourseType() == CourseType.MONTH && course.isConfirmed()) {
                course.setChecked(checked);
            }
        }
    }

    /**
     * Validates the checked rows, asks pass, fail or cancel, then submits all checked sccIds in
     * one audit call.
     */
    @FXML
    public void handleBatchConfirmBtnAction(ActionEvent action) {

        // Only rows on the current page can be checked, since studentCourses holds one page.
        List<StudentCourse> courses = studentCourses.stream().filter(StudentCourse::getChecked).collect(Collectors.toList());

        if (courses.size() == 0) {
            return;
        }

        List<Integer> sccids = new ArrayList<>();
        for(StudentCourse studentCourse:courses) {
            sccids.add(studentCourse.getSccId());
        }
        // One service call covers every checked sccId. The reply, if not empty or "null", is shown
        // in the warning as the student names to resolve.
        String returnName =
                RestFactory.getInstance().getHttpService().checkAuditionCurriculumIsDone(sccids);

        if (!StringUtils.isEmpty(returnName)&&!"null".equals(returnName)) {
            Dialogs.create().styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请先处理学生(" + returnName +")的试听课订单！")
                    .showWarning();
            return;
        }


        // Any unconfirmed MONTH row blocks the whole batch with a warning. Nothing is submitted.
        long monthCount = courses.stream().filter(num -> (num.getCourseType()==CourseType.MONTH && !num.isConfirmed())).count();
        if (monthCount > 0) {
            Dialogs.create().styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("批量确认的学员课时表中有老师或是学员家长未做出勤操作的记录，请在老师和家长都做出勤操作之后在复核")
                    .showWarning();
            return;
        }

        // Any HOUR row matching the link-disable test also blocks the whole batch.
        long hourCount = courses.stream().filter(
                course -> (
                        course.getCourseType() == CourseType.HOUR &&
                                (
                                        !course.isConfirmed()
                                                || (
                                                course.isConfirmed() && course.getAttendence() == 1 && course.getParentConfirmed() == 0 && course.getOrderId() != null
                                        )
                                )
                )
        ).count();

        if (hourCount > 0) {

            Dialogs.create().styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("批量确认的学员课时表中有老师或是学员家长未做出勤操作的记录，请在老师和家长都做出勤操作之后在复核")
                    .showWarning();
            return;
        }

        // 收集最多三个不重复的学生姓名用于提示
        String[] studentsNamesString = new String[]{"", "", ""};
        // Collects up to three distinct student names in order of first appearance. For names A,
        // A, B, C, D the array becomes A, B, C.
        int nameFlag = 0;
        Iterator<StudentCourse> iter = courses.iterator();
        while(nameFlag<3&&iter.hasNext()) {
            int j = 0;
            String studentName = iter.next().getStudentName();
            for (int i = 0; i < 3; i++) {
                // The inner loop counts matches among the three slots. A name equal to an earlier
                // slot, or equal to the empty placeholder, is skipped.
                if (studentsNamesString[i].equals(studentName)) {
                    j++;
                }
            }
            if (j == 0) {
                studentsNamesString[nameFlag] = studentName;
                nameFlag++;
            }
        }


        // Joins the filled slots with 、. For A, B, C this gives "A、B、C", and for A, B and an empty
        // slot it gives "A、B".
        StringBuffer studentsNamesStringBuffer = new StringBuffer();
        for(int i=0;i<3;i++) {
            if(i<2&&!studentsNamesString[i].equals("")&&!studentsNamesString[i+1].equals("")) {
                studentsNamesStringBuffer.append(studentsNamesString[i]+"、");
            } else if(!studentsNamesString[i].equals("")&&(i==2||studentsNamesString[i+1].equals(""))){
                studentsNamesStringBuffer.append(studentsNamesString[i]);
            }
        }

        int size = courses.size();
        if (courses.size() > 0) {

            final org.controlsfx.control.action.Action passAction = new org.controlsfx.dialog.DialogAction("通过");
            final org.controlsfx.control.action.Action unpassAction = new org.controlsfx.dialog.DialogAction("不通过");
            final org.controlsfx.control.action.Action cancelAction = new org.controlsfx.dialog.DialogAction("取消");
            org.controlsfx.control.action.Action result;
            // When more than three distinct names are selected, the prompt adds 等人 to show the
            // list is cut short.
            if (courses.stream().map(StudentCourse::getStudentName).distinct().count() > 3) {
                result = Dialogs.create().styleClass("cross-platform")
                        .masthead(null)
                        .title("提示")
                        .message("已选择"+studentsNamesStringBuffer.toString() +"等人，确定选择的课程记录审核通过吗？")
                        .actions(passAction, unpassAction, cancelAction)
                        .showConfirm();
            }else {
                result = Dialogs.create().styleClass("cross-platform")
                        .masthead(null)
                        .title("提示")
                        .message("已选择"+studentsNamesStringBuffer.toString() +"确定选择的课程记录审核通过吗？")
                        .actions(passAction, unpassAction, cancelAction)
                        .showConfirm();
            }

            // Only 通过 or 不通过 sends the request: 通过 sends audit=true and 不通过 sends false.
            if (passAction.equals(result) || unpassAction.equals(result)) {
                // 通过 maps to true and 不通过 to false. Closing the dialog or choosing 取消 leaves
                // result as neither, so nothing is sent.
                boolean audit = passAction.equals(result) ? true : false;

                // The ids are copied into an int array in the same order as the checked rows.
                int[] sccIds = new int[courses.size()];

                for (int i = 0; i < courses.size(); i++) {
                    sccIds[i] = courses.get(i).getSccId();
                }

                ExecutorsUtils.getInstance().execute(
                        new FxTask<ExecuteResult<Integer>>() {
                            @Override
                            protected ExecuteResult<Integer> call() {

                                // The audit is recorded against the logged-in user's id and real
                                // name.
                                User user = SchoolLauncher.getInstance().getUser();
                                return httpService.auditCourseConsumes(sccIds, audit, user.getUserId(), user.getRealName());
                            }

                            @Override
                            protected void finished(ExecuteResult<Integer> pageResult) {

                                // Shows the server's result code and message every time. Only
                                // SUCCESS triggers a reload of the current page.
                                showMessage(pageResult.getResultCode(), pageResult.getMessage());
                                if (pageResult.getResultCode() == ResultCode.SUCCESS) {
                                    loadTotalData(pagination.getCurrentPageIndex());
                                }
                            }
                            @Override
                            protected void failed() {
                                // A failed task only shows a warning. The page is not reloaded, so
                                // the rows keep their checked state.
                                Dialogs.create().styleClass("cross-platform")
                                        .masthead(null)
                                        .title("提示")
                                        .message("参数异常，课酬计算时出错，复核失败")
                                        .showWarning();
                            }
                        });

            }
            // Runs right after the dialog returns, whatever the choice, before any submitted audit
            // finishes.
            selectAll.setSelected(false);
        } else {
            Dialogs.create().styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请选择审核的课程")
                    .showWarning();
        }
    }

    @FXML
    public void handleQueryBtnAction(ActionEvent action) {
        // Resetting a non-zero index fires the pagination listener, which loads page 0. Calling
        // loadTotalData here as well would load it twice.
        if (pagination.getCurrentPageIndex() != 0) {
            pagination.setCurrentPageIndex(0);
        } else {
            loadTotalData(0);
        }
    }

    @FXML
    public void handleAutoQueryAction(ActionEvent event) {
        // Loads page 0 without moving the pagination index, unlike handleQueryBtnAction.
        loadTotalData(0);
    }

    /**
     * Loads HeadConfirmCourseConsumes.fxml relative to HeadConfirmCourseConsumesController, passes
     * it the record and handler, and shows it as a modal.
     */
    public static void showDialog(StudentCourse studCourse, DialogActionHandler actionHandler) {

        try {
            FXMLLoader fxmlLoader = new FXMLLoader(HeadConfirmCourseConsumesController.class.getResource("HeadConfirmCourseConsumes.fxml"));
            BorderPane vBox = fxmlLoader.load();

            HeadConfirmCourseConsumesController controller = fxmlLoader.getController();

            controller.setClassView(studCourse);
            controller.setDialogActionHandler(actionHandler);

            // Any load or controller failure is printed and swallowed, so no dialog appears and
            // the handler is never called.
            KoalaApplication.showModalMessage(vBox );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
