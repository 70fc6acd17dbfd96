/*
 * Holds one fee row: the fee, student and school names, the school short name, a fee date and a
 * row number. Each constructor fills a different subset of these fields, and fields it skips stay
 * null or 0. What a view can show therefore depends on which constructor built the row.
 */
package com.obrira.koala.vo;

import com.obrira.koala.entity.Tuition;

import java.util.Date;

/**
 * 学费单视图对象
 */
public class TuitionVo {
    private int rowNumber; //行号
    private double fee; //收费
    private String studentName; //学员姓名
    private String schoolName; //校区名称
    private String schoolShortName; //校区简称
    private Date feeDate; //收费日期

    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    /**
     * Reads the name, school name and fee through the tuition's student, so the tuition, its
     * student and that student's school must all be non-null or this throws NullPointerException.
     * feeDate and schoolShortName stay null here.
     */
    public TuitionVo(Tuition tuition) {
        this.studentName = tuition.getStudent().getStudentName();
        this.schoolName = tuition.getStudent().getSchool().getSchoolName();
        this.fee = tuition.getFee();
    }

    public TuitionVo(double fee, String studentName, String schoolName) {
        this.fee = fee;
        this.studentName = studentName;
        this.schoolName = schoolName;
    }

    /**
     * Fills the date, fee and short school name and leaves studentName and schoolName null.
     */
    public TuitionVo(Date feeDate, double fee, String schoolShortName) {
        this.feeDate = feeDate;
        this.fee = fee;
        this.schoolShortName = schoolShortName;
    }

    /**
     * Sets only the school name and fee, leaving the student name, short name and date unset.
     */
    public TuitionVo(String schoolName, double fee) {
        this.schoolName = schoolName;
        this.fee = fee;
    }

    public TuitionVo() {

    }

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public String getSchoolShortName() {
        return schoolShortName;
    }

    public void setSchoolShortName(String schoolShortName) {
        this.schoolShortName = schoolShortName;
    }

    public Date getFeeDate() {
        return feeDate;
    }

    public void setFeeDate(Date feeDate) {
        this.feeDate = feeDate;
    }
}
