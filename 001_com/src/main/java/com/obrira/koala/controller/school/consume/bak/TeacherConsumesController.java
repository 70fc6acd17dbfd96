/*
 * Lists the current school's classes as ClassView rows, twenty per page, in the table named
 * teacherTable, with a 查看 link on each non-empty row. Choosing a page in the pager calls
 * loadTeacherData. Its task fetches that page through the class-view service filtered by school,
 * then sets the page count and replaces classViews, which the table displays. The link's action
 * searches the rows of the loaded page by class id.
 */
package com.obrira.koala.controller.school.consume.bak;

import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.view.ClassView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Pagination;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class TeacherConsumesController implements Initializable {


    @FXML
    private TableView teacherTable;
    @FXML
    private Pagination pagination;
    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;
    @FXML
    private TableColumn operateColumn;

    /**
     * Backing list of teacherTable; each finished load replaces all of its items.
     */
    private ObservableList<ClassView> classViews = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        teacherTable.setItems(classViews);
        // The factory only loads the chosen page into classViews and returns an empty node, because
        // teacherTable shows the rows.
        pagination.setPageFactory(new Callback<Integer, Node>() {
            @Override
            public Node call(Integer param) {
                loadTeacherData(param);
                return new HBox();
            }
        });
        // Each cell's item is a class id. Empty cells and null ids clear the graphic, because
        // cells are reused for other rows while scrolling.
        operateColumn.setCellFactory(new Callback<TableColumn<ClassView, Integer>, TableCell<ClassView, Integer>>() {
            @Override
            public TableCell<ClassView, Integer> call(TableColumn<ClassView, Integer> param) {
                TableCell<ClassView, Integer> tableCell = new TableCell<ClassView, Integer>() {
                    @Override
                    protected void updateItem(Integer classId, boolean empty) {
                        super.updateItem(classId, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            if (classId != null) {
                                Hyperlink editLink = new Hyperlink("查看");
                                editLink.setOnAction(event -> {
                                    // Searches only the currently loaded rows for the first class
                                    // with the cell's id; findFirst().get() needs one to exist.
                                    ClassView classroom = classViews.stream().filter(course -> course.getClassId() == classId).findFirst().get();
                                });
                                HBox box = new HBox(10, editLink);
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
    }

    /**
     * The zero-based pager index becomes a one-based page number for PageRequest: index 1 requests
     * page 2 with 20 rows.
     */
    public void loadTeacherData(int pageIndex) {
        final PageRequest pageRequest = new PageRequest(pageIndex + 1, 20);
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<ClassView>>() {

            @Override
            protected PageResult<ClassView> call() {
                // The filter compares schoolId with the current school's id for equality and is
                // added when the task runs.
                pageRequest.addFilter("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");
                return httpService.pagedClassView(pageRequest);
            }

            @Override
            protected void finished(PageResult<ClassView> studentPageResult) {
                // The page count is recomputed from each result using the request's 20-row size,
                // and setAll replaces the table rows in one change.
                pagination.setPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()));
                classViews.setAll(studentPageResult.getContent());
            }
        });
    }

    @FXML
    public void handleAddBtnAction(ActionEvent action) {

    }

    @FXML
    public void handleMouseAction(MouseEvent event) {
        if (event.getButton() == MouseButton.SECONDARY) {

        }
    }
}
