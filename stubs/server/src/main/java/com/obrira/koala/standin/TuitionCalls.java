/*
 * Stand-in for the school's server: the calls of the tuition and finance screens (tuitions and
 * their renewals and refunds, orders, charge and exit streams, wallets, overdrafts, teacher
 * rewards) and the order page pay/viewOrderInfo.do.
 */
package com.obrira.koala.standin;

import com.google.gson.JsonObject;
import com.obrira.core.page.ConsumePageResulet;
import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.ErpOrderInfo;
import com.obrira.koala.entity.OverdraftRecord;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentFeesFlow;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.entity.StudentWallet;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.entity.meta.OrderStateEnum;
import com.obrira.koala.entity.meta.TeachMethod;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.query.OrdersQuery;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.rest.query.StudentAccountQuery;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.util.StudentWalletUtil;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.ChargeType;
import com.obrira.koala.vo.ConsumeType;
import com.obrira.koala.vo.StudentAccount;
import com.obrira.koala.vo.TeacherRewardVo;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Methods mirror HttpService (same name, parameter types and return type). Stored rows carry their
 * student and class by id; what is returned is a copy with the stored student (and its wallet) and
 * class (with its course and teacher) put in.
 */
class TuitionCalls {

	private final Store store;

	TuitionCalls(Store store) {
		this.store = store;
	}

	/**
	 * Renewal (续课时) or refund (退课时, the fee sent negative) of hours in a class the student still
	 * attends: the hours bought change (a renewal adds its fee to what was paid for the place, a
	 * refund's take their receivable with them and the fee off what was paid), the wallet pays
	 * (or takes back) the fee, and the tuition is kept (a renewal also as a report of the charge
	 * stream). A refund's amounts are kept positive, as the seed's refunds and the tuition report
	 * read them.
	 * Without an attended class, SUCCESS with no result (学员已经退班).
	 */
	public ExecuteResult<Tuition> addTuition(Tuition tuition) {
		int studentId = tuition.getStudent().getStudentId();
		int classId = tuition.getTeachClass().getClassId();
		StudentClass studentClass = store.studentClass(studentId, classId);
		if (studentClass == null || studentClass.getEnabled() == 0) {
			return new ExecuteResult<>(ResultCode.SUCCESS, null);
		}
		Student student = store.student(studentId);
		StudentWallet wallet = student.getStudentWallet();
		boolean refund = tuition.getConsumeType() == ConsumeType.RERURN;
		if (refund) {
			tuition.setFee(Math.abs(tuition.getFee()));
			tuition.setReceivableFee(Math.abs(tuition.getReceivableFee()));
			// the hours refunded are those of the lessons not yet consumed: these lessons go
			takeHours(studentClass, tuition.getTuitionHour(), tuition.getFee());
			store.studentCourses.removeIf(c -> c.getStudentId() == studentId && c.getClassId() == classId && !c.isConsumed());
		} else {
			studentClass.setBugHour(studentClass.getBugHour() + tuition.getTuitionHour());
			studentClass.setPaid(DoubleMathUtil.add(studentClass.getPaid(), tuition.getFee(), 2));
		}
		keep(tuition, wallet);
		if (!refund) {
			report(tuition, studentClass);
		}
		return new ExecuteResult<>(ResultCode.SUCCESS, tuitionView(tuition));
	}

	/**
	 * Stores the tuition, dated now, its fee moved by the wallet's rule: a refund (退课时, 退班)
	 * first fills the overdraft used, then the balance; a payment takes the balance first, the
	 * rest from the usable overdraft. The movement is kept as an account record of its type (报班,
	 * 续课时, 退课时, 退班), the money signed as the wallet moved, with the balance after it.
	 * Renewals, refunds, enrolments (StudentCalls.pay) and exits are kept so.
	 */
	void keep(Tuition tuition, StudentWallet wallet) {
		if (refund(tuition)) {
			StudentWalletUtil.addMoneyFor(wallet, Math.abs(tuition.getFee()));
		} else {
			StudentWalletUtil.shouldPayFor(wallet, tuition.getFee());
		}
		tuition.setFeeDate(new Date());
		store.tuitions.add(tuition);
		ChargeRecord record = new ChargeRecord();
		record.setChargeId(store.nextId());
		record.setStudent(new Student(tuition.getStudent().getStudentId()));
		record.setType(ChargeType.getChargeType(ConsumeType.getConsumeName(tuition.getConsumeType())));
		record.setAccountType(1);
		record.setTeachClass(store.teachClassView(tuition.getTeachClass().getClassId()));
		record.setMoney(DoubleMathUtil.sub(0, signedFee(tuition)));
		record.setBalance(wallet.getBalance());
		record.setInputId(tuition.getInputId());
		record.setInputName(tuition.getInputName());
		record.setRemark(tuition.getRemark());
		record.setCreateDate(tuition.getFeeDate());
		store.chargeRecords.add(record);
	}

