/*
 * Stand-in for the school's server: the calls of the school and teacher dashboards (首页) and of
 * their dialogs: course income details and the leave lessons (make-up, postpone, consume).
 */
package com.obrira.koala.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.School;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.entity.meta.StudentCurriculumState;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.view.CourseView;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.BukeCourse;
import com.obrira.koala.vo.ClassLeave;
import com.obrira.koala.vo.CourseCurriculumIncome;
import com.obrira.koala.vo.CourseTuition;
import com.obrira.koala.vo.CurriculumCourse;
import com.obrira.koala.vo.IndexData;
import com.obrira.koala.vo.StudentLeave;
import com.obrira.koala.vo.TeacherIndexData;
import com.obrira.koala.vo.TuitionVo;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Methods mirror HttpService. Fees (收费) are the stored tuitions by fee date; course income (课收)
 * is the income of the lessons held (consumed) on their dates, a lesson's income being that of its
 * students' lessons; the lessons counted are those of hour and of month courses (the calendars
 * show the former); a week runs Monday to Sunday. The rankings (龙虎榜) rank the schools by last
 * month's fees ("ys") or course income ("ks").
 */
class DashboardCalls {

	private final Store store;

	DashboardCalls(Store store) {
		this.store = store;
	}

	public IndexData getManagerIndexData(int schoolId) {
		LocalDate today = LocalDate.now();
		LocalDate monday = today.with(DayOfWeek.MONDAY);
		LocalDate first = today.withDayOfMonth(1);
		Predicate<Curriculum> school = c -> schoolId(c) == schoolId;
		Map<String, Object> data = new HashMap<>();
		data.put("yesterdayFee", fee(schoolId, today.minusDays(1), today.minusDays(1)));
		data.put("yesterdayIncome", income(school, today.minusDays(1), today.minusDays(1)));
		data.put("weekFee", fee(schoolId, monday, monday.plusDays(6)));
		data.put("weekIncome", income(school, monday, monday.plusDays(6)));
		data.put("monthFee", fee(schoolId, first, first.plusMonths(1).minusDays(1)));
		data.put("monthIncome", income(school, first, first.plusMonths(1).minusDays(1)));
		data.put("yesterdayTuitions", courseTuitions(schoolId, today.minusDays(1), today.minusDays(1)));
		data.put("weekTuitions", courseTuitions(schoolId, monday, monday.plusDays(6)));
		data.put("monthTuitions", courseTuitions(schoolId, first, first.plusMonths(1).minusDays(1)));
		data.put("curriculumCourses", getLeaveCourses(schoolId));
		progress(data, school, monday, monday.plusDays(6), "week");
		progress(data, school, first, first.plusMonths(1).minusDays(1), "month");
		return Store.copy(data, IndexData.class);
	}

	public TeacherIndexData getTeacherIndexData(int teacherId, int schoolId) {
		LocalDate today = LocalDate.now();
		LocalDate monday = today.with(DayOfWeek.MONDAY);
		LocalDate first = today.withDayOfMonth(1);
		Predicate<Curriculum> teacher = c -> c.getTeacherId() == teacherId && schoolId(c) == schoolId;
		Map<String, Object> data = new HashMap<>();
		List<Map<String, Object>> todayCourses = new ArrayList<>();
		List<Map<String, Object>> coming = new ArrayList<>();
		List<Map<String, Object>> held = new ArrayList<>();
		for (Curriculum c : curriculums(teacher, first, first.plusMonths(1).minusDays(1))) {
			Map<String, Object> row = new HashMap<>();
			row.put("className", teachClass(c).getClassName());
			row.put("courseHour", c.getClassTime());
			row.put("curriculumDate", c.getCurriculumDate());
			if (date(c.getCurriculumDate()).equals(today)) {
				Curriculum lesson = Store.copy(c, Curriculum.class);
				lesson.setTeachClass(teachClass(c));
				todayCourses.add(Map.of("curriculum", lesson, "actNumber", store.lessonRows(c).filter(sc -> sc.getAttendence() == 1).count()));
			}
			if (c.isConsumed()) {
				row.put("studentJoinAmount", store.lessonRows(c).filter(sc -> sc.getAttendence() == 1).count());
				held.add(row);
			} else {
				coming.add(row);
			}
		}
		data.put("todayCourses", todayCourses);
		data.put("curriculumCourses", coming);
		data.put("consumedCourses", held);
		progress(data, teacher, monday, monday.plusDays(6), "week");
		progress(data, teacher, first, first.plusMonths(1).minusDays(1), "month");
		return Store.copy(data, TeacherIndexData.class);
	}

