package com.obrira.koala.tests;

import static com.obrira.koala.tests.Desk.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.IntegerSpinner;
import com.obrira.koala.controller.school.student.AddNewStudentReportController;
import com.obrira.koala.controller.school.student.AddNewStudentReportJwController;
import com.obrira.koala.controller.school.student.AddStudentClassController;
import com.obrira.koala.controller.school.student.ApendStudentReportController;
import com.obrira.koala.controller.school.student.ArrangeRecordDetailController;
import com.obrira.koala.controller.school.student.ExitClassController;
import com.obrira.koala.controller.school.student.ExitStudentClassController;
import com.obrira.koala.controller.school.student.StudentCourseArrangeController;
import com.obrira.koala.controller.school.student.StudentCourseTransferController;
import com.obrira.koala.controller.school.student.StudentCoursesController;
import com.obrira.koala.controller.school.student.SupplyStudentCourseConsumesController;
import com.obrira.koala.controller.school.student.SurplusCurriculumDetailController;
import com.obrira.koala.controller.school.student.ViewCourseStudentsController;
import com.obrira.koala.controller.school.student.ViewStudentClassController;
import com.obrira.koala.controller.school.student.ViewStudentCurrOperatedRecordController;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.OperationRecord;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.entity.StudentWallet;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.standin.StandInServer;
import com.obrira.koala.standin.Stored;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.view.CourseView;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.ClassVo;
import com.obrira.koala.vo.CurriculumVo;
import com.obrira.koala.vo.TeacherQuery;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The student screens: the lists of each role, enrolment (报读), arranging lessons (排课), the
 * student's classes and lessons, renewing, refunding lessons, leaving a class and the records of
 * all that. The seed's class 1 (初一数学A班) has weekly lessons from 2026-11-07 to 2027-02-27;
 * students 1 and 2 attend it, student 3 attends nothing. Amounts are checked against what the
 * server held before, since other tests may change the same students.
 */
class StudentJobTest {

    /**
     * Resource folder of the student FXML pages; a file name is appended before the path is passed
     * to page.
     */
    private static final String PAGES = "/com/obrira/koala/controller/school/student/";

    /** a range holding every lesson of the seed's class 1 */
    private static final LocalDate FROM = LocalDate.of(2026, 11, 1);
    private static final LocalDate TO = LocalDate.of(2027, 3, 31);

    /**
     * Set once in logIn and passed to every Stored call. All tests share the stored lists, so they
     * keep growing from test to test. Counts and sizes are therefore read before each action and
     * compared after it.
     */
    private static StandInServer server;

    @BeforeAll
    static void logIn() throws Exception {
        server = server();
        // Every test runs as manager unless it logs in as another user itself.
        login("manager", "MANAGER");
    }

    @Test
    void studentListShowsTheReportedStudentsAndFindsOneByName() throws Exception {
        Node page = page(PAGES + "Students.fxml");
        TableView<Student> table = find(page, "studentTable");
        until(() -> table.getItems().size() >= 2);
        // only the students who reported (报读) are listed
        long reported = Stored.students(server).stream().filter(Student::getIsReport).count();
        until(() -> table.getItems().size() == reported);
        assertTrue(fx(() -> table.getItems().stream().allMatch(Student::getIsReport)));
        type(page, "studentNameTextField", "林小");
        click(page, "查询");
        until(() -> table.getItems().size() == 1 && table.getItems().get(0).getStudentName().equals("林小红"));
        // the class filter of the query runs on the rows of the page
        type(page, "studentClassNameField", "没有的班");
        // A class name that no row matches must empty the table.
        click(page, "查询");
        until(() -> table.getItems().isEmpty());
    }

    @Test
    void teacherSeesTheStudentsOfHisClassesAndTheirLessonsOfAMonth() throws Exception {
        // The teacher's page lists only the students of the teacher's classes. The finally block
        // logs back in as manager, so later tests keep the role they expect.
        login("teacher", "TEACHER");
        try {
            Node page = page(PAGES + "TeachStudents.fxml");
            TableView<Student> table = find(page, "studentTable");
            until(() -> table.getItems().stream().anyMatch(s -> s.getStudentId() == 1));
            Student student = fx(() -> table.getItems().stream().filter(s -> s.getStudentId() == 1).findFirst().get());
            Parent courses = dialog(() -> StudentCoursesController.showDialog(student));
            // the class picker: 所有班级, then the student's classes
            ComboBox<TeachClass> classes = find(courses, "teachClass");
            until(() -> classes.getItems().size() > 1 && classes.getItems().stream().anyMatch(c -> c.getClassId() == 1));
            Spinner<Integer> year = find(courses, "year");
            Spinner<Integer> month = find(courses, "month");
            // Year and month are set through the spinners' value factories. 搜索 then loads that
            // month for the class picked.
            fx(() -> {
                year.getValueFactory().setValue(2026);
                month.getValueFactory().setValue(11);
                return null;
            });
            click(courses, "搜索");
            TableView<?> lessons = find(courses, "courseTable");
            // the student's lessons of November 2026 in class 1: the four Saturdays
            until(() -> lessons.getItems().size() >= 4);
        } finally {
            login("manager", "MANAGER");
        }
    }

    /**
     * The radio buttons change which courses are listed. A price is typed under one course, then
     * the mode is switched and another course is chosen. The typed price must survive, and only
     * the discount is recomputed.
     */
    @Test
    void academicEnrolmentKeepsTheActualPriceWhenAnotherCourseIsChosen() throws Exception {
        Student student = http().getStudenByStudentId(1);
        Parent dialog = dialog(() -> AddNewStudentReportJwController.showDialog(student, 0, null));
        ComboBox<Course> course = find(dialog, "courseComboBox");
        DoubleSpinner price = find(dialog, "factPrice");
        fx(() -> {
            ((RadioButton) find(dialog, "team")).fire();
            return null;
        });
        // After team is fired, course 2 is among those listed. It is chosen and 60 is typed as the
        // actual price before switching to oneTime, whose list holds course 1.
        until(() -> course.getItems().stream().anyMatch(c -> c.getCourseId() == 2));
        fx(() -> {
            course.getSelectionModel().select(course.getItems().stream().filter(c -> c.getCourseId() == 2).findFirst().get());
            price.setValue(60.0);
            ((RadioButton) find(dialog, "oneTime")).fire();
            return null;
        });
        until(() -> course.getItems().stream().anyMatch(c -> c.getCourseId() == 1));
        fx(() -> {
            course.getSelectionModel().select(course.getItems().stream().filter(c -> c.getCourseId() == 1).findFirst().get());
            return null;
        });
        // 60 against the one-to-one course's 150.00 an hour is 40 %, and the price stays 60
        assertEquals(40.0, fx(() -> ((DoubleSpinner) find(dialog, "discountNum")).getValue()), 0.001);
        assertEquals(60.0, fx(price::getValue), 0.001);
    }

