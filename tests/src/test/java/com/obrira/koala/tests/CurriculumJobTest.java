/*
 * Drives the curriculum screens end to end. Each test logs in, stores lessons straight through the
 * HTTP service, opens a page or dialog, fills its controls on the FX thread and clicks buttons by
 * their text. It then checks two things: what the server holds, through dayList, monthLessons and
 * other http() queries, and what the calendars show, through entries and shown. State shared
 * between tests lives on the server and in Desk.alerts, which tests clear or measure before they
 * look for a warning. Waiting is done with until, often around ok(...), which turns a query that
 * throws into a false so the wait simply goes on.
 */
package com.obrira.koala.tests;

import static com.obrira.koala.tests.Desk.alerts;
import static com.obrira.koala.tests.Desk.answer;
import static com.obrira.koala.tests.Desk.click;
import static com.obrira.koala.tests.Desk.find;
import static com.obrira.koala.tests.Desk.fx;
import static com.obrira.koala.tests.Desk.http;
import static com.obrira.koala.tests.Desk.login;
import static com.obrira.koala.tests.Desk.page;
import static com.obrira.koala.tests.Desk.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calendarfx.model.Calendar;
import com.calendarfx.model.CalendarSource;
import com.calendarfx.model.Entry;
import com.calendarfx.view.CalendarView;
import com.calendarfx.view.DateControl;
import com.calendarfx.view.DayEntryView;
import com.calendarfx.view.TimeField;
import com.calendarfx.view.popover.EntryPopOver;
import com.obrira.core.page.PageRequest;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.pages.FunctionPage;
import com.obrira.koala.controller.school.classroom.ClassroomCalendar;
import com.obrira.koala.controller.school.curriculum.BatchAddCurriculumController;
import com.obrira.koala.controller.school.curriculum.BatchAddMonthCurriculumController;
import com.obrira.koala.controller.school.curriculum.BatchEditCurriculumController;
import com.obrira.koala.controller.school.curriculum.CourseArrangeAddStudentController;
import com.obrira.koala.controller.school.curriculum.EditMonthCourseController;
import com.obrira.koala.controller.school.curriculum.student.AuditionOrderPayNormalController;
import com.obrira.koala.controller.school.teachclass.ViewClassCourseConsumesController;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.MonthCurriculum;
import com.obrira.koala.entity.Subject;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.HttpService;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.view.AuditionOrderView;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.view.CourseView;
import com.obrira.koala.view.StudentCourse;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;

import org.junit.jupiter.api.Test;

/**
 * The curriculum (排课) screens: the course calendars, the day list, adding and editing a lesson.
 * Each test schedules its own lessons in the current year (the calendars load the year shown), on
 * a day and hours of its own so that they clash with nothing else.
 */
class CurriculumJobTest {

    /**
     * Paths of the FXML pages opened through page or made. Both CURRICULUMS and LISTS hold a
     * control with the id calendarView, which the calendar checks look up.
     */
    private static final String CURRICULUMS = "/com/obrira/koala/controller/school/curriculum/Curriculums.fxml";
    private static final String LISTS = "/com/obrira/koala/controller/school/curriculum/CurriculumLists.fxml";
    private static final String AUDITIONS = "/com/obrira/koala/controller/school/curriculum/student/AuditionOrder.fxml";
    private static final String TEACHER = "/com/obrira/koala/controller/school/curriculum/teacher/TeacherCurriculums.fxml";
    /**
     * School and class ids passed to the service queries; CLASS is also the class of every lesson
     * built by lesson and of the student rows made below.
     */
    private static final int SCHOOL = 1;
    private static final int CLASS = 1;

    /** A day of the current year in July, away from the seed's lessons (November to February). */
    private static LocalDate day(int plus) {
        // withDayOfYear(1) is the first of January, so day(1) is day-of-year 187 (early July, one
        // day earlier in a leap year). Each test passes its own plus value.
        return LocalDate.now().withDayOfYear(1).plusDays(185 + plus);
    }

    /**
     * Builds an unsaved lesson of class CLASS. from and to are ISO times such as "08:00", joined
     * to the day so start and end fall on it. Class time 2 and rest 10 are fixed whatever the
     * hours given, and the end is passed as given rather than derived.
     */
    private static CourseView lesson(LocalDate day, int roomId, int teacherId, String from, String to) {
        CourseView view = new CourseView();
        view.setClassId(CLASS);
        view.setRoomId(roomId);
        view.setTeacherId(teacherId);
        view.setCurriculumDate(CalendarUtils.localDateToDate(day));
        view.setStartTime(CalendarUtils.localDateTimeToDate(LocalDateTime.of(day, LocalTime.parse(from))));
        view.setEndTime(CalendarUtils.localDateTimeToDate(LocalDateTime.of(day, LocalTime.parse(to))));
        view.setClassTime(2);
        view.setRestTime(10);
        return view;
    }

    /**
     * The whole school's lessons of one day; the two zeros are passed as they stand. The date goes
     * as LocalDate.toString, e.g. 2026-07-06 style yyyy-MM-dd.
     */
    private static List<CourseView> dayList(LocalDate day) throws Exception {
        return http().getDayCourseViewsByDate(SCHOOL, 0, 0, day.toString());
    }

    /**
     * The titles of the calendar's classroom entries on that day, with their start times (on the FX
     * thread, as until runs its condition).
     */
    private static List<String> shown(CalendarView calendarView, LocalDate day) {
        // Each entry becomes its trimmed title, a space and its LocalTime start, e.g. "ClassName
        // 08:00". Sorting makes the result independent of which calendar an entry came from, so
        // expected lists must be written in sorted order.
        return entries(calendarView, day).stream().map(e -> e.getTitle().trim() + " " + e.getStartTime()).sorted()
                .collect(Collectors.toList());
    }

