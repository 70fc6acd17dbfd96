/*
 * Shows the current school's student accounts in a paged table filtered by student name and code,
 * with a detail link on each row and actions to add a charge or refund for the selected account.
 * initialize binds the table to studentAccounts, reloads on page changes and installs the cell
 * factory for the operation column. loadData reads the filter text, fetches one page through an
 * FxTask, and in finished() updates pagination and replaces the list. A confirmed charge or refund
 * loads page index 0, while refresh reloads the current page.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.core.page.PageResult;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.controller.school.tuition.TuitionDetailController;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Student;
import com.obrira.koala.rest.query.StudentAccountQuery;
import com.obrira.koala.vo.StudentAccount;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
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

import org.controlsfx.dialog.Dialogs;

/**
 * 学生账户管理
 */
public class StudentAccountController implements Initializable {
    @FXML
    private CustomPagination pagination;
    @FXML
    TextField studentCodeTextField;
    @FXML
    TextField studentNameTextField;

    @FXML
    private TableView<StudentAccount> studentAccountTable;

    @FXML
    private TableColumn operateColumn;


    /**
     * Backing list of the table, replaced wholesale by each load; the detail link also searches it
     * to resolve a student id.
     */
    private ObservableList<StudentAccount> studentAccounts = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        studentAccountTable.setItems(studentAccounts);

        pagination.currentPageIndexProperty().addListener((observable, oldValue, newValue) -> loadData(newValue.intValue()));

        // Cells of the operation column get the student id as their item and render one detail
        // hyperlink for it.
        operateColumn.setCellFactory(new Callback<TableColumn<StudentAccount, Integer>, TableCell<StudentAccount, Integer>>() {
            @Override
            public TableCell<StudentAccount, Integer> call(TableColumn<StudentAccount, Integer> param) {

                TableCell<StudentAccount, Integer> tableCell = new TableCell<StudentAccount, Integer>() {
                    @Override
                    protected void updateItem(Integer studentId, boolean empty) {
                        super.updateItem(studentId, empty);
                        // Cells are reused while scrolling, so an empty cell must drop both text
                        // and graphic, or it would keep a link from an earlier row.
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            if (studentId != null) {
                                HBox box = new HBox();
                                box.setSpacing(10);
                                box.setPadding(new Insets(0, 8, 0, 8));
                                box.setAlignment(Pos.CENTER);

                                Hyperlink studyLink = new Hyperlink("流水明细");
                                KoalaApplication.floatShowTooptip(studyLink);
                                studyLink.setOnAction((e) -> {
                                    // The student is resolved by matching the cell's id against
                                    // the loaded accounts and taking the first match. The id must
                                    // therefore belong to a row of the current page, or
                                    // Optional.get throws.
                                    Student student = studentAccounts.stream().filter(studentAccount -> studentAccount.getStudent().getStudentId() == studentId.intValue()).findFirst().get().getStudent();
                                    TuitionDetailController.showDialog(student);
                                });
                                box.getChildren().addAll(studyLink);
                                setGraphic(box);
                            }
                        }
                    }
                };

                return tableCell;
            }
        });
        //分页加载
        loadData(0);
    }

    public void loadData(int pageIndex) {
        // The zero-based pagination index becomes a one-based page number with page size 30, so
        // index 0 asks for page 1.
        StudentAccountQuery<StudentAccount> pageRequest = new StudentAccountQuery<>(pageIndex + 1, 30);
        // The filter text is read before the task is handed to the executor, so the query uses the
        // values present when loading was requested.
        String studentName = studentNameTextField.getText();
        String studentCode = studentCodeTextField.getText();
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<StudentAccount>>() {
            @Override
            protected PageResult<StudentAccount> call() {
                // Blank or whitespace-only input leaves the filter unset, and other input is set
                // untrimmed.
                if (studentName.trim().length() > 0) {
                    pageRequest.setStudentName(studentName);
                }

                if (studentCode.trim().length() > 0) {
                    pageRequest.setStudentCode(studentCode);
                }

                int schooldId = SchoolLauncher.getInstance().getSchool().getSchoolId();
                // The school id is set on every request, which limits accounts to the current
                // school.
                pageRequest.setSchoolId(schooldId);
                return httpService.pagedStudentAccount(pageRequest);
            }

            @Override
            protected void finished(PageResult<StudentAccount> classroomPageResult) {
                // Pagination receives the page count computed for the request's page size plus the
                // total, and then the rows are replaced.
                pagination.setCurrentPageCount(classroomPageResult.getPageCount(pageRequest.getPageSize()), classroomPageResult.getTotalElements());
                studentAccounts.setAll(classroomPageResult.getContent());
            }
        });
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        loadData(pagination.getCurrentPageIndex());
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

    @FXML
    public void handleAddChargeAction(ActionEvent event) throws IOException {

        // Charging needs a selected account, whose student is passed to the dialog; otherwise only
        // a warning appears.
        StudentAccount studentAccount = studentAccountTable.getSelectionModel().getSelectedItem();
        if(studentAccount != null) {

            // A confirmed charge triggers the reload.
            AddChargeController.showDialog(studentAccount.getStudent(), new DialogActionHandler<ChargeRecord>() {
                @Override
                public void okCallback(ChargeRecord o) {
                    // This fetches page index 0, not the page currently shown.
                    loadData(0);
                }
            });
        } else {
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请选择需要充值的数据!")
                    .showWarning();
        }
    }

    @FXML
    public void handleRefundChargeAction(ActionEvent event) throws IOException {
        // Refund follows the same rule as charging: the selected account's student goes to the
        // refund dialog, and a confirmed refund loads page index 0.
        StudentAccount studentAccount = studentAccountTable.getSelectionModel().getSelectedItem();
        if(studentAccount != null){
            RefundMoneyController.showDialog(new DialogActionHandler<StudentAccount>() {
                @Override
                public void okCallback(StudentAccount o) {
                    loadData(0);
                }
            } , studentAccount.getStudent());
        } else {

            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请选择需要退费的数据!")
                    .showWarning();
        }
    }

}
