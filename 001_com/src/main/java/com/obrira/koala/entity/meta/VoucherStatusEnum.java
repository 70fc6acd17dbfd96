/*
 * Describes voucher states, each constant built by the five-argument constructor with a numeric
 * key, an equal voucherStatus string, a display label, and an English status code with its text.
 * Lookups by key or by voucherStatus scan the constants in declaration order and stop at the first
 * match. ACTING, ACTED and USED share the label "已激活", so a label cannot be mapped back to a
 * single state.
 */
package com.obrira.koala.entity.meta;

import java.util.Objects;

public enum VoucherStatusEnum implements BaseEnum {
	NOTACT("0", "0", "未激活","notAct","未激活"),
	ACTING("1", "1", "已激活","acting","已激活"),
	ACTED("2", "2", "已激活","acted","已激活"),
	USED("3", "3", "已激活","used","已激活"),
	INVALID("4", "4", "已失效", "invalid", "已失效"),
	EXPIRED("5", "5", "已过期", "expired", "已过期");
    protected String key;
    protected String voucherStatus;
    protected String value;
	protected String statusCode;
	protected String statusText;

    VoucherStatusEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    VoucherStatusEnum(String key, String value, String statusCode, String statusText) {
    	this.key = key;
    	this.value = value;
    	this.statusCode = statusCode;
    	this.statusText = statusText;
	}

	VoucherStatusEnum(String key, String voucherStatus, String value, String statusCode, String statusText) {
		this.key = key;
		this.voucherStatus = voucherStatus;
		this.value = value;
		this.statusCode = statusCode;
		this.statusText = statusText;
	}

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getKey() {
        return key;
    }

	public String getVoucherStatus() {
		return voucherStatus;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusText() {
		return statusText;
	}

	/**
	 * Returns the label of the matching key, e.g. "4" gives "已失效"; an unmatched key gives an empty
	 * string and a null key throws NullPointerException.
	 */
	public static String getValueByKey(String key){
		String resut = "";
		for (VoucherStatusEnum eum : values()) {
			if(key.equals(eum.getKey())){
				return eum.getValue();
			}
		}
		return resut;
	}

	/**
	 * Uses Objects.equals, so a null argument matches no constant and returns null instead of
	 * throwing.
	 */
	public static VoucherStatusEnum getVoucherStatusEnumByStatus(String voucherStatus) {
		VoucherStatusEnum voucherStatusEnum = null;
		for(VoucherStatusEnum eum : values()){
			if(Objects.equals(voucherStatus, eum.voucherStatus)) {
				return eum;
			}
		}
		return voucherStatusEnum;
	}

	/**
	 * Same scan as getValueByKey but returns the constant itself, or null when no key matches.
	 */
	public static VoucherStatusEnum getVoucherStatusEnumByKey(String key) {
		VoucherStatusEnum voucherStatusEnum = null;
		for (VoucherStatusEnum eum : values()) {
			if(key.equals(eum.getKey())){
				return eum;
			}
		}
		return voucherStatusEnum;
	}



	@Override
    public String toString() {
        return getValue();
    }
}
