/*
 * Consume types, each carrying an int code, the same code as a string key, and a display value.
 */
package com.obrira.koala.entity.meta;

public enum ConsumeTypeEnum implements BaseEnum {
	/**
	   * 0退班 ，1在读，2结课，3停课，4试听
	 */
	TB(0,"0","退班"),
	ZD(1,"1","在读"),
 	JK(2,"2","结课"),	
	TK(3,"3","停课"),
 	ST(4,"4","试听");	
		
	protected String key;
	protected int consumeType;
	protected String value;
	
	ConsumeTypeEnum(int consumeType, String key, String value){
		this.consumeType = consumeType;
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
	 * Scans all constants linearly; an unmatched key such as "9" yields an empty string, and a
	 * null key throws NullPointerException.
	 */
	public static String getValueByKey(String key){
		String resut = "";
		for(ConsumeTypeEnum eum : ConsumeTypeEnum.values()){
			if(key.equals(eum.getKey())){
				return eum.getValue();
			}
		}
		
		return resut;
	}
	
	/**
	 * Matches the int code, so 3 returns TK; any code outside 0 to 4 returns null.
	 */
	public static ConsumeTypeEnum getConsumeTypeEnum(int consumeType){
		for(ConsumeTypeEnum eum : ConsumeTypeEnum.values()){
			if(consumeType == eum.getConsumeType()){
				return eum;
			}
		}
		return null;
	}
	public int getConsumeType() {
		return consumeType;
	}
	
	@Override
	public String toString() {
		return getValue();
	}
}
