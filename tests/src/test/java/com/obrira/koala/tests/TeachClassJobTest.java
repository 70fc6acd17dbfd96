/*
 * GUI tests that drive the teaching-class screens of the teaching menu against the seeded server,
 * logged in once as the manager. Each test opens an FXML page or a controller's showDialog, fills
 * controls through the small helpers at the top, and clicks buttons by their text. It then polls
 * with until, either on table contents and alert texts or on what http() reads back from the
 * server. Several tests also change the server's stored student lessons directly, so one screen
 * can be shown a case the seed lacks. Month numbers sent to the server are zero-based while the
 * month spinners are one-based, so the spinner's 11 is queried as 10.
 */
package com.obrira.koala.tests;

import static com.obrira.koala.tests.ClassroomJobTest.call;
import static com.obrira.koala.tests.ClassroomJobTest.dialog;
import static com.obrira.koala.tests.ClassroomJobTest.page;
import static com.obrira.koala.tests.Desk.alerts;
import static com.obrira.koala.tests.Desk.answer;
import static com.obrira.koala.tests.Desk.click;
import static com.obrira.koala.tests.Desk.find;
import static com.obrira.koala.tests.Desk.fx;
import static com.obrira.koala.tests.Desk.http;
import static com.obrira.koala.tests.Desk.idle;
import static com.obrira.koala.tests.Desk.login;
import static com.obrira.koala.tests.Desk.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrira.core.page.PageRequest;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.controller.school.teachclass.MonthCourseConsumesController;
import com.obrira.koala.controller.school.teachclass.SetVouacherConditionController;
import com.obrira.koala.controller.school.teachclass.ViewClassCourseConsumesController;
import com.obrira.koala.controller.school.teachclass.ViewCurrApplicationInfoController;
import com.obrira.koala.entity.AttendenceNote;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.MonthCurriculum;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.entity.meta.CurrApplicationState;
import com.obrira.koala.entity.meta.TeachMethod;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.standin.Stored;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.view.CourseView;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.CurriculumVo;
import com.obrira.koala.vo.TeacherTeaching;
import com.obrira.koala.vo.UserVo;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The teaching-class (班级) screens of the teaching menu: classes and their lessons, make-up
 * lessons, lesson applications, card attendance, teaching totals, comments and the course market.
 * The seed's lessons of class 1 run weekly from November 2026; its card check-ins and
 * applications are of December 2026.
 */
class TeachClassJobTest {

    /**
     * Classpath folder holding the FXML of every page opened here; each test appends a file name
     * such as TeachClasses.fxml.
     */
    private static final String DIR = "/com/obrira/koala/controller/school/teachclass/";

    /**
     * Runs once before any test, so every page is opened with the manager's rights.
     */
    @BeforeAll
    static void logIn() throws Exception {
        login("manager", "MANAGER");
    }

    /**
     * Looks up a text control by its fx:id under root and replaces its text. The change is wrapped
     * in fx, as are all the other changes to live controls in these tests.
     */
    private static void set(Node root, String id, String text) throws Exception {
        TextInputControl input = find(root, id);
        fx(() -> {
            input.setText(text);
            return null;
        });
    }

    /**
     * Sets both date pickers in a single fx block, then waits 700 ms so queries fired by the picks
     * settle before the caller clicks 查询. A null from clears the start picker, which the
     * application tests read as no lower bound.
     */
    private static void days(Node root, LocalDate from, LocalDate to) throws Exception {
        DatePicker start = find(root, "startDate");
        DatePicker end = find(root, "endDate");
        fx(() -> {
            start.setValue(from);
            end.setValue(to);
            return null;
        });
        // some pages query on each date picked: let those loads come back first
        Thread.sleep(700);
    }

    /**
     * Waits until the combo holds an item that matches the predicate, then selects the first such
     * item. The wait matters because combos fill asynchronously: without it, findFirst().get()
     * would throw on a still-empty list.
     */
    private static <T> void choose(ComboBox<T> combo, java.util.function.Predicate<T> item) throws Exception {
        until(() -> combo.getItems().stream().anyMatch(item));
        fx(() -> {
            combo.getSelectionModel().select(combo.getItems().stream().filter(item).findFirst().get());
            return null;
        });
    }

