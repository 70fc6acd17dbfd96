/*
 * Stand-in for the ControlsFX 8.20 class of the same name, which cannot run beside ControlsFX 11:
 * a dialog button as an Action. Only the members the client calls.
 */
package org.controlsfx.dialog;

import org.controlsfx.control.action.Action;

public class DialogAction extends Action {

    public DialogAction(String text) {
        super(text);
    }
}