	/**
	 * Keeps the tuition paid for the place as a report of the charge stream (排课记录, 收费流水):
	 * a renewal's, or an enrolment's (StudentCalls.addStudentClass).
	 */
	void report(Tuition tuition, StudentClass place) {
		Student student = store.student(place.getStudentId());
		StudentReport report = new StudentReport();
		report.setReportId(store.nextId());
		report.setStudentId(student.getStudentId());
		report.setStudentName(student.getStudentName());
		report.setStudentCode(student.getStudentCode());
		report.setClassId(place.getClassId());
		report.setClassName(store.teachClass(place.getClassId()).getClassName());
		report.setSchoolId(student.getSchool().getSchoolId());
		report.setConsumeType(tuition.getConsumeType());
		report.setBugHour(tuition.getTuitionHour());
		report.setReceiptsFee(tuition.getFee());
		report.setReceivableFee(tuition.getReceivableFee());
		report.setDeductMethod(place.getDeductMethod());
		report.setInputId(tuition.getInputId());
		report.setInputName(tuition.getInputName());
		report.setRemark(tuition.getRemark());
		report.setCreateDate(tuition.getFeeDate());
		store.studentReports.add(report);
	}

	/**
	 * Takes hours from the place with their receivable (应收), at the place's share per hour, and
	 * the money given back for them off what was paid: what a later 退班 offers is then what was
	 * paid less what was consumed and given back.
	 */
	static void takeHours(StudentClass place, int hours, double money) {
		int held = place.getBugHour();
		place.setReceivableFee(held == 0 ? 0 : DoubleMathUtil.div(DoubleMathUtil.mul(place.getReceivableFee(), held - hours), held, 2));
		place.setPaid(DoubleMathUtil.sub(place.getPaid(), money, 2));
		place.setBugHour(held - hours);
	}

	/** a refund (退课时, 退班), which gives money back */
	private static boolean refund(Tuition tuition) {
		return tuition.getConsumeType() == ConsumeType.RERURN || tuition.getConsumeType() == ConsumeType.OUTCLASS;
	}

	/** a tuition's fee as income counts it: refunds (退课时, 退班) negative, whatever sign they are stored with */
	static double signedFee(Tuition tuition) {
		return refund(tuition) ? DoubleMathUtil.sub(0, Math.abs(tuition.getFee())) : tuition.getFee();
	}

	public PageResult<Tuition> pagedTuitions(PageRequest request) {
		return Paging.page(request, store.tuitions.stream().map(this::tuitionView).toList());
	}

	/**
	 * The stored student with its classes.
	 */
	public Student getStudenByStudentCode(String studentCode) {
		Student student = store.students.stream().filter(s -> s.getStudentCode().equals(studentCode)).findFirst().orElse(null);
		if (student == null) {
			return null;
		}
		Student view = studentView(student.getStudentId());
		view.setStudentClasses(store.studentClasses.stream().filter(sc -> sc.getStudentId() == student.getStudentId()).map(sc -> {
			StudentClass studentClass = Store.copy(sc, StudentClass.class);
			studentClass.setStudent(null);
			studentClass.setTeachClass(store.teachClassView(sc.getClassId()));
			return studentClass;
		}).toList());
		return view;
	}

	public List<StudentFeesFlow> findStudentfeesFlow(int studentId) {
		return store.studentFeesFlows.stream().filter(f -> f.getStudentId() == studentId).toList();
	}

