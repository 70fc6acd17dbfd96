/*
 * Backs a JavaFX screen that lists a school's student archive records page by page, filters them,
 * and runs per-student actions: registering or binding an account, assigning a follower, and
 * creating a student record through a remote call followed by a server update. loadData builds a
 * PageRequest from the query controls and the pagination index, fetches it in a background FxTask,
 * and refills the shared students list that the account, follow and operate cell factories search
 * by studentId. Batch account creation needs three steps in order: handleAddAcountBtnAction fills
 * checkedStudents, showLodding builds the progress dialog, and that dialog's start button runs
 * startCreateAccount on a new thread, which reports progress through slider. Excel support covers
 * saving a blank template, importing rows with per-row validation and upload, and saving the
 * rejected rows with their reasons.
 */
package com.obrira.koala.controller.school.recruit;

import com.alipay.api.internal.util.StringUtils;
import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.core.util.CalendarUtils;
import com.obrira.core.util.ExcelHelper;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogBorderPane;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.controller.school.student.AddChargeController;
import com.obrira.koala.controller.school.student.StudentsController;
import com.obrira.koala.controller.school.tuition.StudentWalletController;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.School;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudyGrade;
import com.obrira.koala.entity.meta.IntentionLevelEnum;
import com.obrira.koala.entity.meta.StudentSourseEum;
import com.obrira.koala.quickPath.QuickPath;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.ChineseToEnglish;
import com.obrira.koala.util.Constant;
import com.obrira.koala.util.KoclaInterfaceUtil;
import com.obrira.koala.vo.UserVo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.control.Notifications;
import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods called here without a qualifier, such as showLoadDialog, closeDialogAll and showMessage,
 * come from DialogController; each FxTask below reaches the server through the httpService it
 * exposes.
 */
public class StudentArchivesController extends DialogController implements Initializable{

     @FXML
    TextField stduentNameQuery;
    @FXML
    ComboBox<String> sexQuery;
    @FXML
    ComboBox<StudentSourseEum> sourseQuery;
    @FXML
    ComboBox<IntentionLevelEnum> intentionLevelQuery;
    @FXML
    ComboBox<UserVo> userQuery;
    @FXML
    ComboBox<String> isAssignQuery;

    @FXML private CustomPagination pagination;

    @FXML
    private TableView<Student> studentTable;

    /**
     * Backing list for the table and the lookup source for the account, follow and operate cell
     * factories; loadData replaces its content with setAll instead of swapping in a new list, so
     * every reference to this list stays valid.
     */
    private ObservableList<Student> students = FXCollections.observableArrayList();


    @FXML
    private TableColumn checkBoxColumn;
    @FXML
    private TextField pageSize;

    @FXML
    private TableColumn operateColumn;

    @FXML
    private TableColumn gradeColumn;

    @FXML
    private TableColumn followColumn;

    @FXML
    private TableColumn koclaAccountColumn;

    @FXML
    private CheckBox checkAll;

    @FXML
    private ToolBar studentArchivesToolBar;
    /**
     * Created only when KoalaApplication.isSmallShow is set; otherwise it stays null.
     */
    private ToolBar studentArchivesToolBar2;
    @FXML
    private VBox studentArchivesVbox;

    private Student student;

    /**
     * Both are recreated by each showLodding call, and startCreateAccount writes to whichever
     * slider is current.
     */
    private Slider slider;
    private ProgressBar pb;

    /**
     * Progress step per student, 1.0 divided by the number of checked students; with 4 students
     * each step is 0.25.
     */
    private double rumSize =0.0;
    /**
     * Success and failure counters updated by the worker thread in startCreateAccount and read by
     * the close button for its summary; showLodding resets both to zero before each run.
     */
    private  int successRum = 0;
    private  int num = 0;
    /**
     * Set from the sheet's last row index by importStudentCourses; a header plus 3 data rows gives
     * 3.
     */
    private int totall = 0; //总数
    /**
     * Students fetched by findAll and the set that check scans; this class only appends to it, so
     * each import adds the fetched students again.
     */
    private List<Student> list = new ArrayList<>();

    private int errorRum = 0;

    /**
     * Last progress fraction computed in startCreateAccount.
     */
    private double values = 0.0;

