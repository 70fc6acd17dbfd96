/*
 * Stand-in for the school's server: the calls of the curriculum (排课) screens: the lessons of the
 * classes, the course calendars and day lists, and the choices they offer (classes, rooms, teachers).
 */
package com.obrira.koala.standin;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.MonthCurriculum;
import com.obrira.koala.entity.MonthTeacherSubject;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.entity.Subject;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.entity.meta.CurriculumRepeat;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.StudentWalletUtil;
import com.obrira.koala.view.AuditionOrderView;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.view.CourseView;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.AuditionOrderVo;
import com.obrira.koala.vo.BatchCourse;
import com.obrira.koala.vo.ChargeType;
import com.obrira.koala.vo.TeacherSubjectVo;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Methods mirror HttpService (same name, parameter types and return type). A lesson is stored as a
 * Curriculum holding its class, room and teachers (ids and names); screens get it as a CourseView.
 * Id 0 for a class or teacher in a query means all of them.
 */
class CurriculumCalls {

	private final Store store;

	CurriculumCalls(Store store) {
		this.store = store;
	}

	/**
	 * The teachers who may teach the class's lessons: the store keeps no teacher subjects, so all.
	 */
	public List<Teacher> getTeachersBySchoolIdAndClassId(int schoolId, int classId) {
		return store.teachers;
	}

	/**
	 * As getTeachersBySchoolIdAndClassId (the teachers with a user, for live lessons).
	 */
	public List<Teacher> getUserTeachersBySchoolIdAndClassId(int schoolId, int classId) {
		return store.teachers.stream().filter(t -> t.getUserId() != 0).toList();
	}

	public List<TeachClass> getTeachClassesBySchoolId(int schoolId) {
		return store.teachClasses.stream().filter(tc -> tc.getSchool().getSchoolId() == schoolId).toList();
	}

	public List<ClassView> getClassViewsBySchoolId(int schoolId) {
		return getTeachClassesBySchoolId(schoolId).stream().map(this::classView).toList();
	}

	/**
	 * The lessons of the year, the monthly ones (with their mccId) among them, ordered by start.
	 */
	public List<CourseView> getYearCourseViewsByClassAndTeacher(int schoolId, int classId, int teacherId, int year) {
		return lessonViews(schoolId, classId, teacherId, date -> year(date) == year);
	}

	/**
	 * The lessons of one day (curriculumDate "yyyy-MM-dd"), the monthly ones among them, as the
	 * year's.
	 */
	public List<CourseView> getDayCourseViewsByDate(int schoolId, int classId, int teacherId, String nowDate) {
		return lessonViews(schoolId, classId, teacherId, date -> CalendarUtils.formatDate(date).equals(nowDate));
	}

	/**
	 * The lessons on the days (curriculumDate) that the test takes, the monthly ones (with their
	 * mccId) among them, ordered by start.
	 */
	private List<CourseView> lessonViews(int schoolId, int classId, int teacherId, Predicate<Date> when) {
		List<CourseView> views = new ArrayList<>(courseViews(schoolId, classId, teacherId, c -> when.test(c.getCurriculumDate())));
		store.monthCurriculums.stream()
				.filter(m -> store.teachClass(m.getTeachClass().getClassId()).getSchool().getSchoolId() == schoolId
						&& (classId == 0 || m.getTeachClass().getClassId() == classId)
						&& (teacherId == 0 || List.of(m.getTeacherId().split("、")).contains(String.valueOf(teacherId))
								|| m.getAssistTeacher() != null && m.getAssistTeacher().getTeacherId() == teacherId)
						&& when.test(m.getCurriculumDate()))
				.map(this::courseView).forEach(views::add);
		views.sort(Comparator.comparing(CourseView::getStartTime));
		return views;
	}

	/**
	 * Adds one lesson; fails when the end is not after the start, or the room or the teacher has
	 * another lesson at that time.
	 */
	public ExecuteResult<CourseView> addCurriculum(CourseView course) {
		Curriculum curriculum = new Curriculum();
		curriculum.setCurcId(store.nextId());
		if (!fill(curriculum, course)) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		store.curriculums.add(curriculum);
		store.teach(curriculum.getTeachClass().getClassId(), curriculum.getTeacherId());
		return new ExecuteResult<>(ResultCode.SUCCESS, store.courseView(curriculum));
	}

