/*
 * Stand-in for the school's server: the calls of the curriculum (排课) screens: the lessons of the
 * classes, the course calendars and day lists, and the choices they offer (classes, rooms, teachers).
 */
package com.obrira.koala.standin;

import com.google.gson.JsonObject;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.view.CourseView;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

	public List<Teacher> getTeachersBySchoolId(int schoolId) {
		return store.teachers;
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

	public List<Classroom> getEnabledClassroomsBySchoolId(int schoolId) {
		return store.classrooms.stream().filter(c -> c.isEnabled() && c.getSchool().getSchoolId() == schoolId).toList();
	}

	public List<TeachClass> getTeachClassesBySchoolId(int schoolId) {
		return store.teachClasses.stream().filter(tc -> tc.getSchool().getSchoolId() == schoolId).toList();
	}

	/**
	 * The classes the teacher heads or has a lesson in.
	 */
	public List<TeachClass> getTeachClassesByTeacherId(int teacherId) {
		return store.teachClasses.stream().filter(tc -> tc.getTeacher() != null && tc.getTeacher().getTeacherId() == teacherId
				|| store.curriculums.stream().anyMatch(c -> c.getTeachClass().getClassId() == tc.getClassId()
						&& c.getTeacherId() == teacherId)).toList();
	}

	public List<ClassView> getClassViewsBySchoolId(int schoolId) {
		return getTeachClassesBySchoolId(schoolId).stream().map(this::classView).toList();
	}

	/**
	 * The lessons of the year, ordered by start.
	 */
	public List<CourseView> getYearCourseViewsByClassAndTeacher(int schoolId, int classId, int teacherId, int year) {
		return courseViews(schoolId, classId, teacherId, c -> year(c.getCurriculumDate()) == year);
	}

	/**
	 * The lessons of one day (curriculumDate "yyyy-MM-dd"), ordered by start.
	 */
	public List<CourseView> getDayCourseViewsByDate(int schoolId, int classId, int teacherId, String nowDate) {
		return courseViews(schoolId, classId, teacherId, c -> CalendarUtils.formatDate(c.getCurriculumDate()).equals(nowDate));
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
		return new ExecuteResult<>(ResultCode.SUCCESS, courseView(curriculum));
	}

	/**
	 * Changes a lesson's class, room, teachers, date and times; fails for a consumed lesson and as
	 * addCurriculum does.
	 */
	public ExecuteResult<CourseView> updateCurriculum(CourseView course, int userId) {
		Curriculum stored = curriculum(course.getCurcId());
		if (stored == null || stored.isConsumed()) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		Curriculum changed = RestFactory.GSON.fromJson(RestFactory.GSON.toJson(stored), Curriculum.class);
		if (!fill(changed, course)) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		store.curriculums.set(store.curriculums.indexOf(stored), changed);
		return new ExecuteResult<>(ResultCode.SUCCESS, courseView(changed));
	}

	/**
	 * Fails for a consumed lesson and for one whose students already have their lesson rows (学员课时表).
	 */
	@SuppressWarnings("rawtypes")
	public ExecuteResult removeCurriculumById(int curcId, int curUserId) {
		Curriculum stored = curriculum(curcId);
		if (stored == null || stored.isConsumed() || store.studentCourses.stream().anyMatch(sc -> sc.getClassId() == stored.getTeachClass().getClassId()
				&& sc.getStartTime() != null && sc.getStartTime().equals(stored.getStartTime()))) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		store.curriculums.remove(stored);
		return new ExecuteResult<>(ResultCode.SUCCESS, curcId);
	}

	@SuppressWarnings("rawtypes")
	public ExecuteResult updateCurriculumPrepareLesson(int curcId, String prepareLesson) {
		Curriculum stored = curriculum(curcId);
		if (stored == null) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		stored.setPrepareLesson(prepareLesson);
		return new ExecuteResult<>(ResultCode.SUCCESS, curcId);
	}

	/**
	 * Sets the lesson from the view as the client sends it (classId, roomId, teacherId,
	 * assistTeacherId, curriculumDate, startTime, endTime, ...); false when the times are not in
	 * order or clash with another lesson of the room or the teachers.
	 */
	private boolean fill(Curriculum curriculum, CourseView course) {
		JsonObject json = RestFactory.GSON.toJsonTree(course).getAsJsonObject();
		TeachClass teachClass = teachClass(json.get("classId").getAsInt());
		Classroom classroom = store.classrooms.stream().filter(c -> c.getRoomId() == json.get("roomId").getAsInt()).findFirst().orElse(null);
		Teacher teacher = teacher(json.get("teacherId").getAsInt());
		if (teachClass == null || classroom == null || teacher == null || course.getStartTime() == null
				|| course.getEndTime() == null || !course.getEndTime().after(course.getStartTime())) {
			return false;
		}
		Teacher assist = json.has("assistTeacherId") ? teacher(json.get("assistTeacherId").getAsInt()) : null;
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
				.filter(c -> classOf(c).getSchool().getSchoolId() == schoolId
						&& (classId == 0 || c.getTeachClass().getClassId() == classId)
						&& (teacherId == 0 || c.getTeacherId() == teacherId
								|| c.getAssistTeacher() != null && c.getAssistTeacher().getTeacherId() == teacherId)
						&& when.test(c))
				.sorted(Comparator.comparing(Curriculum::getStartTime)).map(this::courseView).toList();
	}

	private CourseView courseView(Curriculum c) {
		TeachClass teachClass = classOf(c);
		Course course = course(teachClass);
		Map<String, Object> view = new HashMap<>();
		view.put("curcId", c.getCurcId());
		view.put("schoolId", teachClass.getSchool().getSchoolId());
		view.put("classId", teachClass.getClassId());
		view.put("className", teachClass.getClassName());
		view.put("courseName", course == null ? null : course.getCourseName());
		view.put("courseMinute", course == null ? 0 : course.getCourseMinute());
		view.put("roomId", c.getRoomId());
		view.put("roomName", c.getRoomName());
		view.put("teacherId", c.getTeacherId());
		view.put("teacherUserId", c.getTeacherUserId());
		view.put("teacherName", c.getTeacherName());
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
		return RestFactory.GSON.fromJson(RestFactory.GSON.toJsonTree(view), CourseView.class);
	}

	private ClassView classView(TeachClass tc) {
		Course course = course(tc);
		Teacher teacher = tc.getTeacher() == null ? null : teacher(tc.getTeacher().getTeacherId());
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
		return RestFactory.GSON.fromJson(RestFactory.GSON.toJsonTree(view), ClassView.class);
	}

	private Curriculum curriculum(int curcId) {
		return store.curriculums.stream().filter(c -> c.getCurcId() == curcId).findFirst().orElse(null);
	}

	/** The stored class of the lesson (a seeded lesson names only its class id). */
	private TeachClass classOf(Curriculum c) {
		return teachClass(c.getTeachClass().getClassId());
	}

	private TeachClass teachClass(int classId) {
		return store.teachClasses.stream().filter(tc -> tc.getClassId() == classId).findFirst().orElse(null);
	}

	private Teacher teacher(int teacherId) {
		return store.teachers.stream().filter(t -> t.getTeacherId() == teacherId).findFirst().orElse(null);
	}

	private Course course(TeachClass tc) {
		return tc.getCourse() == null ? null
				: store.courses.stream().filter(c -> c.getCourseId() == tc.getCourse().getCourseId()).findFirst().orElse(null);
	}

	private static int year(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR);
	}
}
