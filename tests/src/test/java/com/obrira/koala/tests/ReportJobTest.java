/*
 * Checks the report pages against data seeded once in data(), which stores two students, two
 * classes, their enrolments, tuitions, charges and two lessons dated today at school 1. Each test
 * loads a page, waits with until for its asynchronous queries to fill tables, labels, charts or
 * web views, and compares the shown figures with numbers traced from that seed. Some tests also
 * call the report queries directly through http() and store extra records dated years ahead or on
 * a student whose other rows differ, so the figures of the tests that read today's data stay put.
 */
package com.obrira.koala.tests;

import static com.obrira.koala.tests.Desk.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obrira.koala.controller.school.report.ClassSurveyController;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.School;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.entity.meta.TeachMethod;
import com.obrira.koala.standin.Stored;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.view.RefundcountView;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.ChargeInfoVo;
import com.obrira.koala.vo.ChargeType;
import com.obrira.koala.vo.ClassAttendence;
import com.obrira.koala.vo.NewTuitionIncomesVo;
import com.obrira.koala.vo.TeacherRewardVo;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The reports (报表): each page sums what the other screens stored, in its table, labels and chart
 * pages. The data of these tests are two classes, two students and their charges, tuitions and
 * lessons of today, all of their own, so that what other tests store does not change the figures.
 */
class ReportJobTest {

