/*
 * Collects one batch scheduling request through setters alone: the class and school, the teachers
 * and rooms, an optional assistant, the date range, a repeat rule and settings for each weekday.
 * The courseType decides which paired fields matter: the single roomId, teacherId and userId for
 * hour-based courses, and the lists and mts for month-based ones. Every value is stored exactly as
 * passed in, and the per-day numbers stay as the strings the form supplied, unparsed.
 */
package com.obrira.koala.vo;

import com.obrira.koala.entity.MonthTeacherSubject;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.entity.meta.CurriculumRepeat;

import java.util.List;
import java.util.Set;

/**
 * A batch scheduling request: one class, its teachers and rooms, the date range, the repeat rule
 * and, for each weekday 1 to 7, whether it is taught and its times. Dates are yyyy-MM-dd; the
 * times are the strings the form's time fields give.
 */
public class BatchCourse {

	private int classId; //班级ID

	private int schoolId; //学校ID

	/**
	 * Chooses between the single-value fields and the list fields below; it stays null until set.
	 */
	private CourseType courseType; //课程类型：课时或月

	/**
	 * A primitive, so an unset room reads 0 and never null.
	 */
	private int roomId; //教室ID（按课时排课）

	/**
	 * Null until setRoomIdList runs; the setter stores the caller's list reference, so later
	 * changes to that list show through here.
	 */
	private List<Integer> roomIdList; //教室ID（按月排课）

	private int teacherId; //主教老师ID（按课时排课）

	/**
	 * Pairs with teacherId for the same teacher, as teacherUserIdList pairs with teacherIdList;
	 * nothing here checks that the two lists match in length or order.
	 */
	private int userId; //主教老师的用户ID（按课时排课）

	private List<Integer> teacherIdList; //主教老师ID（按月排课）

	private List<Integer> teacherUserIdList; //主教老师的用户ID（按月排课）

	/**
	 * A Set, so entries that are equal under MonthTeacherSubject's equals and hashCode appear only
	 * once.
	 */
	private Set<MonthTeacherSubject> mts; //按月排课时老师所教科目

	/**
	 * Reads 0 when no assistant is given, since it is a primitive int; assistSubjectId behaves the
	 * same way.
	 */
	private int assistTeacherId; //助教老师ID

	private int assistSubjectId; //助教所教科目ID

	/**
	 * A primitive boolean, so it is false unless setAssistCalculate(true) is called.
	 */
	private boolean assistCalculate; //助教课时计算

	private int teachingType; //授课类型：0 面授，1 直播课

	/**
	 * Plain yyyy-MM-dd text; nothing here checks that startDate comes before endDate or that
	 * either one parses.
	 */
	private String startDate; //开始日期

	private String endDate; //结束日期

	/**
	 * Null until set; it is stored as given, with no default repeat rule.
	 */
	private CurriculumRepeat curriculumRepeat; //每周、单周或双周

	/**
	 * The seven weekNEnabled flags default to false, so a new request marks no weekday until a
	 * setter passes true.
	 */
	private boolean week1Enabled; //星期1是否上课

	private boolean week2Enabled; //星期2是否上课

	private boolean week3Enabled; //星期3是否上课

	private boolean week4Enabled; //星期4是否上课

	private boolean week5Enabled; //星期5是否上课

	private boolean week6Enabled; //星期6是否上课

	private boolean week7Enabled; //星期7是否上课

	/**
	 * The digit suffix ties each group together: startTimeN, endTimeN, classTimeN and restTimeN
	 * all belong to the same weekday as weekNEnabled.
	 */
	private String startTime1; //星期1开始时间

	private String startTime2; //星期2开始时间

	private String startTime3; //星期3开始时间

	private String startTime4; //星期4开始时间

	private String startTime5; //星期5开始时间

	private String startTime6; //星期6开始时间

	private String startTime7; //星期7开始时间

	/**
	 * End times are kept as text, and nothing here compares them with the start time of the same
	 * day.
	 */
	private String endTime1; //星期1结束时间

	private String endTime2; //星期2结束时间

	private String endTime3; //星期3结束时间

	private String endTime4; //星期4结束时间

	private String endTime5; //星期5结束时间

	private String endTime6; //星期6结束时间

	private String endTime7; //星期7结束时间

	/**
	 * Lesson counts are numbers held as strings, so they must be parsed before any arithmetic;
	 * unset ones are null.
	 */
	private String classTime1; //星期1课时数

	private String classTime2; //星期2课时数

	private String classTime3; //星期3课时数

	private String classTime4; //星期4课时数

	private String classTime5; //星期5课时数

	private String classTime6; //星期6课时数

	private String classTime7; //星期7课时数

	/**
	 * Rest minutes are strings as well, stored without trimming, parsing or range checks.
	 */
	private String restTime1; //星期1课间休息分钟数

	private String restTime2; //星期2课间休息分钟数

	private String restTime3; //星期3课间休息分钟数

	private String restTime4; //星期4课间休息分钟数

	private String restTime5; //星期5课间休息分钟数

	private String restTime6; //星期6课间休息分钟数

