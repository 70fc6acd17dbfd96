/*
 * Holds one student's account row: the Student, the class the account belongs to, totals shown on
 * the mobile side, the account's recharge, consumption, balance and refund totals, an overdraft
 * and an available balance, plus a JavaFX checked flag for selection. The three constructors fill
 * different subsets of these fields, and every field not given stays 0 or null. getStudentId reads
 * through the held Student rather than storing its own id.
 */
package com.obrira.koala.vo;

import com.obrira.koala.entity.Student;

import java.io.Serializable;

import javafx.beans.property.SimpleBooleanProperty;

/**
 * 学生账目表
 * 
 */
public class StudentAccount implements Serializable {

    /**
     * Fixed at 1 so serialized objects stay compatible across recompiles of an unchanged field
     * layout.
     */
    private static final long serialVersionUID = 1L;

    private Student student;

    private int studentClassId;// 学生班级的id

    private String studentClassName;// 学生班级名称

    private double amountMoney;// 手机端显示的充值记录总金额

    private double refundMoney;// 手机端显示的退票总金额

    private double balanceMoney;// 手机端显示的余额信息

    private double transferMoney;// 手机端显示的班级结转的金额(余额转移)

    private double unconsumedMoney;//手机端显示的临时课付款未消耗的信息

    private double accountFee;// 账户总充值

    private double consumeFee;// 账户总消费

    private double remainFee;// 账户余额

    private double returnFee;// 账户总退款

    private double overdraft;// 账目表透支金额

    private double availableMoney;//可用余额

    private String studentClassUuid;

    public String getStudentClassUuid() {
        return studentClassUuid;
    }

    public void setStudentClassUuid(String studentClassUuid) {
        this.studentClassUuid = studentClassUuid;
    }

    /**
     * Leaves student null, so getStudentId cannot be called until setStudent supplies one.
     */
    public StudentAccount() {
    }

    /**
     * Sets only the student and balanceMoney; the account totals accountFee, consumeFee, remainFee
     * and returnFee stay 0.
     */
    public StudentAccount(Student student, double balanceMoney) {
        this.student = student;
        this.balanceMoney = balanceMoney;
    }

    /**
     * Sets the student and the four account totals; no check ties remainFee to accountFee minus
     * consumeFee and returnFee, so the caller must pass consistent numbers, for example 500, 300,
     * 150 and 50.
     */
    public StudentAccount(Student student, double accountFee,
                          double consumeFee, double remainFee, double returnFee) {
        this.student = student;
        this.accountFee = accountFee;
        this.consumeFee = consumeFee;
        this.remainFee = remainFee;
        this.returnFee = returnFee;
    }

    public Student getStudent() {
        return student;
    }

    /**
     * The student's id, which the account list's operate column shows its links for.
     */
    public int getStudentId() {
        // Dereferences student on each call, so it throws NullPointerException when no student has
        // been set.
        return student.getStudentId();
    }

    public void setStudent(Student student) {
        this.student = student;
    }

    public double getAccountFee() {
        return accountFee;
    }

    public void setAccountFee(double accountFee) {
        this.accountFee = accountFee;
    }

    public double getConsumeFee() {
        return consumeFee;
    }

    public void setConsumeFee(double consumeFee) {
        this.consumeFee = consumeFee;
    }

    public double getRemainFee() {
        return remainFee;
    }

    public void setRemainFee(double remainFee) {
        this.remainFee = remainFee;
    }

    public double getReturnFee() {
        return returnFee;
    }

    public void setReturnFee(double returnFee) {
        this.returnFee = returnFee;
    }

    public double getAmountMoney() {
        return amountMoney;
    }

    public void setAmountMoney(double amountMoney) {
        this.amountMoney = amountMoney;
    }

    public double getRefundMoney() {
        return refundMoney;
    }

    public void setRefundMoney(double refundMoney) {
        this.refundMoney = refundMoney;
    }

    public double getBalanceMoney() {
        return balanceMoney;
    }

    public void setBalanceMoney(double balanceMoney) {
        this.balanceMoney = balanceMoney;
    }

    public double getOverdraft() {
        return overdraft;
    }

    public void setOverdraft(double overdraft) {
        this.overdraft = overdraft;
    }

    /*
	 * 复选框是否选中
	 */
    private SimpleBooleanProperty checked = new SimpleBooleanProperty();

    /**
     * Reads the shared property, so values set through setChecked or through a binding on
     * checkedProperty() both show here.
     */
    public boolean getChecked() {
        return checked.get();
    }

    /**
     * The same instance is returned on every call, so a checkbox bound to it stays in sync with
     * setChecked.
     */
    public SimpleBooleanProperty checkedProperty() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked.set(checked);
    }

    public int getStudentClassId() {
        return studentClassId;
    }

    public void setStudentClassId(int studentClassId) {
        this.studentClassId = studentClassId;
    }

    public String getStudentClassName() {
        return studentClassName;
    }

    public void setStudentClassName(String studentClassName) {
        this.studentClassName = studentClassName;
    }

    public double getTransferMoney() {
        return transferMoney;
    }

    public void setTransferMoney(double transferMoney) {
        this.transferMoney = transferMoney;
    }

    public double getUnconsumedMoney() {
        return unconsumedMoney;
    }

    public void setUnconsumedMoney(double unconsumedMoney) {
        this.unconsumedMoney = unconsumedMoney;
    }

    /**
     * availableMoney is a separate stored value, not derived from remainFee or overdraft.
     */
    public double getAvailableMoney() {
        return availableMoney;
    }

    public void setAvailableMoney(double availableMoney) {
        this.availableMoney = availableMoney;
    }
}
