/*
 * Stand-in for the school's server: the calls of the student money screens (student accounts,
 * students short of balance, charges with their images and online orders, vouchers, refunds,
 * transfers, overdraft records and lesson consumption), and the order page under pay/.
 */
package com.obrira.koala.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.ErpOrderInfo;
import com.obrira.koala.entity.OverdraftRecord;
import com.obrira.koala.entity.RefundApplication;
import com.obrira.koala.entity.School;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentFeesFlow;
import com.obrira.koala.entity.StudentWallet;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.meta.DeductMethodEnum;
import com.obrira.koala.entity.meta.PayTypeEnum;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.rest.query.StudentAccountQuery;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.util.StudentWalletUtil;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.ChargeType;
import com.obrira.koala.vo.ErpVoucherInfo;
import com.obrira.koala.vo.StudentAccount;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import retrofit.mime.TypedFile;

/**
 * Methods mirror HttpService (same name, parameter types and return type). A student's wallet is
 * its studentWallet, changed as the client's StudentWalletUtil does (money paid in refills used
 * overdraft first; money paid out beyond the balance uses overdraft). A class account is the
 * balance of the student's StudentClass. Every movement of money is kept as a ChargeRecord: its
 * type (ChargeType) tells what it was, its money is negative only for a refund (退费, as in the
 * seed), and balance is the account's balance after it.
 */
class MoneyCalls {

	private final Store store;

	MoneyCalls(Store store) {
		this.store = store;
	}

	/**
	 * 1 when the school takes part in the parent membership (家长会员) and its vouchers, else 0:
	 * a seed setting.
	 */
	public int checkCropIsJoin() {
		return store.cropIsJoin;
	}

	public School getTeachPlaceById(int schoolId) {
		return store.school(schoolId);
	}

	/**
	 * A charge into the student account (accountType 1) or a class account (2). Into a class
	 * account, pay type 7 (转账) moves the money out of the student account. The other fees that
	 * travel on the student (学费, 餐费, 用品费, 其他) are kept as a StudentFeesFlow. A charge into
	 * the student account is also a refundable recharge (ErpVoucherInfo).
	 */
	public ExecuteResult<ChargeRecord> addCharge(ChargeRecord chargeRecord) {
		Student student = store.student(chargeRecord.getStudent().getStudentId());
		if (student == null) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		Student sent = chargeRecord.getStudent();
		chargeRecord.setStudent(student);
		if (chargeRecord.getCreateDate() == null) {
			chargeRecord.setCreateDate(new Date());
		}
		double money = chargeRecord.getMoney();
		StudentWallet wallet = student.getStudentWallet();
		if (chargeRecord.getAccountType() == 2) {
			StudentClass studentClass = store.studentClass(student.getStudentId(), chargeRecord.getTeachClass().getClassId());
			if (studentClass == null) {
				return new ExecuteResult<>(ResultCode.FAIL);
			}
			if (chargeRecord.getPayType() == PayTypeEnum.ZZ.getPayType()) {
				StudentWalletUtil.shouldPayFor(wallet, money);
				record(student, ChargeType.TRANSFEROUT, chargeRecord.getPayType(), money, wallet.getBalance(), chargeRecord);
			}
			studentClass.setPaid(DoubleMathUtil.add(studentClass.getPaid(), money, 2));
			chargeRecord.setBalance(store.classMoney(studentClass));
		} else {
			StudentWalletUtil.addMoneyFor(wallet, money);
			chargeRecord.setBalance(wallet.getBalance());
			if (chargeRecord.getType() == ChargeType.CHARGE) {
				recharge(student, chargeRecord);
			}
		}
		chargeRecord.setChargeId(store.nextId());
		store.chargeRecords.add(chargeRecord);
		if (sent.getStudyMoney() != null) {
			StudentFeesFlow flow = new StudentFeesFlow();
			flow.setStudentId(student.getStudentId());
			flow.setStudyMoney(sent.getStudyMoney());
			flow.setFoodMoney(sent.getFoodMoney());
			flow.setSuppliesMoney(sent.getSuppliesMoney());
			flow.setOtherMoney(sent.getOtherMoney());
			flow.setPayType(sent.getPayType());
			flow.setInputName(chargeRecord.getInputName());
			flow.setCreateDate(chargeRecord.getCreateDate());
			flow.setRemark(sent.getRemark());
			store.studentFeesFlows.add(flow);
		}
		return new ExecuteResult<>(ResultCode.SUCCESS, chargeRecord);
	}

