/*
 * Lets study-related types expose a name and a remark uniformly.
 */
package com.obrira.koala.entity;

public interface IStudy {
	String getName();
	String getRemark();
}
