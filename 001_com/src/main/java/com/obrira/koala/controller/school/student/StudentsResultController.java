/*
 * Shows a paged table of the current school's reported students, filtered by name and code, where
 * each row has one action that opens the student's result list. initialize binds the table, adds a
 * page-index listener, builds the grade-id-to-name map and installs the cell factories, then loads
 * page 0. loadData reads the search fields, builds a PageRequest and replaces the table contents
 * when its FxTask finishes. Confirming the result dialog or the edit dialog reloads the current
 * page.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.controller.school.recruit.EditStudentArchivesController;
import com.obrira.koala.controller.school.recruit.StudentResultListController;
import com.obrira.koala.controller.school.recruit.ViewStudentArchivesController;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentResult;
import com.obrira.koala.entity.StudyGrade;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.util.Constant;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.controlsfx.dialog.Dialogs;

/**
 * 学生列表
 */
public class StudentsResultController implements Initializable {

    @FXML
    TextField studentNameTextField;
    @FXML
    TextField studentCodeTextField;
    @FXML
    private TableColumn phonenumber;
    @FXML
    private CustomPagination pagination;
    @FXML
    private TableView<Student> studentTable;
    /**
     * Backing list bound to the table; the result link looks students up here by id, so it only
     * sees the displayed page.
     */
    private ObservableList<Student> students = FXCollections.observableArrayList();
    @FXML
    private TableColumn operateColumn;
    @FXML
    private TableColumn gradeColumn;

    /**
     * Grade ids are stored as strings (id 3 becomes "3") so the keys match the String values
     * passed to grade cells.
     */
    private Map<String, String> stutyGradMap = new HashMap();

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        this.studentTable.setItems(students);

        // Moving to another page reloads that zero-based page; handleQueryButtonAction relies on
        // this listener to load when it resets the index.
        pagination.currentPageIndexProperty().addListener((ObservableValue<? extends Number> observable,
                                                           Number oldValue, Number newValue) -> {
            loadData(newValue.intValue());
        });
        // Loaded synchronously in initialize, before the first loadData, so grade names are in the
        // map when rows arrive.
        List<StudyGrade> studyGrades = RestFactory.getInstance().getHttpService().getAllStudyGrades();
        for (StudyGrade studyGrade : studyGrades) {
            stutyGradMap.put(studyGrade.getGradeId() + "", studyGrade.getGradeName());
        }
        this.operateColumn.setCellFactory(new Callback<TableColumn<Student, Integer>, TableCell<Student, Integer>>() {
            @Override
            public TableCell<Student, Integer> call(TableColumn<Student, Integer> param) {
                TableCell<Student, Integer> tableCell = new TableCell<Student, Integer>() {
                    @Override
                    protected void updateItem(Integer studentId, boolean empty) {
                        super.updateItem(studentId, empty);

                        // Reused cells must drop their link on empty rows, or they would keep
                        // showing another student's action.
                        if (empty || studentId == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            HBox box = new HBox();
                            box.setSpacing(10);
                            box.setPadding(new Insets(0, 8, 0, 8));
                            Hyperlink readLink = new Hyperlink("成绩单");
                            KoalaApplication.floatShowTooptip(readLink);
                            readLink.setOnAction(event -> {

                                // Finds the row's student by id in the current students list,
                                // which holds every row the table is displaying.
                                Student student = students.stream().filter(item -> item.getStudentId() == studentId).findFirst().get();
                                StudentResultListController.showDialog(student, new DialogActionHandler<StudentResult>() {
                                    @Override
                                    public void okCallback(StudentResult studentResult) {
                                        // Confirming the result list reloads the current page so
                                        // changes made there appear in the table.
                                        loadData(pagination.getCurrentPageIndex());
                                    }
                                });
                            });
                            // The guardian phone column is hidden for the educational role; this
                            // runs on each non-empty operation-cell update.
                            if (Constant.APP_ROLE_EDUCATIONAL.equals(SchoolLauncher.getRole().getRoleCode())) {
                                phonenumber.setVisible(false);
                            }
                            box.getChildren().addAll(readLink);

                            setGraphic(box);
                        }
                    }
                };

                return tableCell;
            }
        });
        this.gradeColumn.setCellFactory(new Callback<TableColumn<Student, String>, TableCell<Student, String>>() {
            @Override
            public TableCell<Student, String> call(TableColumn<Student, String> param) {
                TableCell<Student, String> tableCell = new TableCell<Student, String>() {
                    @Override
                    protected void updateItem(String nianjisId, boolean empty) {
                        super.updateItem(nianjisId, empty);
                        HBox box = new HBox();
                        box.setAlignment(Pos.CENTER);
                        if (empty || nianjisId == null) {
                            setText(null);
                            setGraphic(null);
                        } else if (nianjisId != null) {
                            Label label = new Label();
                            // Unknown ids show as they are: a mapped "3" shows its grade name,
                            // while an unmapped "99" shows "99".
                            String grade =stutyGradMap.containsKey(nianjisId)?stutyGradMap.get(nianjisId):nianjisId;
                            label.setText(grade);
                            box.getChildren().addAll(label);
                            setGraphic(box);
                        }
                    }
                };

                return tableCell;
            }
        });


