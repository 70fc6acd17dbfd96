/*
 * Lists, one page at a time, the logged-in teacher's students for a school screen, filtered by
 * name, code and the class chosen in a combo box. initialize binds the observable students list to
 * the table and makes each pagination change reload that page. It also fills a grade-id-to-name
 * map for the grade column, installs cell factories for the link and grade columns, fetches the
 * teacher's classes into the combo box and loads page 0. loadData builds a TeacherQuery and runs
 * it in an FxTask, whose finished step updates the page count and replaces the table's rows.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.core.page.PageResult;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudyGrade;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.vo.TeacherQuery;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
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

public class TeachStudentsController implements Initializable {


    @FXML
    TextField studentNameTextField;
    @FXML
    TextField studentCodeTextField;

    @FXML
    private CustomPagination pagination;
    @FXML
    private ComboBox<TeachClass> course;
    @FXML
    private TableView<Student> studentTable;
    /**
     * Backing list of the table; loadData replaces its contents with each fetched page, and the
     * link handlers search it for the clicked row's student.
     */
    private ObservableList<Student> students = FXCollections.observableArrayList();

    @FXML
    private TableColumn operateColumn;
    @FXML
    private TableColumn gradeColumn;

    /**
     * Maps a grade id, in String form, to its grade name; filled once in initialize and read by
     * the grade cells.
     */
    private Map<String, String> stutyGradMap = new HashMap<>();

    public TeachStudentsController() {
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // The table shows this list directly, so students.setAll in loadData refreshes the rows
        // without binding the table again.
        studentTable.setItems(students);

        // This is a change listener, so it fires only when the index actually changes; the query
        // handler relies on that.
        pagination.currentPageIndexProperty().addListener(
                (observable, oldValue, newValue) -> loadData(newValue.intValue()));

        // Grades are fetched inline here, before the grade cell factory is installed, so the map
        // is filled when the cells look names up.
        List<StudyGrade> studyGrades = RestFactory.getInstance().getHttpService().getAllStudyGrades();

        for (StudyGrade studyGrade : studyGrades) {
            // The id is turned into its String form, e.g. 3 becomes "3", to match the String item
            // the grade column passes to its cells.
            stutyGradMap.put(studyGrade.getGradeId() + "", studyGrade.getGradeName());
        }

        // Each cell in this column holds a student id and shows two links that open dialogs for
        // that student.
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
                            // A null id leaves nothing to link to, so the cell keeps no graphic.
                            if (studentId == null) { setGraphic(null); return; }
                            HBox box = new HBox();
                            box.setSpacing(10);
                            box.setPadding(new Insets(0, 8, 0, 8));
                            Hyperlink studyLink = new Hyperlink("报读信息");
                            KoalaApplication.floatShowTooptip(studyLink);
                            studyLink.setOnAction((event) -> {
                                // The student is found by id among the rows of the page last
                                // loaded, not taken from the cell's row.
                                Student student =
                                        students.stream().filter((course) -> course.getStudentId() == studentId).findFirst().get();
                                ViewStudentClassController.showDialog(student,false);
                            });
                            Hyperlink courseLink = new Hyperlink("班级课时表");
                            KoalaApplication.floatShowTooptip(courseLink);
                            courseLink.setOnAction((event) -> {
                                Student student =
                                        students.stream().filter((course) -> course.getStudentId() == studentId).findFirst().get();
                                StudentCoursesController.showDialog(student);
                            });

                            box.getChildren().addAll(studyLink, courseLink);
                            setGraphic(box);
                        }
                    }
                };
                return tableCell;
            }
        });

        // Cells in this column receive the grade id as a String and display the grade's name.
        gradeColumn.setCellFactory(new Callback<TableColumn<Student, String>, TableCell<Student, String>>() {
            @Override
            public TableCell<Student, String> call(TableColumn<Student, String> param) {
                TableCell<Student, String> tableCell = new TableCell<Student, String>() {
                    @Override
                    protected void updateItem(String nianjisId, boolean empty) {
                        super.updateItem(nianjisId, empty);
                        HBox box = new HBox();
                        box.setAlignment(Pos.CENTER);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            // A null grade id clears the graphic the cell may have had.
                            if (nianjisId == null) { setGraphic(null); return; }
                            Label label = new Label();
                            String grade = "";
                            // An id missing from the map is shown as the raw id, e.g. an unknown
                            // "7" displays as 7.
                            if (stutyGradMap.containsKey(nianjisId)) {
                                grade = stutyGradMap.get(nianjisId);
                            } else {
                                grade = nianjisId;
                            }
                            label.setText(grade);

                            box.getChildren().addAll(label);
                            setGraphic(box);

                        }
                    }
                };
                return tableCell;
            }
        });

        // Loads the teacher's classes for the combo box; the list returned by call is what
        // finished receives.
        ExecutorsUtils.getInstance().execute(new FxTask<List<TeachClass>>() {
            @Override
            protected List<TeachClass> call() {

                return  httpService.getTeachClassesByTeacherId(SchoolLauncher.getInstance().getTeacher().getTeacherId());
            }

            @Override
            protected void finished(List<TeachClass> courses) {
                // A placeholder with class id -1 is put at index 0 and selected, even when the
                // teacher has no classes; selecting it does not reload the table, so the class
                // only takes effect on the next loadData.
                TeachClass c = new TeachClass();
                c.setClassName("全部");
                c.setClassId(-1);
                courses.add(0, c);
                course.getItems().setAll(courses);
                course.getSelectionModel().select(0);
            }
        });

        // Runs without waiting for the class fetch above, so the combo box may have no value yet,
        // and the first query then sets no class id.
        loadData(0);

    }


    /**
     * pageIndex is zero-based, as the pagination reports it; the request asks for page pageIndex +
     * 1 with 30 rows, e.g. index 2 requests page 3, rows 61 to 90.
     */
    public void loadData(int pageIndex) {
        TeacherQuery pageRequest = new TeacherQuery(pageIndex + 1, 30);
        pageRequest.setTeacherId(SchoolLauncher.getInstance().getTeacher().getTeacherId());
        String studentName = studentNameTextField.getText().trim();
        String studentCode = studentCodeTextField.getText().trim();
        TeachClass selectedClass = course.getValue();

        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<Student>>() {
            @Override
            protected PageResult<Student> call() {
                // Fields are read when loadData is called, not when the task runs; blank or
                // whitespace-only input adds no filter.
                if (studentName.length() > 0) {
                    pageRequest.addFilter("studentName", studentName, "contains");
                }

                if (studentCode.length() > 0) {
                    pageRequest.addFilter("studentCode", studentCode, "contains");
                }

                // These two filters are added on every call, limiting results to students with
                // isReport true in the launcher's current school.
                pageRequest.addFilter("isReport", true, "eq");
                pageRequest.addFilter("school.schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");

                // Only a null selection skips the class id, so when the placeholder is selected
                // its -1 is sent.
                if (selectedClass != null) {
                    pageRequest.setClassId(selectedClass.getClassId());
                }

                return  httpService.pagedTeacherStudents(pageRequest);
            }

            @Override
            protected void finished(PageResult<Student> studentPageResult) {
                // A null result leaves the current rows and page count unchanged.
                if (studentPageResult != null) {
                    // The page count is derived using the same page size of 30 that was requested.
                    pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()), studentPageResult.getTotalElements());
                    students.setAll(studentPageResult.getContent());
                }
            }
        });
    }

    @FXML
    public void handleMouseAction(MouseEvent event) {

    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // Reloads the page the pagination is showing, with the current filters.
        loadData(pagination.getCurrentPageIndex());
    }

    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        // Moving to page 0 fires the index listener, which loads it; already on page 0 the index
        // would not change, so loadData is called directly. Either way one load runs.
        if (pagination.getCurrentPageIndex() != 0) {
            pagination.setCurrentPageIndex(0);
        } else {
            loadData(0);
        }
    }

    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            // Enter in a filter field acts like the query button, which ignores its event, so null
            // is passed.
            handleQueryButtonAction(null);
        }
    }


}
