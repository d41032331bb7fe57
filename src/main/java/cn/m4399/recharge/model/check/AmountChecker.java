package cn.m4399.recharge.model.check;

/**
 * Decides whether the recharge amount passes the server's minimum.
 */
public interface AmountChecker {
    /**
     * minAmount is the server's min_amount (0 when absent); savedTarget is RechargeLog's last pay
     * id.
     */
    boolean check(int minAmount, int savedTarget);
}
