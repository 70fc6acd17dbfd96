/*
 * Supplies table cell values from rows that are Maps, using the column's property name as the key
 * and wrapping the value found in a read-only observable. When propertyType is "Integer" or
 * "Double", a non-null value is first converted through its string form. Any other type, including
 * the default, passes the value through unchanged.
 */
package com.obrira.koala.application.controls.cell;

import java.util.Map;

import javafx.beans.NamedArg;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

public class MapGetValueFactory extends PropertyValueFactory<Object, Object> {

    private String propertyType = "default";

    public MapGetValueFactory(@NamedArg("property") String property) {
        super(property);
    }

    @Override
    public ObservableValue<Object> call(TableColumn.CellDataFeatures<Object, Object> param) {
        ReadOnlyObjectWrapper value = new ReadOnlyObjectWrapper();


        // Each row must be a Map keyed by String; any other row type fails at this cast.
        Map<String, Object> mapValue = (Map<String, Object>) param.getValue();

        Object paramValue = mapValue.get(getProperty());
        if (null != paramValue) {
            switch (propertyType) {
                case "Integer":
                    String paramStr = paramValue.toString();
                    // For example 3.0 becomes "3" and then Integer 3; a null value skips
                    // conversion and the cell gets null.
                    paramStr = paramStr.replace(".0", "");
                    paramValue = Integer.valueOf(paramStr);
                    break;
                case "Double":
                    paramStr = paramValue.toString();
                    paramStr = paramStr.replace(".00", "");
                    paramValue = Double.valueOf(paramStr);
                    break;
            }
        }
        value.set(paramValue);
        return value;
    }

    public String getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(String propertyType) {
        this.propertyType = propertyType;
    }
}
