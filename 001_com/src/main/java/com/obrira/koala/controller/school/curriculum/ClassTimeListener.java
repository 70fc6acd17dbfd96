/*
 * Recomputes a lesson's end time whenever a watched value changes. The new value is taken as a
 * count of course units, so end = start + the selected class's course minutes × count + rest
 * minutes.
 */
package com.obrira.koala.controller.school.curriculum;

import com.calendarfx.view.TimeField;
import com.obrira.koala.application.controls.NumberTextField;
import com.obrira.koala.view.ClassView;

import java.time.LocalTime;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;

class ClassTimeListener implements ChangeListener {
    private NumberTextField classTime;
    private ComboBox<ClassView> teachClass;
    private TimeField startTime;
    private NumberTextField restTime;
    private TimeField endTime;

    public ClassTimeListener() {

    }
    /**
     * All five controls are kept by reference, so each call to changed reads their current
     * contents.
     */
    public ClassTimeListener(NumberTextField classTime, ComboBox<ClassView> teachClass, TimeField startTime, TimeField endTime, NumberTextField restTime) {
        this.classTime = classTime;
        this.teachClass = teachClass;
        this.startTime = startTime;
        this.endTime = endTime;
        this.restTime = restTime;
    }
    @Override
    public void changed(ObservableValue observable, Object oldValue, Object newValue) {
        // The new value is read through toString, so its text must be a whole number for parseInt.
        String value = newValue.toString();
        ClassView classView = teachClass.getValue();
        // With no class chosen or an empty rest time the end time is left unchanged.
        if (classView != null && !restTime.getText().isEmpty()) {
            // With 45 course minutes, a value of 2 and 10 rest minutes, start 08:00 gives end
            // 09:40; LocalTime wraps past midnight, so start 23:00 gives 00:40.
            LocalTime localTime = startTime.getValue().plusMinutes((classView.getCourseMinute() * Integer.parseInt(value) + Integer.parseInt(restTime.getText())));
            endTime.setValue(localTime);
        }
    }
}
