/*
 * Lists a school's recharge and refund records page by page, with filters and totals. initialize
 * binds the table and combo boxes and sets the date range from one month back to today. It
 * installs cell factories for the remark and operate columns, hooks the pagination, and loads page
 * 0. loadData turns the filters into a parameter map and queries the server through a background
 * task. When the task finishes, the rows, the page count and the totals are replaced. A change to
 * the pagination's page index reloads data, so the query handler resets the index rather than
 * loading directly when it is not already 0.
 */
package com.obrira.koala.controller.school.consume;

import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.Pager;
import com.obrira.core.util.CalendarUtils;
import com.obrira.core.util.NumberFormatUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Student;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.HashMap;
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
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

/**
 * 充值退费记录
 */
public class RechargeAndRefundListController extends DialogController implements Initializable {
    @FXML
    private TableView<Map<String, Object>> chargeTable;
    @FXML
    private DatePicker startDate;
    @FXML
    private Label title;

    @FXML
    private Label classIncomeAmount;
    @FXML
    private Label rechargeAmount;
    @FXML
    private Label returnPremiumAmount;

    @FXML
    private TextField studentCodeTextField;
    @FXML
    private TextField studentNameTextField;

    @FXML
    private DatePicker endDate;

    @FXML
    private ComboBox<String> doTypeText;

    @FXML
    private ComboBox<String> doChargeTypeText;

    @FXML
    private TableColumn operateColumn;

    @FXML
    private TableColumn remark;
    @FXML
    private CustomPagination pagination;

    /**
     * The first list drives doTypeText: "充值" is sent as doType "1" and "退费" as "2". The second
     * drives doChargeTypeText: "续费" is sent as chargeType "1" and "新签" as "0". "全部" sends no
     * filter.
     */
    private ObservableList<String> types = FXCollections.observableArrayList("全部", "充值", "退费");
    private ObservableList<String> operateType = FXCollections.observableArrayList("全部", "续费", "新签");

