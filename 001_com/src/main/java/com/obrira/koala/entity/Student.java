/*
 * Holds one student archive together with fields the recharge, follow-up and table pages fill in
 * for their own use. All plain fields go through getters and setters that store values unchecked.
 * The one exception is the checked flag, kept in a JavaFX property so a table's check-box column
 * can bind to it. References to other records (course, school, wallet, classes, user) are held as
 * the caller's own instances, so changes to them show through this student.
 */
package com.obrira.koala.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;

/**
 * 学员(学员档案)
 */
public class Student implements Serializable {

	private static final long serialVersionUID = 1L;
	private int studentId;//学员ID
	private String studentUuid;//学员UUID
	private String studentCode;//学员编号
	private String studentName;//学员姓名
	/**
	 * A primitive, so an unset student reads false.
	 */
	private boolean sex;//性别 true-男
	private Date birthday;//出生日期
	/**
	 * Kept as text, so matching it against a numeric grade id needs a conversion.
	 */
	private String grade;//就读年级，StudyGrade 的 gradeId 文本
	private String attendSchool;//就读学校
	private String cardCode;//身份证号
	private String originPlace;//籍贯
	private String address;//住址
	private String contact;//联系电话
	/**
	 * Two fixed guardian slots, each with its own name, phone and address; a third guardian has no
	 * place here.
	 */
	private String guard1;//监护人1
	private String guardContact1;//监护人1电话
	private String guardAddress1;//监护人1地址
	private String guard2;//监护人2
	private String guardContact2;//监护人2电话
	private String guardAddress2;//监护人2地址
	/**
	 * Kept as text, while intentionLevel below is a primitive int that reads 0 when unset, unlike
	 * the nullable Integer used by FollowInfo.
	 */
	private String source;//学员来源，StudentSourseEum 的 key
	private int intentionLevel;//意向等级
	private Course course;//意向科目
	private School school;//学校
	/**
	 * Null until set; the setter keeps the caller's wallet object.
	 */
	private StudentWallet studentWallet;//学员账户
	/**
	 * Null until set, not an empty list; the setter keeps the caller's own list.
	 */
	private List<StudentClass> studentClasses;//所报班级
	/**
	 * Separate from studentClasses and not worked out from it; an unset classId reads 0 and
	 * className null.
	 */
	private int classId;//当前班级ID(班级账户)
	private String className;//当前班级名称(班级账户)
	/**
	 * Read through getIsReport and getIsAssign, so a bean-style lookup finds them under the names
	 * isReport and isAssign.
	 */
	private boolean isReport;//是否已报读
	private boolean isAssign;//是否已分配跟进人
	/**
	 * The follower object and assignName are set apart; nothing here copies the user's name into
	 * assignName.
	 */
	private User user;//跟进人(课程顾问)
	private String assignName;//跟进人姓名
	private String agentName;//经办人姓名
	/**
	 * A primitive, so a student built without it reads 0, not 1.
	 */
	private int followFlag;//跟进标志 建档时为1；为0时档案列表显示经办人
	private String koclaAccount;//考拉网账号
	private String familyAccount;//家长账号
	private String familyUserId;//家长账号的用户ID
	private int familyRegister;//家长账号注册状态
	/**
	 * The recharge amounts are boxed, so a fee not entered stays null rather than 0, while payType
	 * and attendanceNo read 0 when unset.
	 */
	private int payType;//充值时的支付方式
	private Double studyMoney;//充值时的学费
	private Double foodMoney;//充值时的餐费
	private Double suppliesMoney;//充值时的用品费
	private Double otherMoney;//充值时的其他费用
	private int attendanceNo;//充值时的录入人ID
	/**
	 * Operator ids as plain ints; nothing here sets them or the dates on save.
	 */
	private int createorId;//创建人ID
	private int lastOperator;//最后操作人ID
	private Date createDate;//创建时间
	private Date updateDate;//更新时间
	/**
	 * Set by the caller for display; nothing here numbers rows.
	 */
	private int rowNum;//行号
	private String remark;//备注
	/**
	 * Created with the object, so checkedProperty never gives null and every student starts
	 * unchecked.
	 */
	private SimpleBooleanProperty checked = new SimpleBooleanProperty();//勾选(表格复选框绑定)

	/**
	 * Leaves every field at its default: numbers 0, booleans false, references null, checked
	 * false.
	 */
	public Student() {

	}

	/**
	 * Builds a student holding only its id, as a reference to an existing row.
	 */
	public Student(int studentId) {
		this.studentId = studentId;
	}

	public int getStudentId() {
		return studentId;
	}

	public void setStudentId(int studentId) {
		this.studentId = studentId;
	}

	public String getStudentUuid() {
		return studentUuid;
	}

	public void setStudentUuid(String studentUuid) {
		this.studentUuid = studentUuid;
	}

	public String getStudentCode() {
		return studentCode;
	}

	public void setStudentCode(String studentCode) {
		this.studentCode = studentCode;
	}

	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public boolean isSex() {
		return sex;
	}

	public void setSex(boolean sex) {
		this.sex = sex;
	}

	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getAttendSchool() {
		return attendSchool;
	}

