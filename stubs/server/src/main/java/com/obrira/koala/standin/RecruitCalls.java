/*
 * Stand-in for the school's server: the calls of the recruitment screens (student archives and
 * their accounts, follow-ups, competition results, the Kocla degree orders, the Yjj and Wd orders).
 */
package com.obrira.koala.standin;

import com.google.gson.JsonObject;
import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.koala.DataFileDir;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.DegreeInfo;
import com.obrira.koala.entity.FollowInfo;
import com.obrira.koala.entity.KoclaOrderInfo;
import com.obrira.koala.entity.OrderFromYjj;
import com.obrira.koala.entity.OrderInfoWd;
import com.obrira.koala.entity.OrderOfHuiYuanFromYjj;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentResult;
import com.obrira.koala.entity.StudentWallet;
import com.obrira.koala.entity.StudyGrade;
import com.obrira.koala.entity.User;
import com.obrira.koala.entity.UserSchoolRole;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.query.KoclaOrderQuery;
import com.obrira.koala.vo.CurriculumVo;
import com.obrira.koala.vo.StudentFollow;
import com.obrira.koala.vo.UserVo;

import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import retrofit.mime.TypedFile;

/**
 * Methods mirror HttpService (same name, parameter types and return type).
 */
class RecruitCalls {

	private final Store store;

	RecruitCalls(Store store) {
		this.store = store;
	}

	public List<StudyGrade> getAllStudyGradesByEnabled() {
		return store.studyGrades;
	}

	/**
	 * The users who hold a role at the school, one each.
	 */
	public List<UserVo> findAllBySchoolId(int schoolId) {
		List<UserVo> users = new ArrayList<>();
		for (User user : store.users) {
			if (user.getUserSchoolRoles().stream().anyMatch(r -> r.getSchool().getSchoolId() == schoolId)) {
				users.add(userVo(user, null));
			}
		}
		return users;
	}

	/**
	 * The users who hold a role at the school, one per role, with the role's name.
	 */
	public List<UserVo> findAllBySchoolId2(int schoolId) {
		List<UserVo> users = new ArrayList<>();
		for (User user : store.users) {
			for (UserSchoolRole role : user.getUserSchoolRoles()) {
				if (role.getSchool().getSchoolId() == schoolId) {
					users.add(userVo(user, role));
				}
			}
		}
		return users;
	}

	private static UserVo userVo(User user, UserSchoolRole role) {
		UserVo vo = new UserVo(user.getUserId(), user.getRealName());
		if (role != null) {
			vo.setRoleId(String.valueOf(role.getRole().getId()));
			vo.setRoleName(role.getRole().getRoleName());
		}
		return vo;
	}

	// ---- student archives (学员档案)

	/**
	 * Students of every school with this name and guardian phone.
	 */
	public List<Student> isExistStudent(String studentName, String guardContact1) {
		return store.students.stream().filter(s -> Objects.equals(s.getStudentName(), studentName)
				&& Objects.equals(s.getGuardContact1(), guardContact1)).toList();
	}

	/**
	 * True when the school has no student of this name and guardian phone yet (the archive may
	 * be added), false when it has one.
	 */
	public Boolean isExistStudentSchool(String studentName, String guardContact1, int schoolId) {
		return isExistStudent(studentName, guardContact1).stream().noneMatch(s -> s.getSchool().getSchoolId() == schoolId);
	}

	/**
	 * Every stored student: the import checks "name&phone" against them.
	 */
	public List<Student> findStudentByStudentNameAndPhone() {
		return store.students;
	}

	/**
	 * "name&guardian phone" of each student of the school.
	 */
	public List<String> getStudentNameAndGuardContact1BySchooId(int schoolId) {
		return store.students.stream().filter(s -> s.getSchool().getSchoolId() == schoolId)
				.map(s -> s.getStudentName() + "&" + s.getGuardContact1()).toList();
	}

	/**
	 * A new archive: an id, a code S{id}, the creation date and an empty wallet.
	 */
	public ExecuteResult<Student> addStudent(Student student) {
		student.setStudentId(store.nextId());
		student.setStudentCode("S" + student.getStudentId());
		student.setCreateDate(new Date());
		student.setStudentWallet(new StudentWallet());
		store.students.add(student);
		return new ExecuteResult<>(ResultCode.SUCCESS, student);
	}

