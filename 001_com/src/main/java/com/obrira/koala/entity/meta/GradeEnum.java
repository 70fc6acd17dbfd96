/*
 * Grades, each with an int code, the same code as a string key, a display value and the
 * StudentSectionEnum it belongs to; ALL uses code 0, key "all" and no section. Lookups go by code
 * or by key, and toString shows the value.
 */
package com.obrira.koala.entity.meta;

public enum GradeEnum implements BaseEnum {
	ALL(0,"all","全部",null),
	XB(1,"1","小班", StudentSectionEnum.XQXD),
	ZB(2,"2","中班", StudentSectionEnum.XQXD),
	DB(3,"3","大班", StudentSectionEnum.XQXD),
	YNJ(4,"4","一年级", StudentSectionEnum.XXXD),
	ENJ(5,"5","二年级", StudentSectionEnum.XXXD),
	SNJ(6,"6","三年级", StudentSectionEnum.XXXD),
	SINJ(7,"7","四年级", StudentSectionEnum.XXXD),
	WNJ(8,"8","五年级", StudentSectionEnum.XXXD),
	LNJ(9,"9","六年级", StudentSectionEnum.XXXD),
	CY(10,"10","初一", StudentSectionEnum.CZXD),
	CE(11,"11","初二", StudentSectionEnum.CZXD),
	CS(12,"12","初三", StudentSectionEnum.CZXD),
	GY(13,"13","高一", StudentSectionEnum.GZXD),
	GE(14,"14","高二", StudentSectionEnum.GZXD),
	GS(15,"15","高三", StudentSectionEnum.GZXD),
	DY(16,"16","大一", StudentSectionEnum.GZXD),
	DE(17,"17","大二", StudentSectionEnum.GZXD),
	DS(18,"18","大三", StudentSectionEnum.GZXD),
	DS1(19,"19","大四", StudentSectionEnum.GZXD),
	SS(20,"20","硕士", StudentSectionEnum.GZXD),
	BS(21,"21","博士", StudentSectionEnum.GZXD);

	
	private String key;
	private int  grade;
	private String value;
	private StudentSectionEnum section;

	GradeEnum(int grade, String key, String value, StudentSectionEnum section){
		this.grade = grade;
		this.key = key;
		this.value = value;
		this.section = section;
	}
	
	/**
	 * These setters alter the shared constant for every caller, and the lookups then match the new
	 * key or code.
	 */
	public void setKey(String key) {
		this.key = key;
	}
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getValue() {
		return value;
	}
	
	public String toString() {
		return getValue();
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}
	
	/**
	 * Returns null for ALL, so callers that group by section must handle that case.
	 */
	public StudentSectionEnum getSection() {
		return section;
	}

	public static String getValueByKey(String key){
		String resut = "";
		for(GradeEnum eum : GradeEnum.values()){
			if(key.equals(eum.getKey())){
				return eum.getValue();
			}
		}
		
		return resut;
	}
	
	/**
	 * Compares the int code: getGrade(13) returns GY, getGrade(0) returns ALL, and an unknown code
	 * such as 22 returns null.
	 */
	public static GradeEnum getGrade(int gradeId){
		for(GradeEnum eum : GradeEnum.values()){
			if(gradeId == eum.grade){
				return eum;
			}
		}
		
		return null;
	}
	
	/**
	 * Calls equals on each constant's key, so a null argument returns null instead of throwing,
	 * unlike getValueByKey.
	 */
	public static GradeEnum getGrade(String key){
		for(GradeEnum eum : GradeEnum.values()){
			if(eum.getKey().equals(key)){
				return eum;
			}
		}
		
		return null;
	}

}
