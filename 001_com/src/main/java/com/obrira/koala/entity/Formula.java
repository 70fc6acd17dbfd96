/*
 * Holds one pricing rule and its settings: a study section, subject and teaching method, and a
 * basic price and a commission price, each with a status flag and a multiplier. It also holds a
 * reward rate with its own status, a reward type, a minimum and maximum count, a percentage, a
 * teacher reward, an effective date and an enabled flag. The class has only getters and setters,
 * so no value is combined or checked here. Unset fields keep Java defaults: 0 for numbers, false
 * for enabled and null for objects.
 */
package com.obrira.koala.entity;

import com.obrira.koala.entity.meta.TeachMethod;

import java.math.BigDecimal;
import java.util.Date;

public class Formula {
	private int formulaId;
	private StudySection studySection;
	private Subject subject;
	private double basicPrice;
	/**
	 * baseStatu, commStatu and rateStatu are ints stored as given; this class does not fix what
	 * each number means.
	 */
	private int baseStatu;
	private double commissionPrice;
	private int commStatu;
	private double rewardRate;
	private int rateStatu;
	/**
	 * The multipliers are whole numbers; multiplying a double price by one of them in Java yields
	 * a double.
	 */
	private int baseMul;
	private int commMul;
	private int stuPriceMul;
	private int rewardType;
	/**
	 * minNum and maxNum have independent setters, and nothing here keeps minNum at or below
	 * maxNum.
	 */
	private int minNum;
	private int maxNum;
	/**
	 * This is the only BigDecimal amount, so it keeps exact decimal digits while the prices and
	 * rates are doubles. It is null until set, unlike the primitive amounts.
	 */
	private BigDecimal percentage;
	private Date effectDate;
	private TeachMethod teachMethod;
	/**
	 * enabled is false until set, so a new Formula reads as disabled to any code that checks
	 * isEnabled.
	 */
	private boolean enabled;
	private Date createDate;
	private double teacherReward;
	private String remark;
	private String resultCode;
	public int getFormulaId() {
		return formulaId;
	}

	public void setFormulaId(int formulaId) {
		this.formulaId = formulaId;
	}

	public BigDecimal getPercentage() {
		return percentage;
	}

	public void setPercentage(BigDecimal percentage) {
		this.percentage = percentage;
	}

	public double getBasicPrice() {
		return basicPrice;
	}

	public void setBasicPrice(double basicPrice) {
		this.basicPrice = basicPrice;
	}

	public double getCommissionPrice() {
		return commissionPrice;
	}

	public void setCommissionPrice(double commissionPrice) {
		this.commissionPrice = commissionPrice;
	}

	public Date getEffectDate() {
		return effectDate;
	}

	public void setEffectDate(Date effectDate) {
		this.effectDate = effectDate;
	}

	public TeachMethod getTeachMethod() {
		return teachMethod;
	}

	public void setTeachMethod(TeachMethod teachMethod) {
		this.teachMethod = teachMethod;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getMinNum() {
		return minNum;
	}

	public void setMinNum(int minNum) {
		this.minNum = minNum;
	}

	public int getMaxNum() {
		return maxNum;
	}

	public void setMaxNum(int maxNum) {
		this.maxNum = maxNum;
	}

	public Subject getSubject() {
		return subject;
	}

	public void setSubject(Subject subject) {
		this.subject = subject;
	}

	public void setStudySection(StudySection studySection) {
		this.studySection = studySection;
	}

	public StudySection getStudySection() {
		return studySection;
	}

	/**
	 * Returns a Double autoboxed from the primitive field, so the result is never null and is 0.0
	 * when never set. Callers can therefore unbox it without a null check.
	 */
	public Double getTeacherReward() {
		return teacherReward;
	}

	public void setTeacherReward(double teacherReward) {
		this.teacherReward = teacherReward;
	}

	public int getBaseStatu() {
		return baseStatu;
	}

	public void setBaseStatu(int baseStatu) {
		this.baseStatu = baseStatu;
	}

	public int getCommStatu() {
		return commStatu;
	}

	public void setCommStatu(int commStatu) {
		this.commStatu = commStatu;
	}

	public double getRewardRate() {
		return rewardRate;
	}

	public void setRewardRate(double rewardRate) {
		this.rewardRate = rewardRate;
	}

	public int getRateStatu() {
		return rateStatu;
	}

	public void setRateStatu(int rateStatu) {
		this.rateStatu = rateStatu;
	}

	public int getBaseMul() {
		return baseMul;
	}

	public void setBaseMul(int baseMul) {
		this.baseMul = baseMul;
	}

	public int getCommMul() {
		return commMul;
	}

	public void setCommMul(int commMul) {
		this.commMul = commMul;
	}

	public int getStuPriceMul() {
		return stuPriceMul;
	}

	public void setStuPriceMul(int stuPriceMul) {
		this.stuPriceMul = stuPriceMul;
	}

	public int getRewardType() {
		return rewardType;
	}

	public void setRewardType(int rewardType) {
		this.rewardType = rewardType;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

}
