/*
 * Read-only CalendarFX calendar for one classroom, named after its room, holding course schedule
 * entries. addCourseView turns a CourseView's date and its start and end times into an entry
 * interval in the system time zone and attaches the CourseView to the entry.
 */
package com.obrira.koala.controller.school.classroom;

import com.calendarfx.model.Calendar;
import com.calendarfx.model.Entry;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.view.CourseView;

import java.time.ZoneId;
import java.time.ZonedDateTime;

public class ClassroomCalendar extends Calendar {
    private Classroom classroom;
    public ClassroomCalendar(Classroom classroom){
        super(classroom.getRoomName());
        this.classroom = classroom;
        setReadOnly(true);
    }

    public Entry<CourseView> addCourseView(CourseView plan){
        Entry<CourseView> entry = new Entry<CourseView>();
        // The day comes only from the curriculum date and the times only from the start and end
        // values, so a start of 09:00 and an end of 10:30 give an entry from 09:00 to 10:30 on
        // that day.
        ZonedDateTime dt = plan.getCurriculumDate().toInstant().atZone(ZoneId.systemDefault());
        ZonedDateTime szdt = plan.getStartTime().toInstant().atZone(ZoneId.systemDefault());
        ZonedDateTime ezdt = plan.getEndTime().toInstant().atZone(ZoneId.systemDefault());
        entry.setInterval(dt.toLocalDate(), szdt.toLocalTime(), dt.toLocalDate(), ezdt.toLocalTime());
        entry.setTitle(plan.getClassName() + " ");
        //班级排课信息，进行存储
        entry.setUserObject(plan);
        addEntry(entry);
        return entry;
    }

    public Classroom getClassroom() {
        return classroom;
    }

    /**
     * Also renames the calendar so its name keeps matching the room.
     */
    public void setClassroom(Classroom classroom) {
        this.classroom = classroom;
        setName(classroom.getRoomName());
    }

    public int getRoomId(){
        return classroom.getRoomId();
    }
}
