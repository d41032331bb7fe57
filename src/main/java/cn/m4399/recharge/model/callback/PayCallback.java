package cn.m4399.recharge.model.callback;

import cn.m4399.recharge.model.PayResult;

/**
 * Receives the result of a finished pay; RechargeActivity stores it and shows it.
 */
public interface PayCallback {
    void onFinished(PayResult result);
}
