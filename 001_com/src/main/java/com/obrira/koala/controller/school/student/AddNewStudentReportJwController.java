/*
 * Drives a modal dialog that enrolls one student in a class for a chosen set of scheduled lessons
 * and records the price charged. The flow runs from teaching method to course to class. Each
 * choice reloads the next list through background FxTask calls on httpService, and picking a class
 * loads that class's lessons in the date range, minus those the student already has. Change
 * listeners on the price, discount, hour-count, coupon and coupon-hour spinners keep those values
 * consistent and recompute the amount due, using boolean flags so the listeners do not keep
 * re-triggering each other. Saving validates the form, asks for confirmation, posts one
 * StudentReport with the checked lesson ids, and on success may update a linked order before
 * closing.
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
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.KoclaOrderInfo;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentCurriculum;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.vo.ClassVo;
import com.obrira.koala.vo.CurriculumVo;

import java.io.IOException;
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
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

public class AddNewStudentReportJwController extends DialogController implements Initializable
{
    @FXML
    private Label studentName;
    @FXML
    private Label studentCode;
    @FXML
    private Label walletCode;
    @FXML
    private RadioButton oneTime;
    @FXML
    private RadioButton team;
    @FXML
    private RadioButton normal;
    @FXML
    private ComboBox<Course> courseComboBox;
    @FXML
    private ComboBox<ClassVo> classComboBox;
    @FXML
    private Label clasInfo;
    @FXML
    private DoubleSpinner factPrice; //  实际单价
    @FXML
    private DoubleSpinner discountNum; // 折扣
    @FXML
    private Label unitPrice; // 原单价
    @FXML
    private IntegerSpinner buyCount; //  报读课时
    /**
     * Shows the amount due as text, computed as factPrice × buyCount − couponMoney and rounded to
     * two places. Saving parses this text back with Double.parseDouble, so it must hold a number
     * by then.
     */
    @FXML
    private Label dueMoney;
    /**
     * Shows the student's balance in the selected class, or "0.00" when there is no StudentClass
     * record.
     */
    @FXML
    private Label classCashNum;
    /**
     * Holds the voucher amount subtracted from the due total. A listener keeps it in step with
     * presentNum, which holds the same voucher expressed in lesson hours.
     */
    @FXML
    private DoubleSpinner couponMoney;
    /**
     * Holds the voucher in lesson hours, equal to couponMoney divided by factPrice.
     */
    @FXML
    private DoubleSpinner presentNum;
    /**
     * Set to 100 in initialize and copied into the report's reward ratio.
     */
    @FXML
    private DoubleSpinner rewardNum;
    /**
     * Required by the validator and copied into the report's minimum wage.
     */
    @FXML
    private DoubleSpinner lowestMoney;

    /**
     * Raw column rendered with CheckBoxTableCell in initialize. Its ticks drive each row's checked
     * property, which the row listeners watch.
     */
    @FXML
    private TableColumn checkBoxColumn;
    @FXML
    private ComboBox<String> curriculumState; // 课次状态

    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;

    @FXML
    private TableView<CurriculumVo> curcTable;

    /**
     * Total class hours of the checked rows, as text. Validation requires it to equal buyCount.
     */
    @FXML
    private Label selectedCount;
    /**
     * Selected only while every row currently in the table is checked; the row listeners keep it
     * in sync.
     */
    @FXML
    private CheckBox checkAll;

    /**
     * Class chosen in classComboBox. While it is null, reloadStudentCourses fetches no lessons and
     * leaves the table empty.
     */
    private ClassVo teachClassSelect;

    /**
     * Backing list of curcTable. Each reload clears and refills it, and the check-all, buy-count
     * and save code all walk it in table order.
     */
    private ObservableList<CurriculumVo> curriculumsList = FXCollections.observableArrayList();

    private List<CurriculumVo> checkCourses; //  单子里面选中的课次

    /**
     * Marks the required controls registered in initialize. validateForm refuses to continue while
     * any of them is invalid.
     */
    private ValidationSupport validationSupport = new ValidationSupport();

    @FXML
    private Button submitBtn;

    @FXML
    private Button addCharge1;
    /**
     * Made visible only after a class is picked, because its handler reads the selected class.
     */
    @FXML
    private Button addCharge2;

    // 授课方式：0 oneTime，1 team，2 normal
    private Integer teachMethod = 0;

    /**
     * Reentrancy guard shared by the factPrice and discountNum listeners. Each of those listeners
     * writes the other's value, so without the guard they would recompute each other in a loop.
     */
    private boolean factValueflag = false;

    /**
     * Reentrancy guard shared by the couponMoney and presentNum listeners, which write each
     * other's values.
     */
    private boolean couponMoneyflag = false;

    /**
     * Guards between the buyCount listener, which ticks rows, and the row listeners, which write
     * buyCount. It stops each side from feeding the other while one is already changing values.
     */
    private boolean buyCountflag = false;

    /**
     * Filled asynchronously by setStudent. loadTeacherClass, reloadStudentCourses and save all
     * read it, so they assume that load has already finished.
     */
    private Student student;

    /**
     * The student's account in the selected class, set by selectedTeachClass. It is null when no
     * account exists, and save then counts its balance as zero.
     */
    private StudentClass studentClass;

    private int orderId; // 订单Id

    private KoclaOrderInfo koclaOrderInfo; // 更新订单状态后返回的信息


    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        // The default lesson query covers today through one month later.
        LocalDate localDate = LocalDate.now();
        startDate.setValue(localDate);
        endDate.setValue(localDate.plusMonths(1));
        // "全部" is treated as "no filter" in reloadStudentCourses. Each other label is compared
        // directly with a lesson's audit state.
        curriculumState.getItems().addAll("全部", "未消耗", "待审核", "已消耗", "审核不通过");
        curcTable.setItems(curriculumsList);

        selectedCount.setText("0");
        rewardNum.setValue(100d);
        // Submit stays disabled until at least one row is checked. The row listeners and check-all
        // are what enable it.
        submitBtn.setDisable(true);
        checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));
        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        validationSupport.registerValidator(courseComboBox, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(classComboBox, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(factPrice, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(discountNum, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(rewardNum, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(lowestMoney, Validator.createEmptyValidator("必填项"));
        // Applies the decorator at once, so empty required fields are marked before the user
        // touches them.
        validationSupport.redecorate();
        // Loads courses for teaching method 0, which matches the field's initial value, before any
        // radio button is clicked.
        loadCourse();
        // Registers the value listeners that keep prices, hours and the amount due consistent.
        // These must exist before the user edits any spinner.
        factPriceValueProperty();
        buyCountValueProperty();
        couponMoneyValueProperty();
        discountNumValueProperty();
        presentNumValueProperty();
    }

    @FXML
    public void handleOneAction(ActionEvent event)
    {
        // Each radio handler stores its method code (0 here, 1 for team, 2 for normal) and reloads
        // courses, but only when its button ends up selected.
        boolean checked = oneTime.isSelected();
        if (checked)
        {
            teachMethod = 0;
            loadCourse();
        }
    }

    @FXML
    public void handleTeamAction(ActionEvent event)
    {
        boolean checked = team.isSelected();
        if (checked)
        {
            teachMethod = 1;
            loadCourse();
        }
    }

    @FXML
    public void handleNoramlAction(ActionEvent event)
    {
        boolean checked = normal.isSelected();
        if (checked)
        {
            teachMethod = 2;
            loadCourse();
        }
    }

    /**
     * 加载课程
     */
    private void loadCourse()
    {
        // Clears the course list immediately, then fetches courses for the current teachMethod and
        // school on a worker. The items are replaced only for a non-empty reply, so a null or
        // empty reply leaves the box empty.
        courseComboBox.getItems().clear();
        ExecutorsUtils.getInstance().execute(new FxTask<List<Course>>()
        {
            @Override
            protected List<Course> call()
            {
                return httpService.getCourseByTeachMethod(teachMethod, SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<Course> courses)
            {
                if (null != courses && courses.size() > 0)
                {
                    courseComboBox.getItems().setAll(courses);
                }
            }
        });
    }


    /**
     * Loads the FXML located next to AddStudentReportController. It sets orderId, starts the
     * student load and attaches the handler before showing the view modally. Any failure is only
     * printed, and no dialog appears.
     */
    public static void showDialog(Student student, int orderId, DialogActionHandler actionHandler)
    {
        try
        {
            FXMLLoader fxmlLoader = new FXMLLoader(AddStudentReportController.class.getResource("AddNewStudentReportJw.fxml"));
            BorderPane vBox = fxmlLoader.load();
            AddNewStudentReportJwController controller = fxmlLoader.getController();
            // orderId is read later by SaveStudentClass to decide whether an order update follows
            // the save; zero means there is no order.
            controller.orderId = orderId;
            controller.setStudent(student);
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches a fresh copy of the student by id rather than keeping the passed object. The student
     * field and the labels are filled only in finished. A student without a wallet gets a prompt
     * text instead of a balance, and validation later blocks saving for that student.
     */
    public void setStudent(final Student studentParam)
    {
        ExecutorsUtils.getInstance().execute(new FxTask<Student>()
        {
            @Override
            protected Student call()
            {
                return httpService.getStudenByStudentId(studentParam.getStudentId());
            }

            @Override
            protected void finished(Student studentReturn)
            {
                student = studentReturn;
                studentCode.setText(student.getStudentCode());
                studentName.setText(student.getStudentName());
                if (student.getStudentWallet() != null)
                {
                    walletCode.setText(DoubleMathUtil.keepTwoAfterPoint(student.getStudentWallet().getBalance(), 2));
                } else
                {
                    walletCode.setText("请给学员建立学籍");
                }
            }
        });
    }


    @FXML
    public void handleQueryButtonAction(ActionEvent event)
    {
        // Reruns the lesson query using the current date range, state filter and selected class.
        reloadStudentCourses();

    }

    @FXML
    public void selectedCourse(ActionEvent event)
    {
        // Example: factPrice 80 with a course unit price of 100 gives a discount of 80 (80 / 100 ×
        // 100).
        Course course = courseComboBox.getSelectionModel().getSelectedItem();
        if (course != null)
        {
            clasInfo.setText("");
            // The unit price must be on the label before discountNum changes, because the discount
            // listener reads this label to rebuild factPrice.
            unitPrice.setText(course.getUnitPrice() + "");
            if (factPrice.getValue() > 0)
            {
                // Setting the discount fires the discount listener, which writes factPrice back as
                // unit price × discount / 100.
                discountNum.setValue(factPrice.getValue() / course.getUnitPrice() * 100d);
            }
            // Reloads the class list for the new course; that method clears the previous classes
            // first.
            loadTeacherClass(course.getCourseId());
        }
    }


    /**
     * 按课程加载学生可报读的班级
     *
     * @param courseId
     */
    private void loadTeacherClass(int courseId)
    {
        // Queries classes of this course in state "0" for the school and the loaded student; the
        // keys are sent exactly as written. This reads student, so setStudent must have finished.
        Map<String, Object> params = new HashMap<>();
        params.put("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId());
        params.put("couresId", courseId);
        params.put("classState", "0");
        params.put("studnetId", student.getStudentId());
        classComboBox.getItems().clear();
        ExecutorsUtils.getInstance().execute(new FxTask<List<ClassVo>>()
        {
            @Override
            protected List<ClassVo> call()
            {
                return httpService.findTeacherClassByStudent(params);
            }

            @Override
            protected void finished(List<ClassVo> classVos)
            {
                if (null != classVos && classVos.size() > 0)
                {
                    classComboBox.getItems().setAll(classVos);
                }
            }
        });
    }

    @FXML
    public void selectedTeachClass(ActionEvent actionEvent)
    {
        // Also called with a null event from the charge callbacks, to refresh the class balance.
        // It relies only on the combo box selection, not the event.
        ClassVo classVo = classComboBox.getSelectionModel().getSelectedItem();
        if (classVo != null)
        {
            // Deduct method 1 shows "预扣费"; every other value shows "课次扣费".
            clasInfo.setText(classVo.getDeductMethod() == 1 ? "预扣费" : "课次扣费");
        }
        teachClassSelect = classComboBox.getSelectionModel().getSelectedItem();

        //点击班级时同时查询该班级的课次
        reloadStudentCourses();
        if (teachClassSelect != null)
        {
            addCharge2.setVisible(true);
        }

        // This call runs synchronously on the calling thread. With no class selected it is skipped
        // and treated as "no record".
        StudentClass studentClass = classVo == null ? null : RestFactory.getInstance().getHttpService().getStudentClassByStudentId(student.getStudentId(), classVo.getClassId());
        if (studentClass != null)
        {
            classCashNum.setText(DoubleMathUtil.keepTwoAfterPoint(studentClass.getBalance(), 2));
        } else
        {
            classCashNum.setText("0.00");
        }
        // Stored so that save can add the class balance to the wallet balance when checking for a
        // shortfall.
        this.studentClass = studentClass;
    }

    private void reloadStudentCourses()
    {

        ExecutorsUtils.getInstance().execute(new FxTask<List<CurriculumVo>>()
        {
            @Override
            protected List<CurriculumVo> call()
            {
                // Both dates are formatted inside call, so the picker values at run time are what
                // get queried.
                String start = CalendarUtils.DATE_FORMATTER.format(startDate.getValue());
                String end = CalendarUtils.DATE_FORMATTER.format(endDate.getValue());
                if (null != teachClassSelect)
                {
                    return httpService.getMonthCourseViewsByClassIdForAll(teachClassSelect.getClassId(), start, end);
                }
                // With no class selected the task yields null, and finished then only clears the
                // table.
                return null;
            }

            @Override
            protected void finished(List<CurriculumVo> curriculums)
            {
                // Lessons the student already holds in this class are fetched here, inside
                // finished, and later removed from the result.
                List<StudentCurriculum> studentCurriculumList = new ArrayList<>();
                if (null != teachClassSelect)
                {
                    studentCurriculumList = httpService.findStudentCurriculumByStudentIdAndClassId(
                            student.getStudentId(), teachClassSelect.getClassId());
                }

                if (null != curriculums && curriculums.size() > 0)
                {
                    // Row numbers and listeners are attached before removal and filtering, so
                    // visible row numbers keep their positions from the full result.
                    int rowNum = 0;
                    for (CurriculumVo bean : curriculums)
                    {
                        rowNum++;
                        bean.setRowNum(rowNum);
                        bean.checkedProperty().addListener(new ChangeListener<Boolean>()
                        {
                            @Override
                            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
                            {
                                // Recounts over the rows now in the table. For example, checked
                                // rows of 2 and 3 hours give selectedCount 5, and buyCount also
                                // becomes 5 unless the buyCount listener is the one driving the
                                // change.
                                int count = 0;
                                int allCount = 0;
                                for (CurriculumVo c : curriculumsList)
                                {
                                    if (c.getChecked())
                                    {
                                        count++;
                                        allCount += c.getClassTime();
                                    }
                                }
                                selectedCount.setText(allCount + "");
                                if (!buyCountflag)
                                {
                                    buyCountflag = true;
                                    buyCount.setValue(allCount);
                                    buyCountflag = false;
                                }

                                // check-all is selected only when every listed row is checked.
                                if (count != curriculumsList.size())
                                {
                                    checkAll.setSelected(false);
                                } else
                                {
                                    checkAll.setSelected(true);
                                }

                                // Submit is enabled exactly while at least one row is checked.
                                if (count == 0)
                                {
                                    submitBtn.setDisable(true);
                                } else
                                {
                                    submitBtn.setDisable(false);
                                }

                            }
                        });
                    }
                }
                curriculumsList.clear();
                if (null != curriculums)
                {
                    // When the first held record has an mccId, only the first record per mccId is
                    // kept. Otherwise the held list is used as is and matched by curriculum id.
                    Set<String> mccIds = new HashSet<>();
                    List<StudentCurriculum> studentCurriculums = new ArrayList<>();
                    if (studentCurriculumList != null && studentCurriculumList.size() > 0)
                    {
                        if (studentCurriculumList.get(0).getMccId() != null)
                        {
                            for (StudentCurriculum sc : studentCurriculumList)
                            {
                                if (!mccIds.contains(sc.getMccId()))
                                {
                                    studentCurriculums.add(sc);
                                    mccIds.add(sc.getMccId());
                                }

                            }
                        } else
                        {
                            studentCurriculums = studentCurriculumList;
                        }
                    }
                    // Drops each lesson the student already holds. After a removal, i-- keeps the
                    // index on the element that shifted into that slot, and break stops scanning
                    // held records for the lesson just removed.
                    for (int i = 0; i < curriculums.size(); i++)
                    {
                        if (studentCurriculums != null && studentCurriculums.size() > 0)
                        {
                            for (StudentCurriculum sc : studentCurriculums)
                            {
                                // Matches held records to lessons by mccId, or by the record's
                                // curcId converted to a string when the first record has no mccId.
                                if (studentCurriculums.get(0).getMccId() != null)
                                {
                                    if (curriculums.size() > 0 && sc.getMccId().equals(curriculums.get(i).getId()))
                                    {
                                        curriculums.remove(curriculums.get(i));
                                        i--;
                                        break;
                                    }
                                } else
                                {
                                    if (String.valueOf(sc.getCurriculum().getCurcId()).equals(curriculums.get(i).getId()))
                                    {
                                        curriculums.remove(curriculums.get(i));
                                        i--;
                                        break;
                                    }

                                }
                            }
                        }
                    }
                    // When a state other than "全部" is chosen, only lessons whose audit state
                    // equals the chosen label reach the table.
                    if (curriculumState.getValue() != null && !curriculumState.getValue().equals("全部"))
                    {
                        for (CurriculumVo cv : curriculums)
                        {
                            if (cv.getAuditState().equals(curriculumState.getValue()))
                            {
                                curriculumsList.add(cv);
                            }
                        }
                    } else
                    {
                        curriculumsList.addAll(curriculums);
                    }
                }
            }
        });
    }

    private void buyCountValueProperty()
    {
        // Typing an hour count re-ticks rows from the top until the next row would exceed it.
        // Example: 5 hours over rows of 2, 2 and 2 ticks the first two rows (4 hours) and stops.
        // selectedCount then shows 4, so validation rejects the save until the counts match.
        buyCount.valueProperty().addListener(new ChangeListener<Integer>()
        {
            @Override
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue)
            {
                if (!buyCountflag)
                {
                    buyCountflag = true;
                    // buyCountflag is set here, so the row listeners fired by setChecked update
                    // selectedCount but do not write buyCount back.
                    if (curriculumsList.size() > 0)
                    {
                        int classTimes = newValue;
                        for (CurriculumVo c : curriculumsList)
                        {
                            c.setChecked(false);
                        }
                        for (int i = 0; i < curriculumsList.size(); i++)
                        {
                            CurriculumVo cv = curriculumsList.get(i);
                            if (classTimes < cv.getClassTime())
                            {
                                break;
                            }
                            cv.setChecked(true);
                            classTimes -= cv.getClassTime();
                        }
                    }
                    buyCountflag = false;
                }
                // The amount due is recomputed on every change, even when the flag was already
                // set. Example: price 80 × 10 hours − 100 voucher gives 700.0.
                double value = DoubleMathUtil.round(factPrice.getValue() * buyCount.getValue() - couponMoney.getValue(), 2);
                dueMoney.setText(value + "");
            }
        });
    }

    private void couponMoneyValueProperty()
    {
        couponMoney.valueProperty().addListener(new ChangeListener<Double>()
        {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue)
            {
                // Example: a voucher of 160 at a price of 80 sets presentNum to 2. The nested
                // presentNum listener finds the flag set, skips its own work and clears the flag;
                // the flag is then cleared again here.
                if (!couponMoneyflag)
                {
                    couponMoneyflag = true;
                    if (factPrice.getValue() > 0)
                    {
                        // Done only for a positive price, which avoids dividing by zero; with
                        // price 0 presentNum keeps its old value.
                        presentNum.setValue(DoubleMathUtil.div(couponMoney.getValue(), factPrice.getValue(), 2));
                    }
                    double value = DoubleMathUtil.round(factPrice.getValue() * buyCount.getValue() - couponMoney.getValue(), 2);
                    dueMoney.setText(value + "");
                    couponMoneyflag = false;
                } else
                {
                    couponMoneyflag = false;
                }

            }
        });
    }

    private void presentNumValueProperty()
    {
        presentNum.valueProperty().addListener(new ChangeListener<Double>()
        {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue)
            {
                // Reverse of the coupon listener. For example, 2 voucher hours at a price of 80
                // set couponMoney to 160, and the nested coupon listener skips its work and clears
                // the flag.
                if (!couponMoneyflag)
                {
                    couponMoneyflag = true;
                    if (factPrice.getValue() > 0)
                    {
                        couponMoney.setValue(DoubleMathUtil.mul(factPrice.getValue(), presentNum.getValue(), 2));
                    }
                    double value = DoubleMathUtil.round(factPrice.getValue() * buyCount.getValue() - couponMoney.getValue(), 2);
                    dueMoney.setText(value + "");
                    couponMoneyflag = false;
                } else
                {
                    couponMoneyflag = false;
                }
            }
        });
    }

    private void factPriceValueProperty()
    {
        factPrice.valueProperty().addListener(new ChangeListener<Double>()
        {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue)
            {
                // Recomputes the amount due, then derives the discount from the unit price label.
                // Example: factPrice 80 against unit price 100 gives discount 80. The nested
                // discount listener finds the flag set, skips its work and clears the flag.
                if (!factValueflag)
                {
                    factValueflag = true;
                    double value = DoubleMathUtil.round(factPrice.getValue() * buyCount.getValue() - couponMoney.getValue(), 2);
                    dueMoney.setText(value + "");
                    // A unit price of zero or less skips the discount update and avoids dividing
                    // by zero.
                    if (Double.valueOf(unitPrice.getText()) > 0)
                    {
                        discountNum.setValue(DoubleMathUtil.mul(DoubleMathUtil.div(factPrice.getValue(), Double.valueOf(unitPrice.getText()), 2), 100d, 2));
                    }
                    factValueflag = false;
                } else
                {
                    factValueflag = false;
                }
            }
        });
    }

    private void discountNumValueProperty()
    {
        discountNum.valueProperty().addListener(new ChangeListener<Double>()
        {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue)
            {
                // Example: a discount of 90 on a unit price of 100 sets factPrice to 90. The
                // nested price listener skips its work, and the amount due below is then computed
                // with the new price.
                if (!factValueflag)
                {
                    factValueflag = true;
                    if (Double.valueOf(unitPrice.getText()) > 0)
                    {
                        factPrice.setValue(DoubleMathUtil.div(DoubleMathUtil.mul(Double.valueOf(unitPrice.getText()), discountNum.getValue(), 2), 100d, 2));
                    }
                    double value = DoubleMathUtil.round(factPrice.getValue() * buyCount.getValue() - couponMoney.getValue(), 2);
                    dueMoney.setText(value + "");
                    factValueflag = false;
                } else
                {
                    factValueflag = false;
                }
            }
        });
    }

    @FXML
    public void handleSaveButtonAction(ActionEvent actionEvent)
    {


        // Collects the checked rows first; with none, the user is warned and nothing is sent.
        checkCourses = curriculumsList.stream().filter(CurriculumVo::getChecked).collect(Collectors.toList());
        if (null == checkCourses || checkCourses.size() == 0)
        {
            Dialogs.create().styleClass("cross-platform").masthead(null)
                    .title("提示").message("请选择至少一行再操作!").showWarning();
            // check-all is unticked to match the empty selection.
            checkAll.setSelected(false);
            return;
        }
        List<String> curcIds = new ArrayList<>();
        for (CurriculumVo curriculumVo : curriculumsList)
        {
            if (curriculumVo.getChecked())
            {
                // Lesson ids are sent in table order alongside the report.
                curcIds.add(curriculumVo.getId());
            }
        }

        ClassVo classVo = classComboBox.getSelectionModel().getSelectedItem();
        List<StudentReport> studentReportList = new ArrayList<>();
        // Only the hour price appears in the confirmation text; the amount actually charged is
        // taken from the amount-due label.
        double receivableFee = factPrice.getValue();
        // validateForm runs before the balance sum below and rejects students without a wallet, so
        // the wallet balance read there is non-null.
        if (validateForm(classVo))
        {

            StringBuffer messge = new StringBuffer("");

            messge.append("确定以课时单价：")
                    .append(" ")
                    .append(DoubleMathUtil.keepTwoAfterPoint(receivableFee, 2))
                    .append("元").append("为")
                    .append(" ")
                    .append(student.getStudentName())
                    .append(" 报读")
                    .append(" ")
                    .append(classVo.getClassName())
                    .append("吗？");

            Action act = new DialogAction("确定");
            Action action = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                    .message(messge.toString()).actions(act, new DialogAction("取消")).showConfirm();
            if (action.equals(act))
            {
                StudentReport studentReport = getStudentReportInfo(new StudentReport(), classVo);

                studentReportList.add(studentReport);
                // Shortfall check. Example: a class balance of 0 plus a wallet of 500 minus a fee
                // of 700 gives −200, which asks for a second confirmation before saving.
                double m = (studentClass == null ?
                        0 : studentClass.getBalance()
                ) + student.getStudentWallet().getBalance() - studentReport.getReceiptsFee();
                if (m < 0)
                {
                    Action act2 = new DialogAction("确定");
                    Action action2 = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                            .message("扣费后学生账户余额为 " + DoubleMathUtil.keepTwoAfterPoint(m, 2) + " 元!").actions(act2, new DialogAction("取消")).showConfirm();
                    if (action2.equals(act2))
                    {
                        // Submit is disabled before sending, so the same enrollment is not posted
                        // twice. SaveStudentClass re-enables it only for one specific failure.
                        submitBtn.setDisable(true);

                        SaveStudentClass(studentReportList, curcIds);
                    }
                } else
                {
                    submitBtn.setDisable(true);
                    SaveStudentClass(studentReportList, curcIds);
                }
            }
        }
    }


    @FXML
    public void handleCheckAllAction(ActionEvent event)
    {
        // Setting each row's checked flag also fires that row's listener attached in
        // reloadStudentCourses.
        boolean checked = ((CheckBox) event.getTarget()).isSelected();
        for (CurriculumVo c : curriculumsList)
        {
            c.setChecked(checked);
        }
        int count = 0;
        // Example: checking all rows of 2, 3 and 1 hours writes 6 to both selectedCount and
        // buyCount. Submit stays disabled if the total is 0, which includes the case where the
        // checked rows carry zero hours.
        if (checked)
        {
            for (CurriculumVo vo : curriculumsList)
            {
                count += vo.getClassTime();
            }
            selectedCount.setText(count + "");
            buyCount.setValue(count);
        } else
        {
            selectedCount.setText("0");
            buyCount.setValue(0);
        }

        if (count == 0)
        {
            submitBtn.setDisable(true);
        } else
        {
            submitBtn.setDisable(false);
        }


    }

    /**
     * 填充studentReport
     *
     * @param studentReport
     * @param classVo
     */
    private StudentReport getStudentReportInfo(StudentReport studentReport, ClassVo classVo)
    {
        // Reads the current spinner values. The amount due is parsed from the label text, which
        // validation has already parsed successfully.
        int bugHourValue = buyCount.getValue();
        double factPriceValue = factPrice.getValue();
        double discountNumValue = discountNum.getValue();
        double dueMoneyValue = Double.parseDouble(dueMoney.getText());
        double couponMoneyValue = couponMoney.getValue();
        double presentNumValue = presentNum.getValue();

        studentReport.setStudentId(student.getStudentId());
        studentReport.setClassId(classVo.getClassId());// 班级
        // The report date and begin date are both the moment of saving, not the query range.
        studentReport.setReportDate(CalendarUtils.localDateToDate(LocalDate.now()));
        studentReport.setHourPrice(factPriceValue);
        studentReport.setBugHour(bugHourValue);
        studentReport.setHourType(0);
        studentReport.setConsumeType(1);
        studentReport.setDeductMethod(classVo.getDeductMethod());
        studentReport.setReceiptsFee(dueMoneyValue);
        studentReport.setRewardRatio(rewardNum.getValue());
        studentReport.setDiscount(discountNumValue);
        studentReport.setCouponMoney(couponMoneyValue);
        studentReport.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
        studentReport.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
        studentReport.setCreateDate(new Date());
        studentReport.setEnabled(0);
        studentReport.setMinimumWage(lowestMoney.getValue());
        studentReport.setCouponMoney(couponMoney.getValue()); // 代金券金额
        studentReport.setPresentNum(presentNum.getValue()); // 代金券课时
        studentReport.setBeginDate(new Date());
        return studentReport;
    }

    /**
     * 保存学生报读班级
     *
     * @param studentReportList
     */
    private void SaveStudentClass(List<StudentReport> studentReportList, List<String> curcIds)
    {
        // The task is given submitBtn, and call begins with super.call() before posting the
        // reports and lesson ids together.
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentReport>>(submitBtn)
        {
            @Override
            protected ExecuteResult<StudentReport> call()
            {
                super.call();
                ExecuteResult<StudentReport> result = httpService.addStudentReportByList(studentReportList, curcIds);
                return result;
            }

            @Override
            protected void finished(ExecuteResult<StudentReport> studentExecuteResult)
            {
                // Shows the success text or a failure text that names a full class or duplicate
                // lessons, based only on the result code.
                showMessage(studentExecuteResult.getResultCode(), "报读班级失败，此班级座位已满或报读课次重复", "报读班级成功");
                if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS)
                {
                    if (dialogActionHandler != null)
                    {
                        // The handler is first notified with null. When an order exists, it is
                        // notified again with the order info once that update succeeds.
                        dialogActionHandler.okCallback(null);
                    }

                    //有订单时先更新订单状态
                    if (orderId != 0)
                    {
                        updateOrderStatus();
                    } else
                    {
                        closeDialogAll();
                    }
                } else
                {
                    // Only this duplicate-schedule message re-enables submit. After any other
                    // failure the button stays disabled.
                    if (studentExecuteResult.getMessage().equals("学生排课重复，请重新排课！"))
                    {
                        submitBtn.setDisable(false);
                    }


                }
            }
        });
    }


    //更新订单状态
    public void updateOrderStatus()
    {
        // Moves the linked order to status 4. On success it stores the returned info, closes the
        // dialogs and passes that info to the handler. On failure the dialog stays open and no
        // message is shown.
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<KoclaOrderInfo>>()
        {
            @Override
            protected ExecuteResult<KoclaOrderInfo> call()
            {
                ExecuteResult<KoclaOrderInfo> result = httpService.updateOrderStatus(orderId, 4);
                return result;
            }

            @Override
            protected void finished(ExecuteResult<KoclaOrderInfo> koclaOrderInfoExecuteResult)
            {
                if (koclaOrderInfoExecuteResult.getResultCode() == ResultCode.SUCCESS)
                {
                    koclaOrderInfo = koclaOrderInfoExecuteResult.getResult();
                    closeDialogAll();
                    if (dialogActionHandler != null)
                    {
                        dialogActionHandler.okCallback(koclaOrderInfoExecuteResult.getResult());
                    }
                }
            }
        });
    }


    /**
     * 验证表单
     *
     * @return
     */
    private boolean validateForm(ClassVo classVo)
    {
        // Two stages: first the required-field validators must all pass, then the form-specific
        // checks.
        if (!validationSupport.isInvalid())
        {
            if (validationStudentReportForm(classVo))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 验证报读表单
     *
     * @return boolean
     */
    private boolean validationStudentReportForm(ClassVo classVo)
    {
        double factPriceValue = factPrice.getValue();
        double feeValue = Double.parseDouble(dueMoney.getText());
        // Example: buyCount 5 against a selectedCount of 4 is rejected, so the charged hours
        // always equal the checked lessons.
        if (buyCount.getValue().intValue() != Integer.valueOf(selectedCount.getText()).intValue())
        {
            Dialogs.create().styleClass("cross-platform").masthead(null)
                    .title("提示").message("报读课时数必须等于已选课时数!").showWarning();
            return false;
        }
        // A voucher larger than price × hours makes the amount due negative, and this check stops
        // the save.
        if (feeValue < 0)
        {
            Dialogs.create().styleClass("cross-platform").masthead(null)
                    .title("提示").message("实收金额不能为负！购买金额需大于代金券金额！" + classVo.getLowerCharge()).showWarning();
            return false;
        }
        // Checked last, so students without a wallet fail here, before save reads the wallet
        // balance.
        if (student.getStudentWallet() == null)
        {
            Dialogs.create().styleClass("cross-platform").masthead(null)
                    .title("提示").message("请给学员建立学籍").showWarning();
            return false;
        }
        return true;
    }


    @FXML
    public final void handleAddCharge1ButtonAction(ActionEvent event)
    {
        // Fetches the student synchronously in the handler, so the charge dialog sees the latest
        // balances.
        Student student2 = RestFactory.getInstance().getHttpService().getStudenByStudentId(student.getStudentId());
        try
        {
            AddChargeController.showDialog(student2, new DialogActionHandler<ChargeRecord>()
            {
                @Override
                public void okCallback(ChargeRecord chargeRecord)
                {
                    // Account type 1 updates the wallet balance, both in the local copy and on the
                    // label. Any other type refreshes the class balance through
                    // selectedTeachClass.
                    if (chargeRecord.getAccountType() == 1)
                    {
                        student.getStudentWallet().setBalance(chargeRecord.getBalance());
                        walletCode.setText(DoubleMathUtil.keepTwoAfterPoint(chargeRecord.getBalance(), 2));
                    } else
                    {
                        selectedTeachClass(null);
                    }
                }
            });
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @FXML
    public final void handleAddCharge2ButtonAction(ActionEvent event)
    {
        ClassVo classVo = classComboBox.getSelectionModel().getSelectedItem();
        Student student3 = RestFactory.getInstance().getHttpService().getStudenByStudentId(student.getStudentId());
        // Attaches the selected class to the fetched student, so the charge dialog targets that
        // class.
        student3.setClassId(classVo.getClassId());
        student3.setClassName(classVo.getClassName());
        try
        {
            // Passes the mode 1 and the class balance exactly as currently shown.
            AddChargeController.showDialog2(student3, 1, classCashNum.getText(), new DialogActionHandler<ChargeRecord>()
            {
                @Override
                public void okCallback(ChargeRecord chargeRecord)
                {
                    // Re-reads the wallet when the copy fetched before the charge was negative or
                    // the pay type is 7. The class balance is refreshed afterwards in every case.
                    if (student3.getStudentWallet().getBalance() < 0 || chargeRecord.getPayType() == 7)
                    {
                        Student student2 = RestFactory.getInstance().getHttpService().getStudenByStudentId(chargeRecord.getStudent().getStudentId());
                        student.getStudentWallet().setBalance(student2.getStudentWallet().getBalance());
                        walletCode.setText(DoubleMathUtil.keepTwoAfterPoint(student2.getStudentWallet().getBalance(), 2));
                    }

                    selectedTeachClass(null);
                }
            });
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