    /**
     * Backs the table and is also the list searched when a details link is clicked.
     */
    private ObservableList<Map<String, Object>> chargeRecord = FXCollections.observableArrayList();
    private Student student;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        chargeTable.setItems(chargeRecord);
        doTypeText.setItems(types);
        doChargeTypeText.setItems(operateType);
        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        // plusMonths clamps to the last valid day, so a start date taken from the 31st can fall on
        // an earlier day of the previous month.
        startDate.setValue(localDate.plusMonths(-1));
        // Every change of page index triggers one load of that page; setting the index to its
        // current value does not fire the listener.
        pagination.currentPageIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                loadData(newValue.intValue());
            }
        });
        // Long remarks are shown as a centered label with a wrapping tooltip up to 400 wide; empty
        // or null cells show nothing.
        remark.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override
            public TableCell call(TableColumn param) {
                TableCell tableCell = new TableCell() {
                    @Override
                    protected void updateItem(final Object item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            Label textField = new Label(item.toString());
                            Tooltip tooltip = new Tooltip();
                            tooltip.setText(item.toString());
                            tooltip.setWrapText(true);
                            tooltip.setMaxWidth(400);
                            tooltip.setStyle("-fx-background-color:#0984df;-fx-font-size:12px");

                            textField.setTooltip(tooltip);
                            textField.setAlignment(Pos.CENTER);
                            textField.setTextAlignment(TextAlignment.CENTER);
                            textField.setPrefWidth(300.0);
                            setGraphic(textField);
                        }
                    }
                };
                return tableCell;
            }
        });
        // The column's value is the row's chargeId as a Double; a null id leaves the cell without
        // a link.
        operateColumn.setCellFactory(new Callback<TableColumn<Map, Double>, TableCell<Map, Double>>() {
            @Override
            public TableCell<Map, Double> call(final TableColumn<Map, Double> param) {
                final TableCell<Map, Double> tableCell = new TableCell<Map, Double>() {
                    @Override
                    protected void updateItem(final Double chargeId, boolean empty) {
                        super.updateItem(chargeId, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            if (chargeId != null) {
                                HBox box = new HBox();
                                box.setSpacing(10.0);
                                box.setPadding(new Insets(0, 8, 0, 8));
                                box.setAlignment(Pos.CENTER);
                                Hyperlink chargeRecordLink = new Hyperlink("查看详情");
                                chargeRecordLink.setOnAction(event -> {
                                    try {
                                        // Filters chargeRecord on chargeId and takes the first
                                        // match. get() throws NoSuchElementException if nothing
                                        // matches, and that exception is not caught here.
                                        Map charge = chargeRecord.stream().filter(cr -> cr.get("chargeId") == chargeId).findFirst().get();
                                        RechargeAndRefundDetailsController.showDialog(charge);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                });
                                box.getChildren().addAll(chargeRecordLink);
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
        loadData(0);
    }

    /**
     * 加载数据
     */
    private void loadData(int pageIndex) {
        Map<String, Object> param = new HashMap<>();
        // Every query is limited to the current school.
        param.put("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId());

        // An empty date picker sends no bound for that end of the range.
        param.put("startDate", startDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(startDate.getValue()));
        param.put("endDate", endDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(endDate.getValue()));
        // Blank or whitespace-only text adds no filter; a non-blank value is sent as typed,
        // without trimming.
        if (studentCodeTextField.getText() != null && studentCodeTextField.getText().trim().length() > 0) {
            param.put("studentCode", studentCodeTextField.getText());
        }
        if (studentNameTextField.getText() != null && studentNameTextField.getText().trim().length() > 0) {
            param.put("studentName", studentNameTextField.getText());
        }
        // An empty value or "全部" sends no doType.
        if (doTypeText.getValue() != null && !"".equals(doTypeText.getValue()) && !"全部".equals(doTypeText.getValue())) {
            param.put("doType", "充值".equals(doTypeText.getValue()) ? "1" : "2");
        }
        if (doChargeTypeText.getValue() != null && !"".equals(doChargeTypeText.getValue()) && !"全部".equals(doChargeTypeText.getValue())) {
            param.put("chargeType", "续费".equals(doChargeTypeText.getValue()) ? "1" : "0");
        }
        Pager pager = new Pager();
        // The pager is not put into param. finished only uses its page size to turn the total into
        // a page count, and its offset is pageIndex + 1, so page 0 is offset 1.
        pager.setPageOffset(pageIndex + 1);
        pager.setOrderField("create_date");
        pager.setOrderDirection(false);
        // Row window sent to the server: page 0 asks for 0 to 30, page 1 for 30 to 60, page 2 for
        // 60 to 90.
        int firstIndex = pageIndex * 30;
        param.put("firstIndex", firstIndex);
        param.put("lastIndex", firstIndex + 30);
        ExecutorsUtils.getInstance().execute(new FxTask<MybatisPage<Map<String, Object>>>() {
            @Override
            protected MybatisPage<Map<String, Object>> call() {
                MybatisPage<Map<String, Object>> list = httpService.pagedStudentRechargeAndRefund(param);
                return list;
            }

            @Override
            protected void finished(MybatisPage<Map<String, Object>> studentPageResult) {
                // Old rows are cleared before the new page is applied, so a page with no content
                // leaves an empty table.
                chargeTable.getItems().clear();
                chargeRecord.clear();
                pagination.setCurrentPageCount(studentPageResult.getPageCount(pager.getPageSize()), studentPageResult.getTotalElements());
                List<Map<String, Object>> list = studentPageResult.getContent();
                if (null != list && list.size() > 0) {
                    chargeRecord.setAll(list);
                } else {
                    chargeRecord.clear();
                }
                // Totals cover only the rows on the current page, 0 when it has none. A "type" of
                // "1" counts as a recharge and any other value as a refund; the refund total is
                // shown without its sign through Math.abs.
                double classIncomeTotal = 0;
                double rechargeTotal = 0;
                double returnPremiumTotal = 0;
                if (studentPageResult.getContent() != null && studentPageResult.getContent().size() > 0) {
                    for (Map<String, Object> m : studentPageResult.getContent()) {
                        // Each row must hold "type" and "money". The money value is parsed from
                        // its string form: two type "1" rows of 100 and 50 and one other row of
                        // -30 give 150 and 30 to format.
                        if (m.get("type").equals("1")) {
                            rechargeTotal += Double.parseDouble(m.get("money").toString());
                        } else {
                            returnPremiumTotal += Double.parseDouble(m.get("money").toString());
                        }
                    }
                }
                rechargeAmount.setText("￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(rechargeTotal));
                returnPremiumAmount.setText("￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(Math.abs(returnPremiumTotal)));
                // Rebinds the table to chargeRecord after the page is applied.
                chargeTable.setItems(chargeRecord);
            }
        });
    }

    /**
     * 查询按钮事件
     *
     * @param event 事件
     */
    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        // When the index is not 0, resetting it lets the listener load page 0. Otherwise loadData
        // is called directly, because setting the same index would not fire the listener.
        if (pagination.getCurrentPageIndex() != 0) {
            pagination.setCurrentPageIndex(0);
        } else {
            loadData(0);
        }
    }

    /**
     * 回车查询事件
     *
     * @param event 事件
     */
    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        // Enter in a filter field runs the same query as the button; the event is not used.
        handleQueryButtonAction(null);
    }

    /**
     * 强制刷新按钮事件
     *
     * @param event 事件
     */
    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // Reloads page 0 without changing the pagination's current index.
        loadData(0);
    }

    /**
     * 自动刷新事件
     *
     * @param event 事件
     */
    @FXML
    public void handleAutoQueryAction(ActionEvent event) {
        // Same reload as the refresh button, for filter controls that fire action events.
        loadData(0);
    }
}