	/**
	 * A copy of the wallet that names its student, so that updateStudentWallet finds it.
	 */
	public StudentWallet findStudentWalletByStudentId(int studentId) {
		Student student = store.student(studentId);
		if (student == null || student.getStudentWallet() == null) {
			return null;
		}
		StudentWallet wallet = Store.copy(student.getStudentWallet(), StudentWallet.class);
		wallet.setStudentId(studentId);
		return wallet;
	}

	/**
	 * Sets the overdraft limit and remark; the overdraft already used stays used, so the usable
	 * part moves with the limit.
	 */
	public ExecuteResult<StudentWallet> updateStudentWallet(StudentWallet studentWallet) {
		Student student = store.student(studentWallet.getStudentId());
		if (student == null) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		StudentWallet wallet = student.getStudentWallet();
		double used = wallet.getOverdraft() - wallet.getOverdraftUsable();
		wallet.setOverdraft(studentWallet.getOverdraft());
		wallet.setOverdraftUsable(studentWallet.getOverdraft() - used);
		wallet.setRemark(studentWallet.getRemark());
		return new ExecuteResult<>(ResultCode.SUCCESS, findStudentWalletByStudentId(student.getStudentId()));
	}

	public OverdraftRecord saveOrUpdateOverdraftRecord(OverdraftRecord overdraftRecord) {
		store.overdraftRecords.add(overdraftRecord);
		return overdraftRecord;
	}

	/**
	 * The school's students (accountMethod 0) or attended classes (1), by code and name, newest
	 * first by creation or update time (timeMethod 1), with the sums of the charges, refunds and
	 * balances of all the rows found. Rows are maps in the shape the screen reads.
	 */
	public ConsumePageResulet<StudentAccount> pagedStudentWallet(StudentAccountQuery request) {
		JsonObject query = RestFactory.GSON.toJsonTree(request).getAsJsonObject();
		String name = query.has("studentName") ? query.get("studentName").getAsString() : null;
		String code = query.has("studentCode") ? query.get("studentCode").getAsString() : null;
		boolean byUpdate = query.get("timeMethod").getAsInt() == 1;
		List<Student> students = store.students.stream()
				.filter(s -> s.getSchool().getSchoolId() == query.get("schoolId").getAsInt())
				.filter(s -> name == null || s.getStudentName().contains(name))
				.filter(s -> code == null || s.getStudentCode().equals(code))
				.sorted(Comparator.comparing(s -> byUpdate && s.getUpdateDate() != null ? s.getUpdateDate() : s.getCreateDate(),
						Comparator.nullsLast(Comparator.reverseOrder())))
				.toList();
		List<Map<String, Object>> rows = new ArrayList<>();
		double amount = 0, refund = 0, remain = 0;
		for (Student s : students) {
			List<ChargeRecord> records = store.chargeRecords.stream().filter(r -> r.getStudent().getStudentId() == s.getStudentId()).toList();
			if (query.get("accountMethod").getAsInt() == 0) {
				Map<String, Object> wallet = new LinkedHashMap<>();
				wallet.put("balance", s.getStudentWallet().getBalance());
				wallet.put("amountMoney", sum(records, r -> r.getAccountType() == 1 && r.getType() == ChargeType.CHARGE));
				wallet.put("refundMoney", sum(records, r -> r.getAccountType() == 1 && r.getType() == ChargeType.RETURNs));
				Map<String, Object> student = studentMap(s);
				student.put("studentWallet", wallet);
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("student", student);
				row.put("availableMoney", s.getStudentWallet().getBalance() + s.getStudentWallet().getOverdraftUsable());
				rows.add(row);
				amount += (double) wallet.get("amountMoney");
				refund += (double) wallet.get("refundMoney");
				remain += s.getStudentWallet().getBalance();
			} else {
				for (StudentClass sc : store.studentClasses) {
					if (sc.getStudentId() != s.getStudentId() || sc.getEnabled() == 0) {
						continue;
					}
					TeachClass teachClass = store.teachClassView(sc.getClassId());
					Predicate<ChargeRecord> ofClass = r -> r.getAccountType() == 2 && r.getTeachClass() != null && r.getTeachClass().getClassId() == sc.getClassId();
					Map<String, Object> account = studentMap(s);
					account.put("balance", store.classMoney(sc));
					account.put("amountMoney", sum(records, ofClass.and(r -> r.getType() == ChargeType.CHARGE)));
					account.put("refundMoney", sum(records, ofClass.and(r -> r.getType() == ChargeType.RETURNs)));
					account.put("transferMoney", sum(records, ofClass.and(r -> r.getType() == ChargeType.TRANSFERIN || r.getType() == ChargeType.TRANSFEROUT)));
					// what was paid less the income of the consumed lessons: what leaving gives back
					double unconsumed = new StudentCalls(store).getRefundMoneyByStudentClass(s.getStudentId(), sc.getClassId());
					account.put("unconsumedMoney", unconsumed);
					account.put("teachClass", Map.of("classId", teachClass.getClassId(), "className", teachClass.getClassName()));
					rows.add(Map.of("studentClass", account));
					amount += (double) account.get("amountMoney");
					refund += unconsumed;
					remain += store.classMoney(sc);
				}
			}
		}
		ConsumePageResulet<StudentAccount> result = new ConsumePageResulet<>();
		PageResult<Map<String, Object>> page = Paging.page(query.get("page").getAsInt(), query.get("pageSize").getAsInt(), rows);
		result.setContent(page.getContent());
		result.setTotalElements(page.getTotalElements());
		result.setAmountMoney(amount);
		result.setRefundMoney(refund);
		result.setRemainMoney(remain);
		return result;
	}

