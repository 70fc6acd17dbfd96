/*
 * Stand-in for the school's server: the calls of the student screens (student lists, enrolment
 * reports, lessons and their arrangement, exits, graduation and renewal).
 */
package com.obrira.koala.standin;

import com.google.gson.JsonObject;
import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.DiTuiDJJ;
import com.obrira.koala.entity.Discount;
import com.obrira.koala.entity.Formula;
import com.obrira.koala.entity.MonthCurriculum;
import com.obrira.koala.entity.OperationRecord;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentCurriculum;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.entity.StudyGrade;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.entity.User;
import com.obrira.koala.entity.meta.ClassState;
import com.obrira.koala.entity.meta.StudentCurriculumState;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.view.CourseView;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.BukeCourse;
import com.obrira.koala.vo.ClassVo;
import com.obrira.koala.vo.ConsumeType;
import com.obrira.koala.vo.CurriculumVo;
import com.obrira.koala.vo.DayClassVo;
import com.obrira.koala.vo.ErpVoucherInfo;
import com.obrira.koala.vo.RefundStudentHourVo;
import com.obrira.koala.vo.TeacherQuery;
import com.obrira.koala.vo.TuitionCurriculumVo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Methods mirror HttpService (same name, parameter types and return type). The stored rows hold
 * only ids of what they refer to; what a call returns are copies with the referred rows filled in
 * (a student class with its student and class, a class with its course, teacher and room).
 * A student's lessons are the StudentCourse rows: one per student and lesson (Curriculum), at the
 * lesson's class and times; its linkId holds the id of the enrolment (StudentReport) that booked it.
 */
class StudentCalls {

	private final Store store;

	/** the lessons that a refund or exit gave back, by its retreatId (the tuition's place in the store, from 1) */
	private final Map<Integer, List<StudentCourse>> retreats = new HashMap<>();

	StudentCalls(Store store) {
		this.store = store;
	}

	// ---- reference data ----

	public List<StudyGrade> getAllStudyGrades() {
		return store.studyGrades;
	}

	public List<Course> getEnabledCourseList() {
		return store.courses;
	}

	/**
	 * Courses of the teach method whose ordinal is given (0 一对一, 1 小组课, 2 大班课).
	 */
	public List<Course> getCourseByTeachMethod(Integer teachMethod, Integer schoolId) {
		return store.courses.stream().filter(c -> c.getTeachMethod() != null && c.getTeachMethod().ordinal() == teachMethod).toList();
	}

	public List<Course> getCourseByTeachMethodAdStu(Integer teachMethod, Integer schoolId) {
		return getCourseByTeachMethod(teachMethod, schoolId);
	}

	public List<Teacher> getTeachersBySchoolId(int schoolId) {
		return store.teachers;
	}

	public List<Classroom> getEnabledClassroomsBySchoolId(int schoolId) {
		return store.classrooms.stream().filter(r -> r.isEnabled() && r.getSchool().getSchoolId() == schoolId).toList();
	}

	/**
	 * The course's packages (a new list: the client puts its 无套餐方式 entry first).
	 */
	public List<Discount> getEnabledDiscount(int courseId) {
		return new ArrayList<>(store.discounts.stream().filter(d -> d.getCourseId() == courseId).toList());
	}

	/**
	 * The teacher's reward rule for the course: the one of the course's teach method; for no
	 * known course (the school-wide rule, courseId -1), the full fee (100%).
	 */
	public Formula getFormulaBySchoolId(int courseId, String schoolUuid) {
		Course course = store.course(courseId);
		Formula formula = new Formula();
		if (course == null) {
			formula.setRewardRate(100);
			return formula;
		}
		formula.setTeachMethod(course.getTeachMethod());
		formula.setRewardRate(REWARD_RATES[course.getTeachMethod().ordinal()]);
		return formula;
	}

	/** teacher's share (%) of the fee, by teach method ordinal */
	private static final double[] REWARD_RATES = {40, 30, 20};

	/**
	 * The corp id that marks the vouchers the school gave itself (managerId): no corp is kept, 0.
	 */
	public int getCropId() {
		return 0;
	}

	/**
	 * The family account's vouchers not yet used (voucherStatus "0"), when the class takes
	 * vouchers (usedVoucher 1).
	 */
	public List<ErpVoucherInfo> getStudentAdvanceVouchersMoney(int classId, String familyAccount) {
		TeachClass tc = store.teachClass(classId);
		if (tc == null || tc.getUsedVoucher() != 1) {
			return new ArrayList<>();
		}
		return store.erpVoucherInfos.stream().filter(v -> familyAccount != null && familyAccount.equals(v.getFamilyAccount())
				&& v.getVoucherMoney().signum() > 0 && "0".equals(v.getVoucherStatus())).toList();
	}

	/**
	 * Promotion vouchers (地推代金券) by activation code are kept by Kocla, not here: no voucher has
	 * the code.
	 */
	public DiTuiDJJ keTangDaiJinQuanQingKuang(String yongHuMing, String daiJinQuanBianMa, String erpJiaoXueDianId) {
		return null;
	}

	/**
	 * Activates the promotion vouchers given: all of them, as no others are kept.
	 */
	public List<DiTuiDJJ> lingQuBingJiHuoDaiJinQuan(List<DiTuiDJJ> list) {
		return list;
	}

	// ---- students ----

	public Student getStudenByStudentId(Integer studentId) {
		Student student = store.student(studentId);
		return student == null ? null : studentView(student);
	}

	public List<Student> findStudentBySchoolId(int schoolId) {
		return store.students.stream().filter(s -> s.getSchool().getSchoolId() == schoolId).toList();
	}

	/**
	 * The users who follow up students of the school.
	 */
	public List<User> findAllUserInStudentBySchoolId(int schoolId) {
		List<User> users = new ArrayList<>();
		for (Student student : findStudentBySchoolId(schoolId)) {
			if (student.getUser() != null && users.stream().noneMatch(u -> u.getUserId() == student.getUser().getUserId())) {
				users.add(store.user(student.getUser().getUserId()));
			}
		}
		return users;
	}

	public PageResult<Student> pagedStudents(PageRequest request) {
		return Paging.page(request, store.students.stream().map(this::studentView).toList());
	}

	/**
	 * The students of the teacher's classes (of one class when classId is above 0); a place
	 * closed by 退班 (enabled 0) makes none.
	 */
	public PageResult<Student> pagedTeacherStudents(TeacherQuery teacherQuery) {
		JsonObject query = RestFactory.GSON.toJsonTree(teacherQuery).getAsJsonObject();
		int teacherId = query.get("teacherId").getAsInt();
		int classId = query.get("classId").getAsInt();
		List<Student> students = store.students.stream()
				.filter(s -> store.studentClasses.stream().anyMatch(sc -> sc.getStudentId() == s.getStudentId() && sc.getEnabled() != 0
						&& (classId <= 0 || sc.getClassId() == classId)
						&& teacherId(store.teachClass(sc.getClassId())) == teacherId))
				.map(this::studentView).toList();
		return Paging.page(teacherQuery, students);
	}

