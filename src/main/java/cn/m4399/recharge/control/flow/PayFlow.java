package cn.m4399.recharge.control.flow;

/**
 * How a channel's flow reads an order the server still reports unpaid.
 */
public interface PayFlow {
    /**
     * The PayResult code that queryResult reports when order_stat isn't "1".
     */
    int unpaidCode();
}
