/*
 * Represents one scheduled lesson in a monthly timetable: room, class, teachers, date, start and
 * end times, income, consumption and audit state. Besides plain accessors, it turns stored codes
 * and times into display text. Teaching type and audit state become Chinese labels, the date
 * becomes a weekday, and the times become ranges through CalendarUtils. A JavaFX boolean property
 * holds a checked mark. getTeacherNameAndSubjectName pairs each teacher listed in teacherId and
 * teacherName with the subjects found for that teacher in mts.
 */
package com.obrira.koala.entity;

import com.obrira.core.util.CalendarUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.SimpleBooleanProperty;

public class MonthCurriculum implements Serializable {

    private String mccId;
    private String roomId;
    private String roomName;
    private TeachClass teachClass;
    private String className;
    private String teacherId;
    private String teacherName;
    private String assistTeacherName;

    private Teacher assistTeacher;

    private int teachingType;
    private boolean assistCalculate;//是否辅导计算课时
    private int assistSubjectId;
    private List<Integer> teacherUserIdList;
    private int teacherSectionId;
    private Date curriculumDate;
    private Date startTime;
    private Date endTime;
    private int income;
    private boolean consumed;
    private String remark;
    private boolean passTeachClass;
    private int classTime;
    private int restTime;
    private int auditState;//0.待审核,1.已通过,2.未通过
    private String otherCurrSchoolName;

    /**
     * Created with each instance and never replaced, so a binding made through checkedProperty
     * keeps tracking later setChecked calls.
     */
    private SimpleBooleanProperty checked = new SimpleBooleanProperty();

    /**
     * Holds the teacher-subject links for this lesson. getTeacherNameAndSubjectName reads each
     * entry's teacher and subject, so both must be set on every entry.
     */
    private Set<MonthTeacherSubject> mts;

    public Set<MonthTeacherSubject> getMts() {
        return mts;
    }

    public void setMts(Set<MonthTeacherSubject> mts) {
        this.mts = mts;
    }

    public boolean getChecked() {
        return checked.get();
    }

