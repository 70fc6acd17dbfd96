/*
 * Carries an event type string together with an optional CourseView and the CalendarFX Entry typed
 * on CourseView. Only the type is set at construction, so getCourseView and getEntry return null
 * until their setters have been called by whoever raises the event.
 */
package com.obrira.koala.event;

import com.calendarfx.model.Entry;
import com.obrira.koala.view.CourseView;

public class CourseViewChangeEvent {
    private String eventType;
    private CourseView courseView;
    private Entry<CourseView> entry;

    public CourseViewChangeEvent(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public CourseView getCourseView() {
        return courseView;
    }

    public void setCourseView(CourseView courseView) {
        this.courseView = courseView;
    }

    public Entry<CourseView> getEntry() {
        return entry;
    }

    public void setEntry(Entry<CourseView> entry) {
        this.entry = entry;
    }
}
