/*
 * JavaFX controller for a paged, filterable table of course orders that walks each order through a
 * step-by-step enrolment flow. Filter controls and the pagination index feed loadData, which
 * builds a KoclaOrderQuery inside a background FxTask and writes the returned page into
 * koclaOrderInfos, the list backing the table. Each row's operate column shows a hyperlink chosen
 * by the order's status. Clicking it opens, through showNextDialog, the dialog for the next step.
 * The archive and record steps both end in createStudentRecord, which registers the student
 * remotely, creates the archive, sets the order to status 3 and then opens the class dialog. Most
 * dialog callbacks reload the current page so the row reflects its new status.
 */
package com.obrira.koala.controller.school.recruit;

import com.obrira.core.page.PageResult;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.KoclaOrderInfo;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.meta.KoclaOrderStateEnum;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.rest.query.KoclaOrderQuery;
import com.obrira.koala.util.KoclaInterfaceUtil;
import com.obrira.koala.vo.KoclaCourseVo;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.json.JSONException;
import org.json.JSONObject;

public class KoclaOrdersController extends DialogController implements Initializable {
    @FXML TextField koclaAccountTextField;
    @FXML TextField orderCodeTextField;
    @FXML private CustomPagination pagination;
    /**
     * Filled with every KoclaOrderStateEnum constant in initialize. An entry whose key is "all"
     * adds no status filter in loadData.
     */
    @FXML private ComboBox<KoclaOrderStateEnum> statusIds; // 订单状态
    /**
     * Filled asynchronously by loadCourse. The last entry is a synthetic "全部" course with id
     * "all", which means no course filter.
     */
    @FXML private ComboBox<KoclaCourseVo> courseCmb; // 课程
    @FXML private TableView<KoclaOrderInfo> koclaOrderInfoTable;
    private KoclaOrderInfo koclaOrderInfoEntity;
    /**
     * Shared by the table and by the operate-column cells, which look up the full order for a
     * row's id in this list. Only loadData replaces its contents.
     */
    private ObservableList<KoclaOrderInfo> koclaOrderInfos = FXCollections.observableArrayList();

    /**
     * Raw-typed column. Its cells receive the order id as an Integer and render a hyperlink for
     * that order instead of text.
     */
    @FXML private TableColumn operateColumn; // 操作
    @FXML private DatePicker startDate;
    @FXML private DatePicker endDate;
    @FXML private VBox koclaOrderVbox;
    @FXML private ToolBar koclaOrderToolBarTop;
    private Student student;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        statusIds.getItems().addAll(KoclaOrderStateEnum.values());
        koclaOrderInfoTable.setItems(koclaOrderInfos);
        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        // Default range is the last month up to today. LocalDate clamps the day, so on the 31st of
        // a month the start falls on the last day of the previous month.
        startDate.setValue(localDate.plusMonths(-1));
        // 分页加载
        pagination.currentPageIndexProperty().addListener((observable, oldValue, newValue) -> loadData(newValue.intValue()));
        loadCourse();
        operateColumn.setCellFactory(new Callback<TableColumn<KoclaOrderInfo, Integer>, TableCell<KoclaOrderInfo, Integer>>() {
            @Override
            public TableCell<KoclaOrderInfo, Integer> call(final TableColumn<KoclaOrderInfo, Integer> param) {
                TableCell<KoclaOrderInfo, Integer> tableCell = new TableCell<KoclaOrderInfo, Integer>() {
                    @Override
                    protected void updateItem(Integer orderId, boolean empty) {
                        super.updateItem(orderId, empty);
                        if (empty || orderId == null) {
                            setText(null);
                            setGraphic(null);
                        } else if (orderId != null) {
                            HBox box = new HBox();
                            box.setSpacing(10);
                            box.setPadding(new Insets(0, 8, 0, 8));
                            // The cell only knows the id, so the matching order is taken from the
                            // current page's list. This relies on the id being present, which
                            // holds because that list is also the table's item list.
                            KoclaOrderInfo koclaOrderInfo = koclaOrderInfos.stream().filter(orderInfo -> orderInfo.getOrderId() == orderId.intValue()).findFirst().get();
                            box.getChildren().addAll(setLinkAction(koclaOrderInfo));
                            setGraphic(box);
                        }
                    }
                };
                return tableCell;
            }
        });


        // In small-screen mode a second toolbar is added at the bottom of the VBox and handed,
        // together with the top toolbar, to KoalaApplication.mainToolBarControl.
        if (KoalaApplication.isSmallShow) {

            ToolBar koclaOrderToolBarBottom = new ToolBar();
            KoalaApplication.mainToolBarControl(koclaOrderToolBarTop, koclaOrderToolBarBottom);
            koclaOrderVbox.getChildren().add(koclaOrderToolBarBottom);

        }