    /**
     * Students chosen for batch account creation; filled by handleAddAcountBtnAction and read
     * later by startCreateAccount on the worker thread, so it has to be set before the dialog's
     * start button is pressed.
     */
    private List<Student> checkedStudents;
    /**
     * These controls are fields so that one set is reused by every progress dialog; showLodding
     * resets their text, visibility and disabled state each time.
     */
    private Label label = new Label("账号生成完成,请点击 开始注册 按钮");
    private Label labelSucc = new Label("注册完成");
    private Button button = new Button("开始注册");
    private Button buttonClose = new Button("取消");
    /**
     * Set to true once startCreateAccount has gone through all checked students.
     */
    private  boolean isClose = false;
    List<StudyGrade> studyGrades  = new ArrayList<>();
    /**
     * Grade id as a string mapped to the grade name; used to show names in the grade column and in
     * the rejected-rows sheet.
     */
    private  Map<String, String>  stutyGradMap = new HashMap<>();
    /**
     * Reverse lookup, grade name to grade id, used when reading the grade column of an imported
     * sheet.
     */
    private  Map<String, Integer>  studyGradMapForExcel = new HashMap<>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Default page size; loadData falls back to the same value.
        pageSize.setText("500");
        studentTable.setItems(students);
        // Registers this instance under its class name only if no entry exists yet, so a later
        // instance does not replace the first; other screens can then fetch it from
        // KoalaApplication.controllers, the same way this class fetches StudentsController and
        // StudentWalletController.
        if(!KoalaApplication.controllers.containsKey(getClass().getName())){
            KoalaApplication.controllers.put(getClass().getName(), this);
        }
        // The enum values go straight into the combo boxes, which is why loadData treats a source
        // whose key is "0", and an intention level at index 0, as no filter.
        sourseQuery.getItems().setAll(StudentSourseEum.values());
        intentionLevelQuery.getItems().setAll(IntentionLevelEnum.values());
        checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));
        // Every page change reloads; the listener gets the zero-based index, which loadData turns
        // into a one-based request page.
        pagination.currentPageIndexProperty().addListener(
                (ChangeListener<Number>) (observable, oldValue, newValue) -> loadData(newValue.intValue()));
        // Cell factories are installed before the first load so the first rows already render with
        // them.
        showFollowColumn();
        showOperateColumn();
        formatKoclaAccount();
        setGradeColumnText();
        // On small screens a second bar is created, handed to KoalaApplication.mainToolBarControl
        // together with the main bar and the count 6, and appended to studentArchivesVbox.
        if(KoalaApplication.isSmallShow){
            studentArchivesToolBar2 = new ToolBar();
            KoalaApplication.mainToolBarControl(studentArchivesToolBar,studentArchivesToolBar2,6);
            studentArchivesVbox.getChildren().add(studentArchivesToolBar2);
        }
        // Fetched synchronously during initialize, so both grade maps are filled before the first
        // load and before any import; this local list is separate from the studyGrades field,
        // which is not filled here.
        List<StudyGrade> studyGrades = RestFactory.getInstance().getHttpService().getAllStudyGrades();
        for(StudyGrade studyGrade: studyGrades){
            // Keyed by the id as text because the grade column and Student.getGrade carry strings;
            // an id of 3 is stored under "3".
            stutyGradMap.put(studyGrade.getGradeId()+"",studyGrade.getGradeName());
            studyGradMapForExcel.put(studyGrade.getGradeName(),studyGrade.getGradeId());
        }
        // Users load in the background while loadData(0) starts at once, so the first query runs
        // with no user filter.
        loadUsers();
        loadData(0);

    }

    /**
     * Fills userQuery with the school's users behind an extra first entry whose realName is the
     * all-users label; loadData relies on that entry sitting at index 0.
     */
    private void loadUsers(){
        ExecutorsUtils.getInstance().execute(new FxTask<List<UserVo>>() {

            @Override
            protected List<UserVo> call() {
                return httpService.findAllBySchoolId2(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<UserVo> courses) {
                // The placeholder has no userId, so it must stay at index 0 for the index check in
                // loadData to skip it.
                UserVo user = new UserVo();
                user.setRealName("全部");
                courses.add(0, user);
                userQuery.getItems().setAll(courses);
                // Each cell shows realName and appends the role in parentheses only when roleName
                // is non-null and non-empty, so a role "Teacher" shows as "Name(Teacher)" and an
                // empty role shows the name alone.
                userQuery.setCellFactory(new Callback<ListView<UserVo>, ListCell<UserVo>>() {
                    @Override
                    public ListCell<UserVo> call(ListView<UserVo> list) {
                        return new ListCell<UserVo>() {
                            @Override
                            protected void updateItem(UserVo user, boolean empty) {
                                super.updateItem(user, empty);
                                Label rect = new Label();
                                if (user != null) {
                                    rect.setText(user.getRealName()+(user.getRoleName()!=null&&!"".equals(user.getRoleName())?"("+user.getRoleName()+")":""));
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
     * Fills the account column with the student's account or, when none is set, a register link
     * and a bind link that open AddKoclaAccountController with mode 0 or 1.
     */
    private void formatKoclaAccount() {
        koclaAccountColumn.setCellFactory(new Callback<TableColumn<Student, Integer>, TableCell<Student, Integer>>() {

            public TableCell<Student, Integer> call(TableColumn<Student, Integer> param) {
                TableCell<Student, Integer> tableCell = new TableCell<Student, Integer>() {
                    protected void updateItem(Integer studentId, boolean empty) {
                        super.updateItem(studentId, empty);
                        HBox box = new HBox();
                        box.setAlignment(Pos.CENTER);
                        box.setSpacing(10);
                        if (empty || studentId == null) {
                            setText(null);
                            setGraphic(null);
                        } else if (studentId != null) {
                            // Finds the row's Student in students by id; get throws
                            // NoSuchElementException if that id is not in the list.
                            Student studentParam = students.stream().filter(student -> student.getStudentId() == studentId).findFirst().get();
                            // An account made only of spaces counts as missing, because spaces are
                            // stripped before the empty check: "  " gives the two links, while "ab
                            // c" is shown as "ab c".
                            if(null==studentParam.getKoclaAccount()||"".equals(studentParam.getKoclaAccount().replaceAll(" ",""))){
                                Hyperlink studyLink = new Hyperlink("注册");
                                studyLink.getStyleClass().add("blue-button0");
                                KoalaApplication.floatShowTooptip(studyLink);
                                // Both links reload the current page on OK so that the new account
                                // replaces the links.
                                studyLink.setOnAction(event -> AddKoclaAccountController.showDialog(studentParam, 0, new DialogActionHandler() {
                                    @Override
                                    public void okCallback(Object o) {
                                        loadData(pagination.getCurrentPageIndex());
                                    }
                                }));
                                Hyperlink studyLink1 = new Hyperlink("绑定");
                                studyLink1.setStyle("-fx-spacing:10px");
                                studyLink1.getStyleClass().add("orange-button0");
                                KoalaApplication.floatShowTooptip(studyLink1);
                                studyLink1.setOnAction(event -> AddKoclaAccountController.showDialog(studentParam, 1, new DialogActionHandler() {
                                    @Override
                                    public void okCallback(Object o) {
                                        loadData(pagination.getCurrentPageIndex());
                                    }
                                }));
                                box.getChildren().addAll(studyLink, studyLink1);
                            }else{
                                Label label = new Label();
                                label.setText(studentParam.getKoclaAccount());
                                box.getChildren().addAll(label);
                            }
                            setGraphic(box);
                        }
                    }
                };
                return tableCell;
            }
        });
    }

    /**
     * Turns the stored grade id into its name through stutyGradMap and falls back to the raw value
     * when the id is unknown; "3" shows the name stored for id 3, and "99" with no entry shows as
     * "99".
     */
    private void setGradeColumnText() {
        gradeColumn.setCellFactory(new Callback<TableColumn<Student, String>, TableCell<Student, String>>() {

            public TableCell<Student, String> call(TableColumn<Student, String> param) {
                TableCell<Student, String> tableCell = new TableCell<Student, String>() {
                    protected void updateItem(String nianjisId, boolean empty) {
                        super.updateItem(nianjisId, empty);
                        HBox box = new HBox();
                        box.setAlignment(Pos.CENTER);
                        if (empty || nianjisId == null) {
                            setText(null);
                            setGraphic(null);
                        } else if (nianjisId != null) {
                            Label label = new Label();
                            String grade =  stutyGradMap.containsKey(nianjisId)? stutyGradMap.get(nianjisId) : nianjisId;
                            label.setText(grade);
                            box.getChildren().addAll(label);
                            setGraphic(box);
                        }
                    }
                };
                return tableCell;
            }
        });
    }

    /**
     * Shows one of three views per row, in priority order: the agent name with a suffix when
     * followFlag is 0 and agentName is set; otherwise the assignee name when isAssign is true and
     * assignName is set; otherwise a follow link that opens AddFollowUserController and reloads
     * the current page on OK.
     */
    private void showFollowColumn() {
        followColumn.setCellFactory(new Callback<TableColumn<Student, Integer>, TableCell<Student, Integer>>() {

            @Override
            public TableCell<Student, Integer> call(TableColumn<Student, Integer> param) {
                TableCell<Student, Integer> tableCell = new TableCell<Student, Integer>() {
                    @Override
                    protected void updateItem(Integer studentId, boolean empty) {
                        super.updateItem(studentId, empty);
                        if (empty || studentId == null) {
                            setText(null);
                            setGraphic(null);
                        } else if (studentId != null) {
                            Student student = students.stream().filter(student1 -> student1.getStudentId() == studentId).findFirst().get();
                            HBox box = new HBox();
                            box.setAlignment(Pos.CENTER);
                            // Branch order matters: with followFlag 0 and an agent name, the agent
                            // is shown even if the student is also assigned.
                            if(student.getFollowFlag() == 0&&(!StringUtils.isEmpty(student.getAgentName())) ) {
                                Label label = new Label();
                                label.setText(student.getAgentName()+"(经)");
                                box.getChildren().addAll(label);
                            }else if(student.getIsAssign()&&(!StringUtils.isEmpty(student.getAssignName()))){
                                Label label = new Label();
                                label.setText(student.getAssignName());
                                box.getChildren().addAll(label);
                            }else {
                                Hyperlink studyLink1 = new Hyperlink("跟进");
                                KoalaApplication.floatShowTooptip(studyLink1);
                                studyLink1.setOnAction(event -> AddFollowUserController.showDialog(student, new DialogActionHandler<Student>() {
                                    @Override
                                    public void okCallback(Student s) {

                                        loadData(pagination.getCurrentPageIndex());
                                    }
                                }));
                                // Reaching this branch with followFlag 0 means agentName is empty,
                                // so the link is shown but disabled. Example: followFlag 0, no
                                // agent and not assigned gives a greyed link; followFlag 1 and not
                                // assigned gives an active one.
                                if (student.getFollowFlag() == 0 && StringUtils.isEmpty(student.getAgentName()))//不存在经办人
                                {
                                    studyLink1.setDisable(true);
                                }
                                box.getChildren().addAll(studyLink1);
                            }
                            setGraphic(box);
                        }
                    }
                };
                return tableCell;
            }
        });
    }

    /**
     * Every row gets two links: one that starts createStudentRecord for that student, and one that
     * opens MyStudentFollowInfosController with the "StudentArchives" tag.
     */
    private void showOperateColumn() {
        operateColumn.setCellFactory(new Callback<TableColumn<Student, Integer>, TableCell<Student, Integer>>() {

            public TableCell<Student, Integer> call(TableColumn<Student, Integer> param) {
                TableCell<Student, Integer> tableCell = new TableCell<Student, Integer>() {
                    protected void updateItem(Integer studentId, boolean empty) {
                        super.updateItem(studentId, empty);
                        if (empty || studentId == null) {
                            setText(null);
                            setGraphic(null);
                        } else if (studentId != null) {
                            // Same lookup as the account column, so the row's id must be present
                            // in students.
                            Student studentParam = students.stream().filter(student -> student.getStudentId() == studentId).findFirst().get();
                            HBox box = new HBox();
                            box.setAlignment(Pos.CENTER);
                            Boolean isReport = studentParam.getIsReport();
                            Hyperlink studyLink3 = new Hyperlink("建学籍");
                            KoalaApplication.floatShowTooptip(studyLink3);
                            studyLink3.setOnAction(event ->{
                                createStudentRecord(studentParam);
                            });
                            Hyperlink followLink = new Hyperlink("我的跟进");
                            followLink.setOnAction(event -> MyStudentFollowInfosController.showDialog(studentParam, "StudentArchives"));
                            box.getChildren().addAll(studyLink3, followLink);
                            setGraphic(box);
                        }
                    }
                };
                return tableCell;
            }
        });
    }
    /**
     * Creates a student record in stages, each of which gates the next. The student needs a
     * non-blank account, the user must confirm, and the server is asked whether a record already
     * exists. After that, KoclaInterfaceUtil.recordERP runs in the background, and only a code of
     * 0 leads on to httpService.createStudentArchives in a second background task.
     */
    private void createStudentRecord(Student studentParam){
        // Uses the same blank test as the account column: a value of only spaces is treated as no
        // account.
        if(null==studentParam.getKoclaAccount()||"".equals(studentParam.getKoclaAccount().replaceAll(" ",""))){
            Dialogs.create().styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("建学籍前，请先给该学员注册或绑定考拉网账号!")
                    .showWarning();
        }else{
            Action act = new DialogAction("确定");
            Action action = Dialogs.create().styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("是否要给"+studentParam.getStudentName()+"建立学籍?")
                    .actions(act,new DialogAction("取消"))
                    .showConfirm();
            // Comparing with act separates the confirm button from cancel; any other result does
            // nothing.
            if(act.equals(action)) {
                // Runs synchronously on the calling thread; a positive count means a record
                // already exists, so only the state update and a reload run.
                int alreadly = RestFactory.getInstance().getHttpService().checkStudentAlreadlyCreate(studentParam.getStudentId(),SchoolLauncher.getInstance().getSchool().getSchoolId());
                if(alreadly>0){
                    Notifications notifications=Notifications.create()
                            .title("提示")
                            .text("该学员已建立学籍，本次跟进已完成")
                            .hideAfter(Duration.seconds(3))
                            .position(Pos.TOP_RIGHT)
                            .onAction(new EventHandler<ActionEvent>(){
                                public void handle(ActionEvent event) {
                                }
                            });
                    notifications.showInformation();
                    //修改学籍状态
                    RestFactory.getInstance().getHttpService().updateStudentState(studentParam.getStudentId(),SchoolLauncher.getInstance().getSchool().getSchoolId());
                    // Reloads the first page rather than the current one.
                    loadData(0);
                }
                else {
                    // The loading dialog opened here is closed by closeDialogAll in the later
                    // outcome branches: the inner task's finished and failed callbacks, the
                    // exception path inside its call, the non-zero code branch and the JSON parse
                    // failure.
                    showLoadDialog("正在创建学籍请稍后  ");
                    Map<String,String> params = new HashMap<>();
                    params.put("userName",studentParam.getKoclaAccount());
                    params.put("phone",studentParam.getGuardContact1());
                    // classesId is a fixed string; the other parameters come from the student and
                    // the current time.
                    params.put("classesId","8a2100d14f6abd15014f6e0d5cdc0e21");
                    params.put("modifyTime", CalendarUtils.formatDateTime(new Date()));
                    ExecutorsUtils.getInstance().execute(new FxTask<JSONObject>() {
                        @Override
                        protected JSONObject call() {
                            return KoclaInterfaceUtil.recordERP(params);
                        }

                        @Override
                        protected void finished(JSONObject json) {
                    try {
                        // getInt throws JSONException when code is missing or not numeric, which
                        // lands in the catch that shows the generic try-again notice.
                        int code = json.getInt("code");
                        switch (code) {
                            case 0:
                                ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Student>>() {
                                    @Override
                                    protected ExecuteResult<Student> call() {
                                        // An exception from createStudentArchives schedules
                                        // closeDialogAll and returns null, so finished sees null
                                        // and shows the failure notice instead of success.
                                        ExecuteResult<Student> studentResult = null;
                                        try {
                                            studentResult = httpService.createStudentArchives(studentParam);
                                        } catch (Exception e) {
                                            Platform.runLater(() -> closeDialogAll());
                                            return null;
                                        }
                                        return studentResult;
                                    }

                                    @Override
                                    protected void finished(ExecuteResult<Student> studentResult) {
                                        closeDialogAll();
                                        // Success needs both a result object and a non-null
                                        // payload; if either is missing, the failure notice is
                                        // shown.
                                        if (null != studentResult && null != studentResult.getResult()) {
                                            // Only the educational, manager and finance roles are
                                            // offered an immediate recharge; other roles go
                                            // straight to the refreshes below.
                                            if(Constant.APP_ROLE_EDUCATIONAL.equals(SchoolLauncher.getRole().getRoleCode())||Constant.APP_ROLE_MANAGER.equals(SchoolLauncher.getRole().getRoleCode())||Constant.APP_ROLE_FINANCE.equals(SchoolLauncher.getRole().getRoleCode())) {
                                                // Reuses the outer act instance, so the same equals
                                                // check picks out the confirm choice.
                                                Action action = Dialogs.create().styleClass("cross-platform")
                                                        .masthead(null)
                                                        .title("提示")
                                                        .message("学籍建立成功，是否立即充值?")
                                                        .actions(act, new DialogAction("取消"))
                                                        .showConfirm();
                                                if (act.equals(action)) {
                                                    try {
                                                        // QuickPath.executeQuick is called with the account
                                                        // label before the charge dialog opens for the newly
                                                        // created student; on OK this page reloads, and so
                                                        // does the wallet screen if it has registered
                                                        // itself.
                                                        QuickPath.getInstance().executeQuick("账户");
                                                        AddChargeController.showDialog(studentResult.getResult(), 0, new DialogActionHandler<ChargeRecord>() {
                                                            @Override
                                                            public void okCallback(ChargeRecord c) {
                                                                loadData(pagination.getCurrentPageIndex());
                                                                //刷新
                                                                StudentWalletController controller = (StudentWalletController) KoalaApplication.controllers.get(StudentWalletController.class.getName());
                                                                if (controller != null) {
                                                                    controller.loadData(0);
                                                                }
                                                            }
                                                        });
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                }else {
                                                    // Declining the recharge closes the open dialogs;
                                                    // the refreshes below still run.
                                                    closeDialogAll();
                                                }
                                            }
                                            // These refreshes run after every successful creation,
                                            // whatever the role or the recharge answer; the
                                            // students screen reloads only if it is registered in
                                            // KoalaApplication.controllers.
                                            StudentsController controller = (StudentsController) KoalaApplication.controllers.get(StudentsController.class.getName());
                                            if (controller != null) {
                                                controller.loadData(0);
                                            }
                                            loadData(pagination.getCurrentPageIndex());
                                        } else {
                                            Notifications notifications = Notifications.create()
                                                    .title("提示")
                                                    .text("创建学籍失败：考勤系统登记学员失败")
                                                    .hideAfter(Duration.seconds(3))
                                                    .position(Pos.TOP_RIGHT)
                                                    .onAction(new EventHandler<ActionEvent>() {
                                                        public void handle(ActionEvent event) {

                                                        }
                                                    });
                                            notifications.showInformation();
                                        }
                                    }

                                    @Override
                                    protected void failed() {
                                        closeDialogAll();
                                        Notifications notifications = Notifications.create()
                                                .title("提示")
                                                .text("创建学籍失败")
                                                .hideAfter(Duration.seconds(3))
                                                .position(Pos.TOP_RIGHT)
                                                .onAction(new EventHandler<ActionEvent>() {
                                                    public void handle(ActionEvent event) {

                                                    }
                                                });
                                        notifications.showInformation();
                                    }

                                });
                                break;
                            default:
                                // Any code other than 0 ends the flow, and the response's msg
                                // field is shown in the notice.
                                closeDialogAll();
                                Notifications notifications = Notifications.create()
                                        .title("提示")
                                        .text("创建学籍失败：" + json.getString("msg"))
                                        .hideAfter(Duration.seconds(3))
                                        .position(Pos.TOP_RIGHT)
                                        .onAction(new EventHandler<ActionEvent>() {
                                            public void handle(ActionEvent event) {

                                            }
                                        });
                                notifications.showInformation();
                                break;
                        }
                    } catch (JSONException e) {
                        // Reached when code or msg cannot be read from the response.
                        Notifications notifications = Notifications.create()
                                .title("提示")
                                .text("处理失败，请稍后再试！")
                                .hideAfter(Duration.seconds(3))
                                .position(Pos.TOP_RIGHT)
                                .onAction(new EventHandler<ActionEvent>() {
                                    public void handle(ActionEvent event) {

                                    }
                                });
                        notifications.showInformation();
                        closeDialogAll();
                    }
                        }
                    });
                }
              }

        }

    }
    /**
     * First stage of batch account creation: it decides which checked students still need an
     * account, asks for confirmation and then opens the progress dialog; registration itself waits
     * for the dialog's start button.
     */
    @FXML
    public void handleAddAcountBtnAction(ActionEvent action){
        checkedStudents =   students.stream().filter(Student::getChecked)
                .collect(Collectors.toList());
        if(null==checkedStudents||checkedStudents.size()==0){
            Dialogs.create().styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请选择至少一行再操作!")
                    .showWarning();
            checkAll.setSelected(false);
        }else{
            // Students who already have an account are unchecked here. If exactly one student was
            // checked and it has an account, the method warns and stops. With several checked,
            // those with accounts are dropped silently; for example, 3 checked with 1 account
            // leaves 2 to register.
            for(Student s : checkedStudents){
                if(null==s.getKoclaAccount()||s.getKoclaAccount().replaceAll(" ","").equals("")){

                }else{
                    s.setChecked(false);
                    if(checkedStudents.size()==1){
                        checkAll.setSelected(false);
                        Dialogs.create().styleClass("cross-platform")
                                .masthead(null)
                                .title("提示")
                                .message("此学员已有账号，请勿重复操作!")
                                .showWarning();
                        return;
                    }
                }
            }
            // Recomputed after the unchecking above, so it holds only students without an account.
            checkedStudents =   students.stream().filter(Student::getChecked)
                    .collect(Collectors.toList());
             // startCreateAccount multiplies this step by the number of students done to get the
             // progress fraction.
             rumSize = 1.0/checkedStudents.size();
            if(null==checkedStudents||checkedStudents.size()==0){
                checkAll.setSelected(false);
                Dialogs.create().styleClass("cross-platform")
                        .masthead(null)
                        .title("提示")
                        .message("您所选的学员都已注册，请重新选择!")
                        .showWarning();
            }else{
                Action act = new DialogAction("确定");
                Action action1 = Dialogs.create().styleClass("cross-platform")
                        .masthead(null)
                        .title("提示")
                        .message("是否为这"+checkedStudents.size()+"位学员添加考拉网账号？")
                        .actions(act, new DialogAction("取消"))
                        .showConfirm();
                if (action1.equals(act)) {
                    // Posted with runLater, so the dialog opens after this handler has returned.
                    Platform.runLater( new Runnable() {
                        @Override
                        public void run() {
                            showLodding();
                        }
                    });
                }
            }
        }
    }
    /**
     * Runs on the thread started by the dialog's start button and works through checkedStudents
     * one at a time with blocking calls. For each student it picks an account name and registers
     * it. On success it then tries a phone registration, stores the returned values on the student
     * and submits the server update.
     */
    private void startCreateAccount(){
        for(int i=0;i<checkedStudents.size();i++){
            Student student = checkedStudents.get(i);
            // Type 0 is non-null, so the name gets a random numeric suffix rather than phone
            // digits.
            setKoclaAccount(student,0);
            try {
                if(registerKoclaAccount(student)){
                    // Runs only after registerKoclaAccount returned true; a response without
                    // register_status leaves the family fields unchanged, and the student still
                    // counts as a success.
                    JSONObject jsonObject = KoclaInterfaceUtil.phoneRuankoRegister(student.getGuardContact1(),"ERP"+ (new SecureRandom().nextDouble() * 9 + 1) * 100000);
                    if(!jsonObject.isNull("register_status")){
                        int code = jsonObject.getInt("register_status");
                        // Only status 0, 1 or 2 is copied; the status number goes into
                        // familyRegister, together with the returned userName and userId.
                        if (0==code||1==code||code==2){
                            student.setFamilyRegister(code);
                            student.setFamilyAccount(jsonObject.getString("userName"));
                            student.setFamilyUserId(jsonObject.get("userId")+"");
                        }
                    }
                     // Submits the update as its own background task without waiting for it, so
                     // during a batch several of these can be pending, and each one reloads the
                     // current page when it ends.
                     updateStudentKoclaAccount(student);
                     successRum++;
                }
                else{
                    errorRum++;
                }
            } catch (Exception e) {
                errorRum++;
                e.printStackTrace();
            }
            // For example, with 4 students, after the third one values = 3 × 0.25 = 0.75. The
            // last student gives 1.0, which 49 × (1.0 / 49) falls just short of.
            values =(i+1)*rumSize;
            final double progress = i + 1 < checkedStudents.size() ? values : 1.0;
            Platform.runLater(() -> slider.setValue(progress));

        }
        isClose = true;

    }

    /**
     * Builds an account name from ChineseToEnglish.getPinYinBySurname of the student name. A
     * non-null type appends a random number from 0 to 9998, so "wang" with 417 gives "wang417"; a
     * null type appends the last four characters of guardContact1. Any exception, such as a
     * contact shorter than four characters, is printed and the student's previous account is kept.
     */
    private void setKoclaAccount(Student studentParam,Integer type){
        StringBuffer sdf = new StringBuffer();
        try {
            sdf.append(ChineseToEnglish.getPinYinBySurname(studentParam.getStudentName()));
            if(null!=type){
                Random rand = new Random();
                int i= rand.nextInt();
                i = rand.nextInt(9999);
                sdf.append(i);
            }else{
                String contact=studentParam.getGuardContact1();
                sdf.append(contact.substring(contact.length()-4));
            }
            studentParam.setKoclaAccount(sdf.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the student's current account name through KoclaInterfaceUtil.userRegister and
     * returns true only for code "0". Code "2" picks a new random-suffix name and calls this
     * method again, so retries continue for as long as that code comes back. Any other code
     * returns false, and any exception is wrapped and rethrown, which startCreateAccount counts as
     * a failure.
     */
    private boolean registerKoclaAccount(Student studentParam) throws Exception{
        boolean reg = false;
        String msg = "考拉网账号注册成功";
        try {
            Map<String,String> params = new HashMap<>();
            params.put("userName",studentParam.getKoclaAccount());
            String code = null;
            JSONObject json = null;
            // The password is "ERP" followed by a double from 100000 up to but not including
            // 1000000; a draw of 0.5 gives (0.5 × 9 + 1) × 100000, so "ERP550000.0".
            params.put("password","ERP"+ (new SecureRandom().nextDouble() * 9 + 1) * 100000);
            params.put("realName",studentParam.getStudentName());
            params.put("userCellphone",studentParam.getGuardContact1());
            params.put("identity","0");
            json = KoclaInterfaceUtil.userRegister(params);
            // Concatenating with "" turns a numeric or text code into a string, so 0 and "0" both
            // match the "0" case.
            code = json.get("code")+"";
            switch (code){
                case "0":
                    reg = true;
                    break;
                case "2":
                    setKoclaAccount(studentParam,1);//换一个随机后缀的账号重试
                    reg =  registerKoclaAccount(studentParam);
                    break;
                default:
                    reg = false;
                    break;
            }
        } catch (Exception e) {
            throw  new Exception(e);
        }
        return  reg;
    }

    /**
     * Sends the student, which now carries its new account, to httpService.updateStudentType in
     * the background and reloads the current page when that finishes; called from the worker
     * thread once per successful registration.
     */
    private void  updateStudentKoclaAccount(Student studentParam){
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Student>>() {

            @Override
            protected ExecuteResult<Student> call() {
                return httpService.updateStudentType(studentParam);
            }

            @Override
            protected void finished(ExecuteResult<Student> studentExecuteResult) {

                loadData(pagination.getCurrentPageIndex());
            }

        });
    }

    /**
     * Builds and shows the modal progress dialog for batch registration. It resets the counters
     * and the reused labels and buttons, and creates a fresh progress bar and slider for this run.
     * The start button is wired to launch CreateThread, and the close button to report the counts
     * and close all dialogs.
     */
    public void showLodding(){
        successRum = 0;
        errorRum=0;
        button.setVisible(true);
        button.setDisable(false);
        buttonClose.setText("取消");
        label.setText("账号生成完成,请点击 开始注册 按钮");
        label.setStyle("-fx-font: bold italic 16pt 'Arial';");
        labelSucc.setStyle("-fx-font: bold italic 16pt 'Arial';");
        labelSucc.setVisible(false);
        label.setVisible(true);
        pb = new ProgressBar(0);
        pb.setPrefSize(400,40);
        pb.setProgress(0);
        pb.setStyle("-fx-padding:0 0 10 0px;");

        final DialogBorderPane showDialog  = new DialogBorderPane();
        showDialog.setVisible(true);
        showDialog.setPrefSize(400,100);
        showDialog.setMaxSize(400,100);
        showDialog.setStyle("-fx-background-color: black, white, linear-gradient(rgb(250, 250, 250), rgb(230, 230, 230));"+"-fx-background-insets: 0, 1, 2; -fx-background-radius: 8, 7, 6;"+"-fx-padding: 16;"+"-fx-effect: dropshadow(three-pass-box, black, 20, 0, 0, 0);");
        VBox vBox = new VBox();
        vBox.setAlignment(Pos.CENTER);
        vBox.setStyle("-fx-padding:0 0  0 0px; ");
        HBox hBox = new HBox();
        hBox.setStyle("-fx-padding: 0px;");
        hBox.getChildren().addAll(pb);
        // The slider is never put into the scene. The worker thread posts progress into it on the
        // FX thread, and its listener forwards the value to the progress bar.
        slider = new Slider();
        slider.setMin(0);
        slider.setMax(50);
        // The worker posts values into the slider through runLater; once a value reaches 1, the
        // waiting label gives way to the done label and the close button that the start button
        // disabled is enabled again.
        slider.valueProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
            pb.setProgress(newValue.doubleValue());
            if (newValue.doubleValue() >= 1) {
                label.setVisible(false);
                labelSucc.setVisible(true);
                buttonClose.setDisable(false);
            }
        });

        button.setVisible(true);
        button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                label.setText("正在注册账号,请稍后...");
                button.setVisible(false);
                buttonClose.setText("关闭");
                buttonClose.setDisable(true);
                CreateThread createThread = new CreateThread();
                Thread thread = new Thread(createThread);
                thread.start();
            }
        });

        buttonClose.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Before a run the button still reads cancel and just closes; after a run it reads
                // close and first shows how many registrations succeeded and failed.
                if("关闭".equals(buttonClose.getText())){
                    Notifications notifications=Notifications.create()
                            .title("提示")
                            .text("注册完成，共注册成功："+successRum+"个，注册失败："+errorRum+"个!")
                            .hideAfter(Duration.seconds(3))
                            .position(Pos.TOP_RIGHT)
                            .onAction(new EventHandler<ActionEvent>(){
                                public void handle(ActionEvent event) {
                                }
                            });
                    notifications.showInformation();
                }
                closeDialogAll();
            }
        });

        HBox buttonBox = new HBox();
        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.setStyle("-fx-padding: 10 10 10 50px;");
        // Hidden label placed between the two buttons; its text does not show.
        Label label1 = new Label("1232133");
        label1.setVisible(false);
        buttonBox.getChildren().addAll(button,label1,buttonClose);
        vBox.getChildren().addAll(label, labelSucc,hBox,buttonBox);
        showDialog.setTop(vBox);
        KoalaApplication.showModalMessage(showDialog);
    }

    /**
     * Runnable wrapper so that startCreateAccount and its blocking calls run on a plain new
     * thread.
     */
    class CreateThread implements Runnable{

        @Override
        public void run() {
            startCreateAccount();
        }
    }
    /**
     * Digits, Delete, Backspace and Enter pass silently, and Enter also reloads page 0; any other
     * key shows a warning, and the event is not consumed here.
     */
    @FXML
    public void onKeyPressed(KeyEvent event){
        KeyCode code = event.getCode();
        if(code.isDigitKey() || code == KeyCode.DELETE || code == KeyCode.BACK_SPACE||code == KeyCode.ENTER){
            if(code == KeyCode.ENTER){
                loadData(0);
            }
        }else{
            Dialogs.create().styleClass("cross-platform")
                    .masthead(null)
                    .title("警告")
                    .message("请输入数字")
                    .showWarning();
        }
    }


    /**
     * Reloads one page: it clears the table, normalizes the page size text, and then in a
     * background task adds filters from the query controls and fetches the page; finished updates
     * the pagination counts and the students list.
     */
    public void loadData(int pageIndex) {
        checkAll.setSelected(false);
        // The table is pointed at an empty list while loading, so old rows disappear at once;
        // finished points it back at students.
        studentTable.setItems(FXCollections.observableArrayList());
        // Blank, "0" or non-numeric text falls back to 500.
        if(null == pageSize.getText() || "".equals(pageSize.getText()) || "0".equals(pageSize.getText())){
            pageSize.setText("500");
        }
        int pageSizeNum;
        try {
            pageSizeNum = Integer.valueOf(pageSize.getText());
        } catch (NumberFormatException e) {
            pageSize.setText("500");
            pageSizeNum = 500;
        }
        // Pages sent to the server are one-based: pagination index 2 with a page size of 20 asks
        // for page 3 of 20 rows.
        final PageRequest pageRequest = new PageRequest(pageIndex + 1, Integer.parseInt(pageSize.getText()));

        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<Student>>() {
            @Override
            protected PageResult<Student> call() {
                // Counselors see only students whose createorId is their own user id.
                if (Constant.APP_ROLE_COUNSELOR.equals(SchoolLauncher.getRole().getRoleCode())) {
                    pageRequest.addFilter("createorId", String.valueOf(SchoolLauncher.getInstance().getUser().getUserId()), "eq");
                }
                // The query controls are read when call runs, not when loadData is invoked.
                String studentName = stduentNameQuery.getText().trim();
                // A name that is blank after trimming adds no filter; otherwise the filter is a
                // contains match on the trimmed text.
                if (studentName.length() > 0) {
                    pageRequest.addFilter("studentName", studentName, "contains");
                }
                StudentSourseEum sourseEum = sourseQuery.getSelectionModel().getSelectedItem();
                // A null selection, or a source whose key is "0", adds no source filter.
                if (null!=sourseEum && !"0".equals(sourseEum.getKey())) {
                    pageRequest.addFilter("source", sourseEum.getKey(), "eq");
                }
                // Index 0 is excluded, so the first intention level does not filter; index 1 and
                // above filter on the selected key.
                if (intentionLevelQuery.getSelectionModel().getSelectedIndex() > 0) {
                    pageRequest.addFilter("intentionLevel", intentionLevelQuery.getSelectionModel().getSelectedItem().getKey(), "eq");
                }
                // Index 0 is the all-users entry added by loadUsers.
                if(userQuery.getSelectionModel().getSelectedIndex() > 0){
                    pageRequest.addFilter("user.userId", userQuery.getSelectionModel().getSelectedItem().getUserId(),"eq");
                }
                // The school filter is always added, so results stay within the current school.
                pageRequest.addFilter("school.schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");
                return httpService.pageStudentArchives(pageRequest, false);
            }

            @Override
            protected void finished(PageResult<Student> studentPageResult) {
                // A null result leaves the table on the empty list set above.
                if (studentPageResult != null) {
                    pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()), studentPageResult.getTotalElements());
                    students.setAll(studentPageResult.getContent());
                    studentTable.setItems(students);
                }
            }
        });
    }

    /**
     * Opens the add dialog with no preset values and reloads the current page on OK.
     */
    @FXML
    public  void handleAddBtnAction(ActionEvent action) throws IOException{
        AddStudentArchivesController.showDialog(null,null, null, new DialogActionHandler<Student>(){
            @Override
            public void okCallback(Student o) {
                loadData(pagination.getCurrentPageIndex());
            }
        });
    }

    /**
     * Fetches a fresh copy of the selected student from the server synchronously before editing;
     * no selection, or a fetch that returns null, shows the select-a-row warning.
     */
    @FXML
    public  void handleEditBtnAction(ActionEvent action) throws IOException{

        Student student = studentTable.getSelectionModel().getSelectedItem();
        if(student!=null) {
            student = RestFactory.getInstance().getHttpService().getStudenByStudentId(student.getStudentId());
        }
        if(student!=null) {
            EditStudentArchivesController.showDialog(student, new DialogActionHandler<Student>(){
                @Override
                public void okCallback(Student classroom) {
                    loadData(pagination.getCurrentPageIndex());
                }
            });

        }else{
            Dialogs.create().styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请选择需要修改的行数据!")
                    .showWarning();
        }
    }

    /**
     * Starts findAll in the background before the file is picked, then imports the chosen file;
     * cancelling the chooser imports nothing.
     */
    @FXML
    public  void handleImportBtnAction(ActionEvent action){
        findAll();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("导入学员档案信息文件");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XLS Files", "*.xlsx", "*.xls"));
        Stage stage = new Stage();
        File file = fileChooser.showOpenDialog(stage);
        if (file != null) {
            importStudentCourses(file.getAbsolutePath());
        }
    }

    /**
     * Saves an empty template whose six header columns match what importStudentCourses reads:
     * name, sex, school, grade, account manager and that manager's contact.
     */
    @FXML
    public void handleExportBtnAction(ActionEvent action){
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("模版下载");
        fileChooser.setInitialFileName("学员档案模版.xlsx");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XLS Files", "*.xlsx", "*.xls"));
        Stage stage = new Stage();
        File file = fileChooser.showSaveDialog(stage);
        if(file == null){
            return;
        }
        if (file != null) {
            try {
                exportExcel(file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InvalidFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the header row into a new workbook and saves it to fileName; write failures are
     * printed and shown through showTemplateSaveError, and the stream is closed in finally if it
     * was opened.
     */
    private void exportExcel(String fileName) throws IOException, InvalidFormatException {
        File file = new File(fileName);
        Workbook wb = null;
        Sheet sheet = null;
        Row row = null;
        Cell cell = null;
        wb = new XSSFWorkbook();
        sheet = wb.createSheet("学员档案模型");
        sheet.autoSizeColumn(5);
        row = sheet.createRow(0);

        cell = row.createCell(0);
        cell.setCellValue(new XSSFRichTextString("学员姓名"));
        cell = row.createCell(1);
        cell.setCellValue(new XSSFRichTextString("学员性别"));
        cell = row.createCell(2);
        cell.setCellValue(new XSSFRichTextString("学校"));
        cell = row.createCell(3);
        cell.setCellValue(new XSSFRichTextString("年级"));
        cell = row.createCell(4);
        cell.setCellValue(new XSSFRichTextString("账户管理员"));
        cell = row.createCell(5);
        cell.setCellValue(new XSSFRichTextString("账户管理员联系方式"));
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            wb.write(fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            showTemplateSaveError(e);
        } catch (IOException e) {
            e.printStackTrace();
            showTemplateSaveError(e);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Shows the exception's message in a three-second error notice.
     */
    private void showTemplateSaveError(IOException e) {
        Notifications.create()
                .title("提示")
                .text("模版保存失败：" + e.getMessage())
                .hideAfter(Duration.seconds(3))
                .position(Pos.TOP_RIGHT)
                .showError();
    }

    /**
     * Applies the check-all box to every loaded student, then unchecks those that already have an
     * account, so checking all marks only the students that can still be registered; space-only
     * accounts count as missing.
     */
    @FXML
    public void handleCheckAllAction(ActionEvent event){
        boolean checked = ((CheckBox)event.getTarget()).isSelected();
        for(Student s : students){
            s.setChecked(checked);
            if(null==s.getKoclaAccount()||s.getKoclaAccount().replaceAll(" ","").equals("")){

            }else{
                s.setChecked(false);
            }
        }
    }

    /**
     * Reads the first sheet synchronously, validates each data row, and splits the students into
     * those to upload and those rejected with a reason. Good rows go to httpService.addStudentList
     * in a background task. Rejected rows are offered for saving through exportErrStudentExcel
     * after the upload finishes or fails, or at once when there is nothing to upload.
     */
    private void importStudentCourses(String fileName){
        totall = 0;
        showLoadDialog("正在导入学员档案信息  ");
        XSSFWorkbook xwb = null;
        XSSFSheet sheet = null;
        XSSFRow row = null;
        XSSFCell  cell = null;
        // A name may contain only CJK ideographs in the basic range or ASCII letters, with no
        // spaces or digits; "Anna" passes and "Anna 2" fails.
        String regex = "^[\u4e00-\u9fa5a-zA-Z]+$";
        // A contact must be 11 digits, starting with 1 and followed by 3, 4, 5, 7 or 8; an
        // 11-digit number whose second digit is 6 fails.
        String regexPhone = "^1[34578]\\d{9}$";
        Pattern namePattern = Pattern.compile(regex);
        Pattern photoPattern = Pattern.compile(regexPhone);
        List<Student> studentList = new ArrayList<>();
        List<Student> errStudentList = new ArrayList<>();
        // Holds name&contact keys already seen in this file; used together with studentStrs to
        // flag duplicates.
        Set<String> nameMap = new HashSet<String>();
        School school = SchoolLauncher.getInstance().getSchool();
        // The school's existing students, compared below against keys of the form name&contact.
        List<String>  studentStrs =  RestFactory.getInstance().getHttpService().getStudentNameAndGuardContact1BySchooId(school.getSchoolId());
        FileInputStream input = null;
        try {
            File file = new File(fileName);
            input = new FileInputStream(file);
            xwb = new XSSFWorkbook(new BufferedInputStream(input));
            sheet = xwb.getSheetAt(0);

            int rowNum = sheet.getLastRowNum();
            // getLastRowNum is zero-based, so a header plus three data rows gives 3, and the loop
            // reads rows 1 to 3.
            totall = rowNum;
            Student student;
            ExcelHelper excelHelper = ExcelHelper.getInstanse();
            for (int i = 1; i <= rowNum; i++) {
                student = new Student();
                student.setCreateorId(SchoolLauncher.getInstance().getUser().getUserId());
                String studentName = "";
                String guardContact = "";
                String sex = "";
                // Each row gets its own UUID with the dashes removed, which leaves 32 hex
                // characters.
                student.setStudentUuid(UUID.randomUUID().toString().replaceAll("-", ""));
                // An undefined row comes back null from getRow, and the next line then throws,
                // which aborts the whole import through the catch.
                row = sheet.getRow(i);
                String errMsg = "";
                // 学员姓名
                if (row.getCell(0) != null && !StringUtils.isEmpty(row.getCell(0).getStringCellValue())) {
                    studentName = row.getCell(0).getStringCellValue();

                    if (!namePattern.matcher(studentName).matches()) {
                        errMsg = "学员姓名不规范";
                    }

                } else {
                    errMsg = "学员姓名不能为空";
                }
                student.setStudentName(studentName);

                // The contact column goes through ExcelHelper.getCellValue instead of
                // getStringCellValue.
                cell = row.getCell(5);
                if (cell != null && !StringUtils.isEmpty(excelHelper.getCellValue(cell))) {
                    guardContact = excelHelper.getCellValue(cell);
                    if (!photoPattern.matcher(guardContact).matches()) {
                        // Errors build up joined by &, so a bad name and a missing contact give
                        // both messages in a single reason.
                        errMsg = errMsg + ("".equals(errMsg) ? "账户管理员联系方式格式不正确" : "&" + "账户管理员联系方式格式不正确");
                    }
                } else {
                    errMsg = errMsg + ("".equals(errMsg) ? "账户管理员联系方式不能为空" : "&" + "账户管理员联系方式不能为空");
                }
                student.setGuardContact1(guardContact);

                // The duplicate check runs only for rows that passed the name and contact checks;
                // a row matching the school's existing data, or an earlier row of this file, is
                // rejected as a duplicate.
                if ("".equals(errMsg)) {
                    String contains = studentName + "&" + guardContact;
                    if (!studentStrs.contains(contains) && !nameMap.contains(contains)) {
                        nameMap.add(contains);
                    } else {
                        errMsg = errMsg + "学员重复";
                    }
                }

                if (row.getCell(1) != null) {
                    sex = excelHelper.getCellValue(row.getCell(1));
                    // A present sex cell with any value other than the male label, including
                    // blank, is stored as false.
                    if("男".equals(sex)){
                        student.setSex(true);
                    }else{
                    	student.setSex(false);
                    }
                }
                if (row.getCell(2) != null) {
                    student.setAttendSchool(row.getCell(2).getStringCellValue());
                }

                // A blank or unknown grade name falls back to grade id "1"; a missing cell leaves
                // the grade unset.
                if (row.getCell(3) != null) {
                    cell = row.getCell(3);
                    if(cell == null || "".equals(excelHelper.getCellValue(cell))) {
                        student.setGrade("1");
                    }else{
                        String grade = excelHelper.getCellValue(cell);
                        if(studyGradMapForExcel.containsKey(grade)){
                            student.setGrade(studyGradMapForExcel.get(grade)+"");
                        }else{
                            student.setGrade("1");
                        }
                    }
                }
                if (row.getCell(4) != null) {
                    student.setGuard1(row.getCell(4).getStringCellValue());
                }

                student.setCreateorId(SchoolLauncher.getInstance().getUser().getUserId());
                student.setCreateDate(new Date());
                student.setSchool(school);

                if ("".equals(errMsg)) {
                    studentList.add(student);
                } else {
                    // The rejection reason is stored in the source field, which
                    // exportErrStudentExcel writes to its reason column.
                    student.setSource(errMsg);
                    errStudentList.add(student);
                }

            }

        } catch (Exception e) {
            // Any exception while reading aborts the import, so nothing is uploaded or offered for
            // saving, not even rows that had already been validated.
            Notifications notifications=Notifications.create()
                    .title("提示")
                    .text("导入数据失败，请检查要导入的数据格式！")
                    .hideAfter(Duration.seconds(3))
                    .position(Pos.TOP_RIGHT)
                    .onAction(new EventHandler<ActionEvent>(){
                        public void handle(ActionEvent event) {
                        }
                    });
            notifications.showInformation();
            closeDialogAll();
            e.printStackTrace();
            return;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The loading dialog closes once parsing ends, before the upload starts.
        closeDialogAll();
        if (studentList.size() > 0) {
            ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<List<Student>>>() {
                @Override
                protected ExecuteResult<List<Student>> call() {
                    return httpService.addStudentList(studentList);
                }

                @Override
                protected void finished(ExecuteResult<List<Student>> listExecuteResult) {
                    // On success the page reloads and a notice gives the rejected and accepted
                    // counts; any other result code goes to showMessage.
                    if (listExecuteResult.getResultCode() == ResultCode.SUCCESS) {

                        loadData(0);
                        if (studentList.size() > 0) {
                            Notifications notifications = Notifications.create()
                                    .title("提示")
                                    .text(errStudentList.size() + "条数据导入数据失败，" + studentList.size() + "条数据导入数据成功！")
                                    .hideAfter(Duration.seconds(5))
                                    .position(Pos.TOP_RIGHT)
                                    .onAction(new EventHandler<ActionEvent>() {
                                        public void handle(ActionEvent event) {
                                        }
                                    });
                            notifications.showInformation();
                            closeDialogAll();
                        } else {
                            showMessage(listExecuteResult.getResultCode());
                        }
                    } else {
                        showMessage(listExecuteResult.getResultCode());
                    }
                    // The rejected rows are offered for saving whatever the upload result.
                    if (errStudentList.size() > 0) {
                        try {
                            exportErrStudentExcel(errStudentList);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Notifications notifications = Notifications.create()
                                    .title("提示")
                                    .text(e.getMessage())
                                    .hideAfter(Duration.seconds(5))
                                    .position(Pos.TOP_RIGHT)
                                    .onAction(new EventHandler<ActionEvent>() {
                                        public void handle(ActionEvent event) {
                                        }
                                    });
                            notifications.showInformation();

                        } catch (InvalidFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                protected void failed() {
                    // failed skips the notices and only offers the rejected rows for saving.
                    if (errStudentList.size() > 0) {
                        try {
                            exportErrStudentExcel(errStudentList);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Notifications notifications = Notifications.create()
                                    .title("提示")
                                    .text(e.getMessage())
                                    .hideAfter(Duration.seconds(5))
                                    .position(Pos.TOP_RIGHT)
                                    .onAction(new EventHandler<ActionEvent>() {
                                        public void handle(ActionEvent event) {
                                        }
                                    });
                            notifications.showInformation();
                        } catch (InvalidFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            if (errStudentList.size() > 0) {
                try {
                    exportErrStudentExcel(errStudentList);
                } catch (IOException e) {
                    e.printStackTrace();
                    Notifications notifications = Notifications.create()
                            .title("提示")
                            .text(e.getMessage())
                            .hideAfter(Duration.seconds(5))
                            .position(Pos.TOP_RIGHT)
                            .onAction(new EventHandler<ActionEvent>() {
                                public void handle(ActionEvent event) {
                                }
                            });
                    notifications.showInformation();
                } catch (InvalidFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Asks where to save, then writes a sheet with the six import columns plus a reason column,
     * one row per rejected student in list order; cancelling the chooser saves nothing.
     */
    private void exportErrStudentExcel(List<Student> errStudentList) throws IOException, InvalidFormatException{
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("导入失败的学员信息");
        fileChooser.setInitialFileName("导入失败的学员信息.xlsx");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XLS Files", "*.xlsx", "*.xls"));
        Stage stage = new Stage();
        File file = fileChooser.showSaveDialog(stage);
        if(file == null){
            return;
        }
        String fileName = "C:\\Users\\Administrator\\Desktop\\学员导入失败信息.xlsx";
        if(file!=null){
            // By this point file is non-null, so the chosen path replaces the initial value.
            fileName = file.getAbsolutePath();
        }
        Workbook wb = null;
        Sheet sheet = null;
        Row row = null;
        Cell cell = null;
        wb = new XSSFWorkbook();
        sheet = wb.createSheet("学员导入失败信息");
        sheet.autoSizeColumn(6);
        row = sheet.createRow(0);

        cell = row.createCell(0);
        cell.setCellValue("学员姓名");
        cell = row.createCell(1);
        cell.setCellValue("学员性别");
        cell = row.createCell(2);
        cell.setCellValue("学校");
        cell = row.createCell(3);
        cell.setCellValue("年级");
        cell = row.createCell(4);
        cell.setCellValue("账户管理员");
        cell = row.createCell(5);
        cell.setCellValue(new XSSFRichTextString("账户管理员联系方式"));
        cell = row.createCell(6);
        cell.setCellValue(new XSSFRichTextString("导入失败原因"));

        Student student = null;
        for (int i = 0; i < errStudentList.size(); i++){
            student = errStudentList.get(i);
            row = sheet.createRow(i+1);

            cell = row.createCell(0);
            cell.setCellValue(new XSSFRichTextString(student.getStudentName()));
            cell = row.createCell(1);
            // Sex is written back as the male or female label from the boolean, so a sex cell that
            // was present but not the male label comes back as the female label.
            cell.setCellValue(new XSSFRichTextString(student.isSex()?"男" : "女"));
            cell = row.createCell(2);
            cell.setCellValue(new XSSFRichTextString(student.getAttendSchool()));
            cell = row.createCell(3);
            // Grade ids are turned back into names; an id with no name leaves the cell empty and
            // clears the student's grade.
            if(stutyGradMap.containsKey(student.getGrade())){
                cell.setCellValue(new XSSFRichTextString(stutyGradMap.get(student.getGrade())));
            }else{
                student.setGrade("");
            }
            cell = row.createCell(4);
            cell.setCellValue(new XSSFRichTextString(student.getGuard1()));
            cell = row.createCell(5);
            cell.setCellValue(new XSSFRichTextString(student.getGuardContact1()));
            cell = row.createCell(6);
            cell.setCellValue(new XSSFRichTextString(student.getSource()));
        }
        FileOutputStream fos = null;

        // An IOException from opening or writing the file reaches the caller, which prints it and
        // shows its message.
        fos = new FileOutputStream(new File(fileName));
        wb.write(fos);
        fos.close();
    }
    /**
     * Appends the result of findStudentByStudentNameAndPhone to list in the background; a null
     * result adds nothing.
     */
    public void findAll(){
        ExecutorsUtils.getInstance().execute(new FxTask<List<Student>>() {
            @Override
            protected List<Student> call() {
                return httpService.findStudentByStudentNameAndPhone();
            }
            @Override
            protected void finished(List<Student> students) {
                if(students != null) {
                    list.addAll(students);
                }
            }
        });
    }


    /**
     * Scans list for a student whose name&contact key equals the one built from name and phone,
     * and returns true on the first match. schoolId plays no part in the comparison, and while
     * findAll has not finished the list may still be empty, which gives false.
     */
    public boolean check(String name,String phone,int schoolId){
        boolean flag = false;
        String  containsName2 = name + "&" + phone;
        for(Student st : list){
            String StudentName = st.getStudentName();
            String guardContact1 = st.getGuardContact1();
            String  containsName1 = StudentName + "&" + guardContact1;
                if (containsName1.equals(containsName2)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Handles primary clicks on the selected row. A single click toggles the check mark, but only
     * for students with no account. A double click opens ViewStudentArchivesController; its first
     * click arrives with count 1, so the mark also toggles once.
     */
    @FXML
    public void handleMouseAction(MouseEvent event){
        Student student = studentTable.getSelectionModel().getSelectedItem();
        if(event.getButton() == MouseButton.PRIMARY){
            if(null!=student){
                switch (event.getClickCount()) {
                    case 1:
                        if(null==student.getKoclaAccount()||student.getKoclaAccount().replaceAll(" ","").equals("")){
                            student.setChecked(!student.getChecked());
                        }

                        break;
                    case 2:
                        ViewStudentArchivesController.showDialog(student,null);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reloads the current page and keeps its index, unlike the query actions, which return to the
     * first page.
     */
    @FXML
    public void handleRefreshButtonAction(ActionEvent event){
        loadData(pagination.getCurrentPageIndex());
        checkAll.setSelected(false);
    }

    @FXML
    public void handleQueryButtonAction(ActionEvent event){
        // Setting the index to 0 fires the pagination listener, which does the load; when already
        // on page 0 the index does not change and no listener fires, so loadData is called
        // directly.
        if (pagination.getCurrentPageIndex() != 0) {
            pagination.setCurrentPageIndex(0);
        } else {
            loadData(0);
        }
    }

    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        // Same reset-then-load rule as the query button, triggered by Enter; other keys are
        // ignored.
        if(event.getCode() == KeyCode.ENTER){
            if (pagination.getCurrentPageIndex() != 0) {
                pagination.setCurrentPageIndex(0);
            } else {
                loadData(0);
            }
        }
    }


}