	/**
	 * Student archives; graduated ones (isGraduation) attend no class any more.
	 */
	public PageResult<Student> pageStudentArchives(PageRequest request, boolean isGraduation) {
		return Paging.page(request, store.students.stream()
				.filter(s -> !isGraduation || store.studentClasses.stream().noneMatch(sc -> sc.getStudentId() == s.getStudentId() && sc.getEnabled() == 1))
				.map(this::studentView).toList());
	}

	// ---- classes ----

	public List<TeachClass> getTeachClassesByTeacherId(int teacherId) {
		return store.teachClasses.stream().filter(tc -> teacherId(tc) == teacherId).map(tc -> store.teachClassView(tc.getClassId())).toList();
	}

	public List<TeachClass> getTeachClassesByClassId(int classId) {
		return store.teachClasses.stream().filter(tc -> tc.getClassId() == classId).map(tc -> store.teachClassView(tc.getClassId())).toList();
	}

	/**
	 * The classes that the student attends.
	 */
	public List<TeachClass> getTeachClassesByStudentId(int studentId) {
		return store.studentClasses.stream().filter(sc -> sc.getStudentId() == studentId && sc.getEnabled() == 1)
				.map(sc -> store.teachClassView(sc.getClassId())).toList();
	}

	public List<ClassView> getClassViewsBySchoolIdAndClassStateAndCourseId(int schoolId, ClassState classState, int courseId) {
		List<ClassView> views = new ArrayList<>();
		for (TeachClass tc : store.teachClasses) {
			if (tc.getSchool().getSchoolId() == schoolId && tc.getCourse().getCourseId() == courseId
					&& (classState == ClassState.ALL || tc.getClassState() == classState)) {
				TeachClass view = store.teachClassView(tc.getClassId());
				JsonObject json = new JsonObject();
				json.addProperty("classId", view.getClassId());
				json.addProperty("className", view.getClassName());
				json.addProperty("courseId", courseId);
				json.addProperty("courseName", view.getCourse().getCourseName());
				json.addProperty("unitPrice", view.getCourse().getUnitPrice());
				json.addProperty("lowerCharge", view.getCourse().getLowerCharge());
				json.addProperty("countNum", view.getCourse().getCountNum());
				json.addProperty("deductMethod", view.getDeductMethod());
				json.addProperty("schoolId", schoolId);
				views.add(RestFactory.GSON.fromJson(json, ClassView.class));
			}
		}
		return views;
	}

	/**
	 * The school's open classes of the course (params schoolId, couresId), for enrolling a student;
	 * with classFlag "0" and no course, the open classes that the student (studnetId) attends.
	 */
	public List<ClassVo> findTeacherClassByStudent(Map<String, Object> params) {
		int schoolId = ((Number) params.get("schoolId")).intValue();
		boolean own = "0".equals(params.get("classFlag"));
		List<ClassVo> classes = new ArrayList<>();
		for (TeachClass tc : store.teachClasses) {
			int courseId = own ? tc.getCourse().getCourseId() : ((Number) params.get("couresId")).intValue();
			if (tc.getSchool().getSchoolId() == schoolId && tc.getCourse().getCourseId() == courseId && tc.getClassState() == ClassState.RECRUIT
					&& (!own || store.studentClass(((Number) params.get("studnetId")).intValue(), tc.getClassId()) != null)) {
				Course course = store.course(courseId);
				ClassVo vo = new ClassVo();
				vo.setClassId(tc.getClassId());
				vo.setClassuuid(tc.getClassUuid());
				vo.setClassName(tc.getClassName());
				vo.setCourseType(course.getCourseType().ordinal());
				vo.setDeductMethod(tc.getDeductMethod());
				vo.setUnitPrice(course.getUnitPrice());
				vo.setLowerCharge(course.getLowerCharge());
				vo.setCountNum(course.getCountNum());
				vo.setStartTime(tc.getStartTime());
				vo.setEndTime(tc.getEndTime());
				vo.setMaxLimit(tc.getMaxLimit());
				vo.setUsedVoucher(tc.getUsedVoucher());
				vo.setSetCondition(tc.getSetCondition());
				classes.add(vo);
			}
		}
		return classes;
	}

	// ---- student classes ----

	public List<StudentClass> getStudentClassesByStudentId(int studentId) {
		return store.studentClasses.stream().filter(sc -> sc.getStudentId() == studentId).map(this::studentClassView).toList();
	}

	/**
	 * The student's classes whose course has the teach method of the ordinal given.
	 */
	public List<StudentClass> getStudentClassesByStudentIdAndTeachMethod(int studentId, String type) {
		return store.studentClasses.stream().filter(sc -> sc.getStudentId() == studentId
				&& String.valueOf(store.course(store.teachClass(sc.getClassId()).getCourse().getCourseId()).getTeachMethod().ordinal()).equals(type))
				.map(this::studentClassView).toList();
	}

	public List<StudentClass> getEnabledStudentClassesByClassId(int classId, int enabled) {
		return store.studentClasses.stream().filter(sc -> sc.getClassId() == classId && sc.getEnabled() == enabled).map(this::studentClassView).toList();
	}

	public StudentClass getStudentClassByStudentId(int studentId, int classId) {
		StudentClass sc = store.studentClass(studentId, classId);
		return sc == null ? null : studentClassView(sc);
	}

	public StudentClass getJoinDateByClassId(int classId, int studentId) {
		return getStudentClassByStudentId(studentId, classId);
	}

	/**
	 * The classes that the student can leave (attended or paused).
	 */
	public List<StudentClass> exitClass(int studentId) {
		return store.studentClasses.stream().filter(sc -> sc.getStudentId() == studentId && sc.getEnabled() != 0).map(this::studentClassView).toList();
	}

	public int getBugHourByStudentIdAndTeachClass(int studentId, int classId) {
		StudentClass sc = store.studentClass(studentId, classId);
		return sc == null ? 0 : sc.getBugHour();
	}

	/**
	 * The hours of the student's consumed lessons in the class with the attendance given.
	 */
	public int getConsumeHourByStudentIdAndTeachClassAndAttendence(int studentId, int classId, int attendence) {
		return lessons(studentId, classId, sc -> sc.isConsumed() && sc.getAttendence() == attendence).stream().mapToInt(StudentCourse::getClassTime).sum();
	}

	public List<StudentCurriculum> getStudentCurriculumByStudentIdAndTeachClassAndAttendence(int studentId, int classId, int attendence) {
		return lessons(studentId, classId, sc -> sc.isConsumed() && sc.getAttendence() == attendence).stream().map(this::studentCurriculum).toList();
	}

	/**
	 * Pause (3) and resume (1) a student's class: how many student classes changed.
	 */
	public ExecuteResult<Integer> addStopCurriculum(int studentId, int classId) {
		return setEnabled(studentId, classId, 1, 3);
	}

	public ExecuteResult addRecoverCurriculum(int studentId, int classId) {
		return setEnabled(studentId, classId, 3, 1);
	}

	private ExecuteResult<Integer> setEnabled(int studentId, int classId, int from, int to) {
		StudentClass sc = store.studentClass(studentId, classId);
		if (sc == null || sc.getEnabled() != from) {
			return new ExecuteResult<>(ResultCode.FAIL, 0);
		}
		sc.setEnabled(to);
		return new ExecuteResult<>(ResultCode.SUCCESS, 1);
	}