	/**
	 * Kept as data/charge/{chargeRecordId}.jpg.
	 */
	public ExecuteResult saveChargeImage(int chargeRecordId, TypedFile file) throws IOException {
		if (store.chargeRecords.stream().noneMatch(c -> c.getChargeId() == chargeRecordId)) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		store.files.put("data/charge/" + chargeRecordId + ".jpg", Files.readAllBytes(file.file().toPath()));
		return new ExecuteResult<>(ResultCode.SUCCESS);
	}

	/**
	 * A new order (an orderId not stored yet) is kept unpaid (stateId 0) and answered FAIL: the
	 * payment is not confirmed. Confirming a stored unpaid or paid order puts its amounts into the
	 * account as a charge and marks it processed (3).
	 */
	public ExecuteResult<ErpOrderInfo> saveRecharge(ErpOrderInfo erpOrderInfo) {
		ErpOrderInfo order = store.erpOrderInfos.stream().filter(o -> erpOrderInfo.getOrderId().equals(o.getOrderId())).findFirst().orElse(null);
		if (order == null) {
			erpOrderInfo.setId(store.nextId());
			erpOrderInfo.setStateId(0);
			erpOrderInfo.setCreateTime(new Date());
			store.erpOrderInfos.add(erpOrderInfo);
			return new ExecuteResult<>(ResultCode.FAIL, erpOrderInfo);
		}
		if (order.getStateId() > 1) {
			return new ExecuteResult<>(ResultCode.FAIL, order);
		}
		ChargeRecord charge = new ChargeRecord();
		Student student = new Student(order.getStudent().getStudentId());
		student.setStudyMoney(order.getStudyMoney());
		student.setFoodMoney(order.getFoodMoney());
		student.setSuppliesMoney(order.getSuppliesMoney());
		student.setOtherMoney(order.getOtherMoney());
		student.setPayType(order.getPayType());
		charge.setStudent(student);
		charge.setType(ChargeType.CHARGE);
		charge.setPayType(order.getPayType());
		charge.setAccountType(order.getAccountType());
		charge.setTeachClass(order.getTeachClass());
		charge.setMoney(order.getMoney());
		charge.setInputId(order.getUser().getUserId());
		charge.setInputName(order.getUser().getRealName());
		charge.setRemark("订单 " + order.getOrderId());
		ExecuteResult<ChargeRecord> charged = addCharge(charge);
		if (charged.getResultCode() != ResultCode.SUCCESS) {
			return new ExecuteResult<>(ResultCode.ERROR, order);
		}
		order.setStateId(3);
		return new ExecuteResult<>(ResultCode.SUCCESS, order);
	}

	/**
	 * The first record takes the money out of its student's account, the second puts it into
	 * its student's; refused when the first account's balance is short.
	 */
	public ExecuteResult<ChargeRecord> addTransferAccountsCharge(List<ChargeRecord> list) {
		for (ChargeRecord record : list) {
			record.setStudent(store.student(record.getStudent().getStudentId()));
		}
		ChargeRecord out = list.get(0);
		if (out.getStudent().getStudentWallet().getBalance() < out.getMoney()) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		for (ChargeRecord record : list) {
			StudentWallet wallet = record.getStudent().getStudentWallet();
			if (record.getType() == ChargeType.TRANSFEROUT) {
				StudentWalletUtil.shouldPayFor(wallet, record.getMoney());
			} else {
				StudentWalletUtil.addMoneyFor(wallet, record.getMoney());
			}
			record.setChargeId(store.nextId());
			record.setAccountType(1);
			record.setPayType(PayTypeEnum.ZZ.getPayType());
			record.setCreateDate(new Date());
			record.setBalance(wallet.getBalance());
			store.chargeRecords.add(record);
		}
		return new ExecuteResult<>(ResultCode.SUCCESS, out);
	}

	/**
	 * The student's recharges at the school that still hold refundable money, oldest first.
	 */
	public List<ErpVoucherInfo> getErpVoucherInfoByStuId(String studentUuid, String schoolUuid) {
		return store.erpVoucherInfos.stream()
				.filter(v -> studentUuid.equals(v.getStudentUuid()) && schoolUuid.equals(v.getSchoolUuid())
						&& v.getReturnMoney().signum() > 0)
				.sorted(Comparator.comparing(ErpVoucherInfo::getCreateDate)).toList();
	}

	public String getErpVoucherRemarkInfoByUuid(String uuid) {
		return store.erpVoucherInfos.stream().filter(v -> v.getUuid().equals(uuid)).map(ErpVoucherInfo::getRemark).findFirst().orElse(null);
	}

