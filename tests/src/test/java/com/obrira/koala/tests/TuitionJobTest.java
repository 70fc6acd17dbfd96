/*
 * GUI tests of the tuition and finance screens, logged in as the finance user, paired with server
 * reads through http(). Money checks are relative: each test reads a student's available amount or
 * bought hours first and asserts the change, e.g. a 240 renewal leaves available − 240. Dialogs
 * are found as the last child of the ModalDimmer pane; each test waits for that pane to hide
 * first, so a closing dialog's fade cannot hide the next dialog. Some tests enrol a freshly added
 * student, so earlier runs' money does not affect them.
 */
package com.obrira.koala.tests;

import static com.obrira.koala.tests.ClassroomJobTest.call;
import static com.obrira.koala.tests.Desk.alerts;
import static com.obrira.koala.tests.Desk.addStudent;
import static com.obrira.koala.tests.Desk.answer;
import static com.obrira.koala.tests.Desk.available;
import static com.obrira.koala.tests.Desk.charge;
import static com.obrira.koala.tests.Desk.click;
import static com.obrira.koala.tests.Desk.find;
import static com.obrira.koala.tests.Desk.fx;
import static com.obrira.koala.tests.Desk.http;
import static com.obrira.koala.tests.Desk.login;
import static com.obrira.koala.tests.Desk.page;
import static com.obrira.koala.tests.Desk.report;
import static com.obrira.koala.tests.Desk.server;
import static com.obrira.koala.tests.Desk.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.IntegerSpinner;
import com.obrira.core.page.PageRequest;
import com.obrira.koala.controller.school.tuition.RefundTuitionController;
import com.obrira.koala.controller.school.tuition.StudentWalletDetailController;
import com.obrira.koala.controller.school.tuition.ViewOrderController;
import com.obrira.koala.controller.school.tuition.ViewTeacherRewardController;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.ErpOrderInfo;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.entity.StudentWallet;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.standin.Stored;
import com.obrira.koala.vo.ChargeType;
import com.obrira.koala.vo.ConsumeType;
import com.obrira.koala.vo.StudentAccount;
import com.obrira.koala.vo.TeacherRewardVo;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The tuition and finance screens. Renewals and refunds use student 1 (陈小明) in class 2
 * (初二英语小组班, 80 an hour), overdrafts student 5 (吴小强); amounts are checked against what the
 * server held before, since other tests may move money too.
 */
class TuitionJobTest {

    /**
     * Classpath folder of the tuition pages' FXML files.
     */
    private static final String PAGES = "/com/obrira/koala/controller/school/tuition/";

    @BeforeAll
    static void logIn() throws Exception {
        // Runs once before all tests, so every page opens with the finance user's rights.
        login("finance", "FINANCE");
    }

    /** A closed dialog clears the dimmer when its fade ends: wait for it, or it clears the next one. */
    @BeforeEach
    void dialogsClosed() throws Exception {
        // A dimmer still fading from the previous test's dialog would, when its fade ends, clear
        // the dialog this test opens.
        until(() -> !SchoolLauncher.getPrimaryStage().getScene().getRoot().lookup("#ModalDimmer").isVisible());
    }

