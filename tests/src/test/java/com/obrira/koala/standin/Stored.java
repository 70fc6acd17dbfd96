package com.obrira.koala.standin;

import com.obrira.koala.entity.ApplyAgainClass;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.OperationRecord;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.view.StudentCourse;

import java.util.List;

/** What the stand-in server stored, for the tests to check (its Store is package-private). */
public final class Stored {

    private Stored() {
    }

    /** The remarks of the feedbacks stored, oldest first. */
    public static List<String> feedbackRemarks(StandInServer server) {
        return server.getStore().feedbacks.stream().map(Store.Feedback::remark).toList();
    }

    /** The stored lessons of the students (live list: tests may add rows). */
    public static List<StudentCourse> studentCourses(StandInServer server) {
        return server.getStore().studentCourses;
    }

    /** The stored make-up requests (live list). */
    public static List<ApplyAgainClass> applyAgainClasses(StandInServer server) {
        return server.getStore().applyAgainClasses;
    }

    /** The stored lessons of the classes (live list). */
    public static List<Curriculum> curriculums(StandInServer server) {
        return server.getStore().curriculums;
    }

    /** The stored account records (live list). */
    public static List<ChargeRecord> chargeRecords(StandInServer server) {
        return server.getStore().chargeRecords;
    }

    /** The stored classes of the students (live list). */
    public static List<StudentClass> studentClasses(StandInServer server) {
        return server.getStore().studentClasses;
    }

    /** The stored tuitions (live list). */
    public static List<Tuition> tuitions(StandInServer server) {
        return server.getStore().tuitions;
    }

    /** The stored classes (live list). */
    public static List<TeachClass> teachClasses(StandInServer server) {
        return server.getStore().teachClasses;
    }

    /** The stored students (live list). */
    public static List<Student> students(StandInServer server) {
        return server.getStore().students;
    }

    /** The stored enrolments (live list). */
    public static List<StudentReport> studentReports(StandInServer server) {
        return server.getStore().studentReports;
    }

    /** The stored records of changes to lessons (live list). */
    public static List<OperationRecord> operationRecords(StandInServer server) {
        return server.getStore().operationRecords;
    }
}
