/*
 * Runs a modal dialog for refunding a student's tuition hours in one teaching class. showDialog
 * loads the FXML and passes in a StudentClass; setStudentClass refreshes the student, fills the
 * header labels and calls loadData, which fetches the curriculum rows on a background FxTask and
 * fills the table. Checking rows recomputes the refundable amount shown in refundMoney, and
 * refundMoneyTextSet then compares the entered fee with it, either disabling save with a red
 * warning or previewing the wallet after the refund. The refundMoney label text is also where the
 * refundable amount is kept: later steps parse it back with Double.parseDouble.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentWallet;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.vo.RefundStudentHourVo;
import com.obrira.koala.vo.TuitionCurriculumVo;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Paint;
import javafx.util.Callback;

import org.controlsfx.dialog.Dialogs;

public class DroppedStudentReoprtController extends DialogController implements Initializable{
    @FXML
    private TableColumn checkBoxColumn, checkBoxColumn1;
    @FXML
    private TabPane curriculumTab;
    @FXML
    private TableView<TuitionCurriculumVo> studentReportTable;
    @FXML
    private Label studentName;
    @FXML
    private Label courseName;
    @FXML
    private Label className;
    @FXML
    private Label refundHour;
    @FXML
    private Label refundMoney;
    @FXML
    private DoubleSpinner fee;
    @FXML
    private TextArea remark;
    @FXML
    private Label refundMoneyText;
    @FXML
    private Button saveBtn;

    /**
     * Null until setStudentClass runs; showDialog calls that only after FXMLLoader.load, so it is
     * still null when initialize runs.
     */
    private StudentClass studentClass;
    
    /**
     * Holds the same rows as the table once loaded; the cell factory uses it to find a row object
     * from its row number.
     */
    private ObservableList<TuitionCurriculumVo> curriculums = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 重置可退金额和实退金额
        refundMoney.setText("0.00");
        fee.setValue(0.00);
        // Loading from showDialog takes this branch as false, because initialize runs inside
        // FXMLLoader.load; the data then comes from setStudentClass.
        if (null != studentClass) {
            loadData();
        }
    }
    
    /**
     * Gives checkBoxColumn1 cells a centred CheckBox whose action sets the row's checked flag and
     * recomputes both the refundable amount and the wallet preview.
     */
    private void showCheckBoxColumn1(){
        checkBoxColumn1.setCellFactory(new Callback<TableColumn<TuitionCurriculumVo,Integer>,TableCell<TuitionCurriculumVo,Integer>>(){
            @Override
            public TableCell<TuitionCurriculumVo, Integer> call(TableColumn<TuitionCurriculumVo,Integer> param) {
                TableCell<TuitionCurriculumVo,Integer> tableCell = new TableCell<TuitionCurriculumVo,Integer>(){
                    @Override  
                    protected void updateItem(Integer rowNum, boolean empty) {  
                         super.updateItem(rowNum, empty);
                         if (empty || rowNum == null) {  
                             setText(null);  
                             setGraphic(null);  
                         }  
                         else {
                             // Looks up the row by the cell's value against the 1-based rowNum
                             // values that loadData assigns.
                             final TuitionCurriculumVo curriculumVo = curriculums.stream().filter(vo -> vo.getRowNum()==rowNum).findFirst().get();
                             HBox box= new HBox();
                             box.setAlignment(Pos.CENTER);
                             CheckBox checkBox = new CheckBox();
                             checkBox.setOnAction(new EventHandler<ActionEvent>() {
                                 @Override
                                 public void handle(ActionEvent event) {
                                     // The selection state is read from the event's target, the
                                     // CheckBox that fired.
                                     boolean checked = ((CheckBox)event.getTarget()).isSelected();   
                                     curriculumVo.setChecked(checked);
                                     setRefundMoneyText();
                                     refundMoneyTextSet();
                                 }
                             });
                             Hyperlink studyLink1 = new Hyperlink("分配跟进人");
                             KoalaApplication.floatShowTooptip(studyLink1);
                             box.getChildren().addAll(checkBox);
                             setGraphic(box);    
                         }  
                    }  
                  };
                return tableCell;
            }
        });
    }
    
    private void loadData(){
        // The request is keyed by the student's id and the teaching class's id.
        Map<String,Object> params = new HashMap();
        params.put("studentId",studentClass.getStudent().getStudentId());
        params.put("classId",studentClass.getTeachClass().getClassId());
        ExecutorsUtils.getInstance().execute(new FxTask<List<TuitionCurriculumVo>>() {
            @Override
            protected List<TuitionCurriculumVo> call() {
                return httpService.getTuitionCurriculum(params);
            }

            @Override
            protected void finished(List<TuitionCurriculumVo> tuitionCurriculumList) {
                // Sums hourNum over every returned row, so rows of 10 and 6 hours show 16 in
                // refundHour; a null or empty list leaves the table as it was and shows 0.
                int tuitionHour = 0;
                if (null!=tuitionCurriculumList && tuitionCurriculumList.size()>0) {
                    int rowNum=0;
                    for (TuitionCurriculumVo bean : tuitionCurriculumList) {
                        // Incremented before it is assigned, so the first row gets 1.
                        rowNum++;
                        tuitionHour += bean.getHourNum();
                        bean.setRowNum(rowNum);
                    }
                    curriculums.setAll(tuitionCurriculumList);
                    studentReportTable.getItems().setAll(tuitionCurriculumList);
                }
                refundHour.setText(String.valueOf(tuitionHour));
                StudentWallet wallet = studentClass.getStudent().getStudentWallet();
                // The overdraft shown is overdraft minus overdraftUsable minus the fee; with
                // overdraft 500, usable 200 and the reset fee of 0 it shows 300.
                refundMoneyText.setText("(账户现金余额为："+wallet.getBalance()+"  已透支金额为："+DoubleMathUtil.sub(DoubleMathUtil.sub(wallet.getOverdraft(),wallet.getOverdraftUsable()),fee.getValue()) +")");
            }
        });
        // These run as soon as the task is submitted, without waiting for its result.
        feeValueProperty();
        checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));  
    }
    
    private void feeValueProperty() {
        fee.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                StudentWallet wallet = studentClass.getStudent().getStudentWallet();
                // A fee above the refundable amount, e.g. 250 against 200.00, shows the warning in
                // red and disables saving.
                if (Double.parseDouble(refundMoney.getText())<newValue) {
                    refundMoneyText.setText("实退金额不能大于可退金额");
                    refundMoneyText.setTextFill(Paint.valueOf("red"));
                    saveBtn.setDisable(true);
                } else {
                    double alrOverdraft = DoubleMathUtil.sub(wallet.getOverdraft(), wallet.getOverdraftUsable());
                    // The fee first pays off the overdraft already used: with overdraft 500 and
                    // usable 200 (300 used), a fee of 350 gives rest 50, so balance rises by 50
                    // and overdraft shows 0; a fee of 100 gives rest -200 and overdraft shows 200.
                    double rest = DoubleMathUtil.sub(newValue, alrOverdraft);
                    if (rest>0) {
                        refundMoneyText.setText("(账户现金余额为："+DoubleMathUtil.add(wallet.getBalance(),rest)+"  已透支金额为："+0 +")");
                    } else {
                        refundMoneyText.setText("(账户现金余额为："+wallet.getBalance()+"  已透支金额为："+DoubleMathUtil.sub(alrOverdraft,newValue) +")");
                    }
                    refundMoneyText.setTextFill(Paint.valueOf("black"));
                    saveBtn.setDisable(false);
                }
            }
        });
    }

    /**
     * Same check and preview as the fee listener, but reading the current fee; it is called after
     * the checked rows change.
     */
    private void refundMoneyTextSet(){
        if (null == studentClass) {
            return;
        }
        StudentWallet wallet = studentClass.getStudent().getStudentWallet();
        // refundMoney holds the two-decimal text written by setRefundMoneyText, so it must be
        // called first, as every caller here does.
        if (Double.parseDouble(refundMoney.getText())<fee.getValue()) {
            refundMoneyText.setText("实退金额不能大于可退金额");
            refundMoneyText.setTextFill(Paint.valueOf("red"));
            saveBtn.setDisable(true);
        } else {
            double alrOverdraft = DoubleMathUtil.sub(wallet.getOverdraft(), wallet.getOverdraftUsable());
            double rest = DoubleMathUtil.sub(fee.getValue(), alrOverdraft);
            if (rest>0) {
                refundMoneyText.setText("(账户现金余额为："+DoubleMathUtil.add(wallet.getBalance(),rest)+"  已透支金额为："+0 +")");
            } else {
                // Equal to alrOverdraft minus the fee, the overdraft still used after the refund.
                refundMoneyText.setText("(账户现金余额为："+wallet.getBalance()+"  已透支金额为："+DoubleMathUtil.sub(DoubleMathUtil.sub(wallet.getOverdraft(),wallet.getOverdraftUsable()),fee.getValue()) +")");
            }
            refundMoneyText.setTextFill(Paint.valueOf("black"));
            saveBtn.setDisable(false);
        }
    }
    
    @FXML
    private void handleMouseAction(MouseEvent event){
        // Only a single primary click on a selected row flips its checked flag; every click,
        // whatever the button or count, still recomputes the totals.
        TuitionCurriculumVo vo = studentReportTable.getSelectionModel().getSelectedItem();
        if (event.getButton()==MouseButton.PRIMARY) {
            if(null!=vo && 1==event.getClickCount()){
               boolean ref = !vo.getChecked();
               vo.setChecked(ref);
            }
        }
        setRefundMoneyText();
        refundMoneyTextSet();
    }
    
    /**
     * 设置可退金额
     */
    private void setRefundMoneyText(){
        // Adds up the checked rows: each row counts hourNum times hourPrice, e.g. 4 hours at 50 is
        // 200, unless sccId is set, in which case its income is used instead.
        double refundMoneyValue = 0;
        for (TuitionCurriculumVo vo : studentReportTable.getItems()) {
            if (vo.getChecked()) {
                double courePrice = DoubleMathUtil.mul(vo.getHourNum(), vo.getHourPrice());
                if (null != vo.getSccId()) {
                    courePrice = vo.getIncome();
                }
                refundMoneyValue = DoubleMathUtil.add(refundMoneyValue, courePrice);
            }
        }
        // Rounded to two decimals; refundMoneyTextSet and handleSaveButtonAction parse this text
        // back.
        refundMoney.setText(DoubleMathUtil.keepTwoPoint(refundMoneyValue, 2)+"");
    }
    
    @FXML
    private void handleCheckAllAction(ActionEvent actionEvent){
        // Sets every row to the header checkbox's state, then recomputes as a single row change
        // would.
        boolean checked = ((CheckBox)actionEvent.getTarget()).isSelected();   
        for (TuitionCurriculumVo tuitionCurriculumVo : studentReportTable.getItems()) {
            tuitionCurriculumVo.setChecked(checked);
        }
        setRefundMoneyText();
        refundMoneyTextSet();
    }
    
    @FXML
    private void handleSaveButtonAction(ActionEvent actionEvent) {
        double feeValue = fee.getValue();
        double refundMoneyValue = Double.valueOf(refundMoney.getText());
        // Checked again here from the label text, apart from the button's disabled state.
        if (feeValue > refundMoneyValue) {
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("实退金额必须小于可退金额！")
                    .showWarning();
            return;
        }
        // Only checked rows go into the refund request.
        List<TuitionCurriculumVo> refundList = studentReportTable.getItems().stream().filter(tuitionCurriculumVo -> tuitionCurriculumVo.getChecked()).collect(Collectors.toList());
        final RefundStudentHourVo studentHourVo = new RefundStudentHourVo();
        studentHourVo.setStudent(studentClass.getStudent());
        studentHourVo.setTeachClass(studentClass.getTeachClass());
        studentHourVo.setFee(feeValue);
        studentHourVo.setRemark(remark.getText());
        // The current logged-in user is recorded as the one who entered the refund.
        studentHourVo.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
        studentHourVo.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
        studentHourVo.setList(refundList);
        // Disabled while the request runs; only a FAIL result turns it back on, so any other
        // non-success code leaves it disabled.
        saveBtn.setDisable(true);
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<TuitionCurriculumVo>>() {
            @Override
            protected ExecuteResult<TuitionCurriculumVo> call() {
                return httpService.refundStudentReport(studentHourVo);
            }

            @Override
            protected void finished(ExecuteResult<TuitionCurriculumVo> studentExecuteResult) {
                showMessage(studentExecuteResult.getResultCode(),"操作失败","操作成功");
                if (studentExecuteResult.getResultCode()==ResultCode.SUCCESS) {
                    // On success the caller's handler is told first, with a null argument, then
                    // the dialog closes.
                    if(dialogActionHandler != null){
                        dialogActionHandler.okCallback(null);//保存成功回调
                    }
                    closeDialog();
                } else if (studentExecuteResult.getResultCode()==ResultCode.FAIL) {
                    saveBtn.setDisable(false);
                }
            }
        });
    }
    
    /**
     * Loads DroppedStudentReoprt.fxml from beside this class; initialize runs inside load, before
     * the student is set. Any exception is only printed, and the dialog is then not shown.
     */
    public static void showDialog(StudentClass studentClass,DialogActionHandler actionHandler){
        try {  
            FXMLLoader fxmlLoader = new FXMLLoader(DroppedStudentReoprtController.class.getResource("DroppedStudentReoprt.fxml"));
            BorderPane vBox = (BorderPane)fxmlLoader.load();
            DroppedStudentReoprtController controller = (DroppedStudentReoprtController)fxmlLoader.getController();
            // With a null studentClass the dialog opens with empty labels and no rows.
            if (null!=studentClass) {
                controller.setStudentClass(studentClass);
            }
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void setStudentClass(StudentClass studentClass) {
        // Fetches the student again by id through the HTTP service on the calling thread and
        // replaces the student on the passed-in object, so the wallet figures used later come from
        // this fetch.
        studentClass.setStudent(RestFactory.getInstance().getHttpService().getStudenByStudentId(studentClass.getStudent().getStudentId()));
        this.studentClass = studentClass;
        studentName.setText(studentClass.getStudent().getStudentName());
        courseName.setText(studentClass.getTeachClass().getCourse().getCourseName());
        className.setText(studentClass.getTeachClass().getClassName());
        // Loading starts here because initialize has already run with no student.
        loadData();
    }
}
