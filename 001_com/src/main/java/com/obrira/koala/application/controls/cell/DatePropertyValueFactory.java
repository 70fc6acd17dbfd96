package com.obrira.koala.application.controls.cell;

import com.obrira.core.util.CalendarUtils;

import java.util.Date;

import javafx.beans.NamedArg;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Shows a Date property as text formatted by CalendarUtils.formatDate.
 */
public class DatePropertyValueFactory<S, T> extends PropertyValueFactory{

    public DatePropertyValueFactory(@NamedArg("property") String property) {
        super(property);
    }

    @Override
    public ObservableValue call(TableColumn.CellDataFeatures param) {
        // The property value must be a Date or null. The wrapper's value is then replaced by the
        // formatted string.
        ReadOnlyObjectWrapper value = (ReadOnlyObjectWrapper) super.call(param);
        Date date = (Date) value.getValue();

        String dateStr = CalendarUtils.formatDate(date);
        value.setValue(dateStr);

        return value;
    }
}
