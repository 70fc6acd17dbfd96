/*
 * Intention levels with string keys and display values; ALL takes "0", and the rest run from "4"
 * down to "1" in declaration order.
 */
package com.obrira.koala.entity.meta;

public enum IntentionLevelEnum implements BaseEnum {
	ALL("0","全部"),
	YXYB("4","意向一般"),
	BJQL("3","意向强烈"),
	FCQL("2","暂无意向"),
	YJCJ("1","预报名");
	
	protected String key;
	protected String value;
	
	IntentionLevelEnum(String key, String value){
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
	 * No match yields an empty string; a null key throws NullPointerException.
	 */
	public static String getValueByKey(String key){
		String resut = "";
		for(IntentionLevelEnum eum : IntentionLevelEnum.values()){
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
