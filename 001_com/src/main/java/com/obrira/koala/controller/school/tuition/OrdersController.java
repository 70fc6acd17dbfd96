/*
 * Lists the current school's orders in a paged table, filtered by order id, state, pay type and
 * date range, with per-row links to confirm an order or open its details. initialize fills the
 * state and pay-type choices, sets a one-month default range and wires page changes to loadData.
 * It then installs the link cell factory before loading page 0. loadData builds an OrdersQuery
 * inside an FxTask and calls pagedOrders. Confirming calls saveRecharge, reports the result code,
 * closes open dialogs and reloads the first page, while viewing opens ViewOrderController's dialog
 * and forwards its ok result to dialogActionHandler.
 */
package com.obrira.koala.controller.school.tuition;

import com.obrira.core.page.PageResult;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.ErpOrderInfo;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.meta.OrderStateEnum;
import com.obrira.koala.entity.meta.PayTypeEnum;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.query.OrdersQuery;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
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
import org.controlsfx.dialog.Dialogs;

public class OrdersController extends DialogController implements Initializable {

    @FXML
    TextField orderIdTextField;
    @FXML
    private CustomPagination pagination;
    @FXML
    private ComboBox<OrderStateEnum> statusIds;
    @FXML
    private ComboBox<PayTypeEnum> payTypeQuery;

    @FXML
    private TableView<ErpOrderInfo> orderInfoTableView;
    /**
     * Rows shown by the table; the operate cells search this list by id to find their order, so it
     * must hold the current page.
     */
    private ObservableList<ErpOrderInfo> orders = FXCollections.observableArrayList();
    @FXML
    private TableColumn operateColumn;

    @FXML
    private DatePicker startDate;

    @FXML
    private DatePicker endDate;

    /**
     * 学生
     */
    private Student student;
    @FXML
    private VBox ordersVbox;
    @FXML
    private ToolBar ordersToolBarTop;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Every enum value becomes a state choice; loadData treats a choice whose key is all as no
        // filter.
        statusIds.getItems().addAll(OrderStateEnum.values());

        orderInfoTableView.setItems(orders);

        payTypeQuery.getItems().addAll(PayTypeEnum.values());

        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        startDate.setValue(localDate.plusMonths(-1));

        // Picking another page in the pager reloads that index with the current filter values.
        pagination.currentPageIndexProperty().addListener((observable, oldValue, newValue) -> loadData(newValue.intValue()));
        operateColumn.setCellFactory(new Callback<TableColumn<ErpOrderInfo, Integer>, TableCell<ErpOrderInfo, Integer>>() {
            @Override
            public TableCell<ErpOrderInfo, Integer> call(TableColumn<ErpOrderInfo, Integer> param) {
                TableCell<ErpOrderInfo, Integer> tableCell = new TableCell<ErpOrderInfo, Integer>() {
                    @Override
                    protected void updateItem(Integer id, boolean empty) {
                        super.updateItem(id, empty);
                        if (empty) {
                            this.setText(null);
                            this.setGraphic(null);
                        } else {
                            this.setGraphic(null);
                            // A non-empty cell with a null id shows nothing.
                            if (id != null) {
                                HBox box = new HBox();
                                box.setSpacing(10.0);
                                box.setPadding(new Insets(0, 8, 0, 8));
                                // Looks up the row's full ErpOrderInfo in orders by id, so that
                                // both links act on that order.
                                ErpOrderInfo orderInfo = orders.stream().filter(course -> course.getId() == id).findFirst().get();


                                //确认订单
                                Hyperlink overdraftLink = new Hyperlink("确认订单");
                                KoalaApplication.floatShowTooptip(overdraftLink);
                                Hyperlink overdraftLink1 = new Hyperlink("查看订单详情");
                                KoalaApplication.floatShowTooptip(overdraftLink1);

                                // Both links are visible only for state ids 0 and 1; for any other
                                // state they are hidden but, because managed is left unchanged,
                                // still take their space in the HBox.
                                if (0 == orderInfo.getStateId() || 1 == orderInfo.getStateId()) {
                                    overdraftLink.setVisible(true);
                                    overdraftLink1.setVisible(true);
                                } else {
                                    overdraftLink.setVisible(false);
                                    overdraftLink1.setVisible(false);
                                }

                                overdraftLink.setOnAction(event -> {
                                    enterOrder(orderInfo);
                                });

                                overdraftLink1.setOnAction(event -> {
                                    viewOrder(orderInfo);
                                });

                                //获取操作按钮
                                box.getChildren().addAll(overdraftLink, overdraftLink1);
                                this.setGraphic(box);
                            }
                        }
                    }
                };
                return tableCell;
            }
        });

