/*
 * Updates a StudentWallet in place: payments draw on the balance first and then on the usable
 * overdraft, while deposits first refill the used overdraft and only the remainder raises the
 * balance.
 */
package com.obrira.koala.util;

import com.obrira.koala.entity.StudentWallet;

/**
 * 学员钱包金额增加和减少的计算
 */
public class StudentWalletUtil {

    public static String STUDENT_PAY_WALLET = "学员使用钱包支付金额：";

    public static String STUDENT_PAY_OVERDRAFT = "学员使用透支额支付金额：";

    public static String STUDENT_INNER_WALLET = "学员钱包进账：";

    public static String STUDENT_INNER_OVERDRAFT = "学员透支额填平进账：";

    /**
     * 学员支出
     * 先从钱包余额扣除
     * 不足部分从透支额扣除
     * @param studentWallet 学员钱包
     * @param payMoney 支出金额
     */
    public static void shouldPayFor(StudentWallet studentWallet, double payMoney){
        // Example: with balance 30, a payment of 50 leaves the balance at 0 and lowers the usable
        // overdraft by 20.
        if(studentWallet.getBalance() < payMoney){
            //可用透支额减去支出金额超出余额的部分
            studentWallet.setOverdraftUsable(DoubleMathUtil.sub(studentWallet.getOverdraftUsable(), DoubleMathUtil.sub(payMoney,studentWallet.getBalance())));
            studentWallet.setBalance(0.0);
        }else {
            studentWallet.setBalance(DoubleMathUtil.sub(studentWallet.getBalance(), payMoney));
        }
    }

    /**
     * 学员存入
     * 先要用存入金额填平透支额
     * 剩余部分才为实际存入金额
     * @param studentWallet 学员钱包
     * @param money 存入金额
     */
    public static void addMoneyFor(StudentWallet studentWallet, double money){
        //透支已使用
        double alrOverdraft = DoubleMathUtil.sub(studentWallet.getOverdraft(), studentWallet.getOverdraftUsable());
        //扣除透支额填平剩下的金额为存入金额
        double rest = DoubleMathUtil.sub(money,alrOverdraft);
        // Example with overdraft 100 and usable 60, so 40 used: a deposit of 50 gives rest 10, so
        // the balance rises by 10 and usable returns to 100; a deposit of 30 gives rest -10 and
        // usable becomes 90.
        if(rest > 0){
            studentWallet.setBalance(DoubleMathUtil.add(studentWallet.getBalance(),rest)); //当前余额
            studentWallet.setOverdraftUsable(studentWallet.getOverdraft());//最大透支额度  当前透支额度
        }else{
            studentWallet.setOverdraftUsable(DoubleMathUtil.add(studentWallet.getOverdraftUsable(),money));
        }
    }

}