	/**
	 * Changes a lesson's class, room, teachers, date, times and hours, and its students' lesson rows
	 * with it (a row's income stays its hour price times its hours); fails for a consumed lesson and
	 * as addCurriculum does.
	 */
	public ExecuteResult<CourseView> updateCurriculum(CourseView course, int userId) {
		Curriculum stored = store.curriculum(course.getCurcId());
		if (stored == null || stored.isConsumed()) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		Curriculum changed = Store.copy(stored, Curriculum.class);
		if (!fill(changed, course)) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		store.curriculums.set(store.curriculums.indexOf(stored), changed);
		store.lessonRows(stored).forEach(sc -> {
			sc.setCurriculumDate(changed.getCurriculumDate());
			sc.setStartTime(changed.getStartTime());
			sc.setEndTime(changed.getEndTime());
			sc.setIncome(sc.getIncome() / sc.getClassTime() * changed.getClassTime());
			sc.setClassTime(changed.getClassTime());
			sc.setRoomId(changed.getRoomId());
			sc.setRoomName(changed.getRoomName());
			sc.setTeacherId(changed.getTeacherId());
			sc.setTeacherName(changed.getTeacherName());
		});
		return new ExecuteResult<>(ResultCode.SUCCESS, store.courseView(changed));
	}

	/**
	 * Removes the lesson and its students' lesson rows (学员课时表); fails, with the message the
	 * screens show, for a lesson not stored and for one consumed (or a student's row of it).
	 */
	@SuppressWarnings("rawtypes")
	public ExecuteResult removeCurriculumById(int curcId, int curUserId) {
		Curriculum stored = store.curriculum(curcId);
		if (stored == null || stored.isConsumed() || store.lessonRows(stored).anyMatch(StudentCourse::isConsumed)) {
			return Store.copy(Map.of("resultCode", ResultCode.FAIL, "message", stored == null ? "该课次不存在！" : "该课次已消耗，不能删除！"),
					ExecuteResult.class);
		}
		store.studentCourses.removeAll(store.lessonRows(stored).toList());
		store.curriculums.remove(stored);
		return new ExecuteResult<>(ResultCode.SUCCESS, curcId);
	}

	@SuppressWarnings("rawtypes")
	public ExecuteResult updateCurriculumPrepareLesson(int curcId, String prepareLesson) {
		Curriculum stored = store.curriculum(curcId);
		if (stored == null) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		stored.setPrepareLesson(prepareLesson);
		return new ExecuteResult<>(ResultCode.SUCCESS, curcId);
	}

