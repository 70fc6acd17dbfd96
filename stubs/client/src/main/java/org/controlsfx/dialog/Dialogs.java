/*
 * Stand-in for the ControlsFX 8.20 dialog builder, which cannot run beside ControlsFX 11: the same
 * builder calls, shown as real modal JavaFX dialogs (javafx.scene.control.Alert).
 */
package org.controlsfx.dialog;

import java.util.Arrays;
import java.util.List;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import org.controlsfx.control.action.Action;

public class Dialogs {
    private String styleClass;
    private String masthead;
    private String title;
    private String message;
    /**
     * Without actions(), showConfirm offers OK and Cancel here, whereas ControlsFX 8 offers Yes,
     * No and Cancel by default.
     */
    private List<Action> actions = Arrays.asList(Dialog.ACTION_OK, Dialog.ACTION_CANCEL);

    public static Dialogs create() {
        return new Dialogs();
    }

    public Dialogs styleClass(String styleClass) {
        this.styleClass = styleClass;
        return this;
    }

    public Dialogs masthead(String masthead) {
        this.masthead = masthead;
        return this;
    }

    public Dialogs title(String title) {
        this.title = title;
        return this;
    }

    public Dialogs message(String message) {
        this.message = message;
        return this;
    }

    public Dialogs actions(Action... actions) {
        this.actions = Arrays.asList(actions);
        return this;
    }

    public Action showConfirm() {
        Alert alert = alert(AlertType.CONFIRMATION);
        alert.getButtonTypes().clear();
        for (int i = 0; i < actions.size(); i++) {
            // The last action closes the dialog like its window's close button.
            ButtonData data = i == actions.size() - 1 ? ButtonData.CANCEL_CLOSE : ButtonData.OTHER;
            alert.getButtonTypes().add(new ButtonType(actions.get(i).getText(), data));
        }
        ButtonType chosen = alert.showAndWait().orElse(null);
        int index = alert.getButtonTypes().indexOf(chosen);
        return actions.get(index < 0 ? actions.size() - 1 : index);
    }

    public Action showWarning() {
        return show(AlertType.WARNING);
    }

    public Action showError() {
        return show(AlertType.ERROR);
    }

    public Action showInformation() {
        return show(AlertType.INFORMATION);
    }

    private Action show(AlertType type) {
        alert(type).showAndWait();
        return Dialog.ACTION_OK;
    }

    private Alert alert(AlertType type) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(masthead);
        alert.setContentText(message);
        // In ControlsFX the cross-platform style class switches the dialog to its own drawn window
        // decoration; here it only adds a CSS class to the pane.
        if (styleClass != null) {
            alert.getDialogPane().getStyleClass().add(styleClass);
        }
        return alert;
    }
}
