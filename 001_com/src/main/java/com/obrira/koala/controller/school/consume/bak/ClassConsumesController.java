/*
 * Lists the current school's classes twenty per page, with a 详细信息 link on each row that opens
 * ViewClassCourseConsumesController for that class. The Pagination's page factory drives loading.
 * Each page choice calls loadData, whose task fetches that page, then sets the page count and
 * replaces teachClasses, the list classTable shows. The link's lookup searches teachClasses by
 * class id, so it searches only the classes of the page currently loaded.
 */
package com.obrira.koala.controller.school.consume.bak;

import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.controller.school.teachclass.ViewClassCourseConsumesController;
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
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Pagination;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

/**
 * 选择班级消课
 */
public class ClassConsumesController implements Initializable {

    @FXML
    private TableView<ClassView> classTable;
    @FXML
    private Pagination pagination;
    @FXML
    private TableColumn operateColumn;

    /**
     * Backing list of classTable; each loaded page replaces its whole content.
     */
    private ObservableList<ClassView> teachClasses = FXCollections.observableArrayList();


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        classTable.setItems(teachClasses);
        // The page factory only loads the chosen page into teachClasses; it returns an empty node
        // because the rows are shown by classTable.
        pagination.setPageFactory(new Callback<Integer, Node>() {

            @Override
            public Node call(Integer param) {
                loadData(param);
                return new HBox();
            }
        });

        // Each cell's item is a class id, and its link is rebuilt on every update. Empty cells and
        // null ids clear the graphic, because table cells are reused for other rows while
        // scrolling.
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
                                Hyperlink editLink = new Hyperlink("详细信息");
                                editLink.setOnAction(event -> {
                                    // Takes the first class on the loaded page whose id matches
                                    // the cell's id; findFirst().get() needs a match to exist.
                                    ClassView classView = teachClasses.stream().filter(course -> course.getClassId() == classId).findFirst().get();
                                    ViewClassCourseConsumesController.showDialog(classView);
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
     * The Pagination index starts at zero and PageRequest receives index plus one, so choosing the
     * third page (index 2) requests page 3 with 20 rows.
     */
    public void loadData(int pageIndex) {
        final PageRequest pageRequest = new PageRequest(pageIndex + 1, 20);
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<ClassView>>() {

            @Override
            protected PageResult<ClassView> call() {
                // The school filter is added when the task runs, using the school SchoolLauncher
                // holds at that moment.
                pageRequest.addFilter("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");
                return httpService.pagedClassView(pageRequest);
            }

            @Override
            protected void finished(PageResult<ClassView> classViewPageResult) {
                // The page count is recomputed from each result using the request's 20-row size.
                // setAll then swaps the new rows into the table in one change.
                pagination.setPageCount(classViewPageResult.getPageCount(pageRequest.getPageSize()));
                teachClasses.setAll(classViewPageResult.getContent());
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
