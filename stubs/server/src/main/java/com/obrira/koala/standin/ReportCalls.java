/*
 * Stand-in for the school's server: the calls of the reports (报表): income, consumption,
 * attendance, refund, joint-enrolment and survey figures summed from the stored charges, tuitions,
 * lessons and classes.
 */
package com.obrira.koala.standin;

import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudyGrade;
import com.obrira.koala.entity.StudySection;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.entity.User;
import com.obrira.koala.entity.meta.TeachMethod;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.view.RefundcountView;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.ChargeInfoVo;
import com.obrira.koala.vo.ChargeType;
import com.obrira.koala.vo.ClassAttendence;
import com.obrira.koala.vo.ConsumeType;
import com.obrira.koala.vo.CurriculumCourse;
import com.obrira.koala.vo.NewTuitionIncomesVo;
import com.obrira.koala.vo.TeacherRewardVo;

import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Methods mirror HttpService (same name, parameter types and return type). A date range of
 * yyyy-MM-dd days holds its whole end day unless a method says otherwise. Charges are the
 * student-account records of type 充值 (CHARGE); refunds those of type 退费 (RETURNs), counted
 * negative. Lessons held are the reviewed (valid) student lessons; their income is the course
 * income (课收). The figures of the chart pages (ChartPages) come from the same methods.
 */
class ReportCalls {

	private final Store store;

	ReportCalls(Store store) {
		this.store = store;
	}

	public List<Course> getAllCourseBySchoolId(int schoolId) {
		return store.courses;
	}

	public List<StudySection> getAllStudySections() {
		return store.studySections;
	}

	/**
	 * Per student of the school with a charge or refund in the range: the charges summed
	 * (amountMoney) and the refunds summed, negative (refundMoney); payType of the last charge.
	 */
	public List<ChargeInfoVo> getChargeGroupByStudent(int schoolId, String startDate, String endDate) {
		Map<Integer, ChargeInfoVo> rows = new LinkedHashMap<>();
		for (ChargeRecord charge : charges(schoolId, startDate, endDate)) {
			Student student = store.student(charge.getStudent().getStudentId());
			ChargeInfoVo row = rows.computeIfAbsent(student.getStudentId(), id -> {
				ChargeInfoVo vo = new ChargeInfoVo(id, student.getStudentName(), student.getStudentCode(), charge.getPayType(), 0, 0);
				vo.setGradeName(gradeName(student));
				return vo;
			});
			if (charge.getType() == ChargeType.CHARGE) {
				row.setAmountMoney(DoubleMathUtil.add(row.getAmountMoney(), charge.getMoney()));
				row.setPayType(charge.getPayType());
			} else {
				row.setRefundMoney(DoubleMathUtil.add(row.getRefundMoney(), refund(charge)));
			}
		}
		return new ArrayList<>(rows.values());
	}

	/**
	 * chargeSum: the charges of the range; refoundSum: its refunds, negative.
	 */
	public Map<String, Double> getBusinessIncomeSumBySchoolId(int schoolId, String startDate, String endDate) {
		double chargeSum = 0;
		double refoundSum = 0;
		for (ChargeRecord charge : charges(schoolId, startDate, endDate)) {
			if (charge.getType() == ChargeType.CHARGE) {
				chargeSum = DoubleMathUtil.add(chargeSum, charge.getMoney());
			} else {
				refoundSum = DoubleMathUtil.add(refoundSum, refund(charge));
			}
		}
		Map<String, Double> sums = new HashMap<>();
		sums.put("chargeSum", chargeSum);
		sums.put("refoundSum", refoundSum);
		return sums;
	}