    /**
     * Reads one class's row straight from the server: page 1 of up to 100 rows, filtered on
     * classId equal to the given id, first row taken. An id with no row makes get(0) throw.
     */
    private static ClassView classView(int classId) throws Exception {
        PageRequest request = new PageRequest(1, 100);
        request.addFilter("classId", classId, "eq");
        return http().pagedClassView(request).getContent().get(0);
    }

    /**
     * Adds a class, edits its name and deletes it, all through the class page. Before that, a save
     * of the untouched form must store no class under the name used later.
     */
    @Test
    void classAddedFromTheFormIsListedEditedAndRemovedAndAnEmptyFormIsRefused() throws Exception {
        Node page = page(DIR + "TeachClasses.fxml");
        TableView<ClassView> table = find(page, "classTable");
        until(() -> table.getItems().size() >= 1);
        click(page, "新增班级");
        BorderPane form = dialog("className");
        click(form, "保存");
        // The empty form has no reply to wait for, so a fixed pause stands in before checking that
        // nothing was stored.
        Thread.sleep(500);
        assertTrue(http().getTeachClassNameExist("数学一对一C班", 1).isEmpty());

        set(form, "className", "数学一对一C班");
        choose(find(form, "masterNameComboBox"), (UserVo u) -> "赵教务".equals(u.getRealName()));
        choose(find(form, "courseComboBox"), (Course c) -> c.getCourseId() == 1);
        // Any grade and any subject will do. The assertions below show that the first item of each
        // combo is the one taken.
        choose(find(form, "nianJiComboBox"), n -> true);
        choose(find(form, "xuKeComboBox"), x -> true);
        // The confirmation raised by the save is answered 取消 before the click. The class is still
        // stored, as the wait on the table below requires.
        answer("取消");
        click(form, "保存");
        until(() -> table.getItems().stream().anyMatch(c -> "数学一对一C班".equals(c.getClassName())));
        TeachClass added = http().getTeachClassNameExist("数学一对一C班", 1).get(0);
        // the course's grades and subjects (初一,初二,初三; 数学), the first of each chosen
        assertEquals("初一", added.getNianJisName());
        assertEquals("数学", added.getXueKesName());
        assertEquals("赵教务", http().getMasterByClassId(added.getClassId()).getRealName());
        ClassView view = fx(() -> table.getItems().stream().filter(c -> c.getClassId() == added.getClassId()).findFirst().get());
        assertEquals("赵教务", view.getTeacherName());
        // A fresh class has no lessons, so its lesson-hour count starts at zero.
        assertEquals(0, view.getCurriculumHour());

        fx(() -> {
            table.getSelectionModel().select(view);
            return null;
        });
        click(page, "编辑");
        BorderPane edit = dialog("className");
        // The edit form loads the class asynchronously, so the name is waited for before it is
        // overwritten. Otherwise the load could replace the new name.
        until(() -> "数学一对一C班".equals(((TextField) edit.lookup("#className")).getText()));
        set(edit, "className", "数学一对一D班");
        click(edit, "保存");
        // The rename is checked on the server by class id, not in the table, which may not have
        // reloaded yet.
        until(() -> call(() -> http().getTeachClassesByClassId(added.getClassId()).get(0).getClassName()).equals("数学一对一D班"));

        until(() -> table.getItems().stream().anyMatch(c -> c.getClassId() == added.getClassId()));
        // the list reloads after the edit; a selection made before that reload lands is lost
        Desk.idle();
        fx(() -> {
            table.getSelectionModel().select(table.getItems().stream().filter(c -> c.getClassId() == added.getClassId()).findFirst().get());
            return null;
        });
        // Answers the delete confirmation ahead of the click, so this delete goes through; the
        // next test expects a refusal for classes with lessons.
        answer("确定");
        click(page, "删除");
        until(() -> call(() -> http().getTeachClassesByClassId(added.getClassId())).isEmpty());
    }

