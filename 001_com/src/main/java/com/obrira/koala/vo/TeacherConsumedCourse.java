/*
 * Carries a class name, a joined-student count and a course-hour total as one row of a teacher's
 * scheduled-course listing.
 */
package com.obrira.koala.vo;

/**
 * 老师排课记录视图对象.
 */
public class TeacherConsumedCourse {

    private String className;
    private int studentJoinAmount;
    private int courseHour;

    public TeacherConsumedCourse() {

    }

    /**
     * courseHour arrives as a Long and is narrowed with intValue, so a value above
     * Integer.MAX_VALUE wraps, while null leaves the field at 0. The parameters run name, student
     * count, then hours, which differs from the field order.
     */
    public TeacherConsumedCourse(String className, int studentJoinAmount, Long courseHour) {
        this.studentJoinAmount = studentJoinAmount;
        this.className = className;
        if (courseHour != null) {
            this.courseHour = courseHour.intValue();
        }
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getCourseHour() {
        return courseHour;
    }

    public void setCourseHour(int courseHour) {
        this.courseHour = courseHour;
    }

    public int getStudentJoinAmount() {
        return studentJoinAmount;
    }

    public void setStudentJoinAmount(int studentJoinAmount) {
        this.studentJoinAmount = studentJoinAmount;
    }

}