    @Test
    void enrolmentBooksTheCheckedLessonsAndMovesTheFeeToTheClass() throws Exception {
        // The wallet and the number of stored reports are read first, because other tests change
        // the same student. The new report is expected at index reports.
        double wallet = available(1);
        int reports = Stored.studentReports(server).size();
        Student student = http().getStudenByStudentId(1);
        Parent dialog = dialog(() -> AddNewStudentReportController.showDialog(student, 0, null));
        ComboBox<Course> course = find(dialog, "courseComboBox");
        // one-to-one is chosen at start: its course 初中数学一对一 is offered
        until(() -> course.getItems().stream().anyMatch(c -> c.getCourseId() == 1));
        fx(() -> {
            course.getSelectionModel().select(course.getItems().stream().filter(c -> c.getCourseId() == 1).findFirst().get());
            ((DoubleSpinner) find(dialog, "factPrice")).setValue(120.0);
            return null;
        });
        // the course's 150.00 an hour reads back as a number: 120 is 80 % of it
        assertEquals(80.0, fx(() -> ((DoubleSpinner) find(dialog, "discountNum")).getValue()), 0.001);
        ComboBox<ClassVo> classes = find(dialog, "classComboBox");
        until(() -> !classes.getItems().isEmpty());
        // dates widens the range before the class is chosen, so the lesson table loads every
        // lesson of class 1.
        dates(dialog);
        fx(() -> {
            classes.getSelectionModel().select(classes.getItems().stream().filter(c -> c.getClassId() == 1).findFirst().get());
            return null;
        });
        TableView<CurriculumVo> lessons = find(dialog, "curcTable");
        until(() -> !lessons.getItems().isEmpty());
        // nothing checked: the save stays disabled and nothing is stored
        click(dialog, "确认报读");
        assertEquals(reports, Stored.studentReports(server).size());
        // check marks the first two rows and returns their ids as strings, in row order.
        List<String> ids = check(lessons, 2);
        confirming(() -> {
            click(dialog, "确认报读");
            return null;
        });
        until(() -> Stored.studentReports(server).size() == reports + 1);
        StudentReport report = Stored.studentReports(server).get(reports);
        assertEquals(1, report.getStudentId());
        assertEquals(4, report.getBugHour());
        // the two lessons are the student's now, booked by this enrolment
        assertEquals(ids, http().findStudentCurriculumByStudentIdAndClassId(1, 1).stream()
                .map(sc -> String.valueOf(sc.getCurriculum().getCurcId())).filter(ids::contains).toList());
        // Each lesson this enrolment booked carries the report's id as its linkId.
        assertEquals(2, Stored.studentCourses(server).stream().filter(sc -> sc.getStudentId() == 1
                && Objects.equals(sc.getLinkId(), report.getReportId())).count());
        // The available money drops by exactly the receipts stored on the report.
        assertEquals(wallet - report.getReceiptsFee(), available(1), 0.001);
    }

    @Test
    void aStudentIsPutInAOneToOneClassWithTheLessonsTypedOnItsTab() throws Exception {
        // student 5 has a Kocla account; the class takes what is paid from the wallet
        charge(5, 1500.0);
        Student student = http().getStudenByStudentId(5);
        Parent dialog = dialog(() -> AddStudentClassController.showDialog(student));
        TabPane tabs = find(dialog, "choiceClass");
        ComboBox<Course> course = find(dialog, "oneCourse");
        Label balance = find(dialog, "oneBalance");
        // The balance label must read 1500.0, the amount charged above, so the wait also ensures
        // the wallet was loaded.
        until(() -> course.getItems().stream().anyMatch(c -> c.getCourseId() == 1) && "1500.0".equals(balance.getText()));
        fx(() -> {
            // Tab index 1 is the one-to-one tab, where the one* controls used below live.
            tabs.getSelectionModel().select(1);
            course.getSelectionModel().select(course.getItems().stream().filter(c -> c.getCourseId() == 1).findFirst().get());
            return null;
        });
        ComboBox<ClassView> classes = find(dialog, "oneTeachClass");
        ComboBox<?> packages = find(dialog, "oneDiscount");
        // Waits until the classes are listed and the package combo has a value of its own.
        until(() -> !classes.getItems().isEmpty() && packages.getValue() != null);
        DatePicker start = find(dialog, "OneCourseDate");
        // Class 1 is chosen, oneLocked is set with 2 hours and 300 paid, and the start date is
        // yesterday. The first save fails on the date; the second, with today's date, fails on the
        // 1500 minimum.
        fx(() -> {
            classes.getSelectionModel().select(classes.getItems().stream().filter(c -> c.getClassId() == 1).findFirst().get());
            ((RadioButton) dialog.lookup("#oneLocked")).fire();
            ((IntegerSpinner) dialog.lookup("#oneBugHour")).setValue(2);
            ((DoubleSpinner) dialog.lookup("#onePaid")).setValue(300.0);
            start.setValue(LocalDate.now().minusDays(1));
            return null;
        });
        alerts.clear();
        click(dialog, "保存");
        until(() -> alerts.contains("开始上课日期必须大于等于当前日期！"));
        fx(() -> {
            start.setValue(LocalDate.now());
            return null;
        });
        // under the course's minimum (最低缴费金额): refused
        click(dialog, "保存");
        until(() -> alerts.contains("实收金额不能低于课程的最低缴费金额1500.0"));
        fx(() -> {
            ((DoubleSpinner) dialog.lookup("#onePaid")).setValue(1500.0);
            return null;
        });
        // The wait runs inside confirming, so the answering thread keeps replying until the place
        // is stored.
        confirming(() -> {
            click(dialog, "保存");
            until(() -> Stored.studentClasses(server).stream().anyMatch(sc -> sc.getStudentId() == 5 && sc.getClassId() == 1));
            return null;
        });
        // saved: the dialog closes (and its fade is over before the next test's dialog)
        until(() -> !KoalaApplication.getModalDimmer().getChildren().contains(dialog));
        StudentClass joined = studentClass(5, 1);
        // locked: the lessons typed, not what the wallet would buy, with the 1500 received for them
        assertEquals(2, joined.getBugHour());
        assertEquals(1500.0, joined.getPaid(), 0.001);
    }

