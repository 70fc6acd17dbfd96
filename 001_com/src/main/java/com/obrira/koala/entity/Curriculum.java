/*
 * Holds one scheduled lesson: its classroom, class, teacher and assistant teacher, the lesson date
 * with start and end times, income, state flags, and flat copies such as room id and teacher name.
 * Several getters produce display text instead of returning a field: the teaching type name, the
 * assistant name with a fallback, the assistant-hours flag as 有 or 无, two time ranges and a
 * weekday, formatted by CalendarUtils. The checked flag is a JavaFX property, so bound controls
 * see each change.
 */
package com.obrira.koala.entity;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.entity.meta.CurriculumState;

import java.io.Serializable;
import java.util.Date;

import javafx.beans.property.SimpleBooleanProperty;

public class Curriculum implements Serializable {

    private static final long serialVersionUID = 1L;

    private int               curcId;
    private String            curcUuid;
    private Classroom         classroom;
    private TeachClass        teachClass;
    private Teacher           teacher;
    private Teacher           assistTeacher;               //助教
    /**
     * Separate from startTime and endTime: getWeek and getCourseDetailStartTime read this date,
     * while the two range getters read only the times.
     */
    private Date              curriculumDate  ;
    private Date              startTime;
    private Date              endTime;
    private double            income;
    private boolean           consumed;
    private int               teachingType;
    private boolean           assistCalculate;             //助教课时计算
    private String            remark;
    private String            prepareLesson;               //课件
    private boolean           passTeacher;
    private boolean           passClassroom;
    private boolean           passTeachClass;
    private boolean           passAssistTeacher;           //助教

    /**
     * These flat fields are set independently of the classroom and teacher objects above; nothing
     * in this class keeps the two in step.
     */
    private int               roomId;
    private String            roomName;
    private int               teacherId;
    private int               teacherUserId;
    private String            teacherName;
    private String            assistTeacherName;           //助教名称
    /**
     * Exposed through getCurriculumState and setCurriculumState, so the bean property name is
     * curriculumState even though the field is named state.
     */
    private CurriculumState   state;
    private String            otherCurrSchoolName;
    /**
     * The only boxed id here, so it alone can be null; the int ids default to 0.
     */
    private Integer           teacherSubjectId;
    private int               teacherSectionId;
    private int               classTime;
    private int               restTime;
    private int               auditState;

    /**
     * Created once per instance and never replaced; setChecked writes into it, so listeners
     * attached through checkedProperty stay attached.
     */
    private SimpleBooleanProperty checked = new SimpleBooleanProperty();

    public CurriculumState getCurriculumState() {
        return state;
    }

    public void setCurriculumState(CurriculumState curriculumState) {
        this.state = curriculumState;
    }

    public int getCurcId() {
        return curcId;
    }

    public void setCurcId(int curcId) {
        this.curcId = curcId;
    }

    public Classroom getClassroom() {
        return classroom;
    }

    public void setClassroom(Classroom classroom) {
        this.classroom = classroom;
    }

    public TeachClass getTeachClass() {
        return teachClass;
    }

    public void setTeachClass(TeachClass teachClass) {
        this.teachClass = teachClass;
    }

    public Teacher getTeacher() {
        return teacher;
    }

    public void setTeacher(Teacher teacher) {
        this.teacher = teacher;
    }

    public Teacher getAssistTeacher() {
        return assistTeacher;
    }

