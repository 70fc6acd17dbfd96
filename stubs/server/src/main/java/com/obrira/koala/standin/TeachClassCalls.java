/*
 * Stand-in for the school's server: the calls of the teaching-class screens (classes, hour prices,
 * applications, attendance, comments, teaching).
 */
package com.obrira.koala.standin;

import com.google.gson.JsonObject;
import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.koala.entity.ApplyAgainClass;
import com.obrira.koala.entity.AttendenceNote;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.MonthCurriculum;
import com.obrira.koala.entity.NianJis;
import com.obrira.koala.entity.TbAppRelation;
import com.obrira.koala.entity.TbApplication;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.User;
import com.obrira.koala.entity.XueKes;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.rest.query.KoclaOrderQuery;
import com.obrira.koala.rest.query.TeachingQuery;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.view.CourseView;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.CurriculumVo;
import com.obrira.koala.vo.TeacheClassVo;
import com.obrira.koala.vo.TeacherTeaching;
import com.obrira.koala.vo.UserVo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Methods mirror HttpService (same name, parameter types and return type). ClassView and CourseView
 * have no setters for most of their fields, so they are built from a map of their JSON names.
 */
class TeachClassCalls {

	private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

	private final Store store;

	TeachClassCalls(Store store) {
		this.store = store;
	}

	/**
	 * The class master (班主任) chosen when the class was saved, or null.
	 */
	public UserVo getMasterByClassId(int classId) {
		Integer userId = store.classMasters.get(classId);
		User user = userId == null ? null : store.user(userId);
		return user == null ? null : new UserVo(user.getUserId(), user.getRealName());
	}

	/** Courses with their grades and section (gradeNames, sectionName). */
	public List<Course> getCourseGradeGroupByCourse() {
		return store.courses;
	}

	/** Courses with their subjects (subjectNames). */
	public List<Course> getCourseSubjectGroupByCourse() {
		return store.courses;
	}

	/** The grades that the course's gradeNames ("初一,初二") name. */
	public List<NianJis> getAllNianJis(int courseId) {
		List<String> names = Arrays.asList(store.course(courseId).getGradeNames().split(","));
		return store.studyGrades.stream().filter(g -> names.contains(g.getGradeName()))
				.map(g -> Store.copy(g, NianJis.class)).toList();
	}

	/** The subjects that the course's subjectNames ("语文,数学") name. */
	public List<XueKes> getAllXueKes(int courseId) {
		List<String> names = Arrays.asList(store.course(courseId).getSubjectNames().split(","));
		return store.subjects.stream().filter(s -> names.contains(s.getSubjectName()))
				.map(s -> Store.copy(s, XueKes.class)).toList();
	}

	public List<TeachClass> getTeachClassNameExist(String className, int schoolId) {
		return store.teachClasses.stream()
				.filter(tc -> tc.getSchool().getSchoolId() == schoolId && tc.getClassName().equals(className)).toList();
	}

	/**
	 * Stores the new class with its master (-1: none); fails when the school has a class of that
	 * name.
	 */
	public ExecuteResult<ClassView> addTeachClass(TeachClass teachClass, int schoolId, int masterId) {
		if (!getTeachClassNameExist(teachClass.getClassName(), schoolId).isEmpty()) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		teachClass.setClassId(store.nextId());
		teachClass.setCreateTime(new Date());
		store.teachClasses.add(teachClass);
		setMaster(teachClass.getClassId(), masterId);
		return new ExecuteResult<>(ResultCode.SUCCESS, classView(teachClass));
	}

