/*
 * Backs a modal JavaFX dialog that edits one student's archive record and saves it to the server.
 * showDialog loads the FXML first, which runs initialize, then calls setStudent to fill the form
 * from the given Student, and only then shows the dialog. On save, handleSaveButtonAction
 * validates the form, uploads a newly chosen face picture first when there is one, and then calls
 * updateStudent. updateStudent builds a fresh Student from the fields and sends it on a background
 * FxTask. On success it hands the server's Student to the dialog handler and closes the dialog.
 */
package com.obrira.koala.controller.school.recruit;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.DataFileDir;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.controller.school.profile.ImportFileDialog;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudyGrade;
import com.obrira.koala.entity.meta.StudentSourseEum;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.KoclaInterfaceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;
import org.json.JSONObject;

import retrofit.mime.TypedFile;

public class EditStudentArchivesController extends DialogController implements Initializable {
    /**
     * Holds the required-field validators registered in initialize; handleSaveButtonAction stops
     * early while any of them fails.
     */
    private ValidationSupport validationSupport = new ValidationSupport();
    @FXML
    private TextField studentName;

    @FXML
    private RadioButton male;

    @FXML
    private RadioButton female;

    @FXML
    private DatePicker birthday;

    @FXML
    private TextField address;

    @FXML
    private TextField contact;

    @FXML
    private TextField originPlace;

    @FXML
    private TextField cardCode;

    @FXML
    private Label studentCode;

    @FXML
    private TextField attendSchool;

    @FXML
    private ComboBox<StudyGrade> grade;

    @FXML
    private ComboBox<Course> course;
    @FXML
    private ComboBox<StudentSourseEum> sourses;
    @FXML
    private TextArea remark;

    @FXML
    private TextField guard1;

    @FXML
    private TextField guardContact1;

    @FXML
    private TextField guardAddress1;

    @FXML
    private TextField guard2;

    @FXML
    private TextField guardContact2;

    @FXML
    private TextField guardAddress2;

    /**
     * Set only by handleSelectButtonAction. When it is non-null, saving uploads this file as the
     * new face before the record update.
     */
    private File faceFile;

    @FXML
    private ImageView studentFace;

    /**
     * The record passed to setStudent. updateStudent reads its id and family fields from it,
     * because the form has no controls for those.
     */
    private Student student;

    @FXML
    Label koclaAccount;

    @FXML
    Button btnSave;

    /**
     * Maps each grade id, turned into a String, to its grade. Student stores its grade as that
     * same string, so setStudent can look up the combo item, and updateStudent writes gradeId + ""
     * back.
     */
    private Map<String, StudyGrade> stutyGradMap = new HashMap<>();

