package com.obrira.core.page;

/**
 * 消费分页结果类
 */
public class ConsumePageResulet<T> extends PageResult {

    /**
     * Whole-number totals returned alongside one page of consumption rows; each stays 0 unless a
     * caller sets it.
     */
    private int amountMoney;

    private int refundMoney;

    private int remainMoney;

    public int getRefundMoney() {
        return refundMoney;
    }

    public void setRefundMoney(int refundMoney) {
        this.refundMoney = refundMoney;
    }

    public int getAmountMoney() {
        return amountMoney;
    }

    public void setAmountMoney(int amountMoney) {
        this.amountMoney = amountMoney;
    }

    public int getRemainMoney() {
        return remainMoney;
    }

    public void setRemainMoney(int remainMoney) {
        this.remainMoney = remainMoney;
    }
}
