/*
 * Runs a modal dialog that moves one of a student's lessons to another lesson of the same class.
 * Once setStudent supplies the StudentClass and StudentCourse, reloadStudentCourses fetches the
 * class's lessons between the two date pickers. It drops the lessons the student already has
 * records for, applies the audit-state filter and fills curcTable through curriculumsList.
 * Checking rows enables the submit button. handleArrangeAction then requires exactly one checked
 * row with the same class time as the lesson being moved and sends the old and new ids through
 * transferCourse. On success the registered DialogActionHandler gets true and the dialog closes.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.IntegerSpinner;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentCurriculum;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.util.Constant;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.CurriculumVo;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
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
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;

/**
 * Holds the lesson being moved in studentCourse; both the query and the transfer request read it,
 * so nothing loads until setStudent has run.
 */
public class StudentCourseTransferController extends DialogController implements Initializable {

    private ValidationSupport validationSupport = new ValidationSupport();

    @FXML
    private Label dialogTitle;

    @FXML
    private TableView<CurriculumVo> curcTable;

    @FXML
    private TableColumn checkBoxColumn;

    @FXML
    private CheckBox checkAll;

    @FXML
    private TableColumn operateColumn;
    @FXML
    private Button submitBtn;

    @FXML
    private ComboBox<TeachClass> teachClass;

    @FXML
    private ComboBox<String> curriculumState;

    @FXML
    private IntegerSpinner selectedCount;

    @FXML
    private Label unitPrice;

    @FXML
    private DoubleSpinner factPrice;

    @FXML
    private Label dueMoney;

    @FXML
    private DatePicker startDate;

    @FXML
    private DatePicker endDate;

    @FXML
    private TableColumn tName;

    /**
     * Backing list of curcTable; each reload clears it and refills it with the filtered lessons,
     * and the submit logic reads the checked flags from it.
     */
    private ObservableList<CurriculumVo> curriculumsList = FXCollections.observableArrayList();

    /**
     * Rows that were checked the last time the arrange action ran; the transfer goes ahead only
     * when this holds exactly one entry.
     */
    private List<CurriculumVo> checkCourses;

    private ClassView classView;
    private Student student;
    private StudentClass studentClass;

    /**
     * The student lesson to be moved; while it is null, reloadStudentCourses returns without
     * querying.
     */
    private StudentCourse studentCourse;
    private TeachClass teachClassSelect;

    private double remMoney;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The default range is the month up to today: if today is the 15th of a month, the range
        // starts on the 15th of the previous month.
        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        startDate.setValue(localDate.plusMonths(-1));

        // The first entry means no filter; the others are compared with each lesson's audit state
        // text when the list is rebuilt.
        this.curriculumState.getItems().addAll("全部","未消耗","待审核","已消耗","审核不通过");

        // Users with the teacher role can browse the lessons but get no submit button.
        if(Constant.APP_ROLE_TEACHER.equals(SchoolLauncher.getRole().getRoleCode())){
            submitBtn.setVisible(false);
        }
        curcTable.setItems(curriculumsList);
        

        // Submit stays disabled until the checked-row listener sees a positive total of class
        // time.
        submitBtn.setDisable(true);

        checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));


        // studentCourse is still null here, so this call returns at once; the first real load
        // comes from setStudent.
        reloadStudentCourses();


        // Shows each name cell as a centered label whose tooltip repeats the full text, wrapped at
        // 400 pixels, so text clipped by the column can still be read.
        tName.setCellFactory(new Callback<TableColumn<ChargeRecord, String>, TableCell<ChargeRecord, String>>() {

            @Override
            public TableCell<ChargeRecord, String> call(TableColumn<ChargeRecord, String> param) {
                TableCell<ChargeRecord,String> tableCell = new TableCell<ChargeRecord,String>(){

                    protected void updateItem(String remarkText, boolean empty) {
                        super.updateItem(remarkText, empty);
                        // Text and graphic are both cleared for empty or null cells, so a reused
                        // cell shows nothing from its previous row.
                        if(empty || remarkText==null){
                            setText(null);
                            setGraphic(null);
                        }else{
                            Label textField = new Label(remarkText);
                            Tooltip tooltip = new Tooltip();
                            tooltip.setText(remarkText);                          
                            tooltip.setWrapText(true);
                            tooltip.setMaxWidth(400);                            
                            tooltip.setStyle("-fx-background-color:#0984df;-fx-font-size:12px");
                            textField.setTooltip(tooltip);
                            textField.setAlignment(Pos.CENTER);
                            textField.setTextAlignment(TextAlignment.CENTER);
                            textField.setPrefWidth(300);
                            setGraphic(textField);
                        }
                    }
                };
                return tableCell;
            }
        });

    }

    private void reloadStudentCourses() {
        // Copied to a final local so the query uses the lesson that was set when the load started.
        final StudentCourse course = studentCourse;
        if (null == course) {
            return;
        }

        // call() performs the query and finished() receives its result to rebuild the table rows.
        ExecutorsUtils.getInstance().execute(new FxTask<List<CurriculumVo>>() {

            @Override
            protected List<CurriculumVo> call() {
                // The date strings come from the pickers' current values each time the query runs,
                // or from the default range when a picker has been cleared.
                String start = CalendarUtils.DATE_FORMATTER.format(startDate.getValue() != null ? startDate.getValue() : LocalDate.now().plusMonths(-1));
                String end = CalendarUtils.DATE_FORMATTER.format(endDate.getValue() != null ? endDate.getValue() : LocalDate.now());
                // Returns every lesson of the class in the range; the student's own lessons are
                // removed later, in finished().
                return httpService.getMonthCourseViewsByClassIdForAll(course.getClassId(), start, end);
            }

            @Override
            protected void finished(List<CurriculumVo> curriculums) {
                // Stays empty when no lesson is set, so no lesson is removed.
                List<StudentCurriculum> studentCurriculumList = new ArrayList<>();
                // The student's lessons in the class of the lesson being moved, to be excluded.
                if (null != studentCourse){
                    studentCurriculumList = httpService.findStudentCurriculumByStudentIdAndClassId(studentCourse.getStudentId(),
                    studentCourse.getClassId());
                }

                if (null != curriculums && curriculums.size() > 0) {
                    // Rows are numbered 1, 2, 3 in server order before the removal below, so
                    // removed lessons leave gaps in the numbering shown.
                    int rowNum = 0;
                    for(CurriculumVo bean:curriculums) {
                        rowNum  = rowNum + 1;
                        bean.setRowNum(rowNum);
                        // On every check change this listener sums the class time of all checked
                        // rows in curriculumsList: zero disables submit and any positive sum
                        // enables it. For example, checking one 2-hour row gives 2 and enables
                        // submit, and unchecking it gives 0 and disables submit again.
                        bean.checkedProperty().addListener(new ChangeListener<Boolean>() {
                            @Override
                            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                                int count = 0;
                                int allCount = 0;
                                for(CurriculumVo c:curriculumsList) {
                                    if (c.getChecked()) {
                                        count = count + c.getClassTime();
                                    }
                                    allCount = allCount + c.getClassTime();
                                }
                                if (count == 0) {
                                    submitBtn.setDisable(true);
                                } else {
                                    submitBtn.setDisable(false);
                                }
                            }
                        });
                    }
                }
                // The table is emptied before filtering, so each reload replaces the rows instead
                // of appending to them; if the query returned null, the table stays empty.
                curriculumsList.clear();

                if (null != curriculums) {
                    // Records are deduplicated by mccId, keeping the first of each, but only when
                    // the first record carries an mccId; otherwise the list is used as it is.
                    Set<String> mccIds = new HashSet<String>();
                    List<StudentCurriculum> studentCurriculums = new ArrayList<>();
                    if(studentCurriculumList != null && studentCurriculumList.size() > 0){
                        if (studentCurriculumList.get(0).getMccId() != null){
                             for (StudentCurriculum sc: studentCurriculumList){
                                if (!mccIds.contains(sc.getMccId())) {
                                    studentCurriculums.add(sc);
                                    mccIds.add(sc.getMccId());
                                }
                            }
                        } else {
                            studentCurriculums = studentCurriculumList;
                        }
                    }
                    // 去掉学生已有排课记录的课次
                    for (int i=0; i< curriculums.size(); i++ ){
                        // Each lesson is compared with every record. On a match the lesson is
                        // removed and i is stepped back, so the lesson that shifted into index i
                        // is not skipped. Example: with lessons A, B, C and a record for B, B is
                        // removed at i=1, i goes back to 0, and the increment then reaches C at
                        // index 1.
                        if (studentCurriculums!= null && studentCurriculums.size() > 0) { // 排课记录里面是否有这个记录        
                            for (StudentCurriculum sc : studentCurriculums){
                                // The id to compare is chosen from the first record: its mccId
                                // against the lesson id, or else the record's curriculum curcId
                                // turned into a string.
                                if (studentCurriculums.get(0).getMccId() != null){
                                    if (null != curriculums && curriculums.size() > 0){
                                        if (sc.getMccId().equals(curriculums.get(i).getId())) {
                                            // remove 当前对象
                                            curriculums.remove(curriculums.get(i));
                                            i--;
                                            break;
                                        }
                                    }
                                } else {
                                    if (String.valueOf(sc.getCurriculum().getCurcId()).equals(curriculums.get(i).getId())) {
                                        // remove 当前对象
                                        curriculums.remove(curriculums.get(i));
                                        i--;
                                        break;
                                    }                            
                                }                           
                            }
                        }
                    }          
                    // A null value or the first option keeps all remaining lessons; any other
                    // option keeps only the lessons whose audit state equals it exactly.
                    if(curriculumState.getValue() != null && !curriculumState.getValue().equals("全部")){
                        for(CurriculumVo cv : curriculums){
                            if(cv.getAuditState().equals(curriculumState.getValue())){
                                curriculumsList.add(cv);
                            }
                        }
                    }else{
                        curriculumsList.addAll(curriculums);
                    }
                }
            }
        });
    }

    /**
     * Titles the dialog with the class name; the showDialog(ClassView) overload uses this.
     */
    private void setClassView(ClassView classView) {
        this.classView = classView;
        dialogTitle.setText(classView.getClassName());        
    }

    public static void showDialog(ClassView classView) {
        try {
            // Only the class view is passed to this controller, so studentCourse remains null and
            // reloadStudentCourses loads nothing.
            FXMLLoader fxmlLoader = new FXMLLoader(StudentCourseTransferController.class.getResource("StudentCourseArrange.fxml"));
            BorderPane vBox = fxmlLoader.load();

            StudentCourseTransferController controller = fxmlLoader.getController();
            controller.setClassView(classView);

            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        // Reruns the query with the current date range and state filter; it does nothing until a
        // lesson has been set.
        reloadStudentCourses();
    }

    public void setStudent(StudentClass studentClass, StudentCourse studentCourse) {
        this.studentClass = studentClass;
        this.studentCourse = studentCourse;
        // Appends the student's name in full-width brackets to the existing title, then loads
        // lessons now that studentCourse is known.
        dialogTitle.setText(dialogTitle.getText()+"（" + studentCourse.getStudentName() + "）");
        reloadStudentCourses();

    }

    public void handleArrangeAction(ActionEvent actionEvent) {
        // Collects the checked rows; zero or several of them fall through to the select-one-row
        // warning.
        checkCourses = curriculumsList.stream().filter(f -> f.getChecked()).collect(Collectors.toList());
        if (null != checkCourses && checkCourses.size() == 1) {
            String newId = null;
            String oldId = null;
            int classTime = 0;
            int courseType = 0;
            // Takes the id and class time from the checked row.
            for (CurriculumVo curriculumVo : curriculumsList) {
                if (curriculumVo.getChecked()){
                    newId = curriculumVo.getId();
                    classTime = curriculumVo.getClassTime();
                }
            }
            // The new lesson must have the same class time as the one being moved, so moving a
            // 2-hour lesson to a 3-hour one is refused; select-all is reset on each refusal.
            if (studentCourse.getClassTime() != classTime) {
                Dialogs.create().styleClass("cross-platform").masthead(null)
                    .title("提示").message("调课课时数必须相同!").showWarning(); 
                this.checkAll.setSelected(false);
                return;
            }
            
            // A lesson without an mccId is identified by its sccId as a string, with courseType 0;
            // a lesson with an mccId uses that id, with courseType 1.
            if (studentCourse.getMccId() == null) {
                oldId = studentCourse.getSccId() + "";
            } else {
                courseType = 1;
                oldId = studentCourse.getMccId();
            }
            
            Map<String, Object> params = new HashMap<>();
            params.put("oldId", oldId);
            params.put("newId", newId);
            params.put("courseType", courseType);
            params.put("studentId", studentCourse.getStudentId());
            params.put("classId", studentCourse.getClassId());               
            params.put("userId", SchoolLauncher.getInstance().getUser().getUserId());
            // Submit is disabled before the request so a second click cannot send the same
            // transfer again; it is re-enabled only on failure.
            this.submitBtn.setDisable(true);
            transferCourse(params);

        } else {
            Dialogs.create().styleClass("cross-platform").masthead(null)
                .title("提示").message("请选择一行操作!").showWarning();            
            this.checkAll.setSelected(false);
        }

    }


    /**
     * Posts the transfer through httpService.addBuKeCurriculums; any non-null result counts as
     * success, whatever its value.
     */
    private void transferCourse(Map<String, Object> params) {
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Boolean>>(submitBtn) {

            @Override
            protected ExecuteResult<Boolean> call() {
                super.call();
                return httpService.addBuKeCurriculums(params);
            }

            @Override
            protected void finished(ExecuteResult<Boolean> executeResult) {
                if (executeResult.getResult() != null) {
                    showMessage(executeResult.getResultCode());
                    // The handler supplied through showDialog is told of the success first, and
                    // only then does the dialog close.
                    StudentCourseTransferController.this.dialogActionHandler.okCallback(true);
                    StudentCourseTransferController.this.closeDialog();
                } else {
                    Dialogs.create().styleClass("cross-platform").masthead(null)
                        .title("提示").message("调课操作失败，排课计划有冲突或课次未审核通过").showError();
                    // Re-enables submit so another lesson can be picked and the transfer retried.
                    submitBtn.setDisable(false);
                }
            }
        });

    }

    @Override
    protected void closeDialogAll() {
        KoalaApplication.hideModalMessageAll();
    }

    /**
     * Opens the transfer dialog; the handler is set before setStudent, so it is in place before
     * any transfer can finish.
     */
    public static void showDialog(StudentCourse studentCourse, StudentClass studentClass, String type, DialogActionHandler<Boolean> dialogActionHandler) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(StudentCourseTransferController.class.getResource("StudentCourseTransfer.fxml"));
            BorderPane vBox = fxmlLoader.load();

            StudentCourseTransferController controller = fxmlLoader.getController();
            controller.setDialogActionHandler(dialogActionHandler);
            controller.setStudent(studentClass, studentCourse);

            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the given report from the purchase controls and the chosen class and returns the same
     * object; hour type 0, consume type 2 and enabled 0 are fixed values. The dueMoney label text
     * is parsed as a number, so non-numeric text throws NumberFormatException.
     */
    private StudentReport getStudentReportInfo(StudentReport studentReport, TeachClass tc) {
        int bugHourValue = selectedCount.getValue();
        double factPriceValue = factPrice.getValue();
        double dueMoneyValue = Double.parseDouble(dueMoney.getText());
        studentReport.setStudentId(student.getStudentId());
        studentReport.setClassId(tc.getClassId());
        // The report date is today at the start of the day as a Date, while createDate below takes
        // the current instant.
        studentReport.setReportDate(CalendarUtils.localDateToDate(LocalDate.now()));
        //缴费单价
        studentReport.setHourPrice(factPriceValue);
        //购买课时数
        studentReport.setBugHour(bugHourValue);
        studentReport.setHourType(0);
        studentReport.setConsumeType(2);
        studentReport.setDeductMethod(tc.getDeductMethod());
        //缴费金额
        studentReport.setReceiptsFee(dueMoneyValue);
        studentReport.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
        studentReport.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
        studentReport.setCreateDate(new Date());
        studentReport.setEnabled(0);
        return studentReport;
    }


    /**
     * Passes only when the ValidationSupport reports no invalid control and the report form check
     * also succeeds.
     */
    private boolean validateForm(TeachClass teachClass) {
        if (!validationSupport.isInvalid() && validationStudentReportForm(teachClass)) {
            return true;
        }
        return false;
    }

    private boolean validationStudentReportForm(TeachClass teachClass) {
        double utPrice = factPrice.getValue();
        return true;
    }

}