	/**
	 * The lessons a batch would schedule (not stored): each ticked weekday (1 Monday .. 7 Sunday)
	 * from startDate to endDate, every week or every other week (ODD the weeks of the start, EVEN
	 * the others), at that day's times; each marked whether its class, room, teacher and assistant
	 * are free then.
	 */
	public List<Curriculum> postBatchCourse(BatchCourse batch) {
		JsonObject json = RestFactory.GSON.toJsonTree(batch).getAsJsonObject();
		TeachClass teachClass = store.teachClass(json.get("classId").getAsInt());
		Classroom classroom = store.classroom(json.get("roomId").getAsInt());
		Teacher teacher = store.teacher(json.get("teacherId").getAsInt());
		Teacher assist = store.teacher(json.get("assistTeacherId").getAsInt());
		LocalDate start = LocalDate.parse(json.get("startDate").getAsString());
		CurriculumRepeat repeat = CurriculumRepeat.valueOf(json.get("curriculumRepeat").getAsString());
		List<Curriculum> lessons = new ArrayList<>();
		for (LocalDate day = start; !day.isAfter(LocalDate.parse(json.get("endDate").getAsString())); day = day.plusDays(1)) {
			int dow = day.getDayOfWeek().getValue();
			long week = ChronoUnit.WEEKS.between(start.with(DayOfWeek.MONDAY), day.with(DayOfWeek.MONDAY));
			if (!json.get("week" + dow + "Enabled").getAsBoolean() || repeat == CurriculumRepeat.ODD && week % 2 == 1
					|| repeat == CurriculumRepeat.EVEN && week % 2 == 0) {
				continue;
			}
			Curriculum lesson = new Curriculum();
			lesson.setTeachClass(teachClass);
			lesson.setClassroom(classroom);
			lesson.setRoomId(classroom.getRoomId());
			lesson.setRoomName(classroom.getRoomName());
			lesson.setTeacher(teacher);
			lesson.setTeacherId(teacher.getTeacherId());
			lesson.setTeacherUserId(teacher.getUserId());
			lesson.setTeacherName(teacher.getTeacherName());
			lesson.setAssistTeacher(assist);
			lesson.setAssistTeacherName(assist == null ? null : assist.getTeacherName());
			lesson.setAssistCalculate(json.get("assistCalculate").getAsBoolean());
			lesson.setTeachingType(json.get("teachingType").getAsInt());
			lesson.setCurriculumDate(date(day, LocalTime.MIDNIGHT));
			lesson.setStartTime(date(day, LocalTime.parse(json.get("startTime" + dow).getAsString())));
			lesson.setEndTime(date(day, LocalTime.parse(json.get("endTime" + dow).getAsString())));
			lesson.setClassTime(Integer.parseInt(json.get("classTime" + dow).getAsString()));
			lesson.setRestTime(Integer.parseInt(json.get("restTime" + dow).getAsString()));
			lesson.setPassTeachClass(free(lesson, c -> c.getTeachClass().getClassId() == teachClass.getClassId()));
			lesson.setPassClassroom(free(lesson, c -> c.getRoomId() == classroom.getRoomId()));
			lesson.setPassTeacher(free(lesson, c -> busy(c, teacher)));
			lesson.setPassAssistTeacher(assist == null || free(lesson, c -> busy(c, assist)));
			lessons.add(lesson);
		}
		return lessons;
	}

	/**
	 * Stores the lessons of a batch; fails, storing none, when one of them ends before it starts
	 * or is no longer free.
	 */
	public ExecuteResult<List<Curriculum>> addCurriculums(List<Curriculum> list, int userId, int schoolId) {
		for (Curriculum lesson : list) {
			if (!lesson.getEndTime().after(lesson.getStartTime())
					|| !free(lesson, c -> c.getTeachClass().getClassId() == lesson.getTeachClass().getClassId()
							|| c.getRoomId() == lesson.getRoomId() || busy(c, store.teacher(lesson.getTeacherId()))
							|| lesson.getAssistTeacher() != null && busy(c, store.teacher(lesson.getAssistTeacher().getTeacherId())))) {
				return new ExecuteResult<>(ResultCode.FAIL);
			}
		}
		for (Curriculum lesson : list) {
			lesson.setCurcId(store.nextId());
			store.curriculums.add(lesson);
			store.teach(lesson.getTeachClass().getClassId(), lesson.getTeacherId());
		}
		return new ExecuteResult<>(ResultCode.SUCCESS, list);
	}

	// ---- monthly lessons (按月排课): a MonthCurriculum holds its rooms' and teachers' ids and names joined by "、" ----

	/** The store keeps no teacher subjects: every teacher may teach a monthly class. */
	public List<Teacher> getMonTeachersBySchoolIdAndClassId(int schoolId, int classId) {
		return store.teachers;
	}

	public List<Teacher> getMonTeachersByMainSubjectId(int schoolId, int classId, int subjectId) {
		return store.teachers;
	}

	/** As getMonTeachersByMainSubjectId: the teachers with a user, for live lessons. */
	public List<Teacher> getMonTeacherUsersByMainSubjectId(int classId, int subjectId) {
		return getUserTeachersBySchoolIdAndClassId(0, classId);
	}

	public List<Subject> getTeacherSubjectsByUserIdAndClassId(int userId, int classId) {
		return store.subjects;
	}

	/**
	 * The subjects to schedule, with the class's monthly lessons counted: unExpendCount the
	 * consumed ones, expendCount the others.
	 */
	public TeacherSubjectVo getTeacherSubjects(int schoolId, int classId) {
		List<MonthCurriculum> lessons = store.monthCurriculums.stream().filter(m -> m.getTeachClass().getClassId() == classId).toList();
		int consumed = (int) lessons.stream().filter(MonthCurriculum::isConsumed).count();
		return new TeacherSubjectVo(schoolId, store.teachers, store.subjects, lessons.size() - consumed, consumed);
	}