        // Needed because the page index already starts at 0, so the listener would not fire for
        // the first page.
        loadData(0);

    }

    public void loadData(int pageIndex) {
        // 加载学生列表
        PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);
        // Both search fields are read here, before the task is submitted, and the task captures
        // the trimmed values.
        String studentName = studentNameTextField.getText().trim();
        String studentCode = studentCodeTextField.getText().trim();
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<Student>>() {
            @Override
            protected PageResult<Student> call() {
                // Blank fields add no filter; any other text is matched with contains.
                if (studentName.length() > 0) {
                    pageRequest.addFilter("studentName", studentName, "contains");
                }
                if (studentCode.length() > 0) {
                    pageRequest.addFilter("studentCode", studentCode, "contains");
                }
                // Every request is limited to reported students of the school currently loaded in
                // SchoolLauncher.
                pageRequest.addFilter("isReport", true, "eq");
                pageRequest.addFilter("school.schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");
                return httpService.pagedStudents(pageRequest);
            }

            @Override
            protected void finished(PageResult<Student> studentPageResult) {
                // A null result leaves the table and the pagination unchanged; otherwise both are
                // replaced from the server page.
                if (studentPageResult != null) {
                    pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()), studentPageResult.getTotalElements());
                    students.setAll(studentPageResult.getContent());
                }
            }
        });
    }

    @FXML
    public void handleEditBtnAction(ActionEvent action) throws IOException {
        Student student = studentTable.getSelectionModel().getSelectedItem();

        // Edits the selected row's student as held in the table; with no selection a warning is
        // shown instead.
        if (student != null) {
            EditStudentArchivesController.showDialog(student, new DialogActionHandler<Student>() {

                @Override
                public void okCallback(Student classroom) {
                    loadData(pagination.getCurrentPageIndex());
                }
            });
        } else {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择需要修改的行数据!").showWarning();
        }
    }

    @FXML
    public void handleMouseAction(MouseEvent event) {
        Student student = studentTable.getSelectionModel().getSelectedItem();
        // Opens the archive view only on a double-click, with a row selected, by a user whose role
        // is not the educational one.
        if (!Constant.APP_ROLE_EDUCATIONAL.equals(SchoolLauncher.getRole().getRoleCode()) && event.getClickCount() == 2 & student != null) {
            ViewStudentArchivesController.showDialog(student, "student");
        }
    }

    /**
     * 刷新列表
     */
    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        loadData(pagination.getCurrentPageIndex());
    }

    /**
     * 查询
     */
    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        // If another page is showing, resetting the index to 0 lets the listener do the load;
        // calling loadData too would load page 0 twice. If page 0 is already showing, the index
        // does not change, so the load is called directly.
        if (pagination.getCurrentPageIndex() != 0) {
            pagination.setCurrentPageIndex(0);
        } else {
            loadData(0);
        }
    }

    /**
     * 回车查询
     */
    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            // Enter runs the same path as the query button; the null event is safe because that
            // handler never reads it.
            handleQueryButtonAction(null);
        }
    }

}