	/**
	 * Enrols in a class (报班): a new student class, or more hours on the one the student has (a
	 * place held only for an audition starts from the enrolment's); the place takes the class's
	 * deduct method, and its paid is the amount received for it in all; the amount is kept as a
	 * tuition, paid from the wallet, and as a report of the charge stream.
	 */
	public ExecuteResult<StudentClass> addStudentClass(StudentClass studentClass, double receivableFee, String inputName) {
		int studentId = studentClass.getStudent() != null ? studentClass.getStudent().getStudentId() : studentClass.getStudentId();
		int classId = studentClass.getTeachClass() != null ? studentClass.getTeachClass().getClassId() : studentClass.getClassId();
		Student student = store.student(studentId);
		TeachClass tc = store.teachClass(classId);
		if (student == null || tc == null) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		double amount = studentClass.getPaid();
		int hours = studentClass.getBugHour();
		StudentClass stored = store.studentClass(studentId, classId);
		if (stored == null) {
			stored = studentClass;
			stored.setStudentId(studentId);
			stored.setStudentName(student.getStudentName());
			stored.setClassId(classId);
			stored.setClassName(tc.getClassName());
			stored.setJoinDate(new Date());
			stored.setStudent(null);
			stored.setTeachClass(null);
			store.studentClasses.add(stored);
		} else {
			startAfterAudition(stored);
			stored.setBugHour(stored.getBugHour() + hours);
			stored.setReceivableFee(DoubleMathUtil.add(stored.getReceivableFee(), receivableFee, 2));
			stored.setPaid(DoubleMathUtil.add(stored.getPaid(), amount, 2));
		}
		stored.setEnabled(1);
		stored.setDeductMethod(tc.getDeductMethod());
		student.setIsReport(true);
		Tuition tuition = pay(student, tc, amount, receivableFee, hours, ConsumeType.ClASSREPORT, studentClass.getInputId(), inputName,
				studentClass.getRemark());
		new TuitionCalls(store).report(tuition, stored);
		return new ExecuteResult<>(ResultCode.SUCCESS, studentClassView(stored));
	}

	public ExecuteResult<StudentClass> addStudentClassList(List<StudentClass> list, String inputName) {
		ExecuteResult<StudentClass> result = new ExecuteResult<>(ResultCode.FAIL);
		for (StudentClass sc : list) {
			result = addStudentClass(sc, sc.getReceivableFee(), inputName);
		}
		return result;
	}

	/**
	 * A class paid by the month (平日班): begin and end money bound the student's balance.
	 */
	public ExecuteResult<StudentClass> addStudentDayClass(StudentClass studentClass, double receivableFee, String inputName, double beginMoney, double endMoney) {
		return addStudentClass(studentClass, receivableFee, inputName);
	}

	public ExecuteResult<StudentClass> addStudentDayClassList(List<StudentClass> list, String inputName, double beginMoney, double endMoney) {
		return addStudentClassList(list, inputName);
	}

	// ---- lessons ----

	/**
	 * The class's lessons between the dates (yyyy-MM-dd, both days included); those of a month
	 * course by their mccId.
	 */
	public List<CurriculumVo> getMonthCourseViewsByClassIdForAll(int classId, String start, String end) {
		Date from = day(start);
		Date to = nextDay(day(end));
		Map<String, Curriculum> lessons = new LinkedHashMap<>();
		classLessons(classId).forEach(c -> lessons.put(String.valueOf(c.getCurcId()), c));
		store.monthCurriculums.stream().filter(m -> m.getTeachClass().getClassId() == classId).sorted(Comparator.comparing(MonthCurriculum::getStartTime))
				.forEach(m -> lessons.put(m.getMccId(), store.curriculum(m)));
		List<CurriculumVo> vos = new ArrayList<>();
		for (Map.Entry<String, Curriculum> lesson : lessons.entrySet()) {
			Curriculum c = lesson.getValue();
			if (!c.getStartTime().before(from) && c.getStartTime().before(to)) {
				CurriculumVo vo = new CurriculumVo();
				vo.setId(lesson.getKey());
				vo.setClassName(store.teachClass(classId).getClassName());
				vo.setCurriculumDate(c.getCurriculumDate());
				vo.setStartTime(c.getStartTime());
				vo.setEndTime(c.getEndTime());
				vo.setClassTime(c.getClassTime());
				vo.setRestTime(c.getRestTime());
				vo.setConsumed(c.isConsumed());
				vo.setTeacherId(String.valueOf(c.getTeacherId()));
				vo.setTeacherName(c.getTeacherName());
				vo.setRoomId(String.valueOf(c.getRoomId()));
				vo.setRoomName(c.getRoomName());
				vos.add(vo);
			}
		}
		return vos;
	}

	/**
	 * The class's lessons in the month (0-based), with the student's only when studentId is above 0.
	 */
	public List<CourseView> getMonthCourseViewsByClassId(int classId, int year, int month, int studentId) {
		return classLessons(classId).stream()
				.filter(c -> inMonth(c.getStartTime(), year, month)
						&& (studentId <= 0 || lessons(studentId, classId, sc -> sc.getStartTime().equals(c.getStartTime())).size() > 0))
				.map(store::courseView).toList();
	}

	public List<CourseView> getMonthCourseViewsByStudentId(int studentId, int year, int month) {
		List<CourseView> views = new ArrayList<>();
		for (StudentCourse sc : store.studentCourses) {
			if (sc.getStudentId() == studentId && inMonth(sc.getStartTime(), year, month)) {
				Curriculum lesson = store.curriculum(sc);
				if (lesson != null) {
					views.add(store.courseView(lesson));
				}
			}
		}
		return views;
	}

	public List<Curriculum> getUnConsumedCurriculumnByClassId(int classId) {
		return classLessons(classId).stream().filter(c -> !c.isConsumed()).toList();
	}

	public int countByCurriculumByDateAndConsumed(int classId, String curriculumDate, boolean consumed, boolean isDayClass) {
		Date from = day(curriculumDate);
		return (int) classLessons(classId).stream().filter(c -> c.isConsumed() == consumed && !c.getStartTime().before(from)).count();
	}

	public List<StudentCurriculum> findStudentCurriculumByStudentIdAndClassId(int studentId, int classId) {
		return lessons(studentId, classId, sc -> store.curriculum(sc) != null).stream().map(this::studentCurriculum).toList();
	}

	/**
	 * The student's lessons in the class already held but not yet consumed (still to confirm).
	 */
	public Long findStudentCurriculumCount(int studentId, int classId) {
		Date now = new Date();
		return (long) lessons(studentId, classId, sc -> !sc.isConsumed() && sc.getStartTime().before(now)).size();
	}

	/**
	 * The student's lessons in the class from the date (yyyy-MM-dd) on.
	 */
	public List<StudentCourse> getStudentCourseByStudentIdAndClassId(int classId, String startDate, int studentId) {
		Date from = day(startDate);
		return lessons(studentId, classId, sc -> !sc.getStartTime().before(from));
	}