	/**
	 * The monthly lessons a batch would schedule (not stored), on the days postBatchCourse picks,
	 * in the ticked rooms with the chosen teachers; each marked whether its class is free then.
	 */
	public List<MonthCurriculum> postBatchMonthCourse(BatchCourse batch) {
		JsonObject json = RestFactory.GSON.toJsonTree(batch).getAsJsonObject();
		json.addProperty("roomId", store.classrooms.get(0).getRoomId());
		json.addProperty("teacherId", store.teachers.get(0).getTeacherId());
		List<Integer> rooms = new ArrayList<>();
		json.getAsJsonArray("roomIdList").forEach(e -> rooms.add(e.getAsInt()));
		List<Integer> teachers = new ArrayList<>();
		json.getAsJsonArray("teacherIdList").forEach(e -> teachers.add(e.getAsInt()));
		List<Integer> users = new ArrayList<>();
		json.getAsJsonArray("teacherUserIdList").forEach(e -> users.add(e.getAsInt()));
		List<MonthCurriculum> lessons = new ArrayList<>();
		for (Curriculum day : postBatchCourse(RestFactory.GSON.fromJson(json, BatchCourse.class))) {
			MonthCurriculum lesson = new MonthCurriculum();
			lesson.setTeachClass(day.getTeachClass());
			lesson.setClassName(day.getTeachClass().getClassName());
			lesson.setRoomId(String.join("、", rooms.stream().map(String::valueOf).toList()));
			lesson.setRoomName(String.join("、", rooms.stream().map(id -> store.classroom(id).getRoomName()).toList()));
			lesson.setTeacherId(String.join("、", teachers.stream().distinct().map(String::valueOf).toList()));
			lesson.setTeacherName(String.join("、", teachers.stream().distinct().map(id -> store.teacher(id).getTeacherName()).toList()));
			lesson.setTeacherUserIdList(users);
			lesson.setAssistTeacher(day.getAssistTeacher());
			lesson.setAssistTeacherName(day.getAssistTeacherName());
			lesson.setAssistCalculate(day.isAssistCalculate());
			lesson.setAssistSubjectId(json.get("assistSubjectId").getAsInt());
			lesson.setTeachingType(day.getTeachingType());
			lesson.setCurriculumDate(day.getCurriculumDate());
			lesson.setStartTime(day.getStartTime());
			lesson.setEndTime(day.getEndTime());
			lesson.setClassTime(day.getClassTime());
			lesson.setRestTime(day.getRestTime());
			lesson.setMts(RestFactory.GSON.fromJson(json.get("mts"), new TypeToken<Set<MonthTeacherSubject>>() {}.getType()));
			lesson.setPassTeachClass(monthFree(lesson));
			lessons.add(lesson);
		}
		return lessons;
	}

	/**
	 * Stores the monthly lessons of a batch, each with its teachers' subjects (and their users);
	 * fails, storing
	 * none, when one of them ends before it starts or its class has a lesson then.
	 */
	public ExecuteResult<List<MonthCurriculum>> addMonthCurriculums(List<MonthCurriculum> list, int userId) {
		if (list.stream().anyMatch(m -> !m.getEndTime().after(m.getStartTime()) || !monthFree(m))) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		for (MonthCurriculum lesson : list) {
			lesson.setMccId("mcc-" + store.nextId());
			Set<MonthTeacherSubject> mts = lesson.getMts() == null ? new HashSet<>() : lesson.getMts();
			mts.forEach(mt -> {
				mt.setMccId(lesson.getMccId());
				mt.setUserId(mt.getTeacherId().getUserId());
			});
			lesson.setMts(mts);
			store.monthCurriculums.add(lesson);
			store.teach(lesson.getTeachClass().getClassId(), Integer.parseInt(lesson.getTeacherId().split("、")[0]));
		}
		return new ExecuteResult<>(ResultCode.SUCCESS, list);
	}

	/** The teachers and subjects of the monthly lesson, by subject row (batchId). */
	public List<MonthTeacherSubject> getMonthTeacherSubjectList(String mccId) {
		return store.monthCurriculums.stream().filter(m -> m.getMccId().equals(mccId) && m.getMts() != null)
				.flatMap(m -> m.getMts().stream()).sorted(Comparator.comparing(MonthTeacherSubject::getBatchId)).toList();
	}