    /**
     * Renews 3 hours of class 2 for student 1 from the tuition page. The hours, wallet, list and
     * account record must all show it.
     */
    @Test
    void tuitionsPageRenewsHoursPaidFromTheWallet() throws Exception {
        double available = available(1);
        int bought = http().getBugHourByStudentIdAndTeachClass(1, 2);
        Node page = page(PAGES + "Tuitions.fxml");
        TableView<Tuition> table = find(page, "tuitionTable");
        // The table fills asynchronously; tuitionOf returns null until the row for student 1 in
        // class 2 is loaded.
        until(() -> tuitionOf(table, 1, 2) != null);
        fx(() -> {
            table.getSelectionModel().select(tuitionOf(table, 1, 2));
            return null;
        });
        click(page, "续费");
        Node dialog = dialog();
        IntegerSpinner hours = find(dialog, "tuitionHour");
        DoubleSpinner fee = find(dialog, "fee");
        Label mayFee = find(dialog, "mayFee");
        Label leftHour = find(dialog, "leftHour");
        // The remaining-hours label is filled once the dialog has loaded the place; editing before
        // that could be overwritten.
        until(() -> !leftHour.getText().isEmpty());
        fx(() -> {
            // The hours go through the spinner's editor text, and the fee straight into the value.
            hours.getEditor().setText("3");
            fee.setValue(240.0);
            return null;
        });
        // 3 hours at 80 are due
        assertEquals("￥240", fx(mayFee::getText));
        answer("确定");
        click(dialog, "保存");
        // Bought hours on the server must grow by exactly the 3 renewed.
        until(() -> call(() -> http().getBugHourByStudentIdAndTeachClass(1, 2)) == bought + 3);
        assertEquals(available - 240, available(1), 0.001);
        // the renewal is listed on the page and, as 续课时, in the student's account records
        until(() -> table.getItems().stream().anyMatch(t -> t != null && t.getTuitionHour() == 3 && t.getFee() == 240.0));
        assertTrue(http().findChargeRecordByStudentId(1).stream()
                .anyMatch(r -> r.getType() == ChargeType.CONTINUETIME && r.getMoney() == -240.0));
    }

    /**
     * Enrols a new student directly through the server call the enrolment dialogs use. The fee is
     * taken from the balance first and then from the overdraft.
     */
    @Test
    void anEnrolmentIsATuitionPaidByTheWalletRule() throws Exception {
        int studentId = addStudent("钱小多", "13900000041").getStudentId();
        // Wallet balance 500 and overdraft 200 give 700 available, enough for the 600 enrolment.
        charge(studentId, 500.0);
        StudentWallet wallet = http().findStudentWalletByStudentId(studentId);
        wallet.setOverdraft(200.0);
        http().updateStudentWallet(wallet);
        // 报班 of 600 into 初二英语小组班, as the enrolment dialogs send it
        StudentReport report = new StudentReport();
        report.setStudentId(studentId);
        report.setClassId(2);
        report.setHourPrice(60.0);
        // 10 hours at 60 an hour make the 600 received.
        report.setBugHour(10);
        report.setReceiptsFee(600.0);
        report.setConsumeType(ConsumeType.ClASSREPORT);
        assertEquals(ResultCode.SUCCESS, http().addStudentReportByList(List.of(report), List.of()).getResultCode());
        // the balance pays 500, the overdraft the other 100
        assertEquals(0.0, http().findStudentWalletByStudentId(studentId).getBalance(), 0.001);
        // Of the 200 overdraft, 100 is used for the remaining part, so 100 stays usable.
        assertEquals(100.0, http().findStudentWalletByStudentId(studentId).getOverdraftUsable(), 0.001);
        Node page = page(PAGES + "Tuitions.fxml");
        TableView<Tuition> table = find(page, "tuitionTable");
        fx(() -> {
            ((TextField) page.lookup("#studentNameTextField")).setText("钱小多");
            return null;
        });
        click(page, "查询");
        // Waits until the row is there and carries the full 600, since the filtered list loads
        // after the click.
        until(() -> tuitionOf(table, studentId, 2) != null && tuitionOf(table, studentId, 2).getFee() == 600.0);
    }

