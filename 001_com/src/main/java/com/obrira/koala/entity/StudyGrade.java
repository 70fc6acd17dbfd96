package com.obrira.koala.entity;

import java.io.Serializable;

/**
 * 年级
 */
public class StudyGrade implements Serializable {

	private static final long serialVersionUID = 1L;
	private int gradeId;//年级ID
	private String gradeName;//年级名称

	public int getGradeId() {
		return gradeId;
	}

	public void setGradeId(int gradeId) {
		this.gradeId = gradeId;
	}

	public String getGradeName() {
		return gradeName;
	}

	public void setGradeName(String gradeName) {
		this.gradeName = gradeName;
	}

	/**
	 * The grade combo boxes without a cell factory show this.
	 */
	@Override
	public String toString() {
		return gradeName;
	}
}
