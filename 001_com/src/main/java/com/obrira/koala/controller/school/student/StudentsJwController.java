/*
 * Shows a paged table of the current school's students who have isReport set, filtered by name,
 * code and guardian phone text. Each row has six actions: view enrolments, enrol in a class,
 * arrange courses, book a trial, view evaluation reports and leave a class. initialize fills the
 * grade-id-to-name map, installs the cell factories and a page-index listener, then loads page 0.
 * Every load goes through loadData, which builds a PageRequest, runs it in an FxTask and replaces
 * the students list in finished. Confirming a row dialog or the edit dialog reloads the current
 * page, and the type field decides whether finished also narrows rows by the typed class name.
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
import com.obrira.koala.controller.school.evaluation.MyStudentEvalutionViewController;
import com.obrira.koala.controller.school.recruit.AddNewAuditionController;
import com.obrira.koala.controller.school.recruit.EditStudentArchivesController;
import com.obrira.koala.controller.school.recruit.ViewStudentArchivesController;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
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
import javafx.fxml.FXMLLoader;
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
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.controlsfx.dialog.Dialogs;

public class StudentsJwController implements Initializable {

    @FXML
    TextField studentNameTextField;
    @FXML
    TextField studentCodeTextField;
    @FXML
    TextField studentPhoneTextField;
    @FXML
    TextField studentClassNameField;
    @FXML
    private TableColumn gradeColumn;
    @FXML
    private CustomPagination pagination;
    @FXML
    private TableColumn phonenumber;
    @FXML
    private TableView<Student> studentTable;
    /**
     * Backing list bound to the table; row actions look students up here by id, so they only see
     * students on the displayed page.
     */
    private ObservableList<Student> students = FXCollections.observableArrayList();
    /**
     * Scratch list cleared and refilled on each load while type is 1, holding the students whose
     * class matches studentClassNameField.
     */
    private ObservableList<Student> studentsForQuery = FXCollections.observableArrayList();
    /**
     * 0 shows the fetched page as it is; 1, set by the query button, turns on class-name filtering
     * in finished, and nothing in this class sets it back to 0.
     */
    private int type = 0;
    @FXML
    private TableColumn operateColumn;

    /**
     * Keys are grade ids turned into strings (id 3 becomes "3") so they match the String values
     * the grade column receives.
     */
    private Map<String, String> stutyGradMap = new HashMap();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Registers this controller in the shared KoalaApplication.controllers map under its class
        // name; only the first instance is stored, and later ones do not replace it.
        if (!KoalaApplication.controllers.containsKey(this.getClass().getName())) {
            KoalaApplication.controllers.put(this.getClass().getName(), this);
        }
        // Binding before any load lets the setAll calls in finished update the table directly.
        this.studentTable.setItems(students);

        // Fetched synchronously before loadData(0), so grade names are in the map by the time rows
        // arrive.
        List<StudyGrade> studyGrades = RestFactory.getInstance().getHttpService().getAllStudyGrades();
        for (StudyGrade studyGrade : studyGrades) {
            stutyGradMap.put(studyGrade.getGradeId() + "", studyGrade.getGradeName());
        }

        // Moving to another page in the pagination control reloads that page, passing the
        // zero-based index.
        pagination.currentPageIndexProperty().addListener((ObservableValue<? extends Number> observable,
                                                           Number oldValue, Number newValue) -> {
            loadData(newValue.intValue());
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
                        // Cells are reused, so an empty or null cell must clear its graphic, or it
                        // would keep showing a previous row's grade.
                        if (empty || nianjisId == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            Label label = new Label();
                            // Unknown ids fall back to the raw id: with "3" mapped to a grade name
                            // the cell shows that name, while "99" with no entry shows "99".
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

        this.operateColumn.setCellFactory(new Callback<TableColumn<Student, Integer>, TableCell<Student, Integer>>() {
            @Override
            public TableCell<Student, Integer> call(TableColumn<Student, Integer> param) {
                TableCell<Student, Integer> tableCell = new TableCell<Student, Integer>() {
                    @Override
                    protected void updateItem(Integer studentId, boolean empty) {
                        super.updateItem(studentId, empty);
                        // Clearing on empty cells stops recycled cells from keeping links that
                        // belong to another student.
                        if (empty || studentId == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            HBox box = new HBox();
                            box.setAlignment(Pos.CENTER);
                            box.setSpacing(10);
                            box.setPadding(new Insets(0, 8, 0, 8));
                            Hyperlink studyLink = new Hyperlink("报读信息");
                            KoalaApplication.floatShowTooptip(studyLink);
                            studyLink.setOnAction(event -> {
                                // Finds the row's student in the students list by id; the row is
                                // only displayed while that list holds it.
                                Student student = students.stream().filter(item -> item.getStudentId() == studentId).findFirst().get();
                                ViewStudentClassController.showDialog(student, true);
                            });

                            Hyperlink JoinLink = new Hyperlink("报班");
                            KoalaApplication.floatShowTooptip(JoinLink);
                            JoinLink.setOnAction(event -> {
                                Student student = students.stream().filter(item -> item.getStudentId() == studentId).findFirst().get();
                                // When the enrolment dialog is confirmed, the current page is
                                // reloaded so new enrolments show up.
                                AddNewStudentReportJwController.showDialog(student, 0, new DialogActionHandler<StudentClass>() {
                                    @Override
                                    public void okCallback(StudentClass classroom) {
                                        loadData(pagination.getCurrentPageIndex());
                                    }
                                });
                            });

                            Hyperlink arrangeLink = new Hyperlink("排课");
                            KoalaApplication.floatShowTooptip(arrangeLink);
                            arrangeLink.setOnAction(event -> {
                                Student student = students.stream().filter(item -> item.getStudentId() == studentId).findFirst().get();

                                try {
                                    // The arrange view is loaded from FXML next to
                                    // StudentCourseArrangeController; setStudent has to follow
                                    // load because the controller only exists after loading. Load
                                    // failures are printed to the console and no dialog opens.
                                    FXMLLoader fxmlLoader = new FXMLLoader(StudentCourseArrangeController.class.getResource("StudentCourseArrange.fxml"));
                                    BorderPane vBox = fxmlLoader.load(); 
                                    StudentCourseArrangeController controller = fxmlLoader.getController();
                                    controller.setStudent(student);
                                    KoalaApplication.showModalMessage(vBox);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            });

                            Hyperlink readLink = new Hyperlink("试听");
                            KoalaApplication.floatShowTooptip(readLink);
                            readLink.setOnAction(event -> {
                                Student student = students.stream().filter(item -> item.getStudentId() == studentId).findFirst().get();
                                AddNewAuditionController.showDialog(student, 0, new DialogActionHandler<StudentClass>() {
                                    @Override
                                    public void okCallback(StudentClass classroom) {
                                        loadData(pagination.getCurrentPageIndex());
                                    }
                                });

                            });

                            Hyperlink reportLink = new Hyperlink("测评报告");
                            KoalaApplication.floatShowTooptip(reportLink);
                            reportLink.setOnAction(event -> {
                                Student student = students.stream().filter(item -> item.getStudentId() == studentId).findFirst().get();
                                try {
                                    MyStudentEvalutionViewController.showDialog(student);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            });

                            Hyperlink ExitClass = new Hyperlink("退班");
                            KoalaApplication.floatShowTooptip(ExitClass);
                            ExitClass.setOnAction(event -> {
                                Student student = students.stream().filter(item -> item.getStudentId() == studentId).findFirst().get();
                                // Confirming the leave-class dialog reloads the current page so
                                // the student's changed classes are shown.
                                ExitClassController.showDialog(student, true, new DialogActionHandler<Student>() {
                                    @Override
                                    public void okCallback(Student student) {
                                        loadData(pagination.getCurrentPageIndex());
                                    }
                                });
                            });
                            // Users with the educational role never see the guardian phone column;
                            // this check runs again on every non-empty cell update.
                            if (Constant.APP_ROLE_EDUCATIONAL.equals(SchoolLauncher.getRole().getRoleCode())) {
                                phonenumber.setVisible(false);
                            }
                            box.getChildren().addAll(studyLink, JoinLink, arrangeLink, readLink, reportLink, ExitClass);

                            setGraphic(box);
                        }
                    }
                };

                return tableCell;
            }
        });

        // The initial load has to be explicit: the page index already starts at 0, and the
        // listener only fires when the index changes.
        loadData(0);

    }

    /**
     * Builds the request for the given zero-based page and runs it through an FxTask; call fetches
     * the page and finished applies the result to the pagination and the table.
     */
    public void loadData(int pageIndex) {
        // 加载学生列表
        PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<Student>>() {
            @Override
            protected PageResult<Student> call() {
                // Filter fields are read when the task runs; a blank or whitespace-only field adds
                // no filter, and any other text is matched with contains.
                String studentName = studentNameTextField.getText().trim();
                if (studentName.length() > 0) {
                    pageRequest.addFilter("studentName", studentName, "contains");
                }
                String studentCode = studentCodeTextField.getText().trim();
                if (studentCode.length() > 0) {
                    pageRequest.addFilter("studentCode", studentCode, "contains");
                }
                String guardContact1 = studentPhoneTextField.getText().trim();
                if (guardContact1.length() > 0) {
                    pageRequest.addFilter("guardContact1", guardContact1, "contains");
                }
                // Every request is limited to reported students of the school currently loaded in
                // SchoolLauncher.
                pageRequest.addFilter("isReport", true, "eq");
                pageRequest.addFilter("school.schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");
                return httpService.pagedStudents(pageRequest);
            }

            @Override
            protected void finished(PageResult<Student> studentPageResult) {
                // A null result leaves both the table and the pagination as they were.
                if (studentPageResult != null) {
                    int queryType = StudentsJwController.this.type;
                    if (queryType == 1) {
                        StudentsJwController.this.studentsForQuery.clear();
                        String studentClassName = StudentsJwController.this.studentClassNameField.getText().trim();
                        // With the class-name field empty, query mode shows the fetched page as it
                        // is.
                        if (studentClassName == null || "".equals(studentClassName)) {
                            pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()), studentPageResult.getTotalElements());
                            students.setAll(studentPageResult.getContent());
                        } else {
                            // Keeps a student when the toString of one of its StudentClass entries
                            // equals the typed class name exactly, case and spacing included.
                            for (int i = 0; i < studentPageResult.getContent().size(); i++) {
                                Student student = studentPageResult.getContent().get(i);
                                if (student != null) {
                                    List<StudentClass> className = student.getStudentClasses();
                                    for (int j = 0; j < className.size(); j++) {
                                        String names = className.get(j).toString();
                                        if (names.equals(studentClassName)) {
                                            StudentsJwController.this.studentsForQuery.add(student);
                                        }
                                    }
                                }
                            }
                            // The page count and total still come from the server. For example, if
                            // 30 rows are fetched and 4 match, the table shows 4 rows while the
                            // pagination still reports the server's total.
                            pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()),
                                    studentPageResult.getTotalElements());
                            students.setAll(StudentsJwController.this.studentsForQuery);
                        }
                    } else {
                        pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()), studentPageResult.getTotalElements());
                        students.setAll(studentPageResult.getContent());
                    }
                }
            }
        });
    }

    @FXML
    public void handleEditBtnAction(ActionEvent action) throws IOException {
        Student student = studentTable.getSelectionModel().getSelectedItem();

        // Fetches a fresh copy of the selected student by id, so the edit dialog works on current
        // server data instead of the table's copy.
        if (student != null) {
            // 重新赋值
            student = RestFactory.getInstance().getHttpService().getStudenByStudentId(student.getStudentId());
        }
        // A warning is shown when nothing is selected or when the fresh fetch returns null.
        if (student != null) {
            EditStudentArchivesController.showDialog(student, new DialogActionHandler<Student>() {

                @Override
                public void okCallback(Student classroom) {
                    // After a saved edit, the current page is reloaded to show the changes.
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
        // The archive view opens only on a double-click, with a row selected, by a user whose role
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
        // Switches to query mode before loading page 0, so the class-name filter takes effect from
        // this load on.
        StudentsJwController.this.type = 1;
        loadData(0);
    }

    /**
     * 回车查询
     */
    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        // Enter reloads page 0 without changing type, so the class-name filter applies only if the
        // query button was pressed earlier.
        if (event.getCode() == KeyCode.ENTER) {
            loadData(0);
        }
    }

}