	/**
	 * Takes what the class form edits (name, type, state, grade, subject, remark, vouchers) and
	 * the new master (-1: none); course, deduct method and comment sender stay as stored.
	 */
	public ExecuteResult<ClassView> updateTeachClass2(TeachClass teachClass, int oldMasterId, int newMasterId) {
		TeachClass stored = store.teachClass(teachClass.getClassId());
		if (stored == null || getTeachClassNameExist(teachClass.getClassName(), stored.getSchool().getSchoolId()).stream()
				.anyMatch(tc -> tc != stored)) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		stored.setClassName(teachClass.getClassName());
		stored.setClassType(teachClass.getClassType());
		stored.setClassState(teachClass.getClassState());
		stored.setNianJisId(teachClass.getNianJisId());
		stored.setNianJisName(teachClass.getNianJisName());
		stored.setXueKesId(teachClass.getXueKesId());
		stored.setXueKesName(teachClass.getXueKesName());
		stored.setRemark(teachClass.getRemark());
		stored.setUsedVoucher(teachClass.getUsedVoucher());
		stored.setSetCondition(teachClass.getSetCondition());
		stored.setMaxLimit(teachClass.getMaxLimit());
		stored.setStartTime(teachClass.getStartTime());
		stored.setEndTime(teachClass.getEndTime());
		setMaster(stored.getClassId(), newMasterId);
		return new ExecuteResult<>(ResultCode.SUCCESS, classView(stored));
	}

	/**
	 * Fails when the class has lessons (monthly ones too) or students who joined it; result: the
	 * removed class id.
	 */
	public ExecuteResult<Integer> removeTeachClassById(int classId) {
		if (store.curriculums.stream().anyMatch(c -> c.getTeachClass() != null && c.getTeachClass().getClassId() == classId)
				|| store.monthCurriculums.stream().anyMatch(m -> m.getTeachClass().getClassId() == classId)
				|| store.studentClasses.stream().anyMatch(sc -> sc.getClassId() == classId)
				|| !store.teachClasses.removeIf(tc -> tc.getClassId() == classId)) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		store.classMasters.remove(classId);
		return new ExecuteResult<>(ResultCode.SUCCESS, classId);
	}

	public PageResult<ClassView> pagedClassView(PageRequest request) {
		return Paging.page(request, store.teachClasses.stream().map(this::classView).toList());
	}

	/**
	 * Removes the listed lessons of a class, and the students' places in them (same class and
	 * start time), when none of them is consumed.
	 */
	public ExecuteResult removeCurriculums(List<CourseView> list, int curUserId) {
		List<Integer> ids = list.stream().map(CourseView::getCurcId).toList();
		List<Curriculum> lessons = store.curriculums.stream().filter(c -> ids.contains(c.getCurcId())).toList();
		if (lessons.stream().anyMatch(Curriculum::isConsumed)) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		for (Curriculum c : lessons) {
			store.curriculums.remove(c);
			store.studentCourses.removeAll(store.lessonRows(c).toList());
		}
		return new ExecuteResult<>(ResultCode.SUCCESS, lessons.size());
	}

	/**
	 * The school's card check-ins (schoolId is text in AttendenceNote), by the page's filter.
	 */
	public PageResult<AttendenceNote> pageAttendenceNote(PageRequest request, int schoolId) {
		return Paging.page(request, store.attendenceNotes.stream()
				.filter(n -> String.valueOf(schoolId).equals(n.getSchoolId())).toList());
	}

	/**
	 * One row per lesson of the school from startDate through endDate (whole days), of the
	 * classes and teachers whose names contain the texts and of the teach method: one session
	 * (上课次数), the students booked (应到), those who attended (实到, attendence 1) and the fees
	 * of their lessons.
	 */
	public PageResult<TeacherTeaching> pagedTeachingCourse(TeachingQuery request) {
		JsonObject query = RestFactory.GSON.toJsonTree(request).getAsJsonObject();
		return Paging.page(query.get("page").getAsInt(), query.get("pageSize").getAsInt(), teachings(query));
	}

	/**
	 * Over all rows of the query: students booked, students attended and the share absent (%).
	 */
	public List<Double> getAllAttendanceInfoList(TeachingQuery<TeacherTeaching> request) {
		List<TeacherTeaching> rows = teachings(RestFactory.GSON.toJsonTree(request).getAsJsonObject());
		double should = rows.stream().mapToInt(TeacherTeaching::getNumberAttendence).sum();
		double actual = rows.stream().mapToInt(TeacherTeaching::getActualAttendence).sum();
		return List.of(should, actual, should == 0 ? 0 : Math.round((should - actual) / should * 10000) / 100.0);
	}

