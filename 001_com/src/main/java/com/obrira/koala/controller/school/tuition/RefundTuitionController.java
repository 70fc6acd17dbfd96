/*
 * Drives a modal refund dialog for one student in one teaching class. A static showDialog loads
 * the FXML, then either setTuition or setRefundInfo fills the header labels and calls loadData,
 * which fetches the student's curriculum rows into the table and sums their hours. The same setter
 * starts background requests whose finished callbacks compute the refundable amount as the amount
 * paid minus the income of attended lessons. The save handler checks the entered fee, asks for
 * confirmation, builds a negative Tuition record from the form and the logged-in user, and posts
 * it. On success it calls the dialog handler with type and closes. The student, teachClass and
 * label values filled by the setters are shared state that the fee listener and the save handler
 * read later.
 */
package com.obrira.koala.controller.school.tuition;

import com.obrira.core.util.NumberFormatUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentCurriculum;
import com.obrira.koala.entity.StudentWallet;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.StudentWalletUtil;
import com.obrira.koala.vo.ConsumeType;
import com.obrira.koala.vo.TuitionCurriculumVo;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

public class RefundTuitionController extends DialogController
    implements Initializable {
    private ValidationSupport validationSupport = new ValidationSupport();

    @FXML
    private Label               studentName;
    @FXML
    private Label               studentClass;
    @FXML
    private TableColumn         checkBoxColumn;
    @FXML
    private Label               remainHour;
    @FXML
    private Label               bugHour;
    @FXML
    private Label               refundHour;
    @FXML
    private Label               realCharge;
    @FXML
    private Label               consumeHour;
    @FXML
    private Label               refundMoney;
    @FXML
    private Label               unitPrice;
    @FXML
    private Label               courseName;
    @FXML
    private DoubleSpinner       fee;
    @FXML
    private TextField           realRefundMoney;
    @FXML
    private TextArea            remark;
    @FXML
    private Label               refundMoneyText;
    @FXML
    private Label               overdraftUsable;
    @FXML
    private Label               feeText;
    @FXML
    private TableView<TuitionCurriculumVo> tuitionTable;
    /**
     * Set by setTuition or setRefundInfo. setTuition later swaps it for the copy fetched by
     * student code, and the save handler posts whichever is current at that moment.
     */
    private Student student;
    private Tuition    tui;
    private TeachClass teachClass;
    private StudentClass studentClassParam;
    /**
     * Passed back to okCallback after a successful save. Only the StudentClass variant of
     * showDialog sets it, so it is null when the dialog is opened with a Tuition.
     */
    private String type;
    @FXML
    private Button saveBtn;
    /**
     * Backing list for tuitionTable. loadData replaces its contents with setAll, so the table
     * stays bound to the same list instance across reloads.
     */
    private ObservableList<TuitionCurriculumVo> curriculums = FXCollections.observableArrayList();

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        remark.setWrapText(true);

        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        // Runs on each fee change and compares the new value with the refundable amount in
        // refundMoney. With refundMoney at 950, a fee of 1000 shows the shortage note and a fee of
        // 900 clears it.
        fee.valueProperty()
            .addListener(new ChangeListener<Double>() {
                @Override
                public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                    // Needs refundMoney to hold a parseable number already. That label is filled
                    // only after the attendance request started by a setter finishes.
                    double balanceDouble = Double.parseDouble(refundMoney.getText());
                    if (newValue > balanceDouble) {
                        refundMoneyText.setText("可用金额不足");
                    } else {
                        refundMoneyText.setText("");
                    }
                    // Copies balance and overdraft into a fresh wallet, so addMoneyFor is handed
                    // the copy rather than the student's own wallet.
                    StudentWallet tmp = new StudentWallet();
                    StudentWallet wallet = student.getStudentWallet();
                    tmp.setBalance(wallet.getBalance());
                    tmp.setOverdraft(wallet.getOverdraft());

                    StudentWalletUtil.addMoneyFor(tmp, newValue);
                }
            });

        if (null != studentClassParam) {
            loadData();
        }

    }

    /**
     * Fetches the curriculum rows for the current student and class in the background, shows them
     * in the table and writes their summed hours into refundHour. Requires student and teachClass
     * to be set, so both setters assign them before calling this.
     */
    private void loadData() {
        // 设置请求参数
        Map<String, Object> params = new HashMap<>();
        params.put("studentId", student.getStudentId());
        params.put("classId", teachClass.getClassId());
        ExecutorsUtils.getInstance()
            .execute(new FxTask<List<TuitionCurriculumVo>>() {

                @Override
                protected List<TuitionCurriculumVo> call() {
                    List<TuitionCurriculumVo> tuitionCurriculumList = httpService.getTuitionCurriculum(params);
                    return tuitionCurriculumList;
                }

                @Override
                // 刷新列表信息
                protected void finished(List<TuitionCurriculumVo> tuitionCurriculumList) {
                    // Sums hourNum over every returned row, checked or not. Rows of 2, 3 and 1
                    // hours give 6.
                    int tuitionHour = 0;
                    curriculums.setAll(tuitionCurriculumList);
                    tuitionTable.setItems(curriculums);

                    for (TuitionCurriculumVo bean : tuitionCurriculumList) {
                        tuitionHour = tuitionHour + bean.getHourNum();
                    }
                    refundHour.setText(String.valueOf(tuitionHour));
                }
            });

        // Makes the checkbox column editable per row. It is set again on every loadData call.
        checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));
    }

    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        // Stops silently when the validation support reports invalid input.
        if (validationSupport.isInvalid()) {
            return;
        }

        // Zero is accepted; only negative fees are rejected.
        if (fee.getValue() < 0) {
            Dialogs.create()
                .styleClass("cross-platform")
                .masthead(null)
                .title("提示")
                .message("退费金额必须大于等于0！")
                .showWarning();

            return;
        }

        Action act = new DialogAction("确定");
        Action action = Dialogs.create()
            .styleClass("cross-platform")
            .masthead(null)
            .title("提示")
            .message("确定给 " + student.getStudentName() + " 退费" + fee.getValue() + "元" + "？")
            .actions(act, new DialogAction("取消"))
            .showConfirm();
        // Only the confirm action continues. Cancel or closing the dialog returns without saving.
        if (action.equals(act)) {
        } else {
            return;
        }

        Tuition tuition = new Tuition();
        tuition.setStudent(student);
        tuition.setTeachClass(teachClass);
        tuition.setRemark(remark.getText());
        // Fee and receivable fee are both stored negated, so a refund of 150 is posted as -150.
        tuition.setFee(-fee.getValue());
        tuition.setConsumeType(ConsumeType.RERURN);
        // refundHour must already hold an integer written by loadData, or Integer.parseInt throws.
        tuition.setTuitionHour(Integer.parseInt(refundHour.getText()));
        // Records the logged-in user, by id and real name, as the one entering the refund.
        tuition.setInputId(SchoolLauncher.getInstance()
            .getUser()
            .getUserId());
        tuition.setInputName(SchoolLauncher.getInstance()
            .getUser()
            .getRealName());
        tuition.setReceivableFee(-fee.getValue());

        // Posts the record off the UI thread, with saveBtn handed to the task.
        ExecutorsUtils.getInstance()
            .execute(new FxTask<ExecuteResult<Tuition>>(saveBtn) {

                @Override
                protected ExecuteResult<Tuition> call() {
                    super.call();
                    ExecuteResult<Tuition> result = RestFactory.getInstance()
                        .getHttpService()
                        .addTuition(tuition);
                    return result;
                }

                @Override
                protected void finished(ExecuteResult<Tuition> classroomExecuteResult) {
                    // The result code is always shown. Only SUCCESS triggers the callback and
                    // closes the dialog, so after a failure the dialog stays open for another try.
                    showMessage(classroomExecuteResult.getResultCode());
                    if (classroomExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                        dialogActionHandler.okCallback(type);
                        closeDialog();
                    }
                }
            });
    }

    @FXML
    public void handleMouseAction(MouseEvent event) {
        if (event.getButton() == MouseButton.SECONDARY) {
        }
    }

    @FXML
    public void handleCheckAllAction(ActionEvent event) {
        // Each row is first set to the opposite of the header box and then flipped back. Provided
        // getChecked returns the value just set, every row ends up matching the header box, so
        // ticking it checks all rows and clearing it clears them.
        boolean checked = ((CheckBox) event.getTarget()).isSelected();
        for (TuitionCurriculumVo s : curriculums) {
            s.setChecked(!checked);

            if (!s.getChecked()) {
                s.setChecked(true);
            } else {
                s.setChecked(false);
            }
        }
    }

    /**
     * Entry point when the dialog is opened with a Tuition. It takes the student and class from
     * the Tuition, loads the curriculum table and fills the labels. It then refetches the student
     * by code, so the class-specific figures come from the fetched copy.
     */
    public void setTuition(Tuition tuition) {
        this.tui = tuition;
        this.student = tuition.getStudent();
        this.teachClass = tuition.getTeachClass();
        loadData();
        this.studentName.setText(tuition.getStudent()
            .getStudentName());
        this.courseName.setText(tuition.getTeachClass()
            .getCourse()
            .getCourseName());
        this.studentClass.setText(tuition.getTeachClass()
            .getClassName());

        // First step of a chain. This request must finish before bugHour, realCharge and the
        // attendance request can use the fetched student.
        ExecutorsUtils.getInstance()
            .execute(new FxTask<Student> () {

                @Override
                protected Student call() {
                    Student student = httpService.getStudenByStudentCode(tuition.getStudent()
                        .getStudentCode());
                    return student;
                }

                @Override
                protected void finished(Student student) {

                    // A null student leaves bugHour, realCharge and refundMoney unchanged, and no
                    // attendance request is started.
                    if (student != null) {
                        // Replaces the shared student, so the save handler posts the fetched copy.
                        RefundTuitionController.this.student = student;

                        //找到对应的 班级
                        RefundTuitionController.this.bugHour.setText(RefundTuitionController.this.student.getStudentClasses()
                            .stream()
                            .filter(p -> p.getTeachClass()
                                .getClassId() == tuition.getTeachClass()
                                .getClassId())
                            .findFirst()
                            .get()
                            .getBugHour() + "");

                        // Each of the three lookups picks the first student class whose class id
                        // matches the tuition's class. If none matches, get() throws
                        // NoSuchElementException and the rest of this callback is skipped.
                        RefundTuitionController.this.realCharge.setText(RefundTuitionController.this.student.getStudentClasses()
                            .stream()
                            .filter(p -> p.getTeachClass()
                                .getClassId() == tuition.getTeachClass()
                                .getClassId())
                            .findFirst()
                            .get()
                            .getPaid() + "");

                        // Requests only lessons with attendance value 1 for this student and
                        // class. It is started here so that it runs after the refetch has
                        // finished.
                        ExecutorsUtils.getInstance()
                            .execute(new FxTask<List<StudentCurriculum>>() {

                                @Override
                                protected List<StudentCurriculum> call() {
                                    List<StudentCurriculum> studentCurriculumList = httpService.getStudentCurriculumByStudentIdAndTeachClassAndAttendence(tuition.getStudent()
                                        .getStudentId(),
                                        tuition.getTeachClass()
                                            .getClassId(),
                                        1);
                                    return studentCurriculumList;
                                }

                                @Override
                                protected void finished(List<StudentCurriculum> studentCurriculumList) {
                                    if (studentCurriculumList != null) {
                                        // Refund equals the amount paid minus the summed income of
                                        // those lessons. Paid 1200 with lessons of 100 and 150
                                        // gives 950, formatted by FORMAT_TWOPOINT. A null list
                                        // leaves refundMoney unchanged.
                                        double consumeMoney = 0;
                                        for (StudentCurriculum curriculum : studentCurriculumList) {
                                            consumeMoney = consumeMoney + curriculum.getIncome();
                                        }

                                        //已付金额 - 消耗的费用

                                        //退费金额
                                        RefundTuitionController.this.refundMoney.setText(NumberFormatUtils.FORMAT_TWOPOINT.format(RefundTuitionController.this.student.getStudentClasses()
                                            .stream()
                                            .filter(p -> p.getTeachClass()
                                                .getClassId() == tuition.getTeachClass()
                                                .getClassId())
                                            .findFirst()
                                            .get()
                                            .getPaid() - consumeMoney));
                                    }

                                }
                            });

                    }

                }
            });

        //课程单价
        this.unitPrice.setText(tuition.getTeachClass()
            .getCourse()
            .getUnitPrice() + "");

    }

    /**
     * Entry point when the dialog is opened with a StudentClass. It uses that object's student and
     * class directly, without refetching, so bugHour and realCharge are not filled on this path.
     */
    public void setRefundInfo(StudentClass studentClassParam) {
        this.studentClassParam = studentClassParam;
        this.teachClass = studentClassParam.getTeachClass();
        this.student = studentClassParam.getStudent();
        loadData();
        this.studentName.setText(student.getStudentName());
        this.courseName.setText(teachClass.getCourse()
            .getCourseName());
        this.studentClass.setText(teachClass.getClassName());

        // Computes the refund from attendance the same way as setTuition, but matches on the class
        // id from the StudentClass. The student's own class list must contain that class, or get()
        // throws.
        ExecutorsUtils.getInstance()
            .execute(new FxTask<List<StudentCurriculum>>() {

                @Override
                protected List<StudentCurriculum> call() {
                    List<StudentCurriculum> studentCurriculumList = httpService.getStudentCurriculumByStudentIdAndTeachClassAndAttendence(student.getStudentId(),
                        teachClass.getClassId(),
                        1);
                    return studentCurriculumList;
                }

                @Override
                protected void finished(List<StudentCurriculum> studentCurriculumList) {
                    if (studentCurriculumList != null) {
                        double consumeMoney = 0;
                        for (StudentCurriculum curriculum : studentCurriculumList) {
                            consumeMoney = consumeMoney + curriculum.getIncome();
                        }

                        //已付金额 - 消耗的费用

                        //退费金额
                        RefundTuitionController.this.refundMoney.setText(NumberFormatUtils.FORMAT_TWOPOINT.format(student.getStudentClasses()
                            .stream()
                            .filter(p -> p.getTeachClass()
                                .getClassId() == teachClass.getClassId())
                            .findFirst()
                            .get()
                            .getPaid() - consumeMoney));
                    }

                }
            });

    }

    /**
     * Used with an existing Tuition; load failures propagate to the caller as IOException. With a
     * null tuition the form stays unfilled, and type is never set on this path.
     */
    public static void showDialog(DialogActionHandler actionHandler, Tuition tuition)
        throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(RefundTuitionController.class.getResource("RefundTuition.fxml"));
        BorderPane vBox = (BorderPane) fxmlLoader.load();
        // The controller is created during load, so initialize has already run before the setters
        // below are called.
        RefundTuitionController controller = (RefundTuitionController) fxmlLoader.getController();

        if (tuition != null) {
            controller.setTuition(tuition);
        }

        controller.setDialogActionHandler(actionHandler);

        // The handler is set before the dialog is shown, so the save callback can reach it.
        KoalaApplication.showModalMessage(vBox);
    }

    /**
     * Variant that takes a StudentClass plus a type string for the callback. Any exception while
     * loading, filling or showing is printed and swallowed.
     */
    public static void showDialog(StudentClass studentClass, String type,
                                  DialogActionHandler actionHandler) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(RefundTuitionController.class.getResource("RefundTuition.fxml"));
            BorderPane vBox = (BorderPane) fxmlLoader.load();
            RefundTuitionController controller = (RefundTuitionController) fxmlLoader.getController();

            if (null != studentClass) {
                controller.setRefundInfo(studentClass);
            }

            // type is set even when studentClass is null.
            controller.setType(type);
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