    /**
     * Refunds 50 on student 1's class-2 place through the refund dialog. The wallet is credited,
     * the unconsumed hours are removed, and a refund record is stored.
     */
    @Test
    void refundDialogGivesTheFeeBackAndTakesTheUnconsumedHours() throws Exception {
        double available = available(1);
        int bought = http().getBugHourByStudentIdAndTeachClass(1, 2);
        Tuition tuition = new Tuition();
        tuition.setStudent(http().getStudenByStudentId(1));
        tuition.setTeachClass(teachClass(1, 2));
        fx(() -> {
            RefundTuitionController.showDialog(t -> { }, tuition);
            return null;
        });
        Node dialog = dialog();
        Label refundHour = find(dialog, "refundHour");
        Label bugHour = find(dialog, "bugHour");
        Label refundMoney = find(dialog, "refundMoney");
        // All three labels are filled from asynchronous loads, so they are awaited together before
        // any is read.
        until(() -> !refundHour.getText().isEmpty() && !bugHour.getText().isEmpty() && !refundMoney.getText().isEmpty());
        assertEquals(String.valueOf(bought), fx(bugHour::getText));
        // 实收: what was paid for the place in all
        StudentClass place = http().getStudentClassByStudentId(1, 2);
        assertEquals(String.valueOf(place.getPaid()), fx(((Label) find(dialog, "realCharge"))::getText));
        // The refundable hours are taken from the dialog itself; the server must then show bought
        // minus this number.
        int hours = Integer.parseInt(fx(refundHour::getText));
        fx(() -> {
            ((DoubleSpinner) dialog.lookup("#fee")).setValue(50.0);
            return null;
        });
        answer("确定");
        click(dialog, "保存");
        until(() -> call(() -> available(1)) == available + 50);
        assertEquals(bought - hours, http().getBugHourByStudentIdAndTeachClass(1, 2));
        // the place's balance gives the fee back, as 退课时 does
        assertEquals(place.getBalance() - 50, http().getStudentClassByStudentId(1, 2).getBalance(), 0.001);
        // kept as 学费收入 reads a refund (退课时): the fee refunded, positive
        String today = LocalDate.now().toString();
        // Searches today's tuition records under the name 陈小明 for a refund entry of the positive
        // fee 50.
        assertTrue(http().getTuitionByCourseAndSection(1, 0, 0, today, today, "陈小明").stream()
                .anyMatch(t -> t.getConsumeType() == ConsumeType.RERURN && t.getFee() == 50.0));
    }

    /**
     * Student 5 is not in the class taken from student 1's places, so the renewal call succeeds
     * but stores no tuition and moves no money.
     */
    @Test
    void renewingAClassTheStudentDoesNotAttendStoresNothing() throws Exception {
        double available = available(5);
        Tuition tuition = new Tuition();
        tuition.setStudent(new Student(5));
        tuition.setTeachClass(teachClass(1, 2));
        tuition.setConsumeType(ConsumeType.RECHARGE);
        tuition.setFee(100);
        tuition.setTuitionHour(1);
        // Student 5's RECHARGE of 1 hour at 100 is sent directly, without the dialog.
        var result = http().addTuition(tuition);
        // SUCCESS without a tuition: the dialog then tells 学员已经退班，请先报读!
        assertEquals(ResultCode.SUCCESS, result.getResultCode());
        assertNull(result.getResult());
        assertEquals(available, available(5), 0.001);
    }

    /**
     * The wallet page shows student 5's balance and available amount, refuses an overdraft above
     * the school cap of 500, and saves 200.
     */
    @Test
    void walletPageShowsBalancesAndSetsAnOverdraftWithinTheSchoolCap() throws Exception {
        Node page = page(PAGES + "StudentWallet.fxml");
        TableView<StudentAccount> table = find(page, "studentAccountTable");
        until(() -> accountOf(table, 5) != null);
        StudentWallet wallet = http().findStudentWalletByStudentId(5);
        assertEquals(wallet.getBalance(), fx(() -> accountOf(table, 5).getBalanceMoney()), 0.001);
        // Available money is balance plus usable overdraft.
        assertEquals(wallet.getBalance() + wallet.getOverdraftUsable(), fx(() -> accountOf(table, 5).getAvailableMoney()), 0.001);
        fx(() -> {
            table.getSelectionModel().select(accountOf(table, 5));
            return null;
        });
        click(page, "透支设置");
        Node dialog = dialog();
        DoubleSpinner overdraft = find(dialog, "overdraft");
        Label code = find(dialog, "studentCode");
        until(() -> "S0005".equals(code.getText()));
        // A fixed pause, since no control shows that the wallet has arrived; a value set earlier
        // could be overwritten by the load.
        Thread.sleep(1000); // the wallet arrives after the labels
        // above the school's cap of 500: refused
        fx(() -> {
            overdraft.getValueFactory().setValue(800.0);
            return null;
        });
        alerts.clear();
        click(dialog, "保存");
        until(() -> alerts.contains("透支额度800.0大于教学点设置的最大额度500.0"));
        fx(() -> {
            overdraft.getValueFactory().setValue(200.0);
            return null;
        });
        answer("确定");
        click(dialog, "保存");
        until(() -> call(() -> http().findStudentWalletByStudentId(5)).getOverdraft() == 200.0);
        // The overdraft already used (old overdraft − old usable) carries over. For example, old
        // 300 with 250 usable means 50 used, so a new limit of 200 leaves 150 usable.
        assertEquals(200.0 - (wallet.getOverdraft() - wallet.getOverdraftUsable()), http().findStudentWalletByStudentId(5).getOverdraftUsable(), 0.001);
        // the dialog keeps its record once the wallet is saved
        until(() -> call(() -> http().findAllOverdraftRecordByStudentId(5)).stream().anyMatch(r -> r.getOverdraftLimit() == 200.0));
    }

