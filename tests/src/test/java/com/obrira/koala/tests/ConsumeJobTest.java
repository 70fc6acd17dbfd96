/*
 * Drives the school's consumption screens end to end against a running server. Each test seeds
 * lesson or charge rows straight into the server's stored lists, opens an FXML page or dialog
 * through fx, then types, clicks and answers prompts. It polls with until until the table, the
 * labels or the seeded objects show the outcome. The server updates the seeded StudentCourse
 * objects in place, so tests read confirmation and validity flags off the objects they created.
 * The lesson and charge helpers share one static id counter. Dialog controls are found by taking
 * the last match for an id anywhere in the primary stage's scene.
 */
package com.obrira.koala.tests;

import static com.obrira.koala.tests.Desk.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.pages.FunctionPage;
import com.obrira.koala.controller.school.consume.ConfirmCourseConsumesController;
import com.obrira.koala.controller.school.consume.EditCourseConsumeController;
import com.obrira.koala.controller.school.consume.HeadConfirmCourseConsumesController;
import com.obrira.koala.controller.school.consume.RechargeAndRefundDetailsController;
import com.obrira.koala.controller.school.consume.StudentChargeRecordController;
import com.obrira.koala.controller.school.consume.WriteCommmitController;
import com.obrira.koala.controller.school.curriculum.CourseArrangeAddStudentController;
import com.obrira.koala.entity.ApplyAgainClass;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.MonthCurriculum;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.entity.meta.StudentCurriculumState;
import com.obrira.koala.entity.meta.TeachMethod;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.standin.Stored;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.view.CourseView;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.UserVo;
import com.obrira.koala.vo.CurriculumVo;
import com.obrira.koala.vo.TodayCurriculum;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.Test;

/**
 * The consumption screens (课消): teachers confirm held lessons and comment on them, the director
 * reviews them, the totals count them; the recharge, refund and exit-class refund lists.
 */
class ConsumeJobTest {

    /**
     * Folder of the consume FXML files; open prefixes it to every name, so "bak/..." names resolve
     * to a subfolder of it.
     */
    private static final String DIR = "/com/obrira/koala/controller/school/consume/";
    /**
     * Shared by lesson and charge and never reset, so every sccId and chargeId made here differs
     * within one run; starting at 90000 keeps them well above seed ids used here, such as 408.
     */
    private static final AtomicInteger ids = new AtomicInteger(90000);

