/*
 * Maps consume codes 1 to 6 to display names and back. These codes differ from ChargeType: e.g.
 * OUTCLASS is 4 here but 6 there.
 */
package com.obrira.koala.vo;

/**
 * 消费类型及其名称的转换
 */
public class ConsumeType {

	public static int ClASSREPORT = 1;// 报班
 
	public static int RECHARGE = 2;// 续课时
 
	public static int RERURN = 3;// 退课时
 
	public static int OUTCLASS = 4;// 退班
 
	public static int NORMAL_RECHARGE = 5;// 平日班缴费
 
	public static int TRIAL_LESSON = 6;// 试听
	
	
	/**
	 * An unknown code returns an empty string.
	 */
	public static String getConsumeName(int consumeType) {
		if(consumeType == 1) {
			return "报班";
		} else if(consumeType == 2) {
			return "续课时";
		} else if(consumeType == 3) {
			return "退课时";
		} else if(consumeType == 4) {
			return "退班";
		} else if(consumeType == 5) {
			return "平日班缴费";
		} else if(consumeType == 6) {
			return "试听";
		}
		return "";
	}
	
	/**
	 * An unknown name returns 1, the ClASSREPORT code. A null name throws NullPointerException.
	 */
	public static int getConsumeType(String consumeName) {
		if(consumeName.equals("报班")) {
			return 1;
		} else if(consumeName.equals("续课时")) {
			return 2;
		} else if(consumeName.equals("退课时")) {
			return 3;
		} else if(consumeName.equals("退班")) {
			return 4;
		} else if(consumeName.equals("平日班缴费")) {
			return 5;
		} else if(consumeName.equals("试听")) {
			return 6;
		}
		return 1;
	}
}
