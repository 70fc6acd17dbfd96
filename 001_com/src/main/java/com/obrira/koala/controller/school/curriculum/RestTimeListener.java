/*
 * Recomputes a lesson's end time when the rest-time value changes, using the class currently
 * picked in a combo box: end = start + course minutes × class count + rest minutes.
 */
package com.obrira.koala.controller.school.curriculum;

import com.calendarfx.view.TimeField;
import com.obrira.koala.application.controls.NumberTextField;
import com.obrira.koala.view.ClassView;

import java.time.LocalTime;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;

class RestTimeListener implements ChangeListener {

    private ComboBox<ClassView> teachClass;
    private TimeField startTime;
    private NumberTextField classTime;
    private TimeField endTime;

    public RestTimeListener() {
    }

    public RestTimeListener(ComboBox<ClassView> teachClass, TimeField startTime, TimeField endTime, NumberTextField classTime) {
        this.teachClass = teachClass;
        this.startTime = startTime;
        this.endTime = endTime;
        this.classTime = classTime;
    }

    @Override
    public void changed(ObservableValue observable, Object oldValue, Object newValue) {
        // An empty or zero rest value counts as 1 minute. For example, start 08:00 with a
        // 40-minute course, 3 classes and rest 0 gives 120 + 1 = 121 minutes, so 10:01.
        String value = newValue.toString();
        if (value.equals("") || value.equals("0")) {
            value = "1";
        }
        ClassView classView = teachClass.getValue();
        // With no class selected or an empty class count, the end time is left untouched.
        if (classView != null && !classTime.getText().isEmpty()) {
            LocalTime localTime = startTime.getValue().plusMinutes(classView.getCourseMinute() * Integer.parseInt(classTime.getText()) + Integer.parseInt(value));
            endTime.setValue(localTime);
        }
    }
}
