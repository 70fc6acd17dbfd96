/*
 * Holds one follow-up record for a student: the student and guardian, an account, the source, the
 * course and class, an intention level, how and when the follow-up happened, its result, whether
 * it is done and a remark. All numeric and flag fields are boxed, so each can be null to mean not
 * set, and the full constructor fills every field except koclaAccount.
 */
package com.obrira.koala.vo;

import java.util.Date;

/**
 * @Description 跟进记录 实体类
 */
public class StudentFollow {

    private Integer studentId;//学生id

    private String studentName;//学生姓名

    private String guard;//监护人

    private String koclaAccount;//账户

    private String guardContact;//监护人联系方式

    private String source;//学生来源

    private String courseName;//课程名称

    private String relaName;//班级名称(真实班级名，如“四班”)

    /**
     * Integer rather than int, so callers that unbox it into an int throw NullPointerException
     * while it is unset; the same applies to every other Integer field here.
     */
    private Integer studentClass;//标准班级

    private Integer intentionLevel;//意向等级


    private Integer followMode;//跟进方式

    private Integer followResult; //跟进结果

    /**
     * Stored as a mutable Date reference; a caller that changes that Date after setting it changes
     * this record too.
     */
    private Date followDate;//跟进日期

    /**
     * Three states: true, false or null; unboxing it in an if fails on null, so
     * Boolean.TRUE.equals(isFollow) is the null-tolerant test.
     */
    private Boolean isFollow;//是否已跟进

    private String remark;//备注

    public Integer getStudentId() {
        return studentId;
    }

    public void setStudentId(Integer studentId) {
        this.studentId = studentId;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public String getGuard() {
        return guard;
    }

    public void setGuard(String guard) {
        this.guard = guard;
    }

    public String getKoclaAccount() {
        return koclaAccount;
    }

    public void setKoclaAccount(String koclaAccount) {
        this.koclaAccount = koclaAccount;
    }

    public String getGuardContact() {
        return guardContact;
    }

    public void setGuardContact(String guardContact) {
        this.guardContact = guardContact;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getRelaName() {
        return relaName;
    }

    public void setRelaName(String relaName) {
        this.relaName = relaName;
    }

    public Integer getStudentClass() {
        return studentClass;
    }

    public void setStudentClass(Integer studentClass) {
        this.studentClass = studentClass;
    }

    public Integer getIntentionLevel() {
        return intentionLevel;
    }

    public void setIntentionLevel(Integer intentionLevel) {
        this.intentionLevel = intentionLevel;
    }

    public Integer getFollowMode() {
        return followMode;
    }

    public void setFollowMode(Integer followMode) {
        this.followMode = followMode;
    }

    public Integer getFollowResult() {
        return followResult;
    }

    public void setFollowResult(Integer followResult) {
        this.followResult = followResult;
    }

    public Date getFollowDate() {
        return followDate;
    }

    public void setFollowDate(Date followDate) {
        this.followDate = followDate;
    }

    /**
     * Named getIsFollow, so JavaBeans introspection reports the property as isFollow.
     */
    public Boolean getIsFollow() {
        return isFollow;
    }

    public void setIsFollow(Boolean isFollow) {
        this.isFollow = isFollow;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Leaves every field null.
     */
    public StudentFollow() {
    }

    /**
     * Takes thirteen values in field order, with koclaAccount left out; that field stays null
     * until setKoclaAccount is called. The many String and Integer parameters of the same type are
     * easy to swap silently, so check the order at each call.
     */
    public StudentFollow(Integer studentId, String studentName, String guard, String guardContact, String source, String courseName, String relaName, Integer studentClass, Integer intentionLevel, Integer followMode, Integer followResult, Date followDate, Boolean isFollow, String remark) {
        this.studentId = studentId;
        this.studentName = studentName;
        this.guard = guard;
        this.guardContact = guardContact;
        this.source = source;
        this.courseName = courseName;
        this.relaName = relaName;
        this.studentClass = studentClass;
        this.intentionLevel = intentionLevel;
        this.followMode = followMode;
        this.followResult = followResult;
        this.followDate = followDate;
        this.isFollow = isFollow;
        this.remark = remark;
    }
}