	/**
	 * The imported archives, each added as addStudent does.
	 */
	public ExecuteResult<List<Student>> addStudentList(List<Student> list) {
		list.forEach(this::addStudent);
		return new ExecuteResult<>(ResultCode.SUCCESS, list);
	}

	/**
	 * Kept as data/student/{studentId}/face.jpg.
	 */
	public ExecuteResult changeStudentFace(int studentId, TypedFile file) throws IOException {
		store.files.put(DataFileDir.getStudentFaceDir(studentId) + "face.jpg", Files.readAllBytes(file.file().toPath()));
		return new ExecuteResult<>(ResultCode.SUCCESS);
	}

	/**
	 * Takes the fields that the archive form edits and the accounts registered for the student
	 * (the form sends a new Student of those fields only, so the rest stays as stored; its Kocla
	 * account comes from a label that the form never fills, so an empty one keeps the stored one);
	 * delCourseIdErp (the intention course taken off) needs nothing more here, as the course is
	 * replaced.
	 */
	public ExecuteResult<Student> updateStudent(Student student, String courseId) {
		Student stored = store.student(student.getStudentId());
		if (stored == null) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		stored.setStudentName(student.getStudentName());
		stored.setBirthday(student.getBirthday());
		stored.setAddress(student.getAddress());
		stored.setContact(student.getContact());
		stored.setOriginPlace(student.getOriginPlace());
		stored.setCardCode(student.getCardCode());
		stored.setAttendSchool(student.getAttendSchool());
		stored.setGrade(student.getGrade());
		stored.setSex(student.isSex());
		stored.setRemark(student.getRemark());
		stored.setGuard1(student.getGuard1());
		stored.setGuardContact1(student.getGuardContact1());
		stored.setGuardAddress1(student.getGuardAddress1());
		if (student.getKoclaAccount() != null && !student.getKoclaAccount().isEmpty()) {
			stored.setKoclaAccount(student.getKoclaAccount());
		}
		stored.setCourse(student.getCourse());
		stored.setSource(student.getSource());
		stored.setFamilyAccount(student.getFamilyAccount());
		stored.setFamilyUserId(student.getFamilyUserId());
		stored.setFamilyRegister(student.getFamilyRegister());
		stored.setUpdateDate(new Date());
		return new ExecuteResult<>(ResultCode.SUCCESS, stored);
	}

	/**
	 * Takes the Kocla account and the parent's (family) account registered for the student.
	 */
	public ExecuteResult<Student> updateStudentType(Student student) {
		Student stored = store.student(student.getStudentId());
		if (stored == null) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		stored.setKoclaAccount(student.getKoclaAccount());
		stored.setFamilyAccount(student.getFamilyAccount());
		stored.setFamilyUserId(student.getFamilyUserId());
		stored.setFamilyRegister(student.getFamilyRegister());
		return new ExecuteResult<>(ResultCode.SUCCESS, stored);
	}

	/**
	 * Assigns the follower (跟进人); the count of students changed.
	 */
	public int updateStudentByUser(int studentId, int userId, int createorId, int lastOperatorId) {
		Student student = store.student(studentId);
		User user = store.user(userId);
		if (student == null || user == null) {
			return 0;
		}
		student.setUser(user);
		student.setIsAssign(true);
		student.setAssignName(user.getRealName());
		student.setLastOperator(lastOperatorId);
		return 1;
	}

	/**
	 * Creating the student record (建学籍) makes the archive a reported student (isReport).
	 */
	public ExecuteResult<Student> createStudentArchives(Student student) {
		Student stored = store.student(student.getStudentId());
		if (stored == null) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		stored.setIsReport(true);
		stored.setUpdateDate(new Date());
		return new ExecuteResult<>(ResultCode.SUCCESS, stored);
	}

