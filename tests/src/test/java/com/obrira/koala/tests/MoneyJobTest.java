/*
 * Drives the student money screens of the school client through JavaFX and checks the server's
 * money rules directly through the REST client. Most UI tests open a page or dialog on the FX
 * thread through fx and look up controls by id. Because loads are asynchronous, they wait with
 * until, and they queue the reply to a confirmation with answer before the click that raises it.
 * Results are then read back from the server and compared with a value read before the action,
 * since other test classes share the same server and data. Helpers at the end build cash charge
 * records, read wallets and find table rows by student id.
 */
package com.obrira.koala.tests;

import static com.obrira.koala.tests.ClassroomJobTest.call;
import static com.obrira.koala.tests.Desk.addStudent;
import static com.obrira.koala.tests.Desk.alerts;
import static com.obrira.koala.tests.Desk.answer;
import static com.obrira.koala.tests.Desk.available;
import static com.obrira.koala.tests.Desk.click;
import static com.obrira.koala.tests.Desk.find;
import static com.obrira.koala.tests.Desk.fx;
import static com.obrira.koala.tests.Desk.http;
import static com.obrira.koala.tests.Desk.idle;
import static com.obrira.koala.tests.Desk.login;
import static com.obrira.koala.tests.Desk.page;
import static com.obrira.koala.tests.Desk.report;
import static com.obrira.koala.tests.Desk.until;
import static com.obrira.koala.tests.TuitionJobTest.dialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calendarfx.view.TimeField;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.controller.school.student.ActiveVoucharController;
import com.obrira.koala.controller.school.student.OverdraftRecordDetailController;
import com.obrira.koala.controller.school.student.RefundMoneyController;
import com.obrira.koala.controller.school.student.StudentConsumeDetailController;
import com.obrira.koala.controller.school.student.TransferAccountsController;
import com.obrira.koala.controller.school.student.ViewStudentClassController;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.OverdraftRecord;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.entity.StudentWallet;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.entity.meta.PayTypeEnum;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.standin.Stored;
import com.obrira.koala.vo.ChargeType;
import com.obrira.koala.vo.CurriculumVo;
import com.obrira.koala.vo.ErpVoucherInfo;
import com.obrira.koala.vo.StudentAccount;
import com.obrira.koala.view.CourseView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The student money screens. Student 3 (黄小刚, no overdraft) carries the charges, refunds and
 * transfers; amounts are checked against what the server held before, since other tests may move
 * money too.
 */
class MoneyJobTest {

    /**
     * Prefix of the fxml resource paths handed to page; the screens named below resolve under this
     * folder.
     */
    private static final String PAGES = "/com/obrira/koala/controller/school/";

    @BeforeAll
    static void logIn() throws Exception {
        // Runs once for the class, so every test acts as the finance user of this session.
        login("finance", "FINANCE");
    }

    @Test
    void accountPageChargesTheSelectedStudentAndShowsTheNewBalance() throws Exception {
        // 吴小强's family account (13900000015) is a parent member: the dialog previews its voucher
        double before = wallet(5).getBalance();
        Node accounts = page(PAGES + "student/StudentAccount.fxml");
        TableView<StudentAccount> table = find(accounts, "studentAccountTable");
        // The table fills asynchronously, and row returns null until student 5 is loaded, so
        // selecting earlier would select nothing.
        until(() -> row(table, 5) != null);
        fx(() -> {
            table.getSelectionModel().select(row(table, 5));
            return null;
        });
        click(accounts, "充值");
        Node dialog = dialog();
        // Cleared so that the required-field message awaited next can only come from this save.
        alerts.clear();
        // Saving with no pay type and no amount must be refused with the required-field alert.
        click(dialog, "保存");
        until(() -> alerts.contains("带 * 选项必填"));
        ComboBox<PayTypeEnum> payType = find(dialog, "payType");
        Spinner<Double> money = find(dialog, "money");
        // Both values are set in one FX call; the voucher preview read next is computed from the
        // chosen amount, so 250.0 gives 12.50 at the rate in the comment below.
        fx(() -> {
            payType.getSelectionModel().select(PayTypeEnum.XJ);
            money.getValueFactory().setValue(250.0);
            return null;
        });
        // 5% of the charge comes back to the family as a voucher
        assertEquals("12.50元", fx(((Label) find(dialog, "voucherMoney"))::getText));
        // The reply is queued before the save because the save opens the confirmation and blocks
        // on it.
        answer("确定");
        click(dialog, "保存");
        // The confirmation text carries the student's name and the amount, so this also proves the
        // dialog charged the selected row.
        until(() -> alerts.contains("确定给学员 吴小强  充值250.0元？"));
        // Waits for the table to reload after the save; the exact double comparison holds because
        // the amount is a whole number.
        until(() -> row(table, 5) != null && row(table, 5).getRemainFee() == before + 250);
        // Cross-checks the server's wallet, not only what the table shows.
        assertEquals(before + 250, wallet(5).getBalance());
    }