	private String restTime7; //星期7课间休息分钟数

	/**
	 * Each setter stores its argument unchanged and returns void, so calls cannot be chained.
	 */
	public void setClassId(int classId) {
		this.classId = classId;
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}

	public void setCourseType(CourseType courseType) {
		this.courseType = courseType;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}

	public void setRoomIdList(List<Integer> roomIdList) {
		this.roomIdList = roomIdList;
	}

	public void setTeacherId(int teacherId) {
		this.teacherId = teacherId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setTeacherIdList(List<Integer> teacherIdList) {
		this.teacherIdList = teacherIdList;
	}

	public void setTeacherUserIdList(List<Integer> teacherUserIdList) {
		this.teacherUserIdList = teacherUserIdList;
	}

	public void setMts(Set<MonthTeacherSubject> mts) {
		this.mts = mts;
	}

	public void setAssistTeacherId(int assistTeacherId) {
		this.assistTeacherId = assistTeacherId;
	}

	public void setAssistSubjectId(int assistSubjectId) {
		this.assistSubjectId = assistSubjectId;
	}

	public void setAssistCalculate(boolean assistCalculate) {
		this.assistCalculate = assistCalculate;
	}

	public void setTeachingType(int teachingType) {
		this.teachingType = teachingType;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setCurriculumRepeat(CurriculumRepeat curriculumRepeat) {
		this.curriculumRepeat = curriculumRepeat;
	}

	/**
	 * Flag setters run from Monday (1) to Sunday (7) and match the suffixes of the time fields.
	 */
	public void setWeek1Enabled(boolean week1Enabled) {
		this.week1Enabled = week1Enabled;
	}

	public void setWeek2Enabled(boolean week2Enabled) {
		this.week2Enabled = week2Enabled;
	}

	public void setWeek3Enabled(boolean week3Enabled) {
		this.week3Enabled = week3Enabled;
	}

	public void setWeek4Enabled(boolean week4Enabled) {
		this.week4Enabled = week4Enabled;
	}

	public void setWeek5Enabled(boolean week5Enabled) {
		this.week5Enabled = week5Enabled;
	}

	public void setWeek6Enabled(boolean week6Enabled) {
		this.week6Enabled = week6Enabled;
	}

	public void setWeek7Enabled(boolean week7Enabled) {
		this.week7Enabled = week7Enabled;
	}

	public void setStartTime1(String startTime1) {
		this.startTime1 = startTime1;
	}

	public void setStartTime2(String startTime2) {
		this.startTime2 = startTime2;
	}

	public void setStartTime3(String startTime3) {
		this.startTime3 = startTime3;
	}

	public void setStartTime4(String startTime4) {
		this.startTime4 = startTime4;
	}

	public void setStartTime5(String startTime5) {
		this.startTime5 = startTime5;
	}

	public void setStartTime6(String startTime6) {
		this.startTime6 = startTime6;
	}

	public void setStartTime7(String startTime7) {
		this.startTime7 = startTime7;
	}

	public void setEndTime1(String endTime1) {
		this.endTime1 = endTime1;
	}

	public void setEndTime2(String endTime2) {
		this.endTime2 = endTime2;
	}

	public void setEndTime3(String endTime3) {
		this.endTime3 = endTime3;
	}

	public void setEndTime4(String endTime4) {
		this.endTime4 = endTime4;
	}

	public void setEndTime5(String endTime5) {
		this.endTime5 = endTime5;
	}

	public void setEndTime6(String endTime6) {
		this.endTime6 = endTime6;
	}

	public void setEndTime7(String endTime7) {
		this.endTime7 = endTime7;
	}

	/**
	 * An empty string is stored as it is, so a blank form field reaches this object as "" and not
	 * as null.
	 */
	public void setClassTime1(String classTime1) {
		this.classTime1 = classTime1;
	}

	public void setClassTime2(String classTime2) {
		this.classTime2 = classTime2;
	}

	public void setClassTime3(String classTime3) {
		this.classTime3 = classTime3;
	}

	public void setClassTime4(String classTime4) {
		this.classTime4 = classTime4;
	}

	public void setClassTime5(String classTime5) {
		this.classTime5 = classTime5;
	}

	public void setClassTime6(String classTime6) {
		this.classTime6 = classTime6;
	}

	public void setClassTime7(String classTime7) {
		this.classTime7 = classTime7;
	}

	public void setRestTime1(String restTime1) {
		this.restTime1 = restTime1;
	}

	public void setRestTime2(String restTime2) {
		this.restTime2 = restTime2;
	}

	public void setRestTime3(String restTime3) {
		this.restTime3 = restTime3;
	}

	public void setRestTime4(String restTime4) {
		this.restTime4 = restTime4;
	}

	public void setRestTime5(String restTime5) {
		this.restTime5 = restTime5;
	}

	public void setRestTime6(String restTime6) {
		this.restTime6 = restTime6;
	}

	/**
	 * The last of the per-day setters; the seven groups are independent, so setting one day never
	 * touches another.
	 */
	public void setRestTime7(String restTime7) {
		this.restTime7 = restTime7;
	}
}