	/**
	 * The count of other archives of the school for the same student (name and guardian phone)
	 * that already have a student record.
	 */
	public int checkStudentAlreadlyCreate(Integer studentId, Integer schoolId) {
		Student student = studentId == null ? null : store.student(studentId);
		return (int) store.students.stream().filter(s -> s != student && s.getIsReport()
				&& s.getSchool().getSchoolId() == schoolId
				&& Objects.equals(s.getStudentName(), student.getStudentName())
				&& Objects.equals(s.getGuardContact1(), student.getGuardContact1())).count();
	}

	/**
	 * Marks the archive as having its student record; the count changed.
	 */
	public int updateStudentState(int studentId, int schoolId) {
		Student student = store.student(studentId);
		if (student == null || student.getSchool().getSchoolId() != schoolId) {
			return 0;
		}
		student.setIsReport(true);
		return 1;
	}

	// ---- follow-ups (跟进)

	/**
	 * Stores the follow-up and takes its intention level onto the student.
	 */
	public Boolean addFollowInfo(FollowInfo followInfoVo, int studentId) {
		Student student = store.student(studentId);
		if (student == null) {
			return false;
		}
		store.followInfos.computeIfAbsent(studentId, id -> new ArrayList<>()).add(followInfoVo);
		if (followInfoVo.getIntentionLevel() != null) {
			student.setIntentionLevel(followInfoVo.getIntentionLevel());
		}
		return true;
	}

	/**
	 * The student's follow-ups, latest first.
	 */
	public List<FollowInfo> findFollowInfoByStudentId(int studentId) {
		return store.followInfos.getOrDefault(studentId, List.of()).stream()
				.sorted(Comparator.comparing(FollowInfo::getFollowDate).reversed()).toList();
	}

	/**
	 * The school's students that have no student record yet, each with its latest follow-up.
	 * Filters (all optional): userId (the follower), studentName (part of), intentionLevel,
	 * followMode, followResult (of the latest follow-up), source, studentClass (grade id) and
	 * isFollow ("isNull": not followed yet, "isNotNull": followed).
	 */
	public MybatisPage<StudentFollow> queryStudentFollowList(Map<String, Object> params) {
		int schoolId = number(params.get("schoolId"));
		List<StudentFollow> rows = new ArrayList<>();
		for (Student student : store.students) {
			if (student.getSchool().getSchoolId() != schoolId || student.getIsReport()) {
				continue;
			}
			List<FollowInfo> follows = findFollowInfoByStudentId(student.getStudentId());
			FollowInfo last = follows.isEmpty() ? null : follows.get(0);
			StudentFollow row = new StudentFollow();
			row.setStudentId(student.getStudentId());
			row.setStudentName(student.getStudentName());
			row.setGuard(student.getGuard1());
			row.setGuardContact(student.getGuardContact1());
			row.setKoclaAccount(student.getKoclaAccount());
			row.setSource(student.getSource());
			row.setCourseName(student.getCourse() == null ? null : student.getCourse().getCourseName());
			row.setRelaName(student.getClassName());
			row.setStudentClass(student.getGrade() == null ? null : Integer.valueOf(student.getGrade()));
			row.setIntentionLevel(student.getIntentionLevel());
			row.setIsFollow(last != null);
			if (last != null) {
				row.setFollowMode(last.getFollowMode());
				row.setFollowResult(last.getFollowResult());
				row.setFollowDate(last.getFollowDate());
				row.setRemark(last.getRemark());
			}
			if (matches(params, "userId", student.getUser() == null ? null : student.getUser().getUserId())
					&& (isBlank(params.get("studentName")) || student.getStudentName().contains(params.get("studentName").toString()))
					&& matches(params, "intentionLevel", row.getIntentionLevel())
					&& matches(params, "followMode", row.getFollowMode())
					&& matches(params, "followResult", row.getFollowResult())
					&& matches(params, "source", row.getSource())
					&& matches(params, "studentClass", row.getStudentClass())
					&& (!"isNull".equals(params.get("isFollow")) || last == null)
					&& (!"isNotNull".equals(params.get("isFollow")) || last != null)) {
				rows.add(row);
			}
		}
		return Paging.mybatisPage((Map<?, ?>) params.get("pager"), rows);
	}

	// ---- competition results (赛事成绩)

	public List<StudentResult> getStudentResultInfoByStudentId(int studentId) {
		return store.studentResults.stream().filter(r -> r.getStudent().getStudentId() == studentId).toList();
	}