    @Test
    void refundPaysBackTheTickedRechargesAndEmptiesTheirRefundableMoney() throws Exception {
        // Charges 400 first so student 3 has a balance to refund whatever earlier tests left.
        charge(3, 400);
        double before = wallet(3).getBalance();
        // Read before the refund so the drop can be compared afterwards.
        double refundable = refundable(3);
        Student student = http().getStudenByStudentId(3);
        fx(() -> {
            RefundMoneyController.showDialog(o -> { }, student);
            return null;
        });
        Node dialog = dialog();
        TableView<ErpVoucherInfo> table = find(dialog, "voucherTable");
        until(() -> !table.getItems().isEmpty());
        alerts.clear();
        // With no recharge ticked, the dialog must refuse with the below-zero message rather than
        // refund.
        click(dialog, "确定");
        until(() -> alerts.contains("实退金额不能小于零!"));
        CheckBox checkAll = find(dialog, "checkAll");
        Spinner<Double> remainMoney = find(dialog, "remainMoney");
        fx(() -> {
            // fire toggles the check box as a click would, ticking every recharge row.
            checkAll.fire();
            return null;
        });
        // with no voucher in use, the actual refund is what was asked: the whole balance
        assertEquals(before, (double) fx(remainMoney::getValue));
        // Queued before the click because the confirmation blocks the FX action.
        answer("确定");
        click(dialog, "确定");
        // Polls the server until the whole balance is gone; call lets the throwing server read run
        // inside the condition.
        until(() -> call(() -> wallet(3).getBalance()) == 0);
        // Refundable money drops by exactly the refunded balance. For example, with 1000
        // refundable and a balance of 400, 600 should remain.
        assertEquals(refundable - before, refundable(3), 0.001);
        // refunded in cash (现金, the dialog's choice): the account record keeps that pay type
        assertTrue(http().findChargeRecordByStudentId(3).stream().anyMatch(r -> r.getType() == ChargeType.RETURNs
                && r.getMoney() == -before && r.getPayType() == PayTypeEnum.XJ.getPayType()));
    }

    @Test
    void transferMovesMoneyToTheClickedAccountButNotToItself() throws Exception {
        charge(3, 300);
        // Both sides are read before the transfer so the check is relative to whatever the other
        // tests moved.
        double source = available(3);
        double target = available(2);
        StudentAccount from = http().getStudentAccountByName(1, "黄小刚").get(0);
        fx(() -> {
            TransferAccountsController.showDialog(o -> { }, from);
            return null;
        });
        Node dialog = dialog();
        TableView<StudentAccount> table = find(dialog, "transferAccountsTable");
        Label news = find(dialog, "moneyNews");
        // Row 2 must be loaded before either click, or row returns null and nothing is selected.
        until(() -> row(table, 2) != null);
        // Clicking the source account's own row puts the refusal into the moneyNews label instead
        // of choosing a target.
        clickRow(table, 3);
        assertEquals("不能转账给自己！", fx(news::getText));
        // The valid target; the amount is set after it is chosen.
        clickRow(table, 2);
        Spinner<Double> money = find(dialog, "money");
        fx(() -> {
            money.getValueFactory().setValue(120.0);
            return null;
        });
        answer("确定");
        click(dialog, "确定");
        // The source loses exactly 120 and, as checked next, the target gains exactly 120.
        until(() -> call(() -> available(3)) == source - 120);
        assertEquals(target + 120, available(2));
    }

