/*
 * Shows a modal dialog that lists a student's class attendance records for a date range, with each
 * row a map from the service plus a weekday entry. showDialog loads the FXML and hands the student
 * to the controller, which defaults the range and loads data. It then applies accountMethod to
 * choose between a text field with class and balance columns (0) and a class label (1). loadData
 * builds a parameter map and fetches the records through an FxTask; finished() adds the weekday
 * and replaces the rows, and the query button repeats this.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Student;

import java.net.URL;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

public class StudentConsumeDetailController extends DialogController implements Initializable {

    @FXML
    private TableView<Map<String, Object>> chargeTable;
    @FXML
    private Spinner<Integer> year;
    @FXML
    private Label title;
    @FXML
    private Label studentNameLabel;
    @FXML
    private TextField studentNameTextField;

    @FXML
    private TableColumn accountBalanceColumn;
    @FXML
    private TableColumn classNameColumn;

    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;
    @FXML
    private Spinner<Integer> month;


    /**
     * Display mode set by showDialog. It only changes which controls are visible, and the query
     * never reads it.
     */
    private Integer accountMethod = 0;
    private ObservableList<Map<String, Object>> chargeRecordView = FXCollections.observableArrayList();

    private Student student;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

    }

    /**
     * A non-null student binds the table, sets the range from one month before today through
     * today, and loads at once; null skips all of this.
     */
    private void setStudent(Student student) {
        this.student = student;
        if (student != null) {

            title.setText("消费明细（" + student.getStudentName() + "）");

            chargeTable.setItems(chargeRecordView);

            LocalDate localDate = LocalDate.now();
            endDate.setValue(localDate);
            startDate.setValue(localDate.plusMonths(-1));

            loadData();

        }
    }


    public static void showDialog(Student student, Integer accountMethod) {

        try {
            FXMLLoader fxmlLoader = new FXMLLoader(StudentConsumeDetailController.class.getResource("StudentConsumeDetail.fxml"));
            BorderPane vBox = fxmlLoader.load();
            StudentConsumeDetailController controller = fxmlLoader.getController();
            // setStudent runs before accountMethod is assigned, which works because loadData
            // ignores it, but setVisible must come after the assignment.
            controller.setStudent(student);
            controller.accountMethod = accountMethod;
            controller.setVisible();
            controller.studentNameLabel.setText("班级： " + student.getClassName());
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadData() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<Map<String, Object>>>() {
            // Each task creates its own map, so parameters from an earlier query never carry over.
            Map<String, Object> param = new HashMap<>();

            @Override
            protected List<Map<String, Object>> call() {
                param.put("classId", student.getClassId());
                // The text field's content is sent under className without a blank check.
                param.put("className", studentNameTextField.getText());

                // A date bound is sent only when that picker holds a value, and a cleared picker
                // leaves the bound out.
                if (startDate.getValue() != null) {
                    param.put("curriculumDateStr", startDate.getValue().format(CalendarUtils.DATE_FORMATTER));
                }
                if (endDate.getValue() != null) {
                    param.put("curriculumDateEnd", endDate.getValue().format(CalendarUtils.DATE_FORMATTER));
                }
                param.put("studentId", student.getStudentId());

                return httpService.queryStudentCurriculumRecord(param);
            }

            @Override
            protected void finished(List<Map<String, Object>> maps) {
                for (Map<String, Object> map : maps) {
                    Date curriculumDate = null;
                    try {
                        // If the curriculumDate string fails to parse, the error is printed and
                        // null goes to the weekday formatter for that row.
                        curriculumDate = CalendarUtils.parseDate((String) map.get("curriculumDate"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    map.put("week", CalendarUtils.formatDateToWeek(curriculumDate));
                }
                chargeRecordView.setAll(maps);
            }
        });
    }

    @FXML
    public void selectRecordButtonAction(ActionEvent event) {
        loadData();
    }

    private void setVisible() {
        // Example: with accountMethod 1 the label shows, the text field is hidden with width 0,
        // and both columns are hidden; with 0 the text field and columns show and the label
        // collapses.
        studentNameLabel.setVisible(accountMethod == 1);

        studentNameTextField.setVisible(accountMethod == 0);
        if (accountMethod == 0) {
            studentNameLabel.setPrefWidth(0);
        } else {
            studentNameTextField.setPrefWidth(0);
        }

        classNameColumn.setVisible(accountMethod == 0);
        accountBalanceColumn.setVisible(accountMethod == 0);
    }

}
