/*
 * Runs a modal dialog where staff pick one of a student's teaching classes, list that class's
 * sessions within a date range, tick sessions and submit them as one enrolment record. Choosing a
 * class sets teachClassSelect and the price fields. reloadStudentCourses then fetches the class's
 * sessions, drops those already arranged for the student, filters by audit state and refills
 * curriculumsList, which backs the table. Per-row checked listeners sum the ticked class times
 * into selectedCount, and two value listeners keep unit price and due amount in step through the
 * shared factValueflag. handleArrangeAction builds a StudentReport, checks the resulting balance
 * and posts it with the ticked session ids; setStudent must run before a class is chosen, since
 * both the load and the save read student.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentCurriculum;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.Constant;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.vo.CurriculumVo;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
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

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;

/**
 * FXML fields are injected before initialize runs. showDialog creates the controller and passes
 * the ClassView, and the public setStudent is what fills the student field.
 */
public class StudentCourseArrangeController extends DialogController implements Initializable {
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
    private ComboBox<TeachClass> teachClass; //授课班级
    @FXML
    private ComboBox<String> curriculumState;//课程状态

    @FXML
    private Label selectedCount;

    @FXML
    private Label unitPrice;

    @FXML
    private DoubleSpinner factPrice; //实际单价

    @FXML
    private DoubleSpinner dueMoney; //应收金额

    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;

    @FXML
    private TableColumn tName;

    /**
     * Backing list of curcTable. It is cleared and refilled in place on each reload, so the table
     * follows without being rebound, and the row listeners and the select-all handler read it as
     * the current set of rows.
     */
    private ObservableList<CurriculumVo> curriculumsList= FXCollections.observableArrayList();
    /**
     * Snapshot of the rows that were ticked when handleArrangeAction last ran.
     */
    private List<CurriculumVo> checkCourses;

    private ClassView classView;
    private Student student;
    /**
     * Class membership record fetched in selectedTeachClass. Its balance is added to the wallet
     * balance in the post-charge check, and a null record counts as zero.
     */
    private StudentClass studentClass;
    /**
     * Stays null until a class is chosen; while it is null, reloadStudentCourses fetches nothing,
     * never touches student, and leaves the table empty.
     */
    private TeachClass teachClassSelect; //选中的授课班级

    /**
     * Wallet balance captured in setStudent.
     */
    private double remMoney; //余款
    /**
     * Shared guard between the unit price and due amount listeners: a listener runs its update
     * only when it finds the flag false.
     */
    private boolean factValueflag = false; //循环控制

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        LocalDate localDate = LocalDate.now();
        // The default query range runs from one month before today up to today.
        endDate.setValue(localDate);
        startDate.setValue(localDate.plusMonths(-1));