	/**
	 * The refund records of the range, one row each with its money negative. The end is a day
	 * (its midnight, as the client sends it) and counts whole.
	 */
	public List<RefundcountView> getChargeBySchoolIdAndDate2(int schoolId, Date startDate, Date endDate) {
		List<RefundcountView> rows = new ArrayList<>();
		for (ChargeRecord charge : charges(schoolId, day(startDate), day(endDate))) {
			if (charge.getType() == ChargeType.RETURNs) {
				Student student = store.student(charge.getStudent().getStudentId());
				RefundcountView row = new RefundcountView(student.getStudentName(), student.getStudentCode(), refund(charge));
				row.setCharge_id(charge.getChargeId());
				row.setStudent_id(student.getStudentId());
				row.setSchool_id(schoolId);
				row.setCreate_date(charge.getCreateDate());
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * The course income (课收): the income of the lessons held in the range.
	 */
	public double getIncomeFeeByDate(int schoolId, String startDate, String endDate) {
		return lessons(schoolId, startDate, endDate).stream().mapToDouble(StudentCourse::getIncome).reduce(0, DoubleMathUtil::add);
	}

	/**
	 * The school's lessons (课次) of the days from startDate to endDate (epoch milliseconds).
	 */
	public List<Curriculum> getCurriculumBySchoolIdAndDate(int schoolId, long startDate, long endDate) {
		String start = day(new Date(startDate));
		String end = day(new Date(endDate));
		return store.curriculums.stream()
				.filter(c -> schoolOf(c.getTeachClass()) == schoolId && inRange(c.getCurriculumDate(), start, end))
				.toList();
	}

	/**
	 * Per class: the student lessons of the range whose attendance was taken (confirmed) and, of
	 * them, those attended (attendence 1).
	 */
	public List<ClassAttendence> getCurriculumAttendenceAmountGroupByClass(int schoolId, String startDate, String endDate) {
		Map<Integer, ClassAttendence> rows = new LinkedHashMap<>();
		store.studentCourses.stream()
				.filter(c -> c.getSchoolId() == schoolId && c.isConfirmed() && inRange(c.getCurriculumDate(), startDate, endDate))
				.forEach(c -> {
					ClassAttendence row = rows.computeIfAbsent(c.getClassId(), id -> {
						ClassAttendence vo = new ClassAttendence();
						vo.setClassId(id);
						vo.setClassName(c.getClassName());
						return vo;
					});
					row.setStudentCourseAmount(row.getStudentCourseAmount() + 1);
					if (c.getAttendence() == 1) {
						row.setAttendence(row.getAttendence() + 1);
					}
				});
		return new ArrayList<>(rows.values());
	}

	/**
	 * The hours of the lessons held in the month, per course and day (calendar 0-30).
	 */
	public List<CurriculumCourse> getCurriculumCourseByMonthGroupByCourse(int schoolId, int year, int month) {
		return hours(schoolId, c -> c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) + 1 == month, Calendar.DAY_OF_MONTH, 1);
	}

	/**
	 * The hours of the lessons held in the year, per course and month (calendar 0-11).
	 */
	public List<CurriculumCourse> getCurriculumCourseByYearGroupByCourse(int schoolId, int year) {
		return hours(schoolId, c -> c.get(Calendar.YEAR) == year, Calendar.MONTH, 0);
	}

	private List<CurriculumCourse> hours(int schoolId, Predicate<Calendar> period, int field, int first) {
		Map<String, CurriculumCourse> rows = new LinkedHashMap<>();
		for (StudentCourse lesson : store.studentCourses) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(lesson.getCurriculumDate());
			if (lesson.getSchoolId() == schoolId && lesson.isValid() && period.test(calendar)) {
				int slot = calendar.get(field) - first;
				CurriculumCourse row = rows.computeIfAbsent(lesson.getCourseId() + "/" + slot, k -> {
					CurriculumCourse vo = new CurriculumCourse();
					vo.setCourseId(lesson.getCourseId());
					vo.setCourseName(lesson.getCourseName());
					vo.setCalendar(slot);
					return vo;
				});
				row.setCourseHour(row.getCourseHour() + lesson.getClassTime());
			}
		}
		return new ArrayList<>(rows.values());
	}

	/**
	 * Per class: the income and hours (classTime) of the lessons held in the range (schoolId,
	 * startDate, endDate), of the teacher and class whose names hold teacherName and className,
	 * and of the teachMethod (TeachMethod ordinal), each when given.
	 */
	public List<StudentCourse> getCurriculumIncomeGroupByClass(Map<String, Object> map) {
		Map<Integer, StudentCourse> rows = new LinkedHashMap<>();
		for (StudentCourse c : incomeLessons(map)) {
			StudentCourse row = rows.computeIfAbsent(c.getClassId(), id -> {
				StudentCourse vo = new StudentCourse();
				vo.setClassId(id);
				vo.setClassName(c.getClassName());
				vo.setCourseId(c.getCourseId());
				vo.setCourseName(c.getCourseName());
				vo.setTeacherId(c.getTeacherId());
				vo.setTeacherName(c.getTeacherName());
				vo.setTeachMethod(c.getTeachMethod());
				vo.setSchoolId(c.getSchoolId());
				return vo;
			});
			row.setClassTime(row.getClassTime() + c.getClassTime());
			row.setIncome(DoubleMathUtil.add(row.getIncome(), c.getIncome()));
		}
		return new ArrayList<>(rows.values());
	}

	/**
	 * Per class: the fees of new reports (报班, amountMoney) and the refunds (退课时, 退班,
	 * refundMoney) taken from startDate up to endDate, which the client sends as the day after the
	 * last one (so it is left out); of the classes of the school whose name holds className and,
	 * when given, of the teachType (TeachMethod ordinal).
	 */
	public List<NewTuitionIncomesVo> getNewTuitionIncomes(Map<String, Object> params) {
		Map<Integer, NewTuitionIncomesVo> rows = new LinkedHashMap<>();
		for (Tuition tuition : newTuitions(params)) {
			TeachClass teachClass = store.teachClass(tuition.getTeachClass().getClassId());
			NewTuitionIncomesVo row = rows.computeIfAbsent(teachClass.getClassId(), id -> {
				NewTuitionIncomesVo vo = new NewTuitionIncomesVo();
				vo.setClassName(teachClass.getClassName());
				return vo;
			});
			if (tuition.getConsumeType() == ConsumeType.ClASSREPORT) {
				row.setAmountMoney(DoubleMathUtil.add(row.getAmountMoney(), tuition.getFee()));
			} else {
				row.setRefundMoney(DoubleMathUtil.add(row.getRefundMoney(), Math.abs(tuition.getFee())));
			}
		}
		return new ArrayList<>(rows.values());
	}

	/**
	 * The tuitions of the school taken in the range, of the course and the section (0: all) and of
	 * the students whose name holds studentName, newest first; each with its whole student and
	 * class, whose names the table shows.
	 */
	public List<Tuition> getTuitionByCourseAndSection(int schoolId, int courseId, int sectionId, String startDate, String endDate, String studentName) {
		String section = store.studySections.stream().filter(s -> s.getSectionId() == sectionId).map(StudySection::getSectionName).findFirst().orElse(null);
		return store.tuitions.stream()
				.filter(t -> {
					TeachClass teachClass = store.teachClass(t.getTeachClass().getClassId());
					Course course = store.course(teachClass);
					return schoolOf(teachClass) == schoolId && inRange(t.getFeeDate(), startDate, endDate)
							&& (courseId == 0 || course.getCourseId() == courseId)
							&& (section == null || section.equals(course.getSectionName()))
							&& Paging.contains(store.student(t.getStudent().getStudentId()).getStudentName(), studentName);
				})
				.sorted((a, b) -> b.getFeeDate().compareTo(a.getFeeDate()))
				.map(t -> {
					Tuition row = Store.copy(t, Tuition.class);
					row.setStudent(store.student(t.getStudent().getStudentId()));
					row.setTeachClass(store.teachClass(t.getTeachClass().getClassId()));
					return row;
				})
				.toList();
	}

	/**
	 * Joint enrolment (联报): a student attending (enabled 1) two classes or more. For the classes
	 * of the school whose name holds className, of the teachMethod (index of 全部, 一对一, 小组课,
	 * 多科强化; 0 or -1: all): marstJoints, per class master (班主任), the students attending their
	 * classes (studentCount) and the joint ones among them (jointCount); jointCount, the joint
	 * students of those classes.
	 */
	public Map<String, Object> getStudentJointByMaster(Map<String, Object> params) {
		List<StudentClass> attending = attending(params);
		Map<String, Set<Integer>> masters = new LinkedHashMap<>();
		for (StudentClass studentClass : attending) {
			Integer masterId = store.classMasters.get(studentClass.getClassId());
			User master = masterId == null ? null : store.user(masterId);
			masters.computeIfAbsent(master == null ? "无班主任" : master.getRealName(), name -> new LinkedHashSet<>()).add(studentClass.getStudentId());
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		masters.forEach((name, studentIds) -> {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("masterName", name);
			row.put("studentCount", studentIds.size());
			row.put("jointCount", studentIds.stream().filter(this::isJoint).count());
			rows.add(row);
		});
		Map<String, Object> result = new HashMap<>();
		result.put("jointCount", attending.stream().map(StudentClass::getStudentId).filter(this::isJoint).distinct().count());
		result.put("marstJoints", rows);
		return result;
	}

	/**
	 * Per class: the teacher rewards of the range (as TuitionCalls reckons them), of the teacher
	 * and class whose names hold teacherName and className and of the teachMethod
	 * (TeachMethodEnum key, the TeachMethod ordinal), each when given.
	 */
	public List<TeacherRewardVo> getTeacherRewardGroupByTeachClass(Map<String, Object> params) {
		Object teachMethod = params.get("teachMethod");
		return new TuitionCalls(store).rewards(params, c -> Paging.contains(c.getTeacherName(), params.get("teacherName"))
				&& Paging.contains(c.getClassName(), params.get("className"))
				&& (teachMethod == null || c.getTeachMethod() == TeachMethod.values()[Integer.parseInt((String) teachMethod)]),
				StudentCourse::getClassId);
	}

	/**
	 * The rows of the class survey (班级概况) for the range: one per month (columnName yyyy-MM),
	 * and for each teach method named in data (TeachMethod ordinals, comma-separated; the n-th
	 * fills group n): tuitionFee (fees taken less refunds), curcFee (course income), teacherFee
	 * (teacher rewards), teacherDivClass (teacherFee / curcFee, in percent) and classDivTuition
	 * (curcFee / tuitionFee, in percent).
	 */
	public List<Map<String, Object>> exportExcelData(String startDate, String endDate, String data) {
		List<Map<String, Object>> rows = new ArrayList<>();
		String[] methods = data.split(",");
		YearMonth end = YearMonth.parse(endDate.substring(0, 7));
		for (YearMonth month = YearMonth.parse(startDate.substring(0, 7)); !month.isAfter(end); month = month.plusMonths(1)) {
			String first = month.toString().equals(startDate.substring(0, 7)) ? startDate : month.atDay(1).toString();
			String last = month.equals(end) ? endDate : month.atEndOfMonth().toString();
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("columnName", month.toString());
			for (int i = 0; i < methods.length && i < 3; i++) {
				TeachMethod method = TeachMethod.values()[Integer.parseInt(methods[i].trim())];
				double tuitionFee = 0;
				for (Tuition tuition : store.tuitions) {
					TeachClass teachClass = store.teachClass(tuition.getTeachClass().getClassId());
					if (store.course(teachClass).getTeachMethod() == method && inRange(tuition.getFeeDate(), first, last)) {
						tuitionFee = DoubleMathUtil.add(tuitionFee, TuitionCalls.signedFee(tuition));
					}
				}
				double curcFee = store.studentCourses.stream()
						.filter(c -> c.isValid() && c.getTeachMethod() == method && inRange(c.getCurriculumDate(), first, last))
						.mapToDouble(StudentCourse::getIncome).reduce(0, DoubleMathUtil::add);
				Map<String, Object> period = new HashMap<>();
				period.put("startDate", first);
				period.put("endDate", last);
				double teacherFee = new TuitionCalls(store).rewards(period, c -> c.getTeachMethod() == method, StudentCourse::getClassId).stream()
						.mapToDouble(TeacherRewardVo::getRewardMoney).reduce(0, DoubleMathUtil::add);
				int n = i + 1;
				row.put("tuitionFee" + n, tuitionFee);
				row.put("curcFee" + n, curcFee);
				row.put("teacherFee" + n, teacherFee);
				row.put("teacherDivClass" + n, curcFee == 0 ? 0 : teacherFee * 100 / curcFee);
				row.put("classDivTuition" + n, tuitionFee == 0 ? 0 : curcFee * 100 / tuitionFee);
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * The lessons held (see lessons) that getCurriculumIncomeGroupByClass's map chooses; its
	 * teachMethod may be the TeachMethod ordinal as a number or as text.
	 */
	List<StudentCourse> incomeLessons(Map<String, Object> map) {
		Object teachMethod = map.get("teachMethod");
		return lessons(((Number) map.get("schoolId")).intValue(), (String) map.get("startDate"), (String) map.get("endDate")).stream()
				.filter(c -> Paging.contains(c.getTeacherName(), map.get("teacherName")) && Paging.contains(c.getClassName(), map.get("className"))
						&& (teachMethod == null || c.getTeachMethod() == TeachMethod.values()[(int) Double.parseDouble(teachMethod.toString())]))
				.toList();
	}

	/**
	 * The tuitions of new reports (报班) and of refunds (退课时, 退班) that getNewTuitionIncomes's
	 * params choose.
	 */
	List<Tuition> newTuitions(Map<String, Object> params) {
		int schoolId = ((Number) params.get("schoolId")).intValue();
		String start = (String) params.get("startDate");
		String end = (String) params.get("endDate");
		Object teachType = params.get("teachType");
		return store.tuitions.stream()
				.filter(t -> {
					TeachClass teachClass = store.teachClass(t.getTeachClass().getClassId());
					int type = t.getConsumeType();
					return (type == ConsumeType.ClASSREPORT || type == ConsumeType.RERURN || type == ConsumeType.OUTCLASS)
							&& schoolOf(teachClass) == schoolId && day(t.getFeeDate()).compareTo(start) >= 0 && day(t.getFeeDate()).compareTo(end) < 0
							&& Paging.contains(teachClass.getClassName(), params.get("className"))
							&& (teachType == null || store.course(teachClass).getTeachMethod() == TeachMethod.values()[(int) Double.parseDouble(teachType.toString())]);
				})
				.toList();
	}

	/**
	 * The student-account charges and refunds of the school's students in the range.
	 */
	List<ChargeRecord> charges(int schoolId, String startDate, String endDate) {
		return store.chargeRecords.stream()
				.filter(c -> (c.getType() == ChargeType.CHARGE || c.getType() == ChargeType.RETURNs) && c.getAccountType() != 2
						&& store.student(c.getStudent().getStudentId()).getSchool().getSchoolId() == schoolId
						&& inRange(c.getCreateDate(), startDate, endDate))
				.toList();
	}

	/** A refund's money, negative whatever sign it was stored with. */
	static double refund(ChargeRecord charge) {
		return -Math.abs(charge.getMoney());
	}

	/**
	 * The reviewed (valid) student lessons of the school in the range.
	 */
	List<StudentCourse> lessons(int schoolId, String startDate, String endDate) {
		return store.studentCourses.stream()
				.filter(c -> c.getSchoolId() == schoolId && c.isValid() && inRange(c.getCurriculumDate(), startDate, endDate))
				.toList();
	}

	/**
	 * The student classes attended (enabled 1) in the classes that getStudentJointByMaster's
	 * params choose.
	 */
	List<StudentClass> attending(Map<String, Object> params) {
		int schoolId = ((Number) params.get("schoolId")).intValue();
		Number teachMethod = (Number) params.get("teachMethod");
		int method = teachMethod == null ? 0 : teachMethod.intValue();
		return store.studentClasses.stream()
				.filter(sc -> {
					TeachClass teachClass = store.teachClass(sc.getClassId());
					return sc.getEnabled() == 1 && schoolOf(teachClass) == schoolId && Paging.contains(teachClass.getClassName(), params.get("className"))
							&& (method <= 0 || store.course(teachClass).getTeachMethod() == TeachMethod.values()[method - 1]);
				})
				.toList();
	}

	boolean isJoint(int studentId) {
		return store.studentClasses.stream().filter(sc -> sc.getStudentId() == studentId && sc.getEnabled() == 1).count() > 1;
	}

	/**
	 * Sums of the rows by the label that the key gives, in order of first appearance.
	 */
	static <T> Map<String, Double> sums(List<T> rows, Function<T, String> label, Function<T, Double> value) {
		return rows.stream().collect(Collectors.groupingBy(label, LinkedHashMap::new, Collectors.reducing(0.0, value, DoubleMathUtil::add)));
	}

	/** The grade name of the student (its grade holds the StudyGrade id), or 未知. */
	String gradeName(Student student) {
		return store.studyGrades.stream().filter(g -> String.valueOf(g.getGradeId()).equals(student.getGrade()))
				.map(StudyGrade::getGradeName).findFirst().orElse("未知");
	}

	private int schoolOf(TeachClass teachClass) {
		TeachClass stored = teachClass == null ? null : store.teachClass(teachClass.getClassId());
		return stored == null ? 0 : stored.getSchool().getSchoolId();
	}

	static String day(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/** Whether the date's day lies from the start day to the end day (yyyy-MM-dd, or longer). */
	static boolean inRange(Date date, String startDate, String endDate) {
		return date != null && day(date).compareTo(startDate.substring(0, 10)) >= 0 && day(date).compareTo(endDate.substring(0, 10)) <= 0;
	}
}
