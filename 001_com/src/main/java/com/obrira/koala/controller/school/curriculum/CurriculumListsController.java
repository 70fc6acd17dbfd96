/*
 * Drives the curriculum screen, filling the course calendar and a daily plan table from REST calls
 * run on the shared executor. On initialize it starts four loads. Teachers and classes feed both
 * the calendar's pickers and this screen's combo boxes. Classrooms become one calendar each in a
 * new first source. The plan list for the chosen date fills the table. The calendar's lessons for
 * the shown year are requested once both classrooms and classes have arrived, and again when the
 * shown date crosses into another year; the query button re-runs the plan list with the current
 * class, teacher and date.
 */
package com.obrira.koala.controller.school.curriculum;

import com.calendarfx.model.Calendar;
import com.calendarfx.model.CalendarSource;
import com.calendarfx.view.DayViewBase;
import com.google.common.eventbus.Subscribe;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.EventBusFactory;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.controller.school.classroom.ClassroomCalendar;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.event.ClassroomEvent;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.view.CourseView;

import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;

public class CurriculumListsController implements Initializable {

    @FXML
    private CourseCalendarView calendarView;

    @FXML
    private DatePicker planDate;

    @FXML
    private ComboBox<TeachClass> classCbb;

    @FXML
    private ComboBox<Teacher> teacherCbb;

    @FXML
    private TableView<CourseView> planTable;

    /**
     * Backing list of planTable; loads replace its contents with setAll, so the table keeps this
     * same list.
     */
    private ObservableList<CourseView> courseViews = FXCollections.observableArrayList();

    /** How many of the two lists the calendar waits for (the rooms, the classes) have arrived. */
    private int listsArrived;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Registration lets the event bus deliver events to the @Subscribe methods of this object.
        EventBusFactory.getInstance().getEventBus().register(this);
        planTable.setItems(courseViews);

        // Today is the default plan date, which reloadPlanList reads when initialize calls it.
        planDate.setValue(LocalDate.now());


        // Only year boundaries matter: moving from December into January of the next year reloads
        // that year, while moves inside a year do nothing.
        calendarView.dateProperty().addListener((ChangeListener<LocalDate>) (observable, oldValue, newValue) -> {
            if (oldValue.getYear() != newValue.getYear()) {
                calendarView.reloadCalender(newValue.getYear());
            }
        });
        calendarView.setRequestedTime(LocalTime.now());

        // Hours outside the early/late range are hidden in the day and week views.
        calendarView.getDayPage().getDetailedDayView().getDayView().setEarlyLateHoursStrategy(DayViewBase.EarlyLateHoursStrategy.HIDE);
        calendarView.getWeekPage().getDetailedWeekView().getWeekView().setEarlyLateHoursStrategy(DayViewBase.EarlyLateHoursStrategy.HIDE);

        // Only the classroom and class loads report to listArrived; the teacher and plan list
        // loads do not.
        reloadTeachers();
        reloadClassrooms();
        reloadCourseClass();
        reloadPlanList();
    }

    @Subscribe
    public void addCourseView(ClassroomEvent classroomEvent) {
    }


    private void reloadTeachers() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<Teacher>>() {
            @Override
            protected List<Teacher> call() {
                return RestFactory.getInstance().getHttpService().getTeachersBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<Teacher> teachers) {
                // The same list goes to both boxes, and setTeachers first inserts its all-teachers
                // item at index 0 of it, so teacherCbb gets that item too.
                calendarView.setTeachers(teachers);
                teacherCbb.getItems().setAll(teachers);
            }
        });
    }

    private void reloadClassrooms() {

        ExecutorsUtils.getInstance().execute(new FxTask<List<Classroom>>() {
            @Override
            protected List<Classroom> call() {
                return RestFactory.getInstance().getHttpService().getEnabledClassroomsBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<Classroom> classrooms) {
                // One calendar per enabled classroom, with its style picked from the room's
                // position in the list.
                List<ClassroomCalendar> calendars = new ArrayList<>(classrooms.size());
                for (int i = 0; i < classrooms.size(); i++) {
                    Classroom classroom = classrooms.get(i);
                    ClassroomCalendar calendar = new ClassroomCalendar(classroom);
                    calendar.setStyle(Calendar.Style.getStyle(i));
                    calendars.add(calendar);
                }

                // Assumes the view already has at least one source; an empty list would throw
                // here. The classroom source goes first, where the calendar view files the lessons.
                CalendarSource defaultSource = calendarView.getCalendarSources().get(0);
                defaultSource.setName("默认");
                CalendarSource classroomSource = new CalendarSource("教室列表");
                classroomSource.getCalendars().addAll(calendars);
                calendarView.getCalendarSources().add(0, classroomSource);
                // Counts as one of the two lists the calendar waits for.
                listArrived();
            }
        });
    }

    private void reloadCourseClass() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<TeachClass>>() {
            @Override
            protected List<TeachClass> call() {
                return RestFactory.getInstance().getHttpService().getTeachClassesBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<TeachClass> teachClasses) {
                // As with teachers, setTeachClasses has already put its all-classes item at index
                // 0 of this list, so classCbb shows it too.
                calendarView.setTeachClasses(teachClasses);
                classCbb.getItems().setAll(teachClasses);
                listArrived();
            }
        });
    }

    /**
     * Calendar data is loaded only once the room calendars and the classes are both there,
     * whichever arrives first, for the year currently shown: the lessons are filed in the rooms.
     */
    private void listArrived() {
        // Pre-increment: the first arrival leaves the count at 1, and only the call that brings it
        // to exactly 2 triggers the load.
        if (++listsArrived == 2) {
            calendarView.reloadCalender(calendarView.dateProperty().getValue().getYear());
        }
    }

    private void reloadPlanList() {
        // 0 is sent when no class is selected at the moment this runs; the teacher below follows
        // the same rule.
        int classId = 0;
        TeachClass teachClass = classCbb.getSelectionModel().getSelectedItem();
        if (teachClass != null) {
            classId = teachClass.getClassId();
        }

        int teacherId = 0;
        Teacher teacher = teacherCbb.getSelectionModel().getSelectedItem();
        if (teacher != null) {
            teacherId = teacher.getTeacherId();
        }


        // The picked day at midnight in the system zone becomes a Date for CalendarUtils to format
        // as the query string; an emptied date picker gives null here, and the call throws.
        Instant instant = planDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        String queryDate = CalendarUtils.formatDate(Date.from(instant));

        // Copies are needed because classId and teacherId are reassigned above and so cannot be
        // captured by the anonymous task.
        int finalClassId = classId;
        int finalTeacherId = teacherId;
        ExecutorsUtils.getInstance().execute(new FxTask<List<CourseView>>() {
            @Override
            protected List<CourseView> call() {
                return RestFactory.getInstance().getHttpService().getDayCourseViewsByDate(
                        SchoolLauncher.getInstance().getSchool().getSchoolId(), finalClassId, finalTeacherId, queryDate);
            }

            @Override
            protected void finished(List<CourseView> courseClasses) {
                // Replaces the table rows with the day's courses.
                courseViews.setAll(courseClasses);
            }
        });
    }

    @FXML
    public void handleQueryBtnAction(ActionEvent event) {
        // Reads the selections and the date again at click time.
        reloadPlanList();
    }


    @FXML
    public void handleAddBtnAction(ActionEvent event) {
        AddCurriculumRemarkController.showDialog();
    }
}
