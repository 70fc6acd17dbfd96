/*
 * Drives a JavaFX screen that lists student archives of source YXZX for the current school, paged
 * through a CustomPagination, with per-row actions and batch account registration. initialize
 * wires the cell factories and the pagination listener. Every query, refresh and dialog callback
 * then ends in loadData, which builds a PageRequest from the query controls and replaces the
 * shared students list. The grade, account and operate cells find their Student in that list by
 * studentId. Batch registration starts in handleAddAcountBtnAction and opens a modal built by
 * showLodding. startCreateAccount then runs on its own thread and reports progress through the
 * slider via Platform.runLater.
 */
package com.obrira.koala.controller.school.recruit;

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
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudyGrade;
import com.obrira.koala.entity.meta.StudentSourseEum;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.util.ChineseToEnglish;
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
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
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

public class NativeStudentsController extends DialogController implements Initializable {

  @FXML
  TextField stduentNameQuery;

  @FXML
  TextField guardQuery;

  @FXML
  ComboBox<String> isAssignQuery;

  @FXML
  ComboBox<String> isReportQuery;

  @FXML
  private CustomPagination pagination;
  @FXML
  private TableView<Student> studentTable;
  @FXML
  private TableColumn gradeColumn;

  /**
   * Backing list of the current page. Cell factories look rows up here by studentId, so it must
   * hold whatever loadData last fetched.
   */
  private ObservableList<Student> students = FXCollections.observableArrayList();

  private ObservableList<CheckBox> checkBoxColumns = FXCollections.observableArrayList();

  @FXML
  private TableColumn checkBoxColumn;

  @FXML
  private TextField pageSize;
  @FXML
  private TableColumn operateColumn;
  @FXML
  private TableColumn koclaAccountColumn;
  @FXML
  private CheckBox checkAll;

  /**
   * Created anew in each showLodding call. Its value, from 0 to 1, is the batch progress and
   * drives pb and the completion state of the dialog.
   */
  private Slider slider;
  private ProgressBar pb;
  /**
   * Progress added per registered student, set to 1.0 / number of checked students; with 4
   * students it is 0.25.
   */
  private double rumSize = 0;
  /**
   * Tallies of the current batch, reset in showLodding, written by the worker thread and read by
   * the close button when the batch ends.
   */
  private int successRum = 0;
  private int errorRum = 0;
  private double values = 0;

  /**
   * Students selected for batch registration. handleAddAcountBtnAction fills it and
   * startCreateAccount walks it on the worker thread.
   */
  private List<Student> checkedStudents;


  /**
   * Dialog controls kept as fields and reused by every showLodding call, which resets their text,
   * visibility and handlers each time.
   */
  private Label label = new Label("账号生成完成,请点击 开始注册 按钮");
  private Label labelSucc = new Label("注册完成");
  private Button button = new Button("开始注册");
  private Button buttonClose = new Button("取消");
  private boolean isClose = false;

  /**
   * Maps a grade id, held as a string, to its grade name; filled once in initialize and read by
   * the grade column.
   */
  private Map<String, String> stutyGradMap = new HashMap<>();


