/*
 * Extends the date picker popup with hour, minute and second spinners for a picker that also holds
 * a time value. The popup content is built once from the standard date picker content, and a
 * centered row of three spinners is appended to it. Each spinner's listener writes its own field
 * back into the picker's time value.
 */
package com.obrira.koala.application.skin;

import com.obrira.koala.application.controls.CustomDateTimePicker;
import com.obrira.koala.application.controls.IntegerSpinner;
import com.sun.javafx.scene.control.DatePickerContent;
import javafx.scene.control.skin.DatePickerSkin;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class CustomDateTimePickerSkin extends DatePickerSkin {
    private CustomDateTimePicker customDateTimePicker;
    private DatePickerContent ret;

    public CustomDateTimePickerSkin(CustomDateTimePicker customDateTimePicker) {
        super(customDateTimePicker);

        this.customDateTimePicker = customDateTimePicker;
    }

    @Override
    public Node getPopupContent() {
        // Built only on the first call and then cached, so the spinner row and its listeners are
        // added once however often the popup opens.
        if (ret == null) {
            ret = (DatePickerContent) super.getPopupContent();
            IntegerSpinner h = new IntegerSpinner();
            // The picker must already hold a time value here, as its hour is read without a null
            // check; hours range 0 to 23, and minutes and seconds 0 to 59.
            h.set(0, 23, customDateTimePicker.getTimeValue().getHour());
            h.setMaxWidth(55);

            IntegerSpinner m = new IntegerSpinner();
            m.set(0, 59, customDateTimePicker.getTimeValue().getMinute());
            m.setMaxWidth(55);

            IntegerSpinner s = new IntegerSpinner();
            s.set(0, 59, customDateTimePicker.getTimeValue().getSecond());
            s.setMaxWidth(55);

            Label hoursValue = new Label("Hours: "+(customDateTimePicker.getTimeValue() != null ? customDateTimePicker.getTimeValue().getHour() : "")+" ");
            Label minutesValue = new Label("Minutes: "+(customDateTimePicker.getTimeValue() != null ? customDateTimePicker.getTimeValue().getMinute() : "")+" ");
            Label secondsValue = new Label("Seconds: "+(customDateTimePicker.getTimeValue() != null ? customDateTimePicker.getTimeValue().getSecond() : "")+" ");

            HBox hBox = new HBox();
            hBox.setAlignment(Pos.CENTER);
            hBox.setMaxWidth(400);
            hBox.getChildren().addAll(new Node[]{h,new Label(" : "),m,new Label(" : "),s});
            ret.getChildren().addAll(new Node[]{hBox});

            h.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
                // Each listener replaces only its own field on the current time, so changing the
                // hour from 9 to 14 keeps the minute and second as they were.
                customDateTimePicker.setTimeValue(customDateTimePicker.getTimeValue().withHour((Integer) newValue));
                // %02d pads to two digits, so hour 7 shows as "Hours: 07 ".
                hoursValue.setText("Hours: " + String.format("%02d", customDateTimePicker.getTimeValue().getHour())+" ");
            });
            m.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
                customDateTimePicker.setTimeValue(customDateTimePicker.getTimeValue().withMinute((Integer) newValue));
                minutesValue.setText("Minutes: " + String.format("%02d", customDateTimePicker.getTimeValue().getMinute())+" ");
            });
            s.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
                customDateTimePicker.setTimeValue(customDateTimePicker.getTimeValue().withSecond((Integer) newValue));
                secondsValue.setText("Seconds: " + String.format("%02d", customDateTimePicker.getTimeValue().getSecond())+" ");
            });
        }
        return ret;
    }
}