	/**
	 * The student's lessons not yet consumed, in all classes.
	 */
	public List<StudentCourse> initList(int studentId) {
		return store.studentCourses.stream().filter(sc -> sc.getStudentId() == studentId && !sc.isConsumed())
				.sorted(Comparator.comparing(StudentCourse::getStartTime)).toList();
	}

	public List<StudentCourse> getValidStudentCoursesByDateRange(int studentId, String startDate, String endDate) {
		Date from = day(startDate);
		Date to = nextDay(day(endDate));
		return store.studentCourses.stream().filter(sc -> sc.getStudentId() == studentId && sc.isValid()
				&& !sc.getStartTime().before(from) && sc.getStartTime().before(to))
				.sorted(Comparator.comparing(StudentCourse::getStartTime)).toList();
	}

	/**
	 * Takes a lesson away from the student (params oldId: the sccId, or the mccId of a month lesson,
	 * studentId, userId).
	 */
	public ExecuteResult<Integer> deteleStudentCurriculum(Map<String, Object> map) {
		StudentCourse sc = studentCourse(map);
		if (sc == null || sc.isConsumed()) {
			return new ExecuteResult<>(ResultCode.FAIL, 0);
		}
		store.studentCourses.remove(sc);
		StudentClass studentClass = store.studentClass(sc.getStudentId(), sc.getClassId());
		if (studentClass != null) {
			studentClass.setBugHour(studentClass.getBugHour() - sc.getClassTime());
		}
		record(sc.getSccId(), "删除课次", lessonText(sc), map.get("userId"));
		return new ExecuteResult<>(ResultCode.SUCCESS, 1);
	}

	/**
	 * Moves a student's lesson to another lesson of the class (params oldId: the sccId, or the mccId
	 * of a month lesson, newId: the curcId or mccId, studentId, userId), to be confirmed and reviewed
	 * there; a lesson on leave is one to attend again.
	 */
	public ExecuteResult<Boolean> addBuKeCurriculums(Map<String, Object> paramsMap) {
		StudentCourse sc = studentCourse(paramsMap);
		String newId = paramsMap.get("newId").toString();
		Curriculum lesson = store.lesson(newId);
		if (sc == null || lesson == null || sc.isConsumed()) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		String before = lessonText(sc);
		Store.setLesson(sc, lesson);
		sc.setMccId(newId.matches("\\d+") ? null : newId);
		sc.setConfirmed(false);
		sc.setValid(false);
		if (sc.getState() == StudentCurriculumState.LEAVE) {
			sc.setState(StudentCurriculumState.NORMAL);
		}
		record(sc.getSccId(), "调课", before + " 调至 " + lessonText(sc), paramsMap.get("userId"));
		return new ExecuteResult<>(ResultCode.SUCCESS, true);
	}

	/** The student's lesson that oldId names: its sccId, or the mccId of the student's month lesson. */
	private StudentCourse studentCourse(Map<String, Object> params) {
		String oldId = params.get("oldId").toString();
		if (oldId.matches("\\d+")) {
			return store.studentCourse(Integer.parseInt(oldId));
		}
		int studentId = ((Number) params.get("studentId")).intValue();
		return store.studentCourses.stream().filter(sc -> sc.getStudentId() == studentId && oldId.equals(sc.getMccId())).findFirst().orElse(null);
	}

	/**
	 * Adds the student to lessons already held (补录), as attended and consumed, their hours taken
	 * from the student's classes: 1 done, -1 the student has a lesson at that time already, -2 a
	 * class has fewer hours left than its lessons take, -3 no such lesson or class of the student,
	 * -4 a lesson not consumed yet.
	 */
	public Integer addSupplyCurriculums(List<CourseView> courseViews, int studentId, int inputId, String inputName) {
		List<Map.Entry<Curriculum, StudentClass>> found = new ArrayList<>();
		Map<StudentClass, Integer> hours = new LinkedHashMap<>();
		for (CourseView view : courseViews) {
			Curriculum lesson = store.curriculum(view.getCurcId());
			StudentClass studentClass = lesson == null ? null : store.studentClass(studentId, lesson.getTeachClass().getClassId());
			if (studentClass == null) {
				return -3;
			}
			if (!lesson.isConsumed()) {
				return -4;
			}
			if (!lessons(studentId, studentClass.getClassId(), sc -> sc.getStartTime().equals(lesson.getStartTime())).isEmpty()) {
				return -1;
			}
			found.add(Map.entry(lesson, studentClass));
			hours.merge(studentClass, lesson.getClassTime(), Integer::sum);
		}
		if (hours.entrySet().stream().anyMatch(e -> e.getKey().getBugHour() - e.getKey().getConsumeHour() < e.getValue())) {
			return -2;
		}
		for (Map.Entry<Curriculum, StudentClass> entry : found) {
			Curriculum lesson = entry.getKey();
			StudentCourse sc = book(store.student(studentId), String.valueOf(lesson.getCurcId()), lesson, 0, hourPrice(entry.getValue()));
			sc.setConsumed(true);
			sc.setConfirmed(true);
			sc.setAttendence(1);
			record(sc.getSccId(), "补录", lessonText(sc), inputId);
		}
		hours.forEach((studentClass, taken) -> studentClass.setConsumeHour(studentClass.getConsumeHour() + taken));
		return 1;
	}

	/**
	 * A new lesson of the student's class, held for the student alone (补课), at the place's hour
	 * price.
	 */
	public ExecuteResult<BukeCourse> addSupplyCurriculum(BukeCourse course) {
		JsonObject json = RestFactory.GSON.toJsonTree(course).getAsJsonObject();
		TeachClass tc = store.teachClass(json.get("classId").getAsInt());
		Student student = store.student(json.get("studentId").getAsInt());
		if (tc == null || student == null) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		Curriculum lesson = new Curriculum();
		lesson.setCurcId(store.nextId());
		lesson.setTeachClass(tc);
		String date = json.get("curriculumDate").getAsString();
		lesson.setCurriculumDate(day(date));
		lesson.setStartTime(time(date, json.get("startTime").getAsString()));
		lesson.setEndTime(time(date, json.get("endTime").getAsString()));
		lesson.setClassTime(json.get("classTime").getAsInt());
		lesson.setRestTime(json.get("restTime").getAsInt());
		Teacher teacher = store.teachers.stream().filter(t -> t.getTeacherId() == json.get("teacherId").getAsInt()).findFirst().orElse(null);
		if (teacher != null) {
			lesson.setTeacherId(teacher.getTeacherId());
			lesson.setTeacherName(teacher.getTeacherName());
		}
		Classroom room = store.classrooms.stream().filter(r -> r.getRoomId() == json.get("roomId").getAsInt()).findFirst().orElse(null);
		if (room != null) {
			lesson.setRoomId(room.getRoomId());
			lesson.setRoomName(room.getRoomName());
		}
		store.curriculums.add(lesson);
		StudentClass place = store.studentClass(student.getStudentId(), tc.getClassId());
		book(student, String.valueOf(lesson.getCurcId()), lesson, 0, place == null ? null : hourPrice(place));
		return new ExecuteResult<>(ResultCode.SUCCESS, course);
	}

