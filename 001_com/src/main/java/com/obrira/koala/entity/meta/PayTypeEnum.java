package com.obrira.koala.entity.meta;

/**
 * 支付方式。key is the payType number stored on ChargeRecord and ErpOrderInfo; 2, 3 and 4 are
 * paid online in two steps, 7 is a transfer between accounts. payTypeCode names the online
 * payment's notify service; ALL (全部) has the code "all" and is no real pay type.
 */
public enum PayTypeEnum implements BaseEnum {
	ALL(0, "all", "全部"),
	XJ(1, "cash", "现金"),
	WX(2, "weixin", "微信支付"),
	ZFB(3, "alipay", "支付宝"),
	SK(4, "pos", "刷卡"),
	ZZ(7, "transfer", "转账");

	private int payType;
	private String payTypeCode;
	private String payTypeText;

	PayTypeEnum(int payType, String payTypeCode, String payTypeText) {
		this.payType = payType;
		this.payTypeCode = payTypeCode;
		this.payTypeText = payTypeText;
	}

	public int getPayType() {
		return payType;
	}

	public String getPayTypeCode() {
		return payTypeCode;
	}

	public String getPayTypeText() {
		return payTypeText;
	}

	@Override
	public String getKey() {
		return String.valueOf(payType);
	}

	@Override
	public String getValue() {
		return payTypeText;
	}

	/**
	 * An unknown pay type returns null.
	 */
	public static PayTypeEnum getPayTypeEnumByPayType(int payType) {
		for (PayTypeEnum payTypeEnum : PayTypeEnum.values()) {
			if (payTypeEnum.getPayType() == payType) {
				return payTypeEnum;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return payTypeText;
	}
}