    /**
     * Follows the JavaFX xxxProperty naming and returns the live property object, so changes made
     * through it show up in getChecked.
     */
    public SimpleBooleanProperty checkedProperty() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked.set(checked);
    }

    public String getClassName() {
        return className;
    }


    public void setClassName(String className) {
        this.className = className;
    }


    public boolean isConsumed() {
        return consumed;
    }


    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }


    public Date getCurriculumDate() {
        return curriculumDate;
    }


    public void setCurriculumDate(Date curriculumDate) {
        this.curriculumDate = curriculumDate;
    }


    public Date getEndTime() {
        return endTime;
    }


    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }


    public int getIncome() {
        return income;
    }


    public void setIncome(int income) {
        this.income = income;
    }


    public String getMccId() {
        return mccId;
    }


    public void setMccId(String mccId) {
        this.mccId = mccId;
    }


    public String getRemark() {
        return remark;
    }


    public void setRemark(String remark) {
        this.remark = remark;
    }


    public String getRoomId() {
        return roomId;
    }


    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }


    public String getRoomName() {
        return roomName;
    }


    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }


    public Date getStartTime() {
        return startTime;
    }


    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }


    public TeachClass getTeachClass() {
        return teachClass;
    }


    public void setTeachClass(TeachClass teachClass) {
        this.teachClass = teachClass;
    }


    public String getTeacherId() {
        return teacherId;
    }


    public void setTeacherId(String teacherId) {
        this.teacherId = teacherId;
    }


    public String getTeacherName() {
        return teacherName;
    }


    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }


    public String getAssistTeacherName() {
        return assistTeacherName;
    }


    public void setAssistTeacherName(String assistTeacherName) {
        this.assistTeacherName = assistTeacherName;
    }

    public String getTeacherNames() {
        if (assistTeacherName != null) {
            // Joins the main and assistant teacher with the Chinese enumeration comma. A null
            // teacherName here yields the text null before the comma.
            return teacherName + "、" + assistTeacherName;
        } else {
            return teacherName;
        }
    }

    public Teacher getAssistTeacher() {
        return assistTeacher;
    }

    public void setAssistTeacher(Teacher assistTeacher) {
        this.assistTeacher = assistTeacher;
    }

    public int getTeachingType() {
        return teachingType;
    }

    /**
     * Only code 1 maps to the live-lesson label; code 0 and every other code give the face-to-face
     * label.
     */
    public String getTeachingTypeName() {
        // 默认为面授
        if (teachingType == 0) {
            return "面授";
        } else if (teachingType == 1) {
            return "直播课";
        } else {
            return "面授";
        }
    }

    public void setTeachingType(int teachingType) {
        this.teachingType = teachingType;
    }

    public boolean isAssistCalculate() {
        return assistCalculate;
    }

    public void setAssistCalculate(boolean assistCalculate) {
        this.assistCalculate = assistCalculate;
    }

    /**
     * Gives a text form of the flag, 有 when assistCalculate is true and 无 otherwise;
     * isAssistCalculate returns the raw boolean.
     */
    public String getAssistCalculate() {
        if (this.isAssistCalculate()) {
            return "有";
        } else {
            return "无";
        }
    }

    /**
     * The field is a primitive int, so this getter boxes it and setAssistSubjectId unboxes its
     * argument. Passing null to that setter throws NullPointerException.
     */
    public Integer getAssistSubjectId() {
        return assistSubjectId;
    }

    public void setAssistSubjectId(Integer assistSubjectId) {
        this.assistSubjectId = assistSubjectId;
    }

    public int getTeacherSectionId() {
        return teacherSectionId;
    }

    public void setTeacherSectionId(int teacherSectionId) {
        this.teacherSectionId = teacherSectionId;
    }


    public List<Integer> getTeacherUserIdList() {
        return teacherUserIdList;
    }

    public void setTeacherUserIdList(List<Integer> teacherUserIdList) {
        this.teacherUserIdList = teacherUserIdList;
    }

    public boolean isPassTeachClass() {
        return passTeachClass;
    }

    public void setPassTeachClass(boolean passTeachClass) {
        this.passTeachClass = passTeachClass;
    }


    public int getRestTime() {
        return restTime;
    }


    public void setRestTime(int restTime) {
        this.restTime = restTime;
    }


    public int getClassTime() {
        return classTime;
    }


    public void setClassTime(int classTime) {
        this.classTime = classTime;
    }

    /**
     * Status 1 is split by consumed, giving 已消耗 when consumed and 未消耗 otherwise. Any code other
     * than 0, 1 or 2 returns an empty string rather than null.
     */
    public String getAuditState() {
        if (auditState == 0) {
            return "待审核";
        } else if (auditState == 1) {
            if (consumed) {
                return "已消耗";
            } else {
                return "未消耗";
            }
        } else if (auditState == 2) {
            return "审核不通过";
        } else {
            return "";
        }
    }

    public void setAuditState(int auditState) {
        this.auditState = auditState;
    }

    public String getWeek() {
        // Returns null, not an empty string, when no date is set, unlike the two range getters
        // below.
        if (curriculumDate != null) {
            return CalendarUtils.formatDateToWeek(curriculumDate);
        }

        return null;
    }

    public String getCourseTimeRange() {
        // Both ends are required; if either is missing the result is empty text rather than half a
        // range.
        if (startTime == null || endTime == null) {
            return "";
        }

        // The start is formatted with its date and the end only with its time. getTimeRange below
        // formats both as time only.
        return CalendarUtils.formatDateTimeNotSecond(startTime) + " - " + CalendarUtils.formatTimeNoSecond(endTime);
    }

    public String getTimeRange() {
        if (startTime == null || endTime == null) {
            return "";
        }

        return CalendarUtils.formatTimeNoSecond(startTime) + " - " + CalendarUtils.formatTimeNoSecond(endTime);
    }

    public String getTeacherNameAndSubjectName() {
        // Both strings are split on 、 and matched by position, so the i-th id belongs to the i-th
        // name. teacherId, teacherName and mts must be non-null, and teacherName needs at least as
        // many parts as teacherId.
        String[] tId = this.teacherId.split("、");
        String[] tNmae = this.teacherName.split("、");
        String reslute = "";
        Map<String, String> map = new HashMap<>();
        // Builds a map from teacher id to subject names. Each mts entry whose teacher id, as
        // decimal text, equals an id part adds its subject name, joined with 、 when the same
        // teacher has several subjects.
        for (int i = 0; i < tId.length; i++) {
            String teacherId = tId[i];
            for (MonthTeacherSubject mt : mts) {
                int tcid = mt.getTeacherId().getTeacherId();
                if (teacherId.equals(Integer.toString(tcid))) {
                    String value = map.get(teacherId);
                    if (value == null) {
                        map.put(teacherId, mt.getSubject().getSubjectName());
                    } else {
                        map.put(teacherId, map.get(teacherId) + "、" + mt.getSubject().getSubjectName());
                    }
                }
            }
        }
        // Emits teachers in teacherId order, each as name(subjects) followed by two spaces, and
        // only those with at least one matched subject. Example: teacherId 3、7, teacherName A、B,
        // and mts holding teacher 3 with Math and Physics give "A(Math、Physics)  ", and B is left
        // out.
        for (int i = 0; i < tId.length; i++) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (entry.getKey().equals(tId[i])) {
                    reslute = reslute + tNmae[i] + "(" + entry.getValue() + ")" + "  ";
                }

            }
        }
        return reslute;
    }

	public String getOtherCurrSchoolName() {
		return otherCurrSchoolName;
	}

	public void setOtherCurrSchoolName(String otherCurrSchoolName) {
		this.otherCurrSchoolName = otherCurrSchoolName;
	}

}
