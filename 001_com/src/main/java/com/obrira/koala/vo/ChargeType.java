/*
 * Maps the int charge codes 0 to 9 to their display names and back. Both methods compare against
 * literal numbers and strings, not the static fields, so reassigning a field changes neither
 * mapping.
 */
package com.obrira.koala.vo;

/**
 * 缴费类型及其名称的转换
 */
public class ChargeType {
	public static int CHARGE = 1;// 充值

	public static int RETURNs = 2; // 退费

	public static int CLASSREPORT = 3; // 报班

	public static int CONTINUETIME = 4; // 续课时

	public static int BACKTIME = 5; // 退课时

	public static int OUTCLASS = 6; // 退班

	public static int TRANSFEROUT = 7; // 转出

	public static int TRANSFERIN = 8; // 转入

	public static int SHITINGJIAOFEI = 9; // 试听缴费
	
	public static int RETURNADD = 0;//退费营收
	
	/**
	 * Any code outside 0 to 9, e.g. 12, falls through and gets the same name as code 1.
	 */
	public static String getChargeName(int chargeType) {
		if(chargeType == 1) {
			return "充值";
		} else if(chargeType == 2) {
			return "退费";
		} else if(chargeType == 3) {
			return "报班";
		} else if(chargeType == 4) {
			return "续课时";
		} else if(chargeType == 5) {
			return "退课时";
		} else if(chargeType == 6) {
			return "退班";
		} else if(chargeType == 7) {
			return "转出";
		} else if(chargeType == 8) {
			return "转入";
		} else if(chargeType == 9) {
			return "试听缴费";
		} else if(chargeType == 0) {
			return "退费营收";
		}
		return "充值";
	}
	
	/**
	 * A name that matches none of the ten labels returns 5, the code for BACKTIME. A null name
	 * throws NullPointerException from equals.
	 */
	public static int getChargeType(String consumeName) {
		if(consumeName.equals("充值")) {
			return 1;
		} else if(consumeName.equals("退费")) {
			return 2;
		} else if(consumeName.equals("报班")) {
			return 3;
		} else if(consumeName.equals("续课时")) {
			return 4;
		} else if(consumeName.equals("退课时")) {
			return 5;
		} else if(consumeName.equals("退班")) {
			return 6;
		} else if(consumeName.equals("转出")) {
			return 7;
		} else if(consumeName.equals("转入")) {
			return 8;
		} else if(consumeName.equals("试听缴费")) {
			return 9;
		} else if(consumeName.equals("退费营收")) {
			return 0;
		}
		return 5;
	}

}
