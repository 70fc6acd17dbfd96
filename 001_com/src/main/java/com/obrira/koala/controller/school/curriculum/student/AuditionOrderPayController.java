/*
 * Runs the dialog where staff settle payment for a trial-lesson order. A caller passes the order
 * to setAuditionOrder, which fills the labels and then loads the student's lessons for the class
 * in the background into courseViews. The table, the check boxes, the row delete links and the
 * save action all work on that one list. The amount due is the unit price times the summed class
 * time of the checked lessons, and it is recomputed whenever a check changes or a lesson is
 * deleted. Saving sorts lessons into kept and removed ids, spreads the paid amount over the kept
 * lessons by class time, and posts the result.
 */
package com.obrira.koala.controller.school.curriculum.student;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.AuditionOrder;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.Constant;
import com.obrira.koala.view.AuditionOrderView;
import com.obrira.koala.view.CourseView;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.AuditionOrderVo;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;

public class AuditionOrderPayController extends DialogController implements Initializable {
    // 表单验证
    private ValidationSupport validationSupport = new ValidationSupport();
    @FXML private Label courseName;
    @FXML private Label className;
    @FXML private Label unitPrice;  //单价
    @FXML private Label beginDate;
    @FXML private RadioButton needPay;    //收费
    @FXML private RadioButton notPay;   //免费
    @FXML private Label shouldPay;//应缴
    @FXML private DoubleSpinner paid;//实缴
    @FXML private TableView<StudentCourse> courseTable;
    /**
     * Backs the table. Its contents are replaced on each reload, and lesson deletion, the
     * amount-due calculation and saving all read it.
     */
    private ObservableList<StudentCourse> courseViews = FXCollections.observableArrayList();
    @FXML private Label auditionCount;
    @FXML private Label remark;
    @FXML private Button saveBtn;
    /**
     * Filled in init with check-box cells bound to each lesson's checked property.
     */
    @FXML private TableColumn checkBoxColumn;
    /**
     * In initialize, its cell values are treated as the row's sccId and each cell shows a delete
     * link.
     */
    @FXML private TableColumn operateColumn;
    @FXML private Label labTitle;

    public AuditionOrderView getAuditionOrder() {
        return auditionOrder;
    }

    /**
     * Must be called after the FXML fields are injected, because it writes labTitle and then runs
     * init, which reads the order.
     */
    public void setAuditionOrder(AuditionOrderView auditionOrder) {
        labTitle.setText("试听课缴费操作（" + auditionOrder.getClassName() + "）");
        this.auditionOrder = auditionOrder;
        init();
    }

    private AuditionOrderView auditionOrder;
    /**
     * Static, so every instance of this controller shares it; init overwrites it with the first
     * class returned for the order's class id.
     */
    private static TeachClass teachClass;

    private void operateColumnFactory() {
    }

