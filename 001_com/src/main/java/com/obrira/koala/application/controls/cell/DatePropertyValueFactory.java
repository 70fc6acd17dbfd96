/*
 * Reads a column's property the usual PropertyValueFactory way. It then swaps the value for text
 * formatted with this column's pattern, in a fresh read-only wrapper.
 */
package com.obrira.koala.application.controls.cell;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.beans.NamedArg;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Shows a Date property as text in the given pattern (yyyy-MM-dd unless set), as
 * TimeNoSecondPropertyValueFactory shows its time.
 */
public class DatePropertyValueFactory<S, T> extends PropertyValueFactory {

    private final String pattern;

    /**
     * NamedArg lets FXML set property and pattern as attributes, so each column can choose its own
     * pattern.
     */
    public DatePropertyValueFactory(@NamedArg("property") String property,
            @NamedArg(value = "pattern", defaultValue = "yyyy-MM-dd") String pattern) {
        super(property);
        this.pattern = pattern;
    }

    @Override
    public ObservableValue call(TableColumn.CellDataFeatures param) {
        // When this is null, the cell shows an empty string.
        ObservableValue observableValue = super.call(param);
        ReadOnlyObjectWrapper value = new ReadOnlyObjectWrapper(observableValue == null ? null : observableValue.getValue());
        // The property must hold a java.util.Date or null. Any other type throws
        // ClassCastException.
        Date date = (Date) value.getValue();
        // The wrapper is not bound to the row's property, so a later change of the date does not
        // refresh the cell.
        value.setValue(date == null ? "" : new SimpleDateFormat(pattern).format(date));
        return value;
    }
}
