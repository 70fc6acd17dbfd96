/*
 * Shows a paged table of the current school's reported students, with search fields and a set of
 * action links on each row. initialize registers the controller, fills the grade-name map, wires
 * the pagination listener and the two cell factories, then loads the first page. Every reload goes
 * through loadData, which builds server filters from the text fields, fetches one page through an
 * FxTask, and in finished replaces the students list that the table is bound to. Row dialogs and
 * the edit dialog reload the current page when they report OK. The type flag, set by the query
 * button, adds a client-side filter by class name over the fetched page.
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
import com.obrira.koala.application.controls.dialog.DialogController;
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
import javafx.scene.Node;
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

/**
 * * @ClassName: StudentsController
 *
 * @Description: 学生列表控制器
 *
 */
public class StudentsController implements Initializable {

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
     * Backing list of the table; it is replaced wholesale by setAll in loadData, and every row
     * action looks its student up here by id.
     */
    private ObservableList<Student> students = FXCollections.observableArrayList();
    /**
     * Scratch list for the class-name filter; it is cleared and refilled on each load while type
     * is 1.
     */
    private ObservableList<Student> studentsForQuery = FXCollections.observableArrayList();
    /**
     * 0 until the query button is pressed, then 1 for the rest of this controller's life; nothing
     * shown here sets it back to 0.
     */
    private int type = 0;
    @FXML
    private TableColumn operateColumn;
    /**
     * Maps a grade id, as a decimal string, to its display name; the grade column uses it to
     * translate ids.
     */
    private Map<String, String> stutyGradMap = new HashMap<>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Registers only the first instance per class name, so a later instance does not replace
        // the one already stored.
        if (!KoalaApplication.controllers.containsKey(getClass().getName())) {
            KoalaApplication.controllers.put(getClass().getName(), this);
        }

        // Binds the table before any data arrives, so the later setAll calls in loadData show up
        // without rebinding.
        studentTable.setItems(students);

