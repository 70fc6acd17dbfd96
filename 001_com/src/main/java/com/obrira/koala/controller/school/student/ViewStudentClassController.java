/*
 * Shows one student's enrolled classes of a chosen kind in an upper table and, for the selected
 * enrollment, that class's scheduled lessons in a lower table, with per-row links for renewing
 * hours, refunding hours, leaving a class, arranging, transferring and deleting lessons, plus
 * Excel export. The static showDialog loads the FXML, fetches the student again over HTTP, then
 * calls setStudent, which loads the enrollments; selecting the first one fires the selection
 * listener, which loads that class's lessons. Each server request runs as an FxTask whose call()
 * performs the HTTP request and whose finished(...) applies the result to the lists and controls.
 * The fields student, type and isTrue are shared by all handlers and cell factories and are read
 * when a request or cell is built, not when it was scheduled. Dialogs opened from row links report
 * back through DialogActionHandler callbacks that reload the enrollments for the current type.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.entity.meta.DeductMethodEnum;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.Constant;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.ConsumeType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;

/**
 * 查看学生的班级控制器
 */
public class ViewStudentClassController extends DialogController implements Initializable {

    /**
     * Upper table of enrollments; its items are studentClasses and its selection drives the lesson
     * table, export and the stop/recover button.
     */
    @FXML
    private TableView<StudentClass> studentTable;
    /**
     * Lesson-row action column; its cell value is read as an sccId and matched against
     * courseViews.
     */
    @FXML
    private TableColumn operateColumn;
    /**
     * Enrollment-row action column; its cell value is read as a classId and matched against
     * studentClasses.
     */
    @FXML
    private TableColumn operateColumnClass;
    @FXML
    private Label labTitle;
    @FXML
    private Label titleCourse;
    /**
     * The three class-kind toggles share one ToggleGroup; the selected kind is kept as a code in
     * type.
     */
    @FXML
    private ToggleButton teamClass;
    @FXML
    private ToggleButton commonClass;
    @FXML
    private ToggleButton dayClass;
    @FXML
    private Button addTuitionBtn;
    @FXML
    private Button refundBtn;
    @FXML
    private Button supplyConsumesBtn;
    /**
     * Filled by loadStudent with every student of the current school; handleQueryButtonAction
     * switches the dialog to the chosen one.
     */
    @FXML
    private ComboBox<Student> studentComboBox;
    /**
     * Column whose cells show their text in a centred label with a wrapping tooltip holding the
     * full text.
     */
    @FXML
    private TableColumn tName;
    @FXML
    private TableView<StudentCourse> courseTable;
    /**
     * Backing list of courseTable; replaced by reloadStudentCourses and emptied when the student
     * has no enrollments of the chosen kind.
     */
    private ObservableList<StudentCourse> courseViews = FXCollections.observableArrayList();
    /**
     * Backing list of studentTable; the enrollment action cells look their row up here by classId.
     */
    private ObservableList<StudentClass> studentClasses = FXCollections.observableArrayList();
    /**
     * Null until setStudent runs; while null, loadStudentClass sends no request and clears both
     * tables.
     */
    private Student student;
    /**
     * Permission flag set by setIsTrue; when false every link in an enrollment row except 排课 is
     * disabled. It is read each time a row cell is built.
     */
    private boolean isTrue = true;
    /**
     * Class-kind code sent to the server: "0" regular, "1" 班中班, "2" by day. It also decides
     * whether lesson sccIds are renumbered in reloadStudentCourses.
     */
    private String type;
    @SuppressWarnings("unused")
	private boolean lockBalance;


    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Putting the three toggles in one group lets only one of them be selected at a time.
        ToggleGroup toggleGroup = new ToggleGroup();
        teamClass.setToggleGroup(toggleGroup);
        commonClass.setSelected(true);
        commonClass.setToggleGroup(toggleGroup);
        dayClass.setToggleGroup(toggleGroup);
        // Starts as "0" to match commonClass being preselected, and that button gets the highlight
        // colour the kind handlers use.
        type = "0";
        commonClass.setStyle("-fx-base: #FFE5B4;");
        studentTable.setItems(studentClasses);
        // Any new non-null selection reloads the lesson table for that enrollment; a cleared
        // selection leaves the lessons as they are.
        studentTable.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends StudentClass> observable, StudentClass oldItem, StudentClass newItem) -> {
        	if (newItem != null) {
        		if (newItem.getDeductMethod() == 2) {
        		}
                reloadStudentCourses();
            }
        });
        courseTable.setItems(courseViews);
        tName.setCellFactory(new Callback<TableColumn<ChargeRecord, String>, TableCell<ChargeRecord, String>>() {
            @Override
            public TableCell<ChargeRecord, String> call(TableColumn<ChargeRecord, String> param) {
                TableCell<ChargeRecord, String> tableCell = new TableCell<ChargeRecord, String>() {

                    @Override
                    protected void updateItem(String remarkText, boolean empty) {
                        super.updateItem(remarkText, empty);
                        // Cells are reused while scrolling, so an empty cell must drop both text
                        // and graphic left by an earlier row.
                        if (empty || remarkText == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            // The label has a fixed preferred width of 300, so long remarks are
                            // cut off and read through the tooltip, which wraps at 400 pixels.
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
        // The student is not set yet at this point, so this request returns null and only clears
        // the tables and the lesson title; the real load comes from setStudent.
        loadStudentClass("0");
        operateColumnClassFactory();
        operateColumnFactory();

        loadStudent();
    }
    
    /**
     * 加载学生选项
     */
    private void loadStudent(){
        // Old options are cleared at once, so they are not shown while the request runs.
        studentComboBox.getItems().clear();
    	ExecutorsUtils.getInstance().execute(new FxTask<List<Student>>() {
            @Override
            protected List<Student> call() {
                return httpService.findStudentBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }
            @Override
            protected void finished(List<Student> students) {
                // A null or empty reply leaves the combo box empty.
                if(null != students && students.size()>0){
                	studentComboBox.getItems().setAll(students);
                	for(int i=0;i<students.size();i++){
                		// Preselects the entry whose id equals the shown student's id, so the
                		// combo starts on the student being viewed; if several match, the last one
                		// stays selected.
                		if(student.getStudentId() == students.get(i).getStudentId()){
                			studentComboBox.getSelectionModel().select(i);
                		}
                	}
                }
            }
        });
    }

    /**
     * 学生班级操作
     */
    private void operateColumnClassFactory() {
        // Each enrollment row gets a box of links whose enabled state depends on isTrue, the
        // user's role, the remaining hours, the deduct method and the enabled status.
        operateColumnClass.setCellFactory(new Callback<TableColumn<StudentClass, Integer>, TableCell<StudentClass, Integer>>() {
            @Override
            public TableCell<StudentClass, Integer> call(TableColumn<StudentClass, Integer> param) {
                TableCell<StudentClass, Integer> tableCell = new TableCell<StudentClass, Integer>() {
                    @Override
                    protected void updateItem(Integer classId, boolean empty) {
                        super.updateItem(classId, empty);
                        // Reused cells must lose the graphic of the row they showed before.
                        if (empty || classId == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            HBox box = new HBox();
                            box.setSpacing(10);
                            box.setAlignment(Pos.CENTER);
                            box.setPadding(new Insets(0, 8, 0, 8));
                            // Takes the first enrollment in studentClasses with this row's
                            // classId.
                            StudentClass studentClass = studentClasses.stream().filter(studentClass1 -> studentClass1.getClassId() == classId.intValue()).findFirst().get();
                            // The current student is stamped onto the enrollment because
                            // refundClass and the dialogs opened here read the student from it.
                            studentClass.setStudent(student);
                            studentClass.setStudentId(student.getStudentId());
                            // 续课时 is allowed only while enabled is above 0; at 0 the warning says
                            // the student has left the class.
                            Hyperlink curriLink1 = new Hyperlink("续课时");
                            curriLink1.setOnAction(event -> {
                            	if(studentClass.getEnabled() > 0){
                            		// The callback reloads with the controller's current type
                            		// field, not with the string the dialog passes back.
                            		ApendStudentReportController.showDialog(studentClass, type, new DialogActionHandler<String>() {
                            			@Override
                            			public void okCallback(String type) {
                            				loadStudentClass(ViewStudentClassController.this.type);
                            			}
                            		});
                            	}else{
                            		Dialogs.create()
                            		.styleClass("cross-platform")
                            		.masthead(null)
                            		.title("提示")
                            		.message("学员已退班,请先报班再操作!").showWarning();
                            	}
                            });
                            // 退课时 follows the same enabled rule as 续课时 and opens the hour-refund
                            // dialog.
                            Hyperlink curriLink2 = new Hyperlink("退课时");
                            curriLink2.setOnAction(event -> {
                            	if(studentClass.getEnabled() > 0){
                                DroppedStudentReoprtController.showDialog(studentClass, new DialogActionHandler<String>() {
                                    @Override
                                    public void okCallback(String type) {
                                        loadStudentClass(ViewStudentClassController.this.type);
                                    }
                                });
                            	}else{
                            		Dialogs.create()
                            		.styleClass("cross-platform")
                            		.masthead(null)
                            		.title("提示")
                            		.message("学员已退班,请先报班再操作!").showWarning();
                            	}
                            });
                            // 退班 first checks for attended but unsettled lessons in refundClass
                            // before any exit dialog.
                            Hyperlink curriLink3 = new Hyperlink("退班");
                            curriLink3.setOnAction(event -> {
                                refundClass(studentClass);
                            });
                            // 排课详情 opens the schedule details for this enrollment with no
                            // permission check of its own.
                            Hyperlink curriLink4 = new Hyperlink("排课详情");
                            curriLink4.setOnAction(event -> {
                            	ViewStudentReportController.showDialog(studentClass);
                            });
                            // 补录课次: the dialog takes the class as the school's class list gives it (a ClassView)
                            Hyperlink supplyLink = new Hyperlink("补录课次");
                            // At click time the school's whole ClassView list is fetched and the
                            // one with this row's classId is handed over with the current student.
                            supplyLink.setOnAction(event -> SupplyStudentCourseConsumesController.showDialog(RestFactory.getInstance().getHttpService()
                                    .getClassViewsBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId()).stream()
                                    .filter(classView -> classView.getClassId() == classId.intValue()).findFirst().get(), student));
                            //无权限时禁用所有操作
                            if (!isTrue) {
                                // 排课 is not in this list; it is governed only by the role check
                                // below.
                                curriLink1.setDisable(true);
                                curriLink2.setDisable(true);
                                curriLink3.setDisable(true);
                                curriLink4.setDisable(true);
                                supplyLink.setDisable(true);
                            }
                            //剩余课时
                            if(studentClass.getBugHour()<=0){
                            	// With no bought hours left there is nothing to refund, so only
                            	// 退课时 is turned off.
                            	curriLink2.setDisable(true);
                            }
                            // Both hour links are off when the deduct method is KHKF or the status
                            // is 4. Example: enabled 1, bugHour 0, deduct method not KHKF, isTrue
                            // true leaves every link on except 退课时.
                            if(DeductMethodEnum.KHKF.getDeductMethod()==studentClass.getDeductMethod() || studentClass.getEnabled() == 4){
                            	curriLink1.setDisable(true);
                            	curriLink2.setDisable(true);
                            }
                            Hyperlink arrangeLink = new Hyperlink("排课");
                            // Only the manager role may arrange lessons.
                            if(!Constant.APP_ROLE_MANAGER.equals(SchoolLauncher.getRole().getRoleCode())){
                            	arrangeLink.setDisable(true);
                            }
                            KoalaApplication.floatShowTooptip(arrangeLink);
                            arrangeLink.setOnAction(event -> {
                                try {
                                    // The arrange dialog is given the whole student, not this
                                    // enrollment.
                                    FXMLLoader fxmlLoader = new FXMLLoader(StudentCourseArrangeController.class.getResource("StudentCourseArrange.fxml"));
                                    BorderPane vBox = fxmlLoader.load();
                                    StudentCourseArrangeController controller = fxmlLoader.getController();
                                    controller.setStudent(student);
                                    KoalaApplication.showModalMessage(vBox);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            });
                            box.getChildren().addAll(curriLink1,curriLink2,curriLink3,curriLink4,arrangeLink,supplyLink);
                            // This runs after the earlier checks and only disables more: at status
                            // 0 a MONTH-type enrollment shows no links at all, while other types
                            // keep 排课详情, 排课 and 补录课次.
                            if(studentClass.getEnabled()==0) {
                            	if(studentClass.getCourseType() == CourseType.MONTH){
                                	box.getChildren().clear();
                                }else{
                                	curriLink1.setDisable(true);
                                    curriLink2.setDisable(true);
                                    curriLink3.setDisable(true);
                                }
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
     * 退班处理流程
     *
     * @param studentClass
     */
    private void refundClass( StudentClass studentClass ) {
    	ExecutorsUtils.getInstance().execute(new FxTask<Long>() {
            @Override
            protected Long call() {
            	// Counts the lessons the student has attended in this class but that are not yet
            	// settled.
            	return httpService.findStudentCurriculumCount(studentClass.getStudent().getStudentId() , studentClass.getTeachClass().getClassId());
            }

            @Override
            protected void finished( Long curriculumCount ) {
            	// Any such lesson blocks the exit with a warning and nothing else happens.
            	if(curriculumCount > 0){
            		Dialogs.create()
            		.styleClass("cross-platform")
            		.masthead(null)
            		.title("提示")
            		.message("该生在当前班级还有已上课但未处理的课次，请先确认!").showWarning();
            		return;
            	}
            	// BBKF enrollments leave through ExitStudentClassController; every other deduct
            	// method goes to the direct confirm-and-exit path.
            	if (DeductMethodEnum.BBKF.getDeductMethod() == studentClass.getDeductMethod()) {
            		ExitStudentClassController.showDialog(studentClass, new DialogActionHandler<String>() {
            			@Override
            			public void okCallback(String type) {
            				loadStudentClass(ViewStudentClassController.this.type);
            			}
            		});
            	} else {
            		refundClassByKHKF(studentClass);
            	}
            }
        });
    }

    /**
     * 按节课扣费退班流程
     *
     * @param studentClass
     */
    private void refundClassByKHKF( StudentClass studentClass ) {
        //点击确定执行退班操作
        Action act = new DialogAction("确定");
        // A placeholder that showConfirm replaces with the chosen action; only the 确定 action leads
        // to the exit request.
        Action action = new DialogAction("");
        action = Dialogs.create().styleClass("cross-platform")
                .masthead(null).title("提示").message("确定要退班吗？")
                .actions(act, new DialogAction("取消")).showConfirm();
        if (act.equals(action)) {
            // The exit is recorded as a Tuition entry of consume type OUTCLASS, with the logged-in
            // user as the person who entered it.
            Tuition tuition = new Tuition();
            tuition.setStudent(studentClass.getStudent());
            tuition.setTeachClass(studentClass.getTeachClass());
            tuition.setRemark("退班");
            tuition.setConsumeType(ConsumeType.OUTCLASS);
            tuition.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
            tuition.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
            ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentClass>>() {

                @Override
                protected ExecuteResult<StudentClass> call(){
                	super.call();
                    // Sends the exit for the enrollment's student with the built Tuition record
                    // and the remark 退班.
                    return httpService.exitStudentClass(studentClass.getStudent().getStudentId(), tuition, "退班");
                }
                @Override
                protected void finished( ExecuteResult<StudentClass> studentExecuteResult ) {
                	// showMessage picks the failure or success text by result code, and the
                	// enrollments are reloaded in both cases.
                	showMessage(studentExecuteResult.getResultCode(),"退班失败","退班成功");
                    loadStudentClass(type);
                }
            });
        }

    }

    /**
     * 设置操作列
     */
    private void operateColumnFactory() {
        // Each lesson row gets 调课, 删除 and 操作记录 links, built only while an enrollment is selected
        // in the upper table.
        operateColumn.setCellFactory(new Callback<TableColumn<ClassView, Integer>, TableCell<ClassView, Integer>>() {
            @Override
            public TableCell<ClassView, Integer> call(TableColumn<ClassView, Integer> param) {

                TableCell<ClassView, Integer> tableCell = new TableCell<ClassView, Integer>() {
                    @Override
                   protected void updateItem(Integer sccId, boolean empty) {
                        super.updateItem(sccId, empty);
                        if (empty || sccId == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            HBox box = new HBox();
                            box.setAlignment(Pos.CENTER);
                            box.setSpacing(10);
                            box.setPadding(new Insets(0, 8, 0, 8));
                            // Read from the current selection when the cell is built; if nothing
                            // is selected, no links are added.
                            StudentClass studentClass = studentTable.getSelectionModel().getSelectedItem();
                            // Takes the first lesson in courseViews with this sccId; for by-day
                            // classes the sccId is the row number set in reloadStudentCourses.
                            StudentCourse studentCourse = courseViews.stream().filter(course -> course.getSccId() == sccId.intValue()).findFirst().get();
                            if(null != studentClass) {
                                Hyperlink transferLink = new Hyperlink("调课");
                                Hyperlink deleteLink = new Hyperlink("删除");
                                Hyperlink operatedLink = new Hyperlink("操作记录");
                                //权限
                                if(!Constant.APP_ROLE_MANAGER.equals(SchoolLauncher.getRole().getRoleCode())){
                                	// Non-managers can still open the operation record.
                                	transferLink.setDisable(true);
                                	deleteLink.setDisable(true);
                                }
                                //注意 已过去的课时，只能查看操作记录，不能做其他任何的操作
                                if(!studentCourse.getEndTime().after(new Date())){
                                	// A lesson whose end time is now or earlier cannot be deleted
                                	// or transferred.
                                	deleteLink.setDisable(true);
                                	transferLink.setDisable(true);
                                }
                                // 已请假的有效课时，需要能够进行调课操作
                                if(studentCourse.getAttendenceName().equals("请假") && studentCourse.isValid()){
                                	// This runs after the role and end-time checks, so a valid
                                	// lesson marked as leave (请假) keeps 调课 enabled whoever the
                                	// user is and whenever it ended.
                                	transferLink.setDisable(false);
                                }
                                
                                if(!isTrue){
                                }
                                Date startTime = studentCourse.getStartTime();
                                Date nowDate = new Date();
                                if(!studentCourse.isConsumed() && !studentCourse.isValid()) {
                                    if (startTime.before(nowDate)) {
                                    }
                                }
                                deleteLink.setOnAction(event -> {
                                    Action act = new DialogAction("确定");
                                    Action action = Dialogs.create().styleClass("cross-platform")
                                            .masthead(null).title("提示").message("确定要删该课时吗？")
                                            .actions(act, new DialogAction("取消")).showConfirm();
                                    if (act.equals(action)) {
                                        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Integer>>() {

                                            @Override
                                            protected ExecuteResult<Integer> call() {
                                            	// Without an mccId the lesson is identified by its
                                            	// sccId as text with courseType 0; otherwise by its
                                            	// mccId with courseType 1. Example: sccId 57 and no
                                            	// mccId send oldId "57" and courseType 0.
                                            	String oldId= null;
                                            	int courseType = 0;
                                            	if(studentCourse.getMccId() == null){
                                            		oldId = studentCourse.getSccId()+"";
                                            	}else{
                                            		courseType = 1;
                                            		oldId = studentCourse.getMccId();
                                            	}
                                            	Map<String,Object> params = new HashMap<String,Object>();
                                            	params.put("oldId", oldId);
                                            	params.put("courseType", courseType);
                                            	params.put("studentId", studentCourse.getStudentId());
                                            	params.put("classId", studentCourse.getClassId());
                                            	params.put("userId", SchoolLauncher.getInstance().getUser().getUserId());
                                                return httpService.deteleStudentCurriculum(params);
                                            }
                                            @Override
                                            protected void finished( ExecuteResult<Integer> executeResult ) {
                                                // On success both tables are reloaded and the same
                                                // enrollment object is selected again.
                                                if (executeResult.getResultCode() == ResultCode.SUCCESS) {
                                                	showMessage(executeResult.getResultCode(),"不符合课时删除条件，删除失败","学员课时删除成功");
                                                    reloadStudentCourses();
                                                    loadStudentClass(type);
                                                    studentTable.getSelectionModel().select(studentClass);
                                                } else {
                                                	// A failure leaves both tables as they are.
                                                	showMessage(executeResult.getResultCode(),"班级，删除失败","学员课时删除失败");
                                                }
                                            }
                                        });
                                    }

                                });
                                operatedLink.setOnAction(event->{
                                    // The operation record is open to every user and for lessons
                                    // in the past.
                                    ViewStudentCurrOperatedRecordController.showDialog(studentCourse);
                                });
                                
                                transferLink.setOnAction(event -> {
                                    // Opens the transfer dialog in "tiaoke" mode; a confirmed
                                    // transfer reloads only the lesson table.
                                    StudentCourseTransferController.showDialog(studentCourse, studentClass, "tiaoke", new DialogActionHandler<Boolean>() {
                                        @Override
                                        public void okCallback(Boolean o) {
                                            reloadStudentCourses();
                                        }
                                    });
                                });
                                box.getChildren().addAll(transferLink,deleteLink,operatedLink);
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
     * 按天班级
     */
    @FXML
    public void selectDayClassButtonAction( ActionEvent event ) {
        // Highlights this toggle, greys the other two, sets the kind code and reloads the
        // enrollments of that kind.
        dayClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        type = "2";
        loadStudentClass(type);
    }

    /**
     * 常规班级
     */
    @FXML
    public void selectCommonClassButtonAction( ActionEvent event ) {
        // Same pattern as the other kind handlers, with code "0".
        commonClass.setStyle("-fx-base: #FFE5B4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        type = "0";
        loadStudentClass(type);
    }

    /**
     * 班中班
     */
    @FXML
    public void selectTeamClassButtonAction( ActionEvent event ) {
        // Same pattern as the other kind handlers, with code "1".
        teamClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        type = "1";
        loadStudentClass(type);
    }


    /**
     * 导出按钮事件
     */
    @FXML
    public void handleExportButtonAction( ActionEvent event ) throws UnsupportedEncodingException {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("导出EXCEL文件");
        // Exporting needs a selected enrollment; otherwise a warning is shown and no file is asked
        // for.
        StudentClass studentClass = studentTable.getSelectionModel().getSelectedItem();
        if (studentClass == null) {
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请选择学员报班班级").showWarning();
            return;
        }
        // The suggested file name joins the student name, the class name and 课程表.
        fileChooser.setInitialFileName(student.getStudentName() + studentClass.getTeachClass().getClassName() + "课程表");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XLSX Files", "*.xlsx"));
        Stage stage = new Stage();
        // The save dialog is owned by a new Stage that is never shown.
        File file = fileChooser.showSaveDialog(stage);
        if (file != null) {
			// Only a chosen file starts the export; cancelling returns null and does nothing.
			exportStudentCourses(file.getAbsolutePath());
        }
    }

    private void exportStudentCourses( String fileName ) {
    	ExecutorsUtils.getInstance().execute(new FxTask<List<StudentCourse>>() {
            @Override
            protected List<StudentCourse> call() {
                // The enrollment is read from the selection again when the task runs.
                StudentClass studentClass = studentTable.getSelectionModel().getSelectedItem();
                // The lesson list starts from the course date, or from the join date when no
                // course date is set, the same rule as reloadStudentCourses.
                Date courseDate = studentClass.getCourseDate()==null?studentClass.getJoinDate():studentClass.getCourseDate();
                String dateStr = CalendarUtils.formatDate(courseDate);
                return httpService.getStudentCourseByStudentIdAndClassId(studentClass.getTeachClass().getClassId(), dateStr, student.getStudentId());
            }

            @Override
            protected void finished(List<StudentCourse> classViews) {
                //创建XSSFWorkbook对象(excel的文档对象)
                XSSFWorkbook wb = new XSSFWorkbook();
                //建立新的sheet对象（excel的表单）
                XSSFSheet sheet = wb.createSheet("学员课程");
                //在sheet里创建第一行（表头）
                XSSFRow row = sheet.createRow(0);
                // The centred style is applied only to the header cells.
                XSSFCellStyle style = wb.createCellStyle();
                style.setAlignment(XSSFCellStyle.ALIGN_CENTER);
                XSSFCell cell = row.createCell(0);
                cell.setCellValue("姓名");
                cell.setCellStyle(style);
                cell = row.createCell(1);
                cell.setCellValue("班级");
                cell.setCellStyle(style);
                cell = row.createCell(2);
                cell.setCellValue("教室");
                cell.setCellStyle(style);
                cell = row.createCell(3);
                cell.setCellValue("教师");
                cell.setCellStyle(style);
                cell = row.createCell(4);
                cell.setCellValue("日期");
                cell.setCellStyle(style);

                cell = row.createCell(5);
                cell.setCellValue("开始时间");
                cell.setCellStyle(style);

                cell = row.createCell(6);
                cell.setCellValue("结束时间");
                cell.setCellStyle(style);
                // Lesson rows start at sheet row 1, below the header in row 0, in the order the
                // server returned them.
                for (int i = 0; i < classViews.size(); i++) {
                    row = sheet.createRow(i + 1);
                    StudentCourse view = classViews.get(i);
                    row.createCell(0).setCellValue(student.getStudentName());
                    row.createCell(1).setCellValue(view.getClassName());
                    row.createCell(2).setCellValue(view.getRoomName());
                    row.createCell(3).setCellValue(view.getTeacherName());
                    // Dates are written as yyyy-MM-dd text and times as HH:mm text, so a lesson
                    // starting at 9:05 shows 09:05.
                    row.createCell(4).setCellValue(new SimpleDateFormat("yyyy-MM-dd").format(view.getCurriculumDate()));
                    row.createCell(5).setCellValue(new SimpleDateFormat("HH:mm").format(view.getStartTime()));
                    row.createCell(6).setCellValue(new SimpleDateFormat("HH:mm").format(view.getEndTime()));
                }
                FileOutputStream fos = null;
                try {
                    // The workbook is written only once all rows are built; either exception shows
                    // the same export error dialog.
                    fos = new FileOutputStream(new File(fileName));
                    wb.write(fos);
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("导出失败!").showError();
                } catch (IOException e) {
                    e.printStackTrace();
                    Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("导出失败!").showError();
                }
            }
        });


    }

    /**
     * 加载学生课程
     */
    private void reloadStudentCourses() {
        // With no selected enrollment the lesson table and its title stay as they are.
        StudentClass studentClassParam = studentTable.getSelectionModel().getSelectedItem();
        if (studentClassParam != null) {
            // The title names the selected class so the user can see whose lessons are listed.
            titleCourse.setText("学生课表" + "(" + studentClassParam.getClassName() + ")");
            if (studentClassParam.getEnabled() == 3) {
            }
            // The previous class's courses go at once, so a failed request shows none of them.
            courseViews.clear();
            ExecutorsUtils.getInstance().execute(new FxTask<List<StudentCourse>>() {
                @Override
                protected List<StudentCourse> call(){
                    // Lessons are requested from the course date, or from the join date when no
                    // course date is set.
                    Date courseDate = studentClassParam.getCourseDate()==null?studentClassParam.getJoinDate():studentClassParam.getCourseDate();
                    String dateStr = CalendarUtils.formatDate(courseDate);
                    return httpService.getStudentCourseByStudentIdAndClassId(studentClassParam.getClassId(),dateStr,student.getStudentId());
                }
                @Override
                protected void finished( List<StudentCourse> classViews ) {
                    // A null response leaves the course list empty, as it was cleared above. An
                    // empty list clears it through setAll.
                    if (classViews != null) {
                        // Rows are numbered from 1. For by-day classes (type "2") the sccId is
                        // also replaced by that number, so three lessons get sccIds 1, 2 and 3,
                        // which the lesson action cells then match on.
                        int i = 1;
                        for (StudentCourse sc : classViews) {
                        	if("2".equals(type)){
                            	sc.setSccId(i);
                            }
                            sc.setRowNum(i);
                            i = i + 1;
                        }
                        courseViews.setAll(classViews);
                    }
                }
            });
        }
    }

    /**
     * 加载学生报读班级
     *
     * @param type
     */
    private void loadStudentClass( String type ) {
        // The type parameter hides the field of the same name, so the request uses the value
        // passed in.
        ExecutorsUtils.getInstance().execute(new FxTask<List<StudentClass>>() {
            @Override
            protected List<StudentClass> call() {
            	// Without a student, null is returned, which leads to the clearing branch below.
            	if(null != student){
            		return httpService.getStudentClassesByStudentIdAndTeachMethod(student.getStudentId(), type);
            	}else{
            		return null;
            	}
            }
            @Override
            protected void finished( List<StudentClass> studentClassList ) {
                // A non-empty reply replaces the enrollments and selects the first, which fires
                // the selection listener and loads its lessons.
                if(null != studentClassList && studentClassList.size()>0){
                	studentClasses.setAll(studentClassList);
                    studentTable.getSelectionModel().selectFirst();
                }else{
                	// An empty or null reply clears both tables and resets the lesson title
                	// without a class name.
                	studentClasses.clear();
                	courseViews.clear();
                	titleCourse.setText("学生课表");
                }
            }
        });
    }

    public void setStudent( Student student ) {
        this.student = student;
        // This must run after the FXML is loaded, because it writes to labTitle. It reloads
        // the classes of the currently selected class kind.
        labTitle.setText("报读信息" + "(" + student.getStudentName() + ")");
        loadStudentClass(type);
    }

    
    /**
     * 停课，复课，加限制条件操作
     * @param event
     */
    @FXML
    public void handleStopCurriculummButton( ActionEvent event ) {
        // Only a selected enrollment whose course is of HOUR type is acted on; other types and an
        // empty selection do nothing.
        StudentClass studentClass = studentTable.getSelectionModel().getSelectedItem();
        if (studentClass != null) {
        	
            if (studentClass.getTeachClass().getCourse().getCourseType() == CourseType.HOUR) {
                // Status 3 is offered recovery (复课) after a confirmation.
                if (studentClass.getEnabled() == 3) {
                    Action act = new DialogAction("确定");
                    Action action = Dialogs.create().styleClass("cross-platform")
                            .masthead(null).title("提示").message("确定要复课吗？")
                            .actions(act, new DialogAction("取消")).showConfirm();
                    if (act.equals(action)) {
                    	ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Integer>>() {
                            @Override
                            protected ExecuteResult<Integer> call() {
                            	 return httpService.addRecoverCurriculum(student.getStudentId(), studentClass.getTeachClass().getClassId());
             
                            }
                            @Override
                            protected void finished( ExecuteResult<Integer> executeResult ) {
                                if (executeResult.getResultCode() == ResultCode.SUCCESS) {
                                	showMessage(executeResult.getResultCode(),"","学员复课成功");
                                    // After a recovery the enrollments and the lessons are both
                                    // reloaded.
                                    loadStudentClass(type);
                                    reloadStudentCourses();
                                } else {
                                	showMessage(executeResult.getResultCode(),"学员复课失败，请重新操作","");
                                }
                            }
                        });
                    }
                }
                // Status 1 is offered a stop (停课); this check sees the same local status, so one
                // click never asks for both.
                if (studentClass.getEnabled() == 1) {
                    // When bought hours equal consumed hours nothing is left to stop, so only a
                    // warning is shown.
                    if (studentClass.getBugHour() == studentClass.getConsumeHour()) {
                        Dialogs.create().styleClass("cross-platform")
                                .masthead(null).title("提示").message("该班级课时已经消耗完毕，不能停课!")
                                .showWarning();
                        return;
                    }
                    Action act = new DialogAction("确定");
                    Action action1 = Dialogs.create().styleClass("cross-platform")
                            .masthead(null).title("提示").message("确定要停该班级课时吗？")
                            .actions(act, new DialogAction("取消")).showConfirm();
                    if (act.equals(action1)) {
                    	ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Integer>>() {
                            @Override
                            protected ExecuteResult<Integer> call() {
                            	 return httpService.addStopCurriculum(student.getStudentId(), studentClass.getTeachClass().getClassId());
             
                            }
                            @Override
                            protected void finished( ExecuteResult<Integer> executeResult ) {
                                if (executeResult.getResultCode() == ResultCode.SUCCESS) {
                                	showMessage(executeResult.getResultCode(),"","学员停课成功");
                                	loadStudentClass(type);
                                	reloadStudentCourses();
                                } else if(executeResult.getResult() == -1){
                                	showMessage(executeResult.getResultCode(),"学员停课失败，请对今天以前的学员做课时确认","学员停课");
                                }else {
                                	showMessage(executeResult.getResultCode(),"学员停课失败，请重新操作","");
                                }
                            }
                        });
                    }
                }
            }

            if(studentClass.getTeachClass().getCourse().getCourseType() == CourseType.MONTH){
            }
        }
    }

    /**
     * 补录课消
     */
    @FXML
    public void handleSupplyConsumesAction(ActionEvent event) {
        // Opens the supply-consumes dialog for the student as a whole, not for one enrollment.
        SupplyConsumesController.showDialog(student);
    }

    /**
     * 显示学生报读班级对话框
     *
     * @param student
     */
    public static void showDialog( Student student, boolean isTrue ) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(ViewStudentClassController.class.getResource("ViewStudentClass.fxml"));
            BorderPane vBox = fxmlLoader.load();
            ViewStudentClassController controller = fxmlLoader.getController();
            // The student is fetched again by id before the dialog opens, so the dialog works on
            // the server's current record.
            student = RestFactory.getInstance().getHttpService().getStudenByStudentId(student.getStudentId());
            // setStudent must follow load() because it writes to labTitle, and setIsTrue follows
            // it; any exception is only printed and the dialog is not shown.
            controller.setStudent(student);
            controller.setIsTrue(isTrue);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 设置权限
     * @param isTrue
     */
    public void setIsTrue(boolean isTrue){
        // Besides the row links, only the supply-consumes button follows this flag.
        this.isTrue = isTrue;
        supplyConsumesBtn.setDisable(!isTrue);
    }
    
    @FXML
	public void handleQueryButtonAction(ActionEvent event){
    	// When nothing is chosen the current student stays; either way the enrollments and lessons
    	// are requested again.
    	if(studentComboBox.getSelectionModel().getSelectedItem() != null){
    		student = studentComboBox.getSelectionModel().getSelectedItem() ;
        	setStudent(student);
    	}
    	loadStudentClass(type);
    	reloadStudentCourses();
	}

}
