/*
 * Produces table cell text for numeric properties, formatted with two decimals and grouping
 * separators. A property name without a dot goes through the standard PropertyValueFactory lookup.
 * A dotted name is split and walked one segment at a time from the row object, each segment read
 * by reflection on the previous result. Whatever the path yields is then formatted, and a missing
 * value, a null along the path or a lookup failure all show as zero. The cell value handed back is
 * always a String, never the number itself.
 */
package com.obrira.koala.application.controls.cell;

import com.sun.javafx.property.PropertyReference;
import com.sun.javafx.scene.control.Logging;

import java.text.DecimalFormat;

import javafx.beans.NamedArg;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

import com.sun.javafx.logging.PlatformLogger;

public class NumberFormatPropertyValueFactory<S, T> extends PropertyValueFactory<Object, Object> {

    /**
     * For example 1234567.5 formats as "1,234,567.50", and 0 as "0.00".
     */
    DecimalFormat df = new DecimalFormat("###,###,##0.00");

    private PropertyReference<T> propertyRef;

    private Class<?> columnClass;

    private String previousProperty;

    public NumberFormatPropertyValueFactory(@NamedArg("property") String property) {
        super(property);
    }

    @Override
    public ObservableValue<Object> call(TableColumn.CellDataFeatures<Object, Object> param) {
        ReadOnlyObjectWrapper value = new ReadOnlyObjectWrapper();
        if (getProperty().contains(".")) {
            ObservableValue<T> observableValue = getCellDataReflectively(param.getValue());
            value.setValue(observableValue == null ? null : observableValue.getValue());
        } else {
            ObservableValue<Object> observableValue = super.call(param);
            value.setValue(observableValue == null ? null : observableValue.getValue());
        }
        // The zero text is prepared first so that any null result ends as "0.00"; a non-null value
        // must be a Number or the format call throws.
        String numberValue = df.format(0);
        if (value != null && value.getValue() != null) {
            numberValue = df.format(value.getValue());
        } else {
            value = new ReadOnlyObjectWrapper();
        }

        value.setValue(numberValue);
        return value;
    }

    /*******************************************************************************
     *                                                                             *
     * Private Implementation                                                      *
     *                                                                             *
     ******************************************************************************/

    /**
     * Resolves the dotted property path against the given row object and
     * wraps the resulting value.
     */
    private ObservableValue<T> getCellDataReflectively(Object rowData) {

        if (getProperty() == null || getProperty().isEmpty() || rowData == null) {
            return null;
        }

        try {

            // The row class and property are recorded again only when either differs from the
            // previous call.
            if (columnClass == null || previousProperty == null || !columnClass.equals(rowData.getClass()) || !previousProperty.equals(getProperty())) {
                columnClass = rowData.getClass();
                previousProperty = getProperty();
            }

            String[] properties = previousProperty.split("\\.");
            // A path such as "customer.balance" is split into two names, and resolution starts at
            // index 0 on the row itself.
            ReadOnlyObjectWrapper onlyObjectWrapper = getCallData(properties, 0, rowData);

            if (onlyObjectWrapper == null) {
                onlyObjectWrapper = new ReadOnlyObjectWrapper();
            }

            return onlyObjectWrapper;
        } catch (IllegalStateException e) {

            // A lookup that throws IllegalStateException returns null here, which call then shows
            // as zero.
            final PlatformLogger logger = Logging.getControlsLogger();
            if (logger.isLoggable(PlatformLogger.Level.WARNING)) {
                logger.finest("Can not retrieve property '" + getProperty() + "' in PropertyValueFactory: " + this + " with provided class type: " + rowData.getClass(), e);
            }
            return null;
        }
    }

    /**
     * Each step reads one property on the previous result and wraps the value of the last name.
     * A null intermediate value yields null.
     */
    private ReadOnlyObjectWrapper getCallData(String[] properties, int index, Object dataObj) {
        if (dataObj == null) {
            return null;
        }
        // The reference is built from the runtime class of the current object, so each segment can
        // resolve against a different type.
        PropertyReference propertyRef = new PropertyReference(dataObj.getClass(), properties[index]);
        Object value = propertyRef.get(dataObj);

        if (properties.length - 1 == index) {
            return new ReadOnlyObjectWrapper(value);
        }
        return getCallData(properties, ++index, value);
    }

}
