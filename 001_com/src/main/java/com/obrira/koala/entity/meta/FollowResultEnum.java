/*
 * Follow-up results with string keys and display values; keys do not follow declaration order, so
 * JXGJ is "5" while JF is "1".
 */
package com.obrira.koala.entity.meta;

public enum FollowResultEnum implements BaseEnum {
	ALL("0","全部"),
	JXGJ("5","继续跟进"),
	SM("4","上门"),
	PC("3","测评"),
	ST("2","试听"),
	JF("1","缴费"),
	BB("7","报班"),
	FQ("6","放弃");;
	
	protected String key;
	protected String value;
	
	FollowResultEnum(String key, String value){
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
	 * Matches on the key, never on position: "1" returns JF's value, and unmatched keys give an
	 * empty string.
	 */
	public static String getValueByKey(String key){
		String resut = "";
		for(FollowResultEnum eum : FollowResultEnum.values()){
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