	/**
	 * Make-up lessons of the school's classes starting (bugHour) from startDate through endDate,
	 * of the classes and teachers whose names contain the texts.
	 */
	public PageResult<ApplyAgainClass> pagedApplyAgainClass(TeachingQuery request) {
		JsonObject query = RestFactory.GSON.toJsonTree(request).getAsJsonObject();
		int schoolId = query.get("schoolId").getAsInt();
		List<ApplyAgainClass> rows = store.applyAgainClasses.stream().filter(a -> {
			TeachClass tc = store.teachClass(Integer.parseInt(a.getClassId()));
			String day = DAY.format(a.getBugHour());
			return tc != null && tc.getSchool().getSchoolId() == schoolId
					&& contains(a.getClassName(), query, "className") && contains(a.getTeacherName(), query, "teacherName")
					&& (!query.has("startDate") || day.compareTo(query.get("startDate").getAsString()) >= 0)
					&& (!query.has("endDate") || day.compareTo(query.get("endDate").getAsString()) <= 0);
		}).toList();
		return Paging.page(query.get("page").getAsInt(), query.get("pageSize").getAsInt(), rows);
	}

	/**
	 * Applications made (appTime) from startDate up to endDate (exclusive), by the page's filter,
	 * with their class.
	 */
	public PageResult<TbApplication> pagedTbApplication(KoclaOrderQuery koclaOrderQuery) {
		JsonObject query = RestFactory.GSON.toJsonTree(koclaOrderQuery).getAsJsonObject();
		String from = query.has("startDate") ? query.get("startDate").getAsString() : null;
		String to = query.has("endDate") ? query.get("endDate").getAsString() : null;
		store.tbApplications.forEach(app -> app.setTeachClass(store.teachClass(app.getTeachClass().getClassId())));
		List<TbApplication> rows = store.tbApplications.stream().filter(app -> (from == null || DAY.format(app.getAppTime()).compareTo(from) >= 0)
				&& (to == null || DAY.format(app.getAppTime()).compareTo(to) < 0)).toList();
		return Paging.page(koclaOrderQuery, rows);
	}

	public TbApplication getTbApplicationById(int appId) {
		TbApplication app = tbApplication(appId);
		if (app != null) {
			app.setTeachClass(store.teachClass(app.getTeachClass().getClassId()));
		}
		return app;
	}

	/**
	 * The lessons that the application holds.
	 */
	public List<CurriculumVo> getCurriculumVoByTbApplicationId(int appId) {
		List<CurriculumVo> vos = new ArrayList<>();
		for (TbAppRelation relation : tbApplication(appId).getApprs()) {
			Curriculum c = store.curriculum(relation.getCurriculum().getCurcId());
			if (c != null) {
				CurriculumVo vo = store.curriculumVo(c);
				vo.setTeachClass(store.teachClass(c.getTeachClass().getClassId()));
				vo.setRowNum(vos.size() + 1);
				vos.add(vo);
			}
		}
		return vos;
	}

	public CourseView getCourseViewsByCurcId(int curcId) {
		Curriculum c = store.curriculum(curcId);
		return c == null ? null : store.courseView(c);
	}

	/**
	 * Takes the listed lessons out of the application and removes them.
	 */
	public boolean removeCurriculumAndTbAppRelationByAppId(int appId, List<CurriculumVo> curcList) {
		List<Integer> ids = curcList.stream().map(vo -> Integer.parseInt(vo.getId())).toList();
		tbApplication(appId).getApprs().removeIf(r -> ids.contains(r.getCurriculum().getCurcId()));
		return store.curriculums.removeIf(c -> ids.contains(c.getCurcId()));
	}

	/**
	 * Resubmits the application: its reason, audit state and who changed it when.
	 */
	public TbApplication saveTbApplication(TbApplication tbApplication) {
		TbApplication stored = tbApplication(tbApplication.getAppId());
		if (stored == null) {
			return null;
		}
		stored.setAppReason(tbApplication.getAppReason());
		stored.setAuditState(tbApplication.getAuditState());
		stored.setLastUpdateTime(tbApplication.getLastUpdateTime());
		stored.setLastUpdater(tbApplication.getLastUpdater());
		return stored;
	}

