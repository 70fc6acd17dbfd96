/*
 * Pairs a grade id with its name through plain accessors; toString gives the name, or null while
 * the name is unset.
 */
package com.obrira.koala.entity;

/**
 * 年级：科目可开班的年级。
 */
public class NianJis {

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
	 * The grade combo box shows this.
	 */
	@Override
	public String toString() {
		return gradeName;
	}
}
