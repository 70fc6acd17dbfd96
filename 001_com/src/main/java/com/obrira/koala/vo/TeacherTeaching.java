/*
 * Gathers one teacher's deduction record for a course: the course, the scheduled lesson, expected
 * and actual attendance, income, a session count and the teacher. Two getters derive their values
 * from the held Curriculum. curriculum must therefore be set before getCourseTimes or
 * getCourseHour is called, or they throw NullPointerException.
 */
package com.obrira.koala.vo;

import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.Teacher;

/**
 * 老师扣课数据视图对象.
 */
public class TeacherTeaching {

    private Course course;
    private Curriculum curriculum;
    private int actualAttendence; //实到学生数
    private int numberAttendence; //应到学生数
    private double courseIncome; //课程收益
    private int courseTime;//上课次数
    private Teacher teacher;

    public TeacherTeaching() {

    }

    public TeacherTeaching(Course course, Curriculum curriculum, int actualAttendence,
                           int numberAttendence, double courseIncome, int courseTime, Teacher teacher) {
        this.course = course;
        this.curriculum = curriculum;
        this.actualAttendence = actualAttendence;
        this.numberAttendence = numberAttendence;
        this.courseIncome = courseIncome;
        this.courseTime = courseTime;
        this.teacher = teacher;
    }

    /**
     * Multiplies the stored session count by the lesson's class time from the Curriculum; for
     * example 3 sessions with a class time of 2 give 6. The product is an int, so very large
     * inputs overflow without error.
     */
    public int getCourseTimes() {
        int courseTimes = this.courseTime * curriculum.getClassTime();
        return courseTimes;
    }

    /**
     * Reads the class time from the Curriculum on each call rather than storing it; there is no
     * matching setter, so it changes only through the Curriculum.
     */
    public int getCourseHour() {
        int classTime = curriculum.getClassTime();
        return classTime;
    }

    public Curriculum getCurriculum() {
        return curriculum;
    }

    public void setCurriculum(Curriculum curriculum) {
        this.curriculum = curriculum;
    }

    public int getActualAttendence() {
        return actualAttendence;
    }

    public void setActualAttendence(int actualAttendence) {
        this.actualAttendence = actualAttendence;
    }

    public double getCourseIncome() {
        return courseIncome;
    }

    public void setCourseIncome(double courseIncome) {
        this.courseIncome = courseIncome;
    }

    public int getNumberAttendence() {
        return numberAttendence;
    }

    public void setNumberAttendence(int numberAttendence) {
        this.numberAttendence = numberAttendence;
    }

    public Course getCourse() {
        return course;
    }

    public void setCourse(Course course) {
        this.course = course;
    }

    public int getCourseTime() {
        return courseTime;
    }

    public void setCourseTime(int courseTime) {
        this.courseTime = courseTime;
    }

    public Teacher getTeacher() {
        return teacher;
    }

    public void setTeacher(Teacher teacher) {
        this.teacher = teacher;
    }

}
