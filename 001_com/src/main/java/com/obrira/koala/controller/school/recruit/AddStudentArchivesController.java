/*
 * Dialog controller that collects a new student's archive data, checks it, and saves it through
 * the HTTP service, optionally registering an external account first. Saving runs as a chain of
 * FxTask callbacks. The first task checks for a duplicate at the current school. The second looks
 * for an existing account for the same name and guardian phone. Then either the form moves to the
 * account tab or addStudent runs. After the student is saved, control goes to a face upload, an
 * order-linking call, or the caller's DialogActionHandler, depending on faceFile and pageTitle.
 * The button caption, isRegister and the selected tab act as shared state between these steps.
 */
package com.obrira.koala.controller.school.recruit;

import com.obrira.koala.DataFileDir;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogBorderPane;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.controller.school.profile.ImportFileDialog;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.DegreeInfo;
import com.obrira.koala.entity.KoclaOrderInfo;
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
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;
import org.json.JSONObject;

import retrofit.mime.TypedFile;

/**
 * Built by showDialog through FXMLLoader, so initialize has already run before setOrderId,
 * setPageTitle and setStudent are applied.
 */
public class AddStudentArchivesController extends DialogController implements Initializable {
    /**
     * Holds the required-field validators that initialize registers; handleSaveButtonAction
     * refuses to go on while any of them reports invalid.
     */
    private ValidationSupport validationSupport = new ValidationSupport(); // 通过表单域的校验验证
    @FXML
    private TextField studentName; // 姓名
    @FXML
    DialogBorderPane addStudentDialog; // 添加档案对话框
    @FXML
    private RadioButton male; // 性别
    @FXML
    private Button btnSave; // 保存
    @FXML
    private DatePicker birthday; // 生日
    @FXML
    private TextField address;  // 现住址
    @FXML
    private TextField contact; // 手机号码
    @FXML
    private TextField originPlace; // 籍贯
    @FXML
    private TextField cardCode; // 学员证号
    @FXML
    private TextField attendSchool; // 就读学校
    @FXML
    private ComboBox<StudyGrade> grade; // 就读年级
    @FXML
    private TextArea remark; // 备注信息
    @FXML
    private Label remarkNum; // 剩余字数
    @FXML
    private TextField guard1; // 监护人姓名
    @FXML
    private TextField guardContact1; // 监护人手机号
    @FXML
    private Label title;  // 窗口的title
    @FXML
    private TextField guardAddress1; // 监护人联系地址
    @FXML
    private TextField guard2; // 监护人2
    @FXML
    private TextField guardContact2; // 监护人手机号2
    @FXML
    private TextField koclaAccount; // 考拉网账号
    @FXML
    PasswordField koclaPwd; // 考拉网密码
    @FXML
    private TextField koclaIphone; // 考拉网手机号
    @FXML
    private TextField guardAddress2; // 监护人联系地址
    @FXML
    private ComboBox<Course> course; // 课程
    @FXML
    private ComboBox<StudentSourseEum> sourses; // 学员来源
    @FXML
    private ImageView studentFace;  // 学员待选头像
    @FXML
    private Label koclaAccountTitle;  // 考拉网账号
    @FXML
    private Label orderKoclaAccount; // 老生报名考拉网账号
    private Student student;
    /**
     * Stays null until the user picks an image in handleSelectButtonAction; a non-null value makes
     * a successful save end in uploadFaceFile instead of showNextWindow.
     */
    private File faceFile;  // 获取文件
    @FXML
    CheckBox checkReg;
    @FXML
    private TabPane curriculumTab; // tab界面
    @FXML
    TableView<DegreeInfo> degreeTable;  // 班级学科信息
    @FXML
    Button btnLast; // 上一步按钮
    @FXML
    HBox toolBar; // 按钮容器
    /**
     * Remains 0 unless showDialog receives a non-null id; updateDegreeInfoByOrderInfo sends it
     * with the new student id in order mode.
     */
    private int orderId;  // 订单Id
    private String pageTitle = "";  // 窗口的title
    /**
     * Follows the register checkbox through onCheckRegAction; setPageTitle forces it to false in
     * order mode, and addStudent stores the form account only when this and the registration
     * result are both true.
     */
    private boolean isRegister = false; // 是否注册考拉网账号
    private boolean showNotify = true;
    boolean isExist = true;

