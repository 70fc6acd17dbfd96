/*
 * Shared string constants: marker fragments for labels, combo boxes, ratio text fields and remove
 * buttons in the teacher and subject pickers, paths of the add and remove button images, and role
 * names. Teacher markers end with a dash and carry 2 or 3, while subject markers end with 1.
 */
package com.obrira.koala.util;

/**
 * 程序常量类
 *
 */
public class Constant {
	/**
	 * 老师选择框标签标注字符
	 */
	public static final String TEACHER_LABLE = "-l-2-";
	
	/**
	 * 老师选择框Combox标识
	 */
	public static final String TEACHER_COMBOX = "-c-2-";
	
	/**
	 * 老师奖励比例标识
	 */
	public static final String TEACHER_RATIO_LABLE = "-l-3-";
	
	/**
	 * 老师奖励比例输入框标识
	 */
	public static final String TEACHER_RATIO_TEXT = "-t-";
	
	/**
	 * 科目标签标注字符
	 */
	public static final String SUBJECT_LABLE = "-l-1";
	
	/**
	 * 科目选择框标签标注字符
	 */
	public static final String SUBJECT_COMBOX = "-c-1";
	
	/**
	 * 老师选择框删除按钮标注字符
	 */
	public static final String TEACHER_REMOVE_BUTTON = "-btn-2-";
	
	/**
	 * 图片删除按钮标识
	 */
	public static final String REMOVE_BUTTON_IMG = "/com/obrira/koala/application/images/remove.png";
	
	/**
	 * 增加按钮图片标识
	 */
	public static final String ADD_BUTTON_IMG = "/com/obrira/koala/application/images/add.png";
	
	/**
	 * 管理员角色
	 */
	public static final String APP_ROLE_ADMIN = "ADMIN";
	
	/**
	 * 管理者角色
	 */
	public static final String APP_ROLE_MANAGER = "MANAGER";
	
	/**
	 * These role names have no description, and each value equals the part of its constant name
	 * after APP_ROLE_.
	 */
	public static final String APP_ROLE_TEACHER = "TEACHER";
	
	public static final String APP_ROLE_CONSULTANT = "CONSULTANT";
	
	public static final String APP_ROLE_EDUCATIONAL = "EDUCATIONAL";
	
	public static final String APP_ROLE_FINANCE = "FINANCE";
	
	public static final String APP_ROLE_COUNSELOR = "COUNSELOR";
}
