/*
 * Two billing bases for a course, by hour or by month.
 */
package com.obrira.koala.entity.meta;

public enum CourseType {
	HOUR,	/** 课时费 **/
	MONTH,
}
