/*
 * Stand-in for the school's server: its data, held in memory in the client's own entity classes and
 * loaded at start from seed.json.
 */
package com.obrira.koala.standin;

import com.obrira.koala.entity.AppMenus;
import com.obrira.koala.entity.AppRole;
import com.obrira.koala.entity.ApplyAgainClass;
import com.obrira.koala.entity.AttendenceNote;
import com.obrira.koala.entity.BasicInfo;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.ErpOrderInfo;
import com.obrira.koala.entity.EvaluationBlockInfo;
import com.obrira.koala.entity.EvaluationItemInfo;
import com.obrira.koala.entity.EvaluationReportInfo;
import com.obrira.koala.entity.FollowInfo;
import com.obrira.koala.entity.KoclaOrderInfo;
import com.obrira.koala.entity.MonthCurriculum;
import com.obrira.koala.entity.OperationRecord;
import com.obrira.koala.entity.OrderFromYjj;
import com.obrira.koala.entity.OrderInfoWd;
import com.obrira.koala.entity.OrderOfHuiYuanFromYjj;
import com.obrira.koala.entity.OverdraftRecord;
import com.obrira.koala.entity.RefundApplication;
import com.obrira.koala.entity.School;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentFeesFlow;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.entity.StudentResult;
import com.obrira.koala.entity.StudyGrade;
import com.obrira.koala.entity.StudySection;
import com.obrira.koala.entity.Subject;
import com.obrira.koala.entity.TbApplication;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.entity.User;
import com.obrira.koala.entity.UserSchoolRole;
import com.obrira.koala.entity.VersionInfo;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.view.AuditionOrderView;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.ErpVoucherInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.imageio.ImageIO;

/**
 * The fields named in seed.json are read from it with RestFactory.GSON; the transient ones start
 * empty. References in the seed (a user's school and role) carry only the id and are linked to the
 * stored object on load. Ids that the store hands out start above every id in the seed (1000).
 * Calls objects of the same package read and change the fields directly; the server answers one
 * request at a time, so nothing here is locked.
 */
public class Store {