    /**
     * Classes that have lessons or students must survive a confirmed delete. A copy of an existing
     * class may only be stored under a fresh name.
     */
    @Test
    void aClassWithLessonsIsKeptAndANameIsTakenOnce() throws Exception {
        Node page = page(DIR + "TeachClasses.fxml");
        TableView<ClassView> table = find(page, "classTable");
        // class 1 (一对一) has lessons and students; class 3 (多科强化班) has monthly lessons only
        for (int classId : new int[] {1, 3}) {
            if (classId == 3) {
                // Class 3 is listed only on the 多科强化班 tab, so the tab is switched before looking
                // for it.
                click(page, "多科强化班");
            }
            until(() -> table.getItems().stream().anyMatch(c -> c.getClassId() == classId));
            fx(() -> {
                table.getSelectionModel().select(table.getItems().stream().filter(c -> c.getClassId() == classId).findFirst().get());
                return null;
            });
            // Alerts are cleared for each class so the refusal text is matched anew for that
            // class.
            alerts.clear();
            answer("确定");
            click(page, "删除");
            until(() -> alerts.contains("该班已排课或已有学生报读过，不能删除！"));
            assertEquals(1, http().getTeachClassesByClassId(classId).size());
        }

        // Reuses class 1 as a template. A classId of 0 makes the call an insert, and the unchanged
        // name makes the insert fail.
        TeachClass twin = http().getTeachClassesByClassId(1).get(0);
        twin.setClassId(0);
        assertEquals(ResultCode.FAIL, http().addTeachClass(twin, 1, -1).getResultCode());
        // under a name of its own it is made, as the form sends it (no teacher): the teacher of its first lesson is its teacher
        twin.setClassName("数学一对一E班");
        twin.setTeacher(null);
        int made = http().addTeachClass(twin, 1, -1).getResult().getClassId();
        CourseView lesson = new CourseView();
        lesson.setClassId(made);
        lesson.setRoomId(1);
        lesson.setTeacherId(2);
        // A single one-hour lesson on 2027-07-19 with teacher 2 is enough to make the new class
        // appear among teacher 2's classes.
        lesson.setStartTime(CalendarUtils.localDateTimeToDate(LocalDateTime.of(2027, 7, 19, 6, 0)));
        lesson.setEndTime(CalendarUtils.localDateTimeToDate(LocalDateTime.of(2027, 7, 19, 7, 0)));
        lesson.setClassTime(1);
        assertEquals(ResultCode.SUCCESS, http().addCurriculum(lesson).getResultCode());
        assertTrue(http().getTeachClassesByTeacherId(2).stream().anyMatch(tc -> tc.getClassId() == made));
    }

    /**
     * The list's lesson-hour and consumed-hour counts for class 1 must match the lessons fetched
     * month by month.
     */
    @Test
    void classListCountsTheLessonsHeldAndFiltersByTeachMethod() throws Exception {
        ClassView first = classView(1);
        List<CourseView> lessons = new ArrayList<>();
        // Covers the 24 months of 2026 and 2027 (month index 0 to 11 each), which span every
        // lesson of class 1 in the seed.
        for (int year = 2026; year <= 2027; year++) {
            for (int month = 0; month < 12; month++) {
                lessons.addAll(http().getMonthCourseViewsByClassId(1, year, month, 0));
            }
        }
        assertEquals(lessons.size(), first.getCurriculumHour());
        assertEquals(lessons.stream().filter(CourseView::isConsumed).count(), first.getConsumeHour());

        PageRequest team = new PageRequest(1, 100);
        team.addFilter("teachMethod", TeachMethod.TEAM, "eq");
        // Class 1 is taught one-to-one, so a filter on TEAM must leave it out.
        assertTrue(http().pagedClassView(team).getContent().stream().noneMatch(c -> c.getClassId() == 1));
    }

