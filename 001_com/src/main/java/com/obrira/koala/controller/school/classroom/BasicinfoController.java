/*
 * Paged table of BasicInfo records for the current school, with an edit link in each row.
 * initialize binds the table to an observable list, reloads whenever the pagination's current page
 * changes, installs the cell factory for the operation column, and loads page 0. loadData runs a
 * paged request on the background executor filtered by school id. It then updates the pagination
 * counts, fills the count placeholder in each record's name, and replaces the list contents.
 * Editing opens EditBasicInfo.fxml in a modal window and reloads the current page when the edit
 * reports OK.
 */
package com.obrira.koala.controller.school.classroom;

import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.entity.BasicInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class BasicinfoController implements Initializable {

    /**
     * Its zero-based current page index is what loadData receives.
     */
    @FXML
    private CustomPagination pagination;

    @FXML
    private TableView<BasicInfo> baseinfoTable;

    @FXML
    private TableColumn operateColumn;

    @FXML
    private Button saveBtn;

    /**
     * Shared by the table and the edit-link lookup; setAll replaces its contents, so the table
     * updates without rebinding.
     */
    private ObservableList<BasicInfo> basicInfos = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 数据初始化
        baseinfoTable.setItems(basicInfos);

        //翻页时加载数据
        pagination.currentPageIndexProperty().addListener(
                (ChangeListener<Number>) (observable, oldValue, newValue) -> loadData(newValue.intValue()));

        // The operation column's cell value is the record's basicId, which the edit link uses to
        // find its record.
        operateColumn.setCellFactory(new Callback<TableColumn<BasicInfo, Integer>, TableCell<BasicInfo, Integer>>() {
            @Override
            public TableCell<BasicInfo, Integer> call(TableColumn<BasicInfo, Integer> param) {
                TableCell<BasicInfo, Integer> tableCell = new TableCell<BasicInfo, Integer>() {
                    @Override
                    protected void updateItem(Integer basicId, boolean empty) {
                        super.updateItem(basicId, empty);
                        // Cells are reused while scrolling, so empty cells must drop any edit link
                        // left from an earlier row.
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else if (basicId != null) {
                            // A fresh box and link are built on each update, holding the basicId
                            // of the current row.
                            HBox box = new HBox();
                            box.setAlignment(Pos.CENTER);
                            box.setSpacing(10);
                            box.setPadding(new Insets(0, 8, 0, 8));
                            Hyperlink editLink = new Hyperlink("修改");
                            editLink.setOnAction(event -> {
                                try {
                                    // The resource is resolved relative to the anonymous cell
                                    // class, which lies in this package.
                                    FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("EditBasicInfo.fxml"));
                                    BorderPane vBox = fxmlLoader.load();
                                    EditBasicInfoController controller = fxmlLoader.getController();
                                    // Searches only the currently loaded page. If no row matches,
                                    // get() throws NoSuchElementException, which the catch below
                                    // prints, and no dialog opens.
                                    BasicInfo basicInfo = basicInfos.stream().filter(course -> course.getBasicId() == basicId).findFirst().get();
                                    controller.setBasicInfo(basicInfo);
                                    controller.setDialogActionHandler(new DialogActionHandler<BasicInfo>() {
                                        @Override
                                        public void okCallback(BasicInfo basicInfo) {
                                            // On OK the current page is fetched again rather than
                                            // the edited record being patched in place.
                                            loadData(pagination.getCurrentPageIndex());
                                        }
                                    });
                                    KoalaApplication.showModalMessage(vBox);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            });

                            box.getChildren().addAll(editLink);
                            setGraphic(box);
                        }
                    }
                };
                return tableCell;
            }
        });
        // Loads the first page directly, because the page index does not change at startup and the
        // listener would not fire.
        loadData(0);
    }

    public void loadData(int pageIndex) {
        // Converts the zero-based index to a one-based page number with a fixed size of 30; index
        // 2 requests page 3, rows 61 to 90.
        PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<BasicInfo>>() {
            @Override
            protected PageResult<BasicInfo> call() {
                // The filter is added inside call, on the background thread, and limits results to
                // records whose school.schoolId equals the current school's id.
                pageRequest.addFilter("school.schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");
                return httpService.pagedBasicinfo(pageRequest);
            }

            @Override
            protected void finished(PageResult<BasicInfo> classroomPageResult) {
                // Passes the pagination a page count computed with the request's page size, along
                // with the total element count.
                pagination.setCurrentPageCount(classroomPageResult.getPageCount(pageRequest.getPageSize()), classroomPageResult.getTotalElements());
                List<BasicInfo> basicInfoList = classroomPageResult.getContent();
                List<BasicInfo> newBasicInfoList = new ArrayList<>();
                for (BasicInfo bean : basicInfoList) {
                    bean.setLine(1);
                    // Replaces the ${count} placeholder with num, so "${count} items" with num 7
                    // becomes "7 items".
                    bean.setBasicName(bean.getBasicName().replace("${count}", bean.getNum() +""));
                    newBasicInfoList.add(bean);
                }
                // Replaces the whole page in one change, so the table redraws once.
                basicInfos.setAll(newBasicInfoList);
            }
        });
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // Reloads the page that is currently shown.
        loadData(pagination.getCurrentPageIndex());
    }
}
