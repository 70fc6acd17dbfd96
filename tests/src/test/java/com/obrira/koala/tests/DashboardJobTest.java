/*
 * Drives the school client's dashboard, its today-income, course-income and leave dialogs, and the
 * evaluation report pages as the manager, checking what they show against data written straight
 * into the server's store. logIn runs once before all tests: it logs in, reads the month fee, then
 * stores a fee, a refund and one held lesson of class 1 dated today, so the dashboard figures can
 * be predicted. The tests share that store, and some move seeded leave lessons into new states.
 * The helpers open pages in shown windows, take the dialog on top of the modal dimmer, close all
 * dialogs, and read stored lessons and hours.
 */
package com.obrira.koala.tests;

import static com.obrira.koala.tests.Desk.alerts;
import static com.obrira.koala.tests.Desk.answer;
import static com.obrira.koala.tests.Desk.click;
import static com.obrira.koala.tests.Desk.find;
import static com.obrira.koala.tests.Desk.fx;
import static com.obrira.koala.tests.Desk.http;
import static com.obrira.koala.tests.Desk.login;
import static com.obrira.koala.tests.Desk.server;
import static com.obrira.koala.tests.Desk.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrira.core.page.MybatisPage;
import com.obrira.core.util.NumberFormatUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.pages.FunctionPage;
import com.obrira.koala.controller.school.dashboard.CourseTuitionInfoController;
import com.obrira.koala.controller.school.dashboard.TodayTutionInfoController;
import com.obrira.koala.controller.school.evaluation.MyStudentEvalutionViewController;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.EvaluationReportInfo;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.entity.meta.StudentCurriculumState;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.standin.StandInServer;
import com.obrira.koala.standin.Stored;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.BukeCourse;
import com.obrira.koala.vo.CourseCurriculumIncome;
import com.obrira.koala.vo.CourseTuition;
import com.obrira.koala.vo.CurriculumCourse;
import com.obrira.koala.vo.StudentLeave;
import com.obrira.koala.vo.TuitionVo;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import com.calendarfx.view.TimeField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The school dashboard (首页) with its detail and leave dialogs, and the evaluation reports (测评),
 * as the manager. Today's figures rest on a tuition and a held lesson of class 1 (林小红's, worth
 * INCOME) stored today; the leave lessons are the seed's (class 1 on 2026-12-01: 林小红 531, 陈小明
 * 532; class 2: 周小芳 533).
 */
class DashboardJobTest {

    private static final String PAGES = "/com/obrira/koala/controller/school/";
    /**
     * FEE and REFUND both enter the month fee, the refund as a minus: with a month fee of 1000
     * before logIn, the dashboard must show 1000 + 321.5 - 120.5 = 1201.00.
     */
    private static final double FEE = 321.5;
    private static final double REFUND = 120.5;
    private static final double INCOME = 250;
    /**
     * Read before the tuitions are stored, so the expected month fee adds only what logIn adds.
     */
    private static double monthFeeBefore;
    /**
     * Set once in logIn; lesson() reads it directly, so lesson() is only usable after logIn has
     * run.
     */
    private static StandInServer standIn;