        loadData(0);
    }

    /**
     * 设置展示的操作
     */
    public Hyperlink setLinkAction(KoclaOrderInfo koclaOrderInfo) {
        Hyperlink studyLink = new Hyperlink();
        studyLink.setAlignment(Pos.CENTER);
        // Statuses 1 to 3 each get a link that continues the flow through showNextDialog. Status 4
        // gets a hidden link. Any other value, for example 0, gets a link that first validates the
        // order.
        switch (koclaOrderInfo.getStatusId()) {
            case 1: {
                studyLink.setText("添加档案");
                studyLink.setOnAction(event -> {
                    showNextDialog(koclaOrderInfo);
                });
                break;
            }
            case 2: {
                studyLink.setText("添加学籍");
                studyLink.setOnAction(event -> {
                    showNextDialog(koclaOrderInfo);
                });
                break;
            }
            case 3: {
                studyLink.setText("报班");
                studyLink.setOnAction(event -> {
                    showNextDialog(koclaOrderInfo);
                });
                break;
            }
            case 4: {
                studyLink.setText("已报班");
                // The hidden link is still returned and added to the cell, so the row keeps its
                // layout but shows no action.
                studyLink.setVisible(false);
                break;
            }
            default: {
                studyLink.setText("验证订单");
                studyLink.setOnAction(event -> {
                    ValidOrderController.showDialog(koclaOrderInfo, new DialogActionHandler<KoclaOrderInfo>() {
                        @Override
                        public void okCallback(KoclaOrderInfo o) {
                            // The callback's order o is the validated one, so its status, not the
                            // stale row's, decides which dialog showNextDialog opens next.
                            loadData(pagination.getCurrentPageIndex());
                            showNextDialog(o);
                        }
                    });
                });
                break;
            }
        }
        KoalaApplication.floatShowTooptip(studyLink);
        return studyLink;
    }

    /**
     * 根据订单的状态不同跳转到不同的页面
     *
     * @param orderInfo 订单对象
     */
    public void showNextDialog(KoclaOrderInfo orderInfo) {
        // There is no case for status 4 or for unknown statuses, so for those this method does
        // nothing.
        switch (orderInfo.getStatusId()) {
            case 1: {
                // A fresh Student is seeded with the order's mobile number as contact and with the
                // order's account, for the archive dialog to complete.
                Student studentParam = new Student();
                studentParam.setContact(orderInfo.getMobileIphone());
                studentParam.setKoclaAccount(orderInfo.getKoclaAccount());
                AddStudentArchivesController.showDialog(orderInfo.getOrderId(), studentParam, "order"
                        , new DialogActionHandler<KoclaOrderInfo>() {
                            @Override
                            public void okCallback(KoclaOrderInfo o) {
                                // The order returned by the archive dialog goes straight into the
                                // record step, so the user does not have to click again for status
                                // 2.
                                createStudentRecord(o);
                                loadData(pagination.getCurrentPageIndex());
                            }
                        });
                break;
            }
            case 2: {
                createStudentRecord(orderInfo);
                break;
            }
            case 3: {
                // Requires the order to carry degree info with a student. That student and the
                // order id are passed to the class-enrolment dialog.
                AddStudentClassController.showDialog(orderInfo.getDegreeInfo().getStudent(), orderInfo.getOrderId(),
                        new DialogActionHandler<KoclaOrderInfo>() {
                            @Override
                            public void okCallback(KoclaOrderInfo o) {
                                loadData(pagination.getCurrentPageIndex());
                            }
                        });
                break;
            }
        }
    }

    /**
     * Creates a student record in two stages. It first calls the remote record interface and, only
     * if that returns code "0", creates the archive through httpService and then moves the order
     * to status 3.
     */
    private void createStudentRecord(KoclaOrderInfo koclaOrderInfo) {
        Student studentParam = koclaOrderInfo.getDegreeInfo().getStudent();
        // The student is taken from the order's degree info and changed in place, getting the
        // current launcher school before it is sent to createStudentArchives.
        studentParam.setSchool(SchoolLauncher.getInstance().getSchool());
        Action okAction = new DialogAction("确定");
        Action confirmAction = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("是否要给" + studentParam.getStudentName() + "建立学籍?")
                .actions(okAction, new DialogAction("取消")).showConfirm();
        // showConfirm returns the action the user chose, so only the "确定" button passes.
        // Cancelling or closing the dialog takes the else branch, which just closes the open
        // dialogs.
        if (okAction.equals(confirmAction)) {
            // Each branch below reaches closeDialogAll, either directly or through
            // updateOrderInfo.
            showLoadDialog("正在创建学籍请稍后  ");
            Map<String, String> params = new HashMap<>();
            params.put("userName", studentParam.getKoclaAccount());
            // The remote side receives the guardian's first contact as the phone, not the
            // student's own contact.
            params.put("phone", studentParam.getGuardContact1());
            params.put("classesId", "8a2100d14f6abd15014f6e0d5cdc0e21");
            // modifyTime is the current moment formatted by CalendarUtils.formatDateTime.
            params.put("modifyTime", CalendarUtils.formatDateTime(new Date()));
            // Called directly rather than inside an FxTask, so the caller waits for this response
            // before the archive task is queued.
            JSONObject json = KoclaInterfaceUtil.recordERP(params);
            try {
                String code = json.getString("code");
                switch (code) {
                    case "0":
                        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Student>>() {
                            @Override
                            protected ExecuteResult<Student> call() {
                                ExecuteResult<Student> result = null;
                                try {
                                    // Any exception from the archive call becomes a FAIL result,
                                    // so finished always gets a result object to inspect.
                                    result = httpService.createStudentArchives(studentParam);
                                } catch (Exception e) {
                                    result = new ExecuteResult<>(ResultCode.FAIL);
                                }
                                return result;
                            }

                            @Override
                            protected void finished(ExecuteResult<Student> studentResult) {
                                // A null payload counts as failure. A non-null one moves the order
                                // to status 3, where the class dialog is the next step.
                                if (null != studentResult.getResult()) {
                                    updateOrderInfo(koclaOrderInfo, 3);
                                } else {
                                    Notifications.create().title("提示").
                                            text("创建学籍失败：考勤系统登记学员失败").hideAfter(javafx.util.Duration.seconds(3.0)).
                                            position(Pos.TOP_RIGHT).
                                            onAction(event -> {
                                            }).showInformation();
                                    closeDialogAll();
                                }
                            }
                        });
                        break;
                    // Any code other than "0" shows the server's "msg" text. If "msg" is missing,
                    // getString throws a JSONException and the generic notice below is shown
                    // instead.
                    default:
                        closeDialogAll();
                        loadData(pagination.getCurrentPageIndex());
                        Notifications.create().title("提示").
                                text("创建学籍失败：" + json.getString("msg")).hideAfter(javafx.util.Duration.seconds(3.0)).
                                position(Pos.TOP_RIGHT).
                                onAction(event -> {
                                }).showInformation();
                        break;
                }
            } catch (JSONException e) {
                closeDialogAll();
                Notifications.create().title("提示").
                        text("处理失败，请稍后再试！").hideAfter(javafx.util.Duration.seconds(3.0)).
                        position(Pos.TOP_RIGHT).
                        onAction(event -> {
                        }).showInformation();
            }
        } else {
            closeDialogAll();
        }

    }

    /**
     * Sends the status change to httpService on a background task. It then reports the result
     * under the label "建学籍", closes the dialogs, reloads the current page and opens the
     * class-enrolment dialog for the same student.
     */
    private void updateOrderInfo(KoclaOrderInfo koclaOrderInfo, Integer statesId) {
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<KoclaOrderInfo>>() {
            @Override
            protected ExecuteResult<KoclaOrderInfo> call() {
                return httpService.updateOrderStatus(koclaOrderInfo.getOrderId(), statesId);
            }

            @Override
            protected void finished(ExecuteResult<KoclaOrderInfo> orderResult) {
                showMessage(orderResult.getResultCode(), "建学籍");
                closeDialogAll();
                loadData(pagination.getCurrentPageIndex());
                AddStudentClassController.showDialog(koclaOrderInfo.getDegreeInfo().getStudent(), koclaOrderInfo.getOrderId(), new DialogActionHandler<KoclaOrderInfo>() {
                    @Override
                    public void okCallback(KoclaOrderInfo o) {
                        loadData(pagination.getCurrentPageIndex());
                    }
                });
            }
        });
    }

    /**
     * Fetches the school's courses on a background task and fills courseCmb with them, adding the
     * "all" entry.
     */
    public void loadCourse() {
        try {
            ExecutorsUtils.getInstance().execute(new FxTask<List<KoclaCourseVo>>() {
                @Override
                protected List<KoclaCourseVo> call() {
                    List<KoclaCourseVo> list = new ArrayList<>();
                    try {
                        // On failure the notice is posted to the JavaFX thread with
                        // Platform.runLater, and the empty list is returned, so the combo ends up
                        // holding only the "全部" entry.
                        list = KoclaInterfaceUtil.getCourseByOrgId((SchoolLauncher.getInstance().getSchool().getSchoolId()));
                    } catch (Exception e) {
                        Platform.runLater(() -> Notifications.create().title("提示").
                                text("获取数据失败，请稍后再试!").hideAfter(javafx.util.Duration.seconds(3.0)).
                                position(Pos.TOP_RIGHT).
                                onAction(event -> {
                                }).showInformation());
                    }
                    return list;
                }

                @Override
                protected void finished(List<KoclaCourseVo> courses) {
                    KoclaCourseVo koclaCourseVo = new KoclaCourseVo();
                    koclaCourseVo.setCourseName("全部");
                    koclaCourseVo.setCourseId("all");
                    // Appended after the fetched courses, so "全部" is always the last entry.
                    courses.add(koclaCourseVo);
                    courseCmb.getItems().setAll(courses);
                    // Cells show the course name as a Label graphic, because the course objects
                    // themselves supply no display text here.
                    courseCmb.setCellFactory(new Callback<ListView<KoclaCourseVo>, ListCell<KoclaCourseVo>>() {
                        public ListCell<KoclaCourseVo> call(ListView<KoclaCourseVo> list) {
                            return new ListCell<KoclaCourseVo>() {
                                protected void updateItem(KoclaCourseVo course, boolean empty) {
                                    super.updateItem(course, empty);
                                    Label rect = new Label();
                                    if (course != null) {
                                        rect.setText(course.getCourseName());
                                        setGraphic(rect);
                                    }
                                }
                            };
                        }
                    });
                }
            });
        } catch (Exception e) {
            Notifications.create().title("提示").
                    text("获取数据失败，请稍后再试!").hideAfter(javafx.util.Duration.seconds(3.0)).
                    position(Pos.TOP_RIGHT).
                    onAction(event -> {
                    }).showInformation();
        }
    }

    /**
     * pageIndex is zero-based, as the pagination control reports it. The query wants page numbers
     * starting at 1 with 30 rows a page, so index 2 requests page 3, rows 61 to 90.
     */
    public void loadData(int pageIndex) {
        KoclaOrderQuery pageRequest = new KoclaOrderQuery(pageIndex + 1, 30);
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<KoclaOrderInfo>>() {
            @Override
            protected PageResult<KoclaOrderInfo> call() {
                // Filters are read when the task runs rather than when loadData is called. Blank
                // text fields add no filter, and text filters match by "contains" after trimming.
                String koclaAccount = koclaAccountTextField.getText().trim();
                if (koclaAccount.length() > 0) {
                    pageRequest.addFilter("koclaAccount", koclaAccount, "contains");
                }
                String orderCode = orderCodeTextField.getText().trim();
                if (orderCode.length() > 0) {
                    pageRequest.addFilter("orderCode", orderCode, "contains");
                }
                KoclaCourseVo course = courseCmb.getSelectionModel().getSelectedItem();
                if (null != course && !"all".equals(course.getCourseId())) {
                    // The course filter matches the degree's course name exactly, not the course
                    // id.
                    pageRequest.addFilter("degreeInfo.courseName", course.getCourseName(), "eq");
                }

                KoclaOrderStateEnum state = statusIds.getSelectionModel().getSelectedItem();
                if (null != state && !"all".equals(state.getKey())) {
                    // Enum keys are strings. Any key other than "all" is parsed as the numeric
                    // status id, so a non-numeric key would throw NumberFormatException here.
                    pageRequest.addFilter("statusId", Integer.valueOf(state.getKey()), "eq");
                }

                // An empty date picker sends no bound for that end of the range.
                pageRequest.setStartDate(startDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(startDate.getValue()));
                // The bound sent is the day after the chosen end date, so picking the 10th sends
                // the 11th. This lets orders placed at any time on the 10th fall before the bound.
                pageRequest.setEndDate(endDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(endDate.getValue().plusDays(1)));
                return httpService.pagedKoclaOrderInfos(pageRequest);
            }

            @Override
            protected void finished(PageResult<KoclaOrderInfo> studentPageResult) {
                // The page count is worked out from the total and the same page size of 30 that
                // the query used, so the pager and the rows stay consistent.
                pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()),
                        studentPageResult.getTotalElements());
                // Replacing the list's contents updates the table and the data the operate-column
                // cells search, both in one step.
                koclaOrderInfos.setAll(studentPageResult.getContent());
            }
        });
    }

    /**
     * 刷新
     */
    @FXML public void handleRefreshButtonAction(ActionEvent event) {
        // Reloads the current page with the filter values as they are now.
        loadData(pagination.getCurrentPageIndex());
    }

    @FXML public void handleQueryButtonAction(ActionEvent event) {
        // A new query starts again from the first page, because results for the new filters may
        // have fewer pages than the current index.
        this.loadData(0);
    }
}