    /**
     * Called during FXML loading. It hides the order-account labels and the back button, installs
     * validators and input filters, and fills the source, grade and course lists. It also sets the
     * default face image and wires the remark counter.
     */
    public void initialize(URL url, ResourceBundle rb) {
        title.setText("添加学员档案");
        koclaAccountTitle.setVisible(false);
        orderKoclaAccount.setVisible(false);
        btnLast.setVisible(false);
        // 必填选项校验
        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        validationSupport.registerValidator(studentName,
                Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(attendSchool,
                Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(grade,
                Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(guard1,
                Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(guardContact1,
                Validator.createEmptyValidator("必填项"));
        // The KEY_TYPED filter consumes any typed character that isNonDigitText rejects, so
        // letters never reach the two phone fields while control keys such as backspace still
        // work.
        for (TextField phone : new TextField[]{contact, guardContact1}) {
            phone.addEventFilter(KeyEvent.KEY_TYPED, e -> {
                if (isNonDigitText(e.getCharacter())) {
                    e.consume();
                }
            });
        }

        // Redraws the style-class decorations so the required fields are marked as soon as the
        // form opens, before the user edits anything.
        validationSupport.redecorate();
        curriculumTab.getSelectionModel().select(0);
        sourses.getItems().setAll(setSourceList());
        // Unlike the course list, grades are fetched directly on the calling thread, so the grade
        // combo is filled before initialize returns.
        List<StudyGrade> studyGrades = RestFactory.getInstance().getHttpService().getAllStudyGradesByEnabled();
        grade.getItems().setAll(studyGrades);
        setCourseList();
        // Uses the same student_1 image URL that selectMaleAction builds when male is selected.
        Image image = new Image(RestFactory.getInstance().getServerUrl() + DataFileDir.DATA_DIR + "/face/student_" + "1" + ".png");
        studentFace.setImage(image);
        // 字数限制
        remark.setWrapText(true);
        remarkNum.setText("还可以输入：255 个字符");
        // 监听动态显示字数
        remark.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Enforces a 255-character limit by restoring the previous text. For example,
                // pasting to reach 256 characters reverts the area and shows 0 left, while 250
                // characters shows 5 left.
                if (newValue.length() > 255) {
                    remarkNum.setText("还可以输入：0 个字符");
                    remark.setText(oldValue);
                } else {
                    remarkNum.setText("还可以输入：" + (255 - newValue.length()) + " 个字符");
                }
            }
        });
    }

    /**
     * Returns every StudentSourseEum except the one whose value is "全部" (all), so the form can
     * only record a concrete source.
     */
    public List<StudentSourseEum> setSourceList() {
        List<StudentSourseEum> studentSourseEums = new ArrayList<>();
        for (StudentSourseEum sourseEum : StudentSourseEum.values()) {
            if (!"全部".equals(sourseEum.getValue())) {
                studentSourseEums.add(sourseEum);
            }
        }
        return studentSourseEums;
    }
    /**
     * 上一步按钮actin
     * @param event
     */
    @FXML
    public void handleLastButtonAction(ActionEvent event){
        // Returns the wizard to the first tab. It shows and unticks the register checkbox and puts
        // the button back to the submit caption, undoing what the "下一步" branch of the save handler
        // changed.
        title.setText("添加学员档案");
        curriculumTab.getSelectionModel().select(0);
        checkReg.setVisible(true);
        checkReg.setSelected(false);
        btnLast.setVisible(false);
        btnSave.setDisable(false);
        btnSave.setText("提交");
    }

    /**
     * 是否注册考拉网账号 勾选则显示在界面
     *
     * @param event
     */
    @FXML
    public void onCheckRegAction(ActionEvent event) {
        // The button caption doubles as the step marker: handleSaveButtonAction compares the text
        // with "下一步" to decide whether to switch tabs or submit.
        if (checkReg.isSelected()) {
            btnSave.setText("下一步");
            isRegister = true;
        } else {
            btnSave.setText("提交");
            isRegister = false;
        }
    }

    /**
     * 保存按钮事件 添加档案和注册考拉网账号
     *
     * @param event
     */
    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        try {
            // Covers only the empty-field validators; format checks follow in vildateStudentInfo,
            // which shows its own warning and clears the bad field.
            if (!validationSupport.isInvalid()) {  // 判断必填项是否为空
                if (vildateStudentInfo()) {
                    // The remote checks run through ExecutorsUtils; each finished callback
                    // continues the flow, so the steps below happen in strict order.
                    ExecutorsUtils.getInstance().execute(new FxTask<Boolean>(){
                        @Override
                        protected Boolean call() {
                            //判断账号是否已注册
                            return httpService.isExistStudentSchool(
                                    studentName.getText(),
                                    guardContact1.getText(),
                                    SchoolLauncher.getInstance().getSchool().getSchoolId());
                        }
                        @Override
                        protected void finished(Boolean ref) {
                            // A false result from isExistStudentSchool means the same student name
                            // and guardian phone already exist at this school, and saving stops
                            // with a warning.
                            if (!ref) {
                                Dialogs.create().styleClass("cross-platform").masthead(null)
                                        .title("警告").message("学员姓名以及账号管理员在同一教学点已存在，请核实后再试！").showWarning();
                            } else {
                                ExecutorsUtils.getInstance().execute(new FxTask<List<Student>>(){
                                    @Override
                                    protected List<Student> call() {
                                        //判断账号是否已注册
                                        return httpService.isExistStudent(studentName.getText(), guardContact1.getText());
                                    }
                                    @Override
                                    protected void finished(List<Student> Students) {
                                        boolean hadRegister = false;  // 账号是已注册
                                        // Any matching student that already has an account copies
                                        // it into both account fields and marks it as registered.
                                        // The checkbox is then disabled so a second account is not
                                        // requested; with several matches the last one wins.
                                        for (Student student : Students) {
                                            if(null != student.getKoclaAccount()){
                                                koclaAccount.setText(student.getKoclaAccount());
                                                orderKoclaAccount.setText(student.getKoclaAccount());
                                                hadRegister = true;
                                                checkReg.setDisable(true);
                                            }
                                        }
                                        // First press with registration ticked: move to the
                                        // account tab and prefill its phone from the guardian
                                        // phone without saving yet. The next press takes the else
                                        // branch.
                                        if (btnSave.getText().equals("下一步")) {
                                            title.setText("注册考拉网账号");
                                            curriculumTab.getSelectionModel().select(1);
                                            koclaIphone.setText(guardContact1.getText());
                                            btnSave.setText("提交");
                                            checkReg.setVisible(false);
                                            btnLast.setVisible(true);
                                        } else {
                                            // regist ends up true either when registration
                                            // succeeds now or when an existing account was found;
                                            // when registration is not requested it stays false
                                            // and the student is saved without an account.
                                            boolean regist = false;
                                            if(isRegister){
                                                if(!hadRegister){  // 没注册账号显示注册
                                                    regist = registerKoclaAccount();
                                                }else{
                                                    regist = true;
                                                }
                                            }
                                            if (regist) {
                                                // Disabling the button after a successful
                                                // registration blocks a second submit while the save
                                                // tasks run.
                                                btnSave.setDisable(true);
                                            }
                                            addStudent(regist);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            } else {
                Dialogs.create().styleClass("cross-platform").masthead(null)
                        .title("警告").message("带 * 选项必填").showWarning();
            }
        } catch (Exception e) {
            // Catches only exceptions thrown while the tasks are being set up or validated, not
            // failures inside the background tasks.
            Notifications.create().title("提示").text("提交失败，请稍后再试！")
                    .hideAfter(Duration.seconds(3)).position(Pos.TOP_RIGHT).onAction(actionEvent -> {
            }).showInformation();
        }
    }

    public boolean vildateStudent() {
        return true;
    }

    /**
     * 获取页面标识
     *
     * @return
     */
    public String getPageTitle() {
        return pageTitle;
    }

    /**
     * 设置页面标识，"order" 时不注册考拉网账号
     *
     * @param pageTitle
     */
    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
        // In order mode registration is switched off and its checkbox hidden, so every save takes
        // the plain submit branch and showNextWindow later links the order.
        if ("order".equals(pageTitle)) {
            isRegister = false;
            checkReg.setSelected(false);
            checkReg.setVisible(false);
            btnSave.setText("提交");
        }
    }


    @FXML
    public void handleQueryKeyAction(ActionEvent event) throws IOException {
    }

    /**
     * 注册考拉网账号
     */
    private boolean registerKoclaAccount() {
        // Sends account, real name, password, phone and identity "0" to
        // KoclaInterfaceUtil.userRegister. It returns true only when the response code is "0";
        // validation failures return false with their own dialog, other codes show the response
        // msg, and exceptions show a generic failure notice.
        boolean reg = false; // 标识是否注册成功
        String msg = "考拉网账号注册成功";
        try {
            // Returns false without calling the service when the account fields are missing or
            // malformed.
            if (vildateKoclaAccount()) {
                Map<String, String> params = new HashMap<>();
                params.put("userName", koclaAccount.getText()); // 账号
                params.put("realName", studentName.getText()); // 姓名
                params.put("password", koclaPwd.getText()); // 密码
                params.put("userCellphone", koclaIphone.getText()); // 手机号
                params.put("identity", "0"); // 身份  0 学生
                JSONObject json = KoclaInterfaceUtil.userRegister(params);
                String code = json.getString("code");

                switch (code) {
                    case "0":
                        reg = true;
                        break;
                    default:
                        reg = false;
                        Notifications.create().title("提示").text("注册考拉网账号失败,"+ json.getString("msg"))
                                .hideAfter(Duration.seconds(3)).position(Pos.CENTER).onAction(actionEvent -> {
                        }).showInformation();
                        break;
                }
            }
        } catch (Exception e) {
            Notifications.create().title("提示").text("注册考拉网账号失败，请稍后再试！")
                    .hideAfter(Duration.seconds(3)).position(Pos.TOP_RIGHT).onAction(actionEvent -> {
            }).showInformation();
        }
        return reg;
    }

    /**
     * 注册考拉网账号
     */
    private boolean koclaAccount() {
        boolean reg = false; // 标识是否注册成功
        String msg = "考拉网账号注册成功";
        try {
            if (vildateKoclaAccount()) {
                Map<String, String> params = new HashMap<>();
                params.put("userName", koclaAccount.getText()); // 账号
                params.put("realName", studentName.getText()); // 姓名
                params.put("password", koclaPwd.getText()); // 密码
                params.put("userCellphone", koclaIphone.getText()); // 手机号
                params.put("identity", "0"); // 身份  0 学生
                JSONObject json = KoclaInterfaceUtil.userRegister(params);
                String code = json.getString("code");

                switch (code) {
                    case "0":
                        reg = true;
                        break;
                    default:
                        reg = false;
                        Notifications.create().title("提示").text("注册考拉网账号失败,"+ json.getString("msg"))
                                .hideAfter(Duration.seconds(3)).position(Pos.CENTER).onAction(actionEvent -> {
                        }).showInformation();
                        break;
                }
            }
        } catch (Exception e) {
            Notifications.create().title("提示").text("注册考拉网账号失败，请稍后再试！")
                    .hideAfter(Duration.seconds(3)).position(Pos.TOP_RIGHT).onAction(actionEvent -> {
            }).showInformation();
        }
        return reg;
    }

    /**
     * 校验考拉网账号注册信息
     *
     * @return
     */
    private boolean vildateKoclaAccount() {
        // Checks run only when the account tab (index 1) is selected; on any other tab this
        // returns true without inspecting the fields.
        if (curriculumTab.getSelectionModel().isSelected(1)) {
            if (koclaAccount.getText().length() == 0 || koclaPwd.getText().length() == 0 || koclaIphone.getText().length() == 0) {
                Dialogs.create().styleClass("cross-platform").masthead(null)
                        .title("警告").message("带 * 选项必填;账号注册未成功！").showWarning();
                return false;
            } else {
                // Must start with a letter followed by 3 to 11 letters, digits or underscores, so
                // 4 to 12 characters total. For example "a123" passes and "1abc" fails.
                Pattern patternAccount = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]{3,11}$");
                Matcher matcherAccount = patternAccount.matcher(koclaAccount.getText());
                if (!matcherAccount.matches()) {
                    Dialogs.create().styleClass("cross-platform").masthead(null)
                            .title("警告").message("请输入4-12位的符合规范的账号").showWarning();
                    btnSave.setDisable(false);
                    koclaAccount.setText(null);
                    return false;
                }
                // Eleven digits: a 1, then one of 3, 4, 5, 7 or 8, then nine more. For example
                // "13812345678" passes and "12812345678" fails.
                Pattern pattern = Pattern.compile("^1[34578]\\d{9}$");
                Matcher matcher = pattern.matcher(koclaIphone.getText());
                if (!matcher.matches()) {
                    Dialogs.create().styleClass("cross-platform").masthead(null)
                            .title("警告").message("请正确输入手机号码").showWarning();
                    btnSave.setDisable(false);
                    koclaIphone.setText(null);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验手机号等字段的正确性
     *
     * @return
     */
    private boolean vildateStudentInfo() {
        // The same phone pattern is applied to each of the three phone fields below; an empty or
        // null field is skipped, so only filled fields are checked.
        Pattern pattern = Pattern.compile("^1[34578]\\d{9}$");
        // Names must be one or more Latin letters or CJK ideographs in the U+4E00 to U+9FA5 range;
        // spaces, digits and dots fail.
        Pattern patternXM = Pattern.compile("^([A-Za-z]|[\\u4E00-\\u9FA5])+$");
        Matcher matcher;
        if (null != studentName.getText() && !"".equals(studentName.getText())) {
            matcher = patternXM.matcher(studentName.getText());
            if (!matcher.matches()) {
                Dialogs.create().styleClass("cross-platform").masthead(null)
                        .title("警告").message("请正确学员姓名").showWarning();
                // Each failure re-enables the save button and clears the offending field before
                // returning, so the user re-enters it; checks stop at the first failure.
                btnSave.setDisable(false);
                studentName.setText(null);
                return false;
            }
        }
        if (null != contact.getText() && !"".equals(contact.getText())) {
            matcher = pattern.matcher(contact.getText());
            if (!matcher.matches()) {
                Dialogs.create().styleClass("cross-platform").masthead(null)
                        .title("警告").message("请正确输入手机号码").showWarning();
                btnSave.setDisable(false);
                contact.setText(null);
                return false;
            }
        }
        if (null != guardContact1.getText() && !"".equals(guardContact1.getText())) {
            matcher = pattern.matcher(guardContact1.getText());
            if (!matcher.matches()) {
                Dialogs.create().styleClass("cross-platform").masthead(null)
                        .title("警告").message("请正确输入手机号码").showWarning();
                btnSave.setDisable(false);
                guardContact1.setText(null);
                return false;
            }
        }
        if (null != guardContact2.getText() && !"".equals(guardContact2.getText())) {
            matcher = pattern.matcher(guardContact2.getText());
            if (!matcher.matches()) {
                Dialogs.create().styleClass("cross-platform").masthead(null)
                        .title("警告").message("请正确输入手机号码").showWarning();
                btnSave.setDisable(false);
                guardContact2.setText(null);
                return false;
            }
        }
        return true;
    }

    /**
     * 初始化课程
     */
    public void setCourseList() {
        // Fetches enabled courses on a background task and fills the combo in finished, so the
        // list may still be empty right after initialize returns.
        ExecutorsUtils.getInstance().execute(new FxTask<List<Course>>(){
            @Override
            protected List<Course> call() {
                return httpService.getEnabledCourseList();
            }
            @Override
            protected void finished(List<Course> courses) {
                course.getItems().setAll(courses);

                course.setCellFactory(new Callback<ListView<Course>, ListCell<Course>>() {
                    @Override
                    public ListCell<Course> call(ListView<Course> list) {
                        return new ListCell<Course>() {
                            @Override
                            protected void updateItem(Course course, boolean empty) {
                                super.updateItem(course, empty);
                                // Each dropdown cell shows the course name in a new Label graphic.
                                Label rect = new Label();
                                if (course != null) {
                                    rect.setText(course.getCourseName());
                                    setGraphic(rect);
                                }
                            }
                        };
                    }
                });
            }
        });
    }

    /**
     * 添加学生
     *
     * @param regist
     */
    private void addStudent(boolean regist) {
        // Builds the Student from the form and session, adds guardian and account details, then
        // saves through httpService.addStudent. Success leads to uploadFaceFile or showNextWindow;
        // a failure result goes to showMessage.
        Student student = new Student();
        // 同名同监护人手机号的学员已有考拉网账号时，沿用其家长账号
        List<Student> studentList = RestFactory.getInstance().getHttpService().isExistStudent(studentName.getText(), guardContact1.getText());
        for (Student student1 : studentList) {
            if(null != student1.getKoclaAccount())
                student.setFamilyAccount(student1.getFamilyAccount());
        }
        student.setStudentName(studentName.getText());
        student.setSchool(SchoolLauncher.getInstance().getSchool());
        Instant instant = null;
        if (birthday.getValue() != null) {
            // The chosen date is turned into midnight in the system time zone before it becomes a
            // Date.
            instant = birthday.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
            student.setBirthday(Date.from(instant));
        }
        student.setIntentionLevel(4);
        student.setAddress(address.getText());
        student.setContact(contact.getText());
        student.setOriginPlace(originPlace.getText());
        student.setCardCode(cardCode.getText());
        student.setAttendSchool(attendSchool.getText());
        StudyGrade studyGrade = grade.getSelectionModel().getSelectedItem();
        // The grade validator has already required a selection by the time this runs, so
        // getGradeId is read from a non-null item and stored as a string.
        student.setGrade(studyGrade.getGradeId() + "");
        student.setSex(male.isSelected());
        student.setRemark(remark.getText());
        student.setGuard1(guard1.getText());
        student.setGuardContact1(guardContact1.getText());
        student.setGuardAddress1(guardAddress1.getText());
        // The second guardian is saved as empty strings whatever the guard2 fields contain.
        student.setGuard2("");
        student.setGuardContact2("");
        student.setGuardAddress2("");
        student.setUpdateDate(new Date());
        student.setCreateorId(SchoolLauncher.getInstance().getUser().getUserId());
        student.setLastOperator(SchoolLauncher.getInstance().getUser().getUserId());
        student.setStudentUuid(UUID.randomUUID().toString().replaceAll("-", ""));
        student.setFollowFlag(1);
        StudentSourseEum studentSourseEum = sourses.getSelectionModel().getSelectedItem();
        if (studentSourseEum != null)
            student.setSource(studentSourseEum.getKey());
        Course courses = course.getSelectionModel().getSelectedItem();
        if (courses != null) {
            student.setCourse(courses);
        }
        // A newly registered form account takes priority. Otherwise the account shown in
        // orderKoclaAccount (from setStudent or the existing-account lookup) is reused if it is
        // non-empty.
        if (isRegister && null != koclaAccount.getText() && regist) {
            student.setKoclaAccount(koclaAccount.getText());
        } else {
            if (orderKoclaAccount.getText().length() > 0) {
                student.setKoclaAccount(orderKoclaAccount.getText());
            }
        }
        // A guardian account is requested only when registration was asked for and succeeded or
        // was already present.
        if (isRegister && regist ) {
            createGuardAccount(student);
        }

        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Student>>(){
            @Override
            protected ExecuteResult<Student> call() {
                return httpService.addStudent(student);
            }
            @Override
            protected void finished(ExecuteResult<Student> studentExecuteResult) {
                // On success the saved Student returned by the server, not the local one, is
                // passed on, so later steps use its server-side studentId.
                if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                    Student student = studentExecuteResult.getResult();
                    if (faceFile != null) {
                        uploadFaceFile(student);
                    } else {
                        showNextWindow(student);
                    }
                } else {
                    showMessage(studentExecuteResult.getResultCode(), "添加档案");
                }
            }
        });
    }

    /**
     * 创建监护人账号
     *
     * @param student
     */
    private void createGuardAccount(Student student) {
        try {
            // Registers the first guardian's phone with a generated password of "ERP" plus a
            // number in [100000, 1000000) built from SecureRandom. For example, a draw of 0.5
            // gives 5.5 × 100000 = 550000.0.
            JSONObject jsonObject = KoclaInterfaceUtil.phoneRuankoRegister(student.getGuardContact1(), "ERP" + (new SecureRandom().nextDouble() * 9 + 1) * 100000);
            int code = jsonObject.getInt("register_status");
            // Status values 0, 1 and 2 copy the status, user name and user id onto the student;
            // any other status, or an exception, leaves those fields unset and addStudent
            // continues.
            if (0 == code || 1 == code || code == 2) {
                student.setFamilyRegister(code); // 注册状态
                student.setFamilyAccount(jsonObject.getString("userName")); // 用户名
                student.setFamilyUserId(jsonObject.getString("userId")); // 用户id
            }
        } catch (Exception e) {
            Notifications.create().title("提示").text("添加档案失败:服务器出错").hideAfter(Duration
                    .seconds(3)).position(Pos
                    .TOP_RIGHT).onAction
                    (actionEvent -> {
            }).showInformation();
        }
    }

    private void saveFace() {
    }

    /**
     * Order mode links the new student to the order and leaves closing to that callback; otherwise
     * it notifies, hands the student to the action handler if one is set, and closes all dialogs.
     */
    public void showNextWindow(Student student) {
        if ("order".equals(pageTitle)) {
            updateDegreeInfoByOrderInfo(student);
        } else {
            Notifications.create().title("提示").text("添加档案成功").hideAfter(Duration
                    .seconds(3)).position(Pos
                    .TOP_RIGHT).onAction
                    (actionEvent -> {
            }).showInformation();
            if (dialogActionHandler != null) {
                dialogActionHandler.okCallback(student);
            }
            closeDialogAll();
        }
    }

    /**
     * Links the order held in orderId to the new student id on a background task.
     */
    private void updateDegreeInfoByOrderInfo(Student student) {
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<KoclaOrderInfo>>(){
            @Override
            protected ExecuteResult<KoclaOrderInfo> call() {
                return httpService.updateDegreeInfoByOrderInfo(orderId, student.getStudentId());
            }
            @Override
            protected void finished(ExecuteResult<KoclaOrderInfo> orderInfoExecuteResult) {
                // The success notice appears whatever the result code; only a SUCCESS result
                // reaches the handler.
                Notifications.create().title("提示").text("添加档案成功").hideAfter(Duration
                        .seconds(3)).position(Pos
                        .TOP_RIGHT).onAction
                        (actionEvent -> {
                }).showInformation();
                if (orderInfoExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                    KoclaOrderInfo koclaOrderInfo = orderInfoExecuteResult.getResult();
                    // The returned order's DegreeInfo gets the full saved student before the order
                    // is handed to the caller, so the caller does not need to fetch it again.
                    koclaOrderInfo.getDegreeInfo().setStudent(student);
                    if (dialogActionHandler != null) {
                        addStudentDialog.setVisible(false);
                        dialogActionHandler.okCallback(koclaOrderInfo);
                    }
                }
            }
        });
    }


    /**
     * Sends faceFile as an image/jpg part for the saved student and closes the dialog when the
     * task finishes, without inspecting the result.
     */
    private void uploadFaceFile(Student student) {
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult>(){
            @Override
            protected ExecuteResult call() {
                TypedFile file = new TypedFile("image/jpg", faceFile);
                return httpService.changeStudentFace(student.getStudentId(), file);
            }
            @Override
            protected void finished(ExecuteResult classroomExecuteResult) {
                if (faceFile != null) {
                    closeDialog();
                }
            }
        });
    }

    @FXML
    public void selectMaleAction(ActionEvent event) {
        // Picks student_1 when male is selected and student_0 otherwise.
        Image image = new Image(RestFactory.getInstance().getServerUrl() + DataFileDir.DATA_DIR + "/face/student_" + (male.isSelected() ? "1" : 0) + ".png");
        studentFace.setImage(image);
    }

    /**
     * 获取本地头像
     *
     * @param event
     */
    @FXML
    public void handleSelectButtonAction(ActionEvent event) {
        ImportFileDialog fileDialog = new ImportFileDialog();
        fileDialog.showAndWait()
                .ifPresent(response -> {
                    // faceFile is assigned before the image is read, so it stays set even if
                    // reading fails and the preview is unchanged.
                    faceFile = (File) fileDialog.getResult();
                    try (FileInputStream in = new FileInputStream(faceFile)) {
                        Image image = new Image(in);
                        studentFace.setImage(image);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });
    }


    /**
     * 判断学生生日的合理性，不能大于当天的时间
     */
    @FXML
    public void judgeBirthDayReasonable(ActionEvent event) {
        if (birthday.getValue() == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // Compares midnight of the chosen day with now. Today therefore passes, and any later day
        // is rejected and cleared.
        Instant instant = birthday.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        Date date = Date.from(instant);
        if (date.after(calendar.getTime())) {
            Dialogs.create().styleClass("cross-platform").masthead(null)
                    .title("警告").message("选择的日期不能大于当前日期，请重新选择").showWarning();

            birthday.setValue(null);
        }
    }

    /**
     * 手机号码框只能输入数字
     *
     * @param event
     */
    @FXML
    public void checkPhone(KeyEvent event) {
        // Only warns; it does not block the key, which the KEY_TYPED filter in initialize handles.
        if (isNonDigitText(event.getText())) {
            Dialogs.create().styleClass("cross-platform").masthead(null)
                    .title("警告").message("请输入数字").showWarning();
        }
    }

    /**
     * True only for a non-empty text whose first character is neither a control character nor a
     * digit. For example "a" gives true, "5" false, backspace false and null or "" false.
     */
    private static boolean isNonDigitText(String text) {
        return text != null && !text.isEmpty()
                && !Character.isISOControl(text.charAt(0)) && !Character.isDigit(text.charAt(0));
    }

    /**
     * Loads the FXML, applies the optional order id, page title and student, installs the handler,
     * and shows the pane modally. Load errors are printed and nothing is shown.
     */
    public static void showDialog(Integer orderId, Student studentParam, String pageTitle, DialogActionHandler actionHandler) {
        try {
            FXMLLoader fxmlLoader;
            fxmlLoader = new FXMLLoader(AddStudentArchivesController.class
                    .getResource("AddStudentArchives.fxml"));
            BorderPane vBox = (BorderPane) fxmlLoader.load();
            AddStudentArchivesController controller = fxmlLoader.getController();
            // Null arguments leave the defaults from the field initializers and initialize: order
            // id 0, empty page title and no preset student.
            if (null != orderId) {
                controller.setOrderId(orderId);
            }
            if (null != pageTitle) {
                controller.setPageTitle(pageTitle);
            }
            if (null != studentParam) {
                controller.setStudent(studentParam);
            }
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    /**
     * Prefills the guardian phone from the student's own contact and shows the existing-account
     * labels.
     */
    public void setStudent(Student student) {
        this.student = student;
        guardContact1.setText(student.getContact());
        koclaAccountTitle.setVisible(true);
        orderKoclaAccount.setVisible(true);
        // An account made only of spaces counts as absent, so the label keeps its previous text.
        if (null != student.getKoclaAccount() && !student.getKoclaAccount().replaceAll(" ", "").equals(""))
            orderKoclaAccount.setText(student.getKoclaAccount());
    }
}
