/*
 * Payment and processing states keyed "all" and "0" to "4", with display values returned by
 * toString.
 */
package com.obrira.koala.entity.meta;

public enum OrderStateEnum implements BaseEnum {
	ALL("all","全部"),
	WZF("0","未支付"),
	YZF("1","已支付"),
	ZFSB("2","支付失败"),
	YCL("3","已处理"),
	CLSB("4","处理失败");

	private String key;
	private String value;
	
	OrderStateEnum(String key, String value){
		this.key = key;
		this.value = value;
	}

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
	
	/**
	 * This instance method scans every constant, not only the receiver; unmatched keys give an
	 * empty string, and a null key throws NullPointerException.
	 */
	public String getValueByKey(String key){
		String resut = "";
		for(OrderStateEnum eum : OrderStateEnum.values()){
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
