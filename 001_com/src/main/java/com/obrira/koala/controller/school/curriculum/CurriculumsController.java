/*
 * Drives the course calendar screen: it sets up the CourseCalendarView injected from FXML,
 * subscribes to classroom events on the shared event bus, and loads the current school's teachers,
 * enabled classrooms and teaching classes through the executor. Each load fetches in FxTask.call
 * and applies its result in finished. Classrooms become one ClassroomCalendar each in the view's
 * first calendar source. Classroom create, update and delete events then edit that same calendar
 * list in place, so that source is expected to hold only ClassroomCalendar instances.
 */
package com.obrira.koala.controller.school.curriculum;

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
import com.obrira.koala.entity.Teacher;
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

/**
 * @description:
 *         课程表
 */
public class CurriculumsController implements Initializable {

    @FXML
    private CourseCalendarView calendarView;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The visible day ends at 22:00; with the HIDE strategy set below, hours after it are not
        // drawn in the day and week views.
        calendarView.setEndTime(LocalTime.of(22, 0));
        //注册消息
        EventBusFactory.getInstance().getEventBus().register(this);
        calendarView.dateProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue.getYear() != newValue.getYear()) {
            }
        });
        // Asks the view to bring the current time of day into sight when it is first shown.
        calendarView.setRequestedTime(LocalTime.now());
        calendarView.getDayPage().getDetailedDayView().getDayView().setEarlyLateHoursStrategy(DayViewBase.EarlyLateHoursStrategy.HIDE);
        calendarView.getWeekPage().getDetailedWeekView().getWeekView().setEarlyLateHoursStrategy(DayViewBase.EarlyLateHoursStrategy.HIDE);

        // The three loads are independent of each other; each one updates its own part of the view
        // when its result arrives.
        reloadTeachers();
        reloadClassrooms();
        reloadTeachClass();
    }

    /**
     * Keeps the first calendar source in step with classroom changes made elsewhere. Rooms are
     * matched by room id. An UPDATE with no matching calendar changes nothing, and a DELETE
     * removes every calendar carrying that id.
     */
    @Subscribe
    public void onCreateClassroomEvent(ClassroomEvent event) {
        Classroom classroom = event.getClassroom();
        // The casts to ClassroomCalendar in the branches below throw ClassCastException if any
        // other Calendar type sits in this source.
        ObservableList<Calendar> calendars = calendarView.getCalendarSources().get(0).getCalendars();
        switch (event.getCurd()) {
            case CREATE:
                ClassroomCalendar calendar = new ClassroomCalendar(classroom);
                // nextInt(6) picks a style index from 0 to 5, so a new room can share a style with
                // a room loaded earlier.
                calendar.setStyle(Calendar.Style.getStyle(new Random().nextInt(6)));
                calendars.add(calendar);
                break;
            case UPDATE:
                Optional<Calendar> optional = calendars.stream().filter(it -> {
                    ClassroomCalendar classroomCalendar = (ClassroomCalendar) it;
                    return classroomCalendar.getRoomId() == classroom.getRoomId();
                }).findFirst();
                if (optional.isPresent()) {
                    ClassroomCalendar roomCalendar = (ClassroomCalendar) optional.get();
                    // The calendar object stays in the list, keeping its style and entries; only
                    // the classroom it wraps is replaced.
                    roomCalendar.setClassroom(classroom);
                }
                break;
            case DELETE:
                calendars.removeIf(it -> {
                    ClassroomCalendar classroomCalendar = (ClassroomCalendar) it;
                    return classroomCalendar.getRoomId() == classroom.getRoomId();
                });
                break;
            default:
                break;
        }
    }

    private void reloadTeachers() {
        // Fetches the current school's teachers in call and passes them to the view in finished.
        ExecutorsUtils.getInstance().execute(new FxTask<List<Teacher>>() {

            @Override
            protected List<Teacher> call() {
                return httpService.getTeachersBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<Teacher> teachers) {
                calendarView.setTeachers(teachers);
            }
        });

    }

    private void reloadClassrooms() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<Classroom>>() {

            @Override
            protected List<Classroom> call() {
                return httpService.getEnabledClassroomsBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<Classroom> classrooms) {
                // The style index follows list position, so room 0 gets style 0, room 1 style 1,
                // and so on. setAll then replaces every calendar in the first source, including
                // any added earlier by CREATE events.
                List<ClassroomCalendar> calendars = new ArrayList<>(classrooms.size());
                for (int i = 0; i < classrooms.size(); i++) {
                    Classroom classroom = classrooms.get(i);
                    ClassroomCalendar calendar = new ClassroomCalendar(classroom);
                    calendar.setStyle(Calendar.Style.getStyle(i));
                    calendars.add(calendar);
                }
                CalendarSource calendarSource = calendarView.getCalendarSources().get(0);
                calendarSource.setName("教室列表");
                calendarSource.getCalendars().setAll(calendars);
            }
        });
    }

    private void reloadTeachClass() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<TeachClass>>() {

            @Override
            protected List<TeachClass> call() {
                return httpService.getTeachClassesBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<TeachClass> teachClasses) {
                // Teaching classes must be set before reloadCalender, which receives only the year
                // of the date currently shown, not the full date.
                calendarView.setTeachClasses(teachClasses);
                calendarView.reloadCalender(calendarView.dateProperty().getValue().getYear());
            }
        });
    }

    @FXML
    public void handleQueryBtnAction(ActionEvent event) {

    }

    @FXML
    public void handleAddBtnAction(ActionEvent event) {
        AddCurriculumRemarkController.showDialog();
    }

}