	/**
	 * The orders of the filter made from startDate (included) to endDate (excluded), when given,
	 * newest first, with their student and school.
	 */
	public PageResult<ErpOrderInfo> pagedOrders(OrdersQuery<?> request) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		return Paging.page(request, store.erpOrderInfos.stream()
				.filter(o -> request.getStartDate() == null || day.format(o.getCreateTime()).compareTo(request.getStartDate()) >= 0)
				.filter(o -> request.getEndDate() == null || day.format(o.getCreateTime()).compareTo(request.getEndDate()) < 0)
				.sorted(Comparator.comparing(ErpOrderInfo::getCreateTime).reversed()).map(o -> {
			ErpOrderInfo view = Store.copy(o, ErpOrderInfo.class);
			view.setStudent(studentView(o.getStudent().getStudentId()));
			view.setSchool(Objects.requireNonNullElse(store.school(o.getSchool().getSchoolId()), o.getSchool()));
			return view;
		}).toList());
	}

	/**
	 * 退班流水: the exits (tuitions of 退班) of the school's students made from createTimeStr to
	 * createTimeEnd (whole days), by student name and code and by the class's deduct method,
	 * newest first; rows from firstIndex up to lastIndex. A row's retreatId is the tuition's place
	 * in the store.
	 */
	public MybatisPage<Map<String, Object>> pagesByRetreatClass(Map<String, Object> map) {
		Number schoolId = (Number) map.get("schoolId");
		Number deductMethod = (Number) map.get("deductMethod");
		String start = (String) map.get("createTimeStr");
		String end = (String) map.get("createTimeEnd");
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int i = store.tuitions.size() - 1; i >= 0; i--) {
			Tuition tuition = tuitionView(store.tuitions.get(i));
			Student student = tuition.getStudent();
			TeachClass teachClass = tuition.getTeachClass();
			StudentClass studentClass = store.studentClass(student.getStudentId(), teachClass.getClassId());
			if (tuition.getConsumeType() == ConsumeType.OUTCLASS
					&& (schoolId == null || student.getSchool().getSchoolId() == schoolId.intValue())
					&& (start == null || day.format(tuition.getFeeDate()).compareTo(start) >= 0)
					&& (end == null || day.format(tuition.getFeeDate()).compareTo(end) <= 0)
					&& Paging.contains(student.getStudentName(), map.get("studentName")) && Paging.contains(student.getStudentCode(), map.get("studentCode"))
					&& (deductMethod == null || studentClass != null && studentClass.getDeductMethod() == deductMethod.intValue())) {
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("retreatId", i + 1);
				row.put("studentCode", student.getStudentCode());
				row.put("studentName", student.getStudentName());
				row.put("className", teachClass.getClassName());
				row.put("deductMethod", studentClass == null ? "" : studentClass.getDeductMethod() == 1 ? "预扣费" : "课次扣费");
				row.put("tuitionHour", tuition.getTuitionHour());
				row.put("fee", tuition.getFee());
				row.put("inputName", tuition.getInputName());
				row.put("feeDate", RestFactory.GSON.toJsonTree(tuition.getFeeDate()).getAsString());
				row.put("remark", tuition.getRemark());
				rows.add(row);
			}
		}
		return Paging.mybatisPage(rows, ((Number) map.get("firstIndex")).intValue(), ((Number) map.get("lastIndex")).intValue());
	}

	/**
	 * Teacher rewards of the period: one row per teacher (trId the teacherId).
	 */
	public MybatisPage<TeacherRewardVo> pagedTeacherReward(Map<String, Object> params) {
		String teacherName = (String) params.get("teacherName");
		List<TeacherRewardVo> rows = rewards(params, c -> teacherName == null || c.getTeacherName().contains(teacherName), StudentCourse::getTeacherId);
		return Paging.mybatisPage((Map<?, ?>) params.get("pager"), rows);
	}

	/**
	 * A teacher's rewards of the period by class (trId the classId), for one way of teaching:
	 * "0" team lessons, "1" other lessons billed by the hour, "2" monthly (day) classes.
	 */
	public List<TeacherRewardVo> queryTeacherRewardsByClass(Map<String, Object> params) {
		String teachMethod = (String) params.get("teachMethod");
		return rewards(params, c -> switch (teachMethod) {
			case "2" -> c.getCourseType() == CourseType.MONTH;
			case "0" -> c.getCourseType() != CourseType.MONTH && c.getTeachMethod() == TeachMethod.TEAM;
			default -> c.getCourseType() != CourseType.MONTH && c.getTeachMethod() != TeachMethod.TEAM;
		}, StudentCourse::getClassId);
	}

	/**
	 * A teacher's rewards of the period in one class, one row per lesson (trId the sccId).
	 */
	public MybatisPage<TeacherRewardVo> pageTeacherRewardInfoByClass(Map<String, Object> params) {
		int classId = ((Number) params.get("classId")).intValue();
		List<TeacherRewardVo> rows = rewards(params, c -> c.getClassId() == classId, StudentCourse::getSccId);
		return Paging.mybatisPage((Map<?, ?>) params.get("pager"), rows);
	}

	/**
	 * Reviewed (valid) lessons of the school in [startDate, endDate], of the teacher if given and
	 * of the filter, summed by the key: the reward of a lesson is the money it consumes (hours
	 * times the hour price paid) times the reward share, in percent, of the report that booked it
	 * (else of the student class; none: no reward).
	 */
	List<TeacherRewardVo> rewards(Map<String, Object> params, Predicate<StudentCourse> filter, Function<StudentCourse, Integer> key) {
		Number teacherId = (Number) params.get("teacherId");
		Number schoolId = (Number) params.get("schoolId");
		String start = (String) params.get("startDate");
		String end = (String) params.get("endDate");
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		Map<Integer, JsonObject> rows = new LinkedHashMap<>();
		store.studentCourses.stream()
				.filter(c -> c.isValid() && (schoolId == null || c.getSchoolId() == schoolId.intValue())
						&& (teacherId == null || c.getTeacherId() == teacherId.intValue())
						&& (start == null || day.format(c.getStartTime()).compareTo(start) >= 0) && (end == null || day.format(c.getStartTime()).compareTo(end) <= 0))
				.filter(filter)
				.sorted(Comparator.comparing(StudentCourse::getStartTime))
				.forEach(c -> {
					// the share (分成比例, in percent) of the report that booked the lesson, else of the student class
					StudentReport report = store.studentReports.stream().filter(r -> Objects.equals(r.getReportId(), c.getLinkId())).findFirst().orElse(null);
					StudentClass studentClass = store.studentClass(c.getStudentId(), c.getClassId());
					Double ratio = report != null && report.getRewardRatio() != null ? report.getRewardRatio()
							: studentClass != null ? studentClass.getRewardRatio() : null;
					double money = (c.getReceiptsFee() == null ? 0 : c.getReceiptsFee()) * c.getClassTime() * (ratio == null ? 0 : ratio) / 100;
					JsonObject row = rows.computeIfAbsent(key.apply(c), k -> {
						JsonObject vo = new JsonObject();
						vo.addProperty("trId", k);
						vo.addProperty("teacherId", c.getTeacherId());
						vo.addProperty("teacherName", c.getTeacherName());
						vo.addProperty("classId", c.getClassId());
						vo.addProperty("className", c.getClassName());
						vo.addProperty("courseId", c.getCourseId());
						vo.add("teachMethod", RestFactory.GSON.toJsonTree(c.getTeachMethod()));
						vo.addProperty("gradeName", c.getGradeName());
						vo.addProperty("subjectName", c.getSubjectName());
						vo.addProperty("rewardMoney", 0.0);
						return vo;
					});
					row.addProperty("rewardMoney", DoubleMathUtil.add(row.get("rewardMoney").getAsDouble(), money));
				});
		return rows.values().stream().map(row -> RestFactory.GSON.fromJson(row, TeacherRewardVo.class)).collect(Collectors.toList());
	}

	private static double sum(List<ChargeRecord> records, Predicate<ChargeRecord> filter) {
		return records.stream().filter(filter).mapToDouble(r -> r.getMoney() == null ? 0 : r.getMoney()).sum();
	}

	private static Map<String, Object> studentMap(Student s) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("studentId", s.getStudentId());
		map.put("studentCode", s.getStudentCode());
		map.put("studentName", s.getStudentName());
		return map;
	}

	private Student studentView(int studentId) {
		Student student = Store.copy(store.student(studentId), Student.class);
		student.setStudentClasses(null);
		return student;
	}

	private Tuition tuitionView(Tuition tuition) {
		Tuition view = Store.copy(tuition, Tuition.class);
		view.setStudent(studentView(tuition.getStudent().getStudentId()));
		view.setTeachClass(store.teachClassView(tuition.getTeachClass().getClassId()));
		return view;
	}

	/**
	 * pay/viewOrderInfo.do with windowType=view (MoneyCalls.PayPage hands it on): the order page.
	 * The client fills its hidden fields (orderId, amount, ...) and calls loadData(), which shows
	 * them and asks the same URL with the orderId for the stored order's state.
	 */
	static void viewOrderInfo(Store store, HttpExchange exchange, Map<String, List<String>> query) throws IOException {
		if (query.containsKey("orderId")) {
			String orderId = query.get("orderId").get(0);
			String state = store.erpOrderInfos.stream().filter(o -> orderId.equals(o.getOrderId()))
					.map(o -> OrderStateEnum.WZF.getValueByKey(o.getStateId() + "")).findFirst().orElse("订单不存在");
			Dispatcher.send(exchange, 200, "text/plain; charset=UTF-8", state.getBytes(StandardCharsets.UTF_8));
			return;
		}
		String fields = Stream.of("returnCode", "codeUrl", "orderId", "amount", "payType", "studentName", "schoolName", "payTypeText")
				.map(id -> "<input type=\"hidden\" id=\"" + id + "\"/>").collect(Collectors.joining());
		String page = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>订单详情</title><script>"
				+ "function v(id){return document.getElementById(id).value;}"
				+ "function loadData(){var x=new XMLHttpRequest();x.open('GET','viewOrderInfo.do?windowType=view&orderId='+encodeURIComponent(v('orderId')),false);x.send();"
				+ "document.getElementById('order').innerHTML='<p>学校：'+v('schoolName')+'</p><p>学员：'+v('studentName')+'</p><p>订单编号：'+v('orderId')"
				+ "+'</p><p>金额：￥'+v('amount')+'</p><p>支付方式：'+v('payTypeText')+'</p><p>订单状态：'+x.responseText+'</p>';}"
				+ "</script></head><body>" + fields + "<div id=\"order\"></div></body></html>";
		Dispatcher.send(exchange, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
	}
}
