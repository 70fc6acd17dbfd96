/*
 * Modal dialog for back-filling lessons that one student has already consumed. showDialog loads
 * the FXML, then setClassView sets the title and setStudent fills the class picker with the
 * student's hour-based classes. Choosing a class, or pressing query, fetches that class's lessons
 * for the year and month in the spinners into the table list, which the other handlers also use.
 * The supply action takes the ticked rows, asks for confirmation, rejects the batch if any row is
 * not consumed or has not yet ended, and posts the rest. On success the posted rows leave the
 * table, and each negative result code maps to its own message.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.Constant;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.view.CourseView;

import java.net.URL;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;

/**
 * 补录时消耗课次，针对学生
 */
public class SupplyStudentCourseConsumesController extends DialogController implements Initializable {

    private ValidationSupport validationSupport = new ValidationSupport();

    @FXML
    private Label dialogTitle;

    @FXML
    private Spinner<Integer> year;
    @FXML
    private Spinner<Integer> month;

    @FXML
    private TableView<CourseView> courseTable;
    @FXML
    private TableColumn checkBoxColumn;
    @FXML
    private CheckBox checkAll;
    @FXML
    private TableColumn operateColumn;
    @FXML
    private Button deleteAll;

    @FXML
    private ComboBox<TeachClass> teachClass;

    /**
     * Backing list of courseTable; a reload replaces its contents, and a successful supply removes
     * rows from it.
     */
    private ObservableList<CourseView> courseViews = FXCollections.observableArrayList();
    /**
     * Holds the ticked rows taken in handleSupplyAction; the background task posts them, and its
     * finished step uses them to remove rows.
     */
    private List<CourseView> checkCourses;
    private ClassView classView;
    private Student student;
    /**
     * Null until a class is chosen; while it is null, a reload fetches nothing and the table keeps
     * its current rows.
     */
    private TeachClass teachClassSelect;
    private double remMoney;

