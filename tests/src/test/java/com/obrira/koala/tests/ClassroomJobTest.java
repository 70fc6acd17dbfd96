/*
 * Tests the classroom and basic-information pages through their UI, each page built in a window of
 * its own by page(). The dialogs are found in the program's main window through lookup and dialog.
 * Table rows are acted on by firing their operation links through rowLink. Results are checked on
 * the server with http(), mostly through stored(). Every test follows the same order: wait for the
 * table's first rows, act, then poll with until. This is needed because loads and saves complete
 * later than the clicks that start them.
 */
package com.obrira.koala.tests;

import static com.obrira.koala.tests.Desk.alerts;
import static com.obrira.koala.tests.Desk.answer;
import static com.obrira.koala.tests.Desk.click;
import static com.obrira.koala.tests.Desk.find;
import static com.obrira.koala.tests.Desk.fx;
import static com.obrira.koala.tests.Desk.http;
import static com.obrira.koala.tests.Desk.login;
import static com.obrira.koala.tests.Desk.scene;
import static com.obrira.koala.tests.Desk.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrira.core.page.PageRequest;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.pages.FunctionPage;
import com.obrira.koala.application.controls.IntegerSpinner;
import com.obrira.koala.entity.BasicInfo;
import com.obrira.koala.entity.Classroom;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Pagination;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The classroom (教室管理) and basic information (基础信息) pages of the school menu, with their
 * dialogs.
 */
class ClassroomJobTest {

    /**
     * Each path serves as both the FXML loaded by page() and the page path set on it.
     */
    private static final String CLASSROOMS = "/com/obrira/koala/controller/school/classroom/Classrooms.fxml";
    private static final String BASICINFO = "/com/obrira/koala/controller/school/classroom/Basicinfo.fxml";

    /**
     * One login serves all tests, so they share server state; the first test counts rooms relative
     * to a before value so that rooms added by other tests don't matter.
     */
    @BeforeAll
    static void logIn() throws Exception {
        login("manager", "MANAGER");
    }

    /** The school's classrooms as the server holds them. */
    private static List<Classroom> stored() throws Exception {
        // Page 1 of size 100, filtered on school id equal to 1, so only that school's first
        // hundred rooms are returned.
        PageRequest request = new PageRequest(1, 100);
        request.addFilter("school.schoolId", 1, "eq");
        return http().pagedClassrooms(request).getContent();
    }

    /** The dialog shown over the main board whose form holds this field. */
    static BorderPane dialog(String fieldId) throws Exception {
        // The field appears in the main window once the dialog opens; the short sleep covers the
        // validation decoration noted below.
        until(() -> lookup(fieldId) != null);
        // the form's validation decorates the fields once shown
        Thread.sleep(300);
        return fx(() -> {
            Node node = lookup(fieldId);
            // Climbs from the field to its nearest BorderPane ancestor, which is taken as the
            // whole dialog.
            while (!(node instanceof BorderPane)) {
                node = node.getParent();
            }
            return (BorderPane) node;
        });
    }

    /**
     * A menu page, shown in a window of its own so that its table lays out its rows and its
     * pagination has its skin before the first load comes back; returns once that load is shown.
     */
    static Node page(String fxmlPath) throws Exception {
        Parent view = fx(() -> {
            FunctionPage page = new FunctionPage(fxmlPath);
            page.setPagePath(fxmlPath);
            Parent root = (Parent) page.createView();
            // The scene is made only so the root has one: without it applyCss would not style the
            // root and the pagination would have no skin.
            new Scene(root, 1400, 800);
            root.applyCss();
            return root;
        });
        Pagination pagination = find(view, "pagination");
        if (pagination != null) {
            // A page count other than INDETERMINATE means the first load has come back; pages
            // without a pagination return at once.
            until(() -> pagination.getPageCount() != Pagination.INDETERMINATE);
        }
        return view;
    }

    /** Fires the link of this text in the operation column of the row whose item passes. */
    @SuppressWarnings("unchecked")
    static <T> void rowLink(TableView<T> table, Predicate<T> row, String text) throws Exception {
        fx(() -> {
            // CSS and layout first, so the table has created cells, and so links, for its visible
            // rows.
            table.getScene().getRoot().applyCss();
            table.getScene().getRoot().layout();
            for (Node node : table.lookupAll(".hyperlink")) {
                Node cell = node;
                // Climbs from the hyperlink to its cell to reach the row's item, because the link
                // itself carries no item.
                while (!(cell instanceof TableCell)) {
                    cell = cell.getParent();
                }
                T item = ((TableCell<T, ?>) cell).getTableRow().getItem();
                // Empty rows have a null item and are skipped even when their link text matches.
                if (text.equals(((Hyperlink) node).getText()) && item != null && row.test(item)) {
                    ((Hyperlink) node).fire();
                    return null;
                }
            }
            throw new AssertionError("no link " + text);
        });
    }