	/**
	 * Changes a monthly lesson's date, times, rooms, teachers with their subjects and assistant;
	 * fails for a consumed lesson, for one ending before it starts and for one meeting another
	 * lesson of its class.
	 */
	public ExecuteResult<MonthCurriculum> updateMonthCurriculum(MonthCurriculum monthCurriculum, int userId) {
		MonthCurriculum stored = store.monthCurriculums.stream().filter(m -> m.getMccId().equals(monthCurriculum.getMccId())).findFirst().orElse(null);
		if (stored == null || stored.isConsumed() || !monthCurriculum.getEndTime().after(monthCurriculum.getStartTime())
				|| store.monthCurriculums.stream().anyMatch(m -> m != stored && m.getTeachClass().getClassId() == stored.getTeachClass().getClassId()
						&& m.getStartTime().before(monthCurriculum.getEndTime()) && monthCurriculum.getStartTime().before(m.getEndTime()))) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		List<String> rooms = List.of(monthCurriculum.getRoomId().split("、"));
		List<String> teachers = List.of(monthCurriculum.getTeacherId().split("、"));
		stored.setCurriculumDate(monthCurriculum.getCurriculumDate());
		stored.setStartTime(monthCurriculum.getStartTime());
		stored.setEndTime(monthCurriculum.getEndTime());
		stored.setRoomId(monthCurriculum.getRoomId());
		stored.setRoomName(String.join("、", rooms.stream().map(id -> store.classroom(Integer.parseInt(id)).getRoomName()).toList()));
		stored.setTeacherId(monthCurriculum.getTeacherId());
		stored.setTeacherName(String.join("、", teachers.stream().map(id -> store.teacher(Integer.parseInt(id)).getTeacherName()).toList()));
		stored.setTeacherUserIdList(monthCurriculum.getTeacherUserIdList());
		Teacher assist = monthCurriculum.getAssistTeacher() == null ? null : store.teacher(monthCurriculum.getAssistTeacher().getTeacherId());
		stored.setAssistTeacher(assist);
		stored.setAssistTeacherName(assist == null ? null : assist.getTeacherName());
		stored.setAssistCalculate(monthCurriculum.isAssistCalculate());
		stored.setTeachingType(monthCurriculum.getTeachingType());
		monthCurriculum.getMts().forEach(mt -> {
			mt.setMccId(stored.getMccId());
			mt.setUserId(mt.getTeacherId().getUserId());
		});
		stored.setMts(monthCurriculum.getMts());
		return new ExecuteResult<>(ResultCode.SUCCESS, stored);
	}

	/** True when no stored monthly lesson of the lesson's class overlaps it. */
	private boolean monthFree(MonthCurriculum lesson) {
		return store.monthCurriculums.stream().noneMatch(m -> m.getTeachClass().getClassId() == lesson.getTeachClass().getClassId()
				&& m.getStartTime().before(lesson.getEndTime()) && lesson.getStartTime().before(m.getEndTime()));
	}

	/**
	 * The class's latest lesson (the batch form starts from its room, teacher and time), or null.
	 */
	public Curriculum getCurriculumByClassId(int classId) {
		return store.curriculums.stream().filter(c -> c.getTeachClass().getClassId() == classId)
				.max(Comparator.comparing(Curriculum::getStartTime)).orElse(null);
	}

	/**
	 * The enrolled students of the class, for arranging them on new lessons: copies whose paid is
	 * what they paid per hour.
	 */
	public List<StudentClass> getStudentClassesByClassIdAndMoney(int classId) {
		return store.studentClasses.stream().filter(sc -> sc.getClassId() == classId && sc.getEnabled() == 1).map(sc -> {
			StudentClass copy = Store.copy(sc, StudentClass.class);
			copy.setPaid(StudentCalls.hourPrice(sc));
			return copy;
		}).toList();
	}

