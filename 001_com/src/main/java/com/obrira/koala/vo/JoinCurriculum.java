/*
 * Pairs a curriculum id with its date string for one attended lesson.
 */
package com.obrira.koala.vo;

/**
 * 参课记录
 *
 */
public class JoinCurriculum {

    private int curcId;

    private String curriculumDate;

    /**
     * Returns just the date, so controls rendering items by toString show it; null when unset.
     */
    @Override
    public String toString() {
        return this.curriculumDate;
    }

    public int getCurcId() {
        return curcId;
    }

    public void setCurcId(int curcId) {
        this.curcId = curcId;
    }

    public String getCurriculumDate() {
        return curriculumDate;
    }

    public void setCurriculumDate(String curriculumDate) {
        this.curriculumDate = curriculumDate;
    }
}
