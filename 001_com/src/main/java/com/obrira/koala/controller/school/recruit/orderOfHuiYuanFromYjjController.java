/*
 * Shows a paged table of membership orders inside a dialog. initialize fills the status box with
 * every KoclaOrderStateEnum value, binds the table to the shared orderFromYjjs list, sets the date
 * range to the last month and loads page 0. Each load reads the filter controls and sends the
 * request through httpService on an FxTask. Its finished step then replaces the list contents,
 * which the bound table shows. The query button reruns loadData from page 0, and loadData1 builds
 * a filter-based KoclaOrderQuery instead of a map.
 */
package com.obrira.koala.controller.school.recruit;

import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.core.page.Pager;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.OrderOfHuiYuanFromYjj;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.meta.KoclaOrderStateEnum;
import com.obrira.koala.rest.query.KoclaOrderQuery;

import java.net.URL;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.VBox;

public class orderOfHuiYuanFromYjjController extends DialogController implements Initializable {


    @FXML
    TextField koclaAccountTextField;
    @FXML
    TextField orderCodeTextField;
    @FXML
    private ComboBox<KoclaOrderStateEnum> statusIds;
    @FXML
    private TableView<OrderOfHuiYuanFromYjj> koclaOrderInfoTable;
    /**
     * Backing list that initialize binds to the table. The tasks only replace its contents with
     * setAll, so the table binding stays in place across loads.
     */
    private ObservableList<OrderOfHuiYuanFromYjj> orderFromYjjs = FXCollections.observableArrayList();

    private Student student;

    @FXML
    private DatePicker startDate;

    @FXML
    private DatePicker endDate;


    @FXML
    private VBox koclaOrderVbox;

    @FXML
    private ToolBar koclaOrderToolBarTop;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        statusIds.getItems().addAll(KoclaOrderStateEnum.values());
        koclaOrderInfoTable.setItems(orderFromYjjs);
        LocalDate currentDate = LocalDate.now();
        endDate.setValue(currentDate);
        // plusMonths(-1) clamps the day to the length of the earlier month, so the 31st becomes
        // the last day of the previous month when that month is shorter.
        startDate.setValue(currentDate.plusMonths(-1));
        loadData(0);
    }


    public void loadData(int pageIndex) {
        // The page index is zero-based here. PageRequest gets pageIndex + 1 and Pager gets
        // pageIndex, both with 30 rows per page, and only the Pager is put into the request map
        // below.
        PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);
        Pager pager = new Pager(pageIndex, 30);
        LocalDate startValue = startDate.getValue();
        LocalDate endValue = endDate.getValue();
        String orderCodeValue = orderCodeTextField.getText();

        ExecutorsUtils.getInstance().execute(new FxTask<MybatisPage<OrderOfHuiYuanFromYjj>>() {
            @Override
            protected MybatisPage<OrderOfHuiYuanFromYjj> call() {
                Map<String, Object> map = new HashMap<String, Object>();
                // The pickers and the text field are read when loadData is called, not when the task
                // runs. The account field and the status box are not sent on this path.
                map.put("startDate", startValue);
                map.put("endDate", endValue);
                map.put("orderCodeTextField", orderCodeValue);
                map.put("pager", pager);
                return httpService.pagedOrderOfHuiYuanFromYjj1(map);



            }

            @Override
            protected void finished(MybatisPage<OrderOfHuiYuanFromYjj> studentPageResult) {
                // A null content list leaves the rows of the previous load in the table rather
                // than clearing it.
                if (studentPageResult.getContent() != null) {
                    orderFromYjjs.setAll(studentPageResult.getContent());
                }
            }
        });
    }


    /**
     * Alternative loader built on a KoclaOrderQuery for page pageIndex + 1 with 30 rows. It adds a
     * filter only for each control that holds a value, and unlike loadData it reads the controls
     * inside call() rather than before the task starts.
     */
    public void loadData1(int pageIndex) {

        KoclaOrderQuery pageRequest = new KoclaOrderQuery(pageIndex + 1, 30);

        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<OrderOfHuiYuanFromYjj>>() {
            @Override
            protected PageResult<OrderOfHuiYuanFromYjj> call() {

                // Text is trimmed first, so a blank or whitespace-only field adds no koclaAccount
                // filter. The order code field below is handled the same way.
                String koclaAccount = koclaAccountTextField.getText().trim();
                if (koclaAccount.length() > 0) {
                    pageRequest.addFilter("koclaAccount", koclaAccount, "contains");
                }
                String orderCode = orderCodeTextField.getText().trim();

                if (orderCode.length() > 0) {
                    pageRequest.addFilter("orderNo", orderCode, "contains");
                }

                KoclaOrderStateEnum orderStateEnum = statusIds.getSelectionModel().getSelectedItem();
                // The entry whose key is "all" means no status filter. Any other key goes through
                // Integer.valueOf for an equality filter, so it must be numeric.
                if (null != orderStateEnum && !"all".equals(orderStateEnum.getKey())) {
                    pageRequest.addFilter("orderState", Integer.valueOf(orderStateEnum.getKey()), "eq");
                }

                // Every query from this path is limited, by an equality filter on school.schoolId,
                // to the school that SchoolLauncher holds.
                pageRequest.addFilter("school.schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");

                pageRequest.setStartDate(startDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(startDate.getValue()));
                // The end date is shifted one day forward before formatting, so a picked end of
                // the 10th is sent as the 11th. A cleared picker sends null for that bound
                // instead.
                pageRequest.setEndDate(endDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(endDate.getValue().plusDays(1)));
                return httpService.pagedOrderOfHuiYuanFromYjj(pageRequest);
            }

            @Override
            protected void finished(PageResult<OrderOfHuiYuanFromYjj> studentPageResult) {
                orderFromYjjs.setAll(studentPageResult.getContent());

            }
        });
    }

    @FXML
    public void handleHuiYuanQueryButtonAction(ActionEvent event) {

        // Querying restarts from the first page (index 0) each time.
        loadData(0);
    }
}
