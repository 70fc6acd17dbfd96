/*
 * Shows the current school's classrooms as a paged table, 30 rows per page, and lets the user add,
 * edit or delete them. Page changes, the refresh button and the okCallback of the add and edit
 * dialogs all lead to loadData. loadData fetches one page through an FxTask and replaces the
 * contents of the shared classrooms list that the table is bound to. The operation column builds
 * Edit and Delete links for each row from that cell's roomId. Deleting asks for confirmation,
 * calls the server, posts a ClassroomEvent and drops the row from the list in place.
 */
package com.obrira.koala.controller.school.classroom;

import com.obrira.core.Curd;
import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.EventBusFactory;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.event.ClassroomEvent;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;

import java.io.IOException;
import java.net.URL;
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
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;

/**
 * 教室管理
 */
public class ClassroomsController implements Initializable {

    @FXML
    private CustomPagination pagination;
    @FXML
    private TableView<Classroom> classroomTable;
    @FXML
    private TableColumn operateColumn;
    /**
     * Backing list handed to the table in initialize. loadData replaces its contents and a delete
     * removes single entries, so the table follows both without being rebound.
     */
    private ObservableList<Classroom> classrooms = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        classroomTable.setItems(classrooms);

        // Every page switch in the pagination control reloads that page. Because of the raw
        // ChangeListener cast, newValue arrives as an Object and is read as a Number.
        pagination.currentPageIndexProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            loadData(((Number) newValue).intValue());
        });

        // Each cell value is read as the row's room id, an Integer, and each non-empty cell turns
        // it into a pair of action links.
        operateColumn.setCellFactory(new Callback<TableColumn<Classroom, Integer>, TableCell<Classroom, Integer>>() {
            @Override
            public TableCell<Classroom, Integer> call(TableColumn<Classroom, Integer> param) {
                TableCell<Classroom, Integer> tableCell = new TableCell<Classroom, Integer>() {
                    @Override
                    protected void updateItem(Integer roomId, boolean empty) {
                        super.updateItem(roomId, empty);
                        // Cells are reused as the table scrolls or reloads, so an empty cell must
                        // drop any links left over from an earlier row.
                        if (empty || roomId == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            HBox box = new HBox();
                            box.setAlignment(Pos.CENTER);
                            box.setSpacing(10);
                            box.setPadding(new Insets(0, 8, 0, 8));

                            Hyperlink editLink = new Hyperlink("编辑");
                            KoalaApplication.floatShowTooptip(editLink);
                            editLink.setOnAction(event -> {
                                try {
                                    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("EditClassroom.fxml"));
                                    BorderPane vBox = fxmlLoader.load();
                                    EditClassroomController controller = fxmlLoader.getController();

                                    // Looks the row up again by id in the current page's list. If
                                    // the row is gone, get throws, the catch below prints the
                                    // stack trace, and no dialog opens.
                                    Classroom classroom = classrooms.stream().filter(course -> course.getRoomId() == roomId).findFirst().get();
                                    controller.setClassroom(classroom);

                                    controller.setDialogActionHandler(new DialogActionHandler<Classroom>() {
                                        @Override
                                        public void okCallback(Classroom classroom) {
                                            // After a successful edit, the page the user is on is
                                            // fetched again instead of patching the one row.
                                            loadData(pagination.getCurrentPageIndex());
                                        }
                                    });
                                    KoalaApplication.showModalMessage(vBox);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });

                            Hyperlink deleteLink = new Hyperlink("删除");
                            KoalaApplication.floatShowTooptip(deleteLink);
                            deleteLink.setOnAction(event -> {
                                Action act = new DialogAction("确定");
                                Action action = Dialogs.create()
                                        .styleClass("cross-platform")
                                        .masthead(null)
                                        .title("提示")
                                        .message("确定删除该数据吗？")
                                        .actions(act, new DialogAction("取消"))
                                        .showConfirm();

                                // Only the confirm action goes on. Choosing cancel or closing the
                                // dialog gives a different result, and nothing is deleted.
                                if (act.equals(action)) {
                                    ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Integer>>() {
                                        @Override
                                        protected ExecuteResult<Integer> call() {
                                            return httpService.removeClassroomById(roomId);
                                        }

                                        @Override protected void finished(ExecuteResult<Integer> pageResult) {
                                            // The extra text is the failure message, which reports
                                            // that the classroom is in use.
                                            showMessage(pageResult.getResultCode(), "此教室正在使用中,删除失败！");
                                            if (pageResult.getResultCode() == ResultCode.SUCCESS) {
                                                // Other event bus listeners learn of the delete
                                                // through an event whose Classroom carries only the
                                                // id. The row is then removed locally without a
                                                // reload, so the pagination totals stay as they were
                                                // until the next load.
                                                ClassroomEvent classroomEvent = new ClassroomEvent(new Classroom(roomId), Curd.DELETE);
                                                EventBusFactory.getInstance().getEventBus().post(classroomEvent);

                                                classrooms.removeIf(place -> {
                                                    return place.getRoomId() == roomId;
                                                });
                                            }
                                        }
                                    });
                                }
                            });
                            box.getChildren().addAll(editLink, deleteLink);
                            setGraphic(box);
                        }
                    }
                };
                return tableCell;
            }
        });
        // Fills the first page on open; pagination index 0 is the first page.
        loadData(0);
    }

    public void loadData(int pageIndex) {
        // Pagination indices start at 0 but the request's page number starts at 1. For example,
        // index 2 asks for page 3, which is rows 61 to 90 at 30 per page.
        PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<Classroom>>() {
            @Override
            protected PageResult<Classroom> call() {
                // Limits results to the school SchoolLauncher currently holds. Each call builds a
                // fresh PageRequest, so this filter is added once per load.
                pageRequest.addFilter("school.schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");
                return httpService.pagedClassrooms(pageRequest);
            }

            @Override protected void finished(PageResult<Classroom> classroomPageResult) {
                // The page count is derived from the page size that was sent, and the total
                // element count goes along for the control's display. The list is then replaced
                // whole.
                pagination.setCurrentPageCount(classroomPageResult.getPageCount(pageRequest.getPageSize()),
                        classroomPageResult.getTotalElements());
                classrooms.setAll(classroomPageResult.getContent());
            }
        });
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // Reloads the current page so that changes made elsewhere appear without moving the user.
        loadData(pagination.getCurrentPageIndex());
    }

    @FXML
    public void handleAddClassroomAction(ActionEvent event) throws IOException {
        // The add dialog is loaded fresh each time from AddClassroom.fxml next to this class. A
        // load failure reaches the caller as an IOException.
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("AddClassroom.fxml"));
        BorderPane vBox = fxmlLoader.load();
        AddClassroomController controller = fxmlLoader.getController();
        controller.setDialogActionHandler(new DialogActionHandler<Classroom>() {
            @Override
            public void okCallback(Classroom o) {
                loadData(pagination.getCurrentPageIndex());
            }
        });
        KoalaApplication.showModalMessage(vBox);
    }

    @FXML public void handleMouseAction(MouseEvent event) {
        if (event.getButton() == MouseButton.SECONDARY) {

        }
    }

}
