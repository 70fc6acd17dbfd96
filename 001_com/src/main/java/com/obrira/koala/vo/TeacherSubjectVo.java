/*
 * Pairs a school id with lists of teachers and subjects, plus two counts for expanded and
 * collapsed permission entries. The four constructors fill growing subsets of these fields, and
 * any field a constructor leaves out stays 0 or null. It implements Serializable, but serializing
 * succeeds at run time only if the lists and their elements can be serialized too.
 */
package com.obrira.koala.vo;

import com.obrira.koala.entity.Subject;
import com.obrira.koala.entity.Teacher;

import java.io.Serializable;
import java.util.List;

public class TeacherSubjectVo implements Serializable {
	private int schoolId;
    private List<Teacher> teachers;
    private List<Subject> subjects;

    private int expendCount; //权限展开个数
    private int unExpendCount;//权限不展开个数

    public TeacherSubjectVo() {

    }

    /**
     * Leaves schoolId at 0 and both counts at 0, so a caller that needs them must use a setter or
     * a longer constructor.
     */
    public TeacherSubjectVo(List<Teacher> teachers, List<Subject> subjects) {
        this.teachers = teachers;
        this.subjects = subjects;
    }

    public TeacherSubjectVo(int schoolId, List<Teacher> teachers, List<Subject> subjects) {
        this.schoolId = schoolId;
        this.teachers = teachers;
        this.subjects = subjects;
    }

    /**
     * The two counts are stored exactly as given; nothing checks that they are non-negative or
     * relates them to the list sizes.
     */
    public TeacherSubjectVo(int schoolId, List<Teacher> teachers, List<Subject> subjects, int expendCount, int unExpendCount) {
        this.schoolId = schoolId;
        this.teachers = teachers;
        this.subjects = subjects;
        this.expendCount = expendCount;
        this.unExpendCount = unExpendCount;
    }

    public int getExpendCount() {
        return expendCount;
    }

    public void setExpendCount(int expendCount) {
        this.expendCount = expendCount;
    }

    public int getUnExpendCount() {
        return unExpendCount;
    }

    public void setUnExpendCount(int unExpendCount) {
        this.unExpendCount = unExpendCount;
    }

    public int getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public List<Teacher> getTeachers() {
        return teachers;
    }

    public void setTeachers(List<Teacher> teachers) {
        this.teachers = teachers;
    }

    public List<Subject> getSubjects() {
        return subjects;
    }

    public void setSubjects(List<Subject> subjects) {
        this.subjects = subjects;
    }
}
