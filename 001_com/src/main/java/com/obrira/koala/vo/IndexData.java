/*
 * Gathers the figures for one home-page view: fee and income totals for yesterday, the week and
 * the month, the per-period tuition lists, a curriculum course list, and weekly and monthly course
 * counts and course income. It computes nothing itself; each getter returns exactly what the
 * matching setter stored. Numeric fields start at 0 and list fields at null, so a view reading an
 * unfilled instance shows zeros but must check the lists before iterating.
 */
package com.obrira.koala.vo;

import java.util.List;

/**
 * 首页数据
 */
public class IndexData {

    /**
     * Money values are plain doubles, so sums built from many entries can carry binary rounding
     * error, for example 0.1 + 0.2 giving 0.30000000000000004; round before display.
     */
    private double yesterdayFee;
    private double yesterdayIncome;
    private double weekFee;
    private double weekIncome;
    private double monthFee;
    private double monthIncome;
    private List<CourseTuition> yesterdayTuitions;
    private List<CourseTuition> weekTuitions;
    private List<CourseTuition> monthTuitions;
    private List<CurriculumCourse> curriculumCourses;
    /**
     * Course counts are ints while the paired course income values are doubles; counts and incomes
     * are set separately and nothing keeps them in step.
     */
    private int weekCourseAmount;
    private int weekConsumeCourseAmount;
    private double weekCourseIncome;
    private int monthCourseAmount;
    private int monthConsumeCourseAmount;
    private double monthCourseIncome;

    public double getYesterdayFee() {
        return yesterdayFee;
    }

    public void setYesterdayFee(double yesterdayFee) {
        this.yesterdayFee = yesterdayFee;
    }

    public double getYesterdayIncome() {
        return yesterdayIncome;
    }

    public void setYesterdayIncome(double yesterdayIncome) {
        this.yesterdayIncome = yesterdayIncome;
    }

    public double getWeekFee() {
        return weekFee;
    }

    public void setWeekFee(double weekFee) {
        this.weekFee = weekFee;
    }

    public double getWeekIncome() {
        return weekIncome;
    }

    public void setWeekIncome(double weekIncome) {
        this.weekIncome = weekIncome;
    }

    public double getMonthFee() {
        return monthFee;
    }

    public void setMonthFee(double monthFee) {
        this.monthFee = monthFee;
    }

    public double getMonthIncome() {
        return monthIncome;
    }

    public void setMonthIncome(double monthIncome) {
        this.monthIncome = monthIncome;
    }

    /**
     * Returns the stored list reference, not a copy, so changes a caller makes to it show up in
     * this object and in anyone else holding it.
     */
    public List<CourseTuition> getYesterdayTuitions() {
        return yesterdayTuitions;
    }

    /**
     * Stores the given list as is, and null is accepted; the same holds for the other list
     * setters.
     */
    public void setYesterdayTuitions(List<CourseTuition> yesterdayTuitions) {
        this.yesterdayTuitions = yesterdayTuitions;
    }

    public List<CourseTuition> getWeekTuitions() {
        return weekTuitions;
    }

    public void setWeekTuitions(List<CourseTuition> weekTuitions) {
        this.weekTuitions = weekTuitions;
    }

    public List<CourseTuition> getMonthTuitions() {
        return monthTuitions;
    }

    public void setMonthTuitions(List<CourseTuition> monthTuitions) {
        this.monthTuitions = monthTuitions;
    }

    public List<CurriculumCourse> getCurriculumCourses() {
        return curriculumCourses;
    }

    public void setCurriculumCourses(List<CurriculumCourse> curriculumCourses) {
        this.curriculumCourses = curriculumCourses;
    }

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
