/*
 * Teacher home dashboard that loads several views when its FXML is loaded. One background task
 * fetches the teacher's index data and three tuition rankings, then fills the tables, totals,
 * income labels and progress bars. A second task groups the teacher's course views of the current
 * month by room into calendars for the month view. A daemon timer held in a static field refreshes
 * the revenue ranking every thirty minutes. Any earlier timer is cancelled first, so only one runs
 * at a time. Timer refreshes go through the service field, which the first task replaces with its
 * own httpService.
 */
package com.obrira.koala.controller.school.dashboard;

import com.calendarfx.model.CalendarSource;
import com.calendarfx.view.MonthView;
import com.obrira.core.util.CalendarUtils;
import com.obrira.core.util.NumberFormatUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.EventBusFactory;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.controller.school.classroom.ClassroomCalendar;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.entity.User;
import com.obrira.koala.quickPath.QuickPath;
import com.obrira.koala.rest.HttpService;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.view.CourseView;
import com.obrira.koala.vo.TeacherConsumedCourse;
import com.obrira.koala.vo.TeacherCurriculumCourse;
import com.obrira.koala.vo.TeacherIndexData;
import com.obrira.koala.vo.TodayCurriculum;
import com.obrira.koala.vo.TuitionVo;

import java.net.URL;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableView;

public class TeacherDashboardController implements Initializable {

    @FXML
    private Label weekIncome;
    @FXML
    private Label monthIncome;
    @FXML
    private Label curriculumCourseNum;
    @FXML
    private Label consumedCourseNum;
    @FXML
    private TableView<TodayCurriculum> todayTable;
    @FXML
    private TableView<TeacherCurriculumCourse> curriculumTable;
    @FXML
    private TableView<TeacherConsumedCourse> consumedTable;
    @FXML
    private MonthView monthView;

    @FXML
    private Label thisWeekIncome;
    @FXML
    private Label thisWeekProgressLabel;
    @FXML
    private Label thisMonthIncome;
    @FXML
    private Label thisMonthProgressLabel;
    @FXML
    private ProgressBar thisWeekProgress;
    @FXML
    private ProgressBar thisMonthProgress;

    @FXML
    private TableView<TuitionVo> revenueReportTable;
    @FXML
    private TableView<TuitionVo> ysReportTable;
    @FXML
    private TableView<TuitionVo> ksReportTable;

    @FXML
    private Label labelTitle1;
    @FXML
    private Label labelTitle2;

    /**
     * Not assigned anywhere in this controller.
     */
    private User user;
    /**
     * Used only by the timer refresh; finished in the first load sets it to that task's
     * httpService.
     */
    private HttpService service = RestFactory.getInstance().getHttpService();
    /**
     * Stays null if SchoolLauncher has no teacher; it is still passed as is to both server calls.
     */
    private Integer teacherId;
    /**
     * Static so that a new dashboard instance can cancel the timer of the previous one instead of
     * piling up refreshes.
     */
    private static Timer refreshTimer;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Registers this controller with the shared event bus so that subscriber methods in it can
        // receive posted events.
        EventBusFactory.getInstance().getEventBus().register(this);

        int month = CalendarUtils.getMonth(new Date());

        // The ranking titles name the previous month, wrapping at the year start: if getMonth
        // returns 1 the titles show 12, and if it returns 5 they show 4.
        month = month == 1 ? 12 : month - 1;

        labelTitle1.setText(month + "月份营收龙虎榜");
        labelTitle2.setText(month + "月份课收龙虎榜");

        monthView.setEntryContextMenuCallback(null);
        monthView.setEntryContextMenuCallback(null);

        LocalDate localDate = LocalDate.now();
        Teacher teacher = SchoolLauncher.getInstance().getTeacher();
        // Without a teacher, teacherId is left null.
        if (null != teacher) {
            this.teacherId = teacher.getTeacherId();
        }

        String now = localDate.format(CalendarUtils.DATE_FORMATTER);

