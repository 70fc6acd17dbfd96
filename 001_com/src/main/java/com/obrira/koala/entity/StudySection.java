package com.obrira.koala.entity;

import java.io.Serializable;

/**
 * 学段
 */
public class StudySection implements Serializable {

	private static final long serialVersionUID = 1L;
	private int sectionId;//学段ID
	private String sectionName;//学段名称

	public StudySection() {

	}

	/**
	 * Builds a section holding only its name, e.g. the "全部学段" entry of a filter; the id stays 0.
	 */
	public StudySection(String sectionName) {
		this.sectionName = sectionName;
	}

	public int getSectionId() {
		return sectionId;
	}

	public void setSectionId(int sectionId) {
		this.sectionId = sectionId;
	}

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	/**
	 * The section combo boxes without a cell factory show this.
	 */
	@Override
	public String toString() {
		return sectionName;
	}
}