    @Test
    void shortOfBalanceListsFollowTheWalletsAndOpenTheirDetails() throws Exception {
        Node warn = page(PAGES + "student/BalanceNotEnoughStudent.fxml");
        TableView<Student> table = find(warn, "studentTable");
        until(() -> !table.getItems().isEmpty());
        // 欠款 first: the students using overdraft
        for (Student s : fx(() -> List.copyOf(table.getItems()))) {
            // Overdraft in use shows as usable overdraft below the overdraft limit.
            assertTrue(s.getStudentWallet().getOverdraftUsable() < s.getStudentWallet().getOverdraft());
        }
        // Switches the list to the short-of-balance filter.
        click(warn, "余额不足");
        // the 欠款 rows may hold no balance either: wait for this load (and its load dialog) to end
        idle();
        // An empty list would pass allMatch trivially, hence the extra non-empty check.
        until(() -> table.getItems().stream().allMatch(s -> s.getStudentWallet().getBalance() <= 0)
                && !table.getItems().isEmpty());

        Student lin = http().getStudenByStudentId(2);
        fx(() -> {
            // Opens the overdraft record detail for student 2 directly, without going through the
            // list.
            OverdraftRecordDetailController.showDialog(lin);
            return null;
        });
        Node dialog = dialog();
        TableView<OverdraftRecord> records = find(dialog, "overdraftRecordTable");
        until(() -> !records.getItems().isEmpty());
        // Every record shown must belong to student 2.
        assertTrue(fx(() -> records.getItems().stream().allMatch(r -> r.getStudentId() == 2)));
        assertEquals("透支账户明细（林小红）", fx(() -> ((Label) dialog.lookup("#title")).getText()));
        click(dialog, "关闭");
        // A closed dialog is detached from the scene, so a null parent means it is gone.
        until(() -> dialog.getParent() == null);
    }

    @Test
    void consumeDetailListsTheStudentsConsumedLessonsOfTheDates() throws Exception {
        Student chen = http().getStudenByStudentId(1);
        fx(() -> {
            // Opens the consumption detail of student 1.
            StudentConsumeDetailController.showDialog(chen, 0);
            return null;
        });
        Node dialog = dialog();
        TableView<Map<String, Object>> table = find(dialog, "chargeTable");
        DatePicker start = find(dialog, "startDate");
        DatePicker end = find(dialog, "endDate");
        // Lets the dialog's own first load finish, so it cannot replace the rows of the query
        // below.
        idle();
        fx(() -> {
            start.setValue(LocalDate.of(2026, 11, 1));
            end.setValue(LocalDate.of(2026, 11, 30));
            return null;
        });
        click(dialog, "查询");
        // the seed's consumed lessons of 陈小明 in November 2026: the 7th, 14th, 21st and 28th
        until(() -> table.getItems().size() == 4);
        // The first and last rows show the rows come in date order.
        assertEquals("2026-11-07", fx(() -> table.getItems().get(0).get("curriculumDate")));
        assertEquals("2026-11-28", fx(() -> table.getItems().get(3).get("curriculumDate")));
        click(dialog, "关闭");
        until(() -> dialog.getParent() == null);
    }