    @BeforeAll
    static void logIn() throws Exception {
        // Logging in first also starts the server and the client through http(), which the calls
        // below need.
        login("manager", "MANAGER");
        standIn = server();
        // The baseline must be taken before storeToday, or the expected figure would count FEE and
        // REFUND twice.
        monthFeeBefore = http().getManagerIndexData(1).getMonthFee();
        // Consume type 1 is the fee that the dashboard test expects to raise the month fee by FEE.
        storeToday(FEE, 1);
        // a refund (退课时), stored positive as the refund dialog keeps it
        storeToday(REFUND, 3);
        // A lesson of class 1 today from 6 to 7 o'clock in room 2, already held, so it counts in
        // today's income; the curriculum date carries midnight while start and end carry the
        // times.
        Curriculum lesson = new Curriculum();
        lesson.setCurcId(9501);
        lesson.setTeachClass(new TeachClass(1));
        lesson.setCurriculumDate(at(LocalDate.now(), LocalTime.MIDNIGHT));
        lesson.setStartTime(at(LocalDate.now(), LocalTime.of(6, 0)));
        lesson.setEndTime(at(LocalDate.now(), LocalTime.of(7, 0)));
        lesson.setClassTime(1);
        lesson.setRoomId(2);
        lesson.setTeacherId(1);
        lesson.setConsumed(true);
        Stored.curriculums(server()).add(lesson);
        // Links student 2 to that lesson with INCOME; this row is what the class 1 line of today's
        // income table sums.
        StudentCourse sc = new StudentCourse();
        sc.setSccId(9502);
        sc.setStudentId(2);
        sc.setStudentName("林小红");
        sc.setClassId(1);
        sc.setSchoolId(1);
        // The dates are copied from the lesson so the student course falls on exactly the same
        // instants.
        sc.setCurriculumDate(lesson.getCurriculumDate());
        sc.setStartTime(lesson.getStartTime());
        sc.setEndTime(lesson.getEndTime());
        sc.setConsumed(true);
        sc.setIncome(INCOME);
        Stored.studentCourses(server()).add(sc);
    }

