/*
 * Shows a school's orders in a paged table, filtered by order number, teacher name and a date
 * range that defaults to the past month up to today. initialize binds the table to orderFromYjjs
 * and sets the default dates. It connects the pager to loadData and installs two cell factories
 * that shorten long text and show the full text in a tooltip, then loads page 0. loadData builds a
 * KoclaOrderQuery inside a background FxTask from the filter fields, fetches one page of 30, and
 * its finished step refreshes the pager and the bound list.
 */
package com.obrira.koala.controller.school.recruit;

import com.obrira.core.page.PageResult;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.OrderFromYjj;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.meta.KoclaOrderStateEnum;
import com.obrira.koala.rest.query.KoclaOrderQuery;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

public class OrderFromYjjController extends DialogController implements Initializable {

    @FXML
    TextField koclaAccountTextField;

    @FXML
    TextField orderCodeTextField;

    @FXML
    TextField teacherNameField;//老师姓名

    @FXML
    private CustomPagination pagination;

    @FXML
    private ComboBox<KoclaOrderStateEnum> statusIds;

    @FXML
    private TableView<OrderFromYjj> koclaOrderInfoTable;

    /**
     * The table is bound to this list in initialize, so setAll in finished updates the rows
     * directly.
     */
    private ObservableList<OrderFromYjj> orderFromYjjs = FXCollections.observableArrayList();

    @FXML
    private DatePicker startDate;

    @FXML
    private DatePicker endDate;

    @FXML
    private VBox koclaOrderVbox;

    @FXML
    private ToolBar koclaOrderToolBarTop;

    @FXML
    private TableColumn orderStateString;

    @FXML
    private TableColumn classTimeString;
    private Student student;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        koclaOrderInfoTable.setItems(this.orderFromYjjs);
        // A blank label replaces the default placeholder text shown when no orders are loaded.
        koclaOrderInfoTable.setPlaceholder(new Label(" "));

        LocalDate localDate = LocalDate.now();

        this.endDate.setValue(localDate);
        // plusMonths(-1) moves the day back to the last valid day when today's day number does not
        // exist in the previous month.
        this.startDate.setValue(localDate.plusMonths(-1));


        // Each page-index change, from the user or from setCurrentPageCount, reloads that page.
        pagination.currentPageIndexProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> loadData(((Number) newValue).intValue()));

        // The order-state cell shows at most 10 characters followed by "..." and puts the full
        // text in a wrapping tooltip; a 14-character state shows its first 10 characters and
        // "...".
        orderStateString.setCellFactory(new Callback<TableColumn<Object, String>, TableCell<Object, String>>() {
            @Override
            public TableCell<Object, String> call(TableColumn<Object, String> param) {

                TableCell<Object, String> tableCell = new TableCell<Object, String>() {
                    @Override
                    protected void updateItem(String remarkText, boolean empty) {
                        super.updateItem(remarkText, empty);
                        // Empty or null cells clear both text and graphic so a reused cell keeps
                        // no label from a previous row.
                        if (empty || remarkText == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            String orderState = remarkText.length() > 10 ? remarkText.substring(0, 10) + "..." : remarkText;
                            Label textField = new Label(orderState);

                            Tooltip tooltip = new Tooltip();
                            tooltip.setText(remarkText);
                            tooltip.setWrapText(true);//设置true自动换行
                            tooltip.setMaxWidth(400);//提示框宽度
                            tooltip.setStyle("-fx-background-color:#0984df;-fx-font-size:12px");

                            textField.setTooltip(tooltip);
                            textField.setAlignment(Pos.CENTER);
                            textField.setTextAlignment(TextAlignment.CENTER);
                            textField.setPrefWidth(300);
                            setGraphic(textField);
                        }
                    }
                };
                return tableCell;
            }
        });

        classTimeString.setCellFactory(new Callback<TableColumn<Object, String>, TableCell<Object, String>>() {
            @Override
            public TableCell<Object, String> call(TableColumn<Object, String> param) {

                TableCell<Object, String> tableCell = new TableCell<Object, String>() {
                    @Override
                    protected void updateItem(String remarkText, boolean empty) {
                        super.updateItem(remarkText, empty);
                        if (empty || remarkText == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            // The visible text is truncated at 20 characters of the raw string,
                            // before the comma split.
                            String classTimeOmission = remarkText.length() > 20 ? remarkText.substring(0, 20) + "..." : remarkText;
                            // The tooltip lists each comma-separated class time on its own
                            // numbered line, so "a,b" becomes "(1)a", a line break, "(2)b" and a
                            // line break.
                            String[] classTimes = remarkText.split(",");

                            String classTime = "";
                            int count = 1;
                            for (String s : classTimes) {
                                classTime += ("(" + (count) + ")" + s + "\n");
                                count++;
                            }
                            Label textField = new Label(classTimeOmission);

                            Tooltip tooltip = new Tooltip();
                            tooltip.setText(classTime);
                            tooltip.setWrapText(true);//设置true自动换行
                            tooltip.setMaxWidth(400);//提示框宽度
                            tooltip.setStyle("-fx-background-color:#0984df;-fx-font-size:12px");

                            textField.setTooltip(tooltip);
                            textField.setAlignment(Pos.CENTER);
                            textField.setTextAlignment(TextAlignment.CENTER);
                            textField.setPrefWidth(300);
                            setGraphic(textField);
                        }
                    }
                };
                return tableCell;
            }
        });

        // Loads the first page with the default date range set above.
        loadData(0);
    }

    /**
     * The zero-based pager index is sent as pageIndex + 1, so index 0 requests page 1, with 30
     * rows per page.
     */
    public void loadData(final int pageIndex) {

        final KoclaOrderQuery<OrderFromYjj> pageRequest = new KoclaOrderQuery<OrderFromYjj>(pageIndex + 1, 30);
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<OrderFromYjj>>() {
            @Override
            protected PageResult<OrderFromYjj> call() {


                //订单编号
                final String orderCode = orderCodeTextField.getText().trim();
                // Filter fields are read when call runs, and blank or whitespace-only input adds
                // no filter.
                if (orderCode.length() > 0) {
                    // The order number is matched with "contains", so a partial number finds every
                    // order whose number includes it.
                    pageRequest.addFilter("orderNo", orderCode, "contains");
                }

                final String teacherName = teacherNameField.getText().trim();
                if (teacherName.length() > 0) {
                    pageRequest.addFilter("teacher.teacherName", teacherName, "contains");
                }

                // Every query is restricted to the current school with an "eq" filter, whatever
                // else is set.
                pageRequest.addFilter("school.schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");
                final LocalDate start = startDate.getValue();
                if (start != null) {
                    pageRequest.setStartDate(CalendarUtils.DATE_FORMATTER.format(start));
                }
                final LocalDate end = endDate.getValue();
                if (end != null) {
                    // The day after the chosen end date is sent, so the whole chosen end day falls
                    // before that bound; picking day D sends D+1.
                    pageRequest.setEndDate(CalendarUtils.DATE_FORMATTER.format(end.plusDays(1)));
                }

                PageResult<OrderFromYjj> list = httpService.pagedOrderFromYjj(pageRequest);
                return list;
            }

            @Override
            protected void finished(PageResult<OrderFromYjj> studentPageResult) {
                // The page count comes from the total element count and the query's page size.
                pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()), studentPageResult.getTotalElements());
                orderFromYjjs.setAll(studentPageResult.getContent());
            }
        });
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // A refresh reruns the current page with the current filters.
        loadData(pagination.getCurrentPageIndex());
    }

    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        // A new query restarts at the first page because changed filters can change the page
        // count.
        loadData(0);
    }
}