	/**
	 * Arranges the class's students on the new lessons (curcIds, or mccIds of monthly lessons)
	 * from the hours they hold (StudentCalls.arrange): nothing is bought or charged; fails, booking
	 * none, when a student already has one of them.
	 */
	public ExecuteResult<StudentReport> addStudentReportByList2(List<StudentReport> studentReports, List<String> curcIds) {
		return new StudentCalls(store).arrange(studentReports, curcIds);
	}

	/**
	 * The count of the room's lessons overlapping the time from startDate to endDate
	 * ("yyyy-MM-dd HH:mm:ss"); the three calls below count the same way for a class, a teacher
	 * (by user id) and an assistant (by user id).
	 */
	public Long getCurriculumByRoomIdAndDate(int roomId, String startDate, String endDate) {
		return overlapping(startDate, endDate, c -> c.getRoomId() == roomId);
	}

	public Long getCurriculumByClassIdAndDate(int classId, String startDate, String endDate) {
		return overlapping(startDate, endDate, c -> c.getTeachClass().getClassId() == classId);
	}

	public Long getCurriculumByTeacherIdAndDate(int schoolId, int xueKesId, boolean teachType, int teacherId, String startDate, String endDate) {
		return overlapping(startDate, endDate, c -> store.teacher(c.getTeacherId()) != null && store.teacher(c.getTeacherId()).getUserId() == teacherId);
	}

	public Long getCurriculumByAssUserIdAndDate(int teacherId, String startDate, String endDate) {
		return overlapping(startDate, endDate, c -> c.getAssistTeacher() != null && store.teacher(c.getAssistTeacher().getTeacherId()) != null
				&& store.teacher(c.getAssistTeacher().getTeacherId()).getUserId() == teacherId);
	}

	private long overlapping(String startDate, String endDate, Predicate<Curriculum> which) {
		Curriculum span = new Curriculum();
		span.setStartTime(RestFactory.GSON.fromJson('"' + startDate + '"', Date.class));
		span.setEndTime(RestFactory.GSON.fromJson('"' + endDate + '"', Date.class));
		return store.curriculums.stream().filter(c -> which.test(c) && c.getStartTime().before(span.getEndTime())
				&& span.getStartTime().before(c.getEndTime())).count();
	}

	/** True when no stored lesson of which overlaps the lesson's time. */
	private boolean free(Curriculum lesson, Predicate<Curriculum> which) {
		return store.curriculums.stream().noneMatch(c -> which.test(c) && c.getStartTime().before(lesson.getEndTime())
				&& lesson.getStartTime().before(c.getEndTime()));
	}

	/** The teacher teaches or assists the lesson. */
	private static boolean busy(Curriculum c, Teacher teacher) {
		return teacher != null && (c.getTeacherId() == teacher.getTeacherId()
				|| c.getAssistTeacher() != null && c.getAssistTeacher().getTeacherId() == teacher.getTeacherId());
	}

	private static Date date(LocalDate day, LocalTime time) {
		return Date.from(day.atTime(time).atZone(ZoneId.systemDefault()).toInstant());
	}

	public PageResult<AuditionOrderView> pagedAuditionOrderView(PageRequest request) {
		return Paging.page(request, store.auditionOrders);
	}

	/**
	 * An audition booked on a student (a report of type 4, 试听) becomes an unpaid order (试听订单):
	 * its teachMethod numbered as the order lists filter it (0 普通班, 1 小班, 2 一对一: the
	 * course's NORMAL, TEAM, ONE_TO_ONE), due the fee the report names or else the course's price of
	 * its hours, from the day of its first lesson booked (else its begin date).
	 */
	void addAuditionOrder(StudentReport report) {
		TeachClass tc = store.teachClass(report.getClassId());
		Course course = store.course(tc);
		Date first = store.studentCourses.stream().filter(sc -> Objects.equals(sc.getLinkId(), report.getReportId()))
				.map(StudentCourse::getStartTime).min(Comparator.naturalOrder()).orElse(report.getBeginDate());
		Map<String, Object> order = new HashMap<>();
		order.put("orderId", store.nextId());
		order.put("orderState", 0);
		order.put("teachMethod", 2 - course.getTeachMethod().ordinal());
		order.put("schoolId", tc.getSchool().getSchoolId());
		order.put("createorId", String.valueOf(report.getInputId()));
		order.put("studentId", report.getStudentId());
		order.put("studentName", report.getStudentName());
		order.put("classId", tc.getClassId());
		order.put("className", tc.getClassName());
		order.put("courseName", course.getCourseName());
		order.put("unitPrice", course.getUnitPrice());
		order.put("bugHour", report.getBugHour());
		order.put("receivableFee", report.getReceivableFee() != null && report.getReceivableFee() > 0
				? report.getReceivableFee() : course.getUnitPrice() * report.getBugHour());
		order.put("rewardRatio", report.getRewardRatio());
		order.put("joinDate", report.getCreateDate());
		order.put("courseDate", first);
		order.put("beginDate", first);
		order.put("endDate", report.getEndDate());
		store.auditionOrders.add(Store.copy(order, AuditionOrderView.class));
	}

