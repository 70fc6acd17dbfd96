/*
 * Runs a modal dialog for recording one exam result of a student. showDialog loads the FXML, so
 * initialize has already filled the type choices and registered validators, and then calls
 * setStudent. setStudent reloads the student by id through an FxTask and sets the heading when the
 * reload returns. handleSaveButtonAction validates the inputs, builds a StudentResult tied to the
 * student by id alone and passes it to saveStudentResult. On success with a handler present,
 * saveStudentResult's finished step notifies the handler and closes the dialog.
 */
package com.obrira.koala.controller.school.recruit;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentResult;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AddStudentResultController extends DialogController implements Initializable {
    /**
     * Holds one empty-value validator each for result, resultName, examDate and resultType. remark
     * and course have none.
     */
    private ValidationSupport validationSupport = new ValidationSupport();
    private Student student;


    @FXML
    ComboBox<String> resultType;
    @FXML
    private Label studentName;

    @FXML
    DatePicker examDate;
    @FXML
    ComboBox<Course> course;
    @FXML
    TextArea remark;
    @FXML
    TextField result;
    @FXML
    TextField resultName;

    /**
     * Stored only through setOrderId, which the three-argument showDialog calls.
     */
    private int orderId;

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // These two enum content strings are the only choices. handleSaveButtonAction maps the
        // chosen one back to a numeric type.
        resultType.getItems().addAll(StudentResult.StudentResultEnum.IN_SCHOOL_RESULT.content
                , StudentResult.StudentResultEnum.IN_COCLA_RESULT.content);
        validationSupport.registerValidator(result, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(resultName, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(examDate, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(resultType, Validator.createEmptyValidator("必填项"));
        // Applies the decorations at once, so the empty required fields are marked as soon as the
        // dialog opens.
        validationSupport.redecorate();
        remark.setWrapText(true);
    }

    /**
     * The student is reloaded by id. The student field holds the passed student until finished
     * replaces it with the loaded one.
     */
    public void setStudent(Student studentParam) {
        // Keeping the passed object first gives handleSaveButtonAction a student id to read even
        // before the reload finishes.
        student = studentParam;
        ExecutorsUtils.getInstance().execute(new FxTask<Student>() {
            @Override
            protected Student call() {
                //通过 Id 查询 学生
                return httpService.getStudenByStudentId(studentParam.getStudentId());
            }

            @Override
            protected void finished(Student studentReturn) {
                student = studentReturn;
                // The heading is set only here, so it keeps its FXML text until the reload
                // returns.
                studentName.setText("为" + student.getStudentName() + "登记成绩");
            }
        });

    }


    /**
     * Opens without a handler, so a successful save shows its message but leaves the dialog open.
     */
    public static void showDialog(Student student) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(AddStudentResultController.class.getResource("AddStudentResult.fxml"));
            BorderPane vBox = fxmlLoader.load();
            AddStudentResultController controller = fxmlLoader.getController();
            controller.setStudent(student);
            KoalaApplication.showModalMessage(vBox);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Also sets orderId and the handler that a successful save calls before closing.
     */
    public static void showDialog(Student student, int orderId, DialogActionHandler actionHandler) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(AddStudentResultController.class.getResource("AddStudentResult.fxml"));
            BorderPane vBox = fxmlLoader.load();
            AddStudentResultController controller = fxmlLoader.getController();
            controller.setStudent(student);
            controller.setOrderId(orderId);
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The valid path runs three checks in order, each stopping with a warning: the score must
     * parse as a float, the date must not be after today, and the remark may have at most 100
     * characters. When the validators fail, the branch below reports only the first empty field,
     * in the order name, date, type, score.
     */
    @FXML
    public void handleSaveButtonAction(ActionEvent event) throws IOException {
        String resultText = result.getText();
        String resultNameText = resultName.getText();
        String resultTypeText = resultType.getSelectionModel().getSelectedItem();
        //验证数据参数是否有效
        if (!validationSupport.isInvalid()) {
            float resultInfo = 0;
            //验证成绩是否为数字
            try {
                // Float.parseFloat trims whitespace and accepts forms such as "87.5" or "1e2"
                // (100.0). "eighty" lands in the catch.
                resultInfo = Float.parseFloat(resultText);
            } catch (Exception e) {
                e.printStackTrace();
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                        .message("成绩输入格式错误").showWarning();
                return;
            }
            //验证成绩日期是否大于当前日期
            if (examDate.getValue().isAfter(LocalDate.now())) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                        .message("成绩日期必须小于等于当前日期！").showWarning();
                return;
            }
            //验证考试点评是否太长
            if (remark.getText().length() > 100) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("警告")
                        .message("考试点评不能超过100个汉字").showWarning();
                return;
            }

            StudentResult studentResult = new StudentResult();
            studentResult.setResultName(resultNameText);
            //如果是考拉网成绩就设置为成绩类型为2
            if (resultTypeText.indexOf(StudentResult.StudentResultEnum.IN_COCLA_RESULT.content) >= 0) {
                studentResult.setResultType(2);
            } else {
                studentResult.setResultType(1);
            }
            // Only the id is copied, so the request carries a bare student reference rather than
            // the whole loaded record.
            Student tmpStudent = new Student();
            tmpStudent.setStudentId(student.getStudentId());
            studentResult.setStudent(tmpStudent);
            studentResult.setResult(resultInfo);
            studentResult.setExamDate(CalendarUtils.localDateToDate(examDate.getValue()));
            studentResult.setRemark(remark.getText());

            saveStudentResult(studentResult);
            return;
        }
        //分别判断是哪个字段不对
        if (resultNameText.equals("")) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                    .message("成绩名称不能为空").showWarning();
            return;
        }
        if (null == examDate.getValue()) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                    .message("请选择时间信息").showWarning();
            return;
        }
        if (null == resultTypeText) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                    .message("成绩类型不能为空").showWarning();
            return;
        }
        if (resultText.equals("")) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                    .message("请填写成绩信息").showWarning();
            return;
        }
    }


    /**
     * call sends the result through httpService. finished shows the failure or success text for
     * the returned code.
     */
    public void saveStudentResult(StudentResult studentResult) {
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentResult>>() {
            @Override
            protected ExecuteResult<StudentResult> call() {
                // 调用后台
                ExecuteResult<StudentResult> result = httpService.addStudentResult(studentResult);
                return result;
            }

            @Override
            protected void finished(ExecuteResult<StudentResult> studentExecuteResult) {

                showMessage(studentExecuteResult.getResultCode(), "保存学员成绩信息失败", "保存学员信息成功");
                // Any other code leaves the dialog open. On success, the handler receives null
                // rather than the saved result.
                if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                    if (null != dialogActionHandler) {
                        dialogActionHandler.okCallback(null);
                        closeDialog();
                    }

                }

            }

        });

    }
}
