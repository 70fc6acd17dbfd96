/*
 * Student classes keyed "0" to "5" in declaration order, ALL being "0", each with a display value
 * returned by toString.
 */
package com.obrira.koala.entity.meta;

public enum StudentClassEnum implements BaseEnum {
	ALL("0","全部"),
	JF("1","充值学员"),
	ZD("2","重点学员"),
	PT("3","普通学员"),
	WYX("4","无意向学员"),
	HMD("5","黑名单学员");
	
	protected String key;
	protected String value;
	
	StudentClassEnum(String key, String value){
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
	 * Linear scan: "5" returns HMD's value, an unknown key gives an empty string, and a null key
	 * throws NullPointerException.
	 */
	public static String getValueByKey(String key){
		String resut = "";
		for(StudentClassEnum eum : StudentClassEnum.values()){
			if(key.equals(eum.getKey())){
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
