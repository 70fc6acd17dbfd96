/*
 * Holds a lesson date, a class name and a course-hour count; the only logic is turning a Long hour
 * value into an int in the three-argument constructor.
 */
package com.obrira.koala.vo;

import java.util.Date;

public class TeacherCurriculumCourse {
	private Date curriculumDate;
    private String className;
    private int courseHour;
    public TeacherCurriculumCourse() {

    }

    /**
     * A null courseHour leaves the field at its default 0 instead of throwing; a non-null one is
     * cut to int with intValue, so values beyond int range wrap.
     */
    public TeacherCurriculumCourse(Date curriculumDate, String className, Long courseHour) {
    	this.curriculumDate = curriculumDate;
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

	public Date getCurriculumDate() {
		return curriculumDate;
	}

	public void setCurriculumDate(Date curriculumDate) {
		this.curriculumDate = curriculumDate;
	}
}