    /**
     * The per-class lesson dialog lists November 2026's lessons of class 1 and refuses to delete
     * consumed ones.
     */
    @Test
    void consumedLessonsOfTheMonthAreListedButNotRemoved() throws Exception {
        ClassView first = classView(1);
        fx(() -> {
            ViewClassCourseConsumesController.showDialog(first);
            return null;
        });
        BorderPane lessons = dialog("courseTable");
        Spinner<Integer> year = find(lessons, "year");
        Spinner<Integer> month = find(lessons, "month");
        TableView<CourseView> table = find(lessons, "courseTable");
        fx(() -> {
            year.getValueFactory().setValue(2026);
            // The spinner month 11 is November; the server check below asks for month 10, the
            // zero-based November.
            month.getValueFactory().setValue(11);
            return null;
        });
        click(lessons, "查询");
        until(() -> table.getItems().size() == 4);
        assertTrue(fx(() -> table.getItems().stream().allMatch(CourseView::isConsumed)));
        alerts.clear();
        click(lessons, "批量删除");
        // With no row checked, the batch delete stops at this alert before any confirmation.
        until(() -> alerts.contains("请选择至少一行再操作!"));
        fx(() -> {
            table.getItems().get(0).setChecked(true);
            return null;
        });
        answer("确定");
        click(lessons, "批量删除");
        // Checking one consumed lesson and confirming still gets the refusal. The server keeps all
        // 4 lessons.
        until(() -> alerts.contains("已消耗的课时不能删除!"));
        assertEquals(4, http().getMonthCourseViewsByClassId(1, 2026, 10, 0).size());
        click(lessons, "关闭");
    }

    /**
     * Class 3's month-course lessons of November 2026: two are listed, and only the unconsumed one
     * may be deleted.
     */
    @Test
    void monthCourseLessonsOfTheMonthAreListedAndAnUnconsumedOneIsRemoved() throws Exception {
        ClassView monthClass = classView(3);
        fx(() -> {
            MonthCourseConsumesController.showDialog(monthClass);
            return null;
        });
        BorderPane lessons = dialog("courseTable");
        Spinner<Integer> year = find(lessons, "year");
        Spinner<Integer> month = find(lessons, "month");
        TableView<MonthCurriculum> table = find(lessons, "courseTable");
        fx(() -> {
            year.getValueFactory().setValue(2026);
            month.getValueFactory().setValue(11);
            return null;
        });
        click(lessons, "查询");
        until(() -> table.getItems().size() == 2);
        fx(() -> {
            table.getItems().forEach(m -> m.setChecked(true));
            return null;
        });
        alerts.clear();
        answer("确定");
        click(lessons, "批量删除");
        // With both rows checked, the one consumed row blocks the whole batch.
        until(() -> alerts.contains("已消耗的课时不能删除!"));
        fx(() -> {
            table.getItems().stream().filter(MonthCurriculum::isConsumed).forEach(m -> m.setChecked(false));
            return null;
        });
        // a student's lesson of it goes with it, as the confirmation says
        MonthCurriculum open = table.getItems().stream().filter(m -> !m.isConsumed()).findFirst().get();
        StudentCourse booked = new StudentCourse();
        booked.setMccId(open.getMccId());
        booked.setStartTime(open.getStartTime());
        booked.setEndTime(open.getEndTime());
        Stored.studentCourses(Desk.server()).add(booked);
        answer("确定");
        click(lessons, "批量删除");
        // After the delete the dialog keeps the consumed row only, and the server agrees for month
        // index 10.
        until(() -> table.getItems().size() == 1);
        assertFalse(Stored.studentCourses(Desk.server()).contains(booked));
        List<MonthCurriculum> left = http().getMCourseViewsByClassId(3, 2026, 10, 0);
        assertEquals(1, left.size());
        assertTrue(left.get(0).isConsumed());
        click(lessons, "关闭");
    }

