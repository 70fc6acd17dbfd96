/*
 * Lists the school's reported students whose wallet balance is at most zero, in a paged table, and
 * registers network accounts for the students the user ticks. initialize loads the grade-name map
 * and the advisor filter list, and loadData fetches a page on an executor and swaps it into the
 * shared students list, which every cell and handler reads. showLodding opens a progress dialog
 * whose start button runs startCreateAccount on a new thread. That thread reports progress only by
 * setting the slider on the FX thread, and the slider's listener moves the bar and enables
 * closing. createStudentRecord calls a remote record service and then creates the archive in a
 * background task.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogBorderPane;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.controller.school.recruit.AddFollowUserController;
import com.obrira.koala.controller.school.recruit.ViewStudentArchivesController;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudyGrade;
import com.obrira.koala.entity.User;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.util.ChineseToEnglish;
import com.obrira.koala.util.Constant;
import com.obrira.koala.util.KoclaInterfaceUtil;

import java.io.IOException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for the FXML view; FXML injects the annotated fields before initialize runs, so those
 * fields must not be used in the constructor.
 */
public class GraduationStudentZsController extends DialogController implements Initializable {

    @FXML
    TextField stduentNameQuery;

    @FXML
    ComboBox<User> isAssignQuery;

    @FXML
    private CustomPagination pagination;

    @FXML
    private TableView<Student> studentTable;

    /**
     * Backing list shared by the table, the operate-column cells and the checked-student snapshot;
     * loadData replaces its content with setAll.
     */
    private ObservableList<Student> students = FXCollections.observableArrayList();

    @FXML
    private TableColumn checkBoxColumn;

    @FXML
    private TextField pageSize;

    @FXML
    private TableColumn operateColumn;

    @FXML
    private TableColumn koclaAccountColumn;

    @FXML
    private ToolBar studentArchivesToolBar;

    private ToolBar studentArchivesToolBar2;

    @FXML
    private VBox studentArchivesVbox;

    @FXML
    private Button but1;

    @FXML
    private TableColumn gradeColumn;

    /**
     * Carries progress from the worker thread to the UI: the worker only sets its value through
     * Platform.runLater, and its listener updates pb.
     */
    private Slider slider;

    private ProgressBar pb;

    /**
     * Progress step per checked student, 1.0 divided by the checked count; for 4 students it is
     * 0.25.
     */
    private double rumSize = 0.00;

    /**
     * Registration counters, incremented by the worker thread and read on the FX thread when the
     * close button reports totals; showLodding resets both.
     */
    private int successRum = 0;

    private int errorRum = 0;

    private double values = 0;

    /**
     * Snapshot of the ticked students taken when the dialog opens, so later table reloads do not
     * change the batch being registered.
     */
    private List<Student> checkedStudents;

    /**
     * These controls are created once and reused by every progress dialog, so showLodding must
     * reset their text, visibility and disabled state each time.
     */
    private Label label = new Label("账号生成完成,请点击 开始注册 按钮");

    private Label labelSucc = new Label("注册完成");

    private Button button = new Button("开始注册");

    private Button buttonClose = new Button("取消");

    private boolean isClose = false;