    /**
     * 课耗明细's 账户余额: a 预扣费 place's lessons took their money when booked, a 课次扣费 place's when
     * consumed; money put into the class account later shows from the next lesson on.
     */
    @Test
    void consumeDetailGivesTheClassAccountAfterEachLesson() throws Exception {
        // A new student keeps this test's balances free of what other tests charge or consume.
        Student student = addStudent("课耗庚", "13900000074");
        charge(student.getStudentId(), 2000.0);
        // 2 h lessons, all consumed: two of 初一数学A班 预扣费 paid 840 at 140/h, three of 初二英语小组班 课次扣费 paid 800 at 80/h
        List<String> english = new ArrayList<>();
        // Adds three evening lessons of two hours for class 2 and keeps their ids as strings, the
        // form addStudentReportByList takes for booking.
        for (int day = 8; day <= 10; day++) {
            CourseView lesson = new CourseView();
            lesson.setClassId(2);
            lesson.setRoomId(1);
            lesson.setTeacherId(2);
            lesson.setStartTime(Date.from(LocalDateTime.of(2027, 2, day, 20, 0).atZone(ZoneId.systemDefault()).toInstant()));
            lesson.setEndTime(Date.from(LocalDateTime.of(2027, 2, day, 22, 0).atZone(ZoneId.systemDefault()).toInstant()));
            lesson.setClassTime(2);
            english.add(String.valueOf(http().addCurriculum(lesson).getResult().getCurcId()));
        }
        // The class-1 place, prepaid per the comment above: 140 an hour over the hours bought.
        StudentReport prepaid = report(student.getStudentId(), 1, 140.0, 6);
        prepaid.setDeductMethod(1);
        // Books only the first two class-1 lessons of the month; a prepaid place pays for them at
        // booking.
        http().addStudentReportByList(List.of(prepaid), http().getMonthCourseViewsByClassIdForAll(1, "2027-02-01", "2027-02-28")
                .stream().limit(2).map(CurriculumVo::getId).toList());
        // The class-2 place, charged per lesson as each is consumed.
        StudentReport byLesson = report(student.getStudentId(), 2, 80.0, 10);
        byLesson.setDeductMethod(2);
        http().addStudentReportByList(List.of(byLesson), english);
        // Consumes only the lessons that start before the third English lesson's day, so the
        // transfer below lands between the second and third English lessons.
        Date third = java.sql.Date.valueOf(LocalDate.of(2027, 2, 10));
        Stored.studentCourses(Desk.server()).stream().filter(sc -> sc.getStudentId() == student.getStudentId() && sc.getStartTime().before(third))
                .forEach(sc -> sc.setConsumed(true));
        // 150 into the English class account after its second lesson, then its third lesson
        ChargeRecord transfer = record(student.getStudentId(), 150);
        transfer.setAccountType(2);
        transfer.setPayType(PayTypeEnum.ZZ.getPayType());
        transfer.setTeachClass(new TeachClass(2));
        assertEquals(ResultCode.SUCCESS, http().addCharge(transfer).getResultCode());
        // Then consumes every remaining lesson of the student, the third English one included.
        Stored.studentCourses(Desk.server()).stream().filter(sc -> sc.getStudentId() == student.getStudentId()).forEach(sc -> sc.setConsumed(true));
        fx(() -> {
            StudentConsumeDetailController.showDialog(student, 0);
            return null;
        });
        Node dialog = dialog();
        TableView<Map<String, Object>> table = find(dialog, "chargeTable");
        // the last month's rows load first, so they cannot overwrite the query's
        idle();
        // Narrows the query to the month of the booked lessons.
        fx(() -> {
            ((DatePicker) dialog.lookup("#startDate")).setValue(LocalDate.of(2027, 2, 1));
            ((DatePicker) dialog.lookup("#endDate")).setValue(LocalDate.of(2027, 2, 28));
            return null;
        });
        click(dialog, "查询");
        // Two math rows plus three English rows.
        until(() -> table.getItems().size() == 5);
        // Math paid 840 up front, and booking both lessons took 560, so 280 shows after each of
        // them. English starts at 800 and drops by 160 per lesson to 640, then 480. The 150 raises
        // it to 630, and the third lesson leaves 470.
        assertEquals(Map.of("初一数学A班", List.of(280.0, 280.0), "初二英语小组班", List.of(640.0, 480.0, 470.0)), fx(() -> table.getItems().stream()
                .collect(Collectors.groupingBy(r -> r.get("className"), Collectors.mapping(r -> r.get("accountBalance"), Collectors.toList())))));
        click(dialog, "关闭");
        until(() -> dialog.getParent() == null);
    }

    @Test
    void voucherDialogListsTheFamilysOwnVouchersThenThoseOfAllianceSchools() throws Exception {
        fx(() -> {
            // Opens the voucher chooser for the family phone at school 1, with 100.0 as the most
            // the voucher may cover.
            ActiveVoucharController.showDialog("13900000011", 1, 100.0, o -> { });
            return null;
        });
        Node dialog = dialog();
        TableView<ErpVoucherInfo> table = find(dialog, "erpVoucherInfoTableView");
        // The family's own tab lists two vouchers, all of school 1.
        until(() -> table.getItems().size() == 2);
        assertTrue(fx(() -> table.getItems().stream().allMatch(v -> v.getSchoolId() == 1)));
        // The alliance tab shows the single voucher held at school 2.
        click(dialog, "联盟机构代金券");
        until(() -> table.getItems().size() == 1 && table.getItems().get(0).getSchoolId() == 2);
        Label limit = find(dialog, "maxLimitForClass");
        // The limit label repeats the maximum passed to showDialog.
        assertEquals("最高使用额度:100.0", fx(limit::getText));
        click(dialog, "取消");
    }