	/**
	 * Pays (or frees) an audition order: the order becomes paid (state 1), the kept trial lessons
	 * (updateSccId) take their part of the money as income, the others (removeSccId) are taken
	 * away; the amount paid (paidValue) is paid from the student's account (balance, then
	 * overdraft) and kept as a charge record (试听缴费), as a renewal's fee is. An unknown or
	 * already paid order, or an amount beyond the student's balance and usable overdraft (the
	 * limit of the client's other audition payment), is answered with state 0, changing nothing.
	 */
	public AuditionOrderVo saveAuditionOrder(AuditionOrderVo auditionOrderVo, int userId) {
		AuditionOrderView order = store.auditionOrders.stream().filter(o -> o.getOrderId() == auditionOrderVo.getOrderId())
				.findFirst().orElse(null);
		Student student = order == null ? null : store.student(order.getStudentId());
		if (order == null || order.getOrderState() == 1
				|| auditionOrderVo.getPaidValue() > student.getStudentWallet().getBalance() + student.getStudentWallet().getOverdraftUsable()) {
			auditionOrderVo.setOrderState(0);
			return auditionOrderVo;
		}
		List<Integer> kept = auditionOrderVo.getUpdateSccId();
		for (int i = 0; i < kept.size(); i++) {
			int sccId = kept.get(i);
			double income = auditionOrderVo.getIncomes().get(i);
			store.studentCourses.stream().filter(sc -> sc.getSccId() == sccId).forEach(sc -> sc.setIncome(income));
		}
		store.studentCourses.removeIf(sc -> auditionOrderVo.getRemoveSccId().contains(sc.getSccId()) && !sc.isConsumed());
		if (auditionOrderVo.getPaidValue() > 0) {
			StudentWalletUtil.shouldPayFor(student.getStudentWallet(), auditionOrderVo.getPaidValue());
			ChargeRecord record = new ChargeRecord();
			record.setChargeId(store.nextId());
			record.setStudent(new Student(order.getStudentId()));
			record.setType(ChargeType.SHITINGJIAOFEI);
			record.setAccountType(1);
			record.setTeachClass(store.teachClassView(order.getClassId()));
			record.setMoney(-auditionOrderVo.getPaidValue());
			record.setBalance(student.getStudentWallet().getBalance());
			record.setInputId(auditionOrderVo.getInputId());
			record.setInputName(auditionOrderVo.getInputName());
			record.setRemark("试听订单 " + order.getOrderId());
			record.setCreateDate(new Date());
			store.chargeRecords.add(record);
		}
		order.setOrderState(1);
		auditionOrderVo.setOrderState(1);
		return auditionOrderVo;
	}