    public SupplyStudentCourseConsumesController() {
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // For the teacher role the deleteAll button is hidden; the same button is disabled while a
        // supply request runs.
        if (Constant.APP_ROLE_TEACHER.equals(SchoolLauncher.getRole().getRoleCode())) {
            deleteAll.setVisible(false);
        }

        LocalDate localDate = LocalDate.now();
        // The year spinner spans 2014 to 2050 and the month spinner 1 to 12, and both start at
        // today's values.
        this.year.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(2014, 2050, localDate.getYear()));
        this.month.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 12, localDate.getMonth().getValue()));
        courseTable.setItems(courseViews);
        // The load that follows finds no class selected yet, so the table stays empty until a
        // class is chosen.
        checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));
        // 年、月、班级刷新数据
        reloadStudentCourses();
    }

    /**
     * 班级刷新数据
     */
    private void reloadStudentCourses() {

        ExecutorsUtils.getInstance().execute(new FxTask<List<CourseView>>() {

            @Override
            protected List<CourseView> call() {
                int yearValue = year.getValue();
                // The month sent is one less than the value shown, e.g. a spinner value of 3 is
                // sent as 2; the final argument is passed as 0.
                int monthValue = month.getValue() - 1;
                if (null != teachClassSelect) {
                    return httpService.getMonthCourseViewsByClassId(teachClassSelect.getClassId(), yearValue, monthValue, 0);
                } else {
                    // A null result tells finished to keep the rows already shown.
                    return null;
                }
            }

            @Override
            protected void finished(List<CourseView> classViews) {
                if (null != classViews) {
                    courseViews.setAll(classViews);
                }
            }
        });
    }

    private void setClassView(ClassView classView) {
        this.classView = classView;
        // The title shows the class name.
        dialogTitle.setText(classView.getClassName());
    }

    /**
     * Builds the dialog from its FXML for the class and the student and shows it modally. A load
     * failure is only printed, and no dialog appears.
     */
    public static void showDialog(ClassView classView, Student student) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(SupplyStudentCourseConsumesController.class
                    .getResource("SupplyStudentCourseConsumes.fxml"));
            BorderPane vBox = (BorderPane) fxmlLoader.load();
            SupplyStudentCourseConsumesController controller = (SupplyStudentCourseConsumesController) fxmlLoader.getController();
            controller.setClassView(classView);
            controller.setStudent(student);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @FXML
    public void handleCheckAllAction(ActionEvent event) {

        // Only consumed rows are changed; rows not yet consumed keep their check state.
        boolean checked = ((CheckBox) event.getTarget()).isSelected();
        for (CourseView s : courseViews) {
            if (s.isConsumed()) {
                // Together the two steps leave the row's flag equal to the header box. Ticked
                // first sets false, then the else branch sets true; unticked first sets true, then
                // the flag is reset to false.
                s.setChecked(!checked);
                // 已消耗的课次可补录
                if (s.getChecked()) {
                    s.setChecked(false);
                } else {
                    s.setChecked(true);
                }
            }
        }
    }

    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        reloadStudentCourses();
    }

    @FXML
    public void selectedTeachClass(ActionEvent event) {
        // Stores the chosen class so that reloadStudentCourses queries its lessons, with year and
        // month taken from the spinners.
        teachClassSelect = teachClass.getSelectionModel().getSelectedItem();
        // 二次查询
        reloadStudentCourses();
    }

    // 加载学生的课时课程班级
    public void setStudent(Student student) {
        this.student = student;
        // The student and the student's wallet are dereferenced at once, so both must be non-null.
        remMoney = student.getStudentWallet().getBalance();
        ExecutorsUtils.getInstance().execute(new FxTask<List<TeachClass>>() {

            @Override
            protected List<TeachClass> call() {
                return httpService.getTeachClassesByStudentId(student.getStudentId());
            }

            @Override
            protected void finished(List<TeachClass> classrooms) {
                // 此处过滤，只显示课时课程
                classrooms = classrooms.stream()
                        .filter(num -> num.getCourse().getCourseType() == CourseType.HOUR)
                        .collect(Collectors.toList());
                // Every class that passed the HOUR filter also passes this check and is appended
                // to the picker.
                for (TeachClass t : classrooms) {
                    if (t.getCourse().getCourseType() == CourseType.HOUR) {
                        teachClass.getItems().add(t);
                    }
                }
            }
        });
    }

    // 所选条件的课次补录
    public void handleSupplyAction(ActionEvent action) {
        // Rows are taken from courseViews in table order; when none is ticked, the header box is
        // also cleared.
        checkCourses = courseViews.stream().filter(CourseView::getChecked).collect(Collectors.toList());
        if (null == checkCourses || checkCourses.size() == 0) {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择至少一行再操作!").showWarning();
            checkAll.setSelected(false);
        } else {
            Action act = new DialogAction("确定");
            Action actionAll = Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null).title("提示").message("确定补录课时吗？")
                    .actions(act, new DialogAction("取消"))
                    .showConfirm();
            // Any choice other than the confirm action, including closing the dialog, cancels the
            // supply.
            if (!act.equals(actionAll)) {
                return;
            }
            Date nowDate = new Date();
            for (CourseView course : checkCourses) {
                // A row is rejected if it is not consumed or ends after the current moment; one
                // such row stops the whole batch before any request is sent.
                if (!course.isConsumed() || course.getEndTime().after(nowDate)) {
                    Dialogs.create().styleClass("cross-platform").masthead(null)
                            .title("提示").message("未消耗的课时不能补录!").showWarning();
                    return;
                }
            }

            // The button stays disabled while the request runs and is re-enabled in finished
            // whatever the result.
            deleteAll.setDisable(true);
            // 补录课时
            int studentId = student.getStudentId();
            // The current user's id and real name are sent with the request as the person entering
            // the data.
            int inputId = SchoolLauncher.getInstance().getUser().getUserId();
            String inputName = SchoolLauncher.getInstance().getUser().getRealName();
            ExecutorsUtils.getInstance().execute(new FxTask<Integer>() {
                @Override
                protected Integer call() {
                    return this.httpService.addSupplyCurriculums(checkCourses, studentId, inputId, inputName);
                }

                @Override
                protected void finished(Integer pageResult) {
                    // 1 means success; -1 duplicate lessons, -2 not enough unconsumed lessons, -3
                    // a general failure, and -4 lessons that were not approved. Any other value
                    // shows no message.
                    if (pageResult == 1) {
                        showMessage(ResultCode.SUCCESS, "补录成功", "补录成功");
                        // 表中剔除
                        for (CourseView tmp : checkCourses) {
                            // Rows are matched by curcId, so every table row sharing the id of a
                            // posted lesson is removed.
                            courseViews.removeIf(place -> place.getCurcId() == tmp.getCurcId());
                        }
                    }
                    if (pageResult == -1) {
                        showMessage(ResultCode.FAIL, "学生存在重复课次，请重新选择", "学生存在重复课次，请重新选择");
                    }
                    if (pageResult == -2) {
                        showMessage(ResultCode.FAIL, "未消耗课次不够", "未消耗课次不够");
                    }
                    if (pageResult == -3) {
                        showMessage(ResultCode.FAIL, "补录失败", "补录失败");
                    }
                    if (pageResult == -4) {
                        showMessage(ResultCode.FAIL, "不能补录未审核通过的课次", "不能补录未审核通过的课次");
                    }
                    deleteAll.setDisable(false);
                }
            });
        }
    }
}