    public void setAssistTeacher(Teacher assistTeacher) {
        this.assistTeacher = assistTeacher;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public int getTeachingType() {
        return teachingType;
    }

    /**
     * Only 1 gives 直播课; 0 and every other value, for example 2 or -1, fall back to 面授.
     */
    public String getTeachingTypeName() {
        if (teachingType == 0) {
            return "面授";
        } else if (teachingType == 1) {
            return "直播课";
        }
        return "面授";
    }

    public void setTeachingType(int teachingType) {
        this.teachingType = teachingType;
    }

    public Date getCurriculumDate() {
        return curriculumDate;
    }

    public void setCurriculumDate(Date curriculumDate) {
        this.curriculumDate = curriculumDate;
    }

    public double getIncome() {
        return income;
    }

    public void setIncome(double income) {
        this.income = income;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isPassTeacher() {
        return passTeacher;
    }

    public void setPassTeacher(boolean passTeacher) {
        this.passTeacher = passTeacher;
    }

    public boolean isPassAssistTeacher() {
        return passAssistTeacher;
    }

    public void setPassAssistTeacher(boolean passAssistTeacher) {
        this.passAssistTeacher = passAssistTeacher;
    }

    public boolean isPassClassroom() {
        return passClassroom;
    }

    public void setPassClassroom(boolean passClassroom) {
        this.passClassroom = passClassroom;
    }

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public boolean isPassTeachClass() {
        return passTeachClass;
    }

    public void setPassTeachClass(boolean passTeachClass) {
        this.passTeachClass = passTeachClass;
    }

    public int getTeacherId() {
        return teacherId;
    }

    public void setTeacherId(int teacherId) {
        this.teacherId = teacherId;
    }

    public int getTeacherUserId() {
        return teacherUserId;
    }

    public void setTeacherUserId(int teacherUserId) {
        this.teacherUserId = teacherUserId;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    /**
     * Only null is replaced by 无; an empty string is returned as it is.
     */
    public String getAssistTeacherName() {
        if (assistTeacherName != null) {
            return assistTeacherName;
        }
        return "无";
    }

    public void setAssistTeacherName(String assistTeacherName) {
        this.assistTeacherName = assistTeacherName;
    }

    public String getPrepareLesson() {
        return prepareLesson;
    }

    public void setPrepareLesson(String prepareLesson) {
        this.prepareLesson = prepareLesson;
    }

    public int getClassTime() {
        return classTime;
    }

    public void setClassTime(int classTime) {
        this.classTime = classTime;
    }

    public int getRestTime() {
        return restTime;
    }

    public void setRestTime(int restTime) {
        this.restTime = restTime;
    }

    public int getAuditState() {
        return auditState;
    }

    public void setAuditState(int auditState) {
        this.auditState = auditState;
    }

    /**
     * Needs both times, otherwise returns "". The start is formatted with date and time and the
     * end with time only, joined by " - ".
     */
    public String getCourseTimeRange() {
        if (startTime != null && endTime != null) {
            return CalendarUtils.formatDateTimeNotSecond(startTime) + " - " + CalendarUtils.formatTimeNoSecond(endTime);
        }
        return "";
    }

    /**
     * Same null rule as getCourseTimeRange, but both ends are formatted as times only.
     */
    public String getTimeRange() {
        if (startTime != null && endTime != null) {
            return CalendarUtils.formatTimeNoSecond(startTime) + " - " + CalendarUtils.formatTimeNoSecond(endTime);
        }
        return "";
    }

    /**
     * Unlike the range getters, a missing date gives null rather than "".
     */
    public String getWeek() {

        if (curriculumDate != null) {
            return CalendarUtils.formatDateToWeek(curriculumDate);
        }

        return null;
    }

    /**
     * The date part comes from Date.toString through string concatenation, not from a
     * CalendarUtils format, while the start goes through formatTimeNoSecond; if either value is
     * missing, the result is null.
     */
    public String getCourseDetailStartTime() {
        if (curriculumDate != null && startTime != null) {
            return curriculumDate + " - " + CalendarUtils.formatTimeNoSecond(startTime);
        }

        return null;
    }

    /**
     * The getter, property accessor and setter follow the JavaFX property pattern, so a table cell
     * or binding can use checkedProperty directly.
     */
    public boolean getChecked() {
        return checked.get();
    }

    public SimpleBooleanProperty checkedProperty() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked.set(checked);
    }

    public String getCurcUuid() {
        return curcUuid;
    }

    public void setCurcUuid(String curcUuid) {
        this.curcUuid = curcUuid;
    }

    public boolean isAssistCalculate() {
        return assistCalculate;
    }

    public void setAssistCalculate(boolean assistCalculate) {
        this.assistCalculate = assistCalculate;
    }

    /**
     * String twin of isAssistCalculate: true gives 有 and false gives 无.
     */
    public String getAssistCalculate() {

        if (isAssistCalculate()) {
            return "有";
        }
        return "无";
    }

    /**
     * @return the otherCurrSchoolName
     */
    public String getOtherCurrSchoolName() {
        return otherCurrSchoolName;
    }

    /**
     * @param otherCurrSchoolName
     *            the otherCurrSchoolName to set
     */
    public void setOtherCurrSchoolName(String otherCurrSchoolName) {
        this.otherCurrSchoolName = otherCurrSchoolName;
    }

    /**
     * @return the teacherSubjectId
     */
    public Integer getTeacherSubjectId() {
        // May return null, so unboxing the result into an int throws NullPointerException.
        return teacherSubjectId;
    }

    /**
     * @param teacherSubjectId
     *            the teacherSubjectId to set
     */
    public void setTeacherSubjectId(Integer teacherSubjectId) {
        this.teacherSubjectId = teacherSubjectId;
    }

    /**
     * @return the teacherSectionId
     */
    public int getTeacherSectionId() {
        return teacherSectionId;
    }

    /**
     * @param teacherSectionId
     *            the teacherSectionId to set
     */
    public void setTeacherSectionId(int teacherSectionId) {
        this.teacherSectionId = teacherSectionId;
    }

}