    /** 班级账号: 未消耗金额 is what was paid less the income of the consumed lessons, and 未消耗总额 their sum. */
    @Test
    void classAccountsShowWhatWasPaidLessTheLessonsConsumed() throws Exception {
        // Enrols a new student so that only this test's places are listed for the name.
        int studentId = addStudent("账号壬", "13900000072").getStudentId();
        charge(studentId, 2000.0);
        // 20 days of 小学托管一班 paid 1210, and 4 h of 初一数学A班 paid 560 whose 2 h lesson of 280 is consumed
        String lesson = http().getMonthCourseViewsByClassIdForAll(1, "2027-02-01", "2027-02-28").get(0).getId();
        // 20 days at 60.5 = 1210 into class 3, none consumed.
        http().addStudentReportByList(List.of(report(studentId, 3, 60.5, 20)), List.of());
        // 4 hours at 140 = 560 into class 1, booked on the first lesson of class 1 in February
        // 2027.
        http().addStudentReportByList(List.of(report(studentId, 1, 140.0, 4)), List.of(lesson));
        // Marks that booked lesson consumed in the stored data. Its 280 income leaves 560 − 280 =
        // 280 unconsumed.
        Stored.studentCourses(server()).stream().filter(sc -> sc.getStudentId() == studentId).findFirst().get().setConsumed(true);
        Node page = page(PAGES + "StudentWallet.fxml");
        TableView<StudentAccount> table = find(page, "studentAccountTable");
        // the students' wallets come first
        until(() -> accountOf(table, studentId) != null);
        fx(() -> {
            ((TextField) page.lookup("#studentNameTextField")).setText("账号壬");
            return null;
        });
        click(page, "班级账号");
        // A studentClassId of 0 means the wallet rows are still shown; the wait lasts until the
        // two class-account rows replace them.
        until(() -> table.getItems().size() == 2 && table.getItems().get(0).getStudentClassId() != 0);
        assertEquals(Map.of(3, 1210.0, 1, 280.0), fx(() -> table.getItems().stream()
                .collect(java.util.stream.Collectors.toMap(StudentAccount::getStudentClassId, StudentAccount::getUnconsumedMoney))));
        // The total label is the sum of the unconsumed amounts: 1210 + 280 = 1490.00.
        assertEquals("1490.00", fx(() -> ((Label) page.lookup("#returnsMoney")).getText()));
    }

    @Test
    void walletDetailListsTheStudentAccountRecordsOnly() throws Exception {
        fx(() -> {
            StudentWalletDetailController.showDialog(http().getStudenByStudentId(1), 0);
            return null;
        });
        Node dialog = dialog();
        TableView<ChargeRecord> table = find(dialog, "chargeTable");
        // The expected count uses the records that have a nonzero type and account type 1, the
        // same ones the dialog lists.
        long expected = http().findChargeRecordByStudentId(1).stream().filter(r -> r.getType() != 0 && r.getAccountType() == 1).count();
        until(() -> table.getItems().size() == expected);
        click(dialog, "关闭");
    }

