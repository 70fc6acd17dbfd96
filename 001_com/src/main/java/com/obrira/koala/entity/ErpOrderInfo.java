/*
 * Carries one recharge order between the pages and the server as plain fields, with getters and
 * setters that store values unchecked. The total and the parts it is made of are kept apart:
 * amount is a primitive double, while money and the four fee parts are boxed Double, so a part can
 * be null when not entered while amount reads 0.0. Nothing here adds the parts up; an order whose
 * amount is never set keeps 0.0 whatever its parts hold.
 */
package com.obrira.koala.entity;

import java.util.Date;

/**
 * 充值订单：在线支付充值时生成的订单，确认后记入学生或班级账户。
 */
public class ErpOrderInfo {

	/**
	 * id is a numeric key and orderId a separate text number; neither is worked out from the other
	 * here, so each must be set on its own.
	 */
	private int id;//订单ID
	private String orderId;//订单编号(订单页面生成)
	/**
	 * Stored as plain text and handed back unchanged; nothing in this class reads or checks it.
	 */
	private String codeUrl;//支付二维码地址
	/**
	 * The sum of money, studyMoney, foodMoney, suppliesMoney and otherMoney.
	 */
	private double amount;//订单总额
	private Double money;//充值金额
	private Double studyMoney;//学费
	private Double foodMoney;//伙食费
	private Double suppliesMoney;//用品费
	private Double otherMoney;//其他费用
	/**
	 * payType and tradeType are plain int codes with no range check; one left unset reads 0.
	 */
	private int payType;//支付方式, PayTypeEnum
	private int tradeType;//交易类型
	/**
	 * 1 student account, 2 class account (then teachClass names the class).
	 */
	private int accountType;//账户类型
	/**
	 * An OrderStateEnum key, 0 to 4.
	 */
	private int stateId;//订单状态
	/**
	 * The linked user, school, student and class are held by reference: each setter keeps the
	 * caller's own instance, so later changes to that instance show through this order.
	 */
	private User user;//操作人
	private School school;//学校
	private Student student;//学员
	private TeachClass teachClass;//班级
	/**
	 * The orders page's date range filters on this.
	 */
	private Date createTime;//下单时间

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getCodeUrl() {
		return codeUrl;
	}

	public void setCodeUrl(String codeUrl) {
		this.codeUrl = codeUrl;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public Double getMoney() {
		return money;
	}

	public void setMoney(Double money) {
		this.money = money;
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

	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public int getTradeType() {
		return tradeType;
	}

	public void setTradeType(int tradeType) {
		this.tradeType = tradeType;
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public int getStateId() {
		return stateId;
	}

	public void setStateId(int stateId) {
		this.stateId = stateId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public School getSchool() {
		return school;
	}

	public void setSchool(School school) {
		this.school = school;
	}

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

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