	public ExecuteResult<List<OperationRecord>> listOperationRecordByRelationId(String relationId) {
		return new ExecuteResult<>(ResultCode.SUCCESS, store.operationRecords.stream().filter(r -> r.getRelationId().equals(relationId)).toList());
	}

	// ---- enrolment reports ----

	/**
	 * Enrols the student (报读) or renews (续课时): each report is kept, the student's class (a new
	 * one from the report's beginDate to its endDate) gets the hours, the fee moves from the
	 * student's wallet to what was paid for the place, its class account (kept as a tuition,
	 * paid as TuitionCalls.keep pays a renewal), and the lessons (curcIds, or mccIds of month
	 * lessons) are booked for the student at the report's hour price. An id that names no lesson
	 * of the report's class, or a lesson the student already has, refuses the whole enrolment,
	 * charging nothing. An audition (试听, type 4) charges nothing and changes no place the student
	 * has; it becomes an order to pay (试听订单).
	 */
	public ExecuteResult<StudentReport> addStudentReportByList(List<StudentReport> studentReports, List<String> curcIds) {
		StudentReport last = null;
		Map<String, Curriculum> booked = lessons(curcIds);
		ExecuteResult<StudentReport> refused = refused(studentReports, booked);
		if (refused != null) {
			return refused;
		}
		for (StudentReport report : studentReports) {
			Student student = store.student(report.getStudentId());
			TeachClass tc = store.teachClass(report.getClassId());
			if (student == null || tc == null) {
				return new ExecuteResult<>(ResultCode.FAIL);
			}
			report.setReportId(store.nextId());
			report.setStudentName(student.getStudentName());
			report.setStudentCode(student.getStudentCode());
			report.setClassName(tc.getClassName());
			report.setSchoolId(tc.getSchool().getSchoolId());
			report.setCreateDate(new Date());
			report.setEnabled(1);
			store.studentReports.add(report);
			StudentClass sc = store.studentClass(student.getStudentId(), tc.getClassId());
			double fee = report.getReceiptsFee() == null ? 0 : report.getReceiptsFee();
			boolean audition = report.getConsumeType() == 4;
			// an audition leaves the place that the student has in the class as it is
			boolean place = sc == null || !audition;
			if (sc == null) {
				sc = new StudentClass();
				sc.setStudentId(student.getStudentId());
				sc.setStudentName(student.getStudentName());
				sc.setClassId(tc.getClassId());
				sc.setClassName(tc.getClassName());
				sc.setCourseType(store.course(tc.getCourse().getCourseId()).getCourseType());
				sc.setDeductMethod(report.getDeductMethod());
				sc.setJoinDate(new Date());
				sc.setCourseDate(report.getBeginDate() == null ? new Date() : report.getBeginDate());
				sc.setCourseEnddate(report.getEndDate());
				store.studentClasses.add(sc);
			}
			if (place) {
				if (!audition) {
					startAfterAudition(sc);
				}
				// a student who only auditions is held with the status that 查看试听学员 asks for
				sc.setEnabled(audition ? 4 : 1);
				sc.setBugHour(sc.getBugHour() + report.getBugHour());
				sc.setReceivableFee(DoubleMathUtil.add(sc.getReceivableFee(), fee, 2));
				sc.setRewardRatio(report.getRewardRatio());
			}
			if (!audition) {
				student.setIsReport(true);
				sc.setPaid(DoubleMathUtil.add(sc.getPaid(), fee, 2));
				// a renewal that ends later moves the place's end to its own
				if (report.getEndDate() != null && (sc.getCourseEnddate() == null || report.getEndDate().after(sc.getCourseEnddate()))) {
					sc.setCourseEnddate(report.getEndDate());
				}
				pay(student, tc, fee, report.getReceivableFee() == null ? fee : report.getReceivableFee(), report.getBugHour(),
						report.getConsumeType(), report.getInputId(), report.getInputName(), report.getRemark());
			}
			int reportId = report.getReportId();
			booked.forEach((id, lesson) -> book(student, id, lesson, reportId, report.getHourPrice()));
			if (audition) {
				// 试听, as the audition dialogs send it: an order to pay
				new CurriculumCalls(store).addAuditionOrder(report);
			}
			last = report;
		}
		return new ExecuteResult<>(ResultCode.SUCCESS, last);
	}

	/** an enrolment into a place held only for an audition (4) starts from its own hours and fee */
	private static void startAfterAudition(StudentClass place) {
		if (place.getEnabled() == 4) {
			place.setBugHour(0);
			place.setReceivableFee(0);
		}
	}

	/**
	 * Keeps an enrolment as a tuition of the fee paid, paid from the wallet as TuitionCalls.keep
	 * pays a renewal; the tuition kept.
	 */
	private Tuition pay(Student student, TeachClass tc, double fee, double receivableFee, int hours, int consumeType, int inputId,
			String inputName, String remark) {
		Tuition tuition = new Tuition();
		tuition.setStudent(student);
		tuition.setTeachClass(tc);
		tuition.setFee(fee);
		tuition.setReceivableFee(receivableFee);
		tuition.setTuitionHour(hours);
		tuition.setConsumeType(consumeType);
		tuition.setInputId(inputId);
		tuition.setInputName(inputName);
		tuition.setRemark(remark);
		new TuitionCalls(store).keep(tuition, student.getStudentWallet());
		return tuition;
	}

	/**
	 * Arranges students of the class on its lessons (学员排课: curcIds, or mccIds of month lessons)
	 * from the hours they hold: each gets the lessons at the report's hour price, linked to the
	 * student's latest enrolment; no hours are bought and nothing is charged. Refused, booking
	 * none, as addStudentReportByList refuses, and when a student is not in the class.
	 */
	ExecuteResult<StudentReport> arrange(List<StudentReport> studentReports, List<String> curcIds) {
		Map<String, Curriculum> booked = lessons(curcIds);
		ExecuteResult<StudentReport> refused = refused(studentReports, booked);
		if (refused != null) {
			return refused;
		}
		if (studentReports.stream().anyMatch(r -> store.studentClass(r.getStudentId(), r.getClassId()) == null)) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		for (StudentReport report : studentReports) {
			StudentClass sc = store.studentClass(report.getStudentId(), report.getClassId());
			List<StudentReport> reports = findListByStudentIdAndClassIdDesc(report.getStudentId(), report.getClassId());
			int reportId = reports.isEmpty() ? 0 : reports.get(0).getReportId();
			double price = report.getHourPrice() == null ? hourPrice(sc) : report.getHourPrice();
			booked.forEach((id, lesson) -> book(store.student(report.getStudentId()), id, lesson, reportId, price));
		}
		return new ExecuteResult<>(ResultCode.SUCCESS, studentReports.get(studentReports.size() - 1));
	}

	/** The lessons of the ids (curcIds, or mccIds of month lessons) by id, or null when one names none. */
	private Map<String, Curriculum> lessons(List<String> ids) {
		Map<String, Curriculum> lessons = new LinkedHashMap<>();
		for (String id : ids == null ? List.<String>of() : ids) {
			Curriculum lesson = store.lesson(id);
			if (lesson == null) {
				return null;
			}
			lessons.put(id, lesson);
		}
		return lessons;
	}