	/**
	 * The vouchers of the family account: isSelf 1 those given by the class's own school, 0 those
	 * of the other (alliance) schools.
	 */
	public List<ErpVoucherInfo> getStudentVouchers(int classId, String familyAccount, int isSelf) {
		TeachClass teachClass = store.teachClass(classId);
		int schoolId = teachClass == null ? 0 : teachClass.getSchool().getSchoolId();
		return store.erpVoucherInfos.stream()
				.filter(v -> v.getFamilyAccount() != null && v.getFamilyAccount().equals(familyAccount)
						&& v.getVoucherMoney().signum() > 0 && (v.getSchoolId() == schoolId) == (isSelf == 1))
				.toList();
	}

	/**
	 * Takes the requested money (money) out of the student's account; what is not paid back
	 * (money less returnMoney) stays with the school. The recharges sent back carry what is still
	 * refundable of each and are stored so. The refund's record keeps the way it is paid back
	 * (category): 现金 (0) as the cash pay type; 钱包 (1) has no pay type of its own (0, 其他).
	 */
	public ExecuteResult<RefundApplication> addRefundApplication(RefundApplication vo) {
		Student student = store.student(vo.getStudent().getStudentId());
		if (student == null || vo.getMoney() > student.getStudentWallet().getBalance()) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		for (ErpVoucherInfo returned : vo.getErpVoucherInfoList()) {
			for (ErpVoucherInfo stored : store.erpVoucherInfos) {
				if (stored.getUuid().equals(returned.getUuid())) {
					stored.setReturnMoney(returned.getReturnMoney());
					stored.setReturnedMoney(returned.getReturnedMoney());
				}
			}
		}
		StudentWalletUtil.shouldPayFor(student.getStudentWallet(), vo.getMoney());
		vo.setStudent(student);
		store.refundApplications.add(vo);
		ChargeRecord refund = new ChargeRecord();
		refund.setInputId(vo.getInputId());
		refund.setInputName(vo.getInputName());
		refund.setRemark(vo.getRemark());
		record(student, ChargeType.RETURNs, vo.getCategory() == 0 ? PayTypeEnum.XJ.getPayType() : 0, -vo.getMoney(), student.getStudentWallet().getBalance(), refund);
		return new ExecuteResult<>(ResultCode.SUCCESS, vo);
	}

	/**
	 * Newest first.
	 */
	public List<OverdraftRecord> findAllOverdraftRecordByStudentId(int studentId) {
		return store.overdraftRecords.stream().filter(r -> r.getStudentId() == studentId)
				.sorted(Comparator.comparing(OverdraftRecord::getCreateTime).reversed()).toList();
	}

	/**
	 * The school's students, by name and code (contains), each with the totals of its account:
	 * charged in (充值 and 转入), refunded, the balance, the overdraft used, and consumed (what
	 * went out otherwise: charged in less refunded and balance, plus the overdraft used).
	 */
	public PageResult<StudentAccount> pagedStudentAccount(StudentAccountQuery request) {
		JsonObject query = RestFactory.GSON.toJsonTree(request).getAsJsonObject();
		int schoolId = query.get("schoolId").getAsInt();
		String name = query.has("studentName") ? query.get("studentName").getAsString() : "";
		String code = query.has("studentCode") ? query.get("studentCode").getAsString() : "";
		List<StudentAccount> accounts = store.students.stream()
				.filter(s -> s.getSchool().getSchoolId() == schoolId && s.getStudentName().contains(name)
						&& s.getStudentCode().contains(code))
				.map(this::account).toList();
		return Paging.page(query.get("page").getAsInt(), query.get("pageSize").getAsInt(), accounts);
	}

	/**
	 * The school's students whose name contains studentName, as the accounts a transfer can go to.
	 */
	public List<StudentAccount> getStudentAccountByName(int schoolId, String studentName) {
		return store.students.stream()
				.filter(s -> s.getSchool().getSchoolId() == schoolId && s.getStudentName().contains(studentName == null ? "" : studentName))
				.map(this::account).toList();
	}

