/*
 * Deduction methods, each with an int code, a string key and a display value, looked up by either
 * code or key.
 */
package com.obrira.koala.entity.meta;

public enum DeductMethodEnum implements BaseEnum {
	ALL(0,"all","全部"),
	BBKF(1,"1","预扣费"),
	KHKF(2,"2","课次扣费");	

	private String key;
	private int  deductMethod;
	private String value;

	DeductMethodEnum(int deductMethod, String key, String value){
		this.key = key;
		this.deductMethod = deductMethod;
		this.value = value;
	}
	
	/**
	 * Enum constants are shared singletons, so these setters change the key, value or code for
	 * every user of the constant, and the lookups below then match the new values.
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

	public int getDeductMethod() {
		return deductMethod;
	}

	public void setDeductMethod(int deductMethod) {
		this.deductMethod = deductMethod;
	}
	
	public static String getValueByKey(String key){
		String resut = "";
		for(DeductMethodEnum eum : DeductMethodEnum.values()){
			if(key.equals(eum.getKey())){
				return eum.getValue();
			}
		}
		
		return resut;
	}
	
	/**
	 * Compares against the int code: 1 returns BBKF, 0 returns ALL, and an unknown code returns
	 * null.
	 */
	public static DeductMethodEnum getDeductMethod(int deductMethod){
		for(DeductMethodEnum eum : DeductMethodEnum.values()){
			if(deductMethod == eum.deductMethod){
				return eum;
			}
		}
		
		return null;
	}
	
	public static DeductMethodEnum getDeductMethod(String key){
		for(DeductMethodEnum eum : DeductMethodEnum.values()){
			if(key.equals(eum.getKey())){
				return eum;
			}
		}
		
		return null;
	}

}
