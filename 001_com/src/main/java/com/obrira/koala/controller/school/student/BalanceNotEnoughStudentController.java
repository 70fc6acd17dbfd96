/*
 * Shows a paged student list from pagedStudentsOverDraftWarn, switching between an "OVERDRAFT" and
 * a "BALANCE" variant through two toggle buttons. The chosen variant is held in pageType, which
 * loadData sends as a filter along with the name and code search terms, the school and isReport.
 * loadData shows a loading dialog, fetches one 30-row page in an FxTask and hides the dialog in
 * both finished and failed. Each row gets three links that open the wallet, consumption and
 * overdraft detail dialogs for that student.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.controller.school.tuition.StudentWalletDetailController;
import com.obrira.koala.entity.Student;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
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
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class BalanceNotEnoughStudentController implements Initializable {
    @FXML
    private CustomPagination pagination;
    @FXML
    TextField studentCodeTextField;
    @FXML
    TextField studentNameTextField;
    @FXML
    private TableView<Student> studentTable;
    @FXML
    private TableColumn operateColumn;
    @FXML
    private ToggleButton balanceButton;//余额不足
    @FXML
    private ToggleButton overdraftButton;//欠款

    /**
     * Either "OVERDRAFT" or "BALANCE", set by the two toggle handlers; starts as "OVERDRAFT" to
     * match the button selected in initialize.
     */
    private String pageType = "OVERDRAFT";
    private ObservableList<Student> students= FXCollections.observableArrayList();
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The shared group lets only one of the two buttons be selected at a time.
        ToggleGroup toggleGroup = new ToggleGroup();
        balanceButton.setToggleGroup(toggleGroup);
        overdraftButton.setSelected(true);
        overdraftButton.setToggleGroup(toggleGroup);

        studentTable.setItems(students);
        // A change of page index reloads that page.
        pagination.currentPageIndexProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> loadData(newValue.intValue()));
        operateColumn.setCellFactory(new Callback<TableColumn<Student, Integer>, TableCell<Student, Integer>>() {
            @Override
            public TableCell<Student, Integer> call(TableColumn<Student, Integer> param) {
                // The cell item is the studentId; the full Student the dialogs need is looked up
                // in students.
                final TableCell<Student, Integer> tableCell = new TableCell<Student, Integer>() {
                    @Override
                    protected void updateItem(Integer studentId, boolean empty) {
                        super.updateItem(studentId, empty);
                        // Reused cells must drop links left from a previous row.
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else  {
                            if (studentId != null) {
                                HBox box = new HBox();
                                box.setSpacing(10);
                                box.setPadding(new Insets(0, 8, 0, 8));
                                box.setAlignment(Pos.CENTER);
                                // The row's student must be in students, otherwise get() throws
                                // NoSuchElementException; the found object is captured by all
                                // three link handlers.
                                Student student = students.stream()
                                        .filter(stu -> stu.getStudentId() == studentId.intValue())
                                        .findFirst().get();
                                Hyperlink studyLink = new Hyperlink("账户明细");
                                studyLink.getStyleClass().add("orange-button0");
                                KoalaApplication.floatShowTooptip(studyLink);
                                studyLink.setOnAction(event ->{
                                    StudentWalletDetailController.showDialog(student,0);
                                });
                                Hyperlink consumeLink = new Hyperlink("课耗明细");
                                KoalaApplication.floatShowTooptip(consumeLink);
                                consumeLink.setOnAction(event ->{
                                    StudentConsumeDetailController.showDialog(student,0);
                                });
                                Hyperlink overdraftLink = new Hyperlink("透支明细");
                                overdraftLink.setOnAction(event -> OverdraftRecordDetailController.showDialog(student));
                                box.getChildren().addAll(studyLink,consumeLink,overdraftLink);
                                setGraphic(box);
                            }
                        }
                    }
                };
                return tableCell;
            }
        });
        loadData(0);
        // These colours mark the overdraft button as active, the same pair
        // selectOverdraftButtonAction sets.
        overdraftButton.setStyle("-fx-base: #FFE5B4;");
        balanceButton.setStyle("-fx-base: #E4E4E4;");
    }
    public void loadData(int pageIndex){
        // Shown before the request; finished and failed both hide it again.
        DialogController.showLoadDialog("正在拼命加载数据，请稍等");
        // PageRequest is one-based with 30 rows, so pagination index 0 asks for page 1.
        PageRequest pageRequest = new PageRequest(pageIndex+1,30);
        // The text is read here on the calling thread; trimming and filter building happen later
        // in call.
        final String studentNameText = studentNameTextField.getText();
        final String studentCodeText = studentCodeTextField.getText();
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<Student>>() {
            @Override
            protected PageResult<Student> call() {
                String studentName = studentNameText.trim();
                // Blank or whitespace-only input adds no filter, so an empty box matches every
                // name; e.g. "  Li " is sent as "Li" with a contains match.
                if(studentName.length()>0&&!studentName.equals("")) {
                    pageRequest.addFilter("studentName",studentName,"contains");
                }
                String studentCode = studentCodeText.trim();
                if(studentCode.length()>0&&!studentCode.equals("")) {
                    pageRequest.addFilter("studentCode",studentCode,"contains");
                }
                // These filters are always added; pageType is read when call runs, so it reflects
                // the toggle state at that moment.
                pageRequest.addFilter("isReport",true,"eq");
                // Requires a current school, since getSchool() is dereferenced directly.
                pageRequest.addFilter("school.schoolId",SchoolLauncher.getInstance().getSchool().getSchoolId(),"eq");
                pageRequest.addFilter("pageType",pageType,"contains");
                return httpService.pagedStudentsOverDraftWarn(pageRequest);
            }

            @Override
            protected void finished(PageResult<Student> studentPageResult) {
                // A null result leaves the rows and page count as they were but still closes the
                // loading dialog.
                if (studentPageResult != null) {
                    pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()), studentPageResult.getTotalElements());
                    students.setAll(studentPageResult.getContent());
                }
                KoalaApplication.hideModalMessage();
            }
            @Override
            protected void failed() {
                KoalaApplication.hideModalMessage();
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
        // Setting the index back to 0 fires the page listener, which loads; if it is already 0 no
        // change event fires, so the load is called directly.
        if (pagination.getCurrentPageIndex() != 0) {
            pagination.setCurrentPageIndex(0);
        } else {
            loadData(0);
        }
    }
    @FXML
    public void selectOverdraftButtonAction(ActionEvent event) {
        // Switching variants reloads from the first page and swaps the button colours.
        pageType = "OVERDRAFT";
        loadData(0);
        overdraftButton.setStyle("-fx-base: #FFE5B4;");
        balanceButton.setStyle("-fx-base: #E4E4E4;");
    }
    @FXML
    public void selectBalanceButtonAction(ActionEvent event) {
        // Mirror of the overdraft handler: balance variant, first page, colours reversed.
        pageType="BALANCE";
        loadData(0);
        overdraftButton.setStyle("-fx-base: #E4E4E4;");
        balanceButton.setStyle("-fx-base: #FFE5B4;");
    }
    @FXML
    public void handleQueryKeyAction(javafx.scene.input.KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            // Enter in a search box runs the same query path; that handler does not use its event,
            // so null is passed.
            handleQueryButtonAction(null);
        }
    }
}
