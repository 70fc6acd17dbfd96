/*
 * Holds a subject's id and name for the class form. toString returns the name, so a combo box
 * without a cell factory shows it. It has the same two fields as Subject but is a separate type,
 * so values of one cannot be used where the other is expected.
 */
package com.obrira.koala.entity;

import java.io.Serializable;

/**
 * 学科(科目下的)
 */
public class XueKes implements Serializable {

	private static final long serialVersionUID = 1L;
	private int subjectId;//学科ID
	private String subjectName;//学科名称

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	/**
	 * The class form's subject combo box shows this.
	 */
	@Override
	public String toString() {
		return subjectName;
	}
}
