/*
 * Staff roles with keys "0" to "6" and display values.
 */
package com.obrira.koala.entity.meta;

public enum RoleEnum implements BaseEnum {
	ADMIN("0","机构管理员"),
	MANAGER("1","主任"),
	TEACHER("2","教师"),
	CONSULTANT("3","招生主管"),
	EDUCATIONAL("4","教务人员"),
	FINANCE("5","财务"),
	COUNSELOR("6","招生顾问");
	
	protected String key;
	protected String value;
	
	RoleEnum(String key, String value){
		this.key = key;
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String getKey() {
		return key;
	}
	
	/**
	 * Calls equals on each constant's key, so a null or unknown key returns an empty string rather
	 * than throwing; "2" returns TEACHER's value.
	 */
	public static String getValueByKey(String key){
		String resut = "";
		for(RoleEnum eum : RoleEnum.values()){
			if(eum.getKey().equals(key)){
				return eum.getValue();
			}
		}
		
		return resut;
	}

	@Override
	public String toString() {
		return getValue();
	}
}
