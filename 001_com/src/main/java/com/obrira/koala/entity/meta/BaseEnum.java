/*
 * Common contract for the enums here: a lookup key plus a display value.
 */
package com.obrira.koala.entity.meta;

public interface BaseEnum {
	public String getKey();
	public String getValue();
}
