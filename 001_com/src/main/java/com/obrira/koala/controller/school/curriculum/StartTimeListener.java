/*
 * Moves the end time along with the start time for the class picked in a combo box. It rejects a
 * start that would push the end past midnight.
 */
package com.obrira.koala.controller.school.curriculum;

import com.calendarfx.view.TimeField;
import com.obrira.koala.application.controls.NumberTextField;
import com.obrira.koala.view.ClassView;

import java.time.LocalTime;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;

import org.controlsfx.dialog.Dialogs;

class StartTimeListener implements ChangeListener {

    private ComboBox<ClassView> teachClass;
    private NumberTextField classTime;
    private NumberTextField restTime;
    private TimeField endTime;
    private TimeField startTime;
    private int showCount = 0;
    private boolean reverting = false;

    public StartTimeListener(ComboBox<ClassView> teachClass,
                             NumberTextField classTime,
                             NumberTextField restTime,
                             TimeField startTime,
                             TimeField endTime) {
        this.teachClass = teachClass;
        this.classTime = classTime;
        this.restTime = restTime;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public void changed(ObservableValue observable, Object oldValue, Object newValue) {
        ClassView classView = teachClass.getValue();
        // Nothing happens until a class is chosen and an end time exists.
        if (classView != null && null != endTime.getValue()) {
            // Rest text that is null or empty counts as 0, but the class count text must parse.
            // For example, start 23:00 with a 45-minute course, 2 classes and 10 minutes rest
            // gives 100 minutes, which wraps to 00:40.
            LocalTime localTime = ((LocalTime)newValue).plusMinutes(classView.getCourseMinute() * Integer.parseInt(classTime.getText()) + parseMinutes(restTime.getText()));
            // An end earlier than the start means the sum crossed midnight; 00:40 is before 23:00,
            // so the start is put back.
            if (localTime.isBefore((LocalTime)newValue)) {
                // True only during the revert, so a nested call that also wraps returns without a
                // second warning.
                if (reverting) {
                    return;
                }
                // Reverting fires this listener again with the old start, which recomputes the end
                // from it unless that also wraps.
                reverting = true;
                try {
                    startTime.setValue((LocalTime)oldValue);
                } finally {
                    reverting = false;
                }
                // The warning is shown once, after the revert, and the end time is not set from
                // the rejected start.
                Dialogs.create().styleClass("cross-platform").masthead(null)
                        .title("提示").message("结束时间不小于开始时间，重新设置！").showWarning();
                return;

            }
            endTime.setValue(localTime);
        }
    }

    private static int parseMinutes(String text) {
        return text == null || text.isEmpty() ? 0 : Integer.parseInt(text);
    }

}
