/*
 * Stand-in for the school's server: the calls of the consumption screens (课消): teachers confirm
 * the attendance of held lessons, directors review (复核) them, teachers comment on them; the
 * totals of attendance; the recharge, refund and exit-class refund lists.
 */
package com.obrira.koala.standin;

import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.entity.meta.DeductMethodEnum;
import com.obrira.koala.entity.meta.PayTypeEnum;
import com.obrira.koala.entity.meta.StudentChargeEnum;
import com.obrira.koala.entity.meta.StudentCurriculumState;
import com.obrira.koala.entity.meta.TeachMethod;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.ChargeType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Methods mirror HttpService (same name, parameter types and return type). A lesson row
 * (StudentCourse) goes: held (consumed, Store.hold, once it has ended), then confirmed by its
 * teacher (userId) with an attendance (1 出勤, 2 旷课, 0 请假), which leaves the class's lesson held and
 * the row consumed unless on leave, then reviewed: passed makes it valid, in state LEAVE when on
 * leave, and, for an hour course, adds its hours to the student's consumed hours unless on leave;
 * failed sends it back to the teacher (not confirmed).
 */
class ConsumeCalls {

	private final Store store;

	ConsumeCalls(Store store) {
		this.store = store;
	}

	public PageResult<StudentCourse> pagedStudentCourse(PageRequest request) {
		return Paging.page(request, store.studentCourses);
	}

	/**
	 * The teacher's lessons (confirming and attendance screens), by the keys the screens send.
	 */
	public MybatisPage<StudentCourse> pagedStudentCourse1(Map<String, Object> params) {
		return Paging.mybatisPage((Map<?, ?>) params.get("pager"), lessons(params));
	}

	public Map<String, Integer> findChuQinInfo2(Map<String, Object> params) {
		return attendances(lessons(params));
	}

	/**
	 * Counts of the reviewed lessons that the list of the same filter shows: attentive (出勤),
	 * absence (请假), kuangke (旷课). linkId carries the screen's class kind (0, 1 hour courses of that
	 * TeachMethod; 2 month courses).
	 */
	public Map<String, Integer> findChuQinInfo(StudentCourse request, String startDate, String endDate) {
		List<StudentCourse> rows = store.studentCourses.stream()
				.filter(sc -> sc.getSchoolId() == request.getSchoolId() && sc.isValid() == request.isValid()
						&& Paging.contains(sc.getTeacherName(), request.getTeacherName())
						&& Paging.contains(sc.getStudentName(), request.getStudentName())
						&& (request.getAttendInfo() == null || sc.getAttendence() == Integer.parseInt(request.getAttendInfo()))
						&& between(sc.getCurriculumDate(), startDate, endDate)
						&& (request.getLinkId() == null ? request.getCourseType() == null || sc.getCourseType() == request.getCourseType()
								: kind(sc, request.getLinkId())))
				.toList();
		return attendances(rows);
	}

	/**
	 * Lessons of the teacher (shenheId) to comment on ("comment": "is NULL") or commented ("is NOT
	 * NULL"); "mccId" is NOT NULL for month courses, else hour courses of the teachMethod. A
	 * teacher or pager not sent (教师点评's 日常点评 sends neither) filters or cuts nothing.
	 */
	public MybatisPage<StudentCourse> pagedStudentCourseForNormal(Map<String, Object> params) {
		boolean commented = "is NOT NULL".equals(params.get("comment"));
		boolean month = "is NOT NULL".equals(params.get("mccId"));
		List<StudentCourse> rows = store.studentCourses.stream()
				.filter(sc -> sc.getSchoolId() == number(params, "schoolId") && matches(params, "shenheId", sc.getTeacherId())
						&& (sc.getComment() != null) == commented && (sc.getMccId() != null) == month
						&& (month || params.get("teachMethod") == null
								|| sc.getTeachMethod() == TeachMethod.values()[Integer.parseInt((String) params.get("teachMethod"))])
						&& Paging.contains(sc.getStudentName(), (String) params.get("studentName"))
						&& between(sc.getCurriculumDate(), (String) params.get("startDate"), (String) params.get("endDate")))
				.toList();
		return params.get("pager") == null ? Paging.mybatisPage(rows, 0, rows.size()) : Paging.mybatisPage((Map<?, ?>) params.get("pager"), rows);
	}