	public ExecuteResult<StudentResult> addStudentResult(StudentResult studentResult) {
		studentResult.setResultId(store.nextId());
		store.studentResults.add(studentResult);
		return new ExecuteResult<>(ResultCode.SUCCESS, studentResult);
	}

	// ---- Kocla degree orders (学位订单): 0 new, 1 validated, 2 archived, 3 student record made, 4 class taken

	public PageResult<KoclaOrderInfo> pagedKoclaOrderInfos(PageRequest request) {
		return Paging.page(request, inDateRange(request, store.koclaOrderInfos, KoclaOrderInfo::getCreateTime));
	}

	/**
	 * Succeeds, and marks the order validated (1), when the code matches the order's.
	 */
	public ExecuteResult<KoclaOrderInfo> validateOrder(KoclaOrderInfo koclaOrderInfo) {
		KoclaOrderInfo stored = order(koclaOrderInfo.getOrderId());
		if (stored == null || !Objects.equals(stored.getValidateCode(), koclaOrderInfo.getValidateCode())) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		stored.setStatusId(1);
		return new ExecuteResult<>(ResultCode.SUCCESS, stored);
	}

	public ExecuteResult<KoclaOrderInfo> updateOrderStatus(int orderId, int statusId) {
		KoclaOrderInfo stored = order(orderId);
		if (stored == null) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		stored.setStatusId(statusId);
		return new ExecuteResult<>(ResultCode.SUCCESS, stored);
	}

	/**
	 * The archive made for the order becomes the degree's student; the order is archived (2).
	 */
	public ExecuteResult<KoclaOrderInfo> updateDegreeInfoByOrderInfo(int orderId, int studentId) {
		KoclaOrderInfo stored = order(orderId);
		Student student = store.student(studentId);
		if (stored == null || student == null) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		stored.getDegreeInfo().setStudent(student);
		stored.setStatusId(2);
		return new ExecuteResult<>(ResultCode.SUCCESS, stored);
	}

	/**
	 * The degrees of the student's orders.
	 */
	public List<DegreeInfo> getDegreeInfoByStudentId(int studentId) {
		return store.koclaOrderInfos.stream().map(KoclaOrderInfo::getDegreeInfo)
				.filter(d -> d.getStudent() != null && d.getStudent().getStudentId() == studentId).toList();
	}

	// ---- Yjj and Wd orders

	public PageResult<OrderFromYjj> pagedOrderFromYjj(KoclaOrderQuery koclaOrderQuery) {
		return Paging.page(koclaOrderQuery, inDateRange(koclaOrderQuery, store.ordersFromYjj, OrderFromYjj::getCreateTime));
	}

	public PageResult<OrderOfHuiYuanFromYjj> pagedOrderOfHuiYuanFromYjj(KoclaOrderQuery koclaOrderQuery) {
		return Paging.page(koclaOrderQuery, inDateRange(koclaOrderQuery, store.ordersOfHuiYuanFromYjj, OrderOfHuiYuanFromYjj::getCreateTime));
	}

	/**
	 * Filters: startDate and endDate (the days of createTime, both included), orderCodeTextField
	 * (part of the order number).
	 */
	public MybatisPage<OrderOfHuiYuanFromYjj> pagedOrderOfHuiYuanFromYjj1(Map<String, Object> paramMap) {
		String start = (String) paramMap.get("startDate");
		String end = (String) paramMap.get("endDate");
		List<OrderOfHuiYuanFromYjj> rows = store.ordersOfHuiYuanFromYjj.stream().filter(o -> {
			String created = format(o.getCreateTime()).substring(0, 10);
			return (start == null || created.compareTo(start) >= 0) && (end == null || created.compareTo(end) <= 0)
					&& (isBlank(paramMap.get("orderCodeTextField")) || o.getOrderNo().contains(paramMap.get("orderCodeTextField").toString()));
		}).toList();
		return Paging.mybatisPage((Map<?, ?>) paramMap.get("pager"), rows);
	}

