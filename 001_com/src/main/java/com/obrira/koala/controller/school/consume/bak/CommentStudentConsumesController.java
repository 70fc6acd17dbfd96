/*
 * Lists the current school's student-class records twenty per page, with a 查看 link on each row
 * that opens ViewStudentCoursesController for that record. The pager's page factory triggers
 * loadStudentData for each chosen page. That task fetches the page filtered by school, then sets
 * the page count and replaces studentCourses, which studentTable displays. The link's lookup
 * searches only the records of the currently loaded page, matched by student id.
 */
package com.obrira.koala.controller.school.consume.bak;

import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.controller.school.student.ViewStudentCoursesController;
import com.obrira.koala.entity.StudentClass;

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

public class CommentStudentConsumesController implements Initializable {

    @FXML
    private TableView studentTable;
    @FXML
    private Pagination pagination;
    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;
    @FXML
    private TableColumn operateColumn;

    /**
     * Backing list of studentTable; each finished page load replaces its whole content.
     */
    private ObservableList<StudentClass> studentCourses = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        studentTable.setItems(studentCourses);
        // The bullet style class makes the Pagination show dots instead of numbered page buttons.
        pagination.getStyleClass().add("bullet");
        // The factory only loads the chosen page into studentCourses and returns an empty node,
        // since studentTable shows the rows.
        pagination.setPageFactory(new Callback<Integer, Node>() {

            @Override
            public Node call(Integer param) {
                loadStudentData(param);
                return new HBox();
            }
        });
        // Each cell's item is a student id. Empty cells and null ids clear the graphic, because
        // cells are reused for other rows and would otherwise keep an old link.
        operateColumn.setCellFactory(new Callback<TableColumn<StudentClass, Integer>, TableCell<StudentClass, Integer>>() {
            @Override
            public TableCell<StudentClass, Integer> call(TableColumn<StudentClass, Integer> param) {
                TableCell<StudentClass, Integer> tableCell = new TableCell<StudentClass, Integer>() {
                    @Override
                    protected void updateItem(Integer studentId, boolean empty) {
                        super.updateItem(studentId, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            if(studentId != null) {
                                Hyperlink editLink = new Hyperlink("查看");
                                editLink.setOnAction(event -> {
                                    // Picks the first loaded record with the cell's student id, so
                                    // if one student appears in several records on a page, the
                                    // earliest of them is opened. findFirst().get() needs a match.
                                    StudentClass studentClass = studentCourses.stream().filter(course -> course.getStudentId() == studentId).findFirst().get();
                                    ViewStudentCoursesController.showDialog(studentClass);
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
     * The zero-based pager index is turned into a one-based page for PageRequest: index 0 requests
     * page 1 with 20 rows.
     */
    public void loadStudentData(int pageIndex) {
        final PageRequest pageRequest = new PageRequest(pageIndex + 1, 20);
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<StudentClass>>() {

            @Override
            protected PageResult<StudentClass> call() {
                // The filter follows the path from the record's student to that student's school
                // and compares it with the current school's id for equality. It is added inside
                // the task, when the task runs.
                pageRequest.addFilter("student.school.schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");
                return httpService.pagedStudentClasses(pageRequest);
            }

            @Override
            protected void finished(PageResult<StudentClass> studentPageResult) {
                // The page count is recomputed from each result using the same 20-row size, and
                // setAll replaces the rows in one change.
                pagination.setPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()));
                studentCourses.setAll(studentPageResult.getContent());
            }
        });
    }

    @FXML
    public void handleAddBtnAction(ActionEvent action) {

    }
    @FXML
    public void handleMouseAction(MouseEvent event){
        if(event.getButton() == MouseButton.SECONDARY){

        }
    }
}
