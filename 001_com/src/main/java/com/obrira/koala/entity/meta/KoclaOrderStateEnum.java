/*
 * Order states keyed "all" and "0" to "14", each with a descriptive display value that toString
 * returns.
 */
package com.obrira.koala.entity.meta;

public enum KoclaOrderStateEnum implements BaseEnum {
	ALL("all","全部"),
	S0("0","家长已初始需求(等待老师抢单)"),
	S1("1","等待家长支付(老师已成功抢单),小组课待支付"),
	S2("2","家长已取消订单,小组课已取消订单"),
	S3("3","家长申诉中,小组课申诉中"),
	S4("4","家长已支付(等待老师确认订单开始),小组课待授课"),
	S5("5","等待老师确认订单完成(老师已经确认订单开始)"),
	S6("6","等待家长确认订单完成(老师已确认订单完成)"),
	S7("7","家长已确认订单完成(已结课),小组课已结课 "),
	S8("8","家长申诉已成功,小组课申诉成功"),
	S9("9","老师确认订单开始已超时"),
	S10("10","家长申诉已失败,小组课申诉失败"),
	S11("11","家长已取消需求(老师抢到单之前取消订单)"),
	S12("12","系统因超时已取消需求"),
	S13("13","小组课授课中"),
	S14("14","小组课支付超时(即自动取消订单)");

	private String key;
	private String value;
	
	KoclaOrderStateEnum(String key, String value){
		this.key = key;
		this.value = value;
	}

	/**
	 * Changing a constant's key or value through these setters is seen by every holder of that
	 * constant.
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
	
	/**
	 * Although it is an instance method, the search ignores the receiver and scans every constant,
	 * so S0.getValueByKey("7") returns S7's value; unmatched keys give an empty string.
	 */
	public String getValueByKey(String key){
		String resut = "";
		for(KoclaOrderStateEnum eum : KoclaOrderStateEnum.values()){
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
