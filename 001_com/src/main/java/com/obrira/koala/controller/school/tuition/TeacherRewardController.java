/*
 * Shows a paged table of teacher pay records for the current school within a date range, which
 * defaults to the last month up to today. initialize sets the default dates, wires the pagination
 * control to loadData, installs a link cell that opens ViewTeacherRewardController for a row, and
 * loads page 0. loadData builds a parameter map from the filters, the school and, for a user in
 * the teacher role, that teacher's own id. It then runs a task whose result sets the page count
 * and fills the table. The refresh, query and Enter key handlers all go through loadData.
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
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.util.Constant;
import com.obrira.koala.vo.TeacherRewardVo;

import java.net.URL;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class TeacherRewardController extends DialogController implements Initializable {
    @FXML
    private CustomPagination pagination;

    @FXML
    private TableView<TeacherRewardVo> teacherRewardTableView;

    /**
     * Holds the rows of the last non-empty page; the operate cells look up their records here by
     * trId.
     */
    private ObservableList<TeacherRewardVo> teacherRewards = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        LocalDate localDate = LocalDate.now();
        this.endDate.setValue(localDate);
        // plusMonths(-1) gives the same day one month back, clamped to the last valid day when
        // that month is shorter, for example from a 31st into a 30-day month.
        this.startDate.setValue(localDate.plusMonths(-1));
        teacherRewardTableView.setItems(teacherRewards);
        // Each change of the current page index reloads that page.
        pagination.currentPageIndexProperty().addListener((observable, oldValue, newValue) -> {
            loadData(newValue.intValue());
        });

        operateColumn.setCellFactory(new Callback<TableColumn<TeacherRewardVo,Integer>, TableCell<TeacherRewardVo, Integer>>() {
            @Override
            public TableCell<TeacherRewardVo, Integer> call(TableColumn<TeacherRewardVo, Integer> param) {
                TableCell<TeacherRewardVo, Integer> tableCell = new TableCell<TeacherRewardVo, Integer>(){
                    @Override
                    protected void updateItem(Integer trId, boolean empty) {
                        super.updateItem(trId, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            if(null != trId){
                                // Finds the loaded record whose trId matches the cell's value and
                                // captures it, so the link keeps pointing at that record.
                                final TeacherRewardVo teacherRewardVo = teacherRewards.stream().filter(teacherReward -> teacherReward.getTrId() == trId).findFirst().get();
                                final HBox box = new HBox();
                                box.setSpacing(10);
                                box.setAlignment(Pos.CENTER);
                                box.setPadding(new Insets(0,8,0,8));
                                //添加查看课酬详情按钮
                                final Hyperlink overdraftLink = new Hyperlink("查看课酬详情");
                                KoalaApplication.floatShowTooptip(overdraftLink);
                                // The start and end dates are read when the link is clicked, not
                                // when the cell is built, so the detail dialog uses the range
                                // shown at that moment; an empty picker passes null.
                                overdraftLink.setOnAction((evt)->{
                                    ViewTeacherRewardController.showDialog(teacherRewardVo, startDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(startDate.getValue()), endDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(endDate.getValue()));
                                });
                                box.getChildren().addAll(overdraftLink);
                                setGraphic(box);
                            }
                        }
                    }
                };
                return tableCell;
            }
        });
        loadData(0);
    }

    @FXML
    private TableColumn operateColumn;
    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;

    @FXML
    private TextField teacherNameQuery;


    public void loadData(int pageIndex) {
        // Swaps in a fresh empty list so the table shows nothing while the page loads;
        // teacherRewards itself is not cleared until results arrive.
        teacherRewardTableView.setItems(FXCollections.observableArrayList());
        final TeacherRewardVo teacherRewardVo = new TeacherRewardVo();
        final Map<String,Object> params = new HashMap<>();
        // Pager gets the zero-based pagination index directly, with a fixed page size of 30.
        final Pager pager =new Pager(pageIndex,30);
        params.put("pager",pager);
        final Teacher teacher = SchoolLauncher.getInstance().getTeacher();
        // Users in the teacher role are limited to their own rows; other roles see all teachers of
        // the school.
        if (Constant.APP_ROLE_TEACHER.equals(SchoolLauncher.getRole().getRoleCode())&& null != teacher) {
            teacherRewardVo.setTeacherId(teacher.getTeacherId());
            params.put("teacherId", teacher.getTeacherId());
        }
        final String teacherName = this.teacherNameQuery.getText();
        // Only null is skipped, so an empty name field still sends an empty teacherName.
        if(null != teacherName){
            params.put("teacherName", teacherName);
        }
        // An empty date picker sends no bound for that end of the range.
        params.put("startDate", startDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(startDate.getValue()));
        params.put("endDate",endDate.getValue() == null ? null : CalendarUtils.DATE_FORMATTER.format(endDate.getValue()));
        params.put("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId());
        ExecutorsUtils.getInstance().execute(new FxTask<MybatisPage<TeacherRewardVo>>() {
            @Override
            protected MybatisPage<TeacherRewardVo> call() {
                final MybatisPage<TeacherRewardVo> list = httpService.pagedTeacherReward(params);
                return list;
            }

            @Override
            protected void finished(MybatisPage<TeacherRewardVo> studentPageResult) {
                // The page count and total come from the result even when the page holds no rows.
                pagination.setCurrentPageCount(studentPageResult.getPageCount(pager.getPageSize()), studentPageResult.getTotalElements());
                final List<TeacherRewardVo> list = studentPageResult.getContent();
                // A null or empty page leaves the table empty from the cleared items, while
                // teacherRewards keeps the previous page's rows.
                if (null != list && list.size() > 0) {
                    TeacherRewardController.this.teacherRewards.setAll(list);
                    TeacherRewardController.this.teacherRewardTableView.getItems().setAll(TeacherRewardController.this.teacherRewards);
                }
            }
        });
    }


    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // Reloads the page now shown, using the current filters.
        loadData(pagination.getCurrentPageIndex());
    }

    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        // Starts again at page 0 with the current filters.
        loadData(0);
    }

    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        if(event.getCode() == KeyCode.ENTER){
            loadData(0);
        }
    }
}
