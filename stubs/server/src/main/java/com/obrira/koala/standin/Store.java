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
import com.obrira.koala.entity.Discount;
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
import com.obrira.koala.entity.meta.DeductMethodEnum;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.view.AuditionOrderView;
import com.obrira.koala.view.CourseView;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.CurriculumVo;
import com.obrira.koala.vo.ErpVoucherInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * The fields named in seed.json are read from it with RestFactory.GSON; the transient ones start
 * empty. References in the seed (a user's school and role) carry only the id and are linked to the
 * stored object on load. Ids that the store hands out start above every id in the seed (1000).
 * Calls objects of the same package read and change the fields directly and share the lookups
 * and views below; the server answers one request at a time, so nothing here is locked.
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
	/** course packages (套餐): hours of a second course given at a lower price with a course */
	List<Discount> discounts;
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
	/** sccId of a consumed lesson to its place's class account just after it was consumed (settle) */
	transient Map<Integer, Double> balances = new HashMap<>();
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
				schoolRole.setSchool(Objects.requireNonNull(store.school(schoolId)));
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

	School school(int schoolId) {
		return schools.stream().filter(s -> s.getSchoolId() == schoolId).findFirst().orElse(null);
	}

	Student student(int studentId) {
		return students.stream().filter(s -> s.getStudentId() == studentId).findFirst().orElse(null);
	}

	Teacher teacher(int teacherId) {
		return teachers.stream().filter(t -> t.getTeacherId() == teacherId).findFirst().orElse(null);
	}

	Classroom classroom(int roomId) {
		return classrooms.stream().filter(r -> r.getRoomId() == roomId).findFirst().orElse(null);
	}

	/**
	 * A class that names no teacher (one made in the client) takes the teacher of the first lesson
	 * arranged for it: a seeded class's teacher is the one who teaches its lessons.
	 */
	void teach(int classId, int teacherId) {
		TeachClass tc = teachClass(classId);
		if (tc != null && tc.getTeacher() == null) {
			tc.setTeacher(teacher(teacherId));
		}
	}

	Course course(int courseId) {
		return courses.stream().filter(c -> c.getCourseId() == courseId).findFirst().orElse(null);
	}

	/** The stored course of the class (a stored class names it by id), or null when it names none. */
	Course course(TeachClass tc) {
		return tc.getCourse() == null ? null : course(tc.getCourse().getCourseId());
	}

	TeachClass teachClass(int classId) {
		return teachClasses.stream().filter(tc -> tc.getClassId() == classId).findFirst().orElse(null);
	}

	StudentClass studentClass(int studentId, int classId) {
		return studentClasses.stream().filter(sc -> sc.getStudentId() == studentId && sc.getClassId() == classId).findFirst().orElse(null);
	}

	/**
	 * The place's class account (班级课时费余额): what was paid for it less the income of the lessons
	 * that took their money, every lesson booked for a 预扣费 place and the consumed ones of any
	 * other; nothing once the place is left.
	 */
	double classMoney(StudentClass place) {
		return place.getEnabled() == 0 ? 0 : DoubleMathUtil.sub(place.getPaid(), studentCourses.stream()
				.filter(c -> c.getStudentId() == place.getStudentId() && c.getClassId() == place.getClassId() && deducted(place, c))
				.mapToDouble(StudentCourse::getIncome).sum(), 2);
	}

	/**
	 * Gives each lesson consumed since the last request the class account just after it: today's
	 * account plus the income of the later of those lessons whose money left when they were
	 * consumed, not when they were booked (预扣费). Run before each request, so money that enters
	 * or leaves the account later leaves these balances as they were; a lesson no longer consumed
	 * loses its balance.
	 */
	void settle() {
		studentCourses.stream().filter(sc -> !sc.isConsumed()).forEach(sc -> balances.remove(sc.getSccId()));
		List<StudentCourse> fresh = studentCourses.stream().filter(sc -> sc.isConsumed() && !balances.containsKey(sc.getSccId())).toList();
		for (StudentCourse lesson : fresh) {
			StudentClass place = studentClass(lesson.getStudentId(), lesson.getClassId());
			if (place != null) {
				double later = place.getDeductMethod() == DeductMethodEnum.BBKF.getDeductMethod() ? 0 : fresh.stream()
						.filter(l -> l.getStudentId() == lesson.getStudentId() && l.getClassId() == lesson.getClassId() && l.getStartTime().after(lesson.getStartTime()))
						.mapToDouble(StudentCourse::getIncome).sum();
				balances.put(lesson.getSccId(), DoubleMathUtil.add(classMoney(place), later));
			}
		}
	}

	/** whether the lesson's money has left the place's class account */
	static boolean deducted(StudentClass place, StudentCourse lesson) {
		return place.getDeductMethod() == DeductMethodEnum.BBKF.getDeductMethod() || lesson.isConsumed();
	}

	Curriculum curriculum(int curcId) {
		return curriculums.stream().filter(c -> c.getCurcId() == curcId).findFirst().orElse(null);
	}

	/** The class's lesson that the student's lesson belongs to (its month lesson for an mccId), or null. */
	Curriculum curriculum(StudentCourse sc) {
		if (sc.getMccId() != null) {
			return lesson(sc.getMccId());
		}
		return curriculums.stream().filter(c -> ofLesson(sc, c)).findFirst().orElse(null);
	}

	/**
	 * The lesson of the id: a stored lesson by its curcId, or a month lesson by its mccId (as
	 * curriculum(MonthCurriculum) gives it); null when there is none.
	 */
	Curriculum lesson(String id) {
		if (id.matches("\\d+")) {
			return curriculum(Integer.parseInt(id));
		}
		return monthCurriculums.stream().filter(m -> m.getMccId().equals(id)).findFirst().map(this::curriculum).orElse(null);
	}

	/**
	 * The month lesson as a lesson of its class (not stored, curcId 0) for the student rows: the
	 * id of its first room and first teacher, the names of all.
	 */
	Curriculum curriculum(MonthCurriculum m) {
		Curriculum c = new Curriculum();
		c.setTeachClass(m.getTeachClass());
		c.setCurriculumDate(m.getCurriculumDate());
		c.setStartTime(m.getStartTime());
		c.setEndTime(m.getEndTime());
		c.setClassTime(m.getClassTime());
		c.setRestTime(m.getRestTime());
		c.setConsumed(m.isConsumed());
		c.setRoomId(Integer.parseInt(m.getRoomId().split("、")[0]));
		c.setRoomName(m.getRoomName());
		c.setTeacherId(Integer.parseInt(m.getTeacherId().split("、")[0]));
		c.setTeacherName(m.getTeacherName());
		c.setAssistTeacher(m.getAssistTeacher());
		c.setAssistTeacherName(m.getAssistTeacherName());
		return c;
	}

	/**
	 * The students' lessons that have ended unconfirmed are held (consumed), as the teachers' side
	 * (老师端) reports them, and so are their class's lessons: their teachers confirm them next.
	 */
	void hold() {
		Date now = new Date();
		studentCourses.stream().filter(sc -> !sc.isConfirmed() && !sc.isConsumed() && sc.getEndTime() != null && sc.getEndTime().before(now))
				.forEach(sc -> {
					sc.setConsumed(true);
					held(sc);
				});
	}

	/** The class's lesson (hour or month lesson) of the student's lesson is held: consumed. */
	void held(StudentCourse sc) {
		Optional.ofNullable(curriculum(sc)).ifPresent(c -> c.setConsumed(true));
		monthCurriculums.stream().filter(m -> m.getMccId().equals(sc.getMccId())).forEach(m -> m.setConsumed(true));
	}

	StudentCourse studentCourse(int sccId) {
		return studentCourses.stream().filter(sc -> sc.getSccId() == sccId).findFirst().orElse(null);
	}

	/** The students' lessons (rows of studentCourses) of the class's lesson. */
	Stream<StudentCourse> lessonRows(Curriculum c) {
		return studentCourses.stream().filter(sc -> ofLesson(sc, c));
	}

	/** A student's lesson belongs to the lesson of its class at the same start time. */
	private static boolean ofLesson(StudentCourse sc, Curriculum c) {
		return sc.getClassId() == c.getTeachClass().getClassId() && sc.getStartTime() != null && sc.getStartTime().equals(c.getStartTime());
	}

	/** Puts the time, room and teacher of the class's lesson into the student's lesson. */
	static void setLesson(StudentCourse sc, Curriculum lesson) {
		sc.setCurriculumDate(lesson.getCurriculumDate());
		sc.setStartTime(lesson.getStartTime());
		sc.setEndTime(lesson.getEndTime());
		sc.setClassTime(lesson.getClassTime());
		sc.setRestTime(lesson.getRestTime());
		sc.setTeacherId(lesson.getTeacherId());
		sc.setTeacherName(lesson.getTeacherName());
		sc.setRoomId(lesson.getRoomId());
		sc.setRoomName(lesson.getRoomName());
		sc.setConsumed(lesson.isConsumed());
	}

	/** A copy of the class with its stored course, teacher and classroom. */
	TeachClass teachClassView(int classId) {
		TeachClass view = copy(teachClass(classId), TeachClass.class);
		if (view.getCourse() != null) {
			view.setCourse(Objects.requireNonNullElse(course(view), view.getCourse()));
		}
		if (view.getTeacher() != null) {
			view.setTeacher(Objects.requireNonNullElse(teacher(view.getTeacher().getTeacherId()), view.getTeacher()));
		}
		if (view.getClassroom() != null) {
			view.setClassroom(Objects.requireNonNullElse(classroom(view.getClassroom().getRoomId()), view.getClassroom()));
		}
		return view;
	}

	/**
	 * The lesson as the screens show it; class, course, room and teacher names are the stored ones
	 * (a lesson may hold only their ids).
	 */
	CourseView courseView(Curriculum c) {
		return copy(courseMap(c), CourseView.class);
	}

	/** The fields of courseView(c), for a caller that shows the lesson otherwise in some of them. */
	Map<String, Object> courseMap(Curriculum c) {
		TeachClass tc = teachClass(c.getTeachClass().getClassId());
		Course course = tc == null ? null : course(tc);
		Classroom room = classroom(c.getRoomId());
		Teacher teacher = teacher(c.getTeacherId());
		Map<String, Object> view = new HashMap<>();
		view.put("curcId", c.getCurcId());
		view.put("schoolId", tc == null ? 0 : tc.getSchool().getSchoolId());
		view.put("classId", c.getTeachClass().getClassId());
		view.put("className", tc == null ? null : tc.getClassName());
		view.put("courseName", course == null ? null : course.getCourseName());
		view.put("courseMinute", course == null ? 0 : course.getCourseMinute());
		view.put("roomId", c.getRoomId());
		view.put("roomName", room == null ? c.getRoomName() : room.getRoomName());
		view.put("teacherId", c.getTeacherId());
		view.put("teacherUserId", teacher == null ? c.getTeacherUserId() : teacher.getUserId());
		view.put("teacherName", teacher == null ? c.getTeacherName() : teacher.getTeacherName());
		view.put("assistTeacherId", c.getAssistTeacher() == null ? 0 : c.getAssistTeacher().getTeacherId());
		view.put("assistCalculate", c.isAssistCalculate());
		view.put("curriculumDate", c.getCurriculumDate());
		view.put("startTime", c.getStartTime());
		view.put("endTime", c.getEndTime());
		view.put("classTime", c.getClassTime());
		view.put("restTime", c.getRestTime());
		view.put("consumed", c.isConsumed());
		view.put("remark", c.getRemark());
		view.put("prepareLesson", c.getPrepareLesson());
		view.put("teachingType", c.getTeachingType());
		return view;
	}

	/** The lesson as a CurriculumVo (ids as text) with its stored class's name. */
	CurriculumVo curriculumVo(Curriculum c) {
		CurriculumVo vo = new CurriculumVo();
		vo.setId(String.valueOf(c.getCurcId()));
		vo.setClassName(teachClass(c.getTeachClass().getClassId()).getClassName());
		vo.setRoomId(String.valueOf(c.getRoomId()));
		vo.setRoomName(c.getRoomName());
		vo.setTeacherId(String.valueOf(c.getTeacherId()));
		vo.setTeacherName(c.getTeacherName());
		vo.setCurriculumDate(c.getCurriculumDate());
		vo.setStartTime(c.getStartTime());
		vo.setEndTime(c.getEndTime());
		vo.setClassTime(c.getClassTime());
		vo.setRestTime(c.getRestTime());
		vo.setConsumed(c.isConsumed());
		vo.setRemark(c.getRemark());
		return vo;
	}

	/**
	 * The object, or a map of JSON names, read as the given type through its JSON (with
	 * RestFactory.GSON): a copy, or a view built from the map.
	 */
	static <T> T copy(Object object, Class<T> type) {
		return RestFactory.GSON.fromJson(RestFactory.GSON.toJsonTree(object), type);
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
