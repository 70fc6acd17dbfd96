/*
 * Does the same end-time update as RestTimeListener, but for a class fixed at construction instead
 * of one read from a combo box on each change.
 */
package com.obrira.koala.controller.school.curriculum;

import com.calendarfx.view.TimeField;
import com.obrira.koala.application.controls.NumberTextField;
import com.obrira.koala.view.ClassView;

import java.time.LocalTime;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

class RestTimeListener1 implements ChangeListener {

    private ClassView classView;
    private TimeField startTime;
    private NumberTextField classTime;
    private TimeField endTime;

    public RestTimeListener1() {
    }

    public RestTimeListener1(ClassView classView, TimeField startTime, TimeField endTime, NumberTextField classTime) {
        this.classView = classView;
        this.startTime = startTime;
        this.endTime = endTime;
        this.classTime = classTime;
    }

    @Override
    public void changed(ObservableValue observable, Object oldValue, Object newValue) {
        String value = newValue.toString();
        // Empty or "0" rest becomes 1 minute. The start time must already be set, because
        // plusMinutes is called on it.
        if (value.equals("") || value.equals("0")) {
            value = "1";
        }
        // If built without a class or with an empty class count, the end time is left untouched.
        if (classView != null && !classTime.getText().isEmpty()) {
            // For example, a 30-minute course, 2 classes and 5 minutes rest move 09:00 to 10:05.
            LocalTime localTime = startTime.getValue().plusMinutes(classView.getCourseMinute() * Integer.parseInt(classTime.getText()) + Integer.parseInt(value));
            endTime.setValue(localTime);
        }
    }
}
