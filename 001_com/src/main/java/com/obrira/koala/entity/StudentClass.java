/*
 * Holds one student's enrolment in one teaching class as a serializable record. It keeps the
 * linked Student and TeachClass objects and, separately, their flat ids and names. Around them sit
 * the billing terms (course type, deduction method, hours bought and used, amounts, balance,
 * reward ratio, discount), the key dates, the status code and trial-lesson notes. Beyond plain
 * field storage it carries a JavaFX property for a table check-box, and toString returns the class
 * name.
 */
package com.obrira.koala.entity;

import com.obrira.koala.entity.meta.CourseType;

import java.io.Serializable;
import java.util.Date;

import javafx.beans.property.SimpleBooleanProperty;

/**
 * 学员报班(学员在一个班级里的报读记录)
 */
public class StudentClass implements Serializable {

	/**
	 * A fixed version id, so serialized instances of this class are checked against this value
	 * rather than one computed from the class's shape.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Nothing ties this object to studentId or studentName: setStudent changes neither flat field,
	 * so whoever fills the record must set both to keep them in step.
	 */
	private Student student;//学员
	/**
	 * As with student, setting teachClass leaves classId and className untouched; the two forms
	 * are stored independently.
	 */
	private TeachClass teachClass;//班级
	private int studentId;//学员ID
	private String studentName;//学员姓名
	private int classId;//班级ID
	private String className;//班级名称
	private CourseType courseType;//课程计费方式：课时/包月
	private int deductMethod;//扣费方式 1-预扣费, 2-课次扣费
	/**
	 * The hours fields are plain ints that start at 0. Nothing here checks that consumeHour stays
	 * at or below bugHour.
	 */
	private int bugHour;//购买课时
	private int consumeHour;//已消耗课时
	/**
	 * One field serves two meanings, per the existing note (a per-hour price or an amount
	 * received). Which one applies is not decided inside this class; it is left to whoever reads
	 * or writes it.
	 */
	private double paid;//实收(课时单价或实收金额)
	private double receivableFee;//应收金额
	private double balance;//班级账户余额
	/**
	 * Unlike the other amounts this is a boxed Double, so it is null until set. Unboxing it
	 * without a check throws a NullPointerException.
	 */
	private Double rewardRatio;//分成比例
	private String discountId;//优惠方式(课程包)ID
	private double oldUnitPice;//原课时单价
	private Date joinDate;//报班日期
	private Date courseDate;//开课日期
	private Date courseEnddate;//结课日期(平日班)
	/**
	 * Only 0, 1, 3 and 4 are listed; the int defaults to 0, so a freshly built record reads as
	 * withdrawn until setEnabled is called.
	 */
	private int enabled;//状态 0-已退班, 1-在读, 3-停课, 4-试听
	private String testContent;//试听内容
	private String testResult;//试听结果
	private int inputId;//录入人ID
	private String remark;//备注
	/**
	 * Created with the object, so isChecked and setChecked never meet a null property; it starts
	 * false. RestFactory.GSON writes and reads it as a bare JSON boolean.
	 */
	private SimpleBooleanProperty checked = new SimpleBooleanProperty();//勾选(表格复选框绑定)

	public Student getStudent() {
		return student;
	}

	public void setStudent(Student student) {
		this.student = student;
	}

	public TeachClass getTeachClass() {
		return teachClass;
	}

	public void setTeachClass(TeachClass teachClass) {
		this.teachClass = teachClass;
	}

	public int getStudentId() {
		return studentId;
	}

	public void setStudentId(int studentId) {
		this.studentId = studentId;
	}

	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public int getClassId() {
		return classId;
	}

	public void setClassId(int classId) {
		this.classId = classId;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public CourseType getCourseType() {
		return courseType;
	}

	public void setCourseType(CourseType courseType) {
		this.courseType = courseType;
	}

	public int getDeductMethod() {
		return deductMethod;
	}

	public void setDeductMethod(int deductMethod) {
		this.deductMethod = deductMethod;
	}

	public int getBugHour() {
		return bugHour;
	}

	public void setBugHour(int bugHour) {
		this.bugHour = bugHour;
	}

	public int getConsumeHour() {
		return consumeHour;
	}

	public void setConsumeHour(int consumeHour) {
		this.consumeHour = consumeHour;
	}

	public double getPaid() {
		return paid;
	}

	public void setPaid(double paid) {
		this.paid = paid;
	}

	public double getReceivableFee() {
		return receivableFee;
	}

	public void setReceivableFee(double receivableFee) {
		this.receivableFee = receivableFee;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public Double getRewardRatio() {
		return rewardRatio;
	}

	public void setRewardRatio(Double rewardRatio) {
		this.rewardRatio = rewardRatio;
	}

	public String getDiscountId() {
		return discountId;
	}

	public void setDiscountId(String discountId) {
		this.discountId = discountId;
	}

	public double getOldUnitPice() {
		return oldUnitPice;
	}

	public void setOldUnitPice(double oldUnitPice) {
		this.oldUnitPice = oldUnitPice;
	}

	public Date getJoinDate() {
		return joinDate;
	}

	public void setJoinDate(Date joinDate) {
		this.joinDate = joinDate;
	}

	public Date getCourseDate() {
		return courseDate;
	}

	public void setCourseDate(Date courseDate) {
		this.courseDate = courseDate;
	}

	public Date getCourseEnddate() {
		return courseEnddate;
	}

	public void setCourseEnddate(Date courseEnddate) {
		this.courseEnddate = courseEnddate;
	}

	public int getEnabled() {
		return enabled;
	}

	public void setEnabled(int enabled) {
		this.enabled = enabled;
	}

	public String getTestContent() {
		return testContent;
	}

	public void setTestContent(String testContent) {
		this.testContent = testContent;
	}

	public String getTestResult() {
		return testResult;
	}

	public void setTestResult(String testResult) {
		this.testResult = testResult;
	}

	public int getInputId() {
		return inputId;
	}

	public void setInputId(int inputId) {
		this.inputId = inputId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * isChecked, setChecked and checkedProperty all go through the same property, so a change
	 * made by a bound check-box cell is seen by the getter.
	 */
	public boolean isChecked() {
		return checked.get();
	}

	public SimpleBooleanProperty checkedProperty() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked.set(checked);
	}

	/**
	 * The class name; StudentsController matches its class-name filter against this.
	 */
	@Override
	public String toString() {
		// Returns null until setClassName has been called, so a control showing this record would
		// have no text for it.
		return className;
	}
}