    @Test
    void arrangingAddsLessonsNotYetBookedToTheStudentsClass() throws Exception {
        Student student = http().getStudenByStudentId(2);
        // Counted first, so the assertion expects exactly one more lesson, whatever earlier tests
        // booked.
        long before = lessons(2, 1);
        // The arrange pane is loaded from its FXML, given the student and then shown, in that
        // order. A load failure surfaces as an IllegalStateException and fails the test.
        Parent dialog = dialog(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(StudentCourseArrangeController.class.getResource("StudentCourseArrange.fxml"));
                BorderPane pane = loader.load();
                ((StudentCourseArrangeController) loader.getController()).setStudent(student);
                KoalaApplication.showModalMessage(pane);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        ComboBox<TeachClass> classes = find(dialog, "teachClass");
        until(() -> classes.getItems().stream().anyMatch(c -> c.getClassId() == 1));
        dates(dialog);
        fx(() -> {
            classes.getSelectionModel().select(classes.getItems().stream().filter(c -> c.getClassId() == 1).findFirst().get());
            return null;
        });
        TableView<CurriculumVo> lessons = find(dialog, "curcTable");
        until(() -> !lessons.getItems().isEmpty());
        // the lessons the student has are not offered again
        List<String> booked = http().findStudentCurriculumByStudentIdAndClassId(2, 1).stream()
                .map(sc -> String.valueOf(sc.getCurriculum().getCurcId())).toList();
        // Row ids are strings, so the booked curriculum ids were converted with String.valueOf
        // before this comparison.
        assertTrue(fx(() -> lessons.getItems().stream().noneMatch(vo -> booked.contains(vo.getId()))));
        // each lesson shows its date
        assertEquals(CalendarUtils.formatDate(fx(() -> lessons.getItems().get(0).getCurriculumDate())), fx(() -> lessons.getColumns().stream()
                .filter(c -> "上课日期".equals(c.getText())).findFirst().get().getCellData(0)));
        // Only the first lesson is checked, and 排课操作 books it once the confirmation is answered.
        check(lessons, 1);
        confirming(() -> {
            click(dialog, "排课操作");
            return null;
        });
        until(() -> lessons(2, 1) == before + 1);
    }

    @Test
    void aLessonAlreadyHeldIsAddedToTheStudentAsConsumedWithItsHours() throws Exception {
        Student student = http().getStudenByStudentId(1);
        Parent dialog = dialog(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(SupplyStudentCourseConsumesController.class.getResource("SupplyStudentCourseConsumes.fxml"));
                BorderPane pane = loader.load();
                ((SupplyStudentCourseConsumesController) loader.getController()).setStudent(student);
                KoalaApplication.showModalMessage(pane);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        ComboBox<TeachClass> classes = find(dialog, "teachClass");
        // Waits for class 2 to be listed. Year, month and class are then set in one fx call, so
        // the table loads December 2026 of class 2.
        until(() -> classes.getItems().stream().anyMatch(c -> c.getClassId() == 2));
        fx(() -> {
            ((Spinner<Integer>) find(dialog, "year")).getValueFactory().setValue(2026);
            ((Spinner<Integer>) find(dialog, "month")).getValueFactory().setValue(12);
            classes.getSelectionModel().select(classes.getItems().stream().filter(c -> c.getClassId() == 2).findFirst().get());
            return null;
        });
        TableView<CourseView> lessons = find(dialog, "courseTable");
        // class 2's lesson of December 8, held without student 1
        until(() -> lessons.getItems().stream().anyMatch(CourseView::isConsumed));
        // Takes a consumed lesson whose start time matches none of student 1's stored lessons,
        // that is, one held without the student.
        CourseView held = fx(() -> lessons.getItems().stream().filter(c -> c.isConsumed() && Stored.studentCourses(server).stream()
                .noneMatch(sc -> sc.getStudentId() == 1 && sc.getStartTime().equals(c.getStartTime()))).findFirst().get());
        // Read before the supply, so the lesson's classTime can be added to it below.
        int consumed = studentClass(1, 2).getConsumeHour();
        alerts.clear();
        // Clicked with no row checked, this only raises a warning.
        click(dialog, "所选条件的课次补录");
        until(() -> alerts.contains("请选择至少一行再操作!"));
        // held is the row object itself, so setting its flag checks that row in the table.
        held.setChecked(true);
        confirming(() -> {
            click(dialog, "所选条件的课次补录");
            // The supplied lesson leaves the table once it belongs to the student.
            until(() -> !lessons.getItems().contains(held));
            return null;
        });
        StudentCourse added = Stored.studentCourses(server).stream()
                .filter(sc -> sc.getStudentId() == 1 && sc.getStartTime().equals(held.getStartTime())).findFirst().get();
        assertTrue(added.isConsumed());
        assertEquals(consumed + held.getClassTime(), studentClass(1, 2).getConsumeHour());
    }

    @Test
    void studentClassesShowTheLessonsAndDeleteOneWithARecord() throws Exception {
        Student student = http().getStudenByStudentId(1);
        Parent dialog = dialog(() -> ViewStudentClassController.showDialog(student, true));
        TableView<StudentClass> classes = find(dialog, "studentTable");
        until(() -> classes.getItems().stream().anyMatch(sc -> sc.getClassId() == 1));
        // 报班日期 shows the day the student joined
        TableColumn<StudentClass, ?> joined = fx(() -> classes.getColumns().stream().filter(c -> "报班日期".equals(c.getText())).findFirst().get());
        assertEquals(CalendarUtils.formatDate(fx(() -> classes.getItems().get(0).getJoinDate())), fx(() -> joined.getCellData(0)));
        fx(() -> {
            classes.getSelectionModel().select(classes.getItems().stream().filter(sc -> sc.getClassId() == 1).findFirst().get());
            return null;
        });
        TableView<StudentCourse> lessons = find(dialog, "courseTable");
        until(() -> lessons.getItems().stream().anyMatch(sc -> !sc.isConsumed()));
        // 上课日期 tells the lessons apart
        TableColumn<StudentCourse, ?> day = fx(() -> lessons.getColumns().stream().filter(c -> "上课日期".equals(c.getText())).findFirst().get());
        assertEquals(CalendarUtils.formatDate(fx(() -> lessons.getItems().get(0).getCurriculumDate())), fx(() -> day.getCellData(0)));
        // The counts before the delete; the new operation record is expected at index records.
        long before = lessons(1, 1);
        int records = Stored.operationRecords(server).size();
        // The first lesson not consumed is scrolled to and laid out, so that its row's cells and
        // their links exist for lookupAll.
        fx(() -> {
            lessons.scrollTo(lessons.getItems().stream().filter(sc -> !sc.isConsumed()).findFirst().get());
            lessons.layout();
            return null;
        });
        // Takes the first 删除 link found among the laid-out rows and skips disabled ones.
        Hyperlink delete = fx(() -> (Hyperlink) lessons.lookupAll(".hyperlink").stream()
                .filter(n -> n instanceof Hyperlink && "删除".equals(((Hyperlink) n).getText()) && !n.isDisabled())
                .findFirst().get());
        // confirming wraps the fire so that the delete's confirmation is answered.
        confirming(() -> fx(() -> {
            delete.fire();
            return null;
        }));
        until(() -> lessons(1, 1) == before - 1);
        until(() -> Stored.operationRecords(server).size() == records + 1);
        assertEquals("删除课次", Stored.operationRecords(server).get(records).getOperatedType());
    }

    @Test
    void leavingAClassRefundsTheLessonsNotConsumedToTheWallet() throws Exception {
        // a new student buys 4 hours of class 1, paid by the overdraft, with one future lesson of 2 hours booked, then leaves it
        int studentId = overdrawing("退班辛", "13900000063");
        // The first lesson of class 1 in February 2027, a lesson still ahead.
        List<CurriculumVo> future = http().getMonthCourseViewsByClassIdForAll(1, "2027-02-01", "2027-02-28");
        // 150 an hour for 4 hours is 600, paid from the 1000 overdraft because the wallet is
        // empty.
        StudentReport report = report(studentId, 1, 150.0, 4);
        assertEquals(ResultCode.SUCCESS, http().addStudentReportByList(List.of(report), List.of(future.get(0).getId())).getResultCode());
        StudentClass studentClass = http().getStudentClassByStudentId(studentId, 1);
        Parent dialog = dialog(() -> ExitStudentClassController.showDialog(studentClass, o -> { }));
        // 600 is 4 × 150. Both the 2 h booked and the 2 h not booked are refundable, since none
        // has been consumed.
        Spinner<Double> refund = find(dialog, "realRefundMoney");
        // the refundable money: every hour not consumed, booked or not, at 150
        until(() -> refund.getValue() != null && refund.getValue() == 600.0);
        // 500 of it refunded
        fx(() -> {
            refund.getValueFactory().setValue(500.0);
            return null;
        });
        confirming(() -> {
            click(dialog, "保存");
            return null;
        });
        // When the place is disabled: 600 had been drawn from the 1000 overdraft, leaving 400
        // usable. The 500 refunded raises that to 900, and the balance stays 0.
        until(() -> studentClass(studentId, 1).getEnabled() == 0);
        assertTrue(Stored.studentCourses(server).stream().noneMatch(sc -> sc.getStudentId() == studentId && sc.getClassId() == 1 && !sc.isConsumed()));
        // the refund fills the overdraft used first; the place keeps none of the hours and their receivable
        assertWallet(studentId, 0, 900);
        assertEquals(0, studentClass(studentId, 1).getBugHour());
        assertEquals(0, studentClass(studentId, 1).getReceivableFee(), 0.001);
        // The last stored tuition is the exit's, and it holds the refund as a negative fee of 500.
        Tuition exit = Stored.tuitions(server).get(Stored.tuitions(server).size() - 1);
        assertEquals(-500, exit.getFee(), 0.001);
        // the wallet's account records: the 报班 paid and the 退班 refunded
        assertEquals(List.of(3, -600.0, 6, 500.0), http().findChargeRecordByStudentId(studentId).stream()
                .flatMap(r -> java.util.stream.Stream.of(r.getType(), r.getMoney())).toList());
        // the exit's details list the lesson given back
        Parent detail = dialog(() -> SurplusCurriculumDetailController.showDialog(Stored.tuitions(server).size(), "退班辛"));
        TableView<Map<String, Object>> rows = find(detail, "curriculumTab");
        until(() -> rows.getItems().size() == 1);
    }

    @Test
    void leavingAMonthClassShowsTheCoursesPriceAndWhatWasPaid() throws Exception {
        // a new student pays 900 for class 3 (小学托管一班), whose course costs 1200 a month
        int studentId = overdrawing("退月班", "13900000064");
        // 900 for one unit of class 3, over the dates 2027-01-04 to 2027-01-29 set on the report.
        StudentReport report = report(studentId, 3, 900.0, 1);
        report.setBeginDate(java.sql.Date.valueOf("2027-01-04"));
        report.setEndDate(java.sql.Date.valueOf("2027-01-29"));
        assertEquals(ResultCode.SUCCESS, http().addStudentReportByList(List.of(report), null).getResultCode());
        StudentClass studentClass = http().getStudentClassByStudentId(studentId, 3);
        Parent dialog = dialog(() -> ExitStudentClassController.showDialog(studentClass, o -> { }));
        Spinner<Double> refund = find(dialog, "realRefundMoney");
        // the dates enrolled for, 课程单价: the course's, 实收金额 and the refund it fills: the 900 paid
        until(() -> refund.getValue() != null && refund.getValue() == 900.0);
        // For a month place, the labels with ids bugHour, consumeHour, leaveHour and refundMoney
        // show the begin date, the end date, the course price and the amount paid.
        assertEquals(List.of("2027-01-04", "2027-01-29", "1200.0", "900.0"), fx(() -> java.util.stream.Stream.of("#bugHour", "#consumeHour", "#leaveHour", "#refundMoney")
                .map(id -> ((Label) dialog.lookup(id)).getText()).toList()));
    }

    @Test
    void leavingFromTheStudentListGivesTheClassAccountBackButNoMore() throws Exception {
        // a 预扣费 class of three 2 h lessons, all booked for a new student who paid 850 for 10 h; the first is consumed
        TeachClass prepaid = http().getTeachClassesByClassId(1).get(0);
        prepaid.setClassId(0);
        prepaid.setClassName("预扣费退班班");
        prepaid.setDeductMethod(1);
        int classId = http().addTeachClass(prepaid, 1, -1).getResult().getClassId();
        // Three lessons of 2 h each, on 2027-03-01 to 03-03 from 6:00 to 8:00, in room 1 with
        // teacher 2.
        for (int day = 1; day <= 3; day++) {
            CourseView lesson = new CourseView();
            lesson.setClassId(classId);
            lesson.setRoomId(1);
            lesson.setTeacherId(2);
            lesson.setStartTime(CalendarUtils.localDateTimeToDate(LocalDate.of(2027, 3, day).atTime(6, 0)));
            lesson.setEndTime(CalendarUtils.localDateTimeToDate(LocalDate.of(2027, 3, day).atTime(8, 0)));
            lesson.setClassTime(2);
            assertEquals(ResultCode.SUCCESS, http().addCurriculum(lesson).getResultCode());
        }
        int studentId = overdrawing("预扣辛", "13900000066");
        List<String> lessons = http().getMonthCourseViewsByClassIdForAll(classId, "2027-03-01", "2027-03-31").stream().map(CurriculumVo::getId).toList();
        // 85 an hour for 10 h is 850. The report gets the same deduct method as the class.
        StudentReport report = report(studentId, classId, 85.0, 10);
        report.setDeductMethod(1);
        assertEquals(ResultCode.SUCCESS, http().addStudentReportByList(List.of(report), lessons).getResultCode());
        // The student's first stored lesson is marked consumed directly in the server's list,
        // without going through the client.
        Stored.studentCourses(server).stream().filter(sc -> sc.getStudentId() == studentId).findFirst().get().setConsumed(true);
        // 850 paid less the 170 consumed: the two booked lessons not consumed and the 4 h not booked
        double classMoney = 680.0;
        // classMoney is 680, which is 850 − 2 × 85. That equals 8 h × 85: the 4 h of the two
        // remaining lessons plus the 4 h not booked.
        double wallet = available(studentId);
        Student student = http().getStudenByStudentId(studentId);
        Parent dialog = dialog(() -> ExitClassController.showDialog(student, true, o -> { }));
        ComboBox<TeachClass> classes = find(dialog, "courseComboBox");
        // the dialog picks the class by itself
        until(() -> classes.getValue() != null && classes.getValue().getClassId() == classId);
        // The dialog fills returnMoney with the class's whole account once the class is picked.
        TextField money = find(dialog, "returnMoney");
        until(() -> money.getText().equals(String.valueOf(classMoney)));
        // more than the class account holds: refused, with the most that can go back
        type(dialog, "returnMoney", String.valueOf(classMoney + 100));
        // 780, 100 more than the account holds, is typed before this save.
        click(dialog, "保存");
        Label warning = find(dialog, "returnText");
        // The warning joins its text with a double, so the amount reads 680.0. The leading spaces
        // are part of the label's text.
        assertEquals("        最大可退金额为：" + classMoney, fx(warning::getText));
        // The refused save leaves the place enabled.
        assertEquals(1, studentClass(studentId, classId).getEnabled());
        type(dialog, "returnMoney", String.valueOf(classMoney));
        confirming(() -> {
            click(dialog, "保存");
            return null;
        });
        until(() -> studentClass(studentId, classId).getEnabled() == 0);
        // All 680 go to the wallet.
        assertEquals(wallet + classMoney, available(studentId), 0.001);
    }

    @Test
    void leavingAClassChargedByLessonFromItsClassesGivesBackWhatIsLeft() throws Exception {
        // a new student pays 600 for 4 h of class 1 (课次扣费) by the overdraft, and a 2 h lesson of 300 is consumed
        int studentId = overdrawing("退班癸", "13900000065");
        List<CurriculumVo> future = http().getMonthCourseViewsByClassIdForAll(1, "2027-02-01", "2027-02-28");
        // 150 an hour for 4 h, with the first February 2027 lesson booked.
        http().addStudentReportByList(List.of(report(studentId, 1, 150.0, 4)), List.of(future.get(0).getId()));
        // The one booked lesson is marked consumed straight in the server's list.
        Stored.studentCourses(server).stream().filter(sc -> sc.getStudentId() == studentId).findFirst().get().setConsumed(true);
        Student student = http().getStudenByStudentId(studentId);
        Parent classes = dialog(() -> ViewStudentClassController.showDialog(student, true));
        // Waits until class 1's row shows its three links, all enabled.
        until(() -> links(classes).size() == 3);
        confirming(() -> {
            fx(() -> {
                // 退班 is fired from the row inside confirming. The wait sits inside too, so answers
                // keep coming until the place is disabled.
                links(classes).stream().filter(link -> link.getText().equals("退班")).findFirst().get().fire();
                return null;
            });
            until(() -> studentClass(studentId, 1).getEnabled() == 0);
            return null;
        });
        // the 300 not consumed goes back, into the overdraft used, and is kept as the exit's tuition
        assertWallet(studentId, 0, 700);
        // The assertWallet above works out as follows: 600 from the 1000 overdraft left 400
        // usable, and the 300 not consumed brings it to 700. The exit's tuition is stored as −300.
        assertEquals(-300, Stored.tuitions(server).get(Stored.tuitions(server).size() - 1).getFee(), 0.001);
    }

    @Test
    void arrangeRecordsListTheEnrolmentsAndShowTheirLessons() throws Exception {
        Node page = page(PAGES + "ArrangeRecord.fxml");
        DatePicker start = find(page, "startDate");
        fx(() -> {
            start.setValue(LocalDate.of(2026, 10, 1));
            return null;
        });
        type(page, "studentNameTextField", "陈小明");
        click(page, "查询");
        // The date and name were set before 查询 was clicked.
        TableView<Map<String, Object>> table = find(page, "arrangeRecordTable");
        // his enrolments since October, newest first, a page of 30
        long reports = Stored.studentReports(server).stream().filter(r -> "陈小明".equals(r.getStudentName())
                && !r.getCreateDate().before(java.sql.Date.valueOf(LocalDate.of(2026, 10, 1)))).count();
        // The expected rows are 陈小明's stored reports created on or after 2026-10-01, capped at a
        // page of 30.
        until(() -> table.getItems().size() == Math.min(30, reports)
                && table.getItems().stream().allMatch(r -> r.get("studentName").equals("陈小明")));
        // Opens the details of report 901, with 0 and the student's name.
        Parent detail = dialog(() -> ArrangeRecordDetailController.showDialog(901, 0, "陈小明"));
        TableView<Map<String, Object>> lessons = find(detail, "curriculumTab");
        // report 901 booked the student's first eight lessons of class 1
        until(() -> lessons.getItems().size() >= 1);
        // Every lesson row carries a week value.
        assertTrue(fx(() -> lessons.getItems().stream().allMatch(r -> r.get("week") != null)));
    }

    @Test
    void renewingAddsHoursAndTakesTheFeeFromTheWallet() throws Exception {
        // Read before the renewal, together with the available money, because other tests change
        // this student.
        StudentClass studentClass = http().getStudentClassesByStudentId(1).stream().filter(sc -> sc.getClassId() == 1).findFirst().get();
        int hours = studentClass.getBugHour();
        double wallet = available(1);
        Parent dialog = dialog(() -> ApendStudentReportController.showDialog(studentClass, "0", o -> { }));
        Spinner<Integer> tuitionHour = find(dialog, "tuitionHour");
        Spinner<Double> fee = find(dialog, "feeMoney");
        fx(() -> {
            // 10 hours for 1500, so the hours must rise by 10 and the available money fall by
            // 1500.
            tuitionHour.getValueFactory().setValue(10);
            fee.getValueFactory().setValue(1500.0);
            return null;
        });
        confirming(() -> {
            click(dialog, "保存");
            return null;
        });
        until(() -> studentClass(1, 1).getBugHour() == hours + 10);
        assertEquals(wallet - 1500, available(1), 0.001);
        // The renewal is the last stored report.
        StudentReport renewal = Stored.studentReports(server).get(Stored.studentReports(server).size() - 1);
        assertEquals(2, renewal.getConsumeType());
    }

    /** 续课时 of a month place: the end date, picked last and changed, prices the dates that are saved. */
    @Test
    void renewingAMonthPlaceIsPricedByItsEndDate() throws Exception {
        // A fresh student, so the month place holds only this test's reports.
        int studentId = addStudent("续月辛", "13900000063").getStudentId();
        charge(studentId, 3000.0);
        // 20 units at 60 ending on 2026-12-31, so the renewal's dates follow the place's end.
        StudentReport first = report(studentId, 3, 60.0, 20);
        first.setEndDate(CalendarUtils.localDateToDate(LocalDate.of(2026, 12, 31)));
        http().addStudentReportByList(List.of(first), null);
        StudentClass place = http().getStudentClassesByStudentId(studentId).stream().filter(sc -> sc.getClassId() == 3).findFirst().get();
        Parent dialog = dialog(() -> ApendStudentReportController.showDialog(place, "0", o -> { }));
        DatePicker end = find(dialog, "dayEndDate");
        // The dates are set only after the end picker has its skin.
        until(() -> end.getSkin() != null);
        // The begin date is set first and the end date last.
        fx(() -> {
            ((DatePicker) dialog.lookup("#dayBeginDate")).setValue(LocalDate.of(2027, 1, 11));
            end.setValue(LocalDate.of(2027, 2, 26));
            return null;
        });
        List<String> figures = List.of("dayBugHour", "dayMayPaid", "endMonth");
        // 35 is the number of weekdays in the range: 15 from Monday 2027-01-11 to Friday 01-29,
        // plus 20 through Friday 02-26. The last label names February as the month the amount ends
        // in.
        assertEquals(List.of("35", "2018.18", "其中2月实收(￥):"), fx(() -> figures.stream().map(id -> ((Label) dialog.lookup("#" + id)).getText()).toList()));
        fx(() -> {
            end.setValue(LocalDate.of(2027, 1, 29));
            ((DoubleSpinner) dialog.lookup("#dayPaid")).setValue(1200.0);
            ((TextArea) dialog.lookup("#dayRemark")).setText("暑假前托管");
            return null;
        });
        // Ending on 01-29 drops February: 15 weekdays, and 818.18, which is 2018.18 less 1200. The
        // last label falls back to 末月.
        assertEquals(List.of("15", "818.18", "    其中末月实收(￥):"), fx(() -> figures.stream().map(id -> ((Label) dialog.lookup("#" + id)).getText()).toList()));
        confirming(() -> {
            click(dialog, "保存");
            return null;
        });
        // 20 + 15 = 35 hours once the renewal is saved.
        until(() -> studentClass(studentId, 3).getBugHour() == 35);
        StudentReport renewal = Stored.studentReports(server).get(Stored.studentReports(server).size() - 1);
        // The report keeps the 15 hours, the 818.18 receivable, the new end date and the remark,
        // although 1200 was typed as paid.
        assertEquals(List.of(15, 818.18, LocalDate.of(2027, 1, 29), "暑假前托管"),
                List.of(renewal.getBugHour(), renewal.getReceivableFee(), CalendarUtils.dateToLocalDate(renewal.getEndDate()), renewal.getRemark()));
        // the renewal ends later than the place, which now ends with it
        assertEquals(LocalDate.of(2027, 1, 29), CalendarUtils.dateToLocalDate(studentClass(studentId, 3).getCourseEnddate()));
    }

    @Test
    void classStudentsListTheStudentsAttendingTheClass() throws Exception {
        Parent dialog = dialog(() -> ViewCourseStudentsController.showDialog(1, 1, "初一数学A班"));
        TableView<StudentClass> table = find(dialog, "studentClassTableView");
        until(() -> table.getItems().stream().anyMatch(sc -> sc.getStudentId() == 1));
        // Every row is an enabled place in class 1.
        assertTrue(fx(() -> table.getItems().stream().allMatch(sc -> sc.getEnabled() == 1 && sc.getClassId() == 1)));
    }

    @Test
    void anAuditionLeavesTheStudentsPlaceAndListsOnlyAuditionersAsSuch() throws Exception {
        // The place's hours and paid amount are read before the auditions, so their effect can be
        // measured.
        StudentClass place = studentClass(1, 2);
        int hours = place.getBugHour();
        double price = place.getPaid();
        int newcomer = addStudent("试听己", "13900000061").getStudentId();
        // 试听 of an hour in 初二英语小组班, as 在读学生's 试听 sends it: 陈小明 attends the class, the newcomer does not
        for (int studentId : new int[] {1, newcomer}) {
            // An audition costs 0 an hour for 1 hour, and consumeType 4 marks it as 试听.
            StudentReport report = report(studentId, 2, 0.0, 1);
            report.setConsumeType(4);
            assertEquals(ResultCode.SUCCESS, http().addStudentReportByList(List.of(report), null).getResultCode());
        }
        // The audition changes neither the hours nor the paid amount of student 1's place.
        assertEquals(hours, studentClass(1, 2).getBugHour());
        assertEquals(price, studentClass(1, 2).getPaid(), 0.001);
        // 查看试听学员 lists the newcomer, 查看学员 does not
        Parent dialog = dialog(() -> ViewCourseStudentsController.showDialog(2, 4, "初二英语小组班"));
        TableView<StudentClass> table = find(dialog, "studentClassTableView");
        until(() -> table.getItems().stream().anyMatch(sc -> sc.getStudentId() == newcomer));
        // The newcomer is missing from class 2's enabled places, as 查看学员 shows them.
        assertTrue(http().getEnabledStudentClassesByClassId(2, 1).stream().noneMatch(sc -> sc.getStudentId() == newcomer));
        // once enrolled, the newcomer's place holds the hours and fee of the enrolment alone
        assertEquals(ResultCode.SUCCESS, http().addStudentReportByList(List.of(report(newcomer, 2, 80.0, 2)), null).getResultCode());
        // 2 h at 80 gives 2 hours and a receivable of 160, with nothing carried over from the
        // audition.
        assertEquals(2, studentClass(newcomer, 2).getBugHour());
        assertEquals(160, studentClass(newcomer, 2).getReceivableFee(), 0.001);
    }

    @Test
    void transferMovesALessonToAnotherOfTheClassWithARecord() throws Exception {
        StudentClass studentClass = http().getStudentClassByStudentId(1, 1);
        // Takes the first lesson not consumed among those the server returns for student 1, class
        // 1 and 2026-12-20. Its sccId is followed after the move.
        StudentCourse lesson = http().getStudentCourseByStudentIdAndClassId(1, "2026-12-20", 1).stream().filter(sc -> !sc.isConsumed()).findFirst().get();
        Parent dialog = dialog(() -> StudentCourseTransferController.showDialog(lesson, studentClass, "tiaoke", done -> { }));
        TableView<CurriculumVo> lessons = find(dialog, "curcTable");
        // the dialog's own first load (a month from today) is done before the range is widened
        Thread.sleep(1500);
        // The range is widened to FROM–TO and queried again.
        dates(dialog);
        click(dialog, "查询");
        java.util.Date february = java.sql.Date.valueOf(LocalDate.of(2027, 2, 1));
        until(() -> lessons.getItems().stream().anyMatch(vo -> vo.getStartTime().after(february)));
        // the lessons the student has already are not offered
        List<String> booked = http().findStudentCurriculumByStudentIdAndClassId(1, 1).stream()
                .map(sc -> String.valueOf(sc.getCurriculum().getCurcId())).toList();
        assertTrue(fx(() -> lessons.getItems().stream().noneMatch(vo -> booked.contains(vo.getId()))));
        // The target is the last row offered, a lesson after 2027-02-01.
        CurriculumVo target = fx(() -> lessons.getItems().get(lessons.getItems().size() - 1));
        fx(() -> {
            target.setChecked(true);
            return null;
        });
        click(dialog, "调课");
        // The same sccId must now carry the target's start time, which shows the lesson was moved
        // and not duplicated.
        until(() -> Stored.studentCourses(server).stream().anyMatch(sc -> sc.getSccId() == lesson.getSccId() && sc.getStartTime().equals(target.getStartTime())));
        // the lesson's records tell of the move, once the transfer dialog has closed
        until(() -> KoalaApplication.getModalDimmer().getChildren().isEmpty());
        // The records are opened only once the dimmer is empty.
        Parent records = dialog(() -> ViewStudentCurrOperatedRecordController.showDialog(lesson));
        TableView<OperationRecord> rows = find(records, "courseTable");
        until(() -> rows.getItems().stream().anyMatch(r -> r.getOperatedType().equals("调课")));
    }

    @Test
    void refundingLessonsTakesThemAwayAndPaysThemBack() throws Exception {
        // a new student, whose overdraft pays for a lesson of class 1
        int studentId = overdrawing("退课庚", "13900000062");
        // 100 an hour for 2 h, with receipts raised to 300 on the report and paid from the
        // overdraft.
        StudentReport report = report(studentId, 1, 100.0, 2);
        // 300 paid for the 2 h, the lesson booked at 100 an hour
        report.setReceiptsFee(300.0);
        List<CurriculumVo> future = http().getMonthCourseViewsByClassIdForAll(1, "2027-01-01", "2027-01-31");
        // The first January 2027 lesson of class 1 is booked.
        http().addStudentReportByList(List.of(report), List.of(future.get(0).getId()));
        // Counted before, so that fewer lessons afterwards shows that the refunded ones were
        // removed.
        long before = lessons(studentId, 1);
        Parent dialog = classLink(studentId, "退课时");
        TableView<?> table = find(dialog, "studentReportTable");
        // In row 0, columns 4, 5 and 6 hold the hours, the hour price and the amount, and the
        // amount must equal price × hours.
        until(() -> !table.getItems().isEmpty());
        // each lesson shows its hour price, which its hours make its amount
        assertEquals(Double.parseDouble(fx(() -> (String) table.getColumns().get(6).getCellData(0))),
                Double.parseDouble(fx(() -> (String) table.getColumns().get(5).getCellData(0)))
                        * fx(() -> (Integer) table.getColumns().get(4).getCellData(0)), 0.001);
        // all the lessons not consumed, through the check box of the column header
        fx(() -> {
            ((CheckBox) table.getColumns().get(0).getGraphic()).fire();
            return null;
        });
        // refundMoney shows the total of every row checked through the column header's check box.
        Label refundable = find(dialog, "refundMoney");
        double money = Double.parseDouble(fx(refundable::getText));
        // At least 200, the 2 h at 100 of the booked lesson.
        assertTrue(money >= 200);
        Spinner<Double> fee = find(dialog, "fee");
        fx(() -> {
            fee.getValueFactory().setValue(money);
            return null;
        });
        confirming(() -> {
            click(dialog, "保存");
            return null;
        });
        // The refund is done once the student holds fewer lessons in class 1.
        until(() -> lessons(studentId, 1) < before);
        // the overdraft used is filled first
        assertWallet(studentId, 0, 700 + money);
        // stored as the seed's refunds are, a positive fee, and as a 退课时 account record
        List<Tuition> tuitions = Stored.tuitions(server);
        // 1000 − 300 leaves 700 usable, and the whole refund is added to it. The last stored
        // tuition holds the refund as a positive fee.
        assertEquals(money, tuitions.get(tuitions.size() - 1).getFee(), 0.001);
        // The student's second account record is the refund, which leaves a balance of 0.
        ChargeRecord record = http().findChargeRecordByStudentId(studentId).get(1);
        assertEquals(List.of(5, money, 0.0), List.of(record.getType(), record.getMoney(), record.getBalance()));
        // the place keeps the receivable of the hours it still holds, and what was paid less the lesson's 200
        assertEquals(studentClass(studentId, 1).getBugHour() * 100.0, studentClass(studentId, 1).getReceivableFee(), 0.001);
        // 300 paid less the 200 of the refunded lesson is 100.
        assertEquals(100, studentClass(studentId, 1).getPaid(), 0.001);
    }

    @Test
    void theOtherStudentListsOfEachRoleOpenWithTheirStudents() throws Exception {
        // Both lists must include student 1.
        for (String list : new String[] {"StudentsJw", "StudentsResult"}) {
            TableView<Student> table = find(page(PAGES + list + ".fxml"), "studentTable");
            until(() -> table.getItems().stream().anyMatch(s -> s.getStudentId() == 1));
        }
        TableView<Tuition> renewals = find(page(PAGES + "RenewalManagement.fxml"), "tuitionTable");
        // the enrolments of the seed, newest first
        until(() -> renewals.getItems().size() >= 2);
        Node supply = page(PAGES + "SupplyConsumes.fxml");
        // Exactly 2 rooms and at least 3 teachers must load.
        ComboBox<?> rooms = find(supply, "classroom");
        ComboBox<?> teachers = find(supply, "teacher");
        // the enabled rooms of the school (201教室 is not) and its teachers
        until(() -> rooms.getItems().size() == 2 && teachers.getItems().size() >= 3);
    }

    @Test
    void graduatesAreTheReportedStudentsWithNoClassAndNoMoneyLeft() throws Exception {
        // student 3 enrols for more than the wallet holds, then leaves every class with nothing refunded
        double wallet = http().getStudenByStudentId(3).getStudentWallet().getBalance();
        // wallet + 1 for one hour costs one more than the balance holds.
        StudentReport report = report(3, 1, wallet + 1, 1);
        http().addStudentReportByList(List.of(report), null);
        // exitClass(3) returns the student's places. Each place is left through exitStudentClass
        // with a tuition that holds only its class.
        for (StudentClass studentClass : http().exitClass(3)) {
            Tuition tuition = new Tuition();
            tuition.setTeachClass(studentClass.getTeachClass());
            assertEquals(ResultCode.SUCCESS, http().exitStudentClass(3, tuition, "退班").getResultCode());
        }
        // the balance pays what it holds, the overdraft the rest
        assertEquals(0, http().getStudenByStudentId(3).getStudentWallet().getBalance(), 0.001);
        // Both graduation lists must include student 3 but not student 1.
        for (String list : new String[] {"GraduationStudent", "GraduationStudentZs"}) {
            TableView<Student> table = find(page(PAGES + list + ".fxml"), "studentTable");
            // student 1 still attends class 1 and has money: not a graduate
            until(() -> table.getItems().stream().anyMatch(s -> s.getStudentId() == 3)
                    && table.getItems().stream().noneMatch(s -> s.getStudentId() == 1));
        }
    }

    // ---- rules ----

    @Test
    void aLessonTheStudentHasAlreadyCannotBeBookedAgain() throws Exception {
        // The first lesson student 1 has in class 1. Booking it again must fail, with the message
        // below and no report stored.
        String curcId = String.valueOf(http().findStudentCurriculumByStudentIdAndClassId(1, 1).get(0).getCurriculum().getCurcId());
        int reports = Stored.studentReports(server).size();
        var result = http().addStudentReportByList(List.of(report(1, 1, 150.0, 2)), List.of(curcId));
        assertEquals(ResultCode.FAIL, result.getResultCode());
        assertEquals("学生排课重复，请重新排课！", result.getMessage());
        assertEquals(reports, Stored.studentReports(server).size());
    }

    @Test
    void onlyLessonsAlreadyHeldAndNotConsumedBlockLeaving() throws Exception {
        // The expected count is student 2's stored lessons in class 1 that are not consumed and
        // start before now.
        long held = Stored.studentCourses(server).stream().filter(sc -> sc.getStudentId() == 2 && sc.getClassId() == 1
                && !sc.isConsumed() && sc.getStartTime().before(new java.util.Date())).count();
        assertEquals(held, (long) http().findStudentCurriculumCount(2, 1));
    }

    @Test
    void teacherStudentsArePagedByTheTeachersClass() throws Exception {
        TeacherQuery query = new TeacherQuery(1, 30);
        query.setTeacherId(1);
        query.setClassId(1);
        List<Student> students = http().pagedTeacherStudents(query).getContent();
        assertTrue(students.stream().anyMatch(s -> s.getStudentId() == 1));
        // teacher 2 teaches no class that student 1 attends
        query.setTeacherId(2);
        assertTrue(http().pagedTeacherStudents(query).getContent().stream().noneMatch(s -> s.getStudentId() == 1));
        // a student who left the class by 退班 is no longer the teacher's
        int leaver = addStudent("退班壬", "13900000064").getStudentId();
        // 2 h at 150 in class 1, then left through exitStudentClass with the reason 搬家.
        http().addStudentReportByList(List.of(report(leaver, 1, 150.0, 2)), null);
        Tuition exit = new Tuition();
        exit.setTeachClass(new TeachClass(1));
        assertEquals(ResultCode.SUCCESS, http().exitStudentClass(leaver, exit, "搬家").getResultCode());
        query.setTeacherId(1);
        assertTrue(http().pagedTeacherStudents(query).getContent().stream().noneMatch(s -> s.getStudentId() == leaver));
    }

    // ---- helpers ----

    /** a new student with nothing in the wallet and an overdraft of 1000 */
    private static int overdrawing(String name, String phone) throws Exception {
        // The wallet is read back after the student is added. Only its overdraft is changed before
        // it is saved.
        int studentId = addStudent(name, phone).getStudentId();
        StudentWallet wallet = http().findStudentWalletByStudentId(studentId);
        wallet.setOverdraft(1000.0);
        http().updateStudentWallet(wallet);
        return studentId;
    }

    /**
     * Both values sit in one list, so a failure shows balance and usable overdraft together.
     */
    private static void assertWallet(int studentId, double balance, double overdraftUsable) throws Exception {
        StudentWallet wallet = http().findStudentWalletByStudentId(studentId);
        assertEquals(List.of(balance, overdraftUsable), List.of(wallet.getBalance(), wallet.getOverdraftUsable()));
    }

    /** the student's class as the server holds it */
    private static StudentClass studentClass(int studentId, int classId) {
        // get throws when the student has no place in the class, which fails the calling test.
        return Stored.studentClasses(server).stream().filter(sc -> sc.getStudentId() == studentId && sc.getClassId() == classId).findFirst().get();
    }

    /** the student's lessons in the class that the server holds */
    private static long lessons(int studentId, int classId) {
        // Counts consumed and unconsumed lessons alike.
        return Stored.studentCourses(server).stream().filter(sc -> sc.getStudentId() == studentId && sc.getClassId() == classId).count();
    }

    /** checks the first n rows; their ids */
    private static List<String> check(TableView<CurriculumVo> table, int n) throws Exception {
        // Runs inside fx. subList throws when the table has fewer than n rows.
        return fx(() -> {
            List<String> ids = new ArrayList<>();
            for (CurriculumVo vo : table.getItems().subList(0, n)) {
                vo.setChecked(true);
                ids.add(vo.getId());
            }
            return ids;
        });
    }

    /** sets the dialog's date range (startDate, endDate) to hold all lessons of class 1 */
    private static void dates(Parent dialog) throws Exception {
        DatePicker start = find(dialog, "startDate");
        DatePicker end = find(dialog, "endDate");
        fx(() -> {
            start.setValue(FROM);
            end.setValue(TO);
            return null;
        });
    }

    /**
     * Narrower than the shell tests' type: the node found must be a TextField.
     */
    private static void type(Node root, String id, String text) throws Exception {
        TextField field = find(root, id);
        fx(() -> {
            field.setText(text);
            return null;
        });
    }

    /** Shows a dialog the way its caller does; the dialog on top of the window. */
    private static Parent dialog(Runnable show) throws Exception {
        // The dimmer is emptied first, so the last child read afterwards is the dialog that show
        // opened. This also drops dialogs left by earlier tests.
        fx(() -> {
            KoalaApplication.getModalDimmer().getChildren().clear();
            show.run();
            return null;
        });
        return fx(() -> {
            List<Node> shown = KoalaApplication.getModalDimmer().getChildren();
            return (Parent) shown.get(shown.size() - 1);
        });
    }

    /**
     * Opens the student's classes (报读信息) as the student lists do and fires the link of class 1's
     * row; the dialog that it opens. The row offers 续课时, 退课时 and 退班.
     */
    private static Parent classLink(int studentId, String text) throws Exception {
        // Dialogs shown are counted before the link is fired, and the wait is for that count to
        // grow, so the dialog returned is the link's.
        Student student = http().getStudenByStudentId(studentId);
        Parent classes = dialog(() -> ViewStudentClassController.showDialog(student, true));
        until(() -> links(classes).size() == 3);
        int shown = fx(() -> KoalaApplication.getModalDimmer().getChildren().size());
        fx(() -> {
            links(classes).stream().filter(link -> link.getText().equals(text)).findFirst().get().fire();
            return null;
        });
        until(() -> KoalaApplication.getModalDimmer().getChildren().size() > shown);
        return fx(() -> {
            List<Node> dialogs = KoalaApplication.getModalDimmer().getChildren();
            return (Parent) dialogs.get(dialogs.size() - 1);
        });
    }

    /** The enabled links 续课时, 退课时 and 退班 of class 1's row in the student's classes */
    private static List<Hyperlink> links(Parent classes) {
        // lookupAll runs over the table's hyperlinks. Each link's parent's parent is taken as its
        // TableCell, and only links whose row item is a StudentClass of class 1 are kept.
        return classes.lookup("#studentTable").lookupAll(".hyperlink").stream()
                .map(node -> (Hyperlink) node)
                .filter(link -> List.of("续课时", "退课时", "退班").contains(link.getText()) && !link.isDisabled()
                        && ((TableCell<?, ?>) link.getParent().getParent()).getTableRow().getItem() instanceof StudentClass row
                        && row.getClassId() == 1)
                .toList();
    }

    /** Runs the action while every message dialog is answered with 确定. */
    private static void confirming(Callable<?> action) throws Exception {
        // A daemon thread answers 确定 every 20 ms until done is set, so the thread never keeps the
        // JVM alive. An interrupt also ends it.
        AtomicBoolean done = new AtomicBoolean();
        Thread answering = new Thread(() -> {
            while (!done.get()) {
                answer("确定");
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        answering.setDaemon(true);
        answering.start();
        try {
            action.call();
        } finally {
            // done is set and the thread joined before answer(null), so no 确定 from the thread can
            // follow the reset.
            done.set(true);
            answering.join();
            answer(null);
        }
    }
}
