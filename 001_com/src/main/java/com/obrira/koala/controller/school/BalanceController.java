/*
 * Shows a fixed list of sample rows in an FXML-injected table and gives the table a right-click
 * menu. initialize builds an observable list and makes it the table's items. handleMouseAction
 * creates the menu on the first secondary click, reuses it afterwards, and hides it on any other
 * button. Before each display the menu enables its edit and delete items only while a table row is
 * selected, and the delete item asks for confirmation through a ControlsFX dialog.
 */
package com.obrira.koala.controller.school;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.Dialogs;

public class BalanceController implements Initializable {

    /**
     * Injected by FXMLLoader before initialize runs; the raw TableView type means its items are
     * not type-checked against Person.
     */
    @FXML
    private TableView studentTable;

    // 数据
    private ObservableList<Person> data;

    // 右键菜单
    private BatchContextMenu batchContextMenu;

    /**
     * The table holds this same list instance, so later changes to data, including through
     * getData, appear in the table without calling setItems again.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 数据
        data = FXCollections.observableArrayList(
                new Person("张三", "43214", "jacob.smith@example.com"),
                new Person("张三", "4312", "isabella.johnson@example.com"),
                new Person("张三", "431", "ethan.williams@example.com"),
                new Person("张三", "431", "emma.jones@example.com"),
                new Person("张三", "4321", "michael.brown@example.com")
        );

        // 数据初始化
        studentTable.setItems(data);
    }

    /**
     * Row model whose text values are JavaFX StringProperty objects, so anything bound to them
     * sees edits as they happen.
     */
    public static class Person {
        private StringProperty firstName;
        private StringProperty lastName;
        private StringProperty email;
        /**
         * A plain boolean rather than a property, so changing it notifies no listener or bound
         * control.
         */
        private boolean alarm;

        /**
         * The constructor is private, so only code inside BalanceController can create rows.
         */
        private Person(String fName, String lName, String email) {
            this.firstName = new SimpleStringProperty(fName);
            this.lastName = new SimpleStringProperty(lName);
            this.email = new SimpleStringProperty(email);
        }

        public StringProperty firstNameProperty() {
            return firstName;
        }

        public StringProperty lastNameProperty() {
            return lastName;
        }

        public StringProperty emailProperty() {
            return email;
        }

        public boolean isAlarm() {
            return alarm;
        }

        public void setAlarm(boolean alarm) {
            this.alarm = alarm;
        }

    }

    @FXML
    public void handleAddBtnAction(ActionEvent action){

    }

    @FXML
    public void handleMouseAction(MouseEvent event) {
        // SECONDARY is the right mouse button.
        if (event.getButton() == MouseButton.SECONDARY) {
            // The menu is built once, on the first right click, and reused so its items and
            // handlers are not recreated on every click.
            if (batchContextMenu == null) {
                batchContextMenu = new BatchContextMenu();
            }
            // Positioned at the click's screen coordinates and owned by the table.
            batchContextMenu.show(studentTable, event.getScreenX(), event.getScreenY());
        } else if (batchContextMenu != null) {
            batchContextMenu.hide();
        }
    }

    /**
     * A non-static inner class so it can read studentTable's selection model.
     */
    private class BatchContextMenu extends ContextMenu {

        private MenuItem refreshItem = new MenuItem(" 刷 新 ");

        private MenuItem editItem = new MenuItem(" 修 改 ");

        private MenuItem delItem = new MenuItem(" 删 除 ");
        /**
         * constructor
         */
        public BatchContextMenu() {
            getItems().add(refreshItem);
            getItems().add(editItem);
            getItems().add(delItem);
            // showConfirm blocks until the user picks OK or Cancel and returns the chosen action.
            delItem.setOnAction(e ->{
                Action action = Dialogs.create()
                        .masthead(null)
                        .title("提示")
                        .message("确定删除该数据吗？")
                        .actions(Dialog.ACTION_OK, Dialog.ACTION_CANCEL)
                        .showConfirm();
                // Only the OK action passes; Cancel or closing the dialog returns a different
                // action.
                if (Dialog.ACTION_OK.equals(action)) {

                }
            });
            editItem.setOnAction(e ->{

            });
        }

        /**
         * Refreshes the item states on every display. With nothing selected the index is -1, so
         * right-clicking an empty table disables edit and delete while refresh stays enabled.
         */
        @Override
        public void show(Node node, double x, double y) {
            // 选中/取消选中处理
            int index = studentTable.getSelectionModel().getSelectedIndex();
            if (index < 0) {
                editItem.setDisable(true);
                delItem.setDisable(true);
            } else {
                editItem.setDisable(false);
                delItem.setDisable(false);
            }
            super.show(node, x, y);
        }
    }

    /**
     * Returns the live list that backs the table.
     */
    public ObservableList<Person> getData() {
        return data;
    }

    public TableView getStudentTable() {
        return studentTable;
    }
}
