/*
 * Course type options with string keys and display values; ALL uses key "-1", apart from the "0"
 * and "1" of the others.
 */
package com.obrira.koala.entity.meta;

public enum CourseTypeEnum implements BaseEnum {
	ALL("-1","全部"),
	DMZT("0","普通班"),
	DHMB("1","多科强化班");
	protected String key;
	protected String value;
	
	CourseTypeEnum(String key, String value){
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
	 * Returns the value for a matching key, or an empty string when none matches; a null key
	 * throws NullPointerException.
	 */
	public static String getValueByKey(String key){
		String resut = "";
		for(CourseTypeEnum eum : CourseTypeEnum.values()){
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
