package com.obrira.koala.entity.meta;

/**
 * Append new constants at the end so existing ordinal() values stay unchanged.
 */
public enum CurriculumRepeat {
	WEEKLY,	/** 每周 **/
	ODD,	/** 单周 **/
	EVEN;	/** 双周 **/
}
