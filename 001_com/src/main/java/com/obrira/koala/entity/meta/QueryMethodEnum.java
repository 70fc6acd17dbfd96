/*
 * toString returns the Chinese label, so a combo box lists the two choices as 创建时间 and 更新时间.
 * Reordering the constants would change their ordinal() values.
 */
package com.obrira.koala.entity.meta;

/**
 * 账户查询的时间方式：按创建时间或按更新时间（对应 timeMethod 0 和 1）
 */
public enum QueryMethodEnum {
	CREATE_TIME("创建时间"),
	UPDATE_TIME("更新时间");

	private String label;

	QueryMethodEnum(String label) {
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