        tName.setCellFactory(new Callback<TableColumn<ChargeRecord, String>, TableCell<ChargeRecord, String>>() {
            @Override
            public TableCell<ChargeRecord, String> call(TableColumn<ChargeRecord, String> param) {
                // Cells render the value as a centred Label with a wrapping tooltip holding the
                // same text, so long remarks can be read in full on hover; setText is never called
                // for filled cells.
                TableCell<ChargeRecord, String> tableCell = new TableCell<ChargeRecord, String>() {
                    @Override
                    protected void updateItem(String remarkText, boolean empty) {
                        super.updateItem(remarkText, empty);
                        if (empty)
                        {
                            setText(null);
                            setGraphic(null);
                        } else
                            {
                            // Cleared first so a reused cell whose new value is null drops the
                            // label it showed for an earlier row.
                            setGraphic(null);
                            if(remarkText != null){
                                Label textField = new Label(remarkText);
                                //将备注显示为工具提示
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
                    }
                };
                return tableCell;
            }
        });
        // The first option means no filter; the other four are compared as text with each
        // session's audit state in reloadStudentCourses.
        curriculumState.getItems().addAll("全部","未消耗","待审核","已消耗","审核不通过");

        // Users whose role code is the teacher role get a view-only dialog without the submit
        // button.
        if (Constant.APP_ROLE_TEACHER.equals(SchoolLauncher.getRole().getRoleCode())) {
            submitBtn.setVisible(false);
        }
        //设置课程表
        curcTable.setItems(curriculumsList);

        selectedCount.setText("0"); //已排课 0
        submitBtn.setDisable(true);  //确定排课置灰
        // Ticking a cell writes the row's checked property, which fires the per-row listener
        // installed in reloadStudentCourses.
        checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));
        /**
         * 实际单价监听实现
         */
        factPriceValueProperty();
        /**
         * 应收金额监听实现
         */
        dueMoneyValueProperty();
        //重新加载排课记录
        reloadStudentCourses();

    }

    /**
     * 加载班级可排课次列表（去除学生已安排的课次）
     */
    private void reloadStudentCourses() {
        // call reads the date pickers and fetches the chosen class's sessions in that range,
        // returning null when no class is chosen. finished fetches the student's arranged sessions
        // for the class, installs row listeners, removes arranged sessions and applies the state
        // filter before refilling curriculumsList.
        ExecutorsUtils.getInstance().execute(new FxTask<List<CurriculumVo>>() {
            @Override
            protected List<CurriculumVo> call() {
                String start = CalendarUtils.DATE_FORMATTER.format(startDate.getValue());
                String end = CalendarUtils.DATE_FORMATTER.format(endDate.getValue());
                if (null != teachClassSelect) {
                    return this.httpService.getMonthCourseViewsByClassIdForAll(teachClassSelect.getClassId(), start, end);
                }
                return null;
            }

            @Override
            protected void finished(List<CurriculumVo> curriculums) {
                List<StudentCurriculum> studentCurriculumList = new ArrayList<>();
                if (null != teachClassSelect) {
                    // This second lookup runs inside finished, not in call.
                    studentCurriculumList =this.httpService.findStudentCurriculumByStudentIdAndClassId(student.getStudentId(), teachClassSelect.getClassId());

                }
                if (null != curriculums &&curriculums.size()>0) {

                    // Rows are numbered over the full fetched list before arranged sessions are
                    // removed and the state filter applied, so shown numbers can skip; e.g.
                    // fetched A, B, C with B already arranged shows rows 1 and 3.
                    int rowNum  =0;
                    for (CurriculumVo bean : curriculums) {
                        rowNum++;
                        bean.setRowNum(rowNum);

                        // Totals are recomputed from every row of curriculumsList on each tick
                        // change, so the result does not depend on which row fired. Rows removed
                        // below still carry a listener but are not counted, since they are absent
                        // from curriculumsList.
                        bean.checkedProperty().addListener(new ChangeListener<Boolean>() {
                            @Override
                            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                                // count sums class times of ticked rows and allCount those of all
                                // shown rows; e.g. rows of 2, 2 and 3 hours with the first and
                                // last ticked give count 5 and allCount 7, so select-all is
                                // cleared.
                                int count = 0;
                                int allCount = 0;
                                for(CurriculumVo c:curriculumsList) {
                                    if(c.getChecked()) { //如果选中
                                        count = count + c.getClassTime();
                                    }
                                    allCount = allCount+c.getClassTime();

                                }
                                selectedCount.setText(String.valueOf(count));

                                // When the value changes, the dueMoney listener sets factPrice
                                // back to the rounded quotient of dueMoney over count. When count
                                // falls to zero the due amount keeps its last value.
                                if(count>0){
                                    dueMoney.setValue(factPrice.getValue() * (count)); //设置应收金额
                                }

                                //判断是否包含所有课次
                                if(count!=allCount){
                                    checkAll.setSelected(false);
                                }else{
                                    checkAll.setSelected(true);
                                }

                                if(count==0){ //如果已排课 是0  那么按钮置灰
                                    submitBtn.setDisable(true);
                                }else{
                                    submitBtn.setDisable(false);
                                }
                            }
                        });
                    }
                }
                curriculumsList.clear();
                if(null != curriculums) {
                    //去重判断
                    Set<String> mccIds = new HashSet<>();
                    List<StudentCurriculum> studentCurriculums = new ArrayList<>();
                    if(studentCurriculumList !=null && studentCurriculumList.size()>0 ){
                        if(studentCurriculumList.get(0).getMccId() !=null){
                            for(StudentCurriculum sc : studentCurriculumList){
                                if(!mccIds.contains(sc.getMccId())){
                                    studentCurriculums.add(sc);
                                    mccIds.add(sc.getMccId());
                                }
                            }
                        }else{
                            studentCurriculums = studentCurriculumList;
                        }
                    }

                    //已经安排了的课程去除
                    for(int i=0;i<curriculums.size();i++) {
                        if(studentCurriculums !=null && studentCurriculums.size()>0){
                            for (StudentCurriculum sc : studentCurriculums) {
                                if (studentCurriculums.get(0).getMccId() != null) {
                                    if(curriculums.size() >0) {
                                        if (sc.getMccId().equals(curriculums.get(i).getId())) {
                                            curriculums.remove(curriculums.get(i));
                                            i--;
                                            break;
                                        }
                                    }
                                } else {
                                    if(String.valueOf(sc.getCurriculum().getCurcId()).equals(curriculums.get(i).getId())){
                                        curriculums.remove(curriculums.get(i));
                                        i--;
                                        break;
                                    }
                                }

                            }
                        }
                    }


                    // A null value or the all option keeps every remaining session; any other
                    // choice keeps only sessions whose audit state text equals it.
                    if(curriculumState.getValue() != null && !curriculumState.getValue().equals("全部")) {
                        for (CurriculumVo cv:curriculums) {
                            if(cv.getAuditState().equals(curriculumState.getValue())) {
                                curriculumsList.add(cv);
                            }
                        }
                    } else {
                        curriculumsList.addAll(curriculums);
                    }
                }
            }
        });
    }

    /**
     * 全选/取消全选
     */
    @FXML
    public void handleCheckAllAction(ActionEvent event) {
        // Setting each row's checked property also fires the per-row listeners, which update
        // dueMoney and checkAll; the count and button state are then recomputed here directly from
        // curriculumsList.
        boolean checked = ((CheckBox) event.getTarget()).isSelected();
        for(CurriculumVo c:curriculumsList) {
            c.setChecked(checked);
        }
        int count = 0;
        if(checked) {
            for(CurriculumVo vo:curriculumsList) {
                count += vo.getClassTime();
            }
            selectedCount.setText(String.valueOf(count));
        } else {
            selectedCount.setText("0");
        }

        if(count==0){ //如果已排课 是0  那么按钮置灰
            submitBtn.setDisable(true);
        }else{
            submitBtn.setDisable(false);
        }
    }


    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        reloadStudentCourses();
    }

    /**
     * 授课班级变化
     */
    @FXML
    public void selectedTeachClass(ActionEvent event) {
        // The session reload is queued first; the price lookup and the class record fetch below
        // run synchronously after it is queued.
        teachClassSelect = teachClass.getSelectionModel().getSelectedItem();
        reloadStudentCourses();
        //班级价格
        List<StudentReport> reports = RestFactory.getInstance().getHttpService().findListByStudentIdAndClassIdDesc(student.getStudentId(), teachClassSelect.getClassId());
        // The first returned report's hour price, when any report exists, takes precedence over
        // the course's unit price. Setting factPrice fires its listener, which recomputes dueMoney
        // from selectedCount.
        if (reports != null && reports.size() > 0) {
            unitPrice.setText(reports.get(0).getHourPrice() + "");
            factPrice.setValue(reports.get(0).getHourPrice());
        } else {
            unitPrice.setText(teachClassSelect.getCourse().getUnitPrice() + "");
            factPrice.setValue(teachClassSelect.getCourse().getUnitPrice());
        }
        //获取学生课程
        StudentClass studentClass = RestFactory.getInstance().getHttpService().getStudentClassByStudentId(student.getStudentId(), teachClassSelect.getClassId());
        this.studentClass = studentClass;
    }

    /**
     * 全局变量赋值
     */
    public void setStudent(Student student){
        this.student = student;
        // Appends the student's name to whatever title is already shown, such as the class name
        // set by setClassView.
        dialogTitle.setText(dialogTitle.getText() + "（"+student.getStudentName()+"）");
        remMoney = student.getStudentWallet().getBalance();
        ExecutorsUtils.getInstance().execute(new FxTask<List<TeachClass>>() {
            @Override
            protected List<TeachClass> call() {
                return this.httpService.getTeachClassesByStudentId(student.getStudentId());
            }

            @Override
            protected void finished(List<TeachClass> classrooms) {
                // Filling the combo box selects nothing; selectedTeachClass runs once the user
                // picks a class.
                for (TeachClass t : classrooms) {
                    teachClass.getItems().add(t);
                }
            }
        });
    }

    /**
     * 实际单价变动 应收金额变动
     */
    private void factPriceValueProperty() {
        // Recomputes dueMoney as unit price times selectedCount, rounded to two places; e.g. 45.5
        // with 6 hours selected gives 273.0.
        factPrice.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                // The flag pairs each write with at most one echo: this listener sets it, writes
                // dueMoney, and the dueMoney listener sees it set and only clears it. The flag is
                // cleared again after the write, so it is reset even when setValue fires no change.
                if(factValueflag ==false) { //防止两个监听互相触发
                    factValueflag = true;
                    String count = selectedCount.getText();
                    double value = DoubleMathUtil.round(factPrice.getValue() * Double.valueOf(count), 2);
                    dueMoney.setValue(value);
                    factValueflag = false;
                }else {
                    factValueflag = false;
                }
            }
        });
    }

    /**
     * 应收金额变化 事件
     */
    private void dueMoneyValueProperty() {
        // Recomputes the unit price as the due amount divided by the selected class time, rounded
        // to two places; e.g. 275 over 6 hours gives 45.83. With a zero count the price is left
        // untouched.
        dueMoney.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                // Same guard as in factPriceValueProperty: the write to factPrice below echoes
                // into that listener only to clear the flag.
                if(factValueflag ==false) { //防止两个监听互相触发
                    factValueflag = true;
                    String count = selectedCount.getText();
                    if (Integer.parseInt(count) > 0) {
                        double value = DoubleMathUtil.round(dueMoney.getValue() / (Integer.parseInt(count)), 2);
                        factPrice.setValue(value);
                    }
                    factValueflag = false;
                }else {
                    factValueflag = false;
                }
            }
        });
    }

    @Override
    protected void closeDialogAll() {
        // Hides every modal shown through KoalaApplication, not only this dialog.
        KoalaApplication.hideModalMessageAll();
    }

    /**
     * 封装学生报读信息
     */
    private StudentReport getStudentReportInfo(StudentReport studentReport, TeachClass tc) {
        // Purchased hours are the ticked class time total shown in selectedCount, not the number
        // of ticked rows.
        int bugHourValue = Integer.parseInt(selectedCount.getText());  //购买课时数

        double factPriceValue = factPrice.getValue(); //实际单价
        // The due amount may have been edited by hand, so it need not equal unit price times
        // hours.
        double dueMoneyValue = dueMoney.getValue(); //应收金额
        studentReport.setStudentId(student.getStudentId()); //学生编号
        studentReport.setClassId(tc.getClassId()); //授课班编号
        studentReport.setReportDate(CalendarUtils.localDateToDate(LocalDate.now())); //报课日期
        studentReport.setHourPrice(factPriceValue);//每课时单价
        studentReport.setBugHour(bugHourValue);//购买课时数
        studentReport.setHourType(0); //课时类型
        studentReport.setConsumeType(2);//消费类型
        studentReport.setDeductMethod(tc.getDeductMethod());  // 收费方式
        studentReport.setReceiptsFee(dueMoneyValue); //应收金额
        studentReport.setInputId(SchoolLauncher.getInstance().getUser().getUserId()); //录入人编号
        studentReport.setInputName(SchoolLauncher.getInstance().getUser().getRealName()); //录入人姓名
        studentReport.setCreateDate(new Date());
        studentReport.setEnabled(0);
        return studentReport;
    }

    /**
     * 保存学生排课
     */
    private void saveStudentClass(List<StudentReport> studentReportList, List<String> curcIds) {
        // submitBtn is handed to the task; call posts the single report together with the ticked
        // session ids.
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentReport>>(submitBtn) {
            @Override
            protected ExecuteResult<StudentReport> call() {
                super.call();
                ExecuteResult<StudentReport> result = this.httpService.addStudentReportByList(studentReportList, curcIds);
                return result;
            }

            @Override
            protected void finished(ExecuteResult<StudentReport> studentExecuteResult) {
                showMessage(studentExecuteResult.getResultCode(), "学生排课失败，排课课次重复", "学生排课成功");
                // On success the optional caller callback runs and all modals close. On failure
                // the button, disabled before the save, is enabled again only when the server
                // message is the duplicate-arrangement text; other failures leave it disabled.
                if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                    if (dialogActionHandler != null) {
                        dialogActionHandler.okCallback(null);
                    }
                    closeDialogAll();
                }else if(studentExecuteResult.getMessage().equals("学生排课重复，请重新排课！")){
                    submitBtn.setDisable(false);
                }
            }
        });
    }

    /**
     * 展示弹出框
     */
    public static void showDialog(ClassView classView) {
        try {
            // The FXML is resolved relative to this class's package; any load failure is printed
            // and no dialog is shown.
            FXMLLoader fxmlLoader = new FXMLLoader(StudentCourseArrangeController.class.getResource("StudentCourseArrange.fxml"));
            final BorderPane vBox = (BorderPane) fxmlLoader.load();
            StudentCourseArrangeController controller = (StudentCourseArrangeController) fxmlLoader
                    .getController();
            controller.setClassView(classView);

            KoalaApplication.showModalMessage(vBox);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setClassView(ClassView classView) {
        this.classView = classView;
        // Replaces the title with the class name; setStudent later appends the student's name to
        // it.
        dialogTitle.setText(classView.getClassName());
    }

    /**
     * 排课操作
     */
    public void handleArrangeAction(ActionEvent actionEvent) {
        // An empty selection shows a warning, clears select-all and stops before any dialog or
        // save.
        checkCourses =curriculumsList.stream().filter(CurriculumVo::getChecked).collect(Collectors.toList());
        if (null == checkCourses ||checkCourses.size() ==0) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择至少一行再操作!").showWarning();
            checkAll.setSelected(false);
            return;
        }

        // Session ids of ticked rows in table order; they go to the server alongside the report.
        List<String> curcIds = new ArrayList<>(); // 排课编号
        for (CurriculumVo curriculumVo : curriculumsList) {
            if (curriculumVo.getChecked()) {
                curcIds.add(curriculumVo.getId());
            }
        }

        TeachClass tc = teachClass.getSelectionModel().getSelectedItem();
        List<StudentReport> studentReportList = new ArrayList<>();
        StudentReport studentReport = null;
        // Holds the unit price from factPrice; the confirmation text shows it with two decimals.
        double receivableFee = factPrice.getValue(); //取得实际单价
        if (validateForm(tc)) {
            StringBuffer messge = new StringBuffer("");
            messge.append("确定以课时单价： ").append(DoubleMathUtil.keepTwoAfterPoint(receivableFee, 2)).append("元为 ").append(student.getStudentName()).append(" 报读 ").append(tc.getClassName()).append("吗？");
            Action act = new DialogAction("确定");
            Action action = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                    .message(messge.toString()).actions(act, new DialogAction("取消")).showConfirm();
            if (action.equals(act)) {
                studentReport =  getStudentReportInfo(new StudentReport(), tc);
                studentReportList.add(studentReport);
                //计算扣费后的账户余额
                double m = (studentClass == null ? 0 : studentClass.getBalance()) + student.getStudentWallet().getBalance() - studentReport.getReceiptsFee();
                if (m < 0) {
                    Action act2 = new DialogAction("确定");
                    Action action2 = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                            .message("扣费后学生账户余额为 " + DoubleMathUtil.keepTwoAfterPoint(m, 2) + " 元!").actions(act2, new DialogAction("取消")).showConfirm();
                    if (action2.equals(act2)) {
                        // The button is disabled before the request is queued, so it cannot start
                        // a second save while this one runs.
                        submitBtn.setDisable(true);
                        saveStudentClass(studentReportList,curcIds);
                    }
                } else {
                    submitBtn.setDisable(true);
                    saveStudentClass(studentReportList,curcIds);
                }
            }
        }
    }

    private boolean validateForm(TeachClass teachClass) {
        // Passes only when the ValidationSupport reports no invalid control and
        // validationStudentReportForm accepts the class.
        if (validationSupport.isInvalid() || !validationStudentReportForm(teachClass)) {
            return false;
        }
        return true;
    }

    /**
     * 校验学生班级数据
     */
    private boolean validationStudentReportForm(TeachClass teachClass) {
        double factPriceValue = factPrice.getValue();

        return true;
    }

}