    @Test
    void refundManagementListsClassReportsAndAsksForASelection() throws Exception {
        Node refunds = page(PAGES + "student/RefundManagement.fxml");
        TableView<Tuition> table = find(refunds, "tuitionTable");
        // Waits for the first listing before filtering.
        until(() -> table.getItems().size() >= 2);
        TextField name = find(refunds, "studentNameTextField");
        fx(() -> {
            name.setText("林");
            return null;
        });
        click(refunds, "查询");
        // Waits for the filtered reload: every remaining row's student name contains the typed
        // character.
        until(() -> !table.getItems().isEmpty() && table.getItems().stream().allMatch(t -> t.getStudent().getStudentName().contains("林")));
        alerts.clear();
        click(refunds, "退课时");
        // Asking to return hours with no row selected is refused with the selection alert.
        until(() -> alerts.contains("请选择要退课时的数据!"));
    }

    @Test
    void theStudentsClassesOpenTheMakeUpDialogsForTheStudent() throws Exception {
        Student chen = http().getStudenByStudentId(1);
        fx(() -> {
            // Opens the student's class list; the lookup by id works on the dialog node it shows.
            ViewStudentClassController.showDialog(chen, true);
            return null;
        });
        Node classes = dialog();
        until(() -> !((TableView<?>) classes.lookup("#studentTable")).getItems().isEmpty());
        // 补录课次 of the class row: the held lessons of the student's hour classes
        click(classes, "补录课次");
        Node lessons = dialog();
        assertEquals("初一数学A班", fx(((Label) find(lessons, "dialogTitle"))::getText));
        ComboBox<TeachClass> lessonClasses = find(lessons, "teachClass");
        until(() -> lessonClasses.getItems().stream().anyMatch(c -> c.getClassId() == 2));
        click(lessons, "取消");
        // The primary stage's dimmer hides once no modal dialog is open, so the next dialog starts
        // from a clear stage.
        until(() -> !SchoolLauncher.getPrimaryStage().getScene().getRoot().lookup("#ModalDimmer").isVisible());

        // The class list closed with the cancelled dialog, so it is opened again for the second
        // button.
        fx(() -> {
            ViewStudentClassController.showDialog(chen, true);
            return null;
        });
        click(dialog(), "补录课消");
        Node supply = dialog();
        ComboBox<TeachClass> teachClass = find(supply, "teachClass");
        ComboBox<?> classroom = find(supply, "classroom");
        ComboBox<?> teacher = find(supply, "teacher");
        // Waits for all three combo boxes to load, since saving before that would have nothing to
        // choose.
        until(() -> teachClass.getItems().stream().anyMatch(c -> c.getClassId() == 2)
                && !classroom.getItems().isEmpty() && !teacher.getItems().isEmpty());
        // nothing chosen: nothing saved, the dialog stays
        click(supply, "保存");
        // The same node is still the current dialog, so the empty save neither closed it nor
        // opened another.
        assertEquals(supply, dialog());
        // the class first, as the form is laid out: then the end time follows the start and the hours
        fx(() -> {
            // Class first, then date, start time and one hour, then room and teacher. The end time
            // is derived from the start and hours once the class is set.
            teachClass.getSelectionModel().select(teachClass.getItems().stream().filter(c -> c.getClassId() == 2).findFirst().get());
            ((DatePicker) supply.lookup("#startDate")).setValue(LocalDate.of(2025, 6, 15));
            ((TimeField) supply.lookup("#startTime")).setValue(LocalTime.of(9, 0));
            ((TextField) supply.lookup("#classTime")).setText("1");
            classroom.getSelectionModel().select(0);
            teacher.getSelectionModel().select(0);
            return null;
        });
        // Saving books a lesson for the student on the chosen day.
        click(supply, "保存");
        // a lesson of class 2 on that day, booked for 陈小明
        Date start = Date.from(LocalDateTime.of(2025, 6, 15, 9, 0).atZone(ZoneId.systemDefault()).toInstant());
        // Polls the server's stored courses until the new booking of class 2 at that start
        // appears.
        until(() -> call(() -> Stored.studentCourses(Desk.server())).stream()
                .anyMatch(sc -> sc.getStudentId() == 1 && sc.getClassId() == 2 && start.equals(sc.getStartTime())));
        // its hour priced at the place's price of an hour: what was paid for it over the hours bought
        StudentClass place = http().getStudentClassByStudentId(1, 2);
        // Income is the place's paid amount over its hours bought. For example, 1200 paid for 10
        // hours gives 120 for the one-hour lesson, within 0.01.
        assertEquals(place.getPaid() / place.getBugHour(), Stored.studentCourses(Desk.server()).stream()
                .filter(sc -> sc.getStudentId() == 1 && start.equals(sc.getStartTime())).findFirst().get().getIncome(), 0.01);
        click(dialog(), "取消");
        until(() -> !SchoolLauncher.getPrimaryStage().getScene().getRoot().lookup("#ModalDimmer").isVisible());
    }

