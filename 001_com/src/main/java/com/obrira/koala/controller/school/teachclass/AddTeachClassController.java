/*
 * Dialog controller that adds or edits a teaching class. showDialog(type, ...) loads the FXML,
 * which runs initialize. It then calls setData to record the mode ("add" or "edit"), the ClassView
 * being edited and the teach method, fills the form, and starts the background loads for courses,
 * grades and subjects. The shared teachClass object collects the voucher settings from the
 * checkbox handlers and the condition dialog. handleSaveButtonAction copies the rest of the form
 * onto it, sends it to the HTTP service to add or update, and hands the resulting ClassView to the
 * caller's DialogActionHandler.
 */
package com.obrira.koala.controller.school.teachclass;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.controller.school.curriculum.BatchAddCurriculumController;
import com.obrira.koala.controller.school.curriculum.BatchAddMonthCurriculumController;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.NianJis;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.XueKes;
import com.obrira.koala.entity.meta.ClassState;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.entity.meta.TeachClassEnum;
import com.obrira.koala.entity.meta.TeachMethod;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.vo.UserVo;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

/**
 * Works only after setData has run, because the save and load paths read buttonType, classView and
 * teachMethod, which setData sets.
 */
public class AddTeachClassController extends DialogController implements Initializable {
    /**
     * Holds the empty-value validators; handleSaveButtonAction returns at once while any
     * registered control is empty.
     */
    private ValidationSupport validationSupport = new ValidationSupport();

    @FXML
    private TextField className;

    @FXML
    private ComboBox<UserVo> masterNameComboBox;

    @FXML
    private ComboBox<Course> courseComboBox;

    @FXML
    private ComboBox<TeachClassEnum> classTypeComboBox;

    @FXML
    private ComboBox<NianJis> nianJiComboBox;

    @FXML
    private ComboBox<XueKes> xuKeComboBox;

    @FXML
    private ToggleGroup classStateGroup;

    @FXML
    private Label deductMethodLable;

    @FXML
    private Label senderLable;

    @FXML
    private HBox nianJiHBox;

    @FXML
    private HBox xueKeHBox;

    @FXML
    private RadioButton deductMethod1;

    @FXML
    private RadioButton deductMethod2;

    @FXML
    private RadioButton recruitState;

    @FXML
    private RadioButton recruitState2;

    @FXML
    private RadioButton masterConfirm;

    @FXML
    private RadioButton teacherConfirm;

    @FXML
    private RadioButton masterSender;

    @FXML
    private RadioButton teacherSender;

    @FXML
    private Label title;

    @FXML
    private Label nianji;

    @FXML
    private Label CourseMinute;

    @FXML
    private Label CourseUnitPrice;

    @FXML
    private Label xueke;

    @FXML
    private TextArea remark;

    /**
     * Either "add" or "edit", compared by string everywhere; any other value matches neither
     * branch.
     */
    private String buttonType;

    /**
     * For an edit this is the class being changed. Save also reads its class id when adding, so it
     * must not be null then either.
     */
    private ClassView classView;

    /**
     * Used as an index into TeachMethod.values(). The value 2 means the class has no single grade
     * or subject: the combo boxes are hidden and the lists are shown as joined labels instead.
     */
    private Integer teachMethod;

    /**
     * Fetched once and cached. setMasterNameComboBox searches this same list so the selected index
     * matches the combo box items.
     */
    private List<UserVo> allSchoolUsers = null;

    /**
     * Stays -1 unless setMasterNameComboBox finds the class's current master; the update call
     * receives it next to the new master id.
     */
    private int oldMasterId = -1;

    @FXML
    private Button saveBtn;

    @FXML
    private CheckBox checkUsed;

    @FXML
    private CheckBox vouacherCondition;

    @FXML
    private Hyperlink setVouacherCondition;

    /**
     * Created in initialize and sent when saving. SetVouacherConditionAction may replace it with
     * the object the condition dialog returns.
     */
    private TeachClass teachClass = null;

    /**
     * Result of checkCropIsJoin. 0 hides every voucher control and forces the voucher fields to
     * zero or null on save; only 1 lets the checkboxes decide.
     */
    private int state;