	/**
	 * The teacher's confirmation of a held lesson with its attendance.
	 */
	public ExecuteResult confirmCourseConsume(int sccId, int attendence, int schoolId) {
		return confirmCourseConsumes(new int[] {sccId}, attendence, schoolId);
	}

	/**
	 * All or none: each lesson must be of the school, held and not yet confirmed.
	 */
	public ExecuteResult confirmCourseConsumes(int[] sccIds, int attendence, int schoolId) {
		Date now = new Date();
		List<StudentCourse> rows = lessons(sccIds, sc -> sc.getSchoolId() == schoolId && !sc.isConfirmed() && sc.getEndTime().before(now));
		if (rows == null) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		for (StudentCourse sc : rows) {
			sc.setConfirmed(true);
			sc.setAttendence(attendence);
			sc.setConsumed(attendence != 0);
			store.held(sc);
		}
		return new ExecuteResult<>(ResultCode.SUCCESS, rows.size());
	}

	public ExecuteResult auditCourseConsume(int sccId, boolean audit, int userId, String userName) {
		return auditCourseConsumes(new int[] {sccId}, audit, userId, userName);
	}

	/**
	 * All or none: each lesson must be confirmed and not yet reviewed.
	 */
	public ExecuteResult auditCourseConsumes(int[] sccIds, boolean audit, int userId, String userName) {
		List<StudentCourse> rows = lessons(sccIds, sc -> sc.isConfirmed() && !sc.isValid());
		if (rows == null) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		for (StudentCourse sc : rows) {
			if (!audit) {
				sc.setConfirmed(false);
				continue;
			}
			sc.setValid(true);
			if (sc.getAttendence() == 0) {
				sc.setState(StudentCurriculumState.LEAVE);
			}
			StudentClass studentClass = store.studentClass(sc.getStudentId(), sc.getClassId());
			if (sc.getCourseType() == CourseType.HOUR && sc.getAttendence() != 0 && studentClass != null) {
				studentClass.setConsumeHour(studentClass.getConsumeHour() + sc.getClassTime());
			}
		}
		return new ExecuteResult<>(ResultCode.SUCCESS, rows.size());
	}

	/**
	 * The name of the first student whose lesson belongs to an audition (试听, enabled 4) still
	 * open in that class, else "".
	 */
	public String checkAuditionCurriculumIsDone(List sccIds) {
		for (Object sccId : sccIds) {
			StudentCourse sc = store.studentCourse(Integer.parseInt(sccId.toString()));
			StudentClass studentClass = sc == null ? null : store.studentClass(sc.getStudentId(), sc.getClassId());
			if (studentClass != null && studentClass.getEnabled() == 4) {
				return sc.getStudentName();
			}
		}
		return "";
	}

	public ExecuteResult writeComment(int sccId, String comment, int teacherId) {
		return writeCommentList(new int[] {sccId}, comment, teacherId);
	}

	/**
	 * All or none: each lesson must be the teacher's.
	 */
	public ExecuteResult writeCommentList(int[] sccIds, String comment, int teacherId) {
		List<StudentCourse> rows = lessons(sccIds, sc -> sc.getTeacherId() == teacherId);
		if (rows == null || comment == null || comment.isEmpty()) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		rows.forEach(sc -> sc.setComment(comment));
		return new ExecuteResult<>(ResultCode.SUCCESS, rows.size());
	}

	/**
	 * The student's card check-ins (create_time) on the day attendenceDate: the notes of the
	 * attendance machine under the student's name and guardian's phone.
	 */
	public List<Map<String, String>> getStudentAttendenceTimes(Map<String, Object> params) {
		Student student = store.student(number(params, "studentId"));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return store.attendenceNotes.stream()
				.filter(n -> student != null && student.getStudentName().equals(n.getUserName())
						&& Objects.equals(student.getGuardContact1(), n.getTelephone()))
				.map(n -> format.format(n.getCreateTime())).filter(time -> time.startsWith((String) params.get("attendenceDate")))
				.map(time -> Map.of("create_time", time)).toList();
	}

	public List<ChargeRecord> findChargeRecordByStudentId(int studentId) {
		return store.chargeRecords.stream().filter(cr -> cr.getStudent() != null && cr.getStudent().getStudentId() == studentId).toList();
	}