    @Test
    void balancePageShowsItsRows() throws Exception {
        TableView<?> table = find(page(PAGES + "Balance.fxml"), "studentTable");
        // The balance page must list exactly five students.
        assertEquals(5, (int) fx(() -> table.getItems().size()));
    }

    // ---- rules ----

    @Test
    void classAccountChargeByTransferTakesTheMoneyFromTheStudentAccount() throws Exception {
        // Read before the charge, since other tests also move student 1's money.
        double wallet = available(1);
        double classBalance = http().getStudentClassByStudentId(1, 1).getBalance();
        ChargeRecord record = record(1, 100);
        record.setAccountType(2);
        record.setPayType(PayTypeEnum.ZZ.getPayType());
        record.setTeachClass(new TeachClass(1));
        // Account type 2 with the transfer pay type charges the class account of class 1 from the
        // student's own wallet.
        assertEquals(ResultCode.SUCCESS, http().addCharge(record).getResultCode());
        // The wallet drops by 100 and, as checked next, the class account rises by the same 100.
        assertEquals(wallet - 100, available(1));
        assertEquals(classBalance + 100, http().getStudentClassByStudentId(1, 1).getBalance());
    }

    @Test
    void chargeIntoAnOverdrawnWalletFirstRefillsTheOverdraft() throws Exception {
        Student student = http().getStudenByStudentId(2);
        StudentWallet wallet = student.getStudentWallet();
        // Overdraft in use is the limit less what is still usable.
        double used = wallet.getOverdraft() - wallet.getOverdraftUsable();
        // Charges 10 more than the overdraft in use. For example, with a 500 limit and 300 usable,
        // 200 is in use; a charge of 210 refills the 200 and adds 10 to the balance.
        charge(2, used + 10);
        StudentWallet after = wallet(2);
        // Once refilled, the usable overdraft equals the limit again.
        assertEquals(after.getOverdraft(), after.getOverdraftUsable());
        assertEquals(wallet.getBalance() + 10, after.getBalance());
    }

    @Test
    void refundAndTransferBeyondTheBalanceAreRefused() throws Exception {
        double balance = wallet(3).getBalance();
        // One more than the balance, sent as a paired out and in transfer.
        ChargeRecord out = record(3, balance + 1);
        out.setType(ChargeType.TRANSFEROUT);
        ChargeRecord in = record(1, balance + 1);
        in.setType(ChargeType.TRANSFERIN);
        // The whole pair is refused.
        assertEquals(ResultCode.FAIL, http().addTransferAccountsCharge(List.of(out, in)).getResultCode());
        com.obrira.koala.entity.RefundApplication refund = new com.obrira.koala.entity.RefundApplication();
        refund.setStudent(new Student(3));
        refund.setMoney(balance + 1);
        // Both the asked and actual refund exceed the balance by one, with no vouchers involved.
        refund.setReturnMoney(balance + 1);
        refund.setErpVoucherInfoList(List.of());
        assertEquals(ResultCode.FAIL, http().addRefundApplication(refund).getResultCode());
        // Neither refused request touched the balance.
        assertEquals(balance, wallet(3).getBalance());
    }

