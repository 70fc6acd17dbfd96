package com.obrira.koala.application.controls.cell;

import com.obrira.core.util.CalendarUtils;

import java.util.Date;

import javafx.beans.NamedArg;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Shows a Date property as text formatted by CalendarUtils.formatTimeNoSecond.
 */
public class TimeNoSecondPropertyValueFactory<S, T> extends PropertyValueFactory{

    public TimeNoSecondPropertyValueFactory(@NamedArg("property") String property) {
        super(property);
    }

    @Override
    public ObservableValue call(TableColumn.CellDataFeatures param) {
        // The property value must be a Date or null. It is copied into a new wrapper, whose value
        // is then replaced by the formatted string.
        ObservableValue observableValue = super.call(param);
        ReadOnlyObjectWrapper value = new ReadOnlyObjectWrapper(observableValue == null ? null : observableValue.getValue());
        Date date = (Date) value.getValue();

        String dateStr = CalendarUtils.formatTimeNoSecond(date);
        value.setValue(dateStr);

        return value;
    }
}
