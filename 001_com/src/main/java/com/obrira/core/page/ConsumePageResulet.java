package com.obrira.core.page;

/**
 * 消费分页结果类
 */
public class ConsumePageResulet<T> extends PageResult {

    /**
     * Totals returned alongside one page of consumption rows; each stays 0 unless a caller sets
     * it.
     */
    private double amountMoney;

    private double refundMoney;

    private double remainMoney;

    public double getRefundMoney() {
        return refundMoney;
    }

    public void setRefundMoney(double refundMoney) {
        this.refundMoney = refundMoney;
    }

    public double getAmountMoney() {
        return amountMoney;
    }

    public void setAmountMoney(double amountMoney) {
        this.amountMoney = amountMoney;
    }

    public double getRemainMoney() {
        return remainMoney;
    }

    public void setRemainMoney(double remainMoney) {
        this.remainMoney = remainMoney;
    }
}