    public void initialize(URL location, ResourceBundle resources) {
        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        // Five controls are required: name, attended school, grade, first guardian and that
        // guardian's contact. Other fields may stay empty.
        validationSupport.registerValidator(studentName, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(attendSchool, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(grade, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(guard1, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(guardContact1, Validator.createEmptyValidator("必填项"));
        // The key filter drops any typed character that is printable and not a digit, so letters
        // never reach these three phone fields. Control characters such as backspace still pass.
        for (TextField phone : new TextField[]{contact, guardContact1, guardContact2}) {
            phone.addEventFilter(KeyEvent.KEY_TYPED, e -> {
                if (isNonDigitText(e.getCharacter())) {
                    e.consume();
                }
            });
        }

        // Grades are fetched at once on the calling thread while the FXML loads. They must be in
        // the map before setStudent runs, or the grade selection finds nothing.
        List<StudyGrade> studyGrades = RestFactory.getInstance().getHttpService().getAllStudyGrades();
        for (StudyGrade studyGrade : studyGrades) {
            stutyGradMap.put(studyGrade.getGradeId() + "", studyGrade);
        }
        grade.getItems().setAll(studyGrades);

        // Forces the decorations to be drawn now, so empty required fields are marked before the
        // user types anything.
        validationSupport.redecorate();
        remark.setWrapText(true);//设置文本域的自动换行
    }

    @FXML
    public void selectMaleAction(ActionEvent event) {
        // Builds the default face picture path from the sex: the suffix is 1 when male is selected
        // and 0 otherwise.
        Image image = new Image(RestFactory.getInstance().getServerUrl()
                + DataFileDir.DATA_DIR + "/face/" + "student_" + (male.isSelected() ? "1" : 0) + ".png");
        studentFace.setImage(image);
    }

    /**
     * Must run after initialize, because it reads stutyGradMap, and before the dialog is shown. It
     * also starts the async course load, which selects the student's course when it finishes.
     */
    public void setStudent(Student student) {
        this.student = student;

        studentName.setText(student.getStudentName());
        male.setSelected(student.isSex());
        if (student.getBirthday() != null) {
            birthday.setValue(CalendarUtils.dateToLocalDate(student.getBirthday()));
        }
        if (student.isSex()) {
            male.setSelected(true);
        } else {
            female.setSelected(true);
        }
        address.setText(student.getAddress());
        contact.setText(student.getContact());
        originPlace.setText(student.getOriginPlace());
        cardCode.setText(student.getCardCode());
        attendSchool.setText(student.getAttendSchool());

        // An unknown or null grade string gives null, which leaves the grade combo empty and keeps
        // the required-field warning showing.
        StudyGrade studyGrade = stutyGradMap.get(student.getGrade());
        grade.getSelectionModel().select(studyGrade);

        remark.setText(student.getRemark());
        remark.setWrapText(true);//设置文本域的自动换行

        guard1.setText(student.getGuard1());
        guardContact1.setText(student.getGuardContact1());
        guardAddress1.setText(student.getGuardAddress1());

        setSourceList();
        setCourseList();

        // Tries the student's own face.jpg under the server URL first. If the image reports an
        // error, it falls back to the default picture by sex. Any exception is ignored and leaves
        // the previous image in place.
        try {
            Image image = new Image(RestFactory.getInstance().getServerUrl()
                    + DataFileDir.getStudentFaceDir(student.getStudentId())
                    + "face" + ".jpg");
            if (image.isError()) {
                image = new Image(RestFactory.getInstance().getServerUrl()
                        + DataFileDir.DATA_DIR + "/face/" + "student_" + (male.isSelected() ? "1" : 0) + ".png");
            }
            studentFace.setImage(image);
        } catch (Exception e) {

        }
    }

    /**
     * Lists every source value except the first enum constant. The selected index is shifted by
     * one to match. For example, if the student's source matches constant 3, list position 2 is
     * selected. With no match, or a null source, position 0 is selected.
     */
    public void setSourceList() {
        List<StudentSourseEum> studentSourseEums = new ArrayList<>();
        int index = 0;
        final StudentSourseEum[] sourseEums = StudentSourseEum.values();
        for (int i = 1; i < sourseEums.length; i++) {
            studentSourseEums.add(sourseEums[i]);
            if (sourseEums[i].getKey().equals(student.getSource())) {
                index = i - 1;
            }
        }
        sourses.getItems().setAll(studentSourseEums);
        sourses.getSelectionModel().select(index);
    }

    @FXML
    public void handleSaveButtonAction(ActionEvent event) {

        // Returns without a message, since the decorations already mark the failing fields.
        if (validationSupport.isInvalid()) {
            return;
        }
        // 校验姓名
        final Pattern patternXM = Pattern.compile("^([A-Za-z]|[\\u4E00-\\u9FA5])+$");
        if (studentName.getText() != null && !"".equals(studentName.getText())) {
            Matcher matcher = patternXM.matcher(studentName.getText());
            if (!matcher.matches()) {
                Dialogs.create().styleClass("cross-platform")
                        .masthead(null).title("警告").message("请正确学员姓名")
                        .showWarning();
                btnSave.setDisable(false);
                // Clears the rejected name before returning, so the required validator marks the
                // field again.
                studentName.setText(null);
                return;
            }
        }

        // Only this branch asks for confirmation. The face is uploaded first, and the record
        // update runs only after the upload returns SUCCESS. Here the course uuid passed on is the
        // one the student had when loaded, not the current combo choice.
        if (faceFile != null) {

            final Action act = new DialogAction("确定");
            Action action = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                    .message("确定更新学员信息吗？")
                    .actions(act, new DialogAction("取消")).showConfirm();
            if (act.equals(action)) {
                ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult>(btnSave) {
                    @Override
                    protected ExecuteResult call() {
                        super.call();
                        TypedFile file = new TypedFile("image/jpg", faceFile);
                        return httpService.changeStudentFace(student.getStudentId(), file);
                    }

                    @Override
                    protected void finished(ExecuteResult classroomExecuteResult) {
                        if (classroomExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                            updateStudent(student.getCourse() == null ? "" : student.getCourse().getUuid());
                        }
                    }
                });
            }
        } else {
            // Without a new face, the uuid of the currently selected course is passed, or an empty
            // string when no course is selected.
            if (course.getSelectionModel().isEmpty()) {
                updateStudent("");
            }else {
                updateStudent(course.getSelectionModel().getSelectedItem().getUuid());
            }
        }
    }

    /**
     * Fetches enabled courses off the UI thread. finished fills the combo and selects the entry
     * whose courseId equals the loaded student's course id. It must run after setStudent has set
     * the student field.
     */
    public void setCourseList() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<Course>>() {
            @Override
            protected List<Course> call() {
                return httpService.getEnabledCourseList();
            }

            @Override
            protected void finished(List<Course> courses) {
                course.getItems().setAll(courses);
                if ((courses != null) && (courses.size() > 0)) {
                    for (int i = 0; i < courses.size(); i++) {
                        Course c = student.getCourse();
                        if (null != c && c.getCourseId() == courses.get(i).getCourseId()) {
                            course.getSelectionModel().select(i);
                        }
                    }
                }
                // Cells show only the course name. Empty or null rows get no graphic, so recycled
                // cells do not keep a stale label.
                course.setCellFactory(new Callback<ListView<Course>, ListCell<Course>>() {
                    @Override
                    public ListCell<Course> call(ListView<Course> list) {
                        return new ListCell<Course>() {
                            @Override
                            protected void updateItem(Course course, boolean empty) {
                                super.updateItem(course, empty);
                                javafx.scene.control.Label rect = new Label();
                                if (course != null && !empty) {
                                    rect.setText(course.getCourseName());
                                    setGraphic(rect);
                                } else {
                                    setGraphic(null);
                                }
                            }
                        };
                    }
                });
            }
        });
    }


    /**
     * The argument is passed to the server unchanged along with the new record. Phone checks run
     * here, so they also apply after a successful face upload.
     */
    private void updateStudent(String delCourseIdErp) {

        // Accepts exactly 11 digits: a 1, then a digit from 3 to 8, then nine more digits. A
        // 10-digit number or one starting with 12 fails. Empty fields are skipped, and the second
        // guardian's number is not checked.
        final Pattern pattern = Pattern.compile("^1[345678]\\d{9}$");
        if (contact.getText() != null && !"".equals(contact.getText())) {
            Matcher matcher = pattern.matcher(contact.getText());
            if (!matcher.matches()) {
                Dialogs.create().styleClass("cross-platform")
                        .masthead(null).title("警告").message("请正确输入手机号码")
                        .showWarning();
                contact.setText(null);
                return;
            }
        }

        if (guardContact1.getText() != null && !"".equals(guardContact1.getText())) {
            Matcher matcher = pattern.matcher(guardContact1.getText());
            if (!matcher.matches()) {
                Dialogs.create().styleClass("cross-platform")
                        .masthead(null).title("警告").message("请正确输入手机号码")
                        .showWarning();
                guardContact1.setText(null);
                return;
            }
        }

        // A new Student is sent rather than the loaded one, so any field not copied below is not
        // sent in this update.
        Student stu = new Student();
        stu.setStudentId(student.getStudentId());
        stu.setStudentName(studentName.getText());
        stu.setSchool(SchoolLauncher.getInstance().getSchool());
        if (birthday.getValue() != null) {
            stu.setBirthday(CalendarUtils.localDateToDate(birthday.getValue()));
        }
        // family
        stu.setFamilyAccount(student.getFamilyAccount());
        stu.setFamilyUserId(student.getFamilyUserId());
        stu.setFamilyRegister(student.getFamilyRegister());

        stu.setAddress(address.getText());
        stu.setContact(contact.getText());
        stu.setOriginPlace(originPlace.getText());
        stu.setCardCode(cardCode.getText());
        stu.setAttendSchool(attendSchool.getText());
        // Assumes a grade is selected. The required validator checked before saving stands behind
        // this.
        stu.setGrade(grade.getSelectionModel().getSelectedItem().getGradeId() + "");
        stu.setSex(male.isSelected());
        stu.setRemark(remark.getText());
        stu.setGuard1(guard1.getText());
        stu.setGuardContact1(guardContact1.getText());
        stu.setGuardAddress1(guardAddress1.getText());
        stu.setKoclaAccount(koclaAccount.getText());
        stu.setCourse(course.getSelectionModel().getSelectedItem());
        stu.setSource(sourses.getSelectionModel().getSelectedItem().getKey());

        // When the student has a family account, KoclaInterfaceUtil.familyRuanko is called first
        // with that account and the first guardian's contact. Only a JSON code of 1 lets the
        // update go ahead. Any other code shows a warning, and a null result, a missing code or an
        // exception ends the save silently.
        if (null != student.getFamilyAccount()) {
            JSONObject obj = KoclaInterfaceUtil.familyRuanko(student.getFamilyAccount(), guardContact1.getText());
            if (null != obj && !obj.isNull("code")) {
                try {
                    final int code = obj.getInt("code");
                    if (1 == code) {
                        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Student>>() {
                            @Override
                            protected ExecuteResult<Student> call() {
                                return httpService.updateStudent(stu, delCourseIdErp);
                            }

                            @Override
                            protected void finished(ExecuteResult<Student> studentExecuteResult) {
                                // The message is shown for every result. Only SUCCESS hands the
                                // returned Student to the handler and closes the dialog, so on
                                // failure the form stays open to retry.
                                showMessage(studentExecuteResult.getResultCode());
                                if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                                    dialogActionHandler.okCallback(studentExecuteResult.getResult());
                                    closeDialog();
                                }
                            }
                        });
                    } else {
                        Dialogs.create().styleClass("cross-platform").masthead(null).title("警告")
                                .message("错误数据无法传送到壹家教，请联系管理员！").showWarning();
                    }
                } catch (Exception e) {

                }
            }
        } else {
            ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Student>>() {
                @Override
                protected ExecuteResult<Student> call() {
                    return httpService.updateStudent(stu, delCourseIdErp);
                }

                @Override
                protected void finished(ExecuteResult<Student> studentExecuteResult) {
                    showMessage(studentExecuteResult.getResultCode());
                    if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                        dialogActionHandler.okCallback(studentExecuteResult.getResult());
                        closeDialog();
                    }
                }
            });
        }

    }

    @FXML
    public void handleSelectButtonAction(ActionEvent event) {
        ImportFileDialog fileDialog = new ImportFileDialog();
        // The chosen file is kept even if reading it fails. The preview is then unchanged, but the
        // file is still uploaded on save.
        fileDialog.showAndWait().ifPresent(response -> {
                    faceFile = (File) fileDialog.getResult();
                    try (FileInputStream in = new FileInputStream(faceFile)) {
                        Image image = new Image(in);
                        studentFace.setImage(image);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
        );
    }

    @FXML
    public void checkPhone(KeyEvent event) {
        // Only warns on keys that type a non-digit; the filter set up in initialize keeps them out.
        if (isNonDigitText(event.getText())) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("警告")
                    .message("请输入数字").showWarning();
            return;
        }
    }

    /**
     * Only the first character is checked. Null, empty text and control characters count as
     * acceptable, so deletions are never blocked or warned about.
     */
    private static boolean isNonDigitText(String text) {
        return text != null && !text.isEmpty()
                && !Character.isISOControl(text.charAt(0)) && !Character.isDigit(text.charAt(0));
    }

    public static void showDialog(Student student, DialogActionHandler actionHandler) {

        try {
            // The FXML is found next to this class. The cast to BorderPane depends on the root
            // element of that file.
            FXMLLoader fxmlLoader = new FXMLLoader(EditStudentArchivesController.class
                    .getResource("EditStudentArchives.fxml"));

            BorderPane vBox = fxmlLoader.load();
            EditStudentArchivesController controller = fxmlLoader.getController();

            controller.setStudent(student);

            // The handler must be set before the dialog is shown, because a successful save calls
            // okCallback on it.
            controller.setDialogActionHandler(actionHandler);
            // Any failure while loading or filling the dialog is only printed, and no dialog
            // appears.
            KoalaApplication.showModalMessage(vBox);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @FXML
    public void judgeBirthDayReasonable(ActionEvent even) {
        // the picker also fires this action when its value is cleared
        if (birthday.getValue() == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // Converts the picked date to its midnight in the system time zone. Today's date is
        // therefore earlier than now and is accepted, while tomorrow's is rejected and cleared.
        Instant instant = birthday.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        Date date = Date.from(instant);
        if (date.after(calendar.getTime())) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("警告")
                    .message("选择的日期不能大于当前日期，请重新选择").showWarning();
            birthday.setValue(null);
        }
    }

}
