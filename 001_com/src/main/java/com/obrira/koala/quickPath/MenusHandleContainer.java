/*
 * Wraps a TabPane, the ToggleGroup of its menu buttons and the node holding those buttons, so
 * MenusHandle can find or add a tab by id, find a button by its text, and select both together.
 */
package com.obrira.koala.quickPath;

import com.obrira.koala.application.MenuModel;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.Pane;

public class MenusHandleContainer {
    private TabPane mainTab;
    private ToggleGroup menuGroup;
    private Node mainMenu;
    private MenuModel menuModelSp;


    private boolean isInto = false;

    public MenusHandleContainer(TabPane mainTab, ToggleGroup menuGroup, Node mainMenu) {
        this.mainTab = mainTab;
        this.menuGroup = menuGroup;
        this.mainMenu = mainMenu;
        this.mainMenu = mainMenu;
    }

    public ToggleGroup getMenuGroup() {
        return menuGroup;
    }

    public void setMenuGroup(ToggleGroup menuGroup) {
        this.menuGroup = menuGroup;
    }

    public TabPane getMainTab() {
        return mainTab;
    }

    public void setMainTab(TabPane mainTab) {
        this.mainTab = mainTab;
    }

    public Node getMainMenu() {
        return mainMenu;
    }

    public void setMainMenu(Node mainMenu) {
        this.mainMenu = mainMenu;
    }

    public boolean getIsInto() {
        return isInto;
    }

    /**
     * Matches on tab id, which MenusHandle sets to the page name; every tab in the pane needs a
     * non-null id or the comparison throws.
     */
    public Tab getTab(String tabName) {
        for (Tab t : mainTab.getTabs()) {
            if (t.getId().equals(tabName)) {
                return t;
            }
        }
        return null;
    }

    public ToggleButton getButton(String buName) {
        if(buName!=null&&"".equals(buName)){

        }
        // The list is null unless mainMenu is a Pane or ToolBar, so button lookup requires one of
        // those; nodes that are not ToggleButtons are skipped and an unmatched name returns null.
        ObservableList<Node> listNode = getNodeList();

        for (Node n : listNode) {
            if (n instanceof ToggleButton) {

                ToggleButton tb=(ToggleButton)n;
                if(buName.equals(((ToggleButton) n).getText())) {

                    return tb;
                }
            }
        }
        return null;
    }

    /**
     * Returns the menu node's live child or item list rather than a copy.
     */
    public ObservableList<Node> getNodeList() {
        ObservableList<Node> listNode = null;

        if (mainMenu instanceof Pane) {
            listNode = ((Pane) mainMenu).getChildren();
        } else if (mainMenu instanceof ToolBar) {

            listNode = ((ToolBar) mainMenu).getItems();
        }
        return listNode;
    }

    /**
     * Selects the tab in the pane and the toggle in the group together, keeping the shown tab and
     * the highlighted button in step.
     */
    public void showSelected(Tab tab, ToggleButton toggleButton) {
        mainTab.getSelectionModel().select(tab);
        menuGroup.selectToggle(toggleButton);
    }

    public void addTab(Tab tab) {
        mainTab.getTabs().add(tab);
    }

}
