package com.obrira.koala.application.controls.cell;

import com.obrira.core.util.CalendarUtils;

import java.util.Date;

import javafx.beans.NamedArg;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Shows a Date property as text formatted by CalendarUtils.formatDate (yyyy-MM-dd), as
 * TimeNoSecondPropertyValueFactory shows its time.
 */
public class DatePropertyValueFactory<S, T> extends PropertyValueFactory {

    public DatePropertyValueFactory(@NamedArg("property") String property) {
        super(property);
    }

    @Override
    public ObservableValue call(TableColumn.CellDataFeatures param) {
        ReadOnlyObjectWrapper value = (ReadOnlyObjectWrapper) super.call(param);
        value.setValue(CalendarUtils.formatDate((Date) value.getValue()));
        return value;
    }
}