	/**
	 * Filters: schoolUuid; orderWdCode, studentName, courseName, agentName (part of); startDate
	 * (included) and endDate (excluded) of createTime.
	 */
	public MybatisPage<OrderInfoWd> queryOrderInfoWdList(Map<String, Object> map) {
		List<OrderInfoWd> rows = store.orderInfoWds.stream().filter(o -> Objects.equals(o.getSchoolUuid(), map.get("schoolUuid"))
				&& contains(map, "orderWdCode", o.getOrderWdCode()) && contains(map, "studentName", o.getStudentName())
				&& contains(map, "courseName", o.getCourseName()) && contains(map, "agentName", o.getAgentName())
				&& (map.get("startDate") == null || format(o.getCreateTime()).compareTo(map.get("startDate").toString()) >= 0)
				&& (map.get("endDate") == null || format(o.getCreateTime()).compareTo(map.get("endDate").toString()) < 0)).toList();
		return Paging.mybatisPage((Map<?, ?>) map.get("pager"), rows);
	}

	/**
	 * Marks the Wd order as taken into a class (报班); result: the student's place in the class.
	 */
	public ExecuteResult<StudentClass> updateStudentClassByWd(Map<String, Object> paramMap) {
		int orderWdId = number(paramMap.get("orderWdId"));
		OrderInfoWd order = store.orderInfoWds.stream().filter(o -> o.getOrderWdId() == orderWdId).findFirst().orElse(null);
		if (order == null) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		order.setOrderState(true);
		int studentId = number(paramMap.get("studentId"));
		int classId = number(paramMap.get("classId"));
		return new ExecuteResult<>(ResultCode.SUCCESS, store.studentClasses.stream()
				.filter(sc -> sc.getStudentId() == studentId && sc.getClassId() == classId).findFirst().orElse(null));
	}

	public Course getCourseByUuid(String uuid) {
		return store.courses.stream().filter(c -> Objects.equals(c.getUuid(), uuid)).findFirst().orElse(null);
	}

	/**
	 * Every lesson (课次) of the class, in time order.
	 */
	public List<CurriculumVo> getCourseViewsByClassId(int classId) {
		List<CurriculumVo> vos = new ArrayList<>();
		store.curriculums.stream().filter(c -> c.getTeachClass().getClassId() == classId)
				.sorted(Comparator.comparing(Curriculum::getStartTime)).forEach(c -> {
					CurriculumVo vo = new CurriculumVo();
					vo.setId(String.valueOf(c.getCurcId()));
					vo.setClassName(c.getTeachClass().getClassName());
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
				});
		return vos;
	}

	// ---- helpers

	private KoclaOrderInfo order(int orderId) {
		return store.koclaOrderInfos.stream().filter(o -> o.getOrderId() == orderId).findFirst().orElse(null);
	}

	/**
	 * The rows whose date falls from the query's startDate (included) to its endDate (excluded).
	 */
	private static <T> List<T> inDateRange(PageRequest query, List<T> rows, Function<T, Date> date) {
		JsonObject json = RestFactory.GSON.toJsonTree(query).getAsJsonObject();
		String start = json.has("startDate") ? json.get("startDate").getAsString() : null;
		String end = json.has("endDate") ? json.get("endDate").getAsString() : null;
		return rows.stream().filter(row -> {
			String created = format(date.apply(row));
			return (start == null || created.compareTo(start) >= 0) && (end == null || created.compareTo(end) < 0);
		}).toList();
	}

	/**
	 * No filter when the parameter is missing, else the value must equal it (as text, so 2 and
	 * "2" match).
	 */
	private static boolean matches(Map<String, Object> params, String name, Object value) {
		Object wanted = params.get(name);
		if (wanted == null) {
			return true;
		}
		String text = wanted instanceof Double d && d == Math.rint(d) ? String.valueOf(d.intValue()) : wanted.toString();
		return value != null && text.equals(value.toString());
	}

	private static boolean contains(Map<String, Object> params, String name, String value) {
		return isBlank(params.get(name)) || value != null && value.contains(params.get(name).toString());
	}

	private static boolean isBlank(Object value) {
		return value == null || value.toString().isBlank();
	}

	private static int number(Object value) {
		return value instanceof Number n ? n.intValue() : Integer.parseInt(value.toString());
	}

	private static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