    @Test
    void dashboardShowsTheFeesAndCourseIncomeComputedFromStoredData() throws Exception {
        Node board = open(PAGES + "dashboard/Dashboard.fxml");
        Label monthFee = find(board, "monthFee");
        Label todayIncome = find(board, "todayIncomeLabel");
        TableView<CourseCurriculumIncome> today = find(board, "todayTable");
        // the refund counts against the fees
        String expected = "￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(monthFeeBefore + FEE - REFUND);
        // Both the label and the table are filled by background loads, so the test waits for both
        // instead of reading them at once.
        until(() -> expected.equals(monthFee.getText()) && !today.getItems().isEmpty());
        // Items are read on the FX thread; only the class 1 row is picked, since other classes may
        // have lessons today.
        CourseCurriculumIncome row = fx(() -> today.getItems().stream().filter(i -> i.getClassId() == 1).findFirst().get());
        assertEquals(INCOME, row.getIncome());
        assertEquals("￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(INCOME), fx(todayIncome::getText));
        // 最新收费 dates today's tuition as the other date columns do
        TableView<TuitionVo> fees = find(board, "revenueReportTable");
        // The refund was stored positive, but the fee table is expected to list it as -REFUND.
        until(() -> fees.getItems().stream().anyMatch(t -> t.getFee() == FEE) && fees.getItems().stream().anyMatch(t -> t.getFee() == -REFUND));
        // The column is found by its header text, as there is no id for it.
        TableColumn<TuitionVo, ?> feeDate = fx(() -> fees.getColumns().stream().filter(c -> "收费日期".equals(c.getText())).findFirst().get());
        TuitionVo latest = fx(() -> fees.getItems().stream().filter(t -> t.getFee() == FEE).findFirst().get());
        // getCellData gives the text the column shows, which must equal today in ISO form, such as
        // the pattern yyyy-MM-dd.
        assertEquals(LocalDate.now().toString(), fx(() -> feeDate.getCellData(latest)));
        // the month calendar shows this month's lessons, one calendar a classroom
        com.calendarfx.view.MonthView month = find(board, "monthView");
        until(() -> month.getCalendars().stream().anyMatch(c -> !c.findEntries("").isEmpty()));
    }

    @Test
    void todayIncomeDialogListsTheClassesOfTheCourseAndTheirStudents() throws Exception {
        // Fetches today's class 1 income row over HTTP, the same kind of row the dashboard hands
        // to the dialog.
        CourseCurriculumIncome income = http().getCurriculumCourseIncomeByDate(1, LocalDate.now().toString()).stream()
                .filter(i -> i.getClassId() == 1).findFirst().get();
        fx(() -> {
            // Dialogs must be built on the FX thread; the null return only satisfies fx's
            // Callable.
            TodayTutionInfoController.showDialog(income);
            return null;
        });
        // The dialog just shown is the last child of the modal dimmer, which top() returns.
        Node dialog = fx(DashboardJobTest::top);
        TableView<CourseCurriculumIncome> classes = find(dialog, "classTable");
        TableView<Student> students = find(dialog, "studentTable");
        until(() -> !classes.getItems().isEmpty() && !students.getItems().isEmpty());
        assertEquals("初一数学A班", fx(() -> classes.getItems().get(0).getClassName()));
        assertTrue(fx(() -> students.getItems().stream().anyMatch(s -> s.getStudentName().equals("林小红"))));
        // Clearing the dimmer keeps top() of the next test from seeing this dialog.
        close();
    }

    @Test
    void courseIncomeDialogSplitsTheMonthsFeesByClassAndStudent() throws Exception {
        // Course 1's row of this month's tuitions from the manager index data, which the dialog
        // then splits.
        CourseTuition course = http().getManagerIndexData(1).getMonthTuitions().stream().filter(t -> t.getCourseId() == 1).findFirst().get();
        fx(() -> {
            CourseTuitionInfoController.showDialog(course, "month");
            return null;
        });
        Node dialog = fx(DashboardJobTest::top);
        TableView<CourseTuition> classes = find(dialog, "classTable");
        TableView<CourseTuition> students = find(dialog, "studentTable");
        until(() -> !classes.getItems().isEmpty() && !students.getItems().isEmpty());
        CourseTuition classRow = fx(() -> classes.getItems().get(0));
        // The first class row must carry the course's whole fee and income, and the student rows
        // must add back up to it; the 0.001 tolerance covers double sums.
        assertEquals(course.getTotalFee(), classRow.getTotalFee());
        assertEquals(course.getCourseIncome(), classRow.getCourseIncome(), 0.001);
        assertEquals(classRow.getTotalFee(), fx(() -> students.getItems().stream().mapToDouble(CourseTuition::getTotalFee).sum()), 0.001);
        assertEquals(classRow.getCourseIncome(), fx(() -> students.getItems().stream().mapToDouble(CourseTuition::getCourseIncome).sum()), 0.001);
        // logIn's tuitions belong to student 1 in class 1, so that student's row is checked to
        // hold at least FEE.
        assertTrue(fx(() -> students.getItems().stream().anyMatch(s -> "陈小明".equals(s.getStudentName()) && s.getTotalFee() >= FEE)));
        close();
    }

    @Test
    void leaveLessonOfAClassWithoutLaterLessonsCannotBePostponedButIsConsumed() throws Exception {
        // Student 4's consumed hours in class 2 before; consuming leave lesson 533 must add
        // exactly one.
        int hoursBefore = consumeHour(4, 2);
        Node leave = openLeaves(2);
        TableView<StudentLeave> students = find(leave, "studentLeaveTable");
        until(() -> students.getItems().stream().anyMatch(s -> s.getSccId() == 533));
        // With nothing checked the dialog refuses; the watcher records the text and, with no
        // answer set, presses the last button.
        click(leave, "顺延");
        until(() -> alerts.contains("请选择要顺延的数据!"));
        fx(() -> {
            // Checks only lesson 533, leaving any other leave rows unchecked.
            students.getItems().forEach(s -> s.setChecked(s.getSccId() == 533));
            return null;
        });
        // The answer must be set before the click, since the watcher answers whatever dialog it
        // finds next and then clears it.
        answer("确认");
        click(leave, "顺延");
        // Class 2 has no later lesson to move to, so postponing fails and the lesson stays on
        // leave.
        until(() -> alerts.contains("不符合课时顺延条件，顺延失败"));
        assertEquals(StudentCurriculumState.LEAVE, lesson(533).getState());
        answer("确认");
        // Consuming uses the still-checked lesson 533; it leaves the list and becomes a normal,
        // consumed lesson.
        click(leave, "消耗");
        until(() -> students.getItems().isEmpty());
        assertEquals(StudentCurriculumState.NORMAL, lesson(533).getState());
        assertTrue(lesson(533).isConsumed());
        assertEquals(hoursBefore + 1, consumeHour(4, 2));
        click(leave, "关闭");
    }

    @Test
    void makeUpLessonIsScheduledForTheCheckedStudent() throws Exception {
        Node leave = openLeaves(1);
        TableView<StudentLeave> students = find(leave, "studentLeaveTable");
        // Lesson 531 is only on leave until this test saves it, so it must be present before the
        // check.
        until(() -> students.getItems().stream().anyMatch(s -> s.getSccId() == 531));
        fx(() -> {
            students.getItems().forEach(s -> s.setChecked(s.getSccId() == 531));
            return null;
        });
        click(leave, "补课");
        // The make-up dialog opens over the leave dialog, changing the top of the dimmer.
        until(() -> top() != leave);
        Node buke = fx(DashboardJobTest::top);
        ComboBox<TeachClass> teachClass = find(buke, "teachClass");
        ComboBox<?> classroom = find(buke, "classroom");
        ComboBox<?> teacher = find(buke, "teacher");
        Label points = find(buke, "points");
        Button save = find(buke, "btnSave");
        // The class, room and teacher are filled in by the dialog itself; the test waits for those
        // defaults rather than choosing them.
        until(() -> teachClass.getValue() != null && classroom.getValue() != null && teacher.getValue() != null);
        // the leave day is past: saving is refused until a later day is chosen
        until(() -> "上课开始时间必须大于当前时间！".equals(points.getText()));
        assertTrue(fx(save::isDisabled));
        // a Monday, so the lesson meets none of the class's Saturday lessons
        LocalDate day = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        DatePicker date = find(buke, "startDate");
        TimeField start = find(buke, "startTime");
        fx(() -> {
            // Only the start time and the day are set; the end time is left to the dialog.
            start.setValue(LocalTime.of(9, 0));
            date.setValue(day);
            return null;
        });
        until(() -> !save.isDisabled());
        click(buke, "保存");
        // The save runs in the background, so the state is awaited rather than read at once.
        until(() -> lesson(531).getState() == StudentCurriculumState.BUKE_NORMAL);
        StudentCourse moved = lesson(531);
        assertEquals(at(day, LocalTime.of(9, 0)), moved.getStartTime());
        // An end of 11:10 from a 9:00 start means the dialog kept a length of 2 h 10 min for the
        // lesson.
        assertEquals(at(day, LocalTime.of(11, 10)), moved.getEndTime());
        // A new class 1 lesson in room 2 must have been stored at the same start as the moved
        // student lesson.
        assertTrue(Stored.curriculums(server()).stream().anyMatch(c -> c.getStartTime().equals(moved.getStartTime())
                && c.getTeachClass().getClassId() == 1 && c.getRoomId() == 2));
        until(() -> students.getItems().stream().noneMatch(s -> s.getSccId() == 531));
        click(leave, "关闭");
    }

    @Test
    void postponedLeaveMovesToTheClassesFirstLessonAfterTheStudentsLast() throws Exception {
        // The latest start among student 1's lessons in class 1, computed before postponing, since
        // postponing adds another student lesson.
        Date last = Stored.studentCourses(server()).stream().filter(sc -> sc.getStudentId() == 1 && sc.getClassId() == 1)
                .map(StudentCourse::getStartTime).max(Comparator.naturalOrder()).get();
        // The expected new slot: class 1's earliest lesson starting after that latest start.
        Curriculum next = Stored.curriculums(server()).stream().filter(c -> c.getTeachClass().getClassId() == 1 && c.getStartTime().after(last))
                .min(Comparator.comparing(Curriculum::getStartTime)).get();
        assertEquals(ResultCode.SUCCESS, http().addPostCurriculumList(new int[] {532}, 1).getResultCode());
        assertEquals(StudentCurriculumState.DELAY_LEAVE, lesson(532).getState());
        StudentCourse delayed = Stored.studentCourses(server()).stream()
                .filter(sc -> sc.getStudentId() == 1 && sc.getState() == StudentCurriculumState.DELAY_NORMAL).findFirst().get();
        assertEquals(next.getStartTime(), delayed.getStartTime());
        // A second request for the same lesson, now DELAY_LEAVE, must return FAIL.
        assertEquals(ResultCode.FAIL, http().addPostCurriculumList(new int[] {532}, 1).getResultCode());
    }

    @Test
    void makeUpLessonIsRefusedWhenTheRoomHasALessonThen() throws Exception {
        // A refused make-up must leave the number of stored lessons unchanged.
        int lessons = Stored.curriculums(server()).size();
        BukeCourse course = new BukeCourse();
        course.setClassId(1);
        course.setSchoolId(1);
        course.setRoomId(2);
        course.setTeacherId(2);
        course.setCurriculumDate("2026-12-19");
        course.setStartTime("11:00");
        course.setEndTime("12:30");
        course.setClassTime(1);
        course.setType("buke");
        course.setSccIdList(List.of(533));
        // A refusal shows as a null result, not an exception.
        assertNull(http().addBuKeCurriculum(course).getResult());
        assertEquals(lessons, Stored.curriculums(server()).size());
    }

    @Test
    void evaluationReportsAreFilteredAndOpenWithTheirScoresAndChart() throws Exception {
        Node page = open(PAGES + "evaluation/MyStudentEvaluationInfos.fxml");
        TableView<EvaluationReportInfo> table = find(page, "evaluationReportesTable");
        // The page first lists all three reports of the seed.
        until(() -> table.getItems().size() == 3);
        TextField answerName = find(page, "answerNameTextField");
        fx(() -> {
            // A one-character name fragment that narrows the list to a single report.
            answerName.setText("林");
            return null;
        });
        click(page, "查询");
        until(() -> table.getItems().size() == 1);
        assertEquals("林小红", fx(() -> table.getItems().get(0).getAnswerName()));
        // Link cells appear only after the table lays out its rows, so the test waits for one
        // before firing it.
        until(() -> table.lookup(".hyperlink") != null);
        fx(() -> {
            ((Hyperlink) table.lookup(".hyperlink")).fire();
            return null;
        });
        Node report = fx(DashboardJobTest::top);
        Label myScore = find(report, "myScore");
        TableView<?> blocks = find(report, "blockInfoTable");
        TableView<?> items = find(report, "itemInfoTable");
        WebView chart = find(report, "statisticsView");
        until(() -> "72.0".equals(myScore.getText()) && blocks.getItems().size() == 3 && items.getItems().size() == 3);
        // The chart is HTML in a WebView; its markup is read by script until it contains a block's
        // title.
        until(() -> String.valueOf(chart.getEngine().executeScript("document.getElementById('chart').innerHTML")).contains("解答题"));
        close();
    }

    @Test
    void studentsEvaluationDialogListsOnlyThatStudentsReports() throws Exception {
        fx(() -> {
            // Student 1's own reports only: one report, and the title ends with that student's
            // name in parentheses.
            MyStudentEvalutionViewController.showDialog(new Student(1));
            return null;
        });
        Node dialog = fx(DashboardJobTest::top);
        TableView<EvaluationReportInfo> table = find(dialog, "studentTable");
        until(() -> table.getItems().size() == 1);
        assertEquals(1L, fx(() -> table.getItems().get(0).getReportId()));
        assertTrue(fx(() -> ((Label) dialog.lookup("#labTitle")).getText().endsWith("(陈小明)")));
        close();
    }

    @Test
    void aTeacherSeesOnlyTheReportsOfTheirOwnStudents() throws Exception {
        // User 8, with empty filters and rows 0 to 30, must see exactly one report.
        MybatisPage<EvaluationReportInfo> page = http().pagedEvaluationReportes(Map.of("schoolId", 1, "userId", 8,
                "answerName", "", "readOverTeacher", "", "firstIndex", 0, "lastIndex", 30));
        assertEquals(1, page.getTotalElements());
        assertEquals("周小芳", page.getContent().get(0).getAnswerName());
    }

    /** Opens the dashboard and double-clicks its leave row (待补课时) of the course. */
    private static Node openLeaves(int courseId) throws Exception {
        Node board = open(PAGES + "dashboard/Dashboard.fxml");
        TableView<CurriculumCourse> table = find(board, "curriculumTable");
        until(() -> table.getItems().stream().anyMatch(c -> c.getCourseId() == courseId));
        // Taken before the click, so the wait below ends only when a new dialog lies on top.
        Node before = fx(DashboardJobTest::top);
        fx(() -> {
            table.getSelectionModel().select(table.getItems().stream().filter(c -> c.getCourseId() == courseId).findFirst().get());
            // A primary-button click event with click count 2, primary button down and still since
            // press, which the table treats as a double click.
            table.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        until(() -> top() != before);
        return fx(DashboardJobTest::top);
    }

    /** A menu page, in a shown window of its own (its paging control needs one). */
    private static Node open(String fxmlPath) throws Exception {
        // A page is built and shown in a new Stage on the FX thread, then Desk.idle waits for its
        // background loads to finish and show.
        Node opened = fx(() -> {
            FunctionPage page = new FunctionPage(fxmlPath);
            page.setPagePath(fxmlPath);
            Node view = page.createView();
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane(view), 1400, 800));
            stage.show();
            return view;
        });
        Desk.idle();
        return opened;
    }

    /** The dialog on top, as KoalaApplication shows it over the window. */
    /** a tuition of class 1 (陈小明's) dated now */
    private static void storeToday(double fee, int consumeType) throws Exception {
        // Stores a tuition of student 1 in class 1 with the given fee and consume type, dated at
        // the moment of the call.
        Tuition tuition = new Tuition();
        tuition.setStudent(new Student(1));
        tuition.setTeachClass(new TeachClass(1));
        tuition.setFee(fee);
        tuition.setConsumeType(consumeType);
        tuition.setFeeDate(new Date());
        Stored.tuitions(server()).add(tuition);
    }

    private static Node top() {
        // Dialogs stack as children of the modal dimmer, the newest last; null means none is
        // shown.
        List<Node> dialogs = KoalaApplication.getModalDimmer().getChildren();
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    /** Closes every dialog, as their 关闭 does, and waits for the fade that removes them. */
    private static void close() throws Exception {
        fx(() -> {
            KoalaApplication.hideModalMessageAll();
            return null;
        });
        until(() -> KoalaApplication.getModalDimmer().getChildren().isEmpty());
    }

    private static StudentCourse lesson(int sccId) {
        // Reads the store through standIn; findFirst().get() throws NoSuchElementException when no
        // lesson has that id.
        return Stored.studentCourses(standIn).stream().filter(sc -> sc.getSccId() == sccId).findFirst().get();
    }

    private static int consumeHour(int studentId, int classId) throws Exception {
        // The consumed hours of the student's enrolment in the class; fails the same way when
        // there is no such enrolment.
        return Stored.studentClasses(server()).stream().filter(c -> c.getStudentId() == studentId && c.getClassId() == classId)
                .findFirst().get().getConsumeHour();
    }

    private static Date at(LocalDate day, LocalTime time) {
        // Uses the system default zone, the same as every expected Date in this class, so equal
        // local times compare as equal instants.
        return Date.from(day.atTime(time).atZone(ZoneId.systemDefault()).toInstant());
    }
}