	/**
	 * Sets the lesson from the view as the client sends it (classId, roomId, teacherId,
	 * assistTeacherId, curriculumDate, startTime, endTime, ...); false when the times are not in
	 * order or clash with another lesson of the room or the teachers.
	 */
	private boolean fill(Curriculum curriculum, CourseView course) {
		JsonObject json = RestFactory.GSON.toJsonTree(course).getAsJsonObject();
		TeachClass teachClass = store.teachClass(json.get("classId").getAsInt());
		Classroom classroom = store.classroom(json.get("roomId").getAsInt());
		Teacher teacher = store.teacher(json.get("teacherId").getAsInt());
		if (teachClass == null || classroom == null || teacher == null || course.getStartTime() == null
				|| course.getEndTime() == null || !course.getEndTime().after(course.getStartTime())) {
			return false;
		}
		Teacher assist = json.has("assistTeacherId") ? store.teacher(json.get("assistTeacherId").getAsInt()) : null;
		boolean clash = store.curriculums.stream().anyMatch(c -> c.getCurcId() != curriculum.getCurcId()
				&& c.getStartTime().before(course.getEndTime()) && course.getStartTime().before(c.getEndTime())
				&& (c.getRoomId() == classroom.getRoomId() || c.getTeacherId() == teacher.getTeacherId()
						|| assist != null && c.getTeacherId() == assist.getTeacherId()));
		if (clash) {
			return false;
		}
		curriculum.setTeachClass(teachClass);
		curriculum.setClassroom(classroom);
		curriculum.setRoomId(classroom.getRoomId());
		curriculum.setRoomName(classroom.getRoomName());
		curriculum.setTeacher(teacher);
		curriculum.setTeacherId(teacher.getTeacherId());
		curriculum.setTeacherUserId(teacher.getUserId());
		curriculum.setTeacherName(teacher.getTeacherName());
		curriculum.setAssistTeacher(assist);
		curriculum.setAssistTeacherName(assist == null ? null : assist.getTeacherName());
		curriculum.setAssistCalculate(course.isAssistCalculate());
		curriculum.setCurriculumDate(course.getCurriculumDate() != null ? course.getCurriculumDate() : course.getStartTime());
		curriculum.setStartTime(course.getStartTime());
		curriculum.setEndTime(course.getEndTime());
		curriculum.setClassTime(Math.max(1, course.getClassTime()));
		curriculum.setRestTime(course.getRestTime());
		curriculum.setTeachingType(json.has("teachingType") ? json.get("teachingType").getAsInt() : 0);
		curriculum.setRemark(json.has("remark") ? json.get("remark").getAsString() : null);
		return true;
	}

	private List<CourseView> courseViews(int schoolId, int classId, int teacherId, Predicate<Curriculum> when) {
		return store.curriculums.stream()
				.filter(c -> store.teachClass(c.getTeachClass().getClassId()).getSchool().getSchoolId() == schoolId
						&& (classId == 0 || c.getTeachClass().getClassId() == classId)
						&& (teacherId == 0 || c.getTeacherId() == teacherId
								|| c.getAssistTeacher() != null && c.getAssistTeacher().getTeacherId() == teacherId)
						&& when.test(c))
				.sorted(Comparator.comparing(Curriculum::getStartTime)).map(store::courseView).toList();
	}

	/**
	 * The monthly lesson as the calendars show it: in its first room, under its first teacher,
	 * with the names of all its teachers.
	 */
	private CourseView courseView(MonthCurriculum m) {
		Curriculum c = store.curriculum(m);
		c.setRemark(m.getRemark());
		c.setTeachingType(m.getTeachingType());
		Map<String, Object> view = store.courseMap(c);
		view.put("mccId", m.getMccId());
		view.put("teacherName", m.getTeacherName());
		return Store.copy(view, CourseView.class);
	}

	private ClassView classView(TeachClass tc) {
		Course course = store.course(tc);
		Teacher teacher = tc.getTeacher() == null ? null : store.teacher(tc.getTeacher().getTeacherId());
		Map<String, Object> view = new HashMap<>();
		view.put("classId", tc.getClassId());
		view.put("className", tc.getClassName());
		view.put("classState", tc.getClassState());
		view.put("schoolId", tc.getSchool().getSchoolId());
		view.put("teacherName", teacher == null ? null : teacher.getTeacherName());
		view.put("masterId", teacher == null ? 0 : teacher.getUserId());
		view.put("curriculumHour", store.curriculums.stream().filter(c -> c.getTeachClass().getClassId() == tc.getClassId()).count());
		view.put("studentJoinAmount", tc.getStudentJoinAmount());
		if (course != null) {
			view.put("courseId", course.getCourseId());
			view.put("courseName", course.getCourseName());
			view.put("courseType", course.getCourseType());
			view.put("teachMethod", course.getTeachMethod());
			view.put("courseHour", tc.getCurriculumHour());
			view.put("courseMinute", course.getCourseMinute());
			view.put("unitPrice", course.getUnitPrice());
		}
		return Store.copy(view, ClassView.class);
	}

	private static int year(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR);
	}
}
