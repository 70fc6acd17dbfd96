/*
 * Stand-in for the ControlsFX 8.20 class of the same name: the style class and the OK and Cancel
 * actions that the client reads.
 */
package org.controlsfx.dialog;

import org.controlsfx.control.action.Action;

public class Dialog {
    public static final String STYLE_CLASS_CROSS_PLATFORM = "cross-platform";
    public static final Action ACTION_OK = new DialogAction("确定");
    public static final Action ACTION_CANCEL = new DialogAction("取消");
}
