/*
 * Represents one navigable menu or function page and, on first use, finds or builds its tab and
 * finds its toggle button inside a MenusHandleContainer. A page handle has a parent and borrows
 * the nested container the parent builds from its SplitPane view. Showing a handle selects the
 * parent's tab and button first, then its own.
 */
package com.obrira.koala.quickPath;

import com.obrira.koala.application.MenuModel;
import com.obrira.koala.application.pages.FunctionPage;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class MenusHandle {
    private ToggleButton button;
    private Tab tab;
    private MenuModel menuModel;
    private MenusHandleContainer menusHandleContainer;
    private MenusHandle parentMenusHandle;
    private FunctionPage fp;
    /**
     * Nested container built from this handle's SplitPane content; it stays null for any other
     * view type and is what child handles receive from init.
     */
    private MenusHandleContainer somMenusHandleContainer;
    private String firstNode;

    private String name;

    public MenusHandle(MenusHandleContainer menusHandleContainer, MenusHandle parentMenusHandle, MenuModel menuModel, FunctionPage fp) {
        this.menusHandleContainer = menusHandleContainer;
        this.name = menuModel != null ? menuModel.getName() : fp.getName();
        this.fp = fp;
        this.menuModel = menuModel;
        this.parentMenusHandle = parentMenusHandle;
        this.firstNode = name;
        if (menuModel != null) {
            // With more than one page the menu opens on its first page, so firstNode names that
            // page instead of the menu.
            if(menuModel.getFunctionPages().size()>1){
                firstNode=menuModel.getFunctionPages().get(0).getName();
            }
        }
    }

    private MenusHandleContainer init() {
        if (tab == null) {
            // A child must initialise its parent first, because its container is the parent's
            // nested one, which exists only when the parent view is a SplitPane.
            if (parentMenusHandle != null) {
                this.menusHandleContainer = this.parentMenusHandle.init();
            }
            tab = menusHandleContainer.getTab(name);

            Node node = null;
            if (tab == null) {
                tab = new Tab();
                tab.setId(name);
                tab.setText(name);
                node = (menuModel != null ? menuModel.createView() : fp.createView());
                tab.setContent(node);
                menusHandleContainer.addTab(tab);
            }
            button = menusHandleContainer.getButton(this.name);

            node = tab.getContent();
            if (node instanceof VBox) {

            } else if (node instanceof Pane) {

            } else if (node instanceof SplitPane) {
                SplitPane splitPane=(SplitPane)node;
                ObservableList<Node>  items=splitPane.getItems();
               // Expects a ToolBar of toggle buttons as the first SplitPane item and a TabPane as
               // the second, reusing the first button's ToggleGroup for the nested container.
               ToolBar tb=(ToolBar)items.get(0);

               ToggleButton bu=(ToggleButton)tb.getItems().get(0);
                TabPane tp=(TabPane) items.get(1);
                ToggleGroup tg=bu.getToggleGroup();
                somMenusHandleContainer=new MenusHandleContainer(tp,tg,tb);
            }
        }
        return somMenusHandleContainer;
    }

    public void executeQuick() {
        init();
        quick();

    }

    private void quick() {
        if (parentMenusHandle != null) {
            parentMenusHandle.quick();
        }
        menusHandleContainer.showSelected(tab, button);
    }

    public String getFirstNode() {
        return firstNode;
    }
}