	/**
	 * The students that pass the filter, of the list that the filter "pageType" names: OVERDRAFT
	 * (欠款) those using overdraft, BALANCE (余额不足) those whose balance is used up.
	 */
	public PageResult<Student> pagedStudentsOverDraftWarn(PageRequest request) {
		JsonObject json = RestFactory.GSON.toJsonTree(request).getAsJsonObject();
		JsonObject filter = json.getAsJsonObject("filter");
		String pageType = "";
		for (JsonElement f : filter.getAsJsonArray("filters")) {
			if ("pageType".equals(f.getAsJsonObject().get("field").getAsString())) {
				pageType = f.getAsJsonObject().get("value").getAsString();
			}
		}
		filter.getAsJsonArray("filters").asList().removeIf(f -> "pageType".equals(f.getAsJsonObject().get("field").getAsString()));
		boolean overdraft = "OVERDRAFT".equals(pageType);
		List<Student> students = store.students.stream()
				.filter(s -> s.getStudentWallet() != null && (overdraft ? s.getStudentWallet().getOverdraftUsable() < s.getStudentWallet().getOverdraft()
						: s.getStudentWallet().getBalance() <= 0)
						&& Paging.passes(filter, RestFactory.GSON.toJsonTree(s)))
				.toList();
		return Paging.page(json.get("page").getAsInt(), json.get("pageSize").getAsInt(), students);
	}

	/**
	 * The student's lessons that were consumed (valid or consumed) between curriculumDateStr and
	 * curriculumDateEnd, of class classId (0: any) whose name contains className, oldest first.
	 * accountBalance is the class account's balance just after the lesson was consumed
	 * (Store.settle); for a lesson not consumed, that before the next consumed lesson of its class,
	 * or today's when none follows.
	 */
	public List<Map<String, Object>> queryStudentCurriculumRecord(Map<String, Object> map) {
		int studentId = number(map.get("studentId"));
		int classId = number(map.get("classId"));
		String className = map.get("className") == null ? "" : (String) map.get("className");
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat time = new SimpleDateFormat("HH:mm");
		List<StudentCourse> lessons = store.studentCourses.stream()
				.filter(sc -> sc.getStudentId() == studentId && (sc.isValid() || sc.isConsumed())
						&& (classId == 0 || sc.getClassId() == classId) && sc.getClassName().contains(className))
				.sorted(Comparator.comparing(StudentCourse::getStartTime)).toList();
		List<Map<String, Object>> rows = new ArrayList<>();
		for (StudentCourse lesson : lessons) {
			String date = day.format(lesson.getCurriculumDate());
			if ((map.get("curriculumDateStr") != null && date.compareTo((String) map.get("curriculumDateStr")) < 0)
					|| (map.get("curriculumDateEnd") != null && date.compareTo((String) map.get("curriculumDateEnd")) > 0)) {
				continue;
			}
			StudentClass studentClass = store.studentClass(studentId, lesson.getClassId());
			// a lesson not consumed stands before the next consumed lesson of its class, else today
			StudentCourse next = lessons.stream().filter(l -> l.getClassId() == lesson.getClassId() && l.isConsumed()
					&& !l.getStartTime().before(lesson.getStartTime())).findFirst().orElse(null);
			Double balance = studentClass == null ? null : next == null ? store.classMoney(studentClass) : store.balances.get(next.getSccId());
			if (balance != null && next != null && next != lesson && studentClass.getDeductMethod() != DeductMethodEnum.BBKF.getDeductMethod()) {
				balance = DoubleMathUtil.add(balance, next.getIncome());
			}
			Map<String, Object> row = new HashMap<>();
			row.put("curriculumDate", date);
			row.put("time", time.format(lesson.getStartTime()) + "-" + time.format(lesson.getEndTime()));
			row.put("className", lesson.getClassName());
			row.put("courseName", lesson.getCourseName());
			row.put("teacherName", lesson.getTeacherName());
			row.put("income", lesson.getIncome());
			row.put("accountBalance", balance);
			rows.add(row);
		}
		return rows;
	}

	private StudentAccount account(Student student) {
		double in = 0;
		double refund = 0;
		for (ChargeRecord c : store.chargeRecords) {
			if (c.getStudent().getStudentId() == student.getStudentId() && c.getAccountType() == 1) {
				if (c.getType() == ChargeType.CHARGE || c.getType() == ChargeType.TRANSFERIN) {
					in = DoubleMathUtil.add(in, c.getMoney());
				} else if (c.getType() == ChargeType.RETURNs) {
					refund = DoubleMathUtil.add(refund, Math.abs(c.getMoney()));
				}
			}
		}
		StudentWallet wallet = student.getStudentWallet();
		double balance = wallet.getBalance();
		double overdraft = DoubleMathUtil.sub(wallet.getOverdraft(), wallet.getOverdraftUsable());
		double consumed = DoubleMathUtil.add(DoubleMathUtil.sub(DoubleMathUtil.sub(in, refund), balance), overdraft);
		StudentAccount account = new StudentAccount(student, in, consumed, balance, refund);
		account.setBalanceMoney(balance);
		account.setOverdraft(overdraft);
		account.setAvailableMoney(DoubleMathUtil.add(balance, wallet.getOverdraftUsable()));
		return account;
	}

