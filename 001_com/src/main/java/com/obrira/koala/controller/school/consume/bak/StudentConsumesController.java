/*
 * Lists the current school's student-class records twenty per page, with a 查看 link on each row
 * that opens StudentChargeRecordController for the record's student. Choosing a page in the pager
 * calls loadStudentData. Its task fetches that page filtered by school, then updates the page
 * count and replaces studentCourses, the list studentTable shows. The link's lookup searches
 * studentCourses by student id, so it finds only records on the page currently loaded.
 */
package com.obrira.koala.controller.school.consume.bak;

import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.controller.school.consume.StudentChargeRecordController;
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

public class StudentConsumesController implements Initializable {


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
     * Backing list of studentTable; every finished load replaces it wholesale.
     */
    private ObservableList<StudentClass> studentCourses = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        studentTable.setItems(studentCourses);
        // The bullet style class renders the Pagination as dots instead of numbered buttons.
        pagination.getStyleClass().add("bullet");
        // The factory triggers loading the chosen page into studentCourses and returns an empty
        // node; studentTable displays the rows.
        pagination.setPageFactory(new Callback<Integer, Node>() {
            @Override
            public Node call(Integer param) {
                loadStudentData(param);
                return new HBox();
            }
        });
        // Cells carry a student id. Empty cells and null ids drop the graphic, since reused cells
        // must not keep a link from another row.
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
                            if (studentId != null) {
                                Hyperlink editLink = new Hyperlink("查看");
                                // Compares against studentId.intValue() and passes the Student of
                                // the first matching loaded record, not the record itself. When a
                                // student has several records on the page, the earliest is used.
                                // get() requires a match.
                                editLink.setOnAction(event -> StudentChargeRecordController.showDialog(studentCourses.stream()
                                        .filter(studentClass -> studentClass.getStudentId() == studentId.intValue()).findFirst().get().getStudent()));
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
     * The pager's index starts at zero and PageRequest is given index plus one: index 4 requests
     * page 5 with 20 rows.
     */
    public void loadStudentData(int pageIndex) {
        final PageRequest pageRequest = new PageRequest(pageIndex + 1, 20);
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<StudentClass>>() {

            @Override
            protected PageResult<StudentClass> call() {
                // The filter reaches the school through the record's student and uses the school
                // SchoolLauncher holds when the task runs.
                pageRequest.addFilter("student.school.schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");
                return httpService.pagedStudentClasses(pageRequest);
            }

            @Override
            protected void finished(PageResult<StudentClass> studentPageResult) {
                // The page count comes from each result with the request's 20-row size, and setAll
                // swaps in the rows in one change.
                pagination.setPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()));
                studentCourses.setAll(studentPageResult.getContent());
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