	/**
	 * Why the lessons cannot be booked for the reports' students: FAIL when a lesson is missing or
	 * not of the report's class, the message the client tests when the student has one already;
	 * null when they can.
	 */
	private ExecuteResult<StudentReport> refused(List<StudentReport> studentReports, Map<String, Curriculum> lessons) {
		if (lessons == null) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		for (StudentReport report : studentReports) {
			for (Curriculum lesson : lessons.values()) {
				if (lesson.getTeachClass().getClassId() != report.getClassId()) {
					return new ExecuteResult<>(ResultCode.FAIL);
				}
				if (!lessons(report.getStudentId(), report.getClassId(), sc -> sc.getStartTime().equals(lesson.getStartTime())).isEmpty()) {
					return fail("学生排课重复，请重新排课！");
				}
			}
		}
		return null;
	}

	/**
	 * Enrols as addStudentReportByList; the vouchers (uuids, comma separated) are then used.
	 */
	public ExecuteResult<StudentReport> addStudentReportByList3(List<StudentReport> studentReports, List<String> curcIds, String voucherIds, String creatorBy) {
		ExecuteResult<StudentReport> result = addStudentReportByList(studentReports, curcIds);
		if (result.getResultCode() == ResultCode.SUCCESS && voucherIds != null) {
			List<String> uuids = List.of(voucherIds.split(","));
			store.erpVoucherInfos.stream().filter(v -> uuids.contains(v.getUuid())).forEach(v -> v.setVoucherStatus("1"));
		}
		return result;
	}

	public List<StudentReport> findListByStudentIdAndClassId(int studentId, int classId) {
		return store.studentReports.stream().filter(r -> r.getStudentId() == studentId && r.getClassId() == classId)
				.sorted(Comparator.comparing(StudentReport::getCreateDate)).toList();
	}

	public List<StudentReport> findListByStudentIdAndClassIdDesc(int studentId, int classId) {
		List<StudentReport> reports = new ArrayList<>(findListByStudentIdAndClassId(studentId, classId));
		Collections.reverse(reports);
		return reports;
	}

