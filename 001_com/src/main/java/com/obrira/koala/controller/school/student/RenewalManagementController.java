/*
 * Lists the current school's tuition records in a paged table, filtered by student name and code,
 * and opens a renewal dialog for the selected record. initialize binds the table to the tuitions
 * list and reloads whenever the page index changes. loadData builds a query, fetches one page
 * through an FxTask, and in finished() updates the pagination and replaces the list contents.
 * Refresh and a confirmed renewal reload the current page, while the query button and Enter load
 * page index 0.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.core.page.PageResult;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.controller.school.tuition.AddTuitionController;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.rest.query.ClassQuery;
import com.obrira.koala.vo.ConsumeType;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.controlsfx.dialog.Dialogs;

/**
 * 续费管理
 */
public class RenewalManagementController implements Initializable {
    @FXML
    private CustomPagination pagination;
    @FXML
    TextField studentCodeTextField;
    @FXML
    TextField studentNameTextField;

    @FXML
    private TableView<Tuition> tuitionTable;

    @FXML
    private TableColumn operateColumn;

    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;


    /**
     * Backing list of the table; each load replaces its whole contents, so rows never pile up
     * across pages.
     */
    private ObservableList<Tuition> tuitions = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        LocalDate localDate = LocalDate.now();

        tuitionTable.setItems(tuitions);

        // Any change of the page index, by the user or by code, fetches the page with that index.
        pagination.currentPageIndexProperty().addListener((observable, oldValue, newValue) -> loadData(newValue.intValue()));

        //分页加载
        loadData(0);
    }

    public void loadData(int pageIndex) {
        // The pagination index is zero-based and the query takes a one-based page number with size
        // 30, so index 0 requests page 1 and index 2 requests page 3.
        ClassQuery<Tuition> pageRequest = new ClassQuery<>(pageIndex + 1, 30);
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<Tuition>>() {
            @Override
            protected PageResult<Tuition> call() {
                String studentName = studentNameTextField.getText();
                // Blank or whitespace-only input adds no filter, and other input is sent
                // untrimmed.
                if (studentName.trim().length() > 0) {
                    pageRequest.addFilter("student.studentName", studentName, "contains");
                }

                String studentCode = studentCodeTextField.getText();
                if (studentCode.trim().length() > 0) {
                    pageRequest.addFilter("student.studentCode", studentCode, "eq");
                }

                int schooldId = SchoolLauncher.getInstance().getSchool().getSchoolId();
                // The school filter is added on every load, so results stay limited to the current
                // school whatever the text fields hold.
                pageRequest.addFilter("student.school.schoolId", schooldId, "eq");
                pageRequest.setPayType(ConsumeType.ClASSREPORT);
                return httpService.pagedClassReport(pageRequest);
            }

            @Override
            protected void finished(PageResult<Tuition> classroomPageResult) {
                // The page count is computed from the request's page size and passed to pagination
                // with the total before the rows are swapped in.
                pagination.setCurrentPageCount(classroomPageResult.getPageCount(pageRequest.getPageSize()), classroomPageResult.getTotalElements());
                tuitions.setAll(classroomPageResult.getContent());
            }
        });
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        loadData(pagination.getCurrentPageIndex());
    }

    @FXML
    public void handleAddTuitionAction(ActionEvent event) throws IOException {

        // Renewal works from the selected row, whose student and teaching class seed the dialog;
        // with nothing selected only a warning appears.
        Tuition tuition = tuitionTable.getSelectionModel().getSelectedItem();
        if(tuition != null) {
            AddTuitionController.showDialog(new DialogActionHandler<Tuition>() {
                @Override
                public void okCallback(Tuition o) {
                    // A confirmed renewal reloads the current page rather than page 0.
                    loadData(pagination.getCurrentPageIndex());
                }
            }, tuition.getStudent(), tuition.getTeachClass());
        } else {
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请选择要续课时的数据!")
                    .showWarning();
        }
    }

    @FXML
    public void handleMouseAction(MouseEvent event) {
        if (event.getButton() == MouseButton.SECONDARY) {

        }
    }

    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        loadData(0);
    }

    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            loadData(0);
        }
    }
}