	List<School> schools;
	List<AppRole> roles;
	List<User> users;
	/** userName to password */
	Map<String, String> passwords;
	/** key to top menu with its pages */
	Map<String, AppMenus> menus;
	/** AppRole id (RoleEnum key) to the keys of its top menus, in order */
	Map<Integer, List<String>> roleMenus;
	List<StudyGrade> studyGrades;
	List<StudySection> studySections;
	List<Subject> subjects;
	List<Course> courses;
	List<Classroom> classrooms;
	List<Teacher> teachers;
	List<Student> students;
	List<TeachClass> teachClasses = new ArrayList<>();
	List<StudentClass> studentClasses = new ArrayList<>();
	/** one row per student per lesson (sccId) */
	List<StudentCourse> studentCourses = new ArrayList<>();
	/** the lessons (课次) of the classes */
	List<Curriculum> curriculums = new ArrayList<>();
	/** audition orders (试听订单): a student's trial lessons in a class, paid or free */
	List<AuditionOrderView> auditionOrders = new ArrayList<>();
	/** enrolments (报读) and their renewals, refunds and exits */
	List<StudentReport> studentReports = new ArrayList<>();
	/** fees taken and refunded (tuition records) */
	List<Tuition> tuitions = new ArrayList<>();
	/** changes made to a student's lessons, by relationId (the lesson's sccId) */
	List<OperationRecord> operationRecords = new ArrayList<>();
	/** the school's settings (基础信息): a name with ${count} and its number */
	List<BasicInfo> basicInfos = new ArrayList<>();
	/** classId to the user id of its class master (班主任) */
	Map<Integer, Integer> classMasters = new HashMap<>();
	/** card check-ins (考勤记录) from the attendance machines */
	List<AttendenceNote> attendenceNotes = new ArrayList<>();
	/** make-up lessons (补课) asked for by students on leave; estado 0 open, -1 handled */
	List<ApplyAgainClass> applyAgainClasses = new ArrayList<>();
	/** applications for lessons (课次审核) with the lessons they hold (apprs) */
	List<TbApplication> tbApplications = new ArrayList<>();
	/** the lessons (课次) of the classes of month courses, by mccId */
	List<MonthCurriculum> monthCurriculums = new ArrayList<>();
	/** account records (流水) of student and class accounts: charges, transfers, refunds */
	List<ChargeRecord> chargeRecords = new ArrayList<>();
	/** the other fees (学费, 餐费, 用品费, 其他) taken with a charge */
	List<StudentFeesFlow> studentFeesFlows = new ArrayList<>();
	/** refund applications of wallet money */
	List<RefundApplication> refundApplications = new ArrayList<>();
	/** one row each time a student's overdraft limit is set */
	List<OverdraftRecord> overdraftRecords = new ArrayList<>();
	/** recharges (代金券领取记录) with their voucher and the part still refundable */
	List<ErpVoucherInfo> erpVoucherInfos = new ArrayList<>();
	/** online recharge orders */
	List<ErpOrderInfo> erpOrderInfos = new ArrayList<>();
	/** follow-ups (跟进记录) by student id */
	Map<Integer, List<FollowInfo>> followInfos = new HashMap<>();
	/** degree orders (学位订单) from Kocla, each with its degree and, once archived, its student */
	List<KoclaOrderInfo> koclaOrderInfos = new ArrayList<>();
	List<OrderFromYjj> ordersFromYjj = new ArrayList<>();
	List<OrderOfHuiYuanFromYjj> ordersOfHuiYuanFromYjj = new ArrayList<>();
	/** class orders (报班订单) from Wd */
	List<OrderInfoWd> orderInfoWds = new ArrayList<>();
	/** competition results (赛事成绩) */
	List<StudentResult> studentResults = new ArrayList<>();
	/** accounts of the Ruanko/Kocla services that KoclaServices answers for */
	List<KoclaServices.Account> ruankoAccounts = new ArrayList<>();
	/** purchases recorded at Kocla (recordErp.do): userName, phone, classesId, modifyTime */
	List<Map<String, String>> koclaPurchases = new ArrayList<>();
	/** evaluation reports (测评报告) with their blocks (题块) and items (题目), by reportId */
	List<EvaluationReportInfo> evaluationReports = new ArrayList<>();
	List<EvaluationBlockInfo> evaluationBlocks = new ArrayList<>();
	List<EvaluationItemInfo> evaluationItems = new ArrayList<>();
	/** 1 when the school takes part in the parent membership (家长会员) and its vouchers, else 0 */
	int cropIsJoin;
	VersionInfo versionInfo;

	/** path below the context (data/...) to file content */
	transient Map<String, byte[]> files = new HashMap<>();
	transient List<Feedback> feedbacks = new ArrayList<>();
	private transient int lastId = 1000;

	/** A feedback remark with the data/ paths of its images. */
	record Feedback(int feedbackId, int userId, int schoolId, String remark, List<String> images) {
	}

	static Store load() throws IOException {
		Store store;
		try (Reader in = new InputStreamReader(Store.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
			store = RestFactory.GSON.fromJson(in, Store.class);
		}
		for (User user : store.users) {
			for (UserSchoolRole schoolRole : user.getUserSchoolRoles()) {
				int schoolId = schoolRole.getSchool().getSchoolId();
				int roleId = schoolRole.getRole().getId();
				schoolRole.setSchool(store.schools.stream().filter(s -> s.getSchoolId() == schoolId).findFirst().orElseThrow());
				schoolRole.setRole(store.roles.stream().filter(r -> r.getId() == roleId).findFirst().orElseThrow());
			}
		}
		// default faces that the client falls back to: data/face/manager_0.png, student_1.png ...
		byte[] blank = blankPng();
		for (String face : new String[] {"manager_0", "manager_1", "student_0", "student_1"}) {
			store.files.put("data/face/" + face + ".png", blank);
		}
		store.files.put(store.versionInfo.getViDownloadPath() + store.versionInfo.getViDownloadFileName(), emptyJar());
		return store;
	}

	int nextId() {
		return ++lastId;
	}

	User user(String userName) {
		return users.stream().filter(u -> u.getUserName().equals(userName)).findFirst().orElse(null);
	}

	User user(int userId) {
		return users.stream().filter(u -> u.getUserId() == userId).findFirst().orElse(null);
	}

	private static byte[] blankPng() throws IOException {
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().fillRect(0, 0, 100, 100);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The client jar that getNewVersion.do offers: a jar with only a manifest. */
	private static byte[] emptyJar() throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new JarOutputStream(out, manifest).close();
		return out.toByteArray();
	}
}
