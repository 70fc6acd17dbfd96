/*
 * Shows a teacher's timetable in a CalendarFX view, with one calendar per enabled classroom of the
 * school. During setup it registers on the shared event bus, configures the view, then starts two
 * background loads. The classroom list fills the first calendar source. The teacher's classes are
 * handed to the view, which rebuilds its entries for the displayed year. Classroom events received
 * later add, update or remove calendars in that same source.
 */
package com.obrira.koala.controller.school.curriculum.teacher;

import com.calendarfx.model.Calendar;
import com.calendarfx.model.CalendarSource;
import com.calendarfx.view.DayViewBase;
import com.google.common.eventbus.Subscribe;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.EventBusFactory;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.controller.school.classroom.ClassroomCalendar;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.event.ClassroomEvent;

import java.net.URL;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;

public class TeacherCurriculumsController implements Initializable {

    @FXML
    private TeacherCourseCalendarView calendarView;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Without this registration the event bus could not deliver ClassroomEvent to
        // onCreateClassroomEvent, and the classroom calendars would change only on a full reload.
        EventBusFactory.getInstance().getEventBus().register(this);

        calendarView.setEndTime(LocalTime.of(22, 0));
        // Entries are rebuilt per year. Moving the date within one year therefore needs no reload,
        // but paging from the last week of one year into the next does.
        calendarView.dateProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue.getYear() != newValue.getYear()) {
                // the year changed: reload the calendar for the new year
                calendarView.reloadCalender(newValue.getYear());
            }
        });
        // Scrolls the view to the current time of day.
        calendarView.setRequestedTime(LocalTime.now());

        // The day view and the week view both hide the hours outside the configured time range
        // instead of showing them.
        calendarView.getDayPage().getDetailedDayView().getDayView().setEarlyLateHoursStrategy(DayViewBase.EarlyLateHoursStrategy.HIDE);
        calendarView.getWeekPage().getDetailedWeekView().getWeekView().setEarlyLateHoursStrategy(DayViewBase.EarlyLateHoursStrategy.HIDE);

        // Both methods start executor tasks and return at once. The view is filled only when each
        // task reaches finished.
        reloadClassrooms();
        reloadTeachClass();

    }

    /**
     * Every calendar in source 0 is cast to ClassroomCalendar, so that source must hold only
     * ClassroomCalendar instances. Calendars are matched to the event's classroom by room id.
     */
    @Subscribe
    public void onCreateClassroomEvent(ClassroomEvent event) {
        Classroom classroom = event.getClassroom();
        ObservableList<Calendar> calendars = calendarView.getCalendarSources().get(0).getCalendars();
        switch (event.getCurd()) {
            case CREATE: {
                ClassroomCalendar calendar = new ClassroomCalendar(classroom);
                // A new room gets a random style index from 0 to 5, so it may share a colour with
                // an existing room. A reload instead assigns styles by list position.
                calendar.setStyle(Calendar.Style.getStyle(new Random().nextInt(6)));
                calendars.add(calendar);
                break;
            }
            case UPDATE: {
                // Only the first calendar with the same room id gets the new classroom. If no
                // calendar matches, the update is ignored.
                Optional<Calendar> optional = calendars.stream().filter(cac -> {
                    ClassroomCalendar calen = (ClassroomCalendar) cac;
                    return calen.getRoomId() == classroom.getRoomId();
                }).findFirst();
                if (optional.isPresent()) {
                    ClassroomCalendar calen = (ClassroomCalendar) optional.get();
                    calen.setClassroom(classroom);
                }
                break;
            }
            case DELETE: {
                // Every calendar with a matching room id is removed, including any duplicates.
                calendars.removeIf(cac -> {
                    ClassroomCalendar calen = (ClassroomCalendar) cac;
                    return calen.getRoomId() == classroom.getRoomId();
                });
                break;
            }
        }

    }


    private void reloadClassrooms() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<Classroom>>() {
            @Override
            protected List<Classroom> call() {
                return httpService.getEnabledClassroomsBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<Classroom> classrooms) {
                // Each classroom's list index becomes its style index, so the first room gets
                // style 0, the second gets style 1, and so on.
                List<ClassroomCalendar> calendars = new ArrayList<>(classrooms.size());

                for (int i = 0; i < classrooms.size(); i++) {
                    Classroom classroom = classrooms.get(i);
                    ClassroomCalendar calendar = new ClassroomCalendar(classroom);
                    calendar.setStyle(Calendar.Style.getStyle(i));
                    calendars.add(calendar);
                }
                CalendarSource calendarSource = calendarView.getCalendarSources().get(0);
                calendarSource.setName("教室列表");
                // setAll replaces the whole list, so a reload does not stack on top of calendars
                // added by earlier loads or events.
                calendarSource.getCalendars().setAll(calendars);

            }
        });
    }


    private void reloadTeachClass() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<TeachClass>>() {
            @Override
            protected List<TeachClass> call() {
                return httpService.getTeachClassesByTeacherId(SchoolLauncher.getInstance().getTeacher().getTeacherId());
            }

            @Override
            protected void finished(List<TeachClass> teachClasses) {
                // The teach classes must be set before reloadCalender, which builds entries for
                // the year of the currently shown date.
                calendarView.setTeachClasses(teachClasses);
                calendarView.reloadCalender(calendarView.dateProperty().getValue().getYear());
            }
        });
    }

    @FXML
    public void handleQueryBtnAction(ActionEvent actionEvent) {

    }
}
