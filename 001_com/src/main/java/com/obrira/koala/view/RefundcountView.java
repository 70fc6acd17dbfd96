/*
 * Serializable data holder for one charge record with student details, holding ids, the entering
 * user's id and name, the student's name and code, a type code, a pay-type code, a state code, a
 * remark, a creation date and an amount. It has no logic beyond its accessors and toString.
 */
package com.obrira.koala.view;

import java.io.Serializable;
import java.util.Date;

/**
 * No serialVersionUID is declared, so Java serialization derives one from the class structure;
 * adding, removing or retyping a field changes it and stops previously serialized instances from
 * being read.
 */
public class RefundcountView implements Serializable {

    private int charge_id;
    private int student_id;
    private int school_id;
    private int input_id;
    private int type;
    private int pay_type;
    private int charge_state;
    private String input_name;
    private String remark;
    private String student_name;
    private String student_code;
    private Date create_date;
    private double money;

    /**
     * Leaves every field at its default: 0 for the ints and money, null for the strings and the
     * date.
     */
    public RefundcountView() {
    }

    /**
     * Sets only name, code and amount; all ids, codes, remark and create_date keep their defaults.
     */
    public RefundcountView(String student_name, String student_code, double money) {
        this.student_name = student_name;
        this.student_code = student_code;
        this.money = money;
    }

    public int getCharge_id() {
        return charge_id;
    }

    public void setCharge_id(int charge_id) {
        this.charge_id = charge_id;
    }

    public int getStudent_id() {
        return student_id;
    }

    public void setStudent_id(int student_id) {
        this.student_id = student_id;
    }

    public int getInput_id() {
        return input_id;
    }

    public void setInput_id(int input_id) {
        this.input_id = input_id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPay_type() {
        return pay_type;
    }

    public void setPay_type(int pay_type) {
        this.pay_type = pay_type;
    }

    public int getCharge_state() {
        return charge_state;
    }

    public void setCharge_state(int charge_state) {
        this.charge_state = charge_state;
    }

    public String getInput_name() {
        return input_name;
    }

    public void setInput_name(String input_name) {
        this.input_name = input_name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getStudent_name() {
        return student_name;
    }

    public void setStudent_name(String student_name) {
        this.student_name = student_name;
    }


    /**
     * Returns the stored Date object itself, so changes a caller makes to it also change this
     * record.
     */
    public Date getCreate_date() {
        return create_date;
    }

    public void setCreate_date(Date create_date) {
        this.create_date = create_date;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public String getStudent_code() {
        return student_code;
    }

    public void setStudent_code(String student_code) {
        this.student_code = student_code;
    }

    public int getSchool_id() {
        return school_id;
    }

    public void setSchool_id(int school_id) {
        this.school_id = school_id;
    }

    @Override
    public String toString() {
        // Prints school_id last, after money, rather than in declaration order; null strings print
        // as 'null' inside the quotes.
        return "RefundcountView{" +
                "charge_id=" + charge_id +
                ", student_id=" + student_id +
                ", input_id=" + input_id +
                ", type=" + type +
                ", pay_type=" + pay_type +
                ", charge_state=" + charge_state +
                ", input_name='" + input_name + '\'' +
                ", remark='" + remark + '\'' +
                ", student_name='" + student_name + '\'' +
                ", student_code='" + student_code + '\'' +
                ", create_date=" + create_date +
                ", money=" + money +
                ", school_id=" + school_id +
                '}';
    }
}
