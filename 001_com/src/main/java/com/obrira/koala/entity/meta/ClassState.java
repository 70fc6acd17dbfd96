package com.obrira.koala.entity.meta;

/**
 * 班级状态。TeachClassesController removes the constant at index 1 (禁用班级) from its query
 * list, so keep DISABLED second; ALL (全部) means no state filter.
 */
public enum ClassState {
	RECRUIT("已开课"),
	DISABLED("禁用"),
	CLOSE("结业"),
	ALL("全部");

	private String label;

	ClassState(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}
}
