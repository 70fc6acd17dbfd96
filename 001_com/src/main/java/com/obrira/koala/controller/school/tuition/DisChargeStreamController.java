/*
 * Shows a paged, filterable list of class-withdrawal records for the current school, with each row
 * offering a link to a detail dialog. initialize sets a one-month default date range, binds the
 * table to the tuitions list, installs the link cell factory and loads the first page. After that,
 * every page change, refresh, query click or Enter key calls loadData. loadData gathers the
 * filters into a parameter map and fetches one page in an FxTask through pagesByRetreatClass. It
 * then updates the pagination counts and replaces the table contents with the returned rows.
 */
package com.obrira.koala.controller.school.tuition;

import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.Pager;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.controller.school.student.SurplusCurriculumDetailController;
import com.obrira.koala.entity.School;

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
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

/**
 * 退班流水
 */
public class DisChargeStreamController implements Initializable {

    @FXML
    private CustomPagination pagination;

    @FXML
    TextField studentCodeTextField;

    @FXML
    TextField studentNameTextField;

    @FXML
    private TableView<Map<String, Object>> tuitionTable;
    @FXML
    private TableColumn operateColumn;


    @FXML
    private ComboBox<String> payType;

    @FXML
    private DatePicker startDate;

    @FXML
    private DatePicker endDate;

    /**
     * Backing list shared by the table and the operate cells; each cell looks up its row's student
     * name here, so it must hold the page currently shown.
     */
    private ObservableList<Map<String, Object>> tuitions = FXCollections.observableArrayList();
    //查询用支付类型
    private ObservableList<String> type = FXCollections.observableArrayList("全部", "预扣费", "课次扣费");



    @Override
    public void initialize(URL location, ResourceBundle resources) {
        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        // Default window is the month ending today (today minus one month to today), and these
        // values become the date filters of the first load.
        startDate.setValue(localDate.plusMonths(-1));
        tuitionTable.setItems(tuitions);
        payType.setItems(type);

        //分页初始化数据
        pagination.currentPageIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // Selecting a page in the pager reloads that page index; a ChangeListener fires
                // only when the value actually changes, so re-selecting the current page does not
                // reload.
                loadData(newValue.intValue());
            }
        });

        //操作栏
        operateColumn.setCellFactory(new Callback<TableColumn<Map<String, Object>, Double>, TableCell<Map<String, Object>, Double>>() {
            @Override
            public TableCell<Map<String, Object>, Double> call(TableColumn<Map<String, Object>, Double> param) {

                // Each cell's item is the row's retreat id as a Double, and the cell renders a
                // 退班详情 link for it instead of text.
                TableCell<Map<String, Object>, Double> tableCell = new TableCell<Map<String, Object>, Double>() {
                    @Override
                    protected void updateItem(Double retreatId, boolean empty) {
                        super.updateItem(retreatId, empty);
                        if (empty) {
                            this.setText(null);
                            this.setGraphic(null);
                        } else {
                            this.setGraphic(null);
                            // A non-empty row can still carry a null id, in which case the cell
                            // stays blank because the graphic was cleared just above.
                            if (retreatId != null) {
                                HBox box = new HBox();
                                box.setSpacing(10.0);
                                box.setPadding(new Insets(0, 8, 0, 8));
                                box.setAlignment(Pos.CENTER);
                                // Finds the row in tuitions whose retreatId value, converted with
                                // toString and parsed as a double, equals this cell's id, and
                                // reads its studentName; the stored id may be of any type whose
                                // text parses as a number.
                                String studentName = tuitions.stream().filter(tui -> Double.parseDouble(tui.get("retreatId").toString()) == retreatId).findFirst().get().get("studentName").toString();

                                //退班详情
                                Hyperlink studyLink = new Hyperlink("退班详情");
                                KoalaApplication.floatShowTooptip(studyLink);
                                studyLink.setOnAction(event -> {
                                    // The dialog receives the id truncated to an int, e.g. 12.0
                                    // becomes 12, together with the student name found above.
                                    SurplusCurriculumDetailController.showDialog(retreatId.intValue(), studentName);
                                });

                                //获取操作按钮
                                box.getChildren().addAll(studyLink);
                                this.setGraphic(box);
                            }
                        }
                    }
                };
                return tableCell;
            }
        });
        // First load of page 0, using the default dates and the empty text fields.
        loadData(0);
    }

    /**
     * 加载数据
     *
     * @param pageIndex
     */
    public void loadData(int pageIndex) {
        Map<String, Object> params = new HashMap<>();

        Pager pager = new Pager();
        // The pager is read back only for its page size when the page count is computed; the row
        // range sent to the server comes from firstIndex and lastIndex.
        pager.setPageOffset(pageIndex + 1);
        // pageIndex 0 gives the range 0 to 30, pageIndex 1 gives 30 to 60, and pageIndex 2 gives
        // 60 to 90.
        int firstIndex = pageIndex * 30;
        params.put("firstIndex", firstIndex);
        params.put("lastIndex", firstIndex + 30);

        //学校标记
        School school = SchoolLauncher.getInstance().getSchool();
        // With no current school, no schoolId filter is sent.
        if(null != school){
            params.put("schoolId", school.getSchoolId());
        }

        if (startDate.getValue() != null) {
            // Each date bound is sent only when its picker has a value, so clearing a picker
            // removes that bound.
            params.put("createTimeStr", CalendarUtils.DATE_FORMATTER.format(startDate.getValue()));
        }
        if (endDate.getValue() != null) {
            params.put("createTimeEnd", CalendarUtils.DATE_FORMATTER.format(endDate.getValue()));
        }

        // Both text filters are always put into the map, even when the fields are empty.
        params.put("studentName", studentNameTextField.getText());
        params.put("studentCode", studentCodeTextField.getText());

        // The selected index doubles as the deduct method code: 1 for 预扣费 and 2 for 课次扣费; index 0
        // (全部), or -1 when nothing is selected, adds no filter.
        int type = payType.getSelectionModel().getSelectedIndex();
        if (type > 0) {
            params.put("deductMethod", type);
        }

        ExecutorsUtils.getInstance().execute(new FxTask<MybatisPage<Map<String, Object>>>() {
            @Override
            protected MybatisPage<Map<String, Object>> call() {
                MybatisPage<Map<String, Object>> list = httpService.pagesByRetreatClass(params);
                return list;
            }

            @Override
            protected void finished(MybatisPage<Map<String, Object>> pageResult) {
                // The page count comes from the returned total and the pager's page size, then the
                // table rows are replaced wholesale.
                pagination.setCurrentPageCount(pageResult.getPageCount(pager.getPageSize()), pageResult.getTotalElements());
                List<Map<String, Object>> list = pageResult.getContent();
                tuitions.setAll(list);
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
        // Reloads the page the pager already shows, reading the filter controls again.
        loadData(pagination.getCurrentPageIndex());
    }

    @FXML
    public void handleMouseAction(MouseEvent event) {
        if (event.getButton() == MouseButton.SECONDARY) {

        }
    }

    /**
     * 查询
     *
     * @param event
     */
    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        // A new query always loads page 0 with freshly read filters.
        loadData(0);
    }

    /**
     * 查询
     *
     * @param event
     */
    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            // Only Enter triggers a query; other keys are ignored.
            loadData(0);
        }
    }
}
