/*
 * Two charge kinds, CHARGENEW at key "0" and CHARGENEXT at key "1", each with a display value
 * returned by toString.
 */
package com.obrira.koala.entity.meta;

public enum StudentChargeEnum implements BaseEnum {
	CHARGENEW("0","新签"),
	CHARGENEXT("1","续费");
	
	protected String key;
	protected String value;
	
	StudentChargeEnum(String key, String value){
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
	 * Unmatched keys give an empty string; a null key throws NullPointerException.
	 */
	public static String getValueByKey(String key){
		String resut = "";
		for(StudentChargeEnum eum : StudentChargeEnum.values()){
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