        ExecutorsUtils.getInstance().execute(new FxTask<TeacherIndexData>() {
            private List<TuitionVo> revenueList;
            private List<TuitionVo> ysList;
            private List<TuitionVo> ksList;

            @Override
            protected TeacherIndexData call() {
                // All four requests run one after another on the task's thread. The three rankings
                // are kept in fields of the task, because call can return only the index data, and
                // finished reads them back.
                TeacherIndexData data = httpService.getTeacherIndexData(teacherId, SchoolLauncher.getInstance().getSchool().getSchoolId());
                int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
                // The revenue ranking asks for 8 entries and the ys/ks rankings for 5 each; the
                // timer refresh asks for the same 8.
                revenueList = httpService.findTeacherTuitionList(8, schoolId);
                ysList = httpService.findTeacherTuitionListByDate(5, schoolId, CalendarUtils.getCurrentDateTime(), "ys");
                ksList = httpService.findTeacherTuitionListByDate(5, schoolId, CalendarUtils.getCurrentDateTime(), "ks");
                return data;
            }

            @Override
            protected void finished(TeacherIndexData data) {
                todayTable.getItems().setAll(data.getTodayCourses());
                // The displayed total is the sum of the courseHour values of all listed courses;
                // for rows with 2, 1 and 3 hours it shows 6.
                curriculumCourseNum.setText(data.getCurriculumCourses().stream().mapToInt(TeacherCurriculumCourse::getCourseHour).sum() + "");
                curriculumTable.getItems().setAll(data.getCurriculumCourses());
                consumedTable.getItems().setAll(data.getConsumedCourses());
                // From here on, loadRevenueReportTable uses this task's service for its refreshes.
                service = httpService;
                revenueReportTable.getItems().setAll(revenueList);

                ysReportTable.getItems().setAll(ysList);
                ksReportTable.getItems().setAll(ksList);

                consumedCourseNum.setText(data.getConsumedCourses().stream().mapToInt(TeacherConsumedCourse::getCourseHour).sum() + "");
                thisWeekIncome.setText("本周预估课收 ￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(data.getWeekCourseIncome()));
                thisWeekProgressLabel.setText("本周 " + data.getWeekConsumeCourseAmount() + "/" + data.getWeekCourseAmount());
                thisMonthIncome.setText("本月预估课收 ￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(data.getMonthCourseIncome()));
                thisMonthProgressLabel.setText("本月 " + data.getMonthConsumeCourseAmount() + "/" + data.getMonthCourseAmount());

                // Progress is consumed / scheduled; 3 of 12 week hours gives 0.25. With a
                // scheduled count of 0 the bar is set to 0, which keeps a float 0/0 (NaN) off the
                // bar.
                int weekCourseAmount = data.getWeekCourseAmount();
                if (weekCourseAmount != 0) {
                    thisWeekProgress.setProgress(data.getWeekConsumeCourseAmount() * 1.0f / weekCourseAmount);
                } else {
                    thisWeekProgress.setProgress(0);
                }

                int monthCourseAmount = data.getMonthCourseAmount();
                if (monthCourseAmount != 0) {
                    thisMonthProgress.setProgress(data.getMonthConsumeCourseAmount() * 1.0f / monthCourseAmount);
                } else {
                    thisMonthProgress.setProgress(0);
                }
            }
        });


        this.loadCourseViews();

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        // true makes it a daemon timer, so it does not keep the JVM alive after the application
        // exits.
        refreshTimer = new Timer(true);
        Timer timer = refreshTimer;
        // The first run also waits the full period: 1000 * 60 * 30 = 1,800,000 ms, so the first
        // refresh comes 30 minutes after the dashboard opens.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                loadRevenueReportTable();
            }
        }, 1000 * 60 * 30, 1000 * 60 * 30);  //每个半小时加载
    }

    private void loadRevenueReportTable() {
        // Runs from the timer thread: the request goes to a task and the table is filled on the UI
        // thread.
        ExecutorsUtils.getInstance().execute(new FxTask<List<TuitionVo>>() {
            @Override
            protected List<TuitionVo> call() {
                // Only the revenue ranking is refreshed; the index data, the ys/ks tables and the
                // calendar keep their first values.
                return service.findTeacherTuitionList(8, SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<TuitionVo> list) {
                revenueReportTable.getItems().setAll(list);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void loadCourseViews() {
        // Captures the current date once; Calendar.MONTH is zero-based, so in May the month sent
        // is 4.
        Calendar calendar = Calendar.getInstance();
        ExecutorsUtils.getInstance().execute(new FxTask<List<CourseView>>() {
            @Override
            protected List<CourseView> call() {
                return httpService.getCourseViewsRangeDateByTeacherId(teacherId, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
            }

            @Override
            protected void finished(List<CourseView> courseViews) {
                // Works on the first calendar source of the month view, which the view is expected
                // to already have.
                CalendarSource calendarSource = monthView.getCalendarSources().get(0);
                List<com.calendarfx.model.Calendar> calendars = calendarSource.getCalendars();

                // One calendar is built per room; its name is the room id as text, since no room
                // name comes with the course views.
                Map<Integer, List<CourseView>> courseViewsByRoom = courseViews.stream().collect(Collectors.groupingBy(CourseView::getRoomId));
                for (Integer roomId : courseViewsByRoom.keySet()) {
                    List<CourseView> roomCourseViews = courseViewsByRoom.get(roomId);
                    Classroom classroom = new Classroom(roomId);
                    classroom.setRoomName(roomId + "");
                    ClassroomCalendar classroomCalendar = new ClassroomCalendar(classroom);
                    // The style index is the number of calendars before this one is added, so each
                    // room gets the next style in turn.
                    classroomCalendar.setStyle(com.calendarfx.model.Calendar.Style.getStyle(calendars.size()));
                    for (CourseView plan : roomCourseViews) {
                        classroomCalendar.addCourseView(plan);
                    }
                    calendars.add(classroomCalendar);
                }
                // Moves the view to the current month so the new entries are visible.
                // Setting the source again makes the month view pick up its new calendars.
                monthView.getCalendarSources().set(0, calendarSource);
                monthView.setDate(LocalDate.now());
            }
        });
    }

    @FXML
    public void handleFuheAction(ActionEvent event) {
        QuickPath.getInstance().executeQuick("课时待审核");
    }

}
