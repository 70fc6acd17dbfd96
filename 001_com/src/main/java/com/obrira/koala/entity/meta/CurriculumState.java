package com.obrira.koala.entity.meta;

/**
 * Inserting constants before JOIN would shift its ordinal().
 */
public enum CurriculumState {
	NORMAL,	/** 正常 **/
	JOIN;	/** 合班 **/
}