	/**
	 * Stores a record of the student account, with the operator and remark of another record.
	 */
	private void record(Student student, int type, int payType, double money, double balance, ChargeRecord of) {
		ChargeRecord record = new ChargeRecord();
		record.setChargeId(store.nextId());
		record.setStudent(student);
		record.setType(type);
		record.setPayType(payType);
		record.setAccountType(1);
		record.setMoney(money);
		record.setBalance(balance);
		record.setInputId(of.getInputId());
		record.setInputName(of.getInputName());
		record.setRemark(of.getRemark());
		record.setCreateDate(of.getCreateDate() == null ? new Date() : of.getCreateDate());
		store.chargeRecords.add(record);
	}

	/**
	 * A recharge, refundable in full until refunded, with no voucher.
	 */
	private void recharge(Student student, ChargeRecord charge) {
		ErpVoucherInfo info = new ErpVoucherInfo();
		BigDecimal money = BigDecimal.valueOf(charge.getMoney());
		info.setUuid(UUID.randomUUID().toString());
		info.setStudentUuid(student.getStudentUuid());
		School school = getTeachPlaceById(student.getSchool().getSchoolId());
		info.setSchoolId(school.getSchoolId());
		info.setSchoolUuid(school.getUuid());
		info.setSchoolName(school.getSchoolName());
		info.setManagerId(charge.getInputId());
		info.setRechargeMoney(money);
		info.setReturnMoney(money);
		info.setReturnedMoney(BigDecimal.ZERO);
		info.setConsumedMoney(BigDecimal.ZERO);
		info.setRechargeCousumMoney(BigDecimal.ZERO);
		info.setVoucherMoney(BigDecimal.ZERO);
		info.setVoucherStatus("0");
		info.setFamilyAccount(student.getFamilyAccount());
		info.setRemark(charge.getRemark());
		info.setCreateDate(charge.getCreateDate());
		store.erpVoucherInfos.add(info);
	}

	/** A number of a JSON map (Gson reads them as Double), 0 when missing. */
	private static int number(Object value) {
		return value == null ? 0 : value instanceof Number n ? n.intValue() : Integer.parseInt(value.toString());
	}

	/**
	 * pay/viewOrderInfo.do: the order page that AddChargeController shows before an online
	 * payment. It names a new order number and the code to pay (inputs orderId and codeUrl) and
	 * shows the student, pay type and amount asked for.
	 */
	static class PayPage implements HttpHandler {

		private final Store store;

		PayPage(Store store) {
			this.store = store;
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			Map<String, List<String>> query = Dispatcher.form(exchange.getRequestURI().getRawQuery());
			if (query.containsKey("windowType")) {
				TuitionCalls.viewOrderInfo(store, exchange, query);
				return;
			}
			int studentId = Integer.parseInt(query.get("student.studentId").get(0));
			Student student = store.student(studentId);
			PayTypeEnum payType = PayTypeEnum.getPayTypeEnumByPayType(Integer.parseInt(query.get("payType").get(0)));
			if (student == null || payType == null) {
				Dispatcher.send(exchange, 404, "No such student or pay type");
				return;
			}
			String orderId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + store.nextId();
			String codeUrl = query.get("notifyUrl").get(0) + "?orderId=" + orderId;
			String html = "<html><head><meta charset=\"UTF-8\"></head><body>"
					+ "<h3>考拉社区课堂充值订单</h3>"
					+ "<p>订单号：" + orderId + "</p>"
					+ "<p>学员：" + student.getStudentName() + "（" + student.getStudentCode() + "）</p>"
					+ "<p>支付方式：" + payType.getPayTypeText() + "</p>"
					+ "<p>金额：" + query.get("amount").get(0) + " 元</p>"
					+ "<p>请扫码支付：" + codeUrl + "</p>"
					+ "<input type=\"hidden\" id=\"orderId\" value=\"" + orderId + "\"/>"
					+ "<input type=\"hidden\" id=\"codeUrl\" value=\"" + codeUrl + "\"/>"
					+ "</body></html>";
			Dispatcher.send(exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
		}
	}
}
