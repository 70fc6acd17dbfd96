/*
 * Follow-up modes with keys "0" to "7" in declaration order, ALL at "0", each with a display
 * value.
 */
package com.obrira.koala.entity.meta;

public enum FollowModeEnum implements BaseEnum {
	ALL("0","全部"),
	YT("1","约谈"),
	DH("2","电话"),
	DX("3","短信"),
	WL("4","网络"),
	YJ("5","邮件"),
	STFK("6","试听反馈"),
	QT("7","其他");
	
	protected String key;
	protected String value;
	
	FollowModeEnum(String key, String value){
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
	 * Linear scan by key; no match gives an empty string, and a null key throws
	 * NullPointerException.
	 */
	public static String getValueByKey(String key){
		String resut = "";
		for(FollowModeEnum eum : FollowModeEnum.values()){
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