    /**
     * Shows the voucher-condition controls while "use voucher" is ticked. Unticking also resets
     * the condition flag and the limit, so a hidden condition cannot survive.
     */
    @FXML
    public void CheckUsedAction(ActionEvent event) {
        if (checkUsed.isSelected()) {
            vouacherCondition.setVisible(true);
            setVouacherCondition.setVisible(true);
            teachClass.setUsedVoucher(1);
        } else {
            vouacherCondition.setVisible(false);
            setVouacherCondition.setVisible(false);
            teachClass.setUsedVoucher(0);
            teachClass.setSetCondition(0);
            teachClass.setMaxLimit(0.0);
        }
    }

    /**
     * Unticking the condition clears the limit and time range and also sets usedVoucher to 0. Save
     * later restores usedVoucher from the checkbox.
     */
    @FXML
    public void setConditionAction(ActionEvent event) {
        if (vouacherCondition.isSelected()) {
            teachClass.setSetCondition(1);
        } else {
            teachClass.setSetCondition(0);
            teachClass.setUsedVoucher(0);
            teachClass.setMaxLimit(0.0);
            teachClass.setStartTime(null);
            teachClass.setEndTime(null);
        }
    }

    /**
     * Save stays disabled while the condition dialog is open, and is enabled again only when its
     * callback fires.
     */
    @FXML
    public void SetVouacherConditionAction() {
        saveBtn.setDisable(true);
        SetVouacherConditionController.showDialog(teachClass, new DialogActionHandler<TeachClass>() {
            @Override
            public void okCallback(TeachClass tc) {
                if (tc != null) {
                    // A non-null result replaces the whole object. Any field set on the old
                    // teachClass before this point is kept only if the dialog's copy carries it.
                    teachClass = tc;
                }
                saveBtn.setDisable(false);
            }
        });
    }