	/**
	 * Recharges (type "1") and refunds ("2") of the school's students, latest first, with the
	 * doType, pay type and chargeType (新签 for a student's first recharge, else 续费) as shown.
	 */
	public MybatisPage<Map<String, Object>> pagedStudentRechargeAndRefund(Map params) {
		List<ChargeRecord> records = store.chargeRecords.stream()
				.filter(cr -> cr.getType() == ChargeType.CHARGE || cr.getType() == ChargeType.RETURNs)
				.sorted(Comparator.comparing(ChargeRecord::getCreateDate)).toList();
		List<Map<String, Object>> rows = new ArrayList<>();
		List<Integer> charged = new ArrayList<>();
		for (ChargeRecord cr : records) {
			Student student = store.student(cr.getStudent().getStudentId());
			String chargeType = "";
			if (cr.getType() == ChargeType.CHARGE) {
				chargeType = charged.contains(student.getStudentId()) ? StudentChargeEnum.CHARGENEXT.getKey() : StudentChargeEnum.CHARGENEW.getKey();
				charged.add(student.getStudentId());
			}
			PayTypeEnum payType = PayTypeEnum.getPayTypeEnumByPayType(cr.getPayType());
			if (student.getSchool().getSchoolId() != number(params, "schoolId")
					|| !between(cr.getCreateDate(), (String) params.get("startDate"), (String) params.get("endDate"))
					|| !Paging.contains(student.getStudentCode(), (String) params.get("studentCode"))
					|| !Paging.contains(student.getStudentName(), (String) params.get("studentName"))
					|| params.get("doType") != null && !params.get("doType").equals(String.valueOf(cr.getType()))
					|| params.get("chargeType") != null && !params.get("chargeType").equals(chargeType)) {
				continue;
			}
			Map<String, Object> row = chargeRow(cr, student);
			row.put("type", String.valueOf(cr.getType()));
			row.put("doType", cr.getType() == ChargeType.CHARGE ? "充值（" + payType + "）" : ChargeType.getChargeName(cr.getType()));
			row.put("payType", payType == null ? "" : payType.toString());
			row.put("chargeType", chargeType.isEmpty() ? "" : StudentChargeEnum.getValueByKey(chargeType));
			rows.add(0, row);
		}
		return Paging.mybatisPage(rows, number(params, "firstIndex"), number(params, "lastIndex"));
	}

