/*
 * Drives the school's recruiting screens end to end in JavaFX. Each test opens a page or dialog,
 * fills its controls and clicks its buttons, then checks both what the screens show and what the
 * server returns through http(). Dialogs are found as the last child of the application's modal
 * dimmer, through top and inDialog. Every step that depends on a load waits with until instead of
 * assuming it is done. The tests share one login made once for the class and the same stored data,
 * so counts a test waits for, such as a table of exactly one platform student, depend on what
 * other tests leave behind; that is why the batch registration test removes the student it adds.
 */
package com.obrira.koala.tests;

import static com.obrira.koala.tests.Desk.alerts;
import static com.obrira.koala.tests.Desk.addStudent;
import static com.obrira.koala.tests.Desk.answer;
import static com.obrira.koala.tests.Desk.available;
import static com.obrira.koala.tests.ClassroomJobTest.call;
import static com.obrira.koala.tests.ClassroomJobTest.rowLink;
import static com.obrira.koala.tests.Desk.charge;
import static com.obrira.koala.tests.Desk.click;
import static com.obrira.koala.tests.Desk.find;
import static com.obrira.koala.tests.Desk.fx;
import static com.obrira.koala.tests.Desk.http;
import static com.obrira.koala.tests.Desk.idle;
import static com.obrira.koala.tests.Desk.login;
import static com.obrira.koala.tests.Desk.page;
import static com.obrira.koala.tests.Desk.server;
import static com.obrira.koala.tests.Desk.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.IntegerSpinner;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.controller.school.recruit.AddAuditionClassController;
import com.obrira.koala.controller.school.recruit.AddFollowInfoController;
import com.obrira.koala.controller.school.recruit.AddFollowUserController;
import com.obrira.koala.controller.school.recruit.EditStudentArchivesController;
import com.obrira.koala.controller.school.recruit.ViewStudentArchivesController;
import com.obrira.koala.controller.school.recruit.WdAddNewStudentReportController;
import com.obrira.koala.controller.school.recruit.AddKoclaAccountController;
import com.obrira.koala.controller.school.recruit.AddNewAuditionController;
import com.obrira.koala.controller.school.recruit.AddStudentClassController;
import com.obrira.koala.controller.school.recruit.AddStudentResultController;
import com.obrira.koala.controller.school.recruit.StudentResultListController;
import com.obrira.koala.controller.school.recruit.ViewFollowStudentController;
import com.obrira.core.page.PageRequest;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.Discount;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.view.AuditionOrderView;
import com.obrira.koala.vo.ChargeType;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.entity.KoclaOrderInfo;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.vo.ClassVo;
import com.obrira.koala.vo.CurriculumVo;
import com.obrira.koala.entity.OrderInfoWd;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudyGrade;
import com.obrira.koala.entity.meta.FollowResultEnum;
import com.obrira.koala.entity.meta.IntentionLevelEnum;
import com.obrira.koala.util.KoclaInterfaceUtil;
import com.obrira.koala.vo.StudentFollow;
import com.obrira.koala.vo.UserVo;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.pages.FunctionPage;
import com.obrira.koala.rest.query.KoclaOrderQuery;
import com.obrira.koala.standin.Stored;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RecruitJobTest {

    /**
     * Page path used by page() in several tests, and handed straight to FunctionPage when the page
     * is built off screen.
     */
    private static final String ARCHIVES = "/com/obrira/koala/controller/school/recruit/StudentArchives.fxml";

    /**
     * Runs once for the whole class. Every page and dialog below relies on this manager session
     * and its school, which openClass also reads through SchoolLauncher.
     */
    @BeforeAll
    static void logIn() throws Exception {
        login("manager", "MANAGER");
    }

    /**
     * Runs before each test and is also called inside loops. It hides every modal message, then
     * waits until the dimmer holds none, so the next top() can only return a dialog that the
     * current step opened.
     */
    @BeforeEach
    void closeDialogs() throws Exception {
        fx(() -> {
            KoalaApplication.hideModalMessageAll();
            return null;
        });
        until(() -> top() == null);
    }

    /**
     * The seeded rows are awaited, at least three, before 添加 is clicked, so the later search for
     * the new name runs over a loaded list. alerts is cleared just before the empty submit, so an
     * older message cannot satisfy the wait for the required-field alert.
     */
    @Test
    void archiveIsAddedFromTheFormAndAnEmptyFormIsRefused() throws Exception {
        Node archives = page(ARCHIVES);
        TableView<Student> table = find(archives, "studentTable");
        until(() -> table.getItems().size() >= 3);
        click(archives, "添加");
        until(() -> inDialog("addStudentDialog") != null);
        Node dialog = fx(() -> top());
        alerts.clear();
        click(dialog, "提交");
        until(() -> alerts.contains("带 * 选项必填"));
        type(dialog, "studentName", "赵小雨");
        type(dialog, "attendSchool", "实验中学");
        type(dialog, "guard1", "赵女士");
        type(dialog, "guardContact1", "13900000021");
        // Index 6 of the grade combo is chosen, and the stored archive must then carry grade "10".
        ComboBox<StudyGrade> grade = find(dialog, "grade");
        fx(() -> {
            grade.getSelectionModel().select(6);
            return null;
        });
        click(dialog, "提交");
        until(() -> table.getItems().stream().anyMatch(s -> "赵小雨".equals(s.getStudentName())));
        // The new archive is looked up by name and guardian phone. get(0) fails the test if the
        // save stored nothing, and isReport false shows that an archive starts without a student
        // record.
        Student added = http().isExistStudent("赵小雨", "13900000021").get(0);
        assertEquals("10", added.getGrade());
        assertFalse(added.getIsReport());
        // the same name and guardian phone may not be archived twice at the school
        assertFalse(http().isExistStudentSchool("赵小雨", "13900000021", 1));
    }

    /**
     * Builds the page off screen with FunctionPage and createView, so the data load may land
     * before the view is ever shown. idle lets pending FX work finish first.
     */
    @Test
    void archivesThatArriveBeforeThePageIsShownFillItsTableAndPageCount() throws Exception {
        Node view = fx(() -> {
            FunctionPage page = new FunctionPage(ARCHIVES);
            page.setPagePath(ARCHIVES);
            return page.createView();
        });
        idle();
        TableView<Student> table = find(view, "studentTable");
        CustomPagination pages = find(view, "pagination");
        // The row count and the page count are read in one fx call so they describe the same
        // moment. With three or more seeded rows, a single page is expected.
        assertTrue(fx(() -> table.getItems().size() >= 3 && pages.getPageCount() == 1));
    }

    /**
     * The first password, 123456, must be refused by the form's rule. The valid one is then typed
     * over it, so the password field is the only thing that changes between the two saves.
     */
    @Test
    void registeredKoclaAccountLetsTheArchiveGetItsStudentRecord() throws Exception {
        Node dialog = koclaDialog(http().getStudenByStudentId(4), 0);
        type(dialog, "koclaAccount", "zhouxf01");
        type(dialog, "koclaPwd", "123456");
        type(dialog, "koclaIphone", "13900000014");
        alerts.clear();
        click(dialog, "保存");
        until(() -> alerts.contains("密码必须是8-20位的字母数字组合!"));
        type(dialog, "koclaPwd", "koala2026");
        click(dialog, "保存");
        // The server lookup is polled inside until until student 4 carries the new account.
        until(() -> "zhouxf01".equals(call(() -> http().getStudenByStudentId(4).getKoclaAccount())));
        // the parent's account is named after the guardian's phone
        assertEquals("13900000014", http().getStudenByStudentId(4).getFamilyAccount());

        // After registration, the archive page is filtered down to the one student so that its row
        // is the only one holding a 建学籍 link.
        Node archives = page(ARCHIVES);
        TableView<Student> table = find(archives, "studentTable");
        type(archives, "stduentNameQuery", "周小芳");
        click(archives, "查询");
        until(() -> table.getItems().size() == 1);
        // A layout pass makes the table build its row cells, so the 建学籍 link exists before click
        // searches for it.
        fx(() -> {
            archives.getScene().getRoot().layout();
            return null;
        });
        // 确定 is queued before the click, so the confirmation that 建学籍 raises has its reply ready.
        // The wait then polls until the server marks the archive as having its record.
        answer("确定");
        click(archives, "建学籍");
        until(() -> call(() -> http().getStudenByStudentId(4).getIsReport()));
    }

    /**
     * Same dialog as registration, opened with service type 1. The save is judged only by the
     * server storing linxh2026 as student 2's account.
     */
    @Test
    void aRuankoAccountIsBoundToTheStudent() throws Exception {
        Node dialog = koclaDialog(http().getStudenByStudentId(2), 1);
        type(dialog, "koclaAccount", "linxh2026");
        type(dialog, "koclaPwd", "ruanko2026");
        type(dialog, "koclaIphone", "13900000012");
        click(dialog, "保存");
        until(() -> "linxh2026".equals(call(() -> http().getStudenByStudentId(2).getKoclaAccount())));
    }

    @Test
    void followUpIsStoredAndListed() throws Exception {
        // The follow-up form is opened for an entity built from id 4 with no callback. All three
        // combos are then set in one fx block, the mode by index because its item type is not used
        // here.
        fx(() -> {
            AddFollowInfoController.showDialog(new Student(4), null);
            return null;
        });
        until(() -> inDialog("AddFollowInfoDialog") != null);
        Node dialog = fx(() -> top());
        ComboBox<IntentionLevelEnum> level = find(dialog, "intentionLevel");
        ComboBox<FollowResultEnum> result = find(dialog, "followResult");
        ComboBox<?> mode = find(dialog, "followMode");
        fx(() -> {
            level.getSelectionModel().select(IntentionLevelEnum.YJCJ);
            result.getSelectionModel().select(FollowResultEnum.ST);
            mode.getSelectionModel().select(1);
            return null;
        });
        type(dialog, "remark", "约好周六试听");
        click(dialog, "保存");
        // Two entries means the one made here plus the one stored before. get(0) holding the new
        // remark shows the newest comes first, and IntentionLevelEnum.YJCJ must be stored on the
        // student as 1.
        until(() -> call(() -> http().findFollowInfoByStudentId(4).size()) == 2);
        assertEquals("约好周六试听", http().findFollowInfoByStudentId(4).get(0).getRemark());
        assertEquals(1, http().getStudenByStudentId(4).getIntentionLevel());

        // The list dialog for student 4 must show both entries. Its rows load after it appears,
        // which is why a second wait follows the one for the table.
        fx(() -> {
            ViewFollowStudentController.showDialog(4);
            return null;
        });
        until(() -> inDialog("followInfoTable") != null);
        TableView<?> follows = find(fx(() -> top()), "followInfoTable");
        until(() -> follows.getItems().size() == 2);
    }

    @Test
    void followerIsAssignedAndTheArchiveEdited() throws Exception {
        fx(() -> {
            AddFollowUserController.showDialog(http().getStudenByStudentId(3), null);
            return null;
        });
        // The user list fills after the dialog opens, so the wait needs both the combo and its
        // items. findFirst().get() then fails the test if 孙顾问 is not offered.
        until(() -> inDialog("followUser") != null && !((ComboBox<?>) inDialog("followUser")).getItems().isEmpty());
        Node dialog = fx(() -> top());
        ComboBox<UserVo> users = find(dialog, "followUser");
        fx(() -> {
            users.getSelectionModel().select(users.getItems().stream().filter(u -> "孙顾问".equals(u.getRealName())).findFirst().get());
            return null;
        });
        click(dialog, "保存");
        // The assignment is polled on the server, and the assigned name must be the one chosen.
        until(() -> call(() -> http().getStudenByStudentId(3).getIsAssign()));
        assertEquals("孙顾问", http().getStudenByStudentId(3).getAssignName());

        // A Kocla account is written straight to the server before the edit form opens. The later
        // save can then be checked for keeping a field that the form never edits.
        Student registered = http().getStudenByStudentId(3);
        registered.setKoclaAccount("huangxg01");
        http().updateStudentType(registered);
        fx(() -> {
            EditStudentArchivesController.showDialog(http().getStudenByStudentId(3), result -> { });
            return null;
        });
        until(() -> inDialog("attendSchool") != null);
        Node edit = fx(() -> top());
        // only a phone field takes digits alone: Ctrl elsewhere is no mistake, a letter there is
        alerts.clear();
        TextInputControl contact = find(edit, "contact");
        fx(() -> {
            // The Ctrl press goes to the dialog root with controlDown set, and the letter goes to
            // the contact field. Exactly one alert afterwards shows that only the letter in the
            // phone field was refused.
            Event.fireEvent(edit, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.CONTROL, false, true, false, false));
            Event.fireEvent(contact, new KeyEvent(KeyEvent.KEY_PRESSED, "a", "a", KeyCode.A, false, false, false, false));
            return null;
        });
        until(() -> alerts.contains("请输入数字"));
        assertEquals(1, alerts.size());
        RadioButton female = find(edit, "female");
        fx(() -> {
            // Firing the radio button selects it as a click would, and the stored sex is later
            // expected to be false.
            female.fire();
            return null;
        });
        type(edit, "attendSchool", "第二中学");
        type(edit, "studentName", "黄小刚2");
        // The phone is read before the refused save so that it can be compared after it.
        String phone = fx(contact::getText);
        alerts.clear();
        // The name 黄小刚2 must be refused with the name alert. alerts was cleared right before, so
        // the message can only come from this save.
        click(edit, "保存");
        until(() -> alerts.contains("请正确学员姓名"));
        // the refused name is cleared, the phone stays
        assertEquals(phone, fx(contact::getText));
        // With the valid name typed over it, the save goes through. The wait polls attendSchool,
        // the field that differs from what was stored.
        type(edit, "studentName", "黄小刚");
        click(edit, "保存");
        until(() -> "第二中学".equals(call(() -> http().getStudenByStudentId(3).getAttendSchool())));
        assertFalse(http().getStudenByStudentId(3).isSex());
        // what the form does not hold stays as stored, the Kocla account its label never shows too
        assertTrue(http().getStudenByStudentId(3).getIsAssign());
        assertEquals("huangxg01", http().getStudenByStudentId(3).getKoclaAccount());
    }

    @Test
    void nativeStudentsListThePlatformsStudents() throws Exception {
        // Exactly one platform student, 吴小强, is expected here, which is why the batch test removes
        // the student it adds.
        Node natives = page("/com/obrira/koala/controller/school/recruit/NativeStudents.fxml");
        TableView<Student> table = find(natives, "studentTable");
        until(() -> table.getItems().size() == 1);
        assertEquals("吴小强", fx(() -> table.getItems().get(0).getStudentName()));
        fx(() -> {
            ViewStudentArchivesController.showDialog(table.getItems().get(0), null);
            return null;
        });
        // The view dialog fills its labels after opening. The wait therefore checks that the Kocla
        // account label holds wuxq2026, not just that it exists, before the grade label is read.
        until(() -> inDialog("koclaAccount") instanceof Label && "wuxq2026".equals(((Label) inDialog("koclaAccount")).getText()));
        assertEquals("初二", fx(() -> ((Label) inDialog("grade")).getText()));
    }

    @Test
    void batchRegistrationGivesTheTickedPlatformStudentsTheirAccountsAndEnds() throws Exception {
        // A platform student with source "11" is added on the server, in the same school as
        // student 1, so the native list grows from one row to two.
        Student platform = new Student();
        platform.setStudentName("钱小东");
        platform.setGuardContact1("13900000071");
        platform.setSource("11");
        platform.setSchool(http().getStudenByStudentId(1).getSchool());
        int studentId = http().addStudent(platform).getResult().getStudentId();
        Node natives = page("/com/obrira/koala/controller/school/recruit/NativeStudents.fxml");
        TableView<Student> table = find(natives, "studentTable");
        until(() -> table.getItems().size() == 2);
        fx(() -> {
            // The new row is ticked by setting checked on its item inside fx, not by clicking a
            // cell.
            table.getItems().stream().filter(s -> s.getStudentId() == studentId).findFirst().get().setChecked(true);
            return null;
        });
        // The reply to the 批量注册账号 confirmation is queued first. The progress dialog that follows
        // is then the topmost node, and 开始注册 is clicked on it.
        answer("确定");
        click(natives, "批量注册账号");
        until(() -> top() != null);
        Node progress = fx(() -> top());
        click(progress, "开始注册");
        // the close button comes back once the last student is through
        until(() -> progress.lookupAll(".button").stream().anyMatch(b -> "关闭".equals(((Button) b).getText()) && !b.isDisabled()));
        click(progress, "关闭");
        // After closing, the server must hold a Kocla account for the added student.
        until(() -> call(() -> http().getStudenByStudentId(studentId).getKoclaAccount()) != null);
        // Removes the added student from the stored list so that tests expecting a single platform
        // student still see one. This line is reached only when every step above passed.
        Stored.students(server()).removeIf(s -> s.getStudentId() == studentId);
    }

    @Test
    void followListsOpenFromTheStudentRows() throws Exception {
        // A new student without an account is added so that its row shows the 注册 and 绑定 links.
        addStudent("郑小东", "13900000031");
        Node archives = page(ARCHIVES);
        TableView<Student> students = find(archives, "studentTable");
        until(() -> students.getItems().stream().anyMatch(s -> "郑小东".equals(s.getStudentName())));
        // the 账号 column's own width holds the 注册 and 绑定 links of a student without an account
        TableColumn<Student, ?> account = students.getColumns().stream().filter(c -> "账号".equals(c.getText())).findFirst().get();
        // applyCss and layout run first so the links exist and report real sizes. The region two
        // levels above a 绑定 link is measured with prefWidth(-1), its width with no height limit,
        // and must fit within the column's preferred width.
        assertTrue(fx(() -> {
            archives.getScene().getRoot().applyCss();
            archives.getScene().getRoot().layout();
            Node link = archives.lookupAll(".hyperlink").stream().filter(l -> "绑定".equals(((Hyperlink) l).getText())).findFirst().get();
            return account.getPrefWidth() >= ((Region) link.getParent().getParent()).prefWidth(-1);
        }));
        // 我的跟进 is opened from the row whose student is the one just added.
        rowLink(students, s -> "郑小东".equals(s.getStudentName()), "我的跟进");
        until(() -> inDialog("studentFollowTable") != null);
        TableView<StudentFollow> mine = find(fx(() -> top()), "studentFollowTable");
        // the manager sees every student of the school without a student record yet
        until(() -> mine.getItems().stream().anyMatch(f -> "郑小东".equals(f.getStudentName())));
        // The follow dialog is closed before the next page opens, so the later top() finds only
        // the 跟进情况 dialog.
        fx(() -> {
            KoalaApplication.hideModalMessageAll();
            return null;
        });
        until(() -> top() == null);
        Node natives = page("/com/obrira/koala/controller/school/recruit/NativeStudents.fxml");
        TableView<Student> platform = find(natives, "studentTable");
        until(() -> platform.getItems().size() == 1);
        // The native list's single row opens 跟进情况, the list of all follow states.
        rowLink(platform, s -> true, "跟进情况");
        until(() -> inDialog("studentFollowTable") != null);
        Node view = fx(() -> top());
        TableView<StudentFollow> all = find(view, "studentFollowTable");
        ComboBox<?> followed = find(view, "isFollowQuery");
        // idle lets pending FX work finish before the filter changes.
        idle();
        fx(() -> {
            // Index 0 of isFollowQuery is chosen and queried. The result must still hold 郑小东 while
            // every row has getIsFollow false.
            followed.getSelectionModel().select(0);
            return null;
        });
        click(view, "查询");
        until(() -> all.getItems().stream().anyMatch(f -> "郑小东".equals(f.getStudentName()))
                && all.getItems().stream().noneMatch(StudentFollow::getIsFollow));
    }

    /**
     * 查看 → 报班: 取消 gives the main window back, and 保存 enrols in the class chosen and in the
     * package's class, the package chosen filling its fields and 计算总费用's total, and no package
     * (none yet, or 无套餐方式) leaving the package's fee out; each label names the field beside it.
     */
    @Test
    void enrolmentFromTheArchiveViewIsCancelledOrSaved() throws Exception {
        // The student gets 2000, and available is read before any enrolment so that the end can
        // check exactly one 1700 charge. open holds the course and class ids. packageClass is a
        // one-slot array so that an fx lambda can hand back the package class id.
        Student student = addStudent("郑小北", "13900000037");
        charge(student.getStudentId(), 2000);
        int[] open = openClass(0, false);
        int[] packageClass = new int[1];
        double available = available(student.getStudentId());
        // The dialog is opened twice. The 取消 pass must store nothing and the 保存 pass one report,
        // so the single report asserted at the end shows that the cancel left no trace.
        for (String button : List.of("取消", "保存")) {
            fx(() -> {
                ViewStudentArchivesController.showDialog(student, null);
                return null;
            });
            until(() -> inDialog("studentName") instanceof Label name && "郑小北".equals(name.getText()));
            click(top(), "报班");
            until(() -> inDialog("courseComboBox") instanceof ComboBox<?> box && !box.getItems().isEmpty());
            Node dialog = top();
            if ("保存".equals(button)) {
                // 计算总费用 with no package chosen: the 总价 is the 实收 alone
                click(dialog, "计算总费用");
                // Before any course, fee or package is set, the total reads 0.0.
                assertEquals("0.0", fx(() -> ((Label) dialog.lookup("#discountAllPrice")).getText()));
                choose(dialog, "courseComboBox", open[0]);
                until(() -> inDialog("teacherCombobx") instanceof ComboBox<?> box && !box.getItems().isEmpty()
                        && inDialog("discountComboBox") instanceof ComboBox<?> packages && packages.getItems().size() > 1);
                ComboBox<ClassVo> classes = find(dialog, "teacherCombobx");
                ComboBox<Discount> packages = find(dialog, "discountComboBox");
                ComboBox<ClassView> packageClasses = find(dialog, "discountClassComboBox");
                DatePicker packageStart = find(dialog, "discountBeginDate");
                DoubleSpinner fee = find(dialog, "receiptsFee");
                fx(() -> {
                    // The package at index 1, the open class and the 1500 fee are set together.
                    // The package class list fills afterwards, hence the wait before its first
                    // entry is taken.
                    packages.getSelectionModel().select(1);
                    classes.getSelectionModel().select(classes.getItems().stream().filter(c -> c.getClassId() == open[1]).findFirst().get());
                    fee.setValue(1500.0);
                    return null;
                });
                until(() -> !packageClasses.getItems().isEmpty());
                packageClass[0] = fx(() -> {
                    packageClasses.getSelectionModel().select(0);
                    packageStart.setValue(LocalDate.now());
                    return packageClasses.getValue().getClassId();
                });
                // Worked total: the 1500 paid plus 200 for the package's hours gives the 1700.0
                // asserted below. The discount field is typed before the calculation.
                type(dialog, "discount", "100");
                click(dialog, "计算总费用");
                // the package's 4 hours of 初中英语小组课 at 50 beside the 1500 paid
                assertEquals("初中英语小组课", fx(() -> ((Label) dialog.lookup("#discountCourse")).getText()));
                assertEquals("1700.0", fx(() -> ((Label) dialog.lookup("#discountAllPrice")).getText()));
                // each label names the field beside it: the hours, the fees, the month and gift figures
                assertEquals(List.of("购买课时：", "应收金额：", "实收课时单价(￥)：", "其中首月实收(￥):", "辅课程的价格：", "总价："),
                        fx(() -> List.of(caption(dialog, "bugHour"), caption(dialog, "receivableFee"), caption(dialog, "receiptsFee"),
                                caption(dialog, "beginMoney"), caption(dialog, "discountCoursePrice"), caption(dialog, "discountAllPrice"))));
                // 无套餐方式 after the package: 计算总费用 and the confirmation take the 1500 alone
                fx(() -> {
                    // Back at index 0 the package part drops out of the total, leaving 1500.0.
                    packages.getSelectionModel().select(0);
                    return null;
                });
                click(dialog, "计算总费用");
                assertEquals("1500.0", fx(() -> ((Label) dialog.lookup("#discountAllPrice")).getText()));
                alerts.clear();
                // 取消 is queued as the reply, so this 保存 only shows the confirmation, whose text
                // must name 1500.00元, and stores nothing.
                answer("取消");
                click(dialog, "保存");
                assertTrue(alerts.toString().contains("1500.00元"), alerts.toString());
                fx(() -> {
                    // The package is chosen again for the real save, with its start five days
                    // ahead. The end of the test checks that this date is what the package place
                    // stores.
                    packages.getSelectionModel().select(1);
                    return null;
                });
                until(() -> !packageClasses.getItems().isEmpty());
                fx(() -> {
                    packageClasses.getSelectionModel().select(0);
                    packageStart.setValue(LocalDate.now().plusDays(5));
                    return null;
                });
                answer("确定");
            }
            // In the 保存 pass, the 确定 queued above answers the confirmation. Either button must
            // close the dialog.
            click(dialog, button);
            until(() -> top() == null);
        }
        // After both passes there is one report for the chosen class and an enabled place in the
        // package class.
        assertEquals(1, http().findListByStudentIdAndClassId(student.getStudentId(), open[1]).size());
        assertEquals(1, http().getStudentClassByStudentId(student.getStudentId(), packageClass[0]).getEnabled());
        // the gift place starts on the day chosen for it
        assertEquals(LocalDate.now().plusDays(5), CalendarUtils.dateToLocalDate(http().getStudentClassByStudentId(student.getStudentId(), packageClass[0]).getCourseDate()));
        // The wallet lost exactly 1700, and this student's tuition fees sum to the same amount.
        // The single page of 500 rows is expected to hold them all.
        assertEquals(available - 1700, available(student.getStudentId()), 0.001);
        assertEquals(1700.0, http().pagedTuitions(new PageRequest(1, 500)).getContent().stream()
                .filter(t -> t.getStudent().getStudentId() == student.getStudentId()).mapToDouble(t -> t.getFee()).sum(), 0.001);
    }

    /** 查看 → 报班 of a 多科强化班 class: the end date, picked last and changed, prices the dates that are saved. */
    @Test
    void monthEnrolmentFromTheArchiveViewIsPricedByItsEndDate() throws Exception {
        // Same path as the plain enrolment, but through the 多科强化班 button, whose course list must
        // come to include course 3.
        Student student = addStudent("郑小月", "13900000038");
        charge(student.getStudentId(), 2000);
        fx(() -> {
            ViewStudentArchivesController.showDialog(student, null);
            return null;
        });
        until(() -> inDialog("studentName") instanceof Label name && "郑小月".equals(name.getText()));
        click(top(), "报班");
        until(() -> inDialog("courseComboBox") != null);
        Node dialog = top();
        // Cleared before the button, so the empty check below sees only alerts that the button
        // itself raised.
        alerts.clear();
        click(dialog, "多科强化班");
        until(() -> inDialog("courseComboBox") instanceof ComboBox<?> box && box.getItems().stream().anyMatch(c -> ((Course) c).getCourseId() == 3));
        // the button's own reset of the dates asks for no course
        assertEquals(List.of(), alerts);
        choose(dialog, "courseComboBox", 3);
        until(() -> inDialog("teacherCombobx") instanceof ComboBox<?> box && !box.getItems().isEmpty());
        ComboBox<ClassVo> classes = find(dialog, "teacherCombobx");
        DatePicker end = find(dialog, "courseEndDate");
        IntegerSpinner days = find(dialog, "bugHour");
        // Class 3 is chosen, then the start date, and the end date last, because the priced fields
        // follow the dates.
        fx(() -> {
            classes.getSelectionModel().select(classes.getItems().stream().filter(c -> c.getClassId() == 3).findFirst().get());
            ((DatePicker) dialog.lookup("#courseStartDate")).setValue(LocalDate.of(2027, 1, 11));
            end.setValue(LocalDate.of(2027, 2, 26));
            return null;
        });
        // February's 20 days are the course's whole month: 1200
        assertEquals(List.of(35, "2018.18", "其中2月实收(￥):"), fx(() -> List.of(days.getValue(), ((Label) dialog.lookup("#receivableFee")).getText(), ((Label) dialog.lookup("#endMonth")).getText())));
        // Moving the end back into January keeps only the January stretch: 15 days, that is 35
        // less February's 20. The receivable becomes 818.18, the earlier 2018.18 less February's
        // 1200, and the month label turns to 末月. The 1200 fee is set only after the end date has
        // changed.
        fx(() -> {
            end.setValue(LocalDate.of(2027, 1, 29));
            ((DoubleSpinner) dialog.lookup("#receiptsFee")).setValue(1200.0);
            return null;
        });
        assertEquals(List.of(15, "818.18", "其中末月实收(￥):"), fx(() -> List.of(days.getValue(), ((Label) dialog.lookup("#receivableFee")).getText(), ((Label) dialog.lookup("#endMonth")).getText())));
        // The save must store the shortened figures: 15 hours and the January end date.
        type(dialog, "discount", "100");
        answer("确定");
        click(dialog, "保存");
        until(() -> top() == null);
        StudentReport saved = http().findListByStudentIdAndClassId(student.getStudentId(), 3).get(0);
        assertEquals(List.of(15, LocalDate.of(2027, 1, 29)), List.of(saved.getBugHour(), CalendarUtils.dateToLocalDate(saved.getEndDate())));
    }

    @Test
    void enrolmentDialogsOfferTheSchoolsCourses() throws Exception {
        Student student = http().getStudenByStudentId(1);
        OrderInfoWd order = new OrderInfoWd();
        order.setOrderWdId(1);
        order.setStudentId(1);
        order.setCourseUuid("course-0001");
        order.setDeposit(200.0);
        order.setDeduction(0.0);
        // The four dialogs each open for student 1. The Wd dialog gets an order built above with a
        // 200 deposit and a course uuid.
        List<Runnable> opens = List.of(
                () -> WdAddNewStudentReportController.showDialog(order, student, 0, null),
                () -> AddNewAuditionController.showDialog(student, 0, null),
                () -> AddAuditionClassController.showDialog(student),
                () -> AddStudentClassController.showDialog(student, 0, null));
        for (Runnable open : opens) {
            // Whatever the previous dialog left is closed first, so top() finds the dialog just
            // opened.
            closeDialogs();
            fx(() -> {
                open.run();
                return null;
            });
            // Either combo id is accepted, because the class enrolment dialog names its course box
            // course while the others use courseComboBox.
            until(() -> inDialog("courseComboBox") instanceof ComboBox<?> box && !box.getItems().isEmpty()
                    || inDialog("course") instanceof ComboBox<?> course && !course.getItems().isEmpty());
        }
    }

    @Test
    void auditionIsBookedInTheClassChosenAndAPastStartIsRefused() throws Exception {
        Student student = http().getStudenByStudentId(2);
        // An open class of teach method 0 is taken; lessons are not required for an audition
        // booking.
        int[] open = openClass(0, false);
        fx(() -> {
            AddAuditionClassController.showDialog(student);
            return null;
        });
        until(() -> inDialog("courseComboBox") instanceof ComboBox<?> box && !box.getItems().isEmpty());
        Node dialog = top();
        choose(dialog, "courseComboBox", open[0]);
        until(() -> inDialog("teacherCombobx") instanceof ComboBox<?> box && !box.getItems().isEmpty());
        ComboBox<ClassVo> classes = find(dialog, "teacherCombobx");
        DatePicker start = find(dialog, "courseStartDate");
        fx(() -> {
            classes.getSelectionModel().select(classes.getItems().stream().filter(c -> c.getClassId() == open[1]).findFirst().get());
            // A start of yesterday must be refused with its alert before today's date is set.
            start.setValue(LocalDate.now().minusDays(1));
            return null;
        });
        alerts.clear();
        click(dialog, "保存");
        until(() -> alerts.contains("开始试听日期必须大于等于当前日期！"));
        // The count is taken after the refusal, so the +1 below counts only the successful save.
        int before = http().findListByStudentIdAndClassId(2, open[1]).size();
        fx(() -> {
            start.setValue(LocalDate.now());
            return null;
        });
        answer("确定");
        click(dialog, "保存");
        until(() -> top() == null);
        List<StudentReport> reports = http().findListByStudentIdAndClassId(2, open[1]);
        assertEquals(before + 1, reports.size());
        // The newest report carries consume type 4, and an audition order with state 0 must exist
        // for student 2 in that class.
        assertEquals(4, reports.get(reports.size() - 1).getConsumeType());
        // it is an order to pay (试听订单)
        assertTrue(http().pagedAuditionOrderView(new PageRequest(1, 100)).getContent().stream()
                .anyMatch(o -> o.getStudentId() == 2 && o.getClassId() == open[1] && o.getOrderState() == 0));
    }

    @Test
    void trialLessonsAreBookedOnlyOnceTickedAndPaidAsAnOrder() throws Exception {
        Student student = http().getStudenByStudentId(3);
        // Teach method 1 with lessons is asked for, because the booking is made by ticking a
        // lesson in curcTable.
        int[] open = openClass(1, true);
        fx(() -> {
            AddNewAuditionController.showDialog(student, 0, null);
            return null;
        });
        until(() -> inDialog("courseComboBox") instanceof ComboBox<?> box && !box.getItems().isEmpty());
        Node dialog = top();
        // 小组课 narrows the course list. The wait checks that the chosen course is among the
        // narrowed items before it is picked.
        click(dialog, "小组课");
        until(() -> inDialog("courseComboBox") instanceof ComboBox<?> box
                && box.getItems().stream().anyMatch(c -> ((Course) c).getCourseId() == open[0]));
        choose(dialog, "courseComboBox", open[0]);
        until(() -> inDialog("classComboBox") instanceof ComboBox<?> box && !box.getItems().isEmpty());
        ComboBox<ClassVo> classes = find(dialog, "classComboBox");
        fx(() -> {
            classes.getSelectionModel().select(classes.getItems().stream().filter(c -> c.getClassId() == open[1]).findFirst().get());
            return null;
        });
        TableView<CurriculumVo> lessons = find(dialog, "curcTable");
        until(() -> !lessons.getItems().isEmpty());
        // each lesson shows its day
        TableColumn<CurriculumVo, ?> day = fx(() -> lessons.getColumns().stream().filter(c -> "上课日期".equals(c.getText())).findFirst().get());
        // The day column's first cell must read the first lesson's date as
        // CalendarUtils.formatDate writes it.
        assertEquals(CalendarUtils.formatDate(lessons.getItems().get(0).getCurriculumDate()), fx(() -> day.getCellData(0)));
        Button save = find(dialog, "submitBtn");
        // Save starts disabled while no lesson is ticked.
        assertTrue(save.isDisabled());
        int before = http().findStudentCurriculumByStudentIdAndClassId(3, open[1]).size();
        fx(() -> {
            // Ticking the first lesson's item is the only change before saving, and the booked
            // count must then grow by exactly one.
            lessons.getItems().get(0).setChecked(true);
            return null;
        });
        alerts.clear();
        answer("确定");
        click(dialog, "保存");
        until(() -> top() == null);
        assertEquals(before + 1, http().findStudentCurriculumByStudentIdAndClassId(3, open[1]).size());
        // an audition is no enrolment: the student stays on the follow lists
        assertFalse(http().getStudenByStudentId(3).getIsReport());

        // the audition is an order to pay (试听订单), under its teach method (小班: a 小组课 course)
        Node orders = page("/com/obrira/koala/controller/school/curriculum/student/AuditionOrder.fxml");
        TableView<AuditionOrderView> list = find(orders, "auditiionOrderTable");
        // The 小班 filter must list the order of student 3 in the booked class.
        click(orders, "小班");
        until(() -> list.getItems().stream().anyMatch(o -> o.getStudentId() == 3 && o.getClassId() == open[1]));
        // 报读信息 lights the button of the same teach method
        rowLink(list, o -> o.getStudentId() == 3, "报读信息");
        until(() -> inDialog("studentTable") instanceof TableView<?> table && !table.getItems().isEmpty());
        Node info = top();
        // The highlighted toggle is found by the colour in its inline style, and it must be the 小班
        // one.
        assertEquals("小班", fx(() -> info.lookupAll(".toggle-button").stream().map(n -> (ToggleButton) n)
                .filter(b -> b.getStyle().contains("#FFE5B4")).findFirst().get().getText()));
        closeDialogs();
        // paid, once the student has a record (建学籍), from the student's account, and kept as a charge record (试听缴费)
        http().createStudentArchives(student);
        charge(3, 500.0);
        rowLink(list, o -> o.getStudentId() == 3, "缴费");
        until(() -> inDialog("paid") != null);
        Node pay = top();
        // the booked lesson shows its day and hour
        TableView<StudentCourse> booked = find(pay, "courseTable");
        until(() -> !booked.getItems().isEmpty());
        TableColumn<StudentCourse, ?> at = fx(() -> booked.getColumns().stream().filter(c -> "上课时间".equals(c.getText())).findFirst().get());
        assertEquals(CalendarUtils.formatDateTimeNotSecond(booked.getItems().get(0).getStartTime()), fx(() -> at.getCellData(0)));
        RadioButton charged = find(pay, "needPay");
        DoubleSpinner paid = find(pay, "paid");
        fx(() -> {
            // needPay is fired so that the payment is charged, then 600 is set, more than the 500
            // held.
            charged.fire();
            paid.getValueFactory().setValue(600.0);
            return null;
        });
        // beyond the student's 500.0 and no overdraft: refused, nothing paid, the dialog stays
        click(pay, "保存");
        // idle lets the refused save finish, and the balance must still be the 500 charged.
        idle();
        assertEquals(500.0, http().getStudenByStudentId(3).getStudentWallet().getBalance());
        fx(() -> {
            paid.getValueFactory().setValue(70.0);
            return null;
        });
        // 70 goes through: a 试听缴费 record of -70 appears and the balance becomes 430, that is 500
        // less 70.
        click(pay, "保存");
        until(() -> call(() -> http().findChargeRecordByStudentId(3)).stream()
                .anyMatch(c -> c.getType() == ChargeType.SHITINGJIAOFEI && c.getMoney() == -70.0));
        assertEquals(430.0, http().getStudenByStudentId(3).getStudentWallet().getBalance());
    }

    @Test
    void wdOrderIsEnrolledOnlyWithAsManyHoursAsTicked() throws Exception {
        int[] open = openClass(0, true);
        Student student = http().getStudenByStudentId(4);
        OrderInfoWd order = new OrderInfoWd();
        order.setOrderWdId(2);
        order.setStudentId(4);
        // The order names the open class's course by its uuid, found among the enabled courses.
        // Student 4 is given a deposit of 100 and a deduction of 50.
        order.setCourseUuid(http().getEnabledCourseList().stream().filter(c -> c.getCourseId() == open[0]).findFirst().get().getUuid());
        order.setDeposit(100.0);
        order.setDeduction(50.0);
        fx(() -> {
            WdAddNewStudentReportController.showDialog(order, student, 0, null);
            return null;
        });
        until(() -> inDialog("classComboBox") instanceof ComboBox<?> box && !box.getItems().isEmpty());
        Node dialog = top();
        ComboBox<ClassVo> classes = find(dialog, "classComboBox");
        fx(() -> {
            classes.getSelectionModel().select(classes.getItems().stream().filter(c -> c.getClassId() == open[1]).findFirst().get());
            return null;
        });
        TableView<CurriculumVo> lessons = find(dialog, "curcTable");
        until(() -> !lessons.getItems().isEmpty());
        IntegerSpinner buyCount = find(dialog, "buyCount");
        fx(() -> {
            // buyCount is set to one more than the hours of all listed lessons, which must be
            // refused. Next it is set to the first lesson's hours alone, which must be accepted.
            buyCount.setValue(lessons.getItems().stream().mapToInt(CurriculumVo::getClassTime).sum() + 1);
            return null;
        });
        alerts.clear();
        click(dialog, "保存学员报读班级信息");
        until(() -> alerts.contains("报读课时数必须等于已选课时数!"));
        // Counted after the refusal, so the +1 below belongs to the accepted save.
        int before = http().findListByStudentIdAndClassId(4, open[1]).size();
        fx(() -> {
            buyCount.setValue(lessons.getItems().get(0).getClassTime());
            return null;
        });
        answer("确定");
        click(dialog, "保存学员报读班级信息");
        until(() -> top() == null);
        List<StudentReport> reports = http().findListByStudentIdAndClassId(4, open[1]);
        assertEquals(before + 1, reports.size());
        // The new report carries consume type 1.
        assertEquals(1, reports.get(reports.size() - 1).getConsumeType());
    }

    @Test
    void studentIsPutInATeamClassFromTodayOn() throws Exception {
        int[] open = openClass(1, false);
        // Student 5 gets 1000, the amount this enrolment must take: 800 for the class and 200 for
        // the package.
        charge(5, 1000.0);
        Student student = http().getStudenByStudentId(5);
        fx(() -> {
            AddStudentClassController.showDialog(student, 0, null);
            return null;
        });
        until(() -> inDialog("course") instanceof ComboBox<?> box && !box.getItems().isEmpty());
        Node dialog = top();
        // the degree of the student's order: course, hours, unit price, discount, amount
        TableView<?> degrees = find(dialog, "degreeTable");
        until(() -> !degrees.getItems().isEmpty());
        // First-row cells of each degree column, in column order. 10 hours at 80 with discount 1.0
        // gives 800.
        assertEquals(List.of("初中英语小组课", 10, 80.0, 1.0, 800.0), fx(() -> degrees.getColumns().stream().map(c -> c.getCellData(0)).toList()));
        choose(dialog, "course", open[0]);
        until(() -> inDialog("teachClass") instanceof ComboBox<?> box && !box.getItems().isEmpty()
                && inDialog("discount") instanceof ComboBox<?> packages && packages.getValue() != null);
        ComboBox<ClassView> classes = find(dialog, "teachClass");
        DatePicker start = find(dialog, "courseDate");
        DoubleSpinner paid = find(dialog, "paid");
        // the package's fields show for a package only: its class, start date, hours and prices
        ComboBox<Discount> packages = find(dialog, "discount");
        ComboBox<ClassView> packageClasses = find(dialog, "teamTeachClass");
        DatePicker packageStart = find(dialog, "teamBeginDate");
        // shown walks up through the parents, so a field inside a hidden pane counts as hidden. No
        // package means neither package field is visible.
        assertFalse(fx(() -> shown(packageClasses) || shown(packageStart)));
        fx(() -> {
            packages.getSelectionModel().select(1);
            return null;
        });
        until(() -> shown(packageClasses) && shown(packageStart) && !packageClasses.getItems().isEmpty());
        double available = available(5);
        int[] packageClass = new int[1];
        // One fx block sets every field and returns the class's deduct method for the check after
        // the save. The start of yesterday is there to be refused first.
        int deductMethod = fx(() -> {
            classes.getSelectionModel().select(classes.getItems().stream().filter(c -> c.getClassId() == open[1]).findFirst().get());
            start.setValue(LocalDate.now().minusDays(1));
            paid.setValue(800.0);
            packageClasses.getSelectionModel().select(0);
            packageStart.setValue(LocalDate.now());
            packageClass[0] = packageClasses.getValue().getClassId();
            return classes.getValue().getDeductMethod();
        });
        alerts.clear();
        click(dialog, "保存");
        until(() -> alerts.contains("开始上课日期必须大于等于当前日期！"));
        fx(() -> {
            start.setValue(LocalDate.now());
            return null;
        });
        answer("确定");
        click(dialog, "保存");
        until(() -> top() == null);
        // The place for the chosen class must be enabled with hours bought and 800 paid. A report
        // with the same 800 and hours must exist for it.
        StudentClass joined = http().getStudentClassByStudentId(5, open[1]);
        assertEquals(1, joined.getEnabled());
        assertTrue(joined.getBugHour() > 0);
        // paid: the 800 received for it in all, kept for 排课记录 and 收费流水
        assertEquals(800.0, joined.getPaid(), 0.001);
        assertTrue(http().findListByStudentIdAndClassId(5, open[1]).stream().anyMatch(r -> r.getReceiptsFee() == 800.0 && r.getBugHour() == joined.getBugHour()));
        assertEquals(1, http().getStudentClassByStudentId(5, packageClass[0]).getEnabled());
        // the place takes the class's deduct method, and the wallet pays the 800 and the package's
        // 2 hours at 100 as tuitions
        assertEquals(deductMethod, joined.getDeductMethod());
        assertEquals(available - 1000, available(5), 0.001);
        List<Tuition> tuitions = http().pagedTuitions(new PageRequest(1, 500)).getContent();
        assertTrue(tuitions.stream().anyMatch(t -> t.getStudent().getStudentId() == 5 && t.getTeachClass().getClassId() == open[1] && t.getFee() == 800.0));
        assertTrue(tuitions.stream().anyMatch(t -> t.getStudent().getStudentId() == 5 && t.getTeachClass().getClassId() == packageClass[0] && t.getFee() == 200.0));
    }

    /** 建学籍's 多科强化班 tab: the end date, picked last and changed, prices the dates that are saved. */
    @Test
    void monthPlaceIsPricedByItsEndDate() throws Exception {
        // Student 5 gets 2000 on top of whatever earlier tests left, so the save cannot fail for
        // lack of money.
        charge(5, 2000.0);
        Student student = http().getStudenByStudentId(5);
        fx(() -> {
            AddStudentClassController.showDialog(student, 0, null);
            return null;
        });
        until(() -> inDialog("dayCourse") instanceof ComboBox<?> box && !box.getItems().isEmpty());
        Node dialog = top();
        fx(() -> {
            ((TabPane) dialog.lookup("#choiceClass")).getSelectionModel().select(2);
            return null;
        });
        choose(dialog, "dayCourse", 3);
        until(() -> inDialog("dayTeachClass") instanceof ComboBox<?> box && !box.getItems().isEmpty()
                && inDialog("dayDiscount") instanceof ComboBox<?> packages && packages.getValue() != null);
        ComboBox<ClassView> classes = find(dialog, "dayTeachClass");
        DatePicker end = find(dialog, "dayEndDate");
        // The end picker's skin is awaited before any value is set on it.
        until(() -> end.getSkin() != null);
        fx(() -> {
            classes.getSelectionModel().select(classes.getItems().stream().filter(c -> c.getClassId() == 3).findFirst().get());
            ((DatePicker) dialog.lookup("#dayBeginDate")).setValue(LocalDate.of(2027, 1, 11));
            end.setValue(LocalDate.of(2027, 2, 26));
            return null;
        });
        List<String> figures = List.of("dayBugHour", "dayTotalPrice", "endMonth");
        // Same dates and figures as in the archive view's 报班, read here as label texts: 35,
        // 2018.18 and the February month label.
        assertEquals(List.of("35", "2018.18", "其中2月实收(￥):"), fx(() -> figures.stream().map(id -> ((Label) dialog.lookup("#" + id)).getText()).toList()));
        // The shorter end and the 1200 fee bring the labels to 15 and 818.18, with the 末月 label.
        fx(() -> {
            end.setValue(LocalDate.of(2027, 1, 29));
            ((DoubleSpinner) dialog.lookup("#dayPaid")).setValue(1200.0);
            return null;
        });
        assertEquals(List.of("15", "818.18", "其中末月实收(￥):"), fx(() -> figures.stream().map(id -> ((Label) dialog.lookup("#" + id)).getText()).toList()));
        answer("确定");
        click(dialog, "保存");
        until(() -> top() == null);
        // The stored place keeps 15 hours, a receivable of 818.18 and the January end date.
        StudentClass place = http().getStudentClassByStudentId(5, 3);
        assertEquals(List.of(15, 818.18, LocalDate.of(2027, 1, 29)),
                List.of(place.getBugHour(), place.getReceivableFee(), CalendarUtils.dateToLocalDate(place.getCourseEnddate())));
    }

    /** The caption on the field's left: the label in the first column of the field's grid row. */
    private static String caption(Node dialog, String id) {
        // The field's parent is cast to GridPane. Row indexes are compared with equals because
        // GridPane returns them as Integer objects. The result is null when no label sits in
        // column 0 of that row.
        Node field = dialog.lookup("#" + id);
        return ((GridPane) field.getParent()).getChildren().stream()
                .filter(n -> n instanceof Label && GridPane.getColumnIndex(n) == 0 && GridPane.getRowIndex(n).equals(GridPane.getRowIndex(field)))
                .map(n -> ((Label) n).getText()).findFirst().orElse(null);
    }

    /** Whether the user sees the node: it and every pane it sits in are shown. */
    private static boolean shown(Node node) {
        // The recursion ends at the scene root, whose parent is null. Any invisible ancestor makes
        // the node count as hidden.
        return node.isVisible() && (node.getParent() == null || shown(node.getParent()));
    }

    @Test
    void koclaOrderIsValidatedOnlyWithItsCodeThenGetsItsStudentRecord() throws Exception {
        Node orders = page("/com/obrira/koala/controller/school/recruit/KoclaOrders.fxml");
        TableView<KoclaOrderInfo> table = find(orders, "koclaOrderInfoTable");
        // Only two orders must fall within the month range queried here.
        setDates(orders, "2026-12-01", "2026-12-31");
        click(orders, "查询");
        until(() -> table.getItems().size() == 2);
        rowLink(table, o -> o.getOrderId() == 1, "验证订单");
        until(() -> inDialog("validOrderDialog") != null);
        Node dialog = fx(() -> top());
        // The code 111111 must be refused before 246810 is typed over it.
        type(dialog, "validateCode", "111111");
        alerts.clear();
        click(dialog, "验证订单");
        until(() -> alerts.contains("订单密码错误，验证失败！"));
        type(dialog, "validateCode", "246810");
        click(dialog, "验证订单");
        // then the student's archive (添加学员档案) and record (建学籍), with the order's Kocla account
        until(() -> inDialog("addStudentDialog") != null);
        Node archive = fx(() -> top());
        type(archive, "studentName", "郑小林");
        type(archive, "attendSchool", "实验中学");
        type(archive, "guard1", "郑先生");
        type(archive, "guardContact1", "13900000016");
        ComboBox<StudyGrade> grade = find(archive, "grade");
        fx(() -> {
            grade.getSelectionModel().select(6);
            return null;
        });
        answer("确定");
        // After the archive is submitted and its confirmation answered, the class enrolment dialog
        // opens and order 1's status must read 3.
        click(archive, "提交");
        // the record made, 报班 opens
        until(() -> inDialog("teachClass") != null);
        assertEquals(3, statusOf(1));
    }

    @Test
    void orderPagesFilterByTeacherAndDate() throws Exception {
        Node yjj = page("/com/obrira/koala/controller/school/recruit/OrderFromYjj.fxml");
        TableView<?> yjjTable = find(yjj, "koclaOrderInfoTable");
        // A range ending on the 8th leaves one order. Widened to the whole month, the teacher
        // filter 周 also leaves one.
        setDates(yjj, "2026-12-01", "2026-12-08");
        click(yjj, "查询");
        until(() -> yjjTable.getItems().size() == 1);
        setDates(yjj, "2026-12-01", "2026-12-31");
        type(yjj, "teacherNameField", "周");
        click(yjj, "查询");
        until(() -> yjjTable.getItems().size() == 1);

        Node wd = page("/com/obrira/koala/controller/school/recruit/OrderInfoWd.fxml");
        TableView<?> wdTable = find(wd, "orderInfoWdTable");
        // The Wd orders page filters by the student-name fragment 小芳 within the month.
        setDates(wd, "2026-12-01", "2026-12-31");
        type(wd, "studentNameTextField", "小芳");
        click(wd, "查询");
        until(() -> wdTable.getItems().size() == 1);

        Node members = page("/com/obrira/koala/controller/school/recruit/orderOfHuiYuanFromYjj.fxml");
        TableView<?> memberTable = find(members, "koclaOrderInfoTable");
        // The member orders page uses the third range, ending on the 10th, and must also list one
        // order.
        setDates(members, "2026-12-01", "2026-12-10");
        click(members, "查询");
        until(() -> memberTable.getItems().size() == 1);
    }

    @Test
    void competitionResultIsAddedAndListed() throws Exception {
        fx(() -> {
            AddStudentResultController.showDialog(new Student(2), 0, null);
            return null;
        });
        until(() -> inDialog("resultName") != null);
        Node dialog = fx(() -> top());
        ComboBox<String> type = find(dialog, "resultType");
        DatePicker date = find(dialog, "examDate");
        // Result type index 0 and the exam date are set in fx. The text abc must be refused as a
        // bad format before 88 is stored and read back as the float 88.
        fx(() -> {
            type.getSelectionModel().select(0);
            date.setValue(LocalDate.of(2026, 12, 1));
            return null;
        });
        type(dialog, "resultName", "市英语演讲赛");
        type(dialog, "result", "abc");
        alerts.clear();
        click(dialog, "保存");
        until(() -> alerts.contains("成绩输入格式错误"));
        type(dialog, "result", "88");
        click(dialog, "保存");
        until(() -> call(() -> http().getStudentResultInfoByStudentId(2).size()) == 1);
        assertEquals(88f, http().getStudentResultInfoByStudentId(2).get(0).getResult());

        fx(() -> {
            // The result list for student 2 must show the single stored entry once its rows load.
            StudentResultListController.showDialog(new Student(2), null);
            return null;
        });
        until(() -> inDialog("studentResultTable") != null);
        TableView<?> results = find(fx(() -> top()), "studentResultTable");
        until(() -> results.getItems().size() == 1);
    }

    @Test
    void purchaseIsRecordedOnlyForAnAccountBoundToKocla() throws Exception {
        server();
        // The same params are sent twice, only userName changing: the parent's phone account
        // yields code 4, and the student's Kocla account yields code 0.
        Map<String, String> params = new HashMap<>();
        // the parent's account of 吴小强 is no Kocla account
        params.put("userName", "13900000015");
        params.put("phone", "13900000015");
        params.put("classesId", "8a2100d14f6abd15014f6e0d5cdc0e21");
        JSONObject refused = KoclaInterfaceUtil.recordERP(params);
        assertEquals(4, refused.getInt("code"));
        params.put("userName", "wuxq2026");
        assertEquals(0, KoclaInterfaceUtil.recordERP(params).getInt("code"));
        // binding needs the account's password
        assertEquals("0", KoclaInterfaceUtil.userRuankoLogin("zhengxl2026", "wrong").getString("code"));
        assertEquals("1", KoclaInterfaceUtil.userRuankoLogin("zhengxl2026", "kocla2026").getString("code"));
    }

    @Test
    void studentRecordOfAnotherArchiveOfTheSameStudentIsFound() throws Exception {
        // A fresh archive of 陈小明 is found to have a record through another archive of the same
        // student. Setting its state to 1 then marks the archive as reported.
        Student added = addStudent("陈小明", "13900000011");
        assertEquals(1, http().checkStudentAlreadlyCreate(added.getStudentId(), 1));
        assertEquals(1, http().updateStudentState(added.getStudentId(), 1));
        assertTrue(http().getStudenByStudentId(added.getStudentId()).getIsReport());
    }

    private static int statusOf(int orderId) throws Exception {
        // Page 1 of 30, filtered by orderId with eq. The first row's status is returned, and
        // get(0) throws when no order matches.
        KoclaOrderQuery query = new KoclaOrderQuery(1, 30);
        query.addFilter("orderId", orderId, "eq");
        return http().pagedKoclaOrderInfos(query).getContent().get(0).getStatusId();
    }

    private static void setDates(Node root, String start, String end) throws Exception {
        // The texts are ISO dates parsed by LocalDate.parse. Both pickers are set in one fx call,
        // and their ids are the same on every order page.
        DatePicker from = find(root, "startDate");
        DatePicker to = find(root, "endDate");
        fx(() -> {
            from.setValue(LocalDate.parse(start));
            to.setValue(LocalDate.parse(end));
            return null;
        });
    }

    /** The node with this id in the topmost dialog, looked up on the FX thread (as until runs). */
    private static Node inDialog(String id) {
        // Null when no dialog is shown, so waits can poll before the dialog exists. lookup gives
        // the first node with that id.
        Node top = top();
        return top == null ? null : top.lookup("#" + id);
    }

    /** The topmost dialog that the program shows over its window. */
    private static Node top() {
        // The dimmer paints its children in list order, so the last child is the one on top.
        List<Node> dialogs = KoalaApplication.getModalDimmer().getChildren();
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    /**
     * {courseId, classId} of an open class of the manager's school whose course has this teach
     * method (with lessons if asked).
     */
    private static int[] openClass(int teachMethod, boolean withLessons) throws Exception {
        // Walks the school's courses of that teach method and their classes, and returns the first
        // class that qualifies. With withLessons, a class qualifies only when
        // getCourseViewsByClassId finds lessons for it.
        int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
        for (Course course : http().getCourseByTeachMethod(teachMethod, schoolId)) {
            Map<String, Object> params = new HashMap<>();
            params.put("schoolId", schoolId);
            params.put("couresId", course.getCourseId());
            for (ClassVo classVo : http().findTeacherClassByStudent(params)) {
                if (!withLessons || !http().getCourseViewsByClassId(classVo.getClassId()).isEmpty()) {
                    return new int[] {course.getCourseId(), classVo.getClassId()};
                }
            }
        }
        // Fails the calling test when no course of that teach method has a fitting class.
        throw new AssertionError("no open class");
    }

    /** The Kocla account dialog of the student, as 注册 (0) and 绑定 (1) open it. */
    private static Node koclaDialog(Student student, int serviceType) throws Exception {
        fx(() -> {
            // The empty handler ignores the result. The wait is for koclaPwd, which both 注册 and 绑定
            // show.
            AddKoclaAccountController.showDialog(student, serviceType, (DialogActionHandler<Object>) result -> { });
            return null;
        });
        until(() -> inDialog("koclaPwd") != null);
        return fx(() -> top());
    }

    /** Picks the course in the dialog's combo box, as the user does (its action fires). */
    private static void choose(Node dialog, String id, int courseId) throws Exception {
        ComboBox<Course> box = find(dialog, id);
        fx(() -> {
            // findFirst().get() throws when the course is not listed, failing the test at this
            // step.
            box.getSelectionModel().select(box.getItems().stream().filter(c -> c.getCourseId() == courseId).findFirst().get());
            return null;
        });
    }

    private static void type(Node root, String id, String text) throws Exception {
        TextInputControl input = find(root, id);
        fx(() -> {
            // setText replaces the whole text, so a value typed again never appends to the refused
            // one. The node must be a TextInputControl.
            input.setText(text);
            return null;
        });
    }
}