    /**
     * Folder of the report FXML files, joined with a file name by each test's page(...) call.
     */
    private static final String DIR = "/com/obrira/koala/controller/school/report/";
    /**
     * Midnight at the start of today in the system zone, used as the date of every seeded record,
     * so today's default ranges include them all.
     */
    private static final Date TODAY = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());

    @BeforeAll
    static void data() throws Exception {
        // The server is started before login, and the seeding below goes through the same server()
        // store the pages read.
        server();
        login("finance", "FINANCE");
        // When class 9101 is already stored, the seed from an earlier run is present, and adding
        // it again would double every sum the tests assert, so seeding stops here.
        if (Stored.teachClasses(server()).stream().anyMatch(c -> c.getClassId() == 9101)) {
            return;
        }
        Stored.students(server()).add(student(9201, "报表学员甲"));
        Stored.students(server()).add(student(9202, "报表学员乙"));
        Stored.teachClasses(server()).add(teachClass(9101, "报表测试一班", 1));
        Stored.teachClasses(server()).add(teachClass(9102, "报表测试二班", 2));
        // 甲 attends both classes (联报), 乙 only the first
        Stored.studentClasses(server()).add(studentClass(9201, 9101));
        Stored.studentClasses(server()).add(studentClass(9201, 9102));
        Stored.studentClasses(server()).add(studentClass(9202, 9101));
        // Two tuitions of 甲 in class 9101, of consume types 1 and 3. The tuition report shows the
        // 900 as fee, the 100 as refund and 900 - 100 = 800 as the count.
        Stored.tuitions(server()).add(tuition(9201, 9101, 900, 1, TODAY));
        Stored.tuitions(server()).add(tuition(9201, 9101, 100, 3, TODAY));
        // Pay type 3 and grade "11" of the student feed the pay type and grade charts that
        // chargeIncomes waits on.
        Stored.chargeRecords(server()).add(charge(9201, ChargeType.CHARGE, 3, 700, TODAY));
        // a refund stored with a positive amount still counts as money going out
        Stored.chargeRecords(server()).add(charge(9201, ChargeType.RETURNs, 1, 50, TODAY));
        // Lesson 9301 has 甲 attended (1) and lesson 9302 has 乙 absent (2). Both are in class 9101,
        // so the class totals two lessons.
        Stored.studentCourses(server()).add(lesson(9301, 9201, 1));
        Stored.studentCourses(server()).add(lesson(9302, 9202, 2));
    }

    @Test
    void chargeIncomesListsTheStudentsChargesAndRefundsWithTheirCharts() throws Exception {
        Node page = page(DIR + "ChargeIncomes.fxml");
        TableView<ChargeInfoVo> table = find(page, "chargeTable");
        // The table fills after the page's own query returns, so the test waits for the row of
        // student code R9201 before reading it.
        until(() -> table.getItems().stream().anyMatch(r -> "R9201".equals(r.getStudentCode())));
        ChargeInfoVo row = fx(() -> table.getItems().stream().filter(r -> "R9201".equals(r.getStudentCode())).findFirst().get());
        // 700 is the single CHARGE of 甲; the later charges of 9202 go to another student and do
        // not reach this row.
        assertEquals(700, row.getAmountMoney());
        // the page shows the refund positive
        assertEquals(50, row.getRefundMoney());
        // The stored grade "11" is shown as 初二.
        assertEquals("初二", row.getGradeName());
        assertTrue(((Label) find(page, "chargeIncome")).getText().startsWith("总营业收入：￥"));
        WebView payTypes = find(page, "payTypeView");
        WebView grades = find(page, "gradeChargeView");
        until(() -> text(payTypes).contains("支付宝") && text(grades).contains("初二"));
    }

    @Test
    void refundReportsListTheRefundOnce() throws Exception {
        Node statistics = page(DIR + "RefundStatistics.fxml");
        TableView<ChargeInfoVo> refunds = find(statistics, "chargeTable");
        // The stored refund of +50 is listed with refund money 50.
        until(() -> refunds.getItems().stream().anyMatch(r -> "R9201".equals(r.getStudentCode()) && r.getRefundMoney() == 50));
        WebView grades = find(statistics, "gradeChargeView");
        until(() -> text(grades).contains("年级退费分布"));

        // 退费明细 totals its rows with their fen
        Stored.chargeRecords(server()).add(charge(9202, ChargeType.RETURNs, 1, -20.5, TODAY));
        Node count = page(DIR + "RefundCount.fxml");
        TableView<RefundcountView> rows = find(count, "chargeTable");
        // Waiting on the new row makes sure the page was queried after the refund above was
        // stored.
        until(() -> rows.getItems().stream().anyMatch(r -> "R9202".equals(r.getStudent_code()) && r.getMoney() == 20.5));
        assertTrue(rows.getItems().stream().anyMatch(r -> "R9201".equals(r.getStudent_code()) && r.getMoney() == 50));
        double total = fx(() -> rows.getItems().stream().mapToDouble(RefundcountView::getMoney).sum());
        // The label is the sum of the listed rows formatted with two decimals, for example 50 +
        // 20.5 giving "70.50" when those are the only rows.
        assertEquals(String.format("%.2f", total), ((Label) find(count, "refundCount")).getText());
    }

    @Test
    void classIncomesShowsTheIncomeOfTheMonthAndItsOverview() throws Exception {
        Node page = page(DIR + "ClassIncomes.fxml");
        // The expected sums come from the same query the page runs by default: from one month ago
        // to today, school 1.
        String start = LocalDate.now().minusMonths(1).toString();
        String end = LocalDate.now().toString();
        Map<String, Double> sums = http().getBusinessIncomeSumBySchoolId(1, start, end);
        Label income = find(page, "income");
        // Refunds come back negative in refoundSum, so the shown income is chargeSum plus
        // refoundSum, rounded to 2 places.
        until(() -> income.getText().equals("￥" + DoubleMathUtil.add(sums.get("chargeSum"), sums.get("refoundSum"), 2)));
        WebView overview = find(page, "reportOverviewChart");
        until(() -> text(overview).contains("营业收入"));
        Label percent = find(page, "incomeAndCourseIncomePercent");
        until(() -> percent.getText().endsWith("%"));
    }

    @Test
    void tuitionIncomesTakesTheRefundsOffTheFees() throws Exception {
        Node page = page(DIR + "TuitionIncomes.fxml");
        TableView<Tuition> table = find(page, "tuitionTable");
        TextField studentName = find(page, "studentName");
        // Waiting for the first load keeps its late result from overwriting the filtered one asked
        // for below.
        loaded(find(page, "tuitionFee"));
        // "报表学员" matches both seeded names, but only 甲 has tuitions, hence the two rows of 900 and
        // 100.
        fx(() -> { studentName.setText("报表学员"); return null; });
        click(page, "统计");
        until(() -> table.getItems().size() == 2);
        assertEquals("￥900.00", ((Label) find(page, "tuitionFee")).getText());
        assertEquals("￥100.00", ((Label) find(page, "tuitonRefund")).getText());
        assertEquals("￥800.00", ((Label) find(page, "tuitionFeeCount")).getText());
        assertEquals("报表学员甲", fx(() -> table.getItems().get(0).getStudent().getStudentName()));
    }

    @Test
    void newTuitionIncomesSumsTheNewReportsOfTheClass() throws Exception {
        Node page = page(DIR + "NewTuitionIncomes.fxml");
        TableView<NewTuitionIncomesVo> table = find(page, "tuitionTable");
        TextField className = find(page, "className");
        loaded(find(page, "tuitionFee"));
        // "报表测试" matches both classes, but only 一班 has new tuitions, so one row results: total
        // 900, and 900 - 100 = 800 as fee.
        fx(() -> { className.setText("报表测试"); return null; });
        click(page, "统计");
        until(() -> table.getItems().size() == 1);
        assertEquals("报表测试一班", table.getItems().get(0).getClassName());
        assertEquals("￥900.00", ((Label) find(page, "totalAmountMoney")).getText());
        assertEquals("￥800.00", ((Label) find(page, "tuitionFee")).getText());
        WebView subjects = find(page, "courseView");
        until(() -> text(subjects).contains("数学"));
    }

    @Test
    void courseIncomesAndTeacherRewardsSumTheLessonsHeldInTheClass() throws Exception {
        Node incomes = page(DIR + "CourseIncomes.fxml");
        TableView<StudentCourse> courses = find(incomes, "courseTable");
        TextField className = find(incomes, "className");
        loaded(find(incomes, "tuitionIncome"));
        fx(() -> { className.setText("报表测试一班"); return null; });
        click(incomes, "统计");
        // The two lessons of 一班, each with income 200, add up to 400 in one row of the class.
        until(() -> courses.getItems().size() == 1 && courses.getItems().get(0).getIncome() == 400);
        assertEquals("￥400.00", ((Label) find(incomes, "tuitionIncome")).getText());

        Node rewards = page(DIR + "TeacherReward.fxml");
        TableView<TeacherRewardVo> table = find(rewards, "teacherRewardTable");
        TextField rewardClass = find(rewards, "className");
        loaded(find(rewards, "rewardMoney"));
        fx(() -> { rewardClass.setText("报表测试一班"); return null; });
        click(rewards, "统计");
        // each lesson: 100 a class hour, 2 hours, 40% to the teacher
        until(() -> table.getItems().size() == 1 && table.getItems().get(0).getRewardMoney() == 160);
        assertEquals("￥160.00", ((Label) find(rewards, "rewardMoney")).getText());
    }

    @Test
    void courseAttendencesStacksTheAbsentOnTheAttended() throws Exception {
        Node page = page(DIR + "CourseAttendences.fxml");
        StackedBarChart<String, Integer> chart = find(page, "monthChart");
        // Series 0 holds the attended and series 1 the absent; the null check waits until the
        // class has its bar.
        until(() -> chart.getData().size() == 2 && value(chart.getData().get(0), "报表测试一班") != null);
        // One attended lesson (9301) and one absent (9302) in 一班.
        assertEquals(1, value(chart.getData().get(0), "报表测试一班"));
        assertEquals(1, value(chart.getData().get(1), "报表测试一班"));
        // a range without lessons leaves no bars of the last one
        DatePicker start = find(page, "startDate");
        DatePicker end = find(page, "endDate");
        fx(() -> {
            // Five years ahead lies past every stored date, including the records dated three
            // years ahead, so no lessons fall in the range.
            start.setValue(LocalDate.now().plusYears(5));
            end.setValue(LocalDate.now().plusYears(5).plusDays(1));
            return null;
        });
        click(page, "统计");
        // The series stay but their data empty out, so the check is on each series' points, not on
        // the series count.
        until(() -> chart.getData().stream().allMatch(s -> s.getData().isEmpty()));
    }

    @Test
    void courseConsumesPlotsTheHoursOnTheDayOfTheLesson() throws Exception {
        Node page = page(DIR + "CourseConsumes.fxml");
        LineChart<Integer, Integer> month = find(page, "monthChart");
        int day = LocalDate.now().getDayOfMonth();
        // The series are named by course, and both lessons are of 初中数学一对一.
        until(() -> month.getData().stream().anyMatch(s -> "初中数学一对一".equals(s.getName())));
        XYChart.Series<Integer, Integer> series = fx(() -> month.getData().stream().filter(s -> "初中数学一对一".equals(s.getName())).findFirst().get());
        // The series has one point per day of the month starting with day 1, so today's point sits
        // at day - 1; the next line checks that.
        XYChart.Data<Integer, Integer> point = series.getData().get(day - 1);
        assertEquals(day, point.getXValue());
        // Two lessons of 2 class hours each give 4. The test uses >= because other stored lessons
        // of this course may add to the day.
        assertTrue(point.getYValue() >= 4);
        // the page of the year's hours per course, for the school and year of its cookie
        WebView year = (WebView) ((BorderPane) page).getCenter();
        until(() -> text(year).contains(LocalDate.now().getYear() + "年各课程耗课") && text(year).contains("初中数学一对一"));
    }

    @Test
    void studentJointCountsTheStudentsOfTwoClasses() throws Exception {
        Node page = page(DIR + "StudentJoint.fxml");
        TextField query = find(page, "masterNameQuery");
        TableView<Map<String, Object>> table = find(page, "studentJointTable");
        Label jointCount = find(page, "jointCount");
        loaded(jointCount);
        fx(() -> { query.setText("报表测试"); return null; });
        click(page, "统计");
        // Only 甲 attends both 报表测试 classes, so the joint count is "1", in a single table row.
        until(() -> "1".equals(jointCount.getText()) && table.getItems().size() == 1);
        // The row holds a Double, so it is compared with 2.0; an Integer 2 would not equal the
        // boxed Double.
        assertEquals(2.0, table.getItems().get(0).get("studentCount"));
        WebView grades = find(page, "gradeTuitionView");
        until(() -> text(grades).contains("初二"));
    }

    @Test
    void classSurveyShowsTheMonthsAndExportsThemThroughTheBridge() throws Exception {
        Node page = page(DIR + "ClassSurvey.fxml");
        WebView view = find(page, "reportOverviewChart");
        // "yyyy-MM" of today, as the overview lists its months.
        String month = LocalDate.now().toString().substring(0, 7);
        until(() -> text(view).contains(month));
        // the page reaches the controller as "app" once it has loaded
        until(() -> "object".equals(view.getEngine().executeScript("typeof app")));

        // The type list "0,1,2" matches the three column groups passed to exportExcel2 below.
        List<Map<String, Object>> rows = http().exportExcelData(LocalDate.now().withDayOfMonth(1).toString(), LocalDate.now().toString(), "0,1,2");
        assertEquals(1, rows.size());
        // 甲's 900 less the 100 refund gives at least 800 for this month.
        assertTrue((Double) rows.get(0).get("tuitionFee1") >= 800);
        HSSFWorkbook workbook = ClassSurveyController.exportExcel2("班级概况", new String[] {"一对一", "小组课", "多科强化班"}, new String[15],
                new String[] {"columnName", "tuitionFee1", "curcFee1", "teacherFee1", "teacherDivClass1", "classDivTuition1"}, rows);
        // The third row of the sheet is the first data row and starts with the month.
        assertEquals(month, workbook.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
        assertTrue(workbook.getSheetAt(0).getRow(2).getCell(4).getStringCellValue().endsWith("%"));
    }

    @Test
    void aRangeHoldsItsWholeEndDayAndRefundsCountAgainstTheIncome() throws Exception {
        // Three years ahead keeps these records out of the today ranges of the other tests. 23:30
        // checks that a range ending on this day still holds its last half hour.
        LocalDate day = LocalDate.now().plusYears(3);
        Date late = Date.from(day.atTime(23, 30).atZone(ZoneId.systemDefault()).toInstant());
        Stored.chargeRecords(server()).add(charge(9202, ChargeType.CHARGE, 1, 300, late));
        Stored.chargeRecords(server()).add(charge(9202, ChargeType.RETURNs, 1, -80, late));
        // Refunds of -80 and +20 sum to -100, so a positive refund is counted as negative, the
        // same as a negative one.
        Stored.chargeRecords(server()).add(charge(9202, ChargeType.RETURNs, 1, 20, late));
        Map<String, Double> sums = http().getBusinessIncomeSumBySchoolId(1, day.toString(), day.toString());
        assertEquals(300, sums.get("chargeSum"));
        assertEquals(-100, sums.get("refoundSum"));
        // A range of the next day alone excludes the 23:30 charge, so its charge sum is 0.
        assertEquals(0, http().getBusinessIncomeSumBySchoolId(1, day.plusDays(1).toString(), day.plusDays(1).toString()).get("chargeSum"));
        List<ChargeInfoVo> students = http().getChargeGroupByStudent(1, day.toString(), day.toString());
        // The only student on that day is 9202, so the first row carries the -100 of refunds.
        assertEquals(-100, students.get(0).getRefundMoney());
    }

    @Test
    void newTuitionsLeaveOutTheEndDayThatTheClientSendsAsTheDayAfter() throws Exception {
        LocalDate day = LocalDate.now().plusYears(3);
        Date noon = Date.from(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
        // Tuition of 乙 in 二班 at noon, three years ahead, away from the class 一班 figures of today.
        Stored.tuitions(server()).add(tuition(9202, 9102, 450, 1, noon));
        Map<String, Object> params = new java.util.HashMap<>();
        params.put("schoolId", 1);
        params.put("className", "报表测试二班");
        params.put("startDate", day.toString());
        // An end of day + 1 includes the noon tuition. The next query, ending on the day itself,
        // drops it, so this query's end day is exclusive.
        params.put("endDate", day.plusDays(1).toString());
        assertEquals(450, http().getNewTuitionIncomes(params).get(0).getAmountMoney());
        params.put("endDate", day.toString());
        assertTrue(http().getNewTuitionIncomes(params).isEmpty());
        // No lessons are stored for that day, so attendance grouped by class is empty.
        List<ClassAttendence> none = http().getCurriculumAttendenceAmountGroupByClass(1, day.toString(), day.toString());
        assertTrue(none.isEmpty());
    }

    /** Waits until the page's first load has filled the label, so that a query made after it is the last. */
    private static void loaded(Label label) throws Exception {
        until(() -> !label.getText().isEmpty());
    }

    /** The text that the page in the view shows (on the FX thread, as until runs it). */
    private static String text(WebView view) {
        return String.valueOf(view.getEngine().executeScript("document.body == null ? '' : document.body.innerText"));
    }

    private static Integer value(XYChart.Series<String, Integer> series, String category) {
        // Returns null when the series has no bar for the category, which until uses as "not yet
        // drawn".
        return series.getData().stream().filter(d -> category.equals(d.getXValue())).map(XYChart.Data::getYValue).findFirst().orElse(null);
    }

    private static School school() {
        // A new School holding only id 1, the school every query of these tests asks for.
        School school = new School();
        school.setSchoolId(1);
        return school;
    }

    private static Student student(int id, String name) {
        Student student = new Student(id);
        student.setStudentName(name);
        // Codes "R" plus the id, for example R9201, are what the tables are searched by.
        student.setStudentCode("R" + id);
        student.setGrade("11");
        student.setSchool(school());
        return student;
    }

    private static TeachClass teachClass(int id, String name, int courseId) {
        TeachClass teachClass = new TeachClass(id);
        teachClass.setClassName(name);
        Course course = new Course();
        course.setCourseId(courseId);
        teachClass.setCourse(course);
        teachClass.setSchool(school());
        return teachClass;
    }

    private static StudentClass studentClass(int studentId, int classId) {
        StudentClass studentClass = new StudentClass();
        studentClass.setStudentId(studentId);
        studentClass.setClassId(classId);
        // Enabled with a reward ratio of 40, the percent behind the 160 of teacher rewards.
        studentClass.setEnabled(1);
        studentClass.setRewardRatio(40.0);
        return studentClass;
    }

    private static Tuition tuition(int studentId, int classId, double fee, int consumeType, Date date) {
        Tuition tuition = new Tuition();
        // Student and class carry only their ids; the stored records of those ids supply names and
        // school.
        tuition.setStudent(new Student(studentId));
        tuition.setTeachClass(new TeachClass(classId));
        tuition.setFee(fee);
        tuition.setConsumeType(consumeType);
        tuition.setFeeDate(date);
        return tuition;
    }

    private static ChargeRecord charge(int studentId, int type, int payType, double money, Date date) {
        ChargeRecord charge = new ChargeRecord();
        charge.setStudent(new Student(studentId));
        charge.setType(type);
        charge.setPayType(payType);
        // Every seeded charge uses account type 1. The sign of money is left as given, since the
        // tests store refunds both positive and negative.
        charge.setAccountType(1);
        charge.setMoney(money);
        charge.setCreateDate(date);
        return charge;
    }

    /** A reviewed lesson of today in 报表测试一班 (course 1), worth 200 a student; attendence 1 attended, 2 absent. */
    private static StudentCourse lesson(int sccId, int studentId, int attendence) {
        StudentCourse lesson = new StudentCourse();
        lesson.setSccId(sccId);
        lesson.setStudentId(studentId);
        lesson.setClassId(9101);
        lesson.setClassName("报表测试一班");
        lesson.setCourseId(1);
        lesson.setCourseName("初中数学一对一");
        lesson.setTeachMethod(TeachMethod.ONE_TO_ONE);
        lesson.setTeacherId(2);
        lesson.setTeacherName("周老师");
        lesson.setSchoolId(1);
        lesson.setCurriculumDate(TODAY);
        // Start and end are the same instant; the hours counted come from classTime, not from this
        // span.
        lesson.setStartTime(TODAY);
        lesson.setEndTime(TODAY);
        lesson.setClassTime(2);
        // Income 200 is the lesson's worth per student, summed to 400 by the course income report.
        // Receipts of 100 a class hour drive the teacher reward.
        lesson.setIncome(200);
        lesson.setReceiptsFee(100.0);
        lesson.setConfirmed(true);
        lesson.setValid(true);
        lesson.setConsumed(true);
        lesson.setAttendence(attendence);
        return lesson;
    }
}