    /**
     * Only ClassroomCalendar calendars count; entries in any other calendar are ignored.
     * findEntries returns a map from date to entry lists, and all the lists are flattened into
     * one.
     */
    private static List<Entry<?>> entries(CalendarView calendarView, LocalDate day) {
        List<Entry<?>> entries = new ArrayList<>();
        for (CalendarSource source : calendarView.getCalendarSources()) {
            for (Calendar<?> calendar : source.getCalendars()) {
                if (calendar instanceof ClassroomCalendar) {
                    calendar.findEntries(day, day, ZoneId.systemDefault()).values().forEach(entries::addAll);
                }
            }
        }
        return entries;
    }

    /**
     * The dialog opened last is the modal dimmer's last child. A dialog must already be open; with
     * none, get(-1) throws.
     */
    private static Parent top() throws Exception {
        return fx(() -> {
            List<Node> dialogs = KoalaApplication.getModalDimmer().getChildren();
            return (Parent) dialogs.get(dialogs.size() - 1);
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    void aLessonAddedOnTheCalendarPageIsStoredAndShownAndAnEmptyFormIsRefused() throws Exception {
        // Logging in first lets the page's service calls run as the manager.
        login("manager", "MANAGER");
        LocalDate day = day(1);
        Node root = page(CURRICULUMS);
        CalendarView calendarView = find(root, "calendarView");
        // The click opens the add dialog, which top then picks up.
        click(root, "添加");
        Parent dialog = top();
        ComboBox<Classroom> classroom = find(dialog, "classroom");
        ComboBox<ClassView> teachClass = find(dialog, "teachClass");
        ComboBox<Teacher> teacher = find(dialog, "teacher");
        // The three lists load in the background. Selecting before they arrive would make the
        // findFirst().get() calls below throw NoSuchElementException.
        until(() -> !classroom.getItems().isEmpty() && !teachClass.getItems().isEmpty() && !teacher.getItems().isEmpty());

        // nothing chosen: the required choices are flagged and nothing is sent
        click(dialog, "保存");
        // The pause gives a wrongly sent request time to land before the day list is checked;
        // without it the empty check could pass too early.
        Thread.sleep(500);
        assertTrue(dayList(day).isEmpty());

        fx(() -> {
            // Room 1, the first class offered and the teacher whose id is 3; the planDate, times
            // and course hours follow in the same FX call.
            classroom.getSelectionModel().select(classroom.getItems().stream().filter(c -> c.getRoomId() == 1).findFirst().get());
            teachClass.getSelectionModel().select(0);
            teacher.getSelectionModel().select(teacher.getItems().stream().filter(t -> t.getTeacherId() == 3).findFirst().get());
            ((DatePicker) dialog.lookup("#planDate")).setValue(day);
            ((TimeField) dialog.lookup("#startTime")).setValue(LocalTime.of(8, 0));
            ((TimeField) dialog.lookup("#endTime")).setValue(LocalTime.of(9, 30));
            ((Spinner<Integer>) dialog.lookup("#courseHour")).getValueFactory().setValue(2);
            return null;
        });
        click(dialog, "保存");
        // ok swallows a failing query, so the wait goes on until exactly one lesson is stored.
        until(() -> ok(() -> dayList(day).size() == 1));
        CourseView stored = dayList(day).get(0);
        assertEquals(1, stored.getRoomId());
        // The teacher was picked by teacherId 3, but the stored lesson is checked by
        // teacherUserId, which the data gives as 2: these are two separate ids.
        assertEquals(2, stored.getTeacherUserId());
        assertEquals(2, stored.getClassTime());
        // formatTimeNoSecond gives HH:mm, so the stored times compare with the typed 08:00 and
        // 09:30.
        assertEquals("08:00", CalendarUtils.formatTimeNoSecond(stored.getStartTime()));
        assertEquals("09:30", CalendarUtils.formatTimeNoSecond(stored.getEndTime()));

        // the calendar's query loads the year again, with the new lesson in the room's calendar
        click(root, "查询");
        // The query reloads the calendar, and the lesson must appear in the room's calendar titled
        // with the stored class name.
        until(() -> ok(() -> shown(calendarView, day).equals(List.of(stored.getClassName() + " 08:00"))));
    }

    @Test
    void aLessonEditedFromItsCalendarEntryMovesOnTheCalendarAndOnTheServer() throws Exception {
        login("manager", "MANAGER");
        LocalDate day = day(2);
        // Stored through the service, room 2 and teacher 2, from 08:00 to 10:10. The asserted
        // SUCCESS stops the test early if the day clashes.
        assertEquals(ResultCode.SUCCESS, http().addCurriculum(lesson(day, 2, 2, "08:00", "10:10")).getResultCode());
        // the page loads the year's lessons as it opens
        Node root = page(CURRICULUMS);
        CalendarView calendarView = find(root, "calendarView");
        // No click is needed here; the wait covers the page's own load of the year's lessons.
        until(() -> ok(() -> shown(calendarView, day).size() == 1));

        // the entry's popover: its details, and the header's 编辑 opening the edit dialog
        Entry<?> entry = fx(() -> entries(calendarView, day).get(0));
        @SuppressWarnings("unchecked")
        EntryPopOver popOver = fx(() -> new EntryPopOver(calendarView, (Entry<CourseView>) entry));
        CourseView stored = dayList(day).get(0);
        // The expanded pane's labels must hold the stored room and teacher names and the lesson's
        // span as "start - end".
        assertTrue(fx(() -> labels(popOver.getExpandedPane().getContent())
                .containsAll(List.of(stored.getRoomName(), stored.getTeacherName(), "08:00 - 10:10"))));
        fx(() -> {
            ((MenuButton) ((Parent) popOver.getHeader()).lookup(".menu-button")).getItems().get(0).fire();
            return null;
        });
        Parent dialog = top();
        ComboBox<Teacher> teacher = find(dialog, "teacher");
        // A selected teacher shows the dialog has been filled from the lesson, so the edits below
        // are not overwritten by that fill.
        until(() -> teacher.getSelectionModel().getSelectedItem() != null);
        // a new start, then a new class count, move the end by the lesson's length (3 lesson hours
        // + 10 minutes rest)
        fx(() -> {
            ((TimeField) dialog.lookup("#startTime")).setValue(LocalTime.of(13, 0));
            ((TextField) dialog.lookup("#classTime")).setText("3");
            return null;
        });
        // The reply is given before the click because saving asks for confirmation while the click
        // is handled.
        answer("确定");
        click(dialog, "保存");
        until(() -> ok(() -> "13:00".equals(CalendarUtils.formatTimeNoSecond(dayList(day).get(0).getStartTime()))));
        // If getCourseMinute were 40, the end would be 13:00 plus 3 × 40 + 10 = 130 minutes, that
        // is 15:10.
        assertEquals(LocalTime.of(13, 0).plusMinutes(3 * stored.getCourseMinute() + 10).toString(),
                CalendarUtils.formatTimeNoSecond(dayList(day).get(0).getEndTime()));
        assertEquals(3, dayList(day).get(0).getClassTime());
        // The same entry must now start at 13:00 on the calendar, with no second entry left at
        // 08:00.
        until(() -> ok(() -> shown(calendarView, day).equals(List.of(stored.getClassName() + " 13:00"))));
    }

    @Test
    void theDayListShowsTheLessonsOfTheChosenDay() throws Exception {
        login("manager", "MANAGER");
        LocalDate day = day(3);
        // Two lessons on the day in rooms 1 and 2; the third is stored on the next day and must
        // stay out of the list.
        http().addCurriculum(lesson(day, 1, 1, "08:00", "09:00"));
        http().addCurriculum(lesson(day, 2, 2, "08:30", "09:30"));
        http().addCurriculum(lesson(day.plusDays(1), 1, 1, "08:00", "09:00"));
        // a month lesson of 小学托管一班 that day too
        monthLesson(day, 2, "14:00", "16:00");
        Node root = page(LISTS);
        TableView<CourseView> planTable = find(root, "planTable");
        fx(() -> {
            ((DatePicker) root.lookup("#planDate")).setValue(day);
            return null;
        });
        click(root, "查询");
        // The expected three rows are the two lessons of the day plus the monthly one; the next
        // day's lesson is left out.
        until(() -> planTable.getItems().size() == 3);
        // Room order 1, 2, 1 matches start times 08:00 (room 1), 08:30 (room 2) and the monthly
        // 14:00 (room 1).
        assertEquals(List.of(1, 2, 1), fx(() -> planTable.getItems().stream().map(CourseView::getRoomId).collect(Collectors.toList())));
        assertEquals("小学托管一班", fx(() -> planTable.getItems().get(2).getClassName()));
        // 开始时间 and 结束时间 of the first row
        assertEquals(List.of("08:00", "09:00"), fx(() -> List.of(planTable.getColumns().get(2).getCellData(0), planTable.getColumns().get(3).getCellData(0))));
        // the calendar above files the lessons under their classrooms
        CalendarView calendarView = find(root, "calendarView");
        // The calendar on the same page counts the same three lessons, the monthly one included.
        until(() -> ok(() -> shown(calendarView, day).size() == 3));
    }

    @Test
    void aTeachersCalendarShowsOnlyTheTeachersLessonsMonthlyOnesTooAndTakesALessonsPreparation() throws Exception {
        LocalDate day = day(4);
        // Lessons are stored before the teacher logs in: one by teacher 1 at 08:00 and one by
        // teacher 2 at 10:00. The monthly ones likewise use teachers 1 and 2.
        http().addCurriculum(lesson(day, 1, 1, "08:00", "09:00"));
        http().addCurriculum(lesson(day, 2, 2, "10:00", "11:00"));
        monthLesson(day, 1, "14:00", "16:00");
        monthLesson(day, 2, "17:00", "18:00");
        login("teacher", "TEACHER");
        // Cleared so the check below only sees alerts raised while this page loads.
        alerts.clear();
        // Built with made rather than page, as the main board builds it.
        Node root = made(TEACHER);
        CalendarView calendarView = find(root, "calendarView");
        // The first row of the day list is taken as the 08:00 lesson, whose title the calendar
        // uses.
        String className = dayList(day).get(0).getClassName();
        // Only teacher 1's lessons are expected, one regular and one monthly, so the logged-in
        // teacher is teacher 1.
        until(() -> ok(() -> shown(calendarView, day).equals(List.of(className + " 08:00", "小学托管一班 14:00"))));
        assertTrue(alerts.isEmpty(), alerts.toString());

        // 备课 of the lesson's menu (right click on its entry)
        Entry<?> entry = fx(() -> entries(calendarView, day).stream().filter(e -> ((CourseView) e.getUserObject()).getMccId() == null)
                .findFirst().get());
        fx(() -> {
            // Calls the calendar's context menu callback with a made-up request event and a
            // DayEntryView of the entry, then fires the menu item titled 备课.
            calendarView.getEntryContextMenuCallback().call(new DateControl.EntryContextMenuParameter(
                    new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0, 0, 0, false, null), calendarView,
                    new DayEntryView(entry))).getItems().stream().filter(i -> "备课".equals(i.getText())).findFirst().get().fire();
            return null;
        });
        Parent dialog = top();
        TextArea prepare = find(dialog, "prepareLesson");
        // nothing written: nothing is sent
        click(dialog, "保存");
        // The pause gives a wrongly sent save time to land before the field is checked.
        Thread.sleep(500);
        // The lesson's prepareLesson must still be null after the empty save.
        assertEquals(null, dayList(day).get(0).getPrepareLesson());
        fx(() -> {
            prepare.setText("一次函数的图像");
            return null;
        });
        click(dialog, "保存");
        // The saved text must come back unchanged from the day list.
        until(() -> ok(() -> "一次函数的图像".equals(dayList(day).get(0).getPrepareLesson())));
    }

    /**
     * The page made as the main board makes it, before it is shown, and its loads done: the lists
     * it asks for may come back before its calendar has a skin.
     */
    private static Node made(String path) throws Exception {
        // The page is created on the FX thread. Its path is set before createView, which then
        // builds the view.
        Node root = fx(() -> {
            FunctionPage page = new FunctionPage(path);
            page.setPagePath(path);
            return page.createView();
        });
        // Waits for the page's background work before the root is handed back.
        Desk.idle();
        return root;
    }

    /**
     * 课程表 and 排课列表 as they open; the whole school's calendar holds the monthly lessons too.
     * 排课列表's rooms are answered last, after its classes: the lessons wait for the room calendars.
     */
    @Test
    void theCalendarPagesTakeTheirListsBeforeTheyAreShownAndShowTheMonthlyLessons() throws Exception {
        // Both pages are checked against the same two lessons on day(9).
        login("manager", "MANAGER");
        LocalDate day = day(9);
        http().addCurriculum(lesson(day, 1, 1, "08:00", "09:00"));
        monthLesson(day, 1, "14:00", "16:00");
        String className = dayList(day).get(0).getClassName();
        for (String path : List.of(CURRICULUMS, LISTS)) {
            // Cleared per page so an alert from the first page cannot fail the second.
            alerts.clear();
            // Only LISTS is built with its classrooms held back. This exercises the case where the
            // lessons arrive before the room calendars they are filed under.
            Node root = path.equals(LISTS) ? roomsAnsweredLast(() -> made(path)) : made(path);
            CalendarView calendarView = find(root, "calendarView");
            until(() -> ok(() -> shown(calendarView, day).equals(List.of(className + " 08:00", "小学托管一班 14:00"))));
            if (path.equals(LISTS)) {
                // The teacher filter of LISTS must hold more than one item once loaded.
                assertTrue(fx(() -> ((ComboBox<?>) find(root, "teacherCbb")).getItems().size() > 1));
            }
            assertTrue(alerts.isEmpty(), alerts.toString());
        }
    }

    /** Runs the work with the program's calls as they are but the rooms' answer held a second. */
    private static <T> T roomsAnsweredLast(Callable<T> work) throws Exception {
        // The current service is kept so it can be forwarded to and restored.
        HttpService calls = http();
        // RestFactory's private httpService field is swapped through reflection, so the program's
        // calls go through the proxy for as long as work runs.
        Field field = RestFactory.class.getDeclaredField("httpService");
        field.setAccessible(true);
        field.set(RestFactory.getInstance(), Proxy.newProxyInstance(HttpService.class.getClassLoader(), new Class<?>[] {HttpService.class},
                (proxy, method, args) -> {
                    // Only getEnabledClassroomsBySchoolId is delayed, by one second; every other
                    // call goes straight through.
                    if (method.getName().equals("getEnabledClassroomsBySchoolId")) {
                        Thread.sleep(1000);
                    }
                    try {
                        // Forwards to the real service. Unwrapping InvocationTargetException hands
                        // callers the service's own exception, as they would get without the
                        // proxy.
                        return method.invoke(calls, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
        try {
            return work.call();
        } finally {
            // Restored in finally, so a failing work does not leave the delaying proxy in place
            // for later tests.
            field.set(RestFactory.getInstance(), calls);
        }
    }

    /** A monthly lesson of class 3 (小学托管一班) in room 1, stored as BatchAddMonthCurriculum stores it. */
    private static void monthLesson(LocalDate day, int teacherId, String from, String to) throws Exception {
        // Built like a batch-added monthly lesson: the first teach class of class 3, room 1 and
        // the given teacher. Room and teacher ids are set as strings.
        MonthCurriculum lesson = new MonthCurriculum();
        lesson.setTeachClass(http().getTeachClassesByClassId(3).get(0));
        lesson.setRoomId("1");
        lesson.setRoomName("101教室");
        lesson.setTeacherId(String.valueOf(teacherId));
        lesson.setCurriculumDate(CalendarUtils.localDateToDate(day));
        lesson.setStartTime(CalendarUtils.localDateTimeToDate(LocalDateTime.of(day, LocalTime.parse(from))));
        lesson.setEndTime(CalendarUtils.localDateTimeToDate(LocalDateTime.of(day, LocalTime.parse(to))));
        lesson.setClassTime(2);
        // The 2 is passed as it stands. Asserting SUCCESS makes a clash fail the calling test here
        // instead of later.
        assertEquals(ResultCode.SUCCESS, http().addMonthCurriculums(List.of(lesson), 2).getResultCode());
    }

    @Test
    void aBatchOfWeeklyLessonsIsPreviewedThenStoredAndAFormWithoutDatesIsRefused() throws Exception {
        login("manager", "MANAGER");
        // with(MONDAY) moves to the Monday of day(14)'s ISO week, which may lie before day(14).
        LocalDate monday = day(14).with(DayOfWeek.MONDAY);
        ClassView classView = http().getClassViewsBySchoolId(SCHOOL).get(0);
        fx(() -> {
            BatchAddCurriculumController.showDialog(classView);
            return null;
        });
        Parent dialog = top();
        ComboBox<Classroom> classroom = find(dialog, "classroom");
        ComboBox<Teacher> teacher = find(dialog, "teacher");
        TabPane tabs = find(dialog, "curriculumTab");
        until(() -> !classroom.getItems().isEmpty() && !teacher.getItems().isEmpty());

        // no dates chosen: the form stays and nothing is previewed
        click(dialog, "下一步");
        // The pause gives a wrong switch to the preview tab time to happen; tab 0 must still be
        // selected.
        Thread.sleep(500);
        assertEquals(0, (int) fx(() -> tabs.getSelectionModel().getSelectedIndex()));

        fx(() -> {
            classroom.getSelectionModel().select(classroom.getItems().stream().filter(c -> c.getRoomId() == 1).findFirst().get());
            teacher.getSelectionModel().select(teacher.getItems().stream().filter(t -> t.getTeacherId() == 2).findFirst().get());
            ((DatePicker) dialog.lookup("#startDate")).setValue(monday);
            ((DatePicker) dialog.lookup("#endDate")).setValue(monday.plusDays(13));
            // Boxes #week1 to #week7 are set, and only 1 and 3 are ticked.
            for (int day = 1; day <= 7; day++) {
                ((CheckBox) dialog.lookup("#week" + day)).setSelected(day == 1 || day == 3);
            }
            ((TimeField) dialog.lookup("#startTime1")).setValue(LocalTime.of(18, 0));
            ((TimeField) dialog.lookup("#startTime3")).setValue(LocalTime.of(19, 0));
            return null;
        });
        // Both boxes ticked above have their own start time, 18:00 and 19:00.
        click(dialog, "下一步");
        TableView<?> preview = find(dialog, "curriculumTable");
        // Mondays and Wednesdays of two weeks
        until(() -> tabs.getSelectionModel().getSelectedIndex() == 1 && preview.getItems().size() == 4);
        // The first preview row, column 0, is the first Monday.
        assertEquals(monday.toString(), fx(() -> preview.getColumns().get(0).getCellData(0)));
        click(dialog, "保存");
        until(() -> ok(() -> dayList(monday).size() == 1));
        CourseView first = dayList(monday).get(0);
        // the end follows from the start: 2 lesson hours of the class's course, no rest
        assertEquals("1 8 18:00 " + LocalTime.of(18, 0).plusMinutes(2 * classView.getCourseMinute()), first.getRoomId() + " "
                + first.getTeacherUserId() + " " + CalendarUtils.formatTimeNoSecond(first.getStartTime()) + " "
                + CalendarUtils.formatTimeNoSecond(first.getEndTime()));
        // monday + 9 is the second Wednesday, which gets one lesson; the Tuesday after the first
        // Monday gets none.
        assertEquals(1, dayList(monday.plusDays(9)).size());
        assertTrue(dayList(monday.plusDays(1)).isEmpty());
    }

    @Test
    void anAuditionOrderIsPaidForItsTrialLessonsAndAnUnregisteredStudentIsSentToRegisterFirst() throws Exception {
        login("manager", "MANAGER");
        Node root = page(AUDITIONS);
        // The table id is spelled as it stands.
        TableView<AuditionOrderView> orders = find(root, "auditiionOrderTable");
        // 普通班: the seed's order of 周小芳, who has no student record (学籍) yet
        until(() -> orders.getItems().size() == 1 && laidOut(root));
        alerts.clear();
        click(root, "缴费");
        // The alert must hold the exact text asking for a student record first.
        until(() -> alerts.contains("请先建学籍！"));

        // Switching to the 一对一 tab must load order 701 alone.
        click(root, "一对一");
        until(() -> orders.getItems().size() == 1 && orders.getItems().get(0).getOrderId() == 701 && laidOut(root));
        click(root, "缴费");
        Parent dialog = top();
        TableView<StudentCourse> lessons = find(dialog, "courseTable");
        // the trial lessons: the student's lessons in the class from the order's course date on
        List<StudentCourse> trial = http().getStudentCourseByStudentIdAndClassId(CLASS, "2026-12-19", 1);
        until(() -> lessons.getItems().size() == trial.size());
        // The total class hours of the trial lessons, used for the price below.
        int hours = trial.stream().mapToInt(StudentCourse::getClassTime).sum();
        fx(() -> {
            ((RadioButton) dialog.lookup("#needPay")).fire();
            lessons.getItems().forEach(sc -> sc.setChecked(true));
            return null;
        });
        // all trial lessons kept, at the order's 150.0 an hour
        until(() -> String.valueOf(150.0 * hours).equals(((Label) dialog.lookup("#shouldPay")).getText()));
        click(dialog, "保存");
        // Filter 2 picks the orders this tab lists; state 1 is waited for as the paid state.
        until(() -> ok(() -> http().pagedAuditionOrderView(auditionFilter(2)).getContent().get(0).getOrderState() == 1));
        // each lesson takes its hours' part of what was paid
        assertEquals(trial.stream().map(sc -> 150.0 * sc.getClassTime()).collect(Collectors.toList()),
                http().getStudentCourseByStudentIdAndClassId(CLASS, "2026-12-19", 1).stream().map(StudentCourse::getIncome)
                        .collect(Collectors.toList()));
    }

    @Test
    void aConvertedAuditionIsChargedForTheWorkdaysAddedAndNotBeyondTheWallet() throws Exception {
        login("manager", "MANAGER");
        // Order 701 is taken from the same filtered list as in the payment test above.
        AuditionOrderView order = http().pagedAuditionOrderView(auditionFilter(2)).getContent().stream()
                .filter(o -> o.getOrderId() == 701).findFirst().get();
        fx(() -> {
            // The null second argument is passed as it stands.
            AuditionOrderPayNormalController.showDialog(order, null);
            return null;
        });
        Parent dialog = top();
        Label shouldPay = find(dialog, "shouldPay");
        Label remark = find(dialog, "remark");
        DoubleSpinner paid = find(dialog, "paid");
        // 2026-12-19 to 12-26 has 5 workdays; to 12-31 four more at 150.0 a month of 22 workdays
        assertEquals("600.0", fx(() -> shouldPay.getText()));
        fx(() -> {
            ((DatePicker) find(dialog, "endDate")).setValue(LocalDate.of(2026, 12, 31));
            return null;
        });
        // 600 plus 150.0 × 4 / 22 = 600 + 27.2727…, shown to two decimals as 627.27.
        assertEquals("627.27", fx(() -> shouldPay.getText()));
        // The workDays label must read 9 after the end date moves.
        assertEquals("9", fx(() -> ((Label) find(dialog, "workDays")).getText()));
        // The most the student may pay is balance plus usable overdraft; one more than that must
        // be refused.
        double usable = order.getBalance() + order.getOverdraftUsable();
        fx(() -> {
            paid.setValue(usable + 1);
            return null;
        });
        assertEquals("该学员可透支余额不足!", fx(() -> remark.getText()));
        // The same over-limit amount also disables the save button.
        assertTrue(fx(() -> ((Node) find(dialog, "saveBtn")).isDisabled()));
    }

    @Test
    void theBatchDialogOffersTheSchoolsClassesRoomsAndTeachers() throws Exception {
        login("manager", "MANAGER");
        fx(() -> {
            BatchEditCurriculumController.showDialog();
            return null;
        });
        Parent dialog = top();
        // The dialog's three lists must match the service's own lists in size.
        int classes = http().getClassViewsBySchoolId(SCHOOL).size();
        // ok covers lookups or queries that throw while the dialog is still loading.
        until(() -> ok(() -> ((ComboBox<?>) find(dialog, "teachClass")).getItems().size() == classes
                && ((ComboBox<?>) find(dialog, "classroom")).getItems().size() == http().getEnabledClassroomsBySchoolId(SCHOOL).size()
                && ((ComboBox<?>) find(dialog, "teacher")).getItems().size() == http().getTeachersBySchoolId(SCHOOL).size()));
    }

    private static PageRequest auditionFilter(int teachMethod) {
        // Page 1 of up to 30 orders, filtered by equal teachMethod and equal school.
        PageRequest request = new PageRequest(1, 30);
        request.addFilter("teachMethod", teachMethod, "eq");
        request.addFilter("schoolId", SCHOOL, "eq");
        return request;
    }

    /** Lays the page out (it is in a scene of no window), so that its table cells exist. */
    private static boolean laidOut(Node root) {
        // CSS and layout run on the scene root, and the method always returns true so it can be
        // joined with && inside until.
        root.getScene().getRoot().applyCss();
        root.getScene().getRoot().layout();
        return true;
    }

    @Test
    void aLessonClashingWithTheRoomOrTeacherOrEndingBeforeItStartsIsRefused() throws Exception {
        LocalDate day = day(5);
        // Stored without a login, straight through the service; room 1, teacher 1, 08:00 to 10:00.
        assertEquals(ResultCode.SUCCESS, http().addCurriculum(lesson(day, 1, 1, "08:00", "10:00")).getResultCode());
        // same room, overlapping
        assertEquals(ResultCode.FAIL, http().addCurriculum(lesson(day, 1, 2, "09:00", "11:00")).getResultCode());
        // same teacher, other room, overlapping
        assertEquals(ResultCode.FAIL, http().addCurriculum(lesson(day, 2, 1, "09:59", "11:00")).getResultCode());
        // ends before it starts
        assertEquals(ResultCode.FAIL, http().addCurriculum(lesson(day, 2, 2, "11:00", "10:00")).getResultCode());
        // right after it, in the same room with the same teacher
        assertEquals(ResultCode.SUCCESS, http().addCurriculum(lesson(day, 1, 1, "10:00", "11:00")).getResultCode());
        // Only the first lesson and the one right after it are stored.
        assertEquals(2, dayList(day).size());
    }

    @Test
    void editingALessonsHoursPutsItsStudentsRowsOnThem() throws Exception {
        login("manager", "MANAGER");
        LocalDate day = day(11);
        // getResult returns the stored lesson with its new curcId, which the arrangement and the
        // update below need.
        CourseView added = http().addCurriculum(lesson(day, 1, 1, "08:00", "10:00")).getResult();
        // 陈小明 arranged on it (学员排课) at his 150 an hour
        com.obrira.koala.entity.StudentReport arranged = new com.obrira.koala.entity.StudentReport();
        arranged.setStudentId(1);
        arranged.setClassId(CLASS);
        // The student is arranged on the lesson through its curcId passed as a string.
        assertEquals(ResultCode.SUCCESS, http().addStudentReportByList2(List.of(arranged), List.of(String.valueOf(added.getCurcId()))).getResultCode());
        // 修改: 3 hours, to 11:00
        added.setClassTime(3);
        added.setEndTime(CalendarUtils.localDateTimeToDate(LocalDateTime.of(day, LocalTime.parse("11:00"))));
        // Class time and end are changed on the same object that was stored, then sent with 2 as
        // it stands.
        assertEquals(ResultCode.SUCCESS, http().updateCurriculum(added, 2).getResultCode());
        // The student's row for this day only; other days of the class are filtered out.
        StudentCourse row = http().getStudentCourseByStudentIdAndClassId(CLASS, day.toString(), 1).stream()
                .filter(sc -> CalendarUtils.dateToLocalDate(sc.getStartTime()).equals(day)).findFirst().get();
        assertEquals(3, row.getClassTime());
        // With 3 hours, income must be 3 × receiptsFee, e.g. 150 × 3 = 450, within 0.001.
        assertEquals(row.getReceiptsFee() * 3, row.getIncome(), 0.001);
    }

    @Test
    void aLessonStudentsHoldIsRemovedWithTheirRowsFromTheClassesLessonsAndAConsumedOneIsKeptWithItsReason() throws Exception {
        login("manager", "MANAGER");
        // a month ahead with no other lessons: the list offers 删除 for lessons to come only
        LocalDate day = LocalDate.now().plusMonths(6);
        CourseView added = http().addCurriculum(lesson(day, 1, 1, "08:00", "09:00")).getResult();
        // A student row for the new lesson, with id 98001 so it can be found after the delete.
        StudentCourse row = new StudentCourse();
        row.setSccId(98001);
        row.setStudentId(1);
        row.setClassId(CLASS);
        row.setCurriculumDate(added.getCurriculumDate());
        row.setStartTime(added.getStartTime());
        row.setEndTime(added.getEndTime());
        // The row is added straight to the server's student-course store rather than through the
        // service.
        com.obrira.koala.standin.Stored.studentCourses(Desk.server()).add(row);
        ClassView classView = http().getClassViewsBySchoolId(SCHOOL).stream().filter(c -> c.getClassId() == CLASS).findFirst().get();
        // 班级管理 → 排课信息
        fx(() -> {
            ViewClassCourseConsumesController.showDialog(classView);
            return null;
        });
        Parent dialog = top();
        TableView<CourseView> table = find(dialog, "courseTable");
        // Lets the dialog's opening loads finish before the year and month are changed.
        Desk.idle();
        fx(() -> {
            ((Spinner<Integer>) dialog.lookup("#year")).getValueFactory().setValue(day.getYear());
            ((Spinner<Integer>) dialog.lookup("#month")).getValueFactory().setValue(day.getMonthValue());
            return null;
        });
        click(dialog, "查询");
        // The table must show the one lesson, laid out so its cells exist.
        until(() -> table.getItems().size() == 1 && laidOut(dialog));
        // 上课时间 and 结束时间
        assertEquals(List.of(day + " 08:00", "09:00"), fx(() -> List.of(table.getColumns().get(1).getCellData(0), table.getColumns().get(2).getCellData(0))));
        // The reply is given before the click, since deleting asks for confirmation.
        answer("确定");
        click(dialog, "删除");
        until(() -> table.getItems().isEmpty());
        // The delete must remove the lesson and, below, the student row 98001 with it.
        assertTrue(dayList(day).isEmpty());
        assertTrue(com.obrira.koala.standin.Stored.studentCourses(Desk.server()).stream().noneMatch(sc -> sc.getSccId() == 98001));

        // a consumed lesson of the seed (November 2026) stays, and the answer says why
        CourseView consumed = http().getMonthCourseViewsByClassId(CLASS, 2026, 10, 0).get(0);
        ExecuteResult<?> refused = http().removeCurriculumById(consumed.getCurcId(), 2);
        // Code and message are joined so a single assertion checks both.
        assertEquals(ResultCode.FAIL + " 该课次已消耗，不能删除！", refused.getResultCode() + " " + refused.getMessage());
        // The class's lessons that month must still number 4.
        assertEquals(4, http().getMonthCourseViewsByClassId(CLASS, 2026, 10, 0).size());
    }

    @Test
    void studentsArrangedOnNewLessonsGetTheirLessonRowsAndNoneWhenNothingIsTicked() throws Exception {
        login("manager", "MANAGER");
        LocalDate day = day(7);
        List<Curriculum> lessons = new ArrayList<>();
        for (String from : List.of("08:00", "10:00")) {
            // from.replace(":00", ":50") turns 08:00 into 08:50 and 10:00 into 10:50: two
            // 50-minute lessons in room 1.
            CourseView added = http().addCurriculum(lesson(day, 1, 1, from, from.replace(":00", ":50"))).getResult();
            Curriculum lesson = new Curriculum();
            lesson.setCurcId(added.getCurcId());
            lesson.setCurriculumDate(added.getCurriculumDate());
            lesson.setClassTime(added.getClassTime());
            // Only id, date and class time are copied into the Curriculum rows the dialog takes.
            lessons.add(lesson);
        }
        ClassView classView = http().getClassViewsBySchoolId(SCHOOL).stream().filter(c -> c.getClassId() == CLASS).findFirst().get();
        fx(() -> {
            CourseArrangeAddStudentController.showDialog(lessons, classView);
            return null;
        });
        Parent dialog = top();
        TableView<StudentClass> students = find(dialog, "curcTable");
        until(() -> !students.getItems().isEmpty());
        // The label reads 4 for these two lessons of 2 class hours each.
        assertEquals("4", fx(() -> ((Label) dialog.lookup("#arrangeNum")).getText()));

        // nothing ticked: a warning, and nobody is booked
        int shown = alerts.size();
        fx(() -> {
            ((javafx.scene.control.Button) dialog.lookup("#submitBtn")).setDisable(false);
            return null;
        });
        // With no row ticked, the click must raise the 请选择至少一行 warning and book nobody.
        click(dialog, "学员排课");
        until(() -> alerts.size() > shown && alerts.get(alerts.size() - 1).contains("请选择至少一行"));

        StudentClass first = students.getItems().get(0);
        // 课时单价: what was paid for the place over the hours bought
        StudentClass place = http().getStudentClassByStudentId(first.getStudentId(), CLASS);
        // The row's unit price must equal paid over bugHour of the student's place in the class,
        // within 0.01.
        assertEquals(place.getPaid() / place.getBugHour(), first.getPaid(), 0.01);
        fx(() -> {
            first.setChecked(true);
            return null;
        });
        click(dialog, "学员排课");
        // Ticking one student must create exactly two rows on this day, one per lesson.
        until(() -> ok(() -> com.obrira.koala.standin.Stored.studentCourses(Desk.server()).stream().filter(sc -> sc.getStudentId() == first.getStudentId()
                && sc.getClassId() == CLASS && CalendarUtils.dateToLocalDate(sc.getStartTime()).equals(day)).count() == 2));
        // once more: the lessons are theirs already
        com.obrira.koala.entity.StudentReport again = new com.obrira.koala.entity.StudentReport();
        again.setStudentId(first.getStudentId());
        again.setClassId(CLASS);
        // Booking the same student onto the same lessons again must fail.
        assertEquals(ResultCode.FAIL, http().addStudentReportByList2(List.of(again),
                lessons.stream().map(l -> String.valueOf(l.getCurcId())).toList()).getResultCode());
    }

    @Test
    void aBatchOfMonthlyLessonsIsPreviewedThenStoredWithTheirSubjectsAndARowWithoutSubjectIsRefused() throws Exception {
        login("manager", "MANAGER");
        // As in the weekly batch test, this is the Monday of day(21)'s week.
        LocalDate monday = day(21).with(DayOfWeek.MONDAY);
        // class 3 (小学托管一班) is the monthly course
        ClassView classView = http().getClassViewsBySchoolId(SCHOOL).stream().filter(c -> c.getClassId() == 3).findFirst().get();
        fx(() -> {
            BatchAddMonthCurriculumController.showDialog(classView);
            return null;
        });
        Parent dialog = top();
        TabPane tabs = find(dialog, "curriculumTab");
        // The subject combo, checkbox #1 and the assistant list are built or filled after the
        // dialog opens, so the test waits for all three.
        until(() -> dialog.lookup("#hbox1-c-1") != null && dialog.lookup("#1") != null
                && !((ComboBox<?>) dialog.lookup("#assistTeacher")).getItems().isEmpty());

        // no subject chosen: a warning, and nothing is previewed
        int shown = alerts.size();
        click(dialog, "下一步");
        // Without a subject the click must warn 请选择学科 and stay on tab 0.
        until(() -> alerts.size() > shown && alerts.get(alerts.size() - 1).contains("请选择学科"));
        assertEquals(0, (int) fx(() -> tabs.getSelectionModel().getSelectedIndex()));

        @SuppressWarnings("unchecked")
        ComboBox<Subject> subject = (ComboBox<Subject>) dialog.lookup("#hbox1-c-1");
        @SuppressWarnings("unchecked")
        ComboBox<Teacher> teacher = (ComboBox<Teacher>) dialog.lookup("#hbox1-c-2-1");
        fx(() -> {
            subject.getSelectionModel().select(0);
            // Firing an ActionEvent on the subject combo loads that subject's teachers into the
            // teacher combo waited for below.
            subject.fireEvent(new javafx.event.ActionEvent());
            ((CheckBox) dialog.lookup("#1")).fire();
            ((DatePicker) dialog.lookup("#startDate")).setValue(monday);
            ((DatePicker) dialog.lookup("#endDate")).setValue(monday.plusDays(13));
            ((CheckBox) dialog.lookup("#week1")).setSelected(true);
            ((TimeField) dialog.lookup("#startTime1")).setValue(LocalTime.of(16, 0));
            return null;
        });
        // Teacher id 2 is picked once that subject's teachers have loaded.
        until(() -> !teacher.getItems().isEmpty());
        fx(() -> {
            teacher.getSelectionModel().select(teacher.getItems().stream().filter(t -> t.getTeacherId() == 2).findFirst().get());
            return null;
        });
        click(dialog, "下一步");
        TableView<MonthCurriculum> preview = find(dialog, "curriculumTable");
        // Only Mondays are ticked over two weeks, so the preview shows 2 rows.
        until(() -> tabs.getSelectionModel().getSelectedIndex() == 1 && preview.getItems().size() == 2);
        String subjectName = fx(() -> subject.getValue().getSubjectName());
        // The preview text is the teacher name, the subject in brackets and two trailing spaces.
        assertEquals("周老师(" + subjectName + ")  ", fx(() -> preview.getItems().get(0).getTeacherNameAndSubjectName()));
        click(dialog, "保存");
        // Each Monday must end up with one stored monthly lesson.
        until(() -> ok(() -> monthLessons(monday).size() == 1 && monthLessons(monday.plusDays(7)).size() == 1));
        MonthCurriculum stored = monthLessons(monday).get(0);
        // Room 101, teacher id stored as "2", starting at 16:00.
        assertEquals("101教室 2 16:00", stored.getRoomName() + " " + stored.getTeacherId() + " "
                + CalendarUtils.formatTimeNoSecond(stored.getStartTime()));
        // the same days again: the class has its lessons then
        assertEquals(ResultCode.FAIL, http().addMonthCurriculums(List.of(stored), 2).getResultCode());

        // edited (EditMonthCourse, as the class's monthly lesson list opens it): an hour later,
        // with its subject row shown again
        fx(() -> {
            // The result callback does nothing; the test reads the outcome from the server
            // instead.
            EditMonthCourseController.showDialog(result -> { }, stored);
            return null;
        });
        Parent edit = top();
        // The edit dialog must have its teacher combo filled, checkbox #1 built and assistants
        // loaded before the start is changed.
        until(() -> edit.lookup("#hbox1-c-2-1") != null && ((ComboBox<?>) edit.lookup("#hbox1-c-2-1")).getValue() != null
                && edit.lookup("#1") != null && !((ComboBox<?>) edit.lookup("#assistTeacher")).getItems().isEmpty());
        fx(() -> {
            ((TimeField) edit.lookup("#startTime")).setValue(LocalTime.of(17, 0));
            return null;
        });
        // Confirmation is given before saving, as in the other edits.
        answer("确定");
        click(edit, "保存");
        // The start must read 17:00, and the lesson's subject list must still name the subject
        // chosen at creation.
        until(() -> ok(() -> ("17:00 " + subjectName).equals(CalendarUtils.formatTimeNoSecond(monthLessons(monday).get(0).getStartTime()) + " "
                + http().getMonthTeacherSubjectList(stored.getMccId()).get(0).getSubject().getSubjectName())));
    }

    private static List<MonthCurriculum> monthLessons(LocalDate day) throws Exception {
        // Class 3's monthly lessons for the day's month, with the month zero-based (July becomes
        // 6), kept only where the start falls on the day.
        return http().getMCourseViewsByClassId(3, day.getYear(), day.getMonthValue() - 1, 0).stream()
                .filter(m -> CalendarUtils.dateToLocalDate(m.getStartTime()).equals(day)).collect(Collectors.toList());
    }

    private static List<String> labels(Node node) {
        // Every node matching .label is cast to Label; the texts are returned in lookup order.
        return node.lookupAll(".label").stream().map(n -> ((Label) n).getText()).collect(Collectors.toList());
    }

    private static boolean ok(java.util.concurrent.Callable<Boolean> check) {
        try {
            // Any Exception gives false so until tries again; an Error such as AssertionError is
            // not caught and still ends the wait.
            return check.call();
        } catch (Exception e) {
            return false;
        }
    }
}