    /**
     * The order list shows the seeded order 701 of 林小红 and filters by end date. Confirming it in
     * the order dialog credits student 2 with 300.
     */
    @Test
    void ordersPageListsOrdersAndTheOrderPageConfirmsARecharge() throws Exception {
        Node page = page(PAGES + "Orders.fxml");
        TableView<ErpOrderInfo> table = find(page, "orderInfoTableView");
        until(() -> table.getItems().stream().anyMatch(o -> "20261215093000701".equals(o.getOrderId())));
        ErpOrderInfo order = fx(() -> table.getItems().stream().filter(o -> "20261215093000701".equals(o.getOrderId())).findFirst().get());
        assertEquals("林小红", order.getStudent().getStudentName());
        // a cleared start date sets no bound: the orders up to the end date are listed
        fx(() -> {
            ((DatePicker) page.lookup("#startDate")).setValue(null);
            ((DatePicker) page.lookup("#endDate")).setValue(LocalDate.of(2026, 12, 15));
            return null;
        });
        click(page, "查询");
        // With no start bound and an end of 2026-12-15, order 701 is the only one listed.
        until(() -> table.getItems().stream().map(ErpOrderInfo::getOrderId).toList().equals(List.of("20261215093000701")));
        double available = available(2);
        fx(() -> {
            ViewOrderController.showDialog(order, o -> { });
            return null;
        });
        Node dialog = dialog();
        Button save = find(dialog, "saveBtn");
        // enabled once the order page has loaded and shows the order
        until(() -> !save.isDisable());
        // The click is made only after the save button was seen enabled; clicking earlier would do
        // nothing.
        click(dialog, "确认充值");
        until(() -> call(() -> available(2)) == available + 300);
        PageRequest request = new PageRequest(1, 30);
        request.addFilter("orderId", "701", "contains");
        // After the recharge the order found by 701 carries state 3.
        assertEquals(3, http().pagedOrders(request).getContent().get(0).getStateId());
    }

    /**
     * Each stream page lists as many rows as the matching server query counts for the last month
     * up to today.
     */
    @Test
    void chargeAndExitStreamsListTheSchoolsRecords() throws Exception {
        Node charges = page(PAGES + "ChargeStream.fxml");
        TableView<Map<String, Object>> chargeTable = find(charges, "arrangeRecordTable");
        Map<String, Object> params = new HashMap<>();
        // Indexes 0 to 30 request the first 30 rows, and getTotalElements gives the full count to
        // compare the table against.
        params.put("firstIndex", 0);
        params.put("lastIndex", 30);
        params.put("schoolId", 1);
        params.put("createTimeStr", LocalDate.now().minusMonths(1).toString());
        params.put("createTimeEnd", LocalDate.now().toString());
        long reports = http().pagesByArrangeRecord(params).getTotalElements();
        until(() -> chargeTable.getItems().size() == reports);
        Node exits = page(PAGES + "DisChargeStream.fxml");
        TableView<Map<String, Object>> exitTable = find(exits, "tuitionTable");
        long retreats = http().pagesByRetreatClass(params).getTotalElements();
        until(() -> exitTable.getItems().size() == retreats);
    }