    @Test
    void accountTotalsAddUp() throws Exception {
        // An empty name lists every account of school 1.
        for (StudentAccount a : http().getStudentAccountByName(1, "")) {
            // consumed: charged in, less refunded and left, plus the overdraft used
            assertEquals(a.getAccountFee() - a.getReturnFee() - a.getRemainFee() + a.getOverdraft(), a.getConsumeFee(), 0.001);
            // The account's remaining fee is the wallet balance itself.
            assertEquals(a.getRemainFee(), a.getStudent().getStudentWallet().getBalance());
        }
    }

    @Test
    void onlineOrderIsKeptUnpaidUntilConfirmed() throws Exception {
        String page;
        // Fetches the order page over plain HTTP from the same server the REST client uses.
        try (InputStream in = new URL(RestFactory.getInstance().getServerUrl()
                + "pay/viewOrderInfo.do?student.studentId=3&payType=2&amount=88.0&notifyUrl=x").openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Captures the value of the orderId input. If the page has no such input, replaceAll finds
        // no match and returns the whole page.
        String orderId = page.replaceAll("(?s).*id=\"orderId\" value=\"([^\"]+)\".*", "$1");
        com.obrira.koala.entity.ErpOrderInfo order = new com.obrira.koala.entity.ErpOrderInfo();
        order.setOrderId(orderId);
        order.setStudent(new Student(3));
        order.setMoney(88.0);
        order.setAmount(88.0);
        order.setPayType(2);
        order.setAccountType(1);
        // The order is credited as the logged-in finance user.
        order.setUser(http().findUserByUserName("finance").getResult());
        double before = available(3);
        // The first save is refused and leaves the available money unchanged.
        assertEquals(ResultCode.FAIL, http().saveRecharge(order).getResultCode());
        assertEquals(before, available(3));
        // Saving the same order again succeeds and credits 88.
        assertEquals(ResultCode.SUCCESS, http().saveRecharge(order).getResultCode());
        assertEquals(before + 88, available(3));
        // A third save of the same order must not succeed, so the order is credited at most once.
        assertFalse(http().saveRecharge(order).getResultCode() == ResultCode.SUCCESS);
    }

    /** What the student's recharges still hold to refund. */
    private static double refundable(int studentId) throws Exception {
        // Sums the refundable money of every voucher record the server returns for the student at
        // the school; doubleValue turns each amount into a double.
        return http().getErpVoucherInfoByStuId("student-000" + studentId, "school-0001").stream()
                .mapToDouble(v -> v.getReturnMoney().doubleValue()).sum();
    }

    private static StudentWallet wallet(int studentId) throws Exception {
        // Reads the server fresh on each call, so values taken before and after an action differ.
        return http().getStudenByStudentId(studentId).getStudentWallet();
    }

    private static void charge(int studentId, double money) throws Exception {
        // Asserts success here, so a refused charge fails the test at once instead of surfacing
        // later as a wrong balance.
        assertEquals(ResultCode.SUCCESS, http().addCharge(record(studentId, money)).getResultCode());
    }

    private static ChargeRecord record(int studentId, double money) {
        // A cash charge into account type 1, the student's own wallet in these tests; callers
        // change the type, account type or pay type as needed.
        ChargeRecord record = new ChargeRecord();
        record.setStudent(new Student(studentId));
        record.setType(ChargeType.CHARGE);
        record.setPayType(PayTypeEnum.XJ.getPayType());
        record.setAccountType(1);
        record.setMoney(money);
        record.setInputName("钱会计");
        return record;
    }

    private static StudentAccount row(TableView<StudentAccount> table, int studentId) {
        // Returns null while the student's row is not loaded, so callers poll it with until.
        return table.getItems().stream().filter(a -> a.getStudent().getStudentId() == studentId).findFirst().orElse(null);
    }

    /** Selects the student's row and clicks the table, as the user does. */
    private static void clickRow(TableView<StudentAccount> table, int studentId) throws Exception {
        // Selecting the row and firing the click both run in one FX call, so the click handler
        // sees the new selection.
        fx(() -> {
            table.getSelectionModel().select(row(table, studentId));
            // A single synthesized primary click with no modifier keys, sent to the table as a
            // user's click would be.
            table.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }
}
