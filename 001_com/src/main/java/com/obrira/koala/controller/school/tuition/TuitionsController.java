/*
 * Lists the tuition records of the current school in pages of 30, filtered by student name and
 * code. loadData builds a request from the zero-based pagination index, adds the filters inside
 * the task and replaces the table rows with the returned page. The add and refund actions open
 * dialogs for the selected row and append the record each dialog returns to the table. Query and
 * Enter go back to the first page, either through the pagination listener or by loading directly.
 */
package com.obrira.koala.controller.school.tuition;

import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.entity.Tuition;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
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
public class TuitionsController implements Initializable {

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

    /**
     * Backing list of tuitionTable. Every load replaces it, and the add and refund dialogs append
     * to it.
     */
    private ObservableList<Tuition> tuitions = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        tuitionTable.setItems(tuitions);

        // A change of page index, whether made by the user or by handleQueryButtonAction, is what
        // loads that page.
        pagination.currentPageIndexProperty().addListener((observable, oldValue, newValue) -> {
            loadData(newValue.intValue());
        });

        loadData(0);
    }

    public void loadData(int pageIndex) {
        // PageRequest is one-based, so pagination index 0 requests page 1.
        final PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);

        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<Tuition>>() {
            @Override
            protected PageResult<Tuition> call() {
                // The text fields are read inside call, when the task runs, not when loadData is
                // called.
                String studentName = studentNameTextField.getText();
                // A blank or whitespace-only name adds no filter; otherwise rows whose student
                // name contains the untrimmed text are kept.
                if(studentName.trim().length()>0){
                    pageRequest.addFilter("student.studentName", studentName, "contains");
                }
                String studentCode = studentCodeTextField.getText();
                if(studentCode.trim().length()>0){
                    // A non-blank code must match exactly, again using the untrimmed text.
                    pageRequest.addFilter("student.studentCode",studentCode,"eq");
                }
                int schooldId =SchoolLauncher.getInstance().getSchool().getSchoolId();
                // The school filter is always added, so rows from other schools never appear.
                pageRequest.addFilter("student.school.schoolId",schooldId,"eq");
                return httpService.pagedTuitions(pageRequest);
            }

            @Override
            protected void finished(PageResult<Tuition> classroomPageResult) {
                // The page count and total are set before the rows, using the page size that was
                // sent.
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
    public void handleAddTuitionAction(ActionEvent event) throws IOException{
            final Tuition selectedTuition = tuitionTable.getSelectionModel().getSelectedItem();
            if (selectedTuition != null) {
                AddTuitionController.showDialog(new DialogActionHandler<Tuition>() {
                    @Override
                    public void okCallback(final Tuition tuition) {
                        // The new record is appended to the current page locally rather than
                        // reloaded, so it shows at the end until the next load.
                        tuitions.add(tuition);
                    }
                },selectedTuition.getStudent(),selectedTuition.getTeachClass());
            }else{
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                        .message("请选择续费数据!").showWarning();
            }
       }

    @FXML
       public void handleRefundAction(ActionEvent event) throws IOException{
            final Tuition selectedTuition = tuitionTable.getSelectionModel().getSelectedItem();
            if (selectedTuition != null) {
                RefundTuitionController.showDialog(new DialogActionHandler<Tuition>() {
                    @Override
                    public void okCallback(final Tuition tuition) {
                        // As with adding, the record returned by the refund dialog is appended to
                        // the current page.
                        tuitions.add(tuition);
                    }
                }, selectedTuition);
            }else{
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                        .message("请选择要退费的数据!").showWarning();
            }
    }

    @FXML
    public void handleMouseAction(MouseEvent event) {
        if (event.getButton() == MouseButton.SECONDARY) {
        }
    }

    @FXML
    public void handleQueryButtonAction(ActionEvent event){
        // Setting a different index fires the pagination listener, which loads page 0. When the
        // index is already 0 the property does not change and fires nothing, so the load is called
        // directly, and page 0 is never loaded twice.
        if (pagination.getCurrentPageIndex() != 0) {
            pagination.setCurrentPageIndex(0);
        } else {
            loadData(0);
        }
    }

    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        if(event.getCode() == KeyCode.ENTER){
            // The query handler does not read its event argument, so null is passed.
            handleQueryButtonAction(null);
        }
    }
}