    /**
     * Teacher 1's rewards from 2026 to 2027: one lesson's reward is checked, the class row must
     * equal the sum of its lessons across pages, and the teacher's total the sum over the ways of
     * teaching.
     */
    @Test
    void teacherRewardPageSumsTheRewardsOfTheLessons() throws Exception {
        // the seed's lessons are of November and December 2026
        String start = "2026-01-01";
        String end = "2027-12-31";
        Node page = page(PAGES + "TeacherReward.fxml");
        TableView<TeacherRewardVo> table = find(page, "teacherRewardTableView");
        DatePicker from = find(page, "startDate");
        DatePicker to = find(page, "endDate");
        fx(() -> {
            from.setValue(LocalDate.parse(start));
            to.setValue(LocalDate.parse(end));
            return null;
        });
        click(page, "查询");
        until(() -> table.getItems().stream().anyMatch(r -> r.getTeacherId() == 1));
        TeacherRewardVo teacher = fx(() -> table.getItems().stream().filter(r -> r.getTeacherId() == 1).findFirst().get());
        fx(() -> {
            ViewTeacherRewardController.showDialog(teacher, start, end);
            return null;
        });
        Node dialog = dialog();
        click(dialog, "普通课");
        TableView<TeacherRewardVo> classes = find(dialog, "classRewardTable");
        TableView<TeacherRewardVo> lessons = find(dialog, "teacherRewardTable");
        until(() -> !classes.getItems().isEmpty() && !lessons.getItems().isEmpty());
        // the seed's lesson 505: 2 hours at 150 with a 40 % share
        assertTrue(fx(() -> lessons.getItems().stream().anyMatch(l -> l.getTrId() == 505 && l.getRewardMoney() == 120.0)));
        // the class row is the sum of its lessons, over every page of 15 rows
        CustomPagination pages = find(dialog, "classPagination");
        double lessonSum = 0;
        // The row on top is taken before each page switch, and the loop waits until it changes, so
        // stale rows are never summed. Page 0 is already shown, so it has no wait.
        for (int i = 0; i < fx(pages::getPageCount); i++) {
            int index = i;
            TeacherRewardVo first = fx(() -> lessons.getItems().get(0));
            fx(() -> {
                pages.setCurrentPageIndex(index);
                return null;
            });
            until(() -> index == 0 || lessons.getItems().get(0) != first);
            lessonSum += fx(() -> lessons.getItems().stream().mapToDouble(TeacherRewardVo::getRewardMoney).sum());
        }
        assertEquals(fx(() -> classes.getItems().get(0).getRewardMoney()), lessonSum, 0.001);
        // the teacher's total is the sum of the class totals of every way of teaching
        double sum = 0;
        // Teach methods 0, 1 and 2 are each queried by class, and their class totals summed.
        for (String method : List.of("0", "1", "2")) {
            Map<String, Object> params = new HashMap<>();
            params.put("teacherId", 1);
            params.put("schoolId", 1);
            params.put("startDate", start);
            params.put("endDate", end);
            params.put("teachMethod", method);
            sum += http().queryTeacherRewardsByClass(params).stream().mapToDouble(TeacherRewardVo::getRewardMoney).sum();
        }
        assertEquals(teacher.getRewardMoney(), sum, 0.001);
        click(dialog, "关闭");
    }

    /** The dialog on top, as KoalaApplication shows it over the window. */
    static Node dialog() throws Exception {
        // Waits until the ModalDimmer pane holds at least one child, then returns the last one,
        // which is the dialog on top.
        until(() -> !((javafx.scene.layout.Pane) SchoolLauncher.getPrimaryStage().getScene().getRoot().lookup("#ModalDimmer")).getChildren().isEmpty());
        return fx(() -> {
            List<Node> shown = ((javafx.scene.layout.Pane) SchoolLauncher.getPrimaryStage().getScene().getRoot()
                    .lookup("#ModalDimmer")).getChildren();
            return shown.get(shown.size() - 1);
        });
    }

    /**
     * Finds the teach class of the student's place in classId. The code is built as S000 followed
     * by the id, so 1 gives S0001; only one-digit ids give such codes.
     */
    private static TeachClass teachClass(int studentId, int classId) throws Exception {
        return http().getStudenByStudentCode("S000" + studentId).getStudentClasses().stream()
                .filter(sc -> sc.getTeachClass().getClassId() == classId).findFirst().get().getTeachClass();
    }

    /**
     * Returns null rather than throwing when no row matches, so it can be polled in until. Null
     * rows are skipped.
     */
    private static Tuition tuitionOf(TableView<Tuition> table, int studentId, int classId) {
        return table.getItems().stream().filter(t -> t != null && t.getStudent().getStudentId() == studentId
                && t.getTeachClass().getClassId() == classId).findFirst().orElse(null);
    }

    /**
     * Finds the student's account row, or returns null while the table is still loading.
     */
    private static StudentAccount accountOf(TableView<StudentAccount> table, int studentId) {
        return table.getItems().stream().filter(a -> a.getStudent().getStudentId() == studentId).findFirst().orElse(null);
    }
}
