/*
 * Keeps browser-style back and forward history of named views and opens them through MenusHandle
 * objects. init resets all history and maps each menu name, plus each page name of a menu with
 * several pages, to a handle. Every move goes through switchView, which pushes the current name
 * onto the back deque before opening the new view; a fresh navigation clears the forward deque.
 */
package com.obrira.koala.quickPath;

import com.obrira.koala.application.MenuModel;
import com.obrira.koala.application.Menus;
import com.obrira.koala.application.pages.FunctionPage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

import javafx.scene.Node;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleGroup;

/**
 * @ClassName:QuickPath
 * @Description:上一步/下一步功能 实现
 **/
public class QuickPath {

    private static final QuickPath quickPath = new QuickPath();

    private QuickPath() {
    }

    ;

    public static final QuickPath getInstance() {
        return quickPath;
    }


    private final LinkedBlockingDeque<String> bacDeque = new LinkedBlockingDeque<>();

    private final LinkedBlockingDeque<String> forwardDeque = new LinkedBlockingDeque<>();


    private String current=null;
    /**
     * A duplicate name keeps only the handle put last.
     */
    private final Map<String, MenusHandle> menusHandl = new HashMap<>();

    public void init(Menus menus, TabPane mainTab, ToggleGroup menuGroup, Node mainMenu) {
        // A new main board (切换角色) replaces the previous role's pages.
        menusHandl.clear();
        bacDeque.clear();
        forwardDeque.clear();
        current = null;
        MenusHandleContainer mhc = new MenusHandleContainer(mainTab, menuGroup, mainMenu);
        List<MenuModel> menuModelList = menus.getMenuModels();
        for (int i = 0; i < menuModelList.size(); i++) {
            MenuModel mm = menuModelList.get(i);
            MenusHandle mh = new MenusHandle(mhc, null, mm, null);
            List<FunctionPage> fpList = mm.getFunctionPages();
            menusHandl.put(mm.getName(),mh);
            if (fpList.size() > 1) {
                for (int j = 0; j < fpList.size(); j++) {
                    FunctionPage fp = fpList.get(j);
                    fp.getName();
                    // Page handles get no container of their own; they take the parent menu
                    // handle's nested one when first shown.
                    MenusHandle mhs = new MenusHandle(null, mh, null, fp);
                    menusHandl.put(fp.getName(),mhs);
                }


            }
        }
    }


    public void executeQuick(String quickName) {
        forwardDeque.clear();
        switchView(quickName);
    }

    /**
     * The name must have been registered by init, otherwise the lookup gives null and executeQuick
     * throws.
     */
    private void switchView(String quickName) {
        if (current != null) {
            bacDeque.add(current);
        }

        current = quickName;
        MenusHandle menusHandle = menusHandl.get(quickName);
        menusHandle.executeQuick();
    }
    /**
     * Takes a menu name and opens its firstNode, so a multi-page menu lands on its first page and
     * that page, not the menu, enters the history.
     */
    public void executeQuickShow(String quickName){
        MenusHandle menusHandle = menusHandl.get(quickName);
        executeQuick(menusHandle.getFirstNode());
    }


    /**
     * isBackDequeElement is true when the deque is empty. Example: after visiting A, B, C the back
     * deque is [A, B] with current C; going back polls B, moves C to forward and leaves back [A].
     */
    public void bacGoView(){
        if(isBackDequeElement()){
            return;
        }else{
            String viewName =bacDeque.pollLast();
            forwardDeque.add(current);
            // Clearing current stops switchView from pushing the view just left back onto
            // bacDeque, since it was already moved to forwardDeque.
            this.current=null;
            switchView(viewName);
        }
    }

    /**
     * Going forward leaves current in place, so switchView pushes it onto the back history.
     */
    public void forwardGoView(){
        if(isForwardDequeElement()){
            return;
        }else{
            // pollLast takes the most recently left view; continuing the example, forward polls C
            // and switchView pushes B, restoring back [A, B].
            String viewName =forwardDeque.pollLast();
            switchView(viewName);
        }
    }


    /**
     * Snapshot ordered from oldest to newest entry.
     */
    public String[] getBacDeque() {
        return bacDeque.toArray(new String[0]);
    }
    public int getBacDequeLength(){
        return bacDeque.size();
    }
    public boolean  isBackDequeElement(){
        return getBacDequeLength()==0;
    }


    public String[] getForwardDeque() {
        return forwardDeque.toArray(new String[0]);
    }

    public int getForwardDequeLength(){
        return forwardDeque.size();
    }
    public boolean  isForwardDequeElement(){
        return getForwardDequeLength()==0;
    }
}