    @Test
    void classroomAddedFromThePageIsListedAndStoredAndAnEmptyNameIsRefused() throws Exception {
        Node page = page(CLASSROOMS);
        TableView<Classroom> table = find(page, "classroomTable");
        // The seed holds at least three rooms, so this waits for the first load to show.
        until(() -> table.getItems().size() >= 3);
        int before = stored().size();
        click(page, "新增教室");
        BorderPane dialog = dialog("roomName");
        click(dialog, "保存");
        // A refused save leaves no row to wait for, so the test sleeps and then checks that the
        // stored count is unchanged.
        Thread.sleep(500);
        assertEquals(before, stored().size());

        TextField name = find(dialog, "roomName");
        IntegerSpinner seats = find(dialog, "seatAmount");
        fx(() -> {
            name.setText("401教室");
            seats.setValue(24);
            return null;
        });
        click(dialog, "保存");
        until(() -> table.getItems().stream().anyMatch(c -> "401教室".equals(c.getRoomName())));
        // Besides the name, the stored room must carry the 24 seats entered and school 1.
        Classroom added = stored().stream().filter(c -> "401教室".equals(c.getRoomName())).findFirst().get();
        assertEquals(24, added.getSeatAmount());
        assertEquals(1, added.getSchool().getSchoolId());
    }

    @Test
    void aTakenNameAndARoomInUseAreRefusedAndAFreeRoomIsRemoved() throws Exception {
        Classroom free = new Classroom();
        free.setRoomName("501教室");
        free.setSeatAmount(10);
        free.setSchool(stored().get(0).getSchool());
        // The first add succeeds; the same room added again to the same school fails with FAIL.
        http().addClassroom(free);
        // the school has one room of a name
        assertEquals("FAIL", http().addClassroom(free).getResultCode().name());

        Node page = page(CLASSROOMS);
        TableView<Classroom> table = find(page, "classroomTable");
        until(() -> table.getItems().stream().anyMatch(c -> "501教室".equals(c.getRoomName())));
        rowLink(table, c -> "501教室".equals(c.getRoomName()), "编辑");
        BorderPane dialog = dialog("roomName");
        TextField name = find(dialog, "roomName");
        fx(() -> {
            name.setText("101教室");
            return null;
        });
        // Cleared so that an identical alert left over from earlier cannot satisfy the wait.
        alerts.clear();
        click(dialog, "保存");
        until(() -> alerts.contains("操作失败，教室名已存在！"));
        fx(() -> {
            name.setText("502教室");
            return null;
        });
        click(dialog, "保存");
        // call wraps stored(), which throws checked exceptions, so it can run inside the polled
        // lambda.
        until(() -> call(ClassroomJobTest::stored).stream().anyMatch(c -> "502教室".equals(c.getRoomName())));

        // 102教室 holds the seed's class 1
        answer("确定");
        rowLink(table, c -> "102教室".equals(c.getRoomName()), "删除");
        until(() -> alerts.contains("此教室正在使用中,删除失败！"));
        assertTrue(stored().stream().anyMatch(c -> "102教室".equals(c.getRoomName())));

        // The table may not yet show the renamed room, so its row is awaited before its delete
        // link is fired.
        until(() -> table.getItems().stream().anyMatch(c -> "502教室".equals(c.getRoomName())));
        answer("确定");
        rowLink(table, c -> "502教室".equals(c.getRoomName()), "删除");
        until(() -> table.getItems().stream().noneMatch(c -> "502教室".equals(c.getRoomName())));
        assertFalse(stored().stream().anyMatch(c -> "502教室".equals(c.getRoomName())));
    }

    @Test
    void basicInfoShowsItsNumberInTheNameAndTheEditIsStored() throws Exception {
        Node page = page(BASICINFO);
        TableView<BasicInfo> table = find(page, "baseinfoTable");
        until(() -> table.getItems().size() >= 1);
        BasicInfo first = fx(() -> table.getItems().get(0));
        // The name's ${count} placeholder must have been replaced by the row's number.
        assertFalse(first.getBasicName().contains("${count}"));
        assertTrue(first.getBasicName().contains(first.getNum()));

        rowLink(table, b -> b.getBasicId() == first.getBasicId(), "修改");
        BorderPane dialog = dialog("txtNum");
        TextField num = find(dialog, "txtNum");
        fx(() -> {
            // An empty number is refused: after the save the server still holds the first row's
            // old number.
            num.setText("");
            return null;
        });
        click(dialog, "保存");
        Thread.sleep(500);
        PageRequest request = new PageRequest(1, 30);
        assertEquals(first.getNum(), http().pagedBasicinfo(request).getContent().get(0).getNum());
        fx(() -> {
            num.setText("12");
            return null;
        });
        click(dialog, "保存");
        // The server is polled first, then the table, whose name must pick up the new number.
        until(() -> "12".equals(call(() -> http().pagedBasicinfo(new PageRequest(1, 30)).getContent().get(0).getNum())));
        until(() -> table.getItems().get(0).getBasicName().contains("12"));
    }

    /** A node of the program's window, where the dialogs are shown. */
    private static Node lookup(String id) {
        // Dialogs open over the primary stage, not over the page's own scene, so the lookup runs
        // on that window's root.
        return SchoolLauncher.getPrimaryStage().getScene().getRoot().lookup("#" + id);
    }

    /**
     * Rethrows checked exceptions as IllegalStateException for lambdas that cannot throw them.
     */
    static <T> T call(Callable<T> work) {
        try {
            return work.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