	/**
	 * The lessons missed on leave (请假) that are not made up yet, by course and date.
	 */
	public List<CurriculumCourse> getLeaveCourses(int schoolId) {
		Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
		store.studentCourses.stream()
				.filter(sc -> sc.getSchoolId() == schoolId && sc.getState() == StudentCurriculumState.LEAVE)
				.sorted(Comparator.comparing(StudentCourse::getCurriculumDate))
				.forEach(sc -> {
					Map<String, Object> row = rows.computeIfAbsent(sc.getCourseId() + "/" + date(sc.getCurriculumDate()), k -> {
						Map<String, Object> r = new HashMap<>();
						r.put("courseId", sc.getCourseId());
						r.put("courseName", sc.getCourseName());
						r.put("curriculumDate", sc.getCurriculumDate());
						r.put("courseHour", 0);
						return r;
					});
					row.put("courseHour", (int) row.get("courseHour") + sc.getClassTime());
				});
		return rows.values().stream().map(r -> Store.copy(r, CurriculumCourse.class)).toList();
	}

	/**
	 * Today's course income by class (the lessons held today).
	 */
	public List<CourseCurriculumIncome> getCurriculumCourseIncomeByDate(int schoolId, String date) {
		LocalDate day = LocalDate.parse(date.substring(0, 10));
		Map<Integer, Map<String, Object>> rows = new LinkedHashMap<>();
		for (Curriculum c : curriculums(c -> schoolId(c) == schoolId && c.isConsumed(), day, day)) {
			TeachClass tc = teachClass(c);
			Map<String, Object> row = rows.computeIfAbsent(tc.getClassId(), k -> {
				Map<String, Object> r = new HashMap<>();
				r.put("rowNum", rows.size() + 1);
				r.put("classId", tc.getClassId());
				r.put("className", tc.getClassName());
				Course course = store.course(tc);
				r.put("courseId", course == null ? 0 : course.getCourseId());
				r.put("courseName", course == null ? null : course.getCourseName());
				r.put("income", 0.0);
				return r;
			});
			row.put("income", DoubleMathUtil.add((double) row.get("income"), lessonIncome(c)));
		}
		return rows.values().stream().map(r -> Store.copy(r, CourseCurriculumIncome.class)).toList();
	}

	/**
	 * The leave lessons of the course on the day, one row per lesson of a class (curcId: the id of
	 * the class's lesson at that time).
	 */
	public List<ClassLeave> getClassLeaveByCourseId(int courseId, String curriculumDate, int schoolId) {
		Map<String, ClassLeave> rows = new LinkedHashMap<>();
		leaves(sc -> sc.getCourseId() == courseId && sc.getSchoolId() == schoolId, curriculumDate).forEach(sc -> {
			String curcId = curcId(sc);
			rows.computeIfAbsent(sc.getClassId() + "/" + curcId, k -> {
				Map<String, Object> r = new HashMap<>();
				r.put("classId", sc.getClassId());
				r.put("className", sc.getClassName());
				r.put("courseId", sc.getCourseId());
				Course course = store.course(teachClass(sc.getClassId()));
				r.put("courseMinute", course == null ? 0 : course.getCourseMinute());
				r.put("curcId", curcId);
				r.put("curriculumDate", curriculumDate);
				r.put("startTime", sc.getStartTime());
				r.put("endTime", sc.getEndTime());
				r.put("classTimes", sc.getClassTime());
				r.put("roomName", sc.getRoomName());
				r.put("teacherName", sc.getTeacherName());
				return Store.copy(r, ClassLeave.class);
			});
		});
		return new ArrayList<>(rows.values());
	}