    /**
     * Card check-ins of 陈小明: two fall in December 2026, and none on or after 12-11.
     */
    @Test
    void cardCheckInsAreFilteredByNameAndDays() throws Exception {
        Node page = page(DIR + "StudentAttendence.fxml");
        TableView<AttendenceNote> table = find(page, "noteTable");
        days(page, LocalDate.of(2026, 12, 1), LocalDate.of(2026, 12, 31));
        set(page, "nameTextField", "陈小明");
        click(page, "查询");
        until(() -> table.getItems().size() == 2);
        days(page, LocalDate.of(2026, 12, 11), LocalDate.of(2026, 12, 31));
        click(page, "查询");
        until(() -> table.getItems().isEmpty());
    }

    /**
     * Per-lesson totals of 初一数学A班 in November 2026, with the sums shown in the two labels, and a
     * query ending after today refused.
     */
    @Test
    void teachingTotalsAddUpTheLessonsOfTheDaysAndAFutureEndIsRefused() throws Exception {
        Node page = page(DIR + "TeacherTeaching.fxml");
        TableView<TeacherTeaching> table = find(page, "courseTable");
        days(page, LocalDate.of(2026, 11, 1), LocalDate.of(2026, 11, 30));
        set(page, "classNameTextField", "初一数学A班");
        click(page, "查询");
        // Date.getMonth is zero-based, so 10 confirms that all four rows are November lessons.
        until(() -> table.getItems().size() == 4 && table.getItems().stream()
                .allMatch(t -> t.getCurriculum().getStartTime().getMonth() == 10));
        int should = fx(() -> table.getItems().stream().mapToInt(TeacherTeaching::getNumberAttendence).sum());
        int actual = fx(() -> table.getItems().stream().mapToInt(TeacherTeaching::getActualAttendence).sum());
        // each lesson of November books the class's two students
        assertEquals(8, should);
        assertEquals(String.valueOf(should), ((Label) find(page, "shouldAttendance")).getText());
        assertEquals(String.valueOf(actual), ((Label) find(page, "actualAttendance")).getText());

        // An end date of tomorrow is past the current time, so the page raises the refusal instead
        // of querying.
        days(page, LocalDate.of(2026, 11, 1), LocalDate.now().plusDays(1));
        alerts.clear();
        click(page, "查询");
        until(() -> alerts.contains("结束日期必须小于等于当前时间！"));
    }

    /**
     * December 2026 has two make-up lessons, listed with their times, and the teacher-name filter
     * 周 removes both.
     */
    @Test
    void makeUpLessonsAreFilteredByDaysAndTeacher() throws Exception {
        Node page = page(DIR + "ApplyAgainClass.fxml");
        TableView<?> table = find(page, "courseTable");
        days(page, LocalDate.of(2026, 12, 1), LocalDate.of(2026, 12, 31));
        click(page, "查询");
        until(() -> table.getItems().size() == 2);
        // 补课开始时间 and 补课结束时间 read as day and hour
        assertEquals(List.of("2026-12-30 10:00", "2026-12-30 12:00"), fx(() -> table.getColumns().stream()
                .filter(c -> c.getText().startsWith("补课")).map(c -> c.getCellData(0)).toList()));
        set(page, "teacherNameTextField", "周");
        click(page, "查询");
        until(() -> table.getItems().isEmpty());
    }

