package com.obrira.koala.entity;

/**
 * 地推代金券：家长账号下的一张课堂代金券。金额均以文本传递。
 */
public class DiTuiDJJ {

	private String yongHuMing;//用户名(家长账号)
	private String daiJinQuanBianMa;//代金券编码
	/**
	 * "1" means a minimum-spend coupon: it is deducted only once the purchase reaches
	 * amountPayable. Only one coupon of each type may be used.
	 */
	private String type;//代金券类型
	private String amount;//代金券金额
	private String amountPayable;//最低消费金额
	/**
	 * "1" when the coupon can be used; otherwise remark tells why not.
	 */
	private String isWhether;//是否可用
	private String remark;//说明

	public String getYongHuMing() {
		return yongHuMing;
	}

	public void setYongHuMing(String yongHuMing) {
		this.yongHuMing = yongHuMing;
	}

	public String getDaiJinQuanBianMa() {
		return daiJinQuanBianMa;
	}

	public void setDaiJinQuanBianMa(String daiJinQuanBianMa) {
		this.daiJinQuanBianMa = daiJinQuanBianMa;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getAmountPayable() {
		return amountPayable;
	}

	public void setAmountPayable(String amountPayable) {
		this.amountPayable = amountPayable;
	}

	public String getIsWhether() {
		return isWhether;
	}

	public void setIsWhether(String isWhether) {
		this.isWhether = isWhether;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