	/**
	 * One row per class of the school (TeacheClassVo holds only the school), paged by the pager's
	 * 0-based pageOffset.
	 */
	public MybatisPage<TeacheClassVo> pageTeachClass(TeacheClassVo teacheClassVo) {
		JsonObject query = RestFactory.GSON.toJsonTree(teacheClassVo).getAsJsonObject();
		int schoolId = query.get("schoolId").getAsInt();
		List<TeacheClassVo> rows = store.teachClasses.stream().filter(tc -> tc.getSchool().getSchoolId() == schoolId).map(tc -> {
			TeacheClassVo row = new TeacheClassVo();
			row.setSchoolId(schoolId);
			return row;
		}).toList();
		return Paging.mybatisPage(RestFactory.GSON.fromJson(query.get("pager"), Map.class), rows);
	}

	/**
	 * The month-course lessons of the class in the month (0-based), by start time; studentId is
	 * not used for a class.
	 */
	public List<MonthCurriculum> getMCourseViewsByClassId(int classId, int year, int month, int studentId) {
		String prefix = String.format("%04d-%02d", year, month + 1);
		return store.monthCurriculums.stream()
				.filter(m -> m.getTeachClass().getClassId() == classId && DAY.format(m.getStartTime()).startsWith(prefix))
				.sorted((a, b) -> a.getStartTime().compareTo(b.getStartTime())).toList();
	}

	public ExecuteResult<MonthCurriculum> getMonthCurriculumBymccId(String mccId) {
		MonthCurriculum lesson = store.monthCurriculums.stream().filter(m -> m.getMccId().equals(mccId)).findFirst().orElse(null);
		return lesson == null ? new ExecuteResult<>(ResultCode.FAIL) : new ExecuteResult<>(ResultCode.SUCCESS, lesson);
	}

	public ExecuteResult removeMonthCurriculumById(String mccId, int curUserId) {
		return removeMonthCurriculums(Arrays.asList(getMonthCurriculumBymccId(mccId).getResult()), curUserId);
	}

	/**
	 * Removes the month-course lessons and the students' lessons of them (those with their mccId),
	 * as the 删除 dialogs confirm, unless one is consumed.
	 */
	public ExecuteResult removeMonthCurriculums(List<MonthCurriculum> list, int curUserId) {
		List<String> ids = list.stream().filter(m -> m != null).map(MonthCurriculum::getMccId).toList();
		if (ids.size() < list.size() || store.monthCurriculums.stream().anyMatch(m -> ids.contains(m.getMccId()) && m.isConsumed())) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		store.studentCourses.removeIf(sc -> ids.contains(sc.getMccId()));
		store.monthCurriculums.removeIf(m -> ids.contains(m.getMccId()));
		return new ExecuteResult<>(ResultCode.SUCCESS, ids.size());
	}

	private List<TeacherTeaching> teachings(JsonObject query) {
		int schoolId = query.get("schoolId").getAsInt();
		String method = query.has("teachMethod") ? query.get("teachMethod").getAsString() : null;
		List<TeacherTeaching> rows = new ArrayList<>();
		for (Curriculum c : store.curriculums) {
			TeachClass tc = store.teachClass(c.getTeachClass().getClassId());
			String day = DAY.format(c.getStartTime());
			if (tc == null || tc.getSchool().getSchoolId() != schoolId || !contains(tc.getClassName(), query, "className")
					|| !contains(c.getTeacherName(), query, "teacherName")
					|| day.compareTo(query.get("startDate").getAsString()) < 0 || day.compareTo(query.get("endDate").getAsString()) > 0) {
				continue;
			}
			Course course = store.course(tc);
			if (method != null && !course.getTeachMethod().name().equals(method)) {
				continue;
			}
			List<StudentCourse> booked = store.lessonRows(c).toList();
			Curriculum lesson = Store.copy(c, Curriculum.class);
			lesson.setTeachClass(tc);
			TeacherTeaching row = new TeacherTeaching();
			row.setCourse(course);
			row.setCurriculum(lesson);
			row.setTeacher(store.teacher(c.getTeacherId()));
			row.setNumberAttendence(booked.size());
			row.setActualAttendence((int) booked.stream().filter(sc -> sc.getAttendence() == 1).count());
			row.setCourseIncome(booked.stream().mapToDouble(sc -> sc.getReceiptsFee() == null ? 0 : sc.getReceiptsFee()).sum());
			row.setCourseTime(1);
			rows.add(row);
		}
		rows.sort((a, b) -> b.getCurriculum().getStartTime().compareTo(a.getCurriculum().getStartTime()));
		return rows;
	}