    /**
     * Lists application 1 by state and days, then opens it. One of its two lessons is deleted, and
     * the application is resubmitted only once a reason is given.
     */
    @Test
    void applicationLessonIsRemovedAndTheApplicationResubmittedButNotWithoutAReason() throws Exception {
        Node page = page(DIR + "ListCurrApplicationInfo.fxml");
        TableView<?> table = find(page, "currApplicationTable");
        days(page, LocalDate.of(2026, 12, 1), LocalDate.of(2026, 12, 31));
        ComboBox<CurrApplicationState> state = find(page, "stateTypeQuery");
        fx(() -> {
            // SHTG is the state filter under which the seed's December application is the single
            // row.
            state.getSelectionModel().select(CurrApplicationState.SHTG);
            return null;
        });
        // the page's loading box closes when the list comes back, before a dialog is opened
        click(page, "查询");
        until(() -> table.getItems().size() == 1);
        // a cleared start date sets no bound: nothing was applied for up to 12-07
        days(page, null, LocalDate.of(2026, 12, 7));
        click(page, "查询");
        until(() -> table.getItems().isEmpty());

        // Collects calls of the dialog's callback, so the test can check that the list is asked to
        // reload exactly once.
        List<Object> reloads = new ArrayList<>();
        fx(() -> {
            ViewCurrApplicationInfoController.showDialog(1, reloads::add);
            return null;
        });
        BorderPane info = dialog("appReason");
        TableView<CurriculumVo> lessons = find(info, "curcTable");
        until(() -> lessons.getItems().size() == 2);
        fx(() -> {
            lessons.getItems().get(0).setChecked(true);
            return null;
        });
        answer("确定");
        click(info, "批量删除");
        // One of the two lessons is checked and the delete confirmed; the server then holds one
        // lesson for application 1.
        until(() -> call(() -> http().getCurriculumVoByTbApplicationId(1)).size() == 1);

        set(info, "appReason", "");
        click(info, "重新提交");
        Thread.sleep(500);
        assertEquals(2, http().getTbApplicationById(1).getAuditState());
        set(info, "appReason", "期末加课一次");
        click(info, "重新提交");
        // With a reason the resubmit stores the reason and resets the audit state to 0.
        until(() -> call(() -> http().getTbApplicationById(1)).getAuditState() == 0);
        assertEquals("期末加课一次", http().getTbApplicationById(1).getAppReason());
        until(() -> reloads.size() == 1);
    }

    /**
     * A comment written on student lesson 521 shows on the comments page, which lists only
     * commented lessons. The second page filters lessons by attendance.
     */
    @Test
    void commentsWrittenOnLessonsAreListedAndAttendanceFilters() throws Exception {
        assertEquals(ResultCode.SUCCESS, http().writeComment(521, "认真听讲", 1).getResultCode());
        Node comments = page(DIR + "TeacherComments.fxml");
        TableView<StudentCourse> table = find(comments, "courseTable");
        days(comments, LocalDate.of(2026, 12, 1), LocalDate.of(2026, 12, 31));
        click(comments, "查询");
        until(() -> table.getItems().stream().anyMatch(sc -> "认真听讲".equals(sc.getComment())));
        assertTrue(fx(() -> table.getItems().stream().allMatch(sc -> sc.getComment() != null)));

        Node all = page(DIR + "TeacherComments1.fxml");
        TableView<StudentCourse> lessons = find(all, "courseTable");
        days(all, LocalDate.of(2026, 12, 1), LocalDate.of(2026, 12, 31));
        ComboBox<String> attend = find(all, "attendStatus");
        fx(() -> {
            attend.getSelectionModel().select("出勤");
            return null;
        });
        // Picking the attendance status may start a query of its own, so it is left to finish
        // before 查询.
        Thread.sleep(700);
        click(all, "查询");
        // the seed's December lessons of class 1: some attended (1), some on leave or absent
        until(() -> !lessons.getItems().isEmpty() && lessons.getItems().stream().allMatch(sc -> sc.getAttendence() == 1));
    }

    /**
     * The voucher dialog refuses a zero limit and saves 200 with a start time built from its hour
     * and minute fields.
     */
    @Test
    void voucherConditionNeedsALimitAndKeepsItsTimes() throws Exception {
        List<TeachClass> saved = new ArrayList<>();
        TeachClass teachClass = new TeachClass();
        fx(() -> {
            SetVouacherConditionController.showDialog(teachClass, result -> saved.add((TeachClass) result));
            return null;
        });
        BorderPane condition = dialog("maxLimit");
        DoubleSpinner limit = find(condition, "maxLimit");
        // The spinner opens at 100; the test waits for it so its own value is not overwritten by
        // the load.
        until(() -> limit.getValue() != null && limit.getValue() == 100.0);
        fx(() -> {
            limit.getValueFactory().setValue(0.0);
            return null;
        });
        alerts.clear();
        click(condition, "保存");
        until(() -> alerts.contains("最大使用额度不能为0"));
        fx(() -> {
            limit.getValueFactory().setValue(200.0);
            return null;
        });
        set(condition, "startTime1", "9");
        set(condition, "startTime2", "5");
        click(condition, "保存");
        until(() -> saved.size() == 1);
        assertEquals(200.0, saved.get(0).getMaxLimit());
        // the start is the chosen day (today) at 09:05, the end a month later
        assertEquals(LocalDate.now().atTime(9, 5), saved.get(0).getStartTime().toInstant()
                .atZone(java.time.ZoneId.systemDefault()).toLocalDateTime());
        assertFalse(saved.get(0).getEndTime().before(saved.get(0).getStartTime()));
    }

