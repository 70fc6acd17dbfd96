/*
 * Pages through the logged-in teacher's students so results can be recorded and viewed, filtered
 * by name, code and a class chosen in a combo box. initialize binds the table to the students list
 * and makes each pagination change reload that page. It adds a column of links that open a result
 * entry dialog and a results list dialog, fills the combo box with the teacher's classes and loads
 * page 0. loadData builds a TeacherQuery whose filters are added inside the FxTask's call, and
 * finished replaces the page count and rows. The edit button and a double click on a row open
 * dialogs for a student's archive.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.core.page.PageResult;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.controller.school.recruit.AddStudentResultController;
import com.obrira.koala.controller.school.recruit.EditStudentArchivesController;
import com.obrira.koala.controller.school.recruit.StudentResultListController;
import com.obrira.koala.controller.school.recruit.ViewStudentArchivesController;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentResult;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.vo.TeacherQuery;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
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

public class TeacherStudentsResultController implements Initializable {
    @FXML
    TextField studentNameTextField;
    @FXML
    TextField studentCodeTextField;
    @FXML
    private ComboBox<TeachClass> course;
    @FXML
    private CustomPagination pagination;
    @FXML
    private TableView<Student> studentTable;
    /**
     * Rows of the table; replaced by each load and searched by id when a link is clicked.
     */
    private ObservableList<Student> students = FXCollections.observableArrayList();

    @FXML
    private TableColumn operateColumn;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        studentTable.setItems(students);

        // Fires only on an actual index change, loading the new zero-based page.
        pagination.currentPageIndexProperty().addListener(
                (                observable, oldValue, newValue) -> loadData(newValue.intValue()));


        // Each cell in this column holds a student id and shows two links for that student.
        operateColumn.setCellFactory(new Callback<TableColumn<Student, Integer>, TableCell<Student, Integer>>() {
            @Override
            public TableCell<Student, Integer> call(TableColumn<Student, Integer> param) {
                TableCell<Student, Integer> tableCell = new TableCell<Student, Integer>() {
                    @Override
                    protected void updateItem(Integer studentId, boolean empty) {
                        super.updateItem(studentId, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            if (studentId == null) { setGraphic(null); return; }
                            HBox box = new HBox();
                            box.setSpacing(10);
                            box.setPadding(new Insets(0, 8, 0, 8));
                            Hyperlink studyLink = new Hyperlink("登记成绩");
                            KoalaApplication.floatShowTooptip(studyLink);
                            studyLink.setOnAction((event) -> {
                                // The student is looked up by id among the rows loaded for the
                                // current page.
                                Student student = students.stream().filter((course) -> course.getStudentId() == studentId).findFirst().get();
                                // 0 is passed as the second argument as it stands; after the
                                // dialog's ok callback the current page is reloaded with the same
                                // filters.
                                AddStudentResultController.showDialog(student,0,new DialogActionHandler<StudentResult>(){
                                    @Override
                                    public void okCallback(StudentResult studentResult) {
                                        loadData(pagination.getCurrentPageIndex());
                                    }
                                });
                            });
                            Hyperlink readLink = new Hyperlink("成绩单");
                            KoalaApplication.floatShowTooptip(readLink);
                            readLink.setOnAction((event) -> {
                                Student student = students.stream().filter((course) -> course.getStudentId() == studentId).findFirst().get();
                                // Its ok callback also reloads the current page.
                                StudentResultListController.showDialog(student,new DialogActionHandler<StudentResult>(){
                                    @Override
                                    public void okCallback(StudentResult studentResult) {
                                        loadData(pagination.getCurrentPageIndex());
                                    }
                                });
                            });

                            box.getChildren().addAll(studyLink, readLink);
                            setGraphic(box);
                        }
                    }
                };
                return tableCell;
            }
        });


        // Fetches the teacher's classes and prepends a placeholder with class id -1 that is
        // selected first; selecting it triggers no reload.
        ExecutorsUtils.getInstance().execute(new FxTask<List<TeachClass>>() {
            @Override
            protected List<TeachClass> call() {

                return  httpService.getTeachClassesByTeacherId(SchoolLauncher.getInstance().getTeacher().getTeacherId());


            }

            @Override
            protected void finished(List<TeachClass> courses) {
                TeachClass c = new TeachClass();
                c.setClassName("全部");
                c.setClassId(-1);
                courses.add(0, c);
                course.getItems().setAll(courses);
                course.getSelectionModel().select(0);
            }
        });

        // Starts without waiting for the class list, so the first query may run with no class
        // selected and no class id set.
        loadData(0);

    }

    /**
     * pageIndex is zero-based; the request asks for page pageIndex + 1 of 30 rows, e.g. index 0
     * requests page 1, rows 1 to 30.
     */
    public void loadData(int pageIndex) {
        TeacherQuery pageRequest = new TeacherQuery(pageIndex + 1, 30);
        pageRequest.setTeacherId(SchoolLauncher.getInstance().getTeacher().getTeacherId());
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<Student>>() {
            @Override
            protected PageResult<Student> call() {

                // Text fields and the combo box are read inside call, at the time the task runs;
                // text that trims to nothing adds no filter.
                String studentName = studentNameTextField.getText().trim();
                if (studentName.length() > 0) {
                    pageRequest.addFilter("studentName", studentName, "contains");
                }

                String studentCode = studentCodeTextField.getText().trim();
                if (studentCode.length() > 0) {
                    pageRequest.addFilter("studentCode", studentCode, "contains");
                }

                TeachClass selectedClass = course.getValue();
                // Only a null selection skips the class id, so the placeholder's -1 is sent when
                // it is selected.
                if (selectedClass != null) {
                    pageRequest.setClassId(selectedClass.getClassId());
                }

                return  httpService.pagedTeacherStudents(pageRequest);
            }

            @Override
            protected void finished(PageResult<Student> studentPageResult) {
                // The page count is computed with the requested page size, so it matches the 30
                // rows asked for per page.
                pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()), studentPageResult.getTotalElements());
                students.setAll(studentPageResult.getContent());
            }
        });
    }


    @FXML
    public void handleEditBtnAction(ActionEvent action) throws IOException {

        // Editing works on the selected row; with nothing selected a warning dialog is shown
        // instead.
        Student student = studentTable.getSelectionModel().getSelectedItem();
        if (student != null) {
            EditStudentArchivesController.showDialog(student, new DialogActionHandler<Student>() {
                @Override
                public void okCallback(Student student) {
                    // After the edit dialog's ok callback the current page is reloaded.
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
        // Only a double click with a row selected opens the archive view; a single click does
        // nothing.
        boolean selectedStudent = event.getClickCount() == 2 & student != null;
        if (selectedStudent) {
            ViewStudentArchivesController.showDialog(student,"student");
        }
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // Reloads the current page with the present filters.
        loadData(pagination.getCurrentPageIndex());
    }

    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        // Restarts the query at page 0 with the current filters.
        loadData(0);
    }

    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            // Enter in a filter field runs the same first-page query as the query button.
            loadData(0);
        }
    }
}