	/**
	 * Exit-class refunds (退班) of the school's students, latest first, with the class's deduction
	 * method.
	 */
	public MybatisPage<Map<String, Object>> pageExitClassRefundList(Map<String, Object> params) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (ChargeRecord cr : store.chargeRecords) {
			Student student = cr.getType() == ChargeType.OUTCLASS ? store.student(cr.getStudent().getStudentId()) : null;
			TeachClass teachClass = cr.getTeachClass() == null ? null : store.teachClass(cr.getTeachClass().getClassId());
			if (student == null || teachClass == null || student.getSchool().getSchoolId() != number(params, "schoolId")
					|| !between(cr.getCreateDate(), (String) params.get("createTimeStr"), (String) params.get("createTimeEnd"))
					|| !Paging.contains(student.getStudentCode(), (String) params.get("studentCode"))
					|| !Paging.contains(student.getStudentName(), (String) params.get("studentName"))
					|| params.get("deductMethod") != null && teachClass.getDeductMethod() != number(params, "deductMethod")) {
				continue;
			}
			Map<String, Object> row = chargeRow(cr, student);
			row.put("className", teachClass.getClassName());
			row.put("deductMethod", DeductMethodEnum.getValueByKey(String.valueOf(teachClass.getDeductMethod())));
			rows.add(row);
		}
		rows.sort(Comparator.comparing(row -> (String) row.get("createDate"), Comparator.reverseOrder()));
		return Paging.mybatisPage(rows, number(params, "firstIndex"), number(params, "lastIndex"));
	}

	/**
	 * The students' classes, each with its student (for filters on "student.school.schoolId").
	 */
	public PageResult<StudentClass> pagedStudentClasses(PageRequest request) {
		for (StudentClass sc : store.studentClasses) {
			if (sc.getStudent() == null) {
				sc.setStudent(store.student(sc.getStudentId()));
			}
		}
		return Paging.page(request, store.studentClasses);
	}

	/**
	 * Lesson filter of the teacher screens: studentName, className (contains), valid (0/1),
	 * schoolId, teacherId, curriculumDate1..2, courseType (0 hour, 1 month), teachMethod (hour
	 * courses), confirmed, attendence, parentConfirmed.
	 */
	private List<StudentCourse> lessons(Map<String, Object> params) {
		store.hold();
		Integer courseType = optional(params, "courseType");
		Integer teachMethod = optional(params, "teachMethod");
		return store.studentCourses.stream()
				.filter(sc -> Paging.contains(sc.getStudentName(), (String) params.get("studentName"))
						&& Paging.contains(sc.getClassName(), (String) params.get("className"))
						&& matches(params, "valid", sc.isValid() ? 1 : 0)
						&& matches(params, "schoolId", sc.getSchoolId())
						&& matches(params, "teacherId", sc.getTeacherId())
						&& matches(params, "confirmed", sc.isConfirmed() ? 1 : 0)
						&& matches(params, "attendence", sc.getAttendence())
						&& matches(params, "parentConfirmed", sc.getParentConfirmed())
						&& between(sc.getCurriculumDate(), (String) params.get("curriculumDate1"), (String) params.get("curriculumDate2"))
						&& (courseType == null || kind(sc, courseType == 1 ? 2 : Objects.requireNonNullElse(teachMethod, -1))))
				.toList();
	}

	/**
	 * Class kind of the screens: 2 month courses, else hour courses of TeachMethod n (any when -1).
	 */
	private static boolean kind(StudentCourse sc, int kind) {
		if (kind == 2) {
			return sc.getCourseType() == CourseType.MONTH;
		}
		return sc.getCourseType() == CourseType.HOUR && (kind == -1 || sc.getTeachMethod() == TeachMethod.values()[kind]);
	}

	private static Map<String, Integer> attendances(List<StudentCourse> rows) {
		Map<String, Integer> counts = new HashMap<>();
		counts.put("attentive", (int) rows.stream().filter(sc -> sc.getAttendence() == 1).count());
		counts.put("absence", (int) rows.stream().filter(sc -> sc.getAttendence() == 0).count());
		counts.put("kuangke", (int) rows.stream().filter(sc -> sc.getAttendence() == 2).count());
		return counts;
	}

	/**
	 * The lessons of the ids if every one passes the test, else null.
	 */
	private List<StudentCourse> lessons(int[] sccIds, Predicate<StudentCourse> test) {
		List<StudentCourse> rows = new ArrayList<>();
		for (int sccId : sccIds) {
			StudentCourse sc = store.studentCourse(sccId);
			if (sc == null || !test.test(sc)) {
				return null;
			}
			rows.add(sc);
		}
		return rows;
	}

	private static Map<String, Object> chargeRow(ChargeRecord cr, Student student) {
		Map<String, Object> row = new HashMap<>();
		row.put("chargeId", cr.getChargeId());
		row.put("studentId", student.getStudentId());
		row.put("studentCode", student.getStudentCode());
		row.put("studentName", student.getStudentName());
		row.put("money", cr.getMoney());
		row.put("createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cr.getCreateDate()));
		row.put("inputName", cr.getInputName());
		row.put("remark", cr.getRemark());
		return row;
	}

	/**
	 * The day of the date within from..to ("yyyy-MM-dd", both inclusive; a missing bound is open).
	 */
	private static boolean between(Date date, String from, String to) {
		String day = date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
		return (from == null || day != null && day.compareTo(from) >= 0) && (to == null || day != null && day.compareTo(to) <= 0);
	}

	private static boolean matches(Map<?, ?> params, String key, int value) {
		Integer wanted = optional(params, key);
		return wanted == null || wanted == value;
	}

	private static int number(Map<?, ?> params, String key) {
		return optional(params, key);
	}

	/**
	 * A number, a boolean (1 or 0) or a number's text; null when missing.
	 */
	private static Integer optional(Map<?, ?> params, String key) {
		Object value = params.get(key);
		if (value instanceof Boolean b) {
			return b ? 1 : 0;
		}
		return value == null ? null : (int) Double.parseDouble(value.toString());
	}
}
