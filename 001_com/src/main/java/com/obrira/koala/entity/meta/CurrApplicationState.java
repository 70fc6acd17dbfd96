/*
 * Each constant pairs a string key with a Chinese label. toString returns the label, and
 * getValueByKey maps a key back to its label.
 */
package com.obrira.koala.entity.meta;

/**
 * 调课申请的审核状态，key 与 TbApplication.auditState 相同
 */
public enum CurrApplicationState implements BaseEnum {
	ALL("0","全部"),
	WSH("1","未审核"),
	SHTG("2","审核通过"),
	SHWTG("3","审核未通过");

	private String key;
	private String value;

	CurrApplicationState(String key, String value){
		this.key = key;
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
	 * An unknown key returns an empty string.
	 */
	public static String getValueByKey(String key){
		for(CurrApplicationState state : CurrApplicationState.values()){
			// The constant's key is the receiver of equals, so a null argument just fails to match
			// and falls through to "". ALL's "0" is a real key, so "0" yields 全部.
			if(state.getKey().equals(key)){
				return state.getValue();
			}
		}
		return "";
	}

	@Override
	public String toString() {
		return getValue();
	}
}
