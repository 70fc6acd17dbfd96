package com.obrira.koala.vo;

import com.obrira.koala.entity.Curriculum;

/**
 * 所有老师排课数据视图对象.
 */
public class TodayCurriculum {

    private Curriculum curriculum;
    private int actNumber;

    /**
     * Set separately from the curriculum and 0 until set.
     */
    public int getActNumber() {
        return actNumber;
    }

    public void setActNumber(int actNumber) {
        this.actNumber = actNumber;
    }


    public Curriculum getCurriculum() {
        return curriculum;
    }

    public void setCurriculum(Curriculum curriculum) {
        this.curriculum = curriculum;
    }

    /**
     * The class name of the lesson, for the 今日课程 table; null when the lesson names no class.
     */
    public String getClassName() {
        return curriculum == null || curriculum.getTeachClass() == null ? null : curriculum.getTeachClass().getClassName();
    }

    /**
     * The lesson's start and end time, as Curriculum.getTimeRange gives them.
     */
    public String getTimeRange() {
        return curriculum == null ? "" : curriculum.getTimeRange();
    }


}