	/**
	 * The enrolments as arrange records (排课记录), newest first, filtered by the params that are
	 * not empty (schoolId, createTimeStr, createTimeEnd, studentName, className, studentCode) and
	 * paged by firstIndex and lastIndex (the page size).
	 */
	public MybatisPage<Map<String, Object>> pagesByArrangeRecord(Map<String, Object> map) {
		Date from = map.get("createTimeStr") == null ? null : day(map.get("createTimeStr").toString());
		Date to = map.get("createTimeEnd") == null ? null : nextDay(day(map.get("createTimeEnd").toString()));
		List<Map<String, Object>> rows = new ArrayList<>();
		List<StudentReport> reports = new ArrayList<>(store.studentReports);
		reports.sort(Comparator.comparing(StudentReport::getCreateDate).reversed());
		for (StudentReport report : reports) {
			if ((map.get("schoolId") == null || ((Number) map.get("schoolId")).intValue() == report.getSchoolId())
					&& (from == null || !report.getCreateDate().before(from)) && (to == null || report.getCreateDate().before(to))
					&& contains(report.getStudentName(), map.get("studentName")) && contains(report.getClassName(), map.get("className"))
					&& contains(report.getStudentCode(), map.get("studentCode"))) {
				Map<String, Object> row = new HashMap<>();
				row.put("reportId", report.getReportId());
				row.put("courseType", store.course(store.teachClass(report.getClassId()).getCourse().getCourseId()).getCourseType().ordinal());
				row.put("studentName", report.getStudentName());
				row.put("studentCode", report.getStudentCode());
				row.put("className", report.getClassName());
				row.put("bugHour", report.getBugHour());
				row.put("inputName", report.getInputName());
				row.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(report.getCreateDate()));
				rows.add(row);
			}
		}
		int first = ((Number) map.get("firstIndex")).intValue();
		int size = ((Number) map.get("lastIndex")).intValue();
		MybatisPage<Map<String, Object>> page = new MybatisPage<>();
		page.setContent(new ArrayList<>(rows.subList(Math.min(first, rows.size()), Math.min(first + size, rows.size()))));
		page.setTotalElements(rows.size());
		return page;
	}

	/**
	 * The lessons that the enrolment booked.
	 */
	public List<Map<String, Object>> getCurriculumRecordDetail(int reportId, int courseType) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (StudentCourse sc : store.studentCourses) {
			if (Objects.equals(sc.getLinkId(), reportId)) {
				rows.add(lessonRow(sc));
			}
		}
		return rows;
	}

	/**
	 * The lessons that a refund (退课) or exit (退班) gave back; retreatId is its tuition's place in
	 * the store (from 1).
	 */
	public List<Map<String, Object>> getCurriculumSurplusDetailForBack(int relationId) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (StudentCourse sc : retreats.getOrDefault(relationId, List.of())) {
			rows.add(lessonRow(sc));
		}
		return rows;
	}

	/**
	 * The student's lessons in the class not yet consumed, each with its hour price, to refund.
	 */
	public List<TuitionCurriculumVo> getTuitionCurriculum(Map<String, Object> params) {
		int studentId = ((Number) params.get("studentId")).intValue();
		int classId = ((Number) params.get("classId")).intValue();
		List<TuitionCurriculumVo> vos = new ArrayList<>();
		int rowNum = 0;
		for (StudentCourse sc : lessons(studentId, classId, sc -> !sc.isConsumed())) {
			TuitionCurriculumVo vo = new TuitionCurriculumVo();
			vo.setRowNum(++rowNum);
			vo.setSccId(sc.getSccId());
			vo.setStartTime(sc.getStartTime());
			vo.setEndTime(sc.getEndTime());
			vo.setHourNum(sc.getClassTime());
			double price = sc.getReceiptsFee() == null ? 0 : sc.getReceiptsFee();
			vo.setHourPrice(price);
			vo.setIncome(price * sc.getClassTime());
			vos.add(vo);
		}
		return vos;
	}

	/**
	 * Refunds lessons (退课): they are taken from the student, the class loses their hours (with
	 * their receivable) and the fee goes back to the student's wallet (the overdraft used first),
	 * kept as a tuition of 退课时 with the fee and hours refunded (positive, as the seed's refunds
	 * and the tuition report read them).
	 */
	public ExecuteResult<TuitionCurriculumVo> refundStudentReport(RefundStudentHourVo refundStudentHourVo) {
		JsonObject json = RestFactory.GSON.toJsonTree(refundStudentHourVo).getAsJsonObject();
		Student student = store.student(json.getAsJsonObject("student").get("studentId").getAsInt());
		TeachClass tc = store.teachClass(json.getAsJsonObject("teachClass").get("classId").getAsInt());
		double fee = json.get("fee").getAsDouble();
		if (student == null || tc == null || !json.has("list") || json.getAsJsonArray("list").isEmpty()) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		Tuition tuition = new Tuition();
		tuition.setStudent(student);
		tuition.setTeachClass(tc);
		tuition.setFee(fee);
		tuition.setConsumeType(ConsumeType.RERURN);
		tuition.setRemark(json.has("remark") ? json.get("remark").getAsString() : null);
		tuition.setInputName(json.has("inputName") ? json.get("inputName").getAsString() : null);
		int hours = 0;
		List<StudentCourse> back = new ArrayList<>();
		for (var element : json.getAsJsonArray("list")) {
			StudentCourse sc = store.studentCourse(element.getAsJsonObject().get("sccId").getAsInt());
			if (sc != null && !sc.isConsumed()) {
				store.studentCourses.remove(sc);
				hours += sc.getClassTime();
				back.add(sc);
			}
		}
		tuition.setTuitionHour(hours);
		new TuitionCalls(store).keep(tuition, student.getStudentWallet());
		retreats.put(store.tuitions.size(), back);
		StudentClass sc = store.studentClass(student.getStudentId(), tc.getClassId());
		if (sc != null) {
			TuitionCalls.takeHours(sc, hours, back.stream().mapToDouble(StudentCourse::getIncome).sum());
		}
		return new ExecuteResult<>(ResultCode.SUCCESS, RestFactory.GSON.fromJson(json.getAsJsonArray("list").get(0), TuitionCurriculumVo.class));
	}

	// ---- exits ----

	/**
	 * Leaves the class (退班) of the tuition: the student class ends (enabled 0) with only the hours
	 * consumed and their receivable, the lessons not consumed are taken away, and the fee refunded
	 * goes back to the wallet (the overdraft used first), kept as a tuition of negative fee. When no
	 * amount comes (报读信息's 退班 of a place not 预扣费 sends neither fee nor receivable), what is left
	 * in the class account goes back.
	 */
	public ExecuteResult exitStudentClass(int studentId, Tuition tuition, String exitReason) {
		if (tuition.getFee() == 0 && tuition.getReceivableFee() == 0) {
			tuition.setFee(Math.max(0, getRefundMoneyByStudentClass(studentId, tuition.getTeachClass().getClassId())));
		}
		return exit(studentId, tuition, exitReason);
	}

	public ExecuteResult exitStudentClassgb(int studentId, Tuition tuition, String exitReason, Double expendClassCouponMoney, int creatorId) {
		tuition.setInputId(creatorId);
		return exit(studentId, tuition, exitReason);
	}

	private ExecuteResult exit(int studentId, Tuition tuition, String exitReason) {
		Student student = store.student(studentId);
		StudentClass sc = store.studentClass(studentId, tuition.getTeachClass().getClassId());
		if (student == null || sc == null || sc.getEnabled() == 0) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		sc.setEnabled(0);
		sc.setRemark(exitReason);
		List<StudentCourse> back = lessons(studentId, sc.getClassId(), c -> !c.isConsumed());
		store.studentCourses.removeAll(back);
		TuitionCalls.takeHours(sc, sc.getBugHour() - sc.getConsumeHour(), Math.abs(tuition.getFee()));
		tuition.setStudent(student);
		tuition.setTeachClass(store.teachClass(sc.getClassId()));
		tuition.setFee(-Math.abs(tuition.getFee()));
		tuition.setConsumeType(ConsumeType.OUTCLASS);
		new TuitionCalls(store).keep(tuition, student.getStudentWallet());
		retreats.put(store.tuitions.size(), back);
		return new ExecuteResult<>(ResultCode.SUCCESS);
	}

	/**
	 * What leaving the class gives back: the money of every hour not consumed, booked or not, that
	 * is what was paid for the place less the income of its consumed lessons.
	 */
	public Double getRefundMoneyByStudentClass(int studentId, int classId) {
		StudentClass place = store.studentClass(studentId, classId);
		return DoubleMathUtil.sub(place == null ? 0 : place.getPaid(),
				lessons(studentId, classId, StudentCourse::isConsumed).stream().mapToDouble(StudentCourse::getIncome).sum(), 2);
	}

	/**
	 * The amounts of leaving the first class that the student can leave (as exitClass lists them),
	 * as text: those of getBalanceByClassId_StudentId for all its lessons, with its deductMethod and
	 * joinTime; "return" false when there is no such class.
	 */
	public Map<String, String> getShuju(int studentId) {
		Map<String, String> amounts = new HashMap<>();
		List<StudentClass> classes = exitClass(studentId);
		if (classes.isEmpty()) {
			amounts.put("return", "false");
			return amounts;
		}
		StudentClass sc = classes.get(0);
		getBalanceByClassId_StudentId(sc.getClassId(), "1970-01-01", studentId).forEach((key, value) -> amounts.put(key, String.valueOf(value)));
		amounts.put("deductMethod", String.valueOf(sc.getDeductMethod()));
		amounts.put("joinTime", sc.getJoinDate() == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(sc.getJoinDate()));
		amounts.put("curriculumCount", String.valueOf(findStudentCurriculumCount(studentId, sc.getClassId())));
		return amounts;
	}

	/**
	 * The money of leaving the class: notConsumed, what the student's lessons from the date on
	 * that are not consumed cost; classMoney, the class account's balance; wallet, the wallet's
	 * balance (_y due, _s actual). No coupons, vouchers or deductions are kept: 0.
	 */
	public Map<String, Double> getBalanceByClassId_StudentId(int classId, String startDate, int studentId) {
		Date from = day(startDate);
		StudentClass sc = store.studentClass(studentId, classId);
		Student student = store.student(studentId);
		double classMoney = sc == null ? 0 : store.classMoney(sc);
		double wallet = student.getStudentWallet() == null ? 0 : student.getStudentWallet().getBalance();
		Map<String, Double> amounts = new HashMap<>();
		amounts.put("notConsumed", lessons(studentId, classId, c -> !c.isConsumed() && !c.getStartTime().before(from)).stream()
				.mapToDouble(c -> (c.getReceiptsFee() == null ? 0 : c.getReceiptsFee()) * c.getClassTime()).sum());
		amounts.put("classMoney_y", classMoney);
		amounts.put("classMoney_s", classMoney);
		amounts.put("wallet_y", wallet);
		amounts.put("wallet_s", wallet);
		for (String key : new String[] {"coupon_y", "coupon_s", "voucher_y", "voucher_s", "deduction_y"}) {
			amounts.put(key, 0.0);
		}
		return amounts;
	}

	/**
	 * A class paid by the month: the course's unit price, what was paid for the place and the months.
	 */
	public DayClassVo getMonthStudentInfo(int studentId, int classId) {
		StudentClass sc = store.studentClass(studentId, classId);
		if (sc == null) {
			return null;
		}
		DayClassVo vo = new DayClassVo();
		vo.setStudentId(studentId);
		vo.setClassId(classId);
		vo.setPayMoney(sc.getPaid());
		vo.setUnitPrice(store.course(store.teachClass(classId).getCourse().getCourseId()).getUnitPrice());
		vo.setCourseName(store.course(store.teachClass(classId).getCourse().getCourseId()).getCourseName());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		vo.setBeginDate(sc.getCourseDate() == null ? null : format.format(sc.getCourseDate()));
		vo.setEndDate(sc.getCourseEnddate() == null ? null : format.format(sc.getCourseEnddate()));
		return vo;
	}

	/**
	 * The school's enrolment fees (报读) and renewals as tuitions.
	 */
	public PageResult<Tuition> pagedClassReport(PageRequest request) {
		List<Tuition> tuitions = new ArrayList<>();
		for (StudentReport report : store.studentReports) {
			Tuition tuition = new Tuition();
			tuition.setStudent(store.student(report.getStudentId()));
			tuition.setTeachClass(store.teachClassView(report.getClassId()));
			tuition.setFee(report.getReceiptsFee() == null ? 0 : report.getReceiptsFee());
			tuition.setReceivableFee(report.getReceivableFee() == null ? tuition.getFee() : report.getReceivableFee());
			tuition.setTuitionHour(report.getBugHour());
			tuition.setConsumeType(report.getConsumeType());
			tuition.setFeeDate(report.getCreateDate());
			tuition.setInputName(report.getInputName());
			tuition.setRemark(report.getRemark());
			tuitions.add(tuition);
		}
		tuitions.sort(Comparator.comparing(Tuition::getFeeDate).reversed());
		return Paging.page(request, tuitions);
	}

	// ---- helpers ----

	/** a failure with the message the client shows or tests */
	private static <T> ExecuteResult<T> fail(String message) {
		JsonObject json = new JsonObject();
		json.addProperty("resultCode", ResultCode.FAIL.name());
		json.addProperty("message", message);
		return RestFactory.GSON.fromJson(json, ExecuteResult.class);
	}

	private List<Curriculum> classLessons(int classId) {
		return store.curriculums.stream().filter(c -> c.getTeachClass().getClassId() == classId)
				.sorted(Comparator.comparing(Curriculum::getStartTime)).toList();
	}

	private List<StudentCourse> lessons(int studentId, int classId, Predicate<StudentCourse> test) {
		return store.studentCourses.stream().filter(sc -> sc.getStudentId() == studentId && sc.getClassId() == classId && test.test(sc))
				.sorted(Comparator.comparing(StudentCourse::getStartTime)).toList();
	}

	/** the place's price of an hour: what was paid for it over the hours bought */
	static double hourPrice(StudentClass place) {
		return place.getBugHour() == 0 ? 0 : DoubleMathUtil.div(place.getPaid(), place.getBugHour(), 2);
	}

	private int teacherId(TeachClass tc) {
		return tc == null || tc.getTeacher() == null ? 0 : tc.getTeacher().getTeacherId();
	}

	/**
	 * Books the student into the lesson: a new StudentCourse row, not deleted (visiable 0, which the
	 * review and comment pages ask for), to be confirmed by the lesson's teacher (userId, as the
	 * seed's rows hold both) and reviewed.
	 */
	private StudentCourse book(Student student, Curriculum lesson, int reportId) {
		TeachClass tc = store.teachClass(lesson.getTeachClass().getClassId());
		Course course = store.course(tc.getCourse().getCourseId());
		StudentCourse sc = new StudentCourse();
		sc.setSccId(store.nextId());
		sc.setStudentId(student.getStudentId());
		sc.setStudentName(student.getStudentName());
		sc.setStudentCode(student.getStudentCode());
		sc.setSex(student.isSex());
		sc.setClassId(tc.getClassId());
		sc.setClassName(tc.getClassName());
		sc.setCourseId(course.getCourseId());
		sc.setCourseName(course.getCourseName());
		sc.setCourseType(course.getCourseType());
		sc.setTeachMethod(course.getTeachMethod());
		sc.setSchoolId(tc.getSchool().getSchoolId());
		sc.setDeductMethod(tc.getDeductMethod());
		sc.setLinkId(reportId);
		sc.setVisiable(0);
		Store.setLesson(sc, lesson);
		Optional.ofNullable(store.teacher(lesson.getTeacherId())).ifPresent(t -> sc.setUserId(t.getUserId()));
		store.studentCourses.add(sc);
		return sc;
	}

	/**
	 * Books the student into the lesson of the id (a month lesson keeps its mccId) at the hour
	 * price: the lesson's income is the price of its hours; the student's row.
	 */
	private StudentCourse book(Student student, String id, Curriculum lesson, int reportId, Double price) {
		StudentCourse sc = book(student, lesson, reportId);
		sc.setMccId(id.matches("\\d+") ? null : id);
		sc.setReceiptsFee(price);
		sc.setIncome(price == null ? 0 : price * sc.getClassTime());
		return sc;
	}

	private void record(int sccId, String type, String content, Object userId) {
		OperationRecord record = new OperationRecord();
		record.setRecordId(store.nextId());
		record.setRelationId(String.valueOf(sccId));
		record.setOperatedType(type);
		record.setOperatedContent(content);
		record.setCreateTime(new Date());
		if (userId != null) {
			record.setCreater(store.user(((Number) userId).intValue()));
		}
		store.operationRecords.add(record);
	}

	/** a lesson as a detail row: curriculumDate (yyyy-MM-dd), times, hours, rest, consumed */
	private static Map<String, Object> lessonRow(StudentCourse sc) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Map<String, Object> row = new HashMap<>();
		row.put("curriculumDate", new SimpleDateFormat("yyyy-MM-dd").format(sc.getStartTime()));
		row.put("startTime", format.format(sc.getStartTime()));
		row.put("endTime", format.format(sc.getEndTime()));
		row.put("classTime", sc.getClassTime());
		row.put("restTime", sc.getRestTime());
		row.put("consumed", sc.isConsumed() ? "是" : "否");
		return row;
	}

	private static String lessonText(StudentCourse sc) {
		return sc.getClassName() + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(sc.getStartTime());
	}

	private StudentCurriculum studentCurriculum(StudentCourse sc) {
		StudentCurriculum curriculum = new StudentCurriculum();
		curriculum.setCurriculum(store.curriculum(sc));
		curriculum.setMccId(sc.getMccId());
		curriculum.setIncome(sc.getIncome());
		return curriculum;
	}

	/** a copy of the student with its classes */
	private Student studentView(Student student) {
		Student view = Store.copy(student, Student.class);
		view.setStudentClasses(store.studentClasses.stream().filter(sc -> sc.getStudentId() == student.getStudentId()).map(sc -> {
			StudentClass copy = Store.copy(sc, StudentClass.class);
			copy.setTeachClass(store.teachClassView(sc.getClassId()));
			return copy;
		}).toList());
		return view;
	}

	/** a copy of the student class with its student (without classes) and class */
	private StudentClass studentClassView(StudentClass sc) {
		StudentClass view = Store.copy(sc, StudentClass.class);
		view.setBalance(store.classMoney(sc));
		view.setStudent(store.student(sc.getStudentId()));
		view.setTeachClass(store.teachClassView(sc.getClassId()));
		return view;
	}

	private static boolean contains(String text, Object part) {
		return part == null || part.toString().isEmpty() || (text != null && text.contains(part.toString()));
	}

	private static boolean inMonth(Date date, int year, int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.MONTH) == month;
	}

	private static Date day(String text) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException(text, e);
		}
	}

	private static Date time(String day, String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(day.substring(0, 10) + " " + time.substring(0, 5));
		} catch (ParseException e) {
			throw new IllegalArgumentException(day + " " + time, e);
		}
	}

	private static Date nextDay(Date day) {
		return new Date(day.getTime() + 24L * 3600 * 1000);
	}
}
