/*
 * Shows one student's archive as read-only labels, plus a table of degree records, in a modal
 * dialog. showDialog loads the FXML and calls queryStudent, whose task fetches the full student by
 * id, stores it in the student field and passes it to setStudent. setStudent fills the labels and
 * then starts loadDegreeInfo. The tab pane switches between tab 0 and tab 1, and the return button
 * is visible only while tab 1 is shown.
 */
package com.obrira.koala.controller.school.recruit;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogBorderPane;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.controller.school.student.AddStudentReportController;
import com.obrira.koala.entity.DegreeInfo;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.meta.GradeEnum;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import org.controlsfx.validation.ValidationSupport;

/**
 * 招生部-学员档案查看
 * 
 *
 */
public class ViewStudentArchivesController extends DialogController implements Initializable {
	
	@SuppressWarnings("unused")
	private ValidationSupport validationSupport = new ValidationSupport();

    @FXML
    DialogBorderPane viewStudent;
    @FXML
    private Label studentName;
    @FXML
    private Label sex;
    @FXML
    private Label birthday;
    @FXML
    private Label address;
    @FXML
    private Label contact;
    @FXML
    private Label originPlace;
    @FXML
    private Label cardCode;
    @FXML
    private Label studentCode;
    @FXML
    private Label attendSchool;
    @FXML
    private Label grade;
    @FXML
    private Label remark;
    @FXML
    private Label guard1;
    @FXML
    private Label guardContact1;
    @FXML
    private Label guardAddress1;
    @FXML
    private Label guard2;
    @FXML
    private Label guardContact2;
    @FXML
    private Label guardAddress2;
    @FXML
    private Label koclaAccount;

    @FXML
    Label koclaContact;
    @FXML Button addStudentClassBtn;
    /**
     * Set only when queryStudent's task finishes and null until then. loadDegreeInfo and the
     * add-class action both read it.
     */
    private Student student;

    @FXML TableView<DegreeInfo> degreeTable;
    @FXML Button returnBtn;
    @FXML TabPane curriculumTab;


    /**
     * Starts on tab 0 with the return button hidden, the same state that handleReturnButtonAction
     * restores.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        curriculumTab.getSelectionModel().select(0);
        returnBtn.setVisible(false);
    }


    /**
     * Requests degree records for the student field's id, using 0 when the field is null, and
     * replaces the table rows with the result.
     */
    public void loadDegreeInfo() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<DegreeInfo>>() {
            @Override
            protected List<DegreeInfo> call() {
                List<DegreeInfo> degreeInfos = new ArrayList<DegreeInfo>();
                int studentId = 0;
                if(null != student){
                    studentId = student.getStudentId();
                }
                return httpService.getDegreeInfoByStudentId(studentId);
            }

            @Override
            protected void finished(List<DegreeInfo> degreeInfos) {
                degreeTable.getItems().setAll(degreeInfos);
            }
        });

    }

    /**
     * Copies the student's fields into the labels. Grade is translated through GradeEnum by key
     * and guard1 is set only when not null, so both keep their FXML text otherwise. koclaContact
     * shows the first guardian's contact.
     */
    public void setStudent(Student student) {
        this.studentName.setText( student.getStudentName());
        this.sex.setText( student.isSex() ? "男" : "女");
        this.birthday.setText(CalendarUtils.formatDate(student.getBirthday()));
        this.address.setText(student.getAddress());
        this.contact.setText( student.getContact() );
        this.originPlace.setText( student.getOriginPlace() );
        this.cardCode.setText(student.getCardCode() );
        this.studentCode.setText(  student.getStudentCode() );
        this.attendSchool.setText( student.getAttendSchool());
        if(student.getGrade()!=null){
            this.grade.setText( GradeEnum.getValueByKey(student.getGrade()));
        }
        if(student.getGuard1()!=null){
            this.guard1.setText( student.getGuard1() );
        }
        this.guardContact1.setText( student.getGuardContact1() );
        this.guardAddress1.setText( student.getGuardAddress1() );
        this.guard2.setText( student.getGuard2() );
        this.guardContact2.setText( student.getGuardContact2() );
        this.guardAddress2.setText( student.getGuardAddress2() );
        this.remark.setText( student.getRemark());
        this.koclaAccount.setText( student.getKoclaAccount());
        this.koclaContact.setText( student.getGuardContact1() );

        //加载培养记录
        loadDegreeInfo();
    }

    public void queryStudent(Student studentParam){
        ExecutorsUtils.getInstance().execute(new FxTask<Student>() {
            @Override
            protected Student call() {
                return httpService.getStudenByStudentId(studentParam.getStudentId());
            }

            @Override
            protected void finished(Student studentReturn) {
                // The field is set before setStudent so that loadDegreeInfo, started from
                // setStudent, uses this student's id rather than 0.
                student = studentReturn;
                // Copies the course from the caller's Student onto the fetched record.
                student.setCourse(studentParam.getCourse());
                setStudent(student);
            }
        });
    }
    /**
     * A non-empty pageSource hides the add-class button; ViewFollowInfosController passes
     * "ViewFollowInfos", so the button is hidden there. The fetch starts before the modal display,
     * and a load error is printed with no dialog shown.
     */
    public  static void showDialog(Student student, String pageSource) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(ViewStudentArchivesController.class.getResource("ViewStudentArchives.fxml"));
            BorderPane vBox = fxmlLoader.load();
            ViewStudentArchivesController controller = fxmlLoader.getController();
            controller.queryStudent(student);
            if(null != pageSource && !"".equals(pageSource)){
                controller.setNoViewButton();
            }
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setNoViewButton(){
        addStudentClassBtn.setVisible(false);
    }
    @FXML
    public void handleReturnButtonAction(ActionEvent event) {
        curriculumTab.getSelectionModel().select(0);
        returnBtn.setVisible(false);
    }
    @FXML
    public void handleViewButtonAction(ActionEvent event) {
        // Shows tab 1 and reveals the return button, which switches back to tab 0 and hides
        // itself.
        curriculumTab.getSelectionModel().select(1);
        returnBtn.setVisible(true);
    }

    @FXML
    public void handleAddClassButtonAction(ActionEvent event) {
        // Hides this dialog's pane and opens the report dialog with the student field, which is
        // still null if the fetch has not finished.
        viewStudent.setVisible(false);
        AddStudentReportController.showDialog(student);
    }

}