	public void setAttendSchool(String attendSchool) {
		this.attendSchool = attendSchool;
	}

	public String getCardCode() {
		return cardCode;
	}

	public void setCardCode(String cardCode) {
		this.cardCode = cardCode;
	}

	public String getOriginPlace() {
		return originPlace;
	}

	public void setOriginPlace(String originPlace) {
		this.originPlace = originPlace;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getGuard1() {
		return guard1;
	}

	public void setGuard1(String guard1) {
		this.guard1 = guard1;
	}

	public String getGuardContact1() {
		return guardContact1;
	}

	public void setGuardContact1(String guardContact1) {
		this.guardContact1 = guardContact1;
	}

	public String getGuardAddress1() {
		return guardAddress1;
	}

	public void setGuardAddress1(String guardAddress1) {
		this.guardAddress1 = guardAddress1;
	}

	public String getGuard2() {
		return guard2;
	}

	public void setGuard2(String guard2) {
		this.guard2 = guard2;
	}

	public String getGuardContact2() {
		return guardContact2;
	}

	public void setGuardContact2(String guardContact2) {
		this.guardContact2 = guardContact2;
	}

	public String getGuardAddress2() {
		return guardAddress2;
	}

	public void setGuardAddress2(String guardAddress2) {
		this.guardAddress2 = guardAddress2;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getIntentionLevel() {
		return intentionLevel;
	}

	public void setIntentionLevel(int intentionLevel) {
		this.intentionLevel = intentionLevel;
	}

	public Course getCourse() {
		return course;
	}

	public void setCourse(Course course) {
		this.course = course;
	}

	public School getSchool() {
		return school;
	}

	public void setSchool(School school) {
		this.school = school;
	}

	public StudentWallet getStudentWallet() {
		return studentWallet;
	}

	public void setStudentWallet(StudentWallet studentWallet) {
		this.studentWallet = studentWallet;
	}

	public List<StudentClass> getStudentClasses() {
		return studentClasses;
	}

	public void setStudentClasses(List<StudentClass> studentClasses) {
		this.studentClasses = studentClasses;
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

	public boolean getIsReport() {
		return isReport;
	}

	public void setIsReport(boolean isReport) {
		this.isReport = isReport;
	}

	public boolean getIsAssign() {
		return isAssign;
	}

	public void setIsAssign(boolean isAssign) {
		this.isAssign = isAssign;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getAssignName() {
		return assignName;
	}

	public void setAssignName(String assignName) {
		this.assignName = assignName;
	}

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public int getFollowFlag() {
		return followFlag;
	}

	public void setFollowFlag(int followFlag) {
		this.followFlag = followFlag;
	}

	public String getKoclaAccount() {
		return koclaAccount;
	}

	public void setKoclaAccount(String koclaAccount) {
		this.koclaAccount = koclaAccount;
	}

	public String getFamilyAccount() {
		return familyAccount;
	}

	public void setFamilyAccount(String familyAccount) {
		this.familyAccount = familyAccount;
	}

	public String getFamilyUserId() {
		return familyUserId;
	}

	public void setFamilyUserId(String familyUserId) {
		this.familyUserId = familyUserId;
	}

	public int getFamilyRegister() {
		return familyRegister;
	}

	public void setFamilyRegister(int familyRegister) {
		this.familyRegister = familyRegister;
	}

	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public Double getStudyMoney() {
		return studyMoney;
	}

	public void setStudyMoney(Double studyMoney) {
		this.studyMoney = studyMoney;
	}

	public Double getFoodMoney() {
		return foodMoney;
	}

	public void setFoodMoney(Double foodMoney) {
		this.foodMoney = foodMoney;
	}

	public Double getSuppliesMoney() {
		return suppliesMoney;
	}

	public void setSuppliesMoney(Double suppliesMoney) {
		this.suppliesMoney = suppliesMoney;
	}

	public Double getOtherMoney() {
		return otherMoney;
	}

	public void setOtherMoney(Double otherMoney) {
		this.otherMoney = otherMoney;
	}

	public int getAttendanceNo() {
		return attendanceNo;
	}

	public void setAttendanceNo(int attendanceNo) {
		this.attendanceNo = attendanceNo;
	}

	public int getCreateorId() {
		return createorId;
	}

	public void setCreateorId(int createorId) {
		this.createorId = createorId;
	}

	public int getLastOperator() {
		return lastOperator;
	}

	public void setLastOperator(int lastOperator) {
		this.lastOperator = lastOperator;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * getChecked, setChecked and checkedProperty all go through the same property, so a change
	 * made by a bound check-box cell is seen by the getter.
	 */
	public boolean getChecked() {
		return checked.get();
	}

	/**
	 * Returns the live property, not a copy of its value, so a column bound to it writes straight
	 * into this student.
	 */
	public SimpleBooleanProperty checkedProperty() {
		return checked;
	}

	/**
	 * Setting a new value fires the property's listeners, so a bound check box follows a change
	 * made from code.
	 */
	public void setChecked(boolean checked) {
		this.checked.set(checked);
	}

	/**
	 * The student combo box of ViewStudentClassController shows this.
	 */
	@Override
	public String toString() {
		// Gives null while studentName is unset.
		return studentName;
	}
}
