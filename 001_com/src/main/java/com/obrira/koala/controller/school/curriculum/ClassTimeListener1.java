/*
 * Recomputes a lesson's end time when a watched value changes, using a class fixed at
 * construction: end = start + course minutes × new value + rest minutes.
 */
package com.obrira.koala.controller.school.curriculum;

import com.calendarfx.view.TimeField;
import com.obrira.koala.application.controls.NumberTextField;
import com.obrira.koala.view.ClassView;

import java.time.LocalTime;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

class ClassTimeListener1 implements ChangeListener {
    private NumberTextField classTime;
    /**
     * Fixed when the listener is built, so a different class chosen later is not seen.
     */
    private ClassView classView;
    private TimeField startTime;
    private NumberTextField restTime;
    private TimeField endTime;

    public ClassTimeListener1() {

    }
    public ClassTimeListener1(NumberTextField classTime, ClassView classView, TimeField startTime, TimeField endTime, NumberTextField restTime) {
        this.classTime = classTime;
        this.classView = classView;
        this.startTime = startTime;
        this.endTime = endTime;
        this.restTime = restTime;
    }
    @Override
    public void changed(ObservableValue observable, Object oldValue, Object newValue) {
        // parseInt needs the new value's text to be a whole number.
        String value = newValue.toString();
        // With an empty rest time the end time is left unchanged.
        if (classView != null && !restTime.getText().isEmpty()) {
            // With 40 course minutes, a value of 3 and 15 rest minutes, start 14:00 gives end
            // 16:15.
            LocalTime localTime = startTime.getValue().plusMinutes((classView.getCourseMinute() * Integer.parseInt(value) + Integer.parseInt(restTime.getText())));
            endTime.setValue(localTime);
        }
    }
}