	/** True when the query has no such text or the value contains it. */
	private static boolean contains(String value, JsonObject query, String key) {
		return !query.has(key) || value != null && value.contains(query.get(key).getAsString());
	}

	private TbApplication tbApplication(int appId) {
		return store.tbApplications.stream().filter(a -> a.getAppId() == appId).findFirst().orElse(null);
	}

	private void setMaster(int classId, int userId) {
		if (userId > 0) {
			store.classMasters.put(classId, userId);
		} else {
			store.classMasters.remove(classId);
		}
	}

	/**
	 * The class as the class lists show it: its course, master, counts of lessons (hour and month
	 * course lessons) scheduled and consumed (课次) and of students still attending.
	 */
	ClassView classView(TeachClass tc) {
		Course course = store.course(tc);
		Integer masterId = store.classMasters.get(tc.getClassId());
		User master = masterId == null ? null : store.user(masterId);
		List<Curriculum> lessons = store.curriculums.stream()
				.filter(c -> c.getTeachClass() != null && c.getTeachClass().getClassId() == tc.getClassId()).toList();
		Map<String, Object> view = new HashMap<>();
		view.put("classId", tc.getClassId());
		view.put("className", tc.getClassName());
		view.put("classState", tc.getClassState());
		view.put("classType", tc.getClassType());
		view.put("teachMethod", course.getTeachMethod());
		view.put("schoolId", tc.getSchool().getSchoolId());
		view.put("masterId", masterId == null ? 0 : masterId);
		view.put("teacherName", master == null ? null : master.getRealName());
		view.put("courseId", course.getCourseId());
		view.put("courseName", course.getCourseName());
		view.put("courseType", course.getCourseType());
		view.put("courseMinute", course.getCourseMinute());
		view.put("nianJisId", tc.getNianJisId());
		view.put("xueKesId", tc.getXueKesId());
		view.put("gradeName", tc.getNianJisName());
		view.put("sectionName", course.getSectionName());
		view.put("subjectName", tc.getXueKesName());
		List<MonthCurriculum> monthLessons = store.monthCurriculums.stream()
				.filter(m -> m.getTeachClass().getClassId() == tc.getClassId()).toList();
		view.put("curriculumHour", lessons.size() + monthLessons.size());
		view.put("consumeHour", lessons.stream().filter(Curriculum::isConsumed).count()
				+ monthLessons.stream().filter(MonthCurriculum::isConsumed).count());
		view.put("studentJoinAmount", store.studentClasses.stream()
				.filter(sc -> sc.getClassId() == tc.getClassId() && sc.getEnabled() == 1).count());
		view.put("deductMethod", tc.getDeductMethod());
		view.put("commentSenderType", tc.getCommentSenderType());
		view.put("unitPrice", course.getUnitPrice());
		view.put("lowerCharge", course.getLowerCharge());
		view.put("countNum", course.getCountNum());
		view.put("minimumWage", tc.getMinimumWage());
		view.put("usedVoucher", tc.getUsedVoucher());
		view.put("setCondition", tc.getSetCondition());
		view.put("maxLimit", tc.getMaxLimit());
		view.put("startTime", tc.getStartTime());
		view.put("endTime", tc.getEndTime());
		view.put("remark", tc.getRemark());
		return Store.copy(view, ClassView.class);
	}
}