    /** A lesson of the seed's class 1 (teacher 李老师, user teacher) held today, ending a minute ago. */
    private static StudentCourse lesson(int studentId, String studentName, CourseType type) throws Exception {
        StudentCourse sc = new StudentCourse();
        // The next counter value, so two lessons of the same student stay separate rows; later
        // lookups by sccId rely on this.
        sc.setSccId(ids.incrementAndGet());
        sc.setStudentId(studentId);
        sc.setStudentName(studentName);
        sc.setClassId(1);
        sc.setClassName("初一数学A班");
        sc.setCourseType(type);
        sc.setTeachMethod(TeachMethod.ONE_TO_ONE);
        // Only month lessons get an mccId, built from the sccId: sccId 90005 gives "M90005", and
        // the month test sends that value as oldId when moving the lesson.
        if (type == CourseType.MONTH) {
            sc.setMccId("M" + sc.getSccId());
        }
        long now = System.currentTimeMillis();
        // Local midnight today, so every date column shows today's date for these lessons.
        sc.setCurriculumDate(Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()));
        // Two hours (7200000 ms) before now, but clamped to midnight: at 00:30 the start becomes
        // 00:00, so the lesson never spills into yesterday.
        sc.setStartTime(new Date(Math.max(sc.getCurriculumDate().getTime(), now - 7200000)));
        // One second in the past, so the lesson is already over when the page loads.
        sc.setEndTime(new Date(now - 1000));
        // The 2 hours here are what a passed review adds to the enrolment's consumed hours.
        sc.setClassTime(2);
        sc.setTeacherId(1);
        sc.setTeacherName("李老师");
        sc.setSchoolId(1);
        sc.setVisiable(0);
        sc.setUserId(3);
        sc.setConsumed(true);
        // Added straight to the server's stored list, so later HTTP queries and page loads see the
        // row with no API call.
        Stored.studentCourses(server()).add(sc);
        return sc;
    }

    /**
     * Sets the state the teacher's confirmation would leave: confirmed, with the given attendance
     * code (1 attended, 0 on leave, 2 truant, as the totals tests count them), and
     * parent-confirmed; it changes and returns the same object.
     */
    private static StudentCourse confirmed(StudentCourse sc, int attendence) {
        sc.setConfirmed(true);
        sc.setAttendence(attendence);
        sc.setParentConfirmed(1);
        return sc;
    }

    /**
     * The stored enrolment of that student in that class; get throws NoSuchElementException when
     * there is none, which fails the calling test.
     */
    private static StudentClass studentClass(int studentId, int classId) throws Exception {
        return Stored.studentClasses(server()).stream()
                .filter(c -> c.getStudentId() == studentId && c.getClassId() == classId).findFirst().get();
    }

    /**
     * Opens a menu page as Desk.page does, in a scene wide enough that no ToolBar moves its
     * buttons into its overflow menu.
     */
    private static Node open(String fxml) throws Exception {
        // fx runs the block and hands back what it returns, so the built view leaves the lambda.
        Node opened = fx(() -> {
            FunctionPage page = new FunctionPage(DIR + fxml);
            page.setPagePath(DIR + fxml);
            Parent view = (Parent) page.createView();
            // The Scene is only attached so that CSS and layout run at that width; nothing keeps a
            // reference to it.
            new Scene(view, 3000, 800);
            // CSS and layout run at once, so the controls have their size before the test looks up
            // or clicks them.
            view.applyCss();
            view.layout();
            return view;
        });
        Desk.idle();
        return opened;
    }

    /** The rows a table shows; on the FX thread (as in until). */
    @SuppressWarnings("unchecked")
    private static <T> List<T> rows(Node root, String tableId) {
        // copyOf snapshots the items, so callers can stream them while a reload replaces the list;
        // a missing table id fails with a NullPointerException.
        return List.copyOf(((TableView<T>) root.lookup("#" + tableId)).getItems());
    }

    /** The node of that id in the dialog shown last (dialogs stack above the main board); on the FX thread. */
    @SuppressWarnings("unchecked")
    private static <T> T shown(String id) {
        // Searches the whole primary scene, dialogs included; with no match get throws
        // IndexOutOfBoundsException, and the unchecked cast fails only where the caller assigns
        // the result to the wrong type.
        List<Node> nodes = List.copyOf(SchoolLauncher.getPrimaryStage().getScene().getRoot().lookupAll("#" + id));
        return (T) nodes.get(nodes.size() - 1);
    }

    /** Presses the button of that id in the dialog shown last. */
    private static void press(String id) throws Exception {
        // fire runs the button's action as a click would, without the button having to be visible
        // or hit-tested.
        fx(() -> {
            ((ButtonBase) shown(id)).fire();
            return null;
        });
    }

    /**
     * Waits for a page's first load (all rows of its default filter) to show the row, and its label
     * (if any) to be filled: the loads run in parallel, so a filtered query is sent only after it.
     */
    private static void loaded(Node page, String tableId, int rowId, String label) throws Exception {
        // Lesson tables are matched by sccId and map rows of the charge tables by their chargeId
        // key. A non-empty label means the page's totals have arrived. Waiting for the first load
        // keeps it from finishing after a later query and overwriting that query's rows.
        until(() -> rows(page, tableId).stream().anyMatch(r -> r instanceof StudentCourse sc ? sc.getSccId() == rowId
                : ((Number) ((Map<?, ?>) r).get("chargeId")).intValue() == rowId)
                && (label == null || !((Label) page.lookup("#" + label)).getText().isEmpty()));
    }

    private static void type(Node root, String id, String text) throws Exception {
        // The field is looked up on the calling thread; only the text change goes through fx.
        TextField field = find(root, id);
        fx(() -> {
            field.setText(text);
            return null;
        });
    }

    private static void fire(Node node) throws Exception {
        fx(() -> {
            // A check box is fired so that its listeners toggle it as a click would; a radio
            // button is only selected, so one already selected stays selected.
            if (node instanceof CheckBox box) {
                box.fire();
            } else {
                ((RadioButton) node).setSelected(true);
            }
            return null;
        });
    }

    @Test
    void teacherConfirmsTheAttendanceOfAHeldLessonAfterChoosingOne() throws Exception {
        login("teacher", "TEACHER");
        StudentCourse sc = lesson(1, "陈小明", CourseType.HOUR);
        Node page = open("TeacherConfirmConsumesController.fxml");
        // The page loads its rows in the background, so the test polls until the seeded lesson
        // appears.
        until(() -> rowsOf(page).stream().anyMatch(r -> r.getSccId() == sc.getSccId()));
        // The table's own row object goes to the dialog, as the row's link would pass it.
        StudentCourse shown = fx(() -> rowsOf(page)).stream().filter(r -> r.getSccId() == sc.getSccId()).findFirst().get();
        fx(() -> {
            // The callback does nothing; the outcome is read from the stored lesson instead of a
            // page refresh.
            ConfirmCourseConsumesController.showDialog(shown, o -> { });
            return null;
        });
        // Emptied first, so the prompt checked next can only come from this save.
        alerts.clear();
        // Saving with no attendance chosen shows a prompt and leaves the lesson unconfirmed, as
        // the next assertion checks.
        press("btnSave");
        until(() -> alerts.contains("请确认学员出勤情况！"));
        assertFalse(sc.isConfirmed());
        // Choosing attendence2 is what the stored lesson's attendance of 2 reflects after saving.
        fire(fx(() -> shown("attendence2")));
        // The reply to the confirmation is set before the press that raises it.
        answer("确认");
        press("btnSave");
        until(sc::isConfirmed);
        assertEquals(2, sc.getAttendence());
        // a confirmed lesson cannot be confirmed again
        assertEquals(ResultCode.FAIL, http().confirmCourseConsume(sc.getSccId(), 1, 1).getResultCode());
    }

    @Test
    void teacherConfirmsTheCheckedLessonsTogether() throws Exception {
        login("teacher", "TEACHER");
        StudentCourse first = lesson(1, "批量甲", CourseType.HOUR);
        StudentCourse second = lesson(2, "批量乙", CourseType.HOUR);
        Node page = open("TeacherConfirmConsumesController.fxml");
        // The search is sent only after the first load has shown the first lesson, as loaded
        // requires.
        loaded(page, "courseTable", first.getSccId(), null);
        // A name prefix the two seeded students share, so the query returns exactly these two
        // rows.
        type(page, "studentName", "批量");
        click(page, "搜索");
        until(() -> rowsOf(page).size() == 2);
        // The date column shows ISO form, the same text LocalDate.toString gives, for example
        // 2026-12-05.
        assertEquals(LocalDate.now().toString(), dayOf(page, first));
        // checkAll checks every row shown, so the batch confirmation covers both lessons.
        fire(find(page, "checkAll"));
        click(page, "批量确认出勤");
        // The one attendance picked in the batch dialog applies to all checked lessons, so both
        // end with code 1.
        fire(fx(() -> shown("attendence1")));
        answer("确认");
        press("btnSave");
        until(() -> first.isConfirmed() && second.isConfirmed());
        assertEquals(1, first.getAttendence());
        assertEquals(1, second.getAttendence());
    }

    @Test
    void directorPassesTheCheckedLessonsAndTheirHoursAreConsumed() throws Exception {
        login("manager", "MANAGER");
        StudentCourse attended = confirmed(lesson(1, "复核丙", CourseType.HOUR), 1);
        StudentCourse leave = lesson(1, "复核丙", CourseType.HOUR);
        // Confirmed over HTTP with attendance 0 (leave), giving a second lesson that waits for
        // review without going through the UI.
        assertEquals(ResultCode.SUCCESS, http().confirmCourseConsume(leave.getSccId(), 0, 1).getResultCode());
        // Read before the review, so the check below is relative to whatever hours earlier tests
        // already consumed.
        int consumed = studentClass(1, 1).getConsumeHour();
        Node page = open("AuditValidConsumes.fxml");
        loaded(page, "courseTable", attended.getSccId(), null);
        type(page, "studentName", "复核丙");
        click(page, "查询");
        until(() -> rowsOf(page).size() == 2);
        assertEquals(LocalDate.now().toString(), dayOf(page, attended));
        fire(find(page, "selectAll"));
        // The reply is set before the click, since the batch review asks for confirmation while it
        // runs.
        answer("通过");
        click(page, "批量复核");
        // One batch review passes both checked lessons.
        until(() -> attended.isValid() && leave.isValid());
        // the lesson attended uses its 2 hours; the one on leave uses none
        assertEquals(consumed + 2, studentClass(1, 1).getConsumeHour());
        // Passed lessons drop out of the review list, and the query matched only these two, so the
        // table empties.
        until(() -> rowsOf(page).isEmpty());
        // the lesson on leave is one to make up (待补课时 of the 首页) until it is moved (调课) to another
        assertEquals(StudentCurriculumState.LEAVE, leave.getState());
        // At least this lesson's 2 hours; lessons on leave from earlier tests may add more.
        int toMakeUp = leaveHoursToday();
        assertTrue(toMakeUp >= 2);
        // as StudentCourseTransfer sends it: the student's lesson and the seed's lesson of 2027-01-02
        http().addBuKeCurriculums(Map.of("oldId", String.valueOf(leave.getSccId()), "newId", "408", "userId", 2));
        // The move puts the lesson back to NORMAL and unconfirmed, and its 2 hours no longer count
        // as hours to make up.
        assertEquals(StudentCurriculumState.NORMAL, leave.getState());
        assertFalse(leave.isConfirmed());
        assertEquals(toMakeUp - 2, leaveHoursToday());
    }

    @Test
    void aLessonBookedByAnEnrolmentIsReviewedOnceConfirmed() throws Exception {
        login("manager", "MANAGER");
        // a lesson of 初一数学A班 held today, booked by a new student's 报班, confirmed by its teacher
        long now = System.currentTimeMillis();
        // A class-1 lesson timed like lesson(): clamped to midnight and ending a minute ago. It is
        // added through the API so that the enrolment can book it by its curcId.
        CourseView lesson = new CourseView();
        lesson.setClassId(1);
        lesson.setRoomId(1);
        lesson.setTeacherId(3);
        lesson.setStartTime(new Date(Math.max(Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()).getTime(), now - 7200000)));
        lesson.setEndTime(new Date(now - 60000));
        lesson.setClassTime(2);
        int curcId = http().addCurriculum(lesson).getResult().getCurcId();
        // A new student, so the first stored lesson row with this student's id is the one the
        // enrolment creates.
        Student fresh = addStudent("复核戊", "13900000051");
        StudentReport report = new StudentReport();
        report.setStudentId(fresh.getStudentId());
        report.setClassId(1);
        // 2 hours at 150.0 make up the 300.0 received fee.
        report.setHourPrice(150.0);
        report.setBugHour(2);
        report.setReceiptsFee(300.0);
        report.setConsumeType(1);
        // The lesson's curcId travels with the enrolment, and booking it creates the StudentCourse
        // row looked up next.
        http().addStudentReportByList(List.of(report), List.of(String.valueOf(curcId)));
        StudentCourse booked = Stored.studentCourses(server()).stream().filter(sc -> sc.getStudentId() == report.getStudentId()).findFirst().get();
        // The teacher's confirmation with attendance 1 is what makes the lesson eligible for the
        // review list.
        assertEquals(ResultCode.SUCCESS, http().confirmCourseConsume(booked.getSccId(), 1, 1).getResultCode());
        // 课时待复核 lists it
        loaded(open("AuditValidConsumes.fxml"), "courseTable", booked.getSccId(), null);
    }

    /** The hours of today's lessons to make up (待补课时 of the 首页). */
    private static int leaveHoursToday() throws Exception {
        // Keeps the lessons whose date falls on today in the local zone and adds their hours; with
        // none the sum is 0.
        return http().getLeaveCourses(1).stream().filter(c -> LocalDate.now().equals(c.getCurriculumDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate()))
                .mapToInt(c -> c.getCourseHour()).sum();
    }

    /**
     * 陈小明 enrols in 小学托管一班's month lessons (报班) and is arranged into a later one (学员排课)
     * from the hours he holds; 周老师 confirms the one held today (课时待审核 under 晚辅) and sees it
     * on his 首页, the director passes it (课次待复核), and 课次消耗 and 今日课收 count it.
     */
    @Test
    void monthLessonsOfAStudentAreConfirmedReviewedAndCounted() throws Exception {
        login("manager", "MANAGER");
        long now = System.currentTimeMillis();
        // 604800000 ms, so the second month lesson falls exactly seven days after the first.
        long week = 7L * 24 * 3600 * 1000;
        // The same midnight clamp as lesson(), so the first month lesson lies wholly today and has
        // already ended.
        Date start = new Date(Math.max(Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()).getTime(), now - 7200000));
        Date end = new Date(now - 60000);
        List<MonthCurriculum> lessons = http().addMonthCurriculums(List.of(monthLesson(start, end),
                monthLesson(new Date(start.getTime() + week), new Date(end.getTime() + week))), 2).getResult();
        // Listing class 3's month lessons for today alone returns the first one, whose id is its
        // mccId.
        CurriculumVo listed = http().getMonthCourseViewsByClassIdForAll(3, LocalDate.now().toString(), LocalDate.now().toString()).get(0);
        assertEquals(lessons.get(0).getMccId(), listed.getId());
        StudentReport report = new StudentReport();
        report.setStudentId(1);
        report.setClassId(3);
        report.setHourPrice(150.0);
        report.setBugHour(2);
        report.setReceiptsFee(300.0);
        // Enrols student 1 in class 3 for 2 hours at 150.0, booked into today's listed lesson.
        assertEquals(ResultCode.SUCCESS, http().addStudentReportByList(List.of(report), List.of(listed.getId())).getResultCode());
        // Balance before arranging; it must not change when the later lesson is arranged from
        // hours already bought.
        double wallet = http().getStudenByStudentId(1).getStudentWallet().getBalance();
        ClassView classView = http().getClassViewsBySchoolId(1).stream().filter(c -> c.getClassId() == 3).findFirst().get();
        fx(() -> {
            // Opens the arrange dialog for the later lesson only.
            CourseArrangeAddStudentController.showDialogForMonth(List.of(lessons.get(1)), classView);
            return null;
        });
        TableView<StudentClass> students = fx(() -> shown("curcTable"));
        // The dialog loads the class's students in the background.
        until(() -> students.getItems().stream().anyMatch(s -> s.getStudentId() == 1));
        fx(() -> {
            // Only student 1 is checked; every other row is unchecked, so the submit books one
            // student.
            students.getItems().forEach(s -> s.setChecked(s.getStudentId() == 1));
            return null;
        });
        press("submitBtn");
        List<StudentCourse> rows = Stored.studentCourses(server());
        // Polls the stored rows until student 1 has a row for the later lesson's mccId.
        until(() -> booked(rows, lessons.get(1)) != null);
        // Bought hours stay at 2 and the wallet is unchanged: arranging draws on the hours already
        // held.
        assertEquals(2, studentClass(1, 3).getBugHour());
        assertEquals(wallet, http().getStudenByStudentId(1).getStudentWallet().getBalance(), 0.001);
        StudentCourse held = booked(rows, lessons.get(0));
        // The lesson booked through enrolment is neither confirmed nor reviewed yet.
        assertFalse(held.isConfirmed() || held.isValid());

        // Logs in as the class's teacher, who confirms the held lesson.
        login("teacher2", "TEACHER");
        Node page = open("TeacherConfirmConsumesController.fxml");
        // The held lesson is listed only once the 晚辅 filter has been clicked.
        click(page, "晚辅");
        until(() -> rowsOf(page).stream().anyMatch(r -> r.getSccId() == held.getSccId()));
        fx(() -> {
            ((Parent) page).applyCss();
            ((Parent) page).layout();
            // get throws if no 确认 link is laid out, which fails the test at this point.
            page.lookupAll(".hyperlink").stream().filter(l -> "确认".equals(((Hyperlink) l).getText())).findFirst().map(Hyperlink.class::cast).get().fire();
            return null;
        });
        fire(fx(() -> shown("attendence1")));
        answer("确认");
        press("btnSave");
        until(held::isConfirmed);
        // page opens the teacher dashboard. Its today table must list class 3 with one attendee
        // and the lesson's range, for example "08:00 - 09:59" for a start of 08:00 and an end of
        // 09:59.
        TableView<TodayCurriculum> today = find(page("/com/obrira/koala/controller/school/dashboard/TeacherDashboard.fxml"), "todayTable");
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm");
        until(() -> today.getItems().stream().anyMatch(t -> "小学托管一班".equals(t.getClassName()) && t.getActNumber() == 1
                && t.getTimeRange().equals(hours.format(start) + " - " + hours.format(end))));

        login("manager", "MANAGER");
        Node audit = open("CommonAuditValidConsumes.fxml");
        // Waits for the first load before querying, as in the other review tests.
        loaded(audit, "courseTable", held.getSccId(), null);
        type(audit, "studentName", "陈小明");
        click(audit, "查询");
        // Runs pending work first, so the poll counts the query's result rather than the first
        // load's.
        idle();
        until(() -> rowsOf(audit).size() == 1);
        TableView<StudentCourse> table = find(audit, "courseTable");
        // The first column's header graphic is the select-all box; firing it checks the single row
        // shown.
        fire(fx(() -> table.getColumns().get(0).getGraphic()));
        answer("通过");
        click(audit, "批量复核");
        until(held::isValid);
        Node totals = open("CommonTotalConsumes.fxml");
        // Waits for the held lesson and for the attendance count label before searching.
        loaded(totals, "courseTable", held.getSccId(), "attentive");
        type(totals, "studentName", "陈小明");
        click(totals, "查询");
        Label attentive = find(totals, "attentive");
        // One student attended, so the count reads 1, and the query shows only this lesson.
        until(() -> attentive.getText().equals("学员出勤人数：1") && rowsOf(totals).size() == 1);
        // today's course income: the lesson's 2 hours at 150.0
        assertEquals(300.0, http().getCurriculumCourseIncomeByDate(1, LocalDate.now().toString()).stream()
                .filter(i -> i.getClassId() == 3).findFirst().get().getIncome());
    }

    /** A month lesson of 小学托管一班 (class 3) in room 101 with 周老师 (teacher 2, user teacher2), 2 hours. */
    private static MonthCurriculum monthLesson(Date start, Date end) {
        MonthCurriculum lesson = new MonthCurriculum();
        // Both the room and teacher ids are given as strings on this entity.
        lesson.setTeachClass(new TeachClass(3));
        lesson.setClassName("小学托管一班");
        lesson.setRoomId("1");
        lesson.setRoomName("101教室");
        lesson.setTeacherId("2");
        lesson.setTeacherName("周老师");
        // The start's day at local midnight, so a start of today 08:00 gives today 00:00; the
        // week-later lesson gets its own day.
        lesson.setCurriculumDate(Date.from(start.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant()));
        lesson.setStartTime(start);
        lesson.setEndTime(end);
        lesson.setClassTime(2);
        return lesson;
    }

    /** 陈小明's lesson of the month lesson among the stored rows, or null. */
    private static StudentCourse booked(List<StudentCourse> rows, MonthCurriculum lesson) {
        // Matches student 1 and the month lesson's mccId; a lesson without an mccId makes equals
        // throw NullPointerException.
        return rows.stream().filter(sc -> sc.getStudentId() == 1 && lesson.getMccId().equals(sc.getMccId()))
                .findFirst().orElse(null);
    }

    @Test
    void directorFailingALessonSendsItBackToTheTeacher() throws Exception {
        login("manager", "MANAGER");
        // Attendance 2 is what the review dialog should show preselected.
        StudentCourse sc = confirmed(lesson(2, "林小红", CourseType.HOUR), 2);
        fx(() -> {
            HeadConfirmCourseConsumesController.showDialog(sc, o -> { });
            return null;
        });
        // The review dialog opens with the teacher's choice already selected.
        assertTrue(fx(() -> ((RadioButton) shown("attendence2")).isSelected()));
        answer("确认");
        // Failing the review clears the teacher's confirmation and leaves the lesson invalid.
        press("notPass");
        until(() -> !sc.isConfirmed());
        assertFalse(sc.isValid());
        // and a lesson the teacher has not confirmed cannot be reviewed
        assertEquals(ResultCode.FAIL, http().auditCourseConsume(sc.getSccId(), true, 2, "王主任").getResultCode());
    }

    @Test
    void anOpenAuditionBlocksTheReview() throws Exception {
        // An enrolment of student 3 in class 1 with enabled 4, put straight into the stored list.
        // While it is there, the check returns the student's name, and once it is removed it
        // returns an empty string.
        StudentClass audition = new StudentClass();
        audition.setStudentId(3);
        audition.setStudentName("黄小刚");
        audition.setClassId(1);
        audition.setCourseType(CourseType.HOUR);
        audition.setEnabled(4);
        Stored.studentClasses(server()).add(audition);
        StudentCourse sc = confirmed(lesson(3, "黄小刚", CourseType.HOUR), 1);
        assertEquals("黄小刚", http().checkAuditionCurriculumIsDone(List.of(sc.getSccId())));
        // Removing it keeps the extra enrolment out of later tests' data.
        Stored.studentClasses(server()).remove(audition);
        assertEquals("", http().checkAuditionCurriculumIsDone(List.of(sc.getSccId())));
    }

    @Test
    void monthLessonsAreReviewedAndCountedByAttendance() throws Exception {
        login("manager", "MANAGER");
        StudentCourse attended = confirmed(lesson(1, "包月丁", CourseType.MONTH), 1);
        StudentCourse absent = lesson(2, "包月丁", CourseType.MONTH);
        // Attendance 0 marks the second lesson as absent; it still goes to review with the first.
        assertEquals(ResultCode.SUCCESS, http().confirmCourseConsume(absent.getSccId(), 0, 1).getResultCode());
        Node audit = open("CommonAuditValidConsumes.fxml");
        loaded(audit, "courseTable", attended.getSccId(), null);
        type(audit, "studentName", "包月丁");
        click(audit, "查询");
        // the query's rows, not the first load's (the same two when nothing else waits for review)
        idle();
        until(() -> rowsOf(audit).size() == 2);
        assertEquals(LocalDate.now().toString(), dayOf(audit, attended));
        TableView<StudentCourse> table = find(audit, "courseTable");
        // Fires the header select-all box, so both queried lessons are reviewed in one batch.
        fire(fx(() -> table.getColumns().get(0).getGraphic()));
        answer("通过");
        click(audit, "批量复核");
        until(() -> attended.isValid() && absent.isValid());
        Node totals = open("CommonTotalConsumes.fxml");
        loaded(totals, "courseTable", attended.getSccId(), "attentive");
        type(totals, "studentName", "包月丁");
        click(totals, "查询");
        Label attentive = find(totals, "attentive");
        Label absence = find(totals, "absence");
        // One attended and one absent student; the absence label's text starts with two spaces.
        until(() -> attentive.getText().equals("学员出勤人数：1") && absence.getText().equals("  学员缺勤人数：1"));
        assertEquals(LocalDate.now().toString(), dayOf(totals, attended));
        // the one on leave moves (调课) as StudentCourseTransfer sends a month lesson: its mccId, courseType 1
        http().addBuKeCurriculums(Map.of("oldId", absent.getMccId(), "newId", "408", "courseType", 1, "studentId", 2, "classId", 1, "userId", 2));
        // The move clears the absence state.
        assertEquals(StudentCurriculumState.NORMAL, absent.getState());
    }

    @Test
    void totalsCountTheReviewedLessonsByAttendance() throws Exception {
        login("manager", "MANAGER");
        StudentCourse sc = null;
        // Four reviewed lessons with codes 1, 1, 0 and 2 give totals of 2 attended, 1 absent and 1
        // truant, each counted in lesson hours.
        for (int attendence : new int[] {1, 1, 0, 2}) {
            sc = confirmed(lesson(1, "统计戊", CourseType.HOUR), attendence);
            // Set directly as if the director had passed it.
            sc.setValid(true);
        }
        // A fifth lesson, confirmed but not reviewed, is kept out of the totals, so the table
        // shows 4 rows.
        confirmed(lesson(1, "统计戊", CourseType.HOUR), 1);
        Node page = open("TotalConsumes.fxml");
        // Waits on the last of the four reviewed lessons.
        loaded(page, "courseTable", sc.getSccId(), "attentive");
        type(page, "studentName", "统计戊");
        click(page, "查询");
        Label attentive = find(page, "attentive");
        until(() -> attentive.getText().equals("学员出勤课时数量：2") && rowsOf(page).size() == 4);
        assertEquals(LocalDate.now().toString(), dayOf(page, sc));
        assertEquals("  学员缺勤课时数量：1", fx(() -> ((Label) page.lookup("#absence")).getText()));
        assertEquals("  学员旷课课时数量：1", fx(() -> ((Label) page.lookup("#kuangke")).getText()));
    }

    @Test
    void teacherCommentsOnALessonOfAtLeastThirtyCharacters() throws Exception {
        login("teacher", "TEACHER");
        // Already confirmed, so the lesson is listed on the teacher's page for commenting.
        StudentCourse sc = confirmed(lesson(2, "点评己", CourseType.HOUR), 1);
        Node page = open("TeacherConfirmConsumes.fxml");
        until(() -> rowsOf(page).stream().anyMatch(r -> r.getSccId() == sc.getSccId()));
        assertEquals(LocalDate.now().toString(), dayOf(page, sc));
        fx(() -> {
            WriteCommmitController.showDialog(sc, o -> { });
            return null;
        });
        TextArea comment = fx(() -> shown("comment"));
        // The dialog opens with a greeting to the student's parents and a newline.
        assertEquals("点评己家长，你好！\n", fx(comment::getText));
        alerts.clear();
        answer("确认");
        press("btnSave");
        // The greeting alone is under the 30-character minimum, so the save is refused.
        until(() -> alerts.contains("老师评语至少30个字"));
        // Long enough to pass the minimum, so saving stores it as the lesson's comment.
        String text = "点评己家长，你好！今天课堂上认真听讲，积极回答问题，作业完成得很好，请继续保持。";
        fx(() -> {
            comment.setText(text);
            return null;
        });
        answer("确认");
        press("btnSave");
        until(() -> text.equals(sc.getComment()));
        Node commented = open("CommonTeacherTotalConsumes.fxml");
        // The commented lesson is listed on the teacher's totals page.
        until(() -> rowsOf(commented).stream().anyMatch(r -> r.getSccId() == sc.getSccId()));
        assertEquals(LocalDate.now().toString(), dayOf(commented, sc));
    }

    @Test
    void teacherAttendanceListsTheReviewedLessons() throws Exception {
        login("teacher", "TEACHER");
        // Code 2 on a reviewed lesson is counted as one truant lesson.
        StudentCourse sc = confirmed(lesson(1, "考勤庚", CourseType.HOUR), 2);
        sc.setValid(true);
        Node page = open("TeacherTotalConsumes.fxml");
        loaded(page, "courseTable", sc.getSccId(), "kuangke");
        type(page, "studentName", "考勤庚");
        click(page, "查询");
        Label kuangke = find(page, "kuangke");
        until(() -> rowsOf(page).size() == 1 && kuangke.getText().equals("  学员旷课课时数量：1"));
        assertEquals(LocalDate.now().toString(), dayOf(page, sc));
    }

    @Test
    void rechargeAndRefundListSumsTheStudentsRecords() throws Exception {
        login("finance", "FINANCE");
        Student student = http().getStudenByStudentId(3);
        // A recharge of 300.0 (type 1) and a refund of -100.0 (type 2); the page shows the refund
        // total unsigned.
        ChargeRecord firstRecharge = charge(student, 1, 300.0, null);
        charge(student, 2, -100.0, null);
        Node page = open("RechargeAndRefundList.fxml");
        loaded(page, "chargeTable", firstRecharge.getChargeId(), "rechargeAmount");
        type(page, "studentNameTextField", "黄小刚");
        // a cleared start date sets no bound
        fx(() -> {
            ((DatePicker) find(page, "startDate")).setValue(null);
            return null;
        });
        click(page, "查询");
        Label recharge = find(page, "rechargeAmount");
        Label refund = find(page, "returnPremiumAmount");
        // only the student's records; the totals are the recharges and the refunds (unsigned) shown
        until(() -> {
            List<Map<String, Object>> shown = rows(page, "chargeTable");
            // The totals are recomputed from the rows on screen. These two records alone give
            // ￥300.00 and ￥100.00, and this student's records from earlier tests add to both.
            double in = shown.stream().filter(r -> "1".equals(r.get("type"))).mapToDouble(r -> ((Number) r.get("money")).doubleValue()).sum();
            double out = shown.stream().filter(r -> "2".equals(r.get("type"))).mapToDouble(r -> ((Number) r.get("money")).doubleValue()).sum();
            // At least the two seeded rows, all of the searched student.
            return shown.size() >= 2 && shown.stream().allMatch(r -> "黄小刚".equals(r.get("studentName")))
                    && String.format("￥%.2f", in).equals(recharge.getText()) && String.format("￥%.2f", -out).equals(refund.getText());
        });
        List<Map<String, Object>> recharges = fx(() -> ConsumeJobTest.<Map<String, Object>>rows(page, "chargeTable")).stream()
                .filter(r -> "1".equals(r.get("type"))).toList();
        // latest first: the student's first recharge is a new signing (新签), later ones renewals (续费)
        assertEquals("新签", recharges.get(recharges.size() - 1).get("chargeType"));
        // With a single recharge the sublist is empty and allMatch holds.
        assertTrue(recharges.subList(0, recharges.size() - 1).stream().allMatch(r -> "续费".equals(r.get("chargeType"))));
        Map<String, Object> recharged = recharges.stream()
                .filter(r -> ((Number) r.get("chargeId")).intValue() == firstRecharge.getChargeId()).findFirst().get();
        fx(() -> {
            // The details dialog takes the same map row the table shows.
            RechargeAndRefundDetailsController.showDialog(recharged);
            return null;
        });
        // The seeded payType of 1 is what the title reports in brackets.
        assertEquals("充值详情（现金）", fx(() -> ((Label) shown("title")).getText()));
        // Closing removes the dialog, so later lookups of the last match see no leftover controls.
        click(scene(), "关闭");
    }

    @Test
    void exitClassRefundsAndChargeRecordsOfAStudent() throws Exception {
        login("finance", "FINANCE");
        Student student = http().getStudenByStudentId(3);
        TeachClass teachClass = new TeachClass();
        teachClass.setClassId(1);
        // Tied to class 1, so the exit-class list shows that class's name on the row.
        ChargeRecord exit = charge(student, 6, 250.0, teachClass);
        Node page = open("ExitClassRefundList.fxml");
        loaded(page, "tuitionTable", exit.getChargeId(), null);
        // Searched by student code, not by name.
        type(page, "studentCodeTextField", "S0003");
        click(page, "查询");
        until(() -> ConsumeJobTest.<Map<String, Object>>rows(page, "tuitionTable").stream()
                .anyMatch(r -> ((Number) r.get("chargeId")).intValue() == exit.getChargeId() && "初一数学A班".equals(r.get("className"))));
        fx(() -> {
            StudentChargeRecordController.showDialog(student);
            return null;
        });
        // the dialog leaves out recharges (type 1)
        until(() -> {
            // The dialog's table is read on each poll, since its records load in the background.
            List<ChargeRecord> records = ((TableView<ChargeRecord>) shown("chargeTable")).getItems();
            return records.stream().anyMatch(r -> r.getChargeId() == exit.getChargeId()) && records.stream().noneMatch(r -> r.getType() == 1);
        });
        click(scene(), "关闭");
    }

    private static ChargeRecord charge(Student student, int type, double money, TeachClass teachClass) throws Exception {
        // Uses the shared counter, payType 1 and the current time, and adds the record straight to
        // the stored list; teachClass is null for records not tied to a class.
        ChargeRecord record = new ChargeRecord();
        record.setChargeId(ids.incrementAndGet());
        record.setStudent(student);
        record.setType(type);
        record.setPayType(1);
        record.setMoney(money);
        record.setTeachClass(teachClass);
        record.setCreateDate(new Date());
        Stored.chargeRecords(server()).add(record);
        return record;
    }

    @Test
    void teacherSeesTheirClassesAndCannotRemoveOneWithStudents() throws Exception {
        login("teacher", "TEACHER");
        Node page = open("TeachClasses.fxml");
        until(() -> ConsumeJobTest.<ClassView>rows(page, "classTable").stream().anyMatch(c -> c.getClassId() == 1));
        TableView<ClassView> table = find(page, "classTable");
        fx(() -> {
            // The first row is selected for deletion; the check below only asks that class 1 is
            // still listed.
            table.getSelectionModel().select(0);
            return null;
        });
        alerts.clear();
        // The reply to the delete confirmation is set before the click.
        answer("确定");
        click(page, "删除");
        // class 1 still has students: refused, and the row stays
        until(() -> alerts.contains("操作失败！"));
        assertTrue(fx(() -> ConsumeJobTest.<ClassView>rows(page, "classTable").stream().anyMatch(c -> c.getClassId() == 1)));
    }

    @Test
    void editCourseConsumeSendsNothingWithoutARoomName() throws Exception {
        login("manager", "MANAGER");
        AtomicInteger saved = new AtomicInteger();
        fx(() -> {
            // No lesson is passed, and the callback counts how many saves reached it.
            EditCourseConsumeController.showDialog(null, o -> saved.incrementAndGet());
            return null;
        });
        click(scene(), "保存");
        // A fixed wait instead of polling, since the test checks that nothing happens.
        Thread.sleep(500);
        assertEquals(0, saved.get());
        // Cancel closes the dialog so it doesn't stay on the scene.
        click(scene(), "取消");
    }

    @Test
    void formerConsumptionPagesListClassesAndStudents() throws Exception {
        login("manager", "MANAGER");
        for (String name : new String[] {"ClassConsumes", "TeacherConsumes", "StudentConsumes", "CommentStudentConsumes"}) {
            Node page = open("bak/" + name + ".fxml");
            // Class pages use classTable and Teacher pages teacherTable; StudentConsumes and
            // CommentStudentConsumes both use studentTable.
            String table = name.startsWith("Class") ? "classTable" : name.startsWith("Teacher") ? "teacherTable" : "studentTable";
            // Each page must load at least one row from the seed.
            until(() -> !rows(page, table).isEmpty());
        }
    }

    private static List<StudentCourse> rowsOf(Node page) {
        return rows(page, "courseTable");
    }

    /** The 上课日期 that the page's lesson table shows for that lesson. */
    private static Object dayOf(Node page, StudentCourse lesson) throws Exception {
        // getCellData gives the column's value for that row; get throws if the 上课日期 column or the
        // lesson's row is missing.
        TableView<StudentCourse> table = find(page, "courseTable");
        return fx(() -> table.getColumns().stream().filter(c -> "上课日期".equals(c.getText())).findFirst().get()
                .getCellData(table.getItems().stream().filter(r -> r.getSccId() == lesson.getSccId()).findFirst().get()));
    }

    /** Picks the first item of a combo box in the dialog shown last that matches, once it has one. */
    private static <T> void choose(String id, java.util.function.Predicate<T> item) throws Exception {
        // Polls first, because combo items load in the background after the dialog opens.
        until(() -> ConsumeJobTest.<ComboBox<T>>shown(id).getItems().stream().anyMatch(item));
        fx(() -> {
            ComboBox<T> combo = shown(id);
            // Selects the first matching item; several matches leave the others unselected.
            combo.getSelectionModel().select(combo.getItems().stream().filter(item).findFirst().get());
            return null;
        });
    }

    /** Clicks the first link of that text under root once its table cells are laid out. */
    private static void follow(Node root, String text) throws Exception {
        // Layout runs inside the poll because link cells exist only after a layout that follows
        // the rows' arrival.
        until(() -> {
            root.applyCss();
            ((Parent) root).layout();
            return root.lookupAll(".hyperlink").stream().anyMatch(n -> text.equals(((Hyperlink) n).getText()));
        });
        click(root, text);
    }

    @Test
    void teacherAddsAClassOfACourseToTheirClasses() throws Exception {
        login("teacher", "TEACHER");
        Node page = open("TeachClasses.fxml");
        until(() -> ConsumeJobTest.<ClassView>rows(page, "classTable").stream().anyMatch(c -> c.getClassId() == 1));
        // With no teach method queried, the add dialog opens as a 一对一 class, as its title shows.
        click(page, "添加班级");
        // no teach method queried: a 一对一 class, its courses offered
        assertEquals("新增班级(一对一)", fx(() -> ((Label) shown("title")).getText()));
        fx(() -> {
            ((TextField) shown("className")).setText("李老师一对一班");
            return null;
        });
        // The class master is the logged-in teacher's user.
        choose("masterNameComboBox", (UserVo u) -> "李老师".equals(u.getRealName()));
        choose("courseComboBox", (Course c) -> c.getCourseId() == 1);
        // The first item of each remaining combo is accepted.
        choose("nianJiComboBox", n -> true);
        choose("xuKeComboBox", x -> true);
        // The prompt raised on saving is answered 取消, and the new class still appears in the table
        // below.
        answer("取消");
        click(scene(), "保存");
        until(() -> ConsumeJobTest.<ClassView>rows(page, "classTable").stream().anyMatch(c -> "李老师一对一班".equals(c.getClassName())));
        // The saved class's course is looked up by its name to check that course 1 was stored.
        assertEquals(1, http().getTeachClassNameExist("李老师一对一班", 1).get(0).getCourse().getCourseId());
    }

    @Test
    void rechargeAndRefundTotalsAreThoseOfTheQueryShown() throws Exception {
        login("finance", "FINANCE");
        ChargeRecord recharge = charge(http().getStudenByStudentId(3), 1, 300.0, null);
        Node page = open("RechargeAndRefundList.fxml");
        loaded(page, "chargeTable", recharge.getChargeId(), "rechargeAmount");
        Label recharged = find(page, "rechargeAmount");
        Label refunded = find(page, "returnPremiumAmount");
        // After the first load the totals hold more than zero.
        assertNotEquals("￥0.00", fx(recharged::getText));
        // a student with no records: no rows, and no totals left from the query before
        type(page, "studentNameTextField", "无此学员");
        click(page, "查询");
        // An empty query resets both totals to ￥0.00 rather than keeping the previous sums.
        until(() -> rows(page, "chargeTable").isEmpty() && "￥0.00".equals(recharged.getText()) && "￥0.00".equals(refunded.getText()));
    }

    @Test
    void studentAndLessonListsOpenTheStudentsRecordsAndTheLessonsRoom() throws Exception {
        login("manager", "MANAGER");
        // 学生消课 → 查看: the student's account records, recharges left out
        Node students = open("bak/StudentConsumes.fxml");
        // Opens the account records of the first student listed.
        follow(students, "查看");
        until(() -> ConsumeJobTest.<Label>shown("title").getText().startsWith("查看"));
        String title = fx(() -> ConsumeJobTest.<Label>shown("title").getText());
        // Which student opened is taken from the dialog title, built as 查看 + name + 消费明细.
        StudentClass viewed = fx(() -> ConsumeJobTest.<StudentClass>rows(students, "studentTable")).stream()
                .filter(sc -> title.equals("查看" + sc.getStudentName() + "消费明细")).findFirst().get();
        // The dialog must list every record of the student except recharges.
        long records = http().findChargeRecordByStudentId(viewed.getStudentId()).stream().filter(r -> r.getType() != 1).count();
        until(() -> ConsumeJobTest.<TableView<?>>shown("chargeTable").getItems().size() == records);
        click(scene(), "关闭");

        // 班级消课 → 详细信息 → a lesson's 修改教室
        Node classes = open("bak/ClassConsumes.fxml");
        follow(classes, "详细信息");
        fx(() -> {
            // Year and month are set before 查询, so the detail lists that month's lessons, one of
            // which must offer 修改教室.
            ConsumeJobTest.<Spinner<Integer>>shown("year").getValueFactory().setValue(2026);
            ConsumeJobTest.<Spinner<Integer>>shown("month").getValueFactory().setValue(12);
            return null;
        });
        click(scene(), "查询");
        follow(scene(), "修改教室");
        // Waits until the edit dialog's room name field is shown.
        until(() -> shown("roomName") instanceof TextField);
        // the lesson's classroom takes the new name
        type(scene(), "roomName", "多功能教室");
        // Fires the enabled check box before saving.
        fire(find(scene(), "enabled"));
        answer("确定");
        click(scene(), "保存");
        // Once saved, the dialog closes and no roomName field is left in the scene.
        until(() -> SchoolLauncher.getPrimaryStage().getScene().getRoot().lookup("#roomName") == null);
        assertTrue(http().getEnabledClassroomsBySchoolId(1).stream().anyMatch(c -> "多功能教室".equals(c.getRoomName())));
        // the lessons in that room, and the students' rows of them, show its new name
        int room = http().getEnabledClassroomsBySchoolId(1).stream().filter(c -> "多功能教室".equals(c.getRoomName())).findFirst().get().getRoomId();
        assertEquals(List.of("多功能教室"), Stored.studentCourses(server()).stream().filter(sc -> sc.getRoomId() == room).map(StudentCourse::getRoomName).distinct().toList());
        assertEquals(List.of("多功能教室"), Stored.curriculums(server()).stream().filter(c -> c.getRoomId() == room).map(Curriculum::getRoomName).distinct().toList());
        // so do the make-up requests (补课申请) in it, the seed's in 102教室
        assertEquals(List.of("多功能教室"), Stored.applyAgainClasses(server()).stream().map(ApplyAgainClass::getRoomName).distinct().toList());
        click(scene(), "关闭");
    }
}