        // A synchronous REST call made during initialize; the grade map is filled once and is not
        // refreshed afterwards.
        List<StudyGrade> studyGrades = RestFactory.getInstance().getHttpService().getAllStudyGrades();
        for (StudyGrade studyGrade : studyGrades) {
            stutyGradMap.put(studyGrade.getGradeId() + "", studyGrade.getGradeName());
        }
        // 加载分页列表
        pagination.currentPageIndexProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            // Any page change, whether a user click or setCurrentPageCount moving the index,
            // reloads that zero-based page with the current filters.
            loadData(newValue.intValue());
        });

        // Renders the grade id as a centred label holding the grade name; empty or null cells are
        // cleared so reused cells show no stale label.
        gradeColumn.setCellFactory(new Callback<TableColumn<Student, String>, TableCell<Student, String>>() {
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
                        } else {
                            Label label = new Label();
							// Falls back to the raw id when the grade is unknown, e.g. id "7" with
							// no map entry shows "7" instead of a name.
							String grade = stutyGradMap.containsKey(nianjisId) ? stutyGradMap.get(nianjisId) : nianjisId;
							label.setText(grade);
                            box.getChildren().addAll(label);
                            setGraphic(box);
                        }
                    }
                };
                return tableCell;
            }
        });

        // Builds six action links per row, keyed by the student id the column holds; each handler
        // resolves the full Student from the current page at click time.
        operateColumn.setCellFactory(new Callback<TableColumn<Student, Integer>, TableCell<Student, Integer>>() {
            @Override
            public TableCell<Student, Integer> call(TableColumn<Student, Integer> param) {
                TableCell<Student, Integer> tableCell = new TableCell<Student, Integer>() {
                    @Override
                    protected void updateItem(Integer studentId, boolean empty) {
                        super.updateItem(studentId, empty);
                        if (empty || studentId == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            HBox box = new HBox();
                            box.setAlignment(Pos.CENTER);
                            box.setSpacing(10);
                            box.setPadding(new Insets(0, 8, 0, 8));

                            Hyperlink studyLink = new Hyperlink("报读信息");
                            studyLink.setStyle("-fx-text-fill: #fff");
                            KoalaApplication.floatShowTooptip(studyLink);
                            studyLink.setOnAction((ActionEvent event) -> {
                                // findFirst().get() throws NoSuchElementException if the id is no
                                // longer in students, for instance after a reload has replaced the
                                // page.
                                Student student = students.stream().filter(course -> course.getStudentId() == studentId).findFirst().get();
                                ViewStudentClassController.showDialog(student, true);
                            });

                            Hyperlink JoinLink = new Hyperlink("报班");
                            JoinLink.getStyleClass().add("orange-button0");
                            KoalaApplication.floatShowTooptip(JoinLink);
                            JoinLink.setOnAction((ActionEvent event) -> {
                                Student student = students.stream().filter(course -> course.getStudentId() == studentId).findFirst().get();
                                // On OK the current page is reloaded, so the row picks up the new
                                // class enrolment; the same pattern follows the audition and
                                // exit-class dialogs.
                                AddNewStudentReportController.showDialog(student, 0, new DialogActionHandler<StudentClass>() {
                                    @Override
                                    public void okCallback(StudentClass classroom) {
                                        loadData(pagination.getCurrentPageIndex());
                                    }
                                });
                            });

                            Hyperlink ArrangeClassroomsLink = new Hyperlink("排课");
                            KoalaApplication.floatShowTooptip(ArrangeClassroomsLink);
                            ArrangeClassroomsLink.getStyleClass().add("purple-button0");
                            ArrangeClassroomsLink.setOnAction((ActionEvent event) -> {
                                Student student = students.stream().filter(course -> course.getStudentId() == studentId).findFirst().get();
                                try {
                                    // Loads the course-arrangement view from FXML next to
                                    // StudentCourseArrangeController and hands it the student
                                    // before showing it modally; load errors are only printed.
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
                            readLink.setOnAction((ActionEvent event) -> {
                                Student student = students.stream().filter(course -> course.getStudentId() == studentId).findFirst().get();
                                AddNewAuditionController.showDialog(student, 0, new DialogActionHandler<StudentClass>() {
                                    @Override
                                    public void okCallback(StudentClass classroom) {
                                        loadData(pagination.getCurrentPageIndex());
                                    }
                                });
                            });

                            Hyperlink reportLink = new Hyperlink("测评报告");
                            reportLink.getStyleClass().add("pink-button0");
                            KoalaApplication.floatShowTooptip(reportLink);
                            reportLink.setOnAction((ActionEvent event) -> {
                                Student student = students.stream().filter(course -> course.getStudentId() == studentId).findFirst().get();
                                try {
                                    MyStudentEvalutionViewController.showDialog(student);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            });
                            Hyperlink ExitClass = new Hyperlink("退班");
                            KoalaApplication.floatShowTooptip(ExitClass);
                            ExitClass.setOnAction((ActionEvent event) -> {
                                Student student = students.stream().filter(course -> course.getStudentId() == studentId).findFirst().get();
                                ExitClassController.showDialog(student, true, new DialogActionHandler<Student>() {
                                    @Override
                                    public void okCallback(Student student) {
                                        loadData(pagination.getCurrentPageIndex());
                                    }
                                });
                            });

                            // The order of this call fixes the left-to-right order of the links in
                            // the cell.
                            box.getChildren().addAll(studyLink,JoinLink, ArrangeClassroomsLink, readLink, reportLink,ExitClass);
                            setGraphic(box);
                        }
                    }
                };
                return tableCell;
            }
        });

        // Initial load of page 0; type is still 0 here, so the class-name field is ignored.
        loadData(0);
    }

    /**
     * pageIndex is zero-based, as the pagination reports it; the load dialog is shown first and
     * hideModalMessage is called in finished.
     */
    public void loadData(int pageIndex) {
        DialogController.showLoadDialog("正在拼命加载数据，请稍等");

        // The server request is one-based with 30 rows per page, so pageIndex 2 asks for page 3,
        // rows 61 to 90.
        final PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<Student>>() {
            @Override
            protected PageResult<Student> call() {
                // Filters are read from the text fields inside call(), so they reflect the fields
                // at the moment the task runs; blank fields after trim add no filter.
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
                // These two filters are always sent: only students with isReport true and
                // belonging to the launcher's current school are listed.
                pageRequest.addFilter("isReport", true, "eq");
                pageRequest.addFilter("school.schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");
                return httpService.pagedStudents(pageRequest);
            }

            @Override
            protected void finished(PageResult<Student> studentPageResult) {
                KoalaApplication.hideModalMessage();
                // A null result leaves the table and the pagination unchanged, though the modal
                // message is still hidden.
                if (studentPageResult != null) {
                    // The class-name filter applies only when type is 1 and the class field is not
                    // blank; otherwise the fetched page is shown as it is.
                    if (type == 1) {
                        studentsForQuery.clear();
                        String studentClassName = studentClassNameField.getText().trim();
                        if (studentClassName != null && !"".equals(studentClassName)) {
                            // Keeps a student if any of their classes has a toString equal to the
                            // field text; a student with two matching classes is added twice.
                            for (int i = 0; i < studentPageResult.getContent().size(); i++) {
                                Student student = studentPageResult.getContent().get(i);
                                if (student != null) {
                                    List<StudentClass> className = student.getStudentClasses();
                                    // getStudentClasses must not be null here, since size() is
                                    // called on it for every non-null student.
                                    for (int j = 0; j < className.size(); j++) {
                                        String names = className.get(j).toString();
                                        if (names.equals(studentClassName)) {
                                            studentsForQuery.add(student);
                                        }
                                    }
                                }
                            }
                            // Page count and total still come from the server result, not the
                            // filtered list; e.g. 4 matches out of 30 rows still show the server's
                            // full total.
                            pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()), studentPageResult.getTotalElements());
                            students.setAll(studentsForQuery);
                        } else {
                            pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()), studentPageResult.getTotalElements());
                            students.setAll(studentPageResult.getContent());
                        }
                    } else {
                        pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()), studentPageResult.getTotalElements());
                        students.setAll(studentPageResult.getContent());
                    }
                }
            }
        });
    }

    /**
     * 处理修改按钮事件. 打开更新学生对话框
     *
     * @param action Action actionEvent
     * @throws java.io.IOException IOException
     */
    @FXML
    public void handleEditBtnAction(ActionEvent action) throws IOException {
        // The selected row is re-read from the server by id, so the edit dialog gets fresh data
        // rather than the cached page entry.
        final Student editStudent = studentTable.getSelectionModel().getSelectedItem();
        Student student = editStudent == null ? null : RestFactory.getInstance().getHttpService().getStudenByStudentId(editStudent.getStudentId());
        // A missing selection and a failed lookup both end in the same warning.
        if (student != null) {
            EditStudentArchivesController.showDialog(student, new DialogActionHandler<Student>() {
                @Override
                public void okCallback(Student classroom) {
                    loadData(pagination.getCurrentPageIndex());
                }
            });
        } else {
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请选择需要修改的行数据!")
                    .showWarning();
        }
    }

    /**
     * 双击学生行查看学生档案
     *
     * @param event MouseEvent
     */
    @FXML
    public void handleMouseAction(MouseEvent event) {
        Student student = studentTable.getSelectionModel().getSelectedItem();
        // Uses non-short-circuit &, so all three conditions are evaluated; the archive opens on a
        // double click only for roles other than APP_ROLE_EDUCATIONAL and only with a row
        // selected.
        if (!Constant.APP_ROLE_EDUCATIONAL.equals(SchoolLauncher.getRole()) & event.getClickCount() == 2 & student != null) {
            ViewStudentArchivesController.showDialog(student, "student");
        }
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // Reloads the page now shown with the current field values, so edited filters take effect
        // without moving to page 0.
        loadData(pagination.getCurrentPageIndex());
    }

    /**
     * 查询按钮
     *
     * @param event ActionEvent
     */
    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        // Switching type to 1 turns on the class-name filter for this and every later load;
        // searching restarts at page 0.
        type = 1;
        loadData(0);
    }

    /**
     * 回车查询事件
     *
     * @param event KeyEvent
     */
    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            // Enter reloads from page 0 but leaves type as it is, so the class-name field is used
            // only after the query button has been pressed once.
            loadData(0);
        }
    }

}
