package com.obrira.koala.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * Score block of an evaluation report. It declares no serialVersionUID, so the JVM computes one
 * from the class shape, and adding or removing members changes it.
 */
public class EvaluationBlockInfo implements Serializable {

    private long   blockId;
    private long   reportId;
    private String blockName;
    private double blockTotalScore;
    private double blockMyScore;
    /**
     * Accuracy is stored as given. No setter works it out from blockMyScore and blockTotalScore,
     * so the three values can disagree.
     */
    private double accuracy;
    private double avgBlockScore;
    private Date   createTime;

    /**
     * @return the blockId
     */
    public long getBlockId() {
        return blockId;
    }

    /**
     * 得到平均得分
     * 
     * @return the avgBlockScore
     */
    public double getAvgBlockScore() {
        // Reads 0.0 until setAvgBlockScore is called.
        return avgBlockScore;
    }

    /**
     * 设置平均得分
     * 
     * @param avgBlockScore
     *            the avgBlockScore to set
     */
    public void setAvgBlockScore(double avgBlockScore) {
        this.avgBlockScore = avgBlockScore;
    }

    /**
     * @param blockId
     *            the blockId to set
     */
    public void setBlockId(long blockId) {
        this.blockId = blockId;
    }

    /**
     * @return the reportId
     */
    public long getReportId() {
        return reportId;
    }

    /**
     * @param reportId
     *            the reportId to set
     */
    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    /**
     * @return the blockName
     */
    public String getBlockName() {
        return blockName;
    }

    /**
     * @param blockName
     *            the blockName to set
     */
    public void setBlockName(String blockName) {
        this.blockName = blockName;
    }

    /**
     * @return the blockTotalScore
     */
    public double getBlockTotalScore() {
        return blockTotalScore;
    }

    /**
     * @param blockTotalScore
     *            the blockTotalScore to set
     */
    public void setBlockTotalScore(double blockTotalScore) {
        this.blockTotalScore = blockTotalScore;
    }

    /**
     * @return the blockMyScore
     */
    public double getBlockMyScore() {
        return blockMyScore;
    }

    /**
     * @param blockMyScore
     *            the blockMyScore to set
     */
    public void setBlockMyScore(double blockMyScore) {
        this.blockMyScore = blockMyScore;
    }

    /**
     * @return the accuracy
     */
    public double getAccuracy() {
        return accuracy;
    }

    /**
     * @param accuracy
     *            the accuracy to set
     */
    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * @return the createTime
     */
    public Date getCreateTime() {
        // Returns the stored Date itself, so a caller that changes it also changes this object.
        return createTime;
    }

    /**
     * @param createTime
     *            the createTime to set
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