    /**
     * The course market and order pages each fill their centre box with at least one card.
     */
    @Test
    void courseMarketAndOrdersShowTheirCards() throws Exception {
        for (String name : new String[] {"ExcellentCourseMarket", "MyOrders"}) {
            Node page = page(DIR + name + ".fxml");
            // the cards sit in a scroll pane, whose content is reached once it is styled
            fx(() -> {
                ((Parent) page).applyCss();
                return null;
            });
            VBox cards = find(page, "centerVBox");
            assertFalse(fx(() -> cards.getChildren().isEmpty()));
        }
    }

    /**
     * Daily comments on month-course lessons appear under the 日常点评 tab. The page shows them 30 per
     * page.
     */
    @Test
    void dailyCommentsOfMonthLessonsAreListedForEveryTeacher() throws Exception {
        // a commented lesson of a month course (日常点评), held today
        StudentCourse daily = new StudentCourse();
        // The id 9101, and the 92xx ids below, are chosen outside the seed's lesson ids so the
        // cleanup can match them.
        daily.setSccId(9101);
        daily.setStudentId(3);
        daily.setStudentName("黄小刚");
        daily.setClassName("小学托管一班");
        daily.setCourseType(CourseType.MONTH);
        daily.setMccId("M9101");
        daily.setCurriculumDate(new Date());
        daily.setTeacherId(2);
        daily.setSchoolId(1);
        daily.setComment("午休按时");
        Stored.studentCourses(Desk.server()).add(daily);
        Node comments = page(DIR + "TeacherComments.fxml");
        TableView<StudentCourse> table = find(comments, "courseTable");
        click(comments, "日常点评");
        until(() -> table.getItems().stream().anyMatch(sc -> "午休按时".equals(sc.getComment())));

        // 31 of them in a month of their own: 30 on the first page, the 31st on the second
        for (int i = 1; i <= 31; i++) {
            StudentCourse later = new StudentCourse();
            later.setSccId(9200 + i);
            later.setStudentId(3);
            later.setMccId("M" + (9200 + i));
            later.setCurriculumDate(CalendarUtils.localDateToDate(LocalDate.of(2031, 3, i)));
            later.setTeacherId(2);
            later.setSchoolId(1);
            later.setComment("点评" + i);
            Stored.studentCourses(Desk.server()).add(later);
        }
        fx(() -> {
            ((DatePicker) comments.lookup("#startDate")).setValue(LocalDate.of(2031, 3, 1));
            ((DatePicker) comments.lookup("#endDate")).setValue(LocalDate.of(2031, 3, 31));
            return null;
        });
        // the date pickers' own queries, which may end in any order, done before the one that counts
        idle();
        click(comments, "查询");
        CustomPagination pages = find(comments, "pagination");
        // 31 rows at 30 per page gives 2 pages, with 30 rows on the first.
        until(() -> table.getItems().size() == 30 && pages.getPageCount() == 2);
        fx(() -> {
            // Page index 1 is the second page, which holds only the 31st comment.
            pages.setCurrentPageIndex(1);
            return null;
        });
        until(() -> table.getItems().size() == 1);
        // Removes the 31 lessons (ids 9201 to 9231) so other tests that list comments do not see
        // them.
        Stored.studentCourses(Desk.server()).removeIf(sc -> sc.getSccId() > 9200 && sc.getSccId() <= 9231);
    }
}