	/**
	 * The students on leave from the class's lesson curcId on the day (courseId carries the class id).
	 */
	public List<StudentLeave> getStudentLeaveByClassId(int courseId, String curcId, String curriculumDate) {
		return leaves(sc -> sc.getClassId() == courseId && Objects.equals(curcId(sc), curcId), curriculumDate).map(sc -> {
			StudentLeave leave = Store.copy(sc, StudentLeave.class);
			leave.setCurcId(curcId == null ? 0 : Integer.parseInt(curcId));
			Optional.ofNullable(store.student(sc.getStudentId())).ifPresent(s -> leave.setGuardContact1(s.getGuardContact1()));
			return leave;
		}).toList();
	}

	/**
	 * A make-up (补课) or moved (调课) lesson: a new lesson of the class at the given room, teacher and
	 * time, which the given lessons (sccIdList) move to, a made-up one in state BUKE_NORMAL, a moved
	 * one NORMAL; null result when the room or the teacher has a lesson at that time. A move closes
	 * its application (applyId).
	 */
	public ExecuteResult<BukeCourse> addBuKeCurriculum(BukeCourse course) {
		JsonObject b = RestFactory.GSON.toJsonTree(course).getAsJsonObject();
		LocalDate day = LocalDate.parse(b.get("curriculumDate").getAsString());
		Date start = time(day, b.get("startTime").getAsString());
		Date end = time(day, b.get("endTime").getAsString());
		int roomId = b.get("roomId").getAsInt();
		int teacherId = b.get("teacherId").getAsInt();
		boolean clash = store.curriculums.stream().anyMatch(c -> (c.getRoomId() == roomId || c.getTeacherId() == teacherId)
				&& c.getStartTime().before(end) && start.before(c.getEndTime()));
		if (clash) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		TeachClass tc = teachClass(b.get("classId").getAsInt());
		Classroom room = store.classroom(roomId);
		Teacher teacher = store.teacher(teacherId);
		Curriculum lesson = new Curriculum();
		lesson.setCurcId(store.nextId());
		lesson.setTeachClass(tc);
		lesson.setCurriculumDate(Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()));
		lesson.setStartTime(start);
		lesson.setEndTime(end);
		lesson.setClassTime(b.get("classTime").getAsInt());
		lesson.setRestTime(b.get("restTime").getAsInt());
		lesson.setRoomId(roomId);
		lesson.setRoomName(room.getRoomName());
		lesson.setTeacherId(teacherId);
		lesson.setTeacherName(teacher.getTeacherName());
		store.curriculums.add(lesson);
		for (JsonElement sccId : b.getAsJsonArray("sccIdList")) {
			Optional.ofNullable(store.studentCourse(sccId.getAsInt())).ifPresent(sc -> {
				setLesson(sc, lesson);
				sc.setClassId(tc.getClassId());
				sc.setClassName(tc.getClassName());
				sc.setState("buke".equals(b.get("type").getAsString()) ? StudentCurriculumState.BUKE_NORMAL : StudentCurriculumState.NORMAL);
			});
		}
		if (b.has("applyId")) {
			store.applyAgainClasses.stream().filter(a -> a.getId() == b.get("applyId").getAsInt()).forEach(a -> a.setEstado("-1"));
		}
		return new ExecuteResult<>(ResultCode.SUCCESS, course);
	}

	/**
	 * The day the student of the application's lesson began the class (courseDate).
	 */
	public Map<String, Date> findStudentClassById(int applyId) {
		Map<String, Date> result = new HashMap<>();
		store.applyAgainClasses.stream().filter(a -> a.getId() == applyId).findFirst()
				.flatMap(a -> store.studentCourses.stream().filter(sc -> String.valueOf(sc.getSccId()).equals(a.getStudentCurriculumId())).findFirst())
				.map(sc -> store.studentClass(sc.getStudentId(), sc.getClassId()))
				.ifPresent(c -> result.put("courseDate", c.getCourseDate()));
		return result;
	}

	/**
	 * The classes of the school that teach the course.
	 */
	public List<TeachClass> getTeachClassesByCourseId(int courseId, int classId, int schoolId, int studentId) {
		return store.teachClasses.stream().filter(tc -> tc.getCourse() != null && tc.getCourse().getCourseId() == courseId
				&& tc.getSchool() != null && tc.getSchool().getSchoolId() == schoolId).toList();
	}

	/**
	 * 顺延: each leave lesson moves to the class's first lesson after the student's last lesson in
	 * the class (state DELAY_LEAVE stays behind, the new lesson is DELAY_NORMAL); all or none, FAIL
	 * when a student has no later lesson of the class to move to.
	 */
	public ExecuteResult<Integer> addPostCurriculumList(int[] sccIds, int classId) {
		List<StudentCourse> rows = leaveRows(sccIds);
		Map<StudentCourse, Curriculum> targets = new HashMap<>();
		for (StudentCourse sc : rows == null ? List.<StudentCourse>of() : rows) {
			Date last = store.studentCourses.stream().filter(o -> o.getStudentId() == sc.getStudentId() && o.getClassId() == classId)
					.map(StudentCourse::getStartTime).max(Comparator.naturalOrder()).orElse(sc.getStartTime());
			store.curriculums.stream().filter(c -> c.getTeachClass().getClassId() == classId && c.getStartTime().after(last))
					.min(Comparator.comparing(Curriculum::getStartTime)).ifPresent(c -> targets.put(sc, c));
		}
		if (rows == null || targets.size() < rows.size()) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		for (StudentCourse sc : rows) {
			StudentCourse moved = Store.copy(sc, StudentCourse.class);
			moved.setSccId(store.nextId());
			setLesson(moved, targets.get(sc));
			moved.setState(StudentCurriculumState.DELAY_NORMAL);
			store.studentCourses.add(moved);
			sc.setState(StudentCurriculumState.DELAY_LEAVE);
		}
		return new ExecuteResult<>(ResultCode.SUCCESS, rows.size());
	}

	/**
	 * The leave lessons are consumed (counted as held, their hours taken from the student's class)
	 * in the given state; all or none, FAIL when one is not on leave.
	 */
	public ExecuteResult<Integer> normalConsume(int[] sccIds, StudentCurriculumState state) {
		List<StudentCourse> rows = leaveRows(sccIds);
		if (rows == null) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		for (StudentCourse sc : rows) {
			sc.setState(state);
			sc.setConsumed(true);
			store.studentClasses.stream().filter(c -> c.getStudentId() == sc.getStudentId() && c.getClassId() == sc.getClassId())
					.forEach(c -> c.setConsumeHour(c.getConsumeHour() + sc.getClassTime()));
		}
		return new ExecuteResult<>(ResultCode.SUCCESS, rows.size());
	}

	/**
	 * The day's course income of the course's classes (as getCurriculumCourseIncomeByDate).
	 */
	public List<CourseCurriculumIncome> getCurriculumIncomeGroupByClassId(int schoolId, int courseId, String date) {
		return getCurriculumCourseIncomeByDate(schoolId, date).stream().filter(i -> i.getCourseId() == courseId).toList();
	}

	/**
	 * The students with a lesson of the class on the day.
	 */
	public List<Student> findStudentByClassIdAndCurriculumDate(int schoolId, int courseId, String courseDate) {
		LocalDate day = LocalDate.parse(courseDate.substring(0, 10));
		List<Integer> ids = store.studentCourses.stream().filter(sc -> sc.getSchoolId() == schoolId && sc.getClassId() == courseId
				&& date(sc.getCurriculumDate()).equals(day)).map(StudentCourse::getStudentId).distinct().toList();
		return store.students.stream().filter(s -> ids.contains(s.getStudentId())).toList();
	}

	/**
	 * The fees and course income of the period (dateType yesterday, week or month of nowDate, as
	 * on the dashboard) by class of the course.
	 */
	public List<CourseTuition> getTuitionFeeAndIncomeGroupByClass(int schoolId, int courseId, String nowDate, String dateType) {
		LocalDate[] period = period(nowDate, dateType);
		return courseTuitions(schoolId, period[0], period[1], tc -> tc.getCourse() != null && tc.getCourse().getCourseId() == courseId, tc -> {
			Map<String, Object> head = new HashMap<>();
			head.put("classId", tc.getClassId());
			head.put("className", tc.getClassName());
			head.put("courseId", courseId);
			return head;
		});
	}

	/**
	 * The fees and the income of the class's held lessons of the period by student.
	 */
	public List<CourseTuition> getTuitionFeeAndIncomeByClass(int schoolId, int classId, String nowDate, String dateType) {
		LocalDate[] period = period(nowDate, dateType);
		Map<Integer, Map<String, Object>> rows = new LinkedHashMap<>();
		Function<Integer, Map<String, Object>> row = studentId -> rows.computeIfAbsent(studentId, id -> {
			Map<String, Object> r = new HashMap<>();
			r.put("classId", classId);
			r.put("studentName", Optional.ofNullable(store.student(id)).map(Student::getStudentName).orElse(null));
			r.put("totalFee", 0.0);
			r.put("courseIncome", 0.0);
			return r;
		});
		for (Tuition t : tuitions(schoolId, period[0], period[1])) {
			if (t.getTeachClass().getClassId() == classId && t.getStudent() != null) {
				Map<String, Object> r = row.apply(t.getStudent().getStudentId());
				r.put("totalFee", DoubleMathUtil.add((double) r.get("totalFee"), TuitionCalls.signedFee(t)));
			}
		}
		for (Curriculum c : curriculums(c -> c.getTeachClass().getClassId() == classId && schoolId(c) == schoolId && c.isConsumed(), period[0], period[1])) {
			store.lessonRows(c).filter(sc -> sc.getState() != StudentCurriculumState.LEAVE && sc.getState() != StudentCurriculumState.DELAY_LEAVE).forEach(sc -> {
				Map<String, Object> r = row.apply(sc.getStudentId());
				r.put("courseIncome", DoubleMathUtil.add((double) r.get("courseIncome"), sc.getIncome()));
			});
		}
		return rows.values().stream().map(r -> Store.copy(r, CourseTuition.class)).toList();
	}

	public List<TuitionVo> findDashboardTuitionList(int pageSize) {
		return latest(t -> true, pageSize);
	}

	public List<TuitionVo> findTeacherTuitionList(int pageSize, Integer schoolId) {
		return latest(t -> schoolId(t) == schoolId, pageSize);
	}

	public List<TuitionVo> findDashboardTuitionListByDate(int pageSize, String date, String type) {
		return ranking(pageSize, date, type);
	}

	public List<TuitionVo> findTeacherTuitionListByDate(int pageSize, Integer schoolId, String date, String type) {
		return ranking(pageSize, date, type);
	}

	/**
	 * month is 0-based (java.util.Calendar.MONTH), as the dashboards send it.
	 */
	public List<CourseView> getCourseViewsRangeDateBySchoolId(int schoolId, int year, int month) {
		return monthViews(c -> schoolId(c) == schoolId, year, month);
	}

	public List<CourseView> getCourseViewsRangeDateByTeacherId(int teacherId, int year, int month) {
		return monthViews(c -> c.getTeacherId() == teacherId, year, month);
	}

	private List<CourseView> monthViews(Predicate<Curriculum> which, int year, int month) {
		LocalDate first = LocalDate.of(year, month + 1, 1);
		return curriculums(which.and(store.curriculums::contains), first, first.plusMonths(1).minusDays(1)).stream().map(store::courseView).toList();
	}

	/** the first and last day of the dashboard's period: yesterday, this week or this month of nowDate */
	private static LocalDate[] period(String nowDate, String dateType) {
		LocalDate today = LocalDate.parse(nowDate.substring(0, 10));
		return switch (dateType) {
			case "yesterday" -> new LocalDate[] {today.minusDays(1), today.minusDays(1)};
			case "week" -> new LocalDate[] {today.with(DayOfWeek.MONDAY), today.with(DayOfWeek.SUNDAY)};
			default -> new LocalDate[] {today.withDayOfMonth(1), today.withDayOfMonth(today.lengthOfMonth())};
		};
	}

	private java.util.stream.Stream<StudentCourse> leaves(Predicate<StudentCourse> which, String curriculumDate) {
		LocalDate day = LocalDate.parse(curriculumDate.substring(0, 10));
		return store.studentCourses.stream().filter(sc -> sc.getState() == StudentCurriculumState.LEAVE
				&& date(sc.getCurriculumDate()).equals(day) && which.test(sc)).sorted(Comparator.comparing(StudentCourse::getStartTime));
	}

	/** the stored leave lessons of the ids, or null when one is missing or not on leave */
	private List<StudentCourse> leaveRows(int[] sccIds) {
		List<StudentCourse> rows = new ArrayList<>();
		for (int sccId : sccIds == null ? new int[0] : sccIds) {
			StudentCourse sc = store.studentCourse(sccId);
			if (sc == null || sc.getState() != StudentCurriculumState.LEAVE) {
				return null;
			}
			rows.add(sc);
		}
		return rows.isEmpty() ? null : rows;
	}

	/** the id of the class's lesson that the student's lesson belongs to (same class and start), else null */
	private String curcId(StudentCourse sc) {
		Curriculum lesson = store.curriculum(sc);
		return lesson == null ? null : String.valueOf(lesson.getCurcId());
	}

	/** Moves the student's lesson to the (hour) lesson: to be confirmed and reviewed again. */
	private static void setLesson(StudentCourse sc, Curriculum lesson) {
		Store.setLesson(sc, lesson);
		sc.setMccId(null);
		sc.setConfirmed(false);
		sc.setValid(false);
	}

	private static Date time(LocalDate day, String hourMinute) {
		return Date.from(day.atTime(LocalTime.parse(hourMinute)).atZone(ZoneId.systemDefault()).toInstant());
	}

	private void progress(Map<String, Object> data, Predicate<Curriculum> which, LocalDate from, LocalDate to, String name) {
		List<Curriculum> lessons = curriculums(which, from, to);
		data.put(name + "CourseAmount", lessons.stream().mapToInt(Curriculum::getClassTime).sum());
		data.put(name + "ConsumeCourseAmount", lessons.stream().filter(Curriculum::isConsumed).mapToInt(Curriculum::getClassTime).sum());
		data.put(name + "CourseIncome", lessons.stream().mapToDouble(this::lessonIncome).reduce(0, DoubleMathUtil::add));
	}

	private List<TuitionVo> latest(Predicate<Tuition> which, int pageSize) {
		List<TuitionVo> rows = new ArrayList<>();
		store.tuitions.stream().filter(t -> t.getFeeDate() != null && which.test(t))
				.sorted(Comparator.comparing(Tuition::getFeeDate).reversed()).limit(pageSize).forEach(t -> {
					TuitionVo vo = new TuitionVo();
					vo.setRowNumber(rows.size() + 1);
					vo.setFee(TuitionCalls.signedFee(t));
					vo.setStudentName(t.getStudent() == null ? null : Optional.ofNullable(store.student(t.getStudent().getStudentId()))
							.map(Student::getStudentName).orElse(t.getStudent().getStudentName()));
					vo.setFeeDate(t.getFeeDate());
					rows.add(vo);
				});
		return rows;
	}

	private List<TuitionVo> ranking(int pageSize, String date, String type) {
		LocalDate first = LocalDate.parse(date.substring(0, 10)).withDayOfMonth(1).minusMonths(1);
		LocalDate last = first.plusMonths(1).minusDays(1);
		List<TuitionVo> rows = new ArrayList<>();
		store.schools.stream().map(school -> {
			TuitionVo vo = new TuitionVo();
			vo.setSchoolName(school.getSchoolName());
			vo.setFee("ys".equals(type) ? fee(school.getSchoolId(), first, last)
					: income(c -> schoolId(c) == school.getSchoolId(), first, last));
			return vo;
		}).sorted(Comparator.comparing(TuitionVo::getFee).reversed()).limit(pageSize).forEach(vo -> {
			vo.setRowNumber(rows.size() + 1);
			rows.add(vo);
		});
		return rows;
	}

	/** The fees and course income of the period by course. */
	private List<CourseTuition> courseTuitions(int schoolId, LocalDate from, LocalDate to) {
		return courseTuitions(schoolId, from, to, tc -> true, tc -> {
			Course course = store.course(tc);
			Map<String, Object> head = new HashMap<>();
			head.put("courseId", course == null ? 0 : course.getCourseId());
			head.put("courseName", course == null ? null : course.getCourseName());
			return head;
		});
	}

	/**
	 * The fees (totalFee) and the course income of the held lessons (courseIncome) of the period
	 * of the school's classes that pass the test: one row per head that the classes give.
	 */
	private List<CourseTuition> courseTuitions(int schoolId, LocalDate from, LocalDate to, Predicate<TeachClass> which,
			Function<TeachClass, Map<String, Object>> head) {
		Map<Map<String, Object>, Map<String, Object>> rows = new LinkedHashMap<>();
		Function<TeachClass, Map<String, Object>> row = tc -> rows.computeIfAbsent(head.apply(tc), h -> {
			Map<String, Object> r = new HashMap<>(h);
			r.put("totalFee", 0.0);
			r.put("courseIncome", 0.0);
			return r;
		});
		for (Tuition t : tuitions(schoolId, from, to)) {
			TeachClass tc = teachClass(t.getTeachClass().getClassId());
			if (which.test(tc)) {
				Map<String, Object> r = row.apply(tc);
				r.put("totalFee", DoubleMathUtil.add((double) r.get("totalFee"), TuitionCalls.signedFee(t)));
			}
		}
		for (Curriculum c : curriculums(c -> schoolId(c) == schoolId && c.isConsumed() && which.test(teachClass(c)), from, to)) {
			Map<String, Object> r = row.apply(teachClass(c));
			r.put("courseIncome", DoubleMathUtil.add((double) r.get("courseIncome"), lessonIncome(c)));
		}
		return rows.values().stream().map(r -> Store.copy(r, CourseTuition.class)).toList();
	}

	private double fee(int schoolId, LocalDate from, LocalDate to) {
		return tuitions(schoolId, from, to).stream().mapToDouble(TuitionCalls::signedFee).reduce(0, DoubleMathUtil::add);
	}

	private double income(Predicate<Curriculum> which, LocalDate from, LocalDate to) {
		return curriculums(which.and(Curriculum::isConsumed), from, to).stream().mapToDouble(this::lessonIncome).reduce(0, DoubleMathUtil::add);
	}

	private List<Tuition> tuitions(int schoolId, LocalDate from, LocalDate to) {
		return store.tuitions.stream().filter(t -> t.getFeeDate() != null && schoolId(t) == schoolId
				&& !date(t.getFeeDate()).isBefore(from) && !date(t.getFeeDate()).isAfter(to)).toList();
	}

	/** the lessons of hour courses and of month courses (as Store.curriculum gives them) of the days */
	private List<Curriculum> curriculums(Predicate<Curriculum> which, LocalDate from, LocalDate to) {
		return Stream.concat(store.curriculums.stream(), store.monthCurriculums.stream().map(store::curriculum)).filter(c -> c.getCurriculumDate() != null
				&& !date(c.getCurriculumDate()).isBefore(from) && !date(c.getCurriculumDate()).isAfter(to) && which.test(c))
				.sorted(Comparator.comparing(Curriculum::getCurriculumDate)).toList();
	}

	/** a lesson's income: the incomes of its students' lessons, but for those on leave */
	private double lessonIncome(Curriculum c) {
		return store.lessonRows(c).filter(sc -> sc.getState() != StudentCurriculumState.LEAVE && sc.getState() != StudentCurriculumState.DELAY_LEAVE)
				.mapToDouble(StudentCourse::getIncome).reduce(0, DoubleMathUtil::add);
	}

	private int schoolId(Curriculum c) {
		School school = teachClass(c).getSchool();
		return school == null ? 0 : school.getSchoolId();
	}

	private int schoolId(Tuition t) {
		School school = t.getTeachClass() == null ? null : teachClass(t.getTeachClass().getClassId()).getSchool();
		return school == null ? 0 : school.getSchoolId();
	}

	private TeachClass teachClass(Curriculum c) {
		return teachClass(c.getTeachClass().getClassId());
	}

	/** The stored class, or an empty one. */
	private TeachClass teachClass(int classId) {
		return Objects.requireNonNullElseGet(store.teachClass(classId), TeachClass::new);
	}

	private static LocalDate date(Date date) {
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