    /**
     * Runs during FXML loading, before setData, so buttonType is still null here. The course
     * handler below therefore checks the mode when it fires, not when it is attached.
     */
    public void initialize(URL url, ResourceBundle resourceBundle) {
        teachClass = new TeachClass();

        remark.setWrapText(true);
        title.setText("新增班级");

        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();// 加载一些自定义样式
        validationSupport.setValidationDecorator(cssDecorator);

        // Only the four fields every class needs are validated here; grade and subject validators
        // are added in setData when teachMethod is not 2.
        validationSupport.registerValidator(courseComboBox, Validator.createEmptyValidator("必选项"));
        validationSupport.registerValidator(className, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(classTypeComboBox, Validator.createEmptyValidator("必选项"));
        validationSupport.registerValidator(masterNameComboBox, Validator.createEmptyValidator("必填项"));
        // With no saved type the key match in loadClassTypeList fails, so the first entry is
        // selected.
        loadClassTypeList(null);
        loadMasterList();
        classTypeComboBox.getItems().addAll();
        // Any course selection refreshes the minute and price labels. Only in add mode does it
        // reload the grade and subject lists for the new course, with no preselection. Edit mode
        // loads those once from setData with the saved ids.
        courseComboBox.setOnAction((event) -> {
            CourseMinute.setText(String.valueOf(courseComboBox.getSelectionModel().getSelectedItem().getCourseMinute()));
            CourseUnitPrice.setText(String.valueOf(courseComboBox.getSelectionModel().getSelectedItem().getUnitPrice()));

            if ("add".equals(AddTeachClassController.this.buttonType)) {

                loadNianJiList(null, courseComboBox.getSelectionModel().getSelectedItem().getCourseId());
                loadXuKeList(null, courseComboBox.getSelectionModel().getSelectedItem().getCourseId());
            }
        });

        String comment = "学生排课时会从学生班级账户或学生账户预先扣除费用，每上完一个课次时不从班级现金余额扣除相应的费用，扣除的费用可在学生班级账户中查看未消耗金额。";

        KoalaApplication.setRadioButtonTooptip(deductMethod1, comment);

        comment = "学生排课时不会预先扣除费用，每上完一个课次时从班级现金余额扣除相应的金额，扣完后再从学生账户现金余额扣费。";
        KoalaApplication.setRadioButtonTooptip(deductMethod2, comment);

        // A blocking service call made while the form is built; its result is kept in state for
        // setData and save.
        state = RestFactory.getInstance().getHttpService().checkCropIsJoin();
        if (state == 0) {
            checkUsed.setVisible(false);
            vouacherCondition.setVisible(false);
            setVouacherCondition.setVisible(false);
        }
    }

    /**
     * The call step asks the service for the courses of this teach method in the current school.
     * Edit mode uses a different endpoint from add mode. The finished step then puts the result
     * into the course combo box.
     */
    private void loadCourse() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<Course>>() {
            @Override
            protected List<Course> call() {
                if ("edit".equals(AddTeachClassController.this.buttonType)) {
                    return httpService.getCourseByTeachMethodAdStu(AddTeachClassController.this.teachMethod, SchoolLauncher.getInstance().getSchool().getSchoolId());
                } else {
                    return httpService.getCourseByTeachMethod(AddTeachClassController.this.teachMethod, SchoolLauncher.getInstance().getSchool().getSchoolId());
                }
            }

            @Override
            protected void finished(List<Course> courses) {
                // A null or empty result leaves the combo box untouched.
                if (null != courses && courses.size() > 0) {
                    AddTeachClassController.this.courseComboBox.getItems().setAll(courses);
                    //编辑班级
                    if ("edit".equals(AddTeachClassController.this.buttonType)) {
                        // Edit mode selects the course whose id equals the class's course id, and
                        // fills the labels from it. findFirst().get() throws if no such course is
                        // in the list.
                        AddTeachClassController.this.courseComboBox.getSelectionModel().select(courses.stream().filter(p -> p.getCourseId() == classView.getCourseId()).findFirst().get());
                        AddTeachClassController.this.CourseMinute.setText(String.valueOf(courseComboBox.getSelectionModel().getSelectedItem().getCourseMinute()));
                        AddTeachClassController.this.CourseUnitPrice.setText(String.valueOf(courseComboBox.getSelectionModel().getSelectedItem().getUnitPrice()));
                    }
                }
            }
        });
    }

    /**
     * Loads the grades for courseId. nianJisId is the grade to preselect, or null or 0 for none.
     */
    private void loadNianJiList(Integer nianJisId, Integer courseId) {
        ExecutorsUtils.getInstance().execute(new FxTask<List<NianJis>>() {
            @Override
            protected List<NianJis> call() {
                return httpService.getAllNianJis(courseId);
            }

            @Override
            protected void finished(List<NianJis> courses) {
                // For teach method 2 the grade names are joined into one label that replaces the
                // HBox contents; an empty result leaves the HBox as it was.
                if (AddTeachClassController.this.teachMethod == 2) {
                    Label nianJiLabel = new Label();
                    nianJiLabel.setMaxWidth(200);
                    if (null != courses && courses.size() > 0) {
                        StringBuffer nianJiText = new StringBuffer("");
                        for (NianJis course : courses) {
                            nianJiText.append(course.getGradeName() + "、");
                        }

                        // Drops the trailing separator. For grades A and B the buffer holds
                        // "A、B、", and this yields "A、B".
                        nianJiLabel.setText(nianJiText.toString().substring(0, nianJiText.length() - 1));
                        nianJiHBox.getChildren().clear();
                        nianJiHBox.getChildren().addAll(nianJiLabel);
                    }
                } else {
                    if (null != courses && courses.size() > 0) {
                        AddTeachClassController.this.nianJiComboBox.getItems().setAll(courses);
                        // The loop keeps the last grade whose id matches. With no match, nothing
                        // is selected and the validator flags the box.
                        if (nianJisId != null && nianJisId > 0) {
                            NianJis nj = null;
                            for (NianJis njs : courses) {
                                if (njs.getGradeId() == nianJisId) nj = njs;
                            }
                            if (nj != null) {
                                AddTeachClassController.this.nianJiComboBox.getSelectionModel().select(nj);
                            }
                        }
                    } else {
                        // Clearing prevents grades from a previous course from staying selectable
                        // after the new course turns out to have none.
                        AddTeachClassController.this.nianJiComboBox.getItems().clear();
                    }
                }
            }
        });
    }

    /**
     * Same flow as loadNianJiList, for subjects: teach method 2 shows a joined label, and any
     * other method fills the combo box and preselects xueKesId.
     */
    private void loadXuKeList(Integer xueKesId, Integer courseId) {
        ExecutorsUtils.getInstance().execute(new FxTask<List<XueKes>>() {
            @Override
            protected List<XueKes> call() {
                return httpService.getAllXueKes(courseId);
            }

            @Override
            protected void finished(List<XueKes> courses) {
                if (AddTeachClassController.this.teachMethod == 2) {
                    Label xueKeLabel = new Label();
                    if (null != courses && courses.size() > 0) {
                        StringBuffer xueKeText = new StringBuffer("");
                        for (XueKes xueKes : courses) {
                            xueKeText.append(xueKes.getSubjectName() + "、");
                        }
                        // Removes the final separator, so "X、Y、" becomes "X、Y".
                        xueKeLabel.setText(xueKeText.toString().substring(0, xueKeText.length() - 1));
                        xueKeHBox.getChildren().clear();
                        xueKeHBox.getChildren().addAll(xueKeLabel);
                    }
                } else {
                    if (null != courses && courses.size() > 0) {
                        AddTeachClassController.this.xuKeComboBox.getItems().setAll(courses);

                        if (xueKesId != null && xueKesId > 0) {
                            XueKes xk = null;
                            for (XueKes xks : courses) {
                                if (xks.getSubjectId() == xueKesId) xk = xks;
                            }
                            if (xk != null) {
                                xuKeComboBox.getSelectionModel().select(xk);
                            }
                        }
                    } else {
                        // Removes stale subjects when the chosen course has none.
                        AddTeachClassController.this.xuKeComboBox.getItems().clear();
                    }
                }
            }
        });
    }

    /**
     * Lists the TeachClassEnum values from index 1 on, leaving out any whose value is "全部", and
     * selects the one whose key equals classType.
     */
    private void loadClassTypeList(Integer classType) {
        List<TeachClassEnum> classTypes = new ArrayList<>();
        int index = 0;
        TeachClassEnum[] teachClassEnums = TeachClassEnum.values();
        // Index 0 is skipped. Enum value i therefore sits at combo position i-1, and save stores
        // the selected position plus one as the class type.
        for (int i = 1; i < teachClassEnums.length; i++) {
            if (!"全部".equals(teachClassEnums[i].getValue())) {
                classTypes.add(teachClassEnums[i]);
            }
            // Worked case: classType 3 matches enum index 3, which sets index 2. Save then writes
            // 2 + 1 = 3. The match works only while no entry before it was left out. A null
            // classType becomes the text "null", which leaves the index at 0.
            if (teachClassEnums[i].getKey().equals(classType + "")) index = i - 1;
        }
        classTypeComboBox.getItems().setAll(classTypes);
        classTypeComboBox.getSelectionModel().select(index);
    }

    /**
     * Fills the master combo box with every user of the current school. The HTTP fetch happens
     * only on the first call.
     */
    private void loadMasterList() {
        List<UserVo> userVos = new ArrayList<>();
        if (allSchoolUsers == null) {
            allSchoolUsers = RestFactory.getInstance().getHttpService().findAllBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
        }
        masterNameComboBox.getItems().setAll(allSchoolUsers);
    }

    /**
     * Selects the class's current master by matching user ids against allSchoolUsers and records
     * that id as oldMasterId. If the server returns no master, nothing is selected and oldMasterId
     * stays -1.
     */
    private void setMasterNameComboBox() {
        UserVo userVo = RestFactory.getInstance().getHttpService().getMasterByClassId(classView.getClassId());
        if (userVo != null) {
            int i = 0;
            for (UserVo userVol : allSchoolUsers) {
                if (userVol.getUserId().equals(userVo.getUserId())) {
                    oldMasterId = userVo.getUserId();
                    masterNameComboBox.getSelectionModel().select(i);
                    break;
                }
                i++;
            }
        }
    }

    //新增或编辑班级时将数据绑定到窗体
    private void setData(ClassView classView, String buttonType, Integer teachMethod) {
        // These three fields must be set before loadCourse starts, because its call and finished
        // steps read them.
        this.buttonType = buttonType;
        this.classView = classView;
        this.teachMethod = teachMethod;

        //获取业务线课程
        loadCourse();

        //新增
        if ("add".equals(this.buttonType)) {
            // A new class starts in the recruiting state. Save needs a selected toggle in
            // classStateGroup.
            recruitState.setSelected(true);
            // teachMethod must be a valid ordinal of TeachMethod, or this indexing throws.
            title.setText("新增班级(" + TeachMethod.values()[teachMethod] + ")");
            // For teach method 2 the combo boxes are hidden and get no validators, so save can
            // proceed without a grade or subject.
            if (teachMethod == 2) {
                xuKeComboBox.setVisible(false);
                nianJiComboBox.setVisible(false);
            } else {
                validationSupport.registerValidator(xuKeComboBox, Validator.createEmptyValidator("必填项"));
                validationSupport.registerValidator(nianJiComboBox, Validator.createEmptyValidator("必选项"));
            }
        }
        // Edit mode copies the ClassView into the form. Course, deduction method and comment
        // sender are locked because they cannot change after creation here.
        if ("edit".equals(this.buttonType)) {
            title.setText("编辑 " + classView.getClassName() + " 班级");
            courseComboBox.setDisable(true);

            //绑定优惠券数据
            if (classView.getUsedVoucher() == 1) {
                // The checkbox is made visible in both branches. The later check of state hides it
                // again when voucher use is off for this school.
                checkUsed.setVisible(true);
                checkUsed.setSelected(true);
                vouacherCondition.setVisible(true);
                setVouacherCondition.setVisible(true);
                teachClass.setUsedVoucher(1);
            } else {
                checkUsed.setVisible(true);
                vouacherCondition.setVisible(false);
                setVouacherCondition.setVisible(false);
                teachClass.setUsedVoucher(0);
            }
            // The saved limit and time range are copied only when a condition was set. Otherwise
            // teachClass keeps null times, which save treats as having no condition yet.
            if (classView.getSetCondition() == 1) {
                vouacherCondition.setVisible(true);
                vouacherCondition.setSelected(true);
                setVouacherCondition.setVisible(true);
                teachClass.setMaxLimit(classView.getMaxLimit());
                teachClass.setStartTime(classView.getStartTime());
                teachClass.setEndTime(classView.getEndTime());
                teachClass.setSetCondition(1);
            } else {
                teachClass.setSetCondition(0);
            }
            // Must come after the voucher block, which made the controls visible regardless of
            // state.
            if (state == 0) {
                checkUsed.setVisible(false);
                vouacherCondition.setVisible(false);
                setVouacherCondition.setVisible(false);
            }

            // Reselects the saved class type using the index mapping in loadClassTypeList.
            loadClassTypeList(classView.getClassType());
            // Any deduction method other than 2 is shown as method 1.
            if (classView.getDeductMethod() == 2) {
                deductMethod2.setSelected(true);
            } else {
                deductMethod1.setSelected(true);
            }
            deductMethodLable.setDisable(true);
            deductMethod1.setDisable(true);
            deductMethod2.setDisable(true);

            // Only RECRUIT and CLOSE map to a radio button. Any other state leaves the group
            // without a selection.
            if (classView.getClassState().name().equals("RECRUIT"))
                recruitState.setSelected(true);
            if (classView.getClassState().name().equals("CLOSE"))
                recruitState2.setSelected(true);
            className.setText(classView.getClassName());
            remark.setText(classView.getRemark());

            // Sender type 0 means the master sends comments; any other value is shown as teacher.
            if (classView.getCommentSenderType() == 0) {
                masterSender.setSelected(true);
            } else {
                teacherSender.setSelected(true);
            }
            senderLable.setDisable(true);
            masterSender.setDisable(true);
            teacherSender.setDisable(true);

            if (!"edit".equals(this.buttonType)) {
            }

            // Runs a blocking service call; it uses allSchoolUsers, which initialize has already
            // filled.
            setMasterNameComboBox();
            // Loads grades and subjects for the class's own course and preselects the saved ids;
            // course changes cannot trigger this later because the course box is disabled.
            loadNianJiList(classView.getNianJisId(), classView.getCourseId());
            loadXuKeList(classView.getXueKesId(), classView.getCourseId());

            // Validators are registered only for teach methods other than 2, the same rule as in
            // add mode.
            if (teachMethod != 2) {
                validationSupport.registerValidator(xuKeComboBox, Validator.createEmptyValidator("必填项"));
                validationSupport.registerValidator(nianJiComboBox, Validator.createEmptyValidator("必选项"));
            }
        }
    }

    @FXML
    public void handleSaveButtonAction(ActionEvent event) throws Exception {
        // The registered empty validators guard the combo-box reads below: the subject and grade
        // lookups would throw on a null selection otherwise.
        if (validationSupport.isInvalid()) return;

        String className = this.className.getText();
        //判断标示是否为编辑
        if (classView.getClassId() > 0) {
            // Only a positive id is copied, so a new class is sent without one and an edit updates
            // the existing row.
            teachClass.setClassId(classView.getClassId());
        }
        //检查班级名称是否重复
        int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
        className = this.className.getText();
        // The server returns classes in this school with the same name. Entries with the edited
        // class's own id are skipped. Editing class 7 with result [7] passes; result [7, 9] blocks
        // the save.
        List<TeachClass> teachClassesa = RestFactory.getInstance().getHttpService().getTeachClassNameExist(this.className.getText(), schoolId);
        boolean classNameExit = false;
        if (teachClassesa.size() > 0) {
            for (TeachClass tc : teachClassesa) {
                if (tc.getClassId() == classView.getClassId()) continue;
                classNameExit = true;
                break;
            }
        }

        if (classNameExit) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("班级名称不能重复！").showWarning();
            return;
        }

        //授课方式为2时不需要选择年级和学科
        if (teachMethod != 2) {
            // Safe to dereference only because these combo boxes carry validators whenever
            // teachMethod is not 2.
            teachClass.setXueKesId(this.xuKeComboBox.getSelectionModel().getSelectedItem().getSubjectId());
            teachClass.setXueKesName(this.xuKeComboBox.getSelectionModel().getSelectedItem().getSubjectName());
            teachClass.setNianJisId(this.nianJiComboBox.getSelectionModel().getSelectedItem().getGradeId());
            teachClass.setNianJisName(this.nianJiComboBox.getSelectionModel().getSelectedItem().getGradeName());
        }
        // Voucher fields are settled in a fixed order: defaults for a condition with no dialog
        // data, then clearing when the condition is off, then clearing when voucher use is off.
        // The last rule wins.
        if (state == 1) {
            // A condition ticked without ever opening the condition dialog gets defaults: limit
            // 100.0 and a start and end time of now.
            if (vouacherCondition.isSelected() && teachClass.getStartTime() == null) {
                teachClass.setMaxLimit(100.0);
                teachClass.setStartTime(new Date());
                teachClass.setEndTime(new Date());
            }

            if (!vouacherCondition.isSelected()) {
                teachClass.setMaxLimit(0.0);
                teachClass.setStartTime(null);
                teachClass.setEndTime(null);
                teachClass.setSetCondition(0);
            } else {
                teachClass.setSetCondition(1);
            }

            // Unticked voucher use overrides any condition left from the handlers or the dialog.
            if (!checkUsed.isSelected()) {
                teachClass.setUsedVoucher(0);
                teachClass.setSetCondition(0);
                teachClass.setStartTime(null);
                teachClass.setEndTime(null);
                teachClass.setMaxLimit(0.0);
            }
        } else {
            // When state is not 1, vouchers are never saved, whatever the hidden controls hold.
            teachClass.setUsedVoucher(0);
            teachClass.setSetCondition(0);
            teachClass.setStartTime(null);
            teachClass.setEndTime(null);
            teachClass.setMaxLimit(0.0);
        }
        // When state is 1 the final usedVoucher follows the checkbox, replacing whatever the action
        // handlers or the condition dialog left on teachClass; otherwise it stays 0.
        teachClass.setUsedVoucher(state == 1 && checkUsed.isSelected() ? 1 : 0);

        // Position plus one gives the class type key; see loadClassTypeList for the matching
        // reverse mapping.
        teachClass.setClassType(classTypeComboBox.getSelectionModel().getSelectedIndex() + 1);
        teachClass.setClassName(this.className.getText());
        teachClass.setCourse(courseComboBox.getSelectionModel().getSelectedItem());
        // Each toggle's user data must be a ClassState constant name, and a toggle must be
        // selected, or this line throws.
        teachClass.setClassState(ClassState.valueOf((String) classStateGroup.getSelectedToggle().getUserData()));

        teachClass.setRemark(remark.getText());
        teachClass.setSchool(SchoolLauncher.getInstance().getSchool());
        teachClass.setMinimumWage(0.00d);
        teachClass.setConfirmerType(0);
        // The saved deduction method and sender type follow the radio buttons; in edit mode these
        // are locked to the values loaded from the class.
        if (deductMethod2.isSelected())
            teachClass.setDeductMethod(2);
        else
            teachClass.setDeductMethod(1);
        if (masterSender.isSelected())
            teachClass.setCommentSenderType(0);
        else
            teachClass.setCommentSenderType(1);

        // Read here on the form thread, then captured by the task. A null master is sent as -1.
        UserVo userVo = masterNameComboBox.getSelectionModel().getSelectedItem();
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<ClassView>>(saveBtn) {
            @Override
            protected ExecuteResult<ClassView> call() {
                super.call();
                // Edit sends the old and new master ids so the service can tell whether the master
                // changed. Add generates a 32-character UUID without dashes as the class uuid.
                if ("edit".equals(AddTeachClassController.this.buttonType)) {
                    return RestFactory.getInstance().getHttpService().updateTeachClass2(AddTeachClassController.this.teachClass, oldMasterId, userVo == null ? -1 : userVo.getUserId());
                } else {
                    //新增班级
                    teachClass.setClassUuid(java.util.UUID.randomUUID().toString().replaceAll("-", ""));
                    ExecuteResult<ClassView> result = null;
                    if (userVo != null)
                        result = httpService.addTeachClass(AddTeachClassController.this.teachClass, schoolId, userVo.getUserId());
                    else
                        result = httpService.addTeachClass(AddTeachClassController.this.teachClass, schoolId, -1);
                    return result;
                }
            }

            @Override
            protected void finished(ExecuteResult<ClassView> courseClassExecuteResult) {
                // Only SUCCESS and FAIL are handled; any other result code shows nothing and
                // leaves the dialog open.
                if (courseClassExecuteResult.getResultCode() == ResultCode.SUCCESS) {

                    showMessage(courseClassExecuteResult.getResultCode(), courseClassExecuteResult.getMessage());
                    // After adding, this dialog closes first. The user is then asked whether to
                    // schedule lessons now, and a yes opens the batch dialog that matches the
                    // course type.
                    if (!"edit".equals(AddTeachClassController.this.buttonType)) {
                        closeDialog();

                        Action act = new DialogAction("确定");
                        Action action = Dialogs.create()
                                .styleClass("cross-platform")
                                .masthead(null)
                                .title("提示").message("是否立即排课？").actions(act,
                                        new DialogAction("取消")
                                ).showConfirm();
                        // Month courses open the month scheduler and hour courses the hour
                        // scheduler. A failure there is printed, and the caller's callback still
                        // runs.
                        if (act.equals(action)) {
                            try {
                                try {
                                    ClassView classView = courseClassExecuteResult.getResult();
                                    if (classView.getCourseType() == CourseType.MONTH) {
                                        BatchAddMonthCurriculumController.showDialog(classView);
                                    }
                                    if (classView.getCourseType() == CourseType.HOUR) {
                                        BatchAddCurriculumController.showDialog(classView);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Throwable e) {
                                throw e;
                            }


                        }
                        // The caller always gets the new ClassView, whichever answer was chosen.
                        dialogActionHandler.okCallback(courseClassExecuteResult.getResult());
                    } else {
                        // Edit closes through closeDialogAll instead of closeDialog and skips the
                        // scheduling prompt.
                        closeDialogAll();
                        dialogActionHandler.okCallback(courseClassExecuteResult.getResult());
                    }
                }
                // Add mode shows the server's failure message; edit mode shows a fixed message
                // instead.
                if (courseClassExecuteResult.getResultCode() == ResultCode.FAIL) {
                    if (!"edit".equals(AddTeachClassController.this.buttonType))
                        showMessage(courseClassExecuteResult.getResultCode(), courseClassExecuteResult.getMessage());
                    else
                        showMessage(courseClassExecuteResult.getResultCode(), "编辑班级失败！");
                }
            }
        });
    }

    /**
     * Shows the form without calling setData or setting a handler, so no mode, class, teach method
     * or course list is set.
     */
    public static void showDialog() {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(TeachClassesController.class.getResource("AddTeachClass.fxml"));
            BorderPane vBox = fxmlLoader.load();
            AddTeachClassController controller = fxmlLoader.getController();
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The FXML path is resolved relative to TeachClassesController's package.
     */
    public static void showDialog(String type, ClassView classView, Integer teachMethod, DialogActionHandler dialogActionHandler) {

        try {
            FXMLLoader fxmlLoader = new FXMLLoader(TeachClassesController.class.getResource("AddTeachClass.fxml"));
            BorderPane vBox = fxmlLoader.load();
            AddTeachClassController controller = fxmlLoader.getController();
            // Must follow load(): load injects the controls and runs initialize, which creates
            // teachClass; setData writes to both.
            controller.setData(classView, type, teachMethod);
            controller.setDialogActionHandler(dialogActionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