    /**
     * Maps a grade id, as a decimal string, to its display name; the grade column's cells look up
     * their string value here.
     */
    private Map<String,String> stutyGradMap=new HashMap<String,String>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Default page size; loadData also falls back to 500 when the field is empty or "0".
        setCourseList();
        pageSize.setText("500");
        // Drops typed characters that are neither digits nor control characters, so the page-size
        // field accepts digits, backspace and similar keys.
        pageSize.addEventFilter(KeyEvent.KEY_TYPED, e -> {
            if (isNonDigitText(e.getCharacter())) {
                e.consume();
            }
        });
        studentTable.setItems(students);
        // Pagination indexes are zero-based; loadData converts them to the one-based page the
        // request expects.
        pagination.currentPageIndexProperty().addListener((observable, oldValue, newValue) -> loadData(newValue.intValue()));
        // Loaded synchronously, before showOperateColumn and loadData, so the grade cells of the
        // first page can resolve names.
        List<StudyGrade> studyGrades=RestFactory.getInstance().getHttpService().getAllStudyGrades();
        for(StudyGrade studyGrade:studyGrades){
            stutyGradMap.put(studyGrade.getGradeId()+"",studyGrade.getGradeName());
        }
        showOperateColumn();
        // The advisor combo is filled after this call, but loadData reads the selection inside a
        // task, and a null selection adds no assignment filter.
        loadData(0);
        List<User> users = RestFactory.getInstance().getHttpService().findAllUserInStudentBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
        // Sentinel entries: loadData treats id -1 as "only unassigned students" and id 0 as "no
        // advisor filter".
        users.add(new User(-1, "未指派"));
        users.add(new User(0, "全部"));
        isAssignQuery.getItems().addAll(users);
    }

    private void showOperateColumn() {
        // The operate column's cell value is the student id; each cell finds the matching Student
        // in students to bind its links.
        operateColumn.setCellFactory(new Callback<TableColumn<Student, Integer>, TableCell<Student, Integer>>() {
            @Override
            public TableCell<Student, Integer> call(final TableColumn<Student, Integer> param) {
                final TableCell<Student, Integer> tableCell = new TableCell<Student, Integer>() {
                    @Override
                    protected void updateItem(Integer studentId, boolean empty) {
                        super.updateItem(studentId, empty);
                        // Reused cells must clear both text and graphic, or an empty row would
                        // keep a previous student's links.
                        if (empty || studentId == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            if (studentId != null) {
                                // get() throws when no loaded student has this id, so the cell
                                // relies on the row coming from the current students list.
                                final Student studentParam = students.stream().filter(student1 -> student1.getStudentId() == studentId).findFirst().get();
                                HBox box = new HBox();
                                box.setAlignment(Pos.CENTER);
                                // 分配课程顾问
                                Hyperlink studyLink1 = new Hyperlink("分配课程顾问");
                                KoalaApplication.floatShowTooptip(studyLink1);
                                boolean isAssign = studentParam.getIsAssign();
                                boolean isSend = studentParam.getIsReport();
                                // After the advisor dialog confirms, the current page is reloaded
                                // so the assignment filter and the row reflect the change.
                                studyLink1.setOnAction(event -> AddFollowUserController.showDialog(studentParam, new DialogActionHandler<Student>() {
                                    @Override
                                    public void okCallback(Student s) {
                                      loadData(pagination.getCurrentPageIndex());
                                    }
                                }));

                                // 查看报读信息
                                Hyperlink studyLink2 = new Hyperlink("报读信息");
                                KoalaApplication.floatShowTooptip(studyLink2);
                                studyLink2.setOnAction(event -> {
                                    // Looks the student up again when clicked, from whatever the
                                    // students list holds at that moment.
                                    Student student = students.stream().filter(course1 -> course1.getStudentId() == studentId).findFirst().get();
                                    ViewStudentClassController.showDialog(student, true);
                                });

                                box.getChildren().addAll(studyLink1, studyLink2);
                                setGraphic(box);
                            }
                        }
                    }
                };
                return tableCell;
            }
        });
        //年级
        gradeColumn.setCellFactory(new Callback<TableColumn<Student,String>, TableCell<Student,String>>() {
            @Override
            public TableCell<Student,String> call(TableColumn<Student,String> param) {
                final TableCell<Student,String> tableCell = new TableCell<Student,String>() {
                    @Override
                    protected void updateItem(String nianjisId, boolean empty) {
                        super.updateItem(nianjisId, empty);
                        HBox box = new HBox();
                        box.setAlignment(Pos.CENTER);
                        if (empty || nianjisId == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            if (nianjisId != null) {
                                //年级名称显示，未知编号时显示编号本身
                                Label label = new Label();
                                // An id with no entry in the map is shown as the id itself, for
                                // example a value "7" with no grade 7 loaded displays "7".
                                String grade=(stutyGradMap.containsKey(nianjisId))? stutyGradMap.get(nianjisId):nianjisId;
                                label.setText(grade);
                                box.getChildren().addAll(label);
                                setGraphic(box);
                            }
                        }
                    }
                };
                return tableCell;
            }
        });

    }

    /**
     * 生成学籍记录
     *
     * @param studentParam
     */
    private void createStudentRecord(final Student studentParam) {
        // A student without an account name cannot get a record; a warning is shown and nothing
        // else happens.
        if (null == studentParam.getKoclaAccount() || "".equals(studentParam.getKoclaAccount())) {
            Dialogs.create()
                    .styleClass("cross-platform").masthead(null)
                    .title("提示").message("建学籍前，请先给该学员注册或绑定考拉网账号!").showWarning();
            return;
        }
        final Action act = new DialogAction("确定");
        // The same act instance is reused for the later charge prompt, so act.equals(action) tells
        // which button closed each dialog.
        Action action = Dialogs.create()
                .styleClass("cross-platform").masthead(null)
                .title("提示").message("是否要给" + studentParam.getStudentName() + "建立学籍?")
                .actions(act, new DialogAction("取消")).showConfirm();
        if (act.equals(action)) {// 确定点击
            // The loading dialog stays open across the remote call and the background task; each
            // exit path below calls closeDialogAll.
            showLoadDialog("正在创建学籍请稍后  ");

            Map<String, String> params = new HashMap<>();
            params.put("userName", studentParam.getKoclaAccount());
            params.put("phone", studentParam.getGuardContact1());
            params.put("classesId", "8a2100d14f6abd15014f6e0d5cdc0e21");
            params.put("modifyTime", CalendarUtils.formatDateTime(new Date()));
            // Runs synchronously on the calling thread; its reply code decides whether the archive
            // is created.
            JSONObject json = KoclaInterfaceUtil.recordERP(params);

            try {
                String code = json.getString("code");
                switch (code) {
                    // Code "0" means the remote registration succeeded, and only then is the local
                    // archive created in a background task.
                    case "0": //创建成功
                        // 建立学籍
                        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Student>>() {
                            @Override
                            protected ExecuteResult<Student> call() {
                                try {
                                    return httpService.createStudentArchives(studentParam);
                                } catch (Exception e) {
                                    // On an exception the task returns null after scheduling the
                                    // dialogs to close, so finished takes the failure branch and
                                    // shows the notification.
                                    Platform.runLater(() -> closeDialogAll());
                                    return null;
                                }
                            }

                            @Override
                            protected void finished(ExecuteResult<Student> studentResult) {
                                closeDialogAll();
                                if (null != studentResult && null != studentResult.getResult()) {
                                    Action action = Dialogs.create()
                                            .styleClass("cross-platform").masthead(null)
                                            .title("提示").message("学籍建立成功，是否立即充值?")
                                            .actions(act, new DialogAction("取消")).showConfirm();
                                    // Confirming opens the charge dialog for the archived student;
                                    // the handler closes the dialogs once a charge is saved.
                                    if (act.equals(action)) {
                                        try {
                                            AddChargeController.showDialog(studentResult.getResult(), 0, new DialogActionHandler<ChargeRecord>() {
                                                @Override
                                                public void okCallback(ChargeRecord o) {
                                                    closeDialogAll();
                                                }
                                            });
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        closeDialogAll();
                                    }
                                    // Refreshes this view and, when a StudentsController is
                                    // registered in the shared controller map, reloads its first
                                    // page so both lists show the new archive.
                                    loadData(pagination.getCurrentPageIndex());
                                    // 通知学员管理刷新
                                    StudentsController controller = (StudentsController) KoalaApplication.controllers.get(StudentsController.class.getName());
                                    if (controller != null) {
                                        controller.loadData(0);
                                    }
                                } else {

                                    Notifications.create().title("提示").text("创建学籍失败：考勤系统登记学员失败")
                                            .hideAfter(Duration.seconds(3)).position(Pos.TOP_RIGHT)
                                            .onAction(event -> {
                                            }).showInformation();
                                }
                            }

                            @Override
                            protected void failed() {
                                closeDialogAll();
                                Notifications.create().title("提示").text("创建学籍失败")
                                        .hideAfter(Duration.seconds(3)).position(Pos.TOP_RIGHT)
                                        .onAction(event -> {
                                        }).showInformation();
                            }
                        });


                        break;
                    // Any other code shows the service's msg text.
                    default:
                        closeDialogAll();
                        Notifications.create().title("提示").text("创建学籍失败：" + json.getString("msg"))
                                .hideAfter(Duration.seconds(3)).position(Pos.TOP_RIGHT)
                                .onAction(event -> {
                                }).showInformation();
                        break;
                }
            } catch (JSONException ex) {
                Notifications.create().title("提示").text("处理失败，请稍后再试！")
                        .hideAfter(Duration.seconds(3)).position(Pos.TOP_RIGHT)
                        .onAction(event -> {
                        }).showInformation();
                closeDialogAll();
            }
        }
    }




    /**
     * 开始创建考拉账户
     */
    private void startCreateAccount() {
        // Runs on the worker thread; each student gets a random-suffix name, is registered, then
        // has the guardian lookup and a background update.
        for (int i = 0; i < checkedStudents.size(); i++) {
            Student student = checkedStudents.get(i);
            setKoclaAccount(student, 0);
            try {
                if (registerKoclaAccount(student)) {
                    //查询当前家长有没有注册考拉
                    JSONObject jsonObject = KoclaInterfaceUtil.phoneRuankoRegister(student.getGuardContact1(), "ERP" + (new SecureRandom().nextDouble() * 9 + 1) * 100000);
                    if (!jsonObject.isNull("register_status")) {
                        int code = jsonObject.getInt("register_status");
                        // Only statuses 0, 1 and 2 copy the guardian's registration status,
                        // account name and user id onto the student; other or missing statuses
                        // leave them unchanged.
                        if (0 == code || 1 == code || 2 == code) {
                            student.setFamilyRegister(code);
                            student.setFamilyAccount(jsonObject.getString("userName"));
                            student.setFamilyUserId(jsonObject.getString("userId"));
                        }
                    }
                    // The student is saved even when the guardian lookup returned nothing usable,
                    // and counted as a success once registration returned true.
                    updateStudentKoclaAccount(student);
                    successRum++;
                } else {
                    errorRum++;
                }
            } catch (Exception e) {
                errorRum++;
                e.printStackTrace();
            }
            values = (i + 1) * rumSize;
            // The last student sets exactly 1 rather than the summed steps, so rounding cannot
            // leave progress just below 1. With 3 students the values are 0.333, 0.667, then 1.
            double progress = i + 1 < checkedStudents.size() ? values : 1;
            // progress is a fresh local per iteration, so each queued update carries its own
            // value.
            Platform.runLater(() -> slider.setValue(progress));

        }
        isClose = true;
    }

    /**
     * 生成考拉账号名：姓名拼音加随机数或监护人电话后四位
     *
     * @param studentParam
     */
    private void setKoclaAccount(Student studentParam, Integer type) {
        // The name is the pinyin from the student's name plus a suffix; a non-null type appends a
        // random 0 to 9998, and null appends the guardian phone's last four digits.
        StringBuffer sdf = new StringBuffer();
        try {
            sdf.append(ChineseToEnglish.getPinYinBySurname(studentParam.getStudentName()));
            if (null != type) {
                Random rand = new Random();
                int i = rand.nextInt();
                i = rand.nextInt(9999);
                sdf.append(i);
            } else {
                String contact = studentParam.getGuardContact1();
                sdf.append(contact.substring(contact.length() - 4));
            }
            studentParam.setKoclaAccount(sdf.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册考拉账户
     *
     * @param studentParam
     * @throws Exception
     */
    private boolean registerKoclaAccount(Student studentParam) throws Exception {
        boolean reg = false;
        String msg = "考拉网账号注册成功";
        try {
            Map<String, String> params = new HashMap<>();
            params.put("userName", studentParam.getKoclaAccount());
            JSONObject json = null;
            // Password is "ERP" plus the decimal text of a random double in [100000, 1000000).
            params.put("password", "ERP" + (new SecureRandom().nextDouble() * 9 + 1) * 100000);
            params.put("realName", studentParam.getStudentName());
            params.put("userCellphone", studentParam.getGuardContact1());
            params.put("identity", "0");
            json = KoclaInterfaceUtil.userRegister(params);
            String code = json.getString("code");
            switch (code) {
                case "0": //创建成功
                    reg = true;
                    break;
                // Code "2" means the name is taken, so a new random suffix is generated and
                // registration is retried recursively until another code comes back.
                case "2": //账号重名
                    setKoclaAccount(studentParam, 1);
                    reg = registerKoclaAccount(studentParam);
                    break;
                default:
                    reg = false;
                    break;
            }
            return reg;
        } catch (Exception e) {
            // Wraps every failure, including JSON parsing of the reply, so the caller counts the
            // student as an error.
            throw new Exception(e);
        }
    }

    /**
     * 更新考拉网账号
     *
     * @param studentParam
     */
    private void updateStudentKoclaAccount(Student studentParam) {
        // Runs on the executor and does not wait; the empty finished ignores the result, so a
        // failed save is not reported.
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Student>>() {
            @Override
            protected ExecuteResult<Student> call() {
                return httpService.updateStudent(studentParam, "");
            }

            @Override
            protected void finished(ExecuteResult<Student> studentExecuteResult) {

            }
        });
    }

    /**
     * 显示账号注册进度UI;
     */
    @SuppressWarnings("restriction")
    public void showLodding() {
        // Counters and the checked snapshot are reset for each dialog opening; rumSize comes from
        // the snapshot's size.
        successRum = 0;
        errorRum = 0;
        checkedStudents = students.stream().filter(Student::getChecked).collect(Collectors.toList());
        rumSize = 1.0 / checkedStudents.size();

        button.setVisible(true);
        button.setDisable(false);
        buttonClose.setText("取消");
        label.setText("账号生成完成,请点击 开始注册 按钮");
        label.setStyle("-fx-font: bold italic 16pt 'Arial';");
        labelSucc.setStyle("-fx-font: bold italic 16pt 'Arial';");
        labelSucc.setVisible(false);
        label.setVisible(true);

        pb = new ProgressBar(0);
        pb.setPrefSize(400, 40);
        pb.setProgress(0);
        pb.setStyle("-fx-padding:0 0 10 0px;");

        DialogBorderPane showDialog = new DialogBorderPane();
        showDialog.setVisible(true);
        showDialog.setPrefSize(400, 100);
        showDialog.setMaxSize(400, 100);
        showDialog.setStyle("-fx-background-color: black, white, linear-gradient(rgb(250, 250, 250), rgb(230, 230, 230));"
                + "-fx-background-insets: 0, 1, 2; " + "-fx-background-radius: 8, 7, 6;"
                + "-fx-padding: 16;" + "-fx-effect: dropshadow(three-pass-box, black, 20, 0, 0, 0);");

        VBox vBox = new VBox();
        vBox.setAlignment(Pos.CENTER);
        vBox.setStyle("-fx-padding:0 0  0 0px; ");

        HBox hBox = new HBox();
        hBox.setStyle("-fx-padding: 0px;");
        hBox.getChildren().addAll(pb);

        // The slider is never shown; its value, from 0 to 1, mirrors registration progress, and
        // reaching 1 switches the labels and enables the close button.
        slider = new Slider();
        slider.setMin(0);
        slider.setMax(50);
        slider.valueProperty().addListener((observable, oldValue, newValue) -> {
            pb.setProgress(newValue.doubleValue());
            if (newValue.doubleValue() >= 1.00 ) {
                label.setVisible(false);
                labelSucc.setVisible(true);
                buttonClose.setDisable(false);
            }
        });
        button.setVisible(true);
        // Starting switches the close button to the "关闭" state and disables it until the slider
        // reaches 1, then runs the batch on a new thread so the FX thread stays responsive.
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
                // The button text tells the two states apart: "关闭" means a run happened, so the
                // totals are shown and the page reloaded; "取消" just closes.
                if("关闭".equals(buttonClose.getText())){
                    Notifications.create().title("提示").text("注册完成，共注册成功："+successRum+"个，注册失败："+errorRum+"个!")
                            .hideAfter(Duration.seconds(3))
                            .position(Pos.TOP_RIGHT)
                            .onAction(e -> {
                            }).showInformation();
                    loadData(pagination.getCurrentPageIndex());
                }
                closeDialogAll();
            }
        });
        HBox buttonBox = new HBox();
        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.setStyle("-fx-padding: 10 10 10 50px;");
        // The label is hidden but still managed by the HBox, so it keeps a gap between the two
        // buttons.
        Label label1 = new Label("1232133");
        label1.setVisible(false);
        buttonBox.getChildren().addAll(button, label1, buttonClose);
        vBox.getChildren().addAll(label, labelSucc, hBox, buttonBox);
        showDialog.setTop(vBox);
        KoalaApplication.showModalMessage(showDialog);
    }

    @FXML
    public void onKeyPressed(KeyEvent event) {
        KeyCode code = event.getCode();
        // The digit check runs before the Enter check; keys with empty text, such as Enter, pass
        // it.
        if (isNonDigitText(event.getText())) {
            Dialogs.create()
                    .styleClass("cross-platform").masthead(null)
                    .title("警告").message("请输入数字").showWarning();
            return;
        }

        if (code == KeyCode.ENTER) {
            loadData(0);
        }
    }

    /**
     * Null or empty text returns false, and so does a control character such as backspace; only a
     * printable non-digit first character returns true.
     */
    private static boolean isNonDigitText(String text) {
        return text != null && !text.isEmpty()
                && !Character.isISOControl(text.charAt(0)) && !Character.isDigit(text.charAt(0));
    }

    /**
     * 课程列表
     */
    public void setCourseList() {
        // Fetches enabled courses in the background, then inserts an entry named "全部" with id 0 at
        // the head of the returned list.
        ExecutorsUtils.getInstance().execute(new FxTask<List<Course>>() {
            @Override
            protected List<Course> call() {
                return httpService.getEnabledCourseList();
            }

            @Override
            protected void finished(List<Course> courses) {
                Course c = new Course();
                c.setCourseName("全部");
                c.setCourseId(0);
                courses.add(0, c);
            }
        });
    }

    public void loadData(int pageIndex) {
        // Clears the table while the request runs, so rows from the previous query cannot be
        // ticked during loading.
        studentTable.setItems(FXCollections.observableArrayList());
        if (null == pageSize.getText() || "".equals(pageSize.getText()) || "0".equals(pageSize.getText())) {
            pageSize.setText("500");
        }
        Integer size = Integer.valueOf(pageSize.getText());
        // Converts the zero-based pagination index to a one-based page; index 0 asks for page 1.
        final PageRequest pageRequest = new PageRequest(pageIndex + 1, Integer.parseInt(pageSize.getText()));
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<Student>>() {
            @Override
            protected PageResult<Student> call() {
                // Counselors only see students they created, filtered by their own user id.
                if (Constant.APP_ROLE_COUNSELOR.equals(SchoolLauncher.getRole())) {
                    //辅导员
                    pageRequest.addFilter("createorId", String.valueOf(SchoolLauncher.getInstance().getUser().getUserId()), "eq");
                }

                String studentName = stduentNameQuery.getText().trim();
                if (studentName.length() > 0) pageRequest.addFilter("studentName", studentName, "contains");

                User user = isAssignQuery.getSelectionModel().getSelectedItem();
                if (user != null) {
                    if (user.getUserId() == -1) {
                        pageRequest.addFilter("isAssign", false, "eq");
                    } else if (user.getUserId() != 0) {
                        pageRequest.addFilter("user.userId", user.getUserId(), "eq");
                    }
                }
                // These three filters always apply: balance at most 0, isReport true, and the
                // current school.
                pageRequest.addFilter("studentWallet.balance", 0, "lte");
                pageRequest.addFilter("isReport", true, "eq");
                pageRequest.addFilter("school.schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");

                return httpService.pageStudentArchives(pageRequest, true);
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

    @FXML
    public void handleMouseAction(MouseEvent event) {
        Student student = studentTable.getSelectionModel().getSelectedItem();
        if (event.getButton() == MouseButton.PRIMARY && null != student) {
            switch (event.getClickCount()) {
                case 1:
                    // Only students with no account name can be ticked for registration; clicking
                    // one that has an account does nothing.
                    if (null == student.getKoclaAccount()) {
                        student.setChecked(!student.getChecked());
                    }
                    break;
                case 2:
                    ViewStudentArchivesController.showDialog(student, null);
                    break;
            }
        }
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        loadData(pagination.getCurrentPageIndex());
    }

    @FXML
    public void handleQueryButtonAction(ActionEvent event) {

        loadData(0);
    }

    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {

            loadData(0);
        }
    }

    /**
     * Runs the whole batch on the thread created by the start button.
     */
    class CreateThread implements Runnable {
        public void run() {
            startCreateAccount();
        }
    }

}
