/*
 * Bundles what a teacher's home view shows: three lists (today's lessons, taught lessons awaiting
 * confirmation, and scheduled-course rows) plus week and month totals for scheduled lessons,
 * lessons already taught and course income. It computes nothing itself. Every value is whatever a
 * caller sets, so no rule ties the counts to the lists or keeps the taught counts at or below the
 * scheduled ones.
 */
package com.obrira.koala.vo;

import java.util.List;

/**
 * 老师首页视图对象.
 */
public class TeacherIndexData {

    //今日排课
    private List<TodayCurriculum> todayCourses;

    //上课记录(上课后，待确认)
    private List<TeacherCurriculumCourse> curriculumCourses;

    //老师排课信息
    private List<TeacherConsumedCourse> consumedCourses;

    //本周排课数
    private int weekCourseAmount;

    //本周已上课数
    private int weekConsumeCourseAmount;

    //本周课程收益
    private double weekCourseIncome;

    //本月排课数
    private int monthCourseAmount;

    //本月已上课数
    private int monthConsumeCourseAmount;

    //本月课程收益
    private double monthCourseIncome;

    /**
     * Returns the stored list itself, so changes a caller makes to it show through here. Until
     * setTodayCourses is called it is null, and the other two lists behave the same way.
     */
    public List<TodayCurriculum> getTodayCourses() {
        return todayCourses;
    }

    public void setTodayCourses(List<TodayCurriculum> todayCourses) {
        this.todayCourses = todayCourses;
    }

    public List<TeacherCurriculumCourse> getCurriculumCourses() {
        return curriculumCourses;
    }

    public void setCurriculumCourses(List<TeacherCurriculumCourse> curriculumCourses) {
        this.curriculumCourses = curriculumCourses;
    }

    public List<TeacherConsumedCourse> getConsumedCourses() {
        return consumedCourses;
    }

    public void setConsumedCourses(List<TeacherConsumedCourse> consumedCourses) {
        this.consumedCourses = consumedCourses;
    }

    /**
     * Unset counters read as 0 and unset income fields as 0.0, so a view cannot tell a total that
     * was never set from a real zero.
     */
    public int getWeekCourseAmount() {
        return weekCourseAmount;
    }

    public void setWeekCourseAmount(int weekCourseAmount) {
        this.weekCourseAmount = weekCourseAmount;
    }

    public int getWeekConsumeCourseAmount() {
        return weekConsumeCourseAmount;
    }

    public void setWeekConsumeCourseAmount(int weekConsumeCourseAmount) {
        this.weekConsumeCourseAmount = weekConsumeCourseAmount;
    }

    public double getWeekCourseIncome() {
        return weekCourseIncome;
    }

    public void setWeekCourseIncome(double weekCourseIncome) {
        this.weekCourseIncome = weekCourseIncome;
    }

    public int getMonthCourseAmount() {
        return monthCourseAmount;
    }

    public void setMonthCourseAmount(int monthCourseAmount) {
        this.monthCourseAmount = monthCourseAmount;
    }

    public int getMonthConsumeCourseAmount() {
        return monthConsumeCourseAmount;
    }

    public void setMonthConsumeCourseAmount(int monthConsumeCourseAmount) {
        this.monthConsumeCourseAmount = monthConsumeCourseAmount;
    }

    public double getMonthCourseIncome() {
        return monthCourseIncome;
    }

    public void setMonthCourseIncome(double monthCourseIncome) {
        this.monthCourseIncome = monthCourseIncome;
    }
}