        loadData(0);
    }

    /**
     * 查看订单
     *
     * @param orderInfo
     */
    private void viewOrder(ErpOrderInfo orderInfo) {
        try {
            // An ok from the detail dialog is passed on to this controller's own handler, and the
            // list reloads from page 0 only when that handler is set.
            ViewOrderController.showDialog(orderInfo, new DialogActionHandler<ErpOrderInfo>() {
                @Override
                public void okCallback(ErpOrderInfo orderInfo) {
                    if (null != dialogActionHandler) {
                        dialogActionHandler.okCallback(orderInfo);
                        loadData(0);
                    }
                }
            });
        } catch (IOException e) {
            // If the dialog cannot be opened because of an IOException, a warning is shown instead
            // of propagating the error.
            Dialogs.create().styleClass("cross-platform").masthead(null)
                    .title("提示").message("操作失败")
                    .showWarning();
        }
    }

    private void enterOrder(ErpOrderInfo orderInfo) {
        // When saveRecharge throws, the error dialog is shown and call returns null, which
        // finished leaves with the dialogs open.
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<ErpOrderInfo>>() {
            @Override
            protected ExecuteResult<ErpOrderInfo> call() {
                try {
                    return httpService.saveRecharge(orderInfo);
                } catch (Exception e) {
                    Platform.runLater(() -> Dialogs.create().styleClass("cross-platform").masthead(null)
                            .title("警告").message("操作失败:" + e.getMessage())
                            .showError());
                }
                return null;
            }

            @Override
            protected void finished(ExecuteResult<ErpOrderInfo> orderInfoExecuteResult) {
                if (orderInfoExecuteResult == null) {
                    return;
                }
                // Each of the three handled codes gives its own notice and then closes every open
                // dialog: SUCCESS is notified top-right, FAIL in the center, and ERROR through a
                // modal error dialog. A code outside these three closes nothing but still reloads.
                switch (orderInfoExecuteResult.getResultCode()) {
                    case SUCCESS:
                        Notifications.create()
                                .title("提示")
                                .text("操作成功")
                                .hideAfter(Duration.seconds(3))
                                .position(Pos.TOP_RIGHT)
                                .onAction(event -> {
                                }).showInformation();
                        //关闭详情
                        closeDialogAll();
                        break;
                    case FAIL:
                        Notifications.create()
                                .title("提示")
                                .text("确认充值失败：" + orderInfoExecuteResult.getMessage())
                                .hideAfter(Duration.seconds(3))
                                .position(Pos.CENTER)
                                .onAction(event -> {
                                }).showInformation();
                        closeDialogAll();
                        break;
                    case ERROR:
                        Dialogs.create()
                                .styleClass("cross-platform").masthead(null)
                                .title("警告").message("确认订单失败:" + orderInfoExecuteResult.getMessage())
                                .showError();
                        closeDialogAll();
                        break;
                }
                // Clearing first empties the table while the reload is in flight, then page 0 is
                // fetched with the current filters.
                orders.clear();
                loadData(0);
            }
        });

    }

    /**
     * 加载数据
     *
     * @param pageIndex
     */
    public void loadData(int pageIndex) {
        // Page numbers sent are one-based with 30 rows per page, so pager index 0 requests page 1
        // and index 2 requests page 3.
        OrdersQuery<ErpOrderInfo> pageRequest = new OrdersQuery<ErpOrderInfo>(pageIndex + 1, 30);

        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<ErpOrderInfo>>() {
            @Override
            protected PageResult<ErpOrderInfo> call() {
                //订单id
                String orderId = orderIdTextField.getText().trim();
                if (orderId.length() > 0) {
                    pageRequest.addFilter("orderId", orderId, "contains");
                }

                //状态
                OrderStateEnum stateEnum = statusIds.getSelectionModel().getSelectedItem();
                // A key of all adds no state filter; any other key must parse as an integer, e.g.
                // key 2 adds stateId eq 2.
                if (null != stateEnum && !"all".equals(stateEnum.getKey())) {
                    pageRequest.addFilter("stateId", Integer.valueOf(stateEnum.getKey()), "eq");
                }

                //支付类型
                PayTypeEnum payType = payTypeQuery.getSelectionModel().getSelectedItem();
                // The all check uses the pay type code, while the value sent in the filter is
                // getPayType.
                if (null != payType && !"all".equals(payType.getPayTypeCode())) {
                    pageRequest.addFilter("payType", payType.getPayType(), "eq");
                }

                // 学校id
                pageRequest.addFilter("school.schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");

                //限制时间
                pageRequest.setStartDate(startDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(startDate.getValue()));
                // The end date is sent one day later, so picking day D sends D+1 and records from
                // day D fall before that bound.
                pageRequest.setEndDate(endDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(endDate.getValue().plusDays(1)));
                return httpService.pagedOrders(pageRequest);
            }

            @Override
            protected void finished(PageResult<ErpOrderInfo> orderInfoPageResult) {
                // A null page is replaced by an empty one with a total of zero, so the pager and
                // the table both reset to empty.
                if (null == orderInfoPageResult) {
                    orderInfoPageResult = new PageResult<>();
                    orderInfoPageResult.setTotalElements(0L);
                    orderInfoPageResult.setContent(new ArrayList<ErpOrderInfo>());
                }

                // The page count comes from the total and the requested page size of 30.
                pagination.setCurrentPageCount(orderInfoPageResult.getPageCount(pageRequest.getPageSize()), orderInfoPageResult.getTotalElements());
                orders.setAll(orderInfoPageResult.getContent());
            }
        });
    }

    /**
     * 刷新数据
     *
     * @param event
     */
    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // Reloads the page currently shown, with the filter values read again.
        loadData(pagination.getCurrentPageIndex());
    }

    /**
     * 查询
     *
     * @param event
     */
    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        // A new query always starts from page 0.
        loadData(0);
    }

}
