/*
 * Holds one student's row in a leave or absence list: the lesson date and its start and end times,
 * class and student identifiers, a contact, class and rest time, income and an attendance code.
 * Two derived getters turn the attendance code and the time pair into display text. A JavaFX
 * boolean property carries a per-row checked flag that a view can bind to.
 */
package com.obrira.koala.vo;

import com.obrira.core.util.CalendarUtils;

import java.util.Date;

import javafx.beans.property.SimpleBooleanProperty;

public class StudentLeave {

    private Date curriculumDate;
    private Date startTime;
    private Date endTime;
    private int classId;
    private String studentName;
    private String guardContact1;
    private String studentCode;
    private int sccId;
    private int curcId;
    private int studentId;
    private int classTime;
    private int restTime;
    private double income;
    private Integer attendence;

    public Integer getAttendence() {
        return attendence;
    }

    /**
     * Only a non-null code equal to 2 gives 旷课; every other value, including null, 0 or 1, gives
     * 请假. The null test must come first, because comparing a null Integer with 2 unboxes it and
     * throws NullPointerException.
     */
    public String getAttendenceStatus() {
        if (attendence != null && attendence == 2) {
            return "旷课";
        }
        return "请假";
    }

    public void setAttendence(Integer attendence) {
        this.attendence = attendence;
    }

    /**
     * Reads and writes go through the property object rather than a plain field, so a control
     * bound to checkedProperty sees setChecked changes, and this getter sees changes the control
     * makes.
     */
    public boolean getChecked() {
        return checked.get();
    }

    public SimpleBooleanProperty checkedProperty() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked.set(checked);
    }

    /**
     * Created once per instance and never reassigned, so a binding made through checkedProperty
     * stays attached for the object's whole life.
     */
    private SimpleBooleanProperty checked = new SimpleBooleanProperty();

    /**
     * Both times must be set to get text; if either is null the result is the empty string.
     * Otherwise each is formatted by CalendarUtils.formatTimeNoSecond and the two are joined with
     * " - ".
     */
    public String getCourseTimeRange() {
        if (startTime != null && endTime != null) {
            return CalendarUtils.formatTimeNoSecond(startTime) + " - " + CalendarUtils.formatTimeNoSecond(endTime);
        }
        return "";
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public int getClassTime() {
        return classTime;
    }

    public void setClassTime(int classTime) {
        this.classTime = classTime;
    }

    public int getCurcId() {
        return curcId;
    }

    public void setCurcId(int curcId) {
        this.curcId = curcId;
    }

    public Date getCurriculumDate() {
        return curriculumDate;
    }

    public void setCurriculumDate(Date curriculumDate) {
        this.curriculumDate = curriculumDate;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getGuardContact1() {
        return guardContact1;
    }

    public void setGuardContact1(String guardContact1) {
        this.guardContact1 = guardContact1;
    }

    public double getIncome() {
        return income;
    }

    public void setIncome(double income) {
        this.income = income;
    }

    public int getRestTime() {
        return restTime;
    }

    public void setRestTime(int restTime) {
        this.restTime = restTime;
    }

    public int getSccId() {
        return sccId;
    }

    public void setSccId(int sccId) {
        this.sccId = sccId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String getStudentCode() {
        return studentCode;
    }

    public void setStudentCode(String studentCode) {
        this.studentCode = studentCode;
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

}
