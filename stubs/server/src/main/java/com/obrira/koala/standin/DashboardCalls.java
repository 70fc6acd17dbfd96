/*
 * Stand-in for the school's server: the calls of the school and teacher dashboards (首页).
 */
package com.obrira.koala.standin;

import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.School;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.entity.meta.StudentCurriculumState;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.view.CourseView;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.CourseCurriculumIncome;
import com.obrira.koala.vo.CourseTuition;
import com.obrira.koala.vo.CurriculumCourse;
import com.obrira.koala.vo.IndexData;
import com.obrira.koala.vo.TeacherIndexData;
import com.obrira.koala.vo.TuitionVo;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Methods mirror HttpService. Fees (收费) are the stored tuitions by fee date; course income (课收)
 * is the income of the lessons held (consumed) on their dates; a week runs Monday to Sunday. The
 * rankings (龙虎榜) rank the schools by last month's fees ("ys") or course income ("ks").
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
		return RestFactory.GSON.fromJson(RestFactory.GSON.toJsonTree(data), IndexData.class);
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
				todayCourses.add(Map.of("curriculum", c, "actNumber", lessons(c).filter(sc -> sc.getAttendence() == 1).count()));
			}
			if (c.isConsumed()) {
				row.put("studentJoinAmount", lessons(c).filter(sc -> sc.getAttendence() == 1).count());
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
		return RestFactory.GSON.fromJson(RestFactory.GSON.toJsonTree(data), TeacherIndexData.class);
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
		return rows.values().stream().map(r -> RestFactory.GSON.fromJson(RestFactory.GSON.toJsonTree(r), CurriculumCourse.class)).toList();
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
				Course course = course(tc);
				r.put("courseId", course == null ? 0 : course.getCourseId());
				r.put("courseName", course == null ? null : course.getCourseName());
				r.put("income", 0.0);
				return r;
			});
			row.put("income", DoubleMathUtil.add((double) row.get("income"), c.getIncome()));
		}
		return rows.values().stream().map(r -> RestFactory.GSON.fromJson(RestFactory.GSON.toJsonTree(r), CourseCurriculumIncome.class)).toList();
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
		return curriculums(which, first, first.plusMonths(1).minusDays(1)).stream().map(c -> {
			TeachClass tc = teachClass(c);
			Course course = course(tc);
			Map<String, Object> view = new HashMap<>();
			view.put("curcId", c.getCurcId());
			view.put("schoolId", tc.getSchool().getSchoolId());
			view.put("classId", tc.getClassId());
			view.put("className", tc.getClassName());
			view.put("courseName", course == null ? null : course.getCourseName());
			view.put("roomId", c.getRoomId());
			view.put("roomName", c.getRoomName());
			view.put("teacherId", c.getTeacherId());
			view.put("teacherName", c.getTeacherName());
			view.put("curriculumDate", c.getCurriculumDate());
			view.put("startTime", c.getStartTime());
			view.put("endTime", c.getEndTime());
			view.put("classTime", c.getClassTime());
			view.put("consumed", c.isConsumed());
			return RestFactory.GSON.fromJson(RestFactory.GSON.toJsonTree(view), CourseView.class);
		}).toList();
	}

	private void progress(Map<String, Object> data, Predicate<Curriculum> which, LocalDate from, LocalDate to, String name) {
		List<Curriculum> lessons = curriculums(which, from, to);
		data.put(name + "CourseAmount", lessons.stream().mapToInt(Curriculum::getClassTime).sum());
		data.put(name + "ConsumeCourseAmount", lessons.stream().filter(Curriculum::isConsumed).mapToInt(Curriculum::getClassTime).sum());
		data.put(name + "CourseIncome", lessons.stream().mapToDouble(Curriculum::getIncome).reduce(0, DoubleMathUtil::add));
	}

	private List<TuitionVo> latest(Predicate<Tuition> which, int pageSize) {
		List<TuitionVo> rows = new ArrayList<>();
		store.tuitions.stream().filter(t -> t.getFeeDate() != null && which.test(t))
				.sorted(Comparator.comparing(Tuition::getFeeDate).reversed()).limit(pageSize).forEach(t -> {
					TuitionVo vo = new TuitionVo();
					vo.setRowNumber(rows.size() + 1);
					vo.setFee(t.getFee());
					vo.setStudentName(t.getStudent() == null ? null : store.students.stream()
							.filter(s -> s.getStudentId() == t.getStudent().getStudentId()).findFirst()
							.map(s -> s.getStudentName()).orElse(t.getStudent().getStudentName()));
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

	private List<CourseTuition> courseTuitions(int schoolId, LocalDate from, LocalDate to) {
		Map<Integer, Map<String, Object>> rows = new LinkedHashMap<>();
		Function<TeachClass, Map<String, Object>> row = tc -> {
			Course course = course(tc);
			return rows.computeIfAbsent(course == null ? 0 : course.getCourseId(), id -> {
				Map<String, Object> r = new HashMap<>();
				r.put("courseId", id);
				r.put("courseName", course == null ? null : course.getCourseName());
				r.put("totalFee", 0.0);
				r.put("courseIncome", 0.0);
				return r;
			});
		};
		for (Tuition t : tuitions(schoolId, from, to)) {
			Map<String, Object> r = row.apply(teachClass(t.getTeachClass().getClassId()));
			r.put("totalFee", DoubleMathUtil.add((double) r.get("totalFee"), t.getFee()));
		}
		for (Curriculum c : curriculums(c -> schoolId(c) == schoolId && c.isConsumed(), from, to)) {
			Map<String, Object> r = row.apply(teachClass(c));
			r.put("courseIncome", DoubleMathUtil.add((double) r.get("courseIncome"), c.getIncome()));
		}
		return rows.values().stream().map(r -> RestFactory.GSON.fromJson(RestFactory.GSON.toJsonTree(r), CourseTuition.class)).toList();
	}

	private double fee(int schoolId, LocalDate from, LocalDate to) {
		return tuitions(schoolId, from, to).stream().mapToDouble(Tuition::getFee).reduce(0, DoubleMathUtil::add);
	}

	private double income(Predicate<Curriculum> which, LocalDate from, LocalDate to) {
		return curriculums(which.and(Curriculum::isConsumed), from, to).stream().mapToDouble(Curriculum::getIncome).reduce(0, DoubleMathUtil::add);
	}

	private List<Tuition> tuitions(int schoolId, LocalDate from, LocalDate to) {
		return store.tuitions.stream().filter(t -> t.getFeeDate() != null && schoolId(t) == schoolId
				&& !date(t.getFeeDate()).isBefore(from) && !date(t.getFeeDate()).isAfter(to)).toList();
	}

	private List<Curriculum> curriculums(Predicate<Curriculum> which, LocalDate from, LocalDate to) {
		return store.curriculums.stream().filter(c -> c.getCurriculumDate() != null
				&& !date(c.getCurriculumDate()).isBefore(from) && !date(c.getCurriculumDate()).isAfter(to) && which.test(c))
				.sorted(Comparator.comparing(Curriculum::getCurriculumDate)).toList();
	}

	private java.util.stream.Stream<StudentCourse> lessons(Curriculum c) {
		return store.studentCourses.stream().filter(sc -> sc.getClassId() == c.getTeachClass().getClassId()
				&& sc.getStartTime() != null && sc.getStartTime().equals(c.getStartTime()));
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

	private TeachClass teachClass(int classId) {
		return store.teachClasses.stream().filter(tc -> tc.getClassId() == classId).findFirst().orElseGet(TeachClass::new);
	}

	private Course course(TeachClass tc) {
		return tc.getCourse() == null ? null
				: store.courses.stream().filter(c -> c.getCourseId() == tc.getCourse().getCourseId()).findFirst().orElse(null);
	}

	private static LocalDate date(Date date) {
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