  @Override
  public void initialize(URL location, ResourceBundle resources) {
    // Default page size; loadData falls back to the same value when the field is empty or "0".
    pageSize.setText("500");
    studentTable.setItems(students);
    // Option order matters: loadData maps index 0 to false, 1 to true, and the last option (or no
    // selection) to no filter.
    isAssignQuery.getItems().addAll("未指派", "已指派", "全部");
    isReportQuery.getItems().addAll("未建立", "已建立", "全部");
    checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));
    // Any page change reloads that page; handleQueryButtonAction relies on this to load page 0
    // when the index actually changes.
    pagination.currentPageIndexProperty().addListener((observable, oldValue, newValue) -> {
      loadData(newValue.intValue());
    });
    // Fetched synchronously while the controller initializes, before the first loadData, so the
    // grade column can resolve names from the first render.
    List<StudyGrade> studyGrades = RestFactory.getInstance().getHttpService().getAllStudyGrades();
    for (StudyGrade studyGrade : studyGrades) {
      stutyGradMap.put(studyGrade.getGradeId() + "", studyGrade.getGradeName());
    }
    showOperateColumn();
    formatKoclaAccount();
    // First load shows page 0, which becomes page 1 in the PageRequest.
    loadData(0);
  }

  /**
   * Installs two cell factories: the account column shows the existing account or register and
   * bind links, and the grade column shows grade names.
   */
  private void formatKoclaAccount() {

    koclaAccountColumn.setCellFactory(new Callback<TableColumn<Student, Integer>, TableCell<Student, Integer>>() {
      @Override
      public TableCell<Student, Integer> call(TableColumn<Student, Integer> param) {
        TableCell<Student, Integer> tableCell = new TableCell<Student, Integer>() {
          @Override
          protected void updateItem(Integer studentId, boolean empty) {
            super.updateItem(studentId, empty);
            HBox box = new HBox();
            box.setAlignment(Pos.CENTER);
            if (empty || studentId == null) {
              setText(null);
              setGraphic(null);
            } else if (studentId != null) {
              // The row's student must still be in students; if it is missing, findFirst().get()
              // throws NoSuchElementException.
              Student studentParam = students.stream().filter(student1 -> student1.getStudentId() == studentId.intValue()).findFirst().get();
              // Null and empty both count as having no account here, so either case gets the
              // register and bind links.
              if (null != studentParam.getKoclaAccount() && !"".equals(studentParam.getKoclaAccount())) {
                Label label = new Label();
                label.setText(studentParam.getKoclaAccount());
                box.getChildren().addAll(label);
              } else {
                Hyperlink studyLink = new Hyperlink("注册");
                KoalaApplication.floatShowTooptip(studyLink);
                studyLink.setOnAction(event -> {
                  // Mode 0 opens the dialog for registering and mode 1 for binding; confirming
                  // reloads the current page so the cell shows the new account.
                  AddKoclaAccountController.showDialog(studentParam, 0, new DialogActionHandler() {
                    @Override
                    public void okCallback(Object o) {
                      loadData(pagination.getCurrentPageIndex());
                    }
                  });
                });
                Hyperlink studyLink1 = new Hyperlink("绑定");
                KoalaApplication.floatShowTooptip(studyLink1);
                studyLink1.setOnAction(event -> {
                  AddKoclaAccountController.showDialog(studentParam, 1, new DialogActionHandler() {
                    @Override
                    public void okCallback(Object o) {
                      loadData(pagination.getCurrentPageIndex());
                    }
                  });
                });
                box.getChildren().addAll(studyLink, studyLink1);
              }
              setGraphic(box);
            }
          }
        };

        return tableCell;
      }
    });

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
            } else if (nianjisId != null) {
              Label label = new Label();
              // Unknown grade ids are shown as the raw id instead of leaving the cell blank.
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

  }

  /**
   * Builds the operate column: links to assign a follow-up user, add an audition class, create a
   * student record and view follow-up history.
   */
  private void showOperateColumn() {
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
            } else if (studentId != null) {
              Student studentParam = students.stream().filter(student1 -> student1.getStudentId() == studentId.intValue()).findFirst().get();
              final HBox box = new HBox();
              box.setAlignment(Pos.CENTER);

              Hyperlink studyLink1 = new Hyperlink("分配跟进人");
              KoalaApplication.floatShowTooptip(studyLink1);

              // Both flags are unboxed in the conditions below, so each row needs non-null
              // isAssign and isReport values.
              Boolean isAssing = studentParam.getIsAssign();
              Boolean isReport = studentParam.getIsReport();

              // Assignment is only offered while the student is neither assigned nor already
              // recorded.
              if (isAssing || isReport) {
                studyLink1.setDisable(true);
              }
              studyLink1.setOnAction(event -> {
                AddFollowUserController.showDialog(studentParam, new DialogActionHandler<Student>() {
                  @Override
                  public void okCallback(Student s) {
                    loadData(pagination.getCurrentPageIndex());
                  }
                });
              });
              Hyperlink studyLink2 = new Hyperlink("试听课");
              KoalaApplication.floatShowTooptip(studyLink2);
              studyLink2.setOnAction(event -> {
                AddAuditionClassController.showDialog(studentParam, new DialogActionHandler<Student>() {
                  @Override
                  public void okCallback(Student s) {
                    loadData(pagination.getCurrentPageIndex());
                  }
                });
              });
              Hyperlink studyLink3 = new Hyperlink("建学籍");
              KoalaApplication.floatShowTooptip(studyLink3);
              // A recorded student cannot get a second record, so that link is disabled once
              // isReport is true.
              if (isReport) {
                studyLink3.setDisable(true);
              }
              studyLink3.setOnAction(event -> {

                createStudentRecord(studentParam);
              });
              Hyperlink followLink = new Hyperlink("跟进情况");
              followLink.setOnAction(event -> ViewFollowInfosController.showDialog(studentParam, "NativeStudents"));
              box.getChildren().addAll(studyLink1, studyLink2, studyLink3, followLink);
              setGraphic(box);
            }
          }
        };

        return tableCell;
      }
    });
  }

  /**
   * Creates a student record in two steps. First it calls recordERP on the calling thread with the
   * account, guardian phone, a fixed class id and the current time. If the response code is "0",
   * createStudentArchives runs through an FxTask. Any path that opened the loading dialog closes
   * it with closeDialogAll.
   */
  private void createStudentRecord(Student studentParam) {
    // A non-empty account is a precondition; without one the method only warns and sends nothing.
    if (null != studentParam.getKoclaAccount() && !"".equals(studentParam.getKoclaAccount())) {
      Action act = new DialogAction("确定");
      Action action = Dialogs.create()
          .styleClass("cross-platform").masthead(null)
          .title("提示")
          .message("是否要给" + studentParam.getStudentName() + "建立学籍?")
          .actions(act, new DialogAction("取消"))
          .showConfirm();
      // Only the confirm action proceeds; cancel or closing the dialog does nothing.
      if (act.equals(action)) {
        showLoadDialog("正在创建学籍请稍后  ");
        Map<String, String> params = new HashMap<>();
        params.put("userName", studentParam.getKoclaAccount());
        params.put("phone", studentParam.getGuardContact1());
        params.put("classesId", "8a2100d14f6abd15014f6e0d5cdc0e21");
        params.put("modifyTime", CalendarUtils.formatDateTime(new Date()));
        JSONObject json = KoclaInterfaceUtil.recordERP(params);
        try {
          // The response must carry a "code" string; a missing key throws JSONException and lands
          // in the generic failure notice.
          String code = json.getString("code");
          switch (code) {
            case "0": {
              ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Student>>() {

                @Override
                protected ExecuteResult<Student> call() {
                  return httpService.createStudentArchives(studentParam);
                }

                @Override
                protected void finished(ExecuteResult<Student> studentResult) {
                  // A null result means the server step failed even though the first call returned
                  // "0", so the user is told the record was not created.
                  if (null != studentResult.getResult()) {
                    showMessage(studentResult.getResultCode(), "建学籍");
                    loadData(pagination.getCurrentPageIndex());
                  } else {
                    Notifications.create()
                        .title("提示")
                        .text("创建学籍失败：考勤系统登记学员失败")
                        .hideAfter(Duration.seconds(3))
                        .position(Pos.TOP_RIGHT)
                        .onAction(event1 -> {
                        })
                        .showInformation();
                  }
                  closeDialogAll();
                }
              });
              break;
            }
            // Any code other than "0" is reported with the server's "msg" text; a missing "msg"
            // also falls into the JSONException handler.
            default: {
              closeDialogAll();
              Notifications.create()
                  .title("提示")
                  .text("创建学籍失败：" + json.getString("msg"))
                  .hideAfter(Duration.seconds(3))
                  .position(Pos.TOP_RIGHT)
                  .onAction(event1 -> {
                  })
                  .showInformation();
            }
          }
        } catch (JSONException e) {
          Notifications.create()
              .title("提示")
              .text("处理失败，请稍后再试！")
              .hideAfter(Duration.seconds(3))
              .position(Pos.TOP_RIGHT)
              .onAction(event1 -> {
              }).showInformation();
          closeDialogAll();
        }
      }
    } else {
      Dialogs.create()
          .styleClass("cross-platform").masthead(null)
          .title("提示")
          .message("建学籍前，请先给该学员注册或绑定考拉网账号!")
          .showWarning();
    }
  }

  /**
   * Collects the checked students and drops any that already have an account. If exactly one was
   * checked and it has one, it warns and stops. Otherwise it asks to confirm and opens the
   * registration dialog for the rest.
   */
  @FXML
  public void handleAddAcountBtnAction(ActionEvent action) {
    checkedStudents = students.stream().filter(Student::getChecked).collect(Collectors.toList());
    if (null != checkedStudents && checkedStudents.size() != 0) {
      for (Student s : checkedStudents) {
        // Unlike the register link, only null counts as no account here; an empty account still
        // unchecks the student.
        if (null != s.getKoclaAccount()) {
          s.setChecked(false);
          // The warning only fires when a single student was checked; with several, those with
          // accounts are unchecked silently.
          if (checkedStudents.size() == 1) {
            checkAll.setSelected(false);
            Dialogs.create()
                .styleClass("cross-platform").masthead(null)
                .title("提示")
                .message("此学员已有账号，请勿重复操作!")
                .showWarning();
            return;
          }
        }
      }
      // Recomputed because the loop above may have unchecked some students. With 5 checked and 2
      // already having accounts, 3 remain and rumSize becomes 1/3.
      checkedStudents = students.stream().filter(Student::getChecked).collect(Collectors.toList());
      rumSize = 1.0 / checkedStudents.size();
      if (null != checkedStudents && checkedStudents.size() != 0) {
        Action act = new DialogAction("确定");
        Action action1 = Dialogs.create()
            .styleClass("cross-platform").masthead(null)
            .title("提示")
            .message("是否为这" + checkedStudents.size() + "位学员添加考拉网账号？")
            .actions(act, new DialogAction("取消"))
            .showConfirm();
        if (action1.equals(act)) {
          showLodding();
        }
      } else {
        checkAll.setSelected(false);
        Dialogs.create()
            .styleClass("cross-platform").masthead(null)
            .title("提示")
            .message("您所选的学员都已注册，请重新选择!")
            .showWarning();
      }
    } else {
      Dialogs.create()
          .styleClass("cross-platform").masthead(null)
          .title("提示")
          .message("请选择至少一行再操作!")
          .showWarning();
      checkAll.setSelected(false);
    }
  }

  /**
   * Runs on the thread started by the start button. For each student it generates an account,
   * registers it and, on success, stores it on the server. Failures and exceptions count as errors
   * and do not stop the loop. The slider is updated on the FX thread after each student.
   */
  private void startCreateAccount() {
    for (int i = 0; i < checkedStudents.size(); i++) {

      Student student = checkedStudents.get(i);
      // Type 0 is non-null, so setKoclaAccount takes the random-suffix branch.
      setKoclaAccount(student, 0);
      try {
        if (registerKoclaAccount(student)) {
          // Queued asynchronously, so successRum counts a registration before the server update
          // finishes.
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
      // The last student always sets progress to exactly 1, so rounding in (i + 1) * rumSize
      // cannot leave it just under 1 and keep the close button disabled. With 3 students, progress
      // goes 0.333…, 0.666…, then 1.
      double progress = i + 1 < checkedStudents.size() ? values : 1;
      Platform.runLater(() -> slider.setValue(progress));

    }
    isClose = true;
  }

  /**
   * Builds an account as the pinyin of the student's surname plus a suffix. With a non-null type
   * the suffix is a random number from 0 to 9998; with null it is the last four characters of the
   * first guardian contact.
   */
  private void setKoclaAccount(Student studentParam, Integer type) {
    StringBuffer sdf = new StringBuffer();
    try {
      sdf.append(ChineseToEnglish.getPinYinBySurname(studentParam.getStudentName()));
      if (null != type) {
        Random rand = new Random();
        // This first value is overwritten; only the bounded nextInt(9999) result is appended.
        int i = rand.nextInt();
        i = rand.nextInt(9999);
        sdf.append(i);
      } else {
        String contact = studentParam.getGuardContact1();
        // A contact shorter than four characters makes substring throw; the catch below prints it
        // and leaves the account unchanged.
        sdf.append(contact.substring(contact.length() - 4));
      }
      studentParam.setKoclaAccount(sdf.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Registers the student's current account through userRegister with a generated password. Code
   * "0" means success and any other code except "2" means failure. Every exception is rethrown
   * wrapped, and startCreateAccount counts it as an error.
   */
  private boolean registerKoclaAccount(Student studentParam) throws Exception {

    boolean reg = false;
    String msg = "考拉网账号注册成功";
    try {
      Map<String, String> params = new HashMap<>();
      params.put("userName", studentParam.getKoclaAccount());
      JSONObject json = null;
      // The password is "ERP" followed by a double from 100000 up to 1000000, in Java's default
      // double-to-text form.
      params.put("password", "ERP" + (new SecureRandom().nextDouble() * 9 + 1) * 100000);
      params.put("realName", studentParam.getStudentName());
      params.put("userCellphone", studentParam.getGuardContact1());
      params.put("identity", "0");
      json = KoclaInterfaceUtil.userRegister(params);
      String code = json.getString("code");
      switch (code) {
        case "0": {
          reg = true;
          break;
        }
        // On "2" a new random-suffix account is generated and registration is tried again
        // recursively, until some other code comes back.
        case "2": {//账号已经存在
          setKoclaAccount(studentParam, 1);
          reg = registerKoclaAccount(studentParam);
          break;
        }
        default: {
          reg = false;
          break;
        }
      }
      return reg;
    } catch (Exception e) {
      throw new Exception(e);
    }
  }

  /**
   * Sends the student, now carrying its new account, to updateStudent; the result is not
   * inspected.
   */
  private void updateStudentKoclaAccount(Student studentParam) {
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
   * Builds and shows the modal progress dialog. The start button launches registration on a new
   * thread. The close button stays disabled until progress reaches 1, then reports the tallies and
   * reloads. Before starting, the same button acts as cancel and only closes the dialog.
   */
  public void showLodding() {

    // Counters are reset here, not in startCreateAccount, so each batch dialog reports only its
    // own results.
    successRum = 0;
    errorRum = 0;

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
    showDialog
        .setStyle(
            "-fx-background-color: black, white, linear-gradient(rgb(250, 250, 250), rgb(230, 230, 230));" +
                    "-fx-background-insets: 0, 1, 2; -fx-background-radius: 8, 7, 6;" +
                    "-fx-padding: 16;" +
                    "-fx-effect: dropshadow(three-pass-box, black, 20, 0, 0, 0);");

    VBox vBox = new VBox();
    vBox.setAlignment(Pos.CENTER);
    vBox.setStyle("-fx-padding:0 0  0 0px; ");
    HBox hBox = new HBox();
    hBox.setStyle("-fx-padding: 0px;");
    hBox.getChildren().addAll(pb);
    slider = new Slider();
    slider.setMin(0);
    // The maximum of 50 only bounds the slider; startCreateAccount sets values only from 0 to 1,
    // which map directly onto the progress bar.
    slider.setMax(50);

    // the slider carries the registration progress; reaching 1 marks completion
    slider.valueProperty().addListener((javafx.beans.value.ChangeListener<? super Number>)
        (ChangeListener<Number>) (ov, oldVal, newVal) -> {
          pb.setProgress(newVal.doubleValue());
          // Reaching 1 is the completion signal: it swaps the status label for the success label
          // and re-enables the close button.
          if (newVal.doubleValue() >= 1) {
            label.setVisible(false);
            labelSucc.setVisible(true);

            buttonClose.setDisable(false);
          }
        }

    );


    button.setVisible(true);
    button.setOnAction(new EventHandler<ActionEvent>() {
      public void handle(ActionEvent event) {
        label.setText("正在注册账号,请稍后...");
        button.setVisible(false);
        // Changing the text to "关闭" is what the close handler checks to decide whether to show the
        // summary and reload.
        buttonClose.setText("关闭");
        // Disabled so the dialog cannot be closed mid-batch; the slider listener re-enables it at
        // completion.
        buttonClose.setDisable(true);
        CreateThread createThread = new CreateThread();
        Thread thread = new Thread(createThread);
        thread.start();
      }
    });

    buttonClose.setOnAction(new EventHandler<ActionEvent>() {
      public void handle(ActionEvent event) {
        // Before registration starts, the text is still "取消", so the handler only closes the
        // dialog without a summary or reload.
        if ("关闭".equals(buttonClose.getText())) {

          Notifications.create()
              .title("提示")
              .text("注册完成，共注册成功：" + successRum + "个，注册失败：" + errorRum + "个!")
              .hideAfter(Duration.seconds(3))
              .position(Pos.TOP_RIGHT)
              .onAction(event1 -> {
              })
              .showInformation();
          loadData(pagination.getCurrentPageIndex());
        }
        closeDialogAll();
      }
    });


    HBox buttonBox = new HBox();
    buttonBox.setAlignment(Pos.CENTER);
    buttonBox.setStyle("-fx-padding: 10 10 10 50px;");
    // Invisible but still laid out, so it acts as a spacer between the two buttons.
    Label hiddenLabel = new Label("1232133");
    hiddenLabel.setVisible(false);

    buttonBox.getChildren().addAll(button, hiddenLabel, buttonClose);
    vBox.getChildren().addAll(label, labelSucc, hBox, buttonBox);


    showDialog.setTop(vBox);
    KoalaApplication.showModalMessage(showDialog);

  }

  /**
   * Triggers a reload of page 0 on Enter. Any key other than digits, Delete, Backspace and Enter
   * shows a warning, but the key event is not consumed.
   */
  @FXML
  public void onKeyPressed(KeyEvent event) {
    KeyCode code = event.getCode();
    if (code.isDigitKey() || code == KeyCode.DELETE || code == KeyCode.BACK_SPACE || code
        == KeyCode.ENTER) {
      if (code == KeyCode.ENTER) {
        loadData(0);
      }
    } else {
      Dialogs.create()
          .styleClass("cross-platform").masthead(null).title("警告").message("请输入数字")
          .showWarning();
    }

  }

  /**
   * Clears the table and resolves the page size. It then fetches the page through an FxTask whose
   * call() reads the query controls into filters. finished refills students and reattaches it to
   * the table.
   */
  public void loadData(int pageIndex) {
    checkAll.setSelected(false);
    studentTable.setItems(FXCollections.observableArrayList());
    // Empty or "0" falls back to 500. Other non-numeric text makes Integer.valueOf throw
    // NumberFormatException.
    if (null == pageSize.getText() || "".equals(pageSize.getText()) || "0".equals(pageSize.getText())) {
      pageSize.setText("500");
    }
    int page = Integer.valueOf(pageSize.getText());
    // PageRequest pages are one-based, so pagination index 0 requests page 1.
    PageRequest pageRequest = new PageRequest(pageIndex + 1, page);
    ExecutorsUtils.getInstance().execute(new FxTask<PageResult<Student>>() {

      @Override
      protected PageResult<Student> call() {
        String studentName = stduentNameQuery.getText().trim();
        if (studentName.length() > 0) {
          pageRequest.addFilter("studentName", studentName, "contains");
        }
        String guard = guardQuery.getText().trim();
        if (guard.length() > 0) {
          pageRequest.addFilter("guard1", guard, "contains");
        }

        int isAssign = isAssignQuery.getSelectionModel().getSelectedIndex();
        if (isAssign == 0 || isAssign == 1) {
          // Index 0 ("未指派") filters isAssign == false and index 1 filters true; index 2 or no
          // selection (-1) adds no filter.
          pageRequest.addFilter("isAssign", isAssign == 0 ? false : true, "eq");
        }

        int isReport = isReportQuery.getSelectionModel().getSelectedIndex();
        if (isReport == 0 || isReport == 1) {
          pageRequest.addFilter("isReport", isReport == 0 ? false : true, "eq");
        }


        // Always restricted to YXZX-source students of the school currently launched, whatever the
        // query fields hold.
        pageRequest.addFilter("source", StudentSourseEum.YXZX.getKey(), "eq");
        pageRequest.addFilter("school.schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(),
            "eq");

        return httpService.pageStudentArchives(pageRequest, false);
      }

      @Override
      protected void finished(PageResult<Student> studentPageResult) {
        pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()),
            studentPageResult.getTotalElements());
        // setAll keeps the same list instance, so the cell factories that search students see the
        // new page.
        students.setAll(studentPageResult.getContent());
        studentTable.setItems(students);

      }
    });
  }


  /**
   * Opens the edit dialog for the selected row and reloads the current page after it is confirmed;
   * it warns when no row is selected.
   */
  @FXML
  public void handleEditBtnAction(ActionEvent action) throws IOException {

    Student student = studentTable.getSelectionModel().getSelectedItem();
    if (student != null) {
      EditStudentArchivesController.showDialog(student, new DialogActionHandler<Student>() {
        @Override
        public void okCallback(Student s) {
          loadData(pagination.getCurrentPageIndex());
        }
      });
    } else {
      Dialogs.create()
          .styleClass("cross-platform").masthead(null)
          .title("提示")
          .message("请选择需要修改的行数据!")
          .showWarning();
    }

  }


  /**
   * Applies the header checkbox to every row, then unchecks any student whose account is non-null,
   * so they are left out of batch registration.
   */
  @FXML
  public void handleCheckAllAction(ActionEvent event) {

    boolean checked = ((CheckBox) event.getTarget()).isSelected();

    for (Student s : students) {
      s.setChecked(checked);
      if (null != s.getKoclaAccount()) {
        s.setChecked(false);
      }
    }

  }

  /**
   * A single primary click toggles a student's check only while its account is null. A double
   * click opens the read-only view. Because the first click of a double click also arrives with
   * count 1, a double click toggles the check too.
   */
  @FXML
  public void handleMouseAction(MouseEvent event) {
    Student student = studentTable.getSelectionModel().getSelectedItem();
    if ((event.getButton() == MouseButton.PRIMARY) && (null != student)) {
      switch (event.getClickCount()) {
        case 1:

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

  /**
   * When the index is not 0, setting it fires the pagination listener, which loads page 0. When it
   * is already 0, no change event fires, so the page is loaded directly.
   */
  @FXML
  public void handleQueryButtonAction(ActionEvent event) {
    if (pagination.getCurrentPageIndex() != 0) {
      pagination.setCurrentPageIndex(0);
    } else {
      loadData(0);
    }
  }

  /**
   * The Enter-key version of handleQueryButtonAction, with the same page-0 logic.
   */
  @FXML
  public void handleQueryKeyAction(KeyEvent event) {
    if (event.getCode() == KeyCode.ENTER) {
      if (pagination.getCurrentPageIndex() != 0) {
        pagination.setCurrentPageIndex(0);
      } else {
        loadData(0);
      }
    }
  }

  /**
   * Runnable handed to a new Thread by the start button, so startCreateAccount's network calls run
   * off the FX thread.
   */
  class CreateThread implements Runnable {
    public void run() {
      startCreateAccount();
    }
  }

}
