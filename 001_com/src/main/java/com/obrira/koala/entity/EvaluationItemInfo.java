/*
 * Carries one scored item of an evaluation report, linked to that report by reportId. Each item
 * holds its item number, knowledge text, full score, the student's score, an average score and a
 * creation time. The class has only plain getters and setters and derives no values.
 */
package com.obrira.koala.entity;

import java.io.Serializable;
import java.util.Date;

public class EvaluationItemInfo implements Serializable{
	private long  itemId;
	/**
	 * Holds the owning report's id. It is 0 until set, because no default is given.
	 */
	private long  reportId;
	private String  itemNo;
	private String knowledge;
	private double itemTotalScore;
	/**
	 * No setter checks one score against another, so itemMyScore may exceed itemTotalScore.
	 */
	private double itemMyScore;
	private double avgScore;
	private Date createTime;
	public long getItemId() {
		return itemId;
	}
	public void setItemId(long itemId) {
		this.itemId = itemId;
	}
	public long getReportId() {
		return reportId;
	}
	public void setReportId(long reportId) {
		this.reportId = reportId;
	}
	public String getItemNo() {
		return itemNo;
	}
	public void setItemNo(String itemNo) {
		this.itemNo = itemNo;
	}
	public String getKnowledge() {
		return knowledge;
	}
	public void setKnowledge(String knowledge) {
		this.knowledge = knowledge;
	}
	public double getItemTotalScore() {
		return itemTotalScore;
	}
	public void setItemTotalScore(double itemTotalScore) {
		this.itemTotalScore = itemTotalScore;
	}
	public double getItemMyScore() {
		return itemMyScore;
	}
	public void setItemMyScore(double itemMyScore) {
		this.itemMyScore = itemMyScore;
	}
	public double getAvgScore() {
		return avgScore;
	}
	public void setAvgScore(double avgScore) {
		this.avgScore = avgScore;
	}
	public Date getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	
	
}
