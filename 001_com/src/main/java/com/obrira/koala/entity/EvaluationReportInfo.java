/*
 * Holds one student's evaluation report as a flat bean: the paper and its subject, grade and
 * period, who took it and who marked it, and time figures (used, total, average, percent beaten).
 * It also holds score figures (total, own, average, percent beaten), a year, month and day kept as
 * separate strings, and several identifiers. Each instance also carries its own Pager. Two getters
 * differ from plain field access: getOverTime assembles its text from year, month and day, and
 * getPager returns the instance created with the object.
 */
package com.obrira.koala.entity;

import com.obrira.core.page.Pager;

import java.util.Date;

/**
 * 评估报告实体
 */
public class EvaluationReportInfo {
	private long   reportId;
	private int studentKuId;
	private String answerName;
	/**
	 * studentType is a number while stuType below is text; the two are set independently and
	 * nothing here keeps them in step.
	 */
	private int studentType;
	private String paperName;
	private String subjectName;
	private String gradeName;
	private String periodName;
    private String source;
    private Date finishDate;
    private Date readOverTime;
    private String readOverTeacher;
    /**
     * useTime, totalTime and avgTime are whole numbers with no unit fixed by this class, so every
     * caller must use the same one.
     */
    private int useTime;
    private int totalTime;
    private int avgTime;
    private String timeCompetitive;
    /**
     * Percent values are doubles with no range check, and this class does not fix whether they are
     * fractions or values from 0 to 100.
     */
    private double timeOverPercent;
    /**
     * year, month and day are the only inputs of getOverTime, which joins them in that order.
     */
    private String year;
    private String month;
    private String day;
    private double totalScore;
    private double myScore;
    private double avgScore;
    private double scoreOverPercent;
    private String scoreCompetitive;
    private Date createTime;
    /**
     * koclaStudent, cpuuid and aid are strings stored exactly as given.
     */
    private String koclaStudent;
    private String cpuuid;
    private String aid;
	private  String studentName;
	/**
	 * schoolId and userId are primitive longs, so they read as 0 rather than null when never set.
	 */
	private  long schoolId;
    private  long userId;
    private String evalTime;
    private String stuType;
    private String overTime;
    
    public String getKoclaStudent() {
    	
      return koclaStudent;
    }
    public void setKoclaStudent(String koclaStudent) {
    	
  	  this.koclaStudent = koclaStudent;
    }
    
    public String getEvalTime() {
		return evalTime;
	}
	public void setEvalTime(String evalTime) {
		this.evalTime = evalTime;
	}
	
	public String getOverTime() {
		// Joins year, month and day with hyphens, and a null part is written as the text null. For
		// example, with only year set the result is the year followed by "-null-null". The empty
		// strings around the joins only make the expression a string concatenation.
		String myOverTime = ""+year+"-"+month+"-"+day+"";
		return myOverTime;
	}
	/**
	 * Stores the value in overTime, but getOverTime does not read that field; it builds its result
	 * from year, month and day.
	 */
	public void setOverTime(String overTime) {
		this.overTime = overTime;
	}
	/**
	 * Returns a non-null Pager unless a caller has passed null to setPager, because the field
	 * below is initialised for every instance.
	 */
	public Pager getPager() {
		return pager;
	}
	public void setPager(Pager pager) {
		this.pager = pager;
	}

	/**
	 * Package-private and created eagerly, so each report gets its own Pager. It is declared after
	 * its accessors, but field initialisers still run before any constructor body.
	 */
	Pager pager = new Pager();

	public long getReportId() {
		return reportId;
	}
	
	public String getStuType() {
		return stuType;
	}
	public void setStuType(String stuType) {
		this.stuType = stuType;
	}
	public void setReportId(long reportId) {
		this.reportId = reportId;
	}
	public String getPaperName() {
		return paperName;
	}
	public void setPaperName(String paperName) {
		this.paperName = paperName;
	}
	public String getSubjectName() {
		return subjectName;
	}
	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}
	public String getGradeName() {
		return gradeName;
	}
	public void setGradeName(String gradeName) {
		this.gradeName = gradeName;
	}
	public String getAnswerName() {
		return answerName;
	}
	public void setAnswerName(String answerName) {
		this.answerName = answerName;
	}
	public Date getFinishDate() {
		return finishDate;
	}
	public void setFinishDate(Date finishDate) {
		this.finishDate = finishDate;
	}
	public Date getReadOverTime() {
		return readOverTime;
	}
	public void setReadOverTime(Date readOverTime) {
		this.readOverTime = readOverTime;
	}
	public String getReadOverTeacher() {
		return readOverTeacher;
	}
	public void setReadOverTeacher(String readOverTeacher) {
		this.readOverTeacher = readOverTeacher;
	}
	public int getUseTime() {
		return useTime;
	}
	public void setUseTime(int useTime) {
		this.useTime = useTime;
	}
	public int getTotalTime() {
		return totalTime;
	}
	public void setTotalTime(int totalTime) {
		this.totalTime = totalTime;
	}
	public int getAvgTime() {
		return avgTime;
	}
	public void setAvgTime(int avgTime) {
		this.avgTime = avgTime;
	}
	public String getTimeCompetitive() {
		return timeCompetitive;
	}
	public void setTimeCompetitive(String timeCompetitive) {
		this.timeCompetitive = timeCompetitive;
	}
	public double getTimeOverPercent() {
		return timeOverPercent;
	}
	public void setTimeOverPercent(double timeOverPercent) {
		this.timeOverPercent = timeOverPercent;
	}
	
	public String getYear() {
		return year;
	}
	public void setYear(String year) {
		this.year = year;
	}
	public String getMonth() {
		return month;
	}
	public void setMonth(String month) {
		this.month = month;
	}
	public String getDay() {
		return day;
	}
	public void setDay(String day) {
		this.day = day;
	}
	public double getTotalScore() {
		return totalScore;
	}
	public void setTotalScore(double totalScore) {
		this.totalScore = totalScore;
	}
	public double getMyScore() {
		return myScore;
	}
	public void setMyScore(double myScore) {
		this.myScore = myScore;
	}
	public double getAvgScore() {
		return avgScore;
	}
	public void setAvgScore(double avgScore) {
		this.avgScore = avgScore;
	}
	public double getScoreOverPercent() {
		return scoreOverPercent;
	}
	public void setScoreOverPercent(double scoreOverPercent) {
		this.scoreOverPercent = scoreOverPercent;
	}
	public String getScoreCompetitive() {
		return scoreCompetitive;
	}
	public void setScoreCompetitive(String scoreCompetitive) {
		this.scoreCompetitive = scoreCompetitive;
	}
	public Date getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	public String getStudentName() {
		return studentName;
	}
	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}
	public long getSchoolId() {
		return schoolId;
	}
	public void setSchoolId(long schoolId) {
		this.schoolId = schoolId;
	}
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	public int getStudentType() {
		return studentType;
	}
	public void setStudentType(int studentType) {
		this.studentType = studentType;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public int getStudentKuId() {
		return studentKuId;
	}
	public void setStudentKuId(int studentKuId) {
		this.studentKuId = studentKuId;
	}
	public String getPeriodName() {
		return periodName;
	}
	public void setPeriodName(String periodName) {
		this.periodName = periodName;
	}
	public String getCpuuid() {
		return cpuuid;
	}
	public void setCpuuid(String cpuuid) {
		this.cpuuid = cpuuid;
	}
	public String getAid() {
		return aid;
	}
	public void setAid(String aid) {
		this.aid = aid;
	}
	
}