    /**
     * Disables the save button while the request runs. On SUCCESS it notifies the dialog handler,
     * if one is set, and closes all dialogs. On FAIL it enables the button again so the user can
     * retry.
     */
    public void saveStudentReportList(StudentReport studentReport) {
        List<StudentReport> studentReportList = new ArrayList<>();
        studentReportList.add(studentReport);
        saveBtn.setDisable(true);
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentReport>>() {
            @Override
            protected ExecuteResult<StudentReport> call() {
                ExecuteResult<StudentReport> result = null;
                return result;
            }

            @Override
            protected void finished(ExecuteResult<StudentReport> studentExecuteResult) {
                showMessage(studentExecuteResult.getResultCode(), "操作失败", "操作成功");
                if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                    // 关闭当前对话框并回调用户列表刷新
                    if (dialogActionHandler != null) {
                        dialogActionHandler.okCallback(null);
                    }
                    closeDialogAll();
                } else if (studentExecuteResult.getResultCode() == ResultCode.FAIL) {
                    saveBtn.setDisable(false);
                }
            }
        });
    }

    @FXML
    public void handleCheckAllAction(ActionEvent event) {
        // Checking the header box selects every lesson. Clearing it clears only lessons whose
        // attendance name is 待上課. Every other lesson is forced back to checked, so attended
        // lessons always stay in the order.
        boolean checked = ((CheckBox) event.getTarget()).isSelected();
        for (StudentCourse s : courseViews) {
            if (checked || s.getAttendenceName().equals("待上课")) {
                s.setChecked(checked);
            } else {
                s.setChecked(true);
            }
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        operateColumn.setCellFactory(new Callback<TableColumn<CourseView, Integer>, TableCell<CourseView, Integer>>() {
            @Override
            public TableCell<CourseView, Integer> call(TableColumn<CourseView, Integer> param) {
                TableCell<CourseView, Integer> tableCell = new TableCell<CourseView, Integer>() {
                    @Override
                    protected void updateItem(Integer sccId, boolean empty) {
                        super.updateItem(sccId, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else if (sccId != null) {
                            HBox box = new HBox();
                            box.setSpacing(10);
                            box.setAlignment(Pos.CENTER);
                            box.setPadding(new Insets(0, 8, 0, 8));
                            // Finds the row's lesson by sccId. Rows with an mccId were given their
                            // row number as sccId in reloadStudentCourses, so each row has an id
                            // to match on.
                            final StudentCourse courseView = courseViews.stream().filter(course -> course.getSccId() == sccId).findFirst().get();
                            Hyperlink deleteLink = new Hyperlink("删除");
                            // 判断删除权限和时间
                            Date nowDate = new Date();
                            Date d = courseView.getStartTime();
                            Format df = new SimpleDateFormat("yyyy-MM-dd");
                            String classDate = df.format(d);
                            boolean isConsumed = courseView.isConsumed();
                            // A lesson can't be deleted once it is consumed or once its start time
                            // has passed.
                            if (courseView.isConsumed() || courseView.getStartTime().before(nowDate))
                                deleteLink.setDisable(true);

                            // 绑定删除事件
                            deleteLink.setOnAction(event -> {
                                // 1. 获取用户的选择结果
                                final Action act = new DialogAction("确定");
                                Action action = Dialogs.create()
                                        .styleClass("cross-platform")
                                        .masthead(null)
                                        .title("提示")
                                        .message("确定删除该课次吗？")
                                        .actions(act, new DialogAction("取消"))
                                        .showConfirm();
                                if (act.equals(action)) {
                                    ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Integer>>() {
                                        @Override
                                        protected ExecuteResult<Integer> call() {
                                            String oldId = null;
                                            int courseType = 0;
                                            // With no mccId the lesson is identified by its sccId
                                            // as a string with courseType 0. Otherwise it is
                                            // identified by its mccId with courseType 1.
                                            if (courseView.getMccId() == null) {
                                                oldId = courseView.getSccId() + "";
                                            } else {
                                                courseType = 1;
                                                oldId = courseView.getMccId();
                                            }
                                            Map<String, Object> params = new HashMap<>();
                                            params.put("oldId", oldId);
                                            params.put("courseType", courseType);
                                            params.put("studentId", courseView.getStudentId());
                                            params.put("classId", courseView.getClassId());
                                            params.put("userId", SchoolLauncher.getInstance().getUser().getUserId());
                                            return httpService.deteleStudentCurriculum(params);
                                        }

                                        @Override
                                        protected void finished(ExecuteResult<Integer> pageResult) {
                                            if (pageResult.getResultCode() == ResultCode.SUCCESS) {
                                                // On success the lesson leaves the local list by
                                                // sccId and the amount due is recomputed. That keeps
                                                // the table and the total in step without a full
                                                // reload.
                                                courseViews.removeIf(place -> place.getSccId() == courseView.getSccId());
                                                setShouldPayValue();
                                            }
                                            showMessage(pageResult.getResultCode(), "删除失败", "删除成功");
                                        }
                                    });
                                }
                            });
                            // Users with the teacher role get an empty box, so no delete link
                            // appears for them.
                            if(!Constant.APP_ROLE_TEACHER.equals(SchoolLauncher.getRole().getRoleCode()))
                            {
                                box.getChildren().addAll(deleteLink);
                            }

                            setGraphic(box);
                        }
                    }
                };
                return tableCell;
            }
        });
    }

    public void init() {
        // Stays disabled until a charge option is chosen. Choosing the paid option enables it
        // through countRderUnitPriceAnddiscountPrice.
        paid.setDisable(true);
        checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));
        RestFactory.getInstance().getHttpService().getStudenByStudentId(auditionOrder.getStudentId());//获取学生信息
        List<TeachClass> list = RestFactory.getInstance().getHttpService().getTeachClassesByClassId(auditionOrder.getClassId());
        // Takes the first class in the list as the order's class.
        teachClass = list.get(0);//获取班级信息
        courseName.setText(auditionOrder.getCourseName());
        className.setText(auditionOrder.getClassName());
        unitPrice.setText(auditionOrder.getUnitPrice() + "");
        beginDate.setText(auditionOrder.getBeginDateStr());
        auditionCount.setText(auditionOrder.getBugHour() + "");
        //设置默认应缴
        if (needPay.isSelected()) {
            shouldPay.setText(auditionOrder.getReceivableFee() + "");
        } else {
            shouldPay.setText("0.0");
        }
        ExecutorsUtils.getInstance().execute(new FxTask<List<Teacher>>() {
            @Override
            protected List<Teacher> call() {
                return RestFactory.getInstance().getHttpService().getTeachersBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<Teacher> teachers) {

            }
        });
        operateColumnFactory();
        // 加载课程上课记录
        reloadStudentCourses();
    }


    /**
     * 根据是否免费设置应缴金额及实缴输入框状态
     *
     * @param isFree 是否免费
     * @param num    当前实缴值
     */
    private void countRderUnitPriceAnddiscountPrice(boolean isFree, Double num) {
        // Free orders show 0.0 as due and lock the paid input. Charged orders recompute the due
        // amount from the checked lessons and unlock the input.
        if (isFree) {
            shouldPay.setText("0.0");
            paid.setDisable(true);
        } else {
            setShouldPayValue();
            paid.setDisable(false);
        }
    }

    @FXML
    public void handleToggleGroupAction(ActionEvent event) {
        countRderUnitPriceAnddiscountPrice(false, paid.getValue());
    }

    @FXML
    public void handleToggleGroupFreeAction(ActionEvent event) {
        countRderUnitPriceAnddiscountPrice(true, paid.getValue());
    }

    /**
     * 加载课程上课记录
     */
    private void reloadStudentCourses() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<StudentCourse>>() {

            @Override
            protected List<StudentCourse> call() {
                String dateStr = CalendarUtils.formatDate(auditionOrder.getCourseDate());
                return httpService.getStudentCourseByStudentIdAndClassId(auditionOrder.getClassId(), dateStr, auditionOrder.getStudentId());
            }

            @Override
            protected void finished(List<StudentCourse> classViews) {
                // A null result leaves the table as it was.
                if (classViews != null) {
                    int i = 1;
                    for (StudentCourse sc : classViews) {
                        // Row numbers start at 1. Lessons that have an mccId also get that row
                        // number as their sccId, so the delete cells and the removal by sccId can
                        // tell those rows apart.
                        if(sc.getMccId() != null){
                            sc.setSccId(i);
                        }
                        sc.setRowNum(i);
                        i++;
                    }
                    courseViews.setAll(classViews);
                    courseTable.setItems(courseViews);
                    addCourseViewsListener();
                }
            }
        });
    }

    /**
     * Non-pending lessons are forced checked before their listener is attached, so that initial
     * forcing doesn't trigger a recompute. After that, every change to a lesson's checked state
     * recomputes the amount due.
     */
    private void addCourseViewsListener() {
        for (StudentCourse s : courseViews) {
            if (!"待上课".equals(s.getAttendenceName())) {
                s.setChecked(true);
            }
            s.checkedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    setShouldPayValue();
                }
            });
        }
    }


    /**
     * 设置应缴默认值
     */
    private void setShouldPayValue() {
        // Also re-checks any non-pending lesson, so attended lessons always count toward the
        // total.
        int countClass = 0;
        for (StudentCourse st : courseViews) {
            if (!st.getAttendenceName().equals("待上课")) {
                st.setChecked(true);
            }
            if (st.getChecked()) {
                countClass = countClass + st.getClassTime();
            }
        }
        // Parses the unit-price label set in init. For example, a unit price of 50 with checked
        // lessons of class time 2 and 1 gives countClass 3, so the amount due is 150.0.
        double shouldPayn = (Double.valueOf(unitPrice.getText())) * countClass;
        // 判断是否收费
        if (needPay.isSelected()) {
            shouldPay.setText(String.valueOf(shouldPayn));
            // Also copies the due amount into the paid input as its default.
            paid.setValue(shouldPayn);
        }
    }

    /**
     * Rounds each lesson's income to at most two decimals before it is parsed back to a Double.
     */
    private DecimalFormat df = new DecimalFormat("#.##");

    @FXML
    public void handleSaveButtonActionNew(ActionEvent event) {
        // 判断是否收费
        if (needPay.isSelected()) {
            // When charging with a positive amount due, a paid value of zero stops the save and
            // shows a message in the remark label. Otherwise the remark is reset to a blank space.
            if (shouldPay.getText() != "" && Double.parseDouble(shouldPay.getText()) > 0.0 && paid.getValue() == 0) {
                remark.setText("实收金额必须大于0!");
                return;
            }
            remark.setText(" ");
        }
        List<Integer> removeSccId = new ArrayList<>();
        List<Integer> updateSccId = new ArrayList<>();
        List<String> updateMccIds = new ArrayList<>();
        List<String> removeMccIds = new ArrayList<>();
        List<Double> incomes = new ArrayList<>();
        double shouldPayValue = Double.valueOf(shouldPay.getText());
        int classTimeSum = 0;
        // Total class time of the checked lessons; it is the divisor for the per-hour price below.
        for (StudentCourse s : courseViews) {
            if (s.getChecked()) {
                classTimeSum += s.getClassTime();
            }
        }
        double paidValue = paid.getValue();
        // Spreads the actual payment by class time. For example, 120 paid over a total of 3 gives
        // 40 per hour, so lessons of class time 2 and 1 get incomes of 80 and 40. With 100 paid
        // over 3, a lesson of class time 1 gets 33.33 after rounding.
        double unitPriceValue = paidValue / classTimeSum;
        for (StudentCourse st : courseViews) {
            if (st.getChecked()) {
                // A null or empty mccId sends the lesson to the sccId lists; otherwise it goes to
                // the mccId lists. The incomes list gets one entry per checked lesson of either
                // kind, in table order.
                if (null == st.getMccId()|| "".equals(st.getMccId())) {
                    updateSccId.add(st.getSccId());
                } else {
                    updateMccIds.add(st.getMccId());
                }
                double income = 0;
                income = unitPriceValue*st.getClassTime();
                incomes.add(Double.valueOf(df.format(income)));
            } else {
                if (null == st.getMccId() || "".equals(st.getMccId())) {
                    removeSccId.add(st.getSccId());
                } else {
                    removeMccIds.add(st.getMccId());
                }
            }
        }
        // Writes the list sizes, the totals and the ids to standard output.
        System.out.println("removeSccId:" + removeSccId.size());
        System.out.println("updateSccId:" + updateSccId.size());
        System.out.println("incomes:" + incomes.size());
        System.out.println(shouldPayValue);
        System.out.println(paidValue);
        for (int i = 0; i < updateSccId.size(); i++) {
            System.out.println("updateSccId:" + updateSccId.get(i));
            System.out.println("incomes:" + incomes.get(i));

        }
        for (int i = 0; i < removeSccId.size(); i++) {
            System.out.println("removeSccId:" + removeSccId.get(i));
        }
        // Carries the kept and removed ids of both kinds, the per-lesson incomes, the paid total,
        // the operator, and order state 1, together with the order, student and class ids.
        AuditionOrderVo aoVo = new AuditionOrderVo(removeSccId, updateSccId, incomes);
        aoVo.setRemoveMccIds(removeMccIds);
        aoVo.setUpdateMccIds(updateMccIds);
        aoVo.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
        aoVo.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
        aoVo.setOrderId(auditionOrder.getOrderId());
        aoVo.setOrderState(1);
        aoVo.setPaidValue(paidValue);
        aoVo.setStudentId(auditionOrder.getStudentId());
        aoVo.setClassId(auditionOrder.getClassId());

        ExecutorsUtils.getInstance().execute(new FxTask<AuditionOrderVo>() {
            @Override
            protected AuditionOrderVo call() {
                return httpService.saveAuditionOrder(aoVo, SchoolLauncher.getInstance().getUser().getUserId());
            }

            @Override
            protected void finished(AuditionOrderVo auditionOrderVo) {
                // The save counts as successful only when the returned order state is above zero.
                // Then the dialog closes and the handler is called with a new, empty
                // AuditionOrder.
                if (auditionOrderVo.getOrderState() > 0) {
                    showMessage(ResultCode.SUCCESS, "缴费成功！", "缴费成功！");
                    closeDialog();
                    dialogActionHandler.okCallback(new AuditionOrder());
                }
            }
        });
    }
}
